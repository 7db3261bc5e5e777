package com.telrito.dfc.mgr;

import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.EFlow.EFlowCenterCallBackIntf;
import com.telrito.dfc.mgr.etl.Exception.TConfigException;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.gardian.GuardianIntf;
import com.telrito.gardian.mgr.AgentCache;
import com.telrito.gardian.mgr.AgentStatus;
import com.telrito.gardian.mgr.MasterMgr;
import com.telrito.gardian.mgr.WorkerStatus;
import com.telrito.jmxfw.util.rmi.RmiFactory;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.sm_lm.common.SMAPIUtils;
import com.telrito.sm_lm.common.sm.inf.SMException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.ServerNotActiveException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.SubjectView.SVBase;
import modeldef.com.telrito.dfc.mda.PIMRoot;
import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.AgentWorker;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.dfc.physical.PhysicalBase;

public class dfcImpl extends RemoteObject implements dfcIntf, EFlowCenterCallBackIntf {

	public static final String LOG = "Client RMI Operation" ;// 日志输出的类别，方便在日志中查询RMI端操作

	private static dfcImpl intance = null;

	private static final long serialVersionUID = -2751700510949095965L;

	public static synchronized dfcImpl getInstance() {

		if (intance == null) {
			try {
				intance = new dfcImpl();
			} catch (RemoteException e) {
				ToolUtilities.fatal("DFCImpl", e);
				throw new RuntimeException("Failed to init DFC impl : ", e);
			}
		}

		return intance;
	}

	@Override
	public DBDatasource getMainDB() {
		return dfcMgr.getInstance().getMainDB();
	}

	// 导出为RMI远程对象
	private dfcImpl() throws RemoteException {
		RmiFactory.getInstance().UnicastRemoteObject(this);
	}

	@Override
	public void ping() throws RemoteException {
		// 空操作，主要用于检测RMI连接是否正常
		// 如果方法的执行不抛出异常，则表示连接正常
		ToolUtilities.isDebug();
	}

	@Override
	public boolean isValid(String sessionKey) throws RemoteException, SMException, McException {
		return SMAPIUtils.getSessionOperatorMgr().isValid(sessionKey);
	}

	@Override
	public String getServerConfig(String sKey) throws RemoteException {
		return MppContext.getProperty(sKey);
	}

	@Override
	public String getClientHostByRmi() throws ServerNotActiveException {
		return RmiFactory.getInstance().getClientHost();
	}

	@Override
	public List<PhysicalBase> getPhysicalNode(String spdn) throws McValidationException, McException {
		return dfcMgr.getInstance().getPhysicalNode(spdn);
	}

	@Override
	public ManagedData getMo(String srdn) throws McValidationException, McException {
		ManagedData mo = BaseMgr.getInstance().getMo(srdn);
		if (mo instanceof Model)
			mdaMgr.getInstance().setModelUserProp((Model) mo);
		return mo;
	}

	@Override
	public ManagedData getMo_WithoutRef(String srdn) throws McValidationException, McException {
		ManagedData mo = BaseMgr.getInstance().getMo_WithoutRef(srdn);
		if (mo instanceof Model)
			mdaMgr.getInstance().setModelUserProp((Model) mo);
		return mo;
	}

	@Override
	public String getMoName(String srdn) throws McValidationException, McException {
		ManagedData mo = getMo(srdn);
		if (mo != null && mo instanceof NamedMO)
			return ((NamedMO) mo).getName();
		return null;
	}

	@Override
	public ManagedData getBriefPsm(String rdn) throws McValidationException, McException {
		return mdaMgr.getInstance().getBriefPsm(rdn);
	}

	@Override
	public ManagedData getSimpleMo(String srdn, boolean isNeedByteArray) throws RemoteException, McValidationException, McException {
		setMaxPriority();
		return BaseMgr.getSimpleMoData(getMo(srdn), isNeedByteArray, true);
	}

	@Override
	public MOFMOAttribute getMoAttrValue(String srdn, String attrName) throws McValidationException, McException {
		return BaseMgr.getInstance().getMoAttrValue(srdn, attrName);
	}

	@Override
	public AttachObject getMoAttachObject(String srdn, String attrName) throws McValidationException, McException {
		return BaseMgr.getInstance().getMoAttachObject(srdn, attrName);
	}

	@Override
	public ManagedData createMo(ManagedData mo) throws Exception {
		return BaseMgr.getInstance().createMo(mo);
	}

	@Override
	public List<MDEnum> getAllEnum() throws McException {
		return BaseMgr.getInstance().getAllEnum();
	}

	@Override
	public MDEnum saveEnum(MDEnum enum1) throws McException {
		return BaseMgr.getInstance().saveEnum(enum1, false);
	}

	@Override
	public MDEnum saveEnum(MDEnum enum1, boolean ignoreVersion) throws McException {
		return BaseMgr.getInstance().saveEnum(enum1, ignoreVersion);
	}

	@Override
	public void deleteEnum(MDEnum enum1, boolean ignoreVersion) throws Exception {
		BaseMgr.getInstance().deleteEnum(enum1, ignoreVersion);
	}

	@Override
	public MDEnum getEnumByName(String enumName) throws McException {
		return BaseMgr.getInstance().getEnumByName(enumName);
	}

	@Override
	public MDEnum getEnumByRDN(String sEnumID) throws McException {
		return BaseMgr.getInstance().getEnumByRDN(sEnumID);
	}

	@Override
	public MDEnum getEumn(String psmRDN, String attrName) throws McException {
		MDMgrConn moMgr = getMoMgr();
		try {
			return MDUtil.getEumn(moMgr, psmRDN, attrName);
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	@Override
	public NamedMO saveNamedMo(NamedMO mo, boolean ignoreVersion) throws Exception {
		return BaseMgr.getInstance().saveNamedMo(mo, ignoreVersion);
	}

	@Override
	public ManagedData updateMo(ManagedData mo) throws Exception {
		return BaseMgr.getInstance().updateMo(mo);
	}

	@Override
	public void deleteMo(String sRDN) throws Exception {
		BaseMgr.getInstance().deleteMo(sRDN);
	}

	@Override
	public int getChildCount(String sPDN) throws McValidationException, McException {
		return BaseMgr.getInstance().getChildCount(sPDN);
	}

	@Override
	public List<String> getChildDNs(String sPDN) throws McValidationException, McException {
		return BaseMgr.getInstance().getChildDNs(sPDN);
	}

	@Override
	public List<ManagedData> getChildMos(String sPDN) throws McValidationException, McException {
		return BaseMgr.getInstance().getChildMos(sPDN);
	}

	@Override
	public List<ManagedData> getChildMos(String RDN, String className, NameValuePair nv, OrderByPair orderBy, int start, int count) throws McException {
		return BaseMgr.getInstance().getChildMos(RDN, className, nv, orderBy, start, count);
	}

	@Override
	public List<ManagedData> getMOList(String className, NameValuePair nv, OrderByPair orderBy, int start, int count) throws RemoteException,
			McException {
		return BaseMgr.getInstance().getMOList(className, nv, orderBy, start, count);
	}

	@Override
	public ManagedData createPhyMO(PhysicalBase mo) throws McException {
		return dfcMgr.getInstance().createPhyMO(mo);
	}

	@Override
	public Set<MDBase> getTargetModel(String modelRDN) throws McValidationException, McException {
		return mdaMgr.getInstance().getTargetModel(modelRDN);
	}

	@Override
	public T_LJavaScript getDefaultStartConditionETL() throws Exception {
		return FlowMgr.getDefaultStartConditionETL();
	}

	@Override
	public DCoreCacheNode getTmpFlowCacheNode(String srdn) throws McValidationException, McException {
		return FlowMgr.getInstance().getCachedNode(srdn);
	}

	@Override
	public DCoreCacheNode findDCoreNode_IncludeTmpFlow(String poolNodeRdn) throws McValidationException, McException {
		DCoreCacheNode dcoreNode = FlowMgr.getInstance().getCachedNode(poolNodeRdn);
		if (dcoreNode != null)
			return dcoreNode;
		return getTmpFlowCacheNode(poolNodeRdn);
	}

	@Override
	public List<DCoreCacheNode> getDCoreTargets(String sourceRdn) throws RemoteException {
		return DCoreCache.searchTargetNodes(sourceRdn);
	}

	@Override
	public List<DCoreCacheNode> getDCoreSource(String targetRdn) throws RemoteException {
		return DCoreCache.searchSourceNodes(targetRdn);
	}

	@Override
	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getAllDCoreTargets(String sourceRdn) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(sourceRdn);
		if (cache == null)
			return null;
		Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pair = cache.getAllTargets(sourceRdn);
		if (pair == null || ToolUtilities.isCollectionEmpty(pair.left))
			return null;
		else
			return new Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>(pair.left, pair.right);
	}

	@Override
	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getAllDCoreSource(String targetRdn) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(targetRdn);
		if (cache == null)
			return null;
		Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pair = cache.getAllSource(targetRdn);
		if (pair == null || ToolUtilities.isCollectionEmpty(pair.left))
			return null;
		else
			return new Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>(pair.left, pair.right);
	}

	@Override
	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getDirectSource(String targetRdn) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(targetRdn);
		if (cache == null)
			return null;
		Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pair = cache.getDirectSource(targetRdn);
		if (pair == null || ToolUtilities.isCollectionEmpty(pair.left))
			return null;
		else
			return new Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>(pair.left, pair.right);
	}

	@Override
	public List<DCoreCacheNode> getDCoreNodeOfPsm(String srdn) throws McValidationException, McException {
		return mdaMgr.getInstance().getCoreOfPsm(srdn);
	}

	@Override
	public ManagedData createSVMO(SVBase mo, String user) throws RemoteException, McException {
		return svMgr.getInstance().createSViewMO(mo, user);
	}

	@Override
	public List<SVBase> getSVNode(String spdn) throws RemoteException, McValidationException, McException {
		return svMgr.getInstance().getSVNode(spdn);
	}

	@Override
	public void saveOneSubject(String subjectRDN, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes) throws Exception {
		svMgr.getInstance().saveOneSubject(subjectRDN, allNodes, allPipes);
	}

	// 返回一个工程或者视图当中的主要监控对象
	@Override
	public String getMainSVSubjectsOfPool(String poolRDN) {
		return svMgr.getInstance().getMainSVSubjectsOfPool(poolRDN);
	}

	@Override
	public TJob getJobOfPump(String pumpRDN) throws RemoteException, TConfigException {
		return svMgr.getInstance().getJobOfPump(pumpRDN);
	}

	@Override
	public void restartAgentWorker(AgentWorker worker, long waitStopTimeout, long waitStartTimeout) throws Exception {
		ToolUtilities.warning(LOG, "Force to reboot agent worker : " + worker);
		if (waitStopTimeout <= 0) {// 强制重启
			MasterMgr.getInstance().forceRestartWorker(worker, waitStartTimeout);
		} else {
			MasterMgr.getInstance().safeRestartWorker(worker, waitStopTimeout, waitStartTimeout);

		}
	}

	@Override
	public String upgradeAgent(AgentMO agent, boolean isForceIgnoreVersionCheck) throws Exception {
		GuardianIntf gudIntf = AgentCache.getInstance().getGuardian(agent.getRDN());
		if (gudIntf == null) {
			throw new Exception(SrvRes.getString("Can't connect to") + " " + agent);
		}
		if (!isForceIgnoreVersionCheck && !gudIntf.checkWorkerVersion()) {// 已经是最新版本了，不用升级
			throw new Exception(SrvRes.getString("Is newest version. Need not upgrade.") + "\n" + SrvRes.getString("Version") + " : "
					+ gudIntf.getWorkerVersion());
		}

		String newVer = gudIntf.forceUpgradeAll(isForceIgnoreVersionCheck);
		return newVer;
	}

	@Override
	public List<AgentMO> getAllAgents() throws Exception {
		setMaxPriority();
		return AgentCache.getInstance().getAgentMos();
	}

	@Override
	public List<AgentStatus> getAllAgentStatus() {
		setMaxPriority();
		return AgentCache.getInstance().getAllAgentStatus();
	}

	@Override
	public List<WorkerStatus> getWorkerStatus(String agentRDN, boolean isNeedSysInfo) {
		setMaxPriority();
		return MasterMgr.getInstance().getWorkerStatus(agentRDN, isNeedSysInfo);
	}

	@Override
	public String getWorkerStack(String agentRDN, int worker, boolean isOnlyBlocked) throws Exception {
		setMaxPriority();
		return MasterMgr.getInstance().getWorkerStack(agentRDN, worker, isOnlyBlocked);
	}

	@Override
	public Model createModel(Model model, String pimFolder, List<Attribute> attributeList) throws Exception {
		return mdaMgr.getInstance().createModel(model, pimFolder, attributeList);
	}

	@Override
	public void deleteModel(Model model) throws Exception {
		mdaMgr.getInstance().deleteModel(model);
	}

	@Override
	public Map<String, Model> getAllModelsOfPackage(String fullPackage, String modelRDN) throws Exception {
		setMaxPriority();
		return mdaMgr.getInstance().getAllModelsOfPackage(fullPackage, modelRDN);
	}

	@Override
	public Map<String, Model> getAllPIMModel() throws Exception {
		return getAllModelsOfPackage("com.telrito.dfc.mda", getPIMRootModel().getRDN());
	}

	@Override
	public List<Attribute> getMoAttrList(String moRDN) throws RemoteException, McValidationException, McException {
		return mdaMgr.getInstance().getMoAttrList(moRDN);
	}

	@Override
	public MultiPageResult getBriefPsmByModel(String sClassName, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize)
			throws Exception {
		return mdaMgr.getInstance().getBriefPsmByModel(sClassName, nvQuery, orderBy, iStartPos, PageSize);
	}

	@Override
	public MultiPageResult getBriefMoDataByModelRdn(String modelRdn, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize)
			throws Exception {
		return mdaMgr.getInstance().getBriefPsmByModelRdn(modelRdn, nvQuery, orderBy, iStartPos, PageSize);
	}

	@Override
	public MultiPageResult getBriefPsmByModelRdns(Collection<String> sModelRdns, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos,
			int PageSize) throws Exception {
		return mdaMgr.getInstance().getBriefPsmByModelRdns(sModelRdns, nvQuery, orderBy, iStartPos, PageSize);
	}

	@Override
	public MultiPageResult getMoDataByModel(String className, NameValuePair nvQuery, OrderByPair orderBy, int startPos, int PageSize)
			throws Exception {
		return mdaMgr.getInstance().getMoDataByModel(className, nvQuery, orderBy, startPos, PageSize);
	}

	@Override
	public MultiPageResult getMoDataByModel(Model model, boolean isNeedByteArray, NameValuePair nvQuery, OrderByPair orderBy, int startPos,
			int PageSize) throws Exception {
		return mdaMgr.getInstance().getMoDataByModel(model, isNeedByteArray, nvQuery, orderBy, startPos, PageSize);
	}

	@Override
	public MultiPageResult getMoDataByModel(String className, boolean isNeedByteArray, NameValuePair nvQuery, OrderByPair orderBy, int startPos,
			int PageSize) throws Exception {
		return mdaMgr.getInstance().getMoDataByModel(className, isNeedByteArray, nvQuery, orderBy, startPos, PageSize);
	}

	@Override
	public MultiPageResult getMoDataByModel(Model model, NameValuePair nvQuery, OrderByPair orderBy, int startPos, int PageSize) throws Exception {
		return mdaMgr.getInstance().getMoDataByModel(model, nvQuery, orderBy, startPos, PageSize);
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public MultiPageResult<String> getMoRDNsByClass(String className, NameValuePair nvQuery, OrderByPair orderBy, int startPos, int PageSize)
			throws Exception {
		return mdaMgr.getInstance().getMoRDNsByClass(className, nvQuery, orderBy, startPos, PageSize);
	}

	@Override
	public List<Attribute> getModelAttrList(String modelRDN) throws RemoteException, McValidationException, McException {
		return mdaMgr.getInstance().getModelAttrList_NoClone(modelRDN);
	}

	@Override
	public PIMRoot getPIMRoot() throws Exception {
		return mdaMgr.getInstance().getPIMRoot();
	}

	@Override
	public MDBase newMoByModel(String modelRDN) throws RemoteException, McException {
		return mdaMgr.getInstance().newMoByModel(modelRDN);
	}

	@Override
	public MDBase newMoByModel(Model model) throws RemoteException, McException {
		return mdaMgr.getInstance().newMoByModel(model);
	}

	@Override
	public MDBase newMoByClassName(String fullClassName) throws RemoteException, McException {
		return mdaMgr.getInstance().newMoByClassName(fullClassName);
	}

	@Override
	public boolean isInheritedFrom(String childModelRDN, String parentModelRDN) throws Exception {
		return mdaMgr.getInstance().isInheritedFrom(childModelRDN, parentModelRDN);
	}

	@Override
	public boolean isInheritedFromClass(String childModelRDN, String parentClassName) throws Exception {
		return mdaMgr.getInstance().isInheritedFromClass(childModelRDN, parentClassName);
	}

	@Override
	public String getModelRDNByClassName(String sFullClassName) throws McValidationException {
		return mdaMgr.getInstance().getModelRDNByClassName(sFullClassName);
	}

	@Override
	public Model getModelByPimName(String sPimName) throws McValidationException {
		return getModelByClassName(mdaMgr.PIM_PACKAGE + "." + sPimName);
	}

	@Override
	public Model getModelByMO(ManagedData mo) throws McException {
		return mdaMgr.getInstance().getModelByMO(mo);
	}

	@Override
	public Model getModelByMO(String sMoRDN) throws McException {
		return mdaMgr.getInstance().getModelByMO(sMoRDN);
	}

	@Override
	public String getModelRDNByMO(ManagedData mo) throws McValidationException {
		return mdaMgr.getInstance().getModelRDNByMO(mo);
	}

	@Override
	public String getModelRDNByMO(String sMoRDN) throws McValidationException {
		return mdaMgr.getInstance().getModelRDNByMO(sMoRDN);
	}

	@Override
	public Model getModelByClassName(String sFullClassName) throws McValidationException {
		return mdaMgr.getInstance().getModelByClassName(sFullClassName);
	}

	@Override
	public Model updateModel(Model model) throws Exception {
		return mdaMgr.getInstance().updateModel(model);
	}

	@Override
	public Model savePIMModel(Model model, String pimFolder, List<Attribute> attributeList) throws Exception {
		return mdaMgr.getInstance().savePIMModel(model, pimFolder, attributeList);
	}

	@Override
	public Model saveSPIMModel(Model model, String pimFolder, List<Attribute> attributeList) throws Exception {
		return mdaMgr.getInstance().saveSPIMModel(model, pimFolder, attributeList);
	}

	@Override
	public Model saveCPIMModel(Model model, Model basicModel, String pimFolder, List<Attribute> attributeList) throws Exception {
		return mdaMgr.getInstance().saveCPIMModel(model, basicModel, pimFolder, attributeList);
	}

	@Override
	public String getBasicModel(String modelRdn) throws McException {
		return mdaMgr.getInstance().getBasicModel(modelRdn);
	}

	@Override
	public Set<String> getAllBasicModel(String modelRdn) throws McException {
		return mdaMgr.getInstance().getAllBasicModel(modelRdn);
	}

	@Override
	public Model getPIMRootModel() throws Exception {
		return mdaMgr.getInstance().getPIMRootModel();
	}

	@Override
	public Model getPIMBaseModel() throws McException {
		return mdaMgr.getInstance().getPIMBaseModel();
	}

	@Override
	public Model getSPIMBaseModel() throws McException {
		return mdaMgr.getInstance().getSPIMBaseModel();
	}
}
