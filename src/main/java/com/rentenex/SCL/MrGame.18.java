package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

public class MrGame extends Activity implements Runnable, View.OnTouchListener {

    // Key and pointer handling: soft keys, textbox paging, the quest map, the shop, the casino,
    // the minigames and the in-game cursor and powerup controls.
    public static void game_keyPressed(int keyCode) {
        // Both soft keys can come from a pointer press over the soft-key area, but only while
        // acceptPointerSoftKeyPresses is set. Either soft key can also come from its own key code.
        boolean leftSoftKeyPressed = false;
        boolean rightSoftKeyPressed = false;
        if (mrg_isKey(keyCode, 350)) {
            if (acceptPointerSoftKeyPresses) {
                if (mrg_isPointerOnSoftkey1()) {
                    leftSoftKeyPressed = true;
                }
                if (mrg_isPointerOnSoftkey2()) {
                    rightSoftKeyPressed = true;
                }
            }
        }
        if (mrg_isKey(keyCode, 355)) {
            leftSoftKeyPressed = true;
        }
        if (mrg_isKey(keyCode, 196619)) {
            rightSoftKeyPressed = true;
        }

        // Input goes through the normal handlers when no textbox is shown. It also does so during
        // game over (gameState 2) in any mode other than the map, shop or casino. Every other
        // textbox case falls to the textbox-only branch at the end.
        if ((!showTextbox || ((gameState == 2) && (MrGame.gamemode != -1) && (MrGame.gamemode != -2) && (MrGame.gamemode != -3)))) {
            if (showTextbox && gameState == 2) {
                if (mrg_isKey(keyCode, 131072)) {
                    p_tb_changePage(3);
                }
                if (mrg_isKey(keyCode, 131074)) {
                    p_tb_changePage(1);
                }
                if (p_em_isPointerOnArrow(2)) {
                    p_tb_changePage(3);
                    // The return keeps an arrow tap from also being handled as a fire or feed
                    // press further down.
                    return;
                }
                if (p_em_isPointerOnArrow(3)) {
                    p_tb_changePage(1);
                    return;
                }
            }
            if (MrGame.gamemode == -1) //QUEST-SCREEN
            {
                if (rightSoftKeyPressed) {
                    ingameMenu();
                } else if ((!doLevelCompleteAnimation) && (!doGateOpenedAnimation) && questCompletedAnimation != 2 //ignore input while an animation is playing
                        ) {
                    boolean needQuestCalc = false;
                    boolean pointerPressedOnItem = false;
                    if (mrg_isKey(keyCode, 350)) {
                        byte i = 0;
                        byte newQuestPlace = -1;
                        int oldQuestPlace = MrGame.questPlace;
                        while (i <= questPlaceMax) {
                            // Places whose progression is 1 and whose game mode is -1 are finished
                            // gates and cannot be picked with the pointer.
                            if (questProgression[i] == 1 && getQuestPlaceGameMode(i) == -1) //skip places that are done
                            {
                                i++;
                                continue;
                            }

                            // Places are stored as five ints each in questData, and the x and y
                            // slots are thousandths of the map world size. mapX and mapY keep 8
                            // fractional bits, hence the shift. For example, with mapWorldWidth
                            // 2000, a stored x of 250 and mapX 25600, the result is 500 - 100 + 13
                            // = 413 on screen. The multiply comes before the divide so the
                            // thousandths keep their precision.
                            int x = mapWorldWidth * questData[i * 5 + 3] / 1000 - (mapX >> 8) + 13;
                            int y = mapWorldHeight * questData[i * 5 + 4] / 1000 - (mapY >> 8) + mapStartY + 8;
                            // Each place is hit by a 61 by 61 pixel square centred on its marker:
                            // 30 pixels either side, inclusive. The first place in index order
                            // that contains the pointer wins.
                            if (p_pointer_x < (x - 30)) {
                                i++;
                                continue;
                            }
                            if (p_pointer_x > (x + 30)) {
                                i++;
                                continue;
                            }
                            if (p_pointer_y < (y - 30)) {
                                i++;
                                continue;
                            }
                            if (p_pointer_y > (y + 30)) {
                                i++;
                                continue;
                            }
                            newQuestPlace = i;
                            break;
                        }
                        i = newQuestPlace;
                        if (i != -1) {
                            MrGame.questPlace = i;
                        } else if (p_pointer_x < 30) {
                            MrGame.questPlace--;
                            if (MrGame.questPlace < 0) {
                                MrGame.questPlace = 0;
                            }
                            needQuestCalc = true;
                            if (questProgression[MrGame.questPlace] == 1 && getQuestPlaceGameMode(MrGame.questPlace) == -1) {
                                MrGame.questPlace--;
                            }
                        } else if (p_pointer_x > dynamic_X_RES - 30) {
                            MrGame.questPlace++;
                            if (MrGame.questPlace > questPlaceMax) {
                                MrGame.questPlace = questPlaceMax;
                            }
                            needQuestCalc = true;
                            if (questProgression[MrGame.questPlace] == 1 && getQuestPlaceGameMode(MrGame.questPlace) == -1) {
                                MrGame.questPlace++;
                            }
                        }
                        // A tap on the place that is already selected sets pointerPressedOnItem,
                        // which enters it below like the fire key. A tap on any other place only
                        // selects it. When nothing is hit, i is -1 here, so the selection counts
                        // as changed.
                        if (oldQuestPlace == i) {
                            pointerPressedOnItem = true;
                        } else {
                            needQuestCalc = true;
                        }
                    }
                    if (mrg_isKey(keyCode, 131076)) {
                        MrGame.questPlace--;
                        if (MrGame.questPlace < 0) {
                            MrGame.questPlace = 0;
                        }
                        needQuestCalc = true;
                        if (questProgression[MrGame.questPlace] == 1 && getQuestPlaceGameMode(MrGame.questPlace) == -1) {
                            MrGame.questPlace--;
                        }
                    }
                    if (mrg_isKey(keyCode, 131078)) {
                        MrGame.questPlace++;
                        if (MrGame.questPlace > questPlaceMax) {
                            MrGame.questPlace = questPlaceMax;
                        }
                        needQuestCalc = true;
                        if (questProgression[MrGame.questPlace] == 1 && getQuestPlaceGameMode(MrGame.questPlace) == -1) {
                            MrGame.questPlace++;
                        }
                    }

                    // Entering a place that has a game mode starts it with the level stored in the
                    // place's record. Places with mode -1 are gates handled in the else branch.
                    if (mrg_isKey(keyCode, 196616) || leftSoftKeyPressed || pointerPressedOnItem) {
                        int questPlaceGameMode = getQuestPlaceGameMode(questPlace);
                        if (questPlaceGameMode != -1) {
                            gameLevel = (byte) questData[questPlace * 5 + 2];
                            if (questPlaceGameMode == -3) //CASINO
                            {
                                // Entering the casino flags the shop selection for reset, since
                                // the casino reuses shopItem for its three games.
                                resetShopItem = true;
                            }
                            startMode(questPlaceGameMode);
                            return;
                        } else {
                            // A gate opens only when enough stars are held and its progression is
                            // still 0 or below. Setting it to 1 makes later presses skip it.
                            // oldStars and the star position are taken before the animation starts
                            // so it can run from the old values.
                            if (questStars >= questData[questPlace * 5 + 1] && questProgression[MrGame.questPlace] <= 0) {
                                oldStarX = (mapWorldWidth * questData[questPlace * 5 + 3] / 1000 - (mapX >> 8) + 13);
                                // This uses -17 where the hit test uses +8, so the star starts 25
                                // pixels above the hit centre.
                                oldStarY = (mapWorldHeight * questData[questPlace * 5 + 4] / 1000 - (mapY >> 8) - 17) + mapStartY;

                                oldStars = questStars;
                                questPlaceToOpen = questPlace;
                                questProgression[questPlace] = 1;
                                clpPlaySound(21, -1);
                                doGateOpenedAnimation = true;
                                gateExplosionDone = false;
                                timer = 0;
                            } else if (questProgression[questPlace] <= 0) {
                                // The textbox shows how many stars are missing. For example, 12
                                // needed with 9 held shows 3.
                                String strPars = "" + (questData[questPlace * 5 + 1] - questStars);
                                createTextbox(txt_stringParam(p_allTexts[89], strPars, 1), 0, false);
                            }
                            needQuestCalc = true;
                            checkForTrophies = true;
                        }
                    }
                    // Only a recalculated map requests a full repaint.
                    if (needQuestCalc) {
                        repaintAll = needQuestCalc;
                        calculateQuestStuff(false);
                    }
                }
            } else if (MrGame.gamemode == -2) //SHOP
            {
                if (rightSoftKeyPressed) {
                    // The shop saves before returning to the map. The casino exit below does not.
                    saveGame();
                    calculateStartPos = false;
                    startMode(-1);
                } else if ((!doItemShoppedAnimation)) {
                    boolean leftPressed = false;
                    boolean rightPressed = false;
                    boolean firePressed = false;
                    boolean leftOptionPressed = false;
                    boolean rightOptionPressed = false;
                    if (mrg_isKey(keyCode, 350)) {
                        leftPressed = checkPointerLeftPressedInScrollingScreen();
                        rightPressed = checkPointerRightPressedInScrollingScreen();
                        firePressed = checkPointerFirePressedInScrollingScreen();
                        leftOptionPressed = checkPointerLeftOptionPressedInScrollingScreen();
                        rightOptionPressed = checkPointerRightOptionPressedInScrollingScreen();
                    }
                    if (leftOptionPressed) {
                        leftPressed = true;
                    }
                    if (rightOptionPressed) {
                        rightPressed = true;
                    }

                    if (mrg_isKey(keyCode, 131072)) {
                        p_tb_changePage(3);
                    }
                    if (mrg_isKey(keyCode, 131074)) {
                        p_tb_changePage(1);
                    }
                    if (p_em_isPointerOnArrow(2)) {
                        p_tb_changePage(3);
                    }
                    if (p_em_isPointerOnArrow(3)) {
                        p_tb_changePage(1);
                    }
                    if (mrg_isKey(keyCode, 131076) || leftPressed) {
                        sideScrollingX = -100000;
                        shopItem--;
                        // The selection wraps around over getPowerupsSold() items. scrollYElements
                        // moves by one so the selected item stays within the maxItemsOnScreen
                        // visible rows.
                        if (shopItem < 0) {
                            shopItem = (byte) (getPowerupsSold() - 1);
                        }
                        if (shopItem < scrollYElements) {
                            scrollYElements--;
                        }
                        makeShopWindow();
                    }
                    if (mrg_isKey(keyCode, 131078) || rightPressed) {
                        sideScrollingX = 100000;
                        shopItem++;
                        if (shopItem > getPowerupsSold() - 1) {
                            shopItem = 0;
                        }
                        if (shopItem >= (maxItemsOnScreen + scrollYElements)) {
                            scrollYElements++;
                        }
                        makeShopWindow();
                    }

                    // An option tap has already stepped the selection above, so the purchase
                    // applies to the item after that step.
                    if (leftSoftKeyPressed || mrg_isKey(keyCode, 196616) || firePressed || leftOptionPressed || rightOptionPressed) {
                        int price = getPowerupPrice(shopItem);
                        // The powerup limit in shopData[0] applies only to items below 11. Items
                        // 11 and 12 are one-time purchases instead.
                        if (getNumberOfPowerups() == shopData[0] && shopItem < 11) {
                            createTextbox(p_allTexts[91], 0, false);
                        } else if (shopItem >= 11) {
                            if (shopItem == 11) {
                                // A value of -1 in these last slots of questProgression means not
                                // bought, and buying sets it to 0. Asking again after buying shows
                                // a different text.
                                if (questProgression[questProgressionArraySize - 3] == -1) {
                                    // questProgression[48] holds the coins. Every purchase checks
                                    // it against the price before reduceCoins is called.
                                    if (questProgression[48] >= price) {
                                        reduceCoins(price);
                                        questProgression[questProgressionArraySize - 3] = 0;
                                        makeShopWindow();
                                    } else {
                                        createTextbox(p_allTexts[90], 0, false);
                                    }
                                } else {
                                    createTextbox(p_allTexts[92], 0, false);
                                }
                            } else if (shopItem == 12) {
                                if (questProgression[questProgressionArraySize - 2] == -1) {
                                    if (questProgression[48] >= price) {
                                        reduceCoins(price);
                                        questProgression[questProgressionArraySize - 2] = 0;
                                        makeShopWindow();
                                    } else {
                                        createTextbox(p_allTexts[90], 0, false);
                                    }
                                } else {
                                    createTextbox(p_allTexts[92], 0, false);
                                }
                            }
                        } //extra shop stuff
                        else if (questProgression[48] >= price) {
                            questProgression[questProgressionArraySizeFinal2 - 16 + 9] = 1; //got the powerup
                            timer = 0;
                            reduceCoins(price); //deduct cash
                            powerupToAdd = getPowerup(shopItem);
                            doItemShoppedAnimation = true;
                            makeShopWindow();
                        } else {
                            createTextbox(p_allTexts[90], 0, false);
                        }
                    }
                }
            } else if (MrGame.gamemode == -3) //CASINO
            {
                if (rightSoftKeyPressed) {
                    calculateStartPos = false;
                    startMode(-1);
                } else if (!doLevelCompleteAnimation) {
                    boolean leftPressed = false;
                    boolean rightPressed = false;
                    boolean firePressed = false;
                    boolean leftOptionPressed = false;
                    boolean rightOptionPressed = false;
                    if (mrg_isKey(keyCode, 350)) {
                        leftPressed = checkPointerLeftPressedInScrollingScreen();
                        rightPressed = checkPointerRightPressedInScrollingScreen();
                        firePressed = checkPointerFirePressedInScrollingScreen();
                        leftOptionPressed = checkPointerLeftOptionPressedInScrollingScreen();
                        rightOptionPressed = checkPointerRightOptionPressedInScrollingScreen();
                    }
                    if (leftOptionPressed) {
                        leftPressed = true;
                    }
                    if (rightOptionPressed) {
                        rightPressed = true;
                    }

                    if (mrg_isKey(keyCode, 131072)) {
                        p_tb_changePage(3);
                    }
                    if (mrg_isKey(keyCode, 131074)) {
                        p_tb_changePage(1);
                    }
                    if (p_em_isPointerOnArrow(2)) {
                        p_tb_changePage(3);
                    }
                    if (p_em_isPointerOnArrow(3)) {
                        p_tb_changePage(1);
                    }
                    if (mrg_isKey(keyCode, 131076) || leftPressed) {
                        sideScrollingX = -100000;
                        shopItem--;
                        if (shopItem < 0) {
                            shopItem = 2;
                        }
                        makeCasinoWindow();
                    }
                    if (mrg_isKey(keyCode, 131078) || rightPressed) {
                        sideScrollingX = 100000;
                        shopItem++;
                        if (shopItem > 2) {
                            shopItem = 0;
                        }
                        makeCasinoWindow();
                    }

                    if (leftSoftKeyPressed || mrg_isKey(keyCode, 196616) || firePressed || leftOptionPressed || rightOptionPressed) {
                        // The casino offers three games, with their prices at minigameData[4..6].
                        // Only the first minigameData[questScreenMax] of them can be bought, and
                        // the rest show a locked text.
                        int price = minigameData[shopItem + 4];
                        if (shopItem <= minigameData[questScreenMax] - 1) {
                            if (questProgression[48] >= price) {
                                reduceCoins(price);
                                // Items 0, 1 and 2 map to game modes -4, -5 and -6, so the order
                                // of casino items must match those mode branches.
                                startMode(-4 - shopItem);
                                //start the minigame chosen by shopItem
                            } else {
                                createTextbox(p_allTexts[90], 0, false);
                            }
                        } else {
                            createTextbox(p_allTexts[211], 0, false);
                        }
                    }
                }
            } else if (MrGame.gamemode == -4) {
                if (rightSoftKeyPressed) {
                    ingameMenu();
                }
            } else if (MrGame.gamemode == -5) //BOMBCATCHING
            {
                if (rightSoftKeyPressed) {
                    ingameMenu();
                } else {
                    boolean firePressed = false;

                    // In this game any pointer press counts as fire, wherever it lands.
                    if (mrg_isKey(keyCode, 350)) {
                        {
                            firePressed = true;
                        }
                    }
                    if (leftSoftKeyPressed || mrg_isKey(keyCode, 196616) || firePressed) {
                        // Each press locks the next of three slots. The sound differs when the
                        // slots locked so far no longer all match.
                        if ((bombCatchingCursor == 1 && element[0] != element[1]) || (bombCatchingCursor == 2 && (element[0] != element[1] || element[0] != element[2]))) {
                            clpPlaySound(11, -1);
                        } else if (bombCatchingCursor < 3) {
                            clpPlaySound(9, -1);
                        }
                        bombCatchingCursor++;
                        // After the third press the round ends. It is won only when all three
                        // elements are equal.
                        if (bombCatchingCursor == 3) {
                            minigameState = 2;
                            timer = 0;

                            if (element[0] == element[1] && element[0] == element[2])//CORRECT
                            {
                                // Stars and coins are saved before addMinigameCoins so the
                                // completion animation can count up from the old values. The same
                                // order is kept in the memory game.
                                oldStars = questStars;
                                oldCoins = questProgression[48];
                                doLevelCompleteAnimation = true;
                                levelCompleted = true;
                                addMinigameCoins();
                            } else {
                                doLevelCompleteAnimation = false;
                                levelFailed();
                            }
                        }
                    }
                }
            } else if (MrGame.gamemode == -6) //MEMORY GAME
            {
                if (rightSoftKeyPressed) {
                    ingameMenu();
                } else {
                    boolean upPressed = false;
                    boolean downPressed = false;
                    boolean leftPressed = false;
                    boolean rightPressed = false;
                    if (mrg_isKey(keyCode, 350)) {
                        int arrowMargin = 47;
                        int bombMargin = 61;
                        // Each arrow box is 61 pixels wide across its axis and reaches a further
                        // 61 pixels outward over the bomb. For example, with dynamic_Y_RES 480 the
                        // down box spans y 257 to 378 and the up box y 102 to 223, both within 30
                        // pixels of the centre x.
                        if (p_pointer_x >= (dynamic_X_RES >> 1) - 30 && p_pointer_x <= (dynamic_X_RES >> 1) + 30
                                && p_pointer_y >= (dynamic_Y_RES >> 1) + arrowMargin - 30 && p_pointer_y <= (dynamic_Y_RES >> 1) + arrowMargin + 30 + bombMargin) {
                            downPressed = true;
                        }
                        if (p_pointer_x >= (dynamic_X_RES >> 1) - 30 && p_pointer_x <= (dynamic_X_RES >> 1) + 30
                                && p_pointer_y >= (dynamic_Y_RES >> 1) - arrowMargin - 30 - bombMargin && p_pointer_y <= (dynamic_Y_RES >> 1) - arrowMargin + 30) {
                            upPressed = true;
                        }
                        if (p_pointer_x >= (dynamic_X_RES >> 1) - arrowMargin - 30 - bombMargin && p_pointer_x <= (dynamic_X_RES >> 1) - arrowMargin + 30
                                && p_pointer_y >= (dynamic_Y_RES >> 1) - 30 && p_pointer_y <= (dynamic_Y_RES >> 1) + 30) {
                            leftPressed = true;
                        }
                        if (p_pointer_x >= (dynamic_X_RES >> 1) + arrowMargin - 30 && p_pointer_x <= (dynamic_X_RES >> 1) + arrowMargin + 30 + bombMargin
                                && p_pointer_y >= (dynamic_Y_RES >> 1) - 30 && p_pointer_y <= (dynamic_Y_RES >> 1) + 30) {
                            rightPressed = true;
                        }
                    }
                    // Input is taken only while the sequence waits for the player and the game is
                    // running. If several directions arrive at once, the last check wins.
                    if (memoryGameWaitingForInput && minigameState == 1) {
                        int requiredElement = -1;
                        if (mrg_isKey(keyCode, 131072) || upPressed) {
                            requiredElement = 0;
                            spriteChosen = 217;
                            timer = 0;
                        }
                        if (mrg_isKey(keyCode, 131078) || rightPressed) {
                            requiredElement = 1;
                            spriteChosen = 218;
                            timer = 0;
                        }
                        if (mrg_isKey(keyCode, 131074) || downPressed) {
                            requiredElement = 2;
                            spriteChosen = 219;
                            timer = 0;
                        }
                        if (mrg_isKey(keyCode, 131076) || leftPressed) {
                            requiredElement = 3;
                            spriteChosen = 220;
                            timer = 0;
                        }
                        if (requiredElement != -1) {
                            // The element at bombCatchingCursor is the expected direction: 0 up, 1
                            // right, 2 down, 3 left. A wrong one ends the game at once, and
                            // reaching elements correct answers wins.
                            if (element[bombCatchingCursor] == requiredElement) {
                                clpPlaySound(10, -1);

                                bombCatchingCursor++;
                                if (bombCatchingCursor == elements) {
                                    oldStars = questStars;
                                    oldCoins = questProgression[48];
                                    doLevelCompleteAnimation = true;
                                    addMinigameCoins();

                                    minigameState = 2;
                                    levelCompleted = true;
                                    timer = 0;
                                }
                            } else {
                                clpPlaySound(11, -1);
                                minigameState = 2;
                                levelFailed();
                                doLevelCompleteAnimation = false;
                                timer = 0;
                            }
                        }
                    }
                }
            } else if (gameState == 1 && powerupMenu > 0) //handle powerupmenu
            {
                if (powerupMenu == 2) //play the game with the powerup
                {
                    boolean needHighlightCheck = false;
                    boolean firePressed = false;
                    if (mrg_isKey(keyCode, 350)) {
                        // In placement mode, a tap that leaves the cursor on the same cell counts
                        // as fire. A tap on another cell moves the piece there.
                        byte oldCursorX = cursorX;
                        byte oldCursorY = cursorY;
                        calculatePointerPosition();
                        if (cursorX == oldCursorX && cursorY == oldCursorY) {
                            firePressed = true;
                        } else {
                            restoreLastPiece();
                            setNewPiece();
                            needHighlightCheck = true;
                        }
                    }
                    if (mrg_isKey(keyCode, 131072)) {
                        // The previous piece is restored before the cursor moves, and the new
                        // piece is drawn after, so only one preview is on the board at a time.
                        restoreLastPiece();
                        moveCursor(0, -1);
                        setNewPiece();
                        needHighlightCheck = true;
                    } else if (mrg_isKey(keyCode, 131074)) {
                        restoreLastPiece();
                        moveCursor(0, 1);
                        setNewPiece();
                        needHighlightCheck = true;
                    } else if (mrg_isKey(keyCode, 131076)) {
                        restoreLastPiece();
                        moveCursor(-1, 0);
                        setNewPiece();
                        needHighlightCheck = true;
                    } else if (mrg_isKey(keyCode, 131078)) {
                        restoreLastPiece();
                        moveCursor(1, 0);
                        setNewPiece();
                        needHighlightCheck = true;
                    }
                    if (leftSoftKeyPressed || mrg_isKey(keyCode, 196616) || firePressed) {
                        executePowerupFromMenu();
                        if (MrGame.gamemode == 1) {
                            needPuzzleAndStrategyGameOverCheck = true;
                            // In game mode 1, using a powerup also resets the row-spawn timer and
                            // asks for the game-over check.
                            timer = timerStart = rowSpawningIntervalAtStart; //reset spawning timer
                        }
                        repaintAll = true;
                    }
                    if (needHighlightCheck) {
                        makeCursorHighlight();
                    }
                } else //select powerup to play with
                {
                    if (mrg_isKey(keyCode, 131076)) {
                        getPrevPowerup();
                    }
                    if (mrg_isKey(keyCode, 131078)) {
                        getNextPowerup();
                    }
                    boolean firePressed = false;
                    if (mrg_isKey(keyCode, 350)) {
                        if ((p_pointer_x >= (dynamic_X_RES >> 1) - 10 && p_pointer_x <= (dynamic_X_RES >> 1) + 10)) {
                            firePressed = true;
                        } else if (p_pointer_x < (dynamic_X_RES >> 1) - 10) {
                            getPrevPowerup();
                        } else if (p_pointer_x > (dynamic_X_RES >> 1) + 10) {
                            getNextPowerup();
                        }
                    }
                    if (leftSoftKeyPressed || mrg_isKey(keyCode, 196616) || firePressed) //activate powerup
                    {
                        // Powerups 6 to 8 go through a placement step, powerupMenu 2. The others
                        // run at once.
                        if (shopItem >= 6 && shopItem < 9) //placed with the cursor before use
                        {
                            powerupMenu = 2;
                            // The stored previous piece is cleared before the first placement, so
                            // there is nothing from earlier to restore.
                            lastPieceX = lastPieceY = lastPieceType = -1;
                            setNewPiece();
                        } else {
                            setNewPiece();
                            executePowerupFromMenu();
                            if (MrGame.gamemode == 1) {
                                needPuzzleAndStrategyGameOverCheck = true;
                                timerStart = timer = rowSpawningIntervalAtStart; //reset spawning timer
                            }
                            repaintAll = true;
                        }
                    }
                }
                // The right soft key steps back one menu level. When leaving placement, the
                // preview piece is removed first.
                if (rightSoftKeyPressed) {
                    if (powerupMenu == 2) {
                        restoreLastPiece();
                    }
                    powerupMenu--;
                    if (powerupMenu == 0) {
                        repaintAll = true;
                    }
                }
                // The return keeps a press handled by the powerup menu from also reaching the
                // in-game handlers.
                return;
            } else //IN GAME
            {
                if (rightSoftKeyPressed) {
                    if (gameState == 2 && gameOverReady == 4) {
                        gameOverReady = 2;
                        showTextbox = false;
                        repaintAll = true;
                    } else {
                        ingameMenu();
                    }
                } else {
                    boolean feedPressed = false;
                    // gameOverReady 5 is closed by fire, and 4 is restarted by fire, with a fresh
                    // score. 4 is closed by the right soft key, and 1 is closed by either.
                    if (gameOverReady == 5 && (leftSoftKeyPressed || mrg_isKey(keyCode, 196616))) {
                        showTextbox = false;
                        repaintAll = true;
                        gameOverReady = 2;
                    }
                    if (gameState == 2 && gameOverReady == 4 && (leftSoftKeyPressed || mrg_isKey(keyCode, 196616))) {
                        showTextbox = false;
                        repaintAll = true;
                        score = 0;
                        initGame();
                    } else if (gameState == 2 && gameOverReady == 1 && leftSoftKeyPressed) {
                        gameOverReady = 2;
                        showTextbox = false;
                        repaintAll = true;
                    } else if (mrg_isKey(keyCode, 196616) || (mrg_isKey(keyCode, 350) && !(mrg_isPointerOnSoftkey1() || mrg_isPointerOnSoftkey2()))) {
                        if (gameState == 2) {
                            if (gameOverReady == 1) {
                                gameOverReady = 2;
                                showTextbox = false;
                                repaintAll = true;
                            }
                        } else if (gameState == 1 && shuffleTimer == 0 && powerupTimer == 0) {
                            if (mrg_isKey(keyCode, 350)) {
                                // A true result from calculatePointerPosition is taken as a feed
                                // press. It moves no cursor and fires nothing.
                                feedPressed = calculatePointerPosition();
                                if (!feedPressed) {
                                    makeCursorHighlight();
                                }
                            }
                            if (!feedPressed) {
                                fireKeyPressed(); // fire
                            }
                        }
                    } else if (mrg_isKey(keyCode, 131072)) {
                        moveCursor(0, -1);
                    } else if (mrg_isKey(keyCode, 131074)) {
                        moveCursor(0, 1);
                    } else if (mrg_isKey(keyCode, 131076)) {
                        moveCursor(-1, 0);
                    } else if (mrg_isKey(keyCode, 131078)) {
                        moveCursor(1, 0);
                    } else if (gameState == 1 && leftSoftKeyPressed) {
                        // In quest mode with powerups held, the left soft key opens the powerup
                        // menu. In game mode 2 it undoes instead.
                        if (questmode && getNumberOfPowerups() > 0 && MrGame.gamemode != 2) {
                            if (powerupMenu == 0) {
                                repaintAll = true;
                                powerupMenu = 1; //select powerup to use
                                // shopItem is seeded at 10 before getNextPowerup picks the first
                                // entry.
                                shopItem = 10;
                                getNextPowerup();
                            }
                        } else if (MrGame.gamemode == 2) //undo last move
                        {
                            // blocksOnScreenStored is -1 when no snapshot exists. Resetting it
                            // after restoring the 80 block slots allows one undo per stored move.
                            if (blocksOnScreenStored != -1) {
                                for (int i = 0; i < 80; i++) {
                                    blockX[i] = blockXStored[i];
                                    blockY[i] = blockYStored[i];
                                    blockType[i] = blockTypeStored[i];
                                    blockAttributes[i] = blockAttributesStored[i];
                                    stationaryBlocks[i] = stationaryBlocksStored[i];
                                }
                                blocksOnScreen = blocksOnScreenStored;
                                hits--;
                                if (!questmode) {
                                    // totalHits is rolled back only outside quest mode, since it
                                    // is changed only there.
                                    totalHits--;
                                }
                                blocksOnScreenStored = -1;
                                score = scoreStored;
                                scoreOnScreen = score;
                            }
                        }
                        if (MrGame.gamemode == 2) {
                            repaintAll = true;
                        }
                    }

                    // A feed is ignored while blocks are still falling or sliding from the last
                    // move.
                    if (feedPressed && !blocksFallingThisRound && !blocksSlidingThisRound && gameState == 1) {
                        if (MrGame.gamemode == 1) {
                            // Game mode 1 spawns its row through needRowSpawn and resets the spawn
                            // timer. Other modes force a spawn.
                            needRowSpawn = true;
                            strategyState = false;
                            strategyFeedIndicator = false;
                            repaintAll = true;
                            needPuzzleAndStrategyGameOverCheck = true;
                            timer = timerStart = rowSpawningIntervalAtStart; //reset spawning timer
                        } else {
                            forceRowSpawn = true;
                        }
                    }
                } //left softkey or 5 or 0
            } //in game
        } //!showtextbox || ingame textbox keypresses
        else //textbox keypresses
        {
            // In the shop or casino, the right soft key closes the textbox and leaves for the map.
            if (rightSoftKeyPressed && (MrGame.gamemode == -2 || MrGame.gamemode == -3)) {
                calculateStartPos = false;
                showTextbox = false;
                startMode(-1);
            } else if (rightSoftKeyPressed) {
                ingameMenu();
            } else {
                if (mrg_isKey(keyCode, 196616) || leftSoftKeyPressed) {
                    textboxComingIn = false;
                    repaintAll = true;
                    // Closing a textbox before a puzzle game starts (gameState 0) brings up help
                    // text 67.
                    if (gameState == 0 && MrGame.gamemode != -1 && MrGame.gamemode != -2 && MrGame.gamemode != -3
                            && MrGame.gamemode != -4 && MrGame.gamemode != -5 && MrGame.gamemode != -6) {
                        showHelpText(67, -1);
                    }
                    // The shop and casino windows are rebuilt after their textbox closes.
                    if (MrGame.gamemode == -2) {
                        showTextbox = false;
                        makeShopWindow();
                    }
                    if (MrGame.gamemode == -3) {
                        showTextbox = false;
                        makeCasinoWindow();
                    }
                }
                if (mrg_isKey(keyCode, 131072)) {
                    p_tb_changePage(3);
                }
                if (mrg_isKey(keyCode, 131074)) {
                    p_tb_changePage(1);
                }
                if (p_em_isPointerOnArrow(2)) {
                    p_tb_changePage(3);
                }
                if (p_em_isPointerOnArrow(3)) {
                    p_tb_changePage(1);
                }
            }
        }
    } //keypressed

    public static boolean acceptPointerSoftKeyPresses;
    public static byte[] blockAttributes;
    public static byte[] blockAttributesStored;
    public static byte[] blockType;
    public static byte[] blockTypeStored;
    public static int[] blockX;
    public static int[] blockXStored;
    public static int[] blockY;
    public static int[] blockYStored;
    public static boolean blocksFallingThisRound;
    public static byte blocksOnScreen;
    /**
     * This is -1 when no undo snapshot exists.
     */
    public static byte blocksOnScreenStored;
    public static boolean blocksSlidingThisRound;
    public static int bombCatchingCursor;
    public static boolean calculateStartPos;
    public static boolean checkForTrophies;
    public static byte cursorX;
    public static byte cursorY;
    public static boolean doGateOpenedAnimation;
    public static boolean doItemShoppedAnimation;
    public static boolean doLevelCompleteAnimation;
    public static int dynamic_X_RES;
    public static int dynamic_Y_RES;
    /**
     * This is the sequence the minigames check against, read at bombCatchingCursor.
     */
    public static byte[] element;
    public static byte elements;
    public static boolean forceRowSpawn;
    public static byte gameLevel;
    /**
     * The values used here are 1, 2, 4 and 5, and 2 is the state a dismissed game over moves to.
     */
    public static byte gameOverReady;
    public static byte gameState;
    public static int gamemode;
    public static boolean gateExplosionDone;
    public static int hits;
    public static byte lastPieceType;
    public static byte lastPieceX;
    public static byte lastPieceY;
    public static boolean levelCompleted;
    public static int mapStartY;
    public static int mapWorldHeight;
    public static int mapWorldWidth;
    public static int mapX;
    public static int mapY;
    public static int maxItemsOnScreen; //to show in shop
    public static boolean memoryGameWaitingForInput;
    public static int[] minigameData;
    public static byte minigameState;
    public static boolean needPuzzleAndStrategyGameOverCheck;
    public static boolean needRowSpawn;
    public static byte oldCoins;
    public static int oldStarX;
    public static int oldStarY;
    public static byte oldStars;
    public static int p_pointer_x;
    public static int p_pointer_y;
    /**
     * 0 means no menu, 1 means choosing a powerup and 2 means placing it with the cursor.
     */
    public static byte powerupMenu;
    public static int powerupTimer;
    public static int powerupToAdd;
    public static byte questCompletedAnimation;
    /**
     * This holds five ints per quest place: index 1 is the stars needed, 2 the level, and 3 and 4
     * the position in thousandths.
     */
    public static int[] questData;
    public static byte questPlace;
    public static byte questPlaceMax;
    public static byte questPlaceToOpen;
    /**
     * Index 48 holds the coin count. The last slots are the one-time shop items, which are -1
     * until bought.
     */
    public static byte[] questProgression;
    public static int questProgressionArraySize;
    public static int questProgressionArraySizeFinal2;
    public static byte questScreenMax;
    public static byte questStars;
    public static boolean questmode;
    public static boolean repaintAll;
    public static boolean resetShopItem;
    public static int rowSpawningIntervalAtStart;
    public static int score;
    public static int scoreOnScreen;
    public static int scoreStored;
    public static byte scrollYElements; //to show in shop
    public static int[] shopData;
    public static byte shopItem;
    public static boolean showTextbox;
    public static int shuffleTimer;
    public static int sideScrollingX;
    public static int spriteChosen;
    public static byte[] stationaryBlocks;
    public static byte[] stationaryBlocksStored;
    public static boolean strategyFeedIndicator;
    public static boolean strategyState;
    public static boolean textboxComingIn;
    public static int timer;
    public static int timerStart;
    public static int totalHits;

    /**
     * Text indices up to 211 are used here, so the array must keep at least 212 entries.
     */
    public static String[] p_allTexts = new String[214]; //all the texts
}
