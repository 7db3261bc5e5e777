/*
 * Tags a period by a string key plus an archive timestamp, where -1 means current. newTag creates
 * a current tag with a fresh hex UUID.
 */
package tiny.service.track;

import com.telrito.common.util.KeyObject;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

public class TsFilterTag implements KeyObject, Comparable<TsFilterTag>, Serializable {
	private static final long serialVersionUID = 3948390380126035520L;

	String tag;
	
	long archiveTime;
	
	public static TsFilterTag newTag() {
		TsFilterTag t = new TsFilterTag();
		t.setTag(ToolUtilities.allocUuidHex());
		t.setArchiveTime(-1);
		return t;
	}
	
	@Override
	public int hashCode() {
		// A null tag falls back to identity hashing. compareTo still orders by the tag string.
		return tag == null ? super.hashCode() : tag.hashCode();
	}

	@Override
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
	public int compareTo(TsFilterTag o) {
		return ToolUtilities.compareString(getKey(), o.getKey());
	}
	
	public boolean isCurrent() {
		// -1 is the marker newTag sets, so a fresh tag reports current until an archive time is
		// assigned.
		return getArchiveTime() == -1l;
	}
	
	@Override
	public String toString() {
		// Current tags print as "Current". Archived ones print their formatted archive time.
		if( isCurrent() ) return "Current";
		return ToolUtilities.time2String(getArchiveTime(), false, true);
	}

}
