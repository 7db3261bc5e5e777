package com.telrito.dfc.mgr.EFlow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mvel2.OpTime;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dataFlow.DCoreExe;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.lc.LicenseException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.model.ModelMgr;

import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowLinkMo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.EFlow.EFlowRoot;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.ResourceMo;

/**
 * Event flows through dfcImpl on in-memory H2: folders are kept under the EFlow root, and
 * without a licence file no event flow is made; flows brought back by the restore run.
 */
public class EFlowJobTest {

	static dfcImpl dfc;

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:eflow;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfc = dfcImpl.getInstance();
		MppContext.setString("com.telrito.center.workable", "true"); // the server runs the nodes itself
		DCacheUtil.setAsCenter(); // the server holds the distributed cache, as dfcApp sets it
		dfcutil.initDfcIntf(dfc);
	}

	@AfterClass
	public static void stopCentre() {
		// the flow centre's loops stay in this process: they stop working for the tests after this
		EFlowCenter.getInstance().setEnable(false);
	}

	@Test
	public void folderUnderRootAndFlowStopsAtTheLicenceCheck() throws Exception {
		EFlowRoot root = dfc.getEFlowRoot();
		int flows = EFlowMgr.getInstance().getAllEflowCount();
		EFlowFolder folder = dfc.saveEFlowFolder("daily", root.getRDN(), false);
		boolean found = false;
		for (Object child : dfc.getChildEFlowOrFolder(root)) {
			found |= child instanceof EFlowFolder && folder.getRDN().equals(((EFlowFolder) child).getRDN());
		}
		assertTrue(found);

		try {
			dfc.createEFlow(dfc.newEFlowMO("e1"));
			fail("event flow created without a licence");
		} catch (LicenseException expected) {
			// refused
		}
		assertNull(dfc.getEFlowByName("e1"));
		assertEquals(flows, EFlowMgr.getInstance().getAllEflowCount());
	}

	/**
	 * An event flow of two nodes (the entry and exit jobs of a DFP) written by the export writer and
	 * brought back by restoreRDNDatasFromFile starts, runs both nodes (on the server itself, as
	 * com.telrito.center.workable lets it), answers status and history, switches, and makes a branch.
	 */
	@Test
	public void flowOfTwoNodesRunsSwitchesAndBranches() throws Exception {
		DFP dfp = new DFP();
		dfp.setGUID("ef_dfp");
		ManagedData psm = mdaMgr.getInstance().createPSM(dfp, true, false);
		EFlowMo flow = dfc.newEFlowMO("ef1");
		flow.setID(9001);
		EFlowNodeMo a = node(flow, 9002, psm, DFP.JOB_ENTRY);
		EFlowNodeMo b = node(flow, 9003, psm, DFP.JOB_EXIT);
		EFlowLinkMo link = new EFlowLinkMo();
		link.setID(9004);
		link.setPDN(flow.getRDN());
		link.setSrc(a.getRDN());
		link.setDst(b.getRDN());
		File file = File.createTempFile("eflow", ".xml");
		BackupUtil.dumpDatasToFile(null, file.getPath(), Arrays.asList(flow, a, b, link), "UTF-8", true);
		assertEquals(4, dfc.restoreRDNDatasFromFile(null, file.getPath(), false).size());
		flow = dfc.getEFlowByName("ef1");
		List<String> nodes = Arrays.asList(a.getRDN(), b.getRDN());

		OpTime day = new OpTime(System.currentTimeMillis() - 86400000L);
		dfc.startEFlow(flow.getRDN(), day);
		long until = System.currentTimeMillis() + 30000;
		Map<String, Integer> status = dfc.queryEFlowStatus(flow.getRDN(), nodes);
		while (System.currentTimeMillis() < until && !(isOk(status.get(a.getRDN())) && isOk(status.get(b.getRDN())))) {
			Thread.sleep(200);
			status = dfc.queryEFlowStatus(flow.getRDN(), nodes);
		}
		assertTrue(status.toString(), isOk(status.get(a.getRDN())) && isOk(status.get(b.getRDN())));
		long op = dfc.getEFlowOptime(flow.getRDN());
		assertEquals(day.getOpTime(), op);
		dfc.switchEFlowPeriodic(flow.getRDN(), op + 86400000L);
		assertEquals(op + 86400000L, dfc.getEFlowOptime(flow.getRDN()));
		assertEquals(op + 86400000L, dfc.queryEFlowStastic(flow.getRDN()).getOptime());
		EFlowQueue queue = dfc.createEFlowQueue(flow.getRDN(), "q1", 2, null);
		assertEquals(queue.getRDN(), dfc.queryEFlowQueueStastic(queue.getRDN()).getDCoreQueueRdns().get(0));
		// the history keeps each node's run (written in the background)
		Set<String> ranOk = new HashSet<String>();
		for (int i = 0; i < 50 && ranOk.size() < 2; i++) {
			Thread.sleep(200);
			for (HistoryRow r : dfc.queryEFlowHistory(flow.getRDN(), nodes, 0, 10).getListData()) {
				if (isOk(r.getStatus())) {
					ranOk.add(r.getRdn());
				}
			}
		}
		assertEquals(new HashSet<String>(nodes), ranOk);
		EFlowBranchMo branch = dfc.createFlowBranch(flow, "br1", op);
		assertEquals(1, dfc.getEFlowBranchs(flow.getRDN()).size());
		assertEquals(branch.getRDN(), dfc.getEFlowBranchs(flow.getRDN()).get(0).getRDN());
		// the flow's content (its two nodes and their link) is copied into the branch
		SrvProgressImpl<?> prog = (SrvProgressImpl<?>) dfc.importBranchContent(branch, null, op, -1);
		for (int i = 0; i < 150 && prog.isAlive(); i++) {
			Thread.sleep(200);
		}
		assertNull(prog.getException());
		assertEquals(2, dfc.getEFlowTotalNodes(branch.getRDN()));
		assertEquals(1, EFlowMgr.getInstance().getFlowCache(branch.getRDN()).getAllRelation(null).size());
	}

	/**
	 * An event flow whose two nodes run the jobs of a PSM of an imported PIM, both needing the one
	 * unit of a resource pool: the running node holds the resource and frees it when done; while the
	 * flow is suspended (paused) the next node does not start, started again it runs, and the stop
	 * terminates it and frees the resource.
	 */
	@Test
	public void psmJobsWithResourcePausedAndStopped() throws Exception {
		String pkg = mdaMgr.getInstance().getPackageByName("com.telrito.dfc.mda").getRDN();
		mdaMgr.getInstance().restoreModeFromString(("<MDModel><Meta class=\"com.telrito.model.inf.model.Model\" table=\"Model\""
				+ " ID=\"0\" PDN=\"\" base=\"com.telrito.dfc.mda.PIMBase\"><A n=\"className\">Task</A><A n=\"name\">Task</A>"
				+ "<A n=\"package\">" + pkg + "</A><A n=\"tableName\">Task</A></Meta><Datas/></MDModel>").getBytes("UTF-8"),
				false, false, true);
		ManagedData psm = ModelMgr.newInstance("Task");
		psm.setAttribute(PIMBase.s_GUID, "task_1");
		PIMBase.combinJobIntoPSM(psm, Arrays.asList(job("quick", "java.lang.Thread.sleep(2000); return 1;"),
				job("slow", "java.lang.Thread.sleep(120000); return 1;")));
		psm = mdaMgr.getInstance().createPSM(psm, true, false);
		ResourceMo res = new ResourceMo();
		res.setName("db");
		res.setSize(1);
		res = dfc.createResourceMo(res);
		Map<String, Integer> oneDb = Collections.singletonMap(res.getRDN(), 1);

		EFlowMo flow = dfc.newEFlowMO("ef2");
		flow.setID(9101);
		EFlowNodeMo a = node(flow, 9102, psm, "quick");
		EFlowNodeMo b = node(flow, 9103, psm, "slow");
		a.setResourceIDs(oneDb);
		b.setResourceIDs(oneDb);
		EFlowLinkMo link = new EFlowLinkMo();
		link.setID(9104);
		link.setPDN(flow.getRDN());
		link.setSrc(a.getRDN());
		link.setDst(b.getRDN());
		File file = File.createTempFile("eflow", ".xml");
		BackupUtil.dumpDatasToFile(null, file.getPath(), Arrays.asList(flow, a, b, link), "UTF-8", true);
		dfc.restoreRDNDatasFromFile(null, file.getPath(), false);

		dfc.startEFlow(flow.getRDN(), new OpTime(System.currentTimeMillis() - 86400000L));
		waitStatus(flow, a, DCoreExe.STATUS_CMB_RUNNING);
		waitResourceTaken();
		dfc.updateEFlow_SetActiveSuspend(flow.getRDN(), false);
		waitStatus(flow, a, DCoreExe.STATUS_CMB_FINISH_OK);
		assertEquals(oneDb, dfc.queryFreeResource());
		Thread.sleep(3000);
		assertTrue(status(flow, b) != DCoreExe.STATUS_CMB_RUNNING);
		dfc.startEFlow(flow.getRDN(), null); // activates the flow again
		waitStatus(flow, b, DCoreExe.STATUS_CMB_RUNNING);
		waitResourceTaken();
		dfc.terminateEFlow(flow.getRDN(), false);
		waitStatus(flow, b, DCoreExe.STATUS_CMB_FINISH_TERMINATED);
		assertEquals(oneDb, dfc.queryFreeResource());
	}

	static TJob_Flow job(String name, String script) throws Exception {
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow(name);
		T_LJavaScript step = new T_LJavaScript();
		step.setName("s1");
		step.setSaved2JobXML(true); // kept in the job, as the job editor's palette makes it
		step.setScript(T_LJavaScript.m_sDefaultImport + "\n" + script, false);
		job.addDpiAfter("", step);
		return job;
	}

	static int status(EFlowMo flow, EFlowNodeMo node) throws Exception {
		Integer s = dfc.queryEFlowStatus(flow.getRDN(), Collections.singletonList(node.getRDN())).get(node.getRDN());
		return s == null ? -1 : s;
	}

	static void waitStatus(EFlowMo flow, EFlowNodeMo node, int expected) throws Exception {
		for (int i = 0; i < 150 && status(flow, node) != expected; i++) {
			Thread.sleep(200);
		}
		assertEquals(expected, status(flow, node));
	}

	/** The running node's prepare (EFlowRCFactory) checks the resource out after its status shows running. */
	static void waitResourceTaken() throws Exception {
		for (int i = 0; i < 150 && dfc.queryFreeResource() != null; i++) {
			Thread.sleep(200);
		}
		assertNull(dfc.queryFreeResource());
	}

	/**
	 * Nodes pending for resources are offered the free ones in their order: a node that cannot
	 * have all it needs takes none, so the next node gets them.
	 */
	@Test
	public void refusedNodeLeavesTheFreeResourcesToTheNext() throws Exception {
		String flow = "x=res_flow";
		com.telrito.common.util.IConnectDB conn = EFlowMemDbUtil.prepareTableConn(flow);
		try {
			String[][] nodes = { { "n1", "a" + EFlowNodeMo.SPLITOR_SUB + "1" + EFlowNodeMo.SPLITOR + "b" + EFlowNodeMo.SPLITOR_SUB + "2" }, { "n2", "a" } };
			for (int i = 0; i < nodes.length; i++) {
				StatusRow row = new StatusRow();
				row.rdn = nodes[i][0];
				row.status = 10;
				row.time = i + 1;
				row.setPendReason(StatusRow.PEND_REASON_RESOURCE);
				row.setRes(nodes[i][1]);
				EFlowMemDbUtil.insertNewRow(conn, flow, row);
			}
		} finally {
			EFlowMemDbUtil.returnConn(conn);
		}
		Map<String, Integer> free = new java.util.HashMap<String, Integer>();
		free.put("a", 1);
		free.put("b", 1);
		assertEquals(Collections.singleton("n2"), EFlowMemDbUtil.tryAllocateFreeResource(flow, free));
	}

	/** A node status reloaded from the database keeps the run priority stored with it. */
	@Test
	public void reloadedStatusKeepsItsPriority() throws Exception {
		String flow = dfc.saveEFlowFolder("prio", dfc.getEFlowRoot().getRDN(), false).getRDN();
		StatusRow row = new StatusRow();
		row.rdn = "p1";
		row.status = 1;
		row.setPriority(80);
		EFlowPersistent.getInstance().saveOneRow(new EFlowPersistent.SaveDbCmd(flow, row, 0, 0, null));
		EFlowPersistent.getInstance().loadStatusToMem(flow, Collections.singletonMap("p1", "q"));
		assertEquals(80, EFlowMemDbUtil.queryStatusRow(flow, "p1").getPriority());
	}

	static boolean isOk(Integer status) {
		return status != null && status == DCoreExe.STATUS_CMB_FINISH_OK;
	}

	static EFlowNodeMo node(EFlowMo flow, long id, ManagedData psm, String job) throws Exception {
		EFlowNodeMo n = new EFlowNodeMo();
		n.setID(id);
		n.setPDN(flow.getDN());
		n.setDependPSM(psm, job);
		return n;
	}
}
