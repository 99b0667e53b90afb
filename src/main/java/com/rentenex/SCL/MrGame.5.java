package com.rentenex.SCL;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;

public class MrGame extends Activity implements Runnable, View.OnTouchListener {

    public static Paint p_gfx_paint = new Paint();

    public static int dynamic_X_RES;
    public static int dynamic_Y_RES;
    public static byte[] p_options;

    /**
     * TextBox -variables
     *
     */
    public static int tb_maxLines;
    public static String[] p_allTexts = new String[214];

    public static int tb_lScrollLine;
    public static int tb_numPages;

    /**
     *
     * Textbox files variables ----------------------
     *
     */
    public static int p_tb_lineCount;
    public static int p_tbCurrentLine;

    public static int p_em_maxLines;
    public static int p_em_textboxCurrentLine;
    public static boolean p_em_confirming;
    public static int p_em_currentMenuTopic;

    /**
     *
     * Menu stack variables ----------------------
     *
     */
    public static int p_em_stackPos;
    public static int[] p_em_menuStack = new int[5];

    /**
     *
     * Current menu variables ----------------------
     *
     */
    public static int p_em_currentMenuPointer;
    public static int p_em_currentMenuScroll;
    public static int p_em_currentMenuType;
    public static int p_em_currentMenuLength;
    public static boolean p_game_menuInited;
    public static int[] p_em_currentMenuElements = new int[13];

    public static int p_confirmationPage;
    public static boolean p_lb_fillScreen;

    public static int p_pointer_x;
    public static int p_pointer_y;
    public static boolean p_em_introMode;
    public static int p_bgColor;
    public static boolean p_inGame;
    public static boolean customization_smsBrowserSuccess;
    public static int customization_menuid;

    public static short[] p_indexTable2;
    public static int p_em_cursorY;

    /**
     * Each menu's slot list starts at p_indexTable2[p_indexTable2[menuid + 705] + 633]: the slot
     * count is two entries in and the slots follow. Inserting leaves the count unchanged, so the
     * list never grows.
     */
    public static void em_insertElementToPosition(int menuid, int elementid, int pos) {
        int menuindex = p_indexTable2[menuid + 705];
        // Shifts slots pos..count-2 up by one, so whatever sat in the final slot is overwritten.
        // Nothing is lost only when that slot holds the -1 that em_removeElement leaves behind.
        for (int i = p_indexTable2[menuindex + 2 + 633] - 1; i > pos; i--) {
            p_indexTable2[menuindex + i + 3 + 633] = p_indexTable2[menuindex + i + 2 + 633];
        }
        p_indexTable2[menuindex + pos + 3 + 633] = (short) elementid;
    }

    /**
     * The new element takes the position beforeElement had, pushing it and everything after it up
     * one slot.
     */
    public static void em_insertElement(int menuid, int elementid, int beforeElement) {
        em_insertElementToPosition(menuid, elementid, em_getElementPosition(menuid, beforeElement));
    }

    /**
     * "After" works by reading the element in the slot right behind afterElement (pos + 1) and
     * inserting before it, so the new element lands at pos + 1.
     */
    public static void em_addElement(int menuid, int elementid, int afterElement) {
        int pos = em_getElementPosition(menuid, afterElement);
        int menuindex = p_indexTable2[menuid + 705];
        em_insertElement(menuid, elementid, p_indexTable2[menuindex + 4 + pos + 633]);
    }

    public static void em_replaceElement(int menuId, int newId, int oldId) {
        int pos = em_getElementPosition(menuId, oldId);
        p_indexTable2[p_indexTable2[menuId + 705] + 3 + pos + 633] = (short) newId;
    }

    /**
     * Closes the gap by shifting later slots down one. The count stays as it is and the freed last
     * slot is marked -1.
     */
    public static void em_removeElement(int menuid, int elementid) {
        int pos = em_getElementPosition(menuid, elementid);
        int menuindex = p_indexTable2[menuid + 705];
        int menulen = p_indexTable2[menuindex + 2 + 633];
        for (int i = pos; i < menulen - 1; i++) {
            p_indexTable2[menuindex + i + 3 + 633] = p_indexTable2[menuindex + i + 4 + 633];
        }
        p_indexTable2[menuindex + menulen + 2 + 633] = -1;
    }

    /**
     * Returns the height of the current menu element (done here so you can
     * choose what size elements you have on your game (default is
     * string-height, so basically one line of text).
     */
    public static int em_getCurrentMenuElementHeight() {
        int menuelementheight;
        if (p_em_currentMenuType != 0) {
            menuelementheight = 0; // Choice selection type menu
        } else {
            menuelementheight = gfx_getFontHeight(8195);
            menuelementheight += 0;
        }
        return menuelementheight;
    }

    /**
     * Returns the height of the current menu (done here so you can choose what
     * size elements you have on your game (default is string-height, so
     * basically one line of text).
     */
    public static int em_getCurrentMenuHeight() {
        int menuHeight;
        if (p_em_currentMenuType != 0) {
            menuHeight = 0; // Choice selection type menu
        } else {
            int menuelementheight = gfx_getFontHeight(8195);
            menuelementheight += 0;
            menuHeight = p_em_currentMenuLength * menuelementheight;
            // Keeps the list between its top (Y / 32 * 2 + 70) and the area reserved at the
            // bottom. With Y = 320 and fontHeight(0) = 16, the cap is 320 - 16 - 20 - 90 = 194.
            if (menuHeight > dynamic_Y_RES - gfx_getFontHeight(0) - 0 - 20 - (dynamic_Y_RES / 32 * 2 + 60 + 10))
            {
                menuHeight = dynamic_Y_RES - gfx_getFontHeight(0) - 0 - 20 - (dynamic_Y_RES / 32 * 2 + 60 + 10);
            }
        }
        return menuHeight;
    }

    public static int em_getCurrentMenuWidth() {
        int menuWidth;
        if (p_em_currentMenuType != 0) {
            menuWidth = 0; // Choice selection type menu
        } else {
            int maxWidth = 0;
            // em_getSelectWidth measures the element under p_em_currentMenuPointer, so the pointer
            // is moved temporarily and must be restored afterwards.
            int oldPointer = p_em_currentMenuPointer;
            for (int i = 0; i < p_em_currentMenuLength; i++) {
                p_em_currentMenuPointer = i;
                int w = em_getSelectWidth(8195);
                if (w > maxWidth) {
                    maxWidth = w;
                }
            }
            p_em_currentMenuPointer = oldPointer;
            menuWidth = maxWidth;
        }
        return menuWidth;
    }

    public static int em_getSelectWidth(int font) {
        // Each element record is four shorts from offset 719: type, option index, visibility, text
        // index. Type 4 appends the on/off text.
        int elId = p_em_currentMenuElements[p_em_currentMenuPointer] * 4;
        int optIdx = p_indexTable2[elId + 1 + 719];
        StringBuffer sb = new StringBuffer();
        sb.append(p_allTexts[p_indexTable2[elId + 3 + 719]]);
        int result;
        if (p_indexTable2[elId + 719] == 4) {
            sb.append(" : ");
            sb.append((p_options[optIdx] != 0) ? p_allTexts[9] : p_allTexts[10]);
            result = gfx_stringWidth(font, sb.toString());
        } else {
            result = gfx_stringWidth(font, sb.toString());
        }
        return result;
    }

    /**
     * Arrow 0 is left, 1 right, 2 up, 3 down. Any other value returns false. Every zone lies in
     * the softkey bar, within one menu font height of the screen centre.
     */
    public static boolean p_em_isPointerOnArrow(int arrow) {
        boolean al = false;
        boolean ar = false;
        boolean au = false;
        boolean ad = false;
        if (p_pointer_y > dynamic_Y_RES - 1 - gfx_getFontHeight(1024)) {
            if (p_pointer_x < (dynamic_X_RES >> 1) - (gfx_getFontHeight(8195) >> 1)
                    && p_pointer_x > (dynamic_X_RES >> 1) - gfx_getFontHeight(8195)) {
                al = true;
            }
            if (p_pointer_x > (dynamic_X_RES >> 1) + (gfx_getFontHeight(8195) >> 1)
                    && p_pointer_x < (dynamic_X_RES >> 1) + gfx_getFontHeight(8195)) {
                ar = true;
            }
        }
        if (p_pointer_y > dynamic_Y_RES - 1 - gfx_getFontHeight(1024)
                && p_pointer_x > (dynamic_X_RES >> 1) - (gfx_getFontHeight(8195) >> 1)
                && p_pointer_x < (dynamic_X_RES >> 1) + (gfx_getFontHeight(8195) >> 1)) {
            // The up and down zones split at half a font height below the bar top. A touch exactly
            // on that line counts as neither.
            if (p_pointer_y < dynamic_Y_RES - 1 - gfx_getFontHeight(1024) + (gfx_getFontHeight(8195) >> 1)) {
                au = true;
            }
            if (p_pointer_y > dynamic_Y_RES - 1 - gfx_getFontHeight(1024) + (gfx_getFontHeight(8195) >> 1)) {
                ad = true;
            }
        }
        return (arrow == 0) ? (al) : (arrow == 1) ? (ar) : (arrow == 2) ? (au) : (arrow == 3) && (ad);
    }

    public static void customization_preinit() {
        customization_menuid = -1;
        customization_smsBrowserSuccess = false;
    }

    public static boolean customization_isKeyPressed(int k, int menuid) {
        if (menuid == 6) {
            // Menu 6 consumes every key. The menu passed on is the stack top, or 0 before the menu
            // is initialised or when the stack is empty.
            customization_keyPressedPurchaseSplash(k, p_game_menuInited == true && p_em_stackPos >= 0 ? p_em_menuStack[p_em_stackPos] : 0);
            return (true);
        }
        return (false);
    }

    public static boolean customization_doAction(int elementid, int action) {
        if (action == 1) {
            switch (elementid) {
                case 16:
                    customization_getTheAnotherGame();
                    break;
            }
        }
        return true;
    }

    public static void customization_keyPressedPurchaseSplash(int k, int menuId) {
        // Scrolling stops at the first and last line of the text box.
        if (mrg_isKey(k, 131088)) {
            if (p_tbCurrentLine < p_tb_lineCount - 1) {
                p_tb_changeLine(2);
            }
        } else if (mrg_isKey(k, 131086)) {
            if (p_tbCurrentLine > 0) {
                p_tb_changeLine(4);
            }
        } else if (mrg_isKey(k, 196630)) {
            em_popMenu();
        } else if (mrg_isKey(k, 262162)) {
            customization_launchPurchase(menuId);
        }
    }

    public static void customization_launchPurchase(int menuId) {
        // Only menu 6 opens the URL from the X-Mrg-GMG-URL property.
        if (menuId == 6) {
            customization_launchAnotherBrowser();
        } else {
            customization_launchBrowser();
        }
    }

    public static void customization_init() {
    }

    public static boolean customization_isMakeSplash(int menuid) {
        customization_menuid = menuid;
        return false;
    }

    public static boolean customization_isDrawSplash(int menuid) {
        return false;
    }

    public static String customization_stripQuotes(String url) {
        for (int l = 0; l < url.length(); l++) {
            if (url.charAt(l) == '\"') {
                url = url.substring(0, l) + url.substring(l + 1, url.length() - l - 1);
            }
        }
        return (url);
    }

    public static void customization_launchBrowser() {
        boolean success = true;

        if (success) {
            mrg_exitApp();
        }
    }

    public static void customization_launchAnotherBrowser() {
        // The app exits only when the browser launch reports success. Otherwise it keeps running.
        if (mrg_launchBrowser(AndroidGetJADProperty("X-Mrg-GMG-URL"))) {
            mrg_exitApp();
        }

    }

    public static void customization_getTheGame() {
        customization_launchBrowser();
    }

    public static void customization_getTheAnotherGame() {
        customization_launchAnotherBrowser();
    }

    public static boolean customization_isCustomizationMenu(int currentMenuId) {
        switch (currentMenuId) {
            case -1:
                return true;
            default:
                return false;
        }
    }

    public static void p_customizationStuff() {
        // Element 16 is the one customization_doAction routes to customization_getTheAnotherGame
        // for action 1.
        em_addElement(0, 16, 3);
        customization_init();
    }

    public static void p_em_updateCursorY() {
        if (p_em_currentMenuType == 0) {
            int menuelementheight = gfx_getFontHeight(8195);
            menuelementheight += 0;
            // Integer division comes first: Y = 480 gives 480 / 32 * 2 + 70 = 100 as the row 0
            // position.
            p_em_cursorY = dynamic_Y_RES / 32 * 2 + 60 + 10 + (p_em_currentMenuPointer - p_em_currentMenuScroll) * menuelementheight;
        } else {
            p_em_cursorY = -1;
        }
        // Checked last so that confirmation mode hides the cursor whatever the menu type.
        if (p_em_confirming) {
            p_em_cursorY = -1;
        }
    }

    /**
     *
     * @param up
     * @param down
     */
    public static void em_paintScrollArrows(boolean up, boolean down) {
        if (!p_lb_fillScreen) {
            // Subtraction binds before the shift, so this is (fontHeight(1024) + 1) >> 1, half the
            // softkey bar height. For a height of 15: yh = 8, and on a 320-pixel screen yc = 312,
            // then 311 after the decrement below.
            int yh = dynamic_Y_RES - (dynamic_Y_RES - 1 - gfx_getFontHeight(1024)) >> 1;
            int yc = dynamic_Y_RES - yh;
            int xc = dynamic_X_RES >> 1;
            int xw = yh;
            xc++;
            yc--;
            boolean au = p_em_isPointerOnArrow(2);
            boolean ad = p_em_isPointerOnArrow(3);
            if (au) {
                gfx_setColor(0xFFFFBB);
            } else {
                gfx_setColor(0xFFBB33);
            }
            // The flags only switch anti-aliasing on. Both arrows are always drawn, and
            // anti-aliasing is reset after each shape so it can't leak into the next one.
            if (up) {
                p_gfx_paint.setAntiAlias(true);
            }
            gfx_fillTriangle(xc - xw, yc - 1, xc, yc - yh - 1, xc + xw, yc - 1);
            p_gfx_paint.setAntiAlias(false);
            if (ad) {
                gfx_setColor(0xFFFFBB);
            } else {
                gfx_setColor(0xFFBB33);
            }
            if (down) {
                p_gfx_paint.setAntiAlias(true);
            }
            gfx_fillTriangle(xc - xw, yc + 1, xc, yc + yh + 1, xc + xw, yc + 1);
            p_gfx_paint.setAntiAlias(false);
            gfx_setColor(0x000000);
            if (up) {
                p_gfx_paint.setAntiAlias(true);
            }
            gfx_drawTriangle(xc - xw, yc - 1, xc, yc - yh - 1, xc + xw, yc - 1);
            p_gfx_paint.setAntiAlias(false);
            if (down) {
                p_gfx_paint.setAntiAlias(true);
            }
            gfx_drawTriangle(xc - xw, yc + 1, xc, yc + yh + 1, xc + xw, yc + 1);
            p_gfx_paint.setAntiAlias(false);
        }
    }

    public static void em_paintSoftkeys(int select_text_index, int back_text_index) {
        if (!p_lb_fillScreen) {
            p_bgColor = 0x111111;
            boolean lsk = false;
            boolean rsk = false;
            if (p_pointer_y > dynamic_Y_RES - 1 - gfx_getFontHeight(1024)
                    && p_pointer_y < dynamic_Y_RES) {
                // The softkey zones begin outside the left and right arrow zones, so a touch is
                // never both an arrow and a softkey.
                if (p_pointer_x < (dynamic_X_RES >> 1) - gfx_getFontHeight(8195)) {
                    lsk = true;
                } else if (p_pointer_x > (dynamic_X_RES >> 1) + gfx_getFontHeight(8195)) {
                    rsk = true;
                }
            }
            gfx_setColor(0xE5E5E5);
            if (lsk) {
                gfx_setColor(0xFFFFBB);
            }
            // -1 means no label on that side.
            if (select_text_index != -1) {
                gfx_drawString(1024, p_allTexts[select_text_index], (dynamic_X_RES >> 6) + 0,
                        dynamic_Y_RES - 1 - gfx_getFontHeight(1024), 20);
            }
            gfx_setColor(0xE5E5E5);
            if (rsk) {
                gfx_setColor(0xFFFFBB);
            }
            if (back_text_index != -1) {
                gfx_drawString(1024, p_allTexts[back_text_index],
                        dynamic_X_RES - (dynamic_X_RES >> 6) - 0,
                        dynamic_Y_RES - 1 - gfx_getFontHeight(1024), 24);
            }
        }
    }

    public static void em_drawTopic() {
        p_bgColor = 0x000000;
        gfx_setColor(0xFFFFFF);
        gfx_drawString(8195, p_allTexts[p_em_currentMenuTopic],
                dynamic_X_RES >> 1, (gfx_getFontHeight(3) + 0) / 2 + 10, 17);
    }

    public static void menu_paint() {
        gfx_setClip(0, 0, dynamic_X_RES, dynamic_Y_RES);

        if (p_em_confirming) {
            emi_paintBackground();
            int y = dynamic_Y_RES / 32 * 2 + 60 + 10;
            p_bgColor = 0x111111;
            gfx_setColor(0xFFFFFF);
            // Each confirmation page starts tb_maxLines lines after the previous one.
            tb_draw(8195, 0, y, p_confirmationPage * tb_maxLines);
            em_paintScrollArrows(p_confirmationPage > 0,
                    p_confirmationPage < tb_numPages - 1);
            em_paintSoftkeys(1, 2);
        } else if (p_em_introMode) {
            emi_introPaint();
            em_paintSoftkeys(106, -1);
        } else {
            emi_paintBackground();
            int y = dynamic_Y_RES / 32 * 2 + 60 + 10;
            int select_text = -1;
            boolean scrollup = false;
            boolean scrolldown = false;
            int back_text = -1;

            // Text 5 inside a submenu, otherwise 8 in game or 7 at the top level.
            back_text = ((p_em_stackPos > 0) ? 5 : (p_inGame ? 8 : 7));
            switch (p_em_currentMenuType) {
                case 0:
                    for (int i = p_em_currentMenuScroll;
                            i < p_em_currentMenuLength;
                            i++) {
                        // Draws at most p_em_maxLines rows starting from the scroll offset.
                        if (i - p_em_currentMenuScroll >= p_em_maxLines) {
                            break;
                        }
                        int elementid = p_em_currentMenuElements[i] * (5 - 1);
                        int typeLow = p_indexTable2[elementid++ + 719];
                        int typeHigh = p_indexTable2[elementid++ + 719];
                        int visibility = p_indexTable2[elementid++ + 719];
                        int textindex = p_indexTable2[elementid + 719];
                        String text = p_allTexts[textindex];
                        int color = 0xFFBB33;   // text colour

                        if (typeLow == 4)
                        {
                            text += " : ";
                            text += (p_options[typeHigh] == 1)
                                    ? p_allTexts[9] : p_allTexts[10];
                        }

                        // A disabled element is never highlighted and leaves select_text at -1,
                        // even under the pointer.
                        if (visibility == 1) {
                            color = 0x885555;   // disabled text colour
                        } else if (i == p_em_currentMenuPointer) {
                            color = 0xFFFFBB;   // selected text colour
                            if (typeLow == 4) {
                                select_text = 6;
                            } else if (typeLow == 5) // Type is Choice
                            {
                                // A choice shows the label of the value it would switch to: text
                                // 10 when the option is set, 9 when it isn't.
                                select_text = (p_options[typeHigh] != 0)
                                        ? 10 : 9;
                            } else {
                                select_text = 4;
                            }
                        }
                        p_bgColor = 0x111111;
                        gfx_setColor(color);
                        int font = (i == p_em_currentMenuPointer) ? (32768 | 8192)
                                : ((visibility == 1) ? (32768 | 8192 | 1) : 8195);
                        gfx_drawString(font, text, dynamic_X_RES >> 1, y, 1 | 16);
                        y += gfx_getFontHeight(8195) + 0;
                    }
                    if (p_em_currentMenuScroll > 0) {
                        scrollup = true;
                    }
                    if (p_em_currentMenuScroll < p_em_currentMenuLength - p_em_maxLines) {
                        scrolldown = true;
                    }
                    em_paintScrollArrows(scrollup, scrolldown);
                    em_paintSoftkeys(select_text, back_text);
                    break;
                case 1:
                    gfx_setColor(0xFFBB33);     // text colour
                    tb_draw(8195, 0, dynamic_Y_RES / 32 * 2 + 60 + 10, p_em_textboxCurrentLine);
                    if (p_em_textboxCurrentLine > 0) {
                        scrollup = true;
                    }
                    if (p_em_textboxCurrentLine < tb_lScrollLine) {
                        scrolldown = true;
                    }
                    em_paintScrollArrows(scrollup, scrolldown);
                    em_paintSoftkeys(select_text, back_text);
                    break;
                case 2:
                    // Needs p_em_stackPos >= 0, since the top of the menu stack is read directly.
                    emi_gameMenu_paint(p_em_menuStack[p_em_stackPos]);
                    break;
            }
        }
    }
    public static int[] hs_data_int;
    public static String[] hs_data_string;
    public static int hs_currentTable;

    /**
     * Reloads only when the table changes or nothing is loaded. Returns the 0-based row a score
     * would take, or -1 if it doesn't beat any of the ten.
     */
    public static int hs_queryPlace(int table, int score) {

        if (hs_currentTable != table || hs_data_int == null) {
            hs_load(table);
        }

        for (int i = 0; i < 10; i++) {
            if (score > hs_data_int[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Table layout: hs_data_int is five columns of ten rows (score, rank, extra, time, session ID
     * at offsets 0, 10, 20, 30, 40). hs_data_string is two columns (name at 0, checksum at 10).
     * Returns the 0-based row written, or -1 when nothing was stored.
     */
    public static int hs_addScore(int table, String name, int score, int extra,
            int sessionID, String checksum) {
        if (hs_currentTable != table || hs_data_int == null) {
            hs_load(table);
        }

        int scorePosition = -1;
        for (int i = 0; i < 10; i++) {
            // The comparison is strict, so a score equal to an existing one ranks below it.
            if (score > hs_data_int[i]) {
                if (sessionID == 0)
                {
                    // shift all bottom scores one index down and insert score
                    for (int shift = 8; shift >= i; shift--) // scores
                    {
                        for (int counter = 0; counter < 5; counter++) {
                            hs_data_int[shift + 1 + 10 * counter] = hs_data_int[shift + 10 * counter];
                        }
                        for (int counter = 0; counter < 2; counter++) // strings 
                        {
                            hs_data_string[shift + 1 + 10 * counter] = hs_data_string[shift + 10 * counter];
                        }
                    }
                } else // real scoring
                {
                    int sessionExists = -1;
                    // Has no break, so if the session ID appears more than once, the lowest
                    // matching row wins.
                    for (int x = 0; x < 10; x++) {
                        if (hs_data_int[x + 4 * 10] == sessionID) {
                            sessionExists = x;
                        }
                    }
                    if (sessionExists == -1) // session does not exists on the table
                    {
                        // shift all bottom scores one step down and insert score
                        for (int shift = 8; shift >= i; shift--) // scores
                        {
                            for (int counter = 0; counter < 5; counter++) {
                                hs_data_int[shift + 1 + 10 * counter] = hs_data_int[shift + 10 * counter];
                            }
                            for (int counter = 0; counter < 2; counter++) // strings 
                            {
                                hs_data_string[shift + 1 + 10 * counter] = hs_data_string[shift + 10 * counter];
                            }
                        }
                    } else
                    {
                        // if session  exists somewhere on the table
                        if (sessionExists < i) // and it is above the current score
                        {
                            // The session already holds a better place: nothing is written, -1 is
                            // returned and the table isn't saved.
                            break;
                        } else if (sessionExists > i) {
                            // shift the scores in between one step down,
                            // overwriting the old entry of this session
                            for (int shift = sessionExists - 1; shift >= i; shift--) // scores
                            {
                                // Only rows i..sessionExists-1 move, so the session's old, lower
                                // row is overwritten and each session keeps one entry.
                                for (int counter = 0; counter < 5; counter++) {
                                    hs_data_int[shift + 1 + 10 * counter] = hs_data_int[shift + 10 * counter];
                                }
                                for (int counter = 0; counter < 2; counter++) // strings 
                                {
                                    hs_data_string[shift + 1 + 10 * counter] = hs_data_string[shift + 10 * counter];
                                }
                            }
                        }
                        // otherwise just fall through and add the current score there
                    }
                }
                // set the score and extra data                
                hs_data_int[i] = score;
                // Placeholder only. The rank pass below rewrites the whole rank column.
                hs_data_int[i + 10] = i;
                hs_data_int[i + 20] = extra;
                // Seconds since the epoch, truncated to int.
                hs_data_int[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                hs_data_int[i + 40] = sessionID;
                // set the name                
                hs_data_string[i] = name;
                // set the checksum
                hs_data_string[i + 10] = (checksum == null) ? "" : checksum;

                scorePosition = i;
                break;
            }
        }

        if (scorePosition < 0) {
            scorePosition = -1;
        } else {
            // Ranks are 1-based. A row repeats the previous rank only when its score equals the
            // one above and its session ID is nonzero. Example: scores 50, 40, 40, 30, all with
            // sessions, get ranks 1, 2, 2, 4. A session-0 row always gets its row index + 1.
            int currentPosition = 1;
            int posScore = -1;
            for (int counter = 0; counter < 10; counter++) {
                if (hs_data_int[counter] == posScore && hs_data_int[counter + 4 * 10] != 0)
                {
                    hs_data_int[counter + 10] = currentPosition;
                } else {
                    hs_data_int[counter + 10] = counter + 1;
                    currentPosition = counter + 1;
                    posScore = hs_data_int[counter];
                }
            }
            // Saved only when a row was actually written.
            hs_save();
        }
        return scorePosition;
    }

}
