package tiny.service.track;

import java.io.Serializable;
import java.util.List;

public interface TsTrackFilter<T> extends Serializable{
	
	/**
	 * The same -1 that getArchiveTime returns for a filter not yet archived, and that
	 * TsFilterTag.isCurrent tests.
	 */
	public static final long CURRENT_TAG = -1;			// 当前

	public T filter(T src);
	
	/** 重新统计当前数据
	 * @param force：true-强制更新
	 * */
	void renew(boolean force);
	
	List<TsTrackFilter<T>> getHistory();
	
	TsTrackFilter<T> clone();
	
	/** 第一次初始化当前数据容器 */
	public void initOnStart();
	
	/** 周期性数据初始化 */
	public void initPeriodicData();

	/** 清除+归档当前值 */
	void clearPeriodicData();
		
	boolean isHistory();

	/** 历史限制 */
	int getHistoryLimit();

	/** 查询数据，自定义过滤器支持
	 * @param funCode	功能码
	 * @param param		参数
	 * */
	Object queryData(String funCode, Object ... param);

	/** 过滤器被归档的时间，-1=当前；当不等于-1时，表明该值是被归档的历史时间戳；
	 * @return 时间戳
	 * */
	long getArchiveTime();

	TsFilterTag getPeriodicTag();

}
