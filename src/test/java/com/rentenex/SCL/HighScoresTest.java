/*
 * Walks the high-score screen. A score added to table 0 shows, right cycles through seven tables
 * and back to 0, and a tap on the left half or the left key steps back. The reset in the options
 * clears every table, but only after a yes. Menus are reached by counted key presses, so the test
 * follows the order of the main and options menus.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HighScoresTest
{
	@Test
	public void sevenTablesSwitchAndResetAllAfterConfirmation()
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(false);
			// A score of an earlier game in the classic table.
			MrGame.hs_addScore(0, "Zed", 999999, 0, 0, null);

			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			// Menu 5 is the high-score screen.
			assertEquals(5, MrGame.p_em_menuStack[MrGame.p_em_stackPos]);
			assertEquals(0, MrGame.curHighscoreTable);
			assertTrue(MrGame.p_tb_text.contains("Zed"));

			// Right goes through all seven tables and back; the others show the default names.
			Set<Integer> seen = new HashSet<>();
			for (int i = 0; i < 7; i++)
			{
				host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
				seen.add(MrGame.curHighscoreTable);
				if (MrGame.curHighscoreTable != 0)
					assertTrue(MrGame.p_tb_text.contains(MrGame.p_allTexts[24]));
			}
			assertEquals(7, seen.size());
			assertEquals(0, MrGame.curHighscoreTable);
			// A tap on the left half goes one table back, left key too.
			host.tap(60, 240);
			// Back from table 0 wraps to 6.
			assertEquals(6, MrGame.curHighscoreTable);
			host.key(KeyEvent.KEYCODE_DPAD_LEFT);
			assertEquals(4, MrGame.curHighscoreTable);

			// Options, reset high scores: asks first, yes resets all tables.
			host.key(KeyEvent.KEYCODE_BACK);
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(MrGame.p_em_confirming);
			// Loaded from storage while the question is still open: table 0 keeps Zed until the
			// yes.
			MrGame.hs_load(0);
			assertEquals("Zed", MrGame.hs_data_string[0]);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			// The yes ends the confirmation and resets the tables.
			assertFalse(MrGame.p_em_confirming);

			host.key(KeyEvent.KEYCODE_BACK);
			host.key(KeyEvent.KEYCODE_DPAD_UP);
			host.key(KeyEvent.KEYCODE_DPAD_UP);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
			host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
			assertEquals(0, MrGame.curHighscoreTable);
			// Table 0 now shows only default names.
			assertFalse(MrGame.p_tb_text.contains("Zed"));
			assertTrue(MrGame.p_tb_text.contains(MrGame.p_allTexts[24]));
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
