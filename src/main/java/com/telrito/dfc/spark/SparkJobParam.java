/*
 * Carries a Spark job's task and global parameters, server host list and RMI port as one
 * serializable object that can be turned into bytes or Base64 text and back. SparkJobMain rebuilds
 * it with loadFromResource and stores it in SparkDriverContext. It then picks a back-end host from
 * getServerHosts and reads the model object and pool name from getGlobalParams.
 */
package com.telrito.dfc.spark;

import com.telrito.common.util.ToolBasic;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class SparkJobParam implements Serializable {

	private static final long serialVersionUID = 7656465860611844934L;
	/**任务的参数信息***/
	Map _params = null;

	/**全局参数信息*/
	Map _globalParams = null;
	/**
	 * Starts empty, so SparkJobMain's host loop does nothing when hosts were never set;
	 * setServerHost replaces this reference rather than copying the list.
	 */
	List<String> _serverHosts = new ArrayList<String>();
	int _rmiPort = 0;

	public SparkJobParam(Map gParams, Map params) {
		setGlobalParams(gParams);
		setParams(params);
	}
	
	public String save2String() throws IOException{
		return ToolBasic.toBase64(save2Byte());
	}
	
	public byte[] save2Byte()throws IOException{
		return ToolBasic.serialize(this);
	}
	
	public final static String SERAILIZE_FILE = "com/telrito/SparkJobParameterInfo.bin";
	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static SparkJobParam loadFromResource() throws Exception{
		// Read from the classpath, so the bytes produced by save2Byte must be packaged at
		// SERAILIZE_FILE before the driver starts.
		byte[] b = ToolBasic.readResourceFile(SERAILIZE_FILE);
		System.out.println(b);
		return SparkJobParam.loadFromByte(b);
	}
	
	public static SparkJobParam loadFromByte(byte[] b)  throws ClassNotFoundException, IOException{
		return (SparkJobParam)ToolBasic.unserialize(b);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static SparkJobParam loadFromString(String s) throws ClassNotFoundException, IOException{
		byte[] bb2 = ToolBasic.fromBase64_byte(s);
		return loadFromByte(bb2);
	}

	public Map getParams() {
		return _params;
	}

	public void setParams(Map params) {
		SparkParamPlugin plugin = getSparkParamPlugin();
		// A fresh TreeMap is built on every call, so a null argument leaves an empty map, not
		// null. Values failing ToolBasic.isObjectSerializable are dropped and the rest pass
		// through convertJobParam. Keys must be Strings for the cast and comparable to one another
		// for the TreeMap.
		_params = new TreeMap();
		if(params!=null){
			// 检查参数信息
			Iterator<Map.Entry> itEntry = params.entrySet().iterator();
			while (itEntry.hasNext()) {
				Map.Entry entry = itEntry.next();
				if(!ToolBasic.isObjectSerializable(entry.getValue())){
					// 如果不能序列化，则忽略
					continue;
				}
				Object v = plugin.convertJobParam((String)entry.getKey(), entry.getValue());
				_params.put(entry.getKey(), v);
			}
		}

	}

	public Map getGlobalParams() {
		return _globalParams;
	}

	public void setGlobalParams(Map gParams) {
		SparkParamPlugin plugin = getSparkParamPlugin();
		// Same filtering and conversion as setParams, applied to the global map.
		_globalParams = new TreeMap();
		if(gParams!=null){
			// 检查参数信息
			Iterator<Map.Entry> itEntry = gParams.entrySet().iterator();
			while (itEntry.hasNext()) {
				Map.Entry entry = itEntry.next();
				if(!ToolBasic.isObjectSerializable(entry.getValue())){
					// 如果不能序列化，则忽略
					continue;
				}
				Object v = plugin.convertJobParam((String)entry.getKey(), entry.getValue());
				_globalParams.put(entry.getKey(), v);
			}
		}
	}

	public List<String> getServerHosts() {
		return _serverHosts;
	}

	public void setServerHost(List<String> serverHost) {
		_serverHosts = serverHost;
	}

	public int getRmiPort() {
		return _rmiPort;
	}

	public void setRmiPort(int _rmiPort) {
		this._rmiPort = _rmiPort;
	}

	/**
	 * 获取spark 作业的全局参数里面的变量信息
	 * @param attName 属性名称
	 * @return 变量信息
	 */
	public Object getPsmAttr(String attName) {
		Map gParam = getGlobalParams();
		if(gParam==null) return null;
		// The key looked up is PIMBase.getFullPsmRCName(attName), not attName itself.
		return gParam.get(PIMBase.getFullPsmRCName(attName));
	}
	
	public SparkParamPlugin getSparkParamPlugin(){
		return SysPluginMgr.newInstance(SparkParamPlugin.class);
	}

}
