package com.rentenex.SCL;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Canvas.VertexMode;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Region.Op;
import android.graphics.Typeface;
import android.view.View;
import java.io.DataInputStream;
import java.io.IOException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import android.content.res.Configuration;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewAnimator;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import android.text.InputFilter;
import java.util.Random;

/**
 * Activity, game loop and touch handler in one class. Nearly all state is static, so every method
 * shares one canvas, one paint and one open data file.
 */
public class MrGame extends Activity implements Runnable, View.OnTouchListener
{
	
	//repainting
	
	
	public static boolean p_gameDisplay;
	public static boolean p_paused;
	
	//graphics
	
public static int dynamic_X_RES,
	   dynamic_Y_RES,
	   yMarginScrolling;
	
	
	public static int p_clip_x = 0;
	public static int p_clip_y = 0;
	/**
	 * Both values are 0 here because the resolution fields are still 0 when the class loads. Real
	 * values arrive only through gfx_setClip.
	 */
	public static int p_clip_width = dynamic_X_RES;
	public static int p_clip_height = dynamic_Y_RES;
	
	/**
	 * One paint is shared by all drawing and text measuring. Style, size and typeface stay set
	 * from the last call.
	 */
	public static Paint p_gfx_paint = new Paint();
	
	public static int p_gfx_currentColor = 0xFFFFFFFF;

	public static void gfx_fillRect(int x, int y, int width, int height)
	{
		p_gfx_paint.setStyle(Style.FILL);
		p_activeGraphics.drawRect(x, y, x + width, y + height, p_gfx_paint);
	}

	public static void gfx_drawRect(int x, int y, int width, int height)
	{
		p_gfx_paint.setStyle(Style.STROKE);
		p_activeGraphics.drawRect(x, y, x + width, y + height, p_gfx_paint);
	}
	
	//corners are not rounded, drawn as a plain rectangle
	public static void gfx_fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		p_gfx_paint.setStyle(Style.FILL);
		p_activeGraphics.drawRect(x, y, x + width, y + height, p_gfx_paint);
	}
	
	//corners are not rounded, drawn as a plain rectangle
	public static void gfx_drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		p_gfx_paint.setStyle(Style.STROKE);
		p_activeGraphics.drawRect(x, y, x + width, y + height, p_gfx_paint);
	}
	
	public static void gfx_fillEllipse(int x, int y, int width, int height)
	{
		RectF r = new RectF();
		r.top = y;
		r.bottom = y + height;
		r.left = x;
		r.right = x + width;
		p_gfx_paint.setStyle(Style.FILL);
		p_activeGraphics.drawOval(r, p_gfx_paint);
	}

	public static void gfx_drawEllipse(int x, int y, int width, int height)
	{
		RectF r = new RectF();
		r.top = y;
		r.bottom = y + height;
		r.left = x;
		r.right = x + width;
		p_gfx_paint.setStyle(Style.STROKE);
		p_activeGraphics.drawOval(r, p_gfx_paint);
	}
	
	public static void gfx_fillArc(int x, int y, int width, int height, int startAngle, int sweepAngle)
	{
		//TODO implement fillArc
	}

	public static void gfx_drawArc(int x, int y, int width, int height, int startAngle, int sweepAngle)
	{
		//TODO implement drawArc
	}
	
	/**
	 * The path returns to the first point, so the filled shape is closed.
	 */
	public static void gfx_fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2)
	{
		Path p = new Path();
		p.moveTo(x0, y0);
		p.lineTo(x1, y1);
		p.lineTo(x2, y2);
		p.lineTo(x0, y0);
		
		p_gfx_paint.setStyle(Style.FILL);
		p_activeGraphics.drawPath(p, p_gfx_paint);
	}

	public static void gfx_drawTriangle(int x0, int y0, int x1, int y1, int x2, int y2)
	{
		float[] vert = new float[] {x0, y0, x1, y1, x2, y2};
		p_gfx_paint.setStyle(Style.STROKE);
		p_activeGraphics.drawVertices(VertexMode.TRIANGLES, 6, vert, 0, null, 0, null, 0, null, 0, 0, p_gfx_paint);
	}
	
	/**
	 * Draws nine copies of the line on a 3x3 grid of one-pixel offsets. Anti-aliasing is switched
	 * off after each copy so later drawing stays aliased.
	 */
	public static void gfx_drawThickLineAA(int x1, int y1, int x2, int y2)
	{
		for (int x = -1; x <= 1; x++)
		{
			for (int y = -1; y <= 1; y++)
			{
				p_gfx_paint.setAntiAlias(true);
				gfx_drawLine(x1 + x, y1 + y, x2 + x, y2 + y);
				p_gfx_paint.setAntiAlias(false);
			}
		}
	}
	
	public static void gfx_drawVLine(int x, int y1, int y2)
	{
		// Swaps the ends so the height is never negative. For example, (5, 10, 3) fills y 3 with
		// height 7. Equal ends give height 0.
		if (y2 < y1)
		{
			int temp = y1;
			y1 = y2;
			y2 = temp;
		}
		
		gfx_fillRect(x, y1, 1, y2 - y1);
	}
	
	public static void gfx_drawHLine(int x1, int y, int x2)
	{
		if (x2 < x1)
		{
			int temp = x1;
			x1 = x2;
			x2 = temp;
		}
		
		gfx_fillRect(x1, y, x2 - x1, 1);
	}

	public static void gfx_drawLine(int x1, int y1, int x2, int y2)
	{
		p_activeGraphics.drawLine(x1, y1, x2, y2, p_gfx_paint);
	}

	public static void gfx_setClip(int x, int y, int width, int height)
	{
		p_clip_x = x;
		p_clip_y = y;
		p_clip_width = width;
		p_clip_height = height;
		
		p_resumeClip();
	}
	
	public static void p_resumeClip()
	{
		// REPLACE discards any sub-clip and restores the stored rectangle.
		p_activeGraphics.clipRect(p_clip_x, p_clip_y, p_clip_x + p_clip_width, p_clip_y + p_clip_height, Op.REPLACE);
	}

	public static void p_setSubClip(int x, int y, int width, int height)
	{
		// INTERSECT can only narrow the current clip. Call p_resumeClip to widen it again.
		p_activeGraphics.clipRect(x, y, x + width, y + height, Op.INTERSECT);
	}
	
	public static int gfx_getColor()
	{
		return p_gfx_currentColor;
	}
	
	public static void gfx_setColor(int rgb)
	{
		p_gfx_currentColor = rgb | 0xFF000000;
		p_gfx_paint.setColor(p_gfx_currentColor);
	}
	
	public static int gfx_getAlignX(int bits, int xsize)
	{
		// Bit 1 gives half the size, otherwise bit 8 gives the full size, otherwise 0. Bit 1 wins
		// if both are set. For example, xsize 100 with bit 1 gives 50.
		return (bits & 1) != 0 ? xsize >> 1 : (bits & 8) != 0 ? xsize : 0;
	}

	public static int gfx_getAlignY(int bits, int ysize)
	{
		return (bits & 2) != 0 ? ysize >> 1 : (bits & 32) != 0 ? ysize : 0;
	}
	
	public static int gfx_getFontHeight(int font)
	{
		int fontheight = 0;
		
		// Bit 0x8000 selects the fonti path. Otherwise only the low 7 bits pick the font, and
		// values of 3 or more read their height from index table 1.
		if ((font & 0x8000) != 0)
		{
			fontheight = fonti_getFontHeight(font & (~0x8000));
		}
		else
		{
			int realfont = font & 0x7F;
			
			if (realfont >= 3)
			{
				fontheight = p_indexTable1[489 + realfont - 3];
			}
			else
			{
				switch (realfont)
				{
					case 0: p_gfx_paint.setTextSize(35); break;
					case 1: p_gfx_paint.setTextSize(35); break;
					case 2: p_gfx_paint.setTextSize(35); break;
					default: p_gfx_paint.setTextSize(22); break;
				}
				
				Typeface f = p_getFont(realfont);
				p_gfx_paint.setTypeface(f);
				fontheight = (int)(p_gfx_paint.descent() - p_gfx_paint.ascent());
			}
		}
		
		return fontheight;
	}
	
	public static void p_setFont(Canvas g, int font)
	{
		int realfont = font & 0x7F;

		// The typeface is re-applied when the canvas, the font or the frame changes, so it is set
		// at least once per frame.
		if (p_fonts_activeGraphics != g
				|| p_fonts_activeFrame != frameNum
				|| p_fonts_activeFont != realfont)
		{
			p_fonts_activeGraphics = g;
			p_fonts_activeFrame = frameNum;
			p_fonts_activeFont = realfont;
			
			Typeface f = p_getFont(realfont);
			p_gfx_paint.setTypeface(f);
		}
	}
	
	public static Typeface p_getFont(int font)
	{
		switch (font & 0x7F)
		{
			case 0: return hack_font_b1;
			case 1: return hack_font_b2;
			case 2: return hack_font_b3;
			case 16: return hack_font_sm;
		}
		
		// Any font number not listed gives null.
		return null;
	}
	
	public static Typeface hack_font_b1 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	public static Typeface hack_font_b2 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	public static Typeface hack_font_b3 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	
	public static Typeface hack_font_sm = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	
	public static int p_fonts_activeFrame = -1;
	public static Canvas p_fonts_activeGraphics = null;
	
	public static int gfx_stringWidth(int font, String string)
	{
		// Case flags apply before measuring. If both are set, lower case wins because it runs
		// last.
		if ((font & 0x2000) != 0)
		{
			string = string.toUpperCase();
		}
		
		if ((font & 0x4000) != 0)
		{
			string = string.toLowerCase();
		}
		
		int width = 0;
		
		if ((font & 0x8000) != 0)
		{
			width = fonti_stringWidth(font & (~0x8000), string);
		}
		else
		{
			int realfont = font & 0x7F;
			
			if (realfont >= 3)
			{
				width = p_bmfont_stringWidth(realfont, string);
			}
			else
			{
				Typeface f = p_getFont(realfont);
		    	switch (realfont)
		    	{
		    		case 0: p_gfx_paint.setTextSize(35); break;
					case 1: p_gfx_paint.setTextSize(35); break;
					case 2: p_gfx_paint.setTextSize(35); break;
		    		default: p_gfx_paint.setTextSize(22); break;
		    	}
		    	
		    	//HACK ensure trailing/leading spaces are counted in width (bounds)
		    	if (string != null)
		    	{
			    	if (string.length() > 0)
			    	{
			    		char[] string_arr = string.toCharArray();
	
			    		// getTextBounds ignores blank ink, so one edge space is swapped for an
			    		// underscore to keep its width. Only one end is changed, and the trailing
			    		// end is preferred.
			    		if (string.charAt(string.length() - 1) == 32)
			    		{
			    			string_arr[string.length() - 1] = 95;		// 32 SPACE, 95 UNDERSCORE
			    			string = new String(string_arr);
			    		}
			    		else if (string.charAt(0) == 32)
			    		{
			    			string_arr[0] = 95;		// 32 SPACE, 95 UNDERSCORE
			    			string = new String(string_arr);
			    		}
			    	}
		    	}
		    	else
		    	{
		    		// A null string measures as width 0.
		    		string = "";
		    	}
		
		        Rect r = new Rect();
		        p_gfx_paint.setTypeface(f);
		        p_gfx_paint.getTextBounds(string, 0, string.length(), r);

		        width = r.width();
			}
		}
		
		return width;
	}
	
	/**
	 * Draws what gfx_stringWidth measures, with the same case flags and fonts, placed by the
	 * anchor like an image of gfx_stringWidth x gfx_getFontHeight pixels.
	 */
	public static void gfx_drawString(int font, String string, int x, int y, int anchor)
	{
		if ((font & 0x2000) != 0)
		{
			string = string.toUpperCase();
		}
		
		if ((font & 0x4000) != 0)
		{
			string = string.toLowerCase();
		}
		
		x -= gfx_getAlignX(anchor, gfx_stringWidth(font, string));
		y -= gfx_getAlignY(anchor, gfx_getFontHeight(font));
		
		if ((font & 0x8000) != 0)
		{
			fonti_drawString(font & (~0x8000), string, x, y);
		}
		else
		{
			int realfont = font & 0x7F;
			
			if (realfont >= 3)
			{
				p_bmfont_drawString(realfont, string, x, y);
			}
			else
			{
				// gfx_getFontHeight sets the text size and typeface, and the width measured from
				// the ink starts at its left bound.
				gfx_getFontHeight(font);
				p_setFont(p_activeGraphics, font);
				Rect r = new Rect();
				p_gfx_paint.getTextBounds(string, 0, string.length(), r);
				p_gfx_paint.setStyle(Style.FILL);
				p_activeGraphics.drawText(string, x - r.left, y - p_gfx_paint.ascent(), p_gfx_paint);
			}
		}
	}
	
	//timing
	
	public static int frameNum = 0;
	public static int gametime = 0;
	public static boolean gametimePaused = false;

	public static boolean cursorBlink;
	public static int p_lastCursorBlink = 0;
	
	public static int smoothtime = 0;
	
	public static int p_starttime = 0;
	public static int p_realtime = 0;
	public static int p_lasttime = 0;
	
	public static int p_timebufferlen = 0;
	public static int[] p_timebuffer = new int[4];
	public static int p_mspf = 0;
	
	/**
	 * Times are kept as int milliseconds since p_starttime. Int subtraction still gives the right
	 * difference after the cast wraps, as long as elapsed time stays under about 24 days.
	 */
	public static void mrp_initTime()
	{
		p_starttime = (int)System.currentTimeMillis();
		smoothtime = 0;
		p_realtime = 0;
		p_lasttime = 0;
		
		mrg_resetTime();
	}
	
	public static void mrg_resetTime()
	{
		frameNum = 0;
		
		p_timebufferlen = 0;
		
		timedelta = 0;
		gametime = 0;
		gametimePaused = false;
		// Starts smooth time at the current elapsed time, so the next frame's delta does not
		// include the time before the reset.
		smoothtime = (int)System.currentTimeMillis() - p_starttime;
		
		for (int i = 0; i < 4; i++)
		{
			p_timebuffer[i] = 0;
		}
		
		cursorBlink = true;
		p_lastCursorBlink = 0;
	}
	
	public static void mrp_doTime()
	{
        frameNum++;

		p_lasttime = smoothtime;
		p_realtime = (int)System.currentTimeMillis() - p_starttime;
		
		// Measured against the previous smoothed time, before this frame's smoothing is applied.
		int dif = p_realtime - p_lasttime;
		
		for (int i = 0; i < 3; i++)
		{
			p_timebuffer[i] = p_timebuffer[i + 1];
		}
		
		p_timebuffer[3] = p_realtime;
		if (p_timebufferlen < 4)
		{
			p_timebufferlen++;
		}
		
		if (p_timebufferlen > 1)
		{
			// Average ms per frame over the buffered span. For buffer 100, 116, 133, 150 this
			// gives (150-100)/3 = 16.
			p_mspf = (p_realtime - p_timebuffer[4 - p_timebufferlen]) / (p_timebufferlen - 1);
		}
		else
		{
			p_mspf = 0;
		}
		
		timedelta = smoothtime;
		smoothtime += p_mspf;
		// Advances by the average, then closes a quarter of the remaining gap to real time. For
		// example, 130 + 16 = 146, real time 150, so 146 + 1 = 147 and timedelta is 17.
		smoothtime += (p_realtime - smoothtime) >> 2;
		timedelta = smoothtime - timedelta;

		// A gap of more than a second, such as a pause or a clock jump, counts as a fixed 10 ms.
		if (dif < -1000 || dif > 1000)
		{
			timedelta = 10;
		}
		
		if (timedelta < 0)
		{
			timedelta = 0;
		}
		
		if (p_gameDisplay && !gametimePaused)
		{
			gametime += timedelta;
		}
		
		// The cursor toggles after more than 300 ms of smoothed time.
		if (smoothtime - p_lastCursorBlink > 300)
		{
			cursorBlink = !cursorBlink;
			p_lastCursorBlink = smoothtime;
		}
	}
	
	//options
	
	public static byte[] p_options;
	
	public static void p_loadOptions()
	{
		p_options = mrg_loadData("ropt");

		// Stored options are used only when exactly 27 bytes come back. Otherwise all entries are
		// zeroed, with 1 in entries 0 and 1.
		if (p_options == null || p_options.length != 27)
		{
			p_options = new byte[27];
			
			for (int o = 0; o < 27; o++)
			{
				p_options[o] = 0;
			}

			p_options[0] = 1;
			p_options[1] = 1;
		}
		
        // Entry 0 always ends at 0, whatever was stored.
        p_options[0] = 0;
	}
	
	public static void mrg_saveOptions()
	{
		mrg_saveData("ropt", p_options);
	}
	
	public static void mrg_setIntOption(int index, int value)
	{
		// Big-endian in four consecutive bytes, so index + 3 must be below 27. For example,
		// 0x01020304 is stored as 1, 2, 3, 4.
		p_options[index] = (byte)(value >> 24);
		p_options[index + 1] = (byte)((value >> 16) & 255);
		p_options[index + 2] = (byte)((value >> 8) & 255);
		p_options[index + 3] = (byte)(value & 255);
	}
	
	public static int mrg_getIntOption(int index)
	{
		return ((p_options[index] & 0xFF) << 24) | ((p_options[index + 1] & 0xFF) << 16)
		| ((p_options[index + 2] & 0xFF) << 8) | (p_options[index + 3] & 0xFF);
	}
	
	//index tables
	
	public static void p_loadIndexTables()
	{
		// File layout: 516 bytes, then 1012 big-endian shorts, then 86 big-endian ints. Any
		// failure is ignored and leaves the tables null or partly filled.
		try
		{
			data_openFile("i", 0);
			
			p_indexTable1 = new byte[516];
			data_readToByteArray(0, 516, p_indexTable1);
			
			p_indexTable2 = new short[1012];
			
			for (int j = 0; j < 1012; j++)
			{
				p_indexTable2[j] = p_currentFile.readShort();
			}
			
			p_indexTable3 = new int[86];
			
			for (int j = 0; j < 86; j++)
			{
				p_indexTable3[j] = p_currentFile.readInt();
			}
			
			data_closeFile();
		}
		catch (Exception e)
		{
			
		}
	}
	
	public static byte[] p_indexTable1;
	public static short[] p_indexTable2;
	public static int[] p_indexTable3;
	
	//screen
	
	public static boolean p_em_introMode;
	public static int p_em_confirmElement;
	
	public void sizeChanged(int w, int h)
	{
		dynamic_X_RES = w;
		dynamic_Y_RES = h;
		
		repaintAll = true;
		
		game_resolutionChanged();
		
		if (!p_gameDisplay)
		{
			p_em_initCurrentMenu();
		}
		
		//rebuild an open confirm dialog for the new size
		if (p_em_confirming)
		{
			p_em_confirming = false;
			em_confirm(p_em_confirmElement, true);
		}
	}
	
	/**
	 * Every paint starts with the full-screen clip.
	 */
	public static void p_realPaint()
	{
		repaintAll = true;
		
		if (repaintAll)
		{
			gfx_setClip(0, 0, dynamic_X_RES, dynamic_Y_RES);
		}
		
		if (p_forcedPaint)
		{
			if (p_lb_fillScreen)
			{
				//loading text with one to three animated dots
				String loadingText = p_allTexts[18];
				
				// Appends one to three dots, cycling each paint.
				for (int i = 0; i < p_loadingBoxCounter % 3 + 1; i++)
				{
					loadingText = loadingText + ".";
				}
				
				p_loadingBoxCounter++;
				
				// Measured with all three dots so the box keeps one size while the dots animate.
				// It is then widened by a quarter, for example 200 to 250.
				int stringWidth = gfx_stringWidth(0, p_allTexts[18] + "...");
				stringWidth += stringWidth >> 2;
				int stringHeight = 35;
				int yp = (dynamic_Y_RES >> 1) - (stringHeight >> 1) - stringHeight;
				
				gfx_setColor(0);
				// The black shadow is drawn first, offset, so the box covers most of it.
				gfx_fillRect((dynamic_X_RES >> 1) - (stringWidth >> 1) - 1, yp + 2, stringWidth, stringHeight << 1);
				gfx_setColor(33002);
				gfx_fillRect((dynamic_X_RES >> 1) - (stringWidth >> 1), yp, stringWidth, stringHeight << 1);
				gfx_setColor(16759603);
				gfx_drawRect((dynamic_X_RES >> 1) - (stringWidth >> 1), yp, stringWidth, stringHeight << 1);
				gfx_drawString(0, loadingText, (dynamic_X_RES >> 1) - (gfx_stringWidth(0, p_allTexts[18] + "...") >> 1), dynamic_Y_RES >> 1, 36);
				
				p_lb_fillScreen = false;
			}
			else
			{
				game_forcedPaint();
			}
		}
		else if (!p_gameDisplay)
		{
			menu_paint();
		}
		else
		{
			game_paint();
		}
	}
	
	//loading
	
	public static boolean mainTextLoaded;
	public static int p_loadingBoxCounter;
	
	public static void mrg_loading(int callerId, int objectId)
	{
		// Does nothing until the main text is loaded. Each call advances timing and requests a
		// full repaint.
		if (mainTextLoaded)
		{
			mrp_doTime();
			game_loadingCallback(callerId, objectId);
			repaintAll = true;
		}
	}
	
	public static void mrg_drawLoadingBox()
	{
		p_lb_fillScreen = true;
		mrg_forcePaintNow();
	}
	
	//pause / resume
	
	public void hideNotify()
	{
		if (p_em_introMode && !p_em_confirming)
		{
			p_mrgame.keyPressed(p_indexTable2[18] - 50);
		}
		
		repaintAll = true;
		
		sfx_pauseAll();
		
		// The in-game menu is not requested while text is being typed.
		if (p_gameDisplay && !p_inputtingText)
		{
			mrg_requestIngameMenu();
		}
		
		p_paused = true;
	}
	
	public void showNotify()
	{
		mrg_resetKeys();
		
		repaintAll = true;
		repaintScreen = true;
		
		if (p_em_introMode && !p_em_confirming)
		{
			p_mrgame.keyPressed(p_indexTable2[18] - 50);
		}
		
		sfx_unpauseAll();
		
		p_paused = false;
	}
	
	//POINTER
	
	
	public static boolean mrg_isPointerOnSoftkey1()
	{
		return p_pointer_y > (MrGame.dynamic_Y_RES - 1 - gfx_getFontHeight(1024))
		&& p_pointer_x < (MrGame.dynamic_X_RES >> 1) - (gfx_getFontHeight(8195) << 1);
	}
	
	public static boolean mrg_isPointerOnSoftkey2()
	{
		return p_pointer_y > (MrGame.dynamic_Y_RES - 1 - gfx_getFontHeight(1024))
		&& p_pointer_x > (MrGame.dynamic_X_RES >> 1) + (gfx_getFontHeight(8195) << 1);
	}
	
	//file reading
    
    public static DataInputStream p_currentFile = null;
    
    public static void data_closeFile()
    {
    	if (p_currentFile != null)
    	{
    		try
    		{
    			p_currentFile.close();
    		}
    		catch (Exception e)
    		{
    			
    		}
    		
    		p_currentFile = null;
    	}
    }
    
    public static void data_openFile(String filename, long skipBytes)
    {
    	
    	try
        {
    		// Reports progress before opening. Any previously open file is closed, so only one
    		// data file is ever open.
    		mrg_loading(4, (int)skipBytes);
    		
    		data_closeFile();
    		
    		DataInputStream is = new DataInputStream(p_mrgame.getClass().getResourceAsStream("/data/" + filename));
    		
    		// skip may skip fewer bytes than asked, so it repeats until the whole offset is
    		// consumed.
    		while (skipBytes > 0)
    		{
    			skipBytes -= is.skip(skipBytes);
    		}
    		
    		// If opening fails after the old file was closed, p_currentFile stays null.
    		p_currentFile = is;
        }
        catch (Exception e)
        {
        	
        }
    }
    
    public static void data_skip(long bytes)
		throws IOException
	{
		while (bytes > 0)
		{
			bytes -= p_currentFile.skip(bytes);
		}
	}
    
    public static void data_readToByteArray(int offset, int len, byte[] dest)
		throws IOException
	{
		int x;
		
		// read may return fewer bytes than asked, so it repeats until len bytes are in.
		while (len > 0)
		{
			x = p_currentFile.read(dest, offset, len);
			offset += x;
			len -= x;
		}
	}
    
    public static void data_readFile(String filename, int filepos, int len, byte[] dest)
	    throws IOException
	{
    	data_openFile(filename, filepos);
    	data_readToByteArray(0, len, dest);
    	data_closeFile();
    	mrg_loading(4, 0);
	}
	
	public static byte[] p_getFile_byte(int group, int filepos, int filesize, byte[] bytetable)
	{
		// The caller's array is reused when it is large enough. Read errors are ignored, so the
		// result may be only partly filled.
		if (bytetable == null || bytetable.length < filesize)
		{
			bytetable = new byte[filesize];
		}
		
		try
		{
			data_openFile("b" + group, filepos);
			data_readToByteArray(0, filesize, bytetable);
			data_closeFile();
		}
		catch (Exception e)
		{
			
		}
		
		return bytetable;
	}
	
	public static int[] p_getFile_int(int group, int filepos, int filesize, int[] inttable)
	{
		if (inttable == null || inttable.length < filesize >> 2)
		{
			inttable = new int[filesize >> 2];
		}
		
		byte[] bytetable = p_getFile_byte(group, filepos, filesize, null);
		
		// filesize is expected to be a multiple of 4. Bytes are big-endian, so 00 00 01 02 becomes
		// 258.
		for (int i = 0; i < filesize; i += 4)
		{
			inttable[i >> 2] = ((bytetable[i + 0] & 0xFF) << 24)
				+ ((bytetable[i + 1] & 0xFF) << 16)
				+ ((bytetable[i + 2] & 0xFF) << 8)
				+ ((bytetable[i + 3] & 0xFF));
		}
		
		return inttable;
	}
	
	public static short[] p_getFile_short(int group, int filepos, int filesize, short[] shorttable)
	{
		if (shorttable == null || shorttable.length < filesize >> 1)
		{
			shorttable = new short[filesize >> 1];
		}
		
		byte[] bytetable = p_getFile_byte(group, filepos, filesize, null);
		
		for (int i = 0; i < filesize; i += 2)
		{
			shorttable[i >> 1] = (short)((((bytetable[i] & 0xFF) << 8) + ((bytetable[i + 1] & 0xFF))));
		}
		
		return shorttable;
	}
	
	public static byte[] p_getvideoFile_byte(int group, int filepos, int filesize, byte[] bytetable)
	{
		if (bytetable == null || bytetable.length < filesize)
		{
			bytetable = new byte[filesize];
		}
		
		try
		{
			data_openFile("v" + group, filepos);
		    data_readToByteArray(0, filesize, bytetable);
		    data_closeFile();
		}
		catch (Exception e)
		{
			
		}
		
		return bytetable;
	}
	
	//text
	
	
	public static boolean p_inputtingText = false;
	
	public static void txt_loadGroup(int groupIndex)
	{
		// A group counts as loaded when its first string is present. Its strings fill the slots
		// from this index-table entry up to the next one.
		if (p_allTexts[p_indexTable2[groupIndex + 207]] == null)
		{
			try
			{
				data_openFile("l", p_indexTable3[groupIndex + 0]);

				for (int i = p_indexTable2[groupIndex + 207]; i < p_indexTable2[groupIndex + 1 + 207]; i++)
				{
					int l = p_currentFile.readUnsignedByte();
					
					//255 marks a length stored as an unsigned short
					if (l == 255)
					{
						l = p_currentFile.readUnsignedShort();
					}
					
					char[] text = new char[l];
					
					for (int v = 0; v < l; v++)
					{
						int k = p_currentFile.readUnsignedByte();
						
						// Each stored byte indexes a character map in index table 2.
						text[v] = (char)p_indexTable2[k + 216];
					}

					p_allTexts[i] = new String(text);
				}
				
				data_closeFile();
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	public static void txt_unloadGroup(int groupIndex)
	{
		// Clearing the slots makes the next txt_loadGroup read the group again.
		for (int i = p_indexTable2[groupIndex + 207]; i < p_indexTable2[groupIndex + 1 + 207]; i++)
		{
			p_allTexts[i] = null;
		}
	}
	
	public static String txt_stringParam(String s, String p1, int n)
	{
		String tmp = "%" + n;
		int pos = s.indexOf(tmp);
		String reply;

		if (pos == -1)
		{
			reply = s;
		}
		else
		{
			// Only the first "%n" is replaced. For example, ("Level %1", "3", 1) gives "Level 3".
			reply = s.substring(0, pos) + p1 + s.substring(pos + tmp.length(), s.length());
		}
		
		return reply;
	}
	
	
	//Text_Parameter -------------
	public static String txt_stringParam (String string, String[] parameters) {
		// Each parameter is applied in turn with its 1-based position. An empty array leaves the
		// string unchanged.
		for (int i=0; i<parameters.length; i++)
			string = txt_stringParam (string, parameters[i], i+1);
		return string;
	} // TXT_STRINGPARAM

	// Pointer input
	public static int p_pointer_x, p_pointer_y, p_pointer_lastPress_x,
			p_pointer_lastPress_y;
	public static int p_pointer_drag_x, p_pointer_drag_y;
	public static boolean p_pointer_dragged;
	public static boolean p_pointer_moved, p_pointer_movedPending = false;
	
	// Screen size used to accept pointer events
	
	public void pointerMoved(int x, int y) {
		p_pointer_x = x;
		p_pointer_y = y;
		p_pointer_movedPending = true;
	}

	public void pointerDragged(int x, int y) {
		p_pointer_dragged=true;
		// Drag is measured as last press minus current position, so moving right or down gives
		// negative values.
		p_pointer_drag_x=p_pointer_lastPress_x-x;
		p_pointer_drag_y=p_pointer_lastPress_y-y;
		p_pointer_x = x;
		p_pointer_y = y;
		
		p_pointer_movedPending = true;
	}
	
	public void pointerPressed(int x, int y) {
		p_pointer_x = x;
		p_pointer_y = y;
		p_pointer_lastPress_x = x;
		p_pointer_lastPress_y = y;
		p_pointer_movedPending = true;
		p_pointer_drag_y=0;
		p_pointer_drag_x=0;
		
		// 300 is the pointer key code
		if (p_pointer_x >= 0 && p_pointer_x < dynamic_X_RES && p_pointer_y >= 0
				&& p_pointer_y < dynamic_Y_RES)
			this.keyPressed(300);
	}

	public void pointerReleased(int x, int y) {
		p_pointer_x = x;
		p_pointer_y = y;
		p_pointer_movedPending = true;
		p_pointer_dragged=false;
		p_pointer_drag_y=0;
		p_pointer_drag_x=0;
		
		if (p_pointer_x >= 0 && p_pointer_x < dynamic_X_RES && p_pointer_y >= 0
				&& p_pointer_y < dynamic_Y_RES)
			keyReleased(300);
	}

	public static void mrg_forcePaintNow() {
		// Runs only when no paint is in progress. It then spins until the paint completes and
		// marks everything for repainting.
		if (p_paintFinished) {
			repaintScreen = false;
			p_forcedPaint = true;
			p_mrgame.p_repaintScreen();// Do the paint
			while (true) {
				try {
					Thread.yield();
				} catch (Exception e) {
				}
				if (p_paintFinished)
					break;
			}
			p_forcedPaint = false;
			repaintAll = true;// Reset all repaints
		} // if
	}

	public static SurfaceHolder mSurfaceHolder;
	public static boolean surfaceReady = false;
	
	public static int p_fonts_activeFont = -1; //Font to be used 

	public static boolean p_inGame;
	public static boolean p_paintFinished;
	// Graphics
	public static boolean p_doPaint = false, p_forcedPaint, repaintAll, repaintScreen;
	public static boolean p_lb_fillScreen, p_initializingState = false;
	public static short[][] p_globalPalettes;
	public static boolean p_gp_loaded = false;
	public static byte[] p_tempImage1 = new byte[531714];
	public static int[] p_tempImage2;
	public static Bitmap[] p_allImages = new Bitmap[309];
	public static int[] p_gfx_typetable_fake = new int[309];
	public static int p_riXres, p_riYres, p_riPalIndex;
	public static int[] p_riDestImage;
	
	// Text box backup, restored when returning to the game
	public static int p_tbBackupId, p_tbBackupFont, p_tbBackupWidth, p_tbBackupHeight;
	public static String p_tbBackupString;
	public static boolean p_tbBackupEmulateOld;
	
	// Thread

	public static Thread p_thread;
	// Paint(Graphics)
	public static Canvas p_activeGraphics;
	
	public static int[] p_keyBuffer = new int[20];
	public static boolean[] p_keys = new boolean[450];
	public static boolean p_newKeyEvent;
	public static boolean[] p_keyTypeBuffer = new boolean[20];
	public static int p_keyCounter = 0;

	// Accelerometer
	public static int p_acceleration_x, p_acceleration_y, p_acceleration_z;
	// HiScores
	public static int hs_currentTable;
	public static int p_cal_timezoneTemp;
	public static boolean activityInited = false;
	public static boolean p_mainGroupsLoaded;
	public static boolean mrg_isKey(int key, int splitKey) {
		int loops;
		// Values of 0x10000 and above pack a count in the upper 16 bits and a start offset into
		// p_indexTable2 in the lower 16. For example, 0x30005 matches any of p_indexTable2[5..7].
		if (splitKey >= 0x10000) {
			loops = splitKey >> 16;
			for (int i = 0; i < loops; i++) {
				if (p_indexTable2[(splitKey & 0xFFFF) + i] == key)
					// Check each defined keycode in turn
					return true;
			} // for
			return false;
		} else
			return (key == splitKey);
	} // mrg_isKey(int,int)

	public static boolean mrg_isKey(int splitKey) {
		int keycode, loops, i;
		if (splitKey >= 0x10000) {
			loops = splitKey >> 16;
			for (i = 0; i < loops; i++) {
				keycode = p_indexTable2[((splitKey & 0xFFFF) + i)];
				if (keycode < 450 && p_keys[keycode])
					return true;
			} // for
			return false;
		} else {
			if (splitKey < 450)
				return p_keys[splitKey];
			else
				return false;
		}
	} // mrg_isKey(int)

	public static synchronized void mrg_resetKeys() {
		p_keyCounter = 0;
		for (int i = 0; i < 450; ++i)
			p_keys[i] = false;
		// -1 puts the pointer outside the accepted screen area.
		p_pointer_x = -1;
		p_pointer_y = -1;
		p_pointer_lastPress_x = -1;
		p_pointer_lastPress_y = -1;		
	} // mrg_resetKeys
	
	public void keyPressed(int keycode) {
		// Codes are stored offset by 50, so only -50..399 are accepted and they land in 0..449,
		// the size of p_keys. Pointer code 300 is therefore held as 350.
		if (keycode + 50 >= 450 | keycode < -50)
			return;
		p_newKeyEvent = true;
		// The queue is shared with the game thread, which takes events out under the same lock.
		synchronized (MrGame.class) {
			// When the queue reaches 19 entries, all queued events and held keys are dropped rather
			// than overwriting, so the last slot of p_keyBuffer is never written.
			if (p_keyCounter >= p_keyBuffer.length - 1) { // To avoid blocking
				mrg_resetKeys();
			}
			p_keyBuffer[p_keyCounter] = keycode + 50;
			p_keyTypeBuffer[p_keyCounter] = true;
			p_keyCounter++;
		}
	}

	public void keyReleased(int keycode) {
		if (keycode + 50 >= 450 | keycode < -50)
			return;
		p_newKeyEvent = true;
		synchronized (MrGame.class) {
			if (p_keyCounter >= p_keyBuffer.length - 1) { // To avoid blocking
				mrg_resetKeys();
			}
			p_keyBuffer[p_keyCounter] = keycode + 50;
			p_keyTypeBuffer[p_keyCounter] = false;
			p_keyCounter++;
		}
	}
	
	public static void p_runKeyEvents() {
		int keycode;
		boolean pressed;

		if (p_pointer_movedPending) {
			p_pointer_movedPending = false;
			// p_pointer_moved is true for exactly one tick after any pointer event.
			p_pointer_moved = true; // work like a keypressed
		} // if
		else {
			p_pointer_moved = false;
		} // else

		for (int i = 0; ; i++) {
			// Each event is taken under the queue's lock, and the queue is emptied under it only
			// once no event is left, so none queued meanwhile by the UI thread is lost.
			synchronized (MrGame.class) {
				if (i >= p_keyCounter) {
					p_keyCounter = 0; // RESET
					break;
				}
				keycode = p_keyBuffer[i];
				pressed = p_keyTypeBuffer[i];
			}
			if (pressed) {
				p_keys[keycode] = true;
				if (!p_gameDisplay) {
					menu_keyPressed(keycode);
				} else {
					game_keyPressed(keycode);					
				}
			} else if (p_keys[keycode]) {
				p_keys[keycode] = false;
				if (!p_gameDisplay) {
					menu_keyReleased(keycode);
				} else {
					game_keyReleased(keycode);
				}				
			}
		} // for
	} // p_runKeyEvents
	
	public void p_repaintScreen() {
		p_paintFinished = false;
		p_doPaint = true;
		
		// Blocks, checking once a second, until the surface exists.
		while(!surfaceReady){
			try{
				Thread.sleep(1000);
			}catch (Exception e) {}
		}
		
		if(surfaceReady){
	        Canvas c = mSurfaceHolder.lockCanvas(null);
	        if(c != null){
	        	paint (c);
	        	mSurfaceHolder.unlockCanvasAndPost(c);
	        } else {
	        	p_paintFinished = true; // the surface went meanwhile: the frame is dropped
	        }
		}
	}
	
	public void paint(Canvas canvas) {
		// Resets the active font so the first font use in each frame selects it again.
		p_fonts_activeFont = -1;
		if (p_doPaint) {
			p_doPaint = false;
			p_activeGraphics = canvas;
			p_realPaint(); // go to the user
			p_paintFinished = true;
		}
	}
	
	public static void mrg_startAccelerationSensor() {
	}
	public static void mrg_stopAccelerationSensor() {
		p_acceleration_x = 0;
		p_acceleration_y = 0;
		p_acceleration_z = 0;
	} // END: mrg_stopAccelerationSensor

	public static boolean mrg_launchBrowser(String url) {
	  boolean retval = false;
	  try {
		  AndroidLaunchBrowser(url);
		  retval=true;
	  } catch (Exception e) {
		  retval=false;
	  }
	  return retval;
	};

	public static void p_loadMain() {
		// Runs once; mainTextLoaded is set before the graphics group loads.
		if (!mainTextLoaded) {
			p_sfx_preinit();
			mrp_initTime();
			p_loadOptions();
			sfx_loadGroup(0);

			p_cal_timezoneTemp = -1;
			menu_preinit();
			game_preinit();
			txt_loadGroup(0);
			mainTextLoaded = true;
			
			gfx_loadGroup(0);
			p_mainGroupsLoaded = true;
		}
	}
	
	public void run() {
		// Initialize variables
		mainTextLoaded = false;
		hs_currentTable = -1;
		p_paintFinished = true; // Doesn't have to check for paint first tick
		p_loadIndexTables();

		p_loadMain();
		p_inGame = false;
		p_gameDisplay = false;
		p_forcedPaint = false;
		repaintScreen = false;
		repaintAll = true; // Paint on first loop
		p_lb_fillScreen = false;
		p_paused = false;
		
		activityInited = true;
		menu_start(); // Start application with the menu
		mrg_resetKeys(); // Reset keys in all cases

		boolean timeToQuit = false; // set once the thread has been stopped
		
		// Clearing p_thread is the exit signal. It is rechecked after every step that can take
		// long.
		while (p_thread != null && !timeToQuit) {
			while (p_paused) {
				try {
					Thread.sleep(100); // sleep 100ms
				} catch (Exception e) {
				}
				if (p_thread == null){ // exit while paused
					timeToQuit = true;
					break;
				}
			}
			if (timeToQuit) {
				break;
			}
			
			mrp_doTime();
			p_runKeyEvents();
			
			if (p_thread == null) {
				timeToQuit = true;
				break;
			}
			
			if (p_gameDisplay) {
				if (!game_logic()) {
					// Marks the switch between menu and game while it is under way.
					p_initializingState = true;
					if (p_thread == null) {
						timeToQuit = true;
						break;
					}
					
					//game closes
					game_unload();
					
					mrg_resetTime();									
					p_inGame = false;
					p_gameDisplay = false;
					repaintAll = true;
					repaintScreen = false;
					menu_start();
					mrg_resetKeys();
					p_initializingState = false;
				} // if
			} else {
				if (!menu_logic()) {
					p_initializingState = true;
					if (p_thread == null) {
						timeToQuit = true;
						break;
					}
					
					repaintScreen = false;
					repaintAll = true;

					p_gameDisplay = true;
					// Leaving the menu starts a new game if none is running. Otherwise it resumes,
					// rebuilding any backed-up text box.
					if (!p_inGame) {
						menu_unload();
						
						mrg_resetTime(); // Clock reset
						p_inGame = true;
						game_start();
						
					} // if
					else {
						if (p_tbBackupString != null)
							p_tb2_make(p_tbBackupId, p_tbBackupFont,
									p_tbBackupString, p_tbBackupWidth,
									p_tbBackupHeight, false,
									p_tbBackupEmulateOld);
					} // else
					mrg_resetKeys();
					sfx_unpauseAll();
					p_initializingState = false;
				} // if
				
			} // else
			if (p_thread == null) {
				timeToQuit = true;
				break;
			}
			
			if (repaintScreen) {
				p_mrgame.p_repaintScreen(); // doPaint and wait for it.
				// Keeps yielding until the paint has finished and a whole yield has passed without
				// a new key event arriving.
				do {
					p_newKeyEvent = false;
					try {
						Thread.yield();
					} catch (Exception e) {
					}
				} while (!p_paintFinished || p_newKeyEvent);
				repaintScreen = false;
			} // if
			else if (p_thread != null) { // Not idle
				try {
					Thread.yield();
				} catch (Exception e) {
				} // Give time back to OS
			} // else
			else {
				timeToQuit = true;
			} // else
								
		} // while
	} // run

	public static void p_exitMrgame() {
		// The run loop stops at its next check of p_thread.
		p_thread = null;
		sfx_stopAll();
		mrg_saveOptions();
	}

	public static void mrg_exitApp() {
		p_mrgame.p_exitMrgame();
		
		p_mrgame.android_exitApp();
	}
	
	public static void mrg_requestIngameMenuPauseSound(boolean pauseVal) {
		if (pauseVal)
			sfx_pauseAll();
		// p_inGame stays true, so leaving this menu resumes the game instead of restarting it.
		p_gameDisplay = false;
		repaintAll = true;
		
		menu_start();
	}
	
	public static void mrg_requestIngameMenu() {
		mrg_requestIngameMenuPauseSound(true); // by default pause the sound
	}
	
	public static byte[] mrg_loadData(String rmsID) {
		byte bs[] = null;

		FileInputStream fis;

		int size = -1;
		try {
			fis = p_mrgame.openFileInput(rmsID);
		} catch (FileNotFoundException e1) {
			return bs;
		}

		try {
			// The file is read in one call sized by available(). A missing file returns null.
			size = fis.available();
		} catch (IOException e1) {
			return bs;
		}

		bs = new byte[size];

		try {
			fis.read(bs);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			bs = null;
		}
		return bs;
	}
	
	public static boolean mrg_saveData(String rmsID, byte[] bs){
		
		boolean retval = false; // assume failure

		FileOutputStream fos;

		try {
			fos = p_mrgame.openFileOutput(rmsID, MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			return retval;
		}

		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		bytestream.write(bs, 0, bs.length);
		bs = bytestream.toByteArray();
		try {
			fos.write(bs);
			fos.flush();
			fos.close();
			retval=true;
		} catch (Exception e) {
			e.printStackTrace();
			try { fos.close(); } catch (Exception e2) {}
			retval=false;
		}
		return retval;
	}
	
	public static void mrg_eraseData(String rmsId) {
		try {
			p_mrgame.deleteFile(rmsId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void p_resetRecordStore() {
		try {
			String files[] = p_mrgame.fileList();
			if (files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					if (!p_mrgame.deleteFile(files[i])) {
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void AndroidVibrate(long milliseconds)
	{
		Vibrator v = (Vibrator) p_mrgame.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(milliseconds);
	}
	
	public static boolean AndroidLaunchBrowser(String url)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		p_mrgame.startActivity(browserIntent);
		return true;
	}
	
	//(e.g., AndroidGetJADProperty("MIDlet-Label"))
	public static String AndroidGetJADProperty(String property)
	{
		Context context = p_mrgame.getApplicationContext();
	    Resources resources = context.getResources();
	    
	    // Resource names cannot contain '-', so "MIDlet-Label" is looked up as "MIDlet_Label".
	    property = property.replace('-', '_');
	    int id = resources.getIdentifier(p_mrgame.getPackageName() + ":string/" + property, null, null);
	    return resources.getString(id);
	}
	
	public static void p_loadGlobalPalettes() {
		if (!p_gp_loaded) {
			int palsize;
			try {
				data_openFile("p", 0);
				int numpalettes = p_currentFile.readByte() ;
				// Counts are read as signed bytes and corrected to 0..255.
				if(numpalettes<0) numpalettes+=256;
				p_globalPalettes = new short[numpalettes][];
				for (int i = 0; i < numpalettes; i++) {					
					palsize = p_currentFile.readByte();
					if(palsize<0) palsize+=256;
					p_globalPalettes[i] = new short[palsize];					
					// Entry 0 stays 0, since index 0 is transparent.
					for (int j = 1; j < palsize; j++) {
						p_globalPalettes[i][j] = p_currentFile.readShort();
					}
				}
				
				// On a read error the flag stays false, so the next call retries.
				p_gp_loaded = true;
			} catch (Exception e) {
			}
		}
	}

	public static void p_freeGlobalPalettes() {
		p_globalPalettes = null;
		p_gp_loaded = false;
	}
		
	public static void p_flip(boolean xf, boolean yf) {
		// Source is read row by row while the destination index walks by xdir, with ydir added
		// after each row. With xres 4, yres 2 and only xf set, de starts at 3 and ends the row at
		// -1; adding 8 gives 7, the end of row 1.
		int xdir = 1, ydir = 0, de = 0, sr = 0, xx, yy;
		if (xf) {
			xdir = -1;
			de += p_riXres - 1;
			if (!yf)
				ydir = p_riXres * 2;
		}
		if (yf) {
			de += p_riXres * (p_riYres - 1);
			if (!xf)
				ydir = -p_riXres * 2;
		}
		for (yy = 0; yy < p_riYres; yy++) {
			for (xx = 0; xx < p_riXres; xx++) {
				p_riDestImage[de] = p_tempImage2[sr];
				de += xdir;
				sr++;
				
			}
			de += ydir;
		}		
	} // p_flip

	public static void p_rotate(boolean xf, boolean yf) {
			// The result is transposed: yres wide and xres tall. Each source row becomes a
			// destination column. With xres 3 and yres 2, source row 0 goes to 0, 2 and 4; then de
			// is 6, and ydir -5 brings it to 1 for row 1.
			int xdir = p_riYres, ydir = (-p_riXres * p_riYres) + 1, xx, yy, de = 0, sr = 0;
		if (xf && yf) {
			xdir = -p_riYres;
			ydir = p_riYres * p_riXres - 1;
			de += (p_riXres * p_riYres) - 1;
		} else if (xf) {
			ydir = -p_riYres * p_riXres - 1;
			de += (p_riYres - 1);
		} else if (yf) {
			ydir = p_riYres * p_riXres + 1;
			xdir = -p_riYres;
			de += p_riYres * (p_riXres - 1);
		}
		for (yy = 0; yy < p_riYres; yy++) {
			for (xx = 0; xx < p_riXres; xx++) {
				p_riDestImage[de] = p_tempImage2[sr];
				de += xdir;
				sr++;
			}
			de += ydir;
		}
	} // p_rotate
	
	public static boolean p_makeModifiedImage(int modifier) throws Exception {
		boolean rotated = false;
		// Rotations (1, 3, 6, 7) return true so the caller swaps width and height. An unknown
		// modifier writes nothing and returns false.
		switch (modifier) {
		case 0x1:
			p_rotate(true, false);
			rotated = true;
			break;
		case 0x2:
			p_flip(true, true);
			break;
		case 0x3:
			p_rotate(false, true);
			rotated = true;
			break;
		case 0x4:
			p_flip(true, false);
			break;
		case 0x5:
			p_flip(false, true);
			break;
		case 0x6:
			p_rotate(false, false);
			rotated = true;
			break;
		case 0x7:
			p_rotate(true, true);
			rotated = true;
			break;
		}
		return rotated;
	} // p_makeModifiedImage
	
	// Finds the image slot holding the given transform of an image; 15 marks the end of its transforms
	public static int p_getTransImageNum(int imageindex, int trans) {
		// The first slot of an image comes from p_indexTable2[imageindex + 312].
		// p_gfx_typetable_fake[k] holds the modifier of the image stored in slot k + 1, so a match
		// at k returns k + 1. If the 15 marker is reached first, that slot is returned.
		int transimagenum = p_indexTable2[imageindex + 312];
		if (trans != 0) {
			int type;
			do {
				type = p_gfx_typetable_fake[transimagenum];
				if (type == 15)
					return transimagenum;
				transimagenum++;
			} while (type != trans);
		}
		return transimagenum;
	} // p_getTransImageNum
	
	public static int gfx_getImageHeight(int imageindex) {
		int num = p_getTransImageNum(imageindex, 0);
		if (p_allImages[num] == null)
			return 0;
		return p_allImages[num].getHeight();
	}
	
	public static int gfx_getImageWidth(int imageindex) {
		int num = p_getTransImageNum(imageindex, 0);
		if (p_allImages[num] == null)
			return 0;
		return p_allImages[num].getWidth();
	}
	
	public static void gfx_loadGroup(int index) {
		// A group covers slots from p_indexTable2[index + 296] up to, but excluding, the next
		// group's start. Loading is skipped when its first slot is already filled.
		int in = p_indexTable2[index + 296];
		p_loadGlobalPalettes();
		if (p_allImages[in] == null) {
			try {
				data_openFile("g" + index, 0);
				while (in < p_indexTable2[index + 1 + 296]) {
					mrg_loading(2, in);
					in = loadImage(in);
				}
				data_closeFile();
			} catch (Exception e) {
			}
		}
	} // gfx_loadGroup
	
	public static void gfx_unloadGroup(int index) {
		for (int in = p_indexTable2[index + 296]; in < p_indexTable2[index + 1 + 296]; in++)
			p_allImages[in] = null;
	} // gfx_unloadGroup
	
	// Reads one image and its transformed copies; returns the next free image slot
	public static int loadImage(int index) {
		try {
			int xres = p_currentFile.readUnsignedShort();
			int yres = p_currentFile.readUnsignedShort();
			int palindex = p_currentFile.readUnsignedByte();
			// palette index 255 means 32-bit pixels
			data_readToByteArray(0, (palindex == 255 ? xres * 4 : xres) * yres, p_tempImage1);
			boolean processAlpha = false;
			p_tempImage2 = new int[xres * yres];
			p_riXres = xres;
			p_riYres = yres;
			p_riPalIndex = palindex;
			p_riDestImage = p_tempImage2;
			if (palindex == 255) {
				processAlpha = true;
				for (int z = 0; z < xres * yres; z++) {
					// 32-bit pixels are stored as bytes B, G, R, A; the alpha byte becomes the top
					// byte.
					p_tempImage2[z] = ((p_tempImage1[z * 4 + 3] << 24) & 0xff000000)
							| ((p_tempImage1[z * 4 + 2] << 16) & 0xff0000)
							| ((p_tempImage1[z * 4 + 1] << 8) & 0xff00)
							| (p_tempImage1[z * 4] & 0xff);
				}
			} else {
				for (int z = 0; z < xres * yres; z++) {
					int p = p_tempImage1[z] & 0xff;
					int color16 = p_globalPalettes[palindex][p];
					int color32 = 0;
					if (p != 0) {
						// RGB565 to opaque ARGB8888
						color32 = ((color16 << 3) & 0xf8) | ((color16 << 5) & 0xfc00)
								| ((color16 << 8) & 0xf80000) | 0xff000000;
					} else {
						// index 0 is transparent
						processAlpha = true;
					}
					p_tempImage2[z] = color32;
				}
			}
			Bitmap.Config format;
			// RGB_565 is used only when the image is palettised and has no index-0 pixel.
			if (processAlpha)
				format = Bitmap.Config.ARGB_8888;
			else
				format = Bitmap.Config.RGB_565;
			p_allImages[index] = Bitmap.createBitmap(p_tempImage2, xres, yres, format);
			int param = p_currentFile.readByte();
			// The low 4 bits allow up to 15 modified copies. Each takes the slot after the
			// previous one.
			int nummodifiers = param & 0xf;
			if (nummodifiers > 0) {
				for (int i = 0; i < nummodifiers; i++) {
					p_riDestImage = new int[xres * yres];
					int mod = p_currentFile.readByte();
					boolean rotated = p_makeModifiedImage(mod);
					if (!rotated)
						p_allImages[index + 1] = Bitmap.createBitmap(p_riDestImage, xres, yres, format);
					else
						p_allImages[index + 1] = Bitmap.createBitmap(p_riDestImage, yres, xres, format);
					p_gfx_typetable_fake[index] = mod;
					index++;
					p_riDestImage = null;
				}
				p_gfx_typetable_fake[index] = 15;
			}
		} catch (Exception e) {
		}
		p_tempImage2 = null;
		// The returned slot skips the image and all its copies. After an exception it still
		// advances by one, so the loop in gfx_loadGroup keeps moving.
		index++;
		return index;
	} // loadImage

	//-----------------------------------------------------------------------------
	// MrgView Class
	//-----------------------------------------------------------------------------

	private static class MrgView extends SurfaceView implements SurfaceHolder.Callback
	{
		
		public MrgView(Context context)
		{
			super(context);

			mSurfaceHolder = getHolder();
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			mSurfaceHolder.setKeepScreenOn(true);
			mSurfaceHolder.addCallback(this);
		}

		public void resolutionChanged()
		{
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
			holder.setSizeFromLayout();
		}
		
		public void surfaceCreated(SurfaceHolder holder)
		{
			// surfaceCreated clears the pause flag on every new surface, but calls showNotify only
			// for an activity rebuilt after init.
			surfaceReady = true;
			p_paused = false;
			
			if (activityInited)
			{
				p_mrgame.showNotify();
			}
		}
		
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			surfaceReady = false;
		}
		
	}

	
	/**
	 * Posted by mrp_textinput: shows the text input while p_inputtingText is set, otherwise the
	 * game surface again.
	 */
	private static class EditorCallback implements Runnable
	{
		public void run()
		{
			if (p_inputtingText)
			{
				mViewAnimator.setDisplayedChild(1);
				mEditText.requestFocus();
			}
			else
			{
				mViewAnimator.setDisplayedChild(0);
			}
		}
	}
	
	/**
	 * Posted by video_play: shows and starts the video (a raw resource id) while m_videoPlaying
	 * is set, otherwise the game surface again.
	 */
	private static class VideoCallback implements Runnable
	{
		public void run()
		{
			if (m_videoPlaying)
			{
				mViewAnimator.setDisplayedChild(2);
				mVideoView.setVideoURI(Uri.parse("android.resource://" + p_mrgame.getPackageName() + "/" + m_currentvideoId));
				mVideoView.start();
				m_videoCallback_called = true;
			}
			else
			{
				mViewAnimator.setDisplayedChild(0);
			}
		}
	}
	
	/**
	 * Accelerometer values arrive in m/s^2 (the legacy listener gets x positive with the right
	 * edge down) and are stored at 2560 per m/s^2: getBombCatchingCursorSpeed shifts by 8, so a
	 * moderate tilt of 4 m/s^2 moves the basket 40/65536 of the play area per ms.
	 */
	private static class MrgSensorListener_old implements SensorListener
	{
		public void onSensorChanged(int sensor, float[] values)
		{
			if (sensor == SensorManager.SENSOR_ACCELEROMETER)
			{
				p_acceleration_x = (int)(values[SensorManager.DATA_X] * 2560);
				p_acceleration_y = (int)(values[SensorManager.DATA_Y] * 2560);
				p_acceleration_z = (int)(values[SensorManager.DATA_Z] * 2560);
			}
		}
		
		public void onAccuracyChanged(int sensor, int accuracy)
		{
		}
	}
	
	//-----------------------------------------------------------------------------
	// Global variables and methods
	//-----------------------------------------------------------------------------





	
	// -----------------------------------------------------
	
	public static void gfx_drawSubImage(int x,int y,int align,int mainimageindex,int subimageindex,short[] subimagedata)
	{
		// Each sub-image takes four shorts in subimagedata, in the order xsize, ysize, xp, yp; for
		// example, sub-image 3 reads entries 12 to 15.
		subimageindex <<= 2;
		
		gfx_drawSubImage(mainimageindex,x,y,align,subimagedata[subimageindex],subimagedata[subimageindex + 1],subimagedata[subimageindex + 2],subimagedata[subimageindex + 3]);
	}


	public static void gfx_drawSubImage(int index,int x,int y,int align,int xsize,int ysize,int xp,int yp)
	{
		x -= gfx_getAlignX(align,xsize);
		y -= gfx_getAlignY(align,ysize);
		
		// Skip the draw when the aligned rectangle lies wholly off screen; a rectangle touching
		// the screen edge by even one pixel is still drawn.
		if (x < dynamic_X_RES && y < dynamic_Y_RES
				&& x + xsize >= 0 && y + ysize >= 0)
		{
			// The whole image is drawn shifted back by (xp, yp) between p_setSubClip and
			// p_resumeClip, so keep that pair balanced around the draw.
			p_setSubClip(x,y,xsize,ysize);
			
			gfx_drawImage(index,x - xp,y - yp,0,0);
			
			p_resumeClip();
		}
	}
	
	


	public static void gfx_drawImage(int imageindex,int x,int y,int align,int trans)
	{
		int w = gfx_getImageWidth(imageindex);
		int h = gfx_getImageHeight(imageindex);
		
		// Transform clipping info
		
		if (trans == 1 || trans == 3
				|| trans == 6 || trans == 7)
		{
			// switch x and y
			int temp = w;
			w = h;
			h = temp;
		}
		
		// Align the image
		x -= gfx_getAlignX(align,w);
		y -= gfx_getAlignY(align,h);
		
		// Check which image we must draw based on transform
		imageindex = p_getTransImageNum(imageindex,trans);
		
		// A missing or recycled bitmap is skipped silently; p_activeGraphics must be set before
		// any draw reaches this point.
		if (p_allImages[imageindex] == null || p_allImages[imageindex].isRecycled())
		{
			return ;
		}
		
		p_activeGraphics.drawBitmap(p_allImages[imageindex],x,y,p_gfx_paint);

		
	}
	
	// ---------------------------------------------------------------------------
	//  Sound Effects, Android implementation
	// --------------------------------------------------------------------------


	public static int[] p_sounds;
	public static int[] p_realsounds;
	public static int[] p_realsounds_streamID;
	public static int[] p_streams;
	public static int[] p_streamPriority;
	public static long[] p_stream_startTime;
	public static long[] p_stream_playLength;
	public static int[] p_stream_loopCount;
	public static int p_lastFreeStream;
	public static long[] p_soundResumePosition;
	public static byte VC_defaultVolume;

	
	public static boolean preinit_done = false;
	
	
	public static SoundPool soundPool;
	public static HashMap<Integer, Integer> soundPoolMap;
	
	
	public static int sfx_getPlayLength(int index)
	{
		return p_indexTable3[index + 34];
	}
	

	public static void p_sfx_preinit()
	{
		if (!preinit_done)
		{
			int index;
			
			VC_defaultVolume = 16;
			p_sounds = new int[26];
			p_realsounds = new int[26];
			p_realsounds_streamID = new int[26];
			p_soundResumePosition = new long[26];
			p_streams = new int[8];
			p_streamPriority = new int[8];
			p_stream_startTime = new long[8];
			p_stream_playLength = new long[8];
			p_stream_loopCount = new int[8];

			for (index = 0; index < 26; index++)
			{
				p_sounds[index] = 0;
				p_realsounds[index] = -256;
				p_realsounds_streamID[index] = 0;
				p_soundResumePosition[index] = 0;
			}
			
			for (index = 0; index < 8; ++index)
			{
				p_streams[index] = -255;
				p_streamPriority[index] = 0;
				p_stream_loopCount[index] = 0;
				p_stream_startTime[index] = 0;
				p_stream_playLength[index] = 0;
			}
			
			p_lastFreeStream = 0;
			
			// This pool may play up to 18 streams at once, though only 8 slots in p_streams are
			// tracked.
			soundPool = new SoundPool(18,AudioManager.STREAM_MUSIC,40);
			soundPoolMap = new HashMap<Integer, Integer>();
			
			Field[] fields = R.raw.class.getFields();
			
			// raw resources named "sfx_<n>" provide sound n
			for (Field field : fields)
			{
				// The length check keeps substring(0,4) in range; the text after "sfx_" must parse
				// as an int, or Integer.valueOf throws outside the try.
				if (field.getName().length() > 3 && field.getName().substring(0,4).equals("sfx_"))
				{
					String sfx_resid_name = field.getName().substring(4);
					int sfx_resid = Integer.valueOf(sfx_resid_name);
					
					try
					{
						// A number outside 0..25 throws inside the try and that resource is
						// skipped; a slot left at 0 later makes sfx_playExt and sfx_stop return
						// early.
						p_sounds[sfx_resid] = field.getInt(null);
					}
					catch (Exception e)
					{
					}
				}
			}
			
			
			// Set last so a second call does nothing and the tables and pool are never rebuilt.
			preinit_done = true;
		}
	}
	
	
	public static void p_sfx_free()
	{
		soundPool.release();
		p_sounds = null;
		p_realsounds = null;
		p_streams = null;
		p_soundResumePosition = null;
	}
	

	public static void sfx_loadGroup(int groupIndex)
	{
		// Loading a group sets up the sound tables on first use, so no separate init call is
		// needed.
		if (!preinit_done)
		{
			p_sfx_preinit();
		}
		
		int firstSoundIndex = p_indexTable2[603 + groupIndex];
		int numGroupSounds = p_indexTable2[599 + groupIndex];
		
		for (int index = firstSoundIndex; index < firstSoundIndex + numGroupSounds; index++)
		{
			mrg_loading(3,index);
			
			int realindex = p_indexTable2[607 + index];
			
			try
			{
				// soundPoolMap maps the real sound index to the SoundPool load ID; a failed load
				// is rethrown unchecked and stops the rest of the group.
				soundPoolMap.put(realindex,soundPool.load(p_mrgame.getBaseContext(),p_sounds[realindex],1));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}
	}
	

	public static void sfx_unloadGroup(int groupIndex)
	{
		int firstSoundIndex = p_indexTable2[603 + groupIndex];
		int numGroupSounds = p_indexTable2[599 + groupIndex];
		
		for (int index = firstSoundIndex; index < firstSoundIndex + numGroupSounds; index++)
		{
			// Only entries with a nonzero value in p_indexTable1 are unloaded and dropped from the
			// map.
			if (p_indexTable1[490 + index] != 0)
			{
				int realindex = p_indexTable2[607 + index];
				
				soundPool.unload(soundPoolMap.get(realindex));
				soundPoolMap.remove(realindex);
			}
		}
	}
	
	
	public static void sfx_playExt(int index,int priority,int loopCount)
	{
		// p_options[0] == 0 turns all sound effects off.
		if (p_options[0] == 0)
		{
			return ;
		}
		
		// Check if group of sound is loaded
		if (p_indexTable1[490 + index] == 0)
		{
			return ;
		}
		
		int realindex = p_indexTable2[607 + index];
		
		// Check if sound available
		if (p_sounds[realindex] == 0)
		{
			return ;
		}
		
		p_soundResumePosition[realindex] = -1;
		
		
		int i = 0;
		
		try
		{
			// find a free stream, releasing finished looped ones
			for (;;)
			{
				// A slot counts as finished once start + length * loopCount has passed. With
				// loopCount 0 (endless) that sum equals the start time, but the inner check leaves
				// such slots busy, so only sfx_stop or sfx_stopAll frees them.
				if (p_streams[i] != -255 && System.currentTimeMillis() >= p_stream_startTime[i] + p_stream_playLength[i] * p_stream_loopCount[i])
				{
					if (p_stream_loopCount[i] != 0)
					{
						soundPool.setLoop(p_streams[i],0);
						soundPool.setVolume(p_streams[i],0.0f,0.0f);
						p_streams[i] = -255;
					}
				}
				
				if (p_streams[i] == -255)
				{
					break;
				}
				
				i++;
				// If all 8 slots are busy, the sound is dropped without a message.
				if (i >= 8)
				{
					return;
				}
			}
			
			
			// SoundPool loop -1 repeats forever and 0 plays once, so loopCount n (n >= 2) plays n
			// times in all. The volume is 0.02 * 16 = 0.32 at the default level.
			if (loopCount == 0)
			{
				p_streams[i] = soundPool.play(soundPoolMap.get(realindex),0.02f * VC_defaultVolume,0.02f * VC_defaultVolume,1,-1,1.0f);
			}
			else if (loopCount == 1)
			{
				p_streams[i] = soundPool.play(soundPoolMap.get(realindex),0.02f * VC_defaultVolume,0.02f * VC_defaultVolume,1,0,1.0f);
			}
			else
			{
				p_streams[i] = soundPool.play(soundPoolMap.get(realindex),0.02f * VC_defaultVolume,0.02f * VC_defaultVolume,1,loopCount - 1,1.0f);
			}

			
			// This stores the slot index, not the SoundPool stream ID; sfx_stop uses it to find
			// the slot from the last play of this sound.
			p_realsounds_streamID[realindex] = i;
			p_stream_startTime[i] = System.currentTimeMillis();
			p_stream_playLength[i] = p_indexTable3[index + 34];
			p_stream_loopCount[i] = loopCount;
			p_streamPriority[i] = priority;
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		
	}
	
	
	
	public static void sfx_stop(int index)
	{
		int realindex = p_indexTable2[607 + index];
		
		// Check if sound available
		if (p_sounds[realindex] == 0)
		{
			return ;
		}

		// The slot may already be free or reused; stopping only acts while it is still in use.
		if (p_streams[p_realsounds_streamID[realindex]] == -255)
		{
			return ;
		}
		
		
		// Looping is cleared and the volume set to zero before the slot is marked free (-255).
		soundPool.setLoop(p_streams[p_realsounds_streamID[realindex]],0);
		soundPool.setVolume(p_streams[p_realsounds_streamID[realindex]],0.0f,0.0f);
		p_streams[p_realsounds_streamID[realindex]] = -255;
	}

	
	
	public static void sfx_stopAll()
	{
		if (p_sounds != null)
		{
			for (int i = 0; i < 8; i++)
			{
				p_soundResumePosition[i] = -1;
				if (p_streams[i] != 0)
				{
					soundPool.setLoop(p_streams[i],0);
					soundPool.setVolume(p_streams[i],0.0f,0.0f);
					p_streams[i] = -255;
				}
			}
		}
	}
	
	
	public static void sfx_pauseAll()
	{
		for (int i = 0; i < 8; i++)
		{
			if (p_streams[i] != -255)
			{
				soundPool.pause(p_streams[i]);
			}
		}
	}
	
	
	public static void sfx_unpauseAll()
	{
		for (int i = 0; i < 8; i++)
		{
			if (p_streams[i] != -255)
			{
				soundPool.resume(p_streams[i]);
			}
		}
	}
	
	// ---------------------------------------------------------------------------
	//  Entity Management, Android implementation
	// --------------------------------------------------------------------------
	

	public static void p_em_free()
	{
	}

	
	public static void em_setElementType(int eid,int type,int value)
	{
		// Each element takes four shorts starting at 719, and only the first two are written; eid
		// 2 writes entries 727 and 728. Values are cast to short, so anything outside 16 bits is
		// truncated.
		p_indexTable2[719 + (eid << 2)] = (short) type;
		p_indexTable2[719 + (eid << 2) + 1] = (short) value;
	}
	
	// -----------------------------------------------------------------------------
	//  Thread Management, Android implementation
	// -----------------------------------------------------------------------------	
	
	
	// -----------------------------------------------------------------------------
	//  Video, Android implementation
	// -----------------------------------------------------------------------------	
	
	public static boolean m_videoPlaying;
	public static boolean m_videoCallback_called;
	public static int m_currentvideoId;
	
	
	public static void video_play(int id)
	{
		p_mrgame.m_currentvideoId = id;
		p_mrgame.m_videoPlaying = true;
		p_mrgame.m_videoCallback_called = false;
		
		// wait until the video has started and run to its end
		p_mrgame.runOnUiThread(mVideoCallback);
		while (!p_mrgame.m_videoCallback_called){try{}catch (Exception ex){}}
		while (!mVideoView.isPlaying()){}
		
		while (p_mrgame.mVideoView.getCurrentPosition() < p_mrgame.mVideoView.getDuration()){}
		
		
		p_mrgame.m_videoPlaying = false;
		// The second post runs with m_videoPlaying false.
		p_mrgame.runOnUiThread(mVideoCallback);
	}
	
	// -----------------------------------------------------------------------------
	//  Accelerometers and Magnetometers, Android implementation
	// -----------------------------------------------------------------------------

	public static int device_orientation;

	public int p_acceleration_x()
	{
		return p_acceleration_x;
	}


	public int p_acceleration_y()
	{
		return p_acceleration_y;
	}


	public int p_acceleration_z()
	{
		return p_acceleration_z;
	}

	// -----------------------------------------------------------------------------
	//  Key/touch events, Android implementation
	// -----------------------------------------------------------------------------
	
	public boolean onTouch(View v,MotionEvent ev)
	{
		float x = ev.getRawX();
		float y = ev.getRawY();

		
		// Raw screen coordinates are used. A touch leaving the screen is clamped to the last pixel
		// and ended as a drag followed by a release.
		if (x < 0 || y < 0 || x > dynamic_X_RES || y > dynamic_Y_RES)
		{
			// outside the screen: clamp and end the touch
			if (x >= dynamic_X_RES)
			{
				x = dynamic_X_RES - 1;
			}
			if (y >= dynamic_Y_RES)
			{
				y = dynamic_Y_RES - 1;
			}
			if (x < 0)
			{
				x = 0;
			}
			if (y < 0)
			{
				y = 0;
			}

			pointerDragged((int)x,(int)y);
			pointerReleased((int)x,(int)y);
		}
		else
		{
			switch (ev.getAction())
			{
		        case MotionEvent.ACTION_DOWN:
		        	pointerPressed((int)x,(int)y);
		        	break;
		        	
		        case MotionEvent.ACTION_UP:
		        	pointerReleased((int)x,(int)y);
		        	break;
		        	
		        case MotionEvent.ACTION_MOVE:
		        	pointerDragged((int)x,(int)y);
		        	break;
		        	
		        default:
		        	// Other actions are not consumed.
		        	return false;
			}
		}

		try
		{
			// The 16 ms sleep throttles touch handling on the UI thread to about 60 events per
			// second.
			Thread.sleep(16);
		}
		catch (Exception e)
		{
		}
		
		return true;
	}


	@Override
	public boolean onKeyDown(int keyCode,KeyEvent e){
		// Every key is consumed here, so the system never sees volume keys; onKeyUp applies them
		// to the music stream instead.
		keyPressed(keyCode);
		return true;
    }
	
	
	public boolean onKeyUp(int keyCode,KeyEvent e)
	{
		keyReleased(keyCode);
		
		  AudioManager mgr = (AudioManager)p_mrgame.getSystemService(Context.AUDIO_SERVICE);
		     
		  // STREAM_MUSIC is the stream type the SoundPool was created with.
		  if (keyCode==KeyEvent.KEYCODE_VOLUME_UP)  
		  { 
			  mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,  AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); 
		  }  
		  else if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)  
		  { 
			  mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,  AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); 
		  }
		
		return true;
	}

	// -----------------------------------------------------------------------------
    //  Application handling methods, Android implementation
    // -----------------------------------------------------------------------------
	
	public static SensorManager mSensorManager;
	public static SensorListener mSensorListener;

	public static int thread_start_status = 0;
	public static int android_appStatus = 0;

	public static int device_width;
	public static int device_height;
	
	
	public void android_exitApp()
	{
		mSensorManager.unregisterListener(mSensorListener);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();

		// When finishing, the sensor is unregistered and the process is killed, so nothing after
		// this point runs.
		if (isFinishing())
		{
			android_exitApp();
		}
		else
		{
			p_paused = true;
			
			// hideNotify is called only once the game thread has started (status 2).
			if (thread_start_status == 2 && android_appStatus == 1)
			{
	    		p_mrgame.hideNotify();
	    		android_appStatus = 1;
			}
		}
		
	}
	
	
	@Override
    public void onResume()
	{
		super.onResume();

		// The activityInited branch of onCreate never calls setContentView, so the view tree is
		// attached here.
		if (activityInited)
		{
			setContentView(mViewAnimator);
		}
		else
		{
			// The game thread starts once, on the first resume after onCreate sets status 1.
			if (thread_start_status == 1)
		    {
				p_thread.start();
				thread_start_status = 2;
				android_appStatus = 1;
		    }
		}
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
				
		if (!mDo_textinput)
		{
			
		}
	}
	
    // -----------------------------------------------------------------------------
    //  Text Editor, Android implementation
    // -----------------------------------------------------------------------------
	
	
	public static int api_version;
	
	public static LinearLayout mLinearLayout;
	public static TextView mEditCaption;
	public static EditText mEditText;
	public static Button mTextInputButton;
	public static ViewAnimator mViewAnimator;
	public static VideoView mVideoView;
	
	
	public static MrgView mMrgView;
	
	public static volatile boolean mDo_textinput;
	
	public static EditorCallback mEditorCallback;
	public static VideoCallback mVideoCallback;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		


		if (activityInited)
		{
			// requestWindowFeature must come before any content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

	        
	        // Detect sdk version
			api_version = Integer.parseInt(android.os.Build.VERSION.SDK);
			
			mDo_textinput = false;
			
			mMrgView = new MrgView(this);
			mMrgView.setOnTouchListener(this);
			mLinearLayout = new LinearLayout(this);
			mEditText = new EditText(this);
			mEditText.setSingleLine();
			mEditCaption = new TextView(this);
			mTextInputButton = new Button(this);
			
			mTextInputButton.setOnClickListener(new View.OnClickListener()
		    {

				public void onClick(View v)
				{

					// InputMethodManager is reached by reflection so the class still loads on API
					// levels that lack it.
					if (api_version >= android.os.Build.VERSION_CODES.CUPCAKE)
				    {
					    try
					    {
						    Class<?> immclass = Class.forName("android.view.inputmethod.InputMethodManager");
						    Object imm = p_mrgame.getSystemService(Context.INPUT_METHOD_SERVICE);

						    Method immhideSoftInput = immclass.getDeclaredMethod("hideSoftInputFromWindow", new Class[]{
						    		IBinder.class,int.class});
						    immhideSoftInput.invoke(imm, mEditText.getWindowToken(), new Integer(0));
					    }
					    catch (Exception e)
					    {}
				    }
					
				    mDo_textinput = false;
				    
				}
		    	
		    });
			
			mEditorCallback = new EditorCallback();
			mDo_textinput = false;
			

	        LinearLayout.LayoutParams llp = 
	        	new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	        			ViewGroup.LayoutParams.FILL_PARENT, 1);
	        mLinearLayout.setLayoutParams(llp);
			mLinearLayout.setOrientation(LinearLayout.VERTICAL);
			mVideoView = new VideoView(this);
			mVideoCallback = new VideoCallback();
			m_videoPlaying = false;
			m_videoCallback_called = false;
			
			
	        ViewGroup.LayoutParams alp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	        		ViewGroup.LayoutParams.FILL_PARENT);
			mViewAnimator = new ViewAnimator(this);
	        mViewAnimator.setLayoutParams(alp);

	        
	        mLinearLayout.addView(mEditCaption);
			mLinearLayout.addView(mEditText);
			mLinearLayout.addView(mTextInputButton);
			
			// The child order is fixed: 0 is the game surface, 1 is the text-input layout, 2 is
			// the video view. setDisplayedChild uses these indexes.
			mViewAnimator.addView(mMrgView,0,alp);
			mViewAnimator.addView(mLinearLayout,1,alp);
			mViewAnimator.addView(mVideoView,2,alp);
			

			
			// initialize accelerometer
			
			mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			
			// The listener is kept here so android_exitApp can unregister it.
			mSensorListener = new MrgSensorListener_old();

			
			if (!mSensorManager.registerListener(mSensorListener,SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME))
			{
				// failed to enable sensor listener
			}
			
			
			mViewAnimator.setDisplayedChild(0);
			
			
	        // get current resolution
	        
			WindowManager w = getWindowManager();
			Display d = w.getDefaultDisplay();

			device_width = d.getWidth();
			device_height = d.getHeight();

			
			dynamic_X_RES = device_width;
			dynamic_Y_RES = device_height;
			
			device_orientation = 1;
			
		}
		else
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

	        
	        // Detect sdk version
			api_version = Integer.parseInt(android.os.Build.VERSION.SDK);
			
			mDo_textinput = false;
			
			
			mMrgView = new MrgView(this);
			mMrgView.setOnTouchListener(this);
			mLinearLayout = new LinearLayout(this);
			mEditText = new EditText(this);
			mEditText.setSingleLine();
			mEditCaption = new TextView(this);
			mTextInputButton = new Button(this);

			
			mTextInputButton.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View v)
				{

					if (api_version >= android.os.Build.VERSION_CODES.CUPCAKE)
				    {
					    try
					    {
						    Class<?> immclass = Class.forName("android.view.inputmethod.InputMethodManager");
						    Object imm = p_mrgame.getSystemService(Context.INPUT_METHOD_SERVICE);

						    Method immhideSoftInput = immclass.getDeclaredMethod("hideSoftInputFromWindow", new Class[]{
						    		IBinder.class,int.class});
						    immhideSoftInput.invoke(imm, mEditText.getWindowToken(), new Integer(0));
					    }
					    catch (Exception e)
					    {}
				    }
					
				    mDo_textinput = false;
				    
				}
		    	
		    });
			
			mEditorCallback = new EditorCallback();
			mDo_textinput = false;
			

	        LinearLayout.LayoutParams llp = 
	        	new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	        			ViewGroup.LayoutParams.FILL_PARENT, 1);
	        mLinearLayout.setLayoutParams(llp);
			mLinearLayout.setOrientation(LinearLayout.VERTICAL);
			mVideoView = new VideoView(this);
			mVideoCallback = new VideoCallback();
			m_videoPlaying = false;
			m_videoCallback_called = false;
			

	        ViewGroup.LayoutParams alp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	        		ViewGroup.LayoutParams.FILL_PARENT);
			mViewAnimator = new ViewAnimator(this);
	        mViewAnimator.setLayoutParams(alp);

	        
	        mLinearLayout.addView(mEditCaption);
			mLinearLayout.addView(mEditText);
			mLinearLayout.addView(mTextInputButton);
			
			mViewAnimator.addView(mMrgView,0,alp);
			mViewAnimator.addView(mLinearLayout,1,alp);
			mViewAnimator.addView(mVideoView,2,alp);
			

			// initialize accelerometer
			
			mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

			// The listener is kept so android_exitApp can unregister it.
			if (!mSensorManager.registerListener(mSensorListener = new MrgSensorListener_old(), SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME))
			{
				// failed to enable sensor listener
			}
			

			mViewAnimator.setDisplayedChild(0);
			
			
			setContentView(mViewAnimator);

	        
	        // get current resolution
	        
			WindowManager w = getWindowManager();
			Display d = w.getDefaultDisplay();

			device_width = d.getWidth();
			device_height = d.getHeight();

			
			dynamic_X_RES = device_width;
			dynamic_Y_RES = device_height;
			
			device_orientation = 1;

			// The static instance and thread are set only in this branch; the other branch keeps
			// the ones made here.
			p_mrgame = this;
			p_thread = new Thread(p_mrgame);
			
			
			thread_start_status = 1;
			
		}
		
	}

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

  public static int p_confirmationPage;
  public static String p_em_confirmText;
  public static int p_em_currentMenuLength;
  public static int p_em_currentMenuScroll;
  public static String p_em_currentMenuTextboxString;
  public static int p_em_currentMenuTopic;
  public static int p_em_currentMenuType;
  public static int p_em_cursorY;
  public static int p_em_maxLines;
  public static int p_em_specialIngameMenu;
  public static int p_em_specialStartMenu;
  public static int p_em_textboxCurrentLine;
  public static boolean p_gameIntroInited;
  public static int p_tb_no_dragLine;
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
      // Accepting element 9 sets option 0 to 1 (see p_em_engineAction). Otherwise it stays 0.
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
    int elementParam = p_indexTable2[elementid * 4 + 1 + 719];
    // Returns true when the action may run now: no confirmation is required, or one is already
    // open. Returns false after opening a confirmation, so the caller holds the action back.
    if (p_em_confirming || elementParam != 1) {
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
    int elementAction = p_indexTable2[elementid * 4 + 719];
    int elementParam = p_indexTable2[elementid * 4 + 1 + 719];
    // The customization hook can swallow the action by returning false.
    if (!customization_doAction(elementid, action)) {
      return;
    }

    if (elementAction == 1 && action == 1) {
      em_pushMenu(elementParam);
    }
    if (elementAction == 4 && action == 1) {
      // Flips the option byte between 0 and 1 and saves it. Option 0 also stops all sound effects.
      p_options[elementParam] = (byte) (1 - p_options[elementParam]);
      mrg_saveOptions();
      if (elementParam == 0) {
        sfx_stopAll();
      }
    }
    if (elementAction == 2 && action == 1 && em_confirm(elementid)) {
      p_em_engineAction(elementid);
    }
    if (elementAction == 3 && action == 1 && em_confirm(elementid)) {
      emi_gameAction(elementid);
    }
  }

  public static
  void p_em_engineAction(int elementid)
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
      String textboxText = "";

      int type = p_indexTable2[menuindex + 2 + 633];
      int text_id = p_indexTable2[menuindex + 3 + 633];
      switch (type) {
        case 1:
          textboxText = p_allTexts[text_id];
          if (menuid == 3) {
            textboxText += "\n\n" + p_allTexts[109];
          }

          break;
        case 2:
          // Ids of 256 and above leave the text empty.
          if (text_id < 256) {
            textboxText = hs_getHighscore_text(text_id);
          }

      }

      p_tb_make(8195, textboxText, dynamic_X_RES - 0,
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
    int menuindex = p_indexTable2[menuid + 705];
    return p_indexTable2[menuindex + pos + 3 + 633];
  }



    /**
     * TextBox -variables
     *
     */
    public static int tb_maxLines;


    /**
     *
     * Textbox files variables ----------------------
     *
     */
    public static int p_tb_lineCount;


    /**
     *
     * Menu stack variables ----------------------
     *
     */
    public static int p_em_stackPos;

    /**
     *
     * Current menu variables ----------------------
     *
     */
    public static int p_em_currentMenuPointer;


    public static int p_bgColor;
    public static boolean customization_smsBrowserSuccess;
    public static int customization_menuid;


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
                    customization_getAnotherGame();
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
                url = url.substring(0, l) + url.substring(l + 1);
            }
        }
        return (url);
    }

    public static void customization_launchBrowser() {
        mrg_exitApp();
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

    public static void customization_getAnotherGame() {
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
        // Element 16 is the one customization_doAction routes to customization_getAnotherGame
        // for action 1.
        em_addElement(0, 16, 3);
        customization_init();
    }

    public static void p_em_updateCursorY() {
        if (p_em_currentMenuType == 0) {
            int menuelementheight = gfx_getFontHeight(8195);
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
            // Each arrow is drawn only where its flag says the view can scroll that way, and
            // anti-aliasing is reset after each shape so it can't leak into the next one.
            if (up) {
                p_gfx_paint.setAntiAlias(true);
                gfx_fillTriangle(xc - xw, yc - 1, xc, yc - yh - 1, xc + xw, yc - 1);
            }
            p_gfx_paint.setAntiAlias(false);
            if (ad) {
                gfx_setColor(0xFFFFBB);
            } else {
                gfx_setColor(0xFFBB33);
            }
            if (down) {
                p_gfx_paint.setAntiAlias(true);
                gfx_fillTriangle(xc - xw, yc + 1, xc, yc + yh + 1, xc + xw, yc + 1);
            }
            p_gfx_paint.setAntiAlias(false);
            gfx_setColor(0x000000);
            if (up) {
                p_gfx_paint.setAntiAlias(true);
                gfx_drawTriangle(xc - xw, yc - 1, xc, yc - yh - 1, xc + xw, yc - 1);
            }
            p_gfx_paint.setAntiAlias(false);
            if (down) {
                p_gfx_paint.setAntiAlias(true);
                gfx_drawTriangle(xc - xw, yc + 1, xc, yc + yh + 1, xc + xw, yc + 1);
            }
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

            // Text 5 inside a submenu, otherwise 8 in game or 7 at the top level.
            int back_text = ((p_em_stackPos > 0) ? 5 : (p_inGame ? 8 : 7));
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

    /**
     * Text runs take six shorts each (text start, length, x, y, width, font height), and a font or
     * color change takes one negative short. So 1500 shorts hold at most 250 runs, and since the
     * text start is a short, texts over 32767 chars overflow.
     */
    public static short p_tb_stuff[] = new short[1500];
    /**
     * Top y of each laid-out line, where index 0 is always 0.
     */
    public static short p_tb_lines[] = new short[250];
    /**
     * Each image takes four shorts (image number, x, y, height), so at most 23 images fit.
     */
    public static short p_tb_images[] = new short[92];

    public static String p_tb_text;
    public static int p_tb_stuffCount;
    public static int p_tb_imageCount;
    public static int p_tb_realLineCount;
    public static int p_tb_stuffHeight;
    public static int p_tb_boxSizeHeight;
    public static int tb_numLines;        // Specifies the total number of lines
    public static int p_tbMaxLineWidth;
    public static int p_tb_currentBoxId;
    public static int p_tb_avgLinesPerPage;
    public static boolean p_tb_oldBehavior;
    public static boolean tb_loadFinished;
    
    
    

    public static ByteArrayOutputStream p_be_byteStream = null;
    public static DataOutputStream p_be_dataStream = null;
    
    public static ByteArrayInputStream p_bd_byteStream = null;
    public static DataInputStream p_bd_dataStream = null;

    /**
     * Loads a table from record "420"+table as 50 ints then 20 UTF strings, in the same order
     * hs_save writes them. With no record, the table is reset to defaults and saved, and false is
     * returned.
     */
    public static boolean hs_load( int table )
    {
        if (hs_data_int == null)
        {
            hs_data_int = new int[ 50 ];
            hs_data_string = new String[ 20 ];
        }
        hs_currentTable = table;
        boolean io = true;
        byte loadedData[] = mrg_loadData( "420" + hs_currentTable );
        if (loadedData != null)
        {
            try
            {
                p_bd_byteStream = new ByteArrayInputStream( loadedData );
                p_bd_dataStream = new DataInputStream( p_bd_byteStream );
                int i;
                for (i = 0; i < hs_data_int.length; i++)
                {
                    hs_data_int[ i ] = p_bd_dataStream.readInt();
                }
                for (int s = 0; s < hs_data_string.length; s++)
                {
                    hs_data_string[ s ] = p_bd_dataStream.readUTF();
                }
                p_bd_byteStream = null;
                p_bd_dataStream = null;
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            p_hs_reset(table);
            io = false;
        }

        return io;
    }

    /**
     * save all currently loaded highscore entries to the RMS
     */
    public static boolean hs_save()
    {
    	// not being loaded in any table
        if (hs_currentTable < 0)
            return false;
        boolean io = false;

        try
        {
            p_be_byteStream = new ByteArrayOutputStream();
            p_be_dataStream = new DataOutputStream( p_be_byteStream );
            int i;
            for (i = 0; i < hs_data_int.length; i++)
            {
                p_be_dataStream.writeInt( hs_data_int[ i ] );
            }
            for (int s = 0; s < hs_data_string.length; s++)
            {
                p_be_dataStream.writeUTF( hs_data_string[ s ] );
            }
            final byte tempData[] = p_be_byteStream.toByteArray();
            p_be_byteStream = null;
            p_be_dataStream = null;
            // The key and field order must match hs_load.
            return mrg_saveData( "420" + hs_currentTable, tempData );
        }
        catch (Exception e)
        {
        }
        return io;
    }

    public static void p_hs_resetAll()
    {
        // p_hs_reset loads each table in turn, so table 6 stays loaded, as hs_currentTable says.
        for (int i = 0; i < 7; i++)
        {
            p_hs_reset( i );
        }
    }

    /**
     * reset a highscore table to its initial state and save it
     *
     * @param table table to reset
     */
    public static void p_hs_reset(int table)
    {
        if (hs_data_int == null)
        {
            hs_data_int = new int[ 50 ];
            hs_data_string = new String[ 20 ];
        }

        // Set before hs_save so the data is saved under this table's key.
        hs_currentTable = table;
        // Layout per entry i in 0..9 puts the score at i, rank at i+10, extra at i+20, time in
        // seconds at i+30 and zero at i+40, with the name at string i and an empty string at i+10.
        for (int i = 0; i < 10; i++)
        {
            hs_data_int[ i + 10 ] = i + 1;
            hs_data_int[ i ] = game_hs_defaultscore( table, i );
            hs_data_int[ i + 20 ] = game_hs_defaultextra( table, i );
            hs_data_string[ i ] = game_hs_defaultname( table, i );
            hs_data_int[ i + 30 + 10 ] = 0;
            hs_data_int[ i + 30 ] = (int) (System.currentTimeMillis() / 1000);
            hs_data_string[ i + 10 ] = "";
        }
        hs_save();
    }

    /**
     * unloads the current highscore table.
     */
    public static void hs_unload()
    {
        if (hs_data_int != null)
        {
            for (int i = 0; i < 20; i++)
            {
                hs_data_string[ i ] = null;
            }

            hs_data_int = null;
            hs_data_string = null;
        }
    }

    /**
     * generate a session ID from the current time in seconds
     *
     * @return session ID
     */
    public static int hs_generateSessionID()
    {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Use this method to get a String that can be used in a TextBox.
     *
     * @param table
     * @return the ranks, names and scores of the table as text box markup
     */
    public static String hs_getHighscore_text(int table)
    {
        // Only reloads when a different table is asked for, or none is loaded.
        if (hs_currentTable != table || hs_data_int == null)
            hs_load( table );
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < 10; i++)
        {
            // Chars 20 and 21 are the left and right alignment codes of p_tb2_make, giving "rank
            // name" on the left and the score on the right.
            result.append( (char) 20 ).append( hs_data_int[ i + 10 ] ).append( ' ' );
            result.append( hs_data_string[ i ] ).append( (char) 21 ).append( hs_data_int[ i ] );
        }
        return result.toString();
    }

	/**
	 * Lays out two pixels narrower than the box in old mode, where text is centered by default.
	 */
	public static void p_tb_make( int font, String text, int boxWidth, int boxHeight, boolean backup )
	{
	    // Lays out the text in old-style mode and counts the pages
	    p_tb2_make( -1, font, text, boxWidth - 2, boxHeight, backup, true );

	    // Keeps at least one line per page even if the font is taller than the box.
	    tb_maxLines = boxHeight / gfx_getFontHeight( font );
	    if( tb_maxLines < 1 )
	        tb_maxLines = 1;

	    tb_numLines = p_tb_realLineCount;
	    tb_numPages = 1;
	    for( int i = 1; i < p_tb_realLineCount; i++ )
	    {
	        // A new page starts at the line that ends more than a box height below the current page start.
	        if( p_tb_lines[ i ] - p_tb_lines[ p_tbCurrentLine ] > p_tb_boxSizeHeight )
	        {
	            p_tbCurrentLine = i - 1;
	            tb_numPages++;
	        }
	    }

	    // The last top line that still fills the box, which is the furthest the text can scroll.
	    tb_lScrollLine = p_tb_lineCount - 1;
	}

	public static void p_tb2_make( int id, int font, String text,
           int boxWidth, int boxHeight, boolean backup, boolean emulateOld )
    {
        int sp = 0;
        p_tbCurrentLine = 0;
        p_tb_realLineCount = 0;
        int startTime = (int)System.currentTimeMillis();
        boolean loadingDrawn = false;
        tb_loadFinished = false;

        if ( backup )
        {
            p_tbBackupId = id;
            p_tbBackupFont = font;
            p_tbBackupWidth = boxWidth;
            p_tbBackupHeight = boxHeight;
            p_tbBackupString = text;
            p_tbBackupEmulateOld = emulateOld;
        }
        p_tb_currentBoxId = id;
        p_tb_oldBehavior = emulateOld;

        p_tb_text = text;
        p_tb_boxSizeHeight = boxHeight;
        p_tb_stuffCount = 0;
        p_tb_lineCount = 0;

        p_tbMaxLineWidth = 0;
        int end = text.length();

        int i = 0; // Index
        int x = 0, y = 0; // Location where stuff is drawn...
        int fontHeight = gfx_getFontHeight( font ); // The height of the current font
        int spaceWidth = gfx_stringWidth( font, " " ); // The width of a space char for the current font
        int lineHeight = 0; // The height of the current line (Font height or Image height)

        // Alignment: 0 = left, 1 = right, 2 = centered
        int align;
        if ( emulateOld )
            align = 2;
        else
            align = 0;

        p_tb_lines[ 0 ] = 0;
        int line = 1;

        int minx = 0, maxx = boxWidth; // Where lines begin and end...
        int ip = 0; // Pointer in p_tb_images[]
        int imgminx = minx, imgmaxx = maxx, imgmaxy = -1;
        int lineStart = 0, lineStartImg = 0; // Where stuff on the current line begins...
        int alignmentStart = 0, alignmentStartImg = 0; // And where it may first be changed...
        int stringWidth = 0; // Prevent recalculation of width in some cases.
	    boolean doAlignment = false;
	    int lastSpot = 0; // The last spot on this line where something got placed.
	    int minx1 = 0; // The start position of this line try.
	    int newAlign = align; // The new alignment
	    boolean newLine, newPara;
	    int p, w;

        while( i < end )
        {
            if ( !p_inGame || (!p_gameDisplay && p_inGame))
            {
                // Redrawn every 250 ms while laying out outside the game display, and since
                // loadingDrawn is never set, it can repeat.
                if (( (int)(System.currentTimeMillis() - startTime)) > 250 && !loadingDrawn )
                {
                    mrg_drawLoadingBox();
                    startTime = (int)System.currentTimeMillis();
                }
            }
            newLine = false;
            newPara = false;

        	int c = text.charAt( i++ );
        	switch( c )
        	{
        	// The space only widens when something is already on the line, so leading spaces are
        	// dropped and runs collapse to one.
        	case 32: {
        		// Space
        		if ( minx > minx1 )
        			minx += spaceWidth;

        		// Trim spaces:
        		while( i < end && text.charAt( i ) == ' ' )
        			i++;
        		break;
        			 }
        	// Since y gets lineHeight added when the line closes, this makes the next line start
        	// just below a floating image.
        	case 10:
        		// \n
        		if ( y < imgmaxy - lineHeight )
        			y = imgmaxy - lineHeight;
        		imgmaxy = -1;
        		newLine = true;
        		newPara = true;
        		break;

        	case 20:
        	case 21:
        	case 22:
        		// Alignment change
        		doAlignment = true;
        		newAlign = c - 20;

				// In old mode, switching from right to left mid-line starts a new line.
				if ( emulateOld &&
				        align == 1  &&
				        newAlign == 0 &&
				        minx > minx1 )
					newLine = true;

				if  ( align == 2 &&
				      newAlign != 2 &&
	          			minx > minx1 )
	        		newLine = true;
				break;

        	case 19:
        	case 25:
        	case 27:
        	case 28:
        		// Image, font or color code followed by a number and ':'
        		p = i - 1; // Start of this code, so it can be redone on the next line
        		int value = 0;
        		// The digits must be closed by ':' before the text ends, or charAt throws. For
        		// example, char 27 followed by "12:" gives value 12, and non-digit chars are not
        		// rejected.
        		while ( true )
        		{
        			char charRead = text.charAt( i );
        			if ( charRead == ':' )
        				break;
        			value *= 10;
                	value += ( charRead - 48 );
        			i++;
        		}
        		i++;

                if ( ( c == 25 ) || ( c == 28 ) )
                {
                	// An image...
                	int size = tbi_getImageSize( id, value );
                	// Width is packed in the high 16 bits and height in the low 16.
                	int imgw = ( size >> 16 ) & 0xFFFF;
                	int imgh = ( size & 0xFFFF );

                	if ( c == 25 )
                	{
                	    // An image without special alignment:
                        x = minx;
                        minx += imgw;

                        // This only rewinds when the image could fit on an empty line, and a wider
                        // image is placed anyway so the loop can't repeat forever.
                        if ( ( minx > maxx ) && ( boxWidth >= imgw ) )
                        {
                            // Rewinding to the code start makes the image be parsed again on the
                            // next line.
                            i = p;
                            newLine = true;
                            minx -= imgw;
                        }
                        else
                        {
                        	p_tb_images[ ip++ ] = (short)value;
                        	p_tb_images[ ip++ ] = (short)x;
                        	p_tb_images[ ip++ ] = (short)y;
                        	p_tb_images[ ip++ ] = (short)imgh;
                            if ( lineHeight < imgh )
                                lineHeight = imgh;

                            lastSpot = minx;

                            if ( i == end )
                                newLine = true;
                        }
                	}
                	else
                	{
                		// An image with special alignment:
                	    if ( minx == 0 )
                	    {
                	        switch( align )
                	        {
                	        case 0:
                	            x = 0;
                                imgminx = imgw;
                	            minx = imgminx;
                	            break;
                	        case 1:
                                x = boxWidth - imgw;
                	            imgmaxx = x;
                	            maxx = imgmaxx;
                	            break;
                	        case 2:
                	            x = ( boxWidth - imgw ) / 2;
                	            lineHeight = imgh;
                	            newLine = true;
                	            newPara = true;
                	            // A centered floating image gets its own block, with one line
                	            // entry per font height it covers so scrolling can stop inside it.
                	            for( int j = fontHeight; j < imgh; j += fontHeight )
                       	    	{
                       	    		p_tb_lines[ line ] = (short)( y + j );
                	        		line++;
                       	    	}
                	            break;
                	        }

                            minx1 = minx;
                	        // Two pixels below the image, and until y passes this, lines use the
                	        // narrowed imgminx..imgmaxx.
                	        imgmaxy = y + imgh + 2;
                        	p_tb_images[ ip++ ] = (short)value;
                        	p_tb_images[ ip++ ] = (short)x;
                        	p_tb_images[ ip++ ] = (short)y;
                        	p_tb_images[ ip++ ] = (short)imgh;

                        	lineStartImg = ip;
                        	alignmentStartImg = ip;
                	    }
                	    else
                	    {
                	        // new Line, image had to go to next line
                	        newLine = true;
                	        newPara = true;
                	        i = p;
                	    }
                	}
                }
                else
                {
                	// Font or color change, stored as negative values:
                	if ( c == 27 )
                	{
                		// Color codes are stored beyond 0x3FFF
                		p_tb_stuff[ sp++ ] = (short)( -( value + 1 + 0x3FFF ) );
                	}
                	else
                	{
                		// Font 0 is stored as -1 and makes tb_draw go back to the font it was
                		// called with. Color codes get an extra 0x3FFF, so color 3 is stored as
                		// -16387 and tb_draw subtracts the +1 and 0x3FFF to get 3 back. Font
                		// numbers must stay below 0x3FFF.
                		p_tb_stuff[ sp++ ] = (short)( -( value + 1 ) );

                		font = tbi_getFont( id, value );
                		spaceWidth = gfx_stringWidth( font, " " );
                		fontHeight = gfx_getFontHeight( font );
                		// With nothing yet on the line, the line height follows the new font.
                		if ( minx == minx1 )
                			lineHeight = fontHeight;
                	}
                }
                break;

        	default:
        		// A regular char to draw or a non formatting
        		i--;
        		// Search for spaces to find out how many chars fit in this line:
        		p = i;
        		int lastSpace = -1;
        		boolean gotSpace = false;
        		int maxwidth = ( maxx - minx );
        		int bw = ( imgmaxx - imgminx );
        		while( true )
        		{
        			if ( i == end )
        				c = -1;
        			else
        				c = text.charAt( i );

        			if ( ( c == 32 )  || // Space
        				 ( c == 10 )  || // \n
        				 ( c == 9 )  || // \t
        				 ( ( c >= 19 ) && ( c <= 28 ) ) || // Format
        				 ( c == -1 ) ) // This is last char and the search ends here
        			{
        				w = gfx_stringWidth( font, text.substring( p, i ) );
        				if ( w > maxwidth ) // line is full?
        				{
        					if ( lastSpace >= 0 ) // Was there a space?
        					{
        						i = lastSpace; // Only get chars until space
	        					if ( ( c == 32 ) && ( w - stringWidth < bw ) )
	        						gotSpace = true;

        					}
        					else
        					{
        						// A word with no break point that would fit in the full width
        						// beside a floating image is moved to the next line instead of
        						// being split.
        						if ( ( maxwidth < bw ) && ( w < bw ) )
        						{
        							i = p;
        							newLine = true;
        							break;
        						}
        						i = p + 1;
        						w = gfx_stringWidth( font, text.substring( p, i ) );
        						int tw = w;
        						// Adds chars until the width reaches maxwidth, and then i-- backs
        						// off to the last prefix that fit, whose width is tw.
        						while( w < maxwidth )
        						{
        							i++;
        							tw = w;
        							w = gfx_stringWidth( font, text.substring( p, i ) );
        						}
        						stringWidth = tw;
        						i--;

        						// Here not even one char fits. The run moves to the next line if
        						// it would fit there, or else one char is placed anyway so the
        						// loop always advances.
        						if ( p == i )
        						{
        							if ( w < bw )
        								newLine = true;
        							else
        							{
        								i++;
        								stringWidth = gfx_stringWidth( font, text.substring( p, i ) );
        							}
        						}
        					}
        					break;
        				}
        				else
        				{
        					lastSpace = i;
        					stringWidth = w;
        					// This only happens when the run ends at a non-space delimiter. The
        					// default case starts on a non-space char, so backing over spaces
        					// stops at p at the latest.
        					if ( c != ' ' )
        					{
        						// Drop trailing spaces
        						while( text.charAt( i - 1 ) == ' ' )
        							i--;
        						stringWidth = i > p ? gfx_stringWidth( font, text.substring( p, i ) ) : 0;
        						break;
        					}
        				}
        			}
        			i++;
        		}

				if ( !newLine )
				{
					x = minx;
					minx += stringWidth;
					lastSpot = minx;
	                p_tb_stuff[ sp++ ] = (short)p;
	                p_tb_stuff[ sp++ ] = (short)( i - p );
	                p_tb_stuff[ sp++ ] = (short)x;
	                p_tb_stuff[ sp++ ] = (short)y;
	                p_tb_stuff[ sp++ ] = (short)stringWidth;
	                p_tb_stuff[ sp++ ] = (short)fontHeight;
	                if ( gotSpace )
	                {
	                	newLine = true;
	                }
	                if ( lineHeight < fontHeight )
	        			lineHeight = fontHeight;
	        	}
        		break;
        	}

        	if ( i == end )
        	{
        		newLine = true;
        	}

    		// Now let's align the text within the box:
        	if ( doAlignment || newLine )
        	{
        		if ( p_tbMaxLineWidth < minx )
        			p_tbMaxLineWidth = minx;

        		if ( align != 0 )
        		{
        			// For example, maxx 100 and lastSpot 70 give a shift of 30 for right and 15
        			// for centered.
        			int d = ( maxx - lastSpot );
        			if ( align == 2 )
        				d = ( ( d + 1 ) / 2 );

            		while( alignmentStart < sp )
            		{
	        			// Style entries are one short, not six, so they are stepped over one at a
	        			// time.
	        			if ( p_tb_stuff[ alignmentStart ] < 0 )
	        			{
	        				alignmentStart++;
	        				continue;
	        			}
            			p_tb_stuff[ alignmentStart + 2 ] += d;
            			alignmentStart += 6;
            		}

            		while ( alignmentStartImg < ip )
            		{
                    	p_tb_images[ alignmentStartImg + 1 ] += d;
                    	alignmentStartImg += 4;
            		}

                	if ( align == 1 )
                	{
			            p_tbMaxLineWidth = maxx;
			            maxx = minx1 + d;
                	}
                	else
                	{
                		align = 1;
                		if ( newAlign == align )
                			minx1 = lastSpot;
                		else
                			maxx -= lastSpot;
                	}
                	minx = minx1;

            	}
        		else
        		{
	        		alignmentStart = sp;
	        		alignmentStartImg = ip;
        		}
        		minx1 = minx;
        		doAlignment = false;
        		align = newAlign;
            }
    		if ( newLine )
    		{
    			// Center the items of this line vertically:
    			while( lineStart < sp )
    			{
        			if ( p_tb_stuff[ lineStart ] < 0 )
        			{
        				lineStart++;
        				continue;
        			}
        			// For example, line height 20 and item height 12 move the item down 4.
        			p_tb_stuff[ lineStart + 3 ] += ( lineHeight - p_tb_stuff[ lineStart + 5 ] ) / 2;
        			lineStart += 6;
        		}

    			while( lineStartImg < ip )
        		{
                	p_tb_images[ lineStartImg + 2 ] += ( lineHeight - p_tb_images[ lineStartImg + 3 ] ) / 2;
                	lineStartImg += 4;
        		}

            	y += lineHeight;
            	if ( newPara)
            		y += 0; // spaceBetweenParagraphs...

                lineHeight = fontHeight;

                if ( y > imgmaxy )
                {
                    imgminx = minx1 = 0;
                    imgmaxx = maxx = boxWidth;
                }
                else
                {
                    minx1 = imgminx;
                    maxx = imgmaxx;
                }
                lastSpot = minx1;
                p_tb_lines[ line ] = (short)y;
        		line++;
        		minx = minx1;
    		}

        }

        // Extends the line list so the text height covers a floating image that reaches below the
        // last text line.
        while( y <= imgmaxy)
        {
        	// Add lines until below the last image
            y += fontHeight;
            p_tb_lines[ line ] = (short)y;
        	line++;
        }

        p_tb_stuffHeight = y;
        p_tb_stuffCount = sp;
        p_tb_imageCount = ip;
        p_tb_realLineCount = line;

        // For example, a stuff height of 300 over 20 lines is 15 per line, so a 90-high box gives
        // 6.
        if ( p_tb_stuffHeight > 0 )
            p_tb_avgLinesPerPage = boxHeight / ( p_tb_stuffHeight / p_tb_realLineCount );
        else
        	p_tb_avgLinesPerPage = 0;

        // Walks back from the last line to find the first top line from which the rest fits in
        // boxHeight, and p_tb_lineCount ends one past it.
        while( line > 1 )
        {
            line--;
            if ( ( p_tb_lines[ p_tb_realLineCount - 1 ] - p_tb_lines[ line - 1 ] ) > boxHeight )
            {
            	line++;
            	break;
            }
        }
        p_tb_lineCount = line;
        tb_loadFinished = true;
        p_lb_fillScreen = false;
    }

	public static void tb_draw( int font, int boxX, int boxY, int firstLine )
	{
	    if ( !tb_loadFinished )
	        return;
	    int oldColor = gfx_getColor();
	    int oldFont = font;

	    int sp = 0;
	    // Item y values are relative to the text top, so subtracting the first line's y scrolls
	    // the text.
	    int fl = p_tb_lines[ firstLine ];
	    while( sp < p_tb_stuffCount )
	    {
	        if ( p_tb_stuff[ sp ] < 0 )
	        {
	        	// Change font or color:
	        	int style = -p_tb_stuff[ sp ] - 1;
	        	if ( style < 0x3FFF )
	        	{
	        		if ( style == 0 )
	        			font = oldFont;
	        		else
	        			font = tbi_getFont( p_tb_currentBoxId, style );
	        	}
	        	else
	        	{
	        		style -= 0x3FFF;
	        		gfx_setColor( ( style == 0 ) ? oldColor : tbi_getFontColor( p_tb_currentBoxId, style ) );
	        	}
	        	sp++;
	        	continue;
	        }

	        int y = p_tb_stuff[ sp + 3 ] - fl;
	        // Text is drawn only if it fits fully inside the box, and because runs are stored top
	        // to bottom, the first one below the bottom ends the loop.
	        if ( ( y >= 0 ) && ( y <= p_tb_boxSizeHeight - p_tb_stuff[ sp + 5 ] ) )
	        {
                y += boxY;
                int x = boxX + p_tb_stuff[ sp + 2 ];
            	int textStart = p_tb_stuff[ sp ];
            	gfx_drawString( font, p_tb_text.substring( textStart, textStart + p_tb_stuff[ sp + 1 ] ),
                            x, y + 0, 20 );
	        }
	        else if ( y >= 0 )
	        	break;

	        sp += 6;
	    }

	    sp = 0;
	    while( sp < p_tb_imageCount )
	    {
	        int y = p_tb_images[ sp + 2 ] - fl;
	        // Images are drawn if any part of them is visible.
	        if ( ( y >= -p_tb_images[ sp + 3 ] ) && ( y < p_tb_boxSizeHeight ) )
	        {
                int x = boxX + p_tb_images[ sp + 1 ];
            	tbi_drawImage( p_tb_currentBoxId, p_tb_images[ sp ], x, y + boxY );
	        }
	        else if ( y >= 0 )
	        	break;
	        sp += 4;
	    }
	    // Restores the color changed by color codes, while the font change was only local.
	    gfx_setColor( oldColor );
	}
	public static int loading_lastTime, loading_counter;
	

	public static int currentMusic;
	public static byte gameLevel;
	public static int totalTime, totalHits, totalMisses;
	public static byte totalMostBricksCleared;
	public static boolean calculateStartPos, doLevelCompleteAnimation;
	public static boolean exitGame, goToMap, tryAgain, resetScore, showTextbox;

	// CALENDAR
	public static int p_cal_day, p_cal_month, p_cal_year, p_cal_secs;
	public static String p_cal_tmpstr;


	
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
	public static int p_tbFont;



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
				int startLine = p_tbCurrentLine;
				do
				{
					if (p_tbCurrentLine <= 0)
					{
						p_tbCurrentLine = 0;
						return true;
					}
					--p_tbCurrentLine;
				}while (p_tb_lines[startLine] - p_tb_lines[p_tbCurrentLine] <= p_tb_boxSizeHeight);
				++p_tbCurrentLine;
				// Guarantees progress when a single line is taller than the box.
				if (startLine == p_tbCurrentLine) --p_tbCurrentLine;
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
			if (p_indexTable2[p_indexTable2[font - 3 + 42] + n + 44] == c)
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
				gfx_drawImage(ind - 1, x + p_indexTable1[p_indexTable2[font - 3 + 38] + ci + 163], y + p_indexTable1[p_indexTable2[font - 3 + 40] + ci + 326], 20, 0);
			}
			x += p_indexTable1[p_indexTable2[font - 3 + 36] + ci + 0];
		}
	}

	public static Random rand_random;

	/**
	 * Integer.MIN_VALUE has no positive counterpart and stays negative.
	 */
	public static int abs(int value)
	{
		return value < 0 ? -value : value;
	}

	public static int rand()
	{
		if (rand_random == null) rand_random = new Random();
		// The sign bit is masked, so results lie in 0..2^31-1.
		return rand_random.nextInt() & 0x7fffffff;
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
		int shift = 30 - precision;
		int sinadd = sintbl ? 128 : 0;
		long tmp2 = 1073741824L, tmp1 = 1073660973L;
		cosTbl[sinadd + 0] = (short)(tmp2 >> shift);
		cosTbl[sinadd + 1] = (short)(tmp1 >> shift);
		for (int i = 2;i < 128; i++)
		{
			long tmp = (2147321946L * tmp1 >> 30) - tmp2;
			cosTbl[sinadd + i & 511] = (short)(tmp >> shift);
			tmp2 = tmp1;
			tmp1 = tmp;
		}
		// Second quarter: entry 256-i = -entry i.
		for (int i = 127;i >= 0;i--)
		{
			cosTbl[sinadd + 256 - i & 511] = (short)-cosTbl[sinadd + i & 511];
		}
		// Second half: entry 256+i = -entry i. Indices wrap with & 511.
		for (int i = 255;i > 0;i--)
		{
			cosTbl[sinadd + 256 + i & 511] = (short)-cosTbl[sinadd + i & 511];
		}
		return cosTbl;
	}

	//-------------------------------------------------
	// highscore game specific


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
			gfx_drawString(8195, text.substring(0, stringLength), (dynamic_X_RES >> 1) - (loadingWidth >> 1), dynamic_Y_RES >> 1, 36);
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

	public static int questProgressionArraySize, questProgressionArraySizeFinal2;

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
   
   
   /* texts */
   /**
    * Text indices up to 211 are used here, so the array must keep at least 212 entries.
    */
   public static String[] p_allTexts = new String[214];
   
   /* textbox */
   public static int p_tbTextX, p_tbTextY;
   
   /* textbox scrolling */
   public static int p_tbCurrentLine;
   
   /* em */
   public static int[] p_em_menuStack = new int[5];
   public static boolean p_em_confirming, p_em_gotoGame;
   
   /* game */
   public static MrGame p_mrgame;
   
   public static int imageHeightInSideScrollingWindow;
   
   public static int timedelta, myTimedelta;

   /* modes */
   public static int gamemode;

   /* menus */
   public static boolean p_game_menuInited;
   
   /* intro */
   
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
   
   
   public static void emi_gameMenu_keyPressed(int keyCode, int mid) {
      if (mid == 5) {
         boolean clickArrowLeft = false;
         boolean clickArrowRight = false;
         
         if (mrg_isKey(keyCode, 350)) {
            // Taps within 30 pixels of the centre line count as neither arrow.
            if (p_pointer_x < (dynamic_X_RES >> 1) - 30) {
               clickArrowLeft = true;
            } else if (p_pointer_x > (dynamic_X_RES >> 1) + 30) {
               clickArrowRight = true;
            }
         }
         
         // Stepping left or right visits the tables in the order 0, 1, 2, 5, 3, 4, 6 and wraps at
         // both ends, so table 5 sits between 2 and 3.
         if (mrg_isKey(keyCode, 131076) || clickArrowLeft) {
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
         
         if (mrg_isKey(keyCode, 131078) || clickArrowRight) {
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
         
         if (mrg_isKey(keyCode, 196630)) {
            tryAgain = false;
            em_popMenu();
         }
         if (mrg_isKey(keyCode, 355) && tryAgain) {
            tryAgain = false;
            em_pushMenu(8);
         }
      }
      if (mid == 8) {
         boolean clickArrowLeft = false;
         boolean clickArrowRight = false;
         boolean clickedGame = false;
         if (mrg_isKey(keyCode, 350)) {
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
         
         if (mrg_isKey(keyCode, 131076) || clickArrowLeft) {
            gameLevel--;
            if (gameLevel < 0) {
               gameLevel = (byte) (maxlevels-1);
            }
         }
         if (mrg_isKey(keyCode, 131078) || clickArrowRight) {
            gameLevel++;  
            if (gameLevel > maxlevels-1) {
               gameLevel = 0;
            }
         }
         
         if (mrg_isKey(keyCode, 196630)) {
            em_popMenu();
         }
         
         if (mrg_isKey(keyCode, 196616) || mrg_isKey(keyCode, 355) || clickedGame) {
            resetQuickplayStats();
            sfx_stopAll();
            p_em_gotoGame = true;
         }
      }
      
      if (mid == 9) {
         boolean clickArrowLeft = false;
         boolean clickArrowRight = false;
         if (mrg_isKey(keyCode, 350)) {
            clickArrowLeft = checkPointerLeftPressedInScrollingScreen();
            clickArrowRight = checkPointerRightPressedInScrollingScreen();
         }
         
         if (mrg_isKey(keyCode, 131076) || clickArrowLeft) {
            // The scroll offset is set far out on the side of travel before the window is rebuilt.
            // The item index wraps over 0 to 22.
            sideScrollingX = -100000;
            shopItem--;
            if (shopItem < 0) {
               shopItem = 22;
            }
            
            makeTrophyWindow();
         } 
         
         if (mrg_isKey(keyCode, 131078) || clickArrowRight) {
            sideScrollingX = 100000;
            shopItem++;
            if (shopItem > 22) {
               shopItem = 0;
            }
            
            makeTrophyWindow();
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
         
         if (mrg_isKey(keyCode, 196630)) {
            em_popMenu();
         }
      }
   }

   public static void emi_gameMenu_keyReleased(int keyCode, int mid) {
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
   public static int hits;
   public static int[] floatingScoreAmount;
   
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
      rowSpawningIntervalAtStart = start;
      rowSpawningIntervalDecrease = decrease;
      rowSpawningIntervalMinimum = min;
   }

   public static byte[] introEffectParams;
   public static void randomizeIntroEffectParams() {
      for (int i = 0; i < introEffectParams.length; i++) {
         // Gives values 1 to 3 when rand() is not negative.
         introEffectParams[i] = (byte) ((rand() % 3) + 1);
      }
   }
   
   /* shopping */
   /**
    * 0 means no menu, 1 means choosing a powerup and 2 means placing it with the cursor.
    */
   public static byte powerupMenu;
   
   public static void game_exit() {
      exitGame = true;
   }
   
   public static void ingameMenu() {
      // In quest mode a gamemode of -1 picks the map entry. Otherwise the entry returns to the
      // map.
      boolean doReturnToMap = questmode && gamemode != -1;
      boolean doDrawMap = questmode && gamemode == -1;
      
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
   
   
   public static void setLevelStartingString() {
      String lvlstr = "" + (gameLevel+1);
      // The level is shown one-based.
      levelStartString = (txt_stringParam(p_allTexts[37], lvlstr, 1));
   }
   
   public static String levelStartString;
   
   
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
    // ----------------------------------------------
    // Global variables
    // ----------------------------------------------


    public static int backgroundImage;
    public static int backgroundColor;

    public static int timer;
    public static int rowsToEndLevel;
    public static int panicPauseTimer;
    public static int gamemodeTimer;

    public static byte gameState;
    public static int hourglassTimer;

    public static int powerupTimer;

    public static int scoreOnScreen;

    public static int levelTime;
    public static int gradient_color, gradient_force, gradient_type, gradient_time;

    public static boolean keyPressedLastRound;
    public static boolean cursorMovementHappenedThisRound;

    public static byte oldStars, oldCoins;
    public static byte cursorY, cursorX;
    public static int leftSoftKeyText, rightSoftKeyText;
    public static boolean scoreEffectActive;
    public static boolean acceptPointerSoftKeyPresses;
    public static int lastScoreAdd;

    public static int flashTime0, flashTime1;

    // Textbox variables
    public static int textboxX;

    // Quest mode variables
    public static byte questCompletedAnimation;
    public static int questProgressionArraySizeFinal;

    // Trophy variables
    public static int trophyTimer, trophySprite, trophyText;

    // Floating score variables
    public static int floatingScoreX [];	// x position to draw the score on
    public static int floatingScoreY [];	// starting y position of the floating score
    public static int floatingScoreTime [];	// how long to display


    // Selected shop item variable
    public static byte shopItem;


    public static int cursorLagTimer;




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
	int i, x1, y1, y2, xOffset, t, topCornerImage, topRowImage, trans;
	int align0, align1, align2;

	align0 = 24;
	align1 = 40;
	align2 = 24;

	x1 = x;
	y1 = y - 5;
	xOffset = x + 193;

	topRowImage = 152;
	topCornerImage = 153;

	if (gamemode == 5)
	{
	    topRowImage = 155;
	    topCornerImage = 156;

	    // Mode 5 lifts the top border 20 px higher to make room for the top info bar.
	    y1 = y - 25;
	}

	// Draw top row

	for (i = x1; i < xOffset - 48; i += 3)
	{
	    gfx_drawImage(topRowImage, i, y1, 20, 0);
	}

	// Draw top corners

	gfx_drawImage(topCornerImage, x1, y1, 20, 0);
	gfx_drawImage(topCornerImage, xOffset, y1, 24, 4);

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
	    y1 = y - 5;

	    if (gamemode == 5)
	    {
		y1 = y - 25;
	    }

	    y2 = y + 241 + 16 + 1 + 5;

	    trans = 0;

	    // Flip right border image
	    if (t == 1)
	    {
		trans = 4;
		x1 += 193;
		align0 = 20;
		align1 = 36;
		align2 = 20;
	    }


	    // Draw all side blocks
	    for (i = y1 + 16 + 7; i < y2 - 16 - 11; i++)
		gfx_drawImage(0x95, x1, i, align0, trans);

	    gfx_drawImage(0x96, x1, y1, align0, trans);

	    // Draw bottom corners

	    gfx_drawImage(0x97, x1, y2, align1, trans);

	    gfx_drawImage(0x9e, x1, y2, align2, trans);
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

	    int height, ypos;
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
		    y = playAreaY - 1 - 16 - 2;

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
	public static boolean startNextLevel;
	public static int rowSpawnsToPowerup;
	public static int rowSpawnsToGravityChange;
	public static int rowsSpawned;
	public static byte differentBlocks;
	public static byte differentBlocksAtMaximum;
	public static byte differentBlocksAtMinimum;
	public static byte newBlockTypeAfterThisManyRowSpawnings;
	public static boolean blocksSlidingThisRound;
	public static boolean forceRowSpawn;
	public static boolean strategyState;
	public static byte differentPowerups;
	public static int currentPowerup;
	public static boolean needRowSpawn;
	public static boolean strategyFeedIndicator;
	public static boolean needSpecialInit;
	public static byte blocksOnScreen;
	public static int timerStart;
	public static int gamemodeTimerStart;
	public static boolean doFallCheck;

	public static byte[] nextBlocksTop;
	/**
	 * One slot per cell of the 8-wide, 10-high grid, indexed x + y * 8. Each holds an index into
	 * blockX, blockY, blockType and blockAttributes, or -1 for an empty cell.
	 */
	public static byte[] stationaryBlocks; //0-79: placed blocks
	public static byte[] oldStationaryBlockTypes;
	public static byte[] fillArray;

	public static void drawBottomInfo(int x, int y) {
		for (int direction = 0; direction < 2; direction++) {
			for (int i = 0; i < 8; i++) {
				// Preview slots appear one by one as the timer runs down. With timerStart 2000,
				// step 2000/9 = 222, so slot 0 shows after 222 ticks elapsed and slot 7 after
				// 1776.
				if ((timerStart - timer > ((i + 1) * (timerStart / 9)) && gamemode != 1)
						|| (gamemode == 1 && ((strategyState && direction == 0)
								|| strategyFeedIndicator && timerStart - timer > ((i + 1) * (timerStart / 9)))))
					if (gamemode != 2)
					{
						boolean needHighlightLine = false;
						int spawnBlockImage;

						if (rowsToEndLevel == 0)
							spawnBlockImage = 160;
						else if (nextBlocks[i] >= 6) {
							// Types 6 and up are powerups drawn from 195, plain blocks from 230.
							// The second pass uses the alternate set (+11 or +6).
							spawnBlockImage = 195 + nextBlocks[i] - 6;
							if ((gamemode == 1 && strategyFeedIndicator && !strategyState) || direction == 1) {
								spawnBlockImage = 195 + 11 + nextBlocks[i] - 6;
							}
						} else {
							spawnBlockImage = 230 + nextBlocks[i];
							if ((gamemode == 1 && strategyFeedIndicator && !strategyState) || direction == 1) {
								spawnBlockImage = 230 + 6 + nextBlocks[i];
							}
						}

						gfx_drawImage(spawnBlockImage, x + i * 24 + 1, y, 20, 0);

						if (needHighlightLine && direction == 1) {
							gfx_setColor(0xdddddd);
							gfx_fillRect(x + i * 24 + 1, y - 2, gfx_getImageWidth(spawnBlockImage), 1);
						}
					}
			}
			// The second pass runs only while both strategy flags are set.
			if (!strategyState || !strategyFeedIndicator)
				break;
		}
	}

	public static void drawTopInfo(int x, int y) {
		for (int i = 0; i < 8; i++) {
			if (gamemodeTimerStart - gamemodeTimer > ((i + 1) * (gamemodeTimerStart / 9))) {
				int spawnBlockImage = 230 + nextBlocksTop[i];
				gfx_drawImage(spawnBlockImage, x + i * 24 + 1, y, 20, 0);
			}
		}
	}

	public static int drawNumber(int number, int x, int y, int alignment, boolean highlight, boolean fixedWidth) {
		int i, j, offset;
		int numberWidth;
		int number2;
		offset = 0;
		numberWidth = 12;
		j = 0;

		// First pass only measures the width. Alignment 20 shifts x right by the full width and 17
		// by half, so the right-to-left draw ends at, or centres on, the given x.
		if (alignment == 20 || alignment == 17) {
			number2 = number;
			if (number2 == 0) {
				offset = numberWidth;
			} else
				while (number2 != 0) {
					j++;
					// A 4-pixel gap goes before the 4th, 8th, 12th digit from the right. For 1234
					// at fixed width: 4 * 12 + 4 = 52.
					if (j == 4) {
						offset += 4;
						j = 0;
					}
					i = (number2 % 10) + 57; //digit images start at index 57
					number2 = number2 / 10;
					if (fixedWidth)
						offset += numberWidth;
					else
						offset += gfx_getImageWidth(i);
				}
			if (alignment == 20)
				x += offset;
			else
				x += offset >> 1;
			j = 0;
			offset = 0;
		}

		// Zero needs its own case because the digit loop would draw nothing.
		if (number == 0) {
			if (highlight)
				gfx_drawImage(57 + 10, x, y, 24, 0);
			else
				gfx_drawImage(57, x, y, 24, 0);
			offset -= numberWidth;
		} else
			while (number != 0) {
				j++;
				if (j == 4) {
					offset -= 4;
					j = 0;
				}
				i = (number % 10) + 57; //digit images start at index 57
				if (highlight)
					i += 10;
				gfx_drawImage(i, x + offset, y, 24, 0);
				number = number / 10;
				if (fixedWidth)
					offset -= numberWidth;
				else
					offset -= gfx_getImageWidth(i);
			}
		// Returns the left edge of the drawn number.
		return x + offset;
	}

	public static void randomizeNextRow()
	//may or may not contain powerups
	{
		int powerupX;
		int i;
		powerupX = -1;
		rowSpawnsToPowerup--;
		rowSpawnsToGravityChange--;
		// Each gravity flip also swaps gamemode between 0 and 1, then recomputes the interval from
		// rows already spawned.
		if (rowSpawnsToGravityChange == 0) {
			normalGravity = !normalGravity;
			if (gamemode == 1) {
				needPuzzleAndStrategyGameOverCheck = false;
				gamemode = 0;
				setRowSpawningTimes(2000, 10, 1700);
				timerStart = rowSpawningIntervalAtStart - rowsSpawned * rowSpawningIntervalDecrease;
				if (timerStart < rowSpawningIntervalMinimum)
					timerStart = rowSpawningIntervalMinimum;
				timer = timerStart;
				needSpecialInit = true;
			} else {
				needPuzzleAndStrategyGameOverCheck = true;
				gamemode = 1;
				setRowSpawningTimes(5000, 0, 100);
				timerStart = rowSpawningIntervalAtStart - rowsSpawned * rowSpawningIntervalDecrease;
				if (timerStart < rowSpawningIntervalMinimum)
					timerStart = rowSpawningIntervalMinimum;
				timer = timerStart;
				needSpecialInit = false;
			}
			randomizeNextGravityChange();
			stationaryBlocksFall();
		}
		if (rowSpawnsToPowerup == 0) {
			// powerupX stays -1 unless the counter reaches 0 this call, so most rows hold no
			// powerup.
			powerupX = rand() % 8;
			randomizeNextPowerup();
		}

		for (i = 0; i < 8; i++) {
			if (i == powerupX) {
				int newItemType;
				do {
					// differentPowerups must exceed 5. A 0 gives a type in 6..6+differentBlocks-1;
					// anything else maps to type 12 and up. Image is type - 6 + 195.
					newItemType = rand() % (differentPowerups - 5);
					if (newItemType == 0) {
						newItemType = rand() % differentBlocks + 6;
					} else
						newItemType = newItemType + 5 + 6;
					nextBlocks[i] = (byte) newItemType;
					newItemType = newItemType - 6 + 195;
				} while (gamemode == 1 && newItemType == 204); //no hourglass in puzzle and strategy mode
			} else {
				// Index 72 + i is the bottom row (row 9) of column i.
				byte block = stationaryBlocks[i + 8 * 9];
				byte randomPercentage = (byte) (rand() % 100);

				if (block > -1 && blockType[block] < 6 && randomPercentage < 20) {
					//20% chance of repeating the type of the bottom-row block in this column
					nextBlocks[i] = blockType[block];
				} else if (i > 0 && nextBlocks[i - 1] < 6 && randomPercentage >= 20 && randomPercentage < 40) {
					//20% chance of repeating the block to the left
					nextBlocks[i] = nextBlocks[i - 1];
				} else {
					//random block to spawn
					nextBlocks[i] = (byte) (rand() % differentBlocks);
				}
			}
		}
	}

	public static void randomizeNextTopRow()
	//always full, never with powerups
	{
		int i;
		for (i = 0; i < 8; i++) {
			nextBlocksTop[i] = (byte) (rand() % differentBlocks);
		}
	}

	public static void setNewRow(boolean doSound) {
		//kick off game over if rows collide
		int i;
		byte l;

		// Scan order matters. With normal gravity, moving up by 8 must go from low indices, and
		// upside down from high ones, so no block is overwritten before it moves. A block already
		// in the edge row ends the game mid-shift.
		if (normalGravity) {
			for (i = 0; i < 8 * 10; i++) {
				if (stationaryBlocks[i] > -1) {
					if ((i - 8) < 0) { //too high?
						gameState = 2;
						timer = 1000;
						levelFailed();
						if (doSound)
							clpPlaySound(13, -1);
						return;
					}
					stationaryBlocks[i - 8] = stationaryBlocks[i];
					blockY[stationaryBlocks[i]] -= 4096 * 1; //move block up by one tile
					stationaryBlocks[i] = -1;
				}
			}
		} else {
			for (i = 8 * 10 - 1; i >= 0; i--) {
				if (stationaryBlocks[i] > -1) {
					if ((i + 8) > (8 * 10 - 1)) { //too low?
						gameState = 2;
						timer = 1000;
						levelFailed();
						if (doSound)
							clpPlaySound(13, -1);
						return;
					}
					stationaryBlocks[i + 8] = stationaryBlocks[i];
					blockY[stationaryBlocks[i]] += 4096 * 1; //move block down by one tile
					stationaryBlocks[i] = -1;
				}
			}
		}

		if (doSound)
			clpPlaySound(8, -1);
		/* spawn the new row */
		i = 0;
		l = 0;
		// k only counts eight slots. New ids are blocksOnScreen + l, so ids stay packed and empty
		// (-1) slots use none.
		for (byte k = blocksOnScreen; k < blocksOnScreen + 8; k++)
		{
			if (nextBlocks[i] > -1) {
				byte newBlockIndex = (byte) (blocksOnScreen + l);
				blockType[newBlockIndex] = nextBlocks[i];
				blockAttributes[newBlockIndex] = 0;
				// Positions are fixed point, 4096 per tile, so column i sits at i << 12.
				blockX[newBlockIndex] = i << 12;
				if (normalGravity) {
					blockY[newBlockIndex] = 4096 * 9;
					stationaryBlocks[i + 72] = newBlockIndex;
				} else {
					blockY[newBlockIndex] = 0;
					stationaryBlocks[i] = newBlockIndex;
				}
				l++;
			}
			i++;
		}
		blocksOnScreen += l;
		if (blocksOnScreen > 80)
			blocksOnScreen = 80;
	}

	/**
	 * A top row enters only if the edge row it comes through is empty. Its blocks start one tile
	 * off the board, carry attribute 0x01, and are not put in stationaryBlocks here.
	 */
	public static void setNewTopRow() {
		int i;
		if (normalGravity) {
			for (i = 0; i < 8; i++) {
				if (stationaryBlocks[i] > -1)
					return;
			}
		} else {
			for (i = 0; i < 8; i++) {
				if (stationaryBlocks[i + 9 * 8] > -1)
					return;
			}
		}

		/* spawn the new row */
		i = 0;
		byte l = 0;
		for (byte k = blocksOnScreen; k < blocksOnScreen + 8; k++)
		{
			if (nextBlocksTop[i] > -1) {
				byte newBlockIndex = (byte) (blocksOnScreen + l);
				blockType[newBlockIndex] = nextBlocksTop[i];
				blockAttributes[newBlockIndex] = 0x01;
				blockX[newBlockIndex] = i << 12;
				if (normalGravity) {
					blockY[newBlockIndex] = -4096;
				} else {
					blockY[newBlockIndex] = 9 * 4096 + 4096;
				}
				l++;
			}
			i++;
		}
		blocksOnScreen += l;
		if (blocksOnScreen > 80)
			blocksOnScreen = 80;
	}

	public static void introLogic() {
		if (timer == 0) {
			gameState = 1;
			timerStart = rowSpawningIntervalAtStart;
			timer = rowSpawningIntervalAtStart;
			if (gamemode == 5) {
				// In mode 5 the top-row timer starts at twice the row interval.
				gamemodeTimerStart = timer * 2;
				gamemodeTimer = gamemodeTimerStart;
			}
			makeCursorHighlight();
		}
	}

	public static void setHighscoreInputScreen(int table, int points, boolean victory) {
		/* highscore input screen */
		String name = mrp_textinput(p_allTexts[101], "", 102, 8);
		int extra = 0;

		hs_addScore(table, name, points, extra, 0, null);

		em_setSpecialStartMenu(5);
		if (victory) {
			curHighscoreTable = 6;
			tryAgain = false;
		} else {
			curHighscoreTable = gamemode;
			tryAgain = true;
		}
		if (questmode && !victory)
			goToMap = true;
		else
			game_exit();
		return;
	}

	public static void unlock(int index, int mode) {
		// Quest mode only opens a locked entry (-1 to 0).
		if (questmode && questProgression[index] == -1)
			questProgression[index] = 0;
		// Outside quest mode, progress advances only when the level just played is the highest
		// unlocked one and not the last.
		if (!questmode && gameLevel == questProgression[index] && questProgression[index] < getNumberOfLevels(mode) - 1) {
			questProgression[index]++;
			saveGame();
		}
	}

	public static void makePuzzleAndStrategyGameOverCheck() {
		strategyFeedIndicator = false;

		boolean movesStillPossible = false;
		for (int i = 0; i < 80; i++) {
			byte tileX = (byte) (i % 8);
			byte tileY = (byte) (i / 8);
			if (isStationaryBlock(tileX, tileY)) {
				// A move exists only when some group has 3 or more blocks. This overwrites
				// fillArray and destroyedPowerupX/Y.
				if (fillStationaryBlocks(tileX, tileY, true) >= 3) { //single powerups don't count
					movesStillPossible = true;
					break;
				}
			}
		}

		if (!movesStillPossible) {
			if (gamemode == 1) {
				strategyFeedIndicator = true;
				if (rowsToEndLevel == 0)
					timer = 0; //instantly trigger the next row spawn
			} else {
				gameState = 2;
				timer = 1000;
				levelFailed();
			}
		}
	}

	public static void handleRowSpawns() {
		boolean spawnRow;

		if ((gamemode == 1 && (needRowSpawn || (timer == 0 && strategyFeedIndicator))
				|| gamemode != 1 && timer == 0) && !blocksSlidingThisRound && !blocksFallingThisRound
				&& gamemode != 2 || forceRowSpawn && gamemode != 2 && !blocksSlidingThisRound && !blocksFallingThisRound) {
			spawnRow = true;

			// In mode 4 the spawn is skipped whenever any top-row cell is occupied.
			if (gamemode == 4) { //don't spawn rows while the top row is occupied
				for (int i = 0; i < 8; i++) {
					if (stationaryBlocks[i] > -1) {
						spawnRow = false;
					}
				}
			}

			if (spawnRow) {
				rowsSpawned++;

				// Decremented before the check, so the level ends on the spawn after the counter
				// reaches 0. While it is 0 the preview shows image 160.
				rowsToEndLevel--;
				if ((gamemode == 0 || gamemode == 1 || gamemode == 5) && rowsToEndLevel == -1) {
					/* level completed! */
					gameState = 2;
					timer = 2500;
					if (!questmode)
						startNextLevel = true;

					levelCompleted = true;
					if (questmode && normalGravity) {
						for (int i = 0; i < 8; i++) {
							if (stationaryBlocks[i] > -1) //close call
								closeCall = true;
						}
					}
				} else {
					if (gamemode == 1 && strategyFeedIndicator) { /* next level for p+s starts here! */
						strategyState = false;
						needPuzzleAndStrategyGameOverCheck = true;
						strategyFeedIndicator = false;
					}

					// With start 2000, decrease 10, minimum 1700 and 40 rows spawned, 2000 - 400 =
					// 1600 is raised to 1700.
					timerStart = rowSpawningIntervalAtStart - rowsSpawned * rowSpawningIntervalDecrease;
					if (timerStart < rowSpawningIntervalMinimum)
						timerStart = rowSpawningIntervalMinimum;
					timer = timerStart;

					// Each step needs more rows. With minimum 4, current 4 and 10 rows per step,
					// 10 rows give 5 types, then newBlocks is 2 and 20 rows are needed for 6.
					// newBlockTypeAfterThisManyRowSpawnings must not be 0.
					int newBlocks = differentBlocks - differentBlocksAtMinimum + 1;
					differentBlocks += rowsSpawned / (newBlockTypeAfterThisManyRowSpawnings * newBlocks);
					if (differentBlocks > differentBlocksAtMaximum)
						differentBlocks = differentBlocksAtMaximum;

					setNewRow(true);
					// The cursor moves with the shifted grid and is clamped to rows 0-9.
					if (p_options[26] > 0) {
						if (normalGravity) {
							cursorY--;
						} else {
							cursorY++;
						}
						if (cursorY > 9)
							cursorY = 9;
						if (cursorY < 0)
							cursorY = 0;
					}
					randomizeNextRow();

					makeCursorHighlight();

					if (gamemode == 1) //P+S does row spawning only each strategy start, not each interval
						needRowSpawn = false;
				}
			}
		}
	}

	public static void handleTopRowSpawns() {
		if (gamemodeTimer == 0 && !blocksSlidingThisRound && !blocksFallingThisRound) {
			// The top-row interval is twice the row interval, with the minimum doubled as well.
			gamemodeTimerStart = (rowSpawningIntervalAtStart - rowsSpawned * rowSpawningIntervalDecrease) * 2;
			if (gamemodeTimerStart < rowSpawningIntervalMinimum * 2)
				gamemodeTimerStart = rowSpawningIntervalMinimum * 2;
			gamemodeTimer = gamemodeTimerStart;

			setNewTopRow();
			randomizeNextTopRow();
		}
	}

	public static boolean isStationaryBlock(byte x, byte y)
	//does there sit a block?
	{
		// Out-of-range coordinates read as empty, so neighbour checks need no bounds of their own.
		if (x < 0 || x >= 8 || y < 0 || y >= 10)
			return false; /* out of bounds */
		return stationaryBlocks[y * 8 + x] > -1;
	}

	/**
	 * fillArray states: -1 unvisited, 0 found but neighbours not yet checked, 1 done. Passes
	 * repeat until one finds nothing new. The start cell must hold a block. A powerup start with
	 * fillSimilar counts only itself (returns 1) and records its cell as a side effect. With
	 * fillSimilar false, connected blocks of any type are filled.
	 */
	public static int fillStationaryBlocks(byte x, byte y, boolean fillSimilar)
	//flood-fill the connected stationary blocks of the same type
	//returns number of filled blocks
	{
		byte type;
		boolean newBlockFound;
		int i, blocksFilled;
		blocksFilled = 0;

		for (i = 0; i < 80; i++) {
			fillArray[i] = -1;
		}

		type = blockType[stationaryBlocks[y * 8 + x]];
		fillArray[y * 8 + x] = 0;
		if (type >= 6 && fillSimilar) {
			destroyedPowerupX = x;
			destroyedPowerupY = y;
			blocksFilled = 1;
		} else {
			newBlockFound = true;
			while (newBlockFound) {
				newBlockFound = false;
				for (i = 0; i < 80; i++) {
					if (fillArray[i] == 0) { //not done = find neighbours
						boolean temp = fillStationaryNeighbours(i, type, fillSimilar);
						if (!newBlockFound) newBlockFound = temp;
						fillArray[i] = 1; //done
						blocksFilled++;
					}
				}
			}
		}
		return blocksFilled;
	}

	public static boolean fillStationaryNeighbours(int index, byte type, boolean fillSimilar) {
		int j, neighbour;
		boolean newBlockFound = false;

		for (j = 0; j < 4; j++) {
			boolean check = false;
			switch (j) {
				case 0: //up
					neighbour = index - 8;
					if (neighbour >= 0)
						check = true;
					break;

				case 1: //down
					neighbour = index + 8;
					if (neighbour < 10 * 8)
						check = true;
					break;

				case 2: //right
					neighbour = index + 1;
					// A neighbour in column 0 lies on the next row, not to the right.
					if (neighbour % 8 != 0 && neighbour < 10 * 8)
						check = true;
					break;

				default: //left
					neighbour = index - 1;
					// For index 0 the neighbour is -1, and Java's -1 % 8 is -1, not 7, so only the
					// >= 0 test stops it.
					if (neighbour % 8 != 8 - 1 && neighbour >= 0)
						check = true;
					break;
			}
			//safety checked neighbours only
			if (check && fillArray[neighbour] < 0 && stationaryBlocks[neighbour] > -1 &&
					(blockType[stationaryBlocks[neighbour]] == type || !fillSimilar)) {
				fillArray[neighbour] = 0;
				newBlockFound = true;
			}
		}
		return newBlockFound;
	}

	/**
	 * Powerups are triggered only from the cell recorded in destroyedPowerupX/Y. Hourglass and
	 * shuffle end the scan at once. Every other powerup marks new targets in fillArray and
	 * recurses, so the outer scan must break because fillArray no longer holds its marks.
	 */
	public static int destroyFilledStationaryBlocks(int particles) {
		int i, j, blocksDestroyed, powerup;
		byte type, tileX, tileY;

		blocksDestroyed = 0;
		for (i = 0; i < 80; i++) {
			if (fillArray[i] > -1) {
				// Read the type before destroying, since the block's entry may not hold it
				// afterwards.
				type = blockType[stationaryBlocks[i]];
				destroyStationaryBlock(i, particles);
				blocksDestroyed++;

				if (type >= 6) {
					//powerups
					tileX = (byte) (i % 8);
					tileY = (byte) (i / 8);
					if (tileX == destroyedPowerupX && tileY == destroyedPowerupY) {
						powerup = type - 6 + 195;
						currentPowerup = powerup;

						if (powerup == 204) {
							/* hourglass */
							clpPlaySound(14, -1);
							hourglassTimer = 3000;
							break;
						}

						if (powerup == 205) {
							/* shuffle */
							clpPlaySound(10, -1);
							shuffleTimer = 600;
							startShuffle();
							break;
						}

						if (powerup == 202 || powerup == 203) {
							clpPlaySound(12, -1);
						}

						if (powerup <= 201) {
							clpPlaySound(13, -1);
							powerupTimer = 550;

							// Snapshot the board types before the recursive destroy. The loop
							// after it keeps a type only for cells that held a block and are now
							// empty.
							for (j = 0; j < 80; j++) {
								if (stationaryBlocks[j] > -1)
									oldStationaryBlockTypes[j] = blockType[stationaryBlocks[j]];
								else
									oldStationaryBlockTypes[j] = -1;
							}
						}

						particles = 2;
						if (powerup <= 201)
							particles = -1;
						markPowerupTargets(powerup, tileX, tileY);
						blocksDestroyed += destroyFilledStationaryBlocks(particles);

						if (powerup <= 201) {
							for (j = 0; j < 80; j++) {
								if (stationaryBlocks[j] > -1 || oldStationaryBlockTypes[j] <= -1) {
									oldStationaryBlockTypes[j] = -1;
								}
							}
						}
						break;
					}
				}
			}
		}

		doFallCheck = true;
		return blocksDestroyed;
	}

	public static void startShuffle() {
		int store;
		byte blockId0, blockId1;
		for (int i = 0; i < 80; i++) {
			fillArray[i] = -1;
		}
		// Each unpaired block swaps type and attributes with the first other unpaired block;
		// positions stay. fillArray holds each partner's index. With an odd count, the last block
		// pairs with itself. Byte indices suffice for 80 cells.
		for (byte i = 0; i < 80; i++) {
			if (stationaryBlocks[i] >= 0 && fillArray[i] == -1) {
				//find first mate
				boolean pairFound = false;
				for (byte j = 0; j < 80; j++) {
					if (stationaryBlocks[j] >= 0 && fillArray[j] == -1 && j != i) {
						//switch types and attributes
						fillArray[i] = j;
						fillArray[j] = i;
						blockId0 = stationaryBlocks[i];
						blockId1 = stationaryBlocks[j];
						store = blockType[blockId0];
						blockType[blockId0] = blockType[blockId1];
						blockType[blockId1] = (byte) store;
						store = blockAttributes[blockId0];
						blockAttributes[blockId0] = blockAttributes[blockId1];
						blockAttributes[blockId1] = (byte) store;

						pairFound = true;
						break;
					}
				}
				if (!pairFound) //no mate left: pair the block with itself
					fillArray[i] = i;
			}
		}
	}



	public static int starX, starY;
	public static int coinX, coinY;


	// attribute bits: 1 = falling, 2 = sliding right, 4 = sliding left, 8 = highlighted






	public static byte lastHighlightBlockCount;

	public static boolean doSlideCheck;




	public static int puzzleBestSolution;


	public static byte powerupComesAfterThisManyRowSpawningsMinimum;
	public static byte powerupComesAfterThisManyRowSpawningsMaximum;
	public static byte gravityChangeComesAfterThisManyRowSpawningsMinimum;
	public static byte gravityChangeComesAfterThisManyRowSpawningsMaximum;


	public static boolean lastLevelUnlocked;



	


	public static void markPowerupTargets(int type, byte x, byte y) {
		int i;
		// Every cell starts unmarked (-1), and only occupied cells are ever marked.
		for (i = 0; i < 80; i++)
			fillArray[i] = -1;

		switch (type) {
		case 195:
		case 196:
		case 197:
		case 198:
		case 199:
		case 200:
			// Codes 195-200 select every stationary block of type 0-5.
			int powerupType = type - 195;
			for (i = 0; i < 80; i++) {
				if (stationaryBlocks[i] >= 0) {
					if (blockType[stationaryBlocks[i]] == powerupType)
						fillArray[i] = 1;
				}
			}
			break;
		case 201:
			for (i = 0; i < 80; i++) {
				if (stationaryBlocks[i] >= 0) {
					int bloX = i % 8;
					int bloY = i / 8;
					// A squared distance of at most 9 marks blocks within 3 tiles. An offset of
					// (2, 2) gives 8 and is marked; (3, 1) gives 10 and is not.
					if (((bloX - x) * (bloX - x)) + ((bloY - y) * (bloY - y)) <= 9)
						fillArray[i] = 1;
				}
			}
			break;
		case 202:
			for (i = 0; i < 80; i++) {
				if (stationaryBlocks[i] >= 0) {
					if (i / 8 == y)
						fillArray[i] = 1;
				}
			}
			break;
		case 203:
			for (i = 0; i < 80; i++) {
				if (stationaryBlocks[i] >= 0) {
					if (i % 8 == x || i / 8 == y)
						fillArray[i] = 1;
				}
			}
			break;
		}
	}

	public static void stationaryBlocksFall() {

		doFallCheck = false;

		int i;

		if (normalGravity) {
			// Scanning from the bottom row up lets a whole column above a gap detach in one pass:
			// once a cell is cleared, the block above it finds an empty cell below on its own
			// check.
			for (i = 79; i >= 0; i--) {
				if (stationaryBlocks[i] > -1) {
					if (i + 8 < 80) {
						if (stationaryBlocks[i + 8] == -1) {
							addBlockAttribute(stationaryBlocks[i], 1);
							stationaryBlocks[i] = -1;
							blocksFallingThisRound = true;
						}
					}
				}
			}
		} else {
			// Reversed gravity mirrors this, scanning from the top row down.
			for (i = 0; i <= 79; i++) {
				if (stationaryBlocks[i] > -1) {
					if (i - 8 >= 0) {
						if (stationaryBlocks[i - 8] == -1) {
							addBlockAttribute(stationaryBlocks[i], 1);
							stationaryBlocks[i] = -1;
							blocksFallingThisRound = true;
						}
					}
				}
			}
		}

		doSlideCheck = true;
	}

	public static void stationaryBlocksSlide() {
		doSlideCheck = false;

		int i, startX;

		startX = 0;
		if (normalGravity)
			startX = 72;

		// Only the first three cells of the landing row are checked. A block in columns 0-2 with
		// an empty cell on its right starts a slide to the right. Only the first match slides;
		// makeSliding sets doSlideCheck again, so the next check finds any other.
		for (i = startX; i < startX + 4 - 1; i++) {
			if (stationaryBlocks[i] > -1) {
				if (stationaryBlocks[i + 1] == -1) {
					makeSliding(i, 2);
					return;
				}
			}
		}

		startX = 7;
		if (normalGravity)
			startX = 79;

		// This mirrors the loop above for columns 7 down to 5, sliding left.
		for (i = startX; i > startX - 4 + 1; i--) {
			if (stationaryBlocks[i] > -1) {
				if (stationaryBlocks[i - 1] == -1) {
					makeSliding(i, 4);
					return;
				}
			}
		}
	}

	public static void makeSliding(int index, int direction) {

		byte x, y;

		x = (byte) (index % 8);
		y = (byte) (index / 8);

		blockThatCausedSliding = stationaryBlocks[index];

		fillStationaryBlocks(x, y, false);

		int i;
		// Every cell reached by the fill from that block is detached and given the same direction
		// bit, so the group moves as one.
		for (i = 0; i < 80; i++) {
			if (fillArray[i] > -1) {
				addBlockAttribute(stationaryBlocks[i], direction);
				stationaryBlocks[i] = -1;
			}
		}

		blocksSlidingThisRound = true;
		doSlideCheck = true;
	}

	public static byte blockThatCausedSliding;

	public static void updateFallingBlocks() {
		if (blocksSlidingThisRound) {
			return;
		}

		blocksFallingThisRound = false;

		boolean needHighlightCheck = false;

		int i;

		byte fallingBlocks = 0;
		for (i = 0; i < blocksOnScreen; i++) {
			if (hasBlockAttribute(i, 1)) {
				// fillArray is reused here as a list of block indices, overwriting any fill it
				// held. Indices are stored as bytes, so they must stay below 128.
				fillArray[fallingBlocks] = (byte) i;
				fallingBlocks++;
			}
		}

		int direction = 0;

		if (!normalGravity) {
			direction = 3;
		}

		// Mode 0 orders by descending Y and mode 3 by ascending Y. The block nearest the landing
		// side therefore lands first, and the ones behind it can stop on it in the same update.
		quicksort(0, fallingBlocks, direction);

		for (i = 0; i < fallingBlocks; i++) {
			byte index;
			index = fillArray[i];

			boolean checkMore = true;

			blocksFallingThisRound = true;

			if (normalGravity) {
				// With myTimedelta 16, a block moves 960 units, about a quarter tile.
				blockY[index] += myTimedelta * 60;
			} else {
				blockY[index] -= myTimedelta * 60;
			}

			int blockTileX;
			int blockTileY;

			blockTileX = blockX[index] / 4096;
			blockTileY = blockY[index] / 4096;

			if (normalGravity) {
				byte tileY;

				// Rows from 1 down to the row just below the block are scanned, and the block
				// lands on the first occupied cell found. tileY < 10 keeps the index inside the 80
				// cells.
				for (tileY = 1; tileY <= blockTileY + 1; tileY++) {
					if (tileY < 10) {
						if (stationaryBlocks[tileY * 8 + blockTileX] > -1) {
							fixBlockAt(index, blockTileX, tileY - 1);
							needHighlightCheck = true;
							checkMore = false;
							break;
						}
					}
				}

				if (checkMore) {
					// If no support is found, a block at row 9 or beyond is fixed on the bottom
					// row.
					if (blockTileY >= 9) {
						fixBlockAt(index, blockTileX, 9);
						needHighlightCheck = true;
					}
				}
			} else {
				byte tileY;

				for (tileY = 8; tileY >= blockTileY; tileY--) {
					if (tileY >= 0) {
						if (stationaryBlocks[tileY * 8 + blockTileX] > -1) {
							fixBlockAt(index, blockTileX, tileY + 1);
							needHighlightCheck = true;
							checkMore = false;
							break;
						}
					}
				}

				if (checkMore) {
					// Integer division rounds toward zero, so a blockY slightly below 0 still
					// gives tile 0 and is caught here.
					if (blockTileY <= 0) {
						fixBlockAt(index, blockTileX, 0);
						needHighlightCheck = true;
					}
				}
			}

		}

		if (needHighlightCheck) {
			makeCursorHighlight();
		}
	}

	// sorts block indices in fillArray[beginning..end); modes 0 and 3 sort by Y, 1 and 2 by X
	public static void quicksort(int beginning, int end, int mode) {

		int pivot;
		// Partitions [beginning, end) around the first element. Entries passing the mode's test
		// stay left, and the pivot is swapped into place at --l. Recursion depth can reach the
		// entry count on already-ordered input.
		if (end > beginning + 1) {
			if (mode == 0 || mode == 3)
				pivot = blockY[fillArray[beginning]];
			else
				pivot = blockX[fillArray[beginning]];

			int l = beginning + 1, r = end;

			while (l < r) {
				if ((mode == 0 && blockY[fillArray[l]] >= pivot)
						|| (mode == 1 && blockX[fillArray[l]] <= pivot)
						|| (mode == 2 && blockX[fillArray[l]] >= pivot) || (mode == 3 && blockY[fillArray[l]] <= pivot))
					l++;
				else
					quicksortSwap(l, --r);
			}
			quicksortSwap(--l, beginning);
			quicksort(beginning, l, mode);
			quicksort(r, end, mode);
		}
	}

	public static void quicksortSwap(int index0, int index1) {
		byte temp = fillArray[index0];
		fillArray[index0] = fillArray[index1];
		fillArray[index1] = temp;
	}

	public static void updateSlidingBlocks() {

		blocksSlidingThisRound = false;

		// Falling and sliding never advance in the same update: each update returns early while
		// the other kind was active this round.
		if (blocksFallingThisRound) {
			return;
		}

		boolean blockCollided = false;

		int i, dx = 0;

		byte slidingBlocks = 0;
		int mode = 1;

		for (i = 0; i < blocksOnScreen; i++) {
			if (hasBlockAttribute(i, 2)
					|| hasBlockAttribute(i, 4)) {
				fillArray[slidingBlocks] = (byte) i;
				slidingBlocks++;
				if (hasBlockAttribute(i, 2))
					mode = 2;
			}
		}

		// Mode 2 (descending X) is used if any block slides right, so the leading block is handled
		// first. Otherwise mode 1 (ascending X) is used.
		quicksort(0, slidingBlocks, mode);

		for (i = 0; i < slidingBlocks; i++) {

			byte index = fillArray[i];

			if (hasBlockAttribute(index, 2)) {

				blocksSlidingThisRound = true;

				blockX[index] += myTimedelta * 60;

				int blockTileX, blockTileY;

				blockTileX = blockX[index] / 4096;
				blockTileY = blockY[index] / 4096;

				byte checkX, tileX;

				// sliding right

				checkX = (byte) (blockTileX + 1);
				if (checkX > 4)
					checkX = 4;

				for (tileX = 1; tileX <= checkX; tileX++) {
					if (stationaryBlocks[blockTileY * 8 + tileX] > -1) {
						blockCollided = true;
						// The column left of the obstacle.
						int dxTemp = tileX - 1 - blockTileX;
						if (abs(dxTemp) > abs(dx))
							dx = dxTemp;
						break;
					}
				}

				// Right-sliding blocks stop at column 3 and left-sliding ones at column 4, so the
				// two halves close toward the middle.
				if (blockX[index] > 3 * 4096) {
					// The largest correction among all sliding blocks wins. A block overshooting
					// into column 4 gives dx = 3 - 4 = -1.
					int dxTemp = 3 - blockTileX;
					if (abs(dxTemp) > abs(dx))
						dx = dxTemp;
					blockCollided = true;
				}

			} else if (hasBlockAttribute(index, 4)) {

				blocksSlidingThisRound = true;

				blockX[index] -= myTimedelta * 60;

				int blockTileX, blockTileY;

				blockTileX = blockX[index] / 4096;
				blockTileY = blockY[index] / 4096;

				byte checkX, tileX;

				// sliding left

				checkX = (byte) blockTileX;
				if (checkX < 4)
					checkX = 4;

				for (tileX = 6; tileX >= checkX; tileX--) {
					if (stationaryBlocks[blockTileY * 8 + tileX] > -1) {
						int dxTemp = (tileX + 1) - blockTileX;
						if (abs(dxTemp) > abs(dx))
							dx = dxTemp;
						blockCollided = true;
						break;
					}
				}

				if (blockX[index] < 4 * 4096) {
					int dxTemp = 4 - blockTileX;
					if (abs(dxTemp) > abs(dx))
						dx = dxTemp;
					blockCollided = true;
				}
			}

		}

		if (blockCollided) {
			fixSlidingBlocks(dx);
			makeCursorHighlight();
		}

	}

	/**
	 * One dx is applied to every sliding block, so the group keeps its shape.
	 */
	public static void fixSlidingBlocks(int dx) {

		byte i;

		for (i = 0; i < blocksOnScreen; i++) {
			if (hasBlockAttribute(i, 2)
					|| hasBlockAttribute(i, 4)) {
				int blockTileX = (blockX[i] / 4096) + dx;
				int blockTileY = blockY[i] / 4096;
				fixBlockAt(i, blockTileX, blockTileY);
			}
		}
	}

	public static void fixBlockAt(byte index, int tileX, int tileY) {
		// This snaps to the grid, dropping any fractional position. Motion bits 1, 2 and 4 are
		// cleared; highlight bit 8 is kept.
		blockX[index] = tileX * 4096;
		blockY[index] = tileY * 4096;
		stationaryBlocks[tileY * 8 + tileX] = index;
		removeBlockAttribute(index, 1);
		removeBlockAttribute(index, 2);
		removeBlockAttribute(index, 4);
	}

	public static void makeCursorHighlight() {

		if (gameState != 1)
			return;

		byte i;
		for (i = 0; i < blocksOnScreen; i++)
			removeBlockAttribute(i, 8);

		if (isStationaryBlock(cursorX, cursorY)) {
			int blocksFilled = fillStationaryBlocks(cursorX, cursorY, true);
			byte type = blockType[stationaryBlocks[cursorX + cursorY * 8]];

			// A group of three or more, or any powerup block, is highlighted.
			if (blocksFilled >= 3 | type >= 6)
				highlightFilledStationaryBlocks();

			if (type >= 6)// powerup block
			{
				// Types 6 to 14 map onto codes 195 to 203; for example, type 12 gives 201, the
				// radius-3 circle.
				int powerup = type - 6 + 195;
				markPowerupTargets(powerup, cursorX, cursorY);
				// fillArray now holds the powerup targets. lastHighlightBlockCount still records
				// the group size.
				highlightFilledStationaryBlocks();
			}

			lastHighlightBlockCount = (byte) blocksFilled;
		}
	}

	public static void highlightFilledStationaryBlocks() {
		int i;
		for (i = 0; i < 80; i++)
			if (fillArray[i] > -1)
				addBlockAttribute(stationaryBlocks[i], 8);
	}

	public static void addBlockAttribute(int index, int attribute) {
		// Adding only when the bit is clear makes += act as a bitwise OR. Adding a set bit twice
		// would carry into the next bit; removal below has the same guard.
		if ((blockAttributes[index] & attribute) == 0)
			blockAttributes[index] += attribute;
	}

	public static void removeBlockAttribute(int index, int attribute) {
		if ((blockAttributes[index] & attribute) != 0)
			blockAttributes[index] -= attribute;
	}

	public static boolean hasBlockAttribute(int index, int attribute) {
		return ((blockAttributes[index] & attribute) != 0);
	}

	public static void randomizeNextPowerup() {
		// The result is drawn from min to max inclusive: min 3 and max 5 give rnd 3 and a result
		// of 3 to 5. Max must be at least min, or rnd can be 0 and the modulo throws.
		int rnd = powerupComesAfterThisManyRowSpawningsMaximum
				- powerupComesAfterThisManyRowSpawningsMinimum + 1;
		rowSpawnsToPowerup = (rand() % rnd)
				+ powerupComesAfterThisManyRowSpawningsMinimum;

	}

	public static void randomizeNextGravityChange() {

		if (gravityChangeComesAfterThisManyRowSpawningsMinimum != -1) {
			int rnd = gravityChangeComesAfterThisManyRowSpawningsMaximum
					- gravityChangeComesAfterThisManyRowSpawningsMinimum + 1;
			rowSpawnsToGravityChange = (rand() % rnd)
					+ gravityChangeComesAfterThisManyRowSpawningsMinimum;
		} else // never change gravity
			rowSpawnsToGravityChange = 999999;
	}

	public static void levelCompletedAnimationReady() {

		doLevelCompleteAnimation = false;

		showEnoughStarsScreen();

		repaintAll = true;

		if (questPlace == 46)
		{
			// the next place only opens once the last level is unlocked
			if (lastLevelUnlocked)
				questPlace++;
			else
				createTextbox(p_allTexts[66], 0, false);
		} else {
			questPlace++;

			if (questPlace > questPlaceMax)
				questPlace = questPlaceMax;

			// A completed place of game mode -1, which checkTrophies treats as a world's closing
			// gate, is skipped.
			if (questProgression[questPlace] == 1
					&& getQuestPlaceGameMode(questPlace) == -1)
				questPlace++;
		}
	}

	public static void checkTrophies() {

		if (questProgression[48] > 40)
			giveTrophy(0, 167, 0);
		if (questProgression[48] > 80)
			giveTrophy(1, 168, 0);

		// casino master
		int i;
		boolean casinoMaster = true;
		for (i = 0; i < 3; i++)
			if (questProgression[i + 60] <= 0)
				casinoMaster = false;
		if (casinoMaster)
			giveTrophy(6, 173, 0);

		// count tics win
		if (hits <= puzzleBestSolution && hits > 0)
			giveTrophy(7, 174, 0);

		// single handed win
		if (singleHanded)
			giveTrophy(9, 176, 0);

		// close call win
		if (closeCall)
			giveTrophy(10, 177, 0);

		boolean superShopper = true;
		// Entries 49..59 must all be at most 1, and the powerup count must reach shopData[0].
		for (i = 0; i < 11; i++)
			if (questProgression[i + 49] > 1)
				superShopper = false;
		if (getNumberOfPowerups() < shopData[0])
			superShopper = false;
		if (superShopper)
			giveTrophy(11, 178, 0);

		if (accuracy == 100)
			giveTrophy(12, 179, 0);

		boolean continuous = true;
		if (questProgression[questProgressionArraySize - 3] == -1)
			continuous = false;
		if (continuous)
			giveTrophy(21, 188, 0);

		boolean countdown = true;
		if (questProgression[questProgressionArraySize - 2] == -1)
			countdown = false;
		if (countdown)
			giveTrophy(22, 189, 0);

		if (questScreenMax > 0)
			giveTrophy(13, 180, 0);

		if (questScreenMax > 1)
			giveTrophy(15, 182, 0);

		if (questScreenMax > 2)
			giveTrophy(17, 184, 0);

		// the first time this trophy is earned, the completion fireworks start
		if (questProgression[47] == 1) {
			int index = questProgressionArraySizeFinal - 23 + 8;

			if (questProgression[index] == 0) {
				questCompletedAnimation = 1;
				fireworksTimer = 0;
				fireworks = 0;
			}

			giveTrophy(8, 175, 1);
		}

		int startGateIndex = 0;
		int endGateIndex = 0;

		int levelsCompletedInLastWorld = 0;

		int world;

		for (world = 0; world < 4; world++) {

			int startGateIndex1 = startGateIndex;
			boolean worldCompleted = true;

			// After the first world, the search starts one past the previous gate.
			startGateIndex1 += world > 0 ? 1 : 0;

			// find the gate that ends this world
			for (i = startGateIndex1; i < 48; i++)
				if (getQuestPlaceGameMode(i) == -1 || i >= 47) {
					endGateIndex = i;
					break;
				}

			startGateIndex1 = endGateIndex;

			// The range includes both gates. Places of mode -2 or -3 are not counted, and gates do
			// not add to levelsCompletedInLastWorld.
			for (i = startGateIndex; i <= startGateIndex1; i++) {

				int gm = getQuestPlaceGameMode(i);

				if (gm != -2 && gm != -3) {
					if (questProgression[i] == 0)
						worldCompleted = false;
					else if (world == 3 && gm != -1)
						levelsCompletedInLastWorld++;
				}
			}

			if (worldCompleted) {
				if (world == 0)
					giveTrophy(14, 181, 2);
				if (world == 1)
					giveTrophy(16, 183, 2);
				if (world == 2)
					giveTrophy(18, 185, 2);
				if (world == 3)
					giveTrophy(20, 187, 2);
			}

			startGateIndex = startGateIndex1;
			endGateIndex = startGateIndex1;

		}

		if (levelsCompletedInLastWorld >= 10) {
			lastLevelUnlocked = true;
			showHelpText(65, -1);
			giveTrophy(19, 186, -1);
		}

	}


	public static byte starsInPlace;
	public static byte coinsInPlace;
	

	public static void executeStarAndCoinAnimation(int fromX, int fromY) {

		if (doLevelCompleteAnimation) {

			int i;
			int gainedStars = questStars - oldStars;
			int gainedCoins = questProgression[48] - oldCoins;
			int animTime, animTimeMax = 2 * 1000;

			oldStarsInPlace = starsInPlace;
			oldCoinsInPlace = coinsInPlace;
			starsInPlace = 0;
			coinsInPlace = 0;

			for (i = 0; i < gainedStars + gainedCoins; i++) {
				// Each item starts 1000 / (n + 1) after the previous one, and the doubled time
				// makes each flight last 1000 timer units. With 2 stars and 1 coin, the offsets
				// are 0, 250 and 500.
				animTime = timer - (1000 / (gainedStars + gainedCoins + 1)) * i;

				animTime <<= 1;

				if (i < gainedStars) {

					if (animTime > 0 && animTime < animTimeMax)
						drawSpriteLinearAnimation(179,
								6, fromX - 9,
								fromY, starX, starY, animTime, animTimeMax, i,
								6);
					else if(animTime > 0)
						starsInPlace++;
					
				} else {

					if (animTime > 0 && animTime < animTimeMax)
						drawSpriteLinearAnimation(3,
								10, fromX + 9,
								fromY, coinX, coinY, animTime, animTimeMax, i,
								6);
					else if(animTime > 0)
						coinsInPlace++;
					
				}

				// timer is held at 2000 once the last item lands. That item's start is under 1000,
				// so its doubled time stays at or above 2000 and every item stays counted in
				// place.
				if (i == gainedStars + gainedCoins - 1)
					if (animTime >= animTimeMax)
						timer = animTimeMax;

			}
			
			// The count is rebuilt each call, so a rise means an item just arrived.
			if(starsInPlace > oldStarsInPlace)
				flashTime0 = 60;
			
			if(coinsInPlace > oldCoinsInPlace)
				flashTime1 = 60;
		}

	}


	public static void drawSpriteLinearAnimation(int sprite, int align,
			int startX, int startY, int endX, int endY, int currentTime,
			int maxTime, int index, int frames) {

		int distanceX = abs(startX - endX);
		int distanceY = abs(startY - endY);

		// index * 70 wraps around the 512-step table, giving each item its own curve direction.
		int angle = (index * 70) % 512;

		int speed = 2600;

		int speedX = (sinTable[angle] * speed) >> 14;

		// cosine is the sine shifted by a quarter of the 512-step table
		angle += 128;

		if (angle > 511)
			angle -= 512;

		int speedY = (sinTable[angle] * speed) >> 14;

		// Progress is scaled to 0..255, half the table, so the sideways offset is zero at both
		// ends and largest midway. For example, 1000 of 2000 gives 32768 * 255 >> 16 = 127.
		int value = ((currentTime << 16) / maxTime) * 255;
		value >>= 16;
		// The mask keeps the table index within 0..255.
		value &= 255;

		int extraX = (sinTable[value] * speedX) / 750000;
		int extraY = (speedY * sinTable[value]) / 750000;

		int x = startX + ((((endX - startX) * ((currentTime << 16) / maxTime)) >> 16)) + extraX;
		int y = startY + ((((endY - startY) * ((currentTime << 16) / maxTime)) >> 16)) + extraY;

		// Frames change every 90 time units, and the 200 offset per index keeps the items out of
		// step.
		int spriteFrame = (smoothtime + index * 200) / 90 % frames;

		gfx_drawImage(sprite + spriteFrame, x, y, align, 0);
	}

	public static byte[] particleLayers;




	public static String sideScrollingString;

	public static int imageWidthInSideScrollingWindow;


	public static int coinsWon;
	public static int moneyInGame;


	public static boolean doGateOpenedAnimation;
	public static byte[] gateInfoShown;



	public static int[] minigameData;


	public static int[] sideScrollingSprites;
	
	public static int particlesAlive;
	public static byte[] particleType;
	public static int[] particleFPY;
	public static int[] particleSpeedFPX;
	public static int[] particleSpeedFPY;
	public static int[] particleTime;
	public static int[] particleExtra;
	public static int[] particleLifeTimes;
	public static int[] particleStartImages;
	public static byte[] particleLengths;
	
	
	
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
		
		int textY = 4;
		boolean shouldFlashCoins = ((flashTime1 > 0) && (!doGateOpenedAnimation));

		coinX = (drawNumber(coins, dynamic_X_RES - 4, textY, 24, shouldFlashCoins, false) - 2);
		coinY = (textY + 7);

		gfx_drawImage(2, coinX, coinY, 10, 0);

		int starsNumberX = 2 + 20;

		boolean shouldFlashStars = ((flashTime0 > 0) && (!doGateOpenedAnimation));

		drawNumber(stars, starsNumberX, textY, 20, shouldFlashStars, false);
		starX = 2;
		starY = (textY + 7);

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
		sideScrollingString = txt_stringParam(sideScrollingString, price * 10 + "", 1);
		for (int i = 0; i < 5; i++) {
			sideScrollingSprites[i] = getPowerupSpriteFromIndex(getIndex(i, getPowerupsSold()));
		}
		imageWidthInSideScrollingWindow = 47;
		imageHeightInSideScrollingWindow = 44;
		int y = yMarginScrolling + imageHeightInSideScrollingWindow + marginBetweenTextboxAndImages;
		
		createSideScrollingTextbox(sideScrollingString, y, false);
	}

	public static void makeCasinoWindow() {
		// The first parameter is the number of wins and the second the price in tens.
		int timesWon = questProgression[60 + shopItem];
		int price = minigameData[4 + shopItem];
		sideScrollingString = p_allTexts[208 + shopItem];
		sideScrollingString = txt_stringParam(sideScrollingString, new String[] { timesWon + "", price * 10 + "" });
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
		// use sprite 11+i, others 34+i.
		int position = questProgressionArraySizeFinal - 23;
		sideScrollingString = p_allTexts[128 + shopItem];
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
		int colorBombsSoldIndex = questScreenMax + 17;
		int index = shopData[colorBombsSoldIndex] + shopData[questScreenMax + 1];
		return index - 1;
	}

	public static int getPowerupPrice(int index) {
		int colorBombsSoldIndex = questScreenMax + 17;
		int price = 0;
		if (index < shopData[colorBombsSoldIndex]) {
			price = shopData[9];
		} else {
			// Items below the per-screen threshold share price shopData[9]. Later items read
			// shopData[10 + index - threshold]: with threshold 3, index 4 reads shopData[11].
			index = index + 9 - (shopData[colorBombsSoldIndex] - 1);
			price = shopData[index];
		}
		return price;
	}

	public static int getPowerup(int index) {
		int colorBombsSoldIndex = questScreenMax + 17;
		int item = index;
		if (index >= shopData[colorBombsSoldIndex]) {
			// Items at or above the threshold skip ahead to slot 6. With threshold 3, index 3
			// becomes 6. The sprite and text lookups below use the same shift.
			item = index - shopData[colorBombsSoldIndex] + 6;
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
		int colorBombsSoldIndex = questScreenMax + 17;
		int image = 217 + index;
		if (index >= shopData[colorBombsSoldIndex]) {
			image = 217 + index - shopData[colorBombsSoldIndex] + 6;
		}
		return image;
	}

	public static int getPowerupTextFromIndex(int index) {
		int colorBombsSoldIndex = questScreenMax + 17;
		int text = 191 + index;
		if (index >= shopData[colorBombsSoldIndex]) {
			text = 191 + index - shopData[colorBombsSoldIndex] + 6;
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
			int h = gfx_getImageHeight(background);
			gfx_setClip(x + hh, y + hh, width - (hh << 1), height - (hh << 1));
			for (ox = x; ox < x + width; ox += w) {
				for (sy = y; sy < y + height; sy += h) {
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
		gfx_drawImage(cornerBitmapIndex, x, y + height, 36, 3);
		gfx_drawImage(cornerBitmapIndex, x + width, y + height, 40, 2);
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
		return minutes2 + ":" + seconds2;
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
	
	//Graphics
	public static short[] sinTable;
	//Graphics.particles
	public static int[] particleFPX;
	
	//sideScrollingWindow
	public static int marginBetweenTextboxAndImages;
	
	//shop
	public static int[] shopData;
	public static int powerupToAdd;
	
	//texts
	
	//map
	public static int questScore;
	public static int mapCursorX;
	public static int mapCursorY;
	public static byte starsOnGate;
	public static byte oldStarsInPlace;
	public static byte oldCoinsInPlace;
	public static int oldStarX;
	public static int oldStarY;
	public static boolean gateExplosionDone;
	public static int mapWorldWidth;
	public static byte questPlaceToOpen;
	public static int mapX;
	public static int mapY;
	public static int mapStartY;
	public static boolean checkForTrophies;
	public static boolean doItemShoppedAnimation;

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
							// 24 << 6) from map units (>> 8), as mapX moves: dt * 50 / 3.
							particleFPX[i] += ((myTimedelta * 50 / 3) << 12) / 24 << 6 >> 8;
						}
						particleSpeedFPY[i] += myTimedelta >> 2;
						particleSpeedFPX[i] -= particleSpeedFPX[i] * myTimedelta / 400;
						particleSpeedFPY[i] -= particleSpeedFPY[i] * myTimedelta / 400;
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
			int startImage = particleStartImages[type];
			byte animLength = particleLengths[type];
			int frameImage = 0;
			if(type >= 9 && type <= 14 && particleExtra[i] != 0)
			{
				// Types 9 to 14 with a nonzero extra play their frames up during the first half of
				// the lifetime and back down in the second. The divisor (lifetime / 2) /
				// animLength must not be 0. With lifetime 600, length 6 and extra 2, animLength is
				// 3 and each frame lasts 100 ms.
				animLength /= particleExtra[i];
				if(particleTime[i] < particleLifeTimes[type] >> 1)
				{
					frameImage = startImage + particleTime[i] / ((particleLifeTimes[type] >> 1) / animLength);
					if(frameImage > startImage + animLength - 1) frameImage = startImage + (animLength - 1);
				}
				else
				{
					frameImage = startImage + (particleLifeTimes[type] - particleTime[i]) / ((particleLifeTimes[type] >> 1) / animLength);
					if(frameImage > startImage + animLength - 1) frameImage = startImage + (animLength - 1);
				}
			}
			else
			{
				// The other types run through their frames once over the lifetime. This needs
				// lifetime >= animLength, or the division throws ArithmeticException.
				frameImage = startImage + particleTime[i] / (particleLifeTimes[type] / animLength);
				if(frameImage > startImage + animLength - 1)  frameImage = startImage + (animLength - 1);
			}
			gfx_drawImage(frameImage, pX, pY, 3, 0);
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

		}

		if(doLevelCompleteAnimation || doGateOpenedAnimation)
		{
			if(starsInPlace != oldStarsInPlace || coinsInPlace != oldCoinsInPlace)
			{
				clpPlaySound(25, -1);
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
				int py = ((questData[i * 5 + 4] * mapWorldHeight / 1000) + mapStartY) - (mapY >> 8);
				if(px < dynamic_X_RES + 50)
				{
					gfx_drawImage(sprite, px, py, align, 0);
				}
			}
			if(questProgression[i] <= 0 && getQuestPlaceGameMode(i) > -1)
			{
				// Six star frames of 90 ms each. The 200 ms offset per place keeps neighbouring
				// stars out of step.
				int starFrame = ((smoothtime + (i * 200)) / 90) % 6;
				int px = (questData[i * 5 + 3] * mapWorldWidth / 1000) - (mapX >> 8) + elementWidthHalf;
				int py = (((questData[i * 5 + 4] * mapWorldHeight / 1000) - 17 + mapStartY) - (mapY >> 8)) - elementHeightHalf;
				if(px < dynamic_X_RES + 50) gfx_drawImage(179 + starFrame, px, py, 3, 0);
			}
		}

		int placeWidthHalf = (gfx_getImageWidth(getQuestPlaceSprite(questPlace)) >> 1);
		int placeHeightHalf = 8;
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
		int cursorScreenX = placeWidthHalf + ((mapCursorX >> 8) - (mapX >> 8));
		int cursorScreenY = (placeHeightHalf + addY - max) + ((mapCursorY >> 8) + mapStartY) - (mapY >> 8);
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
		int starAlign = 6;
		int fix = 18;
		if(doGateOpenedAnimation)
		{
			int oldStarsOnGate = starsOnGate;
			// Both counters are rebuilt from timer on every paint, not accumulated.
			oldStarsInPlace = starsInPlace;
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
					drawSpriteLinearAnimation(179, starAlign, starX, starY, oldStarX - 9, oldStarY + fix, animTime, 2000, star + questPlace, 6);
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





	public static int elementTime;
	public static byte elements;


	public static byte minigameState;




	public static int spriteChosen;
	public static boolean				memoryGameWaitingForInput;




	public static int[]	bombX,bombY;
	public static byte[]	bombType;
	public static byte		bombs;
	public static int		bombsLeft,bombsLeftToSpawn;
	public static int		bombCatchingCursor;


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
		elementMargin = 14 + 33 - 2,
		playAreaHeight = (elementMargin << 1) + 88,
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
	gfx_drawImage(219,dynamic_X_RES >> 1,yPos + elementMargin,		17,0);
	gfx_drawImage(9,dynamic_X_RES >> 1,	yPos - arrowMargin,				33,0);
	gfx_drawImage(217,dynamic_X_RES >> 1,yPos - elementMargin,		33,0);


	gfx_drawImage(10,(dynamic_X_RES >> 1) - arrowMargin,yPos,				10,1);
	gfx_drawImage(220,(dynamic_X_RES >> 1) - elementMargin,yPos,			10,0);
	gfx_drawImage(9,(dynamic_X_RES >> 1) + arrowMargin,yPos,				6,1);
	gfx_drawImage(218,(dynamic_X_RES >> 1) + elementMargin,yPos,		6,0);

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

			int fallSpeed = minigameData[14] + questProgression[59 - gamemode - 3] * minigameData[15];
			if (fallSpeed > minigameData[16])
				fallSpeed = minigameData[16];

			int fT = 130,
				sA = 18;

			for (int i = 0;i < bombs;i++)
			{   
				bombY[i] += fallSpeed * myTimedelta;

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

					for (int j = i;j < bombs - 1;j++)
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
	boolean found = false;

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
		  found = true;
		  break;
		}
		else
		{
		  j = i;
		}
	  }
	}
	if (!found)
	  questPlaceMax = j;
  
	if (calculatePos)
	{
	  // Calculate Quest Place
	  found = false;
	  for(i = questPlaceMax;i >= 0;i--)
	  {
		// The current place is the one after the last place with progression 1, capped at the max.
		// If it lands on mode -2 or -3, it steps over that place once.
		if (questProgression[i] == 1)
		{
		  questPlace = (byte)(i + 1);
		  if (questPlace > questPlaceMax)
			questPlace = questPlaceMax;
		  found = true;
		  if ((getQuestPlaceGameMode(questPlace) == -2) || (getQuestPlaceGameMode(questPlace) == -3))
			questPlace++;

		  if ((questPlace == 47) && (!lastLevelUnlocked))
					  questPlace--;
   
		  break;
		}
	  }
	  if (!found)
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
/**
 * This holds five ints per quest place: index 1 is the stars needed, 2 the level, and 3 and 4
 * the position in thousandths.
 */
public static int	questData[],
		  	mapWorldHeight,mapWorldHeightOnScreen;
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
    blockAttributes[blocksOnScreen] = 0;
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

public static byte	questPlace,questStars,questScreen,questPlaceMax,questScreenMax;








public static byte	blockType[],blockAttributes[];
public static int	blockX[],blockY[];


	public static byte blocksDestroyedInOneClick;
	public static int misses;
	public static boolean showBuyPowerupsText;
	
	
	
	
	
	
	
	public static boolean goldSpawnScoreGiven;

	
	
	
	public static byte destroyedPowerupX, destroyedPowerupY;
	
	
	
	public static byte[] shakingColumns;
	
	

	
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
				int imageOffset = 0;
				if (hasBlockAttribute(i, 8) || isOuterBrick == true)
				{
					if (blockType[i] >= 6)
						imageOffset = 6 + 5;
					else
					//Normal blocks
						imageOffset = 6;
				}
				int image;
				if (blockType[i] >= 6)
					image = 195 + blockType[i] - 6 + imageOffset;
				else
					image = 230 + blockType[i] + imageOffset;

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
				int frame = 0;
				int cTime = (2500 - timer - j * 12);
				{
					frame = cTime / 70;
					if (frame > 4)
						frame = 4;
				}
				gfx_drawImage(160 + frame, offsetX + (j % 8) * 24 + 1 + x2,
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
				boolean rowEmpty = true;

				for (int x = 0; x < 8; x++) {
					if (stationaryBlocks[x + y * 8] > -1)
						rowEmpty = false;
					else
						sc += 1;
				}
				if (rowEmpty == true)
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
				// Quest runs are ranked in table 6 with a score of 0, which places on no row: the
				// quest score is ranked by mapLogic once the quest's completion fireworks end.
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
					curHighscoreTable = gamemode;
					em_setSpecialStartMenu(5);
					tryAgain = true;
					game_exit();
				}
				return;
			}
		}
	}


    // main variables
    public static int score;


    public static byte[] nextBlocks; // blocks needed for next row

    // block variables

    // saved block state for puzzle mode
    public static int[] blockXStored;
    public static int[] blockYStored;
    public static byte[] blockTypeStored;
    public static byte[] blockAttributesStored;
    public static byte[] stationaryBlocksStored;
    public static int scoreStored;


    // if blocks are slided or falled this round check again if something is falling
    public static boolean blocksFallingThisRound;




    // shuffle mode variables
    public static int shuffleTimer;

    // level variables
    public static byte[] levelData;

    public static boolean warningSoundPlayed;

    // puzzle mode variables
    public static boolean needPuzzleAndStrategyGameOverCheck;

    // questmode
    public static boolean questmode;

    // powerups
    public static boolean normalGravity;




    public static void fireKeyPressed() {

        if (isStationaryBlock(cursorX, cursorY)) {

            int count = fillStationaryBlocks(cursorX, cursorY, true);

            byte blockTypeClicked = blockType[stationaryBlocks[cursorX + cursorY * 8]];

            // a normal block needs at least 3 connected blocks, otherwise it's a mishit
            if (count < 3 && blockTypeClicked < 6) {
                misses++;

                if (!questmode) {
                    totalMisses++;
                }
                return;
            }

            clpPlaySound(9, -1);

            // store the current state in puzzle mode
            if (gamemode == 2) {
                // Snapshot taken before destroying, so the pre-click board and score are kept in
                // puzzle mode.
                for (int i = 0; i < 80; i++) {
                    blockXStored[i] = blockX[i];
                    blockYStored[i] = blockY[i];
                    blockTypeStored[i] = blockType[i];
                    blockAttributesStored[i] = blockAttributes[i];
                    stationaryBlocksStored[i] = stationaryBlocks[i];
                }
                blocksOnScreenStored = blocksOnScreen;
                scoreStored = score;
            }

            hits++;
            if (!questmode) {
                totalHits++;
            }

            byte type = 2;

            // A highlight of 6 or more gives a colour-specific destroy type from 3 to 8 instead of
            // 2.
            if (lastHighlightBlockCount >= 6) {

                // Case 230 is block type 0 through case 235 for type 5. Powerup types match no
                // case, so their type stays 2.
                switch (blockTypeClicked + 230) {

                    case 230:
                        type = 3;
                        break;
                    case 231:
                        type = 5;
                        break;
                    case 232:
                        type = 4;
                        break;
                    case 233:
                        type = 6;
                        break;
                    case 234:
                        type = 8;
                        break;
                    case 235:
                        type = 7;
                        break;
                }
            }// end-if

            int value = destroyFilledStationaryBlocks(type);
            // leave some time for a gradient by forcing levelTime
            gradient_time = levelTime;
            // Starts at value minus 5 and is capped only from above: 8 blocks give 3, 20 or more
            // give 10, and 3 blocks give -2.
            gradient_force = value - 5;

            // cap gradient force at 10
            if (gradient_force > 10) {
                gradient_force = 10;
            }

            switch (blockTypeClicked + 230) {

                case 230:
                    gradient_color = 0xFF2233;
                    break;
                case 231:
                    gradient_color = 0x22FF44;
                    break;
                case 232:
                    gradient_color = 0x3311FF;
                    break;
                case 233:
                    gradient_color = 0xDDEEFF;
                    break;
                case 234:
                    gradient_color = 0xFFCC11;
                    break;
                case 235:
                    gradient_color = 0xCC22FF;
                    break;
            }

            gradient_type = 0;

            // powerup blocks
            switch (blockTypeClicked - 6 + 195) {

                case 195:
                    gradient_color = 0xFF2233;
                    gradient_type = 3;
                    break;
                case 196:
                    gradient_color = 0x22FF44;
                    gradient_type = 3;
                    break;
                case 197:
                    gradient_color = 0x3311FF;
                    gradient_type = 3;
                    break;
                case 198:
                    gradient_color = 0xDDEEFF;
                    gradient_type = 3;
                    break;
                case 199:
                    gradient_color = 0xFFCC11;
                    gradient_type = 3;
                    break;
                case 200:
                    gradient_color = 0xCC22FF;
                    gradient_type = 3;
                    break;
                case 201:
                    gradient_color = 0xFF9911;
                    gradient_type = 3;
                    break;

                case 202:
                    gradient_color = 0xFF9911;
                    gradient_type = 1;
                    break;
                case 203:
                    gradient_color = 0xFF9911;
                    gradient_type = 2;
                    break;
            }

            if (blockTypeClicked >= 6) {
                // Powerups score half the destroyed count, rounded down but at least 1: 5 gives 2,
                // 1 gives 1.
                giveScoreForBlocks((value / 2) < 1 ? 1 : (value / 2), -1, -1);
                singleHanded = false;
            } else {

                // here check if something hit trophy limits
                if (value > blocksDestroyedInOneClick) {
                    blocksDestroyedInOneClick = (byte) value;
                }
                if (!questmode && value > totalMostBricksCleared) {
                    totalMostBricksCleared = (byte) value;
                }

                // score text position, moved for trophies (none in puzzle mode)
                int addScoreTextX;
                int addScoreTextY;
                addScoreTextX = -1;
                addScoreTextY = -1;

                if (gamemode != 2) {

                    // give possible trophy bonus
                    boolean trophyAchieved = false;
                    // Only the highest tier reached is given: a 45-block clear gives trophy 4
                    // alone.
                    if (value >= 40) {
                        giveTrophy(4, 87, 0);
                        trophyAchieved = true;
                    } else if (value >= 30) {
                        giveTrophy(3, 86, 0);
                        trophyAchieved = true;
                    } else if (value >= 20) {
                        giveTrophy(2, 85, 0);
                        trophyAchieved = true;
                    }

                    if (trophyAchieved) {
                        setTrophyExplosion();
                        addScoreTextX = 16384;
                        addScoreTextY = 16384;
                    }
                }

                giveScoreForBlocks(value, addScoreTextX, addScoreTextY);

                // In puzzle mode an empty board ends the level. The next level is queued only
                // outside quest mode and before the last level.
                if (blocksOnScreen == 0 && (gamemode == 2)) {
                    gameState = 2;
                    timer = 1000;
                    if (!questmode && gameLevel < getNumberOfLevels(gamemode) - 1) {
                        startNextLevel = true;
                    }

                    levelCompleted = true;
                }

                // A clear of 5 or more pauses for 2000; 7 or more also refills the mode timer.
                if (gamemode == 5) {
                    if (value >= 5) {
                        panicPauseTimer = 2000;
                    }

                    if (value >= 7) {
                        gamemodeTimer = gamemodeTimerStart;
                    }
                }

                // In strategy mode every second successful normal click requests a row, since
                // needRowSpawn is set only when the state was true before toggling.
                if (gamemode == 1) {
                    if (strategyState) {
                        needRowSpawn = true;
                    }
                    strategyState = !strategyState;
                    timer = timerStart = rowSpawningIntervalAtStart;
                }
            }

            // Outside the normal-block branch, so a powerup that empties the board also earns the
            // bonus.
            if (blocksOnScreen == 0 && gamemode != 2) {
                addScore(100, 16384, 16384);
                giveTrophy(5, 88, 0);
                setTrophyExplosion();
            }

            if (gamemode == 2 || gamemode == 1) {
                needPuzzleAndStrategyGameOverCheck = true;
            }

        }// end-if (isStationaryBlock)
    }

    /**
     * Removes the block in grid cell whichOne. The freed slot of the block arrays is filled with
     * the last live entry, and the grid cell that pointed at that entry is re-pointed, so entries
     * 0..blocksOnScreen-1 stay contiguous.
     */
    public static void destroyStationaryBlock(int whichOne, int particleEffectType) {

        // add particle effect
        byte blockIndex = stationaryBlocks[whichOne];
        byte destroyedType = blockType[blockIndex];

        int powerup = -1; // will be -1 if not power up

        if (destroyedType >= 6) {

            powerup = destroyedType - 6 + 195;
        }
        // Powerup types 6 to 12 (codes 195 to 201) always get particle 1, whatever effect type was
        // passed; types 13 and 14 do not.
        if (particleEffectType == 1 || (powerup <= 201 && powerup != -1)) {
            addParticle((byte) 1, blockX[blockIndex], blockY[blockIndex], 0, 0, 0, 0);
        }

        if (particleEffectType == 2 || (particleEffectType >= 3 && particleEffectType <= 8)) {
            addParticle((byte) 2, blockX[blockIndex], blockY[blockIndex], 0, 0, 0, 0);
        }

        // decide randomly how fast and where particles go
        if (particleEffectType == 3) {
            for (int i=0; i < 6; i++) {
                // Each burst particle gets a speed of up to 799 in either direction on each axis
                // and a random start age below a quarter of that kind's lifetime.
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 9, blockX[blockIndex], blockY[blockIndex], a, b, rand() % (particleLifeTimes[9] >> 2), rand() % 3 + 1);
            }
        }

        if (particleEffectType == 4) {
            for (int i=0; i < 6; i++) {
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 10, blockX[blockIndex], blockY[blockIndex], a, b, rand() % (particleLifeTimes[10] >> 2), rand() % 3 + 1);
            }
        }
        if (particleEffectType == 5) {
            for (int i=0; i < 6; i++) {
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 11, blockX[blockIndex], blockY[blockIndex], a, b, rand() % (particleLifeTimes[11] >> 2), rand() % 3 + 1);
            }
        }
        if (particleEffectType == 6) {
            for (int i=0; i < 6; i++) {
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 12, blockX[blockIndex], blockY[blockIndex], a, b, rand() % (particleLifeTimes[12] >> 2), rand() % 3 + 1);
            }
        }
        if (particleEffectType == 7) {
            for (int i=0; i < 6; i++) {
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 13, blockX[blockIndex], blockY[blockIndex], a, b, rand() % (particleLifeTimes[13] >> 2), rand() % 3 + 1);
            }
        }

        if (particleEffectType == 8) {
            for (int i=0; i < 6; i++) {
                int a = rand() % (100 << 3);
                if ((rand() & 1) == 1) a = -a;
                int b = rand() % (100 << 3);
                if ((rand() & 1) == 1) b = -b;
                addParticle((byte) 14, blockX[blockIndex], blockY[blockIndex], a, b, rand() % (particleLifeTimes[14] >> 2), rand() % 3 + 1);
            }
        }

        // Set before the move below, so that when the removed block is itself the last entry its
        // type stays -1.
        blockType[blockIndex] = -1;

        if (blockIndex < blocksOnScreen - 1) {
            blockX[blockIndex] = blockX[blocksOnScreen - 1];
            blockY[blockIndex] = blockY[blocksOnScreen - 1];
            blockType[blockIndex] = blockType[blocksOnScreen - 1];
            blockAttributes[blockIndex] = blockAttributes[blocksOnScreen - 1];

            // now go through all stationary blocks and see which one was moved
            for (int i=0; i < 80; i++) {
                // The cast is needed because stationaryBlocks holds bytes. Stopping at the first
                // match relies on each block index sitting in only one cell.
                if (stationaryBlocks[i] == (byte) (blocksOnScreen - 1)) {
                    stationaryBlocks[i] = blockIndex;
                    break;
                }
            }
        }

        blocksOnScreen--;

        stationaryBlocks[whichOne] = -1;
    }

    /**
     * Levels are fixed-size records at gameLevel * values. Modes 3 and 4 read 12 bytes; modes 0
     * and 5 read 13 (the extra byte is rowsToEndLevel); mode 1 reads 10; mode 2 reads 80 cells
     * plus the best solution. For example, mode 2 level 3 starts at byte 243.
     */
    public static void readLevelBinary() {

        int values = 13;
        if (gamemode == 1) {
            values = 10;
        }
        if (gamemode == 2) {
            values = 10 * 8 + 1;
        }
        if (gamemode == 3 || gamemode == 4) {
            values = 12;
        }

        int j = gameLevel * values;

        byte initialRows = 0;
        // Modes 1 and 2 keep these defaults; the other modes overwrite them from the level record.
        setRowSpawningTimes(100 * 50, 0, 100);

        if (gamemode == 1) {

            differentBlocks = levelData[j];
            ++j;
            differentBlocksAtMaximum = levelData[j];
            ++j;
            powerupComesAfterThisManyRowSpawningsMinimum = levelData[j];
            ++j;
            powerupComesAfterThisManyRowSpawningsMaximum = levelData[j];
            ++j;
            gravityChangeComesAfterThisManyRowSpawningsMinimum = levelData[j];
            ++j;
            gravityChangeComesAfterThisManyRowSpawningsMaximum = levelData[j];
            ++j;
            newBlockTypeAfterThisManyRowSpawnings = levelData[j];
            ++j;
            initialRows = levelData[j];
            ++j;
            differentPowerups = (byte) (levelData[j] + 5); // +5 so that 0=5, failsaved
            ++j;
            // Stored in tens, so a byte of 4 means 40 rows.
            rowsToEndLevel = levelData[j] * 10;
            ++j;

        } else if (gamemode != 2) {

            // The first and third bytes are in hundreds, the second is used as is: bytes 20, 3, 5
            // give 2000, 3, 500.
            setRowSpawningTimes(levelData[j] * 100, levelData[j + 1], levelData[j + 2] * 100);

            j += 3;

            differentBlocks = levelData[j];
            ++j;
            differentBlocksAtMaximum = levelData[j];
            ++j;
            powerupComesAfterThisManyRowSpawningsMinimum = levelData[j];
            ++j;
            powerupComesAfterThisManyRowSpawningsMaximum = levelData[j];
            ++j;
            gravityChangeComesAfterThisManyRowSpawningsMinimum = levelData[j];
            ++j;
            gravityChangeComesAfterThisManyRowSpawningsMaximum = levelData[j];
            ++j;
            newBlockTypeAfterThisManyRowSpawnings = levelData[j];
            ++j;
            initialRows = levelData[j];
            ++j;
            differentPowerups = (byte) (levelData[j] + 5); // +5 so that 0=5, failsaved
            ++j;

            if (gamemode == 0 || gamemode == 5) {
                rowsToEndLevel = levelData[j] * 10;
                ++j;
            }
        } else {

            // Row i of the puzzle is bytes i * 8 to i * 8 + 7, pushed through nextBlocks by
            // setNewRow.
            for (int i = 0; i < 10; i++) {

                // new row
                for (int k = 0; k < 8; k++) {
                    nextBlocks[k] = levelData[j + k + i * 8];
                }

                setNewRow(false);
            }
            j += 80;

            puzzleBestSolution = levelData[j];

            ++j;
        }

        // Records the level's starting variety before anything changes differentBlocks.
        differentBlocksAtMinimum = differentBlocks;

        // if type is puzzle then don't calculate anymore
        if (gamemode != 2) {

            randomizeNextPowerup();
            randomizeNextGravityChange();

            randomizeNextRow();

            // A row is randomized before the loop and again after each placement, so every
            // setNewRow has one ready and one is left prepared for the first live spawn.
            for (int i = 0; i < initialRows; i++) {

                // set blocks on screen
                setNewRow(false);

                // randomize blocks for next row
                randomizeNextRow();
            }

            if (gamemode == 5) {
                randomizeNextTopRow();
            }
        }

        if (gamemode == 1) {
            makePuzzleAndStrategyGameOverCheck();
        }
    }

    public static void playingLogic() {

        // update level time
        levelTime += myTimedelta;

        if (!questmode) {
            totalTime += myTimedelta;
        }

        // so that it stays at zero
        cursorLagTimer -= myTimedelta;
        if (cursorLagTimer <= 0) {
            cursorLagTimer = 0;
        }

        // move cursor
        if (mrg_isKey(131072)) {

            if (cursorLagTimer == 0 && !cursorMovementHappenedThisRound) {
                moveCursor(0, -1);

            }

            keyPressedLastRound = true;

        } else if (mrg_isKey(131074)) {

            if (cursorLagTimer == 0 && !cursorMovementHappenedThisRound) {
                moveCursor(0, 1);

            }

            keyPressedLastRound = true;

        } else if (mrg_isKey(131076)) {

            if (cursorLagTimer == 0 && !cursorMovementHappenedThisRound) {
                moveCursor(-1, 0);
            }

            keyPressedLastRound = true;

        } else if (mrg_isKey(131078)) {

            if (cursorLagTimer == 0 && !cursorMovementHappenedThisRound) {
                moveCursor(1, 0);
            }

            keyPressedLastRound = true;

        } else {
            keyPressedLastRound = false;
        }

        // In mode 4, running out of time completes the level rather than failing it.
        if (gamemode == 4) {
            gamemodeTimer -= myTimedelta;
            if (gamemodeTimer <= 0) {
                gameState = 2;
                timer = 2500;
                levelCompleted = true;
                gamemodeTimer = 0;
            }
        }

        trophyTimer -= myTimedelta;
        if (trophyTimer < 0) {
            trophyTimer = 0;
        }

        // While a shuffle or powerup timer runs, movement, spawning and checks stop, but level
        // time still advances.
        if (shuffleTimer == 0 && powerupTimer == 0) {

            // update selected ones if there are any
            updateFallingBlocks();
            updateSlidingBlocks();

            // Settling checks start only once no block is falling or sliding.
            if (!blocksFallingThisRound && !blocksSlidingThisRound && doFallCheck) {
                stationaryBlocksFall();
            }

            if (!blocksFallingThisRound && !blocksSlidingThisRound && doSlideCheck) {
                stationaryBlocksSlide();
            }

            // spawn rows into screen
            handleRowSpawns();
            if (gamemode == 5) {
                handleTopRowSpawns();
            }

            // puzzle check
            if (!startNextLevel && needPuzzleAndStrategyGameOverCheck && !blocksFallingThisRound && !blocksSlidingThisRound && (gamemode == 1 || gamemode == 2)) {
                makePuzzleAndStrategyGameOverCheck();
                needPuzzleAndStrategyGameOverCheck = false;
            }

            // mark columns whose outermost two rows hold blocks as shaking
            for (int z=0; z < 8; z++) {
                shakingColumns[z] = 0;
            }

            if (normalGravity) {

                // Rows 0 and 1 are cells 0 to 15. A block in row 0 marks its column 3; a block in
                // row 1 marks it 2 only if the column is not marked yet.
                for (int i = 0; i < 16; i++) {
                    if (stationaryBlocks[i] > -1) {

                        int b = i % 8;

                        if (i < 8) {
                            shakingColumns[b] = 3;
                        } else if (i < 16 && shakingColumns[b] == 0) {
                            shakingColumns[b] = 2;
                        }
                    }
                }
            }

            // reversed gravity
            else {

                // Counting down checks row 9 (cells 72 to 79) first and marks it 3; row 8 marks 2
                // only for unmarked columns.
                for (int i = 79; i >= 63; i--) {
                    if (stationaryBlocks[i] > -1) {

                        int b = i % 8;

                        if (i > 71) {
                            shakingColumns[b] = 3;
                        } else if (i > 63 && shakingColumns[b] == 0) {
                            shakingColumns[b] = 2;
                        }
                    }
                }
            }

            // warning when few rows are left
            if ((gamemode == 0 || gamemode == 1 || gamemode == 5) && gameState == 1 && rowsToEndLevel <= 5 && !warningSoundPlayed) {
                clpPlaySound(11, -1);
                warningSoundPlayed = true;
            }
        }

        // Lasts a single frame, and is cleared even while the timers pause everything.
        forceRowSpawn = false;

    }











    public static int[] textboxQueue;




































    public static boolean resetShopItem;









    public static int backgroundImageXSize;
    public static int backgroundImageYSize;




    /**
     * dynamic_Y_RES must already be set, since the margins below are derived from it.
     */
    public static void game_preinit() {
        loading_counter = 0;
        sinTable = allocSinCosTable(14, true);
        sideScrollingSprites = new int[5];
        questProgressionArraySize = 69;
        // 69 + 23 = 92, and 92 + 16 = 108 for the second final size.
        questProgressionArraySizeFinal = questProgressionArraySize + 23;
        questProgressionArraySizeFinal2 = questProgressionArraySizeFinal + 16;
        gateInfoShown = new byte[3];
        for (int i = 0; i < 3; i++)
            gateInfoShown[i] = 0;

        // For a 480-pixel height: 480 / 5 = 96 and 480 / 10 = 48.
        yMarginScrolling = dynamic_Y_RES / 5;
        marginBetweenTextboxAndImages = dynamic_Y_RES / 10;

        doGateOpenedAnimation = false;
        doItemShoppedAnimation = false;
        mapWorldWidth = 360;
        mapWorldHeight = 275;

        doMapLayout();
        questCompletedAnimation = 0;
        accuracy = 0;
        // -1 is used for non-puzzle modes; initGame sets 0 for mode 2.
        puzzleBestSolution = -1;
        hits = 0;
        singleHanded = false;
        closeCall = false;
        resetShopItem = true;
        showBuyPowerupsText = false;
        needSpecialInit = false;
        currentMusic = -1;             // no music

        levelData = null;
        questData = null;
        minigameData = null;
        shopData = null;

        acceptPointerSoftKeyPresses = false;
    }

    public static void game_free() {

    }

    /**
     * Loads the assets and data for the screen chosen by gamemode. Negative values are map, shop,
     * casino and minigames; any other value is a playable level mode. game_unload must see the
     * same gamemode so it frees the same groups.
     */
    public static void game_start() {

        mrg_startAccelerationSensor();

        showTextbox = false;
        sfx_stopAll();
        repaintAll = true;
        p_indexTable2[829] = 1;

        mrg_resetKeys();
        // This loads on every start and is released in game_unload. The file offsets used here are
        // 3564 for shop data, 2604 for quest data and 3648 for minigame data.
        shopData = p_getFile_int(0, 3564, 84, null);
        textboxQueue = new int[6];
        gfx_loadGroup(11);

        textboxesInQueue = 0;
        sideScrollingX = 0;
        // Cleared here, so initGame's special path is not taken when reached from game_start.
        needSpecialInit = false;

        if (gamemode == -1)    // quest map
        {

            coinsInPlace = 0;
            starsInPlace = 0;
            starsOnGate = 0;
            resetParticles();
            gfx_loadGroup(7);
            txt_loadGroup(4);
            sfx_loadGroup(2);
            sfx_loadGroup(3);
            // This must load before the cursor lines below, which index into questData.
            questData = p_getFile_int(0, 2604, 960, null);
            calculateQuestStuff(calculateStartPos);

            mapX = calculateMapX();
            mapY = calculateMapY();
            // questData holds five ints per quest place, and fields 3 and 4 are per-mille map
            // positions. Multiplying before dividing keeps precision, and << 8 gives 8-bit fixed
            // point: 500 * 360 / 1000 = 180, then 180 << 8 = 46080.
            mapCursorX = (questData[(questPlace * 5) + 3] * mapWorldWidth / 1000) << 8;
            mapCursorY = (questData[(questPlace * 5) + 4] * mapWorldHeight / 1000) << 8;
            timer = 0;
            lastLevelUnlocked = false;
            checkForTrophies = true;
            showHelpText(52, -1);
            if (showBuyPowerupsText) {
                showBuyPowerupsText = false;
                showHelpText(61, -1);
            }
        } else if (gamemode == -2)    // shop
        {
            gfx_loadGroup(10);
            gfx_loadGroup(8);
            gfx_loadGroup(12);
            gfx_loadGroup(11);
            txt_loadGroup(5);
            sfx_loadGroup(1);

            int shopItemYDistance = 45;
            shopItem = 0;
            scrollYElements = 0;
            // The shop lists items 45 pixels apart and leaves two rows spare: 480 / 45 = 10, so 8
            // items fit.
            maxItemsOnScreen = (dynamic_Y_RES / shopItemYDistance) - 2;

            makeShopWindow();
            showHelpText(53, -1);
        } else if (gamemode == -3)    // casino
        {
            // The casino keeps the last selected item across visits until resetShopItem is set
            // again.
            if (resetShopItem) {
                shopItem = 0;
                resetShopItem = false;
            }

            minigameData = p_getFile_int(0, 3648, 136, null);
            gfx_loadGroup(10);
            gfx_loadGroup(11);
            gfx_loadGroup(9);
            txt_loadGroup(6);

            timer = 0;
            makeCasinoWindow();
            showHelpText(54, -1);
        } else if (gamemode == -4)    // bomb catching minigame
        {
            resetParticles();
            // The minigame works on a copy of the quest money in slot 48.
            moneyInGame = questProgression[48];
            gfx_loadGroup(13);
            gfx_loadGroup(10);
            sfx_loadGroup(3);
            sfx_loadGroup(1);
            txt_loadGroup(7);
            gfx_loadGroup(11);
            gfx_loadGroup(9);
            txt_loadGroup(6);
            minigameData = p_getFile_int(0, 3648, 136, null);

            bombX = new int[10];
            bombY = new int[10];
            bombType = new byte[10];
            bombCatchingCursor = 32768;
            bombs = 0;
            timer = 0;

            // Each minigame reads its own progression slot from gamemode: -4 gives 59 + 4 - 3 =
            // 60, -5 gives 61 and -6 gives 62. Renumbering a gamemode moves which slot it reads.
            bombsLeft = minigameData[20] + (minigameData[21] * questProgression[59 - gamemode - 3]);
            // Both counters start equal; bombsLeftToSpawn counts spawns separately from bombsLeft.
            bombsLeftToSpawn = bombsLeft;
            minigameState = 1;
            initGame();
            showHelpText(62, -1);
        } else if (gamemode == -5)    // element minigame
        {
            resetParticles();
            moneyInGame = questProgression[48];
            gfx_loadGroup(12);
            gfx_loadGroup(10);
            sfx_loadGroup(3);
            sfx_loadGroup(1);
            txt_loadGroup(7);
            gfx_loadGroup(9);
            txt_loadGroup(6);
            minigameData = p_getFile_int(0, 3648, 136, null);

            element = new byte[3];
            bombCatchingCursor = 0;

            timer = 0;
            // The count grows with progression but is capped at minigameData[27] below. The cap is
            // compared after the byte cast.
            elements = (byte) (minigameData[25] + minigameData[26] * questProgression[59 - gamemode - 3]);

            if (elements > minigameData[27])
                elements = (byte) minigameData[27];

            for (int i = 0; i < 3; i++) {
                // The three element values depend on the capped count, so this loop must come
                // after the cap.
                element[i] = ((byte) (rand() % (elements)));
            }
            minigameState = 1;
            initGame();
            showHelpText(63, -1);
        } else if (gamemode == -6)    // memory minigame
        {
            moneyInGame = questProgression[48];
            resetParticles();
            timer = -1600;
            gfx_loadGroup(12);
            gfx_loadGroup(10);
            sfx_loadGroup(3);
            sfx_loadGroup(1);
            txt_loadGroup(7);
            gfx_loadGroup(9);
            txt_loadGroup(6);
            minigameData = p_getFile_int(0, 3648, 136, null);

            bombCatchingCursor = 0;

            timer = 0;
            spriteChosen = -1;
            elements = (byte) (minigameData[31] + minigameData[32] * questProgression[59 - gamemode - 3]);

            if (elements > minigameData[33])
                elements = (byte) minigameData[33];

            // The display time shrinks as progression rises and is floored at minigameData[30].
            // For example, 1000 - 100 * 3 = 700 is kept if the floor is 500.
            elementTime = minigameData[28] - (minigameData[29] * questProgression[59 - gamemode - 3]);

            if (elementTime < minigameData[30])
                elementTime = minigameData[30];

            element = new byte[elements];
            // The array is sized by the capped count, so the sequence length follows progression.
            for (int i = 0; i < elements; i++) {
                byte newElement;
                // never repeat the previous number
                do {
                    newElement = (byte) (rand() % (4));
                } while ((i > 0) && (newElement == element[i - 1]));

                element[i] = newElement;
            }

            minigameState = 1;
            memoryGameWaitingForInput = false;
            initGame();
            showHelpText(64, -1);
        } else    // levels/normal levels
        {
            if (questmode) {
                backgroundImageYSize = 250;
                backgroundImageXSize = 104;
                if (questScreen == 0) {
                    backgroundImage = 145;
                    backgroundColor = 22161;
                    gfx_loadGroup(2);
                } else if (questScreen == 1) {
                    backgroundImage = 146;
                    backgroundColor = 5954037;
                    gfx_loadGroup(3);
                } else if (questScreen == 2) {
                    backgroundImage = 147;
                    backgroundColor = 36810;
                    gfx_loadGroup(4);
                } else if (questScreen == 3) {
                    backgroundImage = 148;
                    backgroundColor = 4794459;
                    gfx_loadGroup(5);
                }
            }
            txt_loadGroup(3);
            gfx_loadGroup(6);
            gfx_loadGroup(13);
            setLevelStartingString();
            sfx_loadGroup(1);

            // All grid arrays share 80 slots and the per-column arrays share 8. Index ranges
            // elsewhere must match these sizes.
            stationaryBlocks = new byte[80];
            stationaryBlocksStored = new byte[80];

            oldStationaryBlockTypes = new byte[80];
            blockType = new byte[80];
            blockTypeStored = new byte[80];

            fillArray = new byte[80];

            blockAttributes = new byte[80];
            blockAttributesStored = new byte[80];

            nextBlocks = new byte[8];
            nextBlocksTop = new byte[8];

            shakingColumns = new byte[8];

            blockX = new int[80];
            blockY = new int[80];
            blockXStored = new int[80];
            blockYStored = new int[80];


            // Up to 12 floating score popups exist at once.
            floatingScoreAmount = new int[12];
            floatingScoreTime = new int[12];
            floatingScoreX = new int[12];
            floatingScoreY = new int[12];

            showTextbox = false;

            switch (gamemode) {
                case 0:
                    showHelpText(55, 46);
                    // The level tables sit back to back in file 0: 0+260=260, 260+210=470,
                    // 470+1620=2090, 2090+12=2102, 2102+12=2114, 2114+260=2374. Changing one
                    // length shifts every range after it.
                    levelData = p_getFile_byte(0, 0, 260, null);
                    break;
                case 1:
                    // In quest mode the help text is skipped at quest place 47 only.
                    if (!questmode || questPlace != 47)
                        showHelpText(56, 47);
                    levelData = p_getFile_byte(0, 260, 210, null);
                    break;
                case 2:
                    showHelpText(57, 48);
                    levelData = p_getFile_byte(0, 470, 1620, null);
                    break;
                case 5:
                    showHelpText(58, 51);
                    levelData = p_getFile_byte(0, 2114, 260, null);
                    break;
                case 3:
                    showHelpText(59, 49);
                    levelData = p_getFile_byte(0, 2090, 12, null);
                    break;
                case 4:
                    showHelpText(60, 50);
                    levelData = p_getFile_byte(0, 2102, 12, null);
                    break;
                default:
                    break;
            }

            introEffectParams = new byte[9];

            // The score carries over into this start only if a caller cleared resetScore
            // beforehand. It is re-armed right after, so the next start resets again unless
            // cleared again.
            if (resetScore)
                score = 0;

            resetScore = true;

            // levelData must already be loaded by the switch above, because initGame ends by
            // reading the level.
            initGame();
        }

    }

    /**
     * Mirrors game_start branch by branch. The level branch frees its background by questScreen.
     */
    public static void game_unload() {
        textboxQueue = null;
        shopData = null;
        gfx_unloadGroup(11);

        if (gamemode == -1)    // quest map
        {
            gfx_unloadGroup(7);
            txt_unloadGroup(4);
            sfx_unloadGroup(2);
            sfx_unloadGroup(3);
            questData = null;
        } else if (gamemode == -2)    // shop
        {
            gfx_unloadGroup(10);
            gfx_unloadGroup(8);
            gfx_unloadGroup(12);
            gfx_unloadGroup(11);
            txt_unloadGroup(5);
            sfx_unloadGroup(1);
        } else if (gamemode == -3)    // casino
        {
            gfx_unloadGroup(10);
            gfx_unloadGroup(11);
            gfx_unloadGroup(9);
            txt_unloadGroup(6);
            minigameData = null;
        } else if (gamemode == -4)    // bomb catching minigame
        {
            bombX = null;
            bombY = null;
            bombType = null;
            minigameData = null;
            gfx_unloadGroup(13);
            gfx_unloadGroup(11);
            gfx_unloadGroup(9);
            txt_unloadGroup(6);
            gfx_unloadGroup(10);
            sfx_unloadGroup(3);
            sfx_unloadGroup(1);
            txt_unloadGroup(7);
        } else if (gamemode == -5)    // element minigame
        {
            minigameData = null;
            element = null;

            gfx_unloadGroup(9);
            txt_unloadGroup(6);
            gfx_unloadGroup(12);
            gfx_unloadGroup(10);
            sfx_unloadGroup(3);
            sfx_unloadGroup(1);
            txt_unloadGroup(7);
        } else if (gamemode == -6)    // memory minigame
        {
            gfx_unloadGroup(9);
            txt_unloadGroup(6);
            gfx_unloadGroup(12);
            gfx_unloadGroup(10);
            sfx_unloadGroup(3);
            sfx_unloadGroup(1);
            txt_unloadGroup(7);
            minigameData = null;
            element = null;
        } else    // levels/normal levels
        {
            txt_unloadGroup(3);
            gfx_unloadGroup(6);
            gfx_unloadGroup(13);
            sfx_unloadGroup(1);
            // Background groups 2 to 5 follow questScreen 0 to 3, as loaded in game_start.
            if (questScreen == 0)
                gfx_unloadGroup(2);
            else if (questScreen == 1)
                gfx_unloadGroup(3);
            else if (questScreen == 2)
                gfx_unloadGroup(4);
            else if (questScreen == 3)
                gfx_unloadGroup(5);

            levelStartString = null;
            stationaryBlocks = null;
            stationaryBlocksStored = null;
            oldStationaryBlockTypes = null;
            blockType = null;
            blockTypeStored = null;

            fillArray = null;

            blockAttributes = null;
            blockAttributesStored = null;

            nextBlocks = null;
            nextBlocksTop = null;

            shakingColumns = null;

            blockX = null;
            blockY = null;
            blockXStored = null;
            blockYStored = null;

            floatingScoreAmount = null;
            floatingScoreTime = null;
            floatingScoreX = null;
            floatingScoreY = null;

            introEffectParams = null;

            levelData = null;
        }
    }


    /**
     * Resets per-round state for level modes and for minigames -4 to -6. The grid part needs the
     * block arrays that only the level branch of game_start allocates.
     */
    public static void initGame() {
        // This one-shot flag overrides gamemode before the gamemode checks below read it. Moving
        // it lower would leave singleHanded and puzzleBestSolution set for the old mode.
        if (needSpecialInit) {
            needSpecialInit = false;
            gamemode = 1;
            setRowSpawningTimes(5000, 0, 100);
        }
        singleHanded = true;
        // Single-handed play applies only in quest mode. It is never used for puzzle mode 2 or for
        // gamemodes -3 and below.
        if ((gamemode == 2) || (gamemode <= -3) || !questmode)
            singleHanded = false;
        keyPressedLastRound = false;
        strategyFeedIndicator = false;
        if (gamemode == 2)
            puzzleBestSolution = 0;
        else
            puzzleBestSolution = -1;
        flashTime0 = 0;
        flashTime1 = 0;
        warningSoundPlayed = false;
        closeCall = false;
        goToMap = false;
        coinsWon = 0;
        powerupMenu = 0;
        cursorMovementHappenedThisRound = false;
        normalGravity = true;
        goldSpawnScoreGiven = false;
        scoreEffectActive = false;
        scoreOnScreen = score;
        trophyTimer = 0;
        blocksDestroyedInOneClick = 0;
        hits = 0;
        misses = 0;
        levelTime = 0;
        levelCompleted = false;
        needPuzzleAndStrategyGameOverCheck = false;
        forceRowSpawn = false;
        strategyState = false;
        cursorLagTimer = 0;
        startNextLevel = false;
        lastHighlightBlockCount = 0;
        gameOverReady = 0;
        needRowSpawn = false;
        hourglassTimer = 0;
        shuffleTimer = 0;
        powerupTimer = 0;
        blocksSlidingThisRound = false;
        panicPauseTimer = 0;
        // Only mode 4 gets a countdown here, 120000 ms. Other modes keep whatever gamemodeTimer
        // already held.
        if (gamemode == 4)
            gamemodeTimer = 120000;                    // 120*1000
        doSlideCheck = false;
        doFallCheck = false;

        rowsSpawned = 0;

        blocksOnScreen = 0;
        blocksOnScreenStored = -1;

        gameState = 0;

        timer = 1600;
        timerStart = 1600;
        // The memory minigame starts from -1600 instead of 1600. This runs after the two lines
        // above, so it wins.
        if (gamemode == -6)
            timer = -1600;
        cursorX = 4;
        cursorY = 9;

        exitGame = false;
        goToMap = false;
        repaintAll = true;

        // The minigames never allocate the block, floating score or shaking column arrays, so
        // touching them here would fail on null.
        if ((gamemode != -4) && (gamemode != -5) && (gamemode != -6)) {
            randomizeIntroEffectParams();
            resetParticles();

            for (int i = 0; i < 80; i++) {
                stationaryBlocks[i] = -1;
                blockAttributes[i] = 0;
            }
            int i;
            for (i = 0; i < 12; i++)
                floatingScoreTime[i] = 0;
            for (i = 0; i < 8; i++)
                shakingColumns[i] = 0;
            // The grid is cleared first so the level read can build on empty slots with no
            // attributes.
            readLevelBinary();
        }
    }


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
                            if (MrGame.questPlace > 0 && questProgression[MrGame.questPlace] == 1 && getQuestPlaceGameMode(MrGame.questPlace) == -1) {
                                MrGame.questPlace--;
                            }
                        } else if (p_pointer_x > dynamic_X_RES - 30) {
                            MrGame.questPlace++;
                            if (MrGame.questPlace > questPlaceMax) {
                                MrGame.questPlace = questPlaceMax;
                            }
                            needQuestCalc = true;
                            if (MrGame.questPlace < questPlaceMax && questProgression[MrGame.questPlace] == 1 && getQuestPlaceGameMode(MrGame.questPlace) == -1) {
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
                        if (MrGame.questPlace > 0 && questProgression[MrGame.questPlace] == 1 && getQuestPlaceGameMode(MrGame.questPlace) == -1) {
                            MrGame.questPlace--;
                        }
                    }
                    if (mrg_isKey(keyCode, 131078)) {
                        MrGame.questPlace++;
                        if (MrGame.questPlace > questPlaceMax) {
                            MrGame.questPlace = questPlaceMax;
                        }
                        needQuestCalc = true;
                        if (MrGame.questPlace < questPlaceMax && questProgression[MrGame.questPlace] == 1 && getQuestPlaceGameMode(MrGame.questPlace) == -1) {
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
                            scrollYElements = 0;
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
            } else if (MrGame.gamemode == -5) //ELEMENT MINIGAME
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
                        int pressedElement = -1;
                        if (mrg_isKey(keyCode, 131072) || upPressed) {
                            pressedElement = 0;
                            spriteChosen = 217;
                            timer = 0;
                        }
                        if (mrg_isKey(keyCode, 131078) || rightPressed) {
                            pressedElement = 1;
                            spriteChosen = 218;
                            timer = 0;
                        }
                        if (mrg_isKey(keyCode, 131074) || downPressed) {
                            pressedElement = 2;
                            spriteChosen = 219;
                            timer = 0;
                        }
                        if (mrg_isKey(keyCode, 131076) || leftPressed) {
                            pressedElement = 3;
                            spriteChosen = 220;
                            timer = 0;
                        }
                        if (pressedElement != -1) {
                            // The element at bombCatchingCursor is the expected direction: 0 up, 1
                            // right, 2 down, 3 left. A wrong one ends the game at once, and
                            // reaching elements correct answers wins.
                            if (element[bombCatchingCursor] == pressedElement) {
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

    /**
     * This is -1 when no undo snapshot exists.
     */
    public static byte blocksOnScreenStored;
    /**
     * This is the sequence the minigames check against, read at bombCatchingCursor.
     */
    public static byte[] element;
    /**
     * The values used here are 1, 2, 4 and 5, and 2 is the state a dismissed game over moves to.
     */
    public static byte gameOverReady;
    public static int maxItemsOnScreen; //to show in shop
    /**
     * Index 48 holds the coin count. The last slots are the one-time shop items, which are -1
     * until bought.
     */
    public static byte[] questProgression;
    public static byte scrollYElements; //to show in shop
    public static boolean textboxComingIn;

	// --------------------------------------------------------------------
	// Graphics

	public static int textboxBackground;

	// Item texts queue
	public static byte textboxesInQueue;

	// Textbox data


	public static boolean textboxExplosionDone;

	
	public static int tbi_getImageSize(int tbId, int id)
	{
		switch(id)
		{
		case 0:
			return 4456515;
		case 1:
			return 4456516;
		case 2:
			return 4456496;
		case 3:
			return 4456496;
		case 4:
			return 4456496;
		case 5:
			return 4915259;
		case 6:
			return 3342388;
		case 7:
			return 3342385;
		case 8:
			return 4325437;
		case 9:
			return 3538997;
		case 10:
			return 4784179;
		case 11:
			return 3932223;
		case 12:
			return 3407929;
		case 13:
			return 3211317;
		case 14:
			return 3342390;
		case 15:
			return 3670067;
		case 16:
			return 3735603;
		case 17:
			return 3407924;
		case 18:
			return 3604532;
		case 19:
			return 3211319;
		case 20:
			return 3604535;
		case 21:
			return 3145781;
		case 22:
			return 3014709;
		case 23:
			return 4259904;
		case 24:
			return 4259904;
		case 25:
			return 4325422;
		case 26:
			return 4325422;
		case 27:
			return 4325422;
		case 28:
			return 4784183;
		case 29:
			return 3276852;
		case 30:
			return 3342384;
		case 31:
			return 4194364;
		case 32:
			return 3407921;
		case 33:
			return 4587569;
		case 34:
			return 3801147;
		case 35:
			return 3211318;
		case 36:
			return 3014706;
		case 37:
			return 3211314;
		case 38:
			return 3407920;
		case 39:
			return 3604528;
		case 40:
			return 3145777;
		case 41:
			return 3473457;
		case 42:
			return 3080244;
		case 43:
			return 3538996;
		case 44:
			return 3145781;
		case 45:
			return 3145781;
		}

		// Ids outside 0..45 give 0.
		return 0;
	}

	public static void tbi_drawImage(int tbId, int id, int x, int y)
	{
		// Clips to the area between the header and the bottom text row. For example,
		// dynamic_Y_RES=480 gives top=100.
		int top = dynamic_Y_RES/32*2+60+10;
		gfx_setClip(0, top, dynamic_X_RES-0, dynamic_Y_RES-(gfx_getFontHeight(0)+0)-20-top);

		// textbox images 0..45 map to image indices 11..56
		if(id >= 0 && id <= 45)
			gfx_drawImage(id+11, x, y, 20, 0);

		// Restores the full-screen clip so later drawing is not cut off.
		gfx_setClip(0, 0, dynamic_X_RES, dynamic_Y_RES);
	}
	
	public static int tbi_getFontColor(int tbId, int id)
	{
		switch(id)
		{
		case 1:
			return 16759603;
		case 2:
			return 16777147;
		case 3:
			return 16777215;
		case 4:
			return 0;
		case 5:
			return 0;
		case 10:
			return 8775679;
		case 11:
			return 15658547;
		case 12:
			return 16729156;
		case 13:
			return 4521796;
		case 14:
			return 1170943;
		case 15:
			return 15632401;
		case 20:
			return 16720384;
		default:
			return 16759603;
		}
	}

	public static int tbi_getFont(int tbId, int id)
	{
		switch(id)
		{
		case 2:
			return 1024;
		case 3:
			return 8195;
		}

		return 0;
	}

	public static void addToTextboxQueue(int textId)
	{
		// Holds at most 6 ids, and ids added when it is full are dropped.
		if(textboxesInQueue < 6)
		{
			textboxQueue[textboxesInQueue] = textId;
			textboxesInQueue++;
		}
	}

	public static void processTextboxQueue()
	{
		// Queued texts wait until the current textbox is closed.
		if(!showTextbox)
		{
			if(textboxesInQueue > 0)
			{
				StringBuffer s = new StringBuffer();
				s.append(p_allTexts[166]);
				s.append(p_allTexts[textboxQueue[0]]);
				createTextbox(s.toString(),0,true);

				// Shifts the queue down one place in FIFO order. This reads index 5, so
				// textboxQueue needs 6 entries.
				for(int i = 0; i < 5; i++)
					textboxQueue[i] = textboxQueue[i+1];

				textboxesInQueue--;
			}
		}
	}

	
	public static void createTextbox(String s, int background, boolean explode)
	{
		// Margins are 1/20 of the width and 1/8 of the height. For example, 320x480 gives a
		// 288x360 box at (16,60).
		int bXEdge = dynamic_X_RES/20;
		int bYEdge = dynamic_Y_RES/8;

		p_tb_makeBordered(1024, s, bXEdge, bYEdge, dynamic_X_RES-(bXEdge<<1), dynamic_Y_RES-(bYEdge<<1), 10, 10, 12, true);
		showTextbox = true;
		textboxComingIn = true;
		// A box without an explosion starts with the explosion already counted as done.
		textboxExplosionDone = !explode;
		// Starts at the right screen edge so the box can slide in.
		textboxX = dynamic_X_RES;
		textboxBackground = background;
	}
	
	public static void createSideScrollingTextbox(String s, int startY, boolean inMenu)
	{
		int bXEdge = dynamic_X_RES/20;
		int bYEdge = dynamic_Y_RES/8;
		int height = dynamic_Y_RES-bYEdge-startY;

		// In a menu the box may reach at most 10 px past the line above the bottom text row.
		if(inMenu && startY+height > dynamic_Y_RES-(gfx_getFontHeight(0)+0)-20+10)
		{
			height = dynamic_Y_RES-(gfx_getFontHeight(0)+0)-20-startY+10;
		}
		else if(!inMenu)
		{
			// em_y reduces to dynamic_Y_RES-45, so bYEdge is always 52 and the box ends 52 px
			// above the screen bottom.
			int em_y = yMarginScrolling-7+(dynamic_Y_RES-(yMarginScrolling-7)-40-5);
			bYEdge = dynamic_Y_RES-em_y+5+2;
			height = dynamic_Y_RES-bYEdge-startY;
		}

		textboxBackground = 0;
		p_tb_makeBordered(1024, s, bXEdge, startY, dynamic_X_RES-(bXEdge<<1), height, 10, 10, 0, true);
		// Centres the box using the width p_tb_makeBordered just set, so it must run after that
		// call.
		textboxX = (dynamic_X_RES>>1)-(p_tbBorderWidth>>1);
	}

	public static void showHelpText(int stringIndex, int topicIndex)
	{
		// Each help string has a one-byte shown flag in questProgression. String 52 maps to index
		// questProgressionArraySizeFinal2-16, so each help text appears only once.
		int pos = (stringIndex-52)+questProgressionArraySizeFinal2-16;
		if(questProgression[pos] == 0)
		{
			// topicIndex -1 means no heading line.
			if(topicIndex != -1)
			{
				StringBuffer s = new StringBuffer();
				s.append(p_allTexts[topicIndex]);
				s.append("\n");
				s.append(p_allTexts[stringIndex]);
				createTextbox(s.toString(),0,false);
			}
			else
			{
				createTextbox(p_allTexts[stringIndex],0,false);
			}
			questProgression[pos] = 1;
		}
	}	
	
	
	// DRAW THE TEXTBOX ///////////////////////////////////////////////////
	public static void drawTextbox()
	{
		drawTextboxBackground(0);
		gfx_setColor(16759603);
		tb_draw(p_tbFont, textboxX + 10, p_tbBorderY + 10, p_tbCurrentLine);
		// An up arrow shows when past the first line, and a down arrow shows before the last line.
		em_paintScrollArrows(p_tbCurrentLine>0, p_tbCurrentLine<p_tb_lineCount-1);
	}
	
	public static void drawTextboxBackground(int tbox)
	{
		int width = p_tbBorderWidth;
		int height = p_tbBorderHeight;
		int x = p_tbBorderX;
		int y = p_tbBorderY;

		if(tbox == 2 || tbox == 3)
		{
			if(tbox == 2)
				drawBox(193, 80, 81, 2, yMarginScrolling-7, dynamic_X_RES-4, dynamic_Y_RES-(yMarginScrolling-7)-40-5);
			else
				drawBox(189, 80, 81, 2, yMarginScrolling-7, dynamic_X_RES-4, dynamic_Y_RES-(yMarginScrolling-7)-40-5);
		}
		else if(tbox == 4)
		{
			drawBox(-2, 77, 78, 0, mapStartY-5, dynamic_X_RES, mapWorldHeightOnScreen + 10);
		}
		else if(tbox == 1)
		{
			drawBox(79, 77, 78, 0 - 10, (dynamic_Y_RES/32) * 2 + 60 + 10 - 10, dynamic_X_RES - (0) + 20, 
				(dynamic_Y_RES) - (gfx_getFontHeight(0)+0) - 20 - ((dynamic_Y_RES/32) * 2 + 60 + 10) + 20);
		}
		else
		{
			// The normal box is drawn at the sliding x rather than the border x.
			x = textboxX;
			if(textboxBackground == 1)
				drawBox(-1, 80, 81, x, y, width, height); // custom background textbox
			else
				drawBox(79, 77, 78, x, y, width, height); // normal textbox
		}
	}
	

	// GRADIENTS /////////////////////////////////

	public static void horizGradient(int x, int y, int w, int h, int col1, int col2, int numBlocks)
	{
		int tmp;

		// Skips areas that are wholly off screen or have a negative size.
		if (x >= dynamic_X_RES || x+w < 0 || y >= dynamic_Y_RES || y+h < 0 || w < 0 || h < 0) 
			return;  

		// Band position and channels are kept in 8.8 fixed point so fractional band heights and
		// colour steps do not drift. For example, h=100 and numBlocks=8 give step=3200 (12.5 px)
		// and tSize=13, so bands overlap by a pixel instead of leaving gaps. numBlocks must not be
		// zero.
		int step = (h << 8) / numBlocks;
		int tSize = (step >> 8) + 1; 
		int r1 = (col1 >> 16) & 0xFF;
		int g1 = (col1 >> 8) & 0xFF;
		int b1 = (col1) & 0xFF;
		int r2 = (col2 >> 16) & 0xFF;
		int g2 = (col2 >> 8) & 0xFF;
		int b2 = (col2) & 0xFF;

		int rStep = ((r2 - r1) << 8) / numBlocks;
		int gStep = ((g2 - g1) << 8) / numBlocks;
		int bStep = ((b2 - b1) << 8) / numBlocks;

		r1 <<= 8;
		g1 <<= 8;
		b1 <<= 8;

		tmp = (y << 8);  

		// This also stops at the screen bottom, so bands below it are never filled.
		while (tmp < ((y+h) << 8) && (tmp >> 8) < dynamic_Y_RES)      
		{
			// r1 holds red times 256, so shifting it by 8 more puts red in bits 16-23.
			int color = ((r1 << 8) & 0xFF0000) | (g1 & 0xFF00) | ((b1 >> 8) & 0xFF); 
			gfx_setColor(color);
			gfx_fillRect(x, tmp >> 8, w, tSize);   

			r1 += rStep;
			g1 += gStep;
			b1 += bStep;

			tmp += step;  
		}  
	}


	public static void vertGradient(int x, int y, int w, int h, int col1, int col2, int numBlocks)
	{
		int tmp;

		if (x >= dynamic_X_RES || x+w < 0 || y >= dynamic_Y_RES || y+h < 0 || w < 0 || h < 0) 
			return;  

		// Same fixed-point banding as horizGradient, across the width instead of down the height.
		int step = (w << 8) / numBlocks; 
		int tSize = (step >> 8) + 1; 
		int r1 = (col1 >> 16) & 0xFF;
		int g1 = (col1 >> 8) & 0xFF;
		int b1 = (col1) & 0xFF;
		int r2 = (col2 >> 16) & 0xFF;
		int g2 = (col2 >> 8) & 0xFF;
		int b2 = (col2) & 0xFF;

		int rStep = ((r2 - r1) << 8) / numBlocks;
		int gStep = ((g2 - g1) << 8) / numBlocks;
		int bStep = ((b2 - b1) << 8) / numBlocks;

		r1 <<= 8;
		g1 <<= 8;
		b1 <<= 8;

		tmp = (x << 8);  

		while (tmp < (x+w) << 8)      
		{
			int color = ((r1 << 8) & 0xFF0000) + (g1 & 0xFF00) + ((b1 >> 8) & 0xFF); 
			gfx_setColor(color);
			gfx_fillRect(tmp >> 8, y, tSize, h);   

			r1 += rStep;
			g1 += gStep;
			b1 += bStep;

			tmp += step;  
		}  
	}


	/**
	 * Red and blue are blended together in the 0xFF00FF lanes and green on its own, then shifted
	 * down by 8, so mix256 is the weight of color2 out of 256. For example, 0xFF0000 and 0x0000FF
	 * at 128 give 0x7F007F.
	 */
	public static int gfx_blendColor(int color1, int color2, int mix256)
	{
		int color = ((((color1 & 0xFF00FF) * (256 - mix256)) + ((color2 & 0xFF00FF) * mix256)) & 0xFF00FF00) |
			(((((color1 & 0x00FF00) * (256 - mix256)) + ((color2 & 0x00FF00) * mix256)) & 0xFF0000) );  
		return color >> 8;
	}

	
	// --------------------------------------------------------------------	

	
	// --------------------------------------------------------------------	
}
