/*
 * Tests the block rules on MrGame's static fields directly, without a Host. The @Before method
 * creates the activity, loads the index tables and options, turns option 0 off, loads sound
 * priorities and particles, and gives each test fresh 80-cell arrays. board() builds a grid from
 * strings, and cells() reads it back as a string while checking that the block list stays packed.
 * The tests fill a group with fillStationaryBlocks and then clear it with
 * destroyFilledStationaryBlocks.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * fillStationaryBlocks (flood fill) and destroyFilledStationaryBlocks (clearing, powerups) on an 8x10 board;
 * bombCatchingLogic's caught bomb.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesBlocksTest
{
	@Before
	public void game()
	{
		// The activity is created first, and the loads after it read the game's data.
		Robolectric.buildActivity(MrGame.class).create();
		MrGame.p_loadIndexTables();
		MrGame.p_loadOptions();
		MrGame.p_options[0] = 0;
		MrGame.sound_priotable = MrGame.p_getFile_int(0, 3784, 176, null);
		MrGame.cacheParticles();
		MrGame.particlesAlive = 0;
		// Each array has 80 cells, one byte per cell of the 8-column, 10-row grid. blockType and
		// the position arrays are indexed by block number, which cannot exceed 80.
		MrGame.stationaryBlocks = new byte[80];
		MrGame.oldStationaryBlockTypes = new byte[80];
		MrGame.blockType = new byte[80];
		MrGame.fillArray = new byte[80];
		MrGame.blockAttributes = new byte[80];
		MrGame.blockX = new int[80];
		MrGame.blockY = new int[80];
	}

	/** Rows top to bottom: '.' empty, a hex digit the block type. */
	private static void board(String... rows)
	{
		// Block numbers are handed out in reading order from 0, and blocksOnScreen ends as the
		// count. For example, a bottom row of "ee..0000" gives cells 72 and 73 blocks 0 and 1 of
		// type 14, and cells 76 to 79 blocks 2 to 5 of type 0. board needs exactly ten rows of
		// eight characters.
		byte n = 0;
		for (int i = 0; i < 80; i++)
		{
			char c = rows[i / 8].charAt(i % 8);
			MrGame.stationaryBlocks[i] = -1;
			if (c != '.')
			{
				MrGame.blockType[n] = (byte) Character.digit(c, 16);
				MrGame.stationaryBlocks[i] = n++;
			}
		}
		MrGame.blocksOnScreen = n;
	}

	private static String cells()
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 80; i++)
		{
			int b = MrGame.stationaryBlocks[i];
			// Every block number still on the grid must be below blocksOnScreen, which catches a
			// block list left with gaps after clearing.
			assertTrue(b < MrGame.blocksOnScreen);
			s.append(b < 0 ? "." : Integer.toHexString(MrGame.blockType[b]));
		}
		return s.toString();
	}

	private static final String E = "........";

	private static String rows(String... bottom)
	{
		// The given rows are padded with empty rows on top to make 80 characters; for example, two
		// rows get eight empty rows above them.
		return E.repeat(10 - bottom.length) + String.join("", bottom);
	}

	private static final String[] MIXED = {E, E, E, E, E, E, "......10", "0.0...00", "00....22", "00....21"};

	@Test
	public void sameTypeFillFollowsNeighboursNotDiagonalsOrRowEnds()
	{
		board(MIXED);
		// Cell (7,7) joins (6,7) and (7,6), all of type 0, for 3. (7,8) below it is type 2, so the
		// fill stops there.
		assertEquals(3, MrGame.fillStationaryBlocks((byte) 7, (byte) 7, true));
		assertEquals(-1, MrGame.fillArray[64]); // (0,8) follows (7,7) in the array but is not beside it
		// Cell (0,9) joins (1,9), (0,8), (1,8) and (0,7), for 5. (2,7) touches (1,8) only at a
		// corner, so it is left out.
		assertEquals(5, MrGame.fillStationaryBlocks((byte) 0, (byte) 9, true)); // not (7,7), not diagonal (2,7)
	}

	@Test
	public void anyTypeFillTakesEveryConnectedBlock()
	{
		board(MIXED);
		// Ignoring type, the fill from (7,9) takes the eight blocks in columns 6 and 7 of rows 6
		// to 9.
		assertEquals(8, MrGame.fillStationaryBlocks((byte) 7, (byte) 9, false));
	}

	@Test
	public void clickedPowerupFillsOnlyItselfAndIsRecorded()
	{
		board(E, E, E, E, E, E, E, E, E, "ee..0000");
		// Block (1,9) is type 14; it fills only itself even though (0,9) beside it has the same
		// type, and its position is recorded.
		assertEquals(1, MrGame.fillStationaryBlocks((byte) 1, (byte) 9, true));
		assertEquals(1, MrGame.destroyedPowerupX);
		assertEquals(9, MrGame.destroyedPowerupY);
	}

	@Test
	public void clearedBlocksLeaveAPackedBlockList()
	{
		board(MIXED);
		// The fill from (6,8) takes (6,8), (7,8) and (6,9), all of type 2. The 14 blocks drop to
		// 11, and the blocks above the holes stay where they are.
		MrGame.fillStationaryBlocks((byte) 6, (byte) 8, true);
		assertEquals(3, MrGame.destroyFilledStationaryBlocks(0));
		assertEquals(11, MrGame.blocksOnScreen);
		assertEquals(rows("......10", "0.0...00", "00......", "00.....1"), cells());
	}

	@Test
	public void rowAndColumnPowerupClearsItsCross()
	{
		// The powerup at (3,9) clears column 3 (5 cells) and row 9 (7 more cells), 12 in all. Only
		// the two type-2 blocks in row 8 remain.
		board(E, E, E, E, E, "...0....", "...1....", "...1....", "2..1...2", "012e3450");
		MrGame.fillStationaryBlocks((byte) 3, (byte) 9, true);
		assertEquals(12, MrGame.destroyFilledStationaryBlocks(0));
		assertEquals(203, MrGame.currentPowerup);
		assertEquals(rows("2......2", E), cells());
	}

	@Test
	public void bombClearsWithinThreeCellsAndRemembersTheClearedColours()
	{
		board(E, E, E, E, E, E, "22222222", "22222222", "22222222", "2222c222");
		MrGame.fillStationaryBlocks((byte) 4, (byte) 9, true);
		// The expected board clears every cell with dx² + dy² ≤ 9 from the bomb at (4,9). For
		// example, (2,7) at 4 + 4 = 8 is cleared and (1,8) at 9 + 1 = 10 stays. That makes 1 + 5 +
		// 5 + 7 = 18 cells.
		assertEquals(18, MrGame.destroyFilledStationaryBlocks(0));
		assertEquals(rows("2222.222", "22.....2", "22.....2", "2......."), cells());
		// Cell 58 is (2,7), which was cleared and so keeps its colour; cell 63 is (7,7), which is
		// still occupied and so reads -1.
		assertEquals(2, MrGame.oldStationaryBlockTypes[7 * 8 + 2]); // cleared: its colour kept
		assertEquals(-1, MrGame.oldStationaryBlockTypes[7 * 8 + 7]); // still there
	}

	@Test
	public void colourPowerupClearsEveryBlockOfItsColourAnywhere()
	{
		// Here the type-7 block at (0,9) clears the four type-1 blocks: (0,0), (7,8), (2,9) and
		// (5,9).
		board("1.......", E, E, E, E, E, E, E, "3......1", "7.12.1.3");
		MrGame.fillStationaryBlocks((byte) 0, (byte) 9, true);
		assertEquals(5, MrGame.destroyFilledStationaryBlocks(0)); // itself and the four 1s
		assertEquals(rows("3.......", "...2...3"), cells());
	}

	@Test
	public void caughtBombIsTheOneTakenOutOfTheFallingBombs()
	{
		MrGame.questProgression = new byte[100];
		MrGame.minigameData = MrGame.p_getFile_int(0, 3648, 136, null);
		MrGame.gamemode = -4;
		// The mode, minigame state, text box flag, time delta and timer are all set before the
		// single bombCatchingLogic call.
		MrGame.minigameState = 1;
		MrGame.showTextbox = false;
		MrGame.myTimedelta = 0;
		MrGame.timer = 0;
		MrGame.bombsLeft = 5;
		// bomb 0 high up, bomb 1 at the bottom in the basket
		MrGame.bombs = 2;
		MrGame.bombX = new int[] {10000, 50000, 0, 0, 0, 0, 0, 0, 0, 0};
		MrGame.bombY = new int[] {0, 65536, 0, 0, 0, 0, 0, 0, 0, 0};
		MrGame.bombType = new byte[10];
		// The cursor at 50000 matches bomb 1's x. Bomb 1 is caught, which takes one from bombsLeft
		// and bombs, while bomb 0 keeps slot 0 with its values unchanged.
		MrGame.bombCatchingCursor = 50000;
		MrGame.bombCatchingLogic();
		assertEquals(4, MrGame.bombsLeft);
		assertEquals(1, MrGame.bombs);
		assertEquals(10000, MrGame.bombX[0]);
		assertEquals(0, MrGame.bombY[0]);
	}
}
