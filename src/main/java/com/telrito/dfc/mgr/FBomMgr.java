/*
 * Keeps the distributed cache "com.telrito.fbom.cache" filled with FBom objects keyed by name. The
 * singleton constructor loads every FBom under the FBom root folder through mdaMgr. It then starts
 * a thread that rebuilds the whole cache every five minutes. The create, modify and delete event
 * methods patch single entries between rebuilds. Every cache write, whether a full rebuild or a
 * single patch, holds _lockCache, so a rebuild and an event update never interleave. Cached
 * entries are clones with setKeepCacheResult(true) applied.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.disCache.DCacheMap;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.model.inf.ManagedData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.mda.FBom;

/**
 * FBOM管理器
 * 
 *
 */
public class FBomMgr extends BaseMgr
{
	public final static String LOG = "FBomMgr";

	protected static FBomMgr _instance = null;

	/**
	 * The method is synchronized so that concurrent first callers create only one instance, and
	 * therefore start only one sync thread.
	 */
	public static synchronized FBomMgr getInstance()
	{
		if (_instance == null)
		{
			_instance = new FBomMgr();
		}
		return _instance;
	}

	/**
	 * 构造函数，加载缓存并启动同步线程
	 */
	protected FBomMgr()
	{
		try
		{
			reloadCache();
		}
		catch (Exception exp)
		{
			ToolUtilities.fatal(LOG, exp);
			ToolUtilities.throwRuntimeException(exp);
		}
		// The thread is started only after the first reloadCache call has returned or its failure
		// has been handled. Its own first reload comes 300000 ms later.
		_syncThread.start();
	}

	/**
	 * 取得所有的FBOM
	 * 
	 * @return FBOM List
	 * @throws Exception
	 */
	public List<FBom> getAllFBom() throws Exception
	{
		List<FBom> lstBom = new ArrayList<FBom>();

		List<String> lst = mdaMgr.getInstance().getAllChildOfFolder(mdaMgr.getInstance().getFBomRoot().getRDN());
		for (String o : lst)
		{
			ManagedData mo = mdaMgr.getInstance().getMo(o);
			if (mo instanceof FBom)
				lstBom.add((FBom) mo);
		}
		return lstBom;
	}

	ReentrantLock _lockCache = new ReentrantLock();

	public void reloadCache() throws Exception
	{
		// The FBom list is gathered before the lock is taken, so this slow lookup does not block
		// the event handlers. Only building and publishing the new cache is locked.
		List<FBom> lstFBom = this.getAllFBom();
		_lockCache.lock();
		try
		{
			// 重新创建缓存
			DCacheMap newCache = new DCacheMap("com.telrito.fbom.cache");
			for (FBom fbom : lstFBom)
			{
				// Each FBom is cloned before caching, so the cached copy is a different object
				// from the one mdaMgr returned.
				fbom = (FBom) fbom.clone();
				fbom.setKeepCacheResult(true);
				newCache.putValue(fbom.getName(), fbom, false, true);// 根据名字来查找fbom
			}
			DCacheUtil.putCache(newCache);
		}
		finally
		{
			_lockCache.unlock();
		}
	}

	public void OnEvtFBomCreated(FBom fbom)
	{
		fbom = (FBom) fbom.clone();
		fbom.setKeepCacheResult(true);
		_lockCache.lock();
		try
		{
			DCacheUtil.putValue("com.telrito.fbom.cache", fbom.getName(), fbom);
		}
		finally
		{
			_lockCache.unlock();
		}
	}

	public void OnEvtFBomModified(FBom fbom, FBom org)
	{
		fbom = (FBom) fbom.clone();
		fbom.setKeepCacheResult(true);
		_lockCache.lock();
		try
		{
			// The entry under the old name is removed first. Without this, a renamed FBom would
			// also stay cached under its previous name.
			DCacheUtil.deleteValue("com.telrito.fbom.cache", org.getName());
			DCacheUtil.putValue("com.telrito.fbom.cache", fbom.getName(), fbom);
		}
		finally
		{
			_lockCache.unlock();
		}
	}

	public void OnEvtFBomDeleted(FBom fbom)
	{
		_lockCache.lock();
		try
		{
			DCacheUtil.deleteValue("com.telrito.fbom.cache", fbom.getName());
		}
		finally
		{
			_lockCache.unlock();
		}
	}

	public Thread _syncThread = new Thread("Auto reload fbom cache")
	{
		@Override
		public void run()
		{
			while (true)
			{
				// The thread sleeps before each reload. It catches any Throwable, so one failed
				// reload is logged and the loop keeps running.
				ToolUtilities.sleep(300000L);// 5分钟同步一次
				try
				{
					reloadCache();
				}
				catch (Throwable exp)
				{
					ToolUtilities.error(LOG, exp);
				}
			}
		}
	};

}
