/*
 * Plays one puzzle in quickplay, quits through the in-game menu, and checks that the main menu's
 * Continue resumes at level 1 with the same score. The saved run shows in two places: element 19's
 * third value in p_indexTable2, which goes from 2 to 0, and int option 5, which keeps the score.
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
public class ContinueTest
{
	/**
	 * Waits for falling and sliding blocks to stop, then taps the cell's centre on a 24-pixel grid
	 * starting at x 63: cell (1, 8) is x 99, y play area + 204. After a 5 s timeout it taps
	 * anyway.
	 */
	private static void tapCell(Host host, int x, int y)
	{
		host.ready(() -> !MrGame.blocksFallingThisRound && !MrGame.blocksSlidingThisRound, 5000);
		host.tap(63 + 24 * x + 12, MrGame.getPlayAreaY() + 24 * y + 12);
	}

	@Test
	public void aSavedQuickplayRunResumesAtItsLevelAndScore()
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(false);
			// Before any run is saved, tables.txt's value 2 stands.
			assertEquals(2, MrGame.p_indexTable2[719 + 19 * 4 + 2]);
			// Puzzle mode open, as the quest saves it.
			MrGame.questProgression[MrGame.questProgressionArraySize - 4] = 0;
			MrGame.saveGame();

			// Quickplay, puzzle (the only level starts at once); solve the first puzzle in two clicks.
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.p_em_menuStack[MrGame.p_em_stackPos] == 7, 10000));
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.toPlay());
			assertEquals(2, MrGame.gamemode);
			tapCell(host, 1, 8);
			tapCell(host, 1, 9);
			assertTrue(host.ready(() -> MrGame.levelCompleted, 10000));
			// Past the result box the next puzzle starts, and the run is saved.
			assertTrue(host.ready(() -> {
				if (MrGame.showTextbox)
					host.key(KeyEvent.KEYCODE_DPAD_CENTER);
				return MrGame.gameLevel == 1;
			}, 30000));
			// The score carried into level 1 is what Continue must bring back.
			int score = MrGame.score;
			assertTrue(score > 0);

			// In-game menu: quit to the main menu (the last entry), yes.
			host.key(KeyEvent.KEYCODE_BACK);
			assertTrue(host.ready(() -> !MrGame.p_gameDisplay && MrGame.p_em_menuStack[MrGame.p_em_stackPos] == 2, 10000));
			host.key(KeyEvent.KEYCODE_DPAD_UP);
			assertEquals(12, MrGame.p_em_currentMenuElements[MrGame.p_em_currentMenuPointer]);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(Host::inMainMenu, 10000));
			// Saving the run changed the value to 0 and stored the score as option 5.
			assertEquals(0, MrGame.p_indexTable2[719 + 19 * 4 + 2]);
			assertEquals(score, MrGame.mrg_getIntOption(5));

			// Continue, now second in the main menu; a new start would zero the score.
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			// Element 19 is the Continue entry, now placed second.
			assertEquals(19, MrGame.p_em_currentMenuElements[MrGame.p_em_currentMenuPointer]);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.p_gameDisplay && MrGame.blocksOnScreen > 0, 20000));
			assertEquals(2, MrGame.gamemode);
			assertEquals(1, MrGame.gameLevel);
			assertEquals(score, MrGame.score);
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
