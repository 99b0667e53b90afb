package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

public class MrGame extends Activity implements Runnable, View.OnTouchListener {
	public static boolean p_inGame;
	public static boolean p_gameDisplay;
	public static byte[] particleLayers;
	public static int timedelta;

	public static int dynamic_X_RES;
	public static int dynamic_Y_RES;

	public static int flashTime0;
	public static int flashTime1;

	public static int[] shopData;
	public static int gamemode;

	public static String sideScrollingString;

	public static int imageWidthInSideScrollingWindow;
	public static int imageHeightInSideScrollingWindow;
	public static int marginBetweenTextboxAndImages;

	public static int yMarginScrolling;

	public static byte coinsInPlace;
	public static byte starsInPlace;
	public static byte oldCoins;
	public static byte oldStars;
	public static int coinsWon;
	public static int moneyInGame;
	public static byte shopItem;

	public static byte questScreen;
	public static byte questPlaceMax;
	public static int[] questData;
	public static byte questStars;

	public static boolean doLevelCompleteAnimation;
	public static boolean doGateOpenedAnimation;
	public static byte questScreenMax;
	public static byte[] gateInfoShown;

	public static int coinX;
	public static int coinY;
	public static int starX;
	public static int starY;

	public static byte[] questProgression;
	public static int questProgressionArraySize;
	public static int questProgressionArraySizeFinal;
	public static int questProgressionArraySizeFinal2;

	public static int[] minigameData;

	public static int hits;
	public static int trophySprite;
	public static int trophyText;
	public static int questScore;
	public static int puzzleBestSolution;
	public static boolean closeCall;
	public static boolean singleHanded;

	public static int sideScrollingX;
	public static int[] sideScrollingSprites;
	
	public static int particlesAlive;
	public static byte[] particleType;
	public static int[] particleFPX;
	public static int[] particleFPY;
	public static int[] particleSpeedFPX;
	public static int[] particleSpeedFPY;
	public static int[] particleTime;
	public static int[] particleExtra;
	public static int[] particleLifeTimes;
	public static int[] particleStartImages;
	public static byte[] particleLengths;
	public static short[] sinTable;
	
	public static String[] p_allTexts;
	
	public static int accuracy;
	
	static {
		p_allTexts = new String[214];
	}

	public static void drawCoinsAndStars() {
		int coins = questProgression[48];
		int stars = questStars;
		boolean minigameInProgress = (gamemode == -4 || gamemode == -5 || gamemode == -6);
		if (minigameInProgress) {
			coins = moneyInGame;
		}
		// During the reward animation the totals are rebuilt from the pre-level values plus what
		// is still in flight.
		if (doLevelCompleteAnimation && !minigameInProgress) {
			coins = oldCoins + coinsInPlace;
			stars = oldStars + starsInPlace;
		}
		if (doGateOpenedAnimation) {
			stars = oldStars + starsInPlace;
		}
		
		// Coins are stored in tens, so a stored 7 is drawn as 70.
		coins *= 10;
		
		int btex_y = 0 + 4;
		boolean shouldFlashCoins = ((flashTime1 > 0) && (!doGateOpenedAnimation));

		coinX = (drawNumber(coins, dynamic_X_RES - 4, btex_y, 24, shouldFlashCoins, false) - 2);
		coinY = (btex_y + 7);

		gfx_drawImage(2, coinX, coinY, 10, 0);

		btex_y = 0 + 4;
		int imgox = 2 + 20;

		boolean shouldFlashStars = ((flashTime0 > 0) && (!doGateOpenedAnimation));

		drawNumber(stars, imgox, btex_y, 20, shouldFlashStars, false);
		starX = 2;
		starY = (btex_y + 7);

		gfx_drawImage(1, starX, starY, 6, 0);
		
		int numberOfPowerupsInShop = 0;
		int pos = 13;
		int margin = 21;
		int centerX = dynamic_X_RES >> 1;
		// Centres the row of shopData[0] slots. With width 240 and 4 slots, x = 120 - 2*21 = 78
		// and rightX1 = 78 + 63 + 5 = 146.
		int x = centerX - (shopData[0] >> 1) * margin;
		int topLine1Y = pos - 17;
		int topLine2Y = topLine1Y + 1;
		int bottomLine1Y = pos + 17;
		int bottomLine2Y = bottomLine1Y - 1;
		int leftX1 = x - 5;
		int rightX1 = x + (shopData[0] - 1) * margin + 5;
		int leftRightOffset = 0;
		if (gamemode != -1) {
			leftRightOffset = 2;
		}
		int shopX;
		for (shopX = leftX1; shopX < rightX1; shopX += 10) {
			gfx_drawImage(83 + leftRightOffset, shopX, topLine2Y, 6, 0);
			gfx_drawImage(83 + leftRightOffset, shopX, bottomLine2Y, 6, 0);
		}
		for (shopX = 0; shopX < dynamic_X_RES; shopX += 10) {
			gfx_drawImage(83 + leftRightOffset, shopX, bottomLine1Y + 3, 6, 0);
		}
		gfx_drawImage(82 + leftRightOffset, leftX1, pos, 10, 0);
		gfx_drawImage(82 + leftRightOffset, rightX1, pos, 6, 4);
		
		for (byte i = 0; i < shopData[0]; i++) {
			if (gamemode == -1) {
				gfx_drawImage(92, x + numberOfPowerupsInShop * margin, pos, 3, 0);
			} else {
				gfx_drawImage(91, x + numberOfPowerupsInShop * margin, pos, 3, 0);
			}
			numberOfPowerupsInShop++;
		}
		
		numberOfPowerupsInShop = 0;
		// questProgression[49..59] holds counts of the 11 powerup types. Each owned unit fills the
		// next slot from the left.
		for (byte i = 0; i < 11; i++) {
			for (byte j = 0; j < questProgression[49 + i]; j++) {
				gfx_drawImage(195 + i, x + numberOfPowerupsInShop * margin, pos, 3, 0);
				numberOfPowerupsInShop++;
			}
		}
	}

	public static void drawSideScrollingWindow(boolean inMenu) {
		int i = 0;
		int add = 0;
		if (sideScrollingX < 0) {
			// Each frame steps the offset toward zero by an amount proportional to its distance,
			// at least 40, and clamps so it never overshoots. With timedelta 50 and offset -100000
			// the step is 40000.
			add = (timedelta * 100 * -sideScrollingX) / 12500;
			if (add < 40)
				add = 40;
			sideScrollingX += add;
			if (sideScrollingX > 0)
				sideScrollingX = 0;
		}
		if (sideScrollingX > 0) {
			add = (timedelta * 100 * sideScrollingX) / 12500;
			if (add < 40)
				add = 40;
			sideScrollingX -= add;
			if (sideScrollingX < 0)
				sideScrollingX = 0;
		}
		// The right shift binds looser than the additions, so the whole sum is halved, not just
		// the last term.
		int y = yMarginScrolling + imageHeightInSideScrollingWindow + marginBetweenTextboxAndImages + yMarginScrolling >> 1;
		int characterMargin = 42;
		int sideScrollingSpriteSpace = imageWidthInSideScrollingWindow * 6 / 5;

		if (sideScrollingSpriteSpace < (dynamic_X_RES - 4) / 4)
			sideScrollingSpriteSpace = (dynamic_X_RES - 4) / 4;
		// 100000 units of sideScrollingX equal one sprite spacing, so ddx is the partial slide in
		// pixels.
		int ddx = (sideScrollingX * sideScrollingSpriteSpace) / 100000;
		int characterPos = (characterMargin >> 1) + 6;
		gfx_setClip(characterPos, 0, dynamic_X_RES - (characterPos << 1), dynamic_Y_RES);
		
		if (sideScrollingSprites[0] > -1) {
			for (i = 0; i < 5; i++) {
				int position = (dynamic_X_RES >> 1) + (i - 2) * sideScrollingSpriteSpace;
				gfx_drawImage(sideScrollingSprites[i], position + ddx, y, 3, 0);
				// In gamemode -3, sprites from 190 are minigames. Those past the screen's
				// minigameData entry get the overlay image 93.
				if ((gamemode == -3) && ((sideScrollingSprites[i] - 190) > (minigameData[questScreenMax] - 1))) {
					position += ddx;
					gfx_drawImage(93, position, y, 3, 0);
				}
			}
		}
		
		gfx_setClip(0, 0, dynamic_X_RES, dynamic_Y_RES);
		if (sideScrollingSprites[0] > -1) {
			gfx_drawImage(10, characterMargin >> 1, y, 10, 1);
			gfx_drawImage(9, dynamic_X_RES - (characterMargin >> 1), y, 6, 1);
		} else {
			gfx_drawImage(10, 1, dynamic_Y_RES >> 1, 6, 1);
			gfx_drawImage(9, dynamic_X_RES - 1, dynamic_Y_RES >> 1, 10, 1);
		}
		
		drawTextbox();
	}

	public static int getIndex(int position, int size) {
		int startItem = 2;
		// Maps a window slot 0..4 to an item, with slot 2 showing shopItem, wrapping once around
		// size. With shopItem 0, size 3 and slot 0, -2 becomes 1.
		int item = shopItem - startItem + position;

		if (size == 1) {
			item = 0;
		} else {
			if (item < 0) {
				item += size;
			}
			if (item > size - 1) {
				item -= size;
			}
		}
		return item;
	}

	public static void makeShopWindow() {
		byte powerup;
		if (shopItem != 11 && shopItem != 12) {
			powerup = questProgression[48 + getPowerup(shopItem) + 1];
		}
		int price = getPowerupPrice(shopItem);
		int text = getPowerupTextFromIndex(getIndex(2, getPowerupsSold()));
		// For items 11 and 12, a save slot above -1 replaces the description with text 204.
		if (((shopItem != 11)
			 || (questProgression[(questProgressionArraySize - 3)] <= -1))
			 && ((shopItem != 12)
				 || (questProgression[(questProgressionArraySize - 2)] <= -1))) {
		} else {
			text = 204;
		}
		sideScrollingString = p_allTexts[text];
		sideScrollingString = new StringBuilder().append(txt_stringParam(sideScrollingString, price * 10 + "", 1)).toString();
		for (int i = 0; i < 5; i++) {
			sideScrollingSprites[i] = getPowerupSpriteFromIndex(getIndex(i, getPowerupsSold()));
		}
		imageWidthInSideScrollingWindow = 47;
		imageHeightInSideScrollingWindow = 44;
		int y = yMarginScrolling + imageHeightInSideScrollingWindow + marginBetweenTextboxAndImages;
		
		createSideScrollingTextbox(sideScrollingString, y, false);
	}

	public static void makeCasinoWindow() {
		// The first parameter is the play count and the second the coin reward in tens.
		int mgtt = questProgression[60 + shopItem];
		int mgwt = minigameData[4 + shopItem];
		sideScrollingString = p_allTexts[208 + shopItem];
		sideScrollingString = new StringBuilder().append(txt_stringParam(sideScrollingString, new String[] { mgtt + "", mgwt * 10 + "" })).toString();
		for (int i = 0; i < 5; i++) {
			sideScrollingSprites[i] = (190 + getIndex(i, 3));
		}
		imageWidthInSideScrollingWindow = 50;
		imageHeightInSideScrollingWindow = 43;
		int y = yMarginScrolling + imageHeightInSideScrollingWindow + marginBetweenTextboxAndImages;
		
		createSideScrollingTextbox(sideScrollingString, y, false);
	}

	public static void makeTrophyWindow() {
		// The last 23 entries before questProgressionArraySizeFinal hold trophy flags. Earned ones
		// use sprite 11+i, others 34+i. The text index reduces to 128 + shopItem.
		int position = questProgressionArraySizeFinal - 23;
		sideScrollingString = p_allTexts[128 + shopItem + position - position];
		for (int i = 0; i < 5; i++) {
			if (questProgression[position + getIndex(i, 23)] > 0) {
				sideScrollingSprites[i] = (11 + getIndex(i, 23));
			} else {
				sideScrollingSprites[i] = (34 + getIndex(i, 23));
			}
		}
		imageWidthInSideScrollingWindow = 60;
		imageHeightInSideScrollingWindow = 63;
		int y = yMarginScrolling + imageHeightInSideScrollingWindow + marginBetweenTextboxAndImages;
		
		createSideScrollingTextbox(sideScrollingString, y, true);
	}

	public static boolean showEnoughStarsScreen() {
		boolean show = false;
		// Shown at most once per screen, when the next place is a gate, its star requirement at
		// questData stride 5 offset 1 is met, and it is not yet opened.
		if ((!doLevelCompleteAnimation)
			&& (getQuestPlaceGameMode(questPlaceMax) == -1)
			&& (questStars >= questData[(questPlaceMax * 5 + 1)])
			&& (questProgression[questPlaceMax] == 0)
			&& (gateInfoShown[questScreenMax] == 0)) {
			gateInfoShown[questScreenMax] = 1;
			createTextbox(p_allTexts[165], 0, true);
			clpPlaySound(20, -1);
			show = true;
		}
		return show;
	}

	public static int getPowerupsSold() {
		int powerupType = questScreenMax + 17;
		// The two +1 -1 cancel, so this is shopData[questScreenMax+17] +
		// shopData[questScreenMax+1] - 1.
		int index = shopData[powerupType + 1 - 1] + shopData[questScreenMax + 1];
		return index - 1;
	}

	public static int getPowerupPrice(int index) {
		int powerupType = questScreenMax + 17;
		int price = 0;
		if (index < shopData[powerupType + 1 - 1]) {
			price = shopData[9];
		} else {
			// Items below the per-screen threshold share price shopData[9]. Later items read
			// shopData[10 + index - threshold]: with threshold 3, index 4 reads shopData[11].
			index = index + 9 - (shopData[powerupType + 1 - 1] - 1);
			price = shopData[index];
		}
		return price;
	}

	public static int getPowerup(int index) {
		int powerupType = questScreenMax + 17;
		int item = index;
		if (index >= shopData[powerupType + 1 - 1]) {
			// Items at or above the threshold skip ahead to slot 6. With threshold 3, index 3
			// becomes 6. The sprite and text lookups below use the same shift.
			item = index - shopData[powerupType + 1 - 1] + 6;
		}
		return item;
	}

	public static void addPowerup(int powerup, int amount) {
		questProgression[(48 + powerup + 1)] += amount;
	}

	public static void saveGame() {
		mrg_saveData("colsave", questProgression);
	}

	public static boolean loadGame() {
		questProgression = mrg_loadData("colsave");
		
		return questProgression != null;
	}

	public static void resetGame() {
		accuracy = 0;
		puzzleBestSolution = -1;
		hits = 0;
		singleHanded = false;
		closeCall = false;
		questScore = 0;
		mrg_setIntOption(22, questScore);
		mrg_saveOptions();
		int i;
		for (i = 0; i < questProgressionArraySizeFinal2; i++) {
			questProgression[i] = 0;
		}
		// Runs after the zeroing, so the last five entries end at -1 even where the ranges
		// overlap.
		for (i = questProgressionArraySize - 5; i < questProgressionArraySize; i++) {
			questProgression[i] = -1;
		}
		for (i = 0; i < 3; i++) {
			gateInfoShown[i] = 0;
		}
		saveGame();
	}

	public static void addLevelCoins() {
		int questPlace = questScreen;
		questProgression[48] += shopData[5 + questPlace];
		// Coins are kept in a byte. The cap of 99 stays inside its range and shows as 990.
		if (questProgression[48] > 99) {
			questProgression[48] = 99;
		}
	}

	public static void addMinigameCoins() {
		questProgression[48] += minigameData[4 - gamemode];
		if (questProgression[48] > 99) {
			questProgression[48] = 99;
		}
		// Gamemodes -4, -5 and -6 map to play counters 60, 61 and 62, the ones makeCasinoWindow
		// reads as 60 + shopItem. The coin reward comes from minigameData[8..10].
		questProgression[59 - gamemode - 3] += 1;
		coinsWon = minigameData[4 - gamemode];
	}

	public static int getPowerupSpriteFromIndex(int index) {
		int powerupType = questScreenMax + 17;
		int image = 217 + index;
		if (index >= shopData[powerupType + 1 - 1]) {
			image = 217 + index - shopData[powerupType + 1 - 1] + 6;
		}
		return image;
	}

	public static int getPowerupTextFromIndex(int index) {
		int powerupType = questScreenMax + 17;
		int text = 191 + index;
		if (index >= shopData[powerupType + 1 - 1]) {
			text = 191 + index - shopData[powerupType + 1 - 1] + 6;
		}
		return text;
	}

	public static int getNumberOfPowerups() {
		int numberOfPowerups = 0;
		for (int i = 0; i < 11; i++) {
			numberOfPowerups += questProgression[49 + i];
		}
		return numberOfPowerups;
	}

	public static void reduceCoins(int amount) {
		questProgression[48] -= amount;
	}

	public static void drawMinigameBackground(int x, int y, int width, int height) {
		drawBox(-3, 80, 81, x, y, width, height);
	}

	public static void drawBox(int background, int horizontalBitmapIndex, int cornerBitmapIndex, int x, int y, int width, int height) {
		int hw = gfx_getImageWidth(horizontalBitmapIndex);
		int hh = gfx_getImageHeight(horizontalBitmapIndex);
		int cw = gfx_getImageWidth(cornerBitmapIndex);
		int ch = gfx_getImageHeight(cornerBitmapIndex);
		
		int ox;
		int sy;
		
		// At 0 or above, the background image is tiled inside the border inset. -3 gives a solid
		// fill, -2 leaves it empty, and other negatives draw a gradient.
		if (background > -1) {
			int w = gfx_getImageWidth(background);
			int _h = gfx_getImageHeight(background);
			gfx_setClip(x + hh, y + hh, width - (hh << 1), height - (hh << 1));
			for (ox = x; ox < x + width; ox += w) {
				for (sy = y; sy < y + height; sy += _h) {
					gfx_drawImage(background, ox, sy, 20, 0);
				}
			}
		} else if (background == -3) {
			gfx_setColor(16764221);
			gfx_fillRect(x + hh, y + hh, width - (hh << 1), height - (hh << 1));
		} else if (background != -2) {
			horizGradient(x + hh, y + hh, width - (hh << 1), height - (hh << 1), 3850237, 33002, 64);
		}
		gfx_setClip(0, 0, dynamic_X_RES, dynamic_Y_RES);
		
		gfx_drawImage(cornerBitmapIndex, x, y, 20, 0);
		
		// Edges are clipped between the corners so the repeated tiles stop short of them. The
		// vertical edges step by the image width because they are drawn rotated.
		gfx_setClip(x + cw, 0, width - (cw << 1), dynamic_Y_RES);
		for (ox = x; ox < x + width; ox += hw) {
			gfx_drawImage(horizontalBitmapIndex, ox, y, 20, 0);
			gfx_drawImage(horizontalBitmapIndex, ox, y + height, 36, 2);
		}
		
		gfx_setClip(0, y + ch, dynamic_X_RES, height - (ch << 1));
		for (sy = y; sy < y + height; sy += hw) {
			gfx_drawImage(horizontalBitmapIndex, x + width, sy, 24, 1);
			gfx_drawImage(horizontalBitmapIndex, x, sy, 20, 3);
		}
		
		gfx_setClip(0, 0, dynamic_X_RES, dynamic_Y_RES);
		gfx_drawImage(cornerBitmapIndex, x + width, y, 24, 1);
		gfx_drawImage(cornerBitmapIndex, x + width - width, y + height, 36, 3);
		gfx_drawImage(cornerBitmapIndex, x + width - width + width, y + height, 40, 2);
	}

	public static String reformatToMinutesAndSeconds(int time) {
		// Milliseconds become mm:ss, e.g. 125000 gives "02:05". Values of 100 minutes or more
		// print three minute digits.
		int timeInSeconds = time / 1000;
		int minutes = timeInSeconds / 60;
		int seconds = timeInSeconds % 60;

		String minutes2 = "" + minutes;
		if (minutes <= 9) {
			minutes2 = "0" + minutes;
		}
		String seconds2 = "" + seconds;
		if (seconds <= 9) {
			seconds2 = "0" + seconds;
		}
		String reformatted = minutes2 + ":" + seconds2;

		return reformatted;
	}

	public static void game_resolutionChanged() {
		// The in-game menu is requested only while a game is running and displayed.
		if ((!p_inGame)
			|| ((!p_gameDisplay)
				&& (p_inGame))) {
		} else {
			mrg_requestIngameMenu();
		}
	}

	public static void cacheParticles() {

		particleType = new byte[600];
		particleFPX = new int[600];
		particleFPY = new int[600];
		particleSpeedFPX = new int[600];
		particleSpeedFPY = new int[600];
		particleTime = new int[600];
		particleExtra = new int[600];

		particleLifeTimes = p_getFile_int(0, 2374, 64, null);
		particleStartImages = p_getFile_int(0, 2438, 64, null);

		particleLengths = p_getFile_byte(0, 2502, 16, null);

		particleLayers = p_getFile_byte(0, 2518, 16, null);
	}

	public static void setTrophyExplosion() {
		int width = gfx_stringWidth(1024, p_allTexts[trophyText]);
		int height = gfx_getImageHeight(trophySprite) + 3 + 40;
		
		int xpos = 96;
		int ypos = 120;
		xpos -= width >> 1;
		ypos -= height >> 1;
		makeParticleExplosion((byte)9, 30, xpos, ypos, width, height);
	}

	public static void makeParticleExplosion(byte type,
									  int amount, int xpos, int ypos, int width, int height) {
		for (int i = 0; i < amount; i++) {
			int startpx = xpos + rand() % width;
			int startpy = ypos + rand() % height;
			int startsx = rand() % 800;
			if ((rand() & 0x1) == 1) {
				startsx = -startsx;
			}
			int startsy = rand() % 800;
			if ((rand() & 0x1) == 1) {
				startsy = -startsy;
			}
			// The lifetime always comes from entry 9 of particleLifeTimes, whatever the type.
			// Width, height and that quarter must be above zero for the modulo.
			int ltime = rand() % (particleLifeTimes[9] >> 2);
			int srandom = rand() % 3 + 1;
			// Pixel positions become fixed point here and are shifted left by 6 more in
			// addParticle. 96 px gives 96*4096/24 = 16384, stored as 1048576.
			addParticle(type, (startpx << 12) / 24,
						(startpy << 12) / 24, startsx, startsy, ltime, srandom);
		}
	}

	public static void makeParticleFireworks(byte type,
									  int amount, int xpos, int ypos) {
		for (int i = 0; i < amount; i++) {
			int angle = rand() % 512;
			int vel = 162 + rand() % 2600;
			int startsx = (sinTable[angle] * vel) >> 14;
			// sinTable spans a full turn in 512 steps, so adding 128 is a quarter turn (cosine).
			// The mask wraps the index and the shift removes the 2^14 scale.
			int startsy = (sinTable[(angle + 128) & 0x1FF] * vel) >> 14;
			int ltime = rand() % (particleLifeTimes[15] >> 1);
			addParticle(type, (xpos << 12) / 24,
						(ypos << 12) / 24, startsx, startsy, ltime, 0);
		}
	}

	public static void resetParticles() {
		// Only the type is cleared. The other arrays are overwritten when a slot is reused.
		for (int i = 0; i < 600; i++) {
			particleType[i] = 0;
		}
		particlesAlive = 0;
	}

	public static void addParticle(byte type, int posx, int posy,
							int speedx, int speedy, int time, int extra) {
		// When all 600 slots are used, new particles are dropped. Live particles stay packed at
		// 0..particlesAlive-1.
		if (particlesAlive < 600) {
			particleType[particlesAlive] = type;
			particleFPX[particlesAlive] = (posx << 6);
			particleFPY[particlesAlive] = (posy << 6);
			particleSpeedFPX[particlesAlive] = speedx;
			particleSpeedFPY[particlesAlive] = speedy;
			particleTime[particlesAlive] = time;
			particleExtra[particlesAlive] = extra;
			particlesAlive++;
		}
	}
}
