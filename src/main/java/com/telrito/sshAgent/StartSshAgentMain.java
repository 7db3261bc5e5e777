/*
 * Entry point of the SSH agent process. main loads conf/base.conf, starts RMI and the service
 * factory, registers the agent services, writes ProcessID.txt, contacts the master and starts
 * pinging it. It then launches the remaining services on a background thread and creates the flow
 * center. Most startup failures print the error and call System.exit(0). The background stage
 * starts NIO, the DAO client, the optional micro-service, track and HTTP services, a PID watcher
 * and any configured extend services.
 */
package com.telrito.sshAgent;

import com.cdao.mgr.CDaoCenterIntf;
import com.cdao.mgr.CDaoClient;
import com.telrito.common.dataprocess.MetaMgrIntf;
import com.telrito.common.dataprocess.MetaMgrProxy;
import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.common.util.javac.CodeUtil;
import com.telrito.dfc.backup.AutoSaveStack;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.EFlow.EFlowCenter;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.microService.EmbedTomcatSrv;
import com.telrito.dfc.microService.MsConsumer;
import com.telrito.dfc.microService.MsImpl;
import com.telrito.dfc.microService.MsIntf;
import com.telrito.dfc.microService.MsMemberConf;
import com.telrito.dfc.microService.MsMgr;
import com.telrito.dfc.microService.MsProvider;
import com.telrito.dfc.microService.MsProviderIntf;
import com.telrito.dfc.microService.MsUtil;
import com.telrito.dfc.microService.track.MsTrackCenter;
import com.telrito.gardian.GUDConst;
import com.telrito.jmxfw.Main;
import com.telrito.jmxfw.ProcessControl.ProcessControlImpl;
import com.telrito.jmxfw.util.rmi.LvRMIClassLoaderSpi;
import com.telrito.nio.crpc.CRpcServer;
import com.telrito.nio.crpc.NioService;
import com.telrito.starter.GlobalReflect;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;

import modeldef.com.telrito.dfc.physical.AgentServiceIntf;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class StartSshAgentMain {

    public static String LOG = "Agent Main";
    static {
        // Runs when the class loads, before main, so the RMI class loader properties are set
        // before any RMI setup.
        LvRMIClassLoaderSpi.initSystemProperty();
    }

    /**
     * Registers the agent and process-control services, starts saving worker PID logs
     * asynchronously, points MetaMgrProxy at a lambda that fetches the master's MetaMgr over RMI,
     * and starts the cell server.
     */
    public static void startAgent() throws Exception {
        //先启动远程 RMI 服务
        ServiceObjectFactoryImpl.getInstance().putService("SERVICE_SSH_AGENT", SshAgentImpl.getInstance());
        long begin = System.currentTimeMillis();

        try {
            ServiceObjectFactoryImpl.getInstance().putService("SERVICE_PROCESS_CONTROL", ProcessControlImpl.getInstance());
        } catch (Throwable err) {
            err.printStackTrace();
            ToolUtilities.error(LOG, "Failed to init Process Control", err);
            // A process-control failure is rethrown wrapped, and main exits on it.
            throw new Exception(err);
        }
        // Logs the milliseconds spent since just after the agent service was registered.
        ToolUtilities.info("RMI Process Control service startup;——————————>" + (System.currentTimeMillis() - begin));

        SshAgentMgr.asyncSaveWorkerPIDLogs();

        //初始化 主控 MetaMgr 获取接口
        MetaMgrProxy.setWorkerInvoker(() -> {
            try {
                //获取远程主控的  MetaMgr
                return (MetaMgrIntf) dfcutil.getRmiIntf().getService("MetaMgr");
            } catch (RemoteException e) {
                // RemoteException passes through unchanged; any other exception is wrapped in one,
                // so exceptions leave the invoker as RemoteException.
                throw e;
            } catch (Exception e) {
                throw new RemoteException(e.getMessage(), e);
            }

        });//end

        //如果是 cell 集群模式, 需要启动运行
        GlobalReflect.startCellServer();

    }

    /**
     * Calls startOthers by name on another thread so main returns without waiting; the handler
     * exits if the call reports an exception.
     */
    public static void asyncStartOthers() {
        final ToolUtilities.AsynCallbackHandler handler = new ToolUtilities.AsynCallbackHandler() {
            @Override
            public void afterFinished(ToolUtilities.AnsyncCallThread thread) {
                if (thread.isResultException()) {
                    System.err.println("Failed to start service");
                    thread.getException().printStackTrace();
                    System.err.flush();
                    System.exit(0);
                }

            }
        };
        ToolUtilities.asynCallFunction(StartSshAgentMain.class, handler, "startOthers", new Object[0]);
    }

    public static String getMsMachineID(){
        return  MsUtil.getMachineID_NormalAgent();
    }
    /**
     * 开始启动微服务
     */
    public static void startMicroService() {
        // With micro service disabled nothing below runs, including the track center and the HTTP
        // service.
        if (MsMemberConf.isEnableMicroService() == false)
            return;//使用了微服务, 则启动微服务

        //无论采用何种模式, 都必须要先连接中央信息服务中心
        MsMgr.getInstance().init(MsConsumer.getInstance(), MsProvider.getInstance(), false, true);
        try {
            System.out.println("Begin connect zookeeper ... ");

            // Connects the consumer to the configured ZooKeeper address under this agent's machine
            // ID; a failure exits.
            MsConsumer.getInstance().initService(MsMemberConf.getZkAddress(), getMsMachineID());
        } catch (Throwable exp) {
            ToolUtilities.fatal(LOG, "Failed to start http service for CONSUMER", exp);
            System.exit(0);//服务提供者一定要连接成功, 方便快速定位错误
        }

        if (MsMemberConf.isProvideService()) {
            //启动本地的微服务
            try {
                System.out.println("Starting micro service provider ... ");
                MsProvider.getInstance().startAgentService(MsConsumer.getInstance(), ClassFactory.getFactory());
            } catch (Throwable exp) {
                ToolUtilities.fatal(LOG, "Failed to start micro service for PROVIDER", exp);
                System.exit(0);//服务提供者一定要启动成功, 方便快速定位错误
            }
        }

        if (MsTrackCenter.isEnableTrackService()) {
            //启动服务追踪中心
            try {
                System.out.println("Starting Track Center Service ... ");
                MsTrackCenter.getInstance().initService();
            } catch (Throwable exp) {
                ToolUtilities.fatal(LOG, "Failed to start Track Center Service", exp);
                System.exit(0);//服务提供者一定要启动成功, 方便快速定位错误
            }
        }

        // Tomcat starts on its own thread so this method returns without waiting; a start failure
        // still exits the process.
        if(MppContext.getBoolean("EnableHttpService",false)) {
            //启动 HTTP 服务
            new Thread("Start Tomcat") {

                @Override
                public void run() {
                    try {
                        System.out.println("Starting HTTP service ... ");
                        EmbedTomcatSrv.getInstance().start();//启动内置的 Tomcat
                        System.out.println("||----------- Start Web Service OK ----------||");
                    } catch (Throwable exp) {
                        ToolUtilities.fatal(LOG, "Failed to start web server", exp);
                        System.exit(0);
                    }
                }

            }.start();
        }


    }

    /**
     * 启动 NIO 服务
     * @return true 表示成功了, false 则表示失败了
     */
    public static boolean startNioService() {
        // Returns at once if NIO is already up, so repeated calls do not start it twice.
        if (NioService.getInstance().isStarted())
            return true;//已经启动呢
        // The Ms services are registered only when this call starts NIO; the result is read back
        // from the service state.
        if(NioService.getInstance().startNioService()) {

                CRpcServer.registService(MsIntf.class.getName(), MsImpl.getInstance());
                CRpcServer.registService(MsProviderIntf.class.getName(),MsImpl.getInstance());
        }
        return NioService.getInstance().isStarted();
    }

    /**
     * 启动 DAO client callback
     */
    public static void startDaoClient() throws Exception {
        // Initializes the DAO client's agent service, then exposes its local service through
        // CRpcServer under CDaoCenterIntf.
        CDaoClient.getMe().initAgentService().init();
        CRpcServer.registService(CDaoCenterIntf.class, CDaoClient.getMe().getLocalService());

    }

    /**
     * Wraps _startOthers so any failure in the background stage is logged and ends the process.
     */
    public static void startOthers() {
        try {
            _startOthers();
        } catch (Throwable err) {
            System.err.println("Failed to start other service, System will exit!!!");
            ToolUtilities.fatal(LOG, err);
            System.err.flush();
            System.exit(0);
        }
    }

    /**
     * 开始启动最后的服务
     */
    public static void _startOthers() throws Exception {
        //启动 nio 服务, 如果是集群模式, 则有可能用到
        startNioService();

        //Client for dao
        startDaoClient();

        //使用微服务 , 启动微服务
        startMicroService();

        //开始检查 PID文件是否被删掉
        new Thread("Check PID") {

            // Sleeps first, then every 30 seconds compares ProcessID.txt with this PID. A mismatch
            // or an IOException exits, so another agent writing its PID to the file stops this
            // one.
            public void run() {
                while (true) {
                    ToolUtilities.sleep(30000);
                    try {
                        String filePID = new String(ToolUtilities.readFile("ProcessID.txt")).trim();
                        String realPID = ToolUtilities.getProcessID();
                        if (!ToolUtilities.isStringEqual(filePID, realPID)) {
                            ToolUtilities.error(LOG, "Current PID is unmatched with PID file. Current PID=" + realPID + ", File PID=" + filePID);
                            System.exit(0);
                        }
                    } catch (IOException exp) {
                        System.err.println("Failed to read ProcessID.txt file");
                        System.exit(0);
                    }

                }
            }

        }.start();

        //启动自动服务
        try {
            // Anything escaping startAutoService exits; errors from single extend services are
            // handled inside it.
            startAutoService();
        } catch (Throwable err) {
            err.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * 开机自启动服务
     */
    public static void startAutoService() throws Exception {
        // With no ExtendAutoStartService setting nothing starts. Otherwise each listed class is
        // instantiated through JPluginAgentMgr and started, and a failure skips only that service.
        String extService = MppContext.getString("ExtendAutoStartService", null);
        if (ToolUtilities.isStringEmpty(extService))
            return;
        List<String> lstService = SshAgentMO.getExtendAutoStartService(extService);
        AgentServiceIntf srvIntf;
        for (String srv : lstService) {
            try {
                System.out.println("Start Extend Service : " + srv);
                srvIntf = (AgentServiceIntf) JPluginAgentMgr.getInstance().newInstance(srv);
                srvIntf.startService();
            } catch (Throwable exp) {
                System.err.println("Failed to start extend service : " + srv);
                exp.printStackTrace();
            }
        }
    }

    /**
     * 开始把本机的 pid 存到 ProcessID.txt 文件里去
     * 退出时若文件中的 pid 与本进程一致则删除该文件
     */
    public static void initPIDSaver() {
        try {
            // A write failure exits, since the PID watcher and shutdown hook both read this file.
            ToolUtilities.saveFile("ProcessID.txt", ToolUtilities.getProcessID(), "UTF-8", false);
        } catch (Exception exp1) {
            exp1.printStackTrace();
            System.exit(0);
        }

        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    // The file is deleted only if it still holds this PID, so a later instance
                    // that rewrote it keeps its file; an unparsable number becomes -1.
                    int pid = ToolUtilities.getInteger(new String(ToolUtilities.readFile("ProcessID.txt")), -1);
                    if (pid != ToolUtilities.getInteger(ToolUtilities.getProcessID(), -1)) {
                        return;//如果不一样, 表示有好多个服务, 用于调试
                    }

                    ToolUtilities.deleteFileFolder("ProcessID.txt");
                    ToolUtilities.info(StartSshAgentMain.class.getSimpleName(), "Succeed to deleted pid file : " + "ProcessID.txt");
                } catch (IOException exp) {
                    ToolUtilities.warning(StartSshAgentMain.class.getSimpleName(), "Failed to read pid file : " + "ProcessID.txt" + "\n" + ToolUtilities.getExceptionStatck(exp));
                }
            }
        });
    }

    /***
     * 系统开始启动的 main函数
     *
     * @param args
     */
    public static void main(String[] args) {
        //运行在代理里的	sshAgent包的MsMgr转发到SshClient包的MsMgr
        SshAgentMgr.setRunInAgent(true);

        /**
         * 关闭编译缓存功能, 全部采用实时编译功能
         */
        CodeUtil.setEnable(false);

        System.out.println("---------------------------------------");
        System.out.println("Agent Arguments: " + ToolUtilities.logString(args, false));
        System.out.println("---------------------------------------");

        //初始化配置信息
        try {
            // Configuration is loaded before anything reads MppContext, such as the RMI port and
            // type.
            MppContext.init(ToolUtilities.getAbsolutPath("conf/base.conf"));
            // A base.rmi.type already set as a system property wins over the configured RMI type.
            if(System.getProperty("base.rmi.type") == null) {
                System.setProperty("base.rmi.type", MppContext.getRmiType());
            }
            MsMemberConf.initConfigFile(ToolUtilities.getAbsolutPath("conf/base.conf"));//微服务的配置因为涉及到解析文本, 所以大多数功能的根据配置加载的部分可独立实现以避免依赖
        } catch (Exception exp) {
            exp.printStackTrace();
            System.exit(0);
        }

        //创建自动保存的缓存线程
        AutoSaveStack.getInstance().start();

        //启动 RMI 服务
        System.out.println("Start RMI service");
        try {
            int rmiPort = MppContext.getRmiPort();
            // The port is checked first so that a port already in use stops startup with a clear
            // message.
            if (!ToolBasic.isPortAvailable(rmiPort))
                throw new Exception("RMI port is unavailable : " + rmiPort);
            Main.startRMIService();//信息传输 rmi 服务
        } catch (Exception exp) {
            exp.printStackTrace();
            System.exit(0);
        }

        //新建服务接口工厂
        try {
            // startAgent below registers its services through
            // ServiceObjectFactoryImpl.getInstance().
            new ServiceObjectFactoryImpl(MppContext.getRmiPort(), "SYSMAN_RMI_SERVICE");//远程service端 初始化方法
        } catch (Exception exp) {
            exp.printStackTrace();
            System.exit(0);
        }

        //初始化 log
        try {
            // Log and stream redirection failures are printed but, unlike the earlier steps, do
            // not exit.
            Main.initLogConfig();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        //把 out和err重定向
        try {
            SshAgentMgr.redirectSystemOut();
        } catch (IOException exp) {
            exp.printStackTrace();
        }

        /**
         * 启动 Agent RMI 服务
         */
        System.out.println("Init Agent RMI Service");
        try {
            startAgent();
        } catch (Exception exp) {
            exp.printStackTrace();
            System.exit(0);
        }

        //初始化 PID seer
        System.out.println("Init PID Saver");
        initPIDSaver();

        /**
         * 开始侦测是否配置了主机
         * 若已经存在的 机器ip 列表, 则尝试连接一下, 看是否存在主控机器
         */
        System.out.println("Begin to detect server IP list");
        try{
            // An exception here means no master could be contacted, and the agent exits.
            SshAgentMgr.tryReconnectMaster();//尝试重新连接主控
        } catch (Exception exp) {
            //表示连接主机不成功
            System.err.println("Can not contact to master. I will exit ... ");
            ToolUtilities.error(exp);
            System.exit(0);
        }

        long lStartTime = System.currentTimeMillis();
        long lTimeOut = GUDConst.PING_INTERVAL * 2L;//超时时间为两个 ping 周期
        System.out.print("Wait master server connect this ");
        // Polls every 200 ms until the master has connected or two ping intervals have passed. For
        // example, a 5000 ms interval allows 10000 ms, about 50 polls. Pinging starts either way.
        while (System.currentTimeMillis() <= lStartTime + lTimeOut && SshAgentMgr.getMaster() == null) {
            System.out.print(" ...");
            ToolUtilities.sleep(200);
        }
        System.out.print("Start ping master");
        SshAgentMgr.startPingMaster();//开启 ping 线程
        System.out.println(" OK");

        /**
         * 开始启动其它细节
         */
        System.out.println("************ Agent startup successfully! ************");
        System.out.println("************       Port: " + MppContext.getRmiPort() + "     ************");

        /**
         * 启动其它几个 后台 线程
         */
        asyncStartOthers();

        /**
         * 开始初始化流程中心
         */
        initFlowCenter();
    }//end main

    /**
     * 实例化流程中心
     */
    public static void initFlowCenter() {
        // Getting the instance is what creates the flow center; the returned value is not kept.
        EFlowCenter.getInstance();
    }

}
