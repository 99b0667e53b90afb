package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

public class MrGame extends Activity implements Runnable,
		View.OnTouchListener
{

	public static boolean levelCompleted;
	public static byte blocksDestroyedInOneClick;
	public static byte gameLevel;
	public static boolean questmode;
	public static int gamemode;
	public static byte questPlace;
	public static boolean singleHanded;
	public static int score;
	public static int puzzleBestSolution;
	public static boolean closeCall;
	public static int levelTime;
	public static int questScore;
	public static int hits;
	public static int misses;
	public static int accuracy;
	public static byte totalMostBricksCleared;
	public static int totalTime;
	public static int totalHits;
	public static int totalMisses;
	public static byte[] p_options;
	public static int curHighscoreTable;
	public static int placeOnHighscoreList;
	public static boolean goToMap;
	public static boolean tryAgain;
	public static int timer;
	public static byte gameOverReady;
	public static boolean startNextLevel;
	public static boolean showBuyPowerupsText;
	public static int questProgressionArraySize;
	public static byte[] questProgression;
	public static byte gameState;
	
	public static byte blocksOnScreen;
	
	public static byte[] blockType;
	
	public static int[] blockX;
	
	public static int[] blockY;
	
	public static byte[] introEffectParams;
	
	public static int shuffleTimer;
	
	public static boolean goldSpawnScoreGiven;

	
	public static int powerupTimer;
	
	public static byte[] oldStationaryBlockTypes;
	
	public static byte destroyedPowerupX, destroyedPowerupY;
	
	public static byte[] stationaryBlocks;
	
	public static byte[] fillArray;
	
	public static byte[] shakingColumns;
	
	public static short[] sinTable;
	
	public static String p_allTexts[] = new String[214];

	
	/*------------------------------------------------------------------------*/
	public static void drawBlocks(int offsetX, int offsetY)
	{
		// The offsets carry over from one block to the next unless reassigned
		int x = 0, y = 0;
		for (int i = 0; i < blocksOnScreen; i++)
		{
			
			boolean isOuterBrick = false;
			if (gameState == 0)
			{
				// Each block starts its intro 20 ticks after the previous one, and the vertical
				// wave lags a further 128 ticks; both are clamped at 0 until then.
				int t = timer - 20 * i;
				int t2 = timer - 20 * i - 128;
				if (t < 0)
					t = 0;
				if (t2 < 0)
					t2 = 0;
				
				// Indexes are masked with & 511, so sinTable needs at least 512 entries; the
				// amplitude grows with t, reaching a factor of 24 at t = 1600.
				if (introEffectParams[8] == 1 || introEffectParams[8] == 3)
				{
					x = (introEffectParams[0]
							* sinTable[(t / introEffectParams[1]) & 511] * (t * 24 / 1600)) >> 14;
					x += (introEffectParams[2]
							* sinTable[(t / introEffectParams[3]) & 511] * (t * 24 / 1600)) >> 14;
				}
				if (introEffectParams[8] == 2 || introEffectParams[8] == 3)
				{
					y = (introEffectParams[4]
							* sinTable[(t2 / introEffectParams[5]) & 511] * (t * 24 / 1600)) >> 14;
					y += (introEffectParams[6]
							* sinTable[(t2 / introEffectParams[7]) & 511] * (t * 24 / 1600)) >> 14;
				}
				if ((x != 0 || y != 0) && t < (1000 / 2))
					isOuterBrick = true;
			}
			else if (gameState == 2)
			{
				if (timer < 1000)
				{
					if (levelCompleted)
					{
						byte xm = 1;
						byte ym = 1;
						if (i % 4 == 0)
							ym = -1;
						else if (i % 4 == 2)
							xm = -1;
						else if (i % 4 == 3)
						{
							ym = -1;
							xm = -1;
						}
						// i % 4 picks the diagonal and 1 + i % 3 the speed; at timer 500 with i =
						// 5 both offsets are 500*8*24/1000*3 = 288 px.
						x = xm * (1000 - timer) * 8 * 24 / 1000 * (1 + i % 3);
						y = ym * (1000 - timer) * 8 * 24 / 1000 * (1 + i % 3);
					}
					else
					{
						for (int j = 0; j < 8 * 10; j++)
						{
							// Tile j is destroyed once 1000 - timer exceeds 12*j, so the stack
							// clears tile by tile from the top-left.
							if (stationaryBlocks[j] > -1 && 1000 - timer > (1000 / (8 * 10)) * j)
								destroyStationaryBlock(j, 1);
						}
					}
				}
			}
			
			if (blockType[i] != -1)
			{
				int i2 = 0;
				if (hasBlockAttribute(i, 8) || isOuterBrick == true)
				{
					if (blockType[i] >= 6)
						i2 = 6 + 5;
					else
					//Normal blocks
						i2 = 6;
				}
				int image;
				if (blockType[i] >= 6)
					image = 195 + blockType[i] - 6 + i2;
				else
					image = 230 + blockType[i] + i2;

				if (shuffleTimer > 0)
				{
					for (byte j = 0; j < 8 * 10; j++)
					{
						if (stationaryBlocks[j] == i)
						{
							// Offset from the tile the block is moving away from
							int xx = fillArray[j] % 8;
							int yy = fillArray[j] / 8;
							xx -= j % 8;
							yy -= j / 8;
							// Block positions are 12-bit fixed point with 4096 per tile and 24
							// pixels per tile; with xx = 1 and shuffleTimer = 600 this gives
							// 1*4096*14400/600 >> 12 = 24 px, and the offset shrinks to 0 as
							// shuffleTimer runs down.
							x = xx * 4096 * (shuffleTimer * 24) / (200 * 3) >> 12;
							y = yy * 4096 * (shuffleTimer * 24) / (200 * 3) >> 12;
							break;
						}
					}
				}
				else if (gameState == 1 && shuffleTimer == 0)
				{
					if (gamemode != 2)
					{
						// Must not be in puzzle mode
						//Shake blocks on stack
						int xx = (blockX[i]) / 4096;
						int yy = (blockY[i]) / 4096;
						if (shakingColumns[xx] > 0)
						{
							x = (shakingColumns[xx]
									* sinTable[(3 * (levelTime - yy * 50)) & 511] * 24) / 3000 / 125;
						}
						else
							x = 0;
					}
				}
				// (blockX * 24) >> 12 turns fixed point into pixels, so blockX = 2*4096 lands at
				// 48 px, plus a 1 px margin.
				gfx_drawImage(image, offsetX
						+ ((blockX[i] * 24) >> 12) + 1 + x, offsetY
						+ ((blockY[i] * 24) >> 12) + 1 + y, 20, 0);
			}
		}
		if (gameState == 2 && levelCompleted == true && gamemode != 2)
		{
			int x2 = 0;
			int y2 = 0;
			for (int j = 0; j < 80; j++)
			{
				// Only empty tiles are filled, each starting 12 ticks after the previous; the
				// frame advances every 70 ticks and stops at the fifth image.
				if (stationaryBlocks[j] > -1
						|| (2500 - timer < j * 12))
					continue;
				if (timer < 1000)
				{
					byte xm = 1;
					byte ym = 1;
					if (j % 4 == 0)
						ym = -1;
					else if (j % 4 == 2)
						xm = -1;
					else if (j % 4 == 3)
					{
						ym = -1;
						xm = -1;
					}
					x2 = xm * (1000 - timer) * 8 * 24 / 1000 * (1 + j % 3);
					y2 = ym * (1000 - timer) * 8 * 24 / 1000 * (1 + j % 3);
				}
				int i2 = 0;
				int cTime = (2500 - timer - j * 12);
				{
					i2 = cTime / 70;
					if (i2 > 4)
						i2 = 4;
				}
				gfx_drawImage(160 + i2, offsetX + (j % 8) * 24 + 1 + x2,
						offsetY + (j / 8) * 24 + 1 + y2, 20, 0);
			}
		}
		if (powerupTimer > 0)
		{
			boolean allBricksPopped = true;
			// Pop the old blocks outward from the destroyed powerup
			for (int i = 0; i < 8 * 10; i++)
			{
				if (oldStationaryBlockTypes[i] <= -1)
					continue;

				allBricksPopped = false;
				byte xx = (byte)(i % 8);
				byte yy = (byte)(i / 8);
				int xp = offsetX + xx * 24 + 1;
				int yp = offsetY + yy * 24 + 1;
				int dx = (destroyedPowerupX - xx);
				dx *= dx;
				dx += (destroyedPowerupY - yy) * (destroyedPowerupY - yy);
				dx = sqrt(dx << 8) >> 8;
				// A block pops later the farther it is from the destroyed powerup, 55 ticks per
				// unit of distance.
				if (550 - powerupTimer > dx * (550) / 10)
				{
					// This converts back to fixed-point tile coordinates; the 1 px margin adds
					// about 170 to xx * 4096.
					int xa = ((xp - offsetX) << 12) / 24;
					int ya = ((yp - offsetY) << 12) / 24;
					addParticle((byte)1, xa, ya, 0, 0, 0, 0);
					oldStationaryBlockTypes[i] = -1;
				}
				else
					gfx_drawImage(oldStationaryBlockTypes[i] + 230, xp,
							yp, 20, 0);
			}
			// Ends the powerup animation as soon as every old block has popped.
			if (allBricksPopped)
				powerupTimer = 0;
		}
	}

	/*------------------------------------------------------------------------*/
	public static void gameOverLogic() {
		// goldSpawnScoreGiven makes this bonus happen once; every empty tile gives 2 and every
		// fully empty row 20, so an empty 8x10 field gives 80*2 + 10*20 = 360.
		if (timer <= 1500 && goldSpawnScoreGiven == false && levelCompleted == true && gamemode != 2)
		// Bonus for golden blocks and rows, given once
		{
			int sc = 0;
			goldSpawnScoreGiven = true;
			int rows = 0;
			for (int y = 0; y < 10; y++) {
				boolean hasRow = true;

				for (int x = 0; x < 8; x++) {
					if (stationaryBlocks[x + y * 8] > -1)
						hasRow = false;
					else
						sc += 1;
				}
				if (hasRow == true)
					rows += 1;
			}
			sc = sc * 2 + rows * 20;
			addScore(sc, -1, -1);
		}
		if (timer == 0) {
			if (gameOverReady == 0) {
				// Alert player when game is over
				if (levelCompleted)
					clpPlaySound(6, -1);
				else
					clpPlaySound(7, -1);
				StringBuffer sb = new StringBuffer();
				boolean explode = false;
				boolean wannaTryAgain = false;
				if (levelCompleted == false && questmode) {
					sb.append(p_allTexts[94]);
					if (gamemode != 2)
						showBuyPowerupsText = true;
					wannaTryAgain = true;
				} else {
					boolean endLevelStats = false;
					if (!questmode) {
						if (levelCompleted
								&& ((gamemode != 2 || gameLevel < getNumberOfLevels(gamemode) - 1))
								&& gamemode != 3 && gamemode != 4) {
							endLevelStats = true;
						} else {
							// Using values for all previous levels.
 
							blocksDestroyedInOneClick = totalMostBricksCleared;
							hits = totalHits;
							misses = totalMisses;
							levelTime = totalTime;
						}
					}

					if (questmode) {
						sb.append(p_allTexts[152]);
						explode = true;
					} else if (endLevelStats) {
						sb.append(p_allTexts[153]);
					} else {
						sb.append(p_allTexts[154]);
					}

					String strPars = score + "";
					sb.append(txt_stringParam(p_allTexts[163], strPars, 1));

					if (questmode == true) {
						// Quest score is only added while this place's progression entry is 0.
						if (questProgression[questPlace] == 0) {
							if (levelCompleted == true) {
								questScore += score;
								mrg_setIntOption(22, questScore);
								mrg_saveOptions();
							}
						}
						strPars = questScore + "";
						sb.append(txt_stringParam(p_allTexts[164], strPars, 1));
					}
					if (gamemode != 2) {
						strPars = blocksDestroyedInOneClick + "";
						sb
								.append(txt_stringParam(p_allTexts[157], strPars,
										1));
					} else {
						strPars = hits + "";
						sb.append(txt_stringParam(p_allTexts[159], strPars, 1));

						strPars = puzzleBestSolution + "";
						sb.append(txt_stringParam(p_allTexts[160], strPars, 1));
					}
					// With no hits or misses accuracy counts as 100; otherwise hits 3 and misses 1
					// give 75.
					if (hits + misses == 0)
						accuracy = 100;
					else
						accuracy = (hits * 100) / (hits + misses);
					strPars = accuracy + "";
					sb.append(txt_stringParam(p_allTexts[161], strPars, 1));

					// These resets come after the text is built, so the box still shows the real
					// values.
					if (gamemode == 2)
					// Puzzle mode.
					{
						accuracy = 0;
					}
					if (!questmode) {
						hits = 999;
						singleHanded = false;
						closeCall = false;
						accuracy = 0;
					}

					strPars = reformatToMinutesAndSeconds(levelTime);
					sb.append(txt_stringParam(p_allTexts[158], strPars, 1));
				}
				createTextbox(sb.toString(), 1, explode);
				gameOverReady = 1;
				if (wannaTryAgain)
					gameOverReady = 4;
				if (levelCompleted) {
					// Mode m unlocks entry questProgressionArraySize - 6 + m, so the array needs
					// at least six trailing entries.
					if (gamemode == 0)
						unlock(questProgressionArraySize - 6, 0);
					if (gamemode == 1)
						unlock(questProgressionArraySize - 5, 1);
					if (gamemode == 2)
						unlock(questProgressionArraySize - 4, 2);
					if (gamemode == 3)
						unlock(questProgressionArraySize - 3, 3);
					if (gamemode == 4)
						unlock(questProgressionArraySize - 2, 4);
					if (gamemode == 5)
						unlock(questProgressionArraySize - 1, 5);
				}
				if (!questmode
						&& ((levelCompleted == false)
								|| (levelCompleted
										&& gamemode == 2 && gameLevel >= getNumberOfLevels(gamemode) - 1))) {
					// No level left to continue on: clear the saved game.
					mrg_setIntOption(5, 0);
					mrg_saveOptions();
					setContinueVisibility();
				}
			} else if (gameOverReady == 2) {
				gameOverReady = 3;

				int sc = score;
				int mode = gamemode;
				// Quest runs are ranked in table 6 with a score of 0.
				if (questmode) {
					sc = 0;
					mode = 6;
				}
				if (startNextLevel) {
					gameLevel++;
					byte levels = getNumberOfLevels(gamemode);
					// Past the last level the level is clamped; in puzzle mode this ends the run
					// instead of starting a level.
					if (gameLevel > levels - 1) {
						gameLevel = (byte) (levels - 1);
						if (gamemode == 2) {
							// Last puzzle level done
							questScore = 0;
							mrg_setIntOption(22, questScore);
							mrg_saveOptions();
							setContinueVisibility();
							createTextbox(p_allTexts[162], 1, true);
							gameOverReady = 5;
							startNextLevel = false;
							return;
						}
					}
					setLevelStartingString();
					// Progress and totals are saved before initGame so that continuing resumes at
					// the new level.
					p_options[3] = gameLevel;
					p_options[4] = (byte) gamemode;
					p_options[13] = totalMostBricksCleared;
					mrg_setIntOption(5, score);
					mrg_setIntOption(9, totalTime);
					mrg_setIntOption(14, totalHits);
					mrg_setIntOption(18, totalMisses);
					mrg_saveOptions();
					setContinueVisibility();
					initGame();
				} else if ((questmode == false || (questPlace == 47 && levelCompleted == true))
						&& (placeOnHighscoreList = hs_queryPlace(mode, sc)) > -1) {
					setHighscoreInputScreen(mode, sc, false);
				} else if (questmode == true) {
					// Go back to map
					goToMap = true;
				} else
				// Not on the highscore list, back to the menu.
				{
					curHighscoreTable = gamemode - 0;
					em_setSpecialStartMenu(5);
					tryAgain = true;
					game_exit();
				}
				return;
			}
		}
	}

}
