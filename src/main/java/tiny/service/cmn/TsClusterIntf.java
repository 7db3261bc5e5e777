/*
 * Contract that servants and members use to reach the cluster. It covers status, track and alarm
 * reporting, and requests for the cluster time, tags, registry table and loading data. It also
 * adds the plugin, track-centre and Pingable contracts.
 */
package tiny.service.cmn;

import bap.ms.BasicPluginIntf;

import com.telrito.nio.crpc.Pingable;

import java.util.List;

import tiny.service.md.TsAgentDo;
import tiny.service.md.TsAlarm;
import tiny.service.track.bean.AbsTsTrackBean;

public interface TsClusterIntf extends BasicPluginIntf, TsTrackCenterIntf, Pingable{
	// 获取集群中所有服务员
	List<String> getServantList ();

	/**
	 * The routeID is a varargs parameter, so callers may leave it out.
	 */
	TsAgentDo queryAgent(String agent, String... routeID) throws Exception;
	// 客户服务员向总管报告
	void reportAgentStatus (TsAgentReport report);
	// 服务员向总管请求集群时间
	long getClusterTime ();
	// 服务员向总管请求注册表标记
	long getRegistryTableTag();
	long getDaoTag();
	// 服务员向总管请求注册表
	TsRegistryTable getRegistryTable (long timeTag);
	// 服务员向总管请求集群压力
	ClusterLoadingData getClusterLoading (long timeTag);

	String getTrackCenterUri();
	
	void forceSetAsTrackCenter () throws Exception;

	// 客户服务员向总管报告
	void reportTrack (List<AbsTsTrackBean> tracks) throws Exception;

	/**
	 *  触发监控重置采集数据
	 */
	void resetMonitor();

	/**
	 * 上报异常信息
	 * @param agentStatus
	 */
	void reportAlarm(TsAlarm agentStatus);

}
