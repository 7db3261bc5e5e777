package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.FBomFolder;

/**
 * FBoms made as the developer client's "new FBom" does (compile the code, createMo, move into a
 * folder), then listed by FBomMgr.getAllFBom, found by name and invoked (dfcImpl.getAllFBom,
 * getFBomByName, invokeFBom), on in-memory H2.
 */
public class FBomMgrTest {

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:fbom_mgr;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		DCacheUtil.setAsCenter(); // the server holds the FBom cache itself
	}

	static FBom save(String name, String body, String folderRdn) throws Exception {
		FBom fbom = (FBom) BaseMgr.getInstance().newMoByClassName(MDUtil.getClassNameForMo(FBom.class));
		fbom.setPDN(mdaMgr.getInstance().getFBomRoot().getRDN());
		fbom.setCode("package com.telrito.extend.user.fbom;\nimport java.io.Serializable;\npublic class " + name
				+ " {\n" + body + "\n}", true);
		fbom = (FBom) BaseMgr.getInstance().createMo(fbom);
		BaseMgr.getInstance().move2Folder(fbom.getRDN(), folderRdn, false);
		return fbom;
	}

	@Test
	public void saveListFindAndInvoke() throws Exception {
		FBomFolder folder = mdaMgr.getInstance().saveFBomFolder("tools", mdaMgr.getInstance().getFBomRoot().getRDN(), false);
		FBom saved = save("Greeter", "public Serializable execute(String who) { return \"hi \" + who; }", folder.getRDN());
		assertEquals("Greeter", saved.getName());
		assertEquals(0, saved.getCompileErrorCount());

		List<FBom> all = FBomMgr.getInstance().getAllFBom();
		assertEquals(1, all.size());
		assertEquals("Greeter", all.get(0).getName());
		assertEquals(saved.getRDN(), mdaMgr.getInstance().getFBomByName("Greeter").getRDN());
		assertNull(mdaMgr.getInstance().getFBomByName("Nobody"));

		assertEquals("hi bob", dfcImpl.getInstance().invokeFBom("Greeter", null, "bob"));
		// the local path (micro-service provider) runs the copy the create event put in the cache
		assertEquals("hi ann", FBomUtil.invokeFBom("Greeter", null, "ann"));
	}

	/** A variable-argument execute gets the values packed into its array. */
	@Test
	public void varargsExecute() throws Exception {
		FBom fbom = (FBom) BaseMgr.getInstance().newMoByClassName(MDUtil.getClassNameForMo(FBom.class));
		fbom.setCode("package p;\nimport java.io.Serializable;\npublic class Counter {\n"
				+ "public Serializable execute(String... names) { return names.length; }\n}", true);
		assertEquals(2, fbom.execute((String) null, "a", "b"));
	}

	/** An execute returning an array of a serializable type is accepted; the type is kept as written. */
	@Test
	public void arrayReturnType() throws Exception {
		FBom fbom = (FBom) BaseMgr.getInstance().newMoByClassName(MDUtil.getClassNameForMo(FBom.class));
		fbom.setCode("package p;\npublic class Words {\npublic String[] execute() { return new String[] { \"a\" }; }\n}", true);
		assertEquals("String[]", fbom.getReturnType());
	}

	@Test
	public void codeRulesAndMissingName() throws Exception {
		FBom fbom = (FBom) BaseMgr.getInstance().newMoByClassName(MDUtil.getClassNameForMo(FBom.class));
		String[] bad = { "public static Serializable execute() { return null; }",
				"Serializable execute() { return null; }",
				"public Serializable run() { return null; }" };
		for (String body : bad) {
			try {
				fbom.setCode("package p;\nimport java.io.Serializable;\npublic class Bad {\n" + body + "\n}", true);
				fail("accepted: " + body);
			} catch (Exception expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("execute"));
			}
		}
		try {
			dfcImpl.getInstance().invokeFBom("Missing", null);
			fail("invoked a missing FBom");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("Missing"));
		}
	}
}
