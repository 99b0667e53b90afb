package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

public class MrGame extends Activity
implements Runnable, View.OnTouchListener
{




	public static boolean		showTextbox,doLevelCompleteAnimation,levelCompleted;

	public static byte[]		element;
	public static int elementTime;
	public static byte elements;


	public static int[] minigameData;
	public static byte minigameState;

	public static int	timer;


	public static byte					oldStars,oldCoins;

	public static int					coinsWon;
	public static int spriteChosen;
	public static boolean				memoryGameWaitingForInput;
	public static byte					gameOverReady;




	public static int[]	bombX,bombY;
	public static byte[]	bombType;
	public static byte		bombs;
	public static int		bombsLeft,bombsLeftToSpawn;
	public static int		bombCatchingCursor;


public static int dynamic_X_RES,
	   dynamic_Y_RES,
	   yMarginScrolling;
// Stores the game texts
public static String p_allTexts[] = new String[214];
public static byte		shopItem;


public static void bombCatchingPaint()
{
	int playAreaWidth = 192,
		playAreaHeight = dynamic_Y_RES - (yMarginScrolling - 7) - 40 - 5 - 80 - 1,
		playAreaX = (dynamic_X_RES >> 1) - (playAreaWidth >> 1),
		playAreaY = yMarginScrolling - 7 + 60 + 1;
	
	int cursorWidth = (minigameData[13] * playAreaWidth) >> 16,
		halfCursorWidth = cursorWidth >> 1,
		xPos = (bombCatchingCursor * playAreaWidth) >> 16,
		frameMarginY = 20 - 9,
		frameMarginX = 20 - 1;

	int x = playAreaX - frameMarginX,
		y = playAreaY - (frameMarginY >> 1),
		xs = (frameMarginX << 1) + playAreaWidth - 1,
		ys = frameMarginY + playAreaHeight - 1;

	drawMinigameBackground(x,y,xs,ys);

	gfx_setClip(playAreaX,playAreaY,playAreaWidth,playAreaHeight);

	//Draw Coins
	for (int i = 0;i < bombs;i++)
		gfx_drawImage(195 + bombType[i],playAreaX + ((bombX[i] * playAreaWidth) >> 16),playAreaY + ((bombY[i] * playAreaHeight) >> 16),3,0);

	//Draw Basket
	gfx_setColor(0xff0000);
	gfx_setClip(playAreaX + xPos - halfCursorWidth,playAreaY,cursorWidth,playAreaHeight);
	// Basket tiles are 23 pixels apart. The clip set above trims the last tile to the cursor
	// width.
	for (int i = xPos - halfCursorWidth;i < xPos + halfCursorWidth;i += 23)
		gfx_drawImage(230,playAreaX + i,playAreaY + playAreaHeight - 11,20,0);

	gfx_setClip(playAreaX,playAreaY,playAreaWidth,playAreaHeight);

	drawParticles(playAreaX,playAreaY,1);

	gfx_setClip(0,0,dynamic_X_RES,dynamic_Y_RES);
}
public static void slotMachinePaint()
{
	int playAreaWidth = 132,
		playAreaHeight = 136,
		frameWidth = 286,
		playAreaY = yMarginScrolling - 7 + 60 + (playAreaHeight >> 1) + 1;
		
	int elementWidth = 66 + 22,
		restX = (dynamic_X_RES >> 1) - ((elementWidth * 3) >> 1),
		dif = minigameData[22] - questProgression[59 - gamemode - 3] * minigameData[23];
	if (dif < minigameData[24])
		dif = minigameData[24];

	// The reel offset runs linearly from -132/2 to +132/2 as the timer goes from 0 to dif. For
	// example, dif = 400 gives -66 at timer 0, 0 at 200 and 66 at 400. dif must be at least 2, or
	// the next line divides by zero.
	int	j = (((timer - dif) + (dif >> 1)) * playAreaWidth) >> 1;

	int newY = j / (dif >> 1);

	gfx_setColor(0xffffff);
	gfx_fillRect((dynamic_X_RES >> 1) - (frameWidth >> 1) + 5,playAreaY - (playAreaHeight >> 1) + 5,frameWidth - 10,playAreaHeight - 10);

	gfx_drawImage(194,dynamic_X_RES >> 1,playAreaY,3,0);

	int machineWidth = 3 * (elementWidth + 1),
		machineHeight = elementWidth,
		machineX = (dynamic_X_RES >> 1) - (machineWidth >> 1),
		machineY = playAreaY - (machineHeight >> 1);
	
	gfx_setColor(0x444444);
	gfx_setClip(machineX,machineY + 2,machineWidth,machineHeight - 3);
	for (int i = 0;i < 3;i++)
		gfx_drawImage(217 + element[i],restX + (i * elementWidth) + (elementWidth / 4) + 1,(bombCatchingCursor > i ? 0 : newY) + playAreaY,6,0);
					
	gfx_setClip(0,0,dynamic_X_RES,dynamic_Y_RES);

	drawParticles(0,0,1);
}
public static void memoryPaint()
{
	int	arrowMargin = 33 + 2,
		bombSpriteMargin = 14 + 33 - 2,
		playAreaHeight = (bombSpriteMargin << 1) + 88,
		playAreaY = yMarginScrolling - 7 + 50;

	int	yPos = playAreaY + (playAreaHeight >> 1) + 1;

	if (timer > 0)
	{
		// elementTime must be nonzero. t is the element being shown during the replay, and it is
		// shown only while it is within 0..elements-1.
		int t = timer / elementTime;
		if (!memoryGameWaitingForInput)
		{
			if (t >= 0 && t < elements)
				gfx_drawImage(217 + element[t],dynamic_X_RES >> 1,yPos,3,0);
		}
		else
		{
			if (spriteChosen != -1 && timer < 800)
				gfx_drawImage(spriteChosen,dynamic_X_RES >> 1,yPos,3,0);
		}
	}

	gfx_drawImage(10,dynamic_X_RES >> 1,	yPos + arrowMargin,				17,0);
	gfx_drawImage(219,dynamic_X_RES >> 1,yPos + bombSpriteMargin,		17,0);
	gfx_drawImage(9,dynamic_X_RES >> 1,	yPos - arrowMargin,				33,0);
	gfx_drawImage(217,dynamic_X_RES >> 1,yPos - bombSpriteMargin,		33,0);


	gfx_drawImage(10,(dynamic_X_RES >> 1) - arrowMargin,yPos,				10,1);
	gfx_drawImage(220,(dynamic_X_RES >> 1) - bombSpriteMargin,yPos,			10,0);
	gfx_drawImage(9,(dynamic_X_RES >> 1) + arrowMargin,yPos,				6,1);
	gfx_drawImage(218,(dynamic_X_RES >> 1) + bombSpriteMargin,yPos,		6,0);

	drawParticles(0,0,1);
}

public static void memoryLogic()
{
	if (!showTextbox)
	{
		timer += myTimedelta;
		if (minigameState == 2)
		  minigameGameoverLogic();
		else
		{
			// The input phase starts 400 after the last element. The flag makes the prompt textbox
			// open only once.
			if (timer >= (elementTime * elements) + 400)
			{
				if (!memoryGameWaitingForInput)
				{
					memoryGameWaitingForInput = true;
					createTextbox(p_allTexts[213],0,false);
				}
			}
		}
	}
}

public static void minigameGameoverLogic()
{
	// Stage 0 shows the result, stage 1 waits for the textbox to close and then saves and leaves,
	// and stage 2 does nothing more.
	if (timer >= 1000)
	{
		if (gameOverReady == 0)
		{
			if (coinsWon > 0)
			{
				if (coinsWon >= 3)
					clpPlaySound(24,-1);
				else
					clpPlaySound(25,-1);

				// Each coin is shown as 10.
				createTextbox(txt_stringParam(p_allTexts[212],"" + ((coinsWon) * 10),1),0,true);
			}
			else
			{
				clpPlaySound(23,-1);
				createTextbox(p_allTexts[93],0,false);
			}

		  gameOverReady = 1;
		}
		else if ((gameOverReady == 1) && (showTextbox == false))
		{
			saveGame();
  
			calculateStartPos = false;

					
			timer = 0;

			startMode(-3);

			  
			gameOverReady = 2;
		}
	}
}

public static void bombCatchingLogic()
{
	if (!showTextbox)
	{
		timer += myTimedelta;

		int playAreaWidth = 192,
			playAreaHeight = dynamic_Y_RES - (yMarginScrolling - 7) - 40 - 5 - 80 - 1,
			playAreaX = (dynamic_X_RES >> 1) - (playAreaWidth >> 1),
			playAreaY = yMarginScrolling - 7 + 60 + 1;

		if (minigameState == 2)
		  minigameGameoverLogic();
		else
		{
			int cursorWidth = minigameData[13],
				halfCursorWidth = cursorWidth >> 1,
				bombSpriteWidth = cursorWidth / 3,
				halfBombSpriteWidth = bombSpriteWidth >> 1,
				dif = minigameData[17] - questProgression[59 - gamemode - 3] * minigameData[18];
			if (dif < minigameData[19])
				dif = minigameData[19];

			// At most 10 bombs fall at once. The timer restarts only on a spawn, so dif is the
			// spawn interval.
			if ((timer >= dif) && (bombs < 10))
			{
				if (bombsLeftToSpawn > 0)
				{
					// Positions are fractions of the play area, where 65536 is the full width. The
					// spawn x stays within [half cursor, 65536 - half cursor), so the cursor can
					// always reach it.
					bombX[bombs] = halfCursorWidth + (rand() % ((65536) - (cursorWidth)));
					// A start of -4096 is 1/16 of the height above the top edge.
					bombY[bombs] = -4096;
					bombType[bombs] = (byte)(rand() % 6);

					bombs++;
					bombsLeftToSpawn--;

					timer = 0;
				}
			}

			int vX = minigameData[14] + questProgression[59 - gamemode - 3] * minigameData[15];
			if (vX > minigameData[16])
				vX = minigameData[16];

			int fT = 130,
				sA = 18;

			for (int i = 0;i < bombs;i++)
			{   
				bombY[i] += vX * myTimedelta;

				// A bomb counts as caught once its top passes a line above the bottom edge, which
				// scales with the sprite width and the play area height, and only while the cursor
				// lies within half a cursor width of the bomb's x.
				if (bombY[i] >= 65536 - (((((bombSpriteWidth * 3) >> 1) * fT) / playAreaHeight) * 23 / sA) && (bombCatchingCursor >= bombX[i] - halfCursorWidth && bombCatchingCursor <= bombX[i] + halfCursorWidth))
				{
					//ADD PARTICLE
					addParticle((byte)1,(((((bombX[i] * playAreaWidth) >> 16) - 10) << 12) / 24),
										(((((bombY[i] * playAreaHeight) >> 16) - 10) << 12) / 24),
										0,
										0,
										0,
										0);		
					clpPlaySound(13,-1);

					bombsLeft--;

					for (int j = 0;j < bombs;j++)
					{
						bombX[j] = bombX[j + 1];
						bombY[j] = bombY[j + 1];
						bombType[j] = bombType[j + 1];
					}

					bombs--;

					if (bombsLeft <= 0)
					{					
						oldStars = questStars;
						oldCoins = questProgression[48];

						doLevelCompleteAnimation = true;
						minigameState = 2;

						levelCompleted = true;

						
						
						addMinigameCoins();

						timer = 0;

					}
				}
				else if (bombY[i] >= 65536 + (((((halfBombSpriteWidth) * fT) / playAreaHeight) * 23) / sA))
				{
				   minigameState = 2;
               
					levelFailed();

					doLevelCompleteAnimation = false;

					timer = 0;
				}
			}

			boolean	pointerLeft = false,
					pointerRight = false;

			// There is a 5 pixel dead zone around the cursor, so a pointer resting on it causes no
			// movement.
			if (mrg_isKey(350))
			{
				if (p_pointer_x > (playAreaX + ((bombCatchingCursor * playAreaWidth) >> 16)) + 5)
					pointerRight = true;
				else if (p_pointer_x < (playAreaX + ((bombCatchingCursor * playAreaWidth) >> 16)) - 5)
					pointerLeft = true;
			}
			
			if (p_acceleration_x > 0)
				pointerRight = true;
			if (p_acceleration_x < 0)
				pointerLeft = true;

			// Left wins if both directions are set. The cursor is clamped to [half, 65536 - half],
			// which keeps the basket inside the area.
			if (mrg_isKey(131076) || pointerLeft)
			{
				bombCatchingCursor -= getBombCatchingCursorSpeed() * myTimedelta;
				if (bombCatchingCursor < halfCursorWidth)
					bombCatchingCursor = halfCursorWidth;
			}
			else if (mrg_isKey(131078) || pointerRight)
			{
				bombCatchingCursor += getBombCatchingCursorSpeed() * myTimedelta;
				if (bombCatchingCursor > 65536 - halfCursorWidth)
					bombCatchingCursor = 65536 - halfCursorWidth;
			}
		}
	}
}
public static void slotMachineLogic()
{
	if (!showTextbox)
	{		
		timer += myTimedelta;
		if (minigameState == 2)
		  minigameGameoverLogic();
		else
		{
			int dif = minigameData[22] - questProgression[59 - gamemode - 3] * minigameData[23];
			if (dif < minigameData[24])
				dif = minigameData[24];

			if (timer >= dif)
			{
				//NEW ELEMENT
				for (int i = bombCatchingCursor;i < 3;i++)
				{
					element[i]++;
					if (element[i] > elements - 1)
						element[i] = 0;
				}

				timer = 0;
			}
		}
	}
}

public static int getQuestPlaceSprite(int place)
{
	int	returnVal = -1;
 
	switch(questData[place * 5])
	{
	  // FUN GAMES
	  case 0: returnVal = 169; break;
	  case 1: returnVal = 170; break;
	  case 2: returnVal = 171; break;
  
	  // OTHER GAMES
	  case 5: returnVal = 172; break;
	  case 6: returnVal = 173; break;
	  case 7: returnVal = 174; break;
	  case 8: returnVal = 175; break;
	}

	return returnVal;
}

public static int getQuestPlaceGameMode(int place)
{
	int	returnVal = -1;

	switch(questData[place * 5])
	{
	  // FUN GAMES
	  case 0: returnVal = 0; break;
	  case 1: returnVal = 1; break;
	  case 2: returnVal = 2; break;
  
	  // OTHER GAMES
	  case 5: returnVal = 5; break;
	  case 7: returnVal = -2; break;
	  case 8: returnVal = -3; break;
	}

	return returnVal;
}


public static int getQuestPlaceText(int place)
{
	int	returnVal = -1;

	switch(questData[place * 5])
	{
	  // FUN GAMES
	  case 0: returnVal = 38; break;
	  case 1: returnVal = 39; break;
	  case 2: returnVal = 40; break;
  
	  // OTHER GAMES
	  case 5: returnVal = 43; break;
	  case 6: returnVal = 68; break;
	  case 7: returnVal = 69; break;
	  case 8: returnVal = 70; break;
	}

	return returnVal;
}
public static int getQuestPlaceColor(int mode)
{
	int returnVal = 0xFFFFFF;

	  switch (mode)
	  {
		// FUN GAMES
		case 0: returnVal = 0x85e7ff; break;
		case 1: returnVal = 0xeeee33; break;
		case 2: returnVal = 0xff4444; break;
  
		// OTHER GAMES
		case 5: returnVal = 0x44ff44; break;
		case 6: returnVal = 0x777777; break;
		case 7:	break;
		case 8: break;
		default: returnVal = -1; break;
	  }

	return returnVal;
}

public static void calculateQuestStuff(boolean calculatePos)
{
	// Calculate Quest Max Place
	byte i,
		 j = 47;
	boolean breakIn = false;

	// A place whose mode is -1 is a gate. questPlaceMax becomes the first locked gate after the
	// highest opened gate, or the lowest gate (or 47) if none is open. A byte counter can reach
	// -1, so the loop ends.
	for(i = 47;i >= 0;i--)
	{
	  if (getQuestPlaceGameMode(i) == -1)
	  {
		if (questProgression[i] > 0)
		{
		  questPlaceMax = j;
		  breakIn = true;
		  break;
		}
		else
		{
		  j = i;
		}
	  }
	}
	if (!breakIn)
	  questPlaceMax = j;
  
	if (calculatePos)
	{
	  // Calculate Quest Place
	  breakIn = false;
	  for(i = questPlaceMax;i >= 0;i--)
	  {
		// The current place is the one after the last place with progression 1, capped at the max.
		// If it lands on mode -2 or -3, it steps over that place once.
		if (questProgression[i] == 1)
		{
		  questPlace = (byte)(i + 1);
		  if (questPlace > questPlaceMax)
			questPlace = questPlaceMax;
		  breakIn = true;
		  if ((getQuestPlaceGameMode(questPlace) == -2) || (getQuestPlaceGameMode(questPlace) == -3))
			questPlace++;

		  if ((questPlace == 47) && (!lastLevelUnlocked))
					  questPlace--;
   
		  break;
		}
	  }
	  if (!breakIn)
		questPlace = 0;
	}
  
	// Calculate Number Of Stars
	questStars = 0;
	for(i = 0;i < 48;i++)
	{
	  // Stars add up for finished games and subtract the cost of every opened gate. Each place has
	  // 5 ints in questData: type first, stars second.
	  if ((getQuestPlaceGameMode(i) > -1) && (questProgression[i] > 0))
		questStars += questData[i * 5 + 1];
  
	  if ((getQuestPlaceGameMode(i) == -1) && (questProgression[i] > 0))
		questStars -= questData[i * 5 + 1];
	}
  
  
	// Count the gates before the current place
	j = 0;
	for(i = 0;i <= questPlace - 1;i++)
	  if (getQuestPlaceGameMode(i) == -1)
		j++;
	questScreen = j;
  
	// Count the gates before the furthest place
	j = 0;
	for(i = 0;i <= questPlaceMax - 1;i++)
	  if (getQuestPlaceGameMode(i) == -1)
		j++;
	questScreenMax = j;

	// Without the last level unlocked, the final gate stays unreachable.
	if ((questScreenMax == 3) && (!lastLevelUnlocked))
	  questPlaceMax--;
   
   
	showEnoughStarsScreen();
  
	switch(questScreen)
	{
	  case 0:	clpPlaySound(15,200); break;
	  case 1:	clpPlaySound(16,200); break;
	  case 2:	clpPlaySound(17,200); break;
	  case 3:	clpPlaySound(18,200); break;
	}
}
public static int	questData[],
		  	mapWorldHeight,mapWorldHeightOnScreen;
public static int mapStartY; 
public static void doMapLayout()
{
  mapWorldHeightOnScreen = mapWorldHeight;
  // The visible map height leaves 140 pixels for the top and bottom bars. The map is centered, but
  // never starts above y = 90.
  if (mapWorldHeightOnScreen > dynamic_Y_RES - 90 - 40 - 10)
    mapWorldHeightOnScreen = dynamic_Y_RES - 90 - 40 - 10;
  
  mapStartY = (dynamic_Y_RES >> 1) - (mapWorldHeight >> 1);
  if (mapStartY < 90)
    mapStartY = 90;
}


public static byte	lastPieceX,
			lastPieceY,
			lastPieceType;


public static void restoreLastPiece()
{
  // A lastPieceX of -1 means there is nothing to restore.
  if (lastPieceX != -1)
  {
    // Type -1 means the cell was empty, so the block added by setNewPiece is dropped. This relies
    // on it still being the last block.
    if (lastPieceType == -1)
    {
      // No Bubble on last spot
      stationaryBlocks[lastPieceX + (lastPieceY << 3)] = -1;
      blocksOnScreen--;
    }
    else
    {
      byte idx = stationaryBlocks[lastPieceX + (lastPieceY << 3)];
      blockType[idx] = lastPieceType;
    }
  }
}
public static void setNewPiece()
{
  // The grid is 8 columns wide, and a cell's index is x + y * 8. -1 marks an empty cell.
  if (stationaryBlocks[cursorX + (cursorY << 3)] > -1)
  {
    // Bubble On New Spot
    byte idx = stationaryBlocks[cursorX + (cursorY << 3)];

    lastPieceX = cursorX;
    lastPieceY = cursorY;
    lastPieceType = blockType[idx];

    // Piece types from 6 upward are shop items.
    blockType[idx] = (byte)(6 + shopItem);
  }
  else
  {
    // Other piece
    blockType[blocksOnScreen] = (byte)(6 + shopItem);
    blockAttributes[blocksOnScreen] = (byte)(0);
    blockX[blocksOnScreen] = cursorX << 12;
    blockY[blocksOnScreen] = cursorY << 12;
  
    stationaryBlocks[cursorX + (cursorY << 3)] = blocksOnScreen;
  
    blocksOnScreen++;
	  
    lastPieceX = cursorX;
    lastPieceY = cursorY;
    lastPieceType = -1;
  }
}
public static boolean calculatePointerPosition()
{
  boolean feedPressed = false;
  byte	oldCursorX = cursorX,
		oldCursorY = cursorY;
  int	playAreaX = (dynamic_X_RES - 193) >> 1,
		playAreaY = getPlayAreaY();

  // Cells are 24 pixels square, laid out as 8 columns by 10 rows.
  cursorX = (byte)((p_pointer_x - playAreaX) / 24);
  cursorY = (byte)((p_pointer_y - playAreaY) / 24);

  if (cursorX > 7)
    cursorX = 7;
  if (cursorX < 0)
    cursorX = 0;

  // Below the grid: keep the old cursor and report the press
  if (cursorY > 9)
  {
    feedPressed = true;
    cursorX = oldCursorX;
    cursorY = oldCursorY;
  }
  if (cursorY < 0)
    cursorY = 0;

  return feedPressed;
}

public static byte	cursorX,cursorY;
public static byte	questPlace,questStars,questScreen,questPlaceMax,questScreenMax;


public static int gamemode;

public static boolean lastLevelUnlocked;


public static byte blocksOnScreen;

public static int myTimedelta;

public static int	p_acceleration_x,
			p_pointer_x,
			p_pointer_y;
public static boolean calculateStartPos;

public static byte	blockType[],blockAttributes[];
public static int	blockX[],blockY[];
public static byte	stationaryBlocks[];

public static byte[]	questProgression;
}
