/*
 * Holds a mirror flow node back until the node it mirrors has finished at the same logical time.
 * execute takes the PSM and timing values from the RC parameters, fetches the source nodes through
 * a shared thread pool with syncQuerySourceNode, and runs checkNode on each. checkNode calls
 * LvUtil.throwPending when a source is behind, which ends execute and passes getDefaultDelaySecond
 * as the delay. The remaining helpers read the mirror PSM and its attrContext table.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.LvUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.etl.Exception.TPendNodeException;
import com.telrito.dfc.mgr.etl.component.JavaExecutor;
import com.telrito.dfc.mgr.pimTable.PIMETable;
import com.telrito.dfc.mgr.pimTable.PIMETableRow;
import com.telrito.model.inf.ManagedData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PsmMirror;

import org.mvel2.OpTime;

/**
 * 镜像节点基类
 * 
 * 功能:
 * 1. 检查镜像来源是否执行完毕
 * 2. 提供业务执行的PSM和参数
 */
public class BasePsmMirror extends JavaExecutor
{
	/**
	 * Codes that checkNode returns and execute handles; any other value makes execute throw.
	 */
	public final int RESULT_CONTINUE = -1;
	public final int RESULT_RETURN_OK = 0;

	/**
	 * Shared by all instances; the pool size comes from an MppContext key, with 5 as the default.
	 */
	static ThreadPoolExecutor _queryMoPool = ToolUtilities.newNormalThreadpool(MppContext.getInt("com.telrito.mirror.query.mo.pool.size", 5), "Query Mirror Source Mo", 60);

	/**
	 * Runs the source-node lookup on the pool and records either the result or the thrown error on
	 * the SyncRunnable, for syncQuerySourceNode to collect.
	 */
	static class CmdRunnable extends ToolBasic.SyncRunnable
	{
		String srcPsmRdn = null;

		public CmdRunnable(String srcPsmRdn)
		{
			this.srcPsmRdn = srcPsmRdn;
		}

		@Override
		public void run()
		{
			try
			{
				setResult(dfcutil.getDfcIntf().getFlowAndNodeOfPsm(srcPsmRdn, 1));
			}
			catch (Throwable err)
			{
				setError(err);
			}
		}
	}

	public List<FlowAndNode> syncQuerySourceNode(String srcPsmRdn) throws Exception
	{
		// Blocks the caller while the lookup runs on _queryMoPool, passing 100 to
		// syncExecuteRunnable as given; the result is cast unchecked to a FlowAndNode list.
		return (List<FlowAndNode>) ToolBasic.syncExecuteRunnable(_queryMoPool, new CmdRunnable(srcPsmRdn), 100);
	}

	@Override
	public Object execute() throws Exception
	{
		Map<String, Object> allParams = getRC().getAllParams();
		ManagedData psm = (ManagedData) allParams.get("$MOD$");

		// A missing PSM, or one that is not a PsmMirror, ends execution with an exception.
		if (psm == null)
		{
			throw new Exception(SrvRes.getString("Can not find PSM in RC"));
		}
		if (!(psm instanceof PsmMirror))
		{
			throw new Exception(SrvRes.getString("Only mirror node supports this function"));
		}

		// 查询用到的参数
		final OpTime currOptime = (OpTime) allParams.get("$flow_time$");
		final OpTime currAppOptime = (OpTime) allParams.get("$op_time$");
		// 当前节点的RDN
		DNParser.getRDN(ToolUtilities.getString(allParams.get("$POOL_DN$"), ""));

		final PsmMirror psmM = (PsmMirror) psm;
		String depPsm = psmM.getMirrorSource();

		boolean ignoreCheck = psmM.isIgnoreCheck();
		// With ignoreCheck set, the node succeeds at once without querying the source.
		if (ignoreCheck)
		{
			LvUtil.trace(SrvRes.getString("Ignore Check Mirror Source."));
			return null;
		}

		// 同步方式执行查询
		// 节点的来源节点
		List<FlowAndNode> lstNodes = syncQuerySourceNode(depPsm);
		// Finding no source nodes is an error, not a pass.
		if (lstNodes == null || lstNodes.size() == 0)
		{
			throw new Exception(SrvRes.getString("There isn't mirror source"));
		}
		// Nodes are checked in list order: a pending exception from any node stops the loop,
		// RESULT_RETURN_OK ends early with success, and when every node continues, execute returns
		// null.
		for (FlowAndNode node : lstNodes)
		{
			int res = checkNode(node, currOptime, currAppOptime);
			if (res == RESULT_RETURN_OK)
			{
				return null;
			}
			else if (res == RESULT_CONTINUE)
			{
				continue;
			}
			else
			{
				throw new Exception("Invalid return value : " + res);
			}
		}
		return null;
	}

	/**
	 * 检查节点执行情况
	 * 
	 * @param srcNode
	 *            - 来源节点
	 * @param currOptime
	 *            - 当前镜像节点的业务时间
	 * @param currAppOptime
	 *            - 当前镜像节点的逻辑时间
	 * @return
	 *         RESULT_RETURN_OK-返回，直接返回null就行
	 *         RESULT_CONTINUE-继续循环
	 * @throws TPendNodeException
	 */
	public int checkNode(FlowAndNode srcNode, OpTime currOptime, OpTime currAppOptime) throws TPendNodeException
	{
		trace(SrvRes.getString("Check Source Node") + " : " + srcNode.getName() + " (" + SrvRes.getString("In Flow") + " : " + srcNode.getFlowMo().getName() + " - " + ToolUtilities.time2String(srcNode.getOptime()) + ")");

		// Compares logical times. With the current time at 100, a source at 90 is pending, a
		// source at 100 is pending unless its status is 5, and a source at 110 passes; as shown,
		// every case that is not pending returns RESULT_CONTINUE.
		if (srcNode.getAppOptime() < currAppOptime.getOpTime())
		{
			LvUtil.throwPending(SrvRes.getString("Waiting for mirror source finish in flow") + " : " + srcNode.getFlowMo().getName(), getDefaultDelaySecond());
		}
		else if (srcNode.getAppOptime() == currAppOptime.getOpTime())
		{
			if (srcNode.getStatus() != 5)
			{
				LvUtil.throwPending(SrvRes.getString("Waiting for mirror source finish in flow") + " : " + srcNode.getFlowMo().getName(), getDefaultDelaySecond());
			}
		}

		return RESULT_CONTINUE;
	}

	/** 默认挂起延迟时间 秒 */
	public int getDefaultDelaySecond()
	{
		// Subclasses can override this to change the delay passed to throwPending.
		return 60;
	}

	// =========================常用方法==================================
	public PsmMirror getMo()
	{
		// Casts the inherited $PSM$ field, so it throws ClassCastException if the node's PSM is
		// not a PsmMirror.
		return (PsmMirror) $PSM$;
	}

	/** 取附加属性表 */
	public PIMETable getContext()
	{
		return PIMBase.getETable(getMo(), "attrContext");
	}

	/** 按key取附加属性的Value */
	public String getContextValue(String key)
	{
		// Linear scan that returns column 2 of the first row whose column 1 equals key, or null
		// when the table is missing or no row matches.
		PIMETable tbl = getContext();
		if (tbl == null)
		{
			return null;
		}
		List<PIMETableRow> rows = tbl.getRows();
		for (PIMETableRow row : rows)
		{
			if (ToolUtilities.isStringEqual(row.get(1).getValue(), key))
			{
				return row.getString(2, null);
			}
		}
		return null;
	}
}
