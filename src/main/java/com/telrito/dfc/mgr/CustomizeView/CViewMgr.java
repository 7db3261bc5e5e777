/*
 * Manages customized monitor views over data flows. A singleton keeps one synthetic system view in
 * memory and stores user views as children of a view root, each linking to PSM objects through
 * CVPsmLink children. Statistics and core-data queries branch on the view type. The system view
 * builds an AND/OR NameValuePair condition and queries pool objects through mdaMgr. A custom view
 * walks its linked PSMs, fetches their core nodes, and filters and pages them in memory. Saving a
 * view's PSM set runs asynchronously with progress reporting, replacing all old links before a
 * single commit.
 */
package com.telrito.dfc.mgr.CustomizeView;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.DCQueueMgr;
import com.telrito.dfc.mgr.DCoreAdvFilter;
import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.FlowMgr;
import com.telrito.dfc.mgr.StreamFlowMgr;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.NotNameValuePair;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.customizePsmView.CVPsmLink;
import modeldef.com.telrito.dfc.customizePsmView.CView;
import modeldef.com.telrito.dfc.customizePsmView.CViewRoot;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class CViewMgr extends BaseMgr {
	/**
	 * Created lazily in getInstance; that method is synchronized, so concurrent first callers
	 * still end up with one instance.
	 */
	private static CViewMgr _instance = null;

	private CViewMgr() {

	}

	/**
	 * The first call constructs the instance and later calls return the same object.
	 */
	public synchronized static CViewMgr getInstance() {
		if (_instance == null) _instance = new CViewMgr();
		return _instance;
	}

	/**
	 * Cached root object; getCViewRoot passes the current value to getOrCreateRoot and stores
	 * whatever comes back.
	 */
	protected CViewRoot _cviewRoot = null;

	public synchronized CViewRoot getCViewRoot() {
		try {
			// Checked failures from the root lookup are wrapped in RuntimeException, so callers of
			// this accessor need no throws clause.
			_cviewRoot = (CViewRoot) getOrCreateRoot(_cviewRoot, CViewRoot.class);
		} catch (Throwable exp) {
			throw new RuntimeException(exp);
		}
		return _cviewRoot;
	}

	/**
	 * Synthetic in-memory view; the shown code never writes it to the managed-object store, and
	 * getAllCViews always puts it first in its list.
	 */
	CView _sysView = null;

	public synchronized CView getSystemView() {
		// Built only once; a McValidationException from a setter is printed, and the partly filled
		// object is still cached and returned.
		if (_sysView == null) try {
			_sysView = new CView();
			// The fixed negative ID -10000 marks the synthetic view, and its parent DN is the view
			// root's RDN, so it sits beside the stored views.
			_sysView.setID(-10000);
			_sysView.setPDN(getCViewRoot().getRDN());
			_sysView.setIsSystem(true);
			_sysView.setName(SrvRes.getString("Global Monitor View"));
			_sysView.setDescription(SrvRes.getString("Monitor all data flow and stastic information"));
		} catch (McValidationException exp) {
			exp.printStackTrace();
		}
		return _sysView;
	}

	/**
	 * Compares against the cached system view with equals, so it relies on getSystemView having
	 * built _sysView before this call.
	 */
	public boolean isSystemView(CView view) {
		return _sysView.equals(view);
	}

	public List<CView> getAllCViews() throws McValidationException, McException {
		List<CView> lstViews = new ArrayList<CView>();
		lstViews.add(getSystemView());
		// Stored views are the root's children; when the child list is empty or null, the result
		// holds only the system view.
		List<ManagedData> lstMos = getChildMos(getCViewRoot().getRDN());
		if (ToolUtilities.isCollectionEmpty(lstMos)) return lstViews;
		for (ManagedData cview : lstMos)
			lstViews.add((CView) cview);
		return lstViews;
	}

	/**
	 * Delegates with a fresh FlowFilter constructed from null.
	 */
	public List<DCoreStastic> queryViewStastic(CView view) throws Exception {
		return queryViewStastic(view, new FlowFilter(null));
	}

	public List<DCoreStastic> queryViewStastic(CView view, FlowFilter visibleFilter) throws Exception {
		List<DCoreStastic> lstStastic = new ArrayList<>();
		if (view == null) return lstStastic;
		// For the system view, fixed, scheduled and stream flows are gathered into one list, and
		// each visible flow's cache supplies one statistic.
		if (view.isSystem()) {// 系统视图监控所有的数据流，取出所有数据流，统计其包含的数据核
			List<DCoreRoot> lstAllFlows = FlowMgr.getInstance().getAllFixedFlow_Cached();
			lstAllFlows.addAll(FlowMgr.getInstance().getAllScheduledFlow_Cached());
			lstAllFlows.addAll(StreamFlowMgr.getInstance().getAllStreamFlow());
			for (DCoreRoot fixFlow : lstAllFlows) {
				// A flow rejected by calValue is skipped before any folder or cache lookup.
				if (visibleFilter != null) if (!visibleFilter.calValue(fixFlow)) continue;
				try {
					// If the filter does not select all folders, the flow's folder RDN must be
					// among the selected folders. A flow without a folder is checked by the RDN
					// taken from its parent DN instead.
					if (visibleFilter != null && !visibleFilter.isSelectAllFolder()) {//判断数据文件夹是否可见
						ManagedData folder = FlowMgr.getInstance().getFolderOfFlow(fixFlow.getRDN());
						if (folder == null) if (!visibleFilter.getSelectFolders().contains(DNParser.getRDN(fixFlow.getPDN()))) continue;
						if (folder != null) if (!visibleFilter.getSelectFolders().contains(folder.getRDN())) continue;
					}
					DCoreCache cache = FlowMgr.getInstance().getJobCache_WithException(fixFlow);
					DCoreStastic stastic = cache.queryStastic();
					lstStastic.add(stastic);
				} catch (Exception exp) {
					ToolUtilities.error("CViewMgr", "Failed to load flow stastic : " + fixFlow.getName(), exp);
				}
			}
		} else {
			// For a custom view, statistics are assembled from the core nodes of the linked PSMs,
			// with one DCoreStastic per fixed flow.
			Set<PsmSimpleObject> setPsms = getViewPsms(view.getRDN());
			// getViewPsms returns null for a view with no links; that case gives an empty list.
			if (ToolUtilities.isCollectionEmpty(setPsms)) return lstStastic;
			long lcont = 0;
			for (PsmSimpleObject psm : setPsms) {
				// lcont is post-incremented, so a 1 ms sleep happens on iterations 0, 50, 100 and
				// so on, throttling long PSM scans.
				if (lcont++ % 50 == 0) ToolUtilities.sleep(1);
				List<DCoreCacheNode> relCoreNodes = mdaMgr.getInstance().getCoreOfPsm(psm.getRDN());
				if (ToolUtilities.isCollectionEmpty(relCoreNodes)) continue;
				for (DCoreCacheNode coreNode : relCoreNodes) {
					// Each core node is mapped to its owning flow by the pool RDN; nodes with no
					// flow or a flow that is not fixed are ignored.
					DCoreRoot flow = FlowMgr.getInstance().getJobFlowByPool(coreNode.getRDN());
					if (flow == null || !flow.isFixedFlow()) continue;
					if (visibleFilter != null) if (!visibleFilter.calValue(flow)) continue;
					DCoreStastic existStastic = null;
					// Linear search by flow equality; with k flows collected so far, each node
					// costs up to k comparisons.
					for (DCoreStastic stastic : lstStastic)
						if (stastic.getFlowMo().equals(flow)) {
							existStastic = stastic;
							break;
						}
					if (existStastic == null) {
						DCoreCache coreCache = FlowMgr.getInstance().getJobCache_WithException(flow);
						if (coreCache != null) existStastic = new DCoreStastic(coreCache.getDCoreRoot());
						lstStastic.add(existStastic);
					}
					// Every matching node is added with its flow's op time, so counts accumulate
					// across PSMs that share a flow.
					existStastic.addOneNode(existStastic.getFlowMo().getOpTimeMill(), coreNode);
				}
			}
		}
		return lstStastic;
	}

	/**
	 * Returns null rather than an empty set when the view has no children. The TreeSet orders
	 * PsmSimpleObjects by their natural ordering and keeps one of any that compare equal.
	 */
	public Set<PsmSimpleObject> getViewPsms(String sViewRDN) throws McValidationException, McException {
		List<ManagedData> lstMos = getChildMos(sViewRDN);
		if (ToolUtilities.isCollectionEmpty(lstMos)) return null;
		Set<PsmSimpleObject> setRet = new TreeSet<>();
		for (ManagedData mo : lstMos) {
			// Every child of a view is cast to CVPsmLink, so a child of any other type throws
			// ClassCastException here.
			CVPsmLink link = (CVPsmLink) mo;
			PsmSimpleObject psm = new PsmSimpleObject(link.getLinkedPsm(), link.getLinkedPsmName());
			setRet.add(psm);
		}
		return setRet;
	}

	//============== Save Filter ======================
	public SrvProgressIntf saveCViewFilter(CView view, Set<PsmSimpleObject> setPsms) throws RemoteException {
		// Returns the progress object at once while the save runs through asynCallFunction. The
		// method is named by a string, so doSaveCViewFilter's name and parameters must stay in
		// step with this argument array.
		SrvProgressImpl srvProg = new SrvProgressImpl();
		ToolUtilities.asynCallFunction(this, "doSaveCViewFilter", new Object[] { srvProg, view, setPsms });
		return srvProg;
	}

	/**
	 * Worker for the asynchronous save. It marks the result OK on success, records any Throwable
	 * otherwise, and always clears the alive flag so a poller can stop waiting.
	 */
	public void doSaveCViewFilter(SrvProgressImpl srvProg, CView view, Set<PsmSimpleObject> setPsms) {
		try {
			saveCViewFilter(srvProg, view, setPsms);
			srvProg.setResult_OK();
		} catch (Throwable err) {
			srvProg.setException(err);
		} finally {
			srvProg.setIsAlive(false);
		}
	}

	/**
	 * Creates or updates the view, deletes all its existing links and creates one CVPsmLink per
	 * PSM, all on one connection, then commits once.
	 */
	public void saveCViewFilter(ProgressControllerFEIntf progCtrl, CView view, Set<PsmSimpleObject> setPsms) throws McException {
		MDMgrConn moMgr = getMoMgr();
		try {
			CView existView = (CView) getMo(view.getRDN());
			// A view not yet stored is created under the root. An existing one keeps its stored
			// parent DN and ID so the update targets the same record, and it is read back
			// afterwards.
			if (existView == null) {
				view.setPDN(getCViewRoot().getRDN());
				existView = (CView) moMgr.createMO(view);
			} else {
				view.setPDN(existView.getPDN());
				view.setID(existView.getID());
				moMgr.updateMO(view);
				existView = (CView) moMgr.getMO(view.getRDN());
			}
			Collection<String> existDN = moMgr.getChildDNList(existView.getRDN(), MDUtil.getClassNameForMo(CVPsmLink.class));
			try {
				// The progress maximum is the old link count plus the new PSM count; for example,
				// 3 old links and 2 PSMs give 5 steps, with iPos running 0 to 4.
				progCtrl.setMaximum(existDN.size() + setPsms.size());
			} catch (RemoteException exp) { exp.printStackTrace(); }
			int iPos = 0;//更新过程
			// All old links are deleted before any new one is created, so the given PSM set
			// replaces the view's filter rather than merging with it.
			if (!ToolUtilities.isCollectionEmpty(existDN)) for (String oldDN : existDN) {
				moMgr.deleteMO(oldDN);
				ProgressCtrlUtil.sendProcess(progCtrl, iPos++, "Remove old filter : " + oldDN, true);
			}
			if (!ToolUtilities.isCollectionEmpty(setPsms)) for (PsmSimpleObject smpPsm : setPsms) {
				try {
					CVPsmLink link = new CVPsmLink();
					link.setPDN(existView.getRDN());
					link.setLinkedPSM(smpPsm);
					moMgr.createMO(link);
				} catch (Throwable err) {
					// A failed link creation aborts the whole save with the PSM's name in the
					// message, and the commit below is never reached.
					throw new McException(SrvRes.getString("Failed to monitor PSM") + " : " + smpPsm.getName(), err);
				}
				ProgressCtrlUtil.sendProcess(progCtrl, iPos++, "Create new filter : " + smpPsm.getName(), true);
			}
			moMgr.commit();
		} finally {
			// Runs on both success and failure: the connection is released and the progress
			// controller gets its stop signal.
			releaseMoMgr(moMgr);
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}
	}

	public List<CVPsmLink> getPsmLinkeByPsm(String psmRDN) throws McValidationException, McException {
		// A blank RDN or a missing object yields null rather than an empty list.
		if (ToolUtilities.isStringEmpty(psmRDN)) return null;
		MDBase mo = (MDBase) getMo(psmRDN);
		if (mo == null) return null;
		else return getPsmLinkeByPsm(mo);
	}

	public List<CVPsmLink> getPsmLinkeByPsm(MDBase psm) throws McValidationException, McException {
		MDMgrConn moMgr = null;
		try {
			moMgr = getMoMgr();
			// Collects objects related to the PSM by dependency; only those that turn out to be
			// CVPsmLink instances are kept.
			List<String> lst = moMgr.getRelatedByDNList(psm, true, RelationShipType.getDependency());
			if (lst == null || lst.isEmpty()) return null;
			List<CVPsmLink> lstPsmLink = new ArrayList<>();
			for (int i = 0; i < lst.size(); i++) {
				String slinkRDN = lst.get(i);
				ManagedData psmLink = moMgr.getMO(slinkRDN);
				if (psmLink instanceof CVPsmLink) lstPsmLink.add((CVPsmLink) psmLink);
			}
			return lstPsmLink;
		} catch (Throwable err) {
			err.printStackTrace();
		} finally {
			releaseMoMgr(moMgr);
		}
		return null;
	}

	/**
	 * For each link to the updated PSM, a clone gets the PSM's current GUID as its linked name and
	 * is written back; the fetched link object itself is not modified.
	 */
	public void OnPsmUpdated(ManagedData newPsm) throws Exception {
		if (newPsm == null) return;
		List<CVPsmLink> linkList = getPsmLinkeByPsm(newPsm.getRDN());
		if (ToolUtilities.isCollectionEmpty(linkList)) return;
		for (CVPsmLink link : linkList) {
			link = (CVPsmLink) link.clone();
			link.setLinkedPsmName(PIMBase.getGUID(newPsm));
			updateMo(link);
		}
	}

	/**
	 * Runs the core-data query without a page limit (start 0, size Integer.MAX_VALUE), then groups
	 * the GUIDs of each node's dependence PSM by the full class name of that PSM's model.
	 */
	public Map<String, Collection<String>> queryViewCoreIndex(CView view, DCoreRoot coreRoot, long refOptime, int iCmbStatus, String sNameFilter, DCoreAdvFilter advFilter)
	        throws Exception {
		Map<String, Collection<String>> pimPsmMap = new TreeMap<>();
		MultiPageResult rs = queryViewCoreData(view, coreRoot, refOptime, iCmbStatus, sNameFilter, (NameValuePair) null, advFilter, null, 0, Integer.MAX_VALUE);
		if (rs == null || !rs.hasData()) return pimPsmMap;
		List<DCoreCacheNode> selNodes = rs.getListData();
		if (ToolUtilities.isCollectionEmpty(selNodes)) return pimPsmMap;
		for (DCoreCacheNode node : selNodes) {
			String sPsmRDN = node.getDependenceRDN();
			ManagedData psm = dfcutil.getDfcIntf().getMo(sPsmRDN);
			String sGuid = PIMBase.getGUID(psm);
			String sModelRDN = dfcutil.getDfcIntf().getModelRDNByMO(sPsmRDN);
			String sClassName = dfcutil.getDfcIntf().getFullClassNameByModel(sModelRDN);
			// The cast holds because every value put into this map below is a TreeSet, so the
			// GUIDs for each class come out sorted and deduplicated.
			Set<String> guids = (Set<String>) pimPsmMap.get(sClassName);
			if (guids == null) {
				guids = new TreeSet<>();
				pimPsmMap.put(sClassName, guids);
			}
			guids.add(sGuid);
		}
		return pimPsmMap;
	}

	//=====================Core Data ========================
	// 查询视图中的数据核：系统视图按组合条件查询数据库，定制视图遍历其关注的PSM对应的数据核
	public int countViewCoreData(CView view, DCoreRoot coreRoot, long refOptime, int iCmbStatus, String sNameFilter, NameValuePair nv) throws Exception {
		// Only the system view is counted through the store; any custom view returns 0.
		if (view.isSystem()) return countCoreData(coreRoot, iCmbStatus, sNameFilter, nv, null);
		else return 0;
	}

	public int countCoreData(DCoreRoot coreRoot, int iCmbStatus, String sNameFilter, NameValuePair nv, DCoreAdvFilter advFilter) throws Exception {
		// The time window comes from coreRoot's own op time rather than from a caller-supplied
		// reference time.
		NameValuePair nvs = getGlobalSearchCondition(coreRoot.getOpTimeMill(), coreRoot, iCmbStatus, sNameFilter, advFilter);
		// An extra caller condition is combined with the global one under AND.
		if (nv != null) {
			List<NameValuePair> ns = new ArrayList<>();
			ns.add(nvs);
			ns.add(nv);
			nvs = new AndOPNameValue(ns);
		}
		Model model = mdaMgr.getInstance().getModelByClassName(MDUtil.getClassNameForSysteMO(DCorePool.class));
		return mdaMgr.getInstance().countMO(model, nvs);
	}

	public MultiPageResult queryViewCoreData(CView view, DCoreRoot coreRoot, long refOptime, int iCmbStatus, String sNameFilter, int startPos, int iPageSize) throws Exception {
		return queryViewCoreData(view, coreRoot, refOptime, iCmbStatus, sNameFilter, (NameValuePair) null, startPos, iPageSize);
	}

	public MultiPageResult queryViewCoreData(CView view, DCoreRoot coreRoot, long refOptime, int iCmbStatus, String sNameFilter, NameValuePair nv, int startPos, int iPageSize) throws Exception {
		return queryViewCoreData(view, coreRoot, refOptime, iCmbStatus, sNameFilter, nv, null, null, startPos, iPageSize);
	}

	public MultiPageResult queryViewCoreData(CView view, DCoreRoot coreRoot, long refOptime, int iCmbStatus, String sNameFilter, NameValuePair nv, DCoreAdvFilter advFilter,
	        OrderByPair order, int startPos, int iPageSize) throws Exception {
		if (view.isSystem()) {
			// EFlowMo roots are handed entirely to EFlowMgr, which applies its own filtering and
			// paging.
			if (coreRoot instanceof EFlowMo) return EFlowMgr.getInstance().queryFlowNodeData((EFlowMo) coreRoot, iCmbStatus, sNameFilter, nv, advFilter, order, startPos,
			        iPageSize);
			Class poolClazz = DCorePool.class;
			// SVDCoreRoot roots query the SVDCorePool model instead of DCorePool.
			if (coreRoot instanceof SVDCoreRoot) poolClazz = SVDCorePool.class;
			NameValuePair nvs = getGlobalSearchCondition(coreRoot.getOpTimeMill(), coreRoot, iCmbStatus, sNameFilter, advFilter);
			if (nv != null) {
				List<NameValuePair> ns = new ArrayList<>();
				ns.add(nvs);
				ns.add(nv);
				nvs = new AndOPNameValue(ns);
			}
			MultiPageResult muPg = mdaMgr.getInstance().getMoDataByModel(MDUtil.getClassNameForSysteMO(poolClazz), nvs, order, startPos, iPageSize);
			//提前获取队列对象，计算队列的真实RDN
			if (muPg.hasData()) {
				// The root's child queue RDNs are fetched once per page and reused to rewrite each
				// node's queue RDN.
				Set<String> queueName = DCQueueMgr.getInstance().getChildQueueRdns(coreRoot.getRDN());
				List<DCoreCacheNode> cvtList = new ArrayList<>();
				for (Object mo : muPg.getListData()) {
					DCoreCacheNode node = new DCoreCacheNode((DCoreBase) mo);
					DCQueueMgr.getInstance().convertRealQueueRdn(node, queueName);
					cvtList.add(node);
				}
				muPg.setListData(cvtList);
			}
			return muPg;
		} else {
			//获取定制视图的FLOW
			MultiPageResult muPg = new MultiPageResult();
			// iCount counts every match across all PSMs, but only matches with startPos <= iCount
			// < startPos + iPageSize go into the page. For example, startPos 20 and size 10 keep
			// matches 20 to 29, while the total still counts every match.
			int iCount = 0;
			Set<PsmSimpleObject> setPsms = getViewPsms(view.getRDN());
			if (ToolUtilities.isCollectionEmpty(setPsms)) return muPg;
			long lcontSleep = 0;
			for (PsmSimpleObject psm : setPsms) {
				// A 1 ms sleep every 10 PSMs, on iterations 0, 10, 20 and so on.
				if (lcontSleep++ % 10 == 0) ToolUtilities.sleep(1);
				List<DCoreCacheNode> relCoreNodes = mdaMgr.getInstance().getCoreOfPsm(psm.getRDN());
				if (ToolUtilities.isCollectionEmpty(relCoreNodes)) continue;
				for (DCoreCacheNode coreNode : relCoreNodes) {
					//判断所有的Node是否满足条件
					if (coreNode.getPeriod() != coreRoot.getPeriodic().getPeriodic()) continue;
					// Status 1 applies no status filter, matching case 1 of
					// getGlobalSearchCondition. Any other value must equal the node's combined
					// status computed against refOptime.
					if (iCmbStatus != 1) {
						int iNodeCmbStatus = DCorePeriodic.calculateCombinStatus(coreNode.getRunStatus(), coreNode.getLastRunResult(), coreNode.getPeriodicObj(), coreNode.getOpTimeMill(),
						        refOptime);
						if (iNodeCmbStatus != iCmbStatus) continue;
					}
					// Here the name filter is a plain substring test on the node name or queue
					// RDN, and '*' is not turned into a wildcard as on the system path.
					if (!ToolUtilities.isStringEmpty(sNameFilter)) if (coreNode.getName().indexOf(sNameFilter) < 0 && coreNode.getQueueRDN().indexOf(sNameFilter) < 0) continue;
					if (startPos <= iCount && iCount < startPos + iPageSize) muPg.addData(coreNode);
					iCount++;
				}
			}
			// An empty page reports start position 0.
			if (muPg.hasData()) muPg.setStartPos(startPos);
			else muPg.setStartPos(0);
			muPg.setTotalCount(iCount);
			return muPg;
		}
	}

	protected NameValuePair getGlobalSearchCondition(long refOptime, DCoreRoot coreRoot, int iCmbStatus, String sNameFilter) throws RemoteException, McValidationException, McException,
	        Exception {
		return getGlobalSearchCondition(refOptime, coreRoot, iCmbStatus, sNameFilter, null);
	}

	protected NameValuePair getGlobalSearchCondition(long refOptime, DCoreRoot coreRoot, int iCmbStatus, String sNameFilter, DCoreAdvFilter advFilter)
	        throws RemoteException, McValidationException, McException, Exception {
		// Maps the combined status 1 to 10 onto the run-status and last-result arguments, where -1
		// leaves that condition out. Case 1 also drops the time window, case 9 uses the waiting
		// builder, and any other value returns null.
		switch (iCmbStatus) {
		case 1:
			return calGlobalSearchCondition(coreRoot, -1, -1, -1, sNameFilter, advFilter);
		case 2:
			return calGlobalSearchCondition(coreRoot, 5, -1, refOptime, sNameFilter, advFilter);
		case 3:
			return calGlobalSearchCondition(coreRoot, 2, -1, refOptime, sNameFilter, advFilter);
		case 4:
			return calGlobalSearchCondition(coreRoot, 3, -1, refOptime, sNameFilter, advFilter);
		case 5:
			return calGlobalSearchCondition(coreRoot, 4, 2, refOptime, sNameFilter, advFilter);
		case 6:
			return calGlobalSearchCondition(coreRoot, 4, 3, refOptime, sNameFilter, advFilter);
		case 7:
			return calGlobalSearchCondition(coreRoot, 4, 5, refOptime, sNameFilter, advFilter);
		case 8:
			return calGlobalSearchCondition(coreRoot, 1, 4, refOptime, sNameFilter, advFilter);
		case 9:
			return calGlobalSearchConditionForWaiting(coreRoot, refOptime, sNameFilter, advFilter);
		case 10:
			return calGlobalSearchCondition(coreRoot, 6, -1, refOptime, sNameFilter, advFilter);
		default:
			break;
		}
		return null;
	}

	/**
	 * 按所属数据流、名称、高级过滤、运行状态、最近运行结果及当前周期时间组合查询条件;
	 * Status、lastResult、refOpTime 不大于0时不加入对应条件
	 */
	public NameValuePair calGlobalSearchCondition(DCoreRoot coreRoot, int Status, int lastResult, long refOpTime, String sNameFilter, DCoreAdvFilter advFilter)
	        throws RemoteException, McValidationException, McException, Exception {
		NameValuePair filter = null;
		String sFilter = "";
		List<NameValuePair> nvs = new ArrayList<>();
		//添加前半部分“PDN"的过滤条件
		String sFullPDN = coreRoot.getRDN();
		MDMgrConn moMgr = getMoMgr();
		try {
			sFullPDN = moMgr.getDN(sFullPDN);
		} finally {
			releaseMoMgr(moMgr);
		}
		nvs.add(new NameValuePair("PDN", sFullPDN));
		//添加名称过滤的条件
		sNameFilter = ToolUtilities.replaceAll(sNameFilter, "*", "%");
		if (!ToolUtilities.isStringEmpty(sNameFilter)) {
			NameValuePair nvName = new LikeNameValuePair("name", "%" + sNameFilter + "%", true);
			NameValuePair nvQueue = new LikeNameValuePair("QueueName", "%" + sNameFilter + "%");
			nvs.add(nvName);
		}
		//============== 高级过滤条件 ===================
		if (advFilter != null) {
			// The advanced filter receives this root's child queue RDNs and may contribute one
			// condition or none.
			Set<String> allQueues = DCQueueMgr.getInstance().getChildQueueRdns(coreRoot.getRDN());
			NameValuePair nvQueue = advFilter.getNv(allQueues);
			if (nvQueue != null) nvs.add(nvQueue);
		}
		if (Status > 0) nvs.add(new NameValuePair("RunStatus", Status));
		if (lastResult > 0) nvs.add(new NameValuePair("LastRunResult", lastResult));
		//处理时间
		if (refOpTime > 0) {
			// Restricts opTime to the half-open window [current op time, next op time) computed
			// from the root's periodic and refOpTime.
			nvs.add(new NameValuePair("opTime", DCorePeriodic.calCurrOpTime(coreRoot.getPeriodic(), refOpTime), ">="));
			nvs.add(new NameValuePair("opTime", DCorePeriodic.calNextOpTime(coreRoot.getPeriodic(), refOpTime), "<"));
		}
		// The PDN condition is always added, so the returned AND filter is never null.
		if (!nvs.isEmpty()) filter = new AndOPNameValue(nvs);
		return filter;
	}

	public NameValuePair calGlobalSearchConditionForWaiting(DCoreRoot coreRoot, long refOpTime, String sNameFilter, DCoreAdvFilter advFilter)
	        throws RemoteException, McValidationException, McException, Exception {
		// A node counts as outside this period when its opTime is before the current op time or
		// after the next op time.
		NameValuePair nvStartTime = new NameValuePair("opTime", DCorePeriodic.calCurrOpTime(coreRoot.getPeriodic(), refOpTime), "<");
		NameValuePair nvEndTime = new NameValuePair("opTime", DCorePeriodic.calNextOpTime(coreRoot.getPeriodic(), refOpTime), ">");
		// The base filter carries the PDN, name and advanced conditions only; status and time come
		// from the OR branch below.
		NameValuePair totalFilter = calGlobalSearchCondition(coreRoot, -1, -1, -1, sNameFilter, advFilter);
		NameValuePair noneStatus = (NameValuePair) new LikeNameValuePair("RunStatus", "1");
		NameValuePair finishStatus = (NameValuePair) new LikeNameValuePair("RunStatus", "4");
		NameValuePair suspendStatus = (NameValuePair) new LikeNameValuePair("RunStatus", "5");
		NameValuePair notTerminate = (NameValuePair) new NotNameValuePair("LastRunResult", 4);
		NameValuePair isTerminate = (NameValuePair) new LikeNameValuePair("LastRunResult", "4");
		NameValuePair notThisPeriod = (NameValuePair) newOr(nvStartTime, nvEndTime);
		// Four alternatives: RunStatus "1" with LastRunResult not 4; RunStatus "1" with
		// LastRunResult "4" outside the period; RunStatus "4" outside the period; and RunStatus
		// "5" outside the period.
		OrOPNameValue orFilter =
		        newOr((NameValuePair) newAnd(noneStatus, notTerminate)
		                , (NameValuePair) newAnd(noneStatus, isTerminate, notThisPeriod)
		                , (NameValuePair) newAnd(finishStatus, notThisPeriod)
		                , (NameValuePair) newAnd(suspendStatus, notThisPeriod)
		                );
		AndOPNameValue finalFilter = newAnd(totalFilter, (NameValuePair) orFilter);
		return (NameValuePair) finalFilter;
	}

	/**
	 * Returns null for no arguments; otherwise each pair is appended, in order, to the list held
	 * as the operator's value.
	 */
	public static AndOPNameValue newAnd(NameValuePair... pairs) {
		if (ToolUtilities.isArrayEmpty(pairs)) return null;
		AndOPNameValue newP = new AndOPNameValue(new ArrayList<>());
		for (NameValuePair pair : pairs)
			((List) newP.getValue()).add(pair);
		return newP;
	}

	/**
	 * Same as newAnd, building an OR node.
	 */
	public static OrOPNameValue newOr(NameValuePair... pairs) {
		if (ToolUtilities.isArrayEmpty(pairs)) return null;
		OrOPNameValue newP = new OrOPNameValue(new ArrayList<>());
		for (NameValuePair pair : pairs)
			((List) newP.getValue()).add(pair);
		return newP;
	}

}
