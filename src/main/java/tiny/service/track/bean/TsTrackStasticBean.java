/*
 * Aggregates calls along one route from a source service and interface to a destination service
 * and interface: a hit count and an integer running average of durations. The route key joins the
 * four names, and the static overload derives it from a TsTrackBean whose parent fields act as the
 * source.
 */
package tiny.service.track.bean;

import java.io.Serializable;

/** 调用统计bean */
public class TsTrackStasticBean implements Serializable{
	private static final long serialVersionUID = 9183442792331408041L;
	
	public static final String TableName = "ms_track_stastic_bean";

	String srcService;			// 来源服务
	public final static String _srcService = "srcService";
	
	String srcInterface;		// 来源接口
	public final static String _srcInterface = "srcInterface";
	
	String dstService;			// 去向服务
	public final static String _dstService = "dstService";
	
	String dstInterface;		// 去向接口
	public final static String _dstInterface = "dstInterface";
	
	long avgDuration;		// 平均耗时
	public final static String _avgDuration = "avgDuration";
	
	long hitCount;			// 调用次数
	public final static String _hitCount = "hitCount";
	
	
	public String getSrcService() {
		return srcService;
	}

	public void setSrcService(String srcService) {
		this.srcService = srcService;
	}

	public String getSrcInterface() {
		return srcInterface;
	}

	public void setSrcInterface(String srcInterface) {
		this.srcInterface = srcInterface;
	}

	public String getDstService() {
		return dstService;
	}

	public void setDstService(String dstService) {
		this.dstService = dstService;
	}

	public String getDstInterface() {
		return dstInterface;
	}

	public void setDstInterface(String dstInterface) {
		this.dstInterface = dstInterface;
	}

	public long getAvgDuration() {
		return avgDuration;
	}

	public void setAvgDuration(long avgDuration) {
		this.avgDuration = avgDuration;
	}

	public void putDuration(long duration) {
		// Integer division truncates. With an average of 10 over 2 hits, a duration of 15 gives
		// 35/3 = 11.
		avgDuration = (avgDuration*hitCount + duration) / (hitCount+1);
		hitCount ++;
	}

	public long getHitCount() {
		return hitCount;
	}

	/**
	 * Despite its name, this sets the hit count used as the weight in putDuration.
	 */
	public void setHitTime(long hitTime) {
		this.hitCount = hitTime;
	}
	
	/**
	 * 调用路由关系
	 * @param dstBean	调用信息bean，里头含有源接口+目标接口信息
	 * @return	调用路由关系KEY
	 */
	public static String getKey(TsTrackBean dstBean){
		// The bean's parent service and interface become the source side, and its own service and
		// interface the destination.
		return getKey(dstBean.getPService(), dstBean.getPInterface(), dstBean.getServiceName(), dstBean.getServiceInterface());
	}
	
	/** 按照源-目标接口定义获取该调用关系KEY */
	public static String getKey(String srcSrv, String srcIntf, String dstSrv , String dstIntf){
		// Produces keys like "a::f->b::g". Null parts appear as the text "null", so different
		// routes with missing parts can share a key.
		return srcSrv + "::" + srcIntf + "->" + dstSrv + "::" + dstIntf;
	}
	
	/** 获取路由KEY */
	public String getKey(){
		return getKey(getSrcService(), getSrcInterface(), getDstService(), getDstInterface());
	}
	
	@Override
	public String toString() {
		return getKey() + "=" + getAvgDuration() + "ms, Hit=" + getHitCount();
	}

}
