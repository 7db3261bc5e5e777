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
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.telrito.model.main.DBInitializer;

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
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:recovery;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
	}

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
		boolean ok = mgr.startWorkerAndWait(exp, total, false, "ENUM", "PIM", "PSM", "RELATION", "ENV", "DFP",
				"ENTITY_CLASS");
		assertTrue(failures(exp), ok);
		mgr.startWorkerAndWait(exp, total, false, "ZIP_EXPORT");
		File zip = new File(tmp, "dump.zip");
		assertTrue(failures(exp), zip.isFile());

		BaseMgr.getInstance().deleteEnum(en, true);
		EnvMgr.getInstance().removeEnv("prod");
		EnvMgr.getInstance().rebuildCache();
		assertNull(BaseMgr.getInstance().getEnumByName("state"));
		assertNull(EnvMgr.getInstance().getEnv("prod"));

		Map<String, SrvProgressIntf> imp = RecoveryConst.initBaseProgress();
		mgr.doImportZipFile(zip, imp);
		assertEquals("", failures(imp));
		assertEquals("on", BaseMgr.getInstance().getEnumByName("state").getItemSet().getByValue(1).getName());
		EnvMgr.getInstance().rebuildCache();
		assertEquals("/srv/data", EnvMgr.getInstance().getEnvVar("prod", "home").getValue());
	}
}
