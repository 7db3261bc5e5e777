/*
 * Identifies one filter period by a random hex tag and records when it was archived. An archive
 * time of -1 (CURRENT_TAG) marks live data. Hashing and ordering use only the tag string.
 */
package com.telrito.dfc.microService.track.filter;

import com.telrito.common.util.KeyObject;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

public class MsFilterTag  implements 
			KeyObject, Comparable<MsFilterTag>, Serializable{
	private static final long serialVersionUID = 3948390380126035520L;

	public static MsFilterTag newTag() {
		MsFilterTag t = new MsFilterTag();
		t.setTag(ToolUtilities.allocUuidHex());
		// -1 equals MsTrackFilter.CURRENT_TAG, so a fresh tag reads as current.
		t.setArchiveTime(-1);
		return t;
	}
	
	public int hashCode() {
		// Falls back to the identity hash when no tag is set.
		return tag == null ? super.hashCode() : tag.hashCode();
	}
	
	
	String tag;
	
	/**
	 * 意味着：
	 * 为 -1 时： 表示动态数据 
	 * 否则： 表示对应的归档时刻
	 */
	long archiveTime;
	
	public String getKey() {
		return tag;
	}
	
	
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}


	
	public long getArchiveTime() {
		return archiveTime;
	}


	public void setArchiveTime(long archiveTime) {
		this.archiveTime = archiveTime;
	}


	@Override
	public int compareTo(MsFilterTag o) {
		return ToolUtilities.compareString(getKey(),o.getKey());
	}
	public boolean isCurrent() {
		return getArchiveTime() == MsTrackFilter.CURRENT_TAG;
	}
	
	public String toString() {
		// Live periods print "Current", and archived ones print their formatted archive time.
		if(isCurrent())
			return "Current";
		
		return ToolUtilities.time2String(getArchiveTime(), false, true);
	}
	
	
}
