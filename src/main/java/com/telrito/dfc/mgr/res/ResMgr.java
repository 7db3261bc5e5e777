/*
 * Singleton that caches every ResourceMo as a ResPool keyed by rdn and grants, releases and
 * reclaims resource units against those pools. checkOut reads free counts and checks every
 * requested pool under _lockCache before registering one shared ResInfo with a fresh UUID in each
 * granted pool; checkIn removes that UUID from all pools. Create, update, import and delete
 * persist through BaseMgr first and then adjust the cache. A thread started by the constructor
 * keeps queuing KeyRunnable checks that check in any checkout whose node stays unreachable for
 * about three seconds, and recounts pool loading about once a minute.
 */
package com.telrito.dfc.mgr.res;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.EFlow.EFlowPlugin;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.mgr.MDUtil;
import com.telrito.ms.tool.CmnUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.mda.ResourceMo;

public class ResMgr extends BaseMgr {
	public static final String LOG = "ResourceMgr";

	/**
	 * Set by getInstance; the constructor fills the cache and starts the cleaner thread.
	 */
	protected static ResMgr _instance = null;

	/** 资源池-缓存列表 {res_pool_rdn:ResPool} */
	ConcurrentHashMap<String, ResPool> _mapPool = new ConcurrentHashMap<>();
	/** 资源锁-缓存操作锁 */
	ReentrantLock _lockCache = new ReentrantLock();
	/** 资源锁-自动释放 */
	LinkedBlockingDeque<KeyRunnable> _cleanQueue = new LinkedBlockingDeque<KeyRunnable>();
	/**
	 * Runs the KeyRunnable checks with a size read from configuration, default 5; _cleanQueue is
	 * given to it as its queue, and startAutoClean searches that same queue to avoid queuing a
	 * checkout twice.
	 */
	ThreadPoolExecutor _cleanPool = ToolBasic.newNormalThreadpool(_cleanQueue,
			MppContext.getInt("com.telrito.resource.clean.threadpool.size", 5), "Auto release resource rubbish", 60L);

	public static synchronized ResMgr getInstance() {
		if (_instance == null) {
			_instance = new ResMgr();
		}
		return _instance;
	}

	/**
	 * A load failure is rethrown unchecked before _instance is assigned, so _instance stays null
	 * and a later getInstance call tries again; the cleaner starts only after the cache is filled.
	 */
	protected ResMgr() {
		try {
			initCache();
		} catch (McValidationException exp) {
			throw new RuntimeException(exp);
		}
		startAutoClean();
	}

	/**
	 * Each MO goes through updateCache, which refreshes an existing pool in place so its
	 * registered checkouts survive.
	 */
	protected void initCache() throws McValidationException {
		List<ResourceMo> lstMos = getResMos();
		for (ResourceMo mo : lstMos) {
			updateCache(mo);
		}
	}

	/**
	 * Clearing and refilling under the reentrant _lockCache keeps checkOut and checkIn from seeing
	 * a half-built map; because the map is cleared first, every pool is rebuilt empty and all
	 * registered checkouts are dropped.
	 */
	public void reloadCache() throws McValidationException {
		_lockCache.lock();
		try {
			_mapPool.clear();
			initCache();
		} finally {
			_lockCache.unlock();
		}
	}

	public List<ResourceMo> getResMos() throws McValidationException {
		return (List<ResourceMo>) (List) getMOList(MDUtil.getClassNameForMo(ResourceMo.class), null, null, true);
	}

	/**
	 * 获取所有的资源状态情况
	 * 
	 * @return
	 */
	public List<ResPoolInfo> queryAllStatus() {
		// Reads without _lockCache, so each pool's count is its estimate at the moment it is read,
		// not a snapshot taken across all pools at once.
		List<ResPoolInfo> lstPools = new ArrayList<>();
		for (ResPool pool : _mapPool.values()) {
			ResPoolInfo info = new ResPoolInfo();
			info.setRdn(pool.getRdn());
			info.setName(pool.getName());
			info.setUsed(pool.getLoading());
			info.setSize(pool.getMaxSize());
			lstPools.add(info);
		}
		return lstPools;
	}
	
	/**
	 * 获取所有空闲资源及其空闲数量
	 * @return
	 */
	public Map<String, Integer> queryFreePools(){
		Map<String, Integer> mapRet = new HashMap<>();
		for (ResPool pool : _mapPool.values()) {
			int free = pool.getFree();
			if (free > 0) {
				mapRet.put(pool.getRdn(), free);
			}
		}
		// Pools with free <= 0 are left out, e.g. size 5 with loading 5; when none remain the
		// result is null rather than an empty map, which checkOut treats as 0 free everywhere.
		if (mapRet.isEmpty()) {
			return null;
		}
		return mapRet;
	}

	/**
	 * 获取所有空闲资源id，若有空闲资源，插件将有机会响应而插入资源，
	 * @return
	 */
	public Map<String, Integer> prepareFreePools() {
		// The plugin gets the free-count map and its return value is what callers receive, so
		// checkOut uses the plugin's answer as the free counts.
		Map<String, Integer> mapRet = queryFreePools();
		if (CmnUtil.isObjectEmpty(mapRet)) {
			return null;
		}
		// 收集待补充的资源ID，若有插件响应将返回补充信息
		return EFlowPlugin.getPlugin().prepareResource(this, mapRet);
	}

	/**
	 * 将资源的ID转换成资源名称
	 * 
	 * @param mapRes
	 * @return
	 */
	public Map<String, Integer> convertResNameMap(Map<String, Integer> mapRes) {
		// Rdns missing from the cache are dropped; two rdns whose pools share a name collapse into
		// a single entry.
		if (ToolUtilities.isObjectEmpty(mapRes)) {
			return null;
		}
		Map<String, Integer> setRet = new HashMap<>();
		for (Map.Entry<String, Integer> ent : mapRes.entrySet()) {
			ResPool pool = _mapPool.get(ent.getKey());
			if (pool != null) {
				setRet.put(pool.getName(), ent.getValue());
			}
		}
		return setRet;
	}
	
	/**
	 * 转换成 名称[数量] 格式的字符串，以逗号分隔
	 * @param mapRes
	 * @return
	 */
	public String convertResNameInfo(Map<String, Integer> mapRes) {
		if (mapRes == null) {
			return null;
		}
		if (ToolUtilities.isObjectEmpty(mapRes)) {
			return null;
		}
		// Example: {r1:2, r2:null} with pools named A and B gives "A[2],B[1]", since getInteger
		// falls back to 1 for a null count.
		String sRet = "";
		for (Map.Entry<String, Integer> ent : mapRes.entrySet()) {
			ResPool pool = _mapPool.get(ent.getKey());
			if (!sRet.equals("")) {
				sRet += ",";
			}
			if (pool != null) {
				sRet = sRet + pool.getName() + "[" + ToolUtilities.getInteger(ent.getValue(), 1) + "]";
			}
		}
		return sRet;
	}

	/**
	 * 将资源的ID转换成资源名称
	 * 
	 * @param mapRes
	 * @return
	 */
	public Set<String> convertResName(Map<String, Integer> mapRes) {
		if (mapRes == null) {
			return null;
		}
		// Delegates to the set overload, which returns null for an empty key set.
		return convertResName(mapRes.keySet());
	}

	/**
	 * 将资源的ID转换成资源名称
	 * 
	 * @param setRdn
	 * @return
	 */
	public Set<String> convertResName(Set<String> setRdn) {
		if (ToolUtilities.isObjectEmpty(setRdn)) {
			return null;
		}
		Set<String> setRet = new HashSet<>();
		for (String rdn : setRdn) {
			ResPool pool = _mapPool.get(rdn);
			if (pool != null) {
				setRet.add(pool.getName());
			}
		}
		return setRet;
	}

	/**
	 * 将资源的名称转换成ID
	 * 
	 * @param setNames
	 * @return
	 */
	public Set<String> convertResRdns(Set<String> setNames) {
		if (ToolUtilities.isObjectEmpty(setNames)) {
			return null;
		}
		Set<String> setRet = new HashSet<>();
		for (String rdn : setNames) {
			// Each name is found by a linear scan in getPoolByName; unknown names are dropped.
			ResPool pool = getPoolByName(rdn);
			if (pool != null) {
				setRet.add(pool.getRdn());
			}
		}
		return setRet;
	}

	/**
	 * 将资源的名称转换成ID与数量
	 * 
	 * @param mapNames
	 * @return
	 */
	public Map<String, Integer> convertResRdnMap(Map<String, Integer> mapNames) {
		if (ToolUtilities.isObjectEmpty(mapNames)) {
			return null;
		}
		Map<String, Integer> mapRet = new HashMap<>();
		for (Map.Entry<String, Integer> ent : mapNames.entrySet()) {
			ResPool pool = getPoolByName(ent.getKey());
			if (pool != null) {
				// A missing count becomes 1, the same default checkOut and ResPool apply.
				mapRet.put(pool.getRdn(), ToolUtilities.getInteger(ent.getValue(), 1));
			}
		}
		return mapRet;
	}

	/**
	 * The MO is deleted first, so if deleteMo throws the cached pool is kept; removing the pool
	 * also drops its registered checkouts from the cache.
	 */
	public void deleteResourceMo(String resRdn) throws McException {
		deleteMo(resRdn);
		_lockCache.lock();
		try {
			_mapPool.remove(resRdn);
		} finally {
			_lockCache.unlock();
		}
	}

	/**
	 * 创建资源，并更新缓存
	 * 
	 * @param mo
	 * @return
	 * @throws Exception
	 */
	public ResourceMo createResourceMo(ResourceMo mo) throws Exception {
		// The MO returned by createMo is the one cached, so the pool is keyed by the rdn it has
		// after creation.
		mo = (ResourceMo) createMo(mo);
		updateCache(mo);
		return mo;
	}

	/**
	 * 修改资源，并更新缓存
	 * 
	 * @param mo
	 * @return
	 * @throws Exception
	 */
	public ResourceMo updateResourceMo(ResourceMo mo) throws Exception {
		mo = (ResourceMo) updateMo(mo);
		updateCache(mo);
		return mo;
	}

	/**
	 * 修改资源池的最大值
	 * 
	 * @param resRdn
	 * @param size
	 * @return
	 * @throws Exception
	 */
	public ResourceMo updateResourceSize(String resRdn, int size) throws Exception {
		ResourceMo mo = (ResourceMo) getMo(resRdn);
		if (mo == null) {
			throw new Exception("Resource doesn't exist");
		}
		// The size is set on a clone, so the object returned by getMo is left untouched.
		mo = (ResourceMo) mo.clone();
		mo.setSize(size);
		return updateResourceMo(mo);
	}

	/**
	 * 导入资源
	 * 
	 * @param mo
	 * @return
	 * @throws Exception
	 */
	public ResourceMo importResourceMo(ResourceMo mo) throws Exception {
		// Matches by name: a new name is created, while an existing one is updated after its ID
		// and PDN are copied onto the incoming MO.
		ResourceMo exist = (ResourceMo) getNamedMo(MDUtil.getClassNameForMo(ResourceMo.class), null, mo.getName());
		if (exist == null) {
			return createResourceMo(mo);
		} else {
			mo.setID(exist.getID());
			mo.setPDN(exist.getPDN());
			return updateResourceMo(mo);
		}
	}

	/**
	 * 控制缓存数据
	 * 
	 * @param mo
	 */
	protected void updateCache(ResourceMo mo) {
		_lockCache.lock();
		try {
			ResPool pool = _mapPool.get(mo.getRDN());
			if (pool == null) {
				_mapPool.put(mo.getRDN(), new ResPool(mo));
			} else {
				// setMo keeps the pool's registered checkouts and count, so a changed size shows
				// up in getFree at once.
				pool.setMo(mo);
			}
		} finally {
			_lockCache.unlock();
		}
	}

	/**
	 * 为机器人分配资源，如果分配的资源中有一个爆仓则分配失败
	 * 
	 * @param applyInfo
	 * @return
	 * @throws ResourceException
	 */
	public ResInfo checkOut(ResInfo applyInfo) throws ResourceException {
		// A null or empty request returns null without touching any pool.
		if (ToolUtilities.isObjectEmpty(applyInfo.getResIDs())) {
			return null;
		}

		_lockCache.lock();
		try {
			// The plugin is consulted while _lockCache is held; a null result counts every
			// requested pool as having 0 free.
			Map<String, Integer> currFree = prepareFreePools();
			// 判断资源是否超额，仅仅需要判断当前资源，不需要判断以前的资源
			Set<String> setOK = new TreeSet<>();// 强制有排序
			if (applyInfo.getResIDs() != null) {// 按照资源计其数量
				for (Map.Entry<String, Integer> ent : applyInfo.getResIDs().entrySet()) {
					String resRdn = ent.getKey();// 需要申请的资源
					int resCnt = ToolUtilities.getInteger(ent.getValue(), 1);// 需要申请的数量
					// 普通资源申请
					ResPool pool = _mapPool.get(resRdn);
					// Unknown rdns are skipped, so a request that names only unknown pools returns
					// null at the empty check below.
					if (pool == null) {
						// 资源不存在则跳过
						continue;
					}
					// Every pool is checked before any is registered, so a disabled or full pool
					// throws with nothing reserved.
					if (!pool.isEnable()) {
						throw new ResourceException(SrvRes.getString("Resource pool is diabled") + " : " + pool.getName());
					}
					// Example: size 5 and loading 3 give free 2; asking for 3 throws with "(2 <
					// 3)", while asking for 2 passes.
					int free = currFree == null ? 0 : ToolUtilities.getInteger(currFree.get(resRdn), 0);
					if (free < resCnt) {
						throw new ResourceException(SrvRes.getString("Failed to apply resource because overload") + " : " + pool.getName() + "(" + free + " < " + resCnt + ")");
					}
					setOK.add(resRdn);
				}
			}
			if (ToolUtilities.isObjectEmpty(setOK)) {
				return null;
			}

			// One UUID and one ResInfo object are stored in every granted pool, visited in the
			// TreeSet's sorted rdn order, so checkIn with that UUID releases all of them together.
			applyInfo.setResUuid(ToolUtilities.allockUUID());
			for (String resRdn : setOK) {
				_mapPool.get(resRdn).registRes(applyInfo);
			}
			return applyInfo;
		} finally {
			_lockCache.unlock();
		}
	}

	/**
	 * 按照资源的name返回最新的缓存镜像
	 * 
	 * @return
	 */
	public Map<String, ResPool> peekNameMap() {
		// Returns the live pools rather than copies; if two pools share a name, only one is kept.
		Map<String, ResPool> mapRet = new HashMap<>();
		_lockCache.lock();
		try {
			for (ResPool pool : _mapPool.values()) {
				mapRet.put(pool.getName(), pool);
			}
			return mapRet;
		} finally {
			_lockCache.unlock();
		}
	}

	public void reloadCounter() throws McValidationException {
		_lockCache.lock();
		try {
			for (ResPool pool : _mapPool.values()) {
				// Replaces each pool's running estimate with the sum recomputed from its
				// registered checkouts.
				pool.calcRealLoading();
			}
		} finally {
			_lockCache.unlock();
		}
	}

	/**
	 * 注销资源
	 * 
	 * @param resUuid
	 * @return
	 */
	public boolean checkIn(String resUuid) {
		_lockCache.lock();
		try {
			boolean exist = false;
			for (ResPool pool : _mapPool.values()) {
				// Every pool is visited even after a match, because one checkout sits in several
				// pools; unregistRes comes first so the || cannot skip it.
				exist = pool.unregistRes(resUuid) || exist;
			}
			return exist;
		} finally {
			_lockCache.unlock();
		}
	}

	public ResPool getPool(String rsRdn) {
		return _mapPool.get(rsRdn);
	}
	
	/**
	 * Linear scan without the lock; the first pool with a matching name wins, and null is returned
	 * when none matches.
	 */
	public ResPool getPoolByName(String name) {
		for (ResPool pool : _mapPool.values()) {
			if (ToolUtilities.isStringEqual(pool.getName(), name)) {
				return pool;
			}
		}
		return null;
	}

	public int getMaxSize(String resRdn) {
		ResPool pool = _mapPool.get(resRdn);
		return pool == null ? 0 : pool.getMaxSize();
	}

	/**
	 * Cleanup task for one checkout found in one pool; equals compares resUuid so
	 * _cleanQueue.contains can find a pending task for the same checkout.
	 */
	public class KeyRunnable implements Runnable {
		ResInfo rs;
		String rsPoolRdn;

		public KeyRunnable(String rsPoolRdn, ResInfo rs) {
			this.rsPoolRdn = rsPoolRdn;
			this.rs = rs;
		}

		public boolean equals(Object o) {
			if (o != null && o instanceof ResMgr.KeyRunnable) {
				return ToolUtilities.isStringEqual(rs.getResUuid(), ((KeyRunnable) o).rs.getResUuid());
			}
			return super.equals(o);
		}

		public void run() {
			ResPool pool = getPool(rsPoolRdn);
			if (pool == null) {
				return;
			}

			// Returns early when the checkout was already checked in after the task was queued.
			if (!pool.containsKey(rs.getResUuid())) {// 资源已经被删除
				return;
			}

			boolean isValid = false;
			// 检查资源是不是真的没有被使用了(MAX:3秒)
			long startTime = System.currentTimeMillis(); // 获取开始时间
			// Polls every 100 ms for about 3 seconds; one positive answer keeps the checkout,
			// otherwise it is checked in from every pool.
			for (;;) {
				if (isRunningNodeAlive(rs)) {
					isValid = true;
					break;
				}
				isValid = false;
				if ((System.currentTimeMillis() - startTime) >= 3000) {
					break;
				}
				ToolUtilities.sleep(100);
			}

			if (!isValid) {
				// checkIn returns true only when this call removed something, so the warning is
				// skipped if another path already released it.
				if (checkIn(rs.getResUuid())) {
					ToolUtilities.warning(LOG, "Found invalid resource, auto checkin : " + rs);
				}
			}
		}
	}

	/**
	 * 判断机器人是否还活着
	 * 
	 * @param rsInfo
	 * @return
	 */
	public boolean isRunningNodeAlive(ResInfo rsInfo) {
		// Any exception counts as not running, so a lookup that keeps failing leads to automatic
		// check-in.
		try {
			return EFlowMgr.getInstance().isNodeRunning(rsInfo.getFlowRdn(), rsInfo.getPoolRdn(), rsInfo.getRmtUuid());
		} catch (Exception exp) {
			return false;
		}
	}

	public void startAutoClean() {
		Thread thread = new Thread("Auto clean rubbish resource - MAIN") {
			public void run() {
				long lastReloadCounter = System.currentTimeMillis();
				for (;;) {
					int pos = 0;
					// The copy lets pools be added or removed during the scan; the loop never ends
					// and pauses one second between passes.
					HashMap<String, ResPool> allPool = new HashMap<>(_mapPool);
					for (ResPool pool : allPool.values()) {
						for (ResInfo rs : pool.values()) {
							KeyRunnable runn = new KeyRunnable(pool.getRdn(), rs);
							// Relies on KeyRunnable.equals, so a checkout still waiting in the
							// queue is not queued again, while one whose task is already running
							// can be queued again.
							if (_cleanQueue.contains(runn)) {
								// 不重复
								continue;
							}

							_cleanPool.execute(runn);
							// 注意不要一次性运行过多任务
							if (pos++ % 500 == 0) {
								// pos restarts at 0 on each pass, so the 1 ms pause falls on tasks
								// 0, 500, 1000 and so on.
								ToolUtilities.sleep(1);
							}
						}
					}
					// 防止连续下发任务,1秒之后的时间重复下发任务
					ToolUtilities.sleep(1000);
					try {
						// Recounts once more than 60 s have passed; a failure is logged and
						// lastReloadCounter is not advanced, so the next pass tries again.
						if (System.currentTimeMillis() - lastReloadCounter > 60000) {
							// 每1分钟重新计算一次资源使用情况
							reloadCounter();
							lastReloadCounter = System.currentTimeMillis();
						}
					} catch (Throwable exp) {
						ToolUtilities.error(LOG, exp);
					}
				}
			}
		};
		thread.start();
	}

}
