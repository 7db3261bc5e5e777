/*
 * Entry point of a worker process. It loads base.conf and marks the process as a worker, then
 * starts logging, the database connection and the RMI service on the worker port. It publishes the
 * control and data services, optionally starts an MVEL remote debug host and registers with the
 * local guardian. Finally it reads the master address and port and installs a hook that
 * unregisters on shutdown.
 */
package com.telrito.agent;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dataFlow.DFlowDB;
import com.telrito.jmxfw.Main;

import org.mvel2.RemoteDebug.MvelRemoteDebugHost;

public class StartWorker {

	public static void main(String[] args) {

		try {	
			// Stages the rest depend on exit the process with status 0 on failure; log setup and
			// the debug host only print their error.
			MppContext.init(ToolUtilities.getAbsolutPath("../../conf/base.conf"));// 系统参数初始化
			// A base.rmi.type system property already given on the command line wins over the
			// value from base.conf.
			if (System.getProperty("base.rmi.type") == null)
				System.setProperty("base.rmi.type", MppContext.getRmiType());
			// WorkerMgr.getMasterRMI checks this flag to reach the master through the guardian.
			MppContext.setAsWorker(true);
		} catch (Exception exp) {
			exp.printStackTrace();
			System.exit(0);
		}

		// 加载日志配置
		try {
			Main.initLogConfig();
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		
		// 准备数据库连接
		try {
			// Called only to set up the database connection early, so a bad connection stops
			// startup.
			DFlowDB.getInstance();
		} catch (Throwable exp) {
			exp.printStackTrace();
			System.exit(0);
		}

		
		// 先开启 rmi 服务
		try {
			int iPort = WorkerMgr.getRmiPort();
			Main.startRMIService(iPort, WorkerMgr.getRmiRestrictPort(), MppContext.getRmiTimeout());
		} catch (Exception exp) {
			exp.printStackTrace();
			System.exit(0);
		}

		// 初始化rmi服务

		try {
			// Both services are published under SYSMAN_RMI_SERVICE on the worker RMI port;
			// getInstance also exports each object.
			ServiceObjectFactoryImpl factory = new ServiceObjectFactoryImpl(WorkerMgr.getRmiPort(), "SYSMAN_RMI_SERVICE");
			factory.putService("SERVICE_AGENT_CTRL", WorkerCtrlImpl.getInstance());
			factory.putService(AgentDataIntf.SERVICE_AGENT_DATA, AgentDataImpl.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}

		// 初始化 MVEL 远程调试工具
		try {
			// The default of -1, or any value not above 0, leaves the debug host off.
			int defaultPort = MppContext.getInt("agent.org.mvel.RemoteDebug.port", -1);
			if (defaultPort > 0)
				MvelRemoteDebugHost.initInstance(defaultPort);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		// 向worker容器注册
		try {
			// Registration also starts the heartbeat thread that exits this worker when the
			// guardian stops answering.
			WorkerMgr.regist2Guardian();
		} catch (Exception exp) {
			exp.printStackTrace();
			System.exit(0);
		}

		// 读取Master端的地址和端口配置
		try {
			String masterIP = ToolUtilities.getString(new String(ToolUtilities.readFile("conf/master_ip.conf")), "localhost");
			int masterPort = ToolUtilities.getInteger(new String(ToolUtilities.readFile("conf/master_port.conf")), -1);
			CNClientUtil.setBEHost(masterIP);
			CNClientUtil.setRMIPort(masterPort);
			
			//初始化DFC 远程访问工具
			dfcutil.getDfcIntf();
			
			System.out.println("Init dfc util OK");
			
		} catch (Exception exp) {
			exp.printStackTrace();
			System.exit(0);
		}

		// 增加进程结束退出钩子
		Runtime.getRuntime().addShutdownHook(new Thread() {
			// Runs on a normal JVM exit, including the Runtime.exit in WorkerCtrlImpl.stopWorker,
			// but not after halt.
			public void run() {
				WorkerMgr.unregist2Guardian();
				System.out.println("Agent killed");
			}
		});

		System.out.println("************ Worker startup successfully! ************");
		System.out.println("************       Port: " + WorkerMgr.getRmiPort() + "     ************");
	}
}
