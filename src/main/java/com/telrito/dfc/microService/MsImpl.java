/*
 * Carries out the remote calls of MsIntf on this node by handing each one to the object that does
 * the work. Service requests go to the provider registered with MsMgr, or to the MsProvider
 * singleton when none is registered. Cache calls go to MsMgr's cache server, and track calls go to
 * the MsTrackCenter singleton. Apart from the lazily created singleton it holds no state, so each
 * call looks up its target again and follows whatever MsMgr holds at that moment. The cacheName
 * argument of the cache calls is not passed on: every cache call reaches the one server that MsMgr
 * returns.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.dfc.microService.bean.AbsMsTrackBean;
import com.telrito.dfc.microService.bean.MsTrackBean;
import com.telrito.dfc.microService.msCache.MsCacheActionPackage;
import com.telrito.dfc.microService.msCache.MsCacheFinder;
import com.telrito.dfc.microService.msCache.MsCacheMap;
import com.telrito.dfc.microService.msCache.MsCacheServer;
import com.telrito.dfc.microService.track.MsTrackCenter;
import com.telrito.dfc.microService.track.filter.MsFilterReq;
import com.telrito.dfc.microService.track.filter.MsFilterReqList;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a node serves to the others over CRpc (MsIntf, MsProviderIntf): running micro-service
 * requests on its provider, the cache calls that reach the cache leader, and the track centre.
 */
public class MsImpl implements MsIntf {

	/**
	 * Single instance, created by the first getInstance call; the protected constructor still
	 * allows subclasses.
	 */
	static MsImpl _instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized MsImpl getInstance() {
		if (_instance == null)
			_instance = new MsImpl();
		return _instance;
	}

	protected MsImpl() {
	}

	@Override
	public Object executeService(MicroServiceRequest req) throws Exception {
		// The provider is read on every request, so a provider set on MsMgr later takes over at
		// once; until one is set, the MsProvider singleton serves the request.
		MsProviderCmn provider = MsMgr.getInstance().getProvider();
		return (provider != null ? provider : MsProvider.getInstance()).executeService(req);
	}

	/**
	 * Looked up on every call rather than kept, so cache calls always reach the server MsMgr holds
	 * now; when it holds none, the calls below end in a NullPointerException.
	 */
	protected MsCacheServer cache() {
		return MsMgr.getInstance().getCacheSrv();
	}

	@Override
	public MsCacheActionPackage loadActionList(String cacheName, long startSeqNo) throws Exception {
		return cache().loadActionList(startSeqNo);
	}

	@Override
	public Pair<Long, Map<String, MsCacheMap>> loadFullCache(String cacheName) throws Exception {
		return cache().loadFullCache();
	}

	@Override
	public void doFissionSync(String cacheName, String fromAgent, String toAgent, List<String> sysBufList) throws Exception {
		cache().doFissionSync(fromAgent, toAgent, sysBufList);
	}

	@Override
	public MsCacheActionPackage lockAndReleaseLeader(String cacheName, long startSeqNo) throws Exception {
		return cache().lockAndReleaseLeader(startSeqNo);
	}

	@Override
	public MsFragment createSnapshot(String cacheName, int trunkSize) throws Exception {
		return cache().createSnapshot(trunkSize);
	}

	@Override
	public MsFragment readSnapshot(String cacheName, String operatorID, int oldSeqNo, int trunkSeqNo) throws Exception {
		return cache().readSnapshot(operatorID, oldSeqNo, trunkSeqNo);
	}

	@Override
	public long putCacheValue(String cacheName, String mapName, String key, Object value) throws Exception {
		// The long returned is whatever the cache server's method returns; the other
		// long-returning cache calls below pass their result on the same way.
		return cache().putValue(mapName, key, value);
	}

	@Override
	public long putCacheBatch(String cacheName, String mapName, Map<String, Object> batchData) throws Exception {
		return cache().putBatch(mapName, batchData);
	}

	@Override
	public long replaceCache(String cacheName, String mapName, String key) throws Exception {
		return cache().replaceCache(mapName, key);
	}

	@Override
	public long clearCacheValue(String cacheName, String mapName) throws Exception {
		return cache().clearValue(mapName);
	}

	@Override
	public Object deleteCacheValue(String cacheName, String mapName, String key) throws Exception {
		return cache().deleteValue(mapName, key);
	}

	@Override
	public long deleteCacheBatch(String cacheName, String mapName, Set<String> keys) throws Exception {
		return cache().deleteBatch(mapName, keys);
	}

	@Override
	public List<Pair<String, Object>> popCacheValue(String cacheName, String mapName, int popSize) throws Exception {
		return cache().popValue(mapName, popSize);
	}

	@Override
	public Object getCacheValue(String cacheName, String mapName, String key) throws Exception {
		return cache().getValue(mapName, key);
	}

	@Override
	public Pair<String, Object> findCacheValue(String cacheName, String mapName, MsCacheFinder finder) throws Exception {
		return cache().findValue(mapName, finder);
	}

	@Override
	public Map<String, Object> getCacheAllValue(String cacheName, String mapName) throws Exception {
		return cache().getAllValue(mapName);
	}

	@Override
	public Set<String> getCacheAllKey(String cacheName, String mapName) throws Exception {
		return cache().getAllKey(mapName);
	}

	@Override
	public void saveTrackData(List<AbsMsTrackBean> datas) throws Exception {
		// Track calls go to the MsTrackCenter singleton, which the first call creates.
		MsTrackCenter.getInstance().saveTrackData(datas);
	}

	@Override
	public MultiPageResult<MsTrackBean> queryTrack(boolean isAsc, int startIndex, int pageSize) throws Exception {
		return MsTrackCenter.getInstance().queryTrack(isAsc, startIndex, pageSize);
	}

	@Override
	public void startTrackMonitor(long gcInterval) {
		// Only sets the centre's flag and passes the interval to MsTrackUtil; stopTrackMonitor
		// passes 0.
		MsTrackCenter.getInstance().startTrackMonitor(gcInterval);
	}

	@Override
	public void stopTrackMonitor() {
		MsTrackCenter.getInstance().stopTrackMonitor();
	}

	@Override
	public boolean isMonitorStarted() {
		return MsTrackCenter.getInstance().isMonitorStarted();
	}

	@Override
	public Object queryTrackData(MsFilterReq req) throws Exception {
		return MsTrackCenter.getInstance().queryTrackData(req);
	}

	@Override
	public Map<String, Object> queryTrackData(MsFilterReqList reqList) throws Exception {
		return MsTrackCenter.getInstance().queryTrackData(reqList);
	}
}
