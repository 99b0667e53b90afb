/*
 * Plays the first quickplay level, in mode 0. group() and count() look for a group of at least
 * three touching blocks of the same colour on the 8-column, 10-row grid. Tapping that group must
 * raise the score and remove at least three blocks. A tap below the field must then bring in the
 * next row and use up one of the level's rows.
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
public class PlayLevelTest
{
	/** A grid cell of a same-colour group of three or more, or -1. */
	static int group()
	{
		// Each start cell gets a fresh seen array, and the first cell whose group counts at least
		// 3 is returned. Blocks of type 6 or more are never used to start a group.
		for (int cell = 0; cell < 80; cell++)
		{
			boolean[] seen = new boolean[80];
			if (MrGame.stationaryBlocks[cell] >= 0 && MrGame.blockType[MrGame.stationaryBlocks[cell]] < 6
					&& count(cell, MrGame.blockType[MrGame.stationaryBlocks[cell]], seen) >= 3)
				return cell;
		}
		return -1;
	}

	static int count(int cell, int type, boolean[] seen)
	{
		// count is a recursive four-way flood fill. Cells off the top or bottom of the grid fall
		// outside 0 to 79. The cell % 8 checks stop a row end joining the next row's start; for
		// example, cell 7 is not joined to cell 8. If cells 8, 9 and 16 share a type, count(8)
		// gives 1 + count(16) + count(9) = 3.
		if (cell < 0 || cell >= 80 || seen[cell] || MrGame.stationaryBlocks[cell] < 0 || MrGame.blockType[MrGame.stationaryBlocks[cell]] != type)
			return 0;
		seen[cell] = true;
		return 1 + count(cell - 8, type, seen) + count(cell + 8, type, seen)
				+ (cell % 8 > 0 ? count(cell - 1, type, seen) : 0) + (cell % 8 < 7 ? count(cell + 1, type, seen) : 0);
	}

	@Test
	public void classicLevelClearsGroupsAndSpawnsRows()
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(false);
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			// Menu 7 opens after the second main-menu item, and centre there starts the first
			// mode.
			assertTrue(host.ready(() -> MrGame.p_em_menuStack[MrGame.p_em_stackPos] == 7, 10000));
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.toPlay());
			assertEquals(0, MrGame.gamemode);

			// Left then up must leave the cursor at column 3, row 8.
			host.key(KeyEvent.KEYCODE_DPAD_LEFT);
			host.key(KeyEvent.KEYCODE_DPAD_UP);
			assertEquals(3, MrGame.cursorX);
			assertEquals(8, MrGame.cursorY);

			int cell = group();
			int blocks = MrGame.blocksOnScreen;
			assertTrue(cell >= 0);
			// The tap lands in the middle of the cell: x = 63 + 24 × column + 12 and y = playAreaY
			// + 24 × row + 12. For example, cell 74 (column 2, row 9) gives x = 123 and y =
			// playAreaY + 228.
			host.tap(63 + 24 * (cell % 8) + 12, MrGame.getPlayAreaY() + 24 * (cell / 8) + 12);
			assertTrue(host.ready(() -> MrGame.score > 0, 10000));
			assertTrue(MrGame.blocksOnScreen <= blocks - 3);

			// A tap below the field brings the next row in now.
			int rows = MrGame.rowsToEndLevel;
			// The test waits for falling and sliding to stop before the next tap. The result of
			// this wait is not asserted.
			host.ready(() -> !MrGame.blocksFallingThisRound && !MrGame.blocksSlidingThisRound, 5000);
			// The ten rows span 240 pixels, so y = playAreaY + 248 is 8 pixels below the grid.
			host.tap(160, MrGame.getPlayAreaY() + 248);
			assertTrue(host.ready(() -> MrGame.rowsToEndLevel == rows - 1, 10000));
			// After the row comes in, every cell of the bottom row (72 to 79) must hold a block.
			for (int x = 0; x < 8; x++)
				assertTrue(MrGame.stationaryBlocks[72 + x] >= 0);
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
