/*
 * Checks MrGame's calendar conversion and key matching against the real tables. The @Before step
 * creates the activity and then loads the index tables, which mrg_isKey reads its key ranges from,
 * so every test depends on that order. Calendar tests set a Unix time and then read the static
 * year, month and day fields or format them. Key tests pass packed range codes or plain key
 * numbers.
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

/** p_cal_setTime / cal_format, and mrg_isKey's key ranges from the index table. */
@RunWith(RobolectricTestRunner.class)
public class RulesCalendarKeysTest
{
	@Before
	public void tables()
	{
		Robolectric.buildActivity(MrGame.class).create();
		MrGame.p_loadIndexTables();
	}

	@Test
	public void leapDayAndTheDayAfterIt()
	{
		// 951782400 is exactly 11016 days of 86400 seconds, so it falls on midnight; the next call
		// adds one day (86400) to cross from the leap day into March.
		MrGame.p_cal_setTime(951782400); // 2000-02-29 00:00 UTC: a January/February date
		assertEquals(2000, MrGame.p_cal_year);
		assertEquals(2, MrGame.p_cal_month);
		assertEquals(29, MrGame.p_cal_day);
		MrGame.p_cal_setTime(951868800); // 2000-03-01
		assertEquals(2000, MrGame.p_cal_year);
		assertEquals(3, MrGame.p_cal_month);
		assertEquals(1, MrGame.p_cal_day);
	}

	@Test
	public void formatFillsDateAndTimeOfDay()
	{
		// One second before a day boundary, so hour, minute and second all take their largest
		// values; the expected string shows %1..%6 filled as a four-digit year and zero-padded
		// two-digit fields.
		MrGame.p_cal_setTime(1356998399); // 2012-12-31 23:59:59 UTC
		assertEquals("2012-12-31 23:59:59", MrGame.cal_format("%1-%2-%3 %4:%5:%6"));
	}

	@Test
	public void splitKeyMatchesOnlyItsOwnRange()
	{
		// Both codes carry 3 above bit 16 and a low part, 8 or 11, that the comments below tie to
		// T2 entries.
		int fire = 3 << 16 | 8, rightSoftKey = 3 << 16 | 11;
		assertTrue(MrGame.mrg_isKey(23 + 50, fire)); // centre: T2[8]
		assertTrue(MrGame.mrg_isKey(62 + 50, fire)); // space: T2[10], the range's last
		assertFalse(MrGame.mrg_isKey(356, fire)); // T2[11] is the next range's
		assertTrue(MrGame.mrg_isKey(356, rightSoftKey));
	}

	@Test
	public void plainKeyMatchesItselfOnly()
	{
		assertTrue(MrGame.mrg_isKey(73, 73));
		assertFalse(MrGame.mrg_isKey(73, 74));
	}

	@Test
	public void heldKeyIsFoundThroughItsRange()
	{
		MrGame.mrg_resetKeys();
		// The reset runs first so that only this one flag decides the two single-argument results
		// below.
		MrGame.p_keys[4 + 50] = true; // back held
		assertTrue(MrGame.mrg_isKey(3 << 16 | 22)); // back range
		assertFalse(MrGame.mrg_isKey(3 << 16 | 8)); // fire range
	}
}
