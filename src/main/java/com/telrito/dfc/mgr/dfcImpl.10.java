package com.telrito.dfc.mgr;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.IResultset;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ServerRPC.ThreadStackInfo;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.component.JdbcMetaInfo;
import com.telrito.dfc.mgr.EFlow.EFlowCenterCallBackIntf;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.EFlow.EFlowPureCache;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.component.CmpMgr;
import com.telrito.dfc.mgr.disCache.ActionListDirtyException;
import com.telrito.dfc.mgr.disCache.DCacheAction;
import com.telrito.dfc.mgr.disCache.DCacheMap;
import com.telrito.dfc.mgr.disCache.DCacheService;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.importExport.RecoveryMgr;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.dfc.mgr.res.ResInfo;
import com.telrito.dfc.mgr.res.ResMgr;
import com.telrito.dfc.mgr.res.ResPoolInfo;
import com.telrito.dfc.mgr.res.ResourceException;
import com.telrito.dfc.mgr.sqlComponent.SqlFuncInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlVar;
import com.telrito.dfc.microService.MsCenterConf;
import com.telrito.dfc.microService.MsCenterMgr;
import com.telrito.dfc.microService.MsRegAgentPath;
import com.telrito.dfc.microService.MsRegEntryInfo;
import com.telrito.dfc.microService.bean.MsAlarmBean;
import com.telrito.dfc.microService.bean.MsTrackBean;
import com.telrito.dfc.microService.track.filter.MsFilterReq;
import com.telrito.dfc.microService.track.filter.MsFilterReqList;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.telrito.nio.crpc.CRpcServer;
import com.project.gui.common.DBDataSourceIntf;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.mda.GTableMo;
import modeldef.com.telrito.dfc.mda.ResourceMo;
import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfMo;
import modeldef.com.telrito.dfc.mda.UdfRoot;
import modeldef.com.telrito.ms.MsExternalAgent;
import modeldef.com.telrito.ms.MsRegRoot;
import org.nutz.dao.util.cri.SqlExpression;

public class dfcImpl extends RemoteObject implements dfcIntf, EFlowCenterCallBackIntf {

	@Override
	public Map<Long, ThreadStackInfo> getEFlowNodeThreadStacks(String nodeRdn) throws Exception {
		ServerRPCIntf rpc = EFlowMgr.getInstance().getRpc(DNParser.getRDN(getPDN(nodeRdn)), nodeRdn);
		if (rpc == null)
			return null;
		return rpc.getThreadStacks();
	}

	@Override
	public void importEQueueList(String flowRdn, String queueRdn, String poolName, boolean ignoreVersion)
			throws Exception {
		EFlowMgr.getInstance().importQueueList(flowRdn, queueRdn, poolName, ignoreVersion);
	}

	@Override
	public DCQueueGroup importEQueueGroup(String spdn, DCQueueGroup group, boolean ignoreVersion) throws Exception {
		return EFlowMgr.getInstance().importGroup(spdn, group, ignoreVersion);
	}

	@Override
	public EFlowQueue importEQueue(EFlowMo flowRoot, String sGroupRdn, EFlowQueue newQueue, boolean ignoreVersion)
			throws Exception {
		return EFlowMgr.getInstance().importQueue(flowRoot, sGroupRdn, newQueue, ignoreVersion);
	}

	@Override
	public Map<String, Integer> queryEFlowAllPriority(String eflowRdn) throws RemoteException, McException {
		return EFlowMgr.getInstance().queryAllPriority(eflowRdn);
	}

	@Override
	public EFlowNodeMo findENodeByName(String flowRoot, String poolName) throws Exception {
		return EFlowMgr.getInstance().findNodeByName(flowRoot, poolName);
	}

	@Override
	public String findENodeRdnByName(String flowRoot, String poolName) throws Exception {
		return EFlowMgr.getInstance().findNodeRdnByName(flowRoot, poolName);
	}

	@Override
	public SrvProgressIntf<byte[]> exportEFlowHistory(String flowRdn) throws RemoteException {
		SrvProgressIntf<byte[]> srvProg = new SrvProgressImpl();
		ToolUtilities.asynCallFunction(this, "doExportEFlowHistory", new Object[] { srvProg, flowRdn });
		return srvProg;
	}

	public void doExportEFlowHistory(SrvProgressImpl<byte[]> srvProg, String flowRDN) {
		try {
			byte[] result = RecoveryMgr.getInstance().exportEFlowHistoryZip(srvProg, flowRDN);
			srvProg.setResult(result);
		} catch (Throwable err) {
			srvProg.setException(err);
		} finally {
			srvProg.setIsAlive(false);
		}
	}

	@Override
	public SrvProgressIntf importEFlowHistoryZip(String flowRdn, byte[] zipFile) throws Exception {
		SrvProgressImpl srvProg = new SrvProgressImpl();
		ToolUtilities.asynCallFunction(RecoveryMgr.getInstance(), "importEFlowHistoryZip",
				new Object[] { srvProg, flowRdn, zipFile });
		return srvProg;
	}

	@Override
	public EFlowPureCache queryENodeSource(String flowRdn, String nodeRdn, boolean allLayer) throws Exception {
		return EFlowMgr.getInstance().queryNodeSource(flowRdn, nodeRdn, allLayer);
	}

	@Override
	public EFlowPureCache queryENodeTarget(String flowRdn, String nodeRdn, boolean allLayer) throws Exception {
		return EFlowMgr.getInstance().queryNodeTarget(flowRdn, nodeRdn, allLayer);
	}

	@Override
	public Model saveSCmpModel(Model model, Model basicModel, String pimFolder, List<Attribute> attributeList)
			throws Exception {
		return mdaMgr.getInstance().saveSCmpModel(model, basicModel, pimFolder, attributeList);
	}

	@Override
	public Model getSCmpBaseModel() throws RemoteException, McException {
		return getSCmpBaseModel();
	}

	@Override
	public List<SqlVar> prepareEnvVariableForSQL(String envName) throws RemoteException {
		return EnvMgr.getInstance().prepareSqlVariable(envName);
	}

	@Override
	public UdfRoot getUdfRoot() {
		return UdfMgr.getInstance().getUdfRoot();
	}

	@Override
	public List<UdfMo> getChildUdf(String udfLibRdn, String nameFilter) throws McException {
		return UdfMgr.getInstance().getChildUdf(udfLibRdn, nameFilter);
	}

	@Override
	public Set<String> getAllUdfLibrary() {
		return UdfMgr.getInstance().getAllUdfLibrary();
	}

	@Override
	public List<SqlFuncInfo> getUdfInfoList(Set<String> libs) throws McException {
		List<SqlFuncInfo> lstRet = new ArrayList<>();
		for (String lib : libs) {
			ToolUtilities.combineList(lstRet, UdfMgr.getInstance().getUdfInfoList(lib));
		}
		return lstRet;
	}

	@Override
	public UdfMo getUdfByName(String libRdn, String udfName) throws McException {
		return UdfMgr.getInstance().getUdfByName(libRdn, udfName);
	}

	@Override
	public UdfLibrary getUdfLibByName(String name) throws McException {
		return UdfMgr.getInstance().getLibByName(name);
	}

	@Override
	public UdfMo saveUdf(String libName, UdfMo udf, boolean ignoreVersion) throws Exception {
		return UdfMgr.getInstance().saveUdf(libName, udf, ignoreVersion);
	}

	@Override
	public List<UdfMo> loadDefaultUdf() throws McException {
		return UdfMgr.getInstance().loadDefaultUdf();
	}

	@Override
	public CmpMeta queryMetaFromDB(DBDataSourceIntf ds, String sql, CmpMeta orgMeta) throws Exception {
		return CmpMgr.getInstance().queryMetaFromDB(ds, sql, orgMeta);
	}

	@Override
	public void deleteResourceMo(String resRdn) throws RemoteException, McException {
		ResMgr.getInstance().deleteResourceMo(resRdn);
	}

	@Override
	public ResourceMo createResourceMo(ResourceMo mo) throws Exception {
		return ResMgr.getInstance().createResourceMo(mo);
	}

	@Override
	public ResourceMo updateResourceMo(ResourceMo mo) throws Exception {
		return ResMgr.getInstance().updateResourceMo(mo);
	}

	@Override
	public ResourceMo updateResourceSize(String resRdn, int size) throws Exception {
		return ResMgr.getInstance().updateResourceSize(resRdn, size);
	}

	@Override
	public ResourceMo importResourceMo(ResourceMo mo) throws Exception {
		return ResMgr.getInstance().importResourceMo(mo);
	}

	@Override
	public void checkinResource(String rsUuid) {
		ResMgr.getInstance().checkIn(rsUuid);
	}

	@Override
	public String checkoutResource(ResInfo applyInfo) throws ResourceException {
		ResInfo retInfo = ResMgr.getInstance().checkOut(applyInfo);
		if (retInfo == null)
			return null;
		else
			return retInfo.getResUuid();
	}

	@Override
	public List<ResPoolInfo> queryAllResourcePool() {
		return ResMgr.getInstance().queryAllStatus();
	}

	@Override
	public List<ResourceMo> getAllResourceMos() throws McValidationException {
		return ResMgr.getInstance().getResMos();
	}

	@Override
	public Map<String, Integer> queryFreeResource() {
		return ResMgr.getInstance().queryFreePools();
	}

	@Override
	public Map<String, Integer> prepareFreeResource() {
		return ResMgr.getInstance().prepareFreePools();
	}

	@Override
	public List<EFlowMgr.NodeResource> exportEFlowResource(String eflowRdn) throws McException {
		return EFlowMgr.getInstance().exportAllResource(eflowRdn);
	}

	@Override
	public Set<String> convertResourceName(Set<String> setRdn) {
		return ResMgr.getInstance().convertResName(setRdn);
	}

	@Override
	public Map<String, Integer> convertResRdnMap(Map<String, Integer> mapNames) {
		return ResMgr.getInstance().convertResRdnMap(mapNames);
	}

	@Override
	public long putDCacheValue(String cacheKey, String key, Object v) {
		return DCacheService.getInstance().putDCacheValue(cacheKey, key, v);
	}

	@Override
	public long deleteDCacheValue(String cacheKey, String key) {
		return DCacheService.getInstance().deleteDCacheValue(cacheKey, key);
	}

	@Override
	public long clearDCacheValue(String cacheKey) {
		return DCacheService.getInstance().clearDCacheValue(cacheKey);
	}

	@Override
	public Pair<Long, List<DCacheAction>> loadActionList(String cacheKey, long time) throws ActionListDirtyException {
		return DCacheService.getInstance().loadActionList(cacheKey, time);
	}

	@Override
	public DCacheMap loadFullCache(String cacheKey) throws RemoteException {
		return DCacheService.getInstance().loadFullCache(cacheKey);
	}

	@Override
	public Map<String, Long> peekAllCacheTag() {
		return DCacheService.getInstance().peekAllCacheTag();
	}

	@Override
	public void removeDCache(String cacheKey) {
		DCacheService.getInstance().removeDCache(cacheKey);
	}

	@Override
	public void putDCache(DCacheMap cache) throws RemoteException {
		DCacheService.getInstance().putDCache(cache);
	}

	// number of DB queries from clients currently running
	protected AtomicInteger _querySqlCount = new AtomicInteger(0);

	@Override
	public Pair<List<JdbcMetaInfo>, List<List<String>>> queryDbData(DBDataSourceIntf ds, String sSql, int rows)
			throws Exception {
		if (rows > MppContext.getInt("com.telrito.max.db.query.rows", 10000))
			throw new Exception(SrvRes.getString("Reject user query DB rows larger than") + " "
					+ MppContext.getInt("com.telrito.max.db.query.rows", 10000));
		int cnt = _querySqlCount.incrementAndGet();
		try {
			if (cnt > MppContext.getInt("com.telrito.max.db.query.call", 100))
				throw new Exception(SrvRes.getString("There are too many client executing DB query.Please wait a moment!"));
			return _doQueryDbData(ds, sSql, rows);
		} finally {
			_querySqlCount.decrementAndGet();
		}
	}

	protected Pair<List<JdbcMetaInfo>, List<List<String>>> _doQueryDbData(DBDataSourceIntf ds, String sSql, int rows)
			throws Exception {
		Pair<List<JdbcMetaInfo>, List<List<String>>> ret = new Pair<List<JdbcMetaInfo>, List<List<String>>>(
				new ArrayList<JdbcMetaInfo>(), new ArrayList<List<String>>());
		IConnectDB conn = null;
		try {
			conn = IConnectDB.connectDB(ds);
			IResultset rs = conn.query(sSql);
			int iColCnt = rs.getMetaData().getColumnCount();
			if (iColCnt <= 0)
				return ret;
			for (int i = 0; i < iColCnt; i++) {
				int icol = i + 1;
				JdbcMetaInfo meta = new JdbcMetaInfo();
				meta.setData(rs.getMetaData(), icol);
				ret.left.add(meta);
			}
			while (rs.next()) {
				if (rows-- <= 0)
					break;
				List<String> row = new ArrayList<>();
				int icol = 0;
				for (int i = 0; i < iColCnt; i++) {
					icol = i + 1;
					row.add(i, ToolUtilities.getString(rs.getObject(icol), null));
				}
				ret.right.add(row);
			}
			return ret;
		} finally {
			IConnectDB.release(conn);
		}
	}

	@Override
	public List<EFlowBranchMo> getEFlowBranchs(String flowRdn) throws Exception {
		return EFlowMgr.getInstance().getChildBranchs(flowRdn);
	}

	@Override
	public EFlowBranchMo createFlowBranch(EFlowMo mainFlow, String name, long optime) throws Exception {
		return EFlowMgr.getInstance().createFlowBranch(mainFlow, name, optime);
	}

	@Override
	public SrvProgressIntf<EFlowBranchMo> importBranchContent(EFlowBranchMo brcFlow, Set<String> nodeFilter,
			long opTime, long absNodeTime) throws Exception {
		SrvProgressImpl<EFlowBranchMo> srvProg = new SrvProgressImpl<EFlowBranchMo>();
		ToolUtilities.asynCallFunction(EFlowMgr.getInstance(), "importBranchContent",
				new Object[] { srvProg, brcFlow, nodeFilter, opTime, absNodeTime });
		return srvProg;
	}

	@Override
	public MultiPageResult<Long> queryHistoryOptimes(String flowRdn, int startPos, int count) throws Exception {
		return EFlowMgr.getInstance().queryHistoryOptimes(flowRdn, startPos, count);
	}

	@Override
	public List<GTableMo> getAllGTable() throws McValidationException {
		return (List<GTableMo>) (List<?>) BaseMgr.getInstance()
				.getMOList(MDUtil.getClassNameForMo(GTableMo.class), null, null, true);
	}

	@Override
	public List<PIMETableHeader> getGTableHeaderByUuid(String uuid) throws McValidationException {
		NameValuePair<String> nv = new NameValuePair<String>("globalUuid", uuid);
		List lstMos = BaseMgr.getInstance().getMOList(MDUtil.getClassNameForMo(GTableMo.class), nv, null, true);
		if (ToolUtilities.isObjectEmpty(lstMos))
			return new ArrayList<>();
		return ((GTableMo) lstMos.get(0)).getHeaderDefine();
	}

	@Override
	public void forceReloadEFlowCache(String flowRdn) throws Exception {
		EFlowMgr.getInstance().rebuildCache(flowRdn);
	}

	@Override
	public String getMsZkAddr() throws RemoteException {
		return MsCenterConf.getZkAddr();
	}

	@Override
	public DBDataSourceIntf getMsTrackDB() throws RemoteException {
		return MsCenterConf.getTrackDB();
	}

	@Override
	public MultiPageResult<MsTrackBean> queryMsTrack(boolean getCount, int startPos, int pageSize) throws Exception {
		return MsCenterMgr.getInstance().queryTrack(getCount, startPos, pageSize);
	}

	@Override
	public void gc() {
		System.gc();
	}

	@Override
	public String getMemoryInfo() {
		return ToolUtilities.memSize2String(ToolUtilities.getMemoryUsed()) + "/"
				+ ToolUtilities.memSize2String(ToolUtilities.getMemoryMax());
	}

	@Override
	public void startMsTrack(long interval) throws Exception {
		MsCenterMgr.getInstance().startTrackMonitor(interval);
	}

	@Override
	public void stopMsTrack() throws Exception {
		MsCenterMgr.getInstance().stopTrackMonitor();
	}

	@Override
	public Map<String, Object> queryTrackData(MsFilterReqList reqList) throws Exception {
		return MsCenterMgr.getInstance().queryTrackData(reqList);
	}

	@Override
	public Object queryTrackData(MsFilterReq req) throws Exception {
		return MsCenterMgr.getInstance().queryTrackData(req);
	}

	@Override
	public boolean isTrackMonitorStarted() throws Exception {
		return MsCenterMgr.getInstance().isTrackMonitorStarted();
	}

	@Override
	public MultiPageResult<MsAlarmBean> queryMsAlarm(SqlExpression sqlCondition, int startPos, int pageSize)
			throws Exception {
		return MsCenterMgr.getInstance().queryAlarm(sqlCondition, startPos, pageSize);
	}

	@Override
	public LinkedHashMap<Comparable, Number> queryMsAlarmStastic(MsCenterMgr.ALARM_STASTIC_KEY stasticKey, int limit) {
		return MsCenterMgr.getInstance().queryAlarmStastic(stasticKey, limit);
	}

	@Override
	public void deleteAlarmBatch(Set<String> setAlarmID) throws Exception {
		MsCenterMgr.getInstance().deleteAlarmBatch(setAlarmID);

	}

	@Override
	public int deleteAlarmWhere(SqlExpression where) throws Exception {
		return MsCenterMgr.getInstance().deleteAlarmWhere(where);
	}

	@Override
	public MsRegRoot getMsRegRoot() {
		return MsCenterMgr.getInstance().getRegRoot();
	}

	@Override
	public Map<String, MsRegEntryInfo> getAllMsEntry() throws RemoteException, McException {
		return MsCenterMgr.getInstance().getAllEntryInfo();
	}

	@Override
	public void setMsRegAgents(String entryRdn, List<MsRegAgentPath> lstInclude, List<String> lstExclude)
			throws RemoteException, McException {
		MsCenterMgr.getInstance().setRegAgentLimit(entryRdn, lstInclude, lstExclude);
	}

	@Override
	public void setRegImplement(String entryRdn, String impl) throws Exception {
		MsCenterMgr.getInstance().setRegImplement(entryRdn, impl);
	}

	@Override
	public void setMsRegistAttribute(String entryRdn, String attr, Object value) throws Exception {
		MsCenterMgr.getInstance().setRegAttribute(entryRdn, attr, value);
	}

	@Override
	public void registService(MsRegEntryInfo msRegistry, boolean deleteEntry, boolean rebuildRoute) throws Exception {
		MsCenterMgr.getInstance().registService(msRegistry, deleteEntry, rebuildRoute);
	}

	@Override
	public int getNioPort() throws RemoteException {
		return CRpcServer.getNioPort();
	}

	@Override
	public void setRegRestfulPerm(String entryRdn, String perm) throws Exception {
		MsCenterMgr.getInstance().setRestfulPermission(entryRdn, perm);
	}

	@Override
	public MsExternalAgent createExtendAgent(String ip, int port, String label) throws Exception {
		return MsCenterMgr.getInstance().createExtendAgent(ip, port, label);
	}

	@Override
	public void deleteExtendAgent(String rdn) throws Exception {
		MsCenterMgr.getInstance().deleteExtendAgent(rdn);
	}

	@Override
	public void deleteExtendAgent(String host, int port) throws Exception {
		MsCenterMgr.getInstance().deleteExtendAgent(host, port);
	}

	@Override
	public void unregistAgent(String serviceKey, String agentKey) throws Exception {
		MsCenterMgr.getInstance().unregistAgent(serviceKey, agentKey);
	}

	public Map<String, MsRegEntryInfo> getAllEntryInfo() throws Exception {
		return MsCenterMgr.getInstance().getAllEntryInfo();
	}

	public void deleteService(String serviceKey) throws Exception {
		MsCenterMgr.getInstance().deleteService(serviceKey);
	}

}
