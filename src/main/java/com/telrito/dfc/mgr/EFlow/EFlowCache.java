/*
 * Keeps an in-memory view of one execution flow: its nodes keyed by RDN, its links keyed by link
 * RDN, and a source-to-target relation cache built from those links. initCache fills the view from
 * the persisted child nodes and links. The create and delete methods write to the model store and
 * commit, and only then update the caches; on failure they roll back. Link changes update
 * _allLinks and _relCache together under one lock object, so the two stay in step. Read methods
 * derive scheduling answers from the relation cache, such as which nodes may run after a set of
 * successful nodes, and a backward walk over source edges rejects a link that would close a cycle.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.DCoreRelationCache;
import com.telrito.dfc.mgr.DeadCycleException;
import com.telrito.dfc.mgr.FlowLinkKey;
import com.telrito.dfc.mgr.FlowNodeKey;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDMgrConn;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import modeldef.com.telrito.dfc.EFlow.EFlowLinkMo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class EFlowCache extends BaseMgr {

	public static final String LOG = "EFlow Cache";

	/**
	 * Volatile so that a flow object swapped in by updateFlowMo is seen by threads already using
	 * this cache.
	 */
	volatile EFlowMo _flow = null;

	ConcurrentHashMap<String, EFlowNode> _mapNode = new ConcurrentHashMap<String, EFlowNode>();

	/**
	 * A fresh unique string used only as a monitor, so that _allLinks and _relCache are changed
	 * together and never seen half-updated by another link operation.
	 */
	String _LockLinkOP = ToolUtilities.allockUUID();

	Map<String, FlowLinkKey> _allLinks = new ConcurrentHashMap<String, FlowLinkKey>();

	DCoreRelationCache _relCache = new DCoreRelationCache();

	public EFlowCache(EFlowMo flow) {
		this._flow = flow;

	}

	public void updateFlowMo(EFlowMo newFlow) {
		this._flow = newFlow;
	}

	/**
	 * Does not clear the maps first, so a second call overwrites entries with the same RDN but
	 * keeps entries no longer persisted; the connection is released even if loading fails.
	 */
	public void initCache() throws Exception {
		MDMgrConn moMgr = getMoMgr();
		try {
			List<ManagedData> lstNodes = EFlowMgr.getInstance().getChildENode_Simple(moMgr, getFlowMo().getRDN());
			for (ManagedData mo : lstNodes) {
				EFlowNodeMo node = (EFlowNodeMo) mo;
				this._addNodeCache(node);
			}

			List<ManagedData> lstLinks = EFlowMgr.getInstance().getChildLink_Simple(moMgr, getFlowMo().getRDN());
			for (ManagedData lnk : lstLinks) {
				EFlowLinkMo link = (EFlowLinkMo) lnk;
				this._addLinkCache(link);
			}
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	public EFlowMo getFlowMo() {
		return _flow;
	}

	public DCoreRelationCache getRelationCache() {
		return _relCache;
	}

	public EFlowNode getCacheNode(String sRDN) {
		return _mapNode.get(sRDN);
	}

	/**
	 * 查找 PSM 作业对应的调度节点
	 * 
	 * @param psmMO
	 * @param sJobName
	 * @return
	 * @throws McException
	 */
	public EFlowNode getFlowNodeOfPsm(ManagedData psmMO, String sJobName) throws McException {
		return findNodeByGUID(PIMBase.getGUID(psmMO), sJobName);
	}

	/**
	 * 如果不存在该依赖的调度节点，创建依赖的调度节点
	 * 
	 * @param sJobName
	 * @param psm
	 * @param ignoreVersion
	 * @return
	 * @throws Exception
	 */
	public EFlowNode createFlowNodeOfPsm(String sJobName, ManagedData psm, boolean ignoreVersion) throws Exception {

		// Nodes are matched by the pool name built from the PSM's GUID and the job name, so the
		// same PSM with another job gets its own node.
		EFlowNode nodeKey = getFlowNodeOfPsm(psm, sJobName);
		if (nodeKey == null) {
			EFlowNodeMo newNode = new EFlowNodeMo();
			newNode.setDependPSM(psm, sJobName);// 调度依赖
			newNode.setPeriod(getFlowMo().getPeriodic().getPeriodic());
			// createNodeMO puts the committed node into _mapNode, which is why the lookup by the
			// new RDN right after it finds the node.
			newNode = createNodeMO(newNode, ignoreVersion);
			nodeKey = getCacheNode(newNode.getRDN());
		}

		return nodeKey;
	}

	/**
	 * Linear scan over all cached links, returning the first whose source and destination RDNs
	 * both match, or null.
	 */
	public FlowLinkKey findLink(String src, String dst) {
		Collection<FlowLinkKey> colLink = _allLinks.values();
		for (FlowLinkKey key : colLink) {
			if (ToolUtilities.isStringEqual(key.getSrc(), src) && ToolUtilities.isStringEqual(key.getDst(), dst)) {
				return key;
			}
		}
		return null;
	}

	public EFlowLinkMo createFlowLink(String sourceRND, String targetRDN) throws McException {

		// A duplicate is refused before any store work or cycle check, so nothing is written.
		if (containsRelation(sourceRND, targetRDN))
			throw new RuntimeException("Link already exists");
		// The cycle check runs only when the plugin asks for it for this flow and pair; it throws
		// before the link is built, so a cyclic link is never stored.
		if (EFlowPlugin.getPlugin().isCheckDeadCycle(getFlowMo(), sourceRND, targetRDN)) {
			checkDeadCycle(null, sourceRND, targetRDN);
		}
		EFlowLinkMo link = new EFlowLinkMo();
		link.setPDN(getFlowMo().getRDN());
		link.setSrc(sourceRND);
		link.setDst(targetRDN);

		MDMgrConn conn = getMoMgr();
		try {
			link = (EFlowLinkMo) conn.createMO(link);
			conn.commit();
			// The cache is updated only after the commit succeeds, so a rolled-back link never
			// appears in _allLinks or the relation cache.
			_addLinkCache(link);

		} catch (Throwable err) {
			rollback(conn);
			throw new McException(err);
		} finally {
			releaseMoMgr(conn);
		}

		return link;
	}

	/**
	 * A missing source PSM is an error, but a missing destination PSM is not: then only the source
	 * node is ensured and null is returned. Null is also returned when the link already exists, so
	 * callers cannot tell these cases apart from the result.
	 */
	public ManagedData importFlowLink(String srcGUID, String srcJob, String dstGUID, String dstJob) throws Exception {

		ManagedData srcPSM = mdaMgr.getInstance().getPSMByGUID(srcGUID);
		ManagedData dstPSM = mdaMgr.getInstance().getPSMByGUID(dstGUID);
		if (srcPSM == null)
			throw new Exception(SrvRes.getString("Can not find PSM") + " : " + srcGUID);

		FlowNodeKey srcCoreNode = getFlowNodeOfPsm(srcPSM, srcJob);
		FlowNodeKey dstCoreNode = null;
		if (dstPSM != null) {
			dstCoreNode = getFlowNodeOfPsm(dstPSM, dstJob);
		}

		if (srcCoreNode == null) {
			srcCoreNode = createFlowNodeOfPsm(srcJob, srcPSM, false);
		}

		if (dstPSM != null) {
			if (dstCoreNode == null) {
				dstCoreNode = createFlowNodeOfPsm(dstJob, dstPSM, false);
			}

			if (!containsRelation(srcCoreNode.getRDN(), dstCoreNode.getRDN()))
				return createFlowLink(srcCoreNode.getRDN(), dstCoreNode.getRDN());
		}
		return null;
	}

	public void deleteFlowLink(String src, String dst) throws McException {
		// Deleting a link that is not cached is a silent no-op; the cache entry is removed only
		// after the delete commits.
		FlowLinkKey lnk = findLink(src, dst);
		if (lnk == null)
			return;
		MDMgrConn trans = getMoMgr();
		try {
			trans.deleteMO(lnk.getRdn());
			trans.commit();
			_deleteLinkCache(lnk.getRdn(), lnk.getSrc(), lnk.getDst());
		} catch (Throwable err) {
			rollback(trans);
			throw new McException(err);
		} finally {
			releaseMoMgr(trans);
		}
	}

	/**
	 * Returns the first node whose name equals the given name, in the map's iteration order, or
	 * null.
	 */
	public EFlowNode findNodeByName(String poolName) {
		Collection<EFlowNode> colNodes = _mapNode.values();
		for (EFlowNode node : colNodes) {
			if (ToolUtilities.isStringEqual(node.getName(), poolName)) {
				return node;
			}
		}
		return null;
	}

	public EFlowNode findNodeByGUID(String guid, String job) {
		return findNodeByName(PIMBase.getPoolName(guid, job));
	}

	public List<EFlowNode> getAllCachedNodes() {
		// Returns a copy, so callers may change the list without touching the cache.
		return new ArrayList<EFlowNode>(_mapNode.values());
	}
	
	public Set<String> getAllCachedNodeRdns(){
		// A sorted copy of the node RDNs.
		return new TreeSet<String>(_mapNode.keySet());
	}

	public HashMap<String, String> getAllNodeQueues() {
		HashMap<String, String> mapRet = new HashMap<String, String>();
		for (Map.Entry<String, EFlowNode> ent : _mapNode.entrySet()) {
			mapRet.put(ent.getKey(), ent.getValue().getQueue());
		}
		return mapRet;
	}

	public Map<String, Integer> getInitialStatus() {
		Map<String, Integer> mapRet = new HashMap<String, Integer>();
		for (String rdn : _mapNode.keySet()) {
			mapRet.put(rdn, 9);
		}
		return mapRet;
	}

	/**
	 * Returns the live map itself, unlike the copying getters, so changes through it alter the
	 * cache.
	 */
	public Map<String, EFlowNode> getCacheMap() {
		return _mapNode;
	}

	public int getTotalCount() {
		return _mapNode.size();
	}

	public List<FlowLinkKey> getAllLinks() {
		List<FlowLinkKey> list = new ArrayList<FlowLinkKey>(_allLinks.values());
		return list;
	}

	public List<EFlowNode> findAloneNode() {
		List<EFlowNode> lstRet = new ArrayList<EFlowNode>();
		List<EFlowNode> lstAll = getAllCachedNodes();
		for (EFlowNode node : lstAll) {
			if (getRelationCache().isAloneNode(node.getRDN())) {
				lstRet.add(node);
			}
		}
		return lstRet;
	}

	/**
	 * Builds a source-only EFlowLinkInfo for each node the relation cache reports as alone,
	 * skipping nodes whose depended-on PSM no longer resolves.
	 */
	public List<EFlowLinkInfo> getAlonRelation() throws McValidationException, McException {
		List<EFlowLinkInfo> lstAlone = new ArrayList<EFlowLinkInfo>();
		List<EFlowNode> lstAloneNode = findAloneNode();
		if (ToolUtilities.isCollectionEmpty(lstAloneNode)) {
			return lstAlone;
		}
		for (EFlowNode coreNode : lstAloneNode) {
			ManagedData srcPsm = mdaMgr.getInstance().getMo(coreNode.getDependenceRDN());
			if (srcPsm == null) {
				continue;
			}
			EFlowLinkInfo srcLink = convert2Link(coreNode, null);
			lstAlone.add(srcLink);
		}
		return lstAlone;

	}

	/**
	 * With a null dstNode only the source fields are filled, which is how alone nodes are
	 * reported.
	 */
	public EFlowLinkInfo convert2Link(EFlowNode srcNode, EFlowNode dstNode) {
		EFlowLinkInfo link = new EFlowLinkInfo();
		{
			String srcGuid = PIMBase.getGuidByPoolName(srcNode.getName());
			link.setSrcRdn(srcNode.getRDN());
			link.setSrcGuid(srcGuid);
			link.setSrcJobName(srcNode.getDependJob());
			link.setSrcCopy(srcNode.isCopy());
		}
		if (dstNode != null) {
			String dstGuid = PIMBase.getGuidByPoolName(dstNode.getName());
			link.setDstRdn(dstNode.getRDN());
			link.setDstGuid(dstGuid);
			link.setDstJobName(dstNode.getDependJob());
			link.setDstCopy(dstNode.isCopy());
		}
		return link;
	}

	public SrvProgressIntf<List<EFlowLinkInfo>> getAllRelation() throws RemoteException {
		SrvProgressImpl<List<EFlowLinkInfo>> srvProg = new SrvProgressImpl<>();
		// The work is started asynchronously with the method named by the string, so renaming
		// doGetAllRelation would break this call; the caller polls the returned progress object
		// for the result.
		ToolUtilities.asynCallFunction(this, "doGetAllRelation", new Object[] { srvProg });
		return srvProg;
	}

	public void doGetAllRelation(SrvProgressImpl<List<EFlowLinkInfo>> srvProg) {
		try {
			List<EFlowLinkInfo> lstResult = getAllRelation(srvProg);
			srvProg.setResult(lstResult);
		} catch (Throwable err) {
			srvProg.setException(err);
		} finally {
			// Cleared in finally, so the poller sees the task end on success and on failure alike.
			srvProg.setIsAlive(false);
		}
	}

	/**
	 * Returns the alone-node entries first, then one entry per source-target pair in the relation
	 * cache whose two nodes are cached and whose PSMs still resolve. A cancel request returns what
	 * has been gathered so far.
	 */
	public List<EFlowLinkInfo> getAllRelation(ProgressControllerFEIntf progCtrl)
			throws McValidationException, McException {

		ProgressCtrlUtil.sendProcess(progCtrl, 1, SrvRes.getString("Analysis Alone node of") + " : " + getFlowMo().getName(), true);

		List<EFlowLinkInfo> lstLinks = getAlonRelation();

		Map<String, Set<String>> lstSourceTarget = _relCache.getAllSource2Target();
		if (ToolUtilities.isMapEmpty(lstSourceTarget)) {
			return lstLinks;
		}
		ProgressCtrlUtil.sendProcess(progCtrl, 5, SrvRes.getString("Analysis Core Relation of") + " : " + getFlowMo().getName(), true);

		int iCnt = lstSourceTarget.keySet().size();
		int iPos = 5;

		Iterator<String> itSrc = lstSourceTarget.keySet().iterator();
		while (itSrc.hasNext()) {
			if (ProgressCtrlUtil.isCancel(progCtrl)) {
				return lstLinks;
			}
			String srcRdn = itSrc.next();
			Set<String> setDst = lstSourceTarget.get(srcRdn);
			if (!ToolUtilities.isCollectionEmpty(setDst)) {

				EFlowNode srcNode = getCacheNode(srcRdn);
				if (srcNode != null) {

					ManagedData srcPsm = mdaMgr.getInstance().getMo(srcNode.getDependenceRDN());
					if (srcPsm != null) {

						ProgressCtrlUtil.sendProcess(progCtrl, 5 + iPos * 95 / iCnt, SrvRes.getString("Analysis Core Relation of") + " - " + getFlowMo().getName() + " : " + srcNode.getName(), true);

						for (String dstRdn : setDst) {

							EFlowNode dstNode = getCacheNode(dstRdn);
							if (dstNode == null) {
								continue;
							}

							ManagedData dstPsm = mdaMgr.getInstance().getMo(dstNode.getDependenceRDN());
							if (dstPsm == null) {
								continue;
							}

							EFlowLinkInfo link = convert2Link(srcNode, dstNode);
							lstLinks.add(link);
						}
					}
				}
			}
			// Advances for every source key, even skipped ones, so the reported progress tracks
			// the position in the key set.
			iPos++;
		}
		return lstLinks;
	}

	/**
	 * Fills an empty parent DN with the flow's DN. Version tracking on the connection is turned
	 * off when ignoreVersion is true. The node is cached only after a successful commit.
	 */
	public EFlowNodeMo createNodeMO(EFlowNodeMo mo, boolean ignoreVersion) throws McException {
		if (mo == null)
			return null;
		if (ToolUtilities.isStringEmpty(mo.getPDN())) {
			mo.setPDN(getFlowMo().getDN());
		}
		MDMgrConn conn = getMoMgr();
		conn.setVersionEnable(!ignoreVersion);

		try {
			EFlowNodeMo newMo = (EFlowNodeMo) conn.createMO(mo);
			conn.commit();
			_addNodeCache(newMo);

			return newMo;
		} catch (Throwable err) {
			rollback(conn);
			throw new McException(err);
		} finally {
			releaseMoMgr(conn);
		}
	}

	protected EFlowNode _addNodeCache(EFlowNodeMo nodeMo) {
		EFlowNode node = new EFlowNode(nodeMo);
		addNodeCache(node);
		return node;
	}

	protected void addNodeCache(EFlowNode node) {
		_mapNode.put(node.getRDN(), node);
	}

	/**
	 * Rollback errors are only logged, so the caller can still rethrow the error that caused the
	 * rollback.
	 */
	public static void rollback(MDMgrConn conn) {
		try {
			if (conn != null)
				conn.rollback();
		} catch (Throwable exp) {
			ToolUtilities.fatal(LOG, exp);
		}
	}

	public boolean containsRelation(String src, String dst) {
		return getRelationCache().containsRelation(src, dst);
	}

	/**
	 * The node entry is removed outside the lock, but its links and its relations are removed
	 * inside it. Link RDNs are collected first and removed in a second pass, so entries are not
	 * deleted while the values view is being iterated.
	 */
	protected void _deleteNodeCache(String nodeRdn) {

		_mapNode.remove(nodeRdn);

		synchronized (_LockLinkOP) {

			Set<String> delLinks = new TreeSet<String>();
			Collection<FlowLinkKey> colLink = _allLinks.values();
			for (FlowLinkKey key : colLink) {
				if (ToolUtilities.isStringEqual(key.getSrc(), nodeRdn) || ToolUtilities.isStringEqual(key.getDst(), nodeRdn)) {
					delLinks.add(key.getRdn());
				}
			}
			for (String delLnk : delLinks) {
				_allLinks.remove(delLnk);
			}
			_relCache.removeOneNode(nodeRdn);
		}
	}

	/**
	 * Changes the cached node in place and does nothing when the RDN is not cached; nothing is
	 * written to the store here.
	 */
	protected void _updateNodeNameAndQueueAndPriority(String nodeRdn, String newName, String newQueue, int priority ,String resourceIDs) {
		EFlowNode node = _mapNode.get(nodeRdn);
		if (node == null)
			return;
		node.setName(newName);
		node.setQueue(newQueue);
		node.setPriority(priority);
		node.setRes(resourceIDs);
	}

	protected void _addLinkCache(EFlowLinkMo lnkMo) {
		synchronized (_LockLinkOP) {
			_allLinks.put(lnkMo.getRDN(), new FlowLinkKey(lnkMo));
			_relCache.addRelation(lnkMo.getSrc(), lnkMo.getDst());
		}
	}

	protected void _deleteLinkCache(String lnkRdn, String src, String dst) {
		synchronized (_LockLinkOP) {
			_allLinks.remove(lnkRdn);
			_relCache.removeRelation(src, dst);
		}
	}

	/**
	 * 
	 * @param okNodes [in] nodes that are executed successfully
	 */
	public Set<ENodeRunInfo> queryNextRunnableNodes(Set<String> okNodes) {
		// Nodes already in okNodes are never returned. Alone and first-layer nodes are returned
		// even when okNodes is empty. Any other node is returned only when every source is in
		// okNodes. For example, with links A->C and B->C and okNodes {A, B}, C is returned, but
		// with {A} alone it is not.
		boolean hasOK = !ToolUtilities.isObjectEmpty(okNodes);
		// A TreeSet, so the result is ordered by ENodeRunInfo's natural ordering and entries that
		// compare equal collapse to one.
		Set<ENodeRunInfo> setReady = new TreeSet<ENodeRunInfo>();
		for (String rdn : _mapNode.keySet()) {
			if (hasOK && okNodes.contains(rdn)) {
				continue;
			}
			EFlowNode node = _mapNode.get(rdn);
			ENodeRunInfo nodeRun = new ENodeRunInfo(node.getRDN(), node.getQueue(), node.getPriority(), node.getRes());
			// node, dont have any relation 孤立节点，不管是否执行成功，都标记于返回
			if (getRelationCache().isAloneNode(rdn)) {
				setReady.add(nodeRun);
				continue;
			}
			// mean it is first node
			if (getRelationCache().isFirstLayer(rdn)) {
				setReady.add(nodeRun);// 首节点,不管是否执行成功，都标记于返回
				continue;
			}

			// now test is it ready by source node
			if (hasOK) {
				Set<String> allSrc = getRelationCache().getSource(rdn);
				boolean allSrcOk = true;
				// A null source set leaves allSrcOk true, so such a node counts as ready once
				// okNodes is non-empty.
				if (allSrc != null) {
					for (String src : allSrc) {
						if (!okNodes.contains(src)) {
							allSrcOk = false;
							break;
						}
					}
				}

				if (allSrcOk) {
					setReady.add(nodeRun);
					continue;
				}
			}
		}
		return setReady;
	}

	public Set<ENodeRunInfo> getNodeRunInfo(Collection<String> nodes) {

		Set<ENodeRunInfo> setRet = new TreeSet<ENodeRunInfo>();
		if (ToolUtilities.isObjectEmpty(nodes)) {
			return setRet;
		}
		for (String rdn : nodes) {
			EFlowNode node = _mapNode.get(rdn);
			if (node != null) {
				setRet.add(new ENodeRunInfo(rdn, node.getQueue(), node.getPriority(), node.getRes()));
			}
		}
		return setRet;
	}

	/**
	 * Builds a separate relation cache holding each edge from a successful node to its targets,
	 * plus every other source edge into those targets. A caller can then check each next-layer
	 * node against all of its predecessors, not just the successful ones. For example, with
	 * okNodes {A} and links A->C and B->C, the result holds both A->C and B->C.
	 */
	public DCoreRelationCache queryNextLayer(Collection<String> okNodes) {
		DCoreRelationCache rel = new DCoreRelationCache();
		for (String okNode : okNodes) {
			Set<String> allDst = getRelationCache().getTarget(okNode);
			if (allDst == null) {
				continue;
			}

			for (String dst : allDst) {
				rel.addRelation_Unsafe(okNode, dst);

				// now process other sources
				Set<String> allSrcOfDst = getRelationCache().getSource(dst);
				if (allSrcOfDst != null) {
					for (String srcOfDst : allSrcOfDst) {
						rel.addRelation_Unsafe(srcOfDst, dst);
					}
				}
			}
		}

		return rel;
	}

	/**
	 * Volatile and read at every recursion step, so setting it during a running check stops that
	 * check at its next step.
	 */
	volatile boolean ignoreDeadCycleCheck = false;

	public void setIgnoreDeadCycleCheck(boolean ignore) {
		this.ignoreDeadCycleCheck = ignore;
	}

	/**
	 * Adding sSource->sTarget would close a cycle when sTarget already reaches sSource, so the
	 * check walks source edges backwards from sSource looking for sTarget.
	 */
	public void checkDeadCycle(ProgressControllerFEIntf prog, String sSource, String sTarget) throws McValidationException, McException, DeadCycleException {
		if (ignoreDeadCycleCheck)
			return;

		checkDeadCycle(prog, sSource, sTarget, new LinkedList<String>(), new HashSet<String>());
	}

	protected void checkDeadCycle(ProgressControllerFEIntf prog, String sSource, String sTarget, List<String> lstCheckRoute, Set<String> history) throws McValidationException, McException, DeadCycleException {
		if (ignoreDeadCycleCheck)
			return;
		ProgressCtrlUtil.assertCancel(prog);

		// Hits when the walk reaches the target, or when it meets a node already on the current
		// route, which is an existing cycle among the ancestors. Example: with links A->B and
		// B->C, creating C->A walks C, then B, then A, and the route [A, B, C] is reported as
		// names A, B, C, A.
		if (ToolUtilities.compareString(sSource, sTarget) == 0 || lstCheckRoute.contains(sSource)) {
			lstCheckRoute.add(0, sSource);

			List<String> lstDesc = new ArrayList<String>();

			for (String srdn : lstCheckRoute) {
				EFlowNode node = getCacheNode(srdn);
				if (node == null) {
					lstDesc.add(srdn);
				} else {
					lstDesc.add(node.getName());
				}
			}
			// Repeats the first name at the end so the description reads as a closed loop.
			lstDesc.add(lstDesc.get(0));

			throw new DeadCycleException(SrvRes.getString("Found dead cycle of") + " \"" + lstDesc.get(0) + "\"" , lstDesc);
		}

		Set<String> setSofS = _relCache.getSource(sSource);
		if (ToolUtilities.isCollectionEmpty(setSofS)) {
			return;
		}
		// The node is added to the route before the history check, so a route ending at an already
		// expanded node is still recorded but not expanded again.
		lstCheckRoute.add(0, sSource);

		// Each node's sources are expanded only once per check, which keeps the walk bounded when
		// many paths reach the same node.
		if (history.contains(sSource)) {
			return;
		}
		history.add(sSource);

		for (String sos : setSofS) {
			// Each branch gets its own copy of the route, so sibling branches do not see each
			// other's nodes as part of their path.
			List<String> subRoute = new ArrayList<String>(lstCheckRoute);
			checkDeadCycle(prog, sos, sTarget, subRoute, history);
		}
	}
}
