/*
 * Loses a classic game by feeding rows until they reach the top, types a name at game over, and
 * checks that it is on the classic table (table 0, menu 5). It then takes Try again through the
 * level choice (menu 8) to a new game at score 0. A saved score of 40000 is set through the
 * options before the menus start.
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
public class GameOverTest
{
	@Test
	public void nameTypedAtGameOverIsOnTheTableAndTryAgainPlays() throws Exception
	{
		Host host = new Host();
		try
		{
			// A saved classic run of 40000 points, as the game saves one after a completed level;
			// the menus read it when they start, after the start-up question.
			assertTrue(host.ready(() -> MrGame.p_em_confirming, 20000));
			MrGame.p_options[3] = 0;
			MrGame.p_options[4] = 0;
			MrGame.mrg_setIntOption(5, 40000);
			MrGame.mrg_saveOptions();
			host.toMainMenu(false);

			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.toPlay());
			// Rows fed in until they reach the top.
			assertTrue(host.ready(() -> {
				// Taps on every poll, each feeding a row, until gameState becomes 2.
				host.tap(160, MrGame.getPlayAreaY() + 248);
				return MrGame.gameState == 2;
			}, 30000));
			assertTrue(host.ready(() -> MrGame.showTextbox && MrGame.gameOverReady == 1, 20000));
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);

			// The name goes through the text input view, not keys.
			assertTrue(host.type("TESTER", 10000));
			assertTrue(host.ready(() -> MrGame.p_em_menuStack[MrGame.p_em_stackPos] == 5, 10000));
			assertEquals(0, MrGame.curHighscoreTable);
			assertTrue(MrGame.p_tb_text, MrGame.p_tb_text.contains("TESTER"));
			host.shot("gameover_table");

			// Try again (left soft key): the level choice, then the game.
			host.tap(20, 470);
			assertTrue(host.ready(() -> MrGame.p_em_menuStack[MrGame.p_em_stackPos] == 8, 10000));
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			// Score 0 shows that a fresh game started, not the saved run.
			assertTrue(host.ready(() -> MrGame.p_gameDisplay && MrGame.blocksOnScreen > 0 && MrGame.score == 0, 20000));
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
