/*
 * Drives MrGame inside Robolectric as a phone would: it builds the activity, hands the game a
 * SurfaceHolder whose canvas draws into a bitmap, and feeds keys, touches and accelerometer
 * readings to the activity's own handlers. Each input waits in real time while idling the main
 * looper, then settle waits until the game thread has taken the input and posted another frame,
 * which unlockCanvasAndPost counts. State is read straight from MrGame's static fields, so one
 * Host runs at a time, and stop must run, usually in finally, to end the game thread.
 */
package com.rentenex.SCL;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The host's part, a stand-in for the phone: its screen (a holder whose canvas draws on a bitmap
 * of the display's size, and the surfaceCreated call Android makes), touch screen, keys and
 * accelerometer, and the activity's lifecycle. The game's own code runs as it is. Robolectric
 * must be running (a RobolectricTestRunner test with native graphics).
 */
public class Host
{
	public final ActivityController<MrGame> controller;
	public final MrGame activity;
	private final Bitmap screen;
	private final Canvas canvas;
	private final Bitmap frame;
	private final Canvas frameCanvas;
	private final ShadowSensorManager sensors;
	/**
	 * Set by the game thread's uncaught-exception handler; tests assert it stays null.
	 */
	public Throwable thrown;
	/**
	 * Written on the game thread and read on the test thread, hence volatile.
	 */
	private volatile int frames;

	/** Starts the game as a phone does: create, start, resume, which starts the game thread. */
	public Host()
	{
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(manager);
		// The accelerometer is registered before the activity is built, so the game finds one.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(MrGame.class).create();
		activity = controller.get();
		// Made after create, at the resolution MrGame holds then.
		screen = Bitmap.createBitmap(MrGame.dynamic_X_RES, MrGame.dynamic_Y_RES, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(screen);
		// A separate mutable copy: screen is redrawn each frame, frame keeps the last one posted.
		frame = screen.copy(Bitmap.Config.ARGB_8888, true);
		frameCanvas = new Canvas(frame);
		MrGame.mSurfaceHolder = new ScreenHolder();
		((SurfaceHolder.Callback) (SurfaceView) MrGame.mMrgView).surfaceCreated(MrGame.mSurfaceHolder);
		// Only a thread that exists by now gets the handler; an exception on any other thread
		// leaves thrown null.
		if (MrGame.p_thread != null)
			MrGame.p_thread.setUncaughtExceptionHandler((t, e) -> {
				thrown = e;
				e.printStackTrace();
			});
		controller.start().resume();
	}

	/** Lets the game run for ms milliseconds, running what it posts to the UI thread. */
	public void waitMs(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			// Runs what was posted to the UI thread, then sleeps 5 ms so the game thread can run;
			// the loop runs at least once, even for 0 ms, and an interrupt ends it early.
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Waits up to ms milliseconds for the condition; true if it came. */
	public boolean waitFor(java.util.function.BooleanSupplier condition, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		// Checks the condition first, so a condition already met returns at once; otherwise it
		// polls every 20 ms and returns false after the deadline.
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			waitMs(20);
		}
		return true;
	}

	/** Answers the start-up sound question (yes or no) and leaves the intro: the main menu shows. */
	public void toMainMenu(boolean sound)
	{
		if (!ready(() -> MrGame.p_em_confirming, 20000))
			throw new AssertionError("no start-up question");
		// Back answers no to sound.
		key(sound ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.KEYCODE_BACK);
		if (!ready(() -> MrGame.p_gameIntroInited, 10000))
			throw new AssertionError("no intro");
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		if (!ready(Host::inMainMenu, 10000))
			throw new AssertionError("no main menu");
	}

	/**
	 * Waits up to ms milliseconds for the condition, with the game done switching between menu
	 * and game (which drops the input given meanwhile), and then for a frame drawn after it: the
	 * screen a person reads before the next input. True if it came.
	 */
	public boolean ready(java.util.function.BooleanSupplier condition, long ms)
	{
		// Waiting through p_initializingState keeps input from being sent while it would be
		// dropped.
		if (!waitFor(() -> condition.getAsBoolean() && !MrGame.p_initializingState, ms))
			return false;
		settle();
		return true;
	}

	/** Closes the text boxes that show one after another (at most five), each within a second of the last. */
	public void closeTextboxes()
	{
		// Stops at five boxes, or at the first second without one; the 300 ms gap lets the next
		// box appear.
		for (int i = 0; i < 5 && waitFor(() -> MrGame.showTextbox, 1000); i++)
		{
			key(KeyEvent.KEYCODE_DPAD_CENTER);
			waitMs(300);
		}
	}

	/** Moves down the menu until the element is the selected one, as a person reads it, and selects it. */
	public void select(int element)
	{
		// At most twice the menu's length of presses, so it ends even when the element is absent
		// and then selects whatever is highlighted.
		for (int i = 0; i < 2 * MrGame.p_em_currentMenuLength
				&& MrGame.p_em_currentMenuElements[MrGame.p_em_currentMenuPointer] != element; i++)
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** Closes the level's help texts as they show, until the level is being played. */
	public boolean toPlay()
	{
		// Presses centre for each box seen on a poll, for up to 60 s, until play runs (gameState
		// 1).
		return waitFor(() -> {
			if (MrGame.showTextbox)
				key(KeyEvent.KEYCODE_DPAD_CENTER);
			return MrGame.p_gameDisplay && MrGame.gameState == 1;
		}, 60000);
	}

	public static boolean inMainMenu()
	{
		// True only at the bottom of the menu stack, on menu 0, outside the intro and the game
		// display.
		return !MrGame.p_em_introMode && !MrGame.p_gameDisplay && MrGame.p_em_stackPos == 0 && MrGame.p_em_menuStack[0] == 0;
	}

	public void key(int keyCode)
	{
		// The key is held 100 ms so the game thread sees it down before it goes up.
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		waitMs(100);
		activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		waitMs(150);
		settle();
	}

	/**
	 * Waits (up to 5 s each) until the game thread has taken the input given so far and drawn a
	 * frame after it, so that a slow machine does not leave input unread when the next step runs.
	 */
	public void settle()
	{
		// With no thread or a paused game, no frame would come, so there is nothing to wait for.
		if (MrGame.p_thread == null || MrGame.p_paused)
			return;
		// Each wait gives up after 5 s and the step goes on.
		waitFor(() -> MrGame.p_keyCounter == 0 || MrGame.p_thread == null, 5000);
		int seen = frames;
		waitFor(() -> frames > seen || MrGame.p_thread == null, 5000);
	}

	private void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.onTouch((SurfaceView) MrGame.mMrgView, event);
		// Recycled once the handler returns, so the handler must not keep the event.
		event.recycle();
	}

	public void tap(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(100);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(150);
		settle();
	}

	public void drag(int x1, int y1, int x2, int y2)
	{
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int step = 1; step <= 10; step++)
		{
			waitMs(30);
			// Ten evenly spaced moves, 30 ms apart: from (0, 0) to (100, 50), step 3 is at (30,
			// 15).
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(150);
		settle();
	}

	/** Sends an accelerometer reading in m/s^2 to the listeners the game registered. */
	public void tilt(float x, float y, float z)
	{
		// Gets the sensor added in the constructor; 9.8 on z alone reads as lying flat.
		Sensor sensor = ((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build());
		waitMs(50);
	}

	/** Answers the name input once it shows, and presses its button. */
	public boolean type(String name, long ms)
	{
		// Waits for the text input to show (the animator's child 1), then fills it and presses its
		// button as a person would.
		if (!waitFor(() -> MrGame.mDo_textinput && MrGame.mViewAnimator.getDisplayedChild() == 1, ms))
			return false;
		MrGame.mEditText.setText(name);
		MrGame.mTextInputButton.performClick();
		waitMs(200);
		return true;
	}

	/** Leaves the app as a phone does: pause, stop, and the surface goes. */
	public void pause()
	{
		controller.pause().stop();
		((SurfaceHolder.Callback) (SurfaceView) MrGame.mMrgView).surfaceDestroyed(MrGame.mSurfaceHolder);
		waitMs(100);
	}

	/** Comes back to the app: restart, resume, and the surface is made again. */
	public void resume()
	{
		controller.restart().resume();
		((SurfaceHolder.Callback) (SurfaceView) MrGame.mMrgView).surfaceCreated(MrGame.mSurfaceHolder);
		waitMs(100);
	}

	/** The last frame the game finished. */
	public synchronized Bitmap frame()
	{
		// Shares Host's lock with unlockCanvasAndPost, so the copy never catches a frame half
		// drawn over.
		return frame.copy(Bitmap.Config.ARGB_8888, false);
	}

	public void shot(String name) throws Exception
	{
		// Written under target/play as name.png, creating the folder.
		File file = new File("target/play/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Ends the game thread the way the game does: clearing p_thread stops its loop. */
	public void stop()
	{
		Thread thread = MrGame.p_thread;
		// Clears p_thread first, then waits up to 5 s for the old thread to end, idling the looper
		// so work it posted can still run.
		MrGame.p_thread = null;
		MrGame.p_paused = false;
		if (thread != null)
		{
			long end = System.currentTimeMillis() + 5000;
			while (thread.isAlive() && System.currentTimeMillis() < end)
				waitMs(20);
		}
	}

	/**
	 * The holder given to the game. lockCanvas hands out one canvas over screen, and
	 * unlockCanvasAndPost copies screen into frame and counts the frame. The other methods do
	 * nothing, and getSurface returns null.
	 */
	private class ScreenHolder implements SurfaceHolder
	{
		public void addCallback(Callback callback) {}
		public void removeCallback(Callback callback) {}
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Canvas lockCanvas()
		{
			// one canvas for every frame, its state reset as a Surface's is
			canvas.setBitmap(screen);
			return canvas;
		}
		/**
		 * The dirty rectangle is ignored; the game gets the whole screen.
		 */
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public void unlockCanvasAndPost(Canvas canvas)
		{
			synchronized (Host.this)
			{
				// drawn over, not copied: a bitmap a frame would pile up native memory
				frameCanvas.drawBitmap(screen, 0, 0, null);
				frames++;
			}
		}
		/**
		 * The size of the screen bitmap.
		 */
		public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
		public Surface getSurface() { return null; }
	}
}
