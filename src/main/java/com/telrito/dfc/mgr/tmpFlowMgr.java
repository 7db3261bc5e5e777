/*
 * Manages temporary data flows: DCoreRoot objects with flowType "temp flow", kept under a single
 * TmpFlowRoot that this singleton finds or creates on first use and refuses to delete.
 * saveTempFlow is the central write path. It validates node names and refuses to edit a running
 * flow. It then creates or updates the flow object and reconciles its pool nodes and pipes through
 * the DCoreCache obtained from FlowMgr. importTmpFlow rebuilds a flow from a SimpleTempFlow's
 * folder path and relation links, then hands it to saveTempFlow. The GUI listing runs
 * asynchronously and reports its result and progress through a SrvProgressImpl.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.tempFlow.SimpleTempFlow;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MDRelationShipIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.LikeNameValuePair;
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

import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;
import modeldef.com.telrito.dfc.datacore.TmpFlowRoot;

/**
 * 临时流程管理 Temp flow manager
 */
public class tmpFlowMgr extends BaseMgr {
	public final static String LOG = "Temp Flow Mgr";
	private static tmpFlowMgr _instance = null;

	/**
	 * Creates the instance lazily on the first call; the constructor is private, so this is the
	 * only way to obtain one.
	 */
	public static tmpFlowMgr getInstance() {
		if (_instance == null) {
			_instance = new tmpFlowMgr();
		}
		return _instance;
	}

	private tmpFlowMgr() {
	}
	/**
	 * Caches the root after getRoot has loaded or created it, so later calls skip the lookup.
	 */
	TmpFlowRoot _coreJobRoot = null;

	public synchronized TmpFlowRoot getRoot() {
		if (_coreJobRoot == null) {
			MDMgrConn moMgr = null;
			try {
				moMgr = getMoMgr();
				// Lists every stored TmpFlowRoot: none leads to creating one, more than one leads
				// to deleting the extras.
				List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(TmpFlowRoot.class));
				if (lstRoot == null || lstRoot.isEmpty()) {
					// 如果不存在，则创建对应节点
					_coreJobRoot = new TmpFlowRoot();
					_coreJobRoot = (TmpFlowRoot) createMo(_coreJobRoot);
				} else {
					// Removes from the front until one is left, so the last listed root survives:
					// with [A, B, C], A and B are deleted and C becomes the cached root.
					while (lstRoot.size() > 1) {
						// 如果存在多个，清除重复
						TmpFlowRoot dirtyRoot = (TmpFlowRoot) lstRoot.remove(0); // remove first ,and delete
						deleteMo(dirtyRoot.getRDN());
					}
					_coreJobRoot = (TmpFlowRoot) lstRoot.get(0);
				}
			} catch (Throwable err) {
				// Wraps any failure, including checked McException, as unchecked so getRoot
				// callers need not declare it; the connection is still released in finally.
				throw new RuntimeException(err);
			} finally {
				releaseMoMgr(moMgr);
			}
		}
		return _coreJobRoot;
	}

	/**
	 * 不允许删除根节点 The root node can not be deleted
	 */
	@Override
	public ManagedData deleteMo(String srdn) throws McException {
		// Compares against the RDN of the cached root, which getRoot creates first if it does not
		// exist yet.
		if (getRoot().getRDN().equals(srdn)) {
			throw new McException("Can not delete root");
		}
		return super.deleteMo(srdn);
	}

	/**
	 * Matches the exact name AND flowType "temp flow", returning the first hit or null;
	 * createNewTempFlow and saveTempFlow rely on this to tell a new flow from an existing one.
	 */
	public DCoreRoot getTmpFlowByName(String sName) throws Exception {
		MDMgrConn moMgr = getMoMgr();

		try {
			NameValuePair<String> nv1 = new NameValuePair<>("name", sName);
			NameValuePair<String> nv2 = new NameValuePair<>("flowType", "temp flow");
			List<NameValuePair> nvLst = new ArrayList<>();
			nvLst.add(nv1);
			nvLst.add(nv2);

			AndOPNameValue andNv = new AndOPNameValue(nvLst);

			List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(DCoreRoot.class), (NameValuePair) andNv);
			if (!ToolUtilities.isObjectEmpty(lstMo)) {
				return (DCoreRoot) lstMo.get(0);
			}
			return null;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	public List<DCoreRoot> getTmpFlowsByName(String sName) throws Exception {
		List<DCoreRoot> lstRet = new ArrayList<>();
		MDMgrConn moMgr = getMoMgr();

		try {
			// Turns user wildcards into SQL-style ones and wraps the pattern for substring
			// matching, e.g. "ab*c" becomes "%ab%c%".
			sName = ToolUtilities.replaceAll(sName, "*", "%");
			NameValuePair<String> nv1 = (NameValuePair) new LikeNameValuePair("name", "%" + sName + "%");
			NameValuePair<String> nv2 = new NameValuePair<>("flowType", "temp flow");
			List<NameValuePair> nvLst = new ArrayList<>();
			nvLst.add(nv1);
			nvLst.add(nv2);

			AndOPNameValue andNv = new AndOPNameValue(nvLst);

			List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(DCoreRoot.class), (NameValuePair) andNv);
			if (!ToolUtilities.isObjectEmpty(lstMo)) {
				for (ManagedData mo : lstMo) {
					lstRet.add((DCoreRoot) mo);
				}
			}
			// Returns an empty list, never null, when nothing matches.
			return lstRet;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	public List<DCoreRoot> getAllTmpFlow() throws Exception {
		List<DCoreRoot> lstRet = new ArrayList<>();
		MDMgrConn moMgr = getMoMgr();

		try {
			NameValuePair<String> nv = new NameValuePair<>("flowType", "temp flow");
			List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(DCoreRoot.class), nv);
			// Returns the empty list rather than null when no temp flow exists.
			if (ToolUtilities.isObjectEmpty(lstMo)) {
				return lstRet;
			}
			for(ManagedData mo: lstMo){
				lstRet.add((DCoreRoot) mo);
			}
			return lstRet;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	public DCoreRoot getJobFlowRoot(String sJobRDN) throws McValidationException, McException {
		return (DCoreRoot) getMo(sJobRDN);
	}

	/**
	 * 根据Pool获取其所属的DCoreRoot对象 Gets the DCoreRoot object that owns the given pool
	 *
	 * @param corePool
	 * @return 对应的DCoreRoot Corresponding DCoreRoot
	 */
	public DCoreRoot getCoreJobByPoolRDN(DCorePool corePool) {
		return getCoreJobByPoolRDN(corePool.getRDN());
	}

	/**
	 * 根据Pool的RDN获取其所属的DCoreRoot对象 Gets the DCoreRoot object that owns the pool with the given RDN
	 *
	 * @param sRootRDN
	 * @return 对应的DCoreRoot Corresponding DCoreRoot
	 */
	public DCoreRoot getCoreJobByPoolRDN(String sRootRDN) {
		MDMgrConn conn = null;
		try {
			conn = getMoMgr();
			// Resolves the pool RDN to its full DN, takes the parent DN and converts it back to an
			// RDN, so the pool's direct parent is taken as the owning DCoreRoot.
			String sCacheRootDN = DNParser.getRDN(DNParser.getPDN(conn.getDN(sRootRDN)));// RootDN
			return (DCoreRoot) conn.getMO(sCacheRootDN);
		} catch (McException exp) {
			// McException is logged and turned into a null result instead of being thrown.
			ToolUtilities.error(exp);
			return null;
		} finally {
			releaseMoMgr(conn);
		}
	}

	public synchronized DCoreRoot createNewTempFlow(DCoreRoot tmpFlow, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes) throws Exception {
		// 设置正确的父节点 set correct parents
		if (ToolUtilities.isStringEmpty(tmpFlow.getPDN())) {
			tmpFlow.setPDN(getRoot().getRDN());
		}
		DCoreRoot existFlow = getTmpFlowByName(tmpFlow.getName());
		// Rejects creation when a temp flow with the same name exists; saveTempFlow alone would
		// instead overwrite that flow.
		if (existFlow != null) {
			throw new Exception(SrvRes.getString("Temp flow name is duplicated"));
		}
		return saveTempFlow(tmpFlow, allNodes, allPipes);
	}

	public synchronized DCoreRoot saveTempFlow(DCoreRoot tmpFlow, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes) throws Exception {
		{// 检查冲突 Conflict checking
			// Node names must be unique within the flow: two nodes both named "jobA" abort the
			// save before anything is written.
			Set<String> setNodes = new TreeSet<>();
			if (allNodes != null) {
				for (DCoreCacheNode node : allNodes.values()) {
					if (setNodes.contains(node.getName())) {
						throw new Exception(SrvRes.getString("Found duplicated core node") + " : " + node.getName());
					}
					setNodes.add(node.getName());
				}
			}
		}

		DCoreCache coreCache;
		// A positive ID means the flow is already stored, so its cache is checked first and a
		// currently running flow cannot be changed.
		if (tmpFlow.getID() > 0) {
			coreCache = FlowMgr.getInstance().getOrCreateJobCache(tmpFlow.getRDN());
			if (coreCache != null) {
				coreCache.EXT_ThrowRejectNewException();
				if (coreCache.isCurrentRunning()) {
					throw new Exception(SrvRes.getString("Flow is running. Please terminate first."));// Flow is running. Please terminate first.
				}
			}
		} else {
			coreCache = null;
		}
		// Every saved flow is forced to temp type and non-periodic; an unset or non-positive
		// operation time becomes the current time.
		tmpFlow.setFlowType("temp flow");
		tmpFlow.setPeriodic(DCorePeriodic.PERIODIC_NONE);
		if (tmpFlow.getOpTimeMill() <= 0) {
			tmpFlow.setOpTime(System.currentTimeMillis());
		}
		// The name decides create versus update: without a match the flow is created, otherwise it
		// takes the stored flow's ID and parent and is saved through that flow's cache.
		DCoreRoot existFlow = getTmpFlowByName(tmpFlow.getName());
		if (existFlow == null) {
			existFlow = (DCoreRoot) createMo(tmpFlow);
			coreCache = FlowMgr.getInstance().getOrCreateJobCache(existFlow.getRDN());
		} else {
			// 沿用已有流程的ID和父节点 keep ID and parent of the existing flow
			tmpFlow.setID(existFlow.getID());
			tmpFlow.setPDN(existFlow.getPDN());
			coreCache = FlowMgr.getInstance().getOrCreateJobCache(existFlow.getRDN());
			coreCache.saveFlowRoot(tmpFlow);
			existFlow = coreCache.getDCoreRoot();
		}
		// The flow's cache is stopped and cleared before nodes and pipes are rewritten; the
		// finally block re-registers coreCache and fires DATAFLOW_CREATED whether the rewrite
		// succeeds or throws.
		FlowMgr.getInstance().stopAndClearCache(existFlow.getRDN(), true);
		try {
			// 更新节点 update node
			Map<String, DCoreCacheNode> mapExistNodes = new TreeMap<>();
			// Maps the RDN keys used by the caller (keys of allNodes and pipe endpoints) to server
			// RDNs: kept nodes map to themselves, new nodes to the RDN returned on creation.
			Map<String, String> mapRDN_Gui2Srv = new TreeMap<>();
			List<DCoreCacheNode> oldChild = coreCache.getAllCachedNodes();

			if (!ToolUtilities.isCollectionEmpty(oldChild)) {
				for (DCoreCacheNode oldNode : oldChild) {
					// Stored nodes whose RDN is not a key of allNodes are deleted; the rest are
					// kept and reused.
					if (allNodes.containsKey(oldNode.getRDN())) {
						mapExistNodes.put(oldNode.getRDN(), oldNode);
						mapRDN_Gui2Srv.put(oldNode.getRDN(), oldNode.getRDN());// 客户端和服务端RDN相同
					} else {
						coreCache.deleteDCoreMo(oldNode.getRDN());
					}
				}
			}

			if (!ToolUtilities.isObjectEmpty(allNodes)) {
				{
					//1. 检查Depend
					for (String oldRdn : allNodes.keySet()) {
						DCoreCacheNode newNode = allNodes.get(oldRdn);
						if (!mapExistNodes.containsKey(oldRdn)) {
							continue;
						}
						DCoreCacheNode existCoreNode = mapExistNodes.get(oldRdn);
						// For a kept node whose depend job changed, the pool is re-pointed at the
						// new PSM and job, made non-periodic, and its map entry is replaced by the
						// fresh cache node.
						if (!ToolUtilities.isStringEqual(existCoreNode.getDependJob(), newNode.getDependJob())) {
							ManagedData psm = mdaMgr.getInstance().getMo(newNode.getDependenceRDN());
							DCorePool existPool = (DCorePool) coreCache.getCachedMoClone(existCoreNode.getRDN());
							existPool.setPeriod(DCorePeriodic.PERIODIC_NONE.getPeriodic());
							existPool.setDependPSM(psm, newNode.getDependJob());
							existPool = (DCorePool) coreCache.updateDCoreMo(existPool, false);//must return replaced new clone
							mapExistNodes.put(existPool.getRDN(), coreCache.getCacheNode(existPool.getRDN()));
						}
					}
				}
				for (String oldRdn : allNodes.keySet()) {
					DCoreCacheNode newNode = allNodes.get(oldRdn);
					// Only keys with no kept node reach this point, so each one is created as a
					// new pool under the flow with ID -1 and period -1.
					if (mapExistNodes.containsKey(oldRdn)) {
						continue;
					}
					DCoreBase coreMo = newNode.createMo();
					coreMo.setID(-1);
					coreMo.setPDN(existFlow.getRDN());
					coreMo.setPeriod(-1);
					try {
						coreMo = (DCoreBase) coreCache.createDCoreMO(coreMo);
					} catch (Throwable err) {
						// PSM副本节点创建失败时跳过 skip PSM copy nodes that fail to be created
						if (newNode.isPsmCopy()) {
							// A skipped copy node gets no entry in mapRDN_Gui2Srv, so pipe
							// endpoints naming it translate to null below.
							continue;
						}
						ToolUtilities.throwException(err);
					}
					mapExistNodes.put(coreMo.getRDN(), coreCache.getCacheNode(coreMo.getRDN()));
					mapRDN_Gui2Srv.put(oldRdn, coreMo.getRDN());
				}
			}
			// 更新关系 update relations
			List<MDRelationShipIntf> allRel = coreCache.getAllDCorePipes();
			// Every existing pipe is dropped and the full set is rebuilt from allPipes, so pipes
			// missing from the input disappear.
			for (MDRelationShipIntf rel : allRel) {
				coreCache.deleteDCoreRelation(rel.getRDN());
			}

			if (!ToolUtilities.isObjectEmpty(allPipes)) {
				for (KeyValuePair pair : allPipes) {
					String src = (String) pair.getKey();
					String dst = (String) pair.getValue();
					// Pipe endpoints arrive as caller-side keys and must be translated to server
					// RDNs before relations can be created.
					src = mapRDN_Gui2Srv.get(src);
					dst = mapRDN_Gui2Srv.get(dst);
					// Skips pairs already present, so a pair listed twice yields one relation.
					if (!coreCache.containsRelation(src, dst)) {
						coreCache.createDCoreRelation(src, dst);
					}
				}
			}

			return existFlow;
		} finally {
			FlowMgr.getInstance().addJob2Cache(tmpFlow.getRDN(), coreCache);
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_CREATED, new Object[]{tmpFlow.getRDN()});
		}
	}

	// ========================================================
	// Simple Methods for GUI
	// ========================================================

	public SrvProgressIntf<List<SimpleTempFlow>> getAllTmpFlowSimple() throws RemoteException {
		SrvProgressImpl<List<SimpleTempFlow>> srvProg = new SrvProgressImpl<>();

		// Runs doGetAllTmpFlowSimple, named here by string, on another thread and returns the
		// progress object at once so the caller can poll it; that method's name must keep matching
		// this string.
		ToolUtilities.asynCallFunction(this, "doGetAllTmpFlowSimple", new Object[]{srvProg});
		return srvProg;
	}

	public void doGetAllTmpFlowSimple(SrvProgressImpl<List<SimpleTempFlow>> srvProg) {
		try {
			List<SimpleTempFlow> lstResult = getAllTmpFlowSimple(srvProg);
			// Stores either the result or the error, and isAlive is always cleared in finally so
			// pollers can tell the work has ended.
			srvProg.setResult(lstResult);
		} catch (Throwable err) {
			srvProg.setException(err);
		} finally {
			srvProg.setIsAlive(false);
		}
	}

	/**
	 * actual impl code
	 *
	 * @param progCtrl
	 * @return
	 * @throws Exception
	 */
	public List<SimpleTempFlow> getAllTmpFlowSimple(ProgressControllerFEIntf progCtrl) throws Exception {
		// Progress starts at 5, each flow i reports 5 + i*90/size, and the end reports 95; with 4
		// flows the steps are 5, 27, 50, 72.
		ProgressCtrlUtil.sendProcess(progCtrl, 5, SrvRes.getString("Prepare load temp flow") + " ... ", true);
		List<SimpleTempFlow> lstRet = new ArrayList<>();

		List<DCoreRoot> lstTmpFlow = getAllTmpFlow();
		if (ToolUtilities.isCollectionEmpty(lstTmpFlow)) {
			return lstRet;
		}
		for (int i = 0; i < lstTmpFlow.size(); i++) {
			// Cancelling returns the flows converted so far instead of failing.
			if (ProgressCtrlUtil.isCancel(progCtrl)) {
				return lstRet;
			}
			DCoreRoot tmpFlow = lstTmpFlow.get(i);

			int ipos = 5 + i * 90 / lstTmpFlow.size();
			ProgressCtrlUtil.sendProcess(progCtrl, ipos, SrvRes.getString("Load temp flow") + " : " + tmpFlow.getName(), true);
			lstRet.add(convertFlow2Simple(tmpFlow));
		}
		ProgressCtrlUtil.sendProcess(progCtrl, 95, SrvRes.getString("Begin transfer to GUI") + " ... ", true);

		return lstRet;
	}

	public SimpleTempFlow convertFlow2Simple(DCoreRoot tmpFlow) throws McValidationException, McException, TimeoutException {
		SimpleTempFlow sFlow = new SimpleTempFlow();
		sFlow.setFullPath(getFullParentPath(tmpFlow, getRoot().getName()));
		sFlow.setName(tmpFlow.getName());

		// Re-reads the flow by RDN for its time, pool size and ignore flag; relations come from
		// the flow's cache when it has one.
		DCoreRoot coreRoot = getJobFlowRoot(tmpFlow.getRDN());
		if (coreRoot != null) {
			sFlow.setOpTime(coreRoot.getOpTimeMill());
			sFlow.setPoolSize(coreRoot.getMaxPoolSize());
			sFlow.setIgnoreRelation(coreRoot.isIgnoreRelation());

			DCoreCache cache = FlowMgr.getInstance().getOrCreateJobCache(tmpFlow.getRDN());
			if (cache != null) {
				List<PsmJobLink> lstRelations = cache.getAllRelation(null);
				sFlow.setListRelation(lstRelations);
			}
		}
		return sFlow;
	}

	public void importTmpFlow(SimpleTempFlow tmpFlowSimple) throws Exception {
		tmpFlowSimple.getFullPath();
		// The full path is split on "//" and walked from the root, finding or creating one folder
		// per segment, e.g. "a//b" yields folder a under the root and b under a.
		List<String> s = ToolUtilities.getSplitedString(tmpFlowSimple.getFullPath(), "//");
		ManagedData pMo = getRoot();
		for (String name : s) {
			NameValuePair<String> nv = new NameValuePair<>("name", name);
			List<ManagedData> childMo = getChildMos(pMo.getRDN(), MDUtil.getClassNameForMo(TmpFlowFolder.class), nv, null, 0, 1);
			TmpFlowFolder existFolder = null;
			if (childMo != null && !childMo.isEmpty()) {
				existFolder = (TmpFlowFolder) childMo.get(0);
			}

			if (existFolder == null) {
				existFolder = (TmpFlowFolder) newMoByClassName(MDUtil.getClassNameForMo(TmpFlowFolder.class));
				existFolder.setPDN(pMo.getRDN());
				existFolder.setName(name);
				existFolder = (TmpFlowFolder) createMo(existFolder);
			}
			pMo = existFolder;
		}
		DCoreRoot tmpFlow = (DCoreRoot) newMoByClassName(MDUtil.getClassNameForMo(DCoreRoot.class));
		tmpFlow.setPDN(pMo.getRDN());
		tmpFlow.setFlowType("temp flow");
		tmpFlow.setPeriodic(DCorePeriodic.PERIODIC_NONE);
		tmpFlow.setName(tmpFlowSimple.getName());
		tmpFlow.setOpTime(tmpFlowSimple.getOpTime());
		tmpFlow.setIgnoreRelation(tmpFlowSimple.isIgnoreRelation());
		tmpFlow.setMaxPoolSize(tmpFlowSimple.getPoolSize());

		// Nodes are keyed by their name, which then serves as the caller-side key in saveTempFlow;
		// a later node with the same name replaces the earlier one.
		Map<String, DCoreCacheNode> mapAllNodes = new TreeMap<>();
		List<KeyValuePair> allPipes = new ArrayList<>();
		if (!ToolUtilities.isCollectionEmpty(tmpFlowSimple.getListRelation())) {
			for (PsmJobLink linkSimple : tmpFlowSimple.getListRelation()) {
				// 1. 添加Source节点
				String srcGuid = linkSimple.getSrcGuid();
				String srcJob = linkSimple.getSrcJobName();
				DCoreCacheNode srcNode = newCoreNode(srcGuid, srcJob, linkSimple.isSrcCopy());
				// A copy source whose PSM is missing drops the whole link; a link without a
				// destination adds only its source node.
				if (srcNode == null) {
					continue;
				}
				mapAllNodes.put(srcNode.getName(), srcNode);
				// 2. 添加Destination节点及关系
				if (!ToolUtilities.isStringEmpty(linkSimple.getDstGuid()) && !ToolUtilities.isStringEmpty(linkSimple.getDstJobName())) {
					DCoreCacheNode dstNode = newCoreNode(linkSimple.getDstGuid(), linkSimple.getDstJobName(), linkSimple.isDstCopy());
					if (dstNode == null) {
						continue;
					}
					mapAllNodes.put(dstNode.getName(), dstNode);
					allPipes.add(new KeyValuePair(srcNode.getName(), dstNode.getName()));
				}
			}
		}

		// Because saveTempFlow matches by name, importing a flow whose name already exists
		// overwrites that flow and keeps its existing parent instead of the imported path.
		saveTempFlow(tmpFlow, mapAllNodes, allPipes);
	}

	protected long _localID = 0;

	/**
	 * Hands out increasing IDs starting at 0, returns each value before incrementing, and restarts
	 * at 0 once the counter nears Long.MAX_VALUE.
	 */
	protected synchronized long allocID() {
		if (_localID >= Long.MAX_VALUE - 5) {
			_localID = 0;
		}
		return _localID++;
	}

	/**
	 * 根据PSM GUID以及jobName 创建一个临时节点 Create a temporary node based on the PSM GUID as well as jobName
	 *
	 * @param psmGUID   所属PSM GUID PSM GUID
	 * @param sJobName  对应的job名称 Corresponding job name
	 * @param isPsmCopy 为副本时找不到PSM返回null Return null instead of failing when the PSM of a copy is not found
	 * @return 生成的节点 Generated node
	 * @throws Exception
	 */
	protected DCoreCacheNode newCoreNode(String psmGUID, String sJobName, boolean isPsmCopy) throws Exception {
		if (ToolUtilities.isStringEmpty(psmGUID)) {
			throw new Exception(SrvRes.getString("PSM GUID is empty"));// PSM GUID is empty
		}
		if (ToolUtilities.isStringEmpty(sJobName)) {
			throw new Exception(SrvRes.getString("Job name is empty"));// Job name is empty
		}
		// Resolves the PSM from its GUID; a missing PSM throws unless the node is a copy.
		ManagedData srcPsm = mdaMgr.getInstance().getPSMByGUID(psmGUID);
		if (srcPsm == null) {
			if (isPsmCopy) {
				return null;
			}
			throw new Exception(SrvRes.getString("Can not find PSM") + " : " + psmGUID);// Can not find PSM: {}
		}

		// Builds an unsaved pool with ID -1 bound to the PSM and job, wrapped in a cache node that
		// saveTempFlow later creates through the cache.
		DCorePool srcMo = (DCorePool) newMoByClassName(MDUtil.getClassNameForMo(DCorePool.class));
		srcMo.setID(-1);
		srcMo.setDependPSM(srcPsm, sJobName);
		DCoreCacheNode srcNode = new DCoreCacheNode(srcMo);
		return srcNode;
	}
}
