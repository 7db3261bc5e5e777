/*
 * Round-trips a map of global job parameters through SparkJobParam's byte form and checks that an
 * int, a boolean and a string each come back with its own type.
 */
package com.telrito.dfc.spark;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Job parameters as the Spark driver reads them back from the serialized blob.
 */
public class SparkJobParamTest {

	@Test
	public void numbersAndBooleansKeepTheirType() throws Exception {
		Map<String, Object> global = new TreeMap<String, Object>();
		global.put("$count$", 5);
		global.put("$full$", true);
		global.put("$name$", "day");
		Map read = SparkJobParam.loadFromByte(new SparkJobParam(global, null).save2Byte()).getGlobalParams();
		// The expected 5 is boxed to an Integer, so a Long or a String read back would not be
		// equal.
		assertEquals(5, read.get("$count$"));
		assertEquals(Boolean.TRUE, read.get("$full$"));
		assertEquals("day", read.get("$name$"));
	}
}
