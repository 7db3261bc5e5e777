/*
 * Keeps one process-wide, lock-guarded in-memory cache of environments and their variables, and
 * serves lookups, saves and deletions against it. The data is loaded from the store from under a
 * single EnvRoot record. Writes go straight to an MDMgrConn connection and are committed. The
 * cache is then refreshed at once (rebuildCache, reloadOneEnvCache, add2Cache) or later through a
 * queued rebuild. Readers hold the read lock while they use the current EnvCache; rebuilds build a
 * fresh EnvCache and swap it in under the write lock. Subject-scoped calls lay checked-out SVEnvMo
 * environments and SVEnvVariable variables over the global ones, and prepareEnvRC fills a
 * TRuntimeContext that invokeEnvFunction uses to run function variables.
 */
package com.telrito.dfc.mgr.env;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.CheckoutMgr;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DfcServerWrapper;
import com.telrito.dfc.mgr.LoadingMgr;
import com.telrito.dfc.mgr.MoTransaction;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.sqlComponent.SqlVar;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvRoot;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;

import org.mvel2.OpTime;

public class EnvMgr implements EnvGetterIntf {

	public static final String LOG = "ENV Mgr";
	private static EnvMgr instance = null;
	/**
	 * One read/write lock guards _envCache and the two views below come from it, so every method
	 * locks the same pair.
	 */
	ReentrantReadWriteLock _lockCache = new ReentrantReadWriteLock();
	ReentrantReadWriteLock.ReadLock _readLock = _lockCache.readLock();
	ReentrantReadWriteLock.WriteLock _writeLock = _lockCache.writeLock();

	/**
	 * Creates the single instance on first call; synchronized so that concurrent first calls build
	 * only one. A constructor failure, such as a store error while loading the root or the cache,
	 * is rethrown wrapped in a RuntimeException, and instance stays null so the next call tries
	 * again.
	 */
	public synchronized static EnvMgr getInstance() {
		if (instance == null) {
			try {
				instance = new EnvMgr();
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		}
		return instance;
	}

	private EnvCache _envCache;

	/**
	 * The root must be resolved before rebuildCache, which lists environments as children of
	 * getEnvRoot().getRDN().
	 */
	private EnvMgr() throws Exception {
		_envCache = new EnvCache();
		getEnvRoot();
		rebuildCache();
	}

	/**
	 * Fetched once and reused; every environment created here gets this root's RDN as its PDN.
	 */
	EnvRoot _rootEnv = null;

	/**
	 * Returns the single EnvRoot, querying the store only while the field is null. With no stored
	 * root a new one is created. With several, all but the last in the returned list are deleted,
	 * so exactly one remains. One commit covers the creation or the deletions.
	 */
	public EnvRoot getEnvRoot() throws McValidationException, McException {
		_readLock.lock();
		try {
			if (_rootEnv == null) {
				MDMgrConn moMgr = getMoMgr();
				try {
					List<ManagedData> lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(EnvRoot.class));
					if (lstRoot == null || lstRoot.isEmpty()) {
						_rootEnv = new EnvRoot();
						_rootEnv = (EnvRoot) moMgr.createMO(_rootEnv);
					} else {
						// With three roots returned, the first two are deleted in turn and the
						// third becomes _rootEnv.
						while (lstRoot.size() > 1) {//remove dirty root record
							EnvRoot dirtyRoot = (EnvRoot) lstRoot.remove(0);
							moMgr.deleteMO(dirtyRoot);
						}
						_rootEnv = (EnvRoot) lstRoot.get(0);
					}

					moMgr.commit();
				} finally {
					releaseMoMgr(moMgr);
				}
			}
		} finally {
			_readLock.unlock();
		}
		return _rootEnv;
	}

	/**
	 * Each call registers a loading entry with LoadingMgr and opens a new connection, so callers
	 * must hand it to releaseMoMgr in a finally block.
	 */
	public MDMgrConn getMoMgr() throws McValidationException {
		LoadingMgr.addLoading();
		return new MDMgrConn();
	}

	/**
	 * Accepts null so callers can release in finally even when opening the connection threw.
	 */
	public void releaseMoMgr(MDMgrConn moMgr) {
		if (moMgr != null) {
			moMgr.close();
		}
	}

	/**
	 * Rebuild requests added to the pool reach handle as a list; handle ignores the list and runs
	 * one full rebuildCache. Failures are reported through ToolUtilities.fatal instead of being
	 * thrown, so the code that queued the request never sees them.
	 */
	LazyPool _lazyPool = new LazyPool(1000) {
		@Override
		public void handle(List objects) {
			try {
				rebuildCache();
			} catch (Exception exp) {
				ToolUtilities.fatal(LOG, "Failed to rebuild env cache", exp);
			}
		}
	};

	/**
	 * Only queues a request, so reads made right after this call may still see the old cache.
	 */
	public void rebuildCacheLater() throws Exception {
		_lazyPool.add(1);
	}

	/**
	 * Builds a complete new EnvCache from every EnvMO under the root and the EnvVariable children
	 * of each. The write lock is held for the whole load, so readers wait until the swap.
	 */
	public void rebuildCache() throws Exception {
		_writeLock.lock();
		try {
			EnvCache newCache = new EnvCache();
			MDMgrConn moMgr = null;
			try {
				moMgr = getMoMgr();
				List<ManagedData> allEnvMos = moMgr.getChildMOList(getEnvRoot().getRDN(), MDUtil.getClassNameForMo(EnvMO.class));
				for (ManagedData mo : allEnvMos) {
					EnvMO envMo = (EnvMO) mo.clone();
					Env newEnv = loadOneEnvCache(moMgr, envMo);
					newCache.addEnv(newEnv);
				}
			} finally {
				releaseMoMgr(moMgr);
			}
			// Assigned only after every environment has loaded, so an exception midway leaves the
			// previous cache in place.
			_envCache = newCache;
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	public String getEnvTagID() {
		_readLock.lock();
		try {
			return _envCache.getTagID();
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Reloads one environment's variables from the store and replaces only its entry in the
	 * current cache. The connection is opened before the write lock is taken and released after
	 * the lock is dropped.
	 */
	public void reloadOneEnvCache(EnvMO envMo) throws McException {
		MDMgrConn moMgr = getMoMgr();
		_writeLock.lock();
		try {
			Env newEnv = loadOneEnvCache(moMgr, envMo);
			replaceCache(newEnv);
		} finally {
			_writeLock.unlock();
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Returns null for a null EnvMO. Otherwise it returns an Env holding the clone() of each
	 * EnvVariable child, or an Env with no variables when the store has none.
	 */
	protected Env loadOneEnvCache(MDMgrConn moMgr, EnvMO envMo) throws McException {
		if (envMo == null) {
			return null;
		}
		Env env = new Env(envMo);
		List<ManagedData> lstVars = moMgr.getChildMOList(envMo.getRDN(), MDUtil.getClassNameForMo(EnvVariable.class));
		if (ToolUtilities.isCollectionEmpty(lstVars)) {
			return env;
		}
		for (ManagedData varMo : lstVars) {
			EnvVariable var = (EnvVariable) varMo.clone();
			env.addVar(var);
		}
		return env;
	}

	/**
	 * Creates and commits the environment in its own transaction, with versioning off when
	 * ignoreVersion is true. It is added to the cache with no variables only after the commit
	 * succeeds. The transaction is closed whether or not creation succeeds.
	 */
	public EnvMO createEnv(String sEnv, String sDesc, boolean ignoreVersion) throws Exception {
		MoTransaction trans = MoTransaction.newTransaction();
		trans.getMoMgr().setVersionEnable(!ignoreVersion);
		try {
			EnvMO env = createEnv(trans, sEnv, sDesc);
			trans.commit();

			add2Cache(new Env(env));

			return env;
		} finally {
			trans.close();
		}
	}

	/**
	 * Creates the EnvMO under the root inside the caller's transaction. It neither commits nor
	 * touches the cache; the caller must do both.
	 */
	public EnvMO createEnv(MoTransaction trans, String sEnv, String sDesc) throws Exception {
		EnvMO env = new EnvMO();
		env.setPDN(getEnvRoot().getRDN());
		env.setName(sEnv);
		env.setDesc(sDesc);
		env = (EnvMO) trans.createMo(env);
		return env;
	}

	/**
	 * Finds the owning environment through the variable's PDN to get its name, then removes the
	 * variable by name through the cache.
	 */
	public void removeEnvVar(EnvVariable var) throws Exception {
		EnvMO envMo = (EnvMO) BaseMgr.getInstance().getMo(var.getPDN());
		removeEnvVar(envMo.getName(), var.getName());
	}

	/**
	 * Does nothing for a name that is not in the cache. The delete is committed at once, but the
	 * cache is only refreshed by a queued rebuild, so getEnv may return the environment for a
	 * while.
	 */
	public void removeEnv(String sEnv) throws Exception {
		Env env = getEnv(sEnv);
		if (env == null) {
			return;
		}

		MDMgrConn moMgr = null;
		try {
			moMgr = getMoMgr();
			moMgr.deleteMO(env.getEnvMo().getRDN());
			moMgr.commit();

			rebuildCacheLater();
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	@Override
	public EnvVariable getEnvVar(String sEnvName, String sVar) {
		if (ToolUtilities.isStringEmpty(sEnvName) || ToolUtilities.isStringEmpty(sVar)) {
			return null;
		}
		Env env = getEnv(sEnvName);
		if (env == null) {
			return null;
		}
		return env.getVar(sVar);
	}

	/**
	 * Same lookup as getEnv, but an unknown name raises a RuntimeException with a localized
	 * message followed by the name.
	 */
	public Env getEnv_WithException(String sEnvName) {
		_readLock.lock();
		try {
			Env env = _envCache.getEnv(sEnvName);
			if(env == null) {
				throw new RuntimeException(SrvRes.getString("Environment is not exist") + " : " + sEnvName);
			}
			return env;
		} finally {
			_readLock.unlock();
		}
	}
	
	@Override
	public Env getEnv(String sEnvName) {
		_readLock.lock();
		try {
			return _envCache.getEnv(sEnvName);
		} finally {
			_readLock.unlock();
		}

	}

	/**
	 * Returns the clone() of the cached Env with cached functions cleared on that clone, or null
	 * for an unknown name.
	 */
	public Env getEnv_NoCache(String sEnvName) {
		_readLock.lock();
		try {
			Env newEnv = _envCache.getEnv(sEnvName);
			if (newEnv != null) {
				newEnv = newEnv.clone();
				newEnv.clearAllCachedFunction();
			}
			return newEnv;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Delegates to the cache to build the environment's parameter map from the given extra
	 * parameters. The read lock keeps a rebuild from swapping the cache during the call.
	 */
	public Map<String, Object> getEnvParams(String sEnvName, Map<String, Object> extendParams) {
		_readLock.lock();
		try {
			return _envCache.getEnvParams(sEnvName, extendParams);
		} finally {
			_readLock.unlock();
		}
	}

	protected void add2Cache(Env env) {
		_writeLock.lock();
		try {
			_envCache.addEnv(env);
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Swaps a freshly loaded Env into the current cache under the write lock.
	 */
	protected void replaceCache(Env env) {
		assert env != null;
		_writeLock.lock();
		try {
			_envCache.replaceEnv(env);
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	public Env getEnvByRdn(String sEnvRDN) throws Exception {
		EnvMO envMo = (EnvMO) BaseMgr.getInstance().getMo(sEnvRDN);
		return getEnv(envMo.getName());
	}

	public Env getEnvByRdn_NoCache(String sEnvRDN) throws Exception {
		EnvMO envMo = (EnvMO) BaseMgr.getInstance().getMo(sEnvRDN);
		return getEnv_NoCache(envMo.getName());
	}

	/**
	 * Does nothing when the variable is not in the cache. The delete is committed at once, while
	 * the cache refresh is queued.
	 */
	public void removeEnvVar(String sEnv, String varName) throws Exception {
		EnvVariable var = getEnvVar(sEnv, varName);
		if (var == null) {
			return;
		}
		MDMgrConn moMgr = null;
		try {
			moMgr = getMoMgr();
			moMgr.deleteMO(var.getRDN());
			moMgr.commit();

			rebuildCacheLater();
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Saves a variable by name within an environment that must be in the cache. If the cache
	 * already holds a variable of that name, its ID is reused, the record is updated and the
	 * store's copy is returned; otherwise ID -1 is set and the record is created. After the commit
	 * a rebuild is queued and ENV_VAR_UPDATED is sent with the variable's RDN, PDN and name and
	 * the environment name.
	 */
	public EnvVariable saveEnvVar(String sEnv, EnvVariable var, boolean ignoreVersion) throws Exception {
		Env env = getEnv(sEnv);
		if (env == null) {
			throw new Exception(SrvRes.getString("Environment is not exist") + " : " + sEnv);
		}
		EnvVariable oldVar = env.getVar(var.getName());
		// Whatever PDN the caller supplied, the variable is saved under the cached environment's
		// RDN.
		var.setPDN(env.getEnvMo().getRDN());

		MDMgrConn moMgr = null;
		try {
			moMgr = getMoMgr();
			moMgr.setVersionEnable(!ignoreVersion);
			if (oldVar != null) {
				var.setID(oldVar.getID());
				moMgr.updateMO(var);
				var = (EnvVariable) moMgr.getMOClone(oldVar.getRDN());
			} else {
				var.setID(-1);
				var = (EnvVariable) moMgr.createMO(var);
			}
			moMgr.commit();

			rebuildCacheLater();
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.ENV_VAR_UPDATED, var.getRDN(), var.getPDN(), var.getName(), env.getName());
			return var;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Same save as saveEnvVar, but it finds an existing variable by asking the store for children
	 * of envRDN with a matching name, using the first match. The environment need not be in the
	 * cache. It queues no rebuild and sends no notification.
	 */
	public EnvVariable saveSysEnvVar(String envRDN, EnvVariable var, boolean ignoreVersion) throws Exception {

		EnvVariable oldVar = null;
		List<ManagedData> lstExists = BaseMgr.getInstance().getChildMos(envRDN, MDUtil.getClassNameForMo(EnvVariable.class), new NameValuePair("name", var.getName()), null, 0,
				Integer.MAX_VALUE);
		if (lstExists != null && lstExists.size() > 0) {
			oldVar = (EnvVariable) lstExists.get(0);
		}
		var.setPDN(envRDN);

		MDMgrConn moMgr = null;
		try {
			moMgr = getMoMgr();
			moMgr.setVersionEnable(!ignoreVersion);

			if (oldVar != null) {
				var.setID(oldVar.getID());
				moMgr.updateMO(var);
				var = (EnvVariable) moMgr.getMOClone(oldVar.getRDN());
			} else {
				var.setID(-1);
				var = (EnvVariable) moMgr.createMO(var);
			}

			moMgr.commit();
			return var;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Returns the first SysEnvVariable child of the given variable RDN, or null when there is
	 * none; store errors become a RuntimeException.
	 */
	public SysEnvVariable getSysEnvVar(String varRDN) {
		try {
			List<ManagedData> lstMos = BaseMgr.getInstance().getChildMos(varRDN, MDUtil.getClassNameForMo(SysEnvVariable.class), null, null, 0, 1);
			if (ToolUtilities.isObjectEmpty(lstMos)) {
				return null;
			}
			return (SysEnvVariable) lstMos.get(0);
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	/**
	 * Maps each given variable RDN to its first SysEnvVariable child, using one connection for all
	 * of them. RDNs with no child are left out. A null or empty input gives an empty map. Keys
	 * come out sorted because the map is a TreeMap.
	 */
	public Map<String, SysEnvVariable> getSysEnvVar(Collection<String> lstVars) {
		Map<String, SysEnvVariable> map = new TreeMap<String, SysEnvVariable>();
		if (ToolUtilities.isObjectEmpty(lstVars)) {
			return map;
		}
		MDMgrConn momgr = null;
		try {
			momgr = new MDMgrConn();
			for (String rdn : lstVars) {
				List<ManagedData> lstMos = momgr.getChildMOList(rdn, MDUtil.getClassNameForMo(SysEnvVariable.class));
				if (ToolUtilities.isObjectEmpty(lstMos)) {
					continue;
				}
				SysEnvVariable sysEnv = (SysEnvVariable) lstMos.get(0);
				map.put(rdn, sysEnv);
			}
			return map;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		} finally {
			releaseMoMgr(momgr);
		}
	}

	/**
	 * Returns a new list of every stored SysEnvVariable; the list is empty when the store returns
	 * null.
	 */
	public List<SysEnvVariable> getAllSysEnvVars() throws McException {
		MDMgrConn moMgr = new MDMgrConn();
		try {
			List<SysEnvVariable> lstRet = new ArrayList<SysEnvVariable>();
			List<SysEnvVariable> lstMos = moMgr.getMOList(MDUtil.getClassNameForMo(SysEnvVariable.class));
			if (lstMos != null) {
				lstRet.addAll(lstMos);
			}
			return lstRet;
		} finally {
			moMgr.close();
		}
	}

	/**
	 * Keys each system variable by (environment name, variable name). The names are found by
	 * following PDN from the system variable to its EnvVariable, then from that to the EnvMO. If
	 * two entries share a pair, the later one replaces the earlier in the HashMap.
	 */
	public Map<Pair<String, String>, SysEnvVariable> getAllSysEnvVars_ForUpload() throws McException {
		Map<Pair<String, String>, SysEnvVariable> mapRet = new HashMap<Pair<String, String>, SysEnvVariable>();
		List<SysEnvVariable> allVars = getAllSysEnvVars();
		for (SysEnvVariable sysVar : allVars) {
			EnvVariable var = (EnvVariable) BaseMgr.getInstance().getMo(sysVar.getPDN());
			EnvMO env = (EnvMO) BaseMgr.getInstance().getMo(var.getPDN());
			mapRet.put(new Pair(env.getName(), var.getName()), sysVar);
		}
		return mapRet;
	}

	/**
	 * For each key, finds the environment by name and then the variable by the environment's full
	 * DN and name, and copies the system variable's value onto it. The first missing environment
	 * or variable stops the loop with an exception. Updates already made stay on the caller's
	 * connection, since nothing is committed here.
	 */
	public void importSysVarFromDev(MDMgrConn moMgr, Map<Pair<String, String>, SysEnvVariable> mapVars) throws Exception {
		for (Map.Entry<Pair<String, String>, SysEnvVariable> entry : mapVars.entrySet()) {
			String sEnv = entry.getKey().left;
			String sVar = entry.getKey().right;
			SysEnvVariable sysVar = entry.getValue();

			List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(EnvMO.class), new NameValuePair("name", sEnv));
			if (ToolUtilities.isObjectEmpty(lstMo)) {
				throw new Exception(SrvRes.getString("Failed to overwrite system variable. Environment is not exist") + " : " + sEnv);
			}
			EnvMO env = (EnvMO) lstMo.get(0);
			String envFullDN = moMgr.getDN(env.getRDN());
			NameValuePair<String> nvPdn = new NameValuePair("PDN", envFullDN);
			NameValuePair<String> nvVar = new NameValuePair("name", sVar);
			// PDN is matched against the full DN from getDN, not against the RDN.
			lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(EnvVariable.class), MDUtil.newAndNv(nvPdn, nvVar));
			if (ToolUtilities.isObjectEmpty(lstMo)) {
				throw new Exception(SrvRes.getString("Failed to overwrite system variable. Variable is not exist") + " : " + sEnv + "/" + sVar);
			}
			EnvVariable var = (EnvVariable) lstMo.get(0);
			// The value is set on the clone() result, and that object is what updateMO receives.
			var = (EnvVariable) var.clone();
			var.setValue(sysVar.getValue());
			moMgr.updateMO(var);
		}

	}

	/**
	 * Keeps at most one system variable under varRDN in step with sysVar. A null sysVar deletes
	 * any existing one and returns null. If none exists, sysVar is created under varRDN. Otherwise
	 * only the value is copied onto a clone of the existing record, which is then updated.
	 */
	public SysEnvVariable saveSysEnvVar(String varRDN, SysEnvVariable sysVar) throws Exception {
		SysEnvVariable existVar = getSysEnvVar(varRDN);
		if (sysVar == null) {
			if (existVar != null) {
				BaseMgr.getInstance().deleteMo(existVar.getRDN());
			}
			return null;
		} else if (existVar == null) {
			sysVar.setPDN(varRDN);
			return (SysEnvVariable) BaseMgr.getInstance().createMo(sysVar);
		} else {
			existVar = (SysEnvVariable) existVar.clone();
			existVar.setValue(sysVar.getValue());
			return (SysEnvVariable) BaseMgr.getInstance().updateMo(existVar);
		}
	}

	@Override
	public List<Env> getAllEnvs() {
		_readLock.lock();
		try {
			List<Env> lstRet = _envCache.getAllEnvs();
			return lstRet;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Like getEnv_NoCache, applied to every cached environment, all under one read lock.
	 */
	public List<Env> getAllEnvs_NoCache() {
		List<Env> lstRet = new ArrayList<Env>();
		_readLock.lock();
		try {
			for (Env env : _envCache.getAllEnvs()) {
				Env newEnv = env.clone();
				newEnv.clearAllCachedFunction();
				lstRet.add(newEnv);
			}
			return lstRet;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public Set<String> getAllEnvNames(String subjectRdn) throws Exception {
		List<EnvMO> mos = getAllEnvs(subjectRdn);
		Set<String> names = new TreeSet<String>();
		if (mos != null) {
			for (EnvMO mo : mos) {
				names.add(mo.getName());
			}
		}
		return names;
	}

	/**
	 * Lists the EnvMO of every cached Env; subject checkouts are never included.
	 */
	public List<EnvMO> getGlobalEnvs() {
		List<EnvMO> lstRet = new ArrayList<>();
		List<Env> envs = getAllEnvs();
		for (Env env : envs) {
			lstRet.add(env.getEnvMo());
		}
		return lstRet;
	}

	@Override
	public List<EnvMO> getAllEnvs(String subjectRdn) throws Exception {
		List<EnvMO> lstEnvs = getGlobalEnvs();
		if (!ToolUtilities.isStringEmpty(subjectRdn)) {
			MoTransaction trans = MoTransaction.newTransaction();
			try {
				List<SVEnvMo> lstEnv = CheckoutMgr.getInstance().getAllLockedEnv(trans, subjectRdn);
				for (SVEnvMo svEnv : lstEnv) {
					if (svEnv.hasDependEnvMo()) {
						String orgEnvRdn = DNParser.getRDN(svEnv.getDependEnvMo());
						for (EnvMO orgEnv : lstEnvs) {
							if (ToolUtilities.isStringEqual(orgEnv.getRDN(), orgEnvRdn)) {
								lstEnvs.remove(orgEnv);
								break;
							}
						}
					}
					if (LockUtil.isDeleted(svEnv)) {
						continue;
					}
					lstEnvs.add(svEnv);
				}
			} finally {
				trans.close();
			}
		}
		return lstEnvs;
	}

	/**
	 * Wraps the millisecond time in an OpTime.
	 */
	public TRuntimeContext prepareEnvRC(TRuntimeContext RC, EnvMO env, long lOpTime, boolean isNeedBasicEnvParams) {
		return prepareEnvRC(RC, env, new OpTime(lOpTime), isNeedBasicEnvParams);
	}

	@Override
	public TRuntimeContext prepareEnvRC(TRuntimeContext RC, EnvMO env, OpTime appOptime, boolean isNeedBasicEnvParams) {
		return realPrepareEnvRC(RC, RC.getPeriodic(), env, appOptime, isNeedBasicEnvParams);
	}

	/**
	 * For an SVEnvMo, first stores its parent subject, found by PDN, as $SV_MOD_SUBJECT$ so that
	 * prepareGlobalEnvRC passes it to DfcServerWrapper. It then forces basic parameters on and
	 * finally lets CheckoutMgr merge the checkout into the context. Any other EnvMO only goes
	 * through prepareGlobalEnvRC with the caller's flag.
	 */
	protected TRuntimeContext realPrepareEnvRC(TRuntimeContext RC, DCorePeriodic period, EnvMO env, OpTime appOptime, boolean isNeedBasicEnvParams) {
		boolean isInSv = env instanceof SVEnvMo;
		if (isInSv) {
			try {
				SVSubject subject = (SVSubject) BaseMgr.getInstance().getMo(env.getPDN());
				RC.putGlobalParam("$SV_MOD_SUBJECT$", subject);
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}

		}
		// Environments checked out under a subject always get the basic parameters.
		if (isInSv) {//projetct环境要强制开启basic
			RC = prepareGlobalEnvRC(RC, period, env, appOptime, true);
		} else {
			RC = prepareGlobalEnvRC(RC, period, env, appOptime, isNeedBasicEnvParams);
		}
		// Merging runs after the global preparation, so the checkout's values are applied on top
		// of the global parameters.
		if (isInSv) {
			CheckoutMgr.getInstance().mergeEnvRC(RC, (SVEnvMo) env);
		}
		return RC;
	}

	/**
	 * Returns a null context unchanged. Otherwise it sets $dfc$, $op_time$, $ALL_ENV$ and
	 * $period$, with a null period becoming PERIODIC_DAY. With basic parameters it adds the named
	 * environment's parameters, built from the params already set, only when that name is cached;
	 * without them it records only $ENV_TAG_ID$.
	 */
	protected TRuntimeContext prepareGlobalEnvRC(TRuntimeContext RC, DCorePeriodic period, EnvMO envMo, OpTime appOptime, boolean isNeedBasicEnvParams) {
		if (RC == null) {
			return RC;
		}
		SVSubject svSubject = null;
		if (null != RC.getGlobalParam("$SV_MOD_SUBJECT$")) {
			svSubject = (SVSubject) RC.getGlobalParam("$SV_MOD_SUBJECT$");
		}

		RC.putGlobalParam("$dfc$", new DfcServerWrapper(dfcImpl.getInstance(), svSubject));
		RC.putGlobalParam("$op_time$", appOptime);
		RC.putGlobalParam("$ALL_ENV$", new AllEnvAccessor(dfcImpl.getInstance(), RC));
		if (period == null) {
			period = DCorePeriodic.PERIODIC_DAY;
		}
		RC.putGlobalParam("$period$", period);
		if (isNeedBasicEnvParams) {
			if (envMo != null) {
				// The lookup is by name, so a checkout with the same name as a global environment
				// takes its base parameters from the cached global entry.
				Env env = getEnv(envMo.getName());
				if (env != null) {
					Map<String, Object> mapParams = getEnvParams(envMo.getName(), RC.getGlobalParams());
					RC.putGlobalParams(mapParams);
				}
			}
		} else {
			RC.putGlobalParam("$ENV_TAG_ID$", getEnvTagID());
		}

		return RC;
	}

	/**
	 * Turns each plain variable of a cached environment into an ENV SqlVar whose doc is the
	 * localized ENV label, the environment name and the description. Expression, function,
	 * datasource, server-info and property variables are skipped, and an unknown environment gives
	 * an empty list.
	 */
	public List<SqlVar> prepareSqlVariable(String envName) {
		List<SqlVar> lst = new ArrayList<SqlVar>();
		Env env = getEnv(envName);
		if (env != null) {
			for (EnvVariable var : env.getAllVars()) {
				if (var.isExpression() || var.isFunction() || var.isDatasource() || var.isServerInfo() || var.isProperty()) {
					continue;
				}
				SqlVar svar = new SqlVar(var.getName(), var.getValue(), SqlVar.SQL_VAR_TYPE.ENV);
				svar.setDoc(SrvRes.getString("ENV") + " : " + env.getName() + "\n" + var.getDesc());
				lst.add(svar);
			}
		}
		return lst;
	}

	@Override
	public Object invokeEnvFunction(String sEnv, String funcName, Object... parmas) throws Exception {
		return invokeEnvFunction(sEnv, new OpTime(System.currentTimeMillis()), funcName, parmas);
	}

	@Override
	public Object invokeEnvFunction(String sEnv, OpTime appOptime, String funcName, Object... parmas) throws Exception {
		return invokeEnvFunction(sEnv, appOptime, null, funcName, parmas);
	}

	@Override
	public Object invokeEnvFunction(String sEnv, OpTime appOptime, Map<String, Object> advParams, String funcName, Object... parmas) throws Exception {
		Env env;
		EnvVariable var;
		_readLock.lock();
		try {
			env = getEnv(sEnv);
			if (env == null) {
				throw new Exception(String.format(SrvRes.getString("no_enviroment"), sEnv));
			}
			var = env.getVar(funcName);
			if (var == null) {
				throw new Exception(String.format(SrvRes.getString("no_enviroment_function"), sEnv, funcName));
			}
			if (!var.isFunction()) {
				throw new Exception(String.format(SrvRes.getString("is_not_env_function"), sEnv, funcName));
			}
		} finally {
			_readLock.unlock();
		}

		TRuntimeContext RC = new TRuntimeContext();
		if (!ToolUtilities.isObjectEmpty(advParams)) {
			RC.putGlobalParams(advParams);
		}
		realPrepareEnvRC(RC, RC.getPeriodic(), env.getEnvMo(), appOptime, true);
		RC.setGlobalParams(FunctionWrapper.prepareDebug(RC.getGlobalParams()));
		return LvLJava.callFunction(var.getFunction(), null, RC.getGlobalParams(), parmas);
	}

	@Override
	public EnvMO getEnvMo(String sEnv, String subjectRdn) throws Exception {
		if (ToolUtilities.isStringEmpty(subjectRdn)) {
			return getEnv_WithException(sEnv).getEnvMo();
		} else {
			SVEnvMo svEnv = CheckoutMgr.getInstance().getSvEnvByName(subjectRdn, sEnv);
			if (svEnv != null) {
				if (LockUtil.isDeleted(svEnv)) {
					return null;
				}
				return svEnv;
			}
			return getEnv_WithException(sEnv).getEnvMo();
		}
	}

	@Override
	public EnvVariable getEnvVar(EnvMO env, String var) throws Exception {
		_readLock.lock();
		try {
			if (env instanceof SVEnvMo) {
				List<EnvVariable> allChild = getEnvVars(env);//这里利用getEnvVars来获得正确的环境变量
				for (EnvVariable mo : allChild) {
					if (mo.getName().equals(var)) {
						return mo;
					}
				}
				return null;
			}
			return getEnvVar(env.getName(), var);
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public List<EnvVariable> getChildVariableMos(String envRDN, NameValuePair<?> nv) throws Exception {
		List<EnvVariable> lstVars = new ArrayList<>();
		List<EnvVariable> lstChildVars = (List<EnvVariable>) (List) BaseMgr.getInstance().getChildMos(envRDN, MDUtil.getClassNameForMo(EnvVariable.class), nv, null, 0, Integer.MAX_VALUE);
		if (!ToolUtilities.isObjectEmpty(lstChildVars)) {
			lstVars.addAll(lstChildVars);
		}
		lstChildVars = (List<EnvVariable>) (List) BaseMgr.getInstance().getChildMos(envRDN, MDUtil.getClassNameForMo(SVEnvVariable.class), nv, null, 0, Integer.MAX_VALUE);
		if (!ToolUtilities.isObjectEmpty(lstChildVars)) {
			lstVars.addAll(lstChildVars);
		}
		return lstVars;
	}

	@Override
	public List<EnvVariable> getEnvVars(EnvMO env) throws Exception {//这段代码的目的是处理有版本时的情况（即有本动环境下的环境变量）
		List<EnvVariable> lstVars = new ArrayList();
		_readLock.lock();
		try {
			Env cachedEnv = getEnv(env.getName());
			if (cachedEnv != null) {
				lstVars = cachedEnv.getAllVars();
			}
			if (!(env instanceof SVEnvMo)) {
				return lstVars;
			}
			if (LockUtil.isDeleted(env)) {
				lstVars.clear();
				return lstVars;
			}

			List<ManagedData> allChild = BaseMgr.getInstance().getChildMos(env.getRDN());
			loop:
			for (ManagedData mo : allChild) {
				if (!(mo instanceof SVEnvVariable)) {
					continue;
				}
				SVEnvVariable svVar = (SVEnvVariable) mo;
				if (LockUtil.isDeleted(svVar)) {
					for (EnvVariable orgEnv : lstVars) {
						if (orgEnv.getRDN().equals(DNParser.getRDN(svVar.getDependEnvVar()))) {
							lstVars.remove(orgEnv);
							break;
						}
					}
					continue loop;
				}
				if (LockUtil.isCreated(svVar)) {
					lstVars.add(svVar);
					continue loop;
				}

				// An edited SVEnvVariable whose dependency matches no listed variable is not
				// added.
				for (EnvVariable orgEnv : lstVars) {
					if (orgEnv.getRDN().equals(DNParser.getRDN(svVar.getDependEnvVar()))) {
						lstVars.remove(orgEnv);
						lstVars.add(svVar);
						break;
					}
				}
			}
			return lstVars;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public List<EnvMO> getAllEnvMos() throws Exception {
		return getGlobalEnvs();
	}

	@Override
	public void forceReloadEnvCache(String sEnv) throws Exception {
		EnvMO envMo = getEnvMo(sEnv, null);
		reloadOneEnvCache(envMo);
	}
}
