/*
 * Drives the whole game through Host from the main menu into the shop and checks coins, powerups
 * and the saved quest data. Quest state is written and saved before the quest is entered, so the
 * map opens with places 0..2 won and coins available. Each step waits on a static mode or flag of
 * MrGame before acting on the next screen. host.stop runs in finally, so the host is shut down
 * even when an assertion fails.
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
 * Shop: entered from its map place, a colour bomb is bought with the fire key and a round bomb
 * with taps (right arrow, then the item); coins go down, the powerups fill the top bar, a third
 * buy without enough coins is refused, and leaving saves it all.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest
{
	private Host host;

	@Test
	public void buyPowerupsWithCoins()
	{
		host = new Host();
		try
		{
			host.toMainMenu(false);
			// Set-up through the quest save the code reads: places 0..2 won, 100 coins.
			for (int i = 0; i < 3; i++)
				MrGame.questProgression[i] = 1;
			// By the numbers below, entry 48 counts coins in tens: 10 is 100 coins and 7 is what
			// remains after spending 30.
			MrGame.questProgression[48] = 10;
			MrGame.saveGame();
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.gamemode == -1 && MrGame.p_gameDisplay, 10000));
			host.closeTextboxes();
			// One move left on the map lands on place 3, which opens the shop, game mode -2.
			host.key(KeyEvent.KEYCODE_DPAD_LEFT);
			assertEquals(3, MrGame.questPlace);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.gamemode == -2, 10000));
			host.closeTextboxes();

			// item 0, the red bomb (30 coins), with the fire key
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> !MrGame.doItemShoppedAnimation, 10000));
			// 30 coins take 3 off entry 48, and entry 49 counts the red bombs bought.
			assertEquals(7, MrGame.questProgression[48]);
			assertEquals(1, MrGame.questProgression[49]);
			assertEquals(1, MrGame.getNumberOfPowerups());

			// three taps on the right arrow and one on the item: the round bomb (40 coins)
			for (int i = 0; i < 3; i++)
				host.tap(298, 142);
			assertEquals(3, MrGame.shopItem);
			host.tap(160, 142);
			assertTrue(host.ready(() -> !MrGame.doItemShoppedAnimation, 10000));
			// 40 coins take 4 off, leaving 3, and entry 55 counts the round bomb.
			assertEquals(3, MrGame.questProgression[48]);
			assertEquals(1, MrGame.questProgression[55]);
			assertEquals(2, MrGame.getNumberOfPowerups());

			// 30 coins are not enough for another
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			// A refused buy shows a text box and leaves coins and powerups unchanged.
			assertTrue(MrGame.showTextbox);
			assertEquals(3, MrGame.questProgression[48]);
			assertEquals(2, MrGame.getNumberOfPowerups());
			host.closeTextboxes();

			// back to the map, saved
			host.key(KeyEvent.KEYCODE_BACK);
			assertTrue(host.ready(() -> MrGame.gamemode == -1, 10000));
			// The colsave bytes are compared entry for entry with the values the array held when
			// the map was left.
			byte[] saved = MrGame.mrg_loadData("colsave");
			assertEquals(3, saved[48]);
			assertEquals(1, saved[49]);
			assertEquals(1, saved[55]);
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
