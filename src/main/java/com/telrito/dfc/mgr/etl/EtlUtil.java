/*
 * Helpers for DPIs inside a flow job: finding the DPIs bound to the flow nodes returned as a
 * node's last nodes, listing their result set names as DPI and result set name pairs, and
 * stripping description text from a job tree.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.Flow;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ETL 工具类
 * 
 */
public class EtlUtil {

	/**
	 * 获取本节点的可见依赖ETL节点
	 * 
	 * @param flowJob
	 * @param sCurrentNodeName
	 * @return
	 */
	public static List<DataProcessorIntf> getVisibleInputETL(TJob_Flow flowJob, String sCurrentNodeName) {
		DataProcessorIntf curETL = flowJob.getDpiByName(sCurrentNodeName);
		// A name with no DPI in the job, or no node in the flow, gives null; getVisibleInputRS
		// turns that into an empty list.
		if (curETL == null || flowJob == null) {
			return null;
		}
		Flow flow = flowJob.getFlow();
		FlowCtrlNode curNode = flow.getNodeByName(sCurrentNodeName);
		if (null == curNode) {
			return null;
		}

		List<DataProcessorIntf> lstDPI = new ArrayList<DataProcessorIntf>();
		// Each node from getAllLastNodes adds every DPI bound to it; nodes with no DPIs add
		// nothing.
		Map<String, FlowCtrlNode> lastNodes = flow.getAllLastNodes(curNode);
		Iterator<FlowCtrlNode> itLastNode = lastNodes.values().iterator();
		while (itLastNode.hasNext()) {
			FlowCtrlNode lastNode = itLastNode.next();
			List<DataProcessorIntf> etls = flowJob.getDpiByFlowNode(lastNode);
			if (etls != null) {
				lstDPI.addAll(etls);
			}
		}

		return lstDPI;
	}

	/**
	 * 返回可见依赖ETL的结果集名称对< DPIName,ResultSetName>
	 * 
	 * @param flowJob
	 * @param sCurrentNodeName
	 * @return
	 */
	public static List<RSNamePaire> getVisibleInputRS(TJob_Flow flowJob, String sCurrentNodeName) {
		List<RSNamePaire> lstReturn = new ArrayList<RSNamePaire>();
		List<DataProcessorIntf> lstETL = getVisibleInputETL(flowJob, sCurrentNodeName);
		if (lstETL == null) {
			return lstReturn;
		}
		Iterator<DataProcessorIntf> it = lstETL.iterator();
		while (it.hasNext()) {
			DataProcessorIntf etl = it.next();
			// DPIs with no output provider or an empty result map add no pairs, so an empty list
			// is a normal result.
			if (etl.getOutputDP() != null && etl.getOutputDP().hasResults()) {
				Collection<String> rsNames = etl.getOutputDP().getAllRsName();
				Iterator<String> itRsName = rsNames.iterator();
				while (itRsName.hasNext()) {
					String sRsName = itRsName.next();
					lstReturn.add(new RSNamePaire(etl.getName(), sRsName));
				}
			}
		}
		return lstReturn;
	}

	/**
	 * 去掉job中所有仅用于展示的描述字段
	 * 
	 * @param job
	 * @return
	 */
	public static TJob removeAllDesc(TJob job) {

		try {
			// Descriptions are cleared on a clone, and nested jobs are swapped in the map for
			// their own stripped clones through entry.setValue.
			job = (TJob) job.clone();
			job.setDesc("");
			Map<String, DataProcessorIntf> allDpi = job.getAllDpi();
			if (ToolUtilities.isObjectEmpty(allDpi)) {
				return job;
			}
			for (Map.Entry<String, DataProcessorIntf> entry : allDpi.entrySet()) {
				DataProcessorIntf dpi = entry.getValue();
				dpi.setDesc("");
				if (dpi instanceof TJob) {
					entry.setValue(removeAllDesc((TJob) dpi));
				}
			}
			return job;
		} catch (Throwable err) {
			throw rethrow(err);
		}
	}

	// 不包装地重新抛出任意异常（包括受检异常）
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Generics are erased, so the cast does nothing at runtime and the original throwable,
		// checked or not, is thrown unchanged; the return type lets callers write throw
		// rethrow(err).
		throw (T) thrown;
	}
}
