/*
 * Serializable bundle of cache actions with a start time, an end time and a cache tag, exposed
 * through getters and setters. The action list is package-visible, unlike the three public time
 * fields. Its size is reported through ToolUtilities.
 */
package com.telrito.dfc.microService.msCache;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.List;

/**
 * 	该结构用于客户端supplier获取缓存时的信息传递
 *
 */
public class MsCacheActionPackage implements Serializable
{
	
	private static final long serialVersionUID = 1L;
	
	public long startTime   ;
	public long endTime     ;
	public long cacheTag    ;
	
	List<MsCacheAction> lstAction;
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public long getCacheTag() {
		return cacheTag;
	}
	
	public void setCacheTag(long cacheTag) {
		this.cacheTag = cacheTag;
	}
	
    /**
     * Despite the name, this is true once endTime reaches or passes cacheTag, not only on
     * equality; for example, endTime 120 with cacheTag 100 gives true.
     */
    public boolean isEndTimeEqualTag() 
    {
        return this.endTime >= this.cacheTag;
    }
	
	public List<MsCacheAction> getLstAction() {
		return lstAction;
	}
	
	public void setLstAction(List<MsCacheAction> lstAction) {
		this.lstAction = lstAction;
	}
	
	public int getTotalCount()
	{
		return ToolUtilities.getObjectSize(lstAction);
	}
}
