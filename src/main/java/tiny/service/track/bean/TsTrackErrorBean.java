/*
 * Records a failed call: the error, an end time and the duration since the call started. Two
 * factories fill it, either from an earlier start bean or from a microservice request. Neither
 * factory sets dstAgent, so it stays null unless set later. The level defaults to 2 and getTime
 * returns the end time.
 */
package tiny.service.track.bean;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.MicroServiceRequest;

/** 调用错误bean */
public class TsTrackErrorBean extends AbsTsTrackBean{
	private static final long serialVersionUID = 8986406607584341975L;
	
	public static final String TableName = "ms_track_error_bean";

	String dstAgent;					// 去向Agent
	public final static String _dstAgent = "dstAgent";
	
	public long endTime;				// 停止调用时间戳
	public final static String _EndTime = "endTime";
	
	public long duration;				// 依赖开始耗时
	public final static String _Duration = "duration";
	
	public String trace;				// 停止调用最后一个流转追踪
	public final static String _Trace = "trace";
	
	/**
	 * Default error level for every bean built here, since neither factory changes it.
	 */
	int level = 2;		// 错误级别
	public final static String _level = "level";
	
	public Throwable error;
	
	
	@Deprecated
	public TsTrackErrorBean() {      
        // 反序列化用的，不要开放使用出去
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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	
	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}
	
	public boolean isError() {
		return getError() != null;
	}

	/***  
	 * @param startBean		开始追踪信息bean
	 * @param error			错误信息
	 */
	public static TsTrackErrorBean newErrorBean(TsTrackBean startBean, Throwable error){
		TsTrackErrorBean bean = new TsTrackErrorBean();
		bean.setEndTime(System.currentTimeMillis());
		// Copies identity and parent fields from the start bean. Duration is now minus its start
		// time, so a start of 5000 with now at 5300 gives 300.
		if(startBean != null){
			bean.setMyID(startBean.getMyID());
			bean.setPService(startBean.getPService());
			bean.setPInterface(startBean.getPInterface());
			bean.setServiceName(startBean.getServiceName());
			bean.setServiceInterface(startBean.getServiceInterface());
			bean.setDuration(bean.getEndTime() - startBean.getStartTime());
		}
		bean.setError(error);
		return bean;
	}
	
	/**
	 * Takes its start time from the request itself. A request without a session leaves myID null
	 * instead of failing.
	 */
	public static TsTrackErrorBean newErrorBean(MicroServiceRequest req, Throwable error){
		TsTrackErrorBean bean = new TsTrackErrorBean();
		if( req.getSession() != null )
			bean.setMyID(req.getSession().getMyID());
		bean.setPService(req.getPService());
		bean.setPInterface(req.getPInterface());
		bean.setServiceName(req.getServiceKey());
		bean.setServiceInterface(req.getServiceInterface());
		bean.setEndTime(System.currentTimeMillis());
		bean.setDuration(bean.getEndTime() - req.getStartTime());
		bean.setError(error);
		return bean;
	}

	public String getDstAgent() {
		return dstAgent;
	}

	public void setDstAgent(String dstAgent) {
		this.dstAgent = dstAgent;
	}
	
	@Override
	public String toString() {
		// Prints the destination agent, which is "null" when unset, followed by the error's stack
		// text.
		return "Agent:" + getDstAgent() + "=" + ToolUtilities.getExceptionStatck(getError(), true);
	}

}
