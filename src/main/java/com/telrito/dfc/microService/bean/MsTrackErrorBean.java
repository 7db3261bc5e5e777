/*
 * Records a failed microservice call. Either factory builds it from a start bean or a request,
 * stamping the current time, computing the elapsed duration and attaching the Throwable. Only some
 * fields are persisted: dstAgent, endTime, duration, trace and level have columns, while the
 * Throwable stays in memory. MsTrackBean.writeErrorData and convertAlarm read this bean to finish
 * the start record or to build an alarm.
 */
package com.telrito.dfc.microService.bean;

import com.telrito.dfc.microService.MicroServiceRequest;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

@Table("ms_track_error_bean")
@TableIndexes({ @Index(name = "idx_ms_track_error_time", fields = { MsTrackErrorBean._EndTime,
		MsTrackErrorBean._Duration }, unique = false) })
public class MsTrackErrorBean extends AbsMsTrackBean {

	public final static String TableName = "ms_track_error_bean";

	@Deprecated
	public MsTrackErrorBean() {

	}

	// Reads myID directly from the start bean, so it carries over whatever the start bean holds,
	// null included. The duration is measured from the start bean's startTime: a start of 5000 and
	// a failure at 5400 give 400.
	public static MsTrackErrorBean newErrorBean(MsTrackBean startBean, Throwable error) {

		MsTrackErrorBean bean = new MsTrackErrorBean();

		bean.setMyID(startBean.getMyID());
		bean.setPService(startBean.getPService());
		bean.setPInterface(startBean.getPInterface());

		bean.setServiceName(startBean.getServiceName());
		bean.setServiceInterface(startBean.getServiceInterface());

		bean.setEndTime(System.currentTimeMillis());
		bean.setDuration(bean.getEndTime() - startBean.getStartTime());

		bean.setError(error);
		return bean;
	}

	// Does the same as the start-bean version but reads from the request, so myID is set only when
	// a session exists and the duration is measured from req.getStartTime().
	public static MsTrackErrorBean newErrorBean(MicroServiceRequest req, Throwable error) {

		MsTrackErrorBean bean = new MsTrackErrorBean();

		if (req.getSession() != null) {
			bean.setMyID(req.getSession().getMyID());
		}

		bean.setPService(req.getPService());
		bean.setPInterface(req.getPInterface());

		bean.setServiceName(req.getServiceKey());
		bean.setServiceInterface(req.getServiceInterface());

		// The end time is taken at construction, so creating this bean long after the failure
		// would inflate the duration.
		bean.setEndTime(System.currentTimeMillis());
		bean.setDuration(bean.getEndTime() - req.getStartTime());

		bean.setError(error);
		return bean;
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

	// Reports the failure time, which also leads the index declared on this table.
	@Override
	public long getTime() {
		return getEndTime();
	}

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

	// Defaults to 2 unless set; convertAlarm copies this value into the alarm's level.
	@Column
	int level = 2;
	public static final String _level = "level";

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	// 以下字段不在dao中--------------------

	public Throwable error;

	// Error is not a mapped column, so a reloaded row has no Throwable and isError returns false
	// for it.
	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public boolean isError() {
		return getError() != null;
	}

}
