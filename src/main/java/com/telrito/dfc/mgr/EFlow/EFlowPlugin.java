/*
 * Supplies the default policy hooks for event flows: building the runtime context (RC) for a pool
 * node, deciding when a flow may switch to its next operation time, acquiring resources with
 * retries, and choosing which node status changes get stored. Other classes reach the shared
 * instance through getPlugin and call its methods; EFlowRCFactory runs preparePoolRC on a pool
 * thread, and EFlowResAgent runs checkoutResource the same way. checkSwitchPeriodic calls
 * executeStartCondition first, which can signal a forced switch by throwing ForceFlowSwitchPeriod.
 * Many methods are fixed-value or pass-through hooks that an override can replace.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.Pair;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.LvUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DfcServerWrapper;
import com.telrito.dfc.mgr.ForceFlowSwitchPeriod;
import com.telrito.dfc.mgr.PureXmlDPILoader;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.dcore.TimeRule;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.env.EnvClientMgr;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.Exception.IgnoreAndWaitException;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.dfc.mgr.res.ResInfo;
import com.telrito.dfc.mgr.res.ResMgr;
import com.telrito.dfc.mgr.res.ResourceException;
import com.telrito.model.inf.ManagedData;

import java.util.List;
import java.util.Map;
import java.util.Set;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;

public class EFlowPlugin {

	/**
	 * A new lookup through dfcutil on each call; the methods here call it several times rather
	 * than keeping the result.
	 */
	public dfcIntf getIntf() throws Exception{
		return dfcutil.getDfcIntf();
	}


	/**
	 * The shared instance is held by SysPluginMgr, so an override registered there replaces this
	 * policy for every caller that goes through getPlugin.
	 */
	public static EFlowPlugin getPlugin() {
    	return SysPluginMgr.getInstance().getEFlowPlugin();
    }

    /**
     * 是否需要检查src到dst之间的死循环
     *
     * @param flowMo
     * @param src
     * @param dst
     * @return
     */
    public boolean isCheckDeadCycle(EFlowMo flowMo, String src, String dst) {
        // Returns true for every flow and every src/dst pair.
        return true;
    }

	/**
	 * Builds the RC a pool node runs with: the PSM context first, then the pool name and DN, then
	 * the flow-level parameters.
	 */
	public TRuntimeContext preparePoolRC(EFlowNodeMo tmpNode,EFlowMo tmpFlow) throws Exception{
		String sPsm=tmpNode.getDependPSM();
    	try{
			ManagedData psmObj=getIntf().getMo(sPsm);
			long time = System.currentTimeMillis();
			TRuntimeContext rc=new TRuntimeContext();

			long appOptime = getIntf().getEFlowAppOptime(tmpFlow.getRDN());
            // The PSM context is built with the flow's application optime, not its flow optime.
            rc=PIMBase.preparePsmRC(rc, psmObj, getIntf(),EnvClientMgr.getInstance(),new OpTime(appOptime), false);

            rc.putGlobalParam("$POOL_NAME$",tmpNode.getName());
            rc.putGlobalParam("$POOL_DN$",tmpNode.getDN());

			// Runs after the PSM and pool parameters, so any flow key that is also set by
			// preparePsmRC ends up with the flow value.
			rc = prepareFlowMoRC(rc, tmpFlow);

            // The recorded elapsed time covers both the PSM and the flow preparation.
            rc.putGlobalParam("$RC_PREPARE_TIME$", System.currentTimeMillis() - time);

			//需要进行镜像推送
			if (isMirrorPushEnable(tmpFlow.getRDN())){
				Set<String> mirrorNodes = getIntf().getMirrorFlowNode(psmObj.getRDN());
	        	rc.putGlobalParam("$mirror_nodes$", mirrorNodes);
			}
        	return rc;
    	}catch(Throwable exp){
    		// Every Throwable, including Errors, is wrapped in a checked Exception that names the
    		// PSM and the node.
    		throw new Exception(SrvRes.getString("Failed to prepare RC for psm")+" : "
    		+ sPsm+"\nNode : "+tmpNode,exp);
    	}
	}


	/**
	 * 将与EFlowMO相关信息的放入到rc 中
	 * @param rc
	 * @param flowMo
	 * @return
	 */
	public TRuntimeContext prepareFlowMoRC(TRuntimeContext rc, EFlowMo flowMo) throws Exception {
		// With a null context or flow, the context is returned unchanged, and it may be null.
		if(rc == null || flowMo == null){
			return rc;
		}
		// Two separate times are read: the flow optime goes to $flow_time$ and the application
		// optime goes to $op_time$.
		long optime = getIntf().getEFlowOptime(flowMo.getRDN());
		long appOptime = getIntf().getEFlowAppOptime(flowMo.getRDN());

        rc.putGlobalParam("$flow_time$",new OpTime(optime));
        rc.putGlobalParam("$op_time$",new OpTime(appOptime));
        rc.putGlobalParam("$period$",flowMo.getPeriodic());
        rc.putGlobalParam("$flow$",flowMo);
        rc.putGlobalParam("$dfc$",new DfcServerWrapper(getIntf()));

        //将流IO配置写入到rc 中
        CmpIOConf ioConf = flowMo.getFlowIOConfig();
        rc.putGlobalParam("$FLOW_IO_CONF$", ioConf );

        return rc;
	}

	/**
	 * 是否可以切换时间点
	 */
	public boolean checkSwitchOptime(EFlowMo eflowMo,
			long nextOptime) {
		// True only when nextOptime is already in the past. For example, a next optime one second
		// ahead of the clock returns false.
		return nextOptime<System.currentTimeMillis();
	}

	/**
	 * 最大可以并发处理的线程数 , 从1开始
	 * @param flow
	 * @return
	 */
	public int getMaxJobThread(TJob_Flow flow) {
		// A fixed limit of 3 concurrent job threads, counted from 1, for every flow.
		return 3;
	}

	/**
	 * 检查周期是否可以切换,返回应该切换到的操作时间
	 * @param flow
	 * @param sts
	 * @return
	 */
	public EFlowSwitchInfo checkSwitchPeriodic(EFlowMo flow, EFlowStastic sts) throws Exception {
    	// Each early return hands back this object with needSwitch false, so the caller only
    	// switches when a next optime was found.
    	EFlowSwitchInfo info=new EFlowSwitchInfo();
    	info.needSwitch=false;

    	//判断是否是强制切换阶段
    	boolean forceSwitch=false;
    	try {
			// A false start condition stops here. The outcome code and the error are already
			// written into info.
			if (! executeStartCondition(flow,info)){
				return info;
			}
		} catch (ForceFlowSwitchPeriod e) {
			// A forced switch skips every status check below and goes straight to computing the
			// next optime.
			forceSwitch=true;
		}

    	//非强制切换时才需要判定是否允许切换
    	if (! forceSwitch){

    		//如果存在失败流程 则也不能进行切换
    		if (sts.getRun_Failed()>0 || sts.getRun_Terminated()>0){
    			return info;
    		}
    		//存在 运行中的 检查中的 等待首次执行的流程 也不能进行切换
    		if (sts.getRunning()>0 || sts.getChecking()>0 || sts.getPooling()>0 ){
    			return info;
    		}

    		//如果全部的节点都处于不能再执行的状态之后 才能继续切换
    		if (sts.getTotal()> sts.getRun_OK() + sts.getRun_Failed() + sts.getRun_IgnoreFail() + sts.getSuspend() ){
    			return info;
    		}
    	}

    	//需要计算出下一个操作时间
    	TimeRule rule=flow.getScheduleRule();
    	// A flow with no schedule rule never switches, even when forced.
    	if (rule==null) return info;

    	// Asks for up to two optimes after the current one, taken from the statistics' EFlowRow.
    	// The first becomes the switch target and the second, when present, fills nextNextOptime.
    	List<Long> opTimeList =TimeRuleUtil.calcNextOpTimeList(rule,sts.getOptime(), 2);
    	int opSize= ToolUtilities.getObjectSize(opTimeList);
    	if (opSize > 0){
    		info.optime = opTimeList.get(0);
    		info.needSwitch = true;
    		info.appOptime = EFlowMo.calculateAppOptime(flow, info.optime);
    		if (opSize > 1)
    			info.nextNextOptime = opTimeList.get(1);
    	}
    	return info;
	}

	/**
	 * Runs the flow's start script as an ETL job and records its outcome in swtInfo as
	 * lastRunResult: 1 ran cleanly, 2 failed, 3 stopped with IgnoreAndWaitException, 4 forced
	 * switch.
	 */
	public boolean executeStartCondition(EFlowMo flow, EFlowSwitchInfo swtInfo) throws ForceFlowSwitchPeriod{
		String startCond=flow.getStartScript();
		// With no script, the method returns true and leaves swtInfo untouched.
		if (ToolUtilities.isStringEmpty(startCond)){
			return true;
		}

		String scTrace=null;
		long lStartTime=System.currentTimeMillis();
		try {
			PureXmlDPILoader loader=new PureXmlDPILoader();
			TJob job = (TJob) loader.loadOneConfig(startCond);
			Object ret=null;														// 执行结果
			RunLog runLog=null;
	        ETLRpcImpl rpc=new ETLRpcImpl(null);
	        try{
				// The script gets the same flow-level parameters as a pool node, but no PSM
				// context.
				TRuntimeContext rc = prepareFlowMoRC( new TRuntimeContext(),  flow);
		        ret = DFlowEngine.getInstance().executeOneETL(
		                DCorePeriodic.PERIODIC_NONE, rpc,
		                job, rc );
				runLog=rpc.getRunningExe();
	        }finally{
	        	// The RPC object is destroyed in finally, so it is released whether or not
	        	// executeOneETL throws.
	        	rpc.destroyThis(true);
	        }
	        scTrace= RunLog.formatPureTrace(runLog);
			// The engine may return a Throwable rather than throw it. Rethrowing sends both cases
			// through the same catch path.
			if (ret!=null && ret instanceof Throwable){
				throw (Throwable)ret;
			}
			long lEndTime=System.currentTimeMillis();
			swtInfo.lastRunResult=1;
			swtInfo.runStartTime=lStartTime;
			swtInfo.runEndTime=lEndTime;
			swtInfo.trace = scTrace;
			swtInfo.errorMsg=null;
			swtInfo.errorDetail=null;
		} catch (Throwable err) {
			swtInfo.runStartTime=lStartTime;
			swtInfo.runEndTime=System.currentTimeMillis();
			// scTrace is still null here when the failure happened before the run log was
			// formatted.
			swtInfo.trace=scTrace;
			swtInfo.trace=scTrace;
			swtInfo.errorDetail=ToolUtilities.getExceptionStatck(err);

			//被强制切换到下一个状态
			if (ToolUtilities.isCausedBy(err, ForceFlowSwitchPeriod.class)){
				swtInfo.lastRunResult=4;
				swtInfo.errorMsg=SrvRes.getString("User force switch ignore system condition");
				throw new ForceFlowSwitchPeriod();
			}

			//是否是因非立即停止异常而被关闭
			TTerminatedException termExp=TTerminatedException.getTerminateException(err);
			// Only IgnoreAndWaitException gets code 3 and a resource-translated message. Any other
			// termination or error falls to code 2.
			if (termExp!=null && termExp instanceof IgnoreAndWaitException){
				swtInfo.lastRunResult=3;
				swtInfo.errorMsg=SrvRes.getString(termExp.getMessage());
				return false;
			}else{
				swtInfo.lastRunResult=2;
				swtInfo.errorMsg=ToolUtilities.getExceptionMessage(err);
				return false;
			}
		}
		return true;
	}

	/**
	 * This default is halved to 150 in EFlowResAgent.syncCheckoutResource.
	 */
	public long getResRetryInterval() {
		return 300;
	}

	public long getResTimeout() {
		return 1000;
	}
	/**
	 * 申请资源信息
	 * @param applyInfo
	 * @return
	 */
	public String checkoutResource(ResInfo applyInfo, long retryInterval, long timeOut, int pendingSec) throws ResourceException, Exception {
        // The timeout window starts before the first attempt and is checked only after a failure
        // and its sleep. With retryInterval 300 and timeOut 1000, retries run until a sleep ends
        // past 1000 ms.
        long startTime = System.currentTimeMillis();
        String retUuid = null;
        Throwable err = null;
        while(true){
            try{
            	retUuid = getIntf().checkoutResource(applyInfo);
            	// A success after earlier failures clears err, so the UUID is returned.
            	err = null;
            }catch(Throwable tmpErr){
            	err = tmpErr;
                // The sleep comes before the timeout check, so the last failed attempt still waits
                // a full retryInterval.
                Thread.sleep(retryInterval);
                //未超时则继续重试
                if(System.currentTimeMillis() <= startTime + timeOut)
                    continue;
            }
            if(err != null){
            	// After the timeout, the last error is passed to throwResPending along with
            	// pendingSec.
            	LvUtil.throwResPending(SrvRes.getString("Timed out to apply resource")
            			, pendingSec, err);
            }

            return retUuid;
        }
	}

	/**
	 * 当有节点更新状态时 调用此函数来判定是否需要进行持久化
	 * @param flowRdn
	 * @param newRow
	 * @return
	 */
	public boolean isNeedPersistent(String flowRdn, StatusRow newRow) {
		// Statuses 10, 3 and 4 are not persisted.
		return newRow.getStatus() != 10
				&& newRow.getStatus() != 3
				&& newRow.getStatus() != 4;
	}

	public boolean isNeedSaveHistory(String flowRdn, StatusRow newRow) {
		// History skips only 3 and 4, so a status 10 row is kept in history but not persisted.
		return newRow.getStatus() != 3
				&& newRow.getStatus() != 4;
	}

	/**
	 * 是否由系统自动启动runtime flow
	 * @param flowMo
	 * @return
	 */
	public boolean isAutoStartFlow(EFlowMo flowMo) {
		// Auto-start and auto-switch both follow only whether the flow has a schedule rule.
		return flowMo.hasScheduleRule();
	}

	public boolean isAutoSwitchFlow(EFlowMo flowMo) {
		return flowMo.hasScheduleRule();
	}

	public long getNodeCheckFailTimeout() {
		// 120000 ms.
		return 120000;
	}

	/**
	 * The failure and notify hooks below do nothing in this class.
	 */
	public void failedSaveNodeStatus2Mem(String flowRdn, StatusRow row,
			boolean needStoreHistory, Throwable err) {
	}

	public void failedSaveNodeStatus2DB(String flowRdn, EFlowPersistent.SaveDbCmd cmds,
			Throwable error) {
	}

	public void failedSaveHistoryStatus(String flowRdn, List<EFlowHistory.InsertCmd> insertCmds, Throwable error) {
	}


	public void failedSaveFlowStatus(EFlowRow eflowRow){
	}


	public boolean isMirrorPushEnable(String flowRdn) {
		return true;
	}

	/**
	 * A fixed 3 for every PSM job.
	 */
	public int getAllocPsmJobRetryTime(){
		return 3;
	}

	/**
	 * 用户可以更新 流程图 上各个节点的显示信息
	 * @param flowCache
	 * @return
	 */
	public EFlowPureCache updateCellUserData(EFlowPureCache flowCache){
		// Returns the cache it was given, unchanged.
		return flowCache;
	}

	/**
	 * 默认返回节点上的拥有者  如果用户有其他策略 可以修改此方法
	 * @param flowMo
	 * @param eFlowNodeMo
	 * @return
	 */
	public String allocAgent(EFlowMo flowMo, EFlowNodeMo eFlowNodeMo) {
		// Uses the agent configured on the node; the flow argument is not read.
		return eFlowNodeMo.getAgent();
	}

	public boolean canStartFlow(EFlowMo flowMo, long optime) {
		// Blocks a start only when the optime is still in the future and the flow has a schedule
		// rule. An unscheduled flow can start at any optime.
		if(optime > System.currentTimeMillis() && flowMo.hasScheduleRule()){
			//尚未到达流程时间
			return false;
		}
		return true;
	}

	public void notifySaveNodeStatus(String flowRdn, StatusRow row, long orgTime, long thisSwitchTime, StatusRow orgRow) {
	}


	public void notifyBatchInsertHistory(String flowRDN, Map<String, String> mapNode, List<EFlowHistory.InsertCmd> lstCmds) {
	}

	public void unsafeNodeStatusChanged(String flowRdn, StatusRow row, long orgTime, long thisSwitchTime, StatusRow orgRow) {

	}

	public String getExceptionMsg(NodeNotifyInfo info, Throwable err) {
		// The NodeNotifyInfo argument is not used, so both overloads give the same text.
		return ToolUtilities.getExceptionMessage(err, true);
	}

	public String getExceptionDetail(NodeNotifyInfo info, Throwable err) {
		return ToolUtilities.getExceptionStatck(err, true);
	}

	public String getExceptionMsg(Throwable err) {
		return ToolUtilities.getExceptionMessage(err, true);
	}

	public String getExceptionDetail(Throwable err) {
		return ToolUtilities.getExceptionStatck(err, true);
	}

	/**
	 * 对资源申请队列重新进行排序
	 * @param lstNodes
	 * @param freeRes
	 * @return
	 */
	public List<Pair<String, List<String>>> sortResourceApplyQueue(List<Pair<String, List<String>>> lstNodes,
			Map<String, Integer> freeRes) {

		// Keeps the given order; freeRes is not read.
		return lstNodes;
	}

	/**
	 * 当资源的使用情况有了更新,调整一下资源数据
	 * @param resMgr
	 * @param currentStatus
	 * @return
	 */
	public Map<String, Integer> prepareResource(ResMgr resMgr,
			Map<String, Integer> currentStatus) {

		// Returns the status map it was given, unchanged; resMgr is not read.
		return currentStatus;
	}

}
