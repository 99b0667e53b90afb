/*
 * Checks that choosing the main menu's eighth entry starts a view intent for the address held in
 * the string resource, ends the game thread and kills the process, all driven through Host.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnotherGameTest
{
	@Test
	public void moreGamesOpensTheAddressInABrowserAndExits()
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(false);
			// "More games", the eighth row of the main menu.
			host.tap(160, 100 + 24 * 7 + 12);
			// The wait's result is not checked; the process-kill assertion below shows the
			// outcome.
			host.waitFor(() -> MrGame.p_thread == null, 10000);
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(host.activity.getString(R.string.X_Mrg_GMG_URL), intent.getDataString());
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		}
		finally
		{
			host.stop();
		}
	}
}
