/*
 * Declares the read-only lookups over env trees: env and EnvMO listings by parent path, single
 * variables by path or EnvMO, calls into env functions, and a forced cache reload for one tree
 * path.
 */
package com.telrito.dfc.mgr.env;

import com.telrito.model.inf.filter.NameValuePair;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

import org.mvel2.OpTime;

/**
 * PUBLIC接口只读 构造基于EnvTag的相关功能的接口
 * <p>
 */
public interface EnvGetterIntf extends EnvBasicIntf {
    List<Env> getAllEnvs() throws Exception;
    Set<String> getAllEnvNames(String PDN) throws Exception;
	List<EnvMO> getAllEnvMos() throws Exception;
	/**
	 * Unlike the no-argument getAllEnvs, which returns Env objects, this overload returns EnvMO
	 * objects under the given path.
	 */
	List<EnvMO> getAllEnvs(String PDN) throws Exception;
	Env getEnv(String sPDN) throws Exception;
	Env getEnvByRdn(String sName) throws Exception;
	EnvMO getEnvMo(String sPDN,String envName) throws Exception;

	EnvVariable getEnvVar(String sPDNName,String varName) throws Exception;
	EnvVariable getEnvVar(EnvMO env,String varName) throws Exception;
	List<EnvVariable> getEnvVars(EnvMO env) throws Exception;
	List<EnvVariable> getChildVariableMos(String PDN, NameValuePair<?> nameFilter) throws Exception;
	
	Object invokeEnvFunction(String sEnvTag , String sFuc , Object[] params) throws Exception;
	Object invokeEnvFunction(String sEnvTag , OpTime appTime , String sFuc , Object[] params) throws Exception;
	/**
	 * The overloads add an application time, and then a parameter map, to the same function call.
	 */
	Object invokeEnvFunction(String sEnvTag, OpTime appTime, Map<String, Object> arrayParam, String testItf, Object[] params) throws Exception;
	
	// 获得远程EnvTag的标识
    String getEnvTagID() throws RemoteException ;
    
    /**
     * 强制更新一个Env树型的缓冲
     * @param sPDN 通过envTree 的路径 sPDN 指定要更新的缓冲
     */
    public void forceReloadEnvCache(String sPDN) throws Exception;
    
    
}
