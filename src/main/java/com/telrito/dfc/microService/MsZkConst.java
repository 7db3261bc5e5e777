/*
 * Holds the ZooKeeper path layout shared by agents, request tracking, the service registry, the
 * microservice center and cache leader election, all built by string concatenation from one root.
 * The path builders only join segments, so a segment that contains a slash adds extra path levels.
 * The query helpers read an agent's node through a started Curator client and turn its bytes into
 * text or a ZkAgentInfo.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.ToolUtilities;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * ZooKeeper node paths under /com/telrito, plus helpers that read agent nodes.
 */
public class MsZkConst {

	
	public static final String PATH_TELRITO_ROOT="/com/telrito";
	public static final String PATH_AGENT_PATH=PATH_TELRITO_ROOT+"/agent/mo";
	public static final String PATH_AGENT_LOADING_PATH=PATH_TELRITO_ROOT+"/agent/loading";
	public static final String PATH_AGENT_LOADING_LOCK=PATH_TELRITO_ROOT+"/agent/loadingLock";
	public static final String PATH_REQUEST_TRACK_PATH=PATH_TELRITO_ROOT+"/track/request";
	public static final String SUB_REQUEST_SPLIT="->";
	
	public static final String CONF_REPORT_ZK_STATUS_INTERVAL="com.telrito.ms.agent.report.interval";
	public static final int DEFAULT_REPORT_INTERVAL=2000;
	
	public static final String PATH_TRACK_CENTER=PATH_TELRITO_ROOT+"/trackCenter";
	public static final String PATH_TRACK_LEADER_LOCK=PATH_TRACK_CENTER+"/lock";
	public static final String PATH_TRACK_CENTER_LEADER=PATH_TRACK_CENTER+"/leader";
	
	public static final String PATH_MS_REGISTER_TABLE=PATH_TELRITO_ROOT+"/register/table";
	
	/**
	 * 120000 ms is two minutes.
	 */
	public static final int DEFAULT_ZK_SESSION_TIMEOUT_MS=120000;
	
	public static final String PATH_MS_CENTER=PATH_TELRITO_ROOT+"/msCenter";
	public static final String PATH_MS_CACHE_ROOT= PATH_TELRITO_ROOT+"/cache";
	public static final String PATH_MS_CACHE_FOLLOWER_ROOT= PATH_MS_CACHE_ROOT+"/follower";
	public static final String PATH_MS_CACHE_LEADER= PATH_MS_CACHE_ROOT+"/leader";
	public static final String PATH_MS_CACHE_LEADER_LOCK= PATH_MS_CACHE_ROOT+"/leaderLock";
	

	
	
	public static String getPath_AgentMo(String agtRdn){
		return PATH_AGENT_PATH+"/"+agtRdn;
	}
	public static String getPath_Loading(String agtRdn){
		return PATH_AGENT_LOADING_PATH+"/"+agtRdn;
	}
	public static String getPath_LoadingLock(String agtRdn){
		return PATH_AGENT_LOADING_LOCK+"/"+agtRdn;
	}
	
	public static String getPath_RootRequest(String datePath,String sessionRootID){
		return PATH_REQUEST_TRACK_PATH+"/"+datePath+"/"+sessionRootID;
	}
	
	/**
	 * A sub-request node sits beside its root in the same date folder, named root plus "->" plus
	 * session: ("d", "r", "s") gives /com/telrito/track/request/d/r->s.
	 */
	public static String getPath_SubRequst(String datePath,String rootID,String sessionID){
		return PATH_REQUEST_TRACK_PATH+"/"+datePath+"/"+rootID+SUB_REQUEST_SPLIT+sessionID;
	}
	

	
	public static String queryAgentInfoText(CuratorFramework client,String agtRdn)throws Exception{
		byte[]bMo=client.getData().forPath(getPath_AgentMo(agtRdn));
		// Decoded with the platform default charset. A missing node makes Curator throw rather
		// than return null.
		String sMo=new String(bMo);
		return sMo;
	}
	
	public static ZkAgentInfo queryAgentInfo(CuratorFramework client,String agtRdn)throws Exception{
		String sAgtInfo=queryAgentInfoText(client, agtRdn);
		ZkAgentInfo agtRet=ZkAgentInfo.fromJson(sAgtInfo);
		return agtRet;
	}
	
	
	public static String getPath_Registry(String serviceKey){
		return PATH_MS_REGISTER_TABLE+"/"+serviceKey;
	}
	
	
	
	
	/**
	 * Returns true when the error or anything in its cause chain is a connection loss, a ZooKeeper
	 * system error, or an exception-package MsZookeeperException.
	 */
	public static boolean isCauseByInvalidZK(Throwable err){
		if(ToolUtilities.isCausedBy(err,KeeperException.ConnectionLossException.class)
			||ToolUtilities.isCausedBy(err, com.telrito.dfc.microService.exception.MsZookeeperException.class)
			|| ToolUtilities.isCausedBy(err, KeeperException.SystemErrorException.class)
			){
			return true;
		}
		return false;
	}
	
	
	
	
	
}
