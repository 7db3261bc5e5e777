package com.telrito.dfc.gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Texts of the client facade: the key itself or the text to format, with its parameters. */
public class dfcutilTest {

	@Test
	public void textsAreTheKeysWithTheirParameters() {
		assertEquals("Save", dfcutil.getString("Save"));
		assertEquals("Column_Index : 3", dfcutil.getStringWithParam("Column_Index", 3));
		assertEquals("Object not found by className and GUID : A, g1",
				dfcutil.getStringWithParam("Object not found by className and GUID", "A", "g1"));
		assertEquals("Row 2 of 5", dfcutil.getStringWithParam("Row {0} of {1}", 2, 5));
		assertEquals("3 differences found", String.format(dfcutil.getString("Found_Difference"), 3));
	}
}
