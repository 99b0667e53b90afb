/*
 * Starts the game through Host with toMainMenu(true), which the test name ties to the sound
 * question and intro, then checks that p_options[0] is 1 and that nothing was thrown; stop runs in
 * finally.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void soundQuestionAndIntroLeadToTheMainMenu()
	{
		Host host = new Host();
		try
		{
			host.toMainMenu(true);
			assertEquals(1, MrGame.p_options[0]);
			assertTrue(host.thrown == null);
		}
		finally
		{
			host.stop();
		}
	}
}
