/*
 * Holds one task record from a remote task service as a serializable bean and turns it into a
 * multi-line, localized text block. toString returns that same text, so anything that prints the
 * object shows the full description.
 */
package com.telrito.dfc.mgr.mda;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AmsTask implements Serializable{

	private static final long serialVersionUID = 4791253203816915543L;

	private String id;
	private String name;
	private Timestamp createTime;
	private Timestamp lastModified;
	private Date startDate;
	private int importance;
	private float storyPoint;
	private String notes;
	private String demo;
	
	public void setID(String id){this.id = id;}
	public String getID(){return this.id;}
	public void setName(String name) {this.name = name;}
	public String getName() {return this.name;}
	public Timestamp getCreateTime(){return this.createTime;}
	public void setCreateTime(Timestamp createTime){this.createTime = createTime;}
	public Timestamp getLastModified() {return this.lastModified; }
	public void setLastModified(Timestamp lastModified) {	this.lastModified = lastModified;}
	public Date getStartDate() { return this.startDate; }
	public void setStartDate(Date startTime) {	this.startDate = startTime;}
	public int getImportance() { return this.importance; }
	public void setImportance(int importance) {	this.importance = importance;}
	public float getStoryPoint() { return this.storyPoint; }
	public void setStoryPoint(float storyPoint) {	this.storyPoint = storyPoint;}
	public String getNotes() {return this.notes;}
	public void setNotes(String notes) {this.notes = notes;}
	public String getDemo() { return this.demo;	}
	public void setDemo(String demo) {this.demo = demo;	}
	
	/**
	 * Builds one "label : value" line per field, joined by "\n", with each label looked up through
	 * SrvRes by a fixed key. The three time lines are left out when their field is null. Name,
	 * importance and story point always appear, so a null name prints as "null", and importance 3
	 * with story point 5 print as "3" and "5.0". Demo and notes go through ToolUtilities.getString
	 * with an empty default.
	 */
	public String getDesc(){
		String sDesc =  SrvRes.getString("AMS Task Name") + " : " + name;
		if(createTime!=null) sDesc += "\n" +  SrvRes.getString("AMS Create Time") + " : " + ToolUtilities.time2String(createTime.getTime(), false);
		if(lastModified!=null) sDesc += "\n" +  SrvRes.getString("AMS Last Modify") + " : " + ToolUtilities.time2String(lastModified.getTime(), false);
		// The start date is formatted date-only, unlike the two timestamps above, and uses a fresh
		// formatter on each call so no formatter state is shared.
		if(startDate!=null) sDesc += "\n" +  SrvRes.getString("AMS Start Time") + " : " + new SimpleDateFormat("yyyy-MM-dd").format(startDate);
		sDesc += "\n" + SrvRes.getString("AMS Importance") + " : " + importance;
		sDesc += "\n" + SrvRes.getString("AMS Story Point") + " : " + storyPoint;
		sDesc += "\n" + SrvRes.getString("AMS How Demo") + " : " + ToolUtilities.getString(demo, "");
		sDesc += "\n" + SrvRes.getString("AMS Notes") + " : " + ToolUtilities.getString(notes, "");
		return sDesc;
	}
	
	@Override
	public String toString(){return getDesc();}
}
