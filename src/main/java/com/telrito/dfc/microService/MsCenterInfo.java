/*
 * Keeps a center host and port, with a machine key derived from both.
 */
package com.telrito.dfc.microService;

/**
 * 中心服务地址
 */
public class MsCenterInfo {
	public String host;
	public int port;
	
	/**
	 * 机器名（含@端口）
	 */
	protected String _machineKey;
	
	/**
	 * ip
	 */
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
		updateMachineKey();
	}
	/**
	 * 端口
	 */
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
		updateMachineKey();
	}
	
	
	/**
	 * Called by both setters, so the key always reflects the current host and port; before setPort
	 * runs, the port is 0.
	 */
	protected void updateMachineKey() {
		this._machineKey = ZkAgentInfo.getExtServerID(host, port);
	}
	
	/**
	 * 机器名（含@端口）
	 */
	public String getMachineKey() {
		return this._machineKey;
	}
}
