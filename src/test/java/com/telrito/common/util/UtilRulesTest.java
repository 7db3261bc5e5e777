/*
 * Pins the rules of many helper classes by example. It covers message texts with placeholders,
 * collected exceptions, and string, path and number helpers. It also covers XML, JSON and zip
 * round trips, time formatting, and folder deletion when a link is inside. The remaining tests
 * check write-through views of LVConcurrentHashMap, dependency paths in RelationMap, and sorting
 * in SortableModel. Each test works on its own objects or temporary files.
 */
package com.telrito.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.junit.Test;

import com.telrito.common.Exception.ExtException;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.cjson.CJson;
import com.telrito.common.util.concurrent.LVConcurrentHashMap;
import com.telrito.common.util.concurrent.LVConcurrentLinkedHashMap;

public class UtilRulesTest {

	@Test
	public void textsAndPlaceHolders() {
		// A key with no text behind it comes back unchanged.
		assertEquals("Some key", SrvRes.getString("Some key"));
		assertEquals("Copy a to b", SrvRes.getStringWithParam("Copy {0} to {1}", "a", "b"));
		// @ works as a positional placeholder, like {0}.
		assertEquals("Node(x) failed", SrvRes.getStringWithParam("Node(@) failed", "x"));
		// The text has no placeholder, so the parameters are appended after " : ", separated by
		// spaces.
		assertEquals("KEY : 1 2", SrvRes.getStringWithParam("KEY", 1, 2));
		assertEquals("Config(c). Reason : r", new ExtException("Config(@). Reason : @", new Object[] { "c", "r" }).getMessage());
		MultipleException me = new MultipleException("batch");
		assertFalse(me.hasChildException());
		MultipleException inner = new MultipleException();
		inner.addException("one");
		// The nested MultipleException counts as one entry, so there are two entries in all. The
		// expected brief text has one line per entry, with "one" coming from the nested exception.
		me.addException(inner);
		me.addException(new RuntimeException("two"));
		assertEquals(2, me.getExceptionList().size());
		assertEquals("one\ntwo", me.getChildBriefMessage());
	}

	@Test
	public void emptyEqualAndSplitRules() {
		// Blank text counts as empty, and null equals the empty string.
		assertTrue(ToolUtilities.isStringEmpty(" "));
		assertTrue(ToolUtilities.isStringEqual(null, ""));
		assertTrue(ToolUtilities.isObjectEmpty(new int[0]));
		assertFalse(ToolUtilities.isObjectEmpty(new HashMap<String, String>() {
			{
				put("a", "b");
			}
		}));
		assertEquals(Arrays.asList("a", "b"), ToolUtilities.getSplitedString(" a, ,b ", ",", true));
		// With trimming, blank pieces are dropped; without it, every piece is kept as it is,
		// blanks included.
		assertEquals(Arrays.asList(" a", " ", "b "), ToolUtilities.getSplitedString(" a, ,b ", ",", false));
		// The * is replaced as plain text, not read as a pattern.
		assertEquals("x.y", ToolUtilities.replaceAll("x*y", "*", "."));
		// Only the dot in the file name counts; the dot in the folder b.c is ignored.
		assertEquals("zip", ToolUtilities.getExtOfFile("/a/b.c/d.zip"));
		assertEquals("d", ToolUtilities.getFileNameWithoutExt("/a/b.c/d.zip"));
		assertEquals("/a/b.c", ToolUtilities.getDirectory("/a/b.c/d.zip"));
		// The fraction is dropped, and text that is not a number yields the default.
		assertEquals(12, ToolUtilities.getInteger("12.7", 0));
		assertEquals(3, ToolUtilities.getInteger("x", 3));
		// The pattern built from A* with these flags matches lower-case abc, so the * covers the
		// rest and the case of A need not match.
		assertTrue("abc".matches(ToolUtilities.convertString2Regular("A*", true, false)));
		// Converting to hex code and back returns the same text.
		assertEquals("\u4e2d1", ToolUtilities.hexCode2String(ToolUtilities.string2HexCode("\u4e2d1")));
		// The whole cause chain is searched, not just the outer exception.
		assertTrue(ToolUtilities.isCausedBy(new RuntimeException(new java.io.IOException()), java.io.IOException.class));
	}

	@Test
	public void xmlJsonAndZipRoundTrips() throws Exception {
		Element e = ToolUtilities.xmlString2Dom4j("<a x=\"1\"><b>t</b></a>");
		assertEquals("t", ToolUtilities.xmlString2Element(ToolUtilities.xmlElement2String(e)).elementText("b"));

		JsonMap m = new JsonMap();
		m.put("k", "v");
		m.put("n", "3");
		JsonMap m2 = JsonMap.loadMap(m.saveText());
		assertEquals("v", m2.get("k"));
		// The value saved as the text "3" reads back as the int 3.
		assertEquals(3, m2.getInt("n", 0));

		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("a", "1");
		assertEquals(hm, CJson.fromJson(CJson.toJson(hm)));
		HashSet<String> hs = new HashSet<String>(Arrays.asList("x", "y"));
		assertEquals(hs, CJson.fromJson(CJson.toJson(hs)));
		assertNull(CJson.fromJson(""));

		File dir = Files.createTempDirectory("zt").toFile();
		// createFile makes the missing folders src and sub.
		ToolUtilities.createFile(dir + "/src/sub/f.txt", "hello", "UTF-8");
		ZipUtils.zip(dir + "/src", dir + "/o.zip", "UTF-8");
		ZipUtils.unzip(dir + "/o.zip", dir + "/out");
		// Entries are stored relative to src, so sub/f.txt lands directly under out.
		assertEquals("hello", ToolUtilities.readFile(dir + "/out/sub/f.txt", "UTF-8"));
		ToolUtilities.deleteFileFolder(dir);
		assertFalse(dir.exists());
	}

	/** Empty separators give the date and time parts with nothing between them. */
	@Test
	public void timeStringsWithEmptySeparators() {
		// Calendar months count from 0, so 2 prints as 03.
		long t = new java.util.GregorianCalendar(2021, 2, 4, 5, 6, 7).getTimeInMillis();
		assertEquals("20210304050607", ToolUtilities.time2String(t, "", "", ""));
		assertEquals("20210304", ToolUtilities.time2DateString(t, ""));
		// The second separator goes between the date and the time; the others go inside each part.
		assertEquals("2021_03_04__05_06_07", ToolUtilities.time2String(t, "_", "__", "_"));
	}

	/** A link to a folder outside is removed, not followed. */
	@Test
	public void deleteFolderKeepsLinkedFolder() throws Exception {
		File dir = Files.createTempDirectory("del").toFile(), other = Files.createTempDirectory("keep").toFile();
		ToolUtilities.createFile(other + "/f.txt", "x", "UTF-8");
		Files.createSymbolicLink(new File(dir, "link").toPath(), other.toPath());
		assertTrue(ToolUtilities.deleteFileFolder(dir));
		assertFalse(dir.exists());
		// The file behind the link survives, so the link was removed without deleting what it
		// points to.
		assertTrue(new File(other, "f.txt").exists());
		ToolUtilities.deleteFileFolder(other);
	}

	/** Removals and set values through the key set, iterators and entries reach the map. */
	@Test
	public void lvMapViewsWriteThrough() {
		LVConcurrentHashMap<String, String> m = new LVConcurrentLinkedHashMap<String, String>();
		m.put("a", "1");
		m.put("b", "2");
		m.put("c", "3");
		for (Map.Entry<String, String> e : m.entrySet()) {
			e.setValue(e.getValue() + "0");
			// Adding during iteration raises no error, and d is not visited, so it keeps 4 rather
			// than becoming 40.
			m.put("d", "4");
		}
		assertTrue(m.keySet().remove("a"));
		Iterator<String> it = m.values().iterator();
		it.next();
		// Insertion order puts b's value first once a is gone, so this removes b and leaves c=30
		// and d=4.
		it.remove();
		assertEquals("{c=30, d=4}", m.toString());
	}

	/** Dependency order and paths of the relation map (flows, SQL views). */
	@Test
	public void relationPaths() {
		RelationMap r = new RelationMap();
		// The edges run A to B, A to D, B to D and C to B.
		r.addRelation("A", "B");
		r.addRelation("A", "D");
		r.addRelation("B", "D");
		r.addRelation("C", "B");
		// Every source comes before the nodes that depend on it, and the path ends at D.
		NodePath<String> p = r.getSourcePath("D");
		assertEquals("D", p.getLast());
		assertTrue(p.indexOf("A") < p.indexOf("B") && p.indexOf("C") < p.indexOf("B"));
		List<NodePath<String>> paths = r.getAllPathBetween("A", "D");
		// The two paths are A to D directly and A through B to D.
		assertEquals(2, paths.size());
		assertTrue(paths.contains(Arrays.asList("A", "B", "D")));
		// C reaches D through B, but edges are not followed backward.
		assertTrue(r.isSourceOfNode("C", "D"));
		assertFalse(r.isSourceOfNode("D", "A"));
		assertEquals(new HashSet<String>(Arrays.asList("B", "D")), r.getAllTarget("A"));
		// Removing B drops C's only edge, so C has no target and stands alone.
		r.removeOneNode("B");
		assertFalse(r.hasTarget("C"));
		assertTrue(r.isAloneNode("C"));
	}

	/** State 2 sorts low to high, 1 high to low; reSort repeats the last sort. */
	@Test
	public void sortableModelStates() throws Exception {
		SortButtonRenderer.SortableModel m = new SortButtonRenderer.SortableModel(new String[] { "n" }, 0);
		m.addRow(new Object[] { 2 });
		m.addRow(new Object[] { 10 });
		m.addRow(new Object[] { 1 });
		// Numbers compare as numbers: 10 comes after 2, not before it as it would in text order.
		m.sortColumn(0, 2);
		assertEquals(Arrays.asList(1, 2, 10), Arrays.asList(m.getValueAt(0, 0), m.getValueAt(1, 0), m.getValueAt(2, 0)));
		m.sortColumn(0, 1);
		assertEquals(10, m.getValueAt(0, 0));
		m.addRow(new Object[] { 99 });
		// reSort repeats the last sort, high to low, so the new 99 moves to the top.
		m.reSort();
		assertEquals(99, m.getValueAt(0, 0));
		assertEquals("n", m.getColumnObject(0));
	}
}
