package com.rentenex.SCL;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class MrGame extends Activity
                     implements Runnable, View.OnTouchListener
{
	// --------------------------------------------------------------------
	// Graphics

	public static String[] p_allTexts = new String[214];

	public static boolean surfaceReady = false;
	public static boolean activityInited = false;
	public static boolean p_paused;
	public static SurfaceHolder mSurfaceHolder;

	public static MrGame p_mrgame;

	// Graphics
	public static int dynamic_X_RES;
	public static int dynamic_Y_RES;
	public static int yMarginScrolling;

	public static boolean showTextbox;
	public static int textboxX;
	public static int textboxBackground;

	// Item texts queue
	public static byte textboxesInQueue;
	public static int[] textboxQueue;

	// Textbox data
	public static int p_tbBorderX;
	public static int p_tbBorderY;
	public static int p_tbBorderHeight;
	public static int p_tbBorderWidth;
	public static int p_tbCurrentLine;
	public static int p_tb_lineCount;
	public static int p_tbFont;

	public static byte[] questProgression;
	public static int questProgressionArraySizeFinal2;

	public static boolean textboxComingIn;
	public static boolean textboxExplosionDone;

	public static int mapStartY;
	public static int mapWorldHeightOnScreen;
	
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

	private static class MrgView extends SurfaceView
	implements SurfaceHolder.Callback 
	{

		public MrgView(Context context) {
			super(context);

			// create a SurfaceHolder that allows you to control the SurfaceView.
			mSurfaceHolder = getHolder();
			mSurfaceHolder
			.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			mSurfaceHolder.setKeepScreenOn(true);
			mSurfaceHolder.addCallback(this);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
				int w, int h) {
			holder.setSizeFromLayout();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceReady = true;
			p_paused = false;
			// showNotify runs only once the activity is set up, and p_mrgame must be set by then.
			if(activityInited)
				p_mrgame.showNotify();
				
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceReady = false;
		}
		
		public void resolutionChanged() {
		
		}
	}
	
	// --------------------------------------------------------------------	
}
