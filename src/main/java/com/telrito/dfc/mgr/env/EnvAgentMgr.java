/*
 * Process-wide singleton that holds an EnvCache of all environments fetched through dfcIntf and
 * keeps it matched to the server's environment tag ID. Rebuilds and function-cache resets take the
 * write lock; lookups take the read lock. Lookups that carry a tag first compare it with the
 * cached tag and call rebuildAllCache on a mismatch. As a PluginAgentListener it drops all cached
 * function wrappers after a plugin load.
 */
package com.telrito.dfc.mgr.env;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.javaDev.PluginAgentListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import modeldef.com.telrito.env.EnvVariable;

public class EnvAgentMgr implements PluginAgentListener {
	public static final String LOG = "Env Agent";

	protected EnvCache _cache = new EnvCache();
	protected ReentrantReadWriteLock _Lock = new ReentrantReadWriteLock();
	protected ReentrantReadWriteLock.ReadLock _RLock = _Lock.readLock();
	protected ReentrantReadWriteLock.WriteLock _WLock = _Lock.writeLock();

	public static EnvAgentMgr _instance = null;

	public synchronized static EnvAgentMgr getInstance() {
		if (_instance == null)
			_instance = new EnvAgentMgr();
		return _instance;
	}

	protected EnvAgentMgr() {
	}

	protected dfcIntf getDfcIntf() {
		try {
			return dfcutil.getDfcIntf();
		} catch (Exception exp) {
			// The null return is reached only if throwRuntimeException returns normally.
			ToolUtilities.throwRuntimeException(exp);
			return null;
		}
	}

	/**
	 * Unlike rebuildAllCache this refetches regardless of the cached tag. If the server returns no
	 * environments, the method exits before setTagID and keeps the tag that clear generated, so
	 * the next tag comparison fails and a rebuild runs again.
	 */
	public void forceRebuildAllCache() throws Exception {
		this._WLock.lock();
		try {
			String servTag = getDfcIntf().getEnvTagID();// 获取服务器端的TagID
			List<Env> lst = getDfcIntf().getAllEnvs();
			// Cleared only after both remote calls have succeeded, so a failing fetch leaves the
			// old cache in place.
			_cache.clear();
			if (ToolUtilities.isObjectEmpty(lst))
				return;
			for (Env env : lst)
				_cache.addEnv(env);
			_cache.setTagID(servTag);
		} finally {
			this._WLock.unlock();
		}
	}

	public void clearAllFunctionCache() throws Exception {
		this._WLock.lock();
		try {
			List<Env> envs = _cache.getAllEnvs();
			if (envs == null)
				return;
			// The tag ID is left unchanged, so callers holding the current tag are not forced into
			// a rebuild.
			for (Env env : envs) {
				env.clearAllCachedFunction();
				// a fresh holder builds its parameter map again, with the new wrappers
				_cache._mapEnvParam.put(env.getName(), _cache.new EnvObject(env));
			}
		} finally {
			this._WLock.unlock();
		}
	}

	public void rebuildAllCache() throws Exception {
		this._WLock.lock();
		try {
			dfcIntf dfcIntf = getDfcIntf();
			if (dfcIntf == null)
				throw new Exception("Agent doesn't connect to master yet");
			String servTag = getDfcIntf().getEnvTagID();// 获取服务器端的TagID
			if (ToolUtilities.isStringEqual(servTag, getCachedTagID()))// 客户端已是最新环境，无需更新
				return;

			List<Env> lst = getDfcIntf().getAllEnvs();
			_cache.clear();
			if (ToolUtilities.isObjectEmpty(lst))
				return;
			for (Env env : lst)
				_cache.addEnv(env);
			_cache.setTagID(servTag);
		} finally {
			this._WLock.unlock();
		}
	}

	/**
	 * Removal comes first, so a failing or empty fetch leaves the environment out of the cache.
	 * When it is replaced, replaceEnv generates a new tag that no longer matches the server's, so
	 * the next tag check triggers a full rebuild.
	 */
	public void rebuildOneEnv(String sEnv) throws Exception {
		this._WLock.lock();
		try {
			_cache.removeEnv(sEnv);
			Env env = getDfcIntf().getEnv(sEnv);
			if (env != null)
				_cache.replaceEnv(env);
		} finally {
			this._WLock.unlock();
		}
	}

	public String getCachedTagID() {
		_RLock.lock();
		try {
			return _cache.getTagID();
		} finally {
			_RLock.unlock();
		}
	}

	public void prepareBasicParams(String sEnv, Map<String, Object> params) throws Exception {
		// Returns without touching params when the request has no tag or is for a subview
		// ($SV_MOD_SUBJECT$ present).
		String reqTag = (String) params.get(Env.PARAM_ENV_TAG_ID);// 判断所请求的环境是否是最新版本
		if (ToolUtilities.isStringEmpty(reqTag))
			return;

		Object svSubject = params.get("$SV_MOD_SUBJECT$");
		if (svSubject != null)
			return;// subview

		// confirm this lvl tag is the newest env
		if (ToolUtilities.isStringEqual(reqTag, getCachedTagID()) == false)// 请求中的环境ID非当前版本
			rebuildAllCache();

		// The possible rebuild above has already released the write lock; the read lock is taken
		// only afterwards, because ReentrantReadWriteLock cannot upgrade a held read lock to a
		// write lock.
		_RLock.lock();
		try {
			Env env = _cache.getEnv(sEnv);
			if (env == null)
				return;
			EnvCache.prepareEnvParams(env, params);
		} finally {
			_RLock.unlock();
		}
	}

	public Env getCachedEnv(String envName) {
		_RLock.lock();
		try {
			return _cache.getEnv(envName);
		} finally {
			_RLock.unlock();
		}
	}

	public Map<String, Object> getEnvParams(String sEnvName, Map<String, Object> extendParams) {
		_RLock.lock();
		try {
			return _cache.getEnvParams(sEnvName, extendParams);
		} finally {
			_RLock.unlock();
		}
	}

	@Override
	public void afterPluginLoaded(long newTagID) {
		try {
			clearAllFunctionCache();
		} catch (Throwable err) {
			ToolUtilities.fatal(EnvAgentMgr.LOG, err);
		}
	}

	public void checkAndRebuild() throws Exception {
		String reqTag = getDfcIntf().getEnvTagID();// 获取服务器端的TagID
		if (ToolUtilities.isStringEqual(reqTag, getCachedTagID()) == false)// 请求中的环境ID非当前版本
			rebuildAllCache();
	}

	/**
	 * Throws when the environment is missing but returns null when only the variable is missing.
	 */
	public EnvVariable getEnvVar(String envTag, String envName, String varName) throws Exception {
		if (ToolUtilities.isStringEqual(envTag, getCachedTagID()) == false)// 环境版本必须相等
			rebuildAllCache();

		Env env = getCachedEnv(envName);
		if (env == null)
			throw new Exception("Environment dosn't exist : " + envName);
		return env.getVar(varName);
	}

	public EnvVariable getNewestEnvVar(String envName, String varName) throws Exception {
		// On a tag mismatch the server is asked for the tag twice, once here and once inside
		// rebuildAllCache.
		return getEnvVar(getDfcIntf().getEnvTagID(), envName, varName);
	}
}
