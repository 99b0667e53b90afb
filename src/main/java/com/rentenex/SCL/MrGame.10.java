package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

public class MrGame extends Activity implements Runnable, View.OnTouchListener {
	public static byte gameState;
	public static boolean normalGravity;
	public static boolean startNextLevel;
	public static byte cursorY;
	public static int rowSpawningIntervalAtStart;
	public static int rowSpawningIntervalDecrease;
	public static int rowSpawningIntervalMinimum;
	public static int rowsToEndLevel;
	public static int rowSpawnsToPowerup;
	public static int rowSpawnsToGravityChange;
	public static int rowsSpawned;
	public static byte gameLevel;
	public static byte differentBlocks;
	public static byte differentBlocksAtMaximum;
	public static byte differentBlocksAtMinimum;
	public static byte newBlockTypeAfterThisManyRowSpawnings;
	public static boolean blocksSlidingThisRound;
	public static boolean blocksFallingThisRound;
	public static boolean forceRowSpawn;
	public static boolean needPuzzleAndStrategyGameOverCheck;
	public static boolean strategyState;
	public static boolean closeCall;
	public static boolean questmode;
	public static byte differentPowerups;
	public static int currentPowerup;
	public static byte destroyedPowerupX;
	public static byte destroyedPowerupY;
	public static boolean needRowSpawn;
	public static boolean strategyFeedIndicator;
	public static boolean needSpecialInit;
	public static byte blocksOnScreen;
	public static int gamemode;
	public static int timer;
	public static int gamemodeTimer;
	public static int curHighscoreTable;
	public static byte[] questProgression;
	public static boolean levelCompleted;
	public static boolean tryAgain;
	public static boolean goToMap;
	public static int timerStart;
	public static int gamemodeTimerStart;
	public static int hourglassTimer;
	public static int powerupTimer;
	public static int shuffleTimer;
	public static boolean doFallCheck;

	public static byte[] nextBlocks;
	public static byte[] nextBlocksTop;
	public static byte[] stationaryBlocks; //0-79: placed blocks
	public static byte[] oldStationaryBlockTypes;
	public static byte[] fillArray;
	public static byte[] p_options;
	public static byte[] blockType;
	public static int[] blockX;
	public static int[] blockY;
	public static byte[] blockAttributes;
	public static String[] p_allTexts = new String[214];

	public static void drawBottomInfo(int x, int y) {
		for (int direction = 0; direction < 2; direction++) {
			for (int i = 0; i < 8; i++) {
				// Preview slots appear one by one as the timer runs down. With timerStart 2000,
				// step 2000/9 = 222, so slot 0 shows after 222 ticks elapsed and slot 7 after
				// 1776.
				if ((timerStart - timer > ((i + 1) * (timerStart / 9)) && gamemode != 1)
						|| (gamemode == 1 && ((strategyState && direction == 0)
								|| strategyFeedIndicator && timerStart - timer > ((i + 1) * (timerStart / 9)))))
					if (gamemode != 2)
					{
						boolean needHighlightLine = false;
						int spawnBlockImage;

						if (rowsToEndLevel == 0)
							spawnBlockImage = 160;
						else if (nextBlocks[i] >= 6) {
							// Types 6 and up are powerups drawn from 195, plain blocks from 230.
							// The second pass uses the alternate set (+11 or +6).
							spawnBlockImage = 195 + nextBlocks[i] - 6;
							if ((gamemode == 1 && strategyFeedIndicator && !strategyState) || direction == 1) {
								spawnBlockImage = 195 + 11 + nextBlocks[i] - 6;
							}
						} else {
							spawnBlockImage = 230 + nextBlocks[i];
							if ((gamemode == 1 && strategyFeedIndicator && !strategyState) || direction == 1) {
								spawnBlockImage = 230 + 6 + nextBlocks[i];
							}
						}

						gfx_drawImage(spawnBlockImage, x + i * 24 + 1, y, 20, 0);

						if (needHighlightLine && direction == 1) {
							gfx_setColor(0xdddddd);
							gfx_fillRect(x + i * 24 + 1, y - 2, gfx_getImageWidth(spawnBlockImage), 1);
						}
					}
			}
			// The second pass runs only while both strategy flags are set.
			if (!strategyState || !strategyFeedIndicator)
				break;
		}
	}

	public static void drawTopInfo(int x, int y) {
		for (int i = 0; i < 8; i++) {
			if (gamemodeTimerStart - gamemodeTimer > ((i + 1) * (gamemodeTimerStart / 9))) {
				int spawnBlockImage = 230 + nextBlocksTop[i];
				gfx_drawImage(spawnBlockImage, x + i * 24 + 1, y, 20, 0);
			}
		}
	}

	public static int drawNumber(int number, int x, int y, int alignment, boolean highlight, boolean fixedWidth) {
		int i, j, offset;
		int numberWidth;
		int number2;
		offset = 0;
		numberWidth = 12;
		j = 0;

		// First pass only measures the width. Alignment 20 shifts x right by the full width and 17
		// by half, so the right-to-left draw ends at, or centres on, the given x.
		if (alignment == 20 || alignment == 17) {
			number2 = number;
			if (number2 == 0) {
				offset = numberWidth;
			} else
				while (number2 != 0) {
					j++;
					j = (byte) j;
					// A 4-pixel gap goes before the 4th, 8th, 12th digit from the right. For 1234
					// at fixed width: 4 * 12 + 4 = 52.
					if (j == 4) {
						offset += 4;
						j = 0;
					}
					i = (number2 % 10) + 57; //digit images start at index 57
					number2 = number2 / 10;
					if (fixedWidth)
						offset += numberWidth;
					else
						offset += gfx_getImageWidth(i);
				}
			if (alignment == 20)
				x += offset;
			else
				x += offset >> 1;
			j = 0;
			offset = 0;
		}

		// Zero needs its own case because the digit loop would draw nothing.
		if (number == 0) {
			if (highlight)
				gfx_drawImage(57 + 10, x, y, 24, 0);
			else
				gfx_drawImage(57, x, y, 24, 0);
			offset -= numberWidth;
		} else
			while (number != 0) {
				j++;
				j = (byte) j;
				if (j == 4) {
					offset -= 4;
					j = 0;
				}
				i = (number % 10) + 57; //digit images start at index 57
				if (highlight)
					i += 10;
				gfx_drawImage(i, x + offset, y, 24, 0);
				number = number / 10;
				if (fixedWidth)
					offset -= numberWidth;
				else
					offset -= gfx_getImageWidth(i);
			}
		// Returns the left edge of the drawn number.
		return x + offset;
	}

	public static void randomizeNextRow()
	//may or may not contain powerups
	{
		int powerupX;
		int i;
		powerupX = -1;
		rowSpawnsToPowerup--;
		rowSpawnsToGravityChange--;
		// Each gravity flip also swaps gamemode between 0 and 1, then recomputes the interval from
		// rows already spawned.
		if (rowSpawnsToGravityChange == 0) {
			normalGravity = !normalGravity;
			if (gamemode == 1) {
				needPuzzleAndStrategyGameOverCheck = false;
				gamemode = 0;
				setRowSpawningTimes(2000, 10, 1700);
				timerStart = rowSpawningIntervalAtStart - rowsSpawned * rowSpawningIntervalDecrease;
				if (timerStart < rowSpawningIntervalMinimum)
					timerStart = rowSpawningIntervalMinimum;
				timer = timerStart;
				needSpecialInit = true;
			} else {
				needPuzzleAndStrategyGameOverCheck = true;
				gamemode = 1;
				setRowSpawningTimes(5000, 0, 100);
				timerStart = rowSpawningIntervalAtStart - rowsSpawned * rowSpawningIntervalDecrease;
				if (timerStart < rowSpawningIntervalMinimum)
					timerStart = rowSpawningIntervalMinimum;
				timer = timerStart;
				needSpecialInit = false;
			}
			randomizeNextGravityChange();
			stationaryBlocksFall();
		}
		if (rowSpawnsToPowerup == 0) {
			// powerupX stays -1 unless the counter reaches 0 this call, so most rows hold no
			// powerup.
			powerupX = rand() % 8;
			randomizeNextPowerup();
		}

		for (i = 0; i < 8; i++) {
			if (i == powerupX) {
				int newItemType;
				do {
					// differentPowerups must exceed 5. A 0 gives a type in 6..6+differentBlocks-1;
					// anything else maps to type 12 and up. Image is type - 6 + 195.
					newItemType = rand() % (differentPowerups - 5);
					if (newItemType == 0) {
						newItemType = rand() % differentBlocks + 6;
					} else
						newItemType = newItemType + 5 + 6;
					nextBlocks[i] = (byte) newItemType;
					newItemType = newItemType - 6 + 195;
				} while (gamemode == 1 && newItemType == 204); //no hourglass in puzzle and strategy mode
			} else {
				// Index 72 + i is the bottom row (row 9) of column i.
				byte block = stationaryBlocks[i + 8 * 9];
				byte randomPercentage = (byte) (rand() % 100);

				if (block > -1 && blockType[block] < 6 && randomPercentage < 20) {
					//20% chance of repeating the type of the bottom-row block in this column
					nextBlocks[i] = blockType[block];
				} else if (i > 0 && nextBlocks[i - 1] < 6 && randomPercentage >= 20 && randomPercentage < 40) {
					//20% chance of repeating the block to the left
					nextBlocks[i] = nextBlocks[i - 1];
				} else {
					//random block to spawn
					nextBlocks[i] = (byte) (rand() % differentBlocks);
				}
			}
		}
	}

	public static void randomizeNextTopRow()
	//always full, never with powerups
	{
		int i;
		for (i = 0; i < 8; i++) {
			nextBlocksTop[i] = (byte) (rand() % differentBlocks);
		}
	}

	public static void setNewRow(boolean doSound) {
		//kick off game over if rows collide
		int i;
		byte l;

		// Scan order matters. With normal gravity, moving up by 8 must go from low indices, and
		// upside down from high ones, so no block is overwritten before it moves. A block already
		// in the edge row ends the game mid-shift.
		if (normalGravity) {
			for (i = 0; i < 8 * 10; i++) {
				if (stationaryBlocks[i] > -1) {
					if ((i - 8) < 0) { //too high?
						gameState = 2;
						timer = 1000;
						levelFailed();
						if (doSound)
							clpPlaySound(13, -1);
						return;
					}
					stationaryBlocks[i - 8] = stationaryBlocks[i];
					blockY[stationaryBlocks[i]] -= 4096 * 1; //move block up by one tile
					stationaryBlocks[i] = -1;
				}
			}
		} else {
			for (i = 8 * 10 - 1; i >= 0; i--) {
				if (stationaryBlocks[i] > -1) {
					if ((i + 8) > (8 * 10 - 1)) { //too low?
						gameState = 2;
						timer = 1000;
						levelFailed();
						if (doSound)
							clpPlaySound(13, -1);
						return;
					}
					stationaryBlocks[i + 8] = stationaryBlocks[i];
					blockY[stationaryBlocks[i]] += 4096 * 1; //move block down by one tile
					stationaryBlocks[i] = -1;
				}
			}
		}

		if (doSound)
			clpPlaySound(8, -1);
		/* spawn the new row */
		i = 0;
		l = 0;
		// k only counts eight slots. New ids are blocksOnScreen + l, so ids stay packed and empty
		// (-1) slots use none.
		for (byte k = blocksOnScreen; k < blocksOnScreen + 8; k++)
		{
			if (nextBlocks[i] > -1) {
				byte newBlockIndex = (byte) (blocksOnScreen + l);
				blockType[newBlockIndex] = nextBlocks[i];
				blockAttributes[newBlockIndex] = 0;
				// Positions are fixed point, 4096 per tile, so column i sits at i << 12.
				blockX[newBlockIndex] = i << 12;
				if (normalGravity) {
					blockY[newBlockIndex] = 4096 * 9;
					stationaryBlocks[i + 72] = newBlockIndex;
				} else {
					blockY[newBlockIndex] = 0;
					stationaryBlocks[i] = newBlockIndex;
				}
				l++;
			}
			i++;
		}
		blocksOnScreen += l;
		if (blocksOnScreen > 80)
			blocksOnScreen = 80;
	}

	/**
	 * A top row enters only if the edge row it comes through is empty. Its blocks start one tile
	 * off the board, carry attribute 0x01, and are not put in stationaryBlocks here.
	 */
	public static void setNewTopRow() {
		int i;
		if (normalGravity) {
			for (i = 0; i < 8; i++) {
				if (stationaryBlocks[i] > -1)
					return;
			}
		} else {
			for (i = 0; i < 8; i++) {
				if (stationaryBlocks[i + 9 * 8] > -1)
					return;
			}
		}

		/* spawn the new row */
		i = 0;
		byte l = 0;
		for (byte k = blocksOnScreen; k < blocksOnScreen + 8; k++)
		{
			if (nextBlocksTop[i] > -1) {
				byte newBlockIndex = (byte) (blocksOnScreen + l);
				blockType[newBlockIndex] = nextBlocksTop[i];
				blockAttributes[newBlockIndex] = 0x01;
				blockX[newBlockIndex] = i << 12;
				if (normalGravity) {
					blockY[newBlockIndex] = -4096;
				} else {
					blockY[newBlockIndex] = 9 * 4096 + 4096;
				}
				l++;
			}
			i++;
		}
		blocksOnScreen += l;
		if (blocksOnScreen > 80)
			blocksOnScreen = 80;
	}

	public static void introLogic() {
		if (timer == 0) {
			gameState = 1;
			timerStart = rowSpawningIntervalAtStart;
			timer = rowSpawningIntervalAtStart;
			if (gamemode == 5) {
				// In mode 5 the top-row timer starts at twice the row interval.
				gamemodeTimerStart = timer * 2 / 1;
				gamemodeTimer = gamemodeTimerStart;
			}
			makeCursorHighlight();
		}
	}

	public static void setHighscoreInputScreen(int table, int points, boolean victory) {
		/* highscore input screen */
		String name = mrp_textinput(p_allTexts[101], "", 102, 8);
		int extra = 0;

		hs_addScore(table, name, points, extra, 0, null);

		em_setSpecialStartMenu(5);
		if (victory) {
			curHighscoreTable = 6;
			tryAgain = false;
		} else {
			curHighscoreTable = gamemode - 0;
			tryAgain = true;
		}
		if (questmode && !victory)
			goToMap = true;
		else
			game_exit();
		return;
	}

	public static void unlock(int index, int from) {
		// Quest mode only opens a locked entry (-1 to 0).
		if (questmode && questProgression[index] == -1)
			questProgression[index] = 0;
		// Outside quest mode, progress advances only when the level just played is the highest
		// unlocked one and not the last.
		if (!questmode && gameLevel == questProgression[index] && questProgression[index] < getNumberOfLevels(from) - 1) {
			questProgression[index]++;
			saveGame();
		}
	}

	public static void makePuzzleAndStrategyGameOverCheck() {
		strategyFeedIndicator = false;

		boolean movesStillPossible = false;
		for (int i = 0; i < 80; i++) {
			byte tileX = (byte) (i % 8);
			byte tileY = (byte) (i / 8);
			if (isStationaryBlock(tileX, tileY)) {
				// A move exists only when some group has 3 or more blocks. This overwrites
				// fillArray and destroyedPowerupX/Y.
				if (fillStationaryBlocks(tileX, tileY, true) >= 3) { //single powerups don't count
					movesStillPossible = true;
					break;
				}
			}
		}

		if (!movesStillPossible) {
			if (gamemode == 1) {
				strategyFeedIndicator = true;
				if (rowsToEndLevel == 0)
					timer = 0; //instantly trigger the next row spawn
			} else {
				gameState = 2;
				timer = 1000;
				levelFailed();
			}
		}
	}

	public static void handleRowSpawns() {
		boolean spawnRow;

		if ((gamemode == 1 && (needRowSpawn || (timer == 0 && strategyFeedIndicator))
				|| gamemode != 1 && timer == 0) && !blocksSlidingThisRound && !blocksFallingThisRound
				&& gamemode != 2 || forceRowSpawn && gamemode != 2 && !blocksSlidingThisRound && !blocksFallingThisRound) {
			spawnRow = true;

			// In mode 4 the spawn is skipped whenever any top-row cell is occupied.
			if (gamemode == 4) { //don't spawn rows while the top row is occupied
				for (int i = 0; i < 8; i++) {
					if (stationaryBlocks[i] > -1) {
						spawnRow = false;
					}
				}
			}

			if (spawnRow) {
				rowsSpawned++;

				// Decremented before the check, so the level ends on the spawn after the counter
				// reaches 0. While it is 0 the preview shows image 160.
				rowsToEndLevel--;
				if ((gamemode == 0 || gamemode == 1 || gamemode == 5) && rowsToEndLevel == -1) {
					/* level completed! */
					gameState = 2;
					timer = 2500;
					if (!questmode)
						startNextLevel = true;

					levelCompleted = true;
					if (questmode && normalGravity) {
						for (int i = 0; i < 8; i++) {
							if (stationaryBlocks[i] > -1) //close call
								closeCall = true;
						}
					}
				} else {
					if (gamemode == 1 && strategyFeedIndicator) { /* next level for p+s starts here! */
						strategyState = false;
						needPuzzleAndStrategyGameOverCheck = true;
						strategyFeedIndicator = false;
					}

					// With start 2000, decrease 10, minimum 1700 and 40 rows spawned, 2000 - 400 =
					// 1600 is raised to 1700.
					timerStart = rowSpawningIntervalAtStart - rowsSpawned * rowSpawningIntervalDecrease;
					if (timerStart < rowSpawningIntervalMinimum)
						timerStart = rowSpawningIntervalMinimum;
					timer = timerStart;

					// Each step needs more rows. With minimum 4, current 4 and 10 rows per step,
					// 10 rows give 5 types, then newBlocks is 2 and 20 rows are needed for 6.
					// newBlockTypeAfterThisManyRowSpawnings must not be 0.
					int newBlocks = differentBlocks - differentBlocksAtMinimum + 1;
					differentBlocks += rowsSpawned / (newBlockTypeAfterThisManyRowSpawnings * newBlocks);
					if (differentBlocks > differentBlocksAtMaximum)
						differentBlocks = differentBlocksAtMaximum;

					setNewRow(true);
					// The cursor moves with the shifted grid and is clamped to rows 0-9.
					if (p_options[26] > 0) {
						if (normalGravity) {
							cursorY--;
						} else {
							cursorY++;
						}
						if (cursorY > 9)
							cursorY = 9;
						if (cursorY < 0)
							cursorY = 0;
					}
					randomizeNextRow();

					makeCursorHighlight();

					if (gamemode == 1) //P+S does row spawning only each strategy start, not each interval
						needRowSpawn = false;
				}
			}
		}
	}

	public static void handleTopRowSpawns() {
		if (gamemodeTimer == 0 && !blocksSlidingThisRound && !blocksFallingThisRound) {
			// The top-row interval is twice the row interval, with the minimum doubled as well.
			gamemodeTimerStart = (rowSpawningIntervalAtStart - rowsSpawned * rowSpawningIntervalDecrease) * 2 / 1;
			if (gamemodeTimerStart < rowSpawningIntervalMinimum * 2 / 1)
				gamemodeTimerStart = rowSpawningIntervalMinimum * 2 / 1;
			gamemodeTimer = gamemodeTimerStart;

			setNewTopRow();
			randomizeNextTopRow();
		}
	}

	public static boolean isStationaryBlock(byte x, byte y)
	//does there sit a block?
	{
		// Out-of-range coordinates read as empty, so neighbour checks need no bounds of their own.
		if (x < 0 || x >= 8 || y < 0 || y >= 10)
			return false; /* out of bounds */
		return stationaryBlocks[y * 8 + x] > -1;
	}

	/**
	 * fillArray states: -1 unvisited, 0 found but neighbours not yet checked, 1 done. Passes
	 * repeat until one finds nothing new. The start cell must hold a block. A powerup start with
	 * fillSimilar counts only itself (returns 1) and records its cell as a side effect. With
	 * fillSimilar false, connected blocks of any type are filled.
	 */
	public static int fillStationaryBlocks(byte x, byte y, boolean fillSimilar)
	//flood-fill the connected stationary blocks of the same type
	//returns number of filled blocks
	{
		byte type;
		boolean newBlockFound;
		int i, blocksFilled;
		blocksFilled = 0;

		for (i = 0; i < 80; i++) {
			fillArray[i] = -1;
		}

		type = blockType[stationaryBlocks[y * 8 + x]];
		fillArray[y * 8 + x] = 0;
		if (type >= 6 && fillSimilar) {
			destroyedPowerupX = x;
			destroyedPowerupY = y;
			blocksFilled = 1;
		} else {
			newBlockFound = true;
			while (newBlockFound) {
				newBlockFound = false;
				for (i = 0; i < 80; i++) {
					if (fillArray[i] == 0) { //not done = find neighbours
						boolean temp = fillStationaryNeighbours(i, type, fillSimilar);
						if (!newBlockFound) newBlockFound = temp;
						fillArray[i] = 1; //done
						blocksFilled++;
					}
				}
			}
		}
		return blocksFilled;
	}

	public static boolean fillStationaryNeighbours(int index, byte type, boolean fillSimilar) {
		int j, neighbour;
		boolean newBlockFound = false;

		for (j = 0; j < 4; j++) {
			boolean check = false;
			switch (j) {
				case 0: //up
					neighbour = index - 8;
					if (neighbour >= 0)
						check = true;
					break;

				case 1: //down
					neighbour = index + 8;
					if (neighbour < 10 * 8)
						check = true;
					break;

				case 2: //right
					neighbour = index + 1;
					// A neighbour in column 0 lies on the next row, not to the right.
					if (neighbour % 8 != 0 && neighbour < 10 * 8)
						check = true;
					break;

				default: //left
					neighbour = index - 1;
					// For index 0 the neighbour is -1, and Java's -1 % 8 is -1, not 7, so only the
					// >= 0 test stops it.
					if (neighbour % 8 != 8 - 1 && neighbour >= 0)
						check = true;
					break;
			}
			//safety checked neighbours only
			if (check && fillArray[neighbour] < 0 && stationaryBlocks[neighbour] > -1 &&
					(blockType[stationaryBlocks[neighbour]] == type || !fillSimilar)) {
				fillArray[neighbour] = 0;
				newBlockFound = true;
			}
		}
		return newBlockFound;
	}

	/**
	 * Powerups are triggered only from the cell recorded in destroyedPowerupX/Y. Hourglass and
	 * shuffle end the scan at once. Every other powerup marks new targets in fillArray and
	 * recurses, so the outer scan must break because fillArray no longer holds its marks.
	 */
	public static int destroyFilledStationaryBlocks(int particles) {
		int i, j, blocksDestroyed, powerup;
		byte type, tileX, tileY;

		blocksDestroyed = 0;
		for (i = 0; i < 80; i++) {
			if (fillArray[i] > -1) {
				// Read the type before destroying, since the block's entry may not hold it
				// afterwards.
				type = blockType[stationaryBlocks[i]];
				destroyStationaryBlock(i, particles);
				blocksDestroyed++;

				if (type >= 6) {
					//powerups
					tileX = (byte) (i % 8);
					tileY = (byte) (i / 8);
					if (tileX == destroyedPowerupX && tileY == destroyedPowerupY) {
						powerup = type - 6 + 195;
						currentPowerup = powerup;

						if (powerup == 204) {
							/* hourglass */
							clpPlaySound(14, -1);
							hourglassTimer = 3000;
							break;
						}

						if (powerup == 205) {
							/* shuffle */
							clpPlaySound(10, -1);
							shuffleTimer = 600;
							startShuffle();
							break;
						}

						if (powerup == 202 || powerup == 203) {
							clpPlaySound(12, -1);
						}

						if (powerup <= 201) {
							clpPlaySound(13, -1);
							powerupTimer = 550;

							// Snapshot the board types before the recursive destroy. The loop
							// after it keeps a type only for cells that held a block and are now
							// empty.
							for (j = 0; j < 80; j++) {
								if (stationaryBlocks[j] > -1)
									oldStationaryBlockTypes[j] = blockType[stationaryBlocks[j]];
								else
									oldStationaryBlockTypes[j] = -1;
							}
						}

						particles = 2;
						if (powerup <= 201)
							particles = -1;
						markPowerupTargets(powerup, tileX, tileY);
						blocksDestroyed += destroyFilledStationaryBlocks(particles);

						if (powerup <= 201) {
							for (j = 0; j < 80; j++) {
								if (stationaryBlocks[j] > -1 || oldStationaryBlockTypes[j] <= -1) {
									oldStationaryBlockTypes[j] = -1;
								}
							}
						}
						break;
					}
				}
			}
		}

		doFallCheck = true;
		return blocksDestroyed;
	}

	public static void startShuffle() {
		int store;
		byte blockId0, blockId1;
		for (int i = 0; i < 80; i++) {
			fillArray[i] = -1;
		}
		// Each unpaired block swaps type and attributes with the first other unpaired block;
		// positions stay. fillArray holds each partner's index. With an odd count, the last block
		// pairs with itself. Byte indices suffice for 80 cells.
		for (byte i = 0; i < 80; i++) {
			if (stationaryBlocks[i] >= 0 && fillArray[i] == -1) {
				//find first mate
				boolean pairFound = false;
				for (byte j = 0; j < 80; j++) {
					if (stationaryBlocks[j] >= 0 && fillArray[j] == -1 && j != i) {
						//switch types and attributes
						fillArray[i] = j;
						fillArray[j] = i;
						blockId0 = stationaryBlocks[i];
						blockId1 = stationaryBlocks[j];
						store = blockType[blockId0];
						blockType[blockId0] = blockType[blockId1];
						blockType[blockId1] = (byte) store;
						store = blockAttributes[blockId0];
						blockAttributes[blockId0] = blockAttributes[blockId1];
						blockAttributes[blockId1] = (byte) store;

						pairFound = true;
						break;
					}
				}
				if (!pairFound) //no mate left: pair the block with itself
					fillArray[i] = i;
			}
		}
	}

}
