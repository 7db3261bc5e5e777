/*
 * Starts the service center: first the NIO service and its RPC registrations, then the center
 * manager, with initService before startService, and last the embedded member service.
 */
package com.telrito.dfc.microService;

import bap.ms.BasicPluginIntf;

import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.ms.embed.MsEmbMemberService;
import com.telrito.nio.crpc.CRpcServer;
import com.telrito.nio.crpc.NioService;
import com.telrito.starter.CStarter;

public class MsCenterStarter implements CStarter {


	public MsCenterStarter() {
	}	
	
	public void before(CStarter other) throws Exception {
	}
	
	public void start() throws Exception {
		tryStartNioService();

		MsCenterMgr.getInstance().initService();
		MsCenterMgr.getInstance().startService();
		
		MsEmbMemberService.startInTelrito();
	}	
	
	/**
	 * 启动Nio服务, 首次启动成功时注册RPC接口
	 * @return Nio服务是否已启动
	 */
	public static boolean tryStartNioService() {
		// If the service is already running, nothing is registered again.
		if (NioService.getInstance().isStarted()) {
			return true;
		}
		// Registers the interfaces only when this call is the one that started the service, so
		// they are bound once. MsImpl serves both microservice interfaces.
		if ( NioService.getInstance().startNioService() ) {
			CRpcServer.registService(MsIntf.class.getName(), MsImpl.getInstance());
			CRpcServer.registService(MsProviderIntf.class.getName(), MsImpl.getInstance());
			
			CRpcServer.registService(dfcIntf.class.getName(), dfcImpl.getInstance());
			CRpcServer.registService(BasicPluginIntf.class.getName(), MsSysBasicService.getInstance());
		}
		return NioService.getInstance().isStarted();
	}
}
