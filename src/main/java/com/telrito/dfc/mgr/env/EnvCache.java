/*
 * Maps environment names to EnvObject holders, each pairing an Env with a parameter map built on
 * first request, and keeps a tag ID for the cached state. Every add, replace and clear generates a
 * new tag from the current time and a random number, so a tag set with setTagID holds only until
 * the next such change. lock and unlock are empty hooks here; in EnvAgentMgr the read/write lock
 * around each call guards the cache.
 */
package com.telrito.dfc.mgr.env;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.concurrent.LVConcurrentHashMap;
import com.telrito.common.util.concurrent.LVConcurrentLinkedHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import modeldef.com.telrito.env.EnvVariable;

/**
 * 注意： 此类（及子类）中，类似于getXXX等获取结果集、逻辑之类的方法中，不应该进行任何的加锁，因为没有必要
 * 加锁仅仅在当前类的tagID发生变化的时候才能进行而且需要进行
 */
class EnvCache implements Serializable {
	private static final long serialVersionUID = 6563342695752956359L;
	private volatile String _TagID = allockID();
	
	class EnvObject{
		final Env env;
		LVConcurrentLinkedHashMap<String, Object> map = null;
		EnvObject(Env env){
			this.env = env;
		}
		
		LVConcurrentLinkedHashMap<String, Object> getMap(){
			// The holder's monitor makes prepareEnvParams run at most once per holder. Later calls
			// return the same map, so variable changes in the Env show up only in a newly created
			// holder.
			synchronized (this) {
				if(map==null){
					map = new LVConcurrentLinkedHashMap<String, Object>();
					prepareEnvParams( env, map);
				}
			}
			return map;
		}
	}
	
	ConcurrentHashMap<String, EnvObject> _mapEnvParam  = new ConcurrentHashMap<String, EnvObject>();

	public String getTagID() {
		return _TagID;
	}
	public void setTagID(String tagID) {
		_TagID = tagID;
	}
	
	void addEnv(Env env) {
		replaceEnv(env);
	}
	
	void removeEnv(String sEnvName) {
		if (ToolUtilities.isStringEmpty(sEnvName))
			return;
		lock();
		try {
			_mapEnvParam.remove(sEnvName);
		} finally {
			unlock();
		}
	}
	
	/**
	 * Throws on an empty name before locking; an existing holder with the same name is replaced
	 * together with its built parameter map.
	 */
	void replaceEnv(Env env) {
		if (ToolUtilities.isStringEmpty(env.getName()))
			throw new RuntimeException("Environment name should not be empty.");
		lock();
		try {
			_mapEnvParam.put(env.getName(), new EnvObject(env));
			changeID();
		} finally {
			unlock();
		}
	}
	
	protected void changeID(){
		_TagID = allockID();
	}

	public static String allockID() {
		return ToolUtilities.time2String(System.currentTimeMillis(), "", "_", "") + "_" + ToolUtilities.randomInt(5);
	}
	
	protected void lock() {
	}

	protected void unlock() {
	}
	
	void clear() {
		lock();
		try {
			_mapEnvParam.clear();
			changeID();
		} finally {
			unlock();
		}
	}
	

	List<Env> getAllEnvs() {
		LinkedList<Env> r = new LinkedList<Env>();
		Env o;
		for ( EnvObject obj : _mapEnvParam.values()){
			o = obj.env;
			if(o!=null)
				r.add(o);
		}
		return r;
	}
	
	Env getEnv(String sEnvName) {
		EnvObject obj = _mapEnvParam.get(sEnvName);
		return obj==null?null:obj.env;
	}
	
	EnvVariable getVar(String sEnv, String sVar) {
		Env env = getEnv(sEnv);
		if(env==null)
			return null;
		return env.getVar(sVar);
	}
	
	void removeEnvParams(String sEnvName){
		_mapEnvParam.remove(sEnvName);
	}
	
	/**
	 * Merges extendParams into the vars of every expression, overriding same-named vars. With
	 * extendParams the caller gets a copy of the cached map holding new expression objects, so
	 * the cached expressions and other callers keep their own vars.
	 */
	public Map<String, Object> getEnvParams(String sEnvName, Map<String, Object> extendParams) {
		Env env = getEnv(sEnvName);
		if (env == null)
			return null;
		
		EnvObject envObj = _mapEnvParam.get(sEnvName);
		// Reached only if the holder was removed between the two lookups; a new holder is then
		// created and stored.
		if(envObj==null){
			envObj = new EnvObject(env);
			_mapEnvParam.put(sEnvName, envObj);
		}
		
		Map<String, Object> mapRet = envObj.getMap();
		
		if (extendParams != null) {
			mapRet = new LVConcurrentLinkedHashMap<String, Object>();
			mapRet.putAll(envObj.getMap());
			EnvExpression exp;
			for ( Map.Entry<String, Object> entry : mapRet.entrySet()){
				if(entry.getValue() instanceof EnvExpression==false)
					continue;
				exp = (EnvExpression) entry.getValue();
				Map<String, Object> mapVars = null;
				if(exp.getVars()==null)
					mapVars = new LVConcurrentHashMap<String, Object>();
				else
					mapVars = new LVConcurrentHashMap<String, Object>(exp.getVars());
				// For example, with extendParams {x=1} and an expression whose vars are {x=0,
				// y=2}, the returned copy gets vars {x=1, y=2} while the cached expression keeps
				// x=0.
				mapVars.putAll(extendParams);
				mapRet.put(entry.getKey(), new EnvExpression(exp.getName(), exp.getCode(), mapVars));
			}
		}
		return mapRet;
	}
	
	
	/**
	 * Fills mapRet in two passes. First, each non-expression variable is stored by kind:
	 * datasource, server info, function wrapper, property, else plain value. Second, each
	 * expression is built from a snapshot of mapRet taken after the first pass, which includes
	 * anything the caller had already put there, so no expression sees another expression's
	 * result.
	 */
	public static void prepareEnvParams(Env env, final Map<String, Object> mapRet ){
		List<EnvVariable> lstExp = new ArrayList<EnvVariable>();
		List<EnvVariable> lstVars = env.getAllVars();
		if (ToolUtilities.isCollectionEmpty(lstVars) == false) {
			// -----------预处理-----------------
			String sName;
			for (EnvVariable var : lstVars) {
				sName = var.getEnvVarName();
				try {
					if (var.isDatasource()) {
						mapRet.put(sName, var.getDBDatasource());
						continue;
					}
					if (var.isServerInfo()) {
						mapRet.put(sName, var.getServerInfo());
						continue;
					}
					if (var.isFunction()) {
						mapRet.put(sName, env.getCachedFunction(var));
						continue;
					}
					if (var.isExpression()) {
						lstExp.add(var);
						continue;
					}
					if (var.isProperty()) {
						mapRet.put(sName, var.getEnvProperty());
						continue;
					}
					if (var.isServerInfo()) {
						mapRet.put(sName, var.getServerInfo());
						continue;
					}
					mapRet.put(sName, var.getValue());
				} catch (Throwable err) {
					// The Throwable itself is stored as the value, so one failing variable does
					// not stop the rest of the environment from loading.
					mapRet.put(sName, err);
				}
			}
		}
		// 不含表达式变量的参数快照，供表达式使用
		LVConcurrentHashMap<String, Object> allRCWithoutExp = new LVConcurrentHashMap<String, Object>(mapRet);
					if (ToolUtilities.isObjectEmpty(lstExp) == false) {
					for (EnvVariable var : lstExp) {
						String sName = var.getEnvVarName();
						mapRet.put(sName, var.getExpression(allRCWithoutExp));
					}
				}
	}
}
