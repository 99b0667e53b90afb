package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextScreensTest
{
	@Test
	public void helpScrollsWithKeysAndDrag()
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(false);
			for (int i = 0; i < 5; i++)
				host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertEquals(4, MrGame.p_em_menuStack[MrGame.p_em_stackPos]);
			assertEquals(0, MrGame.p_em_textboxCurrentLine);
			// The wait lets a frame be drawn before it is captured for comparison.
			host.waitMs(100);
			Bitmap first = host.frame();

			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			int paged = MrGame.p_em_textboxCurrentLine;
			assertTrue(paged > 0);
			host.waitMs(100);
			assertFalse(first.sameAs(host.frame()));
			host.key(KeyEvent.KEYCODE_DPAD_UP);
			assertEquals(0, MrGame.p_em_textboxCurrentLine);

			// Dragging up by ten lines shows the text ten lines further; dragging down goes back.
			host.drag(160, 380, 160, 140);
			host.waitMs(100);
			assertEquals(10, MrGame.p_em_textboxCurrentLine);
			host.drag(160, 140, 160, 380);
			host.waitMs(100);
			assertEquals(0, MrGame.p_em_textboxCurrentLine);
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
