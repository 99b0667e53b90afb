/*
 * Gives the player one colour bomb of colour 0 through questProgression[49] and saveGame, then
 * enters the first quest level. It opens the powerup menu with the left soft key, fires the bomb,
 * and checks that the bomb is used up and every block of colour 0 is gone. colourLeft scans the
 * grid to tell whether colour 0 is still present.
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
public class PowerupTest
{
	/**
	 * Returns true as soon as any occupied cell among the 80 holds a block of the given type.
	 */
	private static boolean colourLeft(int colour)
	{
		for (int cell = 0; cell < 80; cell++)
			if (MrGame.stationaryBlocks[cell] >= 0 && MrGame.blockType[MrGame.stationaryBlocks[cell]] == colour)
				return true;
		return false;
	}

	@Test
	public void aBoughtColourBombIsPickedAndUsedInAQuestLevel() throws Exception
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(false);
			// One colour bomb of colour 0 held, as the shop saves it.
			MrGame.questProgression[49] = 1;
			MrGame.saveGame();

			// Quest: the map, then its first place, a classic level.
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			// The condition presses centre whenever a text box is showing, each time it is
			// checked, so help texts do not block the wait.
			assertTrue(host.ready(() -> {
				if (MrGame.showTextbox)
					host.key(KeyEvent.KEYCODE_DPAD_CENTER);
				return MrGame.p_gameDisplay && MrGame.gamemode == -1 && !MrGame.showTextbox;
			}, 30000));
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> {
				if (MrGame.showTextbox)
					host.key(KeyEvent.KEYCODE_DPAD_CENTER);
				return MrGame.gamemode == 0 && MrGame.gameState == 1;
			}, 60000));
			assertTrue(MrGame.questmode);
			// Colour 0 has to be on the board before the bomb is used, or the final check would
			// prove nothing.
			assertTrue(colourLeft(0));

			// The left soft key opens the powerup menu on the bomb; fire uses it at the cursor.
			host.tap(20, 470);
			assertTrue(host.ready(() -> MrGame.powerupMenu == 1, 10000));
			// shopItem 0 shows that the menu opened on the bomb.
			assertEquals(0, MrGame.shopItem);
			// The 300 ms wait comes before the screenshot is taken.
			host.waitMs(300);
			host.shot("powerup_menu");
			// Closing the menu and the count dropping from 1 to 0 are checked at once, while the
			// clearing of colour 0 is waited for.
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertEquals(0, MrGame.powerupMenu);
			assertEquals(0, MrGame.questProgression[49]);
			assertTrue(host.ready(() -> !colourLeft(0), 10000));
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
