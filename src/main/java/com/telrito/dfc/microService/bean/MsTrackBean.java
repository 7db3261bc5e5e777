/*
 * Records one microservice call, starting from the moment it begins. The request-based constructor
 * copies the service identity, caller service and interface, source and destination agents,
 * session ids and start time. Once the call finishes, writeEndData or writeErrorData merges the
 * finishing data from an MsTrackEndBean or MsTrackErrorBean into the same record. convertAlarm
 * combines this start data with an error bean to build an MsAlarmBean. The Throwable is held only
 * in memory, while the other fields are persisted columns.
 */
package com.telrito.dfc.microService.bean;

import com.telrito.dfc.microService.MicroServiceRequest;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

/**
 * Rows are indexed on startTime, which is also the value getTime returns for this bean.
 */
@Table("ms_track_start_bean")
@TableIndexes({ @Index(name = "idx_ms_track_start_time", fields = MsTrackBean._StartTime, unique = false) })
public class MsTrackBean extends AbsMsTrackBean {

	private static final long serialVersionUID = -1353679985164727227L;

	public final static String TableName = "ms_track_start_bean";

	// Leaves every field at its default value; the request-based constructor or newStartBean is
	// what fills a usable record.
	@Deprecated
	public MsTrackBean() {

	}

	public MsTrackBean(MicroServiceRequest req) {

		setServiceType(req.getServiceType());
		setServiceName(req.getServiceKey());
		setServiceInterface(req.getServiceInterface());

		setPService(req.getPService());
		setPInterface(req.getPInterface());

		setSrcAgent(req.getSrcAgentId());
		setDstAgent(req.getDstAgentId());

		// Without a session, rootID, pID, myID and rmtAddr stay null, isRoot and isSub stay false,
		// and depth stays 0.
		if (req.getSession() != null) {
			setRootID(req.getSession().getRootID());
			setpID(req.getSession().getParentID());
			setMyID(req.getSession().getMyID());
			setRmtAddr(req.getSession().getRemoteAddr());
			setRoot(req.getSession().isRoot());
			setSub(req.getSession().hasParent());
			setDepth(req.getSession().getDepth());
		}

		// The start time comes from the request rather than the clock, so it matches the start
		// that end and error beans subtract when they compute duration.
		setStartTime(req.getStartTime());
	}

	// Only wraps the request constructor; it applies no extra defaults.
	public static MsTrackBean newStartBean(MicroServiceRequest req) {
		MsTrackBean bean = new MsTrackBean(req);
		return bean;
	}

	/**
	 * 写入 成功结束数据
	 */
	public void writeEndData(MsTrackEndBean endBean) {
		// Unlike the error path, this overwrites dstAgent even if the end bean's value is null,
		// and newEndBean never sets one.
		setDstAgent(endBean.getDstAgent());
		setEndTime(endBean.getEndTime());
		setDuration(endBean.getDuration());
		setTrace(endBean.getTrace());
	}

	/**
	 * 写入 错误结束数据
	 */
	public void writeErrorData(MsTrackErrorBean errBean) {
		// 错误时 dst不一定有
		setEndTime(errBean.getEndTime());
		setDuration(errBean.getDuration());
		setTrace(errBean.getTrace());
		// The Throwable is stored only in memory, because the error field has no column mapping.
		setError(errBean.getError());
	}

	// Level, destination agent, trace and exception come from the error bean; time, request id,
	// caller, remote address and service identity come from this start record. The alarm time is
	// therefore the call's start time, not the moment the error happened.
	public MsAlarmBean convertAlarm(MsTrackErrorBean error) {

		MsAlarmBean alarm = new MsAlarmBean();
		alarm.setLevel(error.getLevel());
		alarm.setAlarmTime(getStartTime());
		alarm.setRequestId(getMyID());// conv from trackBean
		alarm.setPService(getPService());
		alarm.setPInterface(getPInterface());
		alarm.setRmtAddr(getRmtAddr());
		alarm.setServiceType(getServiceType());
		alarm.setServiceName(getServiceName());
		alarm.setServiceInterface(getServiceInterface());

		alarm.setSrcAgent(getSrcAgent());
		alarm.setDstAgent(error.getDstAgent());
		// 记录错误信息
		alarm.setTrace(error.getTrace());
		// The exception is attached only when the error bean actually holds a Throwable, so an
		// alarm built from a bean without one has no exception set.
		if (error.isError()) {
			alarm.setException(error.getError());
		}
		return alarm;

	}

	@Column
	String srcAgent;
	public static final String _srcAgent = "srcAgent";

	public String getSrcAgent() {
		return srcAgent;
	}

	public void setSrcAgent(String srcAgent) {
		this.srcAgent = srcAgent;
	}

	@Column
	String dstAgent;
	public static final String _dstAgent = "dstAgent";

	public String getDstAgent() {
		return dstAgent;
	}

	public void setDstAgent(String dstAgent) {
		this.dstAgent = dstAgent;
	}

	@Column
	boolean isRoot;
	public static final String _IsRoot = "isRoot";

	public boolean isRoot() {
		return isRoot;
	}

	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	@Column
	String serviceType;
	public static final String _serviceType = "serviceType";

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	@Column
	String pID;
	public static final String _pID = "pID";

	public String getpID() {
		return pID;
	}

	public void setpID(String pID) {
		this.pID = pID;
	}

	@Column
	String rootID;
	public static final String _rootID = "rootID";

	public String getRootID() {
		return rootID;
	}

	public void setRootID(String rootID) {
		this.rootID = rootID;
	}

	@Column
	boolean isSub;
	public static final String _isSub = "isSub";

	public boolean isSub() {
		return isSub;
	}

	public void setSub(boolean isSub) {
		this.isSub = isSub;
	}

	@Column
	int depth;
	public static final String _depth = "depth";

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	@Column
	String rmtAddr;
	public static final String _rmtAddr = "rmtAddr";

	public String getRmtAddr() {
		return rmtAddr;
	}

	public void setRmtAddr(String rmtAddr) {
		this.rmtAddr = rmtAddr;
	}

	@Column
	public long startTime;
	public static final String _StartTime = "startTime";

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public long getTime() {
		return getStartTime();
	}

	@Column
	public long endTime;
	public static final String _EndTime = "endTime";

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Column
	public long duration;
	public static final String _Duration = "duration";

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	// Mapped as TEXT so that long traces are not limited by the default string column size.
	@Column
	@ColDefine(type = ColType.TEXT)
	public String trace;
	public static final String _Trace = "trace";

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}

	// 以下字段不在dao中--------------------

	public Throwable error;

	public Throwable getError() {
		return error;
	}

	// Neither this setter nor isError touches the database; the value is lost when the record is
	// reloaded.
	public void setError(Throwable error) {
		this.error = error;
	}

	public boolean isError() {
		return getError() != null;
	}

	// Returns the interface key computed by the inherited getMyInterfaceKey rather than a dump of
	// the fields.
	@Override
	public String toString() {

		return getMyInterfaceKey();
	}
}
