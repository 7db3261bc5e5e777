/*
 * Settings for a repeating flow-status backup job. The job has an enable flag and a target path,
 * plus a millisecond period kept by the schedule base class, which the minute accessors convert to
 * and from.
 */
package com.telrito.dfc.backup;

import com.telrito.schedule.inf.AbsScheduleTask;

public class BackupStatusTask extends AbsScheduleTask
{
	private static final long serialVersionUID = -2336799714516086612L;

  public static final String sTask_Type = "FLOW_STATUS_BACKUP_SCHEDULED_TASK";

  public static final int NONE_EXPIRE_TIME = -1;

  boolean enable = true;

  String backupFilePath = "Backup";

  public BackupStatusTask()
  {
  	// The default period is one hour: 1 * 60 * 60 * 1000 = 3,600,000 ms.
  	setScheduleAnytime(1L * 60 * 60 * 1000L);
  }
  

	public BackupStatusTask(BackupStatusTask other)
  {
	  super(other);
	  this.enable = other.enable;
	  this.backupFilePath = other.backupFilePath;
  }

	@Override
  public Object clone()
	{
		return new BackupStatusTask(this);
	}

	public String getTaskType()
  {
	  return sTask_Type;
  }

	public String getBackupFilePath()
  {
	  return backupFilePath;
  }

	public void setBackupFilePath(String backupFilePath)
  {
	  this.backupFilePath = backupFilePath;
  }

	public boolean isEnable()
  {
	  return enable;
  }

	public void setEnable(boolean enable)
  {
	  this.enable = enable;
  }

	public int getIntervalMin()
	{
		// Truncates to whole minutes, so a 90,000 ms period reads back as 1.
		return (int) (getScheduleTime() / 60 / 1000);
	}

	public void setIntervalMin(int intervalMin)
	{
		int m = 1 * 60;
		m = m * 1000;
		// The product is computed in int, so any value above 35,791 minutes exceeds
		// Integer.MAX_VALUE and wraps before it reaches the scheduler.
		m = intervalMin * m;
		setScheduleAnytime(m);
	}

	@Override
  public String getKey()
	{
		// Returns the type constant, so every instance yields the same key.
		return sTask_Type;
	}
  
  
}
