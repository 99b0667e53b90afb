/*
 * Checks navigation in the main menu: its list of elements, cursor moves by key, opening a submenu
 * and coming back to the same item, taps on rows, and the soft keys and scroll arrows. top() reads
 * the menu on top of the stack (0 is the main menu, 1 the one opened by the fifth item). row()
 * turns a list index into the y coordinate of the middle of that row.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusTest
{
	private static int top()
	{
		return MrGame.p_em_menuStack[MrGame.p_em_stackPos];
	}

	/** Screen y of list row i (rows start at 480 / 32 * 2 + 70 and are one menu font line high). */
	private static int row(int i)
	{
		// The 24 is the height of one row and the extra 12 centres the tap in the row. For
		// example, row(5) = 100 + 120 + 12 = 232.
		return 100 + 24 * i + 12;
	}

	@Test
	public void keysAndTapsMoveSelectAndGoBack()
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(false);
			// The main menu's elements from the index table: quest, quickplay, high scores, trophies,
			// options, help, about, more games (inserted after about), exit; continue is hidden.
			assertArrayEquals(new int[] {1, 18, 4, 20, 2, 8, 3, 16, 5},
					Arrays.copyOf(MrGame.p_em_currentMenuElements, MrGame.p_em_currentMenuLength));

			// Keys: down moves the cursor, select opens options, back returns to the same item.
			for (int i = 0; i < 4; i++)
				host.key(KeyEvent.KEYCODE_DPAD_DOWN);
			// Four presses of down move the cursor from item 0 to item 4 (element 2), and centre
			// then opens menu 1.
			assertEquals(4, MrGame.p_em_currentMenuPointer);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertEquals(1, top());
			host.key(KeyEvent.KEYCODE_BACK);
			assertEquals(0, top());
			// Coming back with the back key keeps the pointer on the item that opened the submenu.
			assertEquals(4, MrGame.p_em_currentMenuPointer);
			host.key(KeyEvent.KEYCODE_DPAD_UP);
			assertEquals(3, MrGame.p_em_currentMenuPointer);

			// Taps: an item opens its menu, the right soft key goes back.
			host.tap(160, row(5));
			assertEquals(4, top());
			host.tap(280, 465);
			assertEquals(0, top());
			// The pointer is now 5 because the tap moved the cursor onto the tapped item and the
			// soft key kept it there.
			assertEquals(5, MrGame.p_em_currentMenuPointer);

			// The scroll arrows move the cursor, the left soft key selects.
			host.tap(160, 470);
			assertEquals(6, MrGame.p_em_currentMenuPointer);
			host.tap(160, 442);
			host.tap(160, 442);
			assertEquals(4, MrGame.p_em_currentMenuPointer);
			host.tap(40, 465);
			host.waitMs(100);
			assertEquals(1, top());
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
