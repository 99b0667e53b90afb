/*
 * Checks the menu editing calls against the menu records stored in p_indexTable2, after @Before
 * loads the index tables. A menu's record is found through an offset table. Each test reads back
 * the slot list to see how elements were inserted, moved or removed, and the slot count never
 * changes.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** em_insertElementToPosition / em_addElement and em_removeElement on the real menu records. */
@RunWith(RobolectricTestRunner.class)
public class RulesMenuTest
{
	@Before
	public void tables()
	{
		Robolectric.buildActivity(MrGame.class).create();
		MrGame.p_loadIndexTables();
	}

	private static int[] slots(int menu)
	{
		// p_indexTable2[705 + menu] gives the record's offset relative to 633; the record's third
		// entry is the slot count and the slots follow it.
		int record = MrGame.p_indexTable2[705 + menu] + 633;
		int[] slots = new int[MrGame.p_indexTable2[record + 2]];
		for (int i = 0; i < slots.length; i++)
			slots[i] = MrGame.p_indexTable2[record + 3 + i];
		return slots;
	}

	@Test
	public void moreGamesGoesAfterAboutAndExitMovesIntoTheSpareSlot()
	{
		// Element 16 goes into the slot after element 3, and the element that followed moves into
		// the slot that was spare.
		MrGame.em_addElement(0, 16, 3);
		assertArrayEquals(new int[] {1, 19, 18, 4, 20, 2, 8, 3, 16, 5}, slots(0));
	}

	@Test
	public void insertKeepsTheCountAndOverwritesTheLastSlot()
	{
		// Inserting 13 at position 0 shifts every element right by one; with the count fixed, the
		// old last element, 26, falls off.
		MrGame.em_insertElementToPosition(7, 13, 0);
		assertArrayEquals(new int[] {13, 21, 22, 23, 24, 25}, slots(7)); // 26 is gone
	}

	@Test
	public void removeClosesTheGapAndFreesTheLastSlot()
	{
		// Removing 6 moves the later elements left and writes -1 into the freed last slot;
		// removing the last element only writes -1.
		MrGame.em_removeElement(1, 6);
		assertArrayEquals(new int[] {0, 7, 27, -1}, slots(1));
		MrGame.em_removeElement(1, 27); // the last element: nothing moves
		assertArrayEquals(new int[] {0, 7, -1, -1}, slots(1));
	}

	@Test
	public void removedElementCanBeInsertedBackInPlace()
	{
		// After removal and reinsertion at 1, the list is back to its order and
		// em_getElementPosition reports 1.
		MrGame.em_removeElement(2, 17);
		MrGame.em_insertElementToPosition(2, 17, 1);
		assertArrayEquals(new int[] {11, 17, 10, 8, 12}, slots(2));
		assertEquals(1, MrGame.em_getElementPosition(2, 17));
	}
}
