package com.telrito.dfc.gui.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.DevMgr;
import com.telrito.dfc.SubjectView.gui.SvBacklogGui.SvBacklogTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.dfc.mgr.svn.SvnConst;
import com.telrito.dfc.mgr.svn.SvnMgr;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiUtil;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

/**
 * SVN Manager (SvnCommitPanel, as DevMainFrame's Tool menu opens it) after an environment changed in
 * a backlog's subject was checked in, against the server's sides in this process and a local
 * file:// repository: Select All lists the change and turns Upload on, the upload commits it, the
 * version history lists the new revision and nothing is left to upload to SVN after, while
 * Upload Production still lists it; the same for a subject whose only change is an environment
 * variable, listed with its environment.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SvnManagerTest {

	@AfterClass
	public static void cleanWorkFolders() {
		ToolUtilities.deleteFileFolder(SvnConst.FILE_LOCAL_ROOT_FOLDER);
		ToolUtilities.deleteFileFolder(SvnConst.SVN_QUERY_HIS_FOLDER);
		new File("temp").delete(); // only when left empty
	}

	/** SVN Manager opened, Select All/Deselect All checked. */
	static SvnCommitPanel selectAll() throws Exception {
		SvnCommitPanel[] p = new SvnCommitPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			p[0] = new SvnCommitPanel();
			((SvBacklogTreeView.MoNode) p[0].jTree_Bcklg.jTree_Req.getModel().getRoot()).setChecked(true, false);
			p[0].OnTreeSelectChanged();
		});
		SwingUtilities.invokeAndWait(() -> {}); // what it queued is shown
		return p[0];
	}

	static dfcImpl dfc;
	static EnvMO env;

	@BeforeClass
	public static void startServer() throws Exception {
		startServer("svnmanager");
	}

	/** The server's sides in this process on an in-memory database, with SVN on a new local repository. */
	static void startServer(String db) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		DCacheUtil.setAsCenter();
		dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
		File repo = Files.createTempDirectory("svnrepo").toFile();
		SVNRepositoryFactory.createLocalRepository(repo, true, true);
		MppContext.setString(SvnMgr.CONF_ITEM_URL, repo.toURI().toString().replace("file:/", "file:///"));
		MppContext.setString(SvnMgr.CONF_ITEM_ENABLE, "true");
		cleanWorkFolders();
		env = dfc.createEnv("dev", "v1", true);
		SvnMgr.getInstance().rebuildSvnBase(null, "admin"); // the SVN base made when SVN was turned on
	}

	/** A subject of a new backlog item of a new requirement. */
	static SVSubject newSubject(String item) throws Exception {
		DevRequirement req = new DevRequirement();
		req.setTitle("req-" + item);
		req.setPDN(DevMgr.getInstance().getDevRoot().getDN());
		req = (DevRequirement) dfc.createMo(req);
		DevBacklog backlog = new DevBacklog();
		backlog.setTitle(item);
		backlog.setPDN(req.getDN());
		backlog = dfc.createBacklog(backlog);
		SVSubject subject = new SVSubject();
		subject.setName("task-" + item);
		subject.setPDN(backlog.getDN());
		return (SVSubject) dfc.createSVMO(subject, "dev1");
	}

	@Test(timeout = 120000)
	public void checkedInChangeIsUploadedToSvn() throws Exception {
		SVSubject subject = newSubject("item-1");
		SVEnvMo sv = dfc.checkoutEnvMo(env, subject, "dev1");
		sv.setDesc("v2");
		dfc.updateSvEnvMo(sv, "dev1");
		dfc.checkinSubject(subject.getRDN(), false, true);

		SvnCommitPanel panel = selectAll();
		assertTrue(panel.jList_Env.hasData());
		panel.jList_Entity.OnCallback_LoadPage(0, 20); // the entity classes' list filters by BaseClass
		assertTrue(panel.jBtn_UploadSvn.isEnabled());

		SrvProgressImpl<?> prog = (SrvProgressImpl<?>) dfc.commitDiff2SVN(panel.jTree_Bcklg.getSelectedBacklogItems(),
				"check-in of item-1", "dev1", true);
		for (long end = System.currentTimeMillis() + 60000; prog.isAlive() && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertNull(prog.getException());
		List<SVNLogEntryExt> hist = dfc.querySvnHistoryList(null);
		assertEquals(3, hist.size()); // the new revision, the base's and the repository's r0
		assertEquals("check-in of item-1", hist.get(0).getSvnMessage().getMsg());
		assertEquals(2, dfc.querySvnHistoryList(env).size());
		boolean left = true;
		for (long end = System.currentTimeMillis() + 30000; left && System.currentTimeMillis() < end;) {
			left = selectAll().jBtn_UploadSvn.isEnabled(); // the records are cleared by another thread
		}
		assertFalse(left);
		// Upload Production keeps its own records of the change
		assertTrue(dfc.queryChangeList(panel.jTree_Bcklg.getSelectedBacklogItems(), null, null, null, 0, 1).hasData());
	}

	/** After test 1 (name order): a subject that only adds an environment variable. */
	@Test(timeout = 120000)
	public void envVariableChangesAloneTurnUploadOn() throws Exception {
		SVSubject subject = newSubject("item-2");
		SVEnvVariable var = new SVEnvVariable();
		var.setName("host");
		var.setValue("127.0.0.1");
		dfc.createSvEnvVar(var, env, subject, "dev1");
		dfc.checkinSubject(subject.getRDN(), false, true);

		SvnCommitPanel panel = selectAll();
		assertFalse(panel.jList_Env.hasData());
		assertEquals(1, panel.jList_EnvVar._model.getRowCount());
		assertEquals("dev", panel.jList_EnvVar._model.getValueAt(0, SvEnvVarChangelistPanel_WithoutSysVar._env));
		assertTrue(panel.jTab_Table.indexOfComponent(panel.jList_EnvVar) >= 0);
		assertTrue(panel.jBtn_UploadSvn.isEnabled());

		List<String> items = panel.jTree_Bcklg.getSelectedBacklogItems();
		SrvProgressImpl<?> prog = (SrvProgressImpl<?>) dfc.commitDiff2SVN(items, "check-in of item-2", "dev1", true);
		List<String> cls = ToolUtilities.newArrayList(MDUtil.getClassNameForMo(EnvVariable.class));
		for (long end = System.currentTimeMillis() + 60000; (prog.isAlive()
				|| dfc.querySvnChangeList(items, cls, null, null, 0, 1).hasData()) && System.currentTimeMillis() < end;) {
			Thread.sleep(100); // the records are cleared by another thread
		}
		assertNull(prog.getException());
		GuiUtil.invokeAndWait(panel, "OnBtnRefresh", (Object[]) null); // as after an Upload
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(0, panel.jList_EnvVar._model.getRowCount());
		assertFalse(panel.jBtn_UploadSvn.isEnabled());
	}
}
