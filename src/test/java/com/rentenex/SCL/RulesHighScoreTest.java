/*
 * Exercises hs_addScore on a ten-row table built directly in the static arrays, then checks the
 * result through hs_save, hs_unload, hs_load and hs_getHighscore_text. The int array holds
 * ten-entry blocks: scores from 0, ranks from 10, extras from 20 and sessions from 40. The string
 * array holds names from 0 and a second column from 10. hs_addScore returns the row it wrote or
 * -1, and rows below it move as whole records.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** hs_addScore: insertion, shifting, ties, sessions and ranks; the text of a table. */
@RunWith(RobolectricTestRunner.class)
public class RulesHighScoreTest
{
	@Before
	public void tableOfTen()
	{
		Robolectric.buildActivity(MrGame.class).create();
		// Set to the same table number that the tests pass to hs_addScore and hs_load.
		MrGame.hs_currentTable = 2;
		MrGame.hs_data_int = new int[50];
		MrGame.hs_data_string = new String[20];
		for (int i = 0; i < 10; i++)
		{
			MrGame.hs_data_int[i] = 100 - 10 * i; // 100, 90, ... 10
			MrGame.hs_data_int[i + 10] = i + 1;
			MrGame.hs_data_int[i + 20] = i; // extra
			MrGame.hs_data_int[i + 40] = 10 + i; // session
			MrGame.hs_data_string[i] = "n" + i;
			MrGame.hs_data_string[i + 10] = "";
		}
	}

	private static int[] scores()
	{
		return Arrays.copyOfRange(MrGame.hs_data_int, 0, 10);
	}

	@Test
	public void newScoreShiftsLowerRowsDownDropsTheLastAndIsSaved()
	{
		// 75 lies between 80 (row 2) and 70 (row 3), so it takes row 3; old rows 3..8 move to 4..9
		// and old row 9, score 10, is dropped.
		assertEquals(3, MrGame.hs_addScore(2, "me", 75, 42, 0, null));
		assertArrayEquals(new int[] {100, 90, 80, 75, 70, 60, 50, 40, 30, 20}, scores());
		assertEquals("me", MrGame.hs_data_string[3]);
		assertEquals(42, MrGame.hs_data_int[23]);
		assertEquals("n3", MrGame.hs_data_string[4]); // the whole row moved with its score
		assertEquals(3, MrGame.hs_data_int[24]);
		assertEquals("n8", MrGame.hs_data_string[9]);
		// Clearing the array before hs_load shows that the new row was stored by hs_addScore
		// itself, not only kept in memory.
		MrGame.hs_data_int = null;
		MrGame.hs_load(2);
		assertEquals(75, MrGame.hs_data_int[3]);
		assertEquals("me", MrGame.hs_data_string[3]);
	}

	@Test
	public void textOfTheTableLastUnloadedLoadsItAgain()
	{
		// After save and unload, hs_getHighscore_text must bring table 2 back to find the last
		// row's name.
		MrGame.hs_save();
		MrGame.hs_unload();
		assertTrue(MrGame.hs_getHighscore_text(2).contains("n9"));
	}

	@Test
	public void equalScoreGoesBelowAndSharesTheRankOnlyWithASession()
	{
		assertEquals(3, MrGame.hs_addScore(2, "a", 80, 0, 0, null));
		assertEquals(4, MrGame.hs_data_int[13]); // session 0: its own rank
		// "b" with session 99 ties the new row 3, lands at row 4 and shares rank 4; the next row,
		// 70, is ranked 6 because two rows hold rank 4.
		assertEquals(4, MrGame.hs_addScore(2, "b", 80, 0, 99, null));
		assertEquals(4, MrGame.hs_data_int[14]); // same score as the row above: same rank
		assertEquals(6, MrGame.hs_data_int[15]);
	}

	@Test
	public void scoreNotAboveTheLastRowIsNotStored()
	{
		int[] before = scores();
		// 10 only equals the last row's score, so it is rejected with -1 and nothing moves.
		assertEquals(-1, MrGame.hs_addScore(2, "me", 10, 0, 0, null));
		assertArrayEquals(before, scores());
	}

	@Test
	public void sessionWithABetterRowKeepsIt()
	{
		// Session 11 is row 1's, whose 90 beats 85, so the table stays as it was.
		assertEquals(-1, MrGame.hs_addScore(2, "me", 85, 0, 11, null)); // session 11 holds 90
		assertArrayEquals(new int[] {100, 90, 80, 70, 60, 50, 40, 30, 20, 10}, scores());
	}

	@Test
	public void sessionWithALowerRowMovesUpAndKeepsOneRow()
	{
		// Session 16 is row 6 with 40: 85 goes in at row 2, rows 2..5 shift into 3..6, the old row
		// 6 is removed instead of the last row, and rows 7..9 stay put.
		assertEquals(2, MrGame.hs_addScore(2, "me", 85, 0, 16, null)); // session 16 held 40
		assertArrayEquals(new int[] {100, 90, 85, 80, 70, 60, 50, 30, 20, 10}, scores());
		assertEquals("n2", MrGame.hs_data_string[3]);
		assertEquals("n7", MrGame.hs_data_string[7]); // rows below the old one stay
		int sixteen = 0;
		for (int i = 0; i < 10; i++)
			if (MrGame.hs_data_int[40 + i] == 16)
				sixteen++;
		assertEquals(1, sixteen);
	}
}
