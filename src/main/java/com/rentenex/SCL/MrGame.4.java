package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

// p_indexTable2 layout used here: menu index at 705, menu data at 633,
// menu elements (4 shorts each: action, parameter, visibility, text) at 719.
public
class MrGame extends Activity implements Runnable, View.OnTouchListener {
  public static int em_getMenuType(int menuId)
  {
    // The top bit 0x8000 is a flag (see em_isCustomizationActive) and is masked off to get the
    // type, so a stored 0x8001 gives type 1.
    return (short) (p_indexTable2[p_indexTable2[menuId + 705] + 0 + 633] & ~0x8000);
  }

  public static boolean em_isCustomizationActive()
  {
    // Falls back to menu 0 while the menu system is not set up or the stack is empty, so the table
    // lookup always has a valid menu id.
    return (p_indexTable2[p_indexTable2[(p_game_menuInited && p_em_stackPos >= 0 ? p_em_menuStack[p_em_stackPos] : 0) + 705] + 0 + 633] & 0x8000) != 0;
  }

  public static boolean cursorBlink;
  public static int dynamic_X_RES;
  public static int dynamic_Y_RES;
  public static int p_confirmationPage;
  public static int p_em_confirmElement;
  public static String p_em_confirmText;
  public static boolean p_em_confirming;
  public static int p_em_currentMenuLength;
  public static int p_em_currentMenuPointer;
  public static int p_em_currentMenuScroll;
  public static String p_em_currentMenuTextboxString;
  public static int p_em_currentMenuTopic;
  public static int p_em_currentMenuType;
  public static int p_em_cursorY;
  public static boolean p_em_gotoGame;
  public static boolean p_em_introMode;
  public static int p_em_maxLines;
  public static int p_em_specialIngameMenu;
  public static int p_em_specialStartMenu;
  public static int p_em_stackPos;
  public static int p_em_textboxCurrentLine;
  public static boolean p_gameIntroInited;
  public static boolean p_game_menuInited;
  public static boolean p_inGame;
  public static short[] p_indexTable2;
  public static int p_lastCursorBlink;
  public static MrGame p_mrgame;
  public static byte[] p_options;
  public static int p_pointer_drag_y;
  public static boolean p_pointer_dragged;
  public static boolean p_pointer_moved;
  public static int p_pointer_x;
  public static int p_pointer_y;
  public static int p_tbCurrentLine;
  public static int p_tb_no_dragLine;
  public static boolean repaintScreen;
  public static int smoothtime;
  public static int tb_lScrollLine;
  public static int tb_numPages;
  public static String[] p_allTexts = new String[214];
  public static int[] p_em_menuStack = new int[5];
  public static int[] p_em_pointerStack = new int[5];
  public static int[] p_em_currentMenuElements = new int[13];

  public static
  void em_setSpecialStartMenu(int menuid)
  {
    p_em_specialStartMenu = menuid;
  }

  public static
  void em_setSpecialIngameMenu(int menuid)
  {
    p_em_specialIngameMenu = menuid;
  }

  public static
  void menu_start()
  {
    if (p_em_introMode) {
      gfx_loadGroup(1);
      txt_loadGroup(1);
      p_options[0] = 0;
      // Accepting element 9 sets option 0 to 1 (see p_em_runkoAction). Otherwise it stays 0.
      em_confirm(9);
    }
    else {
      p_em_gotoGame = false;
      em_resetStack();
      if (p_inGame) {
        if (p_em_specialIngameMenu != -1) {
          em_pushMenu(p_em_specialIngameMenu);
          // The special menu is used only once and then cleared.
          p_em_specialIngameMenu = -1;
        }
        else em_pushMenu(2);
        sfx_pauseAll();
      }
      else {
        txt_loadGroup(2);
        if (!p_game_menuInited) {
          p_customizationStuff();
          // Checked again after p_customizationStuff, so emi_init runs only when the flag is still
          // clear.
          if (!p_game_menuInited) {
            emi_init();
            p_game_menuInited = true;
          }
        }
        // Menu 0 is always pushed first, so back from a special start menu returns to it.
        em_pushMenu(0);
        if (p_em_specialStartMenu != -1) {
          em_pushMenu(p_em_specialStartMenu);
          p_em_specialStartMenu = -1;
        }
      }
    }
  }

  public static
  void menu_preinit()
  {
    p_em_introMode = true;
    p_em_specialStartMenu = -1;
    p_gameIntroInited = false;
    p_game_menuInited = false;
    p_em_currentMenuTopic = -1;
    p_em_specialIngameMenu = -1;
    p_em_cursorY = -1;
    p_em_confirming = false;
    customization_preinit();
  }

  public static
  void menu_unload()
  {
    txt_unloadGroup(2);
    p_em_confirmText = null;
  }

  public static
  boolean menu_logic()
  {
    if (p_em_introMode) {
      // The intro does not start while a confirmation is open.
      if (!p_gameIntroInited && !p_em_confirming) {
        emi_introStart();
        p_gameIntroInited = true;
      }
      repaintScreen = true;
      return true;
    }
    if (p_em_gotoGame) {
      // false tells the caller to leave the menu.
      return false;
    }
    if (p_pointer_moved) {
      p_em_pointerSelect();
    }
    p_em_pointerScrollTextbox();
    // These two loops keep the pointer inside the visible window [scroll, scroll + maxLines - 1].
    // With maxLines 5, pointer 7 and scroll 0, scroll ends at 3.
    for (; p_em_currentMenuScroll > p_em_currentMenuPointer; p_em_currentMenuScroll--) ;
    for (; p_em_currentMenuScroll + p_em_maxLines <= p_em_currentMenuPointer; p_em_currentMenuScroll++) ;
    p_em_updateCursorY();
    repaintScreen = true;
    return true;
  }

  public static
  boolean p_em_pointerSelect()
  {
    int px = p_pointer_x;
    int py = p_pointer_y;
    // The list area runs from Y_RES/32*2+70 down to Y_RES minus font 0 height minus 20. With Y_RES
    // 480 its top is 100.
    if (px < 0 || px >= dynamic_X_RES || py < dynamic_Y_RES / 32 * 2 + 60 + 10
        || py >= dynamic_Y_RES - (gfx_getFontHeight(0) + 0) - 20) {
      return false;
    }

    int menuelementheight = gfx_getFontHeight(8195) + 0;
    // Turns the pixel row into a list line. With py 150, top 100 and element height 25, the line
    // is scroll + 2.
    int line = (py - (dynamic_Y_RES / 32 * 2 + 60 + 10)) / menuelementheight + p_em_currentMenuScroll;
    if (line < p_em_currentMenuScroll || line >= p_em_maxLines + p_em_currentMenuScroll || line >= p_em_currentMenuLength
        || py - (dynamic_Y_RES / 32 * 2 + 60 + 10) <= 0) {
      return false;
    }
    // Only visibility 0 can be selected. Hidden elements (2) never reach the list, and other
    // values are shown but skipped.
    if (p_indexTable2[p_em_currentMenuElements[line] * 4 + 2 + 719] == 0) {
      p_em_currentMenuPointer = line;
      return true;
    }

    return false;
  }

  public static
  void p_em_pointerScrollTextbox()
  {
    if (!p_pointer_dragged)
      p_tb_no_dragLine = p_em_textboxCurrentLine;
    else if (p_em_currentMenuType == 1) {
      int lines = p_pointer_drag_y / gfx_getFontHeight(8195);
      p_em_textboxCurrentLine = p_tb_no_dragLine + lines;
      if (p_em_textboxCurrentLine < 0)
        p_tb_no_dragLine = p_em_textboxCurrentLine = 0;
      if (p_em_textboxCurrentLine > tb_lScrollLine)
        p_tb_no_dragLine = p_em_textboxCurrentLine = tb_lScrollLine;
    }
  }

  public static
  void em_invokeCustomConfirmation(String text)
  {
    p_em_confirming = true;
    p_em_confirmText = text;
    p_em_confirmElement = -1;
  }

  public static
  boolean em_hasElementConfirmation(int elId)
  {
    // Only action types 2 and 3 whose parameter is 1 ask for confirmation.
    return (p_indexTable2[elId * 4 + 719] == 3 || p_indexTable2[elId * 4 + 719] == 2) && p_indexTable2[elId * 4 + 1 + 719] == 1;
  }

  public static
  boolean em_confirm(int elementid)
  {
    return em_confirm(elementid, false);
  }

  public static
  boolean em_confirm(int elementid, boolean sizeChanged)
  {
    int type_h = p_indexTable2[elementid * 4 + 1 + 719];
    // Returns true when the action may run now: no confirmation is required, or one is already
    // open. Returns false after opening a confirmation, so the caller holds the action back.
    if (p_em_confirming || type_h != 1) {
      return true;
    }
    p_em_confirming = true;
    p_em_confirmElement = elementid;
    p_em_confirmText = emi_getConfirmationText(elementid);
    if (p_em_confirmText == null)
      p_em_confirmText = txt_stringParam(p_allTexts[3], p_allTexts[p_indexTable2[elementid * 4 + 3 + 719]], 1);
    p_tb_make(8195, p_em_confirmText, dynamic_X_RES - 0,
        dynamic_Y_RES - (gfx_getFontHeight(0) + 0) - 20 - (dynamic_Y_RES / 32 * 2 + 60 + 10), false);
    p_confirmationPage = 0;
    return false;
  }

  public static
  void em_doAction(int elementid, int action)
  {
    int type_l = p_indexTable2[elementid * 4 + 719];
    int type_h = p_indexTable2[elementid * 4 + 1 + 719];
    // The customization hook can swallow the action by returning false.
    if (!customization_doAction(elementid, action)) {
      return;
    }

    if (type_l == 1 && action == 1) {
      em_pushMenu(type_h);
    }
    if (type_l == 4 && action == 1) {
      // Flips the option byte between 0 and 1 and saves it. Option 0 also stops all sound effects.
      p_options[type_h] = (byte) (1 - p_options[type_h]);
      mrg_saveOptions();
      if (type_h == 0) {
        sfx_stopAll();
      }
    }
    if (type_l == 2 && action == 1 && em_confirm(elementid)) {
      p_em_runkoAction(elementid);
    }
    if (type_l == 3 && action == 1 && em_confirm(elementid)) {
      emi_gameAction(elementid);
    }
  }

  public static
  void p_em_runkoAction(int elementid)
  {
    if (elementid == 11) {
      p_em_gotoGame = true;
    }
    if (elementid == 5) {
      mrg_exitApp();
    }
    if (elementid == 13) {
      em_popMenu();
    }
    if (elementid == 14) {
      if (p_em_confirmElement != -1) {
        // p_em_confirming is still true here, so em_confirm returns true and the confirmed action
        // runs at once. Clearing the flag first would open the confirmation again.
        em_doAction(p_em_confirmElement, 1);
        p_em_confirming = false;
      }
      else {
        p_em_confirming = false;
      }
    }
    if (elementid == 15) {
      p_em_confirming = false;
      if (p_em_confirmElement != -1)
      {
      }
    }
    if (elementid == 7) {
      p_hs_resetAll();
    }
    if (elementid == 9) {
      p_options[0] = 1;
    }
  }

  public static
  void p_em_exitIntro()
  {
    // The intro flag must be cleared before menu_start, or menu_start takes the intro branch
    // again.
    p_em_introMode = false;
    gfx_unloadGroup(1);
    txt_unloadGroup(1);
    menu_start();
    mrg_resetKeys();
  }

  public static
  void menu_keyPressed(int k)
  {
    if (p_em_gotoGame) {
      return;
    }
    if (p_em_confirming) {
      if (mrg_isKey(k, 262162)) {
        em_doAction(14, 1);
      }
      if (mrg_isKey(k, 196630)) {
        em_doAction(15, 1);
      }
      if (mrg_isKey(k, 131086) && --p_confirmationPage < 0) {
        p_confirmationPage = 0;
      }
      if (mrg_isKey(k, 131088) && ++p_confirmationPage >= tb_numPages - 1) {
        p_confirmationPage = tb_numPages - 1;
      }
      return;
    }
    if (p_em_introMode) {
      if (p_gameIntroInited && mrg_isKey(k, 327707)) {
        p_em_exitIntro();
      }
      return;
    }
    switch (p_em_currentMenuType) {
      case 0:
        int move = 0;
        if (mrg_isKey(k, 131086))
          move = -1;
        if (mrg_isKey(k, 131088))
          move = 1;
        // Steps with wrap-around until it lands on an element with visibility 0. The menu must
        // hold at least one such element, or this loop never ends.
        while (move != 0) {
          cursorBlink = true;
          p_lastCursorBlink = smoothtime;
          p_em_currentMenuPointer += move;
          if (p_em_currentMenuPointer < 0)
            p_em_currentMenuPointer = p_em_currentMenuLength - 1;
          if (p_em_currentMenuPointer >= p_em_currentMenuLength)
            p_em_currentMenuPointer = 0;
          if (p_indexTable2[p_em_currentMenuElements[p_em_currentMenuPointer] * 4 + 2 + 719] == 0) {
            move = 0;
          }
        }
        int elementid = p_em_currentMenuElements[p_em_currentMenuPointer];
        // Key 262162 takes precedence and always gives action 1. The other two keys give actions 2
        // and 3.
        if (mrg_isKey(k, 262162) || mrg_isKey(k, 131104) || mrg_isKey(k, 131106)) {
          int action = 1;
          if (!mrg_isKey(k, 262162)) {
            if (mrg_isKey(k, 131104))
              action = 2;
            else if (mrg_isKey(k, 131106))
              action = 3;
          }
          em_doAction(elementid, action);
        }
        break;
      case 1:
        if (customization_isKeyPressed(k, p_game_menuInited && p_em_stackPos >= 0 ? p_em_menuStack[p_em_stackPos] : 0)) {
          return;
        }

        if (mrg_isKey(k, 131088)) {
          // p_tb_changePage works on the shared p_tbCurrentLine, so the line is copied in and back
          // out around it.
          p_tbCurrentLine = p_em_textboxCurrentLine;
          p_tb_changePage(1);
          p_em_textboxCurrentLine = p_tbCurrentLine;
        }
        if (mrg_isKey(k, 131086)) {
          p_tbCurrentLine = p_em_textboxCurrentLine;
          p_tb_changePage(3);
          p_em_textboxCurrentLine = p_tbCurrentLine;
        }
        if (p_em_textboxCurrentLine > tb_lScrollLine) {
          p_em_textboxCurrentLine = tb_lScrollLine;
        }
        if (p_em_textboxCurrentLine < 0) {
          p_em_textboxCurrentLine = 0;
        }
        break;
      case 2:
        if (p_em_stackPos >= 0) {
          emi_gameMenu_keyPressed(k, p_em_menuStack[p_em_stackPos]);
        }
        if (mrg_isKey(k, 131086) || mrg_isKey(k, 131088)) {
          cursorBlink = true;
          p_lastCursorBlink = smoothtime;
        }
        // Returns here, so type 2 menus never reach the back-key handling below.
        return;
      default:
        break;
    }
    if (mrg_isKey(k, 196630)) {
      // At the root the back key either returns to the game (element 11) or exits through element
      // 5. Deeper levels pop one menu (element 13).
      if (p_em_stackPos == 0) {
        if (p_inGame)
          em_doAction(11, 1);
        else
          em_doAction(5, 1);
      }
      else {
        em_doAction(13, 1);
      }
    }
  }

  public static
  void menu_keyReleased(int k)
  {
    if (p_em_currentMenuType == 2) {
      // The back key is not passed to the game menu's release handler.
      if (!mrg_isKey(k, 196630) && p_em_stackPos >= 0) {
        emi_gameMenu_keyReleased(k, p_em_menuStack[p_em_stackPos]);
      }
    }
    if (mrg_isKey(k, 350)) {
      // Acts as a tap on the bottom bar when no list item was hit, or whenever a confirmation is
      // open. A centre band two font-heights wide maps to neither side.
      if (p_pointer_y > dynamic_Y_RES - 1 - gfx_getFontHeight(1024) && (!p_em_pointerSelect() || p_em_confirming)) {
        if (p_pointer_x < (dynamic_X_RES >> 1) - gfx_getFontHeight(8195))
          p_mrgame.keyPressed(305);
        else if (p_pointer_x > (dynamic_X_RES >> 1) + gfx_getFontHeight(8195))
          p_mrgame.keyPressed(306);

        if (p_em_currentMenuType != 2) {
          if (p_em_isPointerOnArrow(1)) {
            p_mrgame.keyPressed(304);
          }
          if (p_em_isPointerOnArrow(0)) {
            p_mrgame.keyPressed(303);
          }
          if (p_em_isPointerOnArrow(2)) {
            p_mrgame.keyPressed(301);
          }
          if (p_em_isPointerOnArrow(3)) {
            p_mrgame.keyPressed(302);
          }

        }
      }
      else if (!p_em_confirming && p_em_currentMenuType == 0) {
        if (p_em_pointerSelect()) {
          // A tapped list item is sent as the key code taken from table entry 18, the same code
          // type 4 menus use.
          p_mrgame.keyPressed(p_indexTable2[18] - 50);
          return;
        }
      }
      if (p_em_currentMenuType == 4) {
        p_mrgame.keyPressed(p_indexTable2[18] - 50);
      }
    }
  }

  public static
  void em_resetStack()
  {
    // -1 means empty. The first push moves to level 0.
    p_em_stackPos = -1;
  }

  public static
  int em_getMenuLength(int menuId)
  {
    int ret;
    int menuindex = p_indexTable2[menuId + 705];
    int menuType = p_indexTable2[menuindex + 0 + 633];
    // Only types 0 and 5 hold element lists. The count skips -1 slots and hidden (2) elements.
    if (menuType == 5 || menuType == 0) {
      ret = 0;
      for (int i = 3; i < p_indexTable2[menuindex + 2 + 633] + 3; i++) {
        int x = p_indexTable2[menuindex + i + 633];
        if (x == -1 || p_indexTable2[x * 4 + 2 + 719] == 2)
          continue;
        ret++;
      }

    }
    else {
      ret = 0;
    }
    return ret;
  }

  public static
  int em_getMenuTopic(int menuId)
  {
    int menuindex = p_indexTable2[menuId + 705];
    return p_indexTable2[menuindex + 1 + 633];
  }

  public static
  int em_getMenuElementFromMenu(int menuId, int n)
  {
    int menuindex = p_indexTable2[menuId + 705];
    short s = p_indexTable2[menuindex + 0 + 633];
    int l = 0;
    for (int i = 3; i < p_indexTable2[menuindex + 2 + 633] + 3; i++) {
      int x = p_indexTable2[menuindex + i + 633];
      if (x == -1 || p_indexTable2[x * 4 + 2 + 719] == 2) {
        continue;
      }
      // n counts visible entries only. Returns -1 when n is past the end.
      if (l == n) {
        return x;
      }
      l++;
    }

    return -1;
  }

  public static
  void p_em_initCurrentMenu()
  {
    // Requires p_em_stackPos >= 0.
    int menuid = p_em_menuStack[p_em_stackPos];
    int menuindex = p_indexTable2[menuid + 705];
    p_em_currentMenuType = (short) (p_indexTable2[menuindex + 0 + 633] & ~0x8000);
    p_em_currentMenuTopic = p_indexTable2[menuindex + 1 + 633];
    p_em_currentMenuLength = 0;

    p_em_currentMenuScroll = 0;
    int menuelementheight = gfx_getFontHeight(8195) + 0;
    // With Y_RES 480, font 0 height 20 and element height 25: (480-20-20-100)/25 = 13 lines.
    p_em_maxLines = (dynamic_Y_RES - (gfx_getFontHeight(0) + 0) - 20 - (dynamic_Y_RES / 32 * 2 + 60 + 10)) / menuelementheight;
    // Scroll starts at 0 and then shifts so a restored pointer stays visible.
    if (p_em_currentMenuScroll > p_em_currentMenuPointer) {
      p_em_currentMenuScroll = p_em_currentMenuPointer;
    }
    if (p_em_currentMenuScroll <= p_em_currentMenuPointer - p_em_maxLines) {
      p_em_currentMenuScroll = p_em_currentMenuPointer - p_em_maxLines + 1;
    }
    // Splash menus skip list building and the cursor update, and their length stays 0.
    if (customization_isMakeSplash(menuid)) {
      return;
    }
    if (p_em_currentMenuType == 0) {
      int firstOk = -1;
      for (int i = 3; i < p_indexTable2[menuindex + 2 + 633] + 3; i++) {
        int x = p_indexTable2[menuindex + i + 633];
        if (x == -1 || p_indexTable2[x * 4 + 2 + 719] == 2) {
          continue;
        }
        p_em_currentMenuElements[p_em_currentMenuLength] = x;
        if (firstOk == -1 && p_indexTable2[x * 4 + 2 + 719] == 0) {
          firstOk = p_em_currentMenuLength;
        }
        p_em_currentMenuLength++;
      }

      // If the restored or initial pointer lands on an unselectable element, it jumps to the first
      // selectable one.
      if (p_indexTable2[p_em_currentMenuElements[p_em_currentMenuPointer] * 4 + 2 + 719] != 0 && firstOk > -1) {
        p_em_currentMenuPointer = firstOk;
      }
    }
    else if (p_em_currentMenuType == 1) {
      String p_em_textboxText = "";

      int type = p_indexTable2[menuindex + 2 + 633];
      int text_id = p_indexTable2[menuindex + 3 + 633];
      switch (type) {
        case 1:
          p_em_textboxText = p_allTexts[text_id];
          if (menuid == 3) {
            p_em_textboxText += "\n\n" + p_allTexts[109];
          }

          break;
        case 2:
          // Ids of 256 and above leave the text empty.
          if (text_id < 256) {
            p_em_textboxText = hs_getHighscore_text(text_id);
          }

      }

      p_tb_make(8195, p_em_textboxText, dynamic_X_RES - 0,
          dynamic_Y_RES - (gfx_getFontHeight(0) + 0) - 20 - (dynamic_Y_RES / 32 * 2 + 60 + 10), false);
      p_em_textboxCurrentLine = 0;
      // A textbox menu counts as a single entry.
      p_em_currentMenuLength++;
    }
    else if (p_em_currentMenuType == 2) {
      emi_gameMenu_init(menuid);
    }
    p_em_updateCursorY();
  }

  public static
  String em_getCurrentMenuText()
  {
    return p_em_currentMenuTextboxString;
  }

  public static
  void em_storeActiveElement(int id)
  {
    if (p_em_stackPos >= 0) {
      p_em_pointerStack[p_em_stackPos] = id;
    }
  }

  public static
  void em_pushMenu(int menuid)
  {
    if (p_em_stackPos >= 0) {
      // Saves the pointer of the level being left so em_popMenu can restore it. The stack holds at
      // most 5 levels.
      p_em_pointerStack[p_em_stackPos] = p_em_currentMenuPointer;
    }
    p_em_stackPos++;
    p_em_menuStack[p_em_stackPos] = menuid;
    p_em_currentMenuPointer = 0;
    p_em_initCurrentMenu();
  }

  public static
  void em_selectItem(int elId)
  {
    em_doAction(elId, 1);
  }

  public static
  void em_back()
  {
    if (p_em_stackPos > 0) {
      em_popMenu();
    }
    else if (!p_inGame) {
      em_doAction(5, 1);
    }
    else {
      p_em_gotoGame = true;
    }
  }

  public static
  void em_popMenu()
  {
    // Requires p_em_stackPos >= 1. em_back checks this before calling.
    p_em_stackPos--;
    p_em_currentMenuPointer = p_em_pointerStack[p_em_stackPos];
    p_em_initCurrentMenu();
  }

  public static
  int em_getElementPosition(int menuid, int elementid)
  {
    int menuindex = p_indexTable2[menuid + 705];
    // Counts raw slots, including -1 and hidden ones, unlike em_getMenuElementFromMenu.
    for (int i = 0; i < p_indexTable2[menuindex + 2 + 633]; i++) {
      if (p_indexTable2[menuindex + 3 + i + 633] == elementid) {
        return i;
      }
    }

    return -1;
  }

  public static
  int em_getElementAmount(int menuid)
  {
    return p_indexTable2[p_indexTable2[menuid + 705] + 2 + 633];
  }

  public static
  int em_getElementIdAtPos(int menuid, int pos)
  {
    int mid = p_indexTable2[menuid + 705];
    return p_indexTable2[mid + pos + 3 + 633];
  }
}
