package com.rentenex.SCL;

import android.app.Activity;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Random;

public class MrGame extends Activity implements Runnable, View.OnTouchListener
{
	public static boolean p_mainGroupsLoaded = false;
	public static int loading_lastTime, loading_counter;
	
	public static byte[] p_indexTable1;
	public static short[] p_indexTable2;

	public static String[] p_allTexts = new String[214];
	public static MrGame p_mrgame;
	public static byte[] p_options;
	public static int dynamic_X_RES, dynamic_Y_RES;
	public static int smoothtime;
	public static short[] sinTable;
	public static int[] sound_priotable;
	public static int currentMusic;
	public static int gamemode;
	public static byte gameLevel;
	public static int score;
	public static int totalTime, totalHits, totalMisses;
	public static byte totalMostBricksCleared;
	public static boolean calculateStartPos, doLevelCompleteAnimation;
	public static boolean exitGame, goToMap, tryAgain, resetScore, showTextbox;

	// CALENDAR
	public static int p_cal_day, p_cal_month, p_cal_year, p_cal_secs;
	public static String p_cal_tmpstr;

	public static EditText mEditText;
	public static TextView mEditCaption;
	public static Button mTextInputButton;
	public static boolean mDo_textinput;
	public static EditorCallback mEditorCallback;
	public static boolean p_inputtingText = false;

	public static int p_bgColor;
	
	/**
	 * The text is laid out inside the border, and the box is then optionally shrunk to the
	 * content. crop_center bits: 4 and 8 together center it vertically, 4 alone aligns it to the
	 * bottom, 8 alone to the top. Bits 1 and 2 work the same way horizontally.
	 */
	public static void p_tb_makeBordered(int font, String text, int x, int y, int width, int height, int border_width, int border_height, int crop_center, boolean backup)
	{
		p_tb_make(font, text, width-(border_width<<1), height-(border_height<<1), backup);
		p_tbBorderX = x + border_width;
		p_tbBorderY = y + border_height;
		p_tbBorderWidth = width-(border_width<<1);
		p_tbBorderHeight = height-(border_height<<1);
		
		p_tbTextX = p_tbBorderX;
		p_tbTextY = p_tbBorderY;
		
		int stuffHeight = p_tb_stuffHeight;
		if (stuffHeight < p_tbBorderHeight)
		{
			// Text shorter than the inner box is centered vertically by default. Bit 8 alone
			// resets this to the top.
			p_tbTextY += (p_tbBorderHeight-stuffHeight)>>1;
		}
		
		if (crop_center != 0)
		{
		
			// Vertical cropping applies only to single-page text. Paged text keeps the full height
			// so it can scroll.
			if (tb_numPages == 1)
			{
				int margin_y = height - (border_height<<1) - stuffHeight;
				if ((crop_center & 4) != 0 && (crop_center & 8) != 0)
				{
					p_tbBorderY += margin_y >> 1;
					p_tbBorderHeight -= margin_y;
				}else
					if ((crop_center & 4) != 0)
					{
						p_tbTextY = p_tbBorderY + p_tbBorderHeight - stuffHeight;
						p_tbBorderY = p_tbTextY;
						p_tbBorderHeight = stuffHeight;
					}else if ((crop_center & 8) != 0)
					{
						p_tbTextY = p_tbBorderY;
						p_tbBorderHeight = stuffHeight;
					}
			}
			int margin_x = width-(border_width<<1)-p_tbMaxLineWidth;
			if ((crop_center & 1) != 0 && (crop_center & 2) != 0)
			{
				p_tbBorderX += margin_x >> 1;
				p_tbBorderWidth -= margin_x;
			}else
				if ((crop_center & 1) != 0)
				{
					p_tbBorderX += margin_x >> 1;
					p_tbBorderWidth -= margin_x >> 1;
				}else if ((crop_center & 2) != 0)
				{
					p_tbBorderWidth -= margin_x >> 1;
				}
		}
		// The border is added back around the cropped inner box.
		p_tbBorderX -= border_width;
		p_tbBorderY -= border_height;
		p_tbBorderWidth += border_width<<1;
		p_tbBorderHeight += border_height<<1;
		p_tbFont = font;
		p_tbCurrentLine = 0;
	}

	public static int p_tbBorderX, p_tbBorderY, p_tbBorderWidth, p_tbBorderHeight;
	public static int p_tbTextX, p_tbTextY;
	public static int p_tbFont;
	public static int p_tbCurrentLine;

	public static int p_tb_boxSizeHeight;
	public static int p_tb_realLineCount;
	public static int p_tb_stuffHeight;
	public static short[] p_tb_lines = new short[250];

	public static int p_tbMaxLineWidth;

	/**
	 * Direction 2 moves down a line and 4 moves up. The line is clamped to 0..tb_lScrollLine, and
	 * false means it was already at the limit.
	 */
	public static boolean p_tb_changeLine(int direction)
	{
		boolean success = true;

		if (direction == 2)
		{
			p_tbCurrentLine++;
			if (p_tbCurrentLine > tb_lScrollLine)
			{
				p_tbCurrentLine = tb_lScrollLine;
				success = false;
			}
		}
		if (direction == 4)
		{
			p_tbCurrentLine--;
			if (p_tbCurrentLine < 0)
			{
				p_tbCurrentLine = 0;
				success = false;
			}
		}

		return success;
	}

	/**
	 * Direction 3 pages up and 1 pages down, using the y offsets in p_tb_lines. Each successful
	 * page moves at least one line. Paging down returns false when the remaining lines fit in the
	 * box.
	 */
	public static boolean p_tb_changePage(int direction)
	{
		boolean success = false;

		if (direction == 3)
		{
			if (p_tbCurrentLine != 0)
			{
				int p_temp_line = p_tbCurrentLine;
				do
				{
					if (p_tbCurrentLine <= 0)
					{
						p_tbCurrentLine = 0;
						return true;
					}
					--p_tbCurrentLine;
				}while (p_tb_lines[p_temp_line] - p_tb_lines[p_tbCurrentLine] <= p_tb_boxSizeHeight);
				++p_tbCurrentLine;
				// Guarantees progress when a single line is taller than the box.
				if (p_temp_line == p_tbCurrentLine) --p_tbCurrentLine;
				success = true;
			}
		}
		if (direction == 1)
		{
			for (int n = p_tbCurrentLine + 1;n < p_tb_realLineCount;++n)
			{
				if (p_tb_lines[n] - p_tb_lines[p_tbCurrentLine] > p_tb_boxSizeHeight)
				{
					--n;
					if (p_tbCurrentLine != n)
					{
						p_tbCurrentLine = n;
					}else ++p_tbCurrentLine;
					success = true;
					break;
				}
			}
		}

		return success;
	}


	/**
	 * Moves the text origin and shifts the border by the same delta, so their relative offset is
	 * kept.
	 */
	public static void tb_setBorderedLocation(int x, int y)
	{
		int dx = x - p_tbTextX;
		int dy = y - p_tbTextY;
		p_tbTextX = x;
		p_tbTextY = y;
		p_tbBorderX += dx;
		p_tbBorderY += dy;
	}

	/**
	 * Converts Unix seconds to calendar fields using a year that starts in March, so the leap day
	 * falls at the end of the shifted year. 1461 is the number of days in four years and 153 the
	 * number of days from March through July.
	 */
	public static void p_cal_setTime(int unixsecs)
	{
		// day count shifted so that years start in March
		p_cal_day = unixsecs / 86400;
		p_cal_day += 718812;
		p_cal_day += 730;
		p_cal_day -= 28 + 31;
		p_cal_secs = unixsecs % 86400;
		p_cal_year = (p_cal_day * 4 + 3) / 1461;
		p_cal_day -= (p_cal_year * 1461) / 4;
		// Shifted month 0 is March. Example: shifted day 306 gives month (1530+2)/153 = 10 and day
		// 306+1-306 = 1, which becomes January 1 of the following year below.
		p_cal_month = (p_cal_day * 5 + 2) / 153;
		p_cal_day += 1 - (p_cal_month * 153 + 2) / 5;
		// Shifted months 10 and 11 are January and February, so they wrap to 1 and 2 and advance
		// the year.
		int tmp = p_cal_month / 10;
		p_cal_month += +3 - tmp * 12;
		p_cal_year += tmp;
	}

	public static void p_cal_fmt(int index, int val, int len)
	{
		String par = "" + val;
		p_cal_tmpstr = txt_stringParam(p_cal_tmpstr, par, index);
	}

	/**
	 * Placeholder 1 is the year, 2 the month, 3 the day, then 4, 5 and 6 are hours, minutes and
	 * seconds of p_cal_secs. Call p_cal_setTime first.
	 */
	public static String cal_format(String fmt)
	{
		p_cal_tmpstr = fmt;
		p_cal_fmt(1, p_cal_year, 4);
		p_cal_fmt(2, p_cal_month, 2);
		p_cal_fmt(3, p_cal_day, 2);
		p_cal_fmt(4, p_cal_secs / 3600, 2);
		p_cal_fmt(5, p_cal_secs / 60 % 60, 2);
		p_cal_fmt(6, p_cal_secs % 60, 2);
		return p_cal_tmpstr;
	}

	//-------------------------------------------------

	public static String mrp_textinput(String caption, String defaultText, int okTextID, int maxLength)
	{
		mEditCaption.setText(caption);
		mEditText.setText(defaultText);
		mTextInputButton.setText(p_allTexts[okTextID]);
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0]=new InputFilter.LengthFilter(maxLength);
		mEditText.setFilters(FilterArray);

		// The loop spins until something else clears mDo_textinput. If the code that clears it
		// needs the thread calling this, the call never returns.
		mDo_textinput = true;
		// p_inputtingText is set before each post, so the callback sees true on the first run and
		// false on the second.
		p_inputtingText = true;
		p_mrgame.runOnUiThread(mEditorCallback);
		while (mDo_textinput) ;
		p_inputtingText = false;
		p_mrgame.runOnUiThread(mEditorCallback);
		return mEditText.getText().toString();
	}

	public static void p_stats_init()
	{
	}

	public static void p_stats_exit()
	{
	}

	public static void stats_log(String msg)
	{
	}

	public static void stats_logEvent(String msg, String key, String val)
	{
	}

	public static void p_bmfont_init()
	{
	}

	public static void p_bmfont_free()
	{
	}

	/**
	 * Consecutive offset-table entries bound this font's character list. Unknown characters map to
	 * glyph 0.
	 */
	public static int p_bmfont_characterIndex_slow(int font, char c)
	{
		for (int n = 0;n < p_indexTable2[font + 1 - 3 + 42] - p_indexTable2[font - 3 + 42];++n)
		{
			if (p_indexTable2[p_indexTable2[font - 3 + 42] + n + 44] == (int)c)
			{
				return n;
			}
		}
		return 0;
	}

	public static int p_bmfont_stringWidth(int font, String s)
	{
		int w = 0;
		for (int i = 0;i < s.length();++i)
		{
			char c = s.charAt(i);
			int ci = p_bmfont_characterIndex_slow(font, c);
			w += p_indexTable1[p_indexTable2[font - 3 + 36] + ci + 0];
		}
		return w;
	}

	public static void p_bmfont_drawString(int font, String s, int x, int y)
	{
		for (int ii = 0;ii < s.length();ii++)
		{
			char c = s.charAt(ii);
			int ci = p_bmfont_characterIndex_slow(font, c);
			int ind = p_indexTable2[p_indexTable2[font - 3 + 847] + ci + 849];
			// Image indices are stored plus one. Zero means the glyph draws nothing but still
			// advances x.
			if (ind > 0)
			{
				int imx = x;
				int imy = y;
				gfx_drawImage(ind - 1, imx + p_indexTable1[p_indexTable2[font - 3 + 38] + ci + 163], imy + p_indexTable1[p_indexTable2[font - 3 + 40] + ci + 326], 20, 0);
			}
			x += p_indexTable1[p_indexTable2[font - 3 + 36] + ci + 0];
		}
	}

	public static Random rand_randomi;

	/**
	 * Integer.MIN_VALUE has no positive counterpart and stays negative.
	 */
	public static int abs(int xcd)
	{
		return xcd < 0 ? -xcd : xcd;
	}

	public static int rand()
	{
		if (rand_randomi == null) rand_randomi = new Random();
		// The sign bit is masked, so results lie in 0..2^31-1.
		return rand_randomi.nextInt() & 0x7fffffff;
	}

	/**
	 * Fixed-point Newton iteration converging toward 16*sqrt(input). input<<8 must not overflow,
	 * so input must be below 8388608. The 256 tolerance stops early: 64 returns 160 after one
	 * step, while the exact value is 128.
	 */
	public static int sqrt(int input)
	{
		int tolerance = 256;
		int x = input;
		while (true)
		{
			// Prevents division by zero. An input of 0 returns 0.
			if (x == 0) x = 1;
			// Calculate Iteration:
			int newx = ((input << 8) / x + x) >> 1;
			// Test for "close enough":
			if ((x - newx < tolerance) && ((newx - x) < tolerance))
			{
				return newx;
			}
			x = newx;
		}
	}

	/**
	 * 512 entries per full turn, with amplitude 1<<precision. Only the first quarter is generated,
	 * by the recurrence a[n] = k*a[n-1] - a[n-2] in 2^30 fixed point. With sintbl the table starts
	 * a quarter turn later, so it holds sine instead of cosine.
	 */
	public static short[] allocSinCosTable(int precision, boolean sintbl)
	{
		short[] cosTbl = new short[512];
		int i = 30 - precision;
		int sinadd = sintbl ? 128 : 0;
		long tmp2 = 1073741824L, tmp1 = 1073660973L;
		cosTbl[sinadd + 0] = (short)(tmp2 >> i);
		cosTbl[sinadd + 1] = (short)(tmp1 >> i);
		for (int i1 = 2;i1 < 128; i1++)
		{
			long tmp = (2147321946L * tmp1 >> 30) - tmp2;
			cosTbl[sinadd + i1 & 511] = (short)(tmp >> i);
			tmp2 = tmp1;
			tmp1 = tmp;
		}
		// Second quarter: entry 256-i = -entry i.
		for (i = 127;i >= 0;i--)
		{
			cosTbl[sinadd + 256 - i & 511] = (short)-cosTbl[sinadd + i & 511];
		}
		// Second half: entry 256+i = -entry i. Indices wrap with & 511.
		for (i = 255;i > 0;i--)
		{
			cosTbl[sinadd + 256 + i & 511] = (short)-cosTbl[sinadd + i & 511];
		}
		return cosTbl;
	}

	//-------------------------------------------------
	// highscore game specific

	public static String[] hs_data_string;
	public static int[] hs_data_int;

	public static int curHighscoreTable;

	// here we generate the highscore list as a text using word wrap boxes.
	public static void generateHighscores()
	{
		// hs_data_* are valid only between hs_load and hs_unload.
		hs_load(curHighscoreTable);
		StringBuffer sb = new StringBuffer();
		String s = null;
		for (int i = 0;i < 10;++i)
		{
			s = p_allTexts[121];
			s = txt_stringParam(s, "" + hs_data_int[10 + i], 1);
			s = txt_stringParam(s, hs_data_string[i], 2);
			s = txt_stringParam(s, "" + hs_data_int[i], 3);
			sb.append(s);
		}
		hs_unload();

		// The box starts below the header area, and flag 8 keeps the list at the top.
		int width = MrGame.dynamic_X_RES - 0;
		int height = MrGame.dynamic_Y_RES - (60 + MrGame.dynamic_Y_RES / 32 * 2 + 10 + 0 + (gfx_getFontHeight(0) + 0) + 20);
		p_tb_makeBordered(8195, sb.toString(), 0, (60 + MrGame.dynamic_Y_RES / 32 * 2 + 10), width, height, 0, 0, 8, true);
	}

	public static int placeOnHighscoreList;

	// the default score for highscore-item i
	public static int game_hs_defaultscore(int table, int i)
	{
		int score = 0;
		if (table == 2)
		{
			switch (i)
			{
				case 0:
					score = 150000;
					break;
				case 1:
					score = 125000;
					break;
				case 2:
					score = 100000;
					break;
				case 3:
					score = 80000;
					break;
				case 4:
					score = 70000;
					break;
				case 5:
					score = 60000;
					break;
				case 6:
					score = 50000;
					break;
				case 7:
					score = 40000;
					break;
				case 8:
					score = 30000;
					break;
				default:
					score = 20000;
					break;
			}
		}else
			if (table == 4)
			{
				switch (i)
				{
					case 0:
						score = 80000;
						break;
					case 1:
						score = 70000;
						break;
					case 2:
						score = 65000;
						break;
					case 3:
						score = 60000;
						break;
					case 4:
						score = 55000;
						break;
					case 5:
						score = 50000;
						break;
					case 6:
						score = 45000;
						break;
					case 7:
						score = 40000;
						break;
					case 8:
						score = 35000;
						break;
					default:
						score = 30000;
						break;
				}
			}else
				if (table == 3)
				{
					score = (10 - i) * 10000;
				}else
					if (table == 6)
					{
						score = (10 - i) * 50000 + 250000;
					}else
					{
						score = (10 - i) * 30000;
					}
		return score;
	}

	// the default extra field for highscore-item i
	public static int game_hs_defaultextra(int table, int i)
	{
		return 0;
	}

	// the default name for highscore-item i
	public static String game_hs_defaultname(int table, int i)
	{
		// 24+i must stay below 214, the size of p_allTexts.
		return p_allTexts[24 + i]; // get game specific string
	}

	//-------------------------------------------------

	public static void fonti_drawString(int font, String s, int x, int y)
	{
		if (font == 8192)
		{
			// With a sine amplitude of 0x4000, wobble spans about ±128, so each character moves up
			// to fh, an eighth of the font height. Neighbouring characters are 60 table steps
			// apart in phase.
			int fh = gfx_getFontHeight(3) >> 3;
			int f = smoothtime;
			for (int a = 0;a < s.length();a++)
			{
				int wobble = sinTable[f + a * 60 & 511] >> 7;
				String ss = "" + s.charAt(a);
				gfx_drawString(3, ss, x, y + (fh * wobble >> 7), 20);
				x += gfx_stringWidth(3, ss);
			}
		}else if (font == 8193)
		{
			gfx_drawString(3, s, x, y, 20);
			gfx_drawImage(93, MrGame.dynamic_X_RES >> 1, y + gfx_getFontHeight(3) / 2, 3, 0);
		}
	}

	public static int fonti_stringWidth(int font, String s)
	{
		return gfx_stringWidth(3, s);
	}

	public static int fonti_getFontHeight(int font)
	{
		return gfx_getFontHeight(3);
	}

	public static void game_loadingCallback(int progress, int maxprogress)
	{
		// If smoothtime went backwards, the stored time is moved behind it so the next call
		// repaints.
		if (loading_lastTime > smoothtime) loading_lastTime = smoothtime - 1000; // outdated loading time, rollback happened

		// Repaints at most once per 200 smoothtime units. loading_counter drives the trailing
		// characters in game_forcedPaint.
		if (smoothtime - loading_lastTime > 200)
		{
			mrg_forcePaintNow();
			loading_lastTime = smoothtime;
			loading_counter++;
		}
	}

	public static void game_forcedPaint()
	{
		gfx_setColor(0);
		gfx_fillRect(0, 0, dynamic_X_RES, dynamic_Y_RES);

		if (p_mainGroupsLoaded)
		{
			gfx_setColor(0xFFBB33);
			p_bgColor = 0x111111;
			int points = (loading_counter % 4);
			String text = p_allTexts[34];

			// Width comes from the full text, so the label does not shift as characters appear.
			int loadingWidth = gfx_stringWidth(8195, text);

			// Shows the text minus its last three characters plus 0 to 3 of them, cycling with
			// loading_counter. The text needs at least three characters.
			int stringLength = text.length() - 3 + points;
			int p_tmp = 0;

			gfx_drawString(8195, text.substring(p_tmp, p_tmp + stringLength), (dynamic_X_RES >> 1) - (loadingWidth >> 1), dynamic_Y_RES >> 1, 36);
		}else
		{
			gfx_setColor(0xFFBB33);
			// Before the main groups load, a bar slides across the screen, wrapping at the screen
			// width.
			gfx_fillRect((smoothtime >> 3) % dynamic_X_RES, dynamic_Y_RES >> 1, dynamic_X_RES>>4, dynamic_Y_RES>>6);
		}
	}

	//-------------------------------------------------
	// GAME SELECT ELEMENT


	public static boolean paintTopic;
	public static int sideScrollingX;
	public static byte shopItem;

	public static byte[] questProgression;
	public static int questProgressionArraySize, questProgressionArraySizeFinal2;
	public static boolean questmode;
	public static int questScore;

	public static void emi_init()
	{
		tryAgain = false;
		paintTopic = true;
		sideScrollingX = 0;
		curHighscoreTable = 0;
		placeOnHighscoreList = -1;

		resetScore = true;

		questScore = mrg_getIntOption(22);

		sound_priotable = p_getFile_int(0, 3784, 176, null);

		if (!loadGame())
		{
			questProgression = new byte[questProgressionArraySizeFinal2];
			resetGame();
		}

		setContinueVisibility();
	}

	public static boolean p_em_gotoGame;

	/**
	 * Continue reads its score from option 5, so a zero there sets these two menu table entries
	 * the other way.
	 */
	public static void setContinueVisibility()
	{
		if (mrg_getIntOption(5) == 0)
		{
			p_indexTable2[797] = 2;
			p_indexTable2[792] = 0;
		}else
		{
			p_indexTable2[797] = 0;
			p_indexTable2[792] = 1;
		}
	}

	public static void emi_paintExtendedMenu(int x_tmp, int menuID)
	{
	}

	public static void emi_gameAction(int elementID)
	{
		exitGame = false;
		goToMap = false;
		if (elementID == 1)
		{
			calculateStartPos = true;
			doLevelCompleteAnimation = false;
			gamemode = -1;
			questmode = true;
			p_em_gotoGame = true;
			stats_log("QUESTPLAY");
		}

		if (elementID == 27)
		{
			resetGame();
		}

		if (elementID >= 21 && elementID <= 26)
		{
			switch (elementID)
			{ // mode selection
			case 21:
				stats_log("CLASSIC");
				break;
			case 22:
				stats_log("STRATEGY");
				break;
			case 23:
				stats_log("PUZZLE");
				break;
			case 26:
				stats_log("PANICATTACK");
				break;
			}

			// Elements 21 to 26 map to game modes 0 to 5.
			gamemode = elementID - 21;
			gameLevel = (byte)(getNumberOfLevelsUnlocked(gamemode) - 1);
			questmode = false;

			// With only one level unlocked the game starts directly; otherwise menu 8 is shown.
			if (gameLevel == 0)
			{
				sfx_stopAll(); // stop music
				resetQuickplayStats();
				p_em_gotoGame = true;
			}else em_pushMenu(8);
		}

		if (elementID == 12)
		{
			levelFailed();

			if (currentMusic > -1)
			{
				sfx_stop(currentMusic);
				currentMusic = -1;
			}
			p_em_gotoGame = true;
			game_exit();
		}

		if (elementID == 18)
		{
			// Quickplay

			em_pushMenu(7);
			stats_log("QUICKPLAY");

			// For each of the last five questProgression bytes, -1 sets the matching menu table
			// entry to 1, otherwise 0.
			if (questProgression[questProgressionArraySize - 5] == -1)
			{
				p_indexTable2[809] = 1;
			}else
			{
				p_indexTable2[809] = 0;
			}

			if (questProgression[questProgressionArraySize - 4] == -1)
			{
				p_indexTable2[813] = 1;
			}else
			{
				p_indexTable2[813] = 0;
			}

			if (questProgression[questProgressionArraySize - 3] == -1)
			{
				p_indexTable2[817] = 1;
			}else
			{
				p_indexTable2[817] = 0;
			}

			if (questProgression[questProgressionArraySize - 2] == -1)
			{
				p_indexTable2[821] = 1;
			}else
			{
				p_indexTable2[821] = 0;
			}

			if (questProgression[questProgressionArraySize - 1] == -1)
			{
				p_indexTable2[825] = 1;
			}else
			{
				p_indexTable2[825] = 0;
			}
		}

		if (elementID == 19)
		{
			// Continue

			gamemode = p_options[4];
			gameLevel = p_options[3];
			totalMostBricksCleared = p_options[13];

			questmode = false;

			// Keeps the restored score instead of zeroing it at game start.
			resetScore = false;

			score = mrg_getIntOption(5);
			totalTime = mrg_getIntOption(9);
			totalHits = mrg_getIntOption(14);
			totalMisses = mrg_getIntOption(18);

			sfx_stopAll(); // stop music

			p_em_gotoGame = true;
		}

		if (elementID == 20)
		{
			em_pushMenu(9);
			sideScrollingX = 0;
			shopItem = 0;

			makeTrophyWindow();
		}

		if (elementID == 17)
		{
			doLevelCompleteAnimation = false;
			calculateStartPos = false;

			levelFailed();

			if (gamemode != -1)
			{
				showTextbox = false;

				if (currentMusic > -1)
				{
					sfx_stop(currentMusic);
					currentMusic = -1;
				}

				game_unload();
				gamemode = -1;
				game_start();
			}

			p_em_gotoGame = true;
		}
	}

	//-------------------------------------------------
	public static int fireworksTimer, introTimer, introImage;
	public static byte fireworks;

	public static void emi_introStart()
	{
		clpPlaySound(4, 200);

		gfx_loadGroup(1);
		cacheParticles();
		resetParticles();
		gfx_loadGroup(14);

		introTimer = 0;
		fireworksTimer = 0;
		fireworks = 0;
		introImage = 144;
	}

	public static int slerp(int a, int b, int t)
	{
		// Expects sinTable to swing ±0x4000, so the weight spans 0 to 256 and eases from a (t=0)
		// to b (t=256).
		return lerp(a, b, (sinTable[(t - 128) & 0x1ff] + 0x4000) >> 7);
	}

	public static int lerp(int a, int b, int t)
	{
		// t runs 0..256. Example: lerp(0, 100, 64) = 25.
		return +(a * (256 - t) + b * t) >> 8;
	}

	public static int tb_lScrollLine, tb_numPages;
}
