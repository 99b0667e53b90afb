/*
 * Checks that the volume keys step the music stream by one each, 5 up to 6 and then down to 4, and
 * that selecting the main menu's last entry, element 5, stops the game thread and kills the
 * process.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitTest
{
	@Test
	public void volumeKeysChangeTheMusicVolumeAndExitLeaves()
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(false);
			AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
			// Flag 0 sets the volume without showing any UI.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
			host.key(KeyEvent.KEYCODE_VOLUME_UP);
			assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
			host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
			assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

			// Up from the first item wraps to exit, the last one.
			host.key(KeyEvent.KEYCODE_DPAD_UP);
			assertEquals(5, MrGame.p_em_currentMenuElements[MrGame.p_em_currentMenuPointer]);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			// The wait's result is ignored; assertNull checks it.
			host.waitFor(() -> MrGame.p_thread == null, 10000);
			assertNull(MrGame.p_thread);
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		}
		finally
		{
			host.stop();
		}
	}
}
