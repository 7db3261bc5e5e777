package tiny.service.track.bean;

import com.telrito.nio.crpc.TsRequest;

import tiny.service.cmn.TsHelper;

/** 调用结束bean */
public class TsTrackEndBean extends AbsTsTrackBean{
	private static final long serialVersionUID = -5316687387552461662L;
	
	public static final String TableName = "ms_track_end_bean";

	String srcAgent;					// 来源Agent
	public final static String _srcAgent = "srcAgent";
	
	String dstAgent;					// 去向Agent
	public final static String _dstAgent = "dstAgent";
	
	public long endTime;				// 停止调用时间戳
	public final static String _EndTime = "endTime";
	
	public long duration;				// 依赖开始耗时
	public final static String _Duration = "duration";
	
	public String trace;				// 停止调用最后一个流转追踪
	public final static String _Trace = "trace";
	
	@Deprecated
	public TsTrackEndBean() {      
        // 反序列化用的，不要开放使用出去
    }
	
	/**
	 * @param req 调用请求 
	 * @param dstUri   目的Agent
	 * @param callTime 调用时的时间
	 * */
	public static TsTrackEndBean newEndBean(TsRequest req, String dstUri, long callTime){
		// Builds an end record stamped now, with this node's URI as source and the given
		// destination. Parent service and trace are left unset.
		TsTrackEndBean bean = new TsTrackEndBean();
		bean.setMyID(req.getReqID() + "");
		bean.setSrcAgent(TsHelper.getMyUriText());
		bean.setDstAgent(dstUri);
		bean.setServiceName(req.getClassName());
		bean.setServiceInterface(req.getClassName());
		bean.setEndTime(System.currentTimeMillis());
		// Duration is measured from the caller-supplied callTime. For example, a callTime of 1000
		// and a current time of 1250 give 250.
		bean.setDuration(bean.getEndTime() - callTime);
		return bean;
	}
	
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * End records are placed in time by their end timestamp, which is also the basis of duration.
	 */
	@Override
	public long getTime() {
		return getEndTime();
	}

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}

	public String getDstAgent() {
		return dstAgent;
	}

	public void setDstAgent(String dstAgent) {
		this.dstAgent = dstAgent;
	}

	public String getSrcAgent() {
		return srcAgent;
	}

	public void setSrcAgent(String srcAgent) {
		this.srcAgent = srcAgent;
	}

}
