package com.rentenex.SCL;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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

public class MrGame extends Activity implements Runnable, View.OnTouchListener
{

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

	
	//-----------------------------------------------------------------------------
	// Global variables and methods
	//-----------------------------------------------------------------------------




	public static Paint p_gfx_paint = new Paint();

    public static Bitmap[] p_allImages = new Bitmap[309];
	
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
	
	
	public static Canvas p_activeGraphics;

	public static int p_acceleration_x;
	public static int p_acceleration_y;
	public static int p_acceleration_z;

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

	public static byte[] p_indexTable1;
	public static short[] p_indexTable2;
	public static int[] p_indexTable3;
	public static byte[] p_options;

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
		int elementType = p_indexTable1[490 + index];
		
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
	
	public static Thread p_thread;
	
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

	public static MrGame p_mrgame;
	public static boolean p_paused;
	public static boolean activityInited = false;
	public static int thread_start_status = 0;
	public static int android_appStatus = 0;

	public static int device_width;
	public static int device_height;
	public static int dynamic_X_RES;
	public static int dynamic_Y_RES;
	
	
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
	
	public static boolean mDo_textinput;
	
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
					if (api_version >= 3)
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
	        
			Resources res = getResources();
			Configuration conf = res.getConfiguration();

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

					if (api_version >= 3)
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

			// This listener is not stored in mSensorListener.
			if (!mSensorManager.registerListener(new MrgSensorListener_old(), SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME))
			{
				// failed to enable sensor listener
			}
			

			mViewAnimator.setDisplayedChild(0);
			
			
			setContentView(mViewAnimator);

	        
	        // get current resolution
	        
			Resources res = getResources();
			Configuration conf = res.getConfiguration();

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

}
