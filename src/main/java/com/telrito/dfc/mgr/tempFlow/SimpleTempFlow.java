/*
 * Holds the summary of a temporary flow: its path, name, an operation time, a pool size, a flag to
 * ignore relations and a list of job links, but no task nodes. Plain getters and setters share
 * these fields, and the display helpers build text from the path and name.
 */
package com.telrito.dfc.mgr.tempFlow;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.PsmJobLink;

import java.io.Serializable;
import java.util.List;

/**
 * 临时流程简单定义空对像, 不包含流程定义具体内容
 * simple define pojo, not contain detail task node
 */
public class SimpleTempFlow implements Serializable{

	/**
	 * Goes between the path and the name in getFullPathAndName, so path "a" and name "b" give
	 * "a//b".
	 */
	public static final String PATH_SEPARATOR = "//";
	
	String fullPath = null;
	String name = null;
	/**
	 * Starts at -1 until setOpTime is called, so a negative value means no time has been set.
	 */
	long opTime = -1;
	int poolSize = 0;
	boolean isIgnoreRelation = false;
	List<PsmJobLink> listRelation = null;
	
	public String getFullPath() {
		return fullPath;
	}
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	/**
	 * Joins through the getters with no empty check, so a null path turns into the text "null" in
	 * the result.
	 */
	public String getFullPathAndName() {
		return getFullPath() + PATH_SEPARATOR + getName();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getOpTime() {
		return opTime;
	}
	public void setOpTime(long opTime) {
		this.opTime = opTime;
	}
	public int getPoolSize() {
		return poolSize;
	}
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}
	public boolean isIgnoreRelation() {
		return isIgnoreRelation;
	}
	public void setIgnoreRelation(boolean isIgnoreRelation) {
		this.isIgnoreRelation = isIgnoreRelation;
	}
	
	public List<PsmJobLink> getListRelation() {
		return listRelation;
	}
	public void setListRelation(List<PsmJobLink> listRelation) {
		this.listRelation = listRelation;
	}
	public String toString(){
		// Shows only the name when the path is null or empty; for path "p" and name "n" it gives
		// "n(Path:p)".
		return getName() + (ToolUtilities.isStringEmpty(getFullPath()) ? "" : "(Path:"+ getFullPath() +")");
	}
}
