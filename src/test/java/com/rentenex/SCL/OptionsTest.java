package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest
{
	@Test
	public void savedOptionsComeBackAtTheNextStart()
	{
		Robolectric.buildActivity(MrGame.class).create();
		MrGame.p_loadOptions();
		MrGame.p_options[26] = 1;
		MrGame.p_options[1] = 0;
		MrGame.mrg_saveOptions();
		MrGame.p_options = null;
		MrGame.p_loadOptions();
		assertEquals(1, MrGame.p_options[26]);
		assertEquals(0, MrGame.p_options[1]);
	}
}
