/*
 * Checks that toggling items in the options menu changes p_options, writes the values at once to
 * the app's private file "ropt", and that p_loadOptions reads them back. The menu is reached with
 * four presses of down and one of centre from the main menu.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest
{
	@Test
	public void optionsToggleInTheMenuAreSavedAndReadBack() throws Exception
	{
		Host host = new Host();
		try
		{
			// With the true argument the game comes up with option 0 set to 1, so the first toggle
			// below can be seen flipping it to 0.
			host.toMainMenu(true);
			assertEquals(1, MrGame.p_options[0]);
			for (int i = 0; i < 4; i++)
				host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertEquals(1, MrGame.p_em_menuStack[MrGame.p_em_stackPos]);

			// Sound off, then the cursor option on.
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertEquals(0, MrGame.p_options[0]);
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertEquals(1, MrGame.p_options[26]);

			// Saved at once.
			byte[] saved;
			try (InputStream in = host.activity.openFileInput("ropt"))
			{
				saved = in.readAllBytes();
			}
			// The file holds 27 bytes, one for each option from 0 to 26, so byte 26 is the last
			// one.
			assertEquals(27, saved.length);
			assertEquals(1, saved[26]);

			// The next start reads them back; sound is asked anew.
			MrGame.p_loadOptions();
			assertEquals(1, MrGame.p_options[26]);
			assertEquals(0, MrGame.p_options[0]);
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
