/*
 * Tests UdfMgr against an in-memory H2 database that openDB prepares once for the class. newLib
 * stores a library under the UDF root, and udf builds an unsaved UdfMo with one String argument.
 * Each test saves UDFs into a library by its name, then reads them back through the listing,
 * lookup and info methods. Both tests share that database and the UdfMgr singleton during the run,
 * and each test uses its own library name.
 */
package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.sqlComponent.SqlFuncInfo;
import com.telrito.dfc.mgr.sqlComponent.UdfParam;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfMo;

/**
 * UDFs through UdfMgr as dfcImpl.saveUdf/getChildUdf/getAllUdfLibrary/getUdfInfoList call it, on
 * in-memory H2; the library is made as the GUI's "create folder" does (newMoByClassName + createMo).
 */
public class UdfMgrTest {

	/**
	 * Runs once before both tests. The base configuration is loaded first, then the pool name is
	 * overridden with a named in-memory H2 URL. Only after that is initDB called, so the schema is
	 * created in that H2 database; DB_CLOSE_DELAY=-1 keeps the database alive between connections.
	 */
	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:udf_mgr;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
	}

	/**
	 * Builds the library as a generic managed object from its model class name. Its PDN is set to
	 * the UDF root's RDN before createMo stores it, which places the library directly under the
	 * root.
	 */
	static void newLib(String name) throws Exception {
		UdfLibrary lib = (UdfLibrary) BaseMgr.getInstance().newMoByClassName(MDUtil.getClassNameForMo(UdfLibrary.class));
		lib.setName(name);
		lib.setPDN(UdfMgr.getInstance().getUdfRoot().getRDN());
		BaseMgr.getInstance().createMo(lib);
	}

	/**
	 * The single argument "a" of type java.lang.String is what getUdfInfoList later reports as the
	 * first parameter.
	 */
	static UdfMo udf(String name, String desc) throws Exception {
		UdfMo u = new UdfMo();
		u.setName(name);
		u.setLabel(name);
		u.setDesc(desc);
		u.setArguments(Arrays.asList(new UdfParam("a", "java.lang.String", "first")));
		return u;
	}

	@Test
	public void saveListAndUseUdf() throws Exception {
		UdfMgr mgr = UdfMgr.getInstance();
		newLib("strLib");
		UdfMo saved = mgr.saveUdf("strLib", udf("upper2", "to upper"), true);
		// A positive ID shows the save stored the UDF and returned the stored object.
		assertTrue(saved.getID() > 0);

		assertTrue(mgr.getAllUdfLibrary().contains("strLib"));
		UdfLibrary lib = mgr.getLibByName("strLib");
		// The saved UDF's parent DN ends with the library's RDN, so the UDF sits under the library
		// that was found by name.
		assertTrue(saved.getPDN().endsWith(lib.getRDN()));
		// A null filter lists every UDF of the library, which here is only the one just saved.
		assertEquals(1, mgr.getChildUdf(lib.getRDN(), null).size());

		// what the SQL editor uses: the function list of the chosen libraries
		List<SqlFuncInfo> infos = mgr.getUdfInfoList("strLib");
		assertEquals(1, infos.size());
		assertEquals("upper2", infos.get(0).getName());
		assertEquals("to upper", infos.get(0).getDesc());
		assertEquals("a", infos.get(0).getParams().get(0).getName());
		assertEquals(1, dfcImpl.getInstance().getUdfInfoList(Collections.singleton("strLib")).size());
	}

	@Test
	public void saveRulesAndFilters() throws Exception {
		UdfMgr mgr = UdfMgr.getInstance();
		try {
			// Saving into a library that was never created must throw, with the library's name in
			// the message.
			mgr.saveUdf("noSuchLib", udf("f1", "x"), true);
			fail("saved into a missing library");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("noSuchLib"));
		}
		// For an unknown library the info list is null, not empty.
		assertNull(mgr.getUdfInfoList("noSuchLib"));

		newLib("mathLib");
		UdfMo first = mgr.saveUdf("mathLib", udf("addOne", "v1"), true);
		mgr.saveUdf("mathLib", udf("addTwo", "v1"), true);
		// same name in the library: an update in place, not a second UDF
		UdfMo again = mgr.saveUdf("mathLib", udf("addOne", "v2"), true);
		assertEquals(first.getID(), again.getID());
		assertEquals("v2", again.getDesc());

		String libRdn = mgr.getLibByName("mathLib").getRDN();
		// The empty filter, like null, matches both UDFs, and "add" matches both names. "a*One"
		// matches addOne but not addTwo, since the * spans "dd".
		assertEquals(2, mgr.getChildUdf(libRdn, "").size());
		assertEquals(2, mgr.getChildUdf(libRdn, "add").size());
		List<UdfMo> one = mgr.getChildUdf(libRdn, "a*One");
		assertEquals(1, one.size());
		assertEquals("addOne", one.get(0).getName());
		assertEquals("v2", mgr.getUdfByName(libRdn, "addOne").getDesc());
	}
}
