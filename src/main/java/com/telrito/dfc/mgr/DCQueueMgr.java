/*
 * Manages data-core queues, queue groups and the Relation_Group2Queue objects that link a group to
 * a queue, using a model connection from getMoMgr that every method here releases in a finally
 * block. Reads walk the model tree: queues under a flow root, groups under a parent, and relations
 * under a group whose dstQueue holds a queue RDN. Writes keep a flow's executor queue cache in
 * step: creation notifies the cache, deletion refuses a running pool and drains its waiting work,
 * and size or pause changes push a new pool size before the model update. Queue names stay unique
 * under a flow root through verifyDuplicateQueue, checked before both create and update. Pools
 * point to a queue by RDN, and changeQueueOfNode rewrites that link through the flow's job cache.
 */
package com.telrito.dfc.mgr;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.CustomizeView.CViewMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.Relation_Group2Queue;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * 
 * 数据核心队列管理类，用来对数据核心的队列进行增删改操作。
 * 
 */
public class DCQueueMgr extends BaseMgr {

	/**
	 * Tag passed to the fatal and error log calls in this class.
	 */
	static final String LOG = "DCore Queue Mgr";

	/**
	 * Lazily created singleton, set only inside the synchronized getInstance.
	 */
	static DCQueueMgr _instance = null;

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized DCQueueMgr getInstance() {
		if (_instance == null) {
			_instance = new DCQueueMgr();
		}
		return _instance;
	}

	/**
	 * Returns the first queue under the flow root whose name attribute matches, or null when there
	 * is none; flowRootRdn is reduced with DNParser.getRDN before the search.
	 */
	public DCoreQueue getQueueByName(String flowRootRdn, String queueName) throws McException {
		MDMgrConn moMgr = getMoMgr();
		try {
			NameValuePair<String> nvName = new NameValuePair<>("name", queueName);
			// Taking element 0 as the answer relies on verifyDuplicateQueue keeping queue names
			// unique within a flow.
			List lstMos = moMgr.getChildMOList(DNParser.getRDN(flowRootRdn), MDUtil.getClassNameForMo(DCoreQueue.class), nvName, null, 0, 1, null, null);
			if (ToolUtilities.isObjectEmpty(lstMos)) {
				return null;
			}
			return (DCoreQueue) lstMos.get(0);
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Always returns a new list, which is empty rather than null when the flow has no queues.
	 */
	public List<DCoreQueue> getAllChildQueue(String flowRootRdn) throws Exception {
		List<DCoreQueue> lstQueue = new ArrayList<>();
		MDMgrConn moMgr = getMoMgr();
		try {
			List lstMos = moMgr.getChildMOList(flowRootRdn, MDUtil.getClassNameForMo(DCoreQueue.class), true);
			if (!ToolUtilities.isObjectEmpty(lstMos)) {
				lstQueue.addAll(lstMos);
			}
			return lstQueue;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Lists the groups directly under pdn; the result is empty, never null, when there are none.
	 */
	public List<DCQueueGroup> getChildGroup(String pdn) throws Exception {
		List<DCQueueGroup> lstQueue = new ArrayList<>();
		MDMgrConn moMgr = getMoMgr();
		try {
			List lstMos = moMgr.getChildMOList(pdn, MDUtil.getClassNameForMo(DCQueueGroup.class));
			if (!ToolUtilities.isObjectEmpty(lstMos)) {
				lstQueue.addAll(lstMos);
			}
			return lstQueue;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * A group yields its related queues; a flow root yields only the queues that belong to no
	 * group; any other object yields null.
	 */
	public List<DCoreQueue> getChildQueueOfParent(ManagedData pMo) throws Exception {
		if (pMo instanceof DCQueueGroup) {
			return getChildQueueOfGroup((DCQueueGroup) pMo);
		} else if (pMo instanceof DCoreRoot) {
			List<DCoreQueue> lstReturn = new ArrayList<>();
			List<DCoreQueue> lstAllQueue = getAllChildQueue(pMo.getRDN());
			MDMgrConn moMgr = getMoMgr();
			try {
				for (DCoreQueue queue : lstAllQueue) {
					// Each queue costs one relation query, so this loop grows with the number of
					// queues in the flow.
					DCQueueGroup group = getGroupOfQueue(queue);
					if (group != null) {
						continue;
					}
					lstReturn.add(queue);
				}
				return lstReturn;
			} finally {
				releaseMoMgr(moMgr);
			}
		} else {
			return null;
		}
	}

	/**
	 * A relation's PDN is the group it was created under, as set in createGroupRelation, so
	 * reading that PDN gives the owning group.
	 */
	public DCQueueGroup getGroupOfQueue(DCoreQueue queue) throws Exception {
		Relation_Group2Queue rel = getGroupRelationOfQueue(queue);
		if (rel == null) {
			return null;
		}
		return (DCQueueGroup) getMo(rel.getPDN());
	}

	/**
	 * Searches all relations by the dstQueue attribute and returns the first one; move2Group
	 * deletes the old relation before creating a new one, so a queue normally has at most one.
	 */
	public Relation_Group2Queue getGroupRelationOfQueue(DCoreQueue queue) throws Exception {
		MDMgrConn moMgr = getMoMgr();
		try {
			List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(Relation_Group2Queue.class),
					new NameValuePair<String>("dstQueue", queue.getRDN()));
			if (ToolUtilities.isObjectEmpty(lstMo)) {
				return null;
			}
			return (Relation_Group2Queue) lstMo.get(0);
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Returns only queues linked directly to this group, not those in nested groups, and needs one
	 * getMo call for each relation.
	 */
	public List<DCoreQueue> getChildQueueOfGroup(DCQueueGroup relateGroup) throws Exception {
		List<DCoreQueue> lstQueue = new ArrayList<>();
		MDMgrConn moMgr = getMoMgr();
		try {
			List<ManagedData> lstRels = moMgr.getChildMOList(relateGroup.getRDN(),
					MDUtil.getClassNameForMo(Relation_Group2Queue.class));
			if (!ToolUtilities.isObjectEmpty(lstRels)) {
				for (ManagedData rel : lstRels) {
					DCoreQueue mo = (DCoreQueue) getMo(((Relation_Group2Queue) rel).getDstQueue());
					lstQueue.add(mo);
				}
			}
			return lstQueue;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Collects queues from the group itself first and then from every group getAllChildMos returns
	 * beneath it, in that order.
	 */
	public List<DCoreQueue> getAllChildQueueOfGroup(DCQueueGroup relateGroup) throws Exception {
		List<DCoreQueue> lstQueue = new ArrayList<>();

		List<DCQueueGroup> lstGroup = new ArrayList<>();
		lstGroup.add(relateGroup);

		List lstChildGroup = getAllChildMos(relateGroup.getRDN(), MDUtil.getClassNameForMo(DCQueueGroup.class));
		if (!ToolUtilities.isObjectEmpty(lstChildGroup)) {
			for (Object mo : lstChildGroup) {
				lstGroup.add((DCQueueGroup) mo);
			}
		}
		for (DCQueueGroup group : lstGroup) {
			List<DCoreQueue> oneListQueue = getChildQueueOfGroup(group);
			if (!ToolUtilities.isObjectEmpty(oneListQueue)) {
				lstQueue.addAll(oneListQueue);
			}
		}
		return lstQueue;
	}

	/**
	 * The TreeSet keeps RDNs sorted and unique; the result is the kind of set that
	 * convertRealQueueRdn expects as queuesOfFlow.
	 */
	public Set<String> getChildQueueRdns(String flowRootRdn) throws Exception {
		Set<String> setName = new TreeSet<>();
		List<String> lstGroups = new ArrayList<>();
		MDMgrConn moMgr = getMoMgr();
		try {
			List lstMos = moMgr.getChildMOList(flowRootRdn, MDUtil.getClassNameForMo(DCoreQueue.class), true);
			if (!ToolUtilities.isObjectEmpty(lstMos)) {
				for (DCoreQueue queue : (List<DCoreQueue>) lstMos) {
					setName.add(queue.getRDN());
				}
			}
			return setName;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Maps each queue RDN to its queue name, sorted by RDN because the map is a TreeMap.
	 */
	public Map<String, String> getChildQueueNames(String flowRootRdn) throws Exception {
		Map<String, String> mapName = new TreeMap<>();
		List<String> lstGroups = new ArrayList<>();
		MDMgrConn moMgr = getMoMgr();
		try {
			List lstMos = moMgr.getChildMOList(flowRootRdn, MDUtil.getClassNameForMo(DCoreQueue.class), true);
			if (!ToolUtilities.isObjectEmpty(lstMos)) {
				for (DCoreQueue queue : (List<DCoreQueue>) lstMos) {
					mapName.put(queue.getRDN(), queue.getQueueName());
				}
			}
			return mapName;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Passes when no queue under the same flow has this name, or when the match is the same
	 * object, as happens when an update keeps its name; otherwise it throws, naming the clashing
	 * queue with its group path.
	 */
	public void verifyDuplicateQueue(DCoreQueue newQueue) throws Exception {
		DCoreQueue existQueue = getQueueByName(DNParser.getRDN(newQueue.getPDN()), newQueue.getQueueName());
		if (existQueue == null) {
			return;
		}
		if (existQueue.getRDN().equals(newQueue.getRDN())) {
			return;
		}
		String sPath = "";
		DCQueueGroup grp = getGroupOfQueue(existQueue);
		// Builds the path by walking upward. For a queue in group B whose parent is group A under
		// the flow root: B gives "B / ", then A gives "A / B / ", then the root stops the loop,
		// and the message ends with "A / B / " plus the queue name.
		while (grp != null) {
			sPath = grp.getName() + " / " + sPath;
			ManagedData pMo = getMo(grp.getPDN());
			if (pMo instanceof DCoreRoot) {
				break;
			}
			if (pMo instanceof DCQueueGroup == false) {
				break;
			}
			grp = (DCQueueGroup) pMo;
		}
		throw new Exception(SrvRes.getString("Found duplicated name of queue") + " : " + sPath
				+ existQueue.getQueueName());
	}

	/**
	 * The name is checked before createMo, so a duplicate name throws and nothing is stored. If
	 * the cache notice or the group link fails after the queue is created, the catch block deletes
	 * the new queue and rethrows the error.
	 */
	public DCoreQueue createDQueue(String flowRootRdn, String name, int runSize, DCQueueGroup relateGroup)
			throws Exception {
		// Normalized once so that the stored PDN and the job-cache lookup use the same RDN form.
		flowRootRdn = DNParser.getRDN(flowRootRdn);
		DCoreQueue newQueue = newMoByClass(DCoreQueue.class);
		newQueue.setPDN(flowRootRdn);
		newQueue.setQueueName(name);
		newQueue.setMaxRunSize(runSize);
		verifyDuplicateQueue(newQueue);
		newQueue = (DCoreQueue) createMo(newQueue);

		try {
			DCoreCache cache = FlowMgr.getInstance().getJobCacheIfExist(flowRootRdn);
			if (cache != null && cache.hasExecutor()) {
				cache.getExecutor().getQueueCache().OnCreateQueue(newQueue);
			}
			if (relateGroup != null) {
				createGroupRelation(relateGroup, newQueue);
			}
			return newQueue;
		} catch (Exception exp) {
			// Removes the queue just created so that a failed call leaves no half-built queue
			// behind.
			deleteDQueue(newQueue);
			throw exp;
		}
	}

	/**
	 * Imports by queue name: if no queue has that name, one is created in the group; otherwise the
	 * existing queue takes the imported name, size and pause flag and is moved into the group.
	 */
	public DCoreQueue importQueue(DCoreRoot flowRoot, String sGroupRdn, DCoreQueue newQueue, boolean ignoreVersion)
			throws Exception {
		DCoreQueue existQueue = getQueueByName(flowRoot.getRDN(), newQueue.getQueueName());
		DCQueueGroup queueGroup = null;
		if (!ToolUtilities.isStringEmpty(sGroupRdn)) {
			// When sGroupRdn names something other than a group, queueGroup stays null, and an
			// existing queue is then taken out of any group by move2Group.
			Object parent = getMo(sGroupRdn);
			if (parent instanceof DCQueueGroup) {
				queueGroup = (DCQueueGroup) parent;
			}
		}
		if (existQueue == null) {
			return createDQueue(flowRoot.getRDN(), newQueue.getName(), newQueue.getMaxRunSize(), queueGroup);
		}
		existQueue = updateQueue(existQueue.getRDN(), newQueue.getName(), newQueue.getMaxRunSize(), newQueue.isPauseExecute());
		move2Group(existQueue, queueGroup);
		return existQueue;
	}

	/**
	 * Finds the pool by name in the flow and assigns it to queueRdn; when no such pool exists it
	 * returns without error.
	 */
	public void importQueueList(String flowRdn, String queueRdn, String poolName, boolean ignoreVersion)
			throws Exception {
		String guid = PIMBase.getGuidByPoolName(poolName);
		String jobName = PIMBase.getJobNameByPoolName(poolName);
		DCorePool pool = FlowMgr.getInstance().findPoolByName(flowRdn, poolName);
		if (pool == null) {
			return;
		}
		ToolUtilities.sleep(10L);
		changeQueueOfNode(pool.getRDN(), queueRdn, ignoreVersion);
	}

	/**
	 * Reuses a child group under sPDN with the same name, so repeated imports add no duplicate
	 * groups; otherwise the given object gets ID -1 and the new parent before createMo.
	 */
	public DCQueueGroup importGroup(String sPDN, DCQueueGroup group, boolean ignoreVersion) throws Exception {
		List<DCQueueGroup> lstGroup = getChildGroup(sPDN);
		if (!ToolUtilities.isObjectEmpty(lstGroup)) {
			for (DCQueueGroup grp : lstGroup) {
				if (ToolUtilities.isStringEqual(grp.getName(), group.getName())) {
					return grp;
				}
			}
		}
		group.setID(-1L);
		group.setPDN(sPDN);
		return (DCQueueGroup) createMo(group);
	}

	/**
	 * The relation lives under the group and points to the queue through dstQueue, the layout that
	 * getChildQueueOfGroup and getGroupRelationOfQueue read back.
	 */
	public Relation_Group2Queue createGroupRelation(DCQueueGroup relateGroup, DCoreQueue queue) throws Exception {
		Relation_Group2Queue newRel = newMoByClass(Relation_Group2Queue.class);
		newRel.setPDN(relateGroup.getRDN());
		newRel.setDstQueue(queue.getRDN());
		return (Relation_Group2Queue) createMo(newRel);
	}

	/**
	 * Deletes the old relation and creates the new one on the same connection, then commits once;
	 * a null dstGroup just removes the queue from its group.
	 */
	public void move2Group(DCoreQueue queue, DCQueueGroup dstGroup) throws Exception {
		Relation_Group2Queue oldGroupRel = getGroupRelationOfQueue(queue);
		MDMgrConn moMgr = getMoMgr();
		try {
			if (oldGroupRel != null) {
				moMgr.deleteMO(oldGroupRel);
			}
			if (dstGroup != null) {
				Relation_Group2Queue newRel = newMoByClass(Relation_Group2Queue.class);
				newRel.setPDN(dstGroup.getRDN());
				newRel.setDstQueue(queue.getRDN());
				moMgr.createMO(newRel);
			}
			moMgr.commit();
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * When the flow has a cache with an executor, a running pool blocks the delete (the message
	 * says to set its size to 0); otherwise the pool is paused, its waiting work is drained, and
	 * the queue is dropped from the cache before the model object is deleted. Errors are logged as
	 * fatal and rethrown.
	 */
	public void deleteDQueue(DCoreQueue queue) throws Exception {
		String flowRdn = DNParser.getRDN(queue.getPDN());
		try {
			DCoreCache cache = FlowMgr.getInstance().getJobCacheIfExist(flowRdn);
			if (cache != null && cache.hasExecutor()) {
				DCQueueCache queueCache = cache.getExecutor().getQueueCache();
				CmnThreadPool pool = queueCache.getQueueByRdn(queue.getRDN());
				if (pool.isRunning()) {
					throw new Exception(SrvRes.getString("Please stop queue before delete it. Set size as 0 for stopping it"));
				} else {
					pool.setPause(true);
					List<CmnRunnable> waitingRunn = pool.clearAllWaiting();
					queueCache.OnRemoveQueue(queue.getRDN());
					if (!ToolUtilities.isObjectEmpty(waitingRunn)) {
						for (CmnRunnable runn : waitingRunn) {
							// Only worker tasks carry a node; other waiting runnables are
							// discarded along with the cleared list.
							if (runn instanceof DFlowExecutor.DCoreWorkerIntf == false) {
								continue;
							}
							DFlowExecutor.DCoreWorkerIntf coreRunn = (DFlowExecutor.DCoreWorkerIntf) runn;
							// A null queue RDN unassigns the node, and it skips the existence
							// check in changeQueueOfNode.
							changeQueueOfNode(coreRunn.getNode().getRDN(), null);
						}
					}
				}
			}
			deleteMo(queue.getRDN());
		} catch (Exception exp) {
			ToolUtilities.fatal(LOG, exp);
			throw exp;
		}
	}

	/**
	 * Runs deleteDQueue in the background, looked up by the method name string, and returns a
	 * progress handle, so renaming deleteDQueue would break this call.
	 */
	public SrvProgressIntf deleteDQueueAsync(DCoreQueue queue) throws RemoteException {
		return ProgressCtrlUtil.asynCallFunction(this, "deleteDQueue", new Object[] { queue });
	}

	/**
	 * This overload uses getJobCache rather than getJobCacheIfExist, reports progress at 1 and 5,
	 * deletes the model object, then clears the queue on every pool that still points to it. A
	 * failure on one pool is logged and the loop goes on, and the finish message is sent in every
	 * case.
	 */
	public void deleteDQueue(ProgressControllerFEIntf progCtrl, DCoreQueue queue) throws Exception {
		String flowRdn = DNParser.getRDN(queue.getPDN());
		try {
			DCoreCache flowCache = FlowMgr.getInstance().getJobCache(flowRdn);
			if (flowCache.hasExecutor()) {
				DCQueueCache queueCache = flowCache.getExecutor().getQueueCache();
				CmnThreadPool pool = queueCache.getQueueByRdn(queue.getRDN());
				if (pool.isRunning()) {
					throw new Exception(SrvRes.getString("Please stop queue before delete it. Set size as 0 for stopping it"));
				} else {
					ProgressCtrlUtil.sendProcess(progCtrl, 1, SrvRes.getString("Begin remove queue thread pool"), true);
					pool.setPause(true);
					pool.clearAllWaiting();
					queueCache.OnRemoveQueue(queue.getRDN());
					ProgressCtrlUtil.sendProcess(progCtrl, 5, SrvRes.getString("Finish remove queue thread pool"), true);
				}
			}
			deleteMo(queue.getRDN());
			// The pools are found by attributes read from the queue object still held in memory,
			// so running this after deleteMo still works.
			List<String> lstNodes = getAllNodesOfQueue(queue);
			if (!ToolUtilities.isObjectEmpty(lstNodes)) {
				int iCnt = lstNodes.size();
				int iPos = 0;
				for (String nodeRdn : lstNodes) {
					nodeRdn = DNParser.getRDN(nodeRdn);
					iPos++;
					ProgressControllerFEIntf childProg = new ChildProgress(5, 100, progCtrl);
					try {
						DCoreCacheNode node = flowCache.getCacheNode(nodeRdn);
						if (node != null) {
							// Integer percentage of pools handled: with 3 pools this sends 33, 66
							// and 100, and with 4 pools it sends 25, 50, 75 and 100.
							ProgressCtrlUtil.sendProcess(childProg, (iPos * 100) / iCnt,
									SrvRes.getString("Reset queue of core pool") + " : " + node.getName() + "  ... ... ",
									true);
							flowCache.updatePool_Queue(node.getRDN(), null);
							ProgressCtrlUtil.sendProcess(childProg, (iPos * 100) / iCnt, SrvRes.getString("OK"),
									false);
						}
					} catch (Throwable err) {
						ToolUtilities.error(LOG, "Failed to clear queue name of pool : " + nodeRdn, err);
					}
				}
			}
		} catch (Exception exp) {
			ToolUtilities.fatal(LOG, exp);
			throw exp;
		} finally {
			ProgressCtrlUtil.sendFinishProcess(progCtrl);
		}
	}

	/**
	 * Returns the DNs of pools whose PDN equals the queue's PDN and whose QueueName equals the
	 * queue RDN, with both conditions combined by AND.
	 */
	public List<String> getAllNodesOfQueue(DCoreQueue queue) throws Exception {
		NameValuePair<String> nvName = new NameValuePair<String>("QueueName", queue.getRDN());
		NameValuePair<String> nvPDN = new NameValuePair<String>("PDN", queue.getPDN());
		MDMgrConn moMgr = getMoMgr();
		try {
			return moMgr.getDNList(MDUtil.getClassNameForMo(DCorePool.class),
					(NameValuePair) MDUtil.newAndNv(new NameValuePair[] { nvPDN, nvName }));
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Same as the three-argument form with ignoreVersion set to false.
	 */
	public DCoreCacheNode changeQueueOfNode(String sPoolRdn, String queueRdn) throws Exception {
		return changeQueueOfNode(sPoolRdn, queueRdn, false);
	}

	/**
	 * A non-empty queueRdn must name an existing queue or this throws; an empty or null queueRdn
	 * unassigns the pool. If the pool already has that queue, it returns the cached node without
	 * any update; otherwise it returns the node read again after the update.
	 */
	public DCoreCacheNode changeQueueOfNode(String sPoolRdn, String queueRdn, boolean ignoreVersion) throws Exception {
		sPoolRdn = DNParser.getRDN(sPoolRdn);
		String flowRdn = FlowMgr.getInstance().getFlowRdnByPool(sPoolRdn);
		if (!ToolUtilities.isStringEmpty(queueRdn)) {
			DCoreQueue existQueue = (DCoreQueue) getMo(queueRdn);
			if (existQueue == null) {
				throw new Exception(SrvRes.getString("Data core queue is not existed") + " : " + queueRdn);
			}
		}
		DCoreCache cache = FlowMgr.getInstance().getJobCache(flowRdn);
		DCoreCacheNode oldNode = cache.getCacheNode(sPoolRdn);
		if (ToolUtilities.isStringEqual(oldNode.getQueueRDN(), queueRdn)) {
			return oldNode;
		}
		cache.updatePool_Queue(sPoolRdn, queueRdn, ignoreVersion);
		return cache.getCacheNode(sPoolRdn);
	}

	/**
	 * Re-applies the stored name and size with the new pause flag, so the name check and the cache
	 * size push happen inside updateQueue.
	 */
	public DCoreQueue setQueuePauseOrResume(String queueRdn, boolean isPause) throws Exception {
		DCoreQueue orgQueue = (DCoreQueue) getMo(queueRdn).clone();
		return updateQueue(orgQueue.getRDN(), orgQueue.getQueueName(), orgQueue.getMaxRunSize(), isPause);
	}

	/**
	 * A null pause flag makes updateQueue keep the queue's current pause state.
	 */
	public DCoreQueue updateQueue(String queueRdn, String sName, int maxSize) throws Exception {
		return updateQueue(queueRdn, sName, maxSize, null);
	}

	/**
	 * Edits a clone so that orgQueue keeps the old values for comparison and for restoring on
	 * failure. When the pause flag or size changes and a cache exists, the pool size is pushed
	 * before the model update: size 4 with pause turned on pushes 0, and resuming pushes 4 again.
	 * Success fires DC_QUEUE_CHANGED with the queue RDN.
	 */
	public DCoreQueue updateQueue(String queueRdn, String sName, int maxSize, Boolean pauseRun) throws Exception {
		DCoreQueue orgQueue = (DCoreQueue) getMo(queueRdn);
		DCoreQueue queue = (DCoreQueue) orgQueue.clone();
		if (pauseRun == null) {
			pauseRun = orgQueue.isPauseExecute();
		}
		queue.setMaxRunSize(maxSize);
		queue.setQueueName(sName);
		queue.setPauseExecute(pauseRun);
		verifyDuplicateQueue(queue);
		if ((pauseRun.booleanValue() != orgQueue.isPauseExecute()) || (queue.getMaxRunSize() != orgQueue.getMaxRunSize())) {
			DCoreCache cache = FlowMgr.getInstance().getJobCacheIfExist(DNParser.getRDN(queue.getPDN()));
			if (cache != null) {
				if (pauseRun) {
					cache.EXT_setMaxPoolSize(queue.getRDN(), 0);
				} else {
					cache.EXT_setMaxPoolSize(queue.getRDN(), maxSize);
				}
			}
		}
		try {
			queue = (DCoreQueue) updateMo(queue);
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DC_QUEUE_CHANGED, new Object[] { queue.getRDN() });
			return queue;
		} catch (Exception exp) {
			// Restores the previous pool size in the cache (0 if the queue was paused) when the
			// size had changed and the model update failed.
			if (queue.getMaxRunSize() != orgQueue.getMaxRunSize()) {
				DCoreCache cache = FlowMgr.getInstance().getJobCacheIfExist(DNParser.getRDN(queue.getPDN()));
				if (cache != null) {
					if (orgQueue.isPauseExecute()) {
						cache.EXT_setMaxPoolSize(queue.getRDN(), 0);
					} else {
						cache.EXT_setMaxPoolSize(queue.getRDN(), orgQueue.getMaxRunSize());
					}
				}
			}
			throw exp;
		}
	}

	/**
	 * Writes the result back into the node, so a node that points to a queue outside the flow ends
	 * up with a null queue.
	 */
	public void convertRealQueueRdn(DCoreCacheNode node, Set<String> queuesOfFlow) {
		node.setQueueRDN(convertRealQueueRdn(node.getQueueRDN(), queuesOfFlow));
	}

	/**
	 * Returns queueRdn only when it is in the flow's queue set; an empty RDN or an empty set also
	 * gives null. For example, a node pointing to a deleted queue RDN that is missing from the set
	 * gets null.
	 */
	public String convertRealQueueRdn(String queueRdn, Set<String> queuesOfFlow) {
		if (ToolUtilities.isObjectEmpty(queueRdn) || ToolUtilities.isObjectEmpty(queuesOfFlow)) {
			return null;
		}
		if (queuesOfFlow.contains(queueRdn) == false) {
			return null;
		}
		return queueRdn;
	}

	/**
	 * Climbs parent by parent from the object's parent and returns the first DCoreRoot found; it
	 * returns null on reaching RootMD or a missing parent.
	 */
	public DCoreRoot getFlowByQueueOrGroup(String queueOrGroupRdn) throws Exception {
		MDMgrConn moMgr = getMoMgr();
		try {
			ManagedData mo = moMgr.getMO(queueOrGroupRdn);
			ManagedData pMo = moMgr.getMO(mo.getPDN());
			while (pMo != null && !pMo.equals(RootMD.getInstance())) {
				if (pMo instanceof DCoreRoot) {
					return (DCoreRoot) pMo;
				}
				pMo = moMgr.getMO(pMo.getPDN());
			}
			return null;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * A queue gives a one-element set and a group gives every queue in its group tree; any other
	 * object gives an empty set. The filter limits each count to those queue RDNs, and every
	 * figure needs its own countCoreData query, ten in all.
	 */
	public DCQueueStastic queryQueueStastic(String queueOrGroupRDN) throws Exception {
		Set<String> queueRdns = new TreeSet<>();
		List<DCoreQueue> queueList = new ArrayList<>();
		ManagedData mo = getMo(queueOrGroupRDN);
		if (mo instanceof DCoreQueue) {
			queueList.add((DCoreQueue) mo);
			queueRdns.add(mo.getRDN());
		} else if (mo instanceof DCQueueGroup) {
			List<DCoreQueue> lstQueue = getAllChildQueueOfGroup((DCQueueGroup) mo);
			if (!ToolUtilities.isObjectEmpty(lstQueue)) {
				for (DCoreQueue queue : lstQueue) {
					queueList.add(queue);
					queueRdns.add(queue.getRDN());
				}
			}
		}
		// Found by walking the parents of the queue or group, and null when no flow root is above
		// it.
		DCoreRoot flowRoot = getFlowByQueueOrGroup(queueOrGroupRDN);
		DCQueueStastic stastic = new DCQueueStastic(flowRoot, queueOrGroupRDN, queueList);
		DCoreAdvFilter queueFilter = new DCoreAdvFilter(queueRdns);

		// the second argument is the data state code counted for each figure
		stastic.setTotal(CViewMgr.getInstance().countCoreData(flowRoot, 1, null, null, queueFilter));

		stastic.setRun_OK(CViewMgr.getInstance().countCoreData(flowRoot, 5, null, null, queueFilter));
		stastic.setChecking(
				CViewMgr.getInstance().countCoreData(flowRoot, 10, null, null, queueFilter));
		stastic.setPooling(
				CViewMgr.getInstance().countCoreData(flowRoot, 3, null, null, queueFilter));
		stastic.setRunning(
				CViewMgr.getInstance().countCoreData(flowRoot, 4, null, null, queueFilter));
		stastic.setRun_Failed(
				CViewMgr.getInstance().countCoreData(flowRoot, 6, null, null, queueFilter));
		stastic.setRun_IgnoreFailed(
				CViewMgr.getInstance().countCoreData(flowRoot, 7, null, null, queueFilter));
		stastic.setRun_Terminated(
				CViewMgr.getInstance().countCoreData(flowRoot, 8, null, null, queueFilter));
		stastic.setSuspend(
				CViewMgr.getInstance().countCoreData(flowRoot, 2, null, null, queueFilter));
		stastic.setWaiting(
				CViewMgr.getInstance().countCoreData(flowRoot, 9, null, null, queueFilter));
		return stastic;
	}
}
