package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IngameMenuTest
{
	private static boolean inIngameMenu()
	{
		return !MrGame.p_gameDisplay && MrGame.p_em_menuStack[MrGame.p_em_stackPos] == 2;
	}

	/** In a quest level: leaving the app and the right soft key open the in-game menu; resume, back to map, quit to menu. */
	@Test
	public void ingameMenuResumesLeavesTheLevelAndQuits() throws Exception
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(false);
			for (int i = 0; i < 5; i++) // quest, map help, enter the level, two help texts
			{
				host.key(KeyEvent.KEYCODE_DPAD_CENTER);
				host.waitMs(600);
			}
			assertTrue(host.waitFor(() -> MrGame.gamemode == 0 && MrGame.p_gameDisplay && !MrGame.showTextbox, 3000));

			host.pause();
			host.resume();
			assertTrue(host.waitFor(IngameMenuTest::inIngameMenu, 2000));
			host.shot("ingame-menu");
			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // resume game
			int time = MrGame.levelTime;
			assertTrue(host.waitFor(() -> MrGame.p_gameDisplay && MrGame.levelTime > time, 2000));

			host.tap(MrGame.dynamic_X_RES - 10, MrGame.dynamic_Y_RES - 10); // right soft key
			assertTrue(host.waitFor(IngameMenuTest::inIngameMenu, 2000));
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // leave level
			assertTrue(MrGame.p_em_confirming);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // yes
			assertTrue(host.waitFor(() -> MrGame.gamemode == -1 && MrGame.p_gameDisplay, 3000));

			host.key(KeyEvent.KEYCODE_BACK);
			assertTrue(host.waitFor(IngameMenuTest::inIngameMenu, 2000));
			host.key(KeyEvent.KEYCODE_DPAD_UP);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // quit to menu
			assertTrue(MrGame.p_em_confirming);
			host.shot("quit-confirmation");
			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // yes
			assertTrue(host.waitFor(Host::inMainMenu, 3000));
			assertEquals(null, host.thrown);
		}
		finally
		{
			host.stop();
		}
	}
}
