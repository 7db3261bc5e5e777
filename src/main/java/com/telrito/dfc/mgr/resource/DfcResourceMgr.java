/*
 * Builds a fresh DfcResStatus on every call. It combines system figures from MonitorService, the
 * ETL engine's pool usage from DFlowEngine and, outside worker processes, the pool usage of each
 * visible periodic's system fixed flow taken from FlowMgr. The method is synchronized on the
 * class, so calls do not interleave their updates of the first-error flag.
 */
package com.telrito.dfc.mgr.resource;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.FlowMgr;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;

import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * DFC资源管理器.
 * 检测系统资源使用情况.
 *  
 */

public class DfcResourceMgr {
	/**
	 * Only the first failure to read system information is logged; later failures leave no log
	 * entry and just leave the system status null.
	 */
	static boolean blFirstError = true;
	public static synchronized DfcResStatus getCurrentStatus() {
		DfcResStatus ret = new DfcResStatus(); 
		try {
			SysResStatus sysStatus = MonitorService.getCurrentSystemInfo();
			ret.setSysResStatus(sysStatus);
		} catch (Throwable exp) {
			if(blFirstError){
				blFirstError = false;
				ToolUtilities.error(exp);
			}
		}
		
		//设置ETL的线程池使用状况
        ret.setEtlPoolMaxSize(DFlowEngine.getInstance().getMaxPoolSize());
        ret.setEtlPoolSize(DFlowEngine.getInstance().getCurrentRunSize());
        
        // On a worker, both per-periodic maps keep their empty defaults.
        if(!MppContext.isWorker()){//只在服务器端使用，不在代理中使用
	        DCorePeriodic[] prds = DCorePeriodic.getAllVisiblePeriodic();
	        Map<DCorePeriodic, Integer>mapPoolSize = new TreeMap<DCorePeriodic, Integer>();
	        Map<DCorePeriodic, Integer>mapMaxSize = new TreeMap<DCorePeriodic, Integer>();
	        for(int i=0; i<prds.length; i++){
	        	//仅统计系统内置Flow的线程池信息
	        	DCoreRoot flowRoot = FlowMgr.getInstance().getSystemFixedFlow(prds[i]);
	        	DCoreCache flowCache = FlowMgr.getInstance().getJobCache(flowRoot.getRDN());
	        	// A periodic whose flow has no cache or no executor gets no entry, so a missing
	        	// key means there is no pool to report, not a size of zero.
	        	if(flowCache == null)continue;
	        	if(!flowCache.hasExecutor())continue;
	        	
	        	mapPoolSize.put(prds[i], flowCache.EXT_getCurrentRunSize());
	        	mapMaxSize.put(prds[i], flowCache.EXT_getMaxPoolSize());
	        	
	        	
	        }
	        ret.setMapDfcPoolCurrentSize(mapPoolSize);
	        ret.setMapDfcPoolMaxSize(mapMaxSize);
        }
        return ret;
	}
}
