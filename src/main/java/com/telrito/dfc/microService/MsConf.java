/*
 * Holds the configuration keys shared by the client and center configuration classes.
 */
package com.telrito.dfc.microService;

public class MsConf {
	/**
	 * 是否启用微服务 客户端部分即发起服务请求
	 */
	public static final String CONF_ENABLE_MS = "EnableMicroService";
	/**
	 * 启用微服务 服务端部分即 执行服务部分
	 */
	public static final String CONF_ENABLE_PROVIDE_SERVICE = "EnableProvideService";

	public static final String CONF_ZK_ADDR = "zookeeper.address";
	
	public static final String CONF_EMB_PROVIDER_HOST = "com.telrito.ms.emb.provider.addr";
}
