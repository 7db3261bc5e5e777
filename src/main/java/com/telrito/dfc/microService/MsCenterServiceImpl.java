/*
 * Implements the center side: registration calls go to MsCenterMgr, and the ZooKeeper address
 * comes from the center configuration.
 */
package com.telrito.dfc.microService;

/**
 * 管理服务端向 服务中心服务端 注册服务的接口(中心端)
 * <br> 此接口用于注册客户路由表时使用
 * <br>服务客户端会通过本类发送 客户端当前所有的服务列表 信息到服务中心,服务中心根据此数据更新路由
 */
public class MsCenterServiceImpl implements MsCenterService{

	@Override
	public void registService(MsRegEntryInfo regEntry, boolean deleteEntry, boolean rebuildRoute) throws Exception {
		MsCenterMgr.getInstance().registService(regEntry, deleteEntry, rebuildRoute);		
	}

	@Override
	public void unregistAgent(String serviceKey, String agentID) throws Exception {
		MsCenterMgr.getInstance().unregistAgent(serviceKey, agentID);		
	}

	@Override
	public String getMsZkAddr() throws Exception {
		// Returns null when the center configuration file can't be read.
		return MsCenterConf.getZkAddr();
	}

}
