/*
 * Runs a remote launch package in this server, on a randomly allocated ssh agent, or on a named
 * agent, and returns a poller for the run. The path records the agent used on the package and
 * stores a DfcServerWrapper under "$dfc$" in the package's static variables. It then runs either
 * locally or through a remote call to the agent, whose poller is wrapped.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.sshAgent.SshAgentCache;
import com.telrito.sshAgent.SshAgentStatus;
import com.telrito.sshAgent.SshMasterMgr;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;

import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;
import org.mvel2.rmtLaunch.RmtLaunchPollerWrapper;

public class RmtLaunchMgr {

    private static RmtLaunchMgr intance = null;

    /**
     * Lazily created single instance; synchronized so that concurrent first calls create only one.
     */
    public synchronized static RmtLaunchMgr getInstance() {
        if (RmtLaunchMgr.intance == null) {
            RmtLaunchMgr.intance = new RmtLaunchMgr();
        }
        return RmtLaunchMgr.intance;
    }

    protected RmtLaunchMgr() {
    }

    /**
     * 在服务器本地或分配到的agent上执行远程launcher，返回轮询句柄
     *
     * @param rmtPakg
     * @return
     */
    public RmtLaunchPollerIntf executeRemoteLauncher(RmtLaunchPackage rmtPakg) throws Exception {
        SshAgentCache.SshAgentPair caller = null;
        // Running in the server skips agent allocation and never sets "$dfc$".
        if (rmtPakg.isLaunchInServer()) { // do not use agent
            rmtPakg.setRealLaunchAgentInfo(SshMasterMgr.getAgentInfo(null));
            return LvLJava.executeRemoteLauncher(rmtPakg);
        }

        // An empty agent name is treated as a random request, so "" is passed to allocAgent.
        if (rmtPakg.isLaunchInRandomAgent() || ToolUtilities.isStringEmpty(rmtPakg.getLaunchAgent()))
            caller = SshMasterMgr.getInstance().allocAgent(""); // 获取一个随机的agent，caller里面存放了agent
        else
            caller = SshMasterMgr.getInstance().allocAgent(rmtPakg.getLaunchAgent()); // 获取一个指定的agent，caller里面存放了agent

        rmtPakg.setRealLaunchAgentInfo(SshMasterMgr.getAgentInfo(caller));
        // 根据SV_MOD_SUBJECT放入dfc全局变量
        SVSubject svSubject = (SVSubject) rmtPakg.getEnvFactory().getStaticVars().get("$SV_MOD_SUBJECT$");
        DfcServerWrapper dfcWrapper = new DfcServerWrapper(dfcImpl.getInstance(), svSubject);
        rmtPakg.getEnvFactory().getStaticVars().put("$dfc$", dfcWrapper);

        // If no agent was allocated, the launch runs in this server, with "$dfc$" already set.
        if (caller == null)
            return LvLJava.executeRemoteLauncher(rmtPakg);

        // 交给该agent执行launcher
        RmtLaunchPollerIntf agtIntf = (RmtLaunchPollerIntf) caller.getAgentIntf().remoteCallFunction("executeRemoteLauncher", rmtPakg);
        SshAgentStatus as = SshAgentCache.getInstance().realGetAgentStatus(caller.getAgentRDN());
        // Run-environment info is attached only when the agent's status is found.
        if (as != null)
            agtIntf.setRunEnvInfo(as.getAgentSysInfo());
        JPluginAgentMgr.getInstance().setCurrenThreadLoader();
        return new RmtLaunchPollerWrapper(agtIntf);
    }
}
