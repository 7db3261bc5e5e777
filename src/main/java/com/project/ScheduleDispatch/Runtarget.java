/*
 * Holds either a list of child run targets or a set of properties: the parallel-list flag picks
 * the mode, and each getter returns null for the side not in use.
 */
package com.project.ScheduleDispatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 运行目标类, 包含属性和 runtarget列表
 *
 */


public class Runtarget {

	boolean blParallelList = false;/*是否是运行目标清单*/
	
	List lstChildRuntarget = new ArrayList();
	
	Properties props = new Properties();

	public Runtarget() {}

	public Runtarget(boolean isList) {
		this();
		setParallelList(isList);
	}

	public boolean isParallelList() {
		return blParallelList;
	}

	/**
	 * Switching mode clears the side that becomes inactive, so children or properties set earlier
	 * are lost.
	 */
	public void setParallelList(boolean isList) {
		this.blParallelList = isList;
		if (isParallelList())
			props.clear();
		else
			lstChildRuntarget.clear();
	}

	public List getChildRuntarget() {
		if (isParallelList()) {
			return lstChildRuntarget;
		} else {
			return null;
		}
	}

	public void addChildRuntarget(Runtarget runTgt) {
		if(isParallelList())
			lstChildRuntarget.add(runTgt);
	}
	
	public void clearChildRuntargets() {
		lstChildRuntarget.clear();
	}

	public void setRuntarget(Properties props) {
		if(!isParallelList())
			this.props = props;
	}

	public Properties getProperties() {
		if (isParallelList())
			return null;
		else return props;
	}

}
