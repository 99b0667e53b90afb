package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

public class MrGame extends Activity implements Runnable, View.OnTouchListener
{
    // ----------------------------------------------
    // Global variables
    // ----------------------------------------------

    public static boolean repaintAll, repaintScreen;

    public static int gamemode;
    public static int backgroundImage;
    public static int backgroundColor;
    public static String levelStartString;

    public static int timer;
    public static int rowsToEndLevel;
    public static int panicPauseTimer;
    public static int gamemodeTimer;

    public static byte gameState;
    public static int shuffleTimer;
    public static int hourglassTimer;

    public static byte powerupMenu;
    public static int powerupTimer;

    public static int score;
    public static int scoreOnScreen;

    public static int levelTime;
    public static int gradient_color, gradient_force, gradient_type, gradient_time;

    public static boolean keyPressedLastRound;
    public static boolean cursorMovementHappenedThisRound;

	public static int dynamic_X_RES; 
	public static int dynamic_Y_RES;
    public static byte oldStars, oldCoins;
    public static byte gameOverReady;
    public static boolean goToMap;
    public static boolean exitGame;
    public static boolean levelCompleted;
    public static byte questStars;
    public static byte cursorY, cursorX;
    public static int leftSoftKeyText, rightSoftKeyText;
    public static boolean scoreEffectActive;
    public static int timedelta, myTimedelta;
    public static boolean acceptPointerSoftKeyPresses;
    public static int lastScoreAdd;
    public static boolean calculateStartPos;
    public static boolean doLevelCompleteAnimation;
    public static boolean questmode;

    public static int flashTime0, flashTime1;

    // Textbox variables
    public static boolean showTextbox, textboxComingIn, textboxExplosionDone;
    public static int textboxX;
    public static int p_tbBorderWidth;

    // Quest mode variables
    public static byte questPlace;
    public static byte questCompletedAnimation;
    public static byte[] questProgression;
    public static int questProgressionArraySizeFinal;

    // Trophy variables
    public static int trophyTimer, trophySprite, trophyText;

    // Floating score variables
    public static int floatingScoreX [];	// x position to draw the score on
    public static int floatingScoreY [];	// starting y position of the floating score
    public static int floatingScoreTime [];	// how long to display
    public static int floatingScoreAmount [];


    // Selected shop item variable
    public static byte shopItem;

    public static byte blocksOnScreenStored;

    public static int cursorLagTimer;

    public static short p_indexTable2 [];

    public static String[] p_allTexts = new String[214];


    public static void moveCursor (int dx, int dy)
    {
	// Wrapping sets the opposite edge rather than adding the grid size, so it is exact only for
	// steps of one cell on the 8x10 grid.
	cursorX += dx;
	cursorY += dy;

	if (cursorX < 0)
	    cursorX = 7;
	else if (cursorX >= 8)
	    cursorX = 0;

	if (cursorY < 0)
	    cursorY = 9;
	else if (cursorY >= 10)
	    cursorY = 0;

	if (shuffleTimer == 0)
	    makeCursorHighlight();

	// Holding a key repeats every 100 ms, while a fresh press waits 300 ms before the next move.
	cursorLagTimer = 100;

	if (!keyPressedLastRound)
	    cursorLagTimer += 200;

	cursorMovementHappenedThisRound = true;
    }


    public static void giveTrophy (int sprite, int text, int music)
    {
	int index;

	trophySprite = 11+sprite;
	trophyText = text;
	trophyTimer = 1200;

	// Trophy flags are indexed backwards from questProgressionArraySizeFinal, so sprite must stay
	// below 23.
	index = questProgressionArraySizeFinal - 23 + sprite;

	// Sprites 2 to 5 are re-awarded every time, replaying the sound, queueing the textbox and
	// saving. Other trophies do this only the first time. The timer and sprite above are set in
	// every case.
	if (questProgression[index] == 0 || (sprite >= 2 && sprite <= 5))
	{
	    if (music > -1)
	    {
		switch (music)
		{
		    case 0: clpPlaySound(5, -1); break;
		    case 1: clpPlaySound(19, 200); break;
		    case 2: clpPlaySound(22, -1); break;	
		}
	    }

	    questProgression[index] = 1;

	    if (gamemode == -1)
	    {
		addToTextboxQueue(trophyText);
		saveGame();
	    }
	}
    }


    public static void giveScoreForBlocks (int amount, int x, int y)
    {
	int scorePoints = 0;

	// Each block is worth one more than the last, so n blocks give n(n+1)/2 points. Four blocks
	// give 10, which addScore turns into 100.
	for (int i = 0; i < amount; i++)
	{
	    scorePoints += i + 1;
	}

	addScore (scorePoints, x, y);
    }


    public static void addScore (int amount, int x, int y)
    {
	int i;

	// The effect threshold is tested against the raw amount, before the x10 scaling below.
	// lastScoreAdd stores the scaled value.
	scoreEffectActive = false;
	if (amount >= 20)
	    scoreEffectActive = true;

	amount *= 10;
	lastScoreAdd = amount;

	score += amount;

	// Show a floating score if a position was given
	if (x > -1)
	{
	    // There are only 12 floating-score slots, and a slot is free once its time reaches 0 or
	    // below. If every slot is busy, the score is still added but nothing floats.
	    for (i = 0; i < 12; i++)
	    {
		if (floatingScoreTime[i] <= 0)
		{
		    // Free slot, place it here
		    floatingScoreX[i] = x;
		    floatingScoreY[i] = y;
		    floatingScoreTime[i] = 1200;
		    floatingScoreAmount[i] = amount;

		    break;
		}
	    }
	}
    }


    public static void game_keyReleased (int keyCode)
    {
	acceptPointerSoftKeyPresses = true;

	// A released pointer key over a soft key is replayed as a press. The flag is true only during
	// that replay.
	if (mrg_isKey(keyCode, 350) && (mrg_isPointerOnSoftkey1() ||
	    mrg_isPointerOnSoftkey2()))
	    game_keyPressed(keyCode);

	acceptPointerSoftKeyPresses = false;
    }


    public static void setSoftKeyLabels()
    {
	// Calculate which soft key labels should be shown

	if (gamemode == -1)
	{
	    rightSoftKeyText   = 72;
	    leftSoftKeyText    = 71;

	    if (getQuestPlaceGameMode(questPlace) == -1)
	    {
		leftSoftKeyText = 79;

		if (questProgression[questPlace] > 0)
		    leftSoftKeyText = -1;
	    }

	    if (questCompletedAnimation == 2)
		leftSoftKeyText = -1;
	}
	else if (gamemode == -2)
	{
	    leftSoftKeyText    = 73;
	    rightSoftKeyText   = 74;
	}
	else if (gamemode == -3)
	{
	    leftSoftKeyText    = 75;
	    rightSoftKeyText   = 74;
	}
	else if (gamemode == -4 || gamemode == -5 || gamemode == -6)
	{
	    leftSoftKeyText = -1;
	    rightSoftKeyText = 72;
	}
	else
	{
	    leftSoftKeyText = 76;
	    rightSoftKeyText = 72;

	    if (gameState == 1 && powerupMenu > 0)
	    {
		leftSoftKeyText = 77;
		rightSoftKeyText = 74;
	    }

	    // No powerups available?
	    if (getNumberOfPowerups() == 0)
		leftSoftKeyText = -1;
	}

	// Not playing quest mode?
	if (! questmode)
	    leftSoftKeyText = -1;

	if (gamemode == 2)
	{
	    if (blocksOnScreenStored == -1)
		leftSoftKeyText = -1;
	    else
		leftSoftKeyText = 78;
	}

	// The textbox label replaces the mode 2 label set just above.
	if (showTextbox && textboxComingIn)
	    leftSoftKeyText = 80;

	if (gameOverReady == 4)
	{
	    leftSoftKeyText = 81;
	    rightSoftKeyText = 82;
	}
    }


    public static boolean game_logic()
    {
	int add;

// ----------------------
// Timers
// ----------------------

	// Cap the timedelta at 150 ms
	myTimedelta = timedelta;
	// Capping the delta means a long stall advances timers and animations by at most one 150 ms
	// step instead of jumping.
	if (myTimedelta > 150)
	    myTimedelta = 150;

	// Flash timers are always calculated
	if (flashTime0 > 0)
	{
	    flashTime0 -= myTimedelta;

	    if (flashTime0 < 0)
		flashTime0 = 0;

	    repaintAll = true;
	}

	if (flashTime1 > 0)
	{
	    flashTime1 -= myTimedelta;

	    if (flashTime1 < 0)
		flashTime1 = 0;

	    repaintAll = true;
	}

	setSoftKeyLabels();

        // exitGame is checked before goToMap, so exiting wins when both are set. Only this path
        // returns false.
        if (exitGame)
	{
	    p_indexTable2[829] = 0;
	    return false;
	}
        else if (goToMap)
	{
	    goToMap = false;
	    calculateStartPos = false;

	    // Stars and coins are copied before addLevelCoins changes them, so the completion
	    // animation on the map can start from the old values.
	    if (levelCompleted)
	    {
		oldStars = questStars;
		oldCoins = questProgression[48];

		// Level completed! Save it to database
		questProgression[questPlace] = 1;
		addLevelCoins();
		doLevelCompleteAnimation = true;
	    }
	    else
		doLevelCompleteAnimation = false;

	    // Progress is saved before switching to the map, so the completed level is stored even if
	    // the map start fails.
	    saveGame();
	    startMode(-1);

	    return true;
	}
	else
	{
	    if (gamemode == -1)
	    {
		mapLogic();
	    }
	    else if (gamemode == -2)
	    {
		shopLogic();
	    }
	    else if (gamemode == -3)
	    {
		casinoLogic();
	    }
	    else if (gamemode == -4)
	    {
		bombCatchingLogic();
	    }
	    else if (gamemode == -5)
	    {
		slotMachineLogic();
	    }
	    else if (gamemode == -6)
	    {
		memoryLogic();
	    }
	    else
	    {
		// --------------------------------------------
		// Increase score
		// --------------------------------------------

		if (scoreOnScreen < score)
		{
		    // Eases the displayed score toward the real one by about 30*timedelta/4096 of the gap
		    // each frame. A gap of 1000 with a 50 ms frame gives 1,500,000 >> 12 = 366. The
		    // minimum step of 1 makes sure the display always arrives, and the clamp below stops
		    // it overshooting.
		    add = ( (score - scoreOnScreen) * 30 * myTimedelta) >> 12;
		    if (add < 1)
			add = 1;

		    scoreOnScreen += add;
		    if (scoreOnScreen > score)
			scoreOnScreen = score;
		}

		// Timers
		hourglassTimer -= myTimedelta;
		if (hourglassTimer < 0)
		    hourglassTimer = 0;

		shuffleTimer -= myTimedelta;
		// A timer already at zero goes negative again on the next frame with a nonzero delta. So
		// makeCursorHighlight runs on every such frame while no shuffle is active, not only once
		// when a shuffle ends.
		if (shuffleTimer < 0)
		{
		    shuffleTimer = 0;
		    makeCursorHighlight();
		}

		powerupTimer -= myTimedelta;
		if (powerupTimer < 0)
		    powerupTimer = 0;

		// Only update the mode timers if none of the powerups are running

		if (hourglassTimer == 0 && shuffleTimer == 0 && powerupTimer == 0 &&
		    powerupMenu == 0 && !showTextbox)
		{
		    timer -= myTimedelta;
		    if (timer < 0)
			timer = 0;

		    if (gamemode == 5)
		    {
			// In mode 5, any panic pause is spent first. The mode timer only runs down once the
			// pause reaches 0.
			if (panicPauseTimer == 0)
			{
			    gamemodeTimer -= myTimedelta;
			    if (gamemodeTimer < 0)
				gamemodeTimer = 0;
			}
			else
			{
			    panicPauseTimer -= myTimedelta;
			    if (panicPauseTimer < 0)
				panicPauseTimer = 0;
			}
		    }
		}

		switch (gameState)
		{
		    // ----------------------------------------
		    // Show introduction screen for new modes
		    // ----------------------------------------

		    case 0: introLogic();
			    break;

		    // ----------------------------------------
		    // Play the game
		    // ----------------------------------------

		    case 1: if (powerupMenu <= 0)
				playingLogic();
			    break;

		    // ----------------------------------------
		    // Game over
		    // ----------------------------------------

		    case 2: gameOverLogic();
			    break;
		}

		// Cleared only after the state logic has run, so playingLogic sees movement made by this
		// frame's input.
		cursorMovementHappenedThisRound = false;

		// Update floating score amounts

		updateFloatingScores();

	    }

	    if (gamemode != -2 && gamemode != -3)
		updateParticles();

	    // ---------------------
	    // Textbox logic
	    // ---------------------

	    processTextboxQueue();

	    if (showTextbox)
	    {
		if (textboxComingIn)
		{
		    // The textbox slides left one full screen width per 200 ms, in both phases. With X_RES
		    // 480 and a 50 ms frame it moves 120 px. It stops at the centred position.
		    textboxX -= (myTimedelta * dynamic_X_RES) / 200;

		    repaintAll = true;

		    if (textboxX <= (dynamic_X_RES >> 1) - (p_tbBorderWidth >> 1))
		    {
			textboxX = (dynamic_X_RES >> 1) - (p_tbBorderWidth >> 1);

			// The flag makes sure the explosion fires once per textbox, not on every frame it sits
			// centred.
			if (!textboxExplosionDone)
			{
			    textboxExplosionDone = true;
			    makeParticleExplosion((byte)13, 120, 0, 0, dynamic_X_RES,
						  dynamic_Y_RES);
			}
		    }
		}
		else
		{
		    textboxX -= (myTimedelta * dynamic_X_RES) / 200;

		    repaintAll = true;

		    // The textbox is hidden only after its whole border width has passed the left edge.
		    if (textboxX <= -p_tbBorderWidth)
			showTextbox = false;
		}
	    }

	    repaintScreen = true;

	    return true;
	}
    }


    public static void fillBackground()
    {
	if (questmode)
	{
	    for (int x = 0; x < dynamic_X_RES; x += gfx_getImageWidth(backgroundImage))
		gfx_drawImage(backgroundImage, x, dynamic_Y_RES, 36, 0);

	    if (gfx_getImageHeight(backgroundImage) < dynamic_Y_RES)
	    {
		gfx_setColor(backgroundColor);
		gfx_fillRect(0, 0, dynamic_X_RES,
			     dynamic_Y_RES - gfx_getImageHeight(backgroundImage));
	    }
	}
	else
	{
	    paintMenuBackground(0);
	}
    }


    public static void drawBorders (int x, int y)
    {
	int i, x1, y1, y2, xOffset, t, imageIndex1, imageIndex2, temp;
	int align0, align1, align2;

	align0 = 24;
	align1 = 40;
	align2 = 24;

	x1 = x;
	y1 = y - 5;
	xOffset = x + 193;

	imageIndex2 = 152;
	imageIndex1 = 153;

	if (gamemode == 5)
	{
	    imageIndex2 = 155;
	    imageIndex1 = 156;

	    // Mode 5 lifts the top border 20 px higher to make room for the top info bar.
	    y1 = 25;

	    y1 = y - y1;
	}

	// Draw top row

	for (i = x1; i < xOffset - 48; i += 3)
	{
	    gfx_drawImage(imageIndex2, i, y1, 20, 0);
	}

	// Draw top corners

	gfx_drawImage(imageIndex1, x1, y1, 20, 0);
	gfx_drawImage(imageIndex1, xOffset, y1, 24, 4);

	// Draw bottom border

	for (i = x; i < x + 193; i++)
	{
	    // The bottom border sits below the 241-pixel play area and the info bar under it.
	    gfx_drawImage(154, i, y + 241 + 16 + 1 + 5, 36, 0);
	    gfx_drawImage(159, i, y + 241 + 16 + 1 + 5, 20, 0);
	}

	// Draw these elements on both sides of the screen

	for (t = 0; t < 2; t++)
	{
	    x1 = x;
	    y1 = 5;

	    y1 = y - y1;

	    if (gamemode == 5)
	    {
		y1 = 25;
		y1 = y - y1;
	    }

	    y2 = y + 241 + 16 + 1 + 5;

	    temp = 0;

	    // Flip right border image
	    if (t == 1)
	    {
		temp = 4;
		x1 += 193;
		align0 = 20;
		align1 = 36;
		align2 = 20;
	    }


	    // Draw all side blocks
	    for (i = y1 + 16 + 7; i < y2 - 16 - 11; i++)
		gfx_drawImage(0x95, x1, i, align0, temp);

	    gfx_drawImage(0x96, x1, y1, align0, temp);

	    // Draw bottom corners

	    gfx_drawImage(0x97, x1, y2, align1, temp);

	    gfx_drawImage(0x9e, x1, y2, align2, temp);
	}
    }


    public static int getPlayAreaY()
    {
	// Centres the 240-pixel play area. Every mode except 5 is raised 8 px more; with Y_RES 320
	// that gives 40 or 32.
	return gamemode == 5
			? ((dynamic_Y_RES >> 1) - (240 >> 1))
			: ((dynamic_Y_RES >> 1) - (240 >> 1)) - (16 >> 1);
    }

    public static void game_paint()
    {
	int x, y, playAreaX, playAreaY, gtime, force;

	gfx_setClip(0, 0, dynamic_X_RES, dynamic_Y_RES);

    // -----------------------------
    // Map, shop and casino screens
    // -----------------------------

	if (gamemode == -1)
	{
	    mapPaint();
	}
	else if (gamemode == -2)
	{
	    shopPaint();
	}
	else if (gamemode == -3)
	{
	    casinoPaint(false);
	}
	else if (gamemode == -4)
	{
	    casinoPaint(true);
	    bombCatchingPaint();
	}
	else if (gamemode == -5)
	{
	    casinoPaint(true);
	    slotMachinePaint();
	}
	else if (gamemode == -6)
	{
	    casinoPaint(true);
	    memoryPaint();
	}
	else
	{
    // -----------------------------
    // Draw play area
    // -----------------------------

	    int offset, height, ypos;
	    // Centres the 193-pixel play area; with X_RES 240 that gives 23.
	    playAreaX = ((dynamic_X_RES - 193) >> 1);

	    playAreaY = getPlayAreaY();

	    // Paint background and borders

	    if (repaintAll || showTextbox)
	    {
		fillBackground();
		drawBorders(playAreaX, playAreaY);
	    }

	    // Blacken the play area
	    gfx_setColor(0);
	    gfx_fillRect(playAreaX, playAreaY, 193, 241);

	    // Set clipping rectangle

	    gfx_setClip(playAreaX, playAreaY, 193, 241);

	    // ----------------------
	    // Draw the game level. Blocks, powerups and the cursor
	    // ----------------------

	    // Draw backdrop gradient

	    gtime = (levelTime - gradient_time) / 2;

	    force = gradient_force * 3;

	    if (gtime > 0 && gtime < 256)
	    {
		offset = (24 * gradient_force) / 2 + 24;

		if (gradient_type == 0)
		{
		    int col, gr_height;

		    // force is clamped to 255 before scaling, and its weight fades toward 0 as gtime
		    // approaches 256.
		    col = gfx_blendColor(gradient_color, 0xffffff,  (force > 255 ? 255 : force) * (256 - gtime) / 256);

		    gr_height = 24 * gradient_force;

		    horizGradient(playAreaX, playAreaY + 241 - gr_height, 193, gr_height,
				  0, gfx_blendColor(col, 0, gtime), 64);
		}
		else if (gradient_type == 1)
		{
		    // The band grows from 24 px to about 265 px, centred on the cursor row (cursorY*24 +
		    // 12).
		    height = ((gtime * 241) / 256) + 24;

		    ypos = 1 + playAreaY + ((cursorY * 24) + 12);

		    horizGradient(playAreaX, ypos - height / 2, 193, height / 2,
				  0, gfx_blendColor(gradient_color, 0, gtime), 64);
		    horizGradient(playAreaX, ypos, 193, height / 2,
				  gfx_blendColor(gradient_color, 0, gtime), 0, 64);
		}
		else if (gradient_type == 2)
		{
		    // The same as type 1, but it grows horizontally around the cursor column up to about
		    // 217 px.
		    height = ((gtime * 193) / 256) + 24;

		    x = 1 + playAreaX + ((cursorX * 24) + 12);

		    vertGradient(x - height / 2, playAreaY, height / 2, 241,
				 0, gfx_blendColor(gradient_color, 0, gtime), 64);
		    vertGradient(x, playAreaY, height / 2, 241,
				 gfx_blendColor(gradient_color, 0, gtime), 0, 64);
		}
		else if (gradient_type == 3)
		{
		    gfx_setColor(gfx_blendColor( gfx_blendColor( gradient_color, 0,  (256 / 2) ), 0, gtime));
		    gfx_fillRect(playAreaX, playAreaY, 193, 241);
		}
	    }

	    gfx_drawImage(0x9d, playAreaX + 96, playAreaY + 120, 3,
			  0);

	    drawParticles(playAreaX, playAreaY, 0);

	    if (!showTextbox)
		drawBlocks(playAreaX, playAreaY);

	    drawParticles(playAreaX, playAreaY, 1);

	    // Bottom info bar
	    // Only repaint while playing or when everything is repainted

	    if (gameState == 1 || repaintAll)
	    {
		y = playAreaY + 241 + 1 + 2;

		    gfx_setColor( 0 );
		    gfx_setClip(playAreaX, y, 193, 12 + 4);
		    gfx_fillRect(playAreaX, y, 193, 12 + 3);
		    gfx_setClip(playAreaX, y, 193, 12 + 2);

		if (gameState == 1)
		    drawBottomInfo(playAreaX, y + 2);


		if (gamemode == 5)
		{
		    y = playAreaY - 1 - 16 - 2 + 0;

		    gfx_setColor( 0 );
		    gfx_setClip(playAreaX, y, 193, 12 + 4);
		    gfx_fillRect(playAreaX, y, 193, 12 + 3);
		    gfx_setClip(playAreaX, y+1, 193, 12 + 3);

		    if (gameState == 1)
			drawTopInfo(playAreaX, y + 2 - 11 - 1);
		}
	    }

	    // --------------------------------------------
	    // Draw top info
	    // --------------------------------------------

	    gfx_setClip(0, 0, dynamic_X_RES, dynamic_Y_RES);

	    // Score

	    drawNumber(scoreOnScreen, playAreaX + 193 - 2, playAreaY + 2, 24,
		       false, true);

	    // Mode timer in seconds

	    if (gamemode == 4)
	    {
		drawNumber(gamemodeTimer / 1000, playAreaX + 2,
			   playAreaY + 2, 20, false, false);
	    }

	    // Rows remaining on the left side
	    // Blink when there are only 5 rows remaining to finish the level

	    if ((gamemode == 0 || gamemode == 1 || gamemode == 5)
		&& gameState == 1)
	    {
		boolean blink = false;

		// When 5 rows or fewer remain, the count blinks, hidden for about half of every 200-unit
		// levelTime cycle.
		if (rowsToEndLevel <= 5 && levelTime % 200 <= 100)
		    blink = true;

		drawNumber(rowsToEndLevel, playAreaX + 2, playAreaY + 2, 20, blink, false);
	    }

	    // --------------------------------------------
	    // Draw labels to notify the current game mode
	    // --------------------------------------------

	    if (gameState == 0 && !showTextbox)
	    {
		gfx_setColor(getQuestPlaceColor(gamemode));

		if (questmode)
		{
		    if (questPlace == 47)
		    {
			gfx_setColor(0x777777);
			gfx_drawString(1024,
			MrGame.p_allTexts[45], playAreaX + 96, playAreaY + 120, 17);
		    }
		    else
		    {
		        gfx_drawString(1024, MrGame.p_allTexts[38+gamemode], playAreaX + 96, playAreaY + 120, 17);
		    }
		}
		else
		{
		    gfx_drawString(1024, MrGame.p_allTexts[38+gamemode], playAreaX + 96, playAreaY + 120, 33);

		    gfx_setColor( 0xffbb33 );

		    if (gamemode != 4 && gamemode != 3)
		        gfx_drawString(1024, MrGame.levelStartString, playAreaX + 96, playAreaY + 120+40, 33);
		}

	    }

	    // --------------------------------------------
	    // Powerup menu
	    // --------------------------------------------

	    if (powerupMenu == 1)
	    {
		x = playAreaX + 96;
		y = playAreaY + 120;
		gfx_drawImage(0xc3+(shopItem), x, y, 3, 0);

		// Shows the value stored at questProgression[49 + shopItem] for the selected item.
		drawNumber(questProgression[49+shopItem], x, y, 20, false, false);

		// Arrows

		gfx_drawImage(0xa, x - 21, y, 10, 1);
		gfx_drawImage(0x9, x + 21, y, 6, 1);
	    }

	    // --------------------------------------------
	    // Quest mode trophy
	    // --------------------------------------------

	    if (trophyTimer > 0 && !showTextbox && powerupMenu != 1)
	    {
		gfx_setColor( 0xffffff );

		int imageHeight = gfx_getImageHeight(trophySprite);
		int wholeHeight = 3 + (imageHeight + 40);

		// Centres the trophy image and its caption together around the middle of the 241-pixel
		// play area.
		y = 120 - (wholeHeight >> 1);

		gfx_drawImage(trophySprite, playAreaX + 96, y + playAreaY, 17,  0);
		gfx_drawString(8195, MrGame.p_allTexts[trophyText],
		    playAreaX + 96, playAreaY + y + imageHeight + 3, 17 );
	    }

	    // --------------------------------------------
	    // Floating scores
	    // --------------------------------------------

	    drawFloatingScores(playAreaX, playAreaY);

	}


	if (showTextbox)
	    drawTextbox();

	int leftSoftKeyT = leftSoftKeyText;
	int leftSoftKeyImage = -1;
	int rightSoftKeyT = rightSoftKeyText;
	int rightSoftKeyImage = -1;

	// These label ids are drawn as images, and their text is suppressed.
	if (rightSoftKeyText == 72)
	{
	    rightSoftKeyImage = 10;
	    rightSoftKeyT = -1;
	}

	if (leftSoftKeyText == 76)
	{
	    leftSoftKeyImage = 167;
	    leftSoftKeyT = -1;
	}

	if (leftSoftKeyText == 78)
	{
	    leftSoftKeyImage = 168;
	    leftSoftKeyT = -1;
	}

	if (leftSoftKeyImage > -1)
	    gfx_drawImage(leftSoftKeyImage, 7, dynamic_Y_RES-3, 36, 0);

	if (rightSoftKeyImage > -1)
	    gfx_drawImage(rightSoftKeyImage, dynamic_X_RES - 7, dynamic_Y_RES-3, 40, 0);

	em_paintSoftkeys(leftSoftKeyT, rightSoftKeyT);

	// Cleared only after painting, so a repaint requested during logic produces exactly one full
	// redraw.
	repaintAll = false;
    }
}
