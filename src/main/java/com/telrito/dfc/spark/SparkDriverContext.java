package com.telrito.dfc.spark;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static map shared by every caller in this JVM. Static fields are not serialized, so instances
 * carry none of this state.
 */
public class SparkDriverContext implements Serializable{
	private static final long serialVersionUID = -2802392923957243382L;

	/**
	 * TreeMap keys must be mutually comparable; a null key or mixed key types throw on put or get.
	 */
	public static volatile Map globalVar = new TreeMap();
	
	/**
	 * 保存一个数据到当前类中
	 * @param key 主键
	 * @param o  数据
	 */
	public static synchronized void put(Object key , Object o){
		globalVar.put(key, o);
	}
	
	/**
	 * 根据key获取value
	 *@param key 主键
	 *@return 
	 */
	public synchronized static Object get(Object key){
		return globalVar.get(key);
	}
	
	/**
	 * 获取map
	 *@return 
	 */
	public synchronized static Map getAll(){
		// Returns the live map, not a copy; reading or changing it through this reference skips
		// the class lock.
		return globalVar;
	}
	
	/**
	 * 清除map
	 */
	public synchronized static void clear(){
		globalVar.clear();;
	}
	
	/**
	 * 获取map的大小
	 *@return 
	 */
	public synchronized static int size(){
		return globalVar.size();
	}
	
	/**
	 * 获取作业的参数信息
	 *@return 
	 */
	public static SparkJobParam getJobParam(){
		// Returns null until initJobParam has run in this JVM.
		return (SparkJobParam)get("$SPARK_JOB_PARAM$");
	}
	
	 /**
     * 初始化参数信息
     *@param param 
     */
	static void initJobParam(SparkJobParam param){
		put("$SPARK_JOB_PARAM$", param);
	}


}
