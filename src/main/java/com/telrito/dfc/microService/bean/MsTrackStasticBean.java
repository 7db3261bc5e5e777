/*
 * Keeps aggregate timing for a single caller-to-callee edge, identified by source and destination
 * service and interface. putDuration folds each new call duration into a running integer average
 * and counts hits. getKey turns the four identifiers into a single string, and the static overload
 * derives that key from an MsTrackBean. The id, the four names and both counters are persisted.
 */
package com.telrito.dfc.microService.bean;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

/**
 * Indexed on all four name fields, the same fields that make up getKey, so lookups by edge can use
 * it.
 */
@Table("ms_track_stastic_bean")
@TableIndexes({ @Index(name = "idx_ms_track_stastic_name_intf", fields = { "srcService",
				"srcInterface", "dstService", "dstInterface" }, unique = false) })
public class MsTrackStasticBean implements Serializable {

	private static final long serialVersionUID = 9183442792331408041L;

	public final static String TableName = "ms_track_stastic_bean";

	@Id
	long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column
	String srcService;
	public static final String _srcService = "srcService";

	public String getSrcService() {
		return srcService;
	}

	public void setSrcService(String srcService) {
		this.srcService = srcService;
	}

	@Column
	String srcInterface;
	public static final String _srcInterface = "srcInterface";

	public String getSrcInterface() {
		return srcInterface;
	}

	public void setSrcInterface(String srcInterface) {
		this.srcInterface = srcInterface;
	}

	@Column
	String dstService;
	public static final String _dstService = "dstService";

	public String getDstService() {
		return dstService;
	}

	public void setDstService(String dstService) {
		this.dstService = dstService;
	}

	@Column
	String dstInterface;
	public static final String _dstInterface = "dstInterface";

	public String getDstInterface() {
		return dstInterface;
	}

	public void setDstInterface(String dstInterface) {
		this.dstInterface = dstInterface;
	}

	@Column
	long avgDuration;
	public static final String _avgDuration = "avgDuration";

	public long getAvgDuration() {
		return avgDuration;
	}

	public void setAvgDuration(long avgDuration) {
		this.avgDuration = avgDuration;
	}

	// The new average is computed from the old hitCount before it is incremented, so the order of
	// the two lines matters. For example, average 100 with 3 hits plus a new 200 gives (300+200)/4
	// = 125, then hitCount becomes 4. Integer division truncates any fraction.
	public void putDuration(long duration) {

		avgDuration = (avgDuration * hitCount + duration) / (hitCount + 1);
		hitCount += 1;
	}

	@Column
	long hitCount;
	public static final String _hitCount = "hitCount";

	public long getHitCount() {
		return hitCount;
	}

	// Despite the name, this sets hitCount, which is the value putDuration uses as its weight.
	public void setHitTime(long hitTime) {
		this.hitCount = hitTime;
	}

	// The caller's parent service and interface become the source, and the bean's own service name
	// and interface become the destination, so the key matches the one stored for that edge.
	public static String getKey(MsTrackBean dstBean) {
		return getKey(dstBean.getPService(), dstBean.getPInterface(), dstBean.getServiceName(),
				dstBean.getServiceInterface());
	}

	// Builds a key of the form "a::x->b::y"; null parts appear as the text "null".
	public static String getKey(String srcSrv, String srcIntf, String dstSrv, String dstIntf) {
		return srcSrv + "::" + srcIntf + "->" + dstSrv + "::" + dstIntf;
	}

	public String getKey() {
		return getKey(getSrcService(), getSrcInterface(), getDstService(), getDstInterface());
	}

	// Renders the key, average and hit count, for example "a::x->b::y=125ms, Hit=4".
	@Override
	public String toString() {

		return new StringBuilder().append(getKey()).append("=").append(getAvgDuration()).append("ms").append(", Hit=")
				.append(getHitCount()).toString();

	}

}
