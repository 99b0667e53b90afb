package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

public class MrGame extends Activity implements Runnable, View.OnTouchListener {

    // main variables
    public static int score;
    public static int levelTime;
    public static byte gameState;

    public static int gamemode;
    public static byte gameLevel;
    public static boolean startNextLevel;
    public static boolean strategyState;

    public static byte[] nextBlocks; // blocks needed for next row

    // block variables
    public static byte cursorX;
    public static byte cursorY;
    public static byte blocksOnScreen;
    public static int[] blockX;
    public static int[] blockY;
    public static byte[] blockType;
    public static int myTimedelta;

    // saved block state for puzzle mode
    public static int[] blockXStored;
    public static int[] blockYStored;
    public static byte[] blockTypeStored;
    public static byte[] blockAttributesStored;
    public static byte[] stationaryBlocksStored;
    public static byte blocksOnScreenStored;
    public static int scoreStored;

    public static byte[] blockAttributes;
    public static byte blocksDestroyedInOneClick;
    public static int hits;
    public static int misses;
    public static int totalTime;
    public static int totalHits;
    public static int totalMisses;
    public static byte totalMostBricksCleared;
    public static boolean levelCompleted;

    // if blocks are slided or falled this round check again if something is falling
    public static boolean blocksFallingThisRound;
    public static boolean blocksSlidingThisRound;
    public static boolean doFallCheck;
    public static boolean doSlideCheck;

    public static boolean keyPressedLastRound;
    public static boolean singleHanded;
    public static int gradient_time;
    public static int gradient_force;
    public static int gradient_color;
    public static int gradient_type;

    public static int rowSpawningIntervalAtStart;
    public static int timer;
    public static int timerStart;
    public static boolean forceRowSpawn;
    public static boolean needRowSpawn;

    public static int[] particleLifeTimes;

    // shuffle mode variables
    public static int shuffleTimer;

    // level variables
    public static byte[] levelData;

    public static byte differentBlocks;
    public static byte differentBlocksAtMaximum;
    public static byte differentBlocksAtMinimum;
    public static int rowsToEndLevel;
    public static byte powerupComesAfterThisManyRowSpawningsMinimum;
    public static byte powerupComesAfterThisManyRowSpawningsMaximum;
    public static byte gravityChangeComesAfterThisManyRowSpawningsMinimum;
    public static byte gravityChangeComesAfterThisManyRowSpawningsMaximum;
    public static byte differentPowerups;
    public static boolean warningSoundPlayed;
    public static byte newBlockTypeAfterThisManyRowSpawnings;
    public static byte lastHighlightBlockCount;

    // puzzle mode variables
    public static boolean needPuzzleAndStrategyGameOverCheck;
    public static int puzzleBestSolution;

    /**
     * One slot per cell of the 8-wide, 10-high grid, indexed x + y * 8. Each holds an index into
     * blockX, blockY, blockType and blockAttributes, or -1 for an empty cell.
     */
    public static byte[] stationaryBlocks;
    public static int cursorLagTimer;
    public static boolean cursorMovementHappenedThisRound;

    // questmode
    public static boolean questmode;

    // powerups
    public static boolean normalGravity;
    public static int powerupTimer;

    public static int trophyTimer;

    public static byte[] shakingColumns;

    public static int panicPauseTimer;
    public static int gamemodeTimerStart;
    public static int gamemodeTimer;

    public static void fireKeyPressed() {

        if (isStationaryBlock(cursorX, cursorY)) {

            int count = fillStationaryBlocks(cursorX, cursorY, true);

            byte blockTypeClicked = blockType[stationaryBlocks[cursorX + cursorY * 8]];

            // a normal block needs at least 3 connected blocks, otherwise it's a mishit
            if (count < 3 && blockTypeClicked < 6) {
                misses++;

                if (!questmode) {
                    totalMisses++;
                }
                return;
            }

            clpPlaySound(9, -1);

            // store the current state in puzzle mode
            if (gamemode == 2) {
                // Snapshot taken before destroying, so the pre-click board and score are kept in
                // puzzle mode.
                for (int i = 0; i < 80; i++) {
                    blockXStored[i] = blockX[i];
                    blockYStored[i] = blockY[i];
                    blockTypeStored[i] = blockType[i];
                    blockAttributesStored[i] = blockAttributes[i];
                    stationaryBlocksStored[i] = stationaryBlocks[i];
                }
                blocksOnScreenStored = blocksOnScreen;
                scoreStored = score;
            }

            hits++;
            if (!questmode) {
                totalHits++;
            }

            byte type = 2;

            // A highlight of 6 or more gives a colour-specific destroy type from 3 to 8 instead of
            // 2.
            if (lastHighlightBlockCount >= 6) {

                // Case 230 is block type 0 through case 235 for type 5. Powerup types match no
                // case, so their type stays 2.
                switch (blockTypeClicked + 230) {

                    case 230:
                        type = 3;
                        break;
                    case 231:
                        type = 5;
                        break;
                    case 232:
                        type = 4;
                        break;
                    case 233:
                        type = 6;
                        break;
                    case 234:
                        type = 8;
                        break;
                    case 235:
                        type = 7;
                        break;
                }
            }// end-if

            int value = destroyFilledStationaryBlocks(type);
            // leave some time for a gradient by forcing levelTime
            gradient_time = levelTime;
            // Starts at value minus 5 and is capped only from above: 8 blocks give 3, 20 or more
            // give 10, and 3 blocks give -2.
            gradient_force = value - 5;

            // cap gradient force at 10
            if (gradient_force > 10) {
                gradient_force = 10;
            }

            switch (blockTypeClicked + 230) {

                case 230:
                    gradient_color = 0xFF2233;
                    break;
                case 231:
                    gradient_color = 0x22FF44;
                    break;
                case 232:
                    gradient_color = 0x3311FF;
                    break;
                case 233:
                    gradient_color = 0xDDEEFF;
                    break;
                case 234:
                    gradient_color = 0xFFCC11;
                    break;
                case 235:
                    gradient_color = 0xCC22FF;
                    break;
            }

            gradient_type = 0;

            // powerup blocks
            switch (blockTypeClicked - 6 + 195) {

                case 195:
                    gradient_color = 0xFF2233;
                    gradient_type = 3;
                    break;
                case 196:
                    gradient_color = 0x22FF44;
                    gradient_type = 3;
                    break;
                case 197:
                    gradient_color = 0x3311FF;
                    gradient_type = 3;
                    break;
                case 198:
                    gradient_color = 0xDDEEFF;
                    gradient_type = 3;
                    break;
                case 199:
                    gradient_color = 0xFFCC11;
                    gradient_type = 3;
                    break;
                case 200:
                    gradient_color = 0xCC22FF;
                    gradient_type = 3;
                    break;
                case 201:
                    gradient_color = 0xFF9911;
                    gradient_type = 3;
                    break;

                case 202:
                    gradient_color = 0xFF9911;
                    gradient_type = 1;
                    break;
                case 203:
                    gradient_color = 0xFF9911;
                    gradient_type = 2;
                    break;
            }

            if (blockTypeClicked >= 6) {
                // Powerups score half the destroyed count, rounded down but at least 1: 5 gives 2,
                // 1 gives 1.
                giveScoreForBlocks((value * 1 / 2) < 1 ? 1 : (value * 1 / 2), -1, -1);
                singleHanded = false;
            } else {

                // here check if something hit trophy limits
                if (value > blocksDestroyedInOneClick) {
                    blocksDestroyedInOneClick = (byte) value;
                }
                if (!questmode && value > totalMostBricksCleared) {
                    totalMostBricksCleared = (byte) value;
                }

                // score text position, moved for trophies (none in puzzle mode)
                int addScoreTextX;
                int addScoreTextY;
                addScoreTextX = -1;
                addScoreTextY = -1;

                if (gamemode != 2) {

                    // give possible trophy bonus
                    boolean trophyAchieved = false;
                    // Only the highest tier reached is given: a 45-block clear gives trophy 4
                    // alone.
                    if (value >= 40) {
                        giveTrophy(4, 87, 0);
                        trophyAchieved = true;
                    } else if (value >= 30) {
                        giveTrophy(3, 86, 0);
                        trophyAchieved = true;
                    } else if (value >= 20) {
                        giveTrophy(2, 85, 0);
                        trophyAchieved = true;
                    }

                    if (trophyAchieved) {
                        setTrophyExplosion();
                        addScoreTextX = 16384;
                        addScoreTextY = 16384;
                    }
                }

                giveScoreForBlocks(value, addScoreTextX, addScoreTextY);

                // In puzzle mode an empty board ends the level. The next level is queued only
                // outside quest mode and before the last level.
                if (blocksOnScreen == 0 && (gamemode == 2)) {
                    gameState = 2;
                    timer = 1000;
                    if (!questmode && gameLevel < getNumberOfLevels(gamemode) - 1) {
                        startNextLevel = true;
                    }

                    levelCompleted = true;
                }

                // A clear of 5 or more pauses for 2000; 7 or more also refills the mode timer.
                if (gamemode == 5) {
                    if (value >= 5) {
                        panicPauseTimer = 2000;
                    }

                    if (value >= 7) {
                        gamemodeTimer = gamemodeTimerStart;
                    }
                }

                // In strategy mode every second successful normal click requests a row, since
                // needRowSpawn is set only when the state was true before toggling.
                if (gamemode == 1) {
                    if (strategyState) {
                        needRowSpawn = true;
                    }
                    strategyState = !strategyState;
                    timer = timerStart = rowSpawningIntervalAtStart;
                }
            }

            // Outside the normal-block branch, so a powerup that empties the board also earns the
            // bonus.
            if (blocksOnScreen == 0 && gamemode != 2) {
                addScore(100, 16384, 16384);
                giveTrophy(5, 88, 0);
                setTrophyExplosion();
            }

            if (gamemode == 2 || gamemode == 1) {
                needPuzzleAndStrategyGameOverCheck = true;
            }

        }// end-if (isStationaryBlock)
    }

    /**
     * Removes the block in grid cell whichOne. The freed slot of the block arrays is filled with
     * the last live entry, and the grid cell that pointed at that entry is re-pointed, so entries
     * 0..blocksOnScreen-1 stay contiguous.
     */
    public static void destroyStationaryBlock(int whichOne, int particleEffectType) {

        // add particle effect
        byte blockType2 = stationaryBlocks[whichOne];
        byte blockTypeR = blockType[blockType2];

        int powerup = -1; // will be -1 if not power up

        if (blockTypeR >= 6) {

            powerup = blockTypeR - 6 + 195;
        }
        // Powerup types 6 to 12 (codes 195 to 201) always get particle 1, whatever effect type was
        // passed; types 13 and 14 do not.
        if (particleEffectType == 1 || (powerup <= 201 && powerup != -1)) {
            addParticle((byte) 1, blockX[blockType2], blockY[blockType2], 0, 0, 0, 0);
        }

        if (particleEffectType == 2 || (particleEffectType >= 3 && particleEffectType <= 8)) {
            addParticle((byte) 2, blockX[blockType2], blockY[blockType2], 0, 0, 0, 0);
        }

        // decide randomly how fast and where particles go
        if (particleEffectType == 3) {
            for (int counter97=0; counter97 < 6; counter97++) {
                // Each burst particle gets a speed of up to 799 in either direction on each axis
                // and a random start age below a quarter of that kind's lifetime.
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 9, blockX[blockType2], blockY[blockType2], a, b, rand() % (particleLifeTimes[9] >> 2), rand() % 3 + 1);
            }
        }

        if (particleEffectType == 4) {
            for (int counter98=0; counter98 < 6; counter98++) {
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 10, blockX[blockType2], blockY[blockType2], a, b, rand() % (particleLifeTimes[10] >> 2), rand() % 3 + 1);
            }
        }
        if (particleEffectType == 5) {
            for (int counter99=0; counter99 < 6; counter99++) {
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 11, blockX[blockType2], blockY[blockType2], a, b, rand() % (particleLifeTimes[11] >> 2), rand() % 3 + 1);
            }
        }
        if (particleEffectType == 6) {
            for (int counter100=0; counter100 < 6; counter100++) {
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 12, blockX[blockType2], blockY[blockType2], a, b, rand() % (particleLifeTimes[12] >> 2), rand() % 3 + 1);
            }
        }
        if (particleEffectType == 7) {
            for (int counter101=0; counter101 < 6; counter101++) {
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 13, blockX[blockType2], blockY[blockType2], a, b, rand() % (particleLifeTimes[13] >> 2), rand() % 3 + 1);
            }
        }

        if (particleEffectType == 8) {
            for (int counter102=0; counter102 < 6; counter102++) {
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 14, blockX[blockType2], blockY[blockType2], a, b, rand() % (particleLifeTimes[14] >> 2), rand() % 3 + 1);
            }
        }

        // Set before the move below, so that when the removed block is itself the last entry its
        // type stays -1.
        blockType[blockType2] = -1;

        if (blockType2 < blocksOnScreen - 1) {
            blockX[blockType2] = blockX[blocksOnScreen - 1];
            blockY[blockType2] = blockY[blocksOnScreen - 1];
            blockType[blockType2] = blockType[blocksOnScreen - 1];
            blockAttributes[blockType2] = blockAttributes[blocksOnScreen - 1];

            // now go through all stationary blocks and see which one was moved
            for (int counter103=0; counter103 < 80; counter103++) {
                // The cast is needed because stationaryBlocks holds bytes. Stopping at the first
                // match relies on each block index sitting in only one cell.
                if (stationaryBlocks[counter103] == (byte) (blocksOnScreen - 1)) {
                    stationaryBlocks[counter103] = blockType2;
                    break;
                }
            }
        }

        blocksOnScreen--;

        stationaryBlocks[whichOne] = -1;
    }

    /**
     * Levels are fixed-size records at gameLevel * values. Modes 3 and 4 read 12 bytes; modes 0
     * and 5 read 13 (the extra byte is rowsToEndLevel); mode 1 reads 10; mode 2 reads 80 cells
     * plus the best solution. For example, mode 2 level 3 starts at byte 243.
     */
    public static void readLevelBinary() {

        int values = 13;
        if (gamemode == 1) {
            values = 10;
        }
        if (gamemode == 2) {
            values = 10 * 8 + 1;
        }
        if (gamemode == 3 || gamemode == 4) {
            values = 12;
        }

        int j = gameLevel * values;

        byte initialRows = 0;
        // Modes 1 and 2 keep these defaults; the other modes overwrite them from the level record.
        setRowSpawningTimes(100 * 50, 0, 100);

        if (gamemode == 1) {

            differentBlocks = levelData[j];
            ++j;
            differentBlocksAtMaximum = levelData[j];
            ++j;
            powerupComesAfterThisManyRowSpawningsMinimum = levelData[j];
            ++j;
            powerupComesAfterThisManyRowSpawningsMaximum = levelData[j];
            ++j;
            gravityChangeComesAfterThisManyRowSpawningsMinimum = levelData[j];
            ++j;
            gravityChangeComesAfterThisManyRowSpawningsMaximum = levelData[j];
            ++j;
            newBlockTypeAfterThisManyRowSpawnings = levelData[j];
            ++j;
            initialRows = levelData[j];
            ++j;
            differentPowerups = (byte) (levelData[j] + 5); // +5 so that 0=5, failsaved
            ++j;
            // Stored in tens, so a byte of 4 means 40 rows.
            rowsToEndLevel = levelData[j] * 10;
            ++j;

        } else if (gamemode != 2) {

            // The first and third bytes are in hundreds, the second is used as is: bytes 20, 3, 5
            // give 2000, 3, 500.
            setRowSpawningTimes(levelData[j] * 100, levelData[j + 1], levelData[j + 2] * 100);

            j += 3;

            differentBlocks = levelData[j];
            ++j;
            differentBlocksAtMaximum = levelData[j];
            ++j;
            powerupComesAfterThisManyRowSpawningsMinimum = levelData[j];
            ++j;
            powerupComesAfterThisManyRowSpawningsMaximum = levelData[j];
            ++j;
            gravityChangeComesAfterThisManyRowSpawningsMinimum = levelData[j];
            ++j;
            gravityChangeComesAfterThisManyRowSpawningsMaximum = levelData[j];
            ++j;
            newBlockTypeAfterThisManyRowSpawnings = levelData[j];
            ++j;
            initialRows = levelData[j];
            ++j;
            differentPowerups = (byte) (levelData[j] + 5); // +5 so that 0=5, failsaved
            ++j;

            if (gamemode == 0 || gamemode == 5) {
                rowsToEndLevel = levelData[j] * 10;
                ++j;
            }
        } else {

            // Row i of the puzzle is bytes i * 8 to i * 8 + 7, pushed through nextBlocks by
            // setNewRow.
            for (int i = 0; i < 10; i++) {

                // new row
                for (int k = 0; k < 8; k++) {
                    nextBlocks[k] = levelData[j + k + i * 8];
                }

                setNewRow(false);
            }
            j += 80;

            puzzleBestSolution = levelData[j];

            ++j;
        }

        // Records the level's starting variety before anything changes differentBlocks.
        differentBlocksAtMinimum = differentBlocks;

        // if type is puzzle then don't calculate anymore
        if (gamemode != 2) {

            randomizeNextPowerup();
            randomizeNextGravityChange();

            randomizeNextRow();

            // A row is randomized before the loop and again after each placement, so every
            // setNewRow has one ready and one is left prepared for the first live spawn.
            for (int counterC = 0; counterC < initialRows; counterC++) {

                // set blocks on screen
                setNewRow(false);

                // randomize blocks for next row
                randomizeNextRow();
            }

            if (gamemode == 5) {
                randomizeNextTopRow();
            }
        }

        if (gamemode == 1) {
            makePuzzleAndStrategyGameOverCheck();
        }
    }

    public static void playingLogic() {

        // update level time
        levelTime += myTimedelta;

        if (!questmode) {
            totalTime += myTimedelta;
        }

        // so that it stays at zero
        cursorLagTimer -= myTimedelta;
        if (cursorLagTimer <= 0) {
            cursorLagTimer = 0;
        }

        // move cursor
        if (mrg_isKey(131072)) {

            if (cursorLagTimer == 0 && !cursorMovementHappenedThisRound) {
                moveCursor(0, -1);

            }

            keyPressedLastRound = true;

        } else if (mrg_isKey(131074)) {

            if (cursorLagTimer == 0 && !cursorMovementHappenedThisRound) {
                moveCursor(0, 1);

            }

            keyPressedLastRound = true;

        } else if (mrg_isKey(131076)) {

            if (cursorLagTimer == 0 && !cursorMovementHappenedThisRound) {
                moveCursor(-1, 0);
            }

            keyPressedLastRound = true;

        } else if (mrg_isKey(131078)) {

            if (cursorLagTimer == 0 && !cursorMovementHappenedThisRound) {
                moveCursor(1, 0);
            }

            keyPressedLastRound = true;

        } else {
            keyPressedLastRound = false;
        }

        // In mode 4, running out of time completes the level rather than failing it.
        if (gamemode == 4) {
            gamemodeTimer -= myTimedelta;
            if (gamemodeTimer <= 0) {
                gameState = 2;
                timer = 2500;
                levelCompleted = true;
                gamemodeTimer = 0;
            }
        }

        trophyTimer -= myTimedelta;
        if (trophyTimer < 0) {
            trophyTimer = 0;
        }

        // While a shuffle or powerup timer runs, movement, spawning and checks stop, but level
        // time still advances.
        if (shuffleTimer == 0 && powerupTimer == 0) {

            // update selected ones if there are any
            updateFallingBlocks();
            updateSlidingBlocks();

            // Settling checks start only once no block is falling or sliding.
            if (!blocksFallingThisRound && !blocksSlidingThisRound && doFallCheck) {
                stationaryBlocksFall();
            }

            if (!blocksFallingThisRound && !blocksSlidingThisRound && doSlideCheck) {
                stationaryBlocksSlide();
            }

            // spawn rows into screen
            handleRowSpawns();
            if (gamemode == 5) {
                handleTopRowSpawns();
            }

            // puzzle check
            if (!startNextLevel && needPuzzleAndStrategyGameOverCheck && !blocksFallingThisRound && !blocksSlidingThisRound && (gamemode == 1 || gamemode == 2)) {
                makePuzzleAndStrategyGameOverCheck();
                needPuzzleAndStrategyGameOverCheck = false;
            }

            // mark columns whose outermost two rows hold blocks as shaking
            for (int z=0; z < 8; z++) {
                shakingColumns[z] = 0;
            }

            if (normalGravity) {

                // Rows 0 and 1 are cells 0 to 15. A block in row 0 marks its column 3; a block in
                // row 1 marks it 2 only if the column is not marked yet.
                for (int i = 0; i < 16; i++) {
                    if (stationaryBlocks[i] > -1) {

                        int b = i % 8;

                        if (i < 8) {
                            shakingColumns[b] = 3;
                        } else if (i < 16 && shakingColumns[b] == 0) {
                            shakingColumns[b] = 2;
                        }
                    }
                }
            }

            // reversed gravity
            else {

                // Counting down checks row 9 (cells 72 to 79) first and marks it 3; row 8 marks 2
                // only for unmarked columns.
                for (int i = 79; i >= 63; i--) {
                    if (stationaryBlocks[i] > -1) {

                        int b = i % 8;

                        if (i > 71) {
                            shakingColumns[b] = 3;
                        } else if (i > 63 && shakingColumns[b] == 0) {
                            shakingColumns[b] = 2;
                        }
                    }
                }
            }

            // warning when few rows are left
            if ((gamemode == 0 || gamemode == 1 || gamemode == 5) && gameState == 1 && rowsToEndLevel <= 5 && !warningSoundPlayed) {
                clpPlaySound(11, -1);
                warningSoundPlayed = true;
            }
        }

        // Lasts a single frame, and is cleared even while the timers pause everything.
        forceRowSpawn = false;

    }

}
