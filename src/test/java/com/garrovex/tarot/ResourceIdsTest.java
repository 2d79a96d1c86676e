/*
 * Checks every line of the symbol list aapt writes against the compiled R class, by reflection.
 * Each line is type, class, name and value. An array entry must read exactly as its first element
 * in braces.
 */
package com.garrovex.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/**
 * Every resource that aapt built has the id of the committed R (res/values/public.xml pins them).
 */
public class ResourceIdsTest {
	@Test
	public void builtIdsMatchCommittedR() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("target/aapt/R.txt"));
		// Rules out an empty or truncated symbol file passing.
		assertTrue(lines.size() > 250);
		for (String line : lines) {
			// A limit of 4 keeps a value containing spaces, such as "{ 0x… }", whole in p[3].
			String[] p = line.split(" ", 4);
			Object committed = Class.forName("com.garrovex.tarot.R$" + p[1]).getField(p[2]).get(null);
			if (committed instanceof int[]) {
				assertEquals(line, p[3], "{ " + String.format("0x%08x", ((int[]) committed)[0]) + " }");
			} else {
				assertEquals(line, Integer.decode(p[3]), committed);
			}
		}
	}
}
