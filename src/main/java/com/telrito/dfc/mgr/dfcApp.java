/*
 * Brings up the DFC server on top of STApplication. initService first sets up client settings, the
 * version check, core managers, the NIO and optional tiny services, the named service objects and
 * the SSH master. startService then starts the schedulers, eflow, the distributed cache and the
 * DAO client, and finally flags startup as finished. Most steps just call a singleton's
 * getInstance, so the order of these calls fixes when each one is first touched. The static
 * helpers hold the reusable pieces of this sequence.
 */
package com.telrito.dfc.mgr;

import bap.ms.BasicPluginIntf;

import com.cdao.mgr.CDaoClient;
import com.telrito.client.util.CNClientUtil;
import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeUtil;
import com.telrito.dfc.backup.AutoSaveStack;
import com.telrito.dfc.backup.BackupMgr;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.EFlow.EFlowCenter;
import com.telrito.dfc.mgr.SysError.SysErrMgr;
import com.telrito.dfc.mgr.SystemHook.SysHookMgr;
import com.telrito.dfc.mgr.disCache.DCacheService;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.javaDev.JavaProjectMgr;
import com.telrito.dfc.microService.MsCenterMgr;
import com.telrito.dfc.microService.MsImpl;
import com.telrito.dfc.microService.MsIntf;
import com.telrito.dfc.microService.MsProviderIntf;
import com.telrito.dfc.microService.MsSysBasicService;
import com.telrito.jmxfw.ProcessControl.ProcessControlImpl;
import com.telrito.jmxfw.util.STApplication;
import com.telrito.lc.LcMgrEx;
import com.telrito.ms.embed.MsEmbMemberService;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcServer;
import com.telrito.nio.crpc.NioService;
import com.telrito.sshAgent.SshMasterMgr;

import org.mvel2.RemoteDebug.MvelRemoteDebugHost;

import tiny.service.cmn.TsConst;
import tiny.service.cmn.member.TsMember;
import tiny.service.dfc.TsEmbPluginBridgeForDns;

public class dfcApp extends STApplication {

	public dfcApp() {
		this("dfcApp");
	}

	public dfcApp(String name) {
		super(name);
	}

	/**
	 * The parent start runs first, and the later steps rely on initService having already run.
	 */
	protected void startService() throws Exception {

		super.startService();
		DFlowScheduleMgr.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish start dflow schedule");
		ScheduleTaskMgr.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish start schedule task");
		
		EFlowCenter.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish start eflow");
		// The distributed cache service is started with the dfcImpl singleton, the same object
		// that is published over NIO and under SERVICE_NAME_DFC_INTF.
		DCacheService.getInstance().start(dfcImpl.getInstance());
		ToolUtilities.infoAndOutput(LOG, "Finish start dcache");

		dfcApp.startDaoClient();
		// This is reached only if every earlier step returned normally, because any exception
		// above leaves the finish flag unset.
		LocalGuardApp.setFinishStartup(true);
	}

	/**
	 * Tag passed to every ToolUtilities log call in this class; it is public, static and not
	 * final.
	 */
	public static String LOG = "DFC APP";

	protected void initService() throws Exception {

		super.initService();
		// This runs again after EnvMgr is set up; each call repeats the same host, port,
		// cache-centre and interface settings.
		dfcApp.initClientUtil();
		ToolUtilities.infoAndOutput(LOG, "Finish init client util");
		// The check compares against the server version read from the release info.
		LcMgrEx.checkVersion(ReleaseInfoParser.getInstance()
				.getServerVersion());

		AutoSaveStack.getInstance().start();

		// The port comes from the org.mvel.RemoteDebug.port setting, or the host's default port
		// when that setting is absent.
		MvelRemoteDebugHost.initInstance(MppContext.getInt(
				"org.mvel.RemoteDebug.port",
				MvelRemoteDebugHost.DEFAULT_DEBUG_PORT));

		EnvMgr.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish init env mgr");
		// This returns at once; the class scan goes on in the background while the managers below
		// start.
		dfcApp.initClassUtilThread();
		dfcApp.initClientUtil();

		BackupMgr.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish init backup mgr");
		LoadingMgr.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish init loading mgr");

		SysErrMgr.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish init SysErrMgr");
		SysHookMgr.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish init SysHookMgr");
		JPluginAgentMgr.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish init JPluginAgentMgr");

		JavaProjectMgr.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish init java project mgr");

		dfcMgr.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish init dfc mgr");
		FBomMgr.getInstance();
		ToolUtilities.infoAndOutput(LOG, "Finish init FBom mgr");

		// The boolean result is ignored, so startup goes on even if NIO did not start.
		this.tryStartNioService();
		ToolUtilities.infoAndOutput(LOG, "Finish init NioService");
		
		// This does nothing when no chief URI is configured.
		this.tryStartTinyService();

		dfcApp.initRMI();
		ToolUtilities.infoAndOutput(LOG, "Finish init RMI");

		// A failure here is logged as fatal and rethrown unchecked, which aborts initService.
		try {
			SshMasterMgr.getInstance();
			ToolUtilities.infoAndOutput(LOG, "Finish start ssh master mgr");
		} catch (Throwable exp) {
			ToolUtilities.fatal(LOG, exp);
			throw new RuntimeException(exp);
		}

	}

	public static void startDaoClient() throws Exception {

		CDaoClient.getMe().initCenterService().init();
		ToolUtilities.infoAndOutput(LOG, "Finish start CDao Client");

	}

	/**
	 * A minimum-priority, non-daemon thread builds CodeUtil's full class map; nothing waits on it
	 * or joins it.
	 */
	public static void initClassUtilThread() {
		Thread thrdInitClass = new Thread() {
			@Override
			public void run() {
				CodeUtil.getInstance().getAllClassMap();
			}
		};
		thrdInitClass.setPriority(Thread.MIN_PRIORITY);
		thrdInitClass.setName("Init CodeUtil to search all classes");
		thrdInitClass.start();
	}
	
	public void tryStartTinyService() throws Exception{
		
		String chiefUri=MppContext.getString(TsConst.CONF_CHIEF_URI);
		// An empty chief URI means no tiny service, so neither the member service nor the DNS
		// bridge is started.
		if(CmnUtil.isStringEmpty(chiefUri))
			return;
		
		TsMember.get().startService();
		TsEmbPluginBridgeForDns.get().startService();
		ToolUtilities.infoAndOutput(LOG, "Finish start tiny service");
		
	}
	
	/**
	 * The same MsImpl singleton is registered under two interface names, so both names reach one
	 * object.
	 */
	public void initMsRpcService(){
		CRpcServer.registService(MsIntf.class.getName(), MsImpl.getInstance());
		CRpcServer.registService(MsProviderIntf.class.getName(), MsImpl.getInstance());
		CRpcServer.registService(BasicPluginIntf.class.getName(), MsSysBasicService.getInstance());
	}
	
	/**
	 * The RPC handlers are registered before MsCenterMgr is initialised and started, and the
	 * embedded member service comes last.
	 */
	public void tryInitMicroService() throws Exception {

		this.initMsRpcService();
		MsCenterMgr.getInstance().initService();
		MsCenterMgr.getInstance().startService();
		
		
		MsEmbMemberService.startInTelrito();
		
	}

	/**
	 * Calling this again is harmless: if NIO is already running it returns true without
	 * registering anything. dfcIntf is registered only when this call starts NIO. The result is
	 * the final started state, so a failed start gives false.
	 */
	public static boolean tryStartNioService() {

		if (NioService.getInstance().isStarted())
			return true;

		if (NioService.getInstance().startNioService()) {
			CRpcServer.registService(dfcIntf.class.getName(),
					dfcImpl.getInstance());
		}

		return NioService.getInstance().isStarted();

	}

	/**
	 * Four service objects are registered in a fixed order under fixed names, and each step is
	 * timed. If one fails, it is logged and rethrown as a checked Exception, so the ones after it
	 * are never registered.
	 */
	public static void initRMI() throws Exception {

		long begin = System.currentTimeMillis();
		try {
			ServiceObjectFactoryImpl.getInstance().putService(
					"SERVICE_NAME_DFC_INTF",
					dfcImpl.getInstance());

		} catch (Throwable err) {
			err.printStackTrace();
			ToolUtilities.error(LOG, "Failed to init app interface of DFC", err);
			throw new Exception(err);
		}
		// The elapsed time is logged in milliseconds, measured from the matching begin value.
		ToolUtilities.info("DFC RMI service startup;————————————>"
				+ (System.currentTimeMillis() - begin));
		begin = System.currentTimeMillis();
		try {
			ServiceObjectFactoryImpl.getInstance().putService(
					"SERVICE_GUI_ENTRY",
					GuiEntryImpl.getIntance());
		} catch (Throwable err) {
			err.printStackTrace();
			ToolUtilities.error(LOG, "Failed to init GUI entry interface", err);
			throw new Exception(err);
		}
		ToolUtilities.info("Gui entry service startup;————————————>"
				+ (System.currentTimeMillis() - begin));
		begin = System.currentTimeMillis();
		try {
			ServiceObjectFactoryImpl.getInstance().putService(
					"SERVICE_PROCESS_CONTROL",
					ProcessControlImpl.getInstance());
		} catch (Throwable err) {
			err.printStackTrace();
			ToolUtilities.error(LOG, "Failed to init Process Control", err);
			throw new Exception(err);
		}
		ToolUtilities.info("RMI Process Control service startup;————————————>"
				+ (System.currentTimeMillis() - begin));
		begin = System.currentTimeMillis();
		try {
			ServiceObjectFactoryImpl.getInstance().putService(
					"RRVISION_NAME_INTF",
					RRevisionImpl.getInstance());
		} catch (Throwable err) {
			err.printStackTrace();
			ToolUtilities.error(LOG, "Failed to init revision interface", err);
			throw new Exception(err);
		}
		ToolUtilities.info("RMI revision service startup;————————————>"
				+ (System.currentTimeMillis() - begin));

	}

	/**
	 * Marks this node as the cache centre, then points the client utilities at this host's IP and
	 * RMI port. A failure while wiring the dfc interface is logged as fatal and rethrown
	 * unchecked.
	 */
	public static void initClientUtil() {
		DCacheUtil.setAsCenter();
		CNClientUtil.setBEHost(ToolUtilities.getCurrentIP());
		CNClientUtil.setRMIPort(MppContext.getRmiPort());
		try {
			dfcutil.initDfcIntf(dfcImpl.getInstance());
		} catch (Exception exp) {
			ToolUtilities.fatal(LOG, exp);
			throw new RuntimeException(exp);
		}

	}

}
