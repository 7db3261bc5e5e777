/*
 * Concurrent map from String keys to TsRegEntryInfo, with a time tag that starts at -1. The static
 * getTimeTag also returns -1 for a null table, so a missing table and an untagged table compare
 * the same.
 */
package tiny.service.cmn;

import java.util.concurrent.ConcurrentHashMap;

public class TsRegistryTable  extends ConcurrentHashMap<String, TsRegEntryInfo>{
	private static final long serialVersionUID = -8386945179961766469L;
	
	protected long timeTag = -1;
	
	public long getTimeTag() {
		return timeTag;
	}
	public void setTimeTag(long timeTag) {
		this.timeTag = timeTag;
	}
	
	/**
	 * 获取可能为空的表的时间标记
	 * @param regTable
	 * @return
	 */
	public static long getTimeTag (TsRegistryTable regTable){
		return regTable == null ? -1 : regTable.getTimeTag();
	}
}
