/*
 * Base class for hooks around a TSparkJob. init must be called first, because every accessor reads
 * the job's fields or runtime context and fails on a null job. The On methods are empty defaults
 * for a subclass to override, and getLoopStatusInterval returns 10000 unless overridden.
 */
package com.telrito.dfc.spark;

import com.telrito.common.spark.result.DriverJobResponse;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.SparkCallInfo;

import java.io.Serializable;

/**
 * 扩展类
 */
public class SparkPlugin implements Serializable{

	private static final long serialVersionUID = -7733349790350205714L;
	TSparkJob job = null;
	
	public void init(TSparkJob oTSparkJob){
		job= oTSparkJob;
	}
	public DriverJobResponse getDriverJobResp(){
		return job._jobRes;
	}
	
	public SparkCallInfo getCallInfo(){
		return job._callInfo;
	}
	
	public TSparkJob getJob(){
		return job;
	}
	
	public TRuntimeContext getRC(){
		return job.getRC();
	}
	
	public RunLog getRunLog(){
		// The run log and the extend info all go through the runtime context's RPC object.
		return getRC().getRPC().getRunningExe();
	}
	public void setExtendInfo(String key, String text){
		getRC().getRPC().setExtendInfo(key, text);
	}
	public void addExtendInfo(String key, String text){
		getRC().getRPC().addExtendInfo(key, text);
	}
	public void trace(String msg){
		getJob().trace(msg);
	}
	
	/**作业提交trunk 之前*/
	public void OnBeforeCommitJob(){
		
	}
	/**循环检查作业执行情况的单步*/
	public void OnLoopJobStatus(DriverJobResponse jobResp){
	}
	
	
	/**作业退出时*/
	public void OnJobStopped(Throwable err){
	}
	
	/**获取检查状态的时间*/
	public long getLoopStatusInterval(){
		return 10*1000;
	}


}
