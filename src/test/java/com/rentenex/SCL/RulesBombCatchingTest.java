package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** bombCatchingLogic: a caught bomb leaves the falling ones. */
@RunWith(RobolectricTestRunner.class)
public class RulesBombCatchingTest
{
	@Test
	public void caughtBombIsTheOneTakenOut()
	{
		Robolectric.buildActivity(MrGame.class).create();
		MrGame.p_loadIndexTables();
		MrGame.p_loadOptions();
		MrGame.p_options[0] = 0;
		MrGame.sound_priotable = MrGame.p_getFile_int(0, 3784, 176, null);
		MrGame.cacheParticles();
		MrGame.particlesAlive = 0;
		MrGame.questProgression = new byte[100];
		MrGame.minigameData = MrGame.p_getFile_int(0, 3648, 136, null);
		MrGame.gamemode = -4;
		MrGame.minigameState = 1;
		MrGame.showTextbox = false;
		MrGame.myTimedelta = 0;
		MrGame.timer = 0;
		MrGame.bombsLeft = 5;
		// bomb 0 high up, bomb 1 at the bottom in the basket
		MrGame.bombs = 2;
		MrGame.bombX = new int[] {10000, 50000, 0, 0, 0, 0, 0, 0, 0, 0};
		MrGame.bombY = new int[] {0, 65536, 0, 0, 0, 0, 0, 0, 0, 0};
		MrGame.bombType = new byte[10];
		MrGame.bombCatchingCursor = 50000;

		MrGame.bombCatchingLogic();
		assertEquals(4, MrGame.bombsLeft);
		assertEquals(1, MrGame.bombs);
		assertEquals(10000, MrGame.bombX[0]);
		assertEquals(0, MrGame.bombY[0]);
	}
}
