/*
 * Serializable tag value with a delta-support flag, ordered by tag number; fluent setters return
 * the same object for chaining.
 */
package com.telrito.dfc.microService;

import com.telrito.ms.tool.CmnUtil;

import java.io.Serializable;

public class MsPluginTag implements Serializable, Comparable<MsPluginTag> {

	private static final long serialVersionUID = -620859069875892930L;

	/**
	 * Starts at -1 until a tag is set.
	 */
	long tag = -1;

	boolean supportDelta = false;

	public MsPluginTag() {
	}

	public MsPluginTag(long tag) {
		setTag(tag);
	}

	public long getTag() {
		return tag;
	}

	public MsPluginTag setTag(long tag) {
		this.tag = tag;
		return this;
	}

	public boolean isSupportDelta() {
		return supportDelta;
	}

	public MsPluginTag setSupportDelta(boolean supportDelta) {
		this.supportDelta = supportDelta;
		return this;
	}

	@Override
	public String toString() {
		// Prints only the tag number; the delta flag is left out.
		return "" + getTag();
	}

	@Override
	public int compareTo(MsPluginTag o) {
		if (o == null)
			return 1;
		return CmnUtil.compareObject(getTag(), o.getTag());
	}

}
