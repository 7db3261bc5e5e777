// Stand-in for the tiny-service cluster's master server (chief and servant), which does not ship.
package tiny.service.chief;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.nutz.dao.Cnd;

import com.cdao.dto.CPager;
import com.cdao.impl.entity.field.GID;
import com.telrito.common.util.MultiPage.MultiPageResult;
import bap.plugin.CPluginExportPackage;
import bap.plugin.CPluginProjectDto;
import com.telrito.ms.warehouse.WhPackage;
import com.telrito.starter.StarterConf;

import cell.function.IBiConsumer;
import tiny.service.cmn.ClusterLoadingData;
import tiny.service.cmn.TsAgentInfo;
import tiny.service.cmn.TsAgentReport;
import tiny.service.cmn.TsChiefIntf;
import tiny.service.cmn.TsHelper;
import tiny.service.cmn.TsRegEntryInfo;
import tiny.service.cmn.TsRegistryTable;
import tiny.service.md.TsAgentDo;
import tiny.service.md.TsAlarm;
import tiny.service.track.TsFilterReq;
import tiny.service.track.TsFilterReqList;
import tiny.service.track.bean.AbsTsTrackBean;

/**
 * The chief of a tiny-service cluster, which is also its only servant: it keeps the members that
 * report to it (with their loading) and the registry of services, and answers the calls the members
 * make. Agent management, plug-ins, tracks and the warehouse are not kept.
 */
public class TsChiefStub implements TsChiefIntf {

	static final TsChiefStub _me = new TsChiefStub();

	public static TsChiefStub get() {
		return _me;
	}

	final Map<String, TsAgentDo> _agents = new ConcurrentHashMap<String, TsAgentDo>();

	volatile TsRegistryTable _table = new TsRegistryTable();

	public List<String> getServantList() {
		return Collections.singletonList(TsHelper.getChiefUri().toString());
	}

	public TsAgentDo queryAgent(String agent, String... routeID) {
		return _agents.get(agent);
	}

	public void reportAgentStatus(TsAgentReport report) {
		TsAgentDo agt = _agents.computeIfAbsent(report.getAgentCode(), code -> new TsAgentDo().setMyUri(code));
		agt.setLoading(report.getLoading()).setLastReportTime(System.currentTimeMillis());
	}

	public long getClusterTime() {
		return System.currentTimeMillis();
	}

	public long getRegistryTableTag() {
		return _table.getTimeTag();
	}

	public long getDaoTag() {
		return 0;
	}

	public TsRegistryTable getRegistryTable(long timeTag) {
		TsRegistryTable tbl = _table;
		return tbl.getTimeTag() == timeTag ? null : tbl;
	}

	/** The members that reported after the time given (-1: all). */
	public ClusterLoadingData getClusterLoading(long timeTag) {
		List<TsAgentDo> lst = new ArrayList<TsAgentDo>();
		for (TsAgentDo agt : _agents.values())
			if (agt.getLastReportTime() > timeTag)
				lst.add(agt);
		return new ClusterLoadingData(lst);
	}

	/** Publishes a changed copy of the registry under a new time tag. */
	synchronized void publish(TsRegistryTable tbl) {
		tbl.setTimeTag(Math.max(System.currentTimeMillis(), _table.getTimeTag() + 1));
		_table = tbl;
	}

	synchronized TsRegistryTable copyTable() {
		TsRegistryTable tbl = new TsRegistryTable();
		tbl.putAll(_table);
		return tbl;
	}

	public synchronized void registService(TsRegEntryInfo regEntry, boolean overwrite, boolean publish) {
		TsRegistryTable tbl = copyTable();
		TsRegEntryInfo old = tbl.get(regEntry.getServiceName());
		if (old != null && !overwrite)
			regEntry.getAgents().addAll(old.getAgents());
		tbl.put(regEntry.getServiceName(), regEntry);
		publish(tbl);
	}

	public synchronized void unregistAgent(String agent, String routeID) {
		_agents.remove(agent);
		TsRegistryTable tbl = copyTable();
		for (TsRegEntryInfo ent : tbl.values())
			ent.getAgents().remove(agent);
		publish(tbl);
	}

	public synchronized void deleteService(String serviceName) {
		TsRegistryTable tbl = copyTable();
		tbl.remove(serviceName);
		publish(tbl);
	}

	public synchronized void updateServiceAttribute(String serviceName, String attrName, Object attrValue) {
		TsRegistryTable tbl = copyTable();
		TsRegEntryInfo ent = tbl.get(serviceName);
		if (ent != null)
			ent.setAttribute(attrName, attrValue);
		publish(tbl);
	}

	public Map<String, TsRegEntryInfo> getAllEntryInfo() {
		return new HashMap<String, TsRegEntryInfo>(_table);
	}

	public TsRegEntryInfo getRegEntryInfo(String serviceName) {
		return _table.get(serviceName);
	}

	public void updateAgent(TsAgentDo agentInfo, boolean publish) {
		_agents.put(agentInfo.getMyUri(), agentInfo);
	}

	public String getTrackCenterUri() {
		return null;
	}

	public void forceSetAsTrackCenter() {
	}

	public void reportTrack(List<AbsTsTrackBean> tracks) {
	}

	public void handleTrack(List<AbsTsTrackBean> tracks) {
	}

	public Object queryTrackData(TsFilterReq filter) {
		return null;
	}

	public Map<String, Object> queryTrackData(TsFilterReqList filter) {
		return null;
	}

	public void resetMonitor() {
	}

	public void reportAlarm(TsAlarm agentStatus) {
	}

	/** No plug-ins are kept: members keep their own. */
	public long getPluginTag() {
		return -1;
	}

	public Map<String, byte[]> downloadPlugin(boolean onlyPublic, Collection<String> excludeNames) {
		return Collections.emptyMap();
	}

	public void streamDownloadPlugin(IBiConsumer<String, byte[]> consumer, boolean onlyPublic, Collection<String> excludeNames) {
	}

	public List loadWarehouseCatalog(List<String> packages) throws RemoteException {
		return Collections.emptyList();
	}

	public List<WhPackage> loadAllWarehousePackage() throws RemoteException {
		return Collections.emptyList();
	}

	public CPluginProjectDto exportPublishPlugin(CPluginExportPackage pkg, boolean publishNow) {
		throw new UnsupportedOperationException("exportPublishPlugin");
	}

	public void rebuildAgent(GID id) {
		throw new UnsupportedOperationException("rebuildAgent");
	}

	public MultiPageResult<TsAgentDo> queryAgent(Cnd cnd, CPager pager) {
		throw new UnsupportedOperationException("queryAgent");
	}

	public Map<String, TsAgentInfo> queryAgentInfo(Set<String> agentCodes) {
		throw new UnsupportedOperationException("queryAgentInfo");
	}

	public void createAgent(TsAgentDo agentInfo) {
		throw new UnsupportedOperationException("createAgent");
	}

	public void terminateAgent(GID id) {
		throw new UnsupportedOperationException("terminateAgent");
	}

	public void killAndDeleteAgent(GID id) {
		throw new UnsupportedOperationException("killAndDeleteAgent");
	}

	public void startMsAgent(GID id) {
		throw new UnsupportedOperationException("startMsAgent");
	}

	public MultiPageResult<String> readAgentOutput(GID id, int startLine, int maxLine) {
		throw new UnsupportedOperationException("readAgentOutput");
	}

	public void setTrackCenter(GID id) {
		throw new UnsupportedOperationException("setTrackCenter");
	}

	public StarterConf loadMsPackageConfig(String packageName) {
		throw new UnsupportedOperationException("loadMsPackageConfig");
	}

	public void pingAgent(GID id, long processID) {
		throw new UnsupportedOperationException("pingAgent");
	}
}
