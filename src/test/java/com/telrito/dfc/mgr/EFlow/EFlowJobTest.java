package com.telrito.dfc.mgr.EFlow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mvel2.OpTime;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.dataFlow.DCoreExe;
import com.telrito.dfc.mgr.dfcApp;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.lc.LicenseException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.BackupUtil;

import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowLinkMo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.EFlow.EFlowRoot;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.DFP;

/**
 * Event flows through dfcImpl on in-memory H2: folders are kept under the EFlow root, and
 * without a licence file no event flow is made.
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
		dfcApp.initClientUtil();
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
		flow.setFlowStatus(DCoreRoot.FLOW_STATUS_ACTIVE);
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
