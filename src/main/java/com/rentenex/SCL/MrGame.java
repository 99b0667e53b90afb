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

/**
 * Activity, game loop and touch handler in one class. Nearly all state is static, so every method
 * shares one canvas, one paint and one open data file.
 */
public class MrGame extends Activity implements Runnable, View.OnTouchListener
{
	public static MrGame p_mrgame;
	
	//repainting
	
	public static boolean repaintAll;
	public static boolean repaintScreen;
	
	public static boolean p_forcedPaint;
	public static boolean p_gameDisplay;
	public static boolean p_paused;
	
	//graphics
	
	public static int dynamic_X_RES;
	public static int dynamic_Y_RES;
	
	public static Canvas p_activeGraphics;
	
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
	
	public static void gfx_fillEllipse(int x, int y, int radiusX, int radiusY)
	{
		RectF r = new RectF();
		r.top = y;
		r.bottom = y + radiusY;
		r.left = x;
		r.right = x + radiusX;
		p_gfx_paint.setStyle(Style.FILL);
		p_activeGraphics.drawOval(r, p_gfx_paint);
	}

	public static void gfx_drawEllipse(int x, int y, int radiusX, int radiusY)
	{
		RectF r = new RectF();
		r.top = y;
		r.bottom = y + radiusY;
		r.left = x;
		r.right = x + radiusX;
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
	
	public static int p_fonts_activeFont = -1;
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
	
	//timing
	
	public static int frameNum = 0;
	public static int timedelta = 0;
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
	public static boolean p_em_confirming;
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
	public static boolean p_lb_fillScreen;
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
	
	public static int p_pointer_x;
	public static int p_pointer_y;
	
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
    	int i = (int)skipBytes;
    	
    	try
        {
    		// Reports progress before opening. Any previously open file is closed, so only one
    		// data file is ever open.
    		mrg_loading(4, i);
    		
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
    
    public static void data_readToByteArray(int p_start, int len, byte[] dest)
		throws IOException
	{
		int x;
		
		// read may return fewer bytes than asked, so it repeats until len bytes are in.
		while (len > 0)
		{
			x = p_currentFile.read(dest, p_start, len);
			p_start += x;
			len -= x;
		}
	}
    
    public static void data_readFile(String filename, int p_start, int len, byte[] dest)
	    throws IOException
	{
    	data_openFile(filename, p_start);
    	data_readToByteArray(p_start, len, dest);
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
	
	public static String[] p_allTexts = new String[214];
	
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
}
