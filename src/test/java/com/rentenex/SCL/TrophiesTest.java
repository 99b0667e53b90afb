/*
 * Gives the player enough coins for a trophy, enters the quest map and checks the trophy's flag,
 * its save, its message and the trophy viewer. The flag lies 23 entries before the end of
 * questProgression: 0 at first, then 1 both in memory and in colsave. The game must be back in the
 * main menu before the viewer is selected.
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
public class TrophiesTest
{
	/** A player with 450 coins enters the quest map: the Saver trophy comes in a text box and shows earned in the viewer. */
	@Test
	public void trophyIsAwardedShownAndListed() throws Exception
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(false);
			int saver = MrGame.questProgressionArraySizeFinal - 23;
			assertEquals(0, MrGame.questProgression[saver]);
			// By the tens that entry 48 counts in, 45 is the 450 coins.
			MrGame.questProgression[48] = 45;
			MrGame.saveGame();

			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // quest
			assertTrue(host.ready(() -> MrGame.gamemode == -1 && MrGame.showTextbox, 10000));
			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // closes the map's help text
			// The trophy box is recognised by p_tbBackupString containing text 167.
			assertTrue(host.ready(() -> MrGame.showTextbox && MrGame.p_tbBackupString.contains(MrGame.p_allTexts[167]), 10000));
			host.waitMs(800);
			host.shot("trophy-awarded");
			assertEquals(1, MrGame.questProgression[saver]);
			assertEquals(1, MrGame.mrg_loadData("colsave")[saver]);

			host.key(KeyEvent.KEYCODE_DPAD_CENTER); // closes the trophy text box
			host.key(KeyEvent.KEYCODE_BACK); // in-game menu: quit to menu, yes
			host.select(12);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(Host::inMainMenu, 10000));
			host.select(20); // trophies
			assertEquals(9, MrGame.p_em_menuStack[MrGame.p_em_stackPos]);
			host.waitMs(500);
			host.shot("trophy-viewer");
			// After a wait for the viewer to settle, its state is read from sideScrollingSprites
			// entries 2 and 3.
			assertEquals(11, MrGame.sideScrollingSprites[2]);
			assertEquals(35, MrGame.sideScrollingSprites[3]);
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
