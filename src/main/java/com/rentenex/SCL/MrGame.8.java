package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

public class MrGame extends Activity implements Runnable, View.OnTouchListener {
   
   public static int p_tbBorderY;
   
   /* texts */
   public static String[] p_allTexts = new String[214];
   public static short[] p_indexTable2;
   
   /* textbox */
   public static int p_tbTextX, p_tbTextY;
   public static int p_tbFont;
   
   /* textbox scrolling */
   public static int p_tbCurrentLine;
   public static int p_tb_lineCount;
   
   /* layout */
   public static int dynamic_X_RES;
   public static int dynamic_Y_RES;
   
   /* em */
   public static int[] p_em_menuStack = new int[5];
   public static int p_em_stackPos;
   public static int p_em_currentMenuTopic;
   public static boolean p_em_confirming, p_em_gotoGame;
   
   /* game */
   public static MrGame p_mrgame;
   public static boolean exitGame;
   
   public static int imageHeightInSideScrollingWindow;
   public static int yMarginScrolling;
   public static int sideScrollingX;
   
   public static int p_pointer_x, p_pointer_y;
   public static int p_acceleration_x;
   public static int timedelta, myTimedelta;

   /* modes */
   public static int gamemode;
   public static boolean questmode;
   public static byte gameLevel;
   public static byte[] questProgression;
   public static int questProgressionArraySize;

   /* menus */
   public static boolean p_game_menuInited;
   public static boolean paintTopic;
   
   /* intro */
   public static int introImage;
   public static int introTimer;
   
   public static void emi_introPaint() {
      // Copied once so the whole frame advances with the same delta.
      myTimedelta = timedelta;
      int logoYpos = dynamic_Y_RES >> 1;     
      int imgHeight = gfx_getImageHeight(introImage) / 2;
      
      /* slide the logo towards the top after a while */
      if (introTimer > 3888)
      {         
         // The slide runs from 3888 ms to 5936 ms; (introTimer - 3888) / 8 turns those 2048 ms
         // into a slerp step of 0 to 256, and after 5936 the position is pinned to the end value.
         logoYpos = slerp(dynamic_Y_RES >> 1, dynamic_Y_RES / 32 + imgHeight, (introTimer - 3888) / 8);
         if (introTimer > 5936) {
            logoYpos = dynamic_Y_RES / 32 + imgHeight;
         }
      }
      logoYpos-=imgHeight;
      
      int scroll_height = 866;
      // 866 grows by half to 1299, and the scroll counts down from it to 0 over the first 4400 ms.
      scroll_height += scroll_height / 2;
      int scroll = (introTimer * scroll_height / 4400);
      scroll = scroll_height - scroll;
      if (scroll < 0) {
         scroll = 0;
      }
      // Squaring eases the background in: at 0 ms it gives 1687401, which on a 480-pixel-high
      // screen shifts it by 1687401 / 960 = 1757 pixels. It slows as it nears 0.
      scroll = scroll * scroll;
   
      paintMenuBackground(scroll/(dynamic_Y_RES * 2));
      
      // fireworks % 3 picks a column: 0 sits a quarter-width right of centre, 1 at centre, 2 a
      // quarter-width left. fireworks % 5 does the same for rows, in sixteenths of the height.
      int x = (dynamic_X_RES >> 1) + ((1 - (fireworks % 3)) * (((dynamic_X_RES)>>1) / 2));
      int y = (dynamic_Y_RES >> 1) - ((3 - (fireworks % 5)) * (((dynamic_Y_RES)>>1) / (8)));
      fireworksTimer += myTimedelta;
      // At most five bursts, one every 900 ms. The counter is not reset here, so a later call of
      // the intro fires none.
      if (fireworksTimer >= 900 && fireworks < 5) {
         makeParticleFireworks((byte) 15, 180, x, y);
         fireworksTimer = 0;
         fireworks += 1;
      }
      
      updateParticles();
      drawParticles(0, 0, 1);
      gfx_drawImage(introImage, dynamic_X_RES >> 1, logoYpos, 17, 0);
      
      introTimer += myTimedelta;
      if (introTimer > 2200)
         introImage = 0;
      // This fires on every frame once the timer passes 6448, not once.
      if (introTimer > 6448)
         p_mrgame.keyPressed(p_indexTable2[18] - 50);
      
   }
   
   public static byte fireworks;
   public static int fireworksTimer;
   
   public static void paintMenuBackground(int ypos) {
      int ImagesYSize = 506;
      int startY = ((dynamic_Y_RES - ImagesYSize) >> 1);
      
      
      // On screens taller than 506 pixels the centred position is replaced by bottom alignment.
      // For example, at 800 the centred value is 147 and the bottom value is 294, so 294 is used.
      // On shorter screens the centred value is larger, e.g. -13 against -26 at 480, and stays.
      if (startY < dynamic_Y_RES - ImagesYSize)
         startY = (dynamic_Y_RES - ImagesYSize);
      
      startY += ypos;

      
      int gradientSpot = 260;
      
      if (startY - gradientSpot > 0) {
         gfx_setColor(0);
         gfx_fillRect(0, 0, dynamic_X_RES, startY - gradientSpot);
      }
      
      // The gradient fills the 260 pixels just above the images, and plain black fills everything
      // above that.
      horizGradient(0, startY - gradientSpot, dynamic_X_RES, gradientSpot, 0, 151948, 64);
      
      gfx_drawImage(86, dynamic_X_RES >> 1, startY, 17, 0);
      gfx_drawImage(87, dynamic_X_RES >> 1, startY + 291, 17, 0);
      
      /* tiles to the right */
      for (int x = (dynamic_X_RES >> 1) + 300; x < dynamic_X_RES; x+=600) {
         gfx_drawImage(86, x, startY, 20, 0);
         gfx_drawImage(87, x, startY + 291, 20, 0);
      }
      
      /* tiles to the left */
      for (int x = (dynamic_X_RES >> 1) - 300; x > 0; x-=600) {
         gfx_drawImage(86, x, startY, 24, 0);
         gfx_drawImage(87, x, startY + 291, 24, 0);
      }
   }
   
   public static void emi_paintBackground() {
      paintMenuBackground(0);
      // The ternary yields the current menu id, or 0 when menus are not set up or the stack is
      // empty. Menu 9 draws its own side-scrolling window instead of the textbox.
      if ((p_game_menuInited && p_em_stackPos >= 0 ? p_em_menuStack[p_em_stackPos] : 0) != 9) {
         drawTextboxBackground(1);
      }

      if (paintTopic) {
         gfx_setColor(0xffffff);
         // Menus 0 and 5 get no topic here. Menu 5 draws its own, with arrows.
         if (!p_em_confirming && (p_game_menuInited && p_em_stackPos >= 0 ? p_em_menuStack[p_em_stackPos] : 0) != 0 && (p_game_menuInited && p_em_stackPos >= 0 ? p_em_menuStack[p_em_stackPos] : 0) != 5) {
            gfx_drawString(8195, p_allTexts[p_em_currentMenuTopic], dynamic_X_RES >> 1, (gfx_getFontHeight(3) + 0) / 2 + 10, 17);
         }
         if ((p_game_menuInited && p_em_stackPos >= 0 ? p_em_menuStack[p_em_stackPos] : 0) == 0) {
            gfx_drawImage(0,
                  dynamic_X_RES >> 1,
                  dynamic_Y_RES / 32,
                  17, 0);
         }
      }
   }
   
   public static void emi_gameMenu_init(int mid) {
      if (mid == 5) {
         generateHighscores();
      }
   }
   
   public static void emi_gameMenu_paint(int mid) {
      emi_paintBackground();
      if (mid == 5) {
         String topic = p_allTexts[38+curHighscoreTable];
         int stringWidth = gfx_stringWidth(8195, topic);
         
         gfx_setColor(0xffffff);
         gfx_drawString(8195, topic, dynamic_X_RES >> 1, (gfx_getFontHeight(3) + 0) / 2 + 10, 17);
         
         gfx_drawImage(10,
               (dynamic_X_RES >> 1) - (stringWidth >> 1) - 14,
               (gfx_getFontHeight(3) + 0) / 2 + 10
                    + (gfx_getFontHeight(3) + 0 >> 1),
               10, 1);
         gfx_drawImage(9,
               (dynamic_X_RES >> 1) + (stringWidth >> 1) + 14,
               (gfx_getFontHeight(3) + 0) / 2 + 10
                    + (gfx_getFontHeight(3) + 0 >> 1),
               6, 1);
         
         /* text box */
         gfx_setColor(0xFFBB33);
         tb_draw(p_tbFont, p_tbTextX, p_tbTextY, p_tbCurrentLine);
         
         /* controlling the scrolling overflow */
         em_paintScrollArrows(p_tbCurrentLine > 0, p_tbCurrentLine < p_tb_lineCount - 1);
         
         if (tryAgain) {
            em_paintSoftkeys(83, 5);
         } else {
            em_paintSoftkeys(-1, 5);
         }
      }
      
      if (mid == 8) {
         String topic = p_allTexts[p_em_currentMenuTopic];
         
         gfx_setColor(0xFFBB33);
         String s1 = "" + (gameLevel+1);
         String bigString = "99";
         // Measured on "99" rather than the level text, so the arrows keep the same place for one-
         // and two-digit levels.
         int stringWidth = gfx_stringWidth(8195, bigString);
         
         gfx_drawString(8195, 
               p_allTexts[38+gamemode], 
               dynamic_X_RES >> 1,
               (dynamic_Y_RES >> 1) - gfx_getFontHeight(8195),
               17);
         gfx_drawString(8195, s1, dynamic_X_RES >> 1, (dynamic_Y_RES >> 1), 17);
         
         gfx_drawImage(10,
               (dynamic_X_RES >> 1) - (stringWidth >> 1) - 14,
               (dynamic_Y_RES >> 1) + (gfx_getFontHeight(3) + 0 >> 1),
               10, 1);
         gfx_drawImage(9,
               (dynamic_X_RES >> 1) + (stringWidth >> 1) + 14,
               (dynamic_Y_RES >> 1) + (gfx_getFontHeight(3) + 0 >> 1),
               6, 1);
         em_paintSoftkeys(75, 5);
      }
      
      if (mid == 9) {
         gfx_setColor(0xffffff);
         gfx_drawString(8195, p_allTexts[119], dynamic_X_RES >> 1, (gfx_getFontHeight(3) + 0) / 2 + 10, 17);
         
         /* text box */
         gfx_setColor(0xFFBB33);
         drawSideScrollingWindow(true);
         
         em_paintScrollArrows(p_tbCurrentLine > 0, p_tbCurrentLine < p_tb_lineCount - 1);
         em_paintSoftkeys(-1, 5);
      }
   }
   
   public static void resetQuickplayStats() {
      totalHits = 0;
      totalMisses = 0;
      totalTime = 0;
      totalMostBricksCleared = 0;
   }
   
   public static int totalHits;
   public static int totalMisses;
   public static int totalTime;
   public static byte totalMostBricksCleared;
   
   public static void emi_gameMenu_keyPressed(int i, int mid) {
      if (mid == 5) {
         boolean clickArrowLeft = false;
         boolean clickArrowRight = false;
         
         if (mrg_isKey(i, 350)) {
            // Taps within 30 pixels of the centre line count as neither arrow.
            if (p_pointer_x < (dynamic_X_RES >> 1) - 30) {
               clickArrowLeft = true;
            } else if (p_pointer_x > (dynamic_X_RES >> 1) + 30) {
               clickArrowRight = true;
            }
         }
         
         // Stepping left or right visits the tables in the order 0, 1, 2, 5, 3, 4, 6 and wraps at
         // both ends, so table 5 sits between 2 and 3.
         if (mrg_isKey(i, 131076) || clickArrowLeft) {
            if (curHighscoreTable == 6) {
               curHighscoreTable = 4;
            } else if (curHighscoreTable == 3) {
               curHighscoreTable = 5;
            } else if (curHighscoreTable == 5) {
               curHighscoreTable = 2;
            } else {
               curHighscoreTable--;
            }
            
            if (curHighscoreTable < 0) 
               curHighscoreTable = 6;
            
            generateHighscores();
         }    
         
         if (mrg_isKey(i, 131078) || clickArrowRight) {
            if (curHighscoreTable == 2) {
               curHighscoreTable = 5;
            } else if (curHighscoreTable == 5) {
               curHighscoreTable = 3;
            } else if (curHighscoreTable == 4) {
               curHighscoreTable = 6;
            } else {
               curHighscoreTable++;
            }
            
            if (curHighscoreTable >= 7) 
               curHighscoreTable = 0;
            
            generateHighscores();
         }
         if (mrg_isKey(i, 131072)) {
            p_tb_changePage(3);
         }
         
         if (mrg_isKey(i, 131074)) {
            p_tb_changePage(1);
         }
         if (p_em_isPointerOnArrow(2)) {
            p_tb_changePage(3);
         }
         if (p_em_isPointerOnArrow(3)) {
            p_tb_changePage(1);
         }         
         
         if (mrg_isKey(i, 196630)) {
            tryAgain = false;
            em_popMenu();
         }
         if (mrg_isKey(i, 355) && tryAgain) {
            tryAgain = false;
            em_pushMenu(8);
         }
      }
      if (mid == 8) {
         boolean clickArrowLeft = false;
         boolean clickArrowRight = false;
         boolean clickedGame = false;
         if (mrg_isKey(i, 350)) {
            // Arrow taps count only within 60 pixels of the vertical centre. Any other tap outside
            // both softkeys starts the game.
            if (p_pointer_x < (dynamic_X_RES >> 1) - 30
                  && p_pointer_y > (dynamic_Y_RES >> 1) - 60 && p_pointer_y < (dynamic_Y_RES >> 1) + 60) {
               clickArrowLeft = true;
               
            } else if (p_pointer_x > (dynamic_X_RES >> 1) + 30
                  && p_pointer_y > (dynamic_Y_RES >> 1) - 60 && p_pointer_y < (dynamic_Y_RES >> 1) + 60) {
               clickArrowRight = true;
               
            } else if (!mrg_isPointerOnSoftkey1() && !mrg_isPointerOnSoftkey2()) {
               clickedGame = true;
            }
         }
         // The level wraps within the unlocked range. gameLevel is zero-based, while the count is
         // one more than the stored progress.
         byte maxlevels = getNumberOfLevelsUnlocked(gamemode);
         
         if (mrg_isKey(i, 131076) || clickArrowLeft) {
            gameLevel--;
            if (gameLevel < 0) {
               gameLevel = (byte) (maxlevels-1);
            }
         }
         if (mrg_isKey(i, 131078) || clickArrowRight) {
            gameLevel++;  
            if (gameLevel > maxlevels-1) {
               gameLevel = 0;
            }
         }
         
         if (mrg_isKey(i, 196630)) {
            em_popMenu();
         }
         
         if (mrg_isKey(i, 196616) || mrg_isKey(i, 355) || clickedGame) {
            resetQuickplayStats();
            sfx_stopAll();
            p_em_gotoGame = true;
         }
      }
      
      if (mid == 9) {
         boolean clickArrowLeft = false;
         boolean clickArrowRight = false;
         if (mrg_isKey(i, 350)) {
            clickArrowLeft = checkPointerLeftPressedInScrollingScreen();
            clickArrowRight = checkPointerRightPressedInScrollingScreen();
         }
         
         if (mrg_isKey(i, 131076) || clickArrowLeft) {
            // The scroll offset is set far out on the side of travel before the window is rebuilt.
            // The item index wraps over 0 to 22.
            sideScrollingX = -100000;
            shopItem--;
            if (shopItem < 0) {
               shopItem = 22;
            }
            
            makeTrophyWindow();
         } 
         
         if (mrg_isKey(i, 131078) || clickArrowRight) {
            sideScrollingX = 100000;
            shopItem++;
            if (shopItem > 22) {
               shopItem = 0;
            }
            
            makeTrophyWindow();
         }
         
         if (mrg_isKey(i, 131072)) {
            p_tb_changePage(3);
         }
         
         if (mrg_isKey(i, 131074)) {
            p_tb_changePage(1);
         }
         if (p_em_isPointerOnArrow(2)) {
            p_tb_changePage(3);
         }
         if (p_em_isPointerOnArrow(3)) {
            p_tb_changePage(1);
         }         
         
         if (mrg_isKey(i, 196630)) {
            em_popMenu();
         }
      }
   }

   public static void emi_gameMenu_keyReleased(int i, int mid) {
   }
   
   public static byte getNumberOfLevels(int gamemode) {
      switch (gamemode) {
      case 0:
         return 20;
      case 1:
         return 20;
      case 2:
         return 20;
      case 3:
         return 1;
      case 4:
         return 1;
      }
      
      // Unknown modes fall back to 20 levels.
      return 20;
   }
   
   public static byte getNumberOfLevelsUnlocked(int gamemode) {
      switch (gamemode) {
      case 0:
         // The last six questProgression entries hold progress for modes 0 to 4 and for any other
         // mode. The +1 turns progress into a count, cast to byte.
         return (byte) (questProgression[questProgressionArraySize-6]+1);
      case 1:
         return (byte) (questProgression[questProgressionArraySize-5]+1);
      case 2:
         return (byte) (questProgression[questProgressionArraySize-4]+1);
      case 3:
         return (byte) (questProgression[questProgressionArraySize-3]+1);
      case 4:
         return (byte) (questProgression[questProgressionArraySize-2]+1);
      default:
         return (byte) (questProgression[questProgressionArraySize-1]+1);
      }
   }
   
   public static String emi_getConfirmationText(int mid) {
      if (mid == 18) {
         return p_allTexts[95];
      } 
      if (mid == 7) {
         return p_allTexts[100];
      } 
      if (mid == 27) {
         return p_allTexts[99];
      } 
      if (mid == 17) {
         return p_allTexts[97];
      } 
      if (mid == 12) {
         if (questmode) {
            return p_allTexts[98];
         } else {
            return p_allTexts[96];
         }
      }
      // Menus without a confirmation return null.
      return null;
   }
   
   public static boolean closeCall, singleHanded;
   public static int accuracy;
   
   public static void customization_gameUnlocked() {
      p_indexTable2[793] = 0;
   }
   
   public static int rowSpawningIntervalAtStart;
   public static int rowSpawningIntervalDecrease;
   public static int rowSpawningIntervalMinimum;
   
   public static int getBombCatchingCursorSpeed() {
      // Arithmetic shift rounds toward minus infinity, so 300 gives 1 but -300 gives 2.
      int speed = p_acceleration_x >> 8;
      if (speed < 0) {
         return -speed;
      }
      return speed;
   }
   
   /* game win  / loose */
   public static boolean levelCompleted;
   public static boolean tryAgain;
   public static int hits;
   public static int[] floatingScoreTime;
   public static int[] floatingScoreAmount;
   public static int[] floatingScoreX;
   public static int[] floatingScoreY;
   
   public static void levelFailed() {
      levelCompleted = false;
      hits = 999;
      singleHanded = false;
      closeCall = false;
      accuracy = 0;
   }
    
   public static void updateFloatingScores() {
      // All four floating-score arrays must have at least 12 slots.
      for (int i = 0; i < 12; i++) {
         if (floatingScoreTime[i] > 0) {
            floatingScoreTime[i] = floatingScoreTime[i] - myTimedelta;
            // Positions move up 8 units per ms. Drawing scales them by 24/4096, so a 16 ms frame
            // moves a score 128 units, or 0.75 pixels.
            floatingScoreY[i] = floatingScoreY[i] - (8*myTimedelta);
         }
      }
   }
   
   public static void drawFloatingScores(int x, int y) {
      for (int i = 0; i < 12; i++) {
         if (floatingScoreTime[i] > 0) {
            drawNumber(floatingScoreAmount[i], x + ((floatingScoreX[i] * 24) >> 12), y + ((floatingScoreY[i] * 24) >> 12),
                  17, false, false);
         }
      }
   }
   
   public static void setRowSpawningTimes(int start, int decrease, int min) {
      rowSpawningIntervalAtStart = (start*1/1);
      rowSpawningIntervalDecrease = (decrease*1/1);
      rowSpawningIntervalMinimum = (min*1/1);
   }

   public static byte[] introEffectParams;
   public static void randomizeIntroEffectParams() {
      for (int i = 0; i < introEffectParams.length; i++) {
         // Gives values 1 to 3 when rand() is not negative.
         introEffectParams[i] = (byte) ((rand() % 3) + 1);
      }
   }
   
   /* shopping */
   public static byte powerupMenu;
   public static byte shopItem;
   
   public static void game_exit() {
      exitGame = true;
   }
   
   public static void ingameMenu() {
      boolean doDrawMap = false;
      boolean doReturnToMap = false;
      // In quest mode a gamemode of -1 picks the map entry. Otherwise the entry returns to the
      // map.
      doReturnToMap = questmode && gamemode != -1;
      doDrawMap = questmode && gamemode == -1;
      
      /* adjust the in-game menu entries before showing it */
      if (doDrawMap)
         p_indexTable2[766] = 36;
      else 
         p_indexTable2[766] = 14;
      p_indexTable2[789] = (short) (doReturnToMap ? 0 : 2);
      mrg_requestIngameMenu();
   }
   
   public static void startMode(int mode) {
      // The music is stopped and cleared before unloading, so the new mode starts with no track
      // marked as playing.
      if (currentMusic > -1) {
         sfx_stop(currentMusic);
         currentMusic = -1;
      }
      game_unload();
      
      gamemode = mode;
      game_start();
      setSoftKeyLabels();
   }
   
   public static boolean checkPointerLeftPressedInScrollingScreen() {
      // "a + b >> 1" is "(a + b) >> 1" because + binds tighter than >>. Every hit box is 60 by 60
      // pixels on the row halfway between p_tbBorderY and yMarginScrolling.
      return p_pointer_x >= ((imageHeightInSideScrollingWindow  >> 1) - 30) 
      && p_pointer_x <= (imageHeightInSideScrollingWindow  >> 1) + 30
      && p_pointer_y >= (p_tbBorderY + yMarginScrolling >> 1) - 30
      && p_pointer_y <= (p_tbBorderY + yMarginScrolling >> 1) + 30;
   }
   
   public static boolean checkPointerRightPressedInScrollingScreen() {
      return p_pointer_x >= (dynamic_X_RES - (imageHeightInSideScrollingWindow  >> 1)) - 30 
      && p_pointer_x <= (dynamic_X_RES - (imageHeightInSideScrollingWindow  >> 1)) + 30
      && p_pointer_y >= (p_tbBorderY + yMarginScrolling >> 1) - 30
      && p_pointer_y <= (p_tbBorderY + yMarginScrolling >> 1) + 30;
   }
   
   public static boolean checkPointerFirePressedInScrollingScreen() {
      return p_pointer_x >= (dynamic_X_RES >> 1) - 30 
      && p_pointer_x <= (dynamic_X_RES >> 1) + 30
      && p_pointer_y >= (p_tbBorderY + yMarginScrolling >> 1) - 30
      && p_pointer_y <= (p_tbBorderY + yMarginScrolling >> 1) + 30;
   }
   
   public static boolean checkPointerLeftOptionPressedInScrollingScreen() {
      return p_pointer_x >= (dynamic_X_RES >> 2) - 30
      && p_pointer_x <= (dynamic_X_RES >> 2) + 30
      && p_pointer_y >= (p_tbBorderY + yMarginScrolling >> 1) - 30
      && p_pointer_y <= (p_tbBorderY + yMarginScrolling >> 1) + 30;
   }
   
   public static boolean checkPointerRightOptionPressedInScrollingScreen() {
      return p_pointer_x >= (dynamic_X_RES >> 1) + (dynamic_X_RES >> 2) - 30
      && p_pointer_x <= (dynamic_X_RES >> 1) + (dynamic_X_RES >> 2) + 30
      && p_pointer_y >= (p_tbBorderY + yMarginScrolling >> 1) - 30
      && p_pointer_y <= (p_tbBorderY + yMarginScrolling >> 1) + 30;
   }
   
   public static void executePowerupFromMenu() {
      powerupMenu = 0;
      addPowerup(shopItem, -1);
      fireKeyPressed();
   }
   
   /**
    * Powerups 0 to 10 keep their counts in questProgression[49..59]. If no stocked slot lies
    * between shopItem and 10, the recursion wraps to 0 and scans again. It ends only if some slot
    * has a positive count.
    */
   public static void getNextPowerup() {
      if (getNumberOfPowerups() <= 0) {
         return;
      }
      shopItem++;
      if (shopItem > 10) 
         shopItem = 0;
      for (byte i = shopItem; i < 10 + 1; i++) {
         if (questProgression[i+49] <= 0)
            continue;
         shopItem = i;
         return;
      }
      shopItem = 10;
      getNextPowerup();
   }
   
   /**
    * This has no count check, so it ends only if some slot 0 to 10 has a positive count. Setting 0
    * before recursing makes the next step wrap to 10.
    */
   public static void getPrevPowerup() {
      shopItem--;
      if (shopItem < 0) 
         shopItem = 10;
      for (byte i = shopItem; i >= 0; i--) {
         if (questProgression[i+49] <= 0)
            continue;
         shopItem = i;
         return;
      }
      shopItem = 0;
      getPrevPowerup();
   }
   
   /* sound priority */
   public static int[] sound_priotable;
   
   public static int curHighscoreTable;
   
   public static void setLevelStartingString() {
      String lvlstr = "" + (gameLevel+1);
      // The level is shown one-based.
      levelStartString = (txt_stringParam(p_allTexts[37], lvlstr, 1));
   }
   
   public static String levelStartString;
   
   public static int currentMusic;
   
   public static void clpPlaySound(int index, int prio) {
      // Priority 200 marks music. Requesting the track already playing does nothing, and a
      // different track stops the current one first.
      if (prio == 200) {
         if (index != currentMusic) {
            if (currentMusic > -1) {
               sfx_stop(currentMusic);
            }
            currentMusic = index;
            
            if (index == 19) {
               sfx_playExt(currentMusic, prio, 1);
            }
            else {
               sfx_playExt(currentMusic, prio, 0); 
            }
         }
         
      } else { 
         sfx_playExt(index, sound_getPrio(index), 1);
      }   
   }

   /**
    * The table is flat pairs of sound index and priority. An index not listed gets priority 0.
    */
   public static int sound_getPrio(int index) {
      int prio = 0;
      for (int i=0; i<sound_priotable.length; i=i+2) {
         if (sound_priotable[i] == index) {
            prio = sound_priotable[i+1];
            break;
         }
      }
      return prio;
   }
}
