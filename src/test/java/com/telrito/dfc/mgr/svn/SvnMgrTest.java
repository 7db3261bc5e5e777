package com.telrito.dfc.mgr.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

/**
 * The SVN base of the model data on a local file:// repository: rebuilt, changes committed from
 * the version records, the history of an object listed and an old revision of it loaded back, an
 * enum file of the base read back.
 */
public class SvnMgrTest {

	@BeforeClass
	public static void setUp() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:svnmgr;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		File repo = Files.createTempDirectory("svnrepo").toFile();
		SVNRepositoryFactory.createLocalRepository(repo, true, true);
		SVNFileUtil.setSleepForTimestamp(false); // the values below change size, so no wait is needed
		MppContext.setString(SvnMgr.CONF_ITEM_URL, repo.toURI().toString().replace("file:/", "file:///"));
		cleanWorkFolders();
	}

	@AfterClass
	public static void cleanWorkFolders() {
		ToolUtilities.deleteFileFolder(SvnConst.FILE_LOCAL_ROOT_FOLDER);
		ToolUtilities.deleteFileFolder(SvnConst.SVN_QUERY_HIS_FOLDER);
		new File("temp").delete(); // only when left empty
	}

	@Test
	public void rebuildCommitListLoadBack() throws Exception {
		MppContext.setString(SvnMgr.CONF_ITEM_ENABLE, "false");
		assertFalse(dfcImpl.getInstance().isSvnEnable());
		MppContext.setString(SvnMgr.CONF_ITEM_ENABLE, "true");
		assertTrue(dfcImpl.getInstance().isSvnEnable());

		EnvMO env = dfcImpl.getInstance().createEnv("dev", "the dev env");
		MDEnum en = new MDEnum();
		en.setName("level");
		en.setLable("level");
		en.setItemSet(new EnumItemSet(Arrays.asList(new EnumItem(1, "low", "Low"))));
		BaseMgr.getInstance().saveEnum(en, true);
		SvnMgr.getInstance().rebuildSvnBase(null, "admin");
		EnvVariable var = new EnvVariable();
		var.setName("host");
		var.setValue("a");
		var = dfcImpl.getInstance().saveEnvVar("dev", var);
		EnvMgr.getInstance().rebuildCache(); // what the later rebuild does, done now
		SvnMgr.getInstance().commitDiff2SVN(null, null, "first", "admin", true);
		for (long end = System.currentTimeMillis() + 30000; dfcImpl.getInstance().querySvnChangeList(null, null, null,
				null, 0, 1).getTotalCount() > 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(100); // the committed versions are cleared by another thread
		}
		var.setValue("bb");
		var = dfcImpl.getInstance().saveEnvVar("dev", var);
		SvnMgr.getInstance().commitDiff2SVN(null, null, "second", "admin", true);

		List<SVNLogEntryExt> root = SvnMgr.getInstance().queryRootHistory();
		assertEquals(4, root.size()); // r3, r2, r1 and the repository's r0
		assertEquals("second", root.get(0).getSvnMessage().getMsg());
		assertEquals("admin", root.get(0).getSvnMessage().getUser());
		assertEquals("OP_TYPE_REBUILD", root.get(2).getSvnMessage().getOpType());

		List<SVNLogEntryExt> hist = SvnMgr.getInstance().queryHistoryList(var);
		assertEquals(2, hist.size());
		assertEquals(3, hist.get(0).getRevision());
		assertEquals("bb", ((EnvVariable) SvnMgr.getInstance().getHistoryVersion(var, hist.get(0))).getValue());
		assertEquals("a", ((EnvVariable) SvnMgr.getInstance().getHistoryVersion(var, 2)).getValue());
		assertEquals("the dev env", ((EnvMO) SvnMgr.getInstance().getHistoryVersion(env, 1)).getDesc());

		// the enum file of the base is read back as synchronize reads it
		List<String> enumFiles = ToolUtilities.getAllFiles(new SvnEnumProc().getFolder(), "xml", false);
		assertEquals(1, enumFiles.size());
		assertEquals("level", ((MDEnum) new SvnEnumProc().restoreDataFromFile(enumFiles.get(0))).getName());

		// synchronize reads the enum files of the base back: the deleted enum's file goes, a new one comes
		MDEnum size = new MDEnum();
		size.setName("size");
		size.setLable("size");
		size.setItemSet(new EnumItemSet(Arrays.asList(new EnumItem(1, "s", "S"))));
		BaseMgr.getInstance().saveEnum(size, true);
		BaseMgr.getInstance().deleteEnum(BaseMgr.getInstance().getEnumByName("level"), true);
		SrvProgressIntf<?> prog = dfcImpl.getInstance().synchronizeSvnBase("sync", "admin");
		for (long end = System.currentTimeMillis() + 30000; ((SrvProgressImpl<?>) prog).isAlive()
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertNull(((SrvProgressImpl<?>) prog).getException());
		assertEquals("OP_TYPE_SYNCHRONIZE", SvnMgr.getInstance().queryRootHistory().get(0).getSvnMessage().getOpType());
		enumFiles = ToolUtilities.getAllFiles(new SvnEnumProc().getFolder(), "xml", false);
		assertEquals(1, enumFiles.size());
		assertEquals("size", ((MDEnum) new SvnEnumProc().restoreDataFromFile(enumFiles.get(0))).getName());
	}
}
