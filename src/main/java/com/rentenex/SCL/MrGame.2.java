package com.rentenex.SCL;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//------------------//
// MrGame's methods //
//------------------//

public class MrGame extends Activity implements Runnable, View.OnTouchListener {
	
	public static MrGame p_mrgame;
	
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
	public static boolean p_pointer_moved, p_pointer_moved2 = false;
	
	// Screen size used to accept pointer events
	public static int dynamic_X_RES, dynamic_Y_RES;
	
	public void pointerMoved(int x, int y) {
		p_pointer_x = x;
		p_pointer_y = y;
		p_pointer_moved2 = true;
	}

	public void pointerDragged(int x, int y) {
		p_pointer_dragged=true;
		// Drag is measured as last press minus current position, so moving right or down gives
		// negative values.
		p_pointer_drag_x=p_pointer_lastPress_x-x;
		p_pointer_drag_y=p_pointer_lastPress_y-y;
		p_pointer_x = x;
		p_pointer_y = y;
		
		p_pointer_moved2 = true;
	}
	
	public void pointerPressed(int x, int y) {
		p_pointer_x = x;
		p_pointer_y = y;
		p_pointer_lastPress_x = x;
		p_pointer_lastPress_y = y;
		p_pointer_moved2 = true;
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
		p_pointer_moved2 = true;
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

	public static boolean mainTextLoaded;
	public static boolean p_inGame;
	public static boolean p_gameDisplay;
	public static boolean p_paintFinished;
	// Graphics
	public static boolean p_doPaint = false, p_forcedPaint, repaintAll, repaintScreen;
	public static boolean p_lb_fillScreen, p_initializingState = false;
	public static int p_indexTable2[];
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
	public static DataInputStream p_currentFile;
	// HiScores
	public static int hs_currentTable;
	public static int p_cal_timezoneTemp;
	public static boolean p_paused;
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
		int keybuffer, loops, i;
		if (splitKey >= 0x10000) {
			loops = splitKey >> 16;
			for (i = 0; i < loops; i++) {
				keybuffer = p_indexTable2[((splitKey & 0xFFFF) + i)];
				if (keybuffer < 450 && p_keys[keybuffer])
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

	public static void mrg_resetKeys() {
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
		// When the queue reaches 19 entries, all queued events and held keys are dropped rather
		// than overwriting, so the last slot of p_keyBuffer is never written.
		if (p_keyCounter >= p_keyBuffer.length - 1) { // To avoid blocking
			mrg_resetKeys();
		}
		p_keyBuffer[p_keyCounter] = keycode + 50;
		p_keyTypeBuffer[p_keyCounter] = true;
		p_keyCounter++;
	}

	public void keyReleased(int keycode) {
		if (keycode + 50 >= 450 | keycode < -50)
			return;
		p_newKeyEvent = true;
		if (p_keyCounter >= p_keyBuffer.length - 1) { // To avoid blocking
			mrg_resetKeys();
		}
		p_keyBuffer[p_keyCounter] = keycode + 50;
		p_keyTypeBuffer[p_keyCounter] = false;
		p_keyCounter++;
	}
	
	public static void p_runKeyEvents() {
		int keycode;

		if (p_pointer_moved2) {
			p_pointer_moved2 = false;
			// p_pointer_moved is true for exactly one tick after any pointer event.
			p_pointer_moved = true; // work like a keypressed
		} // if
		else {
			p_pointer_moved = false;
		} // else

		for (int p_keyHandler = 0; p_keyHandler < p_keyCounter; p_keyHandler++) {
			keycode = p_keyBuffer[p_keyHandler];
			if (p_keyTypeBuffer[p_keyHandler]) {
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
		p_keyCounter = 0; // RESET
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
			fos = p_mrgame.openFileOutput(rmsID, MODE_WORLD_READABLE);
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
			String apps[] = p_mrgame.fileList();
			if (apps.length > 0) {
				for (int i = 0; i < apps.length; i++) {
					if (!p_mrgame.deleteFile(apps[i])) {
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
		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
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
	    String str = resources.getString(id);
	    return str;
	}
	
	public static void p_p_loadGlobalPalettes() {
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
		boolean flippi = false;
		// Rotations (1, 3, 6, 7) return true so the caller swaps width and height. An unknown
		// modifier writes nothing and returns false.
		switch (modifier) {
		case 0x1:
			p_rotate(true, false);
			flippi = true;
			break;
		case 0x2:
			p_flip(true, true);
			break;
		case 0x3:
			p_rotate(false, true);
			flippi = true;
			break;
		case 0x4:
			p_flip(true, false);
			break;
		case 0x5:
			p_flip(false, true);
			break;
		case 0x6:
			p_rotate(false, false);
			flippi = true;
			break;
		case 0x7:
			p_rotate(true, true);
			flippi = true;
			break;
		}
		return flippi;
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
		p_p_loadGlobalPalettes();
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
					boolean flip = p_makeModifiedImage(mod);
					if (!flip)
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
}
