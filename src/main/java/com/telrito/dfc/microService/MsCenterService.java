/*
 * Sets out the remote interface for registering and unregistering services with the center and for
 * fetching its ZooKeeper address.
 */
package com.telrito.dfc.microService;

/**
 * 管理服务端向 服务中心服务端 注册服务的接口
 */
public interface MsCenterService extends java.rmi.Remote {

	public static String REG_RDN_KEY = "MS_CENTER_SERVICE";

	/**
	 * The default methods forward straight to the MsCenterMgr singleton on the side that runs
	 * them.
	 */
	public default void registService(MsRegEntryInfo regEntry, boolean deleteEntry, boolean rebuildRoute) throws Exception {
		MsCenterMgr.getInstance().registService(regEntry, deleteEntry, rebuildRoute);
	}
	
	public default void unregistAgent(String serviceKey, String agentKey) throws Exception {
		MsCenterMgr.getInstance().unregistAgent(serviceKey, agentKey);
	}
	
	/**
	 * 通过远程调用 拉取ZK地址,避免客户机不统一
	 * @return 返回zk串
	 */
	public String getMsZkAddr() throws Exception;
}
