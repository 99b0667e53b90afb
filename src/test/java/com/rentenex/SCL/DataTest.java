package com.rentenex.SCL;

import static org.junit.Assert.assertEquals;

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
		String written = Files.readAllLines(Paths.get("src/data/texts.txt")).stream()
				.filter(line -> line.startsWith("23 ")).findFirst().get().substring(3);
		assertEquals(written, MrGame.p_allTexts[23]);
	}
}
