/*
 * Drives the game through a Host from the main menu into the first quest level and checks the
 * three ways into the in-game menu: a pause followed by a resume, a tap on the right soft key, and
 * the back key on the map. Each menu action then leads somewhere different: resume goes back to
 * play, leave level goes to the map after a yes, and quit goes to the main menu after a yes. The
 * test's ready calls take a condition on MrGame's static state and a limit of 10000 ms, and the
 * test asserts on what they return.
 */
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
	/**
	 * True only when the game display is off and the menu on top of the stack is menu 2. All three
	 * routes in the test must reach this same state.
	 */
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
			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // quest
			assertTrue(host.ready(() -> MrGame.gamemode == -1 && MrGame.p_gameDisplay, 10000));
			host.closeTextboxes(); // the map's help
			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // the first place, a classic level
			assertTrue(host.toPlay()); // past its help texts
			assertTrue(host.ready(() -> MrGame.gamemode == 0 && MrGame.p_gameDisplay && !MrGame.showTextbox, 10000));

			// A pause followed by a resume must land in the in-game menu rather than straight back
			// in play.
			host.pause();
			host.resume();
			assertTrue(host.ready(IngameMenuTest::inIngameMenu, 10000));
			host.shot("ingame-menu");
			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // resume game
			// The time is read before the check so that the condition needs levelTime to grow,
			// which shows the level is running again and not just being drawn.
			int time = MrGame.levelTime;
			assertTrue(host.ready(() -> MrGame.p_gameDisplay && MrGame.levelTime > time, 10000));

			// The tap point is 10 pixels in from the bottom-right corner, taken from the dynamic
			// resolution so that it follows the screen size.
			host.tap(MrGame.dynamic_X_RES - 10, MrGame.dynamic_Y_RES - 10); // right soft key
			assertTrue(host.ready(IngameMenuTest::inIngameMenu, 10000));
			host.select(17); // leave level
			// Choosing element 17 does not leave the level at once; it opens a confirmation, and
			// the centre key below answers yes.
			assertTrue(MrGame.p_em_confirming);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // yes
			assertTrue(host.ready(() -> MrGame.gamemode == -1 && MrGame.p_gameDisplay, 10000));

			host.key(KeyEvent.KEYCODE_BACK);
			assertTrue(host.ready(IngameMenuTest::inIngameMenu, 10000));
			host.select(12); // quit to menu
			assertTrue(MrGame.p_em_confirming);
			host.shot("quit-confirmation");
			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // yes
			assertTrue(host.ready(Host::inMainMenu, 10000));
			// The host's thrown field has to stay null through every step.
			assertEquals(null, host.thrown);
		}
		finally
		{
			// Stopping the host in finally means it is stopped even when an assertion fails.
			host.stop();
		}
	}
}
