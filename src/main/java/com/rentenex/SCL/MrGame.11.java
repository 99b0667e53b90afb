package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

/**
 * Game activity whose state is all static. The board is 8 columns by 10 rows, stored row by row
 * (cell = y * 8 + x). Each cell holds a block index or -1. Block positions use 4096 units per
 * tile.
 */
public class MrGame extends Activity implements Runnable, View.OnTouchListener {

	public static int[] blockX;
	public static int[] blockY;

	public static int starX, starY;
	public static int coinX, coinY;

	public static byte blocksOnScreen;

	public static byte[] blockType;
	// attribute bits: 1 = falling, 2 = sliding right, 4 = sliding left, 8 = highlighted
	public static byte[] blockAttributes;

	public static boolean repaintAll;

	public static int timer;

	public static int smoothtime;

	public static int myTimedelta;

	public static byte[] stationaryBlocks;
	public static byte gameState;
	public static byte[] fillArray;

	public static byte cursorX;
	public static byte cursorY;
	public static byte lastHighlightBlockCount;

	public static boolean doFallCheck;
	public static boolean doSlideCheck;

	public static boolean blocksSlidingThisRound;
	public static boolean blocksFallingThisRound;

	public static boolean doLevelCompleteAnimation;

	public static int[] shopData;

	public static int hits;
	public static int puzzleBestSolution;
	public static int accuracy;

	public static boolean normalGravity;

	public static int rowSpawnsToGravityChange;
	public static int rowSpawnsToPowerup;
	public static byte powerupComesAfterThisManyRowSpawningsMinimum;
	public static byte powerupComesAfterThisManyRowSpawningsMaximum;
	public static byte gravityChangeComesAfterThisManyRowSpawningsMinimum;
	public static byte gravityChangeComesAfterThisManyRowSpawningsMaximum;

	public static boolean singleHanded;

	public static boolean lastLevelUnlocked;

	public static byte[] questProgression;
	public static int questProgressionArraySize;
	public static int questProgressionArraySizeFinal;

	public static byte questPlace;
	public static byte questPlaceMax;
	public static byte questStars;
	public static byte questScreenMax;
	public static byte questCompletedAnimation;

	public static byte fireworks;
	public static int fireworksTimer;
	
	public static boolean closeCall;

	public static String[] p_allTexts = new String[214];

	public static void markPowerupTargets(int type, byte x, byte y) {
		int i;
		// Every cell starts unmarked (-1), and only occupied cells are ever marked.
		for (i = 0; i < 80; i++)
			fillArray[i] = -1;

		switch (type) {
		case 195:
		case 196:
		case 197:
		case 198:
		case 199:
		case 200:
			// Codes 195-200 select every stationary block of type 0-5.
			int powerupType = type - 195;
			for (i = 0; i < 80; i++) {
				if (stationaryBlocks[i] >= 0) {
					if (blockType[stationaryBlocks[i]] == powerupType)
						fillArray[i] = 1;
				}
			}
			break;
		case 201:
			for (i = 0; i < 80; i++) {
				if (stationaryBlocks[i] >= 0) {
					int bloX = i % 8;
					int bloY = i / 8;
					// A squared distance of at most 9 marks blocks within 3 tiles. An offset of
					// (2, 2) gives 8 and is marked; (3, 1) gives 10 and is not.
					if (((bloX - x) * (bloX - x)) + ((bloY - y) * (bloY - y)) <= 9)
						fillArray[i] = 1;
				}
			}
			break;
		case 202:
			for (i = 0; i < 80; i++) {
				if (stationaryBlocks[i] >= 0) {
					if (i / 8 == y)
						fillArray[i] = 1;
				}
			}
			break;
		case 203:
			for (i = 0; i < 80; i++) {
				if (stationaryBlocks[i] >= 0) {
					if (i % 8 == x || i / 8 == y)
						fillArray[i] = 1;
				}
			}
			break;
		}
	}

	public static void stationaryBlocksFall() {

		doFallCheck = false;

		int i;

		if (normalGravity) {
			// Scanning from the bottom row up lets a whole column above a gap detach in one pass:
			// once a cell is cleared, the block above it finds an empty cell below on its own
			// check.
			for (i = 79; i >= 0; i--) {
				if (stationaryBlocks[i] > -1) {
					if (i + 8 < 80) {
						if (stationaryBlocks[i + 8] == -1) {
							addBlockAttribute(stationaryBlocks[i], 1);
							stationaryBlocks[i] = -1;
							blocksFallingThisRound = true;
						}
					}
				}
			}
		} else {
			// Reversed gravity mirrors this, scanning from the top row down.
			for (i = 0; i <= 79; i++) {
				if (stationaryBlocks[i] > -1) {
					if (i - 8 >= 0) {
						if (stationaryBlocks[i - 8] == -1) {
							addBlockAttribute(stationaryBlocks[i], 1);
							stationaryBlocks[i] = -1;
							blocksFallingThisRound = true;
						}
					}
				}
			}
		}

		doSlideCheck = true;
	}

	public static void stationaryBlocksSlide() {
		doSlideCheck = false;

		int i, startX;

		startX = 0;
		if (normalGravity)
			startX = 72;

		// Only the first three cells of the landing row are checked. A block in columns 0-2 with
		// an empty cell on its right starts a slide to the right. Only the first match slides;
		// makeSliding sets doSlideCheck again, so the next check finds any other.
		for (i = startX; i < startX + 4 - 1; i++) {
			if (stationaryBlocks[i] > -1) {
				if (stationaryBlocks[i + 1] == -1) {
					makeSliding(i, 2);
					return;
				}
			}
		}

		startX = 7;
		if (normalGravity)
			startX = 79;

		// This mirrors the loop above for columns 7 down to 5, sliding left.
		for (i = startX; i > startX - 4 + 1; i--) {
			if (stationaryBlocks[i] > -1) {
				if (stationaryBlocks[i - 1] == -1) {
					makeSliding(i, 4);
					return;
				}
			}
		}
	}

	public static void makeSliding(int index, int direction) {

		byte x, y;

		x = (byte) (index % 8);
		y = (byte) (index / 8);

		blockThatCausedSliding = stationaryBlocks[index];

		fillStationaryBlocks(x, y, false);

		int i;
		// Every cell reached by the fill from that block is detached and given the same direction
		// bit, so the group moves as one.
		for (i = 0; i < 80; i++) {
			if (fillArray[i] > -1) {
				addBlockAttribute(stationaryBlocks[i], (byte) direction);
				stationaryBlocks[i] = -1;
			}
		}

		blocksSlidingThisRound = true;
		doSlideCheck = true;
	}

	public static byte blockThatCausedSliding;

	public static void updateFallingBlocks() {
		if (blocksSlidingThisRound) {
			return;
		}

		blocksFallingThisRound = false;

		boolean needHighlightCheck = false;

		int i;

		byte fallingBlocks = 0;
		for (i = 0; i < blocksOnScreen; i++) {
			if (hasBlockAttribute(i, 1)) {
				// fillArray is reused here as a list of block indices, overwriting any fill it
				// held. Indices are stored as bytes, so they must stay below 128.
				fillArray[fallingBlocks] = (byte) i;
				fallingBlocks++;
			}
		}

		int direction = 0;

		if (!normalGravity) {
			direction = 3;
		}

		// Mode 0 orders by descending Y and mode 3 by ascending Y. The block nearest the landing
		// side therefore lands first, and the ones behind it can stop on it in the same update.
		quicksort(0, fallingBlocks, direction);

		for (i = 0; i < fallingBlocks; i++) {
			byte index;
			index = fillArray[i];

			boolean checkMore = true;

			blocksFallingThisRound = true;

			if (normalGravity) {
				// With myTimedelta 16, a block moves 960 units, about a quarter tile.
				blockY[index] += myTimedelta * 60;
			} else {
				blockY[index] -= myTimedelta * 60;
			}

			int blockTileX;
			int blockTileY;

			blockTileX = blockX[index] / 4096;
			blockTileY = blockY[index] / 4096;

			if (normalGravity) {
				byte tileY;

				// Rows from 1 down to the row just below the block are scanned, and the block
				// lands on the first occupied cell found. tileY < 10 keeps the index inside the 80
				// cells.
				for (tileY = 1; tileY <= blockTileY + 1; tileY++) {
					if (tileY < 10) {
						if (stationaryBlocks[tileY * 8 + blockTileX] > -1) {
							fixBlockAt(index, blockTileX, tileY - 1);
							needHighlightCheck = true;
							checkMore = false;
							break;
						}
					}
				}

				if (checkMore) {
					// If no support is found, a block at row 9 or beyond is fixed on the bottom
					// row.
					if (blockTileY >= 9) {
						fixBlockAt(index, blockTileX, 9);
						needHighlightCheck = true;
					}
				}
			} else {
				byte tileY;

				for (tileY = 8; tileY >= blockTileY; tileY--) {
					if (tileY >= 0) {
						if (stationaryBlocks[tileY * 8 + blockTileX] > -1) {
							fixBlockAt(index, blockTileX, tileY + 1);
							needHighlightCheck = true;
							checkMore = false;
							break;
						}
					}
				}

				if (checkMore) {
					// Integer division rounds toward zero, so a blockY slightly below 0 still
					// gives tile 0 and is caught here.
					if (blockTileY <= 0) {
						fixBlockAt(index, blockTileX, 0);
						needHighlightCheck = true;
					}
				}
			}

		}

		if (needHighlightCheck) {
			makeCursorHighlight();
		}
	}

	// sorts block indices in fillArray[beginning..end); modes 0 and 3 sort by Y, 1 and 2 by X
	public static void quicksort(int beginning, int end, int mode) {

		int jakaja;
		// Partitions [beginning, end) around the first element. Entries passing the mode's test
		// stay left, and the pivot is swapped into place at --l. Recursion depth can reach the
		// entry count on already-ordered input.
		if (end > beginning + 1) {
			if (mode == 0 || mode == 3)
				jakaja = blockY[fillArray[beginning]];
			else
				jakaja = blockX[fillArray[beginning]];

			int l = beginning + 1, r = end;

			while (l < r) {
				if ((mode == 0 && blockY[fillArray[l]] >= jakaja)
						|| (mode == 1 && blockX[fillArray[l]] <= jakaja)
						|| (mode == 2 && blockX[fillArray[l]] >= jakaja) || (mode == 3 && blockY[fillArray[l]] <= jakaja))
					l++;
				else
					quicksortSwap(l, --r);
			}
			quicksortSwap(--l, beginning);
			quicksort(beginning, l, mode);
			quicksort(r, end, mode);
		}
	}

	public static void quicksortSwap(int index0, int index1) {
		byte temp = fillArray[index0];
		fillArray[index0] = fillArray[index1];
		fillArray[index1] = temp;
	}

	public static void updateSlidingBlocks() {

		blocksSlidingThisRound = false;

		// Falling and sliding never advance in the same update: each update returns early while
		// the other kind was active this round.
		if (blocksFallingThisRound) {
			return;
		}

		boolean blockCollided = false;

		int i, dx = 0;

		byte slidingBlocks = 0;
		int mode = 1;

		for (i = 0; i < blocksOnScreen; i++) {
			if (hasBlockAttribute(i, 2)
					|| hasBlockAttribute(i, 4)) {
				fillArray[slidingBlocks] = (byte) i;
				slidingBlocks++;
				if (hasBlockAttribute(i, 2))
					mode = 2;
			}
		}

		// Mode 2 (descending X) is used if any block slides right, so the leading block is handled
		// first. Otherwise mode 1 (ascending X) is used.
		quicksort(0, slidingBlocks, mode);

		for (i = 0; i < slidingBlocks; i++) {

			byte index = fillArray[i];

			if (hasBlockAttribute(index, 2)) {

				blocksSlidingThisRound = true;
				int oldTileX = blockX[index] / 4096;

				blockX[index] += myTimedelta * 60;

				int blockTileX, blockTileY;

				blockTileX = blockX[index] / 4096;
				blockTileY = blockY[index] / 4096;

				byte checkX, tileX;

				// sliding right

				checkX = (byte) (blockTileX + 1);
				if (checkX > 4)
					checkX = 4;

				for (tileX = 1; tileX <= checkX; tileX++) {
					if (stationaryBlocks[blockTileY * 8 + tileX] > -1) {
						blockCollided = true;
						// blockCollided was set just above, so this is always tileX - 1 -
						// blockTileX, the column left of the obstacle.
						int dxTemp = tileX - (blockCollided ? 1 : 0) - blockTileX;
						if (abs(dxTemp) > abs(dx))
							dx = dxTemp;
						blockCollided = true;
						break;
					}
				}

				// Right-sliding blocks stop at column 3 and left-sliding ones at column 4, so the
				// two halves close toward the middle.
				if (blockX[index] > 3 * 4096) {
					// The largest correction among all sliding blocks wins. A block overshooting
					// into column 4 gives dx = 3 - 4 = -1.
					int dxTemp = 3 - blockTileX;
					if (abs(dxTemp) > abs(dx))
						dx = dxTemp;
					blockCollided = true;
				}

			} else if (hasBlockAttribute(index, 4)) {

				blocksSlidingThisRound = true;
				int oldTileX = blockX[index] / 4096;

				blockX[index] -= myTimedelta * 60;

				int blockTileX, blockTileY;

				blockTileX = blockX[index] / 4096;
				blockTileY = blockY[index] / 4096;

				byte checkX, tileX;

				// sliding left

				checkX = (byte) blockTileX;
				if (checkX < 4)
					checkX = 4;

				for (tileX = 6; tileX >= checkX; tileX--) {
					if (stationaryBlocks[blockTileY * 8 + tileX] > -1) {
						int dxTemp = (tileX + 1) - blockTileX;
						if (abs(dxTemp) > abs(dx))
							dx = dxTemp;
						blockCollided = true;
						break;
					}
				}

				if (blockX[index] < 4 * 4096) {
					int dxTemp = 4 - blockTileX;
					if (abs(dxTemp) > abs(dx))
						dx = dxTemp;
					blockCollided = true;
				}
			}

		}

		if (blockCollided) {
			fixSlidingBlocks(dx);
			makeCursorHighlight();
		}

	}

	/**
	 * One dx is applied to every sliding block, so the group keeps its shape.
	 */
	public static void fixSlidingBlocks(int dx) {

		byte i;

		for (i = 0; i < blocksOnScreen; i++) {
			if (hasBlockAttribute(i, 2)
					|| hasBlockAttribute(i, 4)) {
				int blockTileX = (blockX[i] / 4096) + dx;
				int blockTileY = blockY[i] / 4096;
				fixBlockAt(i, blockTileX, blockTileY);
			}
		}
	}

	public static void fixBlockAt(byte index, int tileX, int tileY) {
		// This snaps to the grid, dropping any fractional position. Motion bits 1, 2 and 4 are
		// cleared; highlight bit 8 is kept.
		blockX[index] = tileX * 4096;
		blockY[index] = tileY * 4096;
		stationaryBlocks[tileY * 8 + tileX] = index;
		removeBlockAttribute(index, 1);
		removeBlockAttribute(index, 2);
		removeBlockAttribute(index, 4);
	}

	public static void makeCursorHighlight() {

		if (gameState != 1)
			return;

		byte i;
		for (i = 0; i < blocksOnScreen; i++)
			removeBlockAttribute(i, 8);

		if (isStationaryBlock(cursorX, cursorY)) {
			int blocksFilled = fillStationaryBlocks(cursorX, cursorY, true);
			byte type = blockType[stationaryBlocks[cursorX + cursorY * 8]];

			// A group of three or more, or any powerup block, is highlighted.
			if (blocksFilled >= 3 | type >= 6)
				highlightFilledStationaryBlocks();

			if (type >= 6)// powerup block
			{
				// Types 6 to 14 map onto codes 195 to 203; for example, type 12 gives 201, the
				// radius-3 circle.
				int powerup = type - 6 + 195;
				markPowerupTargets(powerup, cursorX, cursorY);
				// fillArray now holds the powerup targets. lastHighlightBlockCount still records
				// the group size.
				highlightFilledStationaryBlocks();
			}

			lastHighlightBlockCount = (byte) blocksFilled;
		}
	}

	public static void highlightFilledStationaryBlocks() {
		int i;
		for (i = 0; i < 80; i++)
			if (fillArray[i] > -1)
				addBlockAttribute(stationaryBlocks[i], 8);
	}

	public static void addBlockAttribute(int index, int attribute) {
		// Adding only when the bit is clear makes += act as a bitwise OR. Adding a set bit twice
		// would carry into the next bit; removal below has the same guard.
		if ((blockAttributes[index] & attribute) == 0)
			blockAttributes[index] += attribute;
	}

	public static void removeBlockAttribute(int index, int attribute) {
		if ((blockAttributes[index] & attribute) != 0)
			blockAttributes[index] -= attribute;
	}

	public static boolean hasBlockAttribute(int index, int attribute) {
		return ((blockAttributes[index] & attribute) != 0);
	}

	public static void randomizeNextPowerup() {
		// The result is drawn from min to max inclusive: min 3 and max 5 give rnd 3 and a result
		// of 3 to 5. Max must be at least min, or rnd can be 0 and the modulo throws.
		int rnd = powerupComesAfterThisManyRowSpawningsMaximum
				- powerupComesAfterThisManyRowSpawningsMinimum + 1;
		rowSpawnsToPowerup = (rand() % rnd)
				+ powerupComesAfterThisManyRowSpawningsMinimum;

	}

	public static void randomizeNextGravityChange() {

		if (gravityChangeComesAfterThisManyRowSpawningsMinimum != -1) {
			int rnd = gravityChangeComesAfterThisManyRowSpawningsMaximum
					- gravityChangeComesAfterThisManyRowSpawningsMinimum + 1;
			rowSpawnsToGravityChange = (rand() % rnd)
					+ gravityChangeComesAfterThisManyRowSpawningsMinimum;
		} else // never change gravity
			rowSpawnsToGravityChange = 999999;
	}

	public static void levelCompletedAnimationReady() {

		doLevelCompleteAnimation = false;

		showEnoughStarsScreen();

		repaintAll = true;

		if (questPlace == 46)
		{
			// the next place only opens once the last level is unlocked
			if (lastLevelUnlocked)
				questPlace++;
			else
				createTextbox(p_allTexts[66], 0, false);
		} else {
			questPlace++;

			if (questPlace > questPlaceMax)
				questPlace = questPlaceMax;

			// A completed place of game mode -1, which checkTrophies treats as a world's closing
			// gate, is skipped.
			if (questProgression[questPlace] == 1
					&& getQuestPlaceGameMode(questPlace) == -1)
				questPlace++;
		}
	}

	public static void checkTrophies() {

		if (questProgression[48] > 40)
			giveTrophy(0, 167, 0);
		if (questProgression[48] > 80)
			giveTrophy(1, 168, 0);

		// casino master
		int i;
		boolean casinoMaster = true;
		for (i = 0; i < 3; i++)
			if (questProgression[i + 60] <= 0)
				casinoMaster = false;
		if (casinoMaster)
			giveTrophy(6, 173, 0);

		// count tics win
		if (hits <= puzzleBestSolution && hits > 0)
			giveTrophy(7, 174, 0);

		// single handed win
		if (singleHanded)
			giveTrophy(9, 176, 0);

		// close call win
		if (closeCall)
			giveTrophy(10, 177, 0);

		boolean superShopper = true;
		// Entries 49..59 must all be at most 1, and the powerup count must reach shopData[0].
		for (i = 0; i < 11; i++)
			if (questProgression[i + 49] > 1)
				superShopper = false;
		if (getNumberOfPowerups() < shopData[0])
			superShopper = false;
		if (superShopper)
			giveTrophy(11, 178, 0);

		if (accuracy == 100)
			giveTrophy(12, 179, 0);

		boolean continuous = true;
		if (questProgression[questProgressionArraySize - 3] == -1)
			continuous = false;
		if (continuous)
			giveTrophy(21, 188, 0);

		boolean countdown = true;
		if (questProgression[questProgressionArraySize - 2] == -1)
			countdown = false;
		if (countdown)
			giveTrophy(22, 189, 0);

		if (questScreenMax > 0)
			giveTrophy(13, 180, 0);

		if (questScreenMax > 1)
			giveTrophy(15, 182, 0);

		if (questScreenMax > 2)
			giveTrophy(17, 184, 0);

		// the first time this trophy is earned, the completion fireworks start
		if (questProgression[47] == 1) {
			int index = questProgressionArraySizeFinal - 23 + 8;

			if (questProgression[index] == 0) {
				questCompletedAnimation = 1;
				fireworksTimer = 0;
				fireworks = 0;
			}

			giveTrophy(8, 175, 1);
		}

		int startGateIndex = 0;
		int endGateIndex = 0;

		int levelsCompletedInLastWorld = 0;

		int world;

		for (world = 0; world < 4; world++) {

			int startGateIndex1 = startGateIndex;
			boolean worldCompleted = true;

			// After the first world, the search starts one past the previous gate.
			startGateIndex1 += world > 0 ? 1 : 0;

			// find the gate that ends this world
			for (i = startGateIndex1; i < 48; i++)
				if (getQuestPlaceGameMode(i) == -1 || i >= 47) {
					endGateIndex = i;
					break;
				}

			startGateIndex1 = endGateIndex;

			// The range includes both gates. Places of mode -2 or -3 are not counted, and gates do
			// not add to levelsCompletedInLastWorld.
			for (i = startGateIndex; i <= startGateIndex1; i++) {

				int gm = getQuestPlaceGameMode(i);

				if (gm != -2 && gm != -3) {
					if (questProgression[i] == 0)
						worldCompleted = false;
					else if (world == 3 && gm != -1)
						levelsCompletedInLastWorld++;
				}
			}

			if (worldCompleted) {
				if (world == 0)
					giveTrophy(14, 181, 2);
				if (world == 1)
					giveTrophy(16, 183, 2);
				if (world == 2)
					giveTrophy(18, 185, 2);
				if (world == 3)
					giveTrophy(20, 187, 2);
			}

			startGateIndex = startGateIndex1;
			endGateIndex = startGateIndex1;

		}

		if (levelsCompletedInLastWorld >= 10) {
			lastLevelUnlocked = true;
			showHelpText(65, -1);
			giveTrophy(19, 186, -1);
		}

	}

	public static byte oldStars, oldStarsInPlace;
	public static byte oldCoins, oldCoinsInPlace;

	public static byte starsInPlace;
	public static byte coinsInPlace;
	
	public static int flashTime0, flashTime1;

	public static void executeStarAndCoinAnimation(int fromX, int fromY) {

		if (doLevelCompleteAnimation) {

			int i;
			int gainedStars = questStars - oldStars;
			int gainedCoins = questProgression[48] - oldCoins;
			int animTime, animTimeMax = 2 * 1000;

			oldStarsInPlace = starsInPlace;
			oldCoinsInPlace = coinsInPlace;
			starsInPlace = 0;
			coinsInPlace = 0;

			for (i = 0; i < gainedStars + gainedCoins; i++) {
				// Each item starts 1000 / (n + 1) after the previous one, and the doubled time
				// makes each flight last 1000 timer units. With 2 stars and 1 coin, the offsets
				// are 0, 250 and 500.
				animTime = timer - (1000 / (gainedStars + gainedCoins + 1)) * i;

				animTime <<= 1;

				if (i < gainedStars) {

					if (animTime > 0 && animTime < animTimeMax)
						drawSpriteLinearAnimation(179,
								6, fromX - 9,
								fromY, starX, starY, animTime, animTimeMax, i,
								6);
					else if(animTime > 0)
						starsInPlace++;
					
				} else {

					if (animTime > 0 && animTime < animTimeMax)
						drawSpriteLinearAnimation(3,
								10, fromX + 9,
								fromY, coinX, coinY, animTime, animTimeMax, i,
								6);
					else if(animTime > 0)
						coinsInPlace++;
					
				}

				// timer is held at 2000 once the last item lands. That item's start is under 1000,
				// so its doubled time stays at or above 2000 and every item stays counted in
				// place.
				if (i == gainedStars + gainedCoins - 1)
					if (animTime >= animTimeMax)
						timer = animTimeMax;

			}
			
			// The count is rebuilt each call, so a rise means an item just arrived.
			if(starsInPlace > oldStarsInPlace)
				flashTime0 = 60;
			
			if(coinsInPlace > oldCoinsInPlace)
				flashTime1 = 60;
		}

	}

	public static short[] sinTable;

	public static void drawSpriteLinearAnimation(int sprite, int align,
			int startX, int startY, int endX, int endY, int currentTime,
			int maxTime, int index, int frames) {

		int distanceX = abs(startX - endX);
		int distanceY = abs(startY - endY);

		// index * 70 wraps around the 512-step table, giving each item its own curve direction.
		int angle = (index * 70) % 512;

		int speed = 2600;

		int speedX = (sinTable[angle] * speed) >> 14;

		// cosine is the sine shifted by a quarter of the 512-step table
		angle += 128;

		if (angle > 511)
			angle -= 512;

		int speedY = (sinTable[angle] * speed) >> 14;

		// Progress is scaled to 0..255, half the table, so the sideways offset is zero at both
		// ends and largest midway. For example, 1000 of 2000 gives 32768 * 255 >> 16 = 127.
		int value = ((currentTime << 16) / maxTime) * 255;
		value >>= 16;
		// The mask keeps the table index within 0..255.
		value &= 255;

		int extraX = (sinTable[value] * speedX) / 750000;
		int extraY = (speedY * sinTable[value]) / 750000;

		int x = startX + ((((endX - startX) * ((currentTime << 16) / maxTime)) >> 16)) + extraX;
		int y = startY + ((((endY - startY) * ((currentTime << 16) / maxTime)) >> 16)) + extraY;

		// Frames change every 90 time units, and the 200 offset per index keeps the items out of
		// step.
		int spriteFrame = (smoothtime + index * 200) / 90 % frames;

		gfx_drawImage(sprite + spriteFrame, x, y, align, 0);
	}

}
