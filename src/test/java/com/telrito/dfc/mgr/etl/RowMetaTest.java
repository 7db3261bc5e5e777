/*
 * Checks that RowMeta survives Java serialization with its attribute list, and that moi2Xml
 * followed by xml2Moi keeps the table name and the parent model paths.
 */
package com.telrito.dfc.mgr.etl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RowMetaTest {

	@Test
	public void metaWithAttributesIsSerialized() throws Exception {
		RowMeta meta = new RowMeta("T1", Collections.singletonList(new RowAttribute("KEY", false, "String")));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Leaving the try block closes the stream, which flushes all bytes into the array before
		// it is read back.
		try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
			oo.writeObject(meta);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray()))) {
			RowMeta back = (RowMeta) in.readObject();
			assertEquals("T1", back.getTableName());
			assertEquals(1, back.getAttributes().size());
		}
	}

	@Test
	public void xmlKeepsParentModelPathes() throws Exception {
		RowMeta meta = new RowMeta("d", "p", null, "T1", Arrays.asList("a.b.C"));
		// Only the table name and the list of parent model paths are checked after the XML round
		// trip.
		RowMeta back = RowMeta.xml2Moi(RowMeta.moi2Xml(meta));
		assertEquals(Arrays.asList("a.b.C"), back.getParentModelPathes());
		assertEquals("T1", back.getTableName());
	}
}
