package com.telrito.dfc.gui.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tmatesoft.svn.core.wc.SVNClientManager;

import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.svn.SvnConst;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.env.EnvMO;

/**
 * SVN Manager's Upload of two new variables of one environment, checked in together: both files
 * are in the new revision (their folder is new in the repository), the server's working copy keeps
 * its other folders, and a later change of the environment is uploaded as well.
 */
public class SvnNewFolderUploadTest {

	@AfterClass
	public static void cleanWorkFolders() {
		SvnManagerTest.cleanWorkFolders();
	}

	@BeforeClass
	public static void startServer() throws Exception {
		SvnManagerTest.startServer("svnnewfolder");
	}

	/** Select All and Upload in SVN Manager, until the uploaded records are cleared. */
	static void upload(String msg) throws Exception {
		SvnCommitPanel panel = SvnManagerTest.selectAll();
		assertTrue(panel.jBtn_UploadSvn.isEnabled());
		SrvProgressImpl<?> prog = (SrvProgressImpl<?>) SvnManagerTest.dfc
				.commitDiff2SVN(panel.jTree_Bcklg.getSelectedBacklogItems(), msg, "dev1", true);
		boolean left = true;
		for (long end = System.currentTimeMillis() + 60000; left && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			left = prog.isAlive() || SvnManagerTest.selectAll().jBtn_UploadSvn.isEnabled();
		}
		assertNull(prog.getException());
		assertFalse(left);
	}

	@Test(timeout = 180000)
	public void twoNewVariablesOfOneEnvironmentAreUploaded() throws Exception {
		dfcImpl dfc = SvnManagerTest.dfc;
		EnvMO env = SvnManagerTest.env;
		SVSubject subject = SvnManagerTest.newSubject("vars");
		for (String name : new String[] { "VAR_A", "VAR_B" }) {
			SVEnvVariable var = new SVEnvVariable();
			var.setName(name);
			var.setValue("1");
			dfc.createSvEnvVar(var, env, subject, "dev1");
		}
		dfc.checkinSubject(subject.getRDN(), false, true);
		upload("two variables");
		assertEquals(1, dfc.querySvnHistoryList(dfc.getEnvVar("dev", "VAR_A")).size());
		assertEquals(1, dfc.querySvnHistoryList(dfc.getEnvVar("dev", "VAR_B")).size());
		assertTrue(SVNClientManager.newInstance().getStatusClient()
				.doStatus(new File(SvnConst.FILE_LOCAL_FOLDER, SvnConst.FOLDER_ENV), false).isVersioned());

		subject = SvnManagerTest.newSubject("env");
		SVEnvMo sv = dfc.checkoutEnvMo(env, subject, "dev1");
		sv.setDesc("v2");
		dfc.updateSvEnvMo(sv, "dev1");
		dfc.checkinSubject(subject.getRDN(), false, true);
		upload("environment");
		assertEquals(2, dfc.querySvnHistoryList(env).size()); // the base's revision and this one
	}
}
