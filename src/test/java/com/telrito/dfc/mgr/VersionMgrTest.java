/*
 * Tests VersionMgr's commit of kept versions, with the manufacturing server reached over RMI
 * inside this same process. setUp points base.rmi.port and manufServer.rmi.port at one free port,
 * starts the RMI service there and calls dfcApp.initRMI. Creating an environment through dfcImpl
 * leaves one kept change for its RDN. commitVersionDifference returns a progress handle, which
 * waitFor polls until the background task ends. One test expects the deleted environment to be
 * loaded back and its changes cleared. The other points the server port at a closed port and
 * expects a failure that leaves the changes in place.
 */
package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.jmxfw.Main;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.versionTrans.VersionActionInfo;

import modeldef.com.telrito.env.EnvMO;

/**
 * Kept versions: listed, saved to a version file and sent to the manufacturing server (this
 * process over RMI, at manufServer.rmi.*), which loads them back; the sent versions are cleared.
 */
public class VersionMgrTest {

	/**
	 * Free port chosen in setUp. It is shared by the RMI service and the manufacturing server
	 * setting, and it is restored after a test changes that setting.
	 */
	static int port;

	@BeforeClass
	public static void setUp() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:versions;DB_CLOSE_DELAY=-1");
		// Port 0 makes the OS pick a free port. The socket is closed at once so the RMI service
		// can bind that port afterwards.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		MppContext.setString("base.rmi.port", String.valueOf(port));
		// Both settings name the same port, so the manufacturing server that the commit calls is
		// this process's own RMI service.
		MppContext.setString("manufServer.rmi.port", String.valueOf(port));
		DBInitializer.initDB(false);
		Main.startRMIService(port, 0, 0);
		dfcApp.initRMI();
	}

	static void waitFor(SrvProgressIntf<?> prog) throws InterruptedException {
		// Polls every 100 ms until the task ends or 15 s pass. It returns in both cases, so a task
		// still running after the timeout shows up only in the assertions that follow.
		long end = System.currentTimeMillis() + 15000;
		while (((SrvProgressImpl) prog).isAlive() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	@Test
	public void listCommitLoadBack() throws Exception {
		dfcImpl dfc = dfcImpl.getInstance();

		EnvMO env = dfc.createEnv("dev", "v1");
		List<VersionDataMO> changes = dfc.queryChangeList(null, null,
				new NameValuePair<String>(VersionDataMO.s_RelateRDN, env.getRDN()), null, 0, 10).getListData();
		// Creating the environment keeps exactly one change: an ACT_CREATE tied to the
		// environment's RDN.
		assertEquals(1, changes.size());
		assertEquals(MDMgrConn.ACT_CREATE, changes.get(0).getModifyType());
		assertEquals(env.getRDN(), changes.get(0).getRelateRDN());

		// the environment is gone here (without a version), so only the version file brings it back
		MDMgrConn conn = new MDMgrConn(false);
		try {
			conn.deleteMO(env.getRDN());
			conn.commit();
		} finally {
			// Closed in finally, so the connection is released even when the delete or the commit
			// throws.
			conn.close();
		}
		assertFalse(dfc.isMoExist(env.getRDN()));

		VersionActionInfo info = new VersionActionInfo();
		info.setComments("first");
		// Returns a progress handle at once; the commit runs in the background, which is why
		// waitFor follows.
		SrvProgressIntf<?> prog = VersionMgr.getInstance().commitVersionDifference(null, true, info);
		waitFor(prog);
		// A null exception on the finished handle means the commit went through.
		assertNull(((SrvProgressImpl) prog).getException());
		assertTrue(dfc.isMoExist(env.getRDN()));
		assertEquals("v1", ((EnvMO) dfc.getMo(env.getRDN())).getDesc());
		// Once the version file is loaded back, no kept change for the environment remains.
		assertEquals(0, dfc.queryChangeList(null, null, new NameValuePair<String>(VersionDataMO.s_RelateRDN,
				env.getRDN()), null, 0, 10).getTotalCount());
	}

	/** With the manufacturing server out of reach the commit fails and the versions stay. */
	@Test
	public void unreachableServerKeepsVersions() throws Exception {
		dfcImpl dfc = dfcImpl.getInstance();
		EnvMO env = dfc.createEnv("qa", "q1");
		NameValuePair<String> ofEnv = new NameValuePair<String>(VersionDataMO.s_RelateRDN, env.getRDN());
		assertEquals(1, dfc.queryChangeList(null, null, ofEnv, null, 0, 10).getTotalCount());
		int closed;
		// The port is freed right away, so nothing listens on it and the RMI call cannot connect.
		try (ServerSocket ss = new ServerSocket(0)) {
			closed = ss.getLocalPort();
		}
		MppContext.setString("manufServer.rmi.port", String.valueOf(closed));
		try {
			SrvProgressIntf<?> prog = VersionMgr.getInstance().commitVersionDifference(null, true, new VersionActionInfo());
			waitFor(prog);
			assertNotNull(((SrvProgressImpl) prog).getException());
		} finally {
			// Restored in finally so that later tests reach the server again, even when the
			// assertion fails.
			MppContext.setString("manufServer.rmi.port", String.valueOf(port));
		}
		// The failed commit leaves the one kept change in place.
		assertEquals(1, dfc.queryChangeList(null, null, ofEnv, null, 0, 10).getTotalCount());
	}
}
