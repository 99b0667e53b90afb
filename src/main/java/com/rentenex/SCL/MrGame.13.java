package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

public class MrGame extends Activity implements Runnable, View.OnTouchListener{
	
	//variables
	
	//screen
	public static int dynamic_X_RES;
	public static int dynamic_Y_RES;
	
	//mr game
	public static int gamemode;
	
	public static int smoothtime;
	public static int myTimedelta;
	public static int timer;

	public static int yMarginScrolling;
	
	public static boolean repaintAll;

	//Graphics
	public static short[] sinTable;
	//Textboxes
	public static boolean showTextbox;
	public static byte textboxesInQueue;
	
	//Graphics.highlight
	public static int flashTime0;
	
	//Graphics.particles
	public static int[] particleFPX;
	public static int[] particleFPY;
	public static int[] particleSpeedFPX;
	public static int[] particleSpeedFPY;
	public static int[] particleTime;
	public static int[] particleLifeTimes;
	public static byte[] particleType;
	public static byte[] particleLengths;
	public static byte[] particleLayers;
	public static int[] particleStartImages;
	public static int[] particleExtra;
	public static int particlesAlive;
	
	//sideScrollingWindow
	public static int marginBetweenTextboxAndImages;
	public static int imageHeightInSideScrollingWindow;
	
	//shop
	public static int[] shopData;
	public static byte shopItem;
	public static int powerupToAdd;
	
	//texts
	public static String[] p_allTexts = new String[214];
	
	//map
	public static int questScore;
	public static byte starsInPlace;
	public static int mapCursorX;
	public static int mapCursorY;
	public static byte starsOnGate;
	public static byte coinsInPlace;
	public static byte oldStarsInPlace;
	public static byte oldStars;
	public static byte oldCoinsInPlace;
	public static int oldStarX;
	public static int oldStarY;
	public static int starX;
	public static int starY;
	public static byte questScreen;
	public static byte questStars;
	public static byte questScreenMax;
	public static boolean gateExplosionDone;
	public static byte fireworks;
	public static int fireworksTimer;
	public static byte questCompletedAnimation;
	public static boolean lastLevelUnlocked;
	public static int mapWorldWidth;
	public static int mapWorldHeight;
	public static int mapWorldHeightOnScreen;
	public static int[] questData;
	public static byte questPlace;
	public static byte questPlaceToOpen;
	public static int mapX;
	public static int mapY;
	public static int mapStartY;
	public static byte questProgression[];
	public static boolean doLevelCompleteAnimation;
	public static int placeOnHighscoreList;
	public static boolean doGateOpenedAnimation;
	public static boolean checkForTrophies;
	public static boolean doItemShoppedAnimation;
	public static int curHighscoreTable;

	public static void updateParticles()
	{
		int i;
		// for each particle
		for(i = 0 ; i < particlesAlive ; i++)
		{
			// calculate how old this particle is now
			particleTime[i] += myTimedelta;
			// check if the particle is too old 
			if(particleTime[i] < particleLifeTimes[particleType[i]])
			{
				{
					particleFPX[i] += particleSpeedFPX[i] * myTimedelta;
					particleFPY[i] += particleSpeedFPY[i] * myTimedelta;
				}
				// for some particles we have to do additional stuff
				switch(particleType[i])
				{
					case 15: // firework particles
					{
						if(questCompletedAnimation == 2)
						{
							// This moves fireworks right by the pixel distance the map pans per
							// frame when divide is 3, converted to particle units (pixels << 12 /
							// 24 << 6) from map units (>> 8). Here dt / 3 is truncated before *
							// 50: with dt 10 the shift is 150 map units, while mapX moves 166.
							particleFPX[i] += ((myTimedelta / 3 * 50) << 12) / 24 << 6 >> 8;
						}
						particleSpeedFPY[i] += myTimedelta * 1 >> 2;
						particleSpeedFPX[i] -= particleSpeedFPX[i] * (myTimedelta * 1) / 400;
						particleSpeedFPY[i] -= particleSpeedFPY[i] * (myTimedelta * 1) / 400;
						break;
					}
				}
			}
			else
			{
				// if the particle is too old: kill it (and replace it by the particle that is currently last in the list)
				particleType[i] = 0;
				if(i < particlesAlive - 1)
				{
					particleType[i] = particleType[particlesAlive - 1];
					particleFPX[i] = particleFPX[particlesAlive - 1];
					particleFPY[i] = particleFPY[particlesAlive - 1];
					particleSpeedFPX[i] = particleSpeedFPX[particlesAlive - 1];
					particleSpeedFPY[i] = particleSpeedFPY[particlesAlive - 1];
					particleTime[i] = particleTime[particlesAlive - 1];
					particleExtra[i] = particleExtra[particlesAlive - 1];
					// The last particle now sits in slot i; stepping back makes the loop visit
					// slot i again, so the moved particle is updated exactly once this frame.
					// Layers, images, lengths and lifetimes are looked up by type, so only the
					// per-particle arrays are copied.
					i--;
				}
				particlesAlive--;
			}
		}
	};

	// draws all the particles that were made
	public static void drawParticles(int x, int y, int layer)
	{
		int i;
		// for each particle
		for(i = 0 ; i < particlesAlive ; i++)
		{
			// get the type of this particle
			byte type = particleType[i]; 
			// check which layer this particle is on
			if (layer != particleLayers[type]) continue;

			// calculate particle location
			int pX =  (particleFPX[i] * 24 >> 12 >> 6) + x + 11;
			int pY = (particleFPY[i] * 24 >> 12 >> 6) + y + 11;
			// calculate the image of the particle (some particles animate forth and back, the others run through their images once over their lifetime)
			int startImage = 0;
			startImage = particleStartImages[type];
			byte animLength = 0;
			animLength = particleLengths[type];
			int img26 = 0;
			if(type >= 9 && type <= 14 && particleExtra[i] != 0)
			{
				// Types 9 to 14 with a nonzero extra play their frames up during the first half of
				// the lifetime and back down in the second. The divisor (lifetime / 2) /
				// animLength must not be 0. With lifetime 600, length 6 and extra 2, animLength is
				// 3 and each frame lasts 100 ms.
				animLength /= particleExtra[i];
				if(particleTime[i] < particleLifeTimes[type] >> 1)
				{
					img26 = startImage + particleTime[i] / ((particleLifeTimes[type] >> 1) / animLength);
					if(img26 > startImage + animLength - 1) img26 = startImage + (animLength - 1);
				}
				else
				{
					img26 = startImage + (particleLifeTimes[type] - particleTime[i]) / ((particleLifeTimes[type] >> 1) / animLength);
					if(img26 > startImage + animLength - 1) img26 = startImage + (animLength - 1);
				}
			}
			else
			{
				// The other types run through their frames once over the lifetime. This needs
				// lifetime >= animLength, or the division throws ArithmeticException.
				img26 = startImage + particleTime[i] / (particleLifeTimes[type] / animLength);
				if(img26 > startImage + animLength - 1)  img26 = startImage + (animLength - 1);
			}
			gfx_drawImage(img26, pX, pY, 3, 0);
		}
	};
	
	public static int calculateMapX()
	{
		int mapX_new = (questScreen * mapWorldWidth + (mapWorldWidth >> 1) - (dynamic_X_RES >> 1)) << 8;
		// All values here are in 1/256 pixel: 3328 is 13 px and 9216 is 36 px.
		int elementWidthHalf = 3328;
		int margin = 9216;
		// The x of a place is questData[place * 5 + 3] * mapWorldWidth / 1000 pixels. Each place
		// record holds 5 ints.
		int cursorScrollX = (questData[questPlace * 5 + 3] * mapWorldWidth / 1000) << 8;
		
		if(cursorScrollX + elementWidthHalf < mapX_new + margin) mapX_new = cursorScrollX - margin + elementWidthHalf;
		if(cursorScrollX + elementWidthHalf > mapX_new - margin + (dynamic_X_RES << 8)) mapX_new = cursorScrollX + margin - (dynamic_X_RES << 8) + elementWidthHalf;
		// The right-edge clamp is applied before the left one, so a world narrower than the screen
		// ends at 0.
		if(mapX_new > (mapWorldWidth * 4 - dynamic_X_RES) << 8) mapX_new = (mapWorldWidth * 4 - dynamic_X_RES) << 8;
		if(mapX_new < 0) mapX_new = 0;
		
		return mapX_new;
	};
	
	public static int calculateMapY()
	{
		int mapY_new = 0;
		// In 1/256 pixel, 2048 is 8 px and 6144 is 24 px. The map scrolls down only when the
		// cursor comes within the margin of the bottom.
		int elementHeightHalf = 2048;
		int margin = 6144;

		int cursorScrollY = (questData[questPlace * 5 + 4] * mapWorldHeight / 1000) << 8;

		if(cursorScrollY + elementHeightHalf > (mapWorldHeightOnScreen << 8) - margin) mapY_new = cursorScrollY + margin - (mapWorldHeightOnScreen << 8) + elementHeightHalf;
		if(mapY_new > (mapWorldHeight - mapWorldHeightOnScreen) << 8) mapY_new = (mapWorldHeight - mapWorldHeightOnScreen) << 8;
		return mapY_new;
	}

	public static void mapLogic()
	{

		int mapY_new;
		doMapLayout();
		if(doLevelCompleteAnimation)
		{
			repaintAll = true;

			timer += myTimedelta;
			if(timer >= 2000)
			{
				levelCompletedAnimationReady();
				calculateQuestStuff(false);
			}
		}
		else if(doGateOpenedAnimation)
		{
			repaintAll = true;

			timer += myTimedelta;
			// The explosion fires once at 2000 ms; at 3000 ms the quest advances to the next
			// place.
			if(timer >= 2000 && !gateExplosionDone)
			{
				gateExplosionDone = true;
				addParticle((byte) 1, (((questData[questPlace * 5 + 3] * mapWorldWidth / 1000) - (mapX >> 8)) << 12) / 24, ((((questData[questPlace * 5 + 4] * mapWorldHeight / 1000) + mapStartY) - (mapY >> 8)) << 12) / 24, 0, 0, 0, 0);

			}
			if(timer >= 3000)
			{
				doGateOpenedAnimation = false;
				questPlace++;

				calculateQuestStuff(false);
			}
		}
		else
		{

			int wishX = questData[questPlace * 5 + 3] * mapWorldWidth / 1000 << 8;
			int wishY = questData[questPlace * 5 + 4] * mapWorldHeight / 1000 << 8;
			int mapX_new = calculateMapX();
			mapY_new = calculateMapY();

			int saveTimeDelta = myTimedelta;
			int divide = 1;
			if(questCompletedAnimation == 2 && !showTextbox)
			{
				mapX_new = 0;
				mapY_new = 0;
				divide = 3;
			}
			{
				if (mapX < mapX_new)
				{
					// The map moves dt * 50 / 256 pixels per frame, for example 3 px at dt 16.
					// divide 3 slows the final pan back to the origin.
					mapX += myTimedelta * 50 / divide;
					if (mapX > mapX_new) mapX = mapX_new;
				}
			}
			{
				if (mapX > mapX_new)
				{
					mapX -= myTimedelta * 50 / divide;
					if (mapX < mapX_new)
					{
						// The pan target is 0 during the quest-completed sequence, so it is
						// reached here. A place of -1 means the score did not make high-score
						// table 6.
						mapX = mapX_new;
						if(questCompletedAnimation == 2)
						{
							questCompletedAnimation = 0;
							placeOnHighscoreList = hs_queryPlace(6, questScore);
							if(placeOnHighscoreList > -1)
							{
								setHighscoreInputScreen(6, questScore, true);
							}
							else
							{
								curHighscoreTable = 6;
								em_setSpecialStartMenu(5);
								game_exit();
							}
						}
					}
				}
			}

			if (mapY < mapY_new)
			{
				mapY += myTimedelta * 50;
				if (mapY > mapY_new) mapY = mapY_new;
			}
			if (mapY > mapY_new)
			{
				mapY -= myTimedelta * 50;
				if (mapY < mapY_new) mapY = mapY_new;
			}
			myTimedelta = saveTimeDelta;

			if (mapCursorX < wishX)
			{
				// The cursor closes dt * 50 / 4096 of the remaining distance each frame. With dt
				// 20 that is about 24%, and the clamp catches overshoot once dt exceeds 81.
				mapCursorX += myTimedelta * 50 * (wishX - mapCursorX) >> 12;
				if (mapCursorX > wishX) mapCursorX = wishX;
			}
			if (mapCursorX > wishX)
			{
				mapCursorX -= myTimedelta * 50 * (mapCursorX - wishX) >> 12;
				if (mapCursorX < wishX) mapCursorX = wishX;
			}

			if (mapCursorY < wishY)
			{
				mapCursorY += myTimedelta * 50 * (wishY - mapCursorY) >> 12;
				if (mapCursorY > wishY) mapCursorY = wishY;
			}
			if (mapCursorY > wishY)
			{
				mapCursorY -= myTimedelta * 50 * (mapCursorY - wishY) >> 12;
				if (mapCursorY < wishY) mapCursorY = wishY;
			}

			if(checkForTrophies)
			{
				checkTrophies();
				checkForTrophies = false;
			}

			if(questScreenMax == 3 && !showTextbox && textboxesInQueue == 0)
			{
				showHelpText(66, -1);
				if(questCompletedAnimation == 1)
				{
					createTextbox(p_allTexts[190], 0, true);
					// Moving questCompletedAnimation to 2 makes this textbox appear once.
					questCompletedAnimation = 2;
				}
			}
			if(questCompletedAnimation == 2)
			{
				// x cycles through +1/4, 0 and -1/4 of the width, and y through 3 down to -1
				// sixteenths of the height. The combined pattern repeats every 15 bursts.
				int x = (dynamic_X_RES >> 1) + (1 - fireworks % 3) * ((dynamic_X_RES >> 1) / 2);
				int y = (dynamic_Y_RES >> 1) - (3 - fireworks % 5) * ((dynamic_Y_RES >> 1) / 8);
				fireworksTimer += myTimedelta;
				// fireworksTimer keeps counting while a textbox is shown, so a burst follows as
				// soon as it closes.
				if(fireworksTimer >= 900 && !showTextbox)
				{
					makeParticleFireworks((byte) 15, 180, x, y);
					fireworksTimer = 0;
					fireworks++;
				}
			}

			if(doLevelCompleteAnimation || doGateOpenedAnimation)
			{
				if(starsInPlace != oldStarsInPlace || coinsInPlace != oldCoinsInPlace)
				{
					clpPlaySound(25, -1);
				}
			}

		}
	}
	
	public static void shopLogic()
	{
		if(doItemShoppedAnimation)
		{
			repaintAll = true;
			timer += myTimedelta;
			if(timer >= 400)
			{
				clpPlaySound(9, -1);
				doItemShoppedAnimation = false;
				addPowerup(powerupToAdd, 1);
				makeShopWindow();
			}
		}
	}

	//paint functions

	public static void mapPaint()
	{

		int i;

		int mapEndY = mapStartY + mapWorldHeightOnScreen;
		i = dynamic_Y_RES - mapEndY;
		int elementWidthHalf = 13;
		if (repaintAll)
		{
			int startY = 0;
			horizGradient(0, startY, dynamic_X_RES, dynamic_Y_RES - startY, 0x08c3f5, 0x0080ea, 64);
		}

		gfx_setClip(5, mapStartY, dynamic_X_RES - 10, mapWorldHeightOnScreen);
		for (i = 0; i < 4; i++)
		{
			int px = i * 360 - (mapX >> 8);
			int py = mapStartY - (mapY >> 8);
			if (px < dynamic_X_RES)
			{
				gfx_drawImage(185 + i, px, py, 20, 0);
			}
		}

		int toIndex = 48;
		// Place 47 is the last one; it is drawn only once lastLevelUnlocked is set.
		if(!lastLevelUnlocked) toIndex--;
		int starPX = (questData[questPlace * 5 + 3] * mapWorldWidth / 1000) - (mapX >> 8) + elementWidthHalf;
		int starPY = (questData[questPlace * 5 + 4] * mapWorldHeight / 1000) - 17 - (mapY >> 8) + mapStartY;
		int world = 0;
		int align = 20;
		int elementHeightHalf = 0;
		for(i = 0 ; i < toIndex ; i++)
		{
			if(getQuestPlaceGameMode(i) == -1) world++;
			// Opened gates are hidden, except the gate being opened during the first 2000 ms of
			// its animation.
			if(questProgression[i] == 1 && getQuestPlaceGameMode(i) == -1 && (questPlaceToOpen != i || timer > 2000 || !doGateOpenedAnimation))
			{
				continue;
			}
			int sprite = getQuestPlaceSprite(i);
			if(getQuestPlaceGameMode(i) == -1 && doGateOpenedAnimation && flashTime0 > 0) sprite = 177;
			if(i == 47)
			{
				int px = (questData[i * 5 + 3] * mapWorldWidth / 1000) - (mapX >> 8);
				int py = ((questData[i * 5 + 4] * mapWorldHeight / 1000) + mapStartY) - (mapY >> 8);
				if(px < dynamic_X_RES + 50)
				{
					gfx_drawImage(176, px, py, align, 0);
				}
			}
			else
			{
				int px = (questData[i * 5 + 3] * mapWorldWidth / 1000) - (mapX >> 8);
				int py1 = ((questData[i * 5 + 4] * mapWorldHeight / 1000) + mapStartY) - (mapY >> 8);
				if(px < dynamic_X_RES + 50)
				{
					gfx_drawImage(sprite, px, py1, align, 0);
				}
			}
			if(questProgression[i] <= 0 && getQuestPlaceGameMode(i) > -1)
			{
				// Six star frames of 90 ms each. The 200 ms offset per place keeps neighbouring
				// stars out of step.
				int starFrame = ((smoothtime + (i * 200)) / 90) % 6;
				int px = (questData[i * 5 + 3] * mapWorldWidth / 1000) - (mapX >> 8) + elementWidthHalf;
				int py1 = (((questData[i * 5 + 4] * mapWorldHeight / 1000) - 17 + mapStartY) - (mapY >> 8)) - elementHeightHalf;
				if(px < dynamic_X_RES + 50) gfx_drawImage(179 + starFrame, px, py1, 3, 0);
			}
		}

		int elementWidthHalf1 = (gfx_getImageWidth(getQuestPlaceSprite(questPlace)) >> 1);
		int elementHeightHalf1 = 8;
		if(questCompletedAnimation == 2)
		{
			// Fireworks are drawn inside the map clip and beneath the text. Otherwise particles
			// are drawn last, unclipped.
			drawParticles(0, 0, 0);
			drawParticles(0, 0, 1);
		}

		// the cursor bobs up and down
		int max = sinTable[127] * 33 / 100000;
		// The index wraps every 768 smoothtime units. Subtracting the value at index 127 keeps the
		// bob at or above the rest position.
		int addY = sinTable[2 * smoothtime / 3 & 511] * 33 / 100000;
		int cursorScreenX = elementWidthHalf1 + ((mapCursorX >> 8) - (mapX >> 8));
		int cursorScreenY = (elementHeightHalf1 + addY - max) + ((mapCursorY >> 8) + mapStartY) - (mapY >> 8);
		gfx_drawImage(178, cursorScreenX, cursorScreenY, 33, 0);
		gfx_setClip(0, 0, dynamic_X_RES, dynamic_Y_RES);

		drawTextboxBackground(4);

		if(repaintAll)
		{

			if(questCompletedAnimation != 2)
			{
				if(questPlace == 47)
				{
					gfx_setColor(0x777777);
					gfx_drawString(1024, p_allTexts[45], dynamic_X_RES - 2, 38, 24);
				}
				else
				{
					gfx_setColor(getQuestPlaceColor(questData[questPlace * 5]));
					gfx_drawString(1024, p_allTexts[getQuestPlaceText(questPlace)], dynamic_X_RES - 2, 38, 24);
				}
				if(questData[questPlace * 5 + 1] > 0 && questProgression[questPlace] == 0)
				{
					// coin price of this place
					int ySize = 14;
					int y = 40;
					drawNumber(questData[questPlace * 5 + 1], 22, y, 20, false, false);
					int halfSize = ySize >> 1;
					gfx_drawImage(1, 2, y + halfSize, 6, 0);
				}
			}

			drawCoinsAndStars();
		}

		executeStarAndCoinAnimation(starPX, starPY);
		int align1 = 6;
		int fix = 18;
		if(doGateOpenedAnimation)
		{
			int oldStarsOnGate = starsOnGate;
			// Both counters are rebuilt from timer on every paint, not accumulated.
			starsInPlace = 0;
			starsOnGate = 0;
			int star;
			for(star = 0 ; star < (oldStars - questStars) ; star++)
			{
				// Star n starts 1000 / count ms after star 0 and flies for 1000 ms of timer,
				// because animTime runs twice as fast. With 4 stars they start at 0, 250, 500 and
				// 750 ms. The loop guard keeps a count of 0 from reaching this division.
				int animTime = timer - ((1000 / (oldStars - questStars)) * star);
				animTime <<= 1;
				if(animTime > 0 && animTime < 2000)
				{
					drawSpriteLinearAnimation(179, align1, starX, starY, oldStarX - 9, oldStarY + fix, animTime, 2000, star + questPlace, 6);
				}
				if(animTime > 0)
				{
					starsInPlace--;
				}
				if(animTime >= 2000)
				{
					starsOnGate++;
				}
			}
			if(starsOnGate > oldStarsOnGate)
			{
				flashTime0 = 60;
			}
		}

		if(questCompletedAnimation != 2)
		{
			drawParticles(0, 0, 0);
			drawParticles(0, 0, 1);
		}
	}

	public static void shopPaint()
	{

		if(repaintAll)
		{
			int startY = 0;
			horizGradient(0, startY, dynamic_X_RES, dynamic_Y_RES - startY, 0xf9cf08, 0xf58f06, 64);
		}

		drawTextboxBackground(3);

		drawSideScrollingWindow(false);
		if(repaintAll) drawCoinsAndStars();

		if(doItemShoppedAnimation)
		{
			// The target slot is getNumberOfPowerups() * 21 px to the right of a row centred on
			// shopData[0] / 2 slots.
			int toX = (dynamic_X_RES >> 1) - ((shopData[0] >> 1) * 21) + (getNumberOfPowerups() * 21) - 10;
			int sideScrollingTextboxY = yMarginScrolling + imageHeightInSideScrollingWindow + marginBetweenTextboxAndImages;
			int y = (yMarginScrolling + sideScrollingTextboxY) >> 1;
			// The 400 ms duration must match the threshold in shopLogic, where the powerup is
			// added.
			drawSpriteLinearAnimation(195 + powerupToAdd, 6, (dynamic_X_RES >> 1) - 10, y, toX, 12, timer, 400, shopItem, 1);
		}

	}

	public static void casinoPaint(boolean inGame)
	{

		if(!inGame || repaintAll)
		{
			if(repaintAll)
			{
				int startY = 0;
				horizGradient(0, startY, dynamic_X_RES, dynamic_Y_RES - startY, 0xf9cf08, 0xf58f06, 64);
			}

			drawTextboxBackground(2);

			if(!inGame)
			{
				drawSideScrollingWindow(false);
			}
			if(repaintAll) drawCoinsAndStars();

			if(inGame)
			{
				// The text index is 201 - gamemode; gamemode 2 gives text 199.
				gfx_drawString(8195, p_allTexts[205 - (gamemode + 4)], dynamic_X_RES >> 1, yMarginScrolling - 7 + 5, 17);
			}
			else
			{
				int sideScrollingTextboxY = yMarginScrolling + imageHeightInSideScrollingWindow + marginBetweenTextboxAndImages;
				int y = (yMarginScrolling + sideScrollingTextboxY) >> 1;
				executeStarAndCoinAnimation(dynamic_X_RES >> 1, y);
			}
		}
	}

	public static void casinoLogic()
	{
		if(doLevelCompleteAnimation)
		{
			repaintAll = true;

			timer += myTimedelta;
			if(timer >= 2000)
			{
				doLevelCompleteAnimation = false;
			}
		}
	}
}
