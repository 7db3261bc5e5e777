/*
 * Runs export-then-import round trips through RecoveryMgr: sections are exported into a folder
 * prepared by RecoveryConst.initFolder, a separate ZIP_EXPORT run packs that folder into a zip
 * beside it with the same name plus ".zip", the exported objects are removed, and doImportZipFile
 * restores them. All tests share one in-memory H2 database opened once for the class and the
 * managers' singletons, so objects one test leaves behind are visible to the others. Each test
 * checks a run's progress map through failures, where an empty string means no step recorded an
 * exception.
 */
package com.telrito.dfc.mgr.importExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.ImportedPim;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDUtil;
import com.telrito.model.mgr.model.ModelMgr;

import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.env.EnvVariable;

/**
 * Zip export and import through RecoveryMgr, on in-memory H2: the model-data sections are exported
 * and packed as doExportAll does (the settings section needs the running server's cache and is
 * left out), the objects are removed, and doImportZipFile (dfcImpl.importZipFile's worker) brings
 * them back.
 */
public class RecoveryMgrTest {

	@BeforeClass
	public static void openDB() throws Exception {
		// The base configuration is loaded first so that the database URL set next overrides its
		// pool setting before DBInitializer.initDB opens it.
		MppContext.init("conf/base.conf");
		// DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive while no connection is
		// open, so data persists across the tests.
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:recovery;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
	}

	/**
	 * Gives one "key: exception" line for each progress entry holding an exception; it is used
	 * both as the assertion message and, compared with "", as the check that every step succeeded.
	 */
	private static String failures(Map<String, SrvProgressIntf> progs) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, SrvProgressIntf> e : progs.entrySet()) {
			if (e.getValue().getException() != null) {
				b.append(e.getKey()).append(": ").append(e.getValue().getException()).append('\n');
			}
		}
		return b.toString();
	}

	@Test
	public void exportZipAndImportBack() throws Exception {
		MDEnum en = new MDEnum();
		en.setName("state");
		en.setLable("state");
		en.setItemSet(new EnumItemSet(java.util.Arrays.asList(new EnumItem(1, "on", "On"))));
		// saveEnum's returned object replaces the local one, and that returned object is the one
		// passed to deleteEnum later.
		en = BaseMgr.getInstance().saveEnum(en, true);
		EnvMgr.getInstance().createEnv("prod", "production", true);
		EnvVariable v = new EnvVariable();
		v.setName("home");
		v.setType(EnvVariable.TYPE_NORMAL);
		v.setValue("/srv/data");
		EnvMgr.getInstance().saveEnvVar("prod", v, true);
		EnvMgr.getInstance().forceReloadEnvCache("prod");

		RecoveryMgr mgr = RecoveryMgr.getInstance();
		File tmp = Files.createTempDirectory("recovery").toFile();
		File total = new File(tmp, "dump");
		RecoveryConst.initFolder(total);
		Map<String, SrvProgressIntf> exp = RecoveryConst.initExportProgress();
		// Each key names one export section; startWorkerAndWait returns false when a section
		// fails, and the map then holds the exceptions.
		boolean ok = mgr.startWorkerAndWait(exp, total, false, "ENUM", "PIM", "PSM", "RELATION", "ENV", "DFP",
				"ENTITY_CLASS");
		assertTrue(failures(exp), ok);
		// Packing runs after the sections and reuses the same progress map; its result is checked
		// only by the existence of dump.zip beside dump.
		mgr.startWorkerAndWait(exp, total, false, "ZIP_EXPORT");
		File zip = new File(tmp, "dump.zip");
		assertTrue(failures(exp), zip.isFile());

		BaseMgr.getInstance().deleteEnum(en, true);
		EnvMgr.getInstance().removeEnv("prod");
		// The cache is rebuilt so that the null checks below show the objects are really gone
		// before the import restores them.
		EnvMgr.getInstance().rebuildCache();
		assertNull(BaseMgr.getInstance().getEnumByName("state"));
		assertNull(EnvMgr.getInstance().getEnv("prod"));

		// Import uses the base progress map, not the export one.
		Map<String, SrvProgressIntf> imp = RecoveryConst.initBaseProgress();
		mgr.doImportZipFile(zip, imp);
		assertEquals("", failures(imp));
		assertEquals("on", BaseMgr.getInstance().getEnumByName("state").getItemSet().getByValue(1).getName());
		// The cache is rebuilt after the import before the variable is read through it.
		EnvMgr.getInstance().rebuildCache();
		assertEquals("/srv/data", EnvMgr.getInstance().getEnvVar("prod", "home").getValue());
	}

	/**
	 * A PIM file exported by another server (the model file doExportPIM writes) comes in by the zip
	 * import and is a PIM; exported again, deleted and imported back it is a PIM again, and a PSM
	 * of it is made.
	 */
	@Test
	public void importedPimIsAPim() throws Exception {
		File tmp = Files.createTempDirectory("pim").toFile();
		// The text block's lines go in at %3$s of the model file that importPim writes, as
		// children of the Attribute data element.
		Model pim = importPim(tmp, "Customer", """
				        <A n="max">100</A>
				        <A n="name">city</A>
				        <A n="type">String</A>
				""");
		RecoveryMgr mgr = RecoveryMgr.getInstance();
		Map<String, SrvProgressIntf> exp = RecoveryConst.initExportProgress();

		File total = new File(tmp, "dump");
		RecoveryConst.initFolder(total);
		assertTrue(failures(exp), mgr.startWorkerAndWait(exp, total, false, "PIM"));
		mgr.startWorkerAndWait(exp, total, false, "ZIP_EXPORT");
		dfcImpl.getInstance().deleteModel(pim);
		// The emptiness check assumes the deleted PIM was the only one at this point.
		assertTrue(mdaMgr.getInstance().getAllPIMs().isEmpty());
		Map<String, SrvProgressIntf> imp = RecoveryConst.initBaseProgress();
		mgr.doImportZipFile(new File(tmp, "dump.zip"), imp);
		assertEquals("", failures(imp));
		pim = pimNamed("Customer");

		// A PSM instance is created from the PIM's full class name, and its GUID is set before
		// createPSM stores it.
		ManagedData psm = ModelMgr.newInstance(pim.getFullName());
		psm.setAttribute(PIMBase.s_GUID, "cust_1");
		psm.setAttribute("city", "Lyon");
		psm = mdaMgr.getInstance().createPSM(psm, true, false);
		assertEquals("Lyon", mdaMgr.getInstance().getMo(psm.getRDN()).getAttribute("city").toString());
	}

	/** PSMs whose Double attribute is empty are exported by the zip export and imported back, still empty. */
	@Test
	public void emptyDoubleComesBack() throws Exception {
		File tmp = Files.createTempDirectory("psm").toFile();
		Model pim = importPim(tmp, "Product", """
				        <A n="name">price</A>
				        <A n="type">Double</A>
				""");
		RecoveryMgr mgr = RecoveryMgr.getInstance();
		Map<String, SrvProgressIntf> exp = RecoveryConst.initExportProgress();
		for (int i = 0; i < 2; i++) { // price left empty
			ManagedData psm = ModelMgr.newInstance(pim.getFullName());
			psm.setAttribute(PIMBase.s_GUID, "prod_" + i);
			mdaMgr.getInstance().createPSM(psm, true, false);
		}

		File total = new File(tmp, "dump");
		RecoveryConst.initFolder(total);
		// Only the PSM section is exported, so the zip carries the two instances but not their
		// PIM, which stays in the database.
		assertTrue(failures(exp), mgr.startWorkerAndWait(exp, total, false, "PSM"));
		mgr.startWorkerAndWait(exp, total, false, "ZIP_EXPORT");
		for (int i = 0; i < 2; i++) {
			mdaMgr.getInstance().deleteMo(mdaMgr.getInstance().getPSMRdnByGUID("prod_" + i));
		}
		Map<String, SrvProgressIntf> imp = RecoveryConst.initBaseProgress();
		mgr.doImportZipFile(new File(tmp, "dump.zip"), imp);
		assertEquals("", failures(imp));
		for (int i = 0; i < 2; i++) {
			ManagedData psm = mdaMgr.getInstance().getPSMByGUID("prod_" + i);
			// A null value, rather than a number, shows the empty Double survived the export and
			// the import.
			assertNull(psm.getAttributeValue("price"));
			mdaMgr.getInstance().deleteMo(psm.getRDN());
		}
		dfcImpl.getInstance().deleteModel(pim);
	}

	/**
	 * A PIM and its PSMs exported by another server, whose package has another RDN there, are a PIM
	 * with its PSMs here.
	 */
	@Test
	public void pimOfAnotherServersPackage() throws Exception {
		File tmp = Files.createTempDirectory("pkg").toFile();
		Model pim = ImportedPim.importPim("R21Invoice", MDUtil.createAttribute("total", "String", null, "100", true));
		for (int i = 0; i < 2; i++) {
			ManagedData psm = ModelMgr.newInstance(pim.getFullName());
			psm.setAttribute(PIMBase.s_GUID, "inv_" + i);
			psm.setAttribute("total", "1" + i);
			mdaMgr.getInstance().createPSM(psm, true, false);
		}
		RecoveryMgr mgr = RecoveryMgr.getInstance();
		File total = new File(tmp, "dump");
		RecoveryConst.initFolder(total);
		assertTrue(mgr.startWorkerAndWait(RecoveryConst.initExportProgress(), total, false, "PIM", "PSM"));
		// The exported model file is located by the same naming rule that the export used.
		File pimFile = new File(RecoveryConst.getFolderByKey(total, "PIM"), RecoveryConst.getPIMFileName(pim));
		String xml = new String(Files.readAllBytes(pimFile.toPath()), "UTF-8");
		// Every occurrence of the package value directly followed by '<' is replaced with
		// Package=999, so the file names a package RDN that differs from the local one, as a file
		// from another server would.
		Files.write(pimFile.toPath(), xml.replace(pim.getPackage() + "<", "Package=999<").getBytes("UTF-8"));
		// The zip is packed after the edit, so it carries the rewritten model file.
		mgr.startWorkerAndWait(RecoveryConst.initExportProgress(), total, false, "ZIP_EXPORT");
		for (int i = 0; i < 2; i++) {
			mdaMgr.getInstance().deleteMo(mdaMgr.getInstance().getPSMRdnByGUID("inv_" + i));
		}
		dfcImpl.getInstance().deleteModel(pim);

		Map<String, SrvProgressIntf> imp = RecoveryConst.initBaseProgress();
		mgr.doImportZipFile(new File(tmp, "dump.zip"), imp);
		assertEquals("", failures(imp));
		// pimNamed throws when the name is not among the PIMs, so this line is the check that the
		// import created one.
		pimNamed("R21Invoice");
		// The second PSM had total "1" + 1, that is "11".
		assertEquals("11", mdaMgr.getInstance().getPSMByGUID("inv_1").getAttribute("total").toString());
	}

	/** A server without environments still exports its FBoms. */
	@Test
	public void fbomsExportedWithoutEnvironments() throws Exception {
		DCacheUtil.setAsCenter(); // the server holds the FBom cache itself
		// Every environment is removed so that the FBOM export runs on a server that has none.
		for (Env env : dfcImpl.getInstance().getAllEnvs()) {
			EnvMgr.getInstance().removeEnv(env.getName());
		}
		FBom fbom = (FBom) BaseMgr.getInstance().newMoByClassName(MDUtil.getClassNameForMo(FBom.class));
		fbom.setPDN(mdaMgr.getInstance().getFBomRoot().getRDN());
		fbom.setCode("package com.telrito.extend.user.fbom;\nimport java.io.Serializable;\npublic class Echo {\n"
				+ "public Serializable execute(String s) { return s; }\n}", true);
		fbom = (FBom) BaseMgr.getInstance().createMo(fbom);
		// The FBom is moved into a subfolder of the FBom root, yet the check below expects its
		// file directly in the FBom export folder, named after the FBom.
		String folder = mdaMgr.getInstance().saveFBomFolder("dumped", mdaMgr.getInstance().getFBomRoot().getRDN(), false).getRDN();
		BaseMgr.getInstance().move2Folder(fbom.getRDN(), folder, false);
		File total = new File(Files.createTempDirectory("fbom").toFile(), "dump");
		RecoveryConst.initFolder(total);
		Map<String, SrvProgressIntf> exp = RecoveryConst.initExportProgress();
		boolean ok = RecoveryMgr.getInstance().startWorkerAndWait(exp, total, false, "FBOM");
		assertTrue(failures(exp), ok);
		assertTrue(new File(RecoveryConst.getFbomFolder(total), fbom.getName() + ".xml").isFile());
		// The FBom is deleted to clean up; the "dumped" folder is left in place.
		BaseMgr.getInstance().deleteMo(fbom.getRDN());
	}

	/**
	 * Scans all PIMs linearly and returns the first one with the given name; the failure message
	 * lists the PIMs present.
	 */
	private static Model pimNamed(String name) throws Exception {
		for (Model m : mdaMgr.getInstance().getAllPIMs().values()) {
			if (name.equals(m.getName())) {
				return m;
			}
		}
		throw new AssertionError(name + " is no PIM: " + mdaMgr.getInstance().getAllPIMs().values());
	}

	/** Brings in a PIM with one attribute as a user does: a zip holding its model file, imported. */
	private Model importPim(File tmp, String name, String attribute) throws Exception {
		// The RDN of the com.telrito.dfc.mda package fills %2$s, so the PIM is placed in that
		// package on import.
		String pkg = mdaMgr.getInstance().getPackageByName("com.telrito.dfc.mda").getRDN();
		// %1$s is used as the class, model and table names and in the attribute's PDN, for example
		// "Model=Customer"; %3$s carries the caller's attribute lines.
		String pimFile = """
				<?xml version="1.0" encoding="UTF-8"?>
				<MDModel>
				  <Meta class="com.telrito.model.inf.model.Model" table="Model" ID="0" PDN="" base="com.telrito.dfc.mda.PIMBase">
				    <A n="className">%1$s</A>
				    <A n="name">%1$s</A>
				    <A n="package">%2$s</A>
				    <A n="tableName">%1$s</A>
				    <Attrs>
				      <Data class="com.telrito.model.inf.model.Attribute" table="Attribute" ID="31" PDN="Model=%1$s">
				        <A n="canBeEmpty">true</A>
				%3$s      </Data>
				    </Attrs>
				  </Meta>
				  <Datas/>
				</MDModel>
				""".formatted(name, pkg, attribute);
		// The "other" folder imitates another server's dump, holding nothing but the hand-written
		// model file.
		File other = new File(tmp, "other");
		RecoveryConst.initFolder(other);
		File pimFolder = RecoveryConst.getFolderByKey(other, "PIM");
		// The PIM folder is created before the file is written into it.
		pimFolder.mkdirs();
		Files.write(new File(pimFolder, RecoveryConst.getPIMFileName(name)).toPath(), pimFile.getBytes("UTF-8"));
		// With no section exported, ZIP_EXPORT packs just that file into other.zip, which the zip
		// import then reads like any exported dump.
		RecoveryMgr.getInstance().startWorkerAndWait(RecoveryConst.initExportProgress(), other, false, "ZIP_EXPORT");
		Map<String, SrvProgressIntf> imp = RecoveryConst.initBaseProgress();
		RecoveryMgr.getInstance().doImportZipFile(new File(tmp, "other.zip"), imp);
		assertEquals("", failures(imp));
		return pimNamed(name);
	}
}
