package com.telrito.dfc.microService;

import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.microService.bean.MsAlarmBean;
import com.telrito.dfc.microService.bean.MsTrackBean;
import com.telrito.dfc.microService.track.MsTrackCenter;
import com.telrito.dfc.microService.track.filter.MsFilterReq;
import com.telrito.dfc.microService.track.filter.MsFilterReqList;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modeldef.com.telrito.ms.MsExternalAgent;
import modeldef.com.telrito.ms.MsRegEntry;
import modeldef.com.telrito.ms.MsRegRoot;

import org.nutz.dao.util.cri.SqlExpression;

/**
 * The micro-service centre: the registry (entries as model objects under MsRegRoot, kept in step
 * with the ZooKeeper table that the consumers read), the external agents, and the track and alarm
 * queries (answered by the track centre of this process).
 */
public class MsCenterMgr extends BaseMgr {

	public static final String LOG = "Ms Center";

	/** What the alarm statistics count by. */
	public enum ALARM_STASTIC_KEY {
		cause, rootCause, level, agent, message
	}

	static MsCenterMgr _me = null;

	public static synchronized MsCenterMgr getInstance() {
		if (_me == null)
			_me = new MsCenterMgr();
		return _me;
	}

	protected MsCenterMgr() {
	}

	MsCenterRegistry _registry;

	MsRegRoot _regRoot;

	/**
	 * Connects the centre to ZooKeeper (MicroServiceCenter.conf) as consumer and registry keeper;
	 * nothing when the centre is not enabled there.
	 */
	public synchronized void initService() throws Exception {
		if (!MsCenterConf.isEnableMsCenter()) {
			ToolUtilities.infoAndOutput(LOG, "Micro service center is disabled : " + MsCenterConf._file);
			return;
		}
		String zkAddr = CmnUtil.assertNotEmpty(MsCenterConf.getZkAddr(), "Please config ZK address");
		if (_registry == null)
			_registry = new MsCenterRegistry(ZkTool.blockUntilConnect(zkAddr, MsZkConst.DEFAULT_ZK_SESSION_TIMEOUT_MS));
		// the consumer reads the agents and their loadings under these paths as it starts: a new
		// ZooKeeper has none yet
		_registry.ensurePath(MsZkConst.PATH_AGENT_PATH);
		_registry.ensurePath(MsZkConst.PATH_AGENT_LOADING_PATH);
		MsConsumer consumer = MsConsumer.getInstance();
		consumer.initService(zkAddr, MsUtil.getMachineID_CenterMaster(), true);
		MsHelper.setAsCenter(consumer);
		MsTrackCenter.getInstance().initCenterDB();
	}

	/**
	 * Starts the centre's own provider (when it provides services) and writes the entries of the
	 * model into the ZooKeeper table.
	 */
	public synchronized void startService() throws Exception {
		if (_registry == null)
			return;
		if (MsCenterConf.isProvideService())
			MsProvider.getInstance().startCenterService(MsConsumer.getInstance(), ClassFactory.getFactory());
		for (ManagedData mo : getChildMos(getRegRoot().getRDN(), MDUtil.getClassNameForMo(MsRegEntry.class), null, null, 0,
				Integer.MAX_VALUE)) {
			OnEvtEntryModified((MsRegEntry) mo, null);
		}
		ToolUtilities.infoAndOutput(LOG, "Micro service center started");
	}

	protected MsCenterRegistry registry() {
		return CmnUtil.assertNotNull(_registry, "Micro service center is not started");
	}

	public synchronized MsRegRoot getRegRoot() {
		try {
			_regRoot = (MsRegRoot) getOrCreateRoot(_regRoot, MsRegRoot.class);
			return _regRoot;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	/**
	 * Every registry entry by service key, as in ZooKeeper.
	 */
	public Map<String, MsRegEntryInfo> getAllEntryInfo() {
		try {
			return registry().getAll();
		} catch (RuntimeException exp) {
			throw exp;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	/**
	 * Registers a service: an existing entry of the key is replaced when deleteEntry, else kept;
	 * its route table and excluded agents are kept unless rebuildRoute.
	 */
	public void registService(MsRegEntryInfo info, boolean deleteEntry, boolean rebuildRoute) throws Exception {
		MsRegEntryInfo exist = registry().get(info.getServiceKey());
		if (exist != null && !deleteEntry)
			return;
		if (exist != null && !rebuildRoute) {
			info.setRouteTable(exist.getRouteTable());
			info.setExcludeAgents(exist.getExcludeAgents());
		}
		ManagedData old = getNamedMo(MDUtil.getClassNameForMo(MsRegEntry.class), getRegRoot().getRDN(), info.getServiceKey());
		if (old != null)
			deleteMo(old.getRDN());
		MsRegEntry entry = new MsRegEntry();
		entry.setByInfo(info);
		entry.setPDN(getRegRoot().getRDN());
		entry = (MsRegEntry) createMo(entry);
		info.setRegRdn(entry.getRDN());
		registry().regist(info, true);
	}

	public void unregistAgent(String serviceKey, String agentKey) throws Exception {
		registry().unregistAgent(serviceKey, agentKey);
	}

	public void deleteService(String serviceKey) throws Exception {
		MsRegEntryInfo info = registry().get(serviceKey);
		if (info != null && info.getRegRdn() != null && isMoExist(info.getRegRdn()))
			deleteMo(info.getRegRdn());
		registry().delete(serviceKey);
	}

	public void setRegAgentLimit(String entryRdn, List<MsRegAgentPath> lstInclude, List<String> lstExclude) {
		try {
			MsRegEntryInfo info = CmnUtil.assertNotNull(registry().getByRdn(entryRdn), "No registry entry : " + entryRdn);
			info.setRouteTable(lstInclude);
			info.setExcludeAgents(lstExclude);
			registry().regist(info, true);
		} catch (RuntimeException exp) {
			throw exp;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	public void setRegImplement(String entryRdn, String impl) throws Exception {
		setRegAttribute(entryRdn, MsRegEntry.attr_Implement, impl);
	}

	public void setRestfulPermission(String entryRdn, String perm) throws Exception {
		setRegAttribute(entryRdn, MsRegEntry.attr_restful_permission, perm);
	}

	/** Sets an attribute of the entry object and writes the entry to ZooKeeper. */
	public void setRegAttribute(String entryRdn, String attr, Object value) throws Exception {
		MsRegEntry entry = (MsRegEntry) getMo(entryRdn);
		CmnUtil.assertNotNull(entry, "No registry entry : " + entryRdn);
		entry.setAttribute(attr, value);
		entry = (MsRegEntry) updateMo(entry);
		OnEvtEntryModified(entry, null);
	}

	public MsExternalAgent createExtendAgent(String ip, int port, String label) throws Exception {
		MsExternalAgent agt = new MsExternalAgent();
		agt.setAddress(ip);
		agt.setPort(port);
		agt.setLabel(label);
		agt.setPDN(getRegRoot().getRDN());
		return (MsExternalAgent) createMo(agt);
	}

	public void deleteExtendAgent(String rdn) throws Exception {
		deleteMo(rdn);
	}

	public void deleteExtendAgent(String host, int port) throws Exception {
		for (ManagedData mo : getChildMos(getRegRoot().getRDN(), MDUtil.getClassNameForMo(MsExternalAgent.class), null, null,
				0, Integer.MAX_VALUE)) {
			MsExternalAgent agt = (MsExternalAgent) mo;
			if (CmnUtil.isStringEqual(host, agt.getAddress()) && port == agt.getPort())
				deleteMo(agt.getRDN());
		}
	}

	/** An entry object was made: its entry goes to ZooKeeper. */
	public void OnEvtEntryCreated(MsRegEntry entry) throws Exception {
		OnEvtEntryModified(entry, null);
	}

	public void OnEvtEntryDeleted(MsRegEntry entry) throws Exception {
		if (_registry != null)
			_registry.delete(entry.getServiceKey());
	}

	/**
	 * An entry object changed: ZooKeeper gets its new values, with the route table and excluded
	 * agents it had there; a renamed key leaves its old node.
	 */
	public void OnEvtEntryModified(MsRegEntry entry, MsRegEntry org) throws Exception {
		if (_registry == null)
			return;
		if (org != null && !CmnUtil.isStringEqual(org.getServiceKey(), entry.getServiceKey()))
			_registry.delete(org.getServiceKey());
		MsRegEntryInfo exist = _registry.get(entry.getServiceKey());
		MsRegEntryInfo info = exist == null ? entry.toInfo(null, null)
				: entry.toInfo(exist.getRouteTable(), exist.getExcludeAgents());
		_registry.regist(info, true);
	}

	public MultiPageResult<MsTrackBean> queryTrack(boolean isAsc, int startPos, int pageSize) throws Exception {
		return MsTrackCenter.getInstance().queryTrack(isAsc, startPos, pageSize);
	}

	public void startTrackMonitor(long interval) {
		MsTrackCenter.getInstance().startTrackMonitor(interval);
	}

	public void stopTrackMonitor() {
		MsTrackCenter.getInstance().stopTrackMonitor();
	}

	public boolean isTrackMonitorStarted() {
		return MsTrackCenter.getInstance().isMonitorStarted();
	}

	public Map<String, Object> queryTrackData(MsFilterReqList reqList) throws Exception {
		return MsTrackCenter.getInstance().queryTrackData(reqList);
	}

	public Object queryTrackData(MsFilterReq req) throws Exception {
		return MsTrackCenter.getInstance().queryTrackData(req);
	}

	public MultiPageResult<MsAlarmBean> queryAlarm(SqlExpression where, int startPos, int pageSize) throws Exception {
		return MsTrackCenter.getInstance().queryAlarm(where, startPos, pageSize);
	}

	public LinkedHashMap<Comparable, Number> queryAlarmStastic(ALARM_STASTIC_KEY key, int limit) {
		try {
			return MsTrackCenter.getInstance().queryAlarmStastic(key.name(), limit);
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	public void deleteAlarmBatch(Set<String> setAlarmID) throws Exception {
		MsTrackCenter.getInstance().deleteAlarmBatch(setAlarmID);
	}

	public int deleteAlarmWhere(SqlExpression where) throws Exception {
		return MsTrackCenter.getInstance().deleteAlarmWhere(where);
	}
}
