/*
 * Checks the text-box layout routines on real font metrics, with native graphics so that string
 * widths are measured. p_tb2_make breaks text into runs stored in p_tb_stuff, six entries each,
 * with a single negative entry for a colour code; starts index into p_tb_text. Box widths are the
 * measured width of the expected line plus two pixels, so the break depends only on where spaces
 * fall. p_tb_changePage moves p_tbCurrentLine and p_tb_make sets tb_numPages.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** p_tb2_make's layout (runs of six shorts: start, length, x, y, width, height), p_tb_changePage and p_tb_make's page count. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTextBoxTest
{
	private static final int FONT = 1024;
	private int h;

	@Before
	public void tables()
	{
		Robolectric.buildActivity(MrGame.class).create();
		MrGame.p_loadIndexTables();
		MrGame.p_paintFinished = false; // no loading box
		h = MrGame.gfx_getFontHeight(FONT);
	}

	private static int w(String s)
	{
		return MrGame.gfx_stringWidth(FONT, s);
	}

	private static String run(int n)
	{
		// Run n starts at entry 6n, which holds its start in p_tb_text; entry 6n + 1 holds its
		// length.
		return MrGame.p_tb_text.substring(MrGame.p_tb_stuff[6 * n], MrGame.p_tb_stuff[6 * n] + MrGame.p_tb_stuff[6 * n + 1]);
	}

	private static void make(String text, int width, int height)
	{
		MrGame.p_tb2_make(-1, FONT, text, width, height, false, false);
	}

	@Test
	public void wordsWrapAtTheLastSpaceThatFits()
	{
		// The break comes at the last space that fits, and the second run skips both spaces to
		// begin at ccc; two runs give 12 entries, while p_tb_realLineCount reports 3.
		make("aaa bbb  ccc", w("aaa bbb") + 2, 1000);
		assertEquals(12, MrGame.p_tb_stuffCount);
		assertEquals("aaa bbb", run(0));
		assertEquals("ccc", run(1));
		assertEquals(0, MrGame.p_tb_stuff[8]); // second line starts at x 0, one line lower
		assertEquals(h, MrGame.p_tb_stuff[9]);
		assertEquals(3, MrGame.p_tb_realLineCount);
	}

	@Test
	public void wordWiderThanTheBoxIsSplitByCharacters()
	{
		// With no space to break at, each line takes as many characters as fit: eight m's become
		// 3, 3 and 2.
		make("mmmmmmmm", w("mmm") + 2, 1000);
		assertEquals("mmm", run(0));
		assertEquals("mmm", run(1));
		assertEquals("mm", run(2));
	}

	@Test
	public void newLineAndAlignmentCodes()
	{
		int width = 400;
		make("ab\n\u0015cd\n\u0016ef", width, 1000);
		assertEquals(0, MrGame.p_tb_stuff[2]); // left
		assertEquals(width - w("cd"), MrGame.p_tb_stuff[8]); // right
		assertEquals(2 * h, MrGame.p_tb_stuff[15]);
		assertEquals((width - w("ef") + 1) / 2, MrGame.p_tb_stuff[14]); // centred
	}

	@Test
	public void colourCodeIsStoredAsANegativeEntry()
	{
		// Escape, digit and colon form one negative entry, so the run for "red" starts at entry 1
		// and the count is 1 + 6 = 7.
		make("\u001b3:red", 400, 1000);
		assertEquals(-(3 + 1 + 0x3FFF), MrGame.p_tb_stuff[0]);
		assertEquals(7, MrGame.p_tb_stuffCount);
		assertEquals("red", MrGame.p_tb_text.substring(MrGame.p_tb_stuff[1], MrGame.p_tb_stuff[1] + MrGame.p_tb_stuff[2]));
	}

	@Test
	public void pagesMoveByWholeBoxesAndStopAtTheEnd()
	{
		make("1\n2\n3\n4\n5\n6\n7", 400, 3 * h); // seven lines, three to a page
		MrGame.p_tbCurrentLine = 0;
		assertTrue(MrGame.p_tb_changePage(1));
		assertEquals(3, MrGame.p_tbCurrentLine);
		assertTrue(MrGame.p_tb_changePage(1));
		assertEquals(6, MrGame.p_tbCurrentLine);
		assertFalse(MrGame.p_tb_changePage(1)); // the rest fits
		assertTrue(MrGame.p_tb_changePage(3));
		assertEquals(3, MrGame.p_tbCurrentLine);
		assertTrue(MrGame.p_tb_changePage(3));
		assertEquals(0, MrGame.p_tbCurrentLine);
		assertFalse(MrGame.p_tb_changePage(3));
	}

	@Test
	public void linesThatFillTheBoxExactlyCountAsWholePages()
	{
		// Seven lines at three to a page give ceil(7 / 3) = 3 pages, the three starts reached
		// above.
		MrGame.p_tb_make(FONT, "1\n2\n3\n4\n5\n6\n7", 400, 3 * h, false); // three to a page, as turned above
		assertEquals(3, MrGame.tb_numPages);
	}
}
