/*
 * Holds per-run state as named params inherited from RuntimeContext: the remote control under
 * $RPC$, data sources, the current job, executed DPIs, and DPI outputs stored as global params
 * under a shared prefix. rpc is a checkpoint. It returns at once without a remote control, throws
 * TTerminatedException on a termination request or thread interrupt, and blocks in 200 ms steps
 * while paused. cloneNew copies the context and carries the periodic and the remote control
 * across.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.RuntimeContext;
import com.telrito.common.util.ToolBasic;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import modeldef.com.telrito.dfc.physical.DBDatasource;

/**
 * Job执行期间的上下文环境信息承载对象
 *
 */
public class TRuntimeContext extends RuntimeContext {
	private static final long serialVersionUID = -8034679217119409420L;

	/**
	 * Kept as a field rather than a param, so cloneNew copies it explicitly.
	 */
	DCorePeriodic _Periodic = null;

	/**
	 * 临时存储的全局变量
	 */
	public static final String DPI_GLOBAL_OUTPUT_PREFIX = "$DPI_GLOBAL_OUTPUT_";

	public TRuntimeContext() {
		super();
	}

	public TRuntimeContext(Map mapParams) {
		super(mapParams);
	}

	public TRuntimeContext(Map mapParams, ETLRpcImpl rmtCtrl) {
		super(mapParams);
		this.setRPC(rmtCtrl);
	}

	public synchronized boolean hasRPC() {
		// Requires input params as well as a non-null $RPC$; otherwise rpc returns without
		// checking pause or termination.
		return this.hasInputParams()
			&& this.getRPC() != null;
	}

	/**
	 * 心跳的聚合函数
	 */
	public void rpc(){
		if(!hasRPC()){
			return;
		}
		//job已经被结束
		if(this.getRPC().isTryTerminate() || Thread.currentThread().isInterrupted()){
			throw new TTerminatedException("RC");
		}
		// While paused, it sleeps 200 ms per pass and rechecks only the termination request; an
		// interrupt is not rechecked inside this loop.
		while(this.getRPC().isTryPause()){
			ToolBasic.sleep(200);
			//job已经被结束
			if(this.getRPC().isTryTerminate()){
				throw new TTerminatedException("RC");
			}
		}
		return;
	}


	/**
	 * RMI远程控制
	 * @param rmtCtrl
	 */
	public synchronized void setRPC(ETLRpcImpl rmtCtrl) {
		this.putParam("$RPC$", rmtCtrl);
	}

	/**
	 * RMI远程控制
	 */
	public synchronized ETLRpcImpl getRPC() {
		return (ETLRpcImpl) this.getParam("$RPC$");
	}


	public synchronized void setPeriodic(DCorePeriodic periodic) {
		this._Periodic = periodic;
	}

	public synchronized DCorePeriodic getPeriodic() {
		return _Periodic;
	}

	/**
	 * 复制一份新的
	 * @return Object
	 */
	public synchronized TRuntimeContext cloneNew() {
		TRuntimeContext o = (TRuntimeContext) super.clone();
		// The periodic and the remote control are set again on the copy; everything else comes
		// from RuntimeContext.clone.
		o.setPeriodic(getPeriodic());
		o.setRPC(getRPC());
		return o;
	}
	/**
	 * 取得DP
	 * @param sDPName String
	 * @return DataProviderIntf
	 */
	public DataProviderIntf getInputDP(String sDPName) {
		if (sDPName == null || this.getParams() == null) {
			return null;
		}
		return (DataProviderIntf)this.getParam(sDPName);
	}

	/**
	 * 取得RS
	 * @param rsName RSNamePaire
	 * @return DPResultSet
	 */
	public DPResultSet getInputRS(RSNamePaire rsName) {
		if (rsName == null || this.getParams() == null) {
			return null;
		}
		// The DP is looked up by the pair's DP name, then the result set by its RS name; either
		// missing yields null.
		DataProviderIntf dp = (DataProviderIntf) this.getParam(rsName.getDPName());
		if (dp == null) {
			return null;
		}
		return dp.getResultSet(rsName.getRSName());
	}

	public DBDatasource getLocalDB(){
		Object obj = getParam("$PARAM_LOCAL_JDBC_DS$");
		if(obj != null && obj instanceof DBDatasource){
			return (DBDatasource)obj;
		}
		return null;
	}

	public void setLocalDB(DBDatasource localDB){
		putParam("$PARAM_LOCAL_JDBC_DS$", localDB);
	}

	public TJob getCurrentJob(){
		Object obj = getParam("$PARAM_CURRENT_JOB$");
		if(obj != null && obj instanceof TJob){
			return (TJob)obj;
		}
		return null;
	}

	public void setCurrentJob(TJob currJob){
		putParam("$PARAM_CURRENT_JOB$", currJob);
	}

	/**
	 * setMainDS accepts any DataSource, but this returns only DBDatasource instances and null for
	 * anything else.
	 */
	public DBDatasource getMainDS(){
		Object obj = getParam("$PARAM_MAIN_DS$");
		if(obj != null && obj instanceof DBDatasource){
			return (DBDatasource)obj;
		}
		return null;
	}


	public void setMainDS(DataSource mainDs){
		putParam("$PARAM_MAIN_DS$", mainDs);
	}

	public void setExeContainer(Map mapExe){
		putParam("$PARAM_EXE_CONTAINER$", mapExe);
	}

	public Map getExeContainer(){
		return (Map)this.getParam("$PARAM_EXE_CONTAINER$");
	}

	/**
	 * 根据DataTransformer 名称 获得本次产生结果
	 * @param Name
	 * @return DataProcessorIntf
	 */
	public DataProcessorIntf getExeByName(String Name){
		// Returns null when no executor container has been set.
		Map exeMap = (Map)this.getParam("$PARAM_EXE_CONTAINER$");
		if(exeMap != null){
			return (DataProcessorIntf)exeMap.get(Name);
		}
		return null;
	}

	/**
	 * 添加DPI产生到全局临时存储中
	 * @param dpiName
	 * @param out
	 */
	public void putGlobalOutput(String dpiName,DataProviderIntf out) {
		this.putGlobalParam(DPI_GLOBAL_OUTPUT_PREFIX + dpiName, out);
	}

	/**
	 * 获取产生的DPI
	 * @param dpiName
	 * @return
	 */
	public DataProviderIntf getGlobalOutput(String dpiName){
		return (DataProviderIntf) this.getGlobalParam(DPI_GLOBAL_OUTPUT_PREFIX + dpiName);
	}

	/**
	 * 取得全部DPI产生结果
	 * @return
	 */
	public Map<String, DataProviderIntf> getAllGlobalOutputs() {
		Map<String, DataProviderIntf> mapDpi = new HashMap<String, DataProviderIntf>();
		// Keys keep the prefix, so a DPI named load is returned under "$DPI_GLOBAL_OUTPUT_load",
		// not "load".
		for(Map.Entry<String, Object> ent : this.m_mapGlobalParams.entrySet()) {
			if (ent.getKey().startsWith(DPI_GLOBAL_OUTPUT_PREFIX)) {
				mapDpi.put(ent.getKey(), (DataProviderIntf) ent.getValue());
			}
		}
		return mapDpi;
	}

	public String toString(){
		return
			"MainDS:"+getMainDS()+
			"\n"+
			"Thread:"+Thread.currentThread().toString()+
			"\n"+
			"Macro:\n"+ToolBasic.mapToLog(getAllGlobalMacro())+
			"\n"+
			"Params:\n"+ToolBasic.mapToLog(getParams()) +
			"\n"+
			"GlowParams:\n"+ToolBasic.mapToLog(getGlobalParams());
	}

	/**
	 * 远程链接测试
	 * @param RC
	 */
	public static void testRPC(TRuntimeContext RC){
		// Calls rpc 1000 times, one second apart. Sleep errors are swallowed, but a
		// TTerminatedException from rpc ends the loop.
		for(int i=0;i<1000;i++){
			RC.rpc();
			try{
			ToolBasic.sleep(1000);
			}catch (Throwable e) {
			}
		}
	}

}
