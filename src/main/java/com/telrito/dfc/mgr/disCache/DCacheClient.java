/*
 * Client-side singleton that mirrors the server's distributed caches, reached through an RPC
 * wrapper for DCacheIntf. Every write goes to the server under one lock and is followed at once by
 * a sync for that cache, so the local copy catches up to the server's time tag before the lock is
 * released. Syncing is incremental: the client asks for the actions after its local tag and
 * imports them. It loads the full cache instead when it has no tag yet or when the server reports
 * ActionListDirtyException. A background thread, started by the constructor, polls all server tags
 * on each pass. It loads caches missing locally, brings stale ones forward, and drops local caches
 * that the server no longer lists.
 */
package com.telrito.dfc.mgr.disCache;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.nio.crpc.CRpcAdapter;
import com.telrito.nio.crpc.CRpcClientWrapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class DCacheClient extends DCacheMapMap {
	public static final String LOG = "DCache Client";

	private static DCacheClient _inst = null;

	/**
	 * Lazy singleton; synchronized so that concurrent first callers build only one instance, whose
	 * constructor does the initial full load and starts the sync thread.
	 */
	public synchronized static DCacheClient getInstance() {
		if (_inst == null) {
			_inst = new DCacheClient();
		}
		return _inst;
	}

	protected DCacheClient() {
		super(false);

		// The field initializers, including _clientWrapper and _syncThread, have already run here.
		// A failed initial load is only logged, because the sync thread loads any cache it finds
		// missing on its next pass.
		try {
			fullSynchAllCache();
		} catch (Exception exp) {
			ToolUtilities.error(LOG, exp);
		}
		//启动自动同步
		_syncThread.start();
	}

	CRpcClientWrapper<DCacheIntf> _clientWrapper = new CRpcClientWrapper<DCacheIntf>(
			DCacheIntf.class, CNClientUtil.getBEHost(), CNClientUtil.getNioPort()) {

		@Override
		public CRpcAdapter getAdapter() {
			return CRpcAdapter.getInstance();
		}
	};
	
	public DCacheIntf getSrvIntf() throws Exception {
		return (DCacheIntf) _clientWrapper.getIntf( true );
	}

	/**
	 * 保证往服务端写入的顺序
	 */
	ReentrantLock _lockWrite = new ReentrantLock() ;
	
	public long putValue( String cacheKey , String key, Object v ) {
		_lockWrite.lock() ;
		try {
			long timeTag = getSrvIntf().putDCacheValue(cacheKey,key, v);
			// Syncing while still holding _lockWrite stops another writer from sending its server
			// write before this one's changes have been imported.
			synchWithServer( cacheKey );// 强制同步
			return timeTag ;
		} catch (Throwable err) {
			ToolUtilities.throwRuntimeException(err);
			return -1L ;
		}finally {
			_lockWrite.unlock();
		}
	}
	
	public void putCache( DCacheMap cache ) {
		_lockWrite.lock() ;
		try {
			getSrvIntf().putDCache( cache );
			synchWithServer( cache.getKey() );// 强制同步
		} catch (Throwable err) {
			ToolUtilities.throwRuntimeException(err);
		}finally {
			_lockWrite.unlock();
		}
	}

	public long deleteValue( String cacheKey , String key ) {
		_lockWrite.lock() ;
		try {
			long timeTag = getSrvIntf().deleteDCacheValue(cacheKey, key);
			synchWithServer( cacheKey );// 强制同步
			return timeTag ;
		} catch (Throwable err) {
			ToolUtilities.throwRuntimeException(err);
			return -1L ;
		}finally {
			_lockWrite.unlock();
		}
	}

	/**
	 * Unlike the other writes, no sync follows: the cache is removed on the server, then only the
	 * local copy is dropped through the superclass, and its return value is passed back.
	 */
	public DCacheMap removeCache( String cacheKey ) {
		_lockWrite.lock() ;
		try {
			getSrvIntf().removeDCache( cacheKey );
			return super.removeCache(cacheKey);
		} catch (Throwable err) {
			ToolUtilities.throwRuntimeException(err);
			return null ;
		}finally {
			_lockWrite.unlock();
		}
	}
	
	public long clearValue( String cacheKey ) {
		_lockWrite.lock() ;
		try {
			long timeTag = getSrvIntf().clearDCacheValue(cacheKey );
			synchWithServer( cacheKey );// 强制同步
			return timeTag ;
		} catch (Throwable err) {
			ToolUtilities.throwRuntimeException(err);
			return -1L ;
		}finally {
			_lockWrite.unlock();
		}
	}
	
	@Override
	public DCacheMap prepareCache( String cacheKey ){
		DCacheMap c = super.prepareCache( cacheKey );
		if( c != null ) return c;
		
		try {
			return fullSynchCache( cacheKey );
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return null ;
		}
	}

	public void fireSynchWithServer( String cacheKey , long timeTag ){
		
	}

	/**
	 * Milliseconds to sleep between passes of the sync thread; it is read on every pass, so
	 * setLoopInterval takes effect from the next sleep on.
	 */
	long _loopInterval = 1000L;
	
	public long getLoopInterval() {
		return _loopInterval;
	}

	public void setLoopInterval(long loopInterval) {
		_loopInterval = loopInterval;
	}

	/**
	 * 客户端自动同步,自动丢弃远程移除的缓存 自动加载服务器新增的缓存
	 */
	Thread _syncThread = new Thread("Auto Synchronize Distribute Cache") {
		@Override
		public void run() {
			// The loop never exits; an error anywhere in a pass is logged and the next pass starts
			// after the interval.
			while( true ) {
				try {
					Map<String , Long > rmtTags = getSrvIntf().peekAllCacheTag();
					Map<String , Long > local = DCacheClient.this.peekAllCacheTag();
					
					for( Map.Entry<String,Long> rmt : rmtTags.entrySet() ) {
						String cchKey = rmt.getKey();
						
						Long localTag = local.get( cchKey );
						if( localTag == null ) { //本地找不到,则加载全部缓存来
							fullSynchCache( cchKey );
							ToolUtilities.sleep( 1L );
							continue;
						}
						if( localTag < rmt.getValue() ){// 当前版本落后了,则执行同步
							// isOnTimeFullSync chooses, per cache, between a full reload and an
							// incremental sync. For example, local tag 5 against remote tag 8
							// takes one of these two paths, while a local tag equal to or newer
							// than the remote one is left alone.
							if( isOnTimeFullSync(cchKey) ) {
								fullSynchCache( cchKey );
							}else {
								synchWithServer( cchKey );
							}
							ToolUtilities.sleep( 1L );
							continue;
						}
					}
					
					for( Map.Entry<String,Long> localTag : local.entrySet() ) {
						Long rmtTag = rmtTags.get(localTag.getKey());
						if( rmtTag == null ) {//如果远程不存在,本地则移除
							// This resolves to the superclass method, which only drops the
							// local copy.
							DCacheClient.super.removeCache( localTag.getKey() );
							continue;
						}
					}
					
				} catch (Throwable err) {
					ToolUtilities.error(LOG, err);
				}
				
				ToolUtilities.sleep( getLoopInterval() );// 同步间隔
			}
		};
	};
	
	/**
	 * Brings one cache forward. A negative local tag leads to a full load; otherwise the server
	 * returns the new tag together with the actions after thisTag, and both are passed to
	 * importActionList.
	 */
	public void synchWithServer( String cacheKey ) throws Exception {
		long thisTag = getCacheTag(cacheKey);
		if (thisTag < 0) {// 之前未加载过缓存
			fullSynchCache( cacheKey );
			return;
		}

		try {
			Pair<Long, List<DCacheAction>> pairRet = getSrvIntf().loadActionList(cacheKey, thisTag);
			importActionList( cacheKey , pairRet.getValue(), pairRet.getKey() );
		} catch (Throwable exp) {
			// A failure caused by a dirty action list, as detected by ToolBasic.isCausedBy, leads
			// to a full reload; any other failure is rethrown to the caller.
			if (ToolBasic.isCausedBy(exp, ActionListDirtyException.class)) {
				fullSynchCache(cacheKey);
			} else {
				ToolBasic.throwException(exp);
			}
		}
	}

	public DCacheMap fullSynchCache( String cacheKey ) throws Exception{
		DCacheMap cache = getSrvIntf().loadFullCache( cacheKey );
		// A null from the server means it has no such cache, and the local state is left as it
		// was.
		if( cache == null ) return null;
		return importFullCache(cache);
	}

	/**
	 * Makes one full-load request for each cache the server currently lists; the constructor uses
	 * it to build the initial state.
	 */
	public void fullSynchAllCache() throws Exception {
		Map<String , Long > rmtTags = getSrvIntf().peekAllCacheTag();
		
		for( Map.Entry<String,Long> rmt : rmtTags.entrySet() ) {
			String cchKey = rmt.getKey();
			fullSynchCache( cchKey );
		}
	}

}
