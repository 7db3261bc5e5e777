/*
 * Settings for a daily data backup job: an enable flag, months to keep, a target path and a
 * source/target encoding pair, with the run time held by the schedule base class. The copy
 * constructor and clone copy each of these fields, and the string accessors convert the run time
 * to and from hours and minutes.
 */
package com.telrito.dfc.backup;

import com.telrito.common.util.EncodeObject;
import com.telrito.common.util.ToolUtilities;
import com.telrito.schedule.inf.AbsScheduleTask;

import java.util.List;

public class BackupTask extends AbsScheduleTask
{
	private static final long serialVersionUID = 6414294015632275515L;

  public static final String sTask_Type = "DATA_BACKUP_SCHEDULED_TASK";

  public static final int NONE_EXPIRE_TIME = -1;

  boolean enable = true;

  int keepMonth = 1;

  String backupFilePath = "Backup";

  /**
   * Both are null unless set.
   */
  String srcEncode = null;
  String destEncode = null;
  
  /**
   * Sets no schedule of its own, so the schedule stays as the base class leaves it, unlike the
   * status task, which sets a one-hour period.
   */
  public BackupTask()
  {
  }
  

	public BackupTask(BackupTask other)
  {
	  super(other);
	  this.enable = other.enable;
	  this.keepMonth = other.keepMonth;
	  this.backupFilePath = other.backupFilePath;
	  this.srcEncode = other.srcEncode;
	  this.destEncode = other.destEncode;
  }

	@Override
  public Object clone()
	{
		return new BackupTask(this);
	}

	public String getTaskType()
  {
	  return sTask_Type;
  }

	public int getKeepMonth()
  {
	  return keepMonth;
  }

	public void setKeepMonth(int keepMonth)
  {
	  this.keepMonth = keepMonth;
  }

	public String getBackupFilePath()
  {
	  return backupFilePath;
  }

	public void setBackupFilePath(String backupFilePath)
  {
	  this.backupFilePath = backupFilePath;
  }
	
	public void setSrcEncode(String v)
	{
		this.srcEncode = v;
	}
	
	public String getSrcEncode()
	{
		return this.srcEncode;
	}

	public void setDestEncode(String v)
	{
		this.destEncode = v;
	}
	
	public String getDestEncode()
	{
		return this.destEncode;
	}
	
	public EncodeObject getEncodeObject() 
	{
		// Builds a new EncodeObject on each call from the current srcEncode and destEncode, either
		// of which may be null.
		return new EncodeObject(srcEncode, destEncode);
	}
	

	public boolean isEnable()
  {
	  return enable;
  }

	public void setEnable(boolean enable)
  {
	  this.enable = enable;
  }


	public String getScheduleTimeString()
	{
		long ltime = this.getScheduleTime();
		int iHH = (int) (ltime / 60 / 60 / 1000l);
		// Gives the minutes left after whole hours. For example, 30,600,000 ms gives iHH 8 and
		// iMin (30,600,000 - 28,800,000) / 60,000 = 30.
		int iMin = (int) ((ltime - iHH * 60 * 60 * 1000) / 60 / 1000l);
		return ToolUtilities.oneInt2TwoChar(iHH) + ":" + ToolUtilities.oneInt2TwoChar(iMin);
	}

	public void setScheduleTimeByString(String sTime)
	{
		// Expects hours and minutes separated by a colon. Integer.parseInt throws
		// NumberFormatException on non-numeric parts, and the seconds are always set to 0.
		List<String> time = ToolUtilities.getSplitedString(sTime, ":");
		String sHH = time.get(0);
		String sMM = time.get(1);
		setScheduleDaily(Integer.parseInt(sHH),Integer.parseInt(sMM), 0);
	}

	@Override
  public String getKey()
	{
		return sTask_Type;
	}

 
  
  
}
