/*
 * Complete record of one call. The request constructor fills id, service class, function and this
 * node's URI as source, and stamps the start time. End or error details are later merged in by
 * writeEndData or writeErrorData. Root, parent, depth and address fields are only set through
 * their setters. getTime reports the start time, and toString gives the call's own interface key.
 */
package tiny.service.track.bean;

import com.telrito.nio.crpc.CRpcRequest;

import tiny.service.cmn.TsHelper;

/**
 * 微服务调用链信息
 * 包括开始和结束成功的调用
 */
public class TsTrackBean extends AbsTsTrackBean{
	private static final long serialVersionUID = -1353679985164727227L;

	public static final String TableName = "ms_track_start_bean";
	
	boolean isRoot;				// 主调用Agent标识
	public final static String _IsRoot = "isRoot";

	String pID;					// 父调用ID
	public final static String _pID = "pID";
	
	String rootID;				// 根调用ID
	public final static String _rootID = "rootID";
	
	boolean isSub;				// 是否从主调用衍生而来
	public final static String _isSub = "isSub";
	
	String srcAgent;	// 调用来源Agent
	public final static String _srcAgent = "srcAgent";
	
	
	String dstAgent;	// 调用去向Agent
	public final static String _dstAgent = "dstAgent";
	
	int depth;					// 被调用的深度
	public final static String _depth = "depth";
	
	
	String rmtAddr;				// 远程地址
	public final static String _rmtAddr = "rmtAddr";
	
	public long startTime;				// 开始调用时间戳
	public final static String _StartTime = "startTime";
	
	public long endTime;				// 停止调用时间戳
	public final static String _EndTime = "endTime";
	
	public long duration;				// 耗时
	public final static String _Duration = "duration";
	
	public String trace;			// 停止调用最后一个流转追踪
	public final static String _Trace = "trace";
	
	public Throwable error;							// 错误信息
	
	
	/**
	 * Leaves every field at its default: null strings, zero times and no error.
	 */
	@Deprecated
	public TsTrackBean() {      
        // 反序列化用的，不要开放使用出去
    }
	
	/**
	 * The request id is turned into text, and the start time is taken at construction, not when
	 * the call is sent.
	 */
	public TsTrackBean(CRpcRequest req) {
		setMyID(req.getReqID() + "");
		setServiceName(req.getClassName());
		setServiceInterface(req.getFunction());
		setSrcAgent(TsHelper.getMyUriText());
		setStartTime(System.currentTimeMillis());
	}
	
	public static TsTrackBean newStartBean(CRpcRequest req, String dstUri){
		TsTrackBean bean = new TsTrackBean(req);
		bean.setDstAgent(dstUri);
		return bean;
	}
	
	/**
	 * Overwrites the destination agent given to newStartBean with the end bean's value. Error
	 * fields are left untouched.
	 */
	public void writeEndData(TsTrackEndBean endBean) {
		setDstAgent(endBean.getDstAgent());
		setEndTime(endBean.getEndTime());
		setDuration(endBean.getDuration());
		setTrace(endBean.getTrace());
	}
	
	/**
	 * Unlike the end merge, the destination agent is kept. isError turns true when the error bean
	 * carries a non-null error.
	 */
	public void writeErrorData(TsTrackErrorBean errBean) {
		setEndTime(errBean.getEndTime());
		setDuration(errBean.getDuration());
		setTrace(errBean.getTrace());
		setError(errBean.getError());
	}
		
	public String getSrcAgent() {
		return srcAgent;
	}

	public void setSrcAgent(String srcAgent) {
		this.srcAgent = srcAgent;
	}

	public String getDstAgent() {
		return dstAgent;
	}

	public void setDstAgent(String dstAgent) {
		this.dstAgent = dstAgent;
	}

	public boolean isRoot() {
		return isRoot;
	}
	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}
	public String getpID() {
		return pID;
	}
	public void setpID(String pID) {
		this.pID = pID;
	}
	public String getRootID() {
		return rootID;
	}
	public void setRootID(String rootID) {
		this.rootID = rootID;
	}
	public boolean isSub() {
		return isSub;
	}
	public void setSub(boolean isSub) {
		this.isSub = isSub;
	}
	public int getDepth() {
		return depth;
	}
	public void setDepth(int depth) {
		this.depth = depth;
	}
	public String getRmtAddr() {
		return rmtAddr;
	}
	public void setRmtAddr(String rmtAddr) {
		this.rmtAddr = rmtAddr;
	}
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Start beans are placed in time by when the call began, whereas end and error beans use their
	 * end time.
	 */
	@Override
	public long getTime() {
		return getStartTime();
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
	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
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
	
	@Override
	public String toString() {
		return getMyInterfaceKey();
	}

}
