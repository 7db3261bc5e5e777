/*
 * Records the successful end of a microservice call. newEndBean copies the call id, caller and
 * service identity from the request, stamps the current time and computes the elapsed duration.
 * MsTrackBean.writeEndData later copies dstAgent, endTime, duration and trace from it.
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
 * The combined index on endTime and duration allows queries by finish time and then by elapsed
 * time.
 */
@Table("ms_track_end_bean")
@TableIndexes({ @Index(name = "idx_ms_track_end_time", fields = { MsTrackEndBean._EndTime, MsTrackEndBean._Duration }, unique = false) })
public class MsTrackEndBean extends AbsMsTrackBean {

	private static final long serialVersionUID = -5316687387552461662L;

	public final static String TableName = "ms_track_end_bean";

	@Deprecated
	public MsTrackEndBean() {

	}

	// The duration is the current clock minus the request start time: a start of 1000 and a clock
	// of 1250 give 250. myID is set only when the request has a session, and dstAgent and trace
	// are left for the caller to fill.
	public static MsTrackEndBean newEndBean(MicroServiceRequest req) {

		MsTrackEndBean bean = new MsTrackEndBean();

		if (req.getSession() != null) {
			bean.setMyID(req.getSession().getMyID());
		}

		bean.setPService(req.getPService());
		bean.setPInterface(req.getPInterface());

		bean.setServiceName(req.getServiceKey());
		bean.setServiceInterface(req.getServiceInterface());

		bean.setEndTime(System.currentTimeMillis());
		bean.setDuration(bean.getEndTime() - req.getStartTime());

		return bean;
	}

	@Column
	String dstAgent;
	public static final String _dstAgent = "dstAgent";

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

	// Unlike the start bean, getTime for an end record reports when the call finished.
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

	public String getDstAgent() {
		return dstAgent;
	}

	public void setDstAgent(String dstAgent) {
		this.dstAgent = dstAgent;
	}

}
