/*
 * Singleton holding one consumer, one provider and two role flags, which init sets once. It
 * forwards service calls and cache operations to the consumer and its cache server. init must run
 * first: before it, the consumer is null, and every method but executeService and
 * isStartedProvider throws NullPointerException.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.msCache.MsCacheFinder;
import com.telrito.dfc.microService.msCache.MsCacheMapMap;
import com.telrito.dfc.microService.msCache.MsCacheServer;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MsMgr {

    /**
     * Set by init; executeService reports a clear error if it is missing, but the other forwarders
     * dereference it directly.
     */
    protected MsConsumer _consumer;

    protected MsProviderCmn _provider;

    protected boolean _isIsolate;

    protected boolean _isAgent;

    /**
     * Shared by MsMgr.getInstance only; MsNorthMgr keeps its own separate instance.
     */
    private static MsMgr _ins = null;

    /**
     * Synchronized lazy creation, so concurrent first calls still produce one instance.
     */
    public synchronized static MsMgr getInstance() {
        if (_ins == null) {
            _ins = new MsMgr();
        }
        return _ins;
    }

    public static MsMgr getMe() {
        return getInstance();
    }

    /**
     * Protected so subclasses can build their own instances while others go through getInstance.
     */
    protected MsMgr() {
    }

    public void init(MsConsumer consumer, MsProviderCmn provider, boolean isIsolate, boolean isAgent) {
        // Links the consumer back to this manager before storing it; a null consumer fails here.
        consumer.setMsMgr(this);
        this._consumer = consumer;
        this._provider = provider;
        this._isIsolate = isIsolate;
        this._isAgent = isAgent;
    }

    public MsConsumer getConsumer() {
        return _consumer;
    }

    public MsProviderCmn getProvider() {
        return _provider;
    }

    public boolean isIsolate() {
        return _isIsolate;
    }

    public boolean isAgent() {
        return _isAgent;
    }

    /**
     * Wraps class, method name and arguments into a class request; unlike MsHelper, no default
     * route is applied.
     */
    public Object executeService(Class cls, String func, Object... params) throws Exception {
        MsClassRequest req = new MsClassRequest(cls, func, params);
        return executeService(req);
    }

    /**
     * Asserts a consumer exists so misconfiguration gives a descriptive message instead of a
     * NullPointerException.
     */
    public Object executeService(MicroServiceRequest req) throws Exception {
        ToolBasic.assertNotNull(getConsumer(), //
                "There isn't valid micro service. Please check configuration.");
        return getConsumer().executeService(req);
    }

    public Object executeNorthService(Class cls, String func, Object... params) throws Exception {
        MsClassRequest req = new MsClassRequest(cls, func, params);
        return executeNorthService(req);
    }

    public Object executeNorthService(MicroServiceRequest req) throws Exception {
        // Skips the non-null assertion used by executeService and goes straight to the consumer's
        // north path.
        return getConsumer().executeNorthService(req);
    }

    /**
     * Each cache method below goes through the consumer's cache server, so they all need init
     * first.
     */
    public MsCacheServer getCacheSrv() {
        return getConsumer().getCacheServer();
    }

    /**
     * If the consumer is missing or its call throws, a new random UUID is returned, which differs
     * on every failing call.
     */
    public String getMachineID() {
        try {
            return getConsumer().getMachineID();
        } catch (Throwable err) {
            return ToolUtilities.allockUUID();
        }
    }

    public String getZkAddr() {
        return getConsumer().getZkAddr();
    }

    /**
     * Returns false rather than throwing when no provider was supplied to init.
     */
    public boolean isStartedProvider() {
        return getProvider() != null && getProvider().isStarted();
    }

    //----------------cache-----------------

    public Set<String> getCacheList() {
        // Reads the local cache map only, not remote nodes.
        return getCacheSrv().getLocalCache().getCacheList();
    }

    public int getCacheSize(String cacheKey) {
        return getCacheSrv().getLocalCache().getSize(cacheKey);
    }

    public MsCacheMapMap getLocalCache() {
        return getCacheSrv().getLocalCache();
    }

    /**
     * Returns the long result from the cache server's put.
     */
    public long putValue(String cacheKey, String key, Object v) throws Exception {
        return getCacheSrv().putValue(cacheKey, key, v);
    }

    public long putValueBatch(String cacheKey, Map<String, Object> mapValue) throws Exception {
        return getCacheSrv().putBatch(cacheKey, mapValue);
    }

    public long replaceCache(String srcCacheKey, String dstCacheKey) throws Exception {
        return getCacheSrv().replaceCache(srcCacheKey, dstCacheKey);
    }

    public long clearValue(String cacheKey) throws Exception {
        return getCacheSrv().clearValue(cacheKey);
    }

    public Object deleteValue(String cacheKey, String key) throws Exception {
        return getCacheSrv().deleteValue(cacheKey, key);
    }

    public long deleteBatch(String cacheKey, Set<String> key) throws Exception {
        return getCacheSrv().deleteBatch(cacheKey, key);
    }

    /**
     * Pops at most one entry; an empty or null result yields null, otherwise the first pair.
     */
    public Pair<String, Object> popValue(String cacheKey) throws Exception {
        List<Pair<String, Object>> lst = getCacheSrv().popValue(cacheKey, 1);
        return ToolUtilities.isObjectEmpty(lst) ? null : lst.get(0);
    }

    /**
     * Pops up to count entries in one call to the cache server.
     */
    public List<Pair<String, Object>> popValue(String cacheKey, int count) throws Exception {
        return getCacheSrv().popValue(cacheKey, count);
    }

    public Object getValue(String cacheKey, String key) {
        return getCacheSrv().getValue(cacheKey, key);
    }

    /**
     * Returns one key/value pair accepted by the finder, while findValues returns every match as a
     * map.
     */
    public Pair<String, Object> findValue(String cacheKey, MsCacheFinder finder) {
        return getCacheSrv().findValue(cacheKey, finder);
    }

    public Map<String, Object> findValues(String cacheKey, MsCacheFinder finder) {
        return getCacheSrv().findValues(cacheKey, finder);
    }

    public Map<String, Object> getAllValue(String cacheKey) {
        return getCacheSrv().getAllValue(cacheKey);
    }

    public Set<String> getAllKey(String cacheKey) {
        return getCacheSrv().getAllKey(cacheKey);
    }

}
