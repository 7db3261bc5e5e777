package com.telrito.dfc.SubjectView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.SubjectView.SVBase;
import modeldef.com.telrito.dfc.SubjectView.SVRoot;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;

/**
 * The developer client's subject tree as SvSubjectTreeView reads it over dfcIntf, on in-memory
 * H2: from the root (RootMD) down through DevRoot, the requirement and its backlogs to the
 * subjects of a user; the debug and engineer views' subject-view nodes of the root; the models a
 * subject can be created from in engineer mode.
 */
public class SubjectTreeTest {

	static dfcImpl dfc;

	@BeforeClass
	public static void setUp() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:subject_tree;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		DCacheUtil.setAsCenter();
		dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
	}

	static List<String> rdns(List<? extends ManagedData> l) {
		List<String> r = new ArrayList<String>();
		for (ManagedData mo : l) {
			r.add(mo.getRDN());
		}
		return r;
	}

	static SVSubject subject(String name, DevBacklog backlog, String user) throws Exception {
		SVSubject s = new SVSubject();
		s.setName(name);
		s.setPDN(backlog.getDN());
		return (SVSubject) dfc.createSVMO(s, user);
	}

	@Test
	public void subjectsOfTwoBacklogsShowUnderTheRoot() throws Exception {
		DevRequirement req = new DevRequirement();
		req.setTitle("req-1");
		req.setPDN(dfc.getDevRoot().getDN());
		req = (DevRequirement) dfc.createMo(req);
		List<SVSubject> subjects = new ArrayList<SVSubject>();
		for (String item : new String[] { "item-1", "item-2" }) {
			DevBacklog backlog = new DevBacklog();
			backlog.setTitle(item);
			backlog.setPDN(req.getDN());
			subjects.add(subject("task-" + item, dfc.createBacklog(backlog), "dev1"));
		}

		// SvSubjectTreeView.getChildList: the root, then each node it lists
		String root = RootMD.getInstance().getRDN();
		assertTrue(rdns(dfc.getDevChildByUser(root, "dev1")).contains(dfc.getDevRoot().getRDN()));
		assertTrue(rdns(dfc.getDevChildByUser(dfc.getDevRoot().getRDN(), "dev1")).contains(req.getRDN()));
		assertEquals(rdns(subjects), rdns(dfc.getDevChildByUser(req.getRDN(), "dev1")));
		assertTrue(dfc.getDevChildByUser(root, "dev2").isEmpty());

		// debug and engineer mode (SvSubjectTreeView_Old.getChildList): the subject-view nodes of the root
		SVSubject loose = new SVSubject();
		loose.setName("task-3");
		loose = (SVSubject) dfc.createSVMO(loose, "dev1");
		List<String> nodes = new ArrayList<String>();
		for (SVBase node : dfc.getSVNode(root)) {
			nodes.add(node.getRDN());
		}
		assertEquals(rdns(java.util.Collections.singletonList(loose)), nodes);
	}

	@Test
	public void subjectModelsOfTheSubjectViewRoot() throws Exception {
		// PhysicalTreeView's create in engineer mode: the models that can be created under SVRoot
		String svRoot = dfc.getModelByClassName(new SVRoot().getCLASS()).getRDN();
		List<String> classes = new ArrayList<String>();
		for (MDBase sample : dfc.getTargetModel(svRoot)) {
			classes.add(sample.getClassName());
		}
		assertTrue(classes.toString(), classes.contains(new SVSubject().getClassName()));
	}
}
