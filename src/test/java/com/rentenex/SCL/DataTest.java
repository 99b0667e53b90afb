/*
 * Checks the data files as the game loads them: the table sizes and the text-group end marker, a
 * text decoded back to what texts.txt holds, a part of b0 read into an array against the game's
 * other reader, and saved data on a recent target SDK.
 */
package com.rentenex.SCL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest
{
	@Test
	public void indexTablesLoadAndTheStartUpQuestionReadsBackAsWritten() throws Exception
	{
		Robolectric.buildActivity(MrGame.class).create();
		MrGame.p_loadIndexTables();
		assertEquals(1012, MrGame.p_indexTable2.length);
		assertEquals(86, MrGame.p_indexTable3.length);
		// the text groups end with the last of the 214 texts
		assertEquals(214, MrGame.p_indexTable2[215]);
		MrGame.txt_loadGroup(0);
		// The line is taken raw after its "23 " prefix, so this holds while text 23 has no
		// backslash escape.
		String written = Files.readAllLines(Paths.get("src/data/texts.txt")).stream()
				.filter(line -> line.startsWith("23 ")).findFirst().get().substring(3);
		assertEquals(written, MrGame.p_allTexts[23]);
	}

	@Test
	public void partOfAFileReadFromAnOffsetFillsTheArrayFromItsStart() throws Exception
	{
		Robolectric.buildActivity(MrGame.class).create();
		byte[] map = new byte[20];
		// Twenty bytes from offset 2604 go into map from index 0, and must equal the same span
		// read through p_getFile_byte.
		MrGame.data_readFile("b0", 2604, 20, map); // the quest map's first place
		assertArrayEquals(MrGame.p_getFile_byte(0, 2604, 20, null), map);
	}

	@Test
	public void savedDataReadsBackOnACurrentPlatform()
	{
		MrGame activity = Robolectric.buildActivity(MrGame.class).create().get();
		activity.getApplicationInfo().targetSdkVersion = 35;
		assertTrue(MrGame.mrg_saveData("ropt", new byte[] {1, 2, 3}));
		assertArrayEquals(new byte[] {1, 2, 3}, MrGame.mrg_loadData("ropt"));
	}
}
