/*
 * Sets up the quest save directly, then plays through the map with a Host.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Quest: on the map a gate opens with stars, left steps back over it to a puzzle level, which is
 * won for a star and coins; the progress is saved, and reset game (options, confirmed) clears it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestTest
{
	/**
	 * The host is kept in a field so that press can send keys through it.
	 */
	private Host host;

	private void press(int keyCode, int times)
	{
		for (int i = 0; i < times; i++)
			host.key(keyCode);
	}

	@Test
	public void gateLevelSaveAndReset()
	{
		host = new Host();
		try
		{
			host.toMainMenu(false);
			// Set-up through the quest save the code reads: places 0 and 2..9 won, 13 stars.
			for (int i = 0; i < 10; i++)
				MrGame.questProgression[i] = (byte) (i == 1 ? 0 : 1);
			MrGame.saveGame();

			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.gamemode == -1 && MrGame.p_gameDisplay, 10000));
			// The map opens with the cursor at place 10 and 13 stars counted from the save.
			assertEquals(10, MrGame.questPlace);
			assertEquals(13, MrGame.questStars);
			host.closeTextboxes();

			// the gate (10 stars) opens and the cursor goes on into the second world
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			// Opening the gate at place 10 must move the cursor on to place 11.
			assertTrue(host.ready(() -> MrGame.questPlace == 11 && !MrGame.doGateOpenedAnimation, 10000));
			assertEquals(1, MrGame.questProgression[10]);
			// Opening the gate spends its 10 stars, leaving 13 - 10 = 3, and raises questPlaceMax
			// to 21.
			assertEquals(3, MrGame.questStars);
			assertEquals(21, MrGame.questPlaceMax);
			host.closeTextboxes();

			// left steps over the opened gate back to place 1, a puzzle level
			for (int i = 0; i < 20 && MrGame.questPlace != 1; i++)
				host.key(KeyEvent.KEYCODE_DPAD_LEFT);
			assertEquals(1, MrGame.questPlace);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.gamemode == 2, 10000));
			host.closeTextboxes();
			assertTrue(host.ready(() -> MrGame.gameState == 1, 10000));
			// These moves (three lefts, up, centre, then after blocks settle down and centre) play
			// this puzzle level through to a win.
			press(KeyEvent.KEYCODE_DPAD_LEFT, 3);
			host.key(KeyEvent.KEYCODE_DPAD_UP);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			host.ready(() -> !MrGame.blocksFallingThisRound && !MrGame.blocksSlidingThisRound, 10000);
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.gameState == 2 && MrGame.showTextbox, 10000));
			assertTrue(MrGame.levelCompleted);

			// back on the map: one star and a level's coins more, and saved
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.gamemode == -1 && !MrGame.doLevelCompleteAnimation, 10000));
			// Winning adds a star, from 3 to 4, and questProgression[48] reaches 2.
			assertEquals(4, MrGame.questStars);
			assertEquals(2, MrGame.questProgression[48]);
			// The save file must hold the same state: place 1 won (byte 1), the gate open (byte
			// 10) and byte 48 at 2.
			byte[] saved = MrGame.mrg_loadData("colsave");
			assertEquals(1, saved[1]);
			assertEquals(1, saved[10]);
			assertEquals(2, saved[48]);
			host.closeTextboxes();

			// in-game menu, quit to menu (yes), options, reset game (yes)
			host.key(KeyEvent.KEYCODE_BACK);
			host.select(12);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(Host::inMainMenu, 10000));
			host.select(2);
			assertEquals(1, MrGame.p_em_menuStack[MrGame.p_em_stackPos]);
			host.select(27);
			assertTrue(MrGame.p_em_confirming);
			// While the confirmation is open the save is still unchanged; only the yes clears it.
			assertEquals(2, MrGame.mrg_loadData("colsave")[48]);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			saved = MrGame.mrg_loadData("colsave");
			assertEquals(0, saved[1]);
			assertEquals(0, saved[10]);
			assertEquals(0, saved[48]);
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
