/*
 * Keeps an in-memory map from service key to MsRegEntryInfo, mirroring the children of a ZooKeeper
 * register-table node watched by a Curator PathChildrenCache. A child event does not rebuild
 * inside the listener; it adds to a LazyPool created with 1000L, whose handler calls rebuildCache.
 * A rebuild clears the map and refills it from the cache's current data, forcing a Curator rebuild
 * when that data is empty. One reentrant lock guards the cache, the rebuild and lookups, so
 * queries never see a half-filled map. Reentrancy matters because rebuildCache holds the lock
 * while prepareCache takes it again.
 */
package com.telrito.dfc.microService;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.ms.tool.CmnUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;

public class MsRegistZkCache {
    CuratorFramework _client;
    ReentrantLock _lockRegCache = new ReentrantLock();
    PathChildrenCache _regZkCache;
    public static final String LOG = MsRegistZkCache.class.getSimpleName();

    Map<String, MsRegEntryInfo> _regCache = new HashMap<>();

    LazyPool<Object> _lazyRebuild = new LazyPool<Object>(1000L) {
        @Override
        public void handle(List<Object> objects) {
            try {
                rebuildCache();
            } catch (Exception exp) {
                ToolUtilities.error(LOG, exp);
            }
        }
    };

    /**
     * 在指定时间之后，重新构建索引表
     */
    public void lazyRebuildCache() {
        _lazyRebuild.add(ToolBasic.NULL_OBJECT);

    }

    public MsRegistZkCache(CuratorFramework client) throws Exception {
        _lockRegCache.lock();
        try {
            _client = client;
            // The true flag makes Curator cache node data as well as paths, which rebuildCache
            // needs for getData.
            _regZkCache = new PathChildrenCache(_client, "/com/telrito/register/table", true);
            // start() with no mode argument loads in the background, so the data may still be
            // empty right after this. The empty check in prepareCache() then forces a synchronous
            // rebuild.
            _regZkCache.start();
            _regZkCache.getListenable().addListener(new PathChildrenCacheListener() {
                @Override
                public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
                    lazyRebuildCache(); // 推迟重建...
                }
            });
        } finally {
            _lockRegCache.unlock();
        }

        // Runs outside the constructor's lock and fills the map once, so lookups work before any
        // child event arrives.
        rebuildCache();
    }

    // 获得并更新注册表缓存对象
    public PathChildrenCache prepareCache(boolean forceRebuild) throws Exception {
        _lockRegCache.lock();
        try {
            CmnUtil.assertNotNull(_regZkCache, "ZooKeeper cache is invalid or dupliated with other center");
            if (forceRebuild) {
                try {
                    // Creates the register-table path first, so the rebuild has a node to read.
                    org.apache.curator.utils.ZKPaths.mkdirs(_client.getZookeeperClient().getZooKeeper(), MsZkConst.PATH_MS_REGISTER_TABLE);
                    _regZkCache.rebuild();
                } catch (Throwable err) {
                    ToolUtilities.throwException(err);
                }
            }
            return _regZkCache;
        } finally {
            _lockRegCache.unlock();
        }
    }

    public List<ChildData> prepareCache() throws Exception {
        List<ChildData> lstRet = prepareCache(false).getCurrentData();
        // A null or empty list triggers a forced rebuild. The attempt and the new size are both
        // logged at error level.
        if (ToolUtilities.isObjectEmpty(lstRet)) { // 若缓存数据为空，则强制重建注册表数据
            ToolUtilities.error(LOG, "Force rebuild register table cache");
            lstRet = prepareCache(true).getCurrentData();
            ToolUtilities.error(LOG, "Rebuild register table cache, New = " + ToolUtilities.getObjectSize(lstRet));
            return lstRet;
        }
        return lstRet;
    }

    /**
     * 重建缓存
     */
    public void rebuildCache() throws Exception {
        _lockRegCache.lock();
        try {
            List<ChildData> lstRet = prepareCache();
            // The map is cleared only after prepareCache returns. If prepareCache throws, the
            // previous entries stay.
            _regCache.clear();
            for (ChildData d : lstRet) {
                // The map key is taken from the child path through getPureFileName. Each child's
                // data is JSON parsed by MsRegEntryInfo.fromJson.
                String serviceKey = ToolUtilities.getPureFileName(d.getPath());
                String json = new String(d.getData());
                _regCache.put(serviceKey, MsRegEntryInfo.fromJson(json));
            }
        } finally {
            _lockRegCache.unlock();
        }
    }

    /**
     * 根据服务全局ID，查询注册表缓存
     *
     * @param serviceKey 全局服务ID
     * @return 若有获得时返回, 否则返回null
     */
    public MsRegEntryInfo queryRegistry(String serviceKey) {
        _lockRegCache.lock();
        try {
            // Returns null for a key with no entry.
            return _regCache.get(serviceKey);
        } finally {
            _lockRegCache.unlock();
        }
    }
}
