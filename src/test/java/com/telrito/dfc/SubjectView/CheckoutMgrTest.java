package com.telrito.dfc.SubjectView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.env.EnvMO;

/**
 * Subject-view work on an environment: checked out into a subject under a backlog item (and then
 * held against another subject), changed in the subject, checked in to the real environment.
 */
public class CheckoutMgrTest {

	static dfcImpl dfc;

	@BeforeClass
	public static void setUp() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:checkout;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		// as dfcApp.initClientUtil on the server: the cache centre is here, dfcutil reaches dfcImpl directly
		DCacheUtil.setAsCenter();
		dfcutil.initDfcIntf(dfcImpl.getInstance());
		dfc = dfcImpl.getInstance();
	}

	static SVSubject newSubject(String name, String pdn, String user) throws Exception {
		SVSubject subject = new SVSubject();
		subject.setName(name);
		subject.setPDN(pdn);
		return (SVSubject) dfc.createSVMO(subject, user);
	}

	@Test
	public void checkoutChangeCheckin() throws Exception {
		EnvMO env = dfc.createEnv("dev", "v1", true);
		DevRequirement req = new DevRequirement();
		req.setTitle("req-1");
		req.setPDN(DevMgr.getInstance().getDevRoot().getDN());
		req = (DevRequirement) dfc.createMo(req);
		DevBacklog backlog = new DevBacklog();
		backlog.setTitle("item-1");
		backlog.setPDN(req.getDN());
		backlog = dfc.createBacklog(backlog);

		SVSubject subject = newSubject("task-1", backlog.getDN(), "dev1");
		SVEnvMo sv = dfc.checkoutEnvMo(env, subject, "dev1");
		assertEquals(env.getRDN(), sv.getDependEnvMo());
		assertTrue(LockUtil.isLockExclusive(sv));
		assertEquals(sv.getRDN(), dfc.checkoutEnvMo(env, subject, "dev1").getRDN()); // the subject's own lock
		SVSubject other = newSubject("task-2", null, "dev2");
		try {
			dfc.checkoutEnvMo(env, other, "dev2");
			fail("checked out by two subjects");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("task-1"));
		}

		sv.setDesc("v2");
		sv = dfc.updateSvEnvMo(sv, "dev1");
		assertTrue(LockUtil.isModified(sv));
		assertEquals("v1", ((EnvMO) dfc.getMo(env.getRDN())).getDesc());
		assertEquals(1, dfc.getChildCount(backlog.getDN()));
		dfc.checkinSubject(subject.getRDN(), false, true);
		assertEquals("v2", ((EnvMO) dfc.getMo(env.getRDN())).getDesc());
		assertEquals(0, dfc.getChildCount(backlog.getDN())); // the subject went with the check-in
		dfc.checkoutEnvMo(env, other, "dev2"); // free again
	}
}
