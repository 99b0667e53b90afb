/*
 * Checks the level tables for every mode from 0 to 5. It loads the game data once through a Host,
 * stops the host, and then, on the test thread, starts each level with startMode and initGame.
 * After each start it checks MrGame's static fields for values a level can be played with. Each
 * failure message names the mode and level, for example "mode 1 level 3".
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelDataTest
{
	@Test
	public void everyLevelOfEveryModeReadsPlayableValues()
	{
		Host host = new Host();
		host.toMainMenu(false);
		// The data is loaded; the levels are started here, on this thread, as the game's own does.
		host.stop();
		// questmode is cleared before the loops so that every level is started outside the quest.
		MrGame.questmode = false;
		for (int mode = 0; mode <= 5; mode++)
		{
			// gameLevel is reset to 0 before each startMode so that every mode starts from the
			// same level.
			MrGame.gameLevel = 0;
			MrGame.startMode(mode);
			// Strategy has one more record, the quest's last place.
			for (int level = 0; level < MrGame.getNumberOfLevels(mode) + (mode == 1 ? 1 : 0); level++)
			{
				String at = "mode " + mode + " level " + level;
				MrGame.gameLevel = (byte) level;
				MrGame.initGame();
				assertEquals(at, mode, MrGame.gamemode);
				assertTrue(at, MrGame.blocksOnScreen > 0);
				// Cells 0 to 71 are rows 0 to 8, and every occupied one needs an occupied cell
				// directly below it at cell + 8. For example, a block at cell 10 needs one at cell
				// 18. The bottom row, cells 72 to 79, is skipped because nothing lies under it.
				for (int cell = 0; cell < 72; cell++)
					assertTrue(at + " floating block", MrGame.stationaryBlocks[cell] < 0 || MrGame.stationaryBlocks[cell + 8] >= 0);
				// Puzzle levels (mode 2) get their own checks, a positive best solution and block
				// types 0 to 5 only. The continue skips the row-spawning checks, which these
				// levels do not use.
				if (mode == 2)
				{
					assertTrue(at, MrGame.puzzleBestSolution > 0);
					for (int block = 0; block < MrGame.blocksOnScreen; block++)
						assertTrue(at, MrGame.blockType[block] >= 0 && MrGame.blockType[block] < 6);
					continue;
				}
				assertTrue(at, MrGame.rowSpawningIntervalMinimum > 0 && MrGame.rowSpawningIntervalMinimum <= MrGame.rowSpawningIntervalAtStart);
				assertTrue(at, MrGame.differentBlocks >= 1 && MrGame.differentBlocks <= MrGame.differentBlocksAtMaximum && MrGame.differentBlocksAtMaximum <= 6);
				assertTrue(at, MrGame.differentPowerups > 5 && MrGame.differentPowerups <= 11);
				assertTrue(at, MrGame.powerupComesAfterThisManyRowSpawningsMinimum > 0
						&& MrGame.powerupComesAfterThisManyRowSpawningsMaximum >= MrGame.powerupComesAfterThisManyRowSpawningsMinimum);
				assertTrue(at, MrGame.newBlockTypeAfterThisManyRowSpawnings > 0);
				// Gravity flips belong to strategy levels only: elsewhere they would turn the mode.
				assertTrue(at, mode == 1 || MrGame.gravityChangeComesAfterThisManyRowSpawningsMinimum == -1);
				// A starting block must either have a colour below differentBlocks or a type of 6
				// or more, which this check does not limit to differentBlocks.
				for (int block = 0; block < MrGame.blocksOnScreen; block++)
					assertTrue(at, MrGame.blockType[block] < MrGame.differentBlocks || MrGame.blockType[block] >= 6);
				// Mode 4 must start with a timer of exactly 120000, mode 3 has no row count
				// checked, and every other mode needs a positive rowsToEndLevel.
				if (mode == 4)
					assertEquals(120000, MrGame.gamemodeTimer);
				else if (mode != 3)
					assertTrue(at, MrGame.rowsToEndLevel > 0);
			}
		}
	}
}
