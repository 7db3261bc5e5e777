/*
 * Runs the data-process IO layer against in-memory H2 databases. It writes rows through an output
 * data set and reads them back through an input data set, checks append and commit rules on output
 * tables, and checks MetaMgrImpl's registry, which maps key tuples to temporary tables. newParam
 * and the inline URLs give each use its own database through the static counter. DB_CLOSE_DELAY=-1
 * keeps an in-memory database alive after its last connection closes, so the next connection can
 * read what the previous one wrote. MetaMgrImpl and IOHandlerImpl are reached as singletons, and
 * init points the metadata store at a new database in each test that calls it.
 */
package com.telrito.common.dataprocess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telrito.common.dataprocess.data.Key2SaveData;
import com.telrito.common.dataprocess.impl.IOHandlerImpl;
import com.telrito.common.dataprocess.impl.MetaMgrImpl;
import com.telrito.common.dataprocess.intf.DPInputDataSet;
import com.telrito.common.dataprocess.intf.DPOutputDataSet;
import com.telrito.common.dataprocess.meta.DBParam;
import com.telrito.common.dataprocess.meta.IOParam;
import com.telrito.common.dataprocess.meta.MetaColumn;
import com.telrito.common.dataprocess.meta.SysDefColumnType;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.component.CmpDataProcessor;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.NameValuePair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import modeldef.com.telrito.dfc.component.CmpIOConf;

public class DataSetIOTest {
	/**
	 * Incremented on every use, so dpio0, dpio1 and so on are separate databases and no two uses
	 * share a table.
	 */
	private static int dbNo = 0;

	/**
	 * Builds a non-appending H2 parameter for the given table, or for no table when passed null,
	 * on a fresh database.
	 */
	private static DBParam newParam(String table) {
		DBParam p = DBParam.genrateNormalDBParam("org.h2.Driver", "jdbc:h2:mem:dpio" + (dbNo++) + ";DB_CLOSE_DELAY=-1", "sa", "");
		p.setTableName(table);
		p.setAppened(false);
		return p;
	}

	/**
	 * An ETL step's stream: the temporary IO parameter from the flow's IO settings, its access-IO
	 * name, rows written by the component processor through the output data set and read back
	 * through the input data set (as CmpOutputS and CmpInternalS do).
	 */
	@Test
	public void stepWritesRowsThenReadsThemBack() throws Exception {
		// The same URL serves the metadata store and the flow's DB IO settings, so the registry
		// and the temporary table share one database.
		String url = "jdbc:h2:mem:dpio" + (dbNo++) + ";DB_CLOSE_DELAY=-1";
		MetaMgrImpl.getInstance().init("org.h2.Driver", url, "sa", "");
		CmpIOConf conf = new CmpIOConf();
		conf.setType(CmpDataProcessor.IO_TYPE_DB);
		conf.setProperty(CmpDataProcessor.IO_CONF_DB_DRIVER, "org.h2.Driver");
		conf.setProperty(CmpDataProcessor.IO_CONF_DB_URL, url);
		conf.setProperty(CmpDataProcessor.IO_CONF_DB_USER, "sa");
		conf.setProperty(CmpDataProcessor.IO_CONF_DB_PWD, "");
		TRuntimeContext rc = new TRuntimeContext();
		// The DB IO settings travel in the context under "$FLOW_IO_CONF$"; the test expects
		// prepareTmpIOParam to build the temporary parameter from them.
		rc.putGlobalParam("$FLOW_IO_CONF$", conf);
		CmpDataProcessor proc = new CmpDataProcessor();

		IOParam param = MetaMgrImpl.getInstance().getOrGenrateAccessIOName("flow1", "guid1", "out", "-1", "pool1",
				proc.prepareTmpIOParam(rc)).getIOParam();
		SysDefColumnType[] types = { SysDefColumnType.STRING, SysDefColumnType.INTEGER, SysDefColumnType.NUMBER,
				SysDefColumnType.TIMESTAMP, SysDefColumnType.RAW };
		String[] names = { "NAME", "AGE", "SCORE", "BORN", "DATA" };
		List<MetaColumn> cols = new ArrayList<MetaColumn>();
		Map<Integer, Integer> colTypes = new TreeMap<Integer, Integer>();
		// Column indices start at zero and match the positions of the row values that setRowData
		// receives.
		for (int i = 0; i < names.length; i++) {
			cols.add(new MetaColumn(types[i], names[i]));
			colTypes.put(i, types[i].getDefType());
		}
		DPOutputDataSet out = IOHandlerImpl.getInstance().openOutputDataset(param, cols);
		try {
			// Values go in as strings ("31", "1.5", a time string) and come back below as a
			// Number, a BigDecimal and a Timestamp, so setRowData converts them by colTypes. The
			// second row gives only three values: AGE is null, and BORN and DATA are left out and
			// read back as null.
			proc.setRowData(out, colTypes, Arrays.<Object>asList("ann", "31", "1.5", "1970-01-01 00:00:01", new byte[] { 1, 2 }));
			out.addBatch();
			proc.setRowData(out, colTypes, Arrays.<Object>asList("bob", null, 2.25));
			out.addBatch();
			out.executeBatch();
			// Commit comes before close; appendRebuildAndCommitRules shows that rows not committed
			// are lost.
			out.commit();
		} finally {
			out.close();
		}

		// Looked up by the four keys without the pool name; the single entry is the one generated
		// above.
		List<Key2SaveData> keys = MetaMgrImpl.getInstance().getAccessIONames("flow1", "guid1", "out", "-1");
		DPInputDataSet in = IOHandlerImpl.getInstance().loadInputDataset(Arrays.asList(names), keys.get(0).getIOParam());
		try {
			assertTrue(in.next());
			assertEquals("ann", proc.getData(in, "NAME", types[0].getDefType()));
			assertEquals(31, ((Number) proc.getData(in, "AGE", types[1].getDefType())).intValue());
			// compareTo rather than equals, because BigDecimal.equals also compares scale and
			// would treat 1.5 and 1.50 as different.
			assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) proc.getData(in, "SCORE", types[2].getDefType())));
			// Both sides are parsed the same way, so the time-zone handling of the time string
			// cancels out.
			assertEquals(ToolUtilities.timeString2Calendar("1970-01-01 00:00:01").getTimeInMillis(),
					((java.sql.Timestamp) proc.getData(in, "BORN", types[3].getDefType())).getTime());
			java.sql.Blob blob = (java.sql.Blob) proc.getData(in, "DATA", types[4].getDefType());
			// Blob positions start at 1.
			assertArrayEquals(new byte[] { 1, 2 }, blob.getBytes(1, (int) blob.length()));
			assertTrue(in.next());
			assertEquals("bob", in.getString("NAME"));
			assertNull(proc.getData(in, "AGE", types[1].getDefType()));
			assertNull(proc.getData(in, "BORN", types[3].getDefType()));
			assertFalse(in.next());
		} finally {
			in.close();
		}
	}

	/** A non-appended output starts empty, an appended one keeps the rows; uncommitted rows are lost. */
	@Test
	public void appendRebuildAndCommitRules() throws Exception {
		// Trace: "a" committed without append gives [a]; with append, "b" gives [a, b]; "lost" is
		// never committed, so still [a, b]; without append again, "c" rebuilds the table as [c].
		DBParam param = newParam("T_APPEND");
		writeOne(param, "a", true);
		param.setAppened(true);
		writeOne(param, "b", true);
		writeOne(param, "lost", false);
		assertEquals(Arrays.asList("a", "b"), readAll(param));
		param.setAppened(false);
		writeOne(param, "c", true);
		assertEquals(Arrays.asList("c"), readAll(param));
		// After removal, opening even an empty column list fails with DataProcessException.
		IOHandlerImpl.getInstance().removeDataSet(param);
		try {
			IOHandlerImpl.getInstance().loadInputDataset(new ArrayList<String>(), param);
			fail("removed table is still readable");
		} catch (DataProcessException exp) {
			// expected
		}
	}

	/**
	 * Writes a single string column V, where setObject index 1 is that column, and commits only
	 * when asked.
	 */
	private static void writeOne(DBParam param, String v, boolean commit) throws Exception {
		DPOutputDataSet out = IOHandlerImpl.getInstance().openOutputDataset(param, Arrays.asList(new MetaColumn(SysDefColumnType.STRING, "V")));
		try {
			out.setObject(1, v);
			out.addBatch();
			out.executeBatch();
			if (commit)
				out.commit();
		} finally {
			out.close();
		}
	}

	/**
	 * Reads every row's V in table order; it is the probe both tests use to see whether a table
	 * still exists.
	 */
	private static List<String> readAll(DBParam param) throws Exception {
		List<String> lst = new ArrayList<String>();
		DPInputDataSet in = IOHandlerImpl.getInstance().loadInputDataset(Arrays.asList("V"), param);
		try {
			while (in.next())
				lst.add(in.getString("V"));
		} finally {
			in.close();
		}
		return lst;
	}

	/** Access-IO names: generated once per keys, found by keys and filters, removed with their temporary table. */
	@Test
	public void accessIoNamesKeepAndDropTemporaryTables() throws Exception {
		DBParam tmp = newParam(null);
		// A temporary parameter with no table name, from which the registry generates a named
		// copy.
		tmp.setTmpTable(true, false);
		MetaMgrImpl mgr = MetaMgrImpl.getInstance();
		mgr.init("org.h2.Driver", "jdbc:h2:mem:dpmeta" + (dbNo++) + ";DB_CLOSE_DELAY=-1", "sa", "");
		// The returned entry carries its own parameter with a generated table name, while tmp
		// itself stays unnamed.
		Key2SaveData k = mgr.getOrGenrateAccessIOName("flow1", "g1", "out", "100", "pool1", tmp);
		DBParam named = (DBParam) k.getIOParam();
		assertNotNull(named.getTableName());
		assertNull(tmp.getTableName());
		// The same keys a second time return the same table name, so a name is generated once per
		// key tuple.
		assertEquals(named.getTableName(), ((DBParam) mgr.getOrGenrateAccessIOName("flow1", "g1", "out", "100", "pool1", tmp).getIOParam()).getTableName());
		mgr.getOrGenrateAccessIOName("flow1", "g2", "out", "200", "pool1", tmp);
		writeOne(named, "x", true);

		// key1 and key4 are the first and fourth keys; flow1 with 100 matches only the g1 entry,
		// while flow1 alone matches both.
		List<NameValuePair> and = new ArrayList<NameValuePair>();
		and.add(new NameValuePair<String>("key1", "flow1"));
		and.add(new NameValuePair<String>("key4", "100"));
		assertEquals(1, mgr.getAccessIONames(new AndOPNameValue(and)).size());
		assertEquals(2, mgr.getAccessIONames("flow1").size());
		assertEquals(1, mgr.getAccessIONames("flow1", "g1", "out", "100").size());

		// Removal returns the entries it removed and drops their table, so readAll on the old name
		// fails below.
		assertEquals(1, mgr.removeAccessIONames(new AndOPNameValue(and)).size());
		assertNull(mgr.getAccessIOName("flow1", "g1", "out", "100", "pool1"));
		try {
			readAll(named);
			fail("temporary table was not dropped");
		} catch (DataProcessException exp) {
			// expected
		}
		// getKey(2) is the second key (g1 or g2); the TreeMap keeps it distinct and sorted so the
		// string comparison is stable.
		Map<String, Integer> left = new TreeMap<String, Integer>();
		for (Key2SaveData d : mgr.getAccessIONames("flow1"))
			left.put(d.getKey(2), 1);
		assertEquals("{g2=1}", left.toString());
	}
}
