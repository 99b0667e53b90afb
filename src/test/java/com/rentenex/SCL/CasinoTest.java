/*
 * Plays the three casino games in one run. Each game's coins are checked in questProgression[48]
 * before and after, and memory's result is checked again in the saved data. The quest state is set
 * directly in MrGame's static fields and saved so the game reads it back. Each game ends through
 * toCasinoAfterResult, which must bring back gamemode -3 before the next one is chosen.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Casino: each game is paid for in coins and played to its end. Bomb catching is steered by
 * tilting (one bomb caught, then one let fall: lost), the slot machine's reels are stopped by
 * taps when they match (won), and memory's sequence is repeated by tapping its arrows (won).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CasinoTest
{
	private Host host;

	/** Tilts towards (or away from) the lowest bomb for at most ms, while the game runs and until stop. */
	private void steer(boolean towards, long ms, java.util.function.BooleanSupplier stop)
	{
		long end = System.currentTimeMillis() + ms;
		while (MrGame.minigameState == 1 && !stop.getAsBoolean() && System.currentTimeMillis() < end)
		{
			// With no bomb falling, the target is 32768.
			int bomb = MrGame.bombs > 0 ? MrGame.bombX[0] : 32768;
			// Towards: a negative offset means the basket is left of the bomb. Away gives -1 or 1,
			// inside the 2000 dead band, so no tilt is sent and the basket stays put.
			int off = towards ? MrGame.bombCatchingCursor - bomb : (bomb < 32768 ? -1 : 1);
			// right edge down (x < 0) moves the basket right
			host.tilt(Math.abs(off) < 2000 ? 0f : off < 0 ? -4f : 4f, 0f, 9.8f);
			host.waitMs(40);
		}
		// Levels the phone so the basket stops once steering ends.
		host.tilt(0f, 0f, 9.8f);
	}

	private void toCasinoAfterResult()
	{
		// Closes the result boxes, waits for the casino screen, then closes the boxes it shows.
		host.closeTextboxes();
		assertTrue(host.ready(() -> MrGame.gamemode == -3, 10000));
		host.closeTextboxes();
	}

	@Test
	public void bombCatchingSlotMachineAndMemory() throws Exception
	{
		host = new Host();
		try
		{
			host.toMainMenu(false);
			// Set-up through the quest save the code reads: places 0..28 done (third world, all
			// three games open), 200 coins.
			for (int i = 0; i < 29; i++)
				MrGame.questProgression[i] = 1;
			// 20 is the 200 coins, one unit per ten: the 20-coin games take 2 units, memory 3.
			MrGame.questProgression[48] = 20;
			MrGame.saveGame();
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.gamemode == -1 && MrGame.p_gameDisplay, 10000));
			host.closeTextboxes();
			host.key(KeyEvent.KEYCODE_DPAD_LEFT);
			assertEquals(29, MrGame.questPlace);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.gamemode == -3, 10000));
			host.closeTextboxes();

			// bomb catching (20 coins)
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.gamemode == -4, 10000));
			assertEquals(18, MrGame.questProgression[48]);
			host.closeTextboxes();
			int basket = MrGame.bombCatchingCursor;
			host.tilt(-4f, 0f, 9.8f);
			// The reading arrives sign-flipped and scaled by 2560: -4 gives 10240.
			assertEquals(4 * 2560, MrGame.p_acceleration_x);
			host.waitMs(200);
			assertTrue(MrGame.bombCatchingCursor > basket);
			// Catches exactly one bomb: steering stops once bombsLeft falls below 8.
			steer(true, 10000, () -> MrGame.bombsLeft < 8);
			assertEquals(7, MrGame.bombsLeft);
			// Then lets the game run out: state 2 is the end, and levelCompleted false is the
			// loss.
			steer(false, 10000, () -> false);
			assertEquals(2, MrGame.minigameState);
			assertFalse(MrGame.levelCompleted);
			toCasinoAfterResult();
			assertEquals(18, MrGame.questProgression[48]);
			assertEquals(0, MrGame.questProgression[60]);

			// slot machine (20 coins): a tap stops the next reel
			host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.gamemode == -5, 10000));
			assertEquals(16, MrGame.questProgression[48]);
			host.closeTextboxes();
			for (int reel = 0; reel < 3; reel++)
			{
				final int r = reel;
				// the reel matches and has just stepped: it stays so for a tap taken a frame or two later
				assertTrue(host.waitFor(() -> MrGame.element[r] == MrGame.element[0] && MrGame.timer < 150, 10000));
				host.tap(160, 240);
			}
			assertEquals(2, MrGame.minigameState);
			assertTrue(MrGame.levelCompleted);
			toCasinoAfterResult();
			assertEquals(20, MrGame.questProgression[48]);
			// The win pays 4 units (16 to 20) and sets [61]; the lost bomb game left [60] at 0.
			assertEquals(1, MrGame.questProgression[61]);

			// memory (30 coins): watch the sequence, then repeat it
			host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(host.ready(() -> MrGame.gamemode == -6, 10000));
			assertEquals(17, MrGame.questProgression[48]);
			host.closeTextboxes();
			assertTrue(host.ready(() -> MrGame.memoryGameWaitingForInput, 10000));
			host.closeTextboxes();
			host.shot("memory");
			// the arrows where they are drawn around the board's centre (160, 229): up, right, down, left
			int[][] arrows = {{160, 189}, {200, 229}, {160, 269}, {120, 229}};
			// element holds the shown sequence as direction indexes 0..3, the order of the arrows
			// rows, so tapping each in turn repeats it.
			for (byte shown : MrGame.element)
				host.tap(arrows[shown][0], arrows[shown][1]);
			assertEquals(2, MrGame.minigameState);
			assertTrue(MrGame.levelCompleted);
			toCasinoAfterResult();
			assertEquals(22, MrGame.questProgression[48]);
			// Read back from storage, so the coins and memory's flag at [62] were saved, not only
			// held in memory.
			byte[] saved = MrGame.mrg_loadData("colsave");
			assertEquals(22, saved[48]);
			assertEquals(1, saved[62]);
			// thrown stays null unless the game thread raised an exception.
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
