/*
 * Base for track filters that run each bean through doFilter at once and queue it for doLazyFilter
 * on a background pool. It also rolls periodic data into a bounded history. On first start, renew
 * only initializes. Later calls snapshot a clone holding the current tag stamped with the archive
 * time, give the live filter a fresh tag, store the snapshot and reset periodic data.
 */
package com.telrito.dfc.microService.track.filter;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.ToolUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持「历史」、「Lazy数据处理」等基础数据结构处理
 */
public abstract class  MsFilterBasic<T> implements MsTrackFilter<T> {
	MsFilterTag _tag;
	boolean _isHistory = false;
	List<MsTrackFilter<T>> _lstHis;
	
	
	
	abstract public MsTrackFilter<T> clone(); 
	
	public MsFilterBasic() {
		_tag = MsFilterTag.newTag();
	}
	public MsFilterTag getPeriodicTag() {
		return _tag;
	}
	
	
	public void renew(boolean firstStartMonitor) {
		if(firstStartMonitor) {
			//仅初始化定制数据，但不备份。
			
			initOnStart();
			
			initPeriodicData();
			return;
		}
		
		// The clone is taken before initPeriodicData so it keeps the finished period's data. The
		// tag is handed to it and replaced, so the live filter keeps an archiveTime of -1.
		MsFilterBasic hist = (MsFilterBasic)this.clone();
		hist._tag = _tag;
		hist._tag.setArchiveTime( System.currentTimeMillis() );
		
		_tag = MsFilterTag.newTag();
		
		hist._isHistory = true;
		this.addHistory(hist);
		
		this.initPeriodicData();
	}
	
	public long getArchiveTime() {
		return getPeriodicTag() == null ? -1: getPeriodicTag().getArchiveTime();
	}
	
	public boolean isHistory() {
		return _isHistory;
	}
	public synchronized void addHistory(MsTrackFilter org) {
		if(_lstHis == null)
			_lstHis = new ArrayList<>();
		
		_lstHis.add(org);
		
		
		//删除多余的历史
		while(_lstHis.size() > getHistoryLimit()) {
			MsTrackFilter rubbish = _lstHis.remove(0);
			rubbish.clearPeriodicData();
		}
	}
	
	public synchronized List<MsTrackFilter<T>> getHistory(){
		return _lstHis;
	}
	public synchronized MsTrackFilter<T> getHistoryByTime(long timeTag){
		if(getHistory() == null)
			return null;
		for(MsTrackFilter f : getHistory() ) {
			if(f.getArchiveTime() == timeTag)
				return f;
		}
		return null;
	}
	
	
	
	
	
	
	
	
	
	/**
	 * 异步处理队列：如果 doLazyFilter 存在阻塞问题，则会导致数据持续堆积
	 */
	LazyPool<T> _lazyPool = new LazyPool<T>( 1L ) {
		@Override
		public void handle(List<T> objects) {
			for(T t : objects) {
				// A failure is logged per bean, and the loop carries on with the remaining beans.
				try {
					//本异常捕获所有异常。但是 doLazyFilter 内成功率应当为100%，否则可能导致后面数据没有被处理
					doLazyFilter(t);
				}catch(Throwable err) {
					ToolUtilities.error("MS Filter", "Failed to filter input bean : " + t, err);
				}
			}
		}
	};
	
	public void fireLazyFilter(T bean) {
		_lazyPool.add(bean);
	}
	
	public T filter(T bean) {
		T beanAfter = doFilter( bean);
		// The input bean, not doFilter's result, is queued for the lazy pass.
		fireLazyFilter(bean);
		return beanAfter;
	}
	
	/**
	 * 调试：待处理数据个数
	 */
	public int getLazySize(){
		return _lazyPool.getSize();
	}
	
	
	
	
	public abstract void doLazyFilter(T bean);
	public abstract T doFilter(T bean);
	
}
