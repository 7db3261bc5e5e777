/*
 * Alarm record stored in its own table, with indexes on alarm time, on level with error and
 * root-cause type, and on periodic tag. Each new bean gets a random hex id, the minor level and
 * the current time as insert time. `setException` fills the error type, message, root-cause type
 * and stack from a throwable. `getTime` reports the alarm time.
 */
package com.telrito.dfc.microService.bean;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

@Table(MsAlarmBean.TableName)
@TableIndexes({
	@Index(name ="idx_ms_alarm_time",fields = {MsAlarmBean._alarmTime},unique = false),
	@Index(name ="idx_ms_alarm_level_type",fields = {MsAlarmBean._level, MsAlarmBean._errorType,MsAlarmBean._rootCauseType},unique = false),
	@Index(name ="idx_ms_alarm_periodic_tag",fields = {MsAlarmBean._periodicTag},unique = false)
})
public class MsAlarmBean extends AbsMsTrackBean {
	private static final long serialVersionUID = 3779188118952845501L;
	
	public final static String TableName = "ms_track_alarm_bean";

	
	// Error levels use 0 to 2 and warn and info use 11 and 12. `LEVELS` lists all five in that
	// order, and `getLevelText` maps only these values.
	public static final int LEVEL_ERROR_CRITICAL    = 0;
	public static final int LEVEL_ERROR_MAJOR       = 1;
	public static final int LEVEL_ERROR_MINOR       = 2;
	public static final int LEVEL_WARN       		= 11;
	public static final int LEVEL_INFO      		= 12;
	public static final int[] LEVELS = {LEVEL_ERROR_CRITICAL,LEVEL_ERROR_MAJOR,LEVEL_ERROR_MINOR,LEVEL_WARN,LEVEL_INFO};
	
	@Column
	String periodicTag; //周期执行任务的标记;
	public final static String _periodicTag = "periodicTag";
	@Column
	String requestId;
	public final static String _requestId = "requestId";

	// The default 2 equals `LEVEL_ERROR_MINOR`, which the constructor also sets.
	@Column
	int level = 2;
	public final static String _level = "level";
	
	// Redeclared with a column annotation, this field hides the base field of the same name. The
	// getters and setters here override the base ones, so the base `getPInterfaceKey` and
	// `hasParent` read these fields.
	@Column
	public String pService;
	
	@Column
	public String pInterface;
	
	@Column
	String serviceType;
	public final static String _serviceType = "serviceType";
	
	@Column
	String rmtAddr;
	public final static String _rmtAddr = "rmtAddr";
	
	
	@Column
	String srcAgent;
	public final static String _srcAgent = "srcAgent";
	
	@Column
	String dstAgent;
	public final static String _dstAgent = "dstAgent";
	
	@Column
	public long alarmTime;
	public final static String _alarmTime = "alarmTime";
	
	// The constructor sets this to the creation time in milliseconds.
	@Column
	public long insertTime;
	public final static String _insertTime = "insertTime"; //存入数据库时间
	
	// Column width is 2048, and `setMessage` trims input with a limit of 2000.
	@Column
	@ColDefine(width = 2048)
	public String message;
	public final static String _message = "message";
	
	@Column
	public String errorType;
	public final static String _errorType = "errorType";
	
	@Column
	public String rootCauseType;
	public final static String _rootCauseType = "rootCauseType";
	
	@Column
	@ColDefine(type=ColType.TEXT)
	public String errorStack;
	
	@Column
	@ColDefine(type=ColType.TEXT)
	public String trace;
	public final static String _Trace =  "trace";
	
	
	public MsAlarmBean() {
		setMyID(ToolUtilities.allocUuidHex());
		setLevel(LEVEL_ERROR_MINOR);
		setInsertTime(System.currentTimeMillis());
	}

	public String getPeriodicTag() {
		return periodicTag;
	}



	public void setPeriodicTag(String periodicTag) {
		this.periodicTag = periodicTag;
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

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getPService() {
		return pService;
	}

	public void setPService(String pService) {
		this.pService = pService;
	}

	public int getLevel() {
		return level;
	}

	public String getLevelText() {
		return getLevelText(getLevel());
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		// Trimmed through `ToolUtilities.trim` with a limit of 2000, which keeps the message
		// within the 2048 column width.
		message = ToolUtilities.trim(message, 2000);
		this.message = message;
	}

	public String getPInterface() {
		return pInterface;
	}

	public void setPInterface(String pInterface) {
		this.pInterface = pInterface;
	}

	public String getRmtAddr() {
		return rmtAddr;
	}

	public void setRmtAddr(String rmtAddr) {
		this.rmtAddr = rmtAddr;
	}

	public long getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(long alarmTime) {
		this.alarmTime = alarmTime;
	}

	public long getInsertTime() {
		return insertTime;
	}

	public void setInsertTime(long insertTime) {
		this.insertTime = insertTime;
	}

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}

	public String getErrorStack() {
		return errorStack;
	}

	public void setErrorStack(String errorStack) {
		this.errorStack = errorStack;
	}

	
	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public String getRootCauseType() {
		return rootCauseType;
	}

	public void setRootCauseType(String rootCauseType) {
		this.rootCauseType = rootCauseType;
	}

	// A null throwable changes nothing. Only the exact classes `RuntimeException` and `Exception`,
	// not their subclasses, are swapped for what `getExceptionCause` returns before the type and
	// message are recorded.
	public void setException(Throwable err) {
		if (err != null) {
			if (err.getClass().equals(RuntimeException.class) || err.getClass().equals(Exception.class)) {
				err = ToolUtilities.getExceptionCause(err);
			}

			setErrorType(err.getClass().getName());
			setMessage(ToolUtilities.getExceptionMessage(err, false));

			Throwable root = ToolUtilities.getExceptionRootCause(err);
			// The root-cause type is set only when a root cause is found; otherwise any earlier
			// value stays.
			if (root != null) {
				setRootCauseType(root.getClass().getName());
			}

			String stack = ToolUtilities.getExceptionStatck(err);
			// Each suppressed exception's stack is appended after a separator line, so the stored
			// text can grow past the stack of `err` itself.
			if (!ToolUtilities.isObjectEmpty(err.getSuppressed())) {
				for (Throwable e : err.getSuppressed()) {
					stack += "\n================= Supressed =================\n" + ToolUtilities.getExceptionStatck(e);
				}
			}
			setErrorStack(stack);
		}
	}

	// Returns a localized label from the resource lookup, or null for any value not in `LEVELS`.
	public static String getLevelText(int level) {
		switch (level) {
		case LEVEL_ERROR_CRITICAL:
			return SrvRes.getString("Critical");
		case LEVEL_ERROR_MAJOR:
			return SrvRes.getString("Major");
		case LEVEL_ERROR_MINOR:
			return SrvRes.getString("Minor");
		case LEVEL_WARN:
			return SrvRes.getString("Warn");
		case LEVEL_INFO:
			return SrvRes.getString("Info");
		default:
			return null;
		}
	}

	@Override
	public long getTime() {
		return getAlarmTime();
	}

}
