/*
 * Checks that the quickplay menu follows the saved progress. With three strategy levels open and
 * the later modes locked, the cursor moves only between classic (element 21) and strategy (element
 * 22). Opening strategy offers its last open level, and the level chosen with left is the one that
 * starts.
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
public class QuickplayTest
{
	@Test
	public void unlockedModeAndChosenLevelStart()
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(false);
			// Three strategy levels open, the other modes after classic still locked, as saved.
			MrGame.questProgression[MrGame.questProgressionArraySize - 5] = 2;
			MrGame.saveGame();

			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.p_em_menuStack[MrGame.p_em_stackPos] == 7, 10000));
			// p_indexTable2 holds four values per element starting at 719, and this reads the
			// third one. For element 22 that is 719 + 88 + 2 = 809. Elements 23 to 26 hold 1, and
			// the moves below pass them over.
			assertEquals(0, MrGame.p_indexTable2[719 + 22 * 4 + 2]);
			for (int element = 23; element <= 26; element++)
				assertEquals(1, MrGame.p_indexTable2[719 + element * 4 + 2]);

			// Down from classic: strategy; again: the locked modes are passed over, back to classic.
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			assertEquals(22, MrGame.p_em_currentMenuElements[MrGame.p_em_currentMenuPointer]);
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			assertEquals(21, MrGame.p_em_currentMenuElements[MrGame.p_em_currentMenuPointer]);
			// Up goes back to strategy before it is opened.
			host.key(KeyEvent.KEYCODE_DPAD_UP);

			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.p_em_menuStack[MrGame.p_em_stackPos] == 8, 10000));
			// The level screen (menu 8) opens on level 2, the highest of the three open levels (0
			// to 2), and left lowers it to 1.
			assertEquals(2, MrGame.gameLevel);
			host.key(KeyEvent.KEYCODE_DPAD_LEFT);
			assertEquals(1, MrGame.gameLevel);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);

			// The level gets a longer limit, 20000 ms, to finish loading.
			assertTrue(host.ready(() -> MrGame.p_gameDisplay && MrGame.blocksOnScreen > 0, 20000));
			assertEquals(1, MrGame.gamemode);
			assertEquals(1, MrGame.gameLevel);
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
