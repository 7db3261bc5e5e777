/*
 * Flow handler that runs the DPI named in a flow node's handler configuration. handleEven reads
 * the ETL runtime context from the flow context under $PARAM_ETL_RUNTIME_RC$, takes the DPI name
 * from the handler's first parameter, finds the DPI in the current job, prepares it and runs it
 * through that job. The static helpers write the same one-parameter handler form and build default
 * fork and decision nodes carrying it, so getTNameFromHandler can read back the names on nodes
 * they create.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.RuntimeContext;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.FlowBranchNode;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.dataFlow.FlowHandler;
import com.telrito.dfc.mgr.dataFlow.FlowHandlerConf;
import com.telrito.dfc.mgr.dataFlow.FlowRunningExe;
import com.telrito.dfc.mgr.dataFlow.FlowRuntimeContext;
import com.telrito.dfc.mgr.dataFlow.HandlerParam;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowNodeResultIntf;
import com.telrito.dfc.mgr.etl.Exception.DpiException;

import java.awt.Rectangle;
import java.util.ArrayList;

import modeldef.com.telrito.dfc.physical.DBDatasource;

/**
 * A handler to access TJob.<br>
 */
public class FlowHandlerForT implements FlowHandler {

	private static final long serialVersionUID = 4619511615631508182L;

	/**
	 * Runs the DPI bound to the current flow node, using the TRC stored in the flow context.
	 */
	@Override
	public FlowNodeResultIntf handleEven(FlowCtrlNode thisNode, FlowRuntimeContext FRC, FlowHandlerConf handlerInfo) throws Exception {
		// The node comes from the context, not from thisNode; with no current node nothing runs
		// and null is returned.
		FlowCtrlNode flowNode = FRC.getCurrentNode();
		if (flowNode == null) {
			return null;
		}

		DataProcessorIntf exe = null;
		TRuntimeContext TRC = null;
		try {
			TRC = (TRuntimeContext) FRC.getParam("$PARAM_ETL_RUNTIME_RC$");
			if (TRC == null) {
				throw new DpiException(SrvRes.getString("RC_not_exist_in_flow_context_param@"), new Object[] { "$PARAM_ETL_RUNTIME_RC$" });
			}
			String sTName = getTNameFromHandler(handlerInfo);
			if (sTName == null || sTName.trim().equals("")) {
				throw new DpiException(SrvRes.getString("Parameter of flow handler for transformer is incorrect. Error in : Job(@), Flow Node(@)"), new Object[] { TRC.getCurrentJob(), FRC.getCurrentNode() });
			}
			exe = getExe(TRC, sTName);
			if (exe == null) {
				throw new DpiException(SrvRes.getString("IN\"@\"Job_Sequence node@ not exist"), new Object[] { TRC.getCurrentJob(), sTName });
			}
			// rpc gets the TRC before any datasource is set, and only extractors get the main
			// datasource attached.
			exe.rpc(TRC);
			DBDatasource ds = TRC.getMainDS();// 主数据源进行关联。
			if (ds != null && exe instanceof ExtractorIntf) {
				((ExtractorIntf) exe).setDatasource(ds);
			}
		} catch (Exception err) {
			// 记录失败的执行步骤，以便显示终止原因。
			FlowRunningExe flowRun = flowNode.insertRunningExe(FRC);
			flowRun.setError(ToolUtilities.getExceptionMessage(err, true));
			flowRun.setRunning(false);
			// 这里需要继续抛出错误，否则JOB继续往下执行了，后续节点在此步错误的基础上继续执行，然后记录的状态会一直为Running非正常。
			throw err;
		}
		try {
			// Execution goes through the current job rather than calling the DPI directly, and the
			// end log line in finally is written whether the run succeeds or throws.
			FlowNodeResultIntf result = TRC.getCurrentJob().runOneComponent(exe, TRC);
			return result;
		} catch (Exception thr) {
			throw thr;
		} finally {
			exe.syslog("End execute " + exe.getName(), 0);
		}

	}

	/**
	 * 从当前Job的子DPI或TRC中按名称获取执行对象。
	 * 
	 * @param TRC
	 * @return
	 */
	public static DataProcessorIntf getExe(TRuntimeContext TRC, String sName) {
		TJob tjob = TRC.getCurrentJob();
		if (tjob == null) {
			return null;
		}
		DataProcessorIntf etl = null;
		// A job with child DPIs is searched only among them; the TRC lookup is used only when the
		// job has none, so a name missing from the children gives null.
		if (tjob.hasChildDpi()) {
			etl = tjob.getDpiByName(sName);
		} else {
			etl = TRC.getExeByName(sName);
		}

		return etl;

	}

	public static String getTNameFromHandler(FlowHandlerConf handlerInfo) {
		if (handlerInfo != null && handlerInfo.hasParams()) {
			HandlerParam firstP = handlerInfo.getFirstParam();
			// The first parameter must be named exe, compared by compareString with its flag set
			// to true; any other name marks a handler of another kind and gives null.
			if (ToolUtilities.compareString(firstP.getName(), "exe", true) != 0) {
				return null;// 标志，不是这类控制点。
			}
			String sTName = firstP.getParam("name");

			return sTName;
		}

		return null;
	}

	public static void setTNameToHandler(FlowHandlerConf handlerInfo, String sTName) {
		ArrayList<HandlerParam> lstParams = new ArrayList<HandlerParam>();
		HandlerParam param = new HandlerParam("exe");
		param.addParam("name", sTName);
		lstParams.add(param);
		// Any existing params are replaced by a single exe param, the form getTNameFromHandler
		// reads back.
		handlerInfo.setParams(lstParams);
	}

	public static FlowCtrlNode createDefaultFlowNode(String sName) {

		// Concatenating with an empty string turns a null name into the text null instead of
		// failing.
		FlowCtrlNode newFlowNode = new FlowCtrlNode("" + sName);
		// Default node: fork type, join on all, a 120 by 30 rectangle at the origin, and one
		// handler of this class.
		newFlowNode.setType("fork");
		newFlowNode.setJoinType("all");
		newFlowNode.setRect(new Rectangle(0, 0, 120, 30));

		FlowHandlerConf newHandler = new FlowHandlerConf(FlowHandlerForT.class.getName());
		setTNameToHandler(newHandler, "" + sName);
		newFlowNode.getListHandler().add(newHandler);

		return newFlowNode;
	}

	/**
	 * 创建一个默认的判断节点
	 * 
	 * @param sName
	 * @return
	 */
	public static FlowBranchNode createDefaultBranchNode(String sName) {

		FlowBranchNode newFlowNode = new FlowBranchNode("" + sName);
		// Same as createDefaultFlowNode, but a FlowBranchNode of type decision, 140 wide.
		newFlowNode.setType("decision");
		newFlowNode.setJoinType("all");
		newFlowNode.setRect(new Rectangle(0, 0, 140, 30));

		FlowHandlerConf newHandler = new FlowHandlerConf(FlowHandlerForT.class.getName());
		setTNameToHandler(newHandler, "" + sName);
		newFlowNode.getListHandler().add(newHandler);

		return newFlowNode;
	}

	/**
	 * Get TRC object
	 * 
	 * @param FRC
	 * @return
	 */
	public static TRuntimeContext getTRC(RuntimeContext FRC) {
		// Same key that handleEven reads; a value of another type fails here with
		// ClassCastException.
		return (TRuntimeContext) FRC.getParam("$PARAM_ETL_RUNTIME_RC$");
	}
}
