/*
 * Runs two kinds of backup configured in conf/BackupConfig.xml: a full data dump (BackupTask)
 * scheduled through TaskManager, and a status zip (BackupStatusTask) run by a polling thread this
 * class starts. Construction registers a scheduler handler, starts ScheduleThread and the polling
 * thread, then calls reload() to read the XML attributes into both tasks; save() rewrites the XML
 * and calls reload(). Both HandleTask methods export through RecoveryMgr into a temporary folder,
 * copy the zip into the backup path and delete the temporary folder. Full dumps go into year/month
 * folders that are pruned by KeepMonth, while a status run deletes the older status files only
 * after the new one is written.
 */
package com.telrito.dfc.backup;

import com.telrito.common.util.EncodeObject;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.XmlHandler;
import com.telrito.common.util.ZipTools;
import com.telrito.dfc.mgr.importExport.RecoveryMgr;
import com.telrito.schedule.ScheduleThread;
import com.telrito.schedule.TaskHandlerFactory;
import com.telrito.schedule.TaskManager;
import com.telrito.schedule.inf.AbstractTaskHandler;
import com.telrito.schedule.inf.ScheduleTask;
import com.telrito.schedule.inf.TaskMgrException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class BackupMgr
{
	public static final String KEY_ENABLE_AUTO_BACKUP = "EnableAuto";
	public static final String KEY_KEEP_MONTH = "KeepMonth";
	public static final String KEY_BACKUP_TIME = "BackupTime";
	public static final String KEY_BACKUP_PATH = "BackupFilePath";
	public static final String KEY_SRC_ENCODE = "srcEncode";
	public static final String KEY_DEST_ENCODE = "destEncode";
	
	public static final String KEY_STATUS_ENABLE_AUTO_BACKUP = "EnableStatus";
	public static final String KEY_STATUS_BACKUP_INTERVAL_MIN = "StatusIntervalMin";
	public static final String KEY_STATUS_KEEP_MONTH = "StatusKeepMonth";

	private static BackupMgr instance = null;

	/**
	 * Static and changed in place by reload, so a reference obtained from getBackupTask keeps
	 * seeing new settings.
	 */
	protected static BackupTask totalTask = new BackupTask();
	/**
	 * Replaced as a whole under the instance lock, and read only through clones.
	 */
	protected static BackupStatusTask _statusTask = new BackupStatusTask();

	public final static String backupConfigPath = "conf/BackupConfig.xml";

	public static final String LOG = "Backup Data Processor";

	public synchronized static BackupMgr getInstance()
	{
		if (instance == null)
		{
			instance = new BackupMgr();
		}
		return instance;
	}

	private BackupMgr()
	{
		// Any failure during setup is logged as fatal, and the instance is still created.
		try
		{
			initTaskHandler();
			reload();
		} catch (Exception exp)
		{
			exp.printStackTrace();
			ToolUtilities.fatal(LOG, "Failed to init Backup config. Error:\n" + ToolUtilities.getExceptionStatck(exp, true));
		}
	}

	public BackupTask getBackupTask()
	{
		return totalTask;
	}

	public synchronized BackupStatusTask getStatusBackupTask()
	{
		// Returns a clone so that changes by the caller have no effect until they are passed to
		// setStatusBackupTask.
		return (BackupStatusTask) _statusTask.clone();
	}

	protected synchronized void setStatusBackupTask(BackupStatusTask statusTask)
	{
		_statusTask = statusTask;
	}

	private void initTaskHandler() throws TaskMgrException
	{
		TaskHandlerFactory taskFack = TaskHandlerFactory.getInstance();
		AbstractTaskHandler taskhandler = new AbstractTaskHandler()
		{
			@Override
			protected void handleTask(ScheduleTask task)
			{
				// Only BackupTask instances are run, and their errors are logged here instead of
				// being thrown to the caller.
				if (task == null)
					return;
				try
				{
					if (task instanceof BackupTask)
					{
						HandleTask((BackupTask) task);
					}
				} catch (Throwable exp)
				{
					ToolUtilities.error(LOG, exp);
				}
			}
		};
		taskFack.putTaskHandler("DATA_BACKUP_SCHEDULED_TASK", taskhandler);

		ScheduleThread sc = ScheduleThread.getInstance();

		try
		{
			// ScheduleThread is shared and is started only when it is not already alive.
			if (!sc.isAlive())
				sc.start();
		} catch (Throwable err)
		{
			ToolUtilities.error(LOG, err);
		}

		// A new polling thread starts every time initTaskHandler runs, which happens in the
		// constructor.
		new Thread("Auto backup status")
		{

			@Override
			public void run()
			{
				// Waits two minutes before the first check.
				ToolUtilities.sleep(2 * 60 * 1000);
				// Starting at -1 lets the first check after the delay run at once if the task is
				// enabled.
				long lastExecuteTime = -1;
				while (true)
				{
					try
					{
						BackupStatusTask task = BackupMgr.getInstance().getStatusBackupTask();
						// With intervalMin 60, runs are at least 3600000 ms apart; since the check
						// happens once a minute, a run can start up to a minute late.
						if (task.isEnable() && System.currentTimeMillis() - lastExecuteTime >= task.getIntervalMin() * 60 * 1000)
						{
							HandleTask(task);
							lastExecuteTime = System.currentTimeMillis();
						}
					} catch (Throwable err)
					{
						ToolUtilities.error(LOG, err);
					}
					ToolUtilities.sleep(1 * 60 * 1000);
				}
			}

		}.start();

	}

	// 设置并写到XML备份文件
	public void save(BackupTask newTask, BackupStatusTask statusTask) throws TaskMgrException, UnsupportedEncodingException, IOException,
			DocumentException
	{
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

		sb.append("\n<!-- Sample\n" + "<BackupConfig\n" + "        EnableAuto=\"true\"\n" + "        KeepMonth=\"6\"\n"
				+ "        BackupTime=\"22:00\"\n" + "        BackupFilePath=\"Backup\"\n" + "       />\n    -->\n");
		sb.append("<BackupConfig");

		// Null encodings are written as empty strings, which reload turns back into null.
		sb.append("\n    EnableAuto=\"").append(newTask.isEnable()).append("\"");
		sb.append("\n    KeepMonth=\"").append(newTask.getKeepMonth()).append("\"");
		sb.append("\n    BackupTime=\"").append(newTask.getScheduleTimeString()).append("\"");

		String encode = newTask.getSrcEncode();
		if (encode == null)
			encode = "";
		sb.append("\n    srcEncode=\"").append(encode).append("\"");

		encode = newTask.getDestEncode();
		if (encode == null)
			encode = "";
		sb.append("\n    destEncode=\"").append(encode).append("\"");

		sb.append("\n    BackupFilePath=\"").append(newTask.getBackupFilePath()).append("\"");

		sb.append("\n    EnableStatus=\"").append(statusTask.isEnable()).append("\"");
		sb.append("\n    StatusIntervalMin=\"").append(statusTask.getIntervalMin()).append("\"");

		sb.append("\n    />\n");
		ToolUtilities.createFile(backupConfigPath, sb.toString(), "UTF-8");

		// Reloading right away keeps the in-memory tasks and the schedule in step with the file
		// just written.
		reload();
	}

	// 重读XML中备份的内容并设置任务
	public void reload() throws IOException, TaskMgrException, DocumentException
	{
		Element root = XmlHandler.getXmlRootFromFile(backupConfigPath);
		// Missing attributes default to enabled, one month kept, a start time of 00:00 and the
		// folder "Backup".
		boolean isEnable = ToolUtilities.getBoolean(root.attributeValue(KEY_ENABLE_AUTO_BACKUP), true);
		// save as month
		Integer KeepMonth = ToolUtilities.getInteger(root.attributeValue(KEY_KEEP_MONTH), 1);
		String sBackupTime = ToolUtilities.getString(root.attributeValue(KEY_BACKUP_TIME), "00:00");
		String sBackupFilePath = ToolUtilities.getString(root.attributeValue(KEY_BACKUP_PATH), "Backup");
		String srcEncode = ToolUtilities.getString(root.attributeValue(KEY_SRC_ENCODE), null);
		String destEncode = ToolUtilities.getString(root.attributeValue(KEY_DEST_ENCODE), null);

		// Blank encodings are treated as unset.
		if (srcEncode != null && srcEncode.trim().length() == 0)
			srcEncode = null;

		if (destEncode != null && destEncode.trim().length() == 0)
			destEncode = null;

		// The task is removed before it is set up again, so it is never scheduled twice, and a
		// disabled task stays removed.
		TaskManager.getInstance().removeTask(totalTask.getKey());

		totalTask.setEnable(isEnable);
		totalTask.setScheduleTimeByString(sBackupTime);
		totalTask.setKeepMonth(KeepMonth);
		totalTask.setBackupFilePath(sBackupFilePath);
		totalTask.setStartTime(0L);

		totalTask.setSrcEncode(srcEncode);
		totalTask.setDestEncode(destEncode);

		if (totalTask.isEnable())
			TaskManager.getInstance().addTask(totalTask);

		// Changes are made on a clone and published together through setStatusBackupTask; the
		// status task uses the same backup folder as the full backup.
		BackupStatusTask orgTask = getStatusBackupTask();
		boolean isEnableStatus = ToolUtilities.getBoolean(root.attributeValue(KEY_STATUS_ENABLE_AUTO_BACKUP), false);
		int iMin = ToolUtilities.getInteger(root.attributeValue(KEY_STATUS_BACKUP_INTERVAL_MIN), 60);

		TaskManager.getInstance().removeTask(orgTask.getKey());

		orgTask.setEnable(isEnableStatus);
		orgTask.setIntervalMin(iMin);
		orgTask.setBackupFilePath(sBackupFilePath);
		orgTask.setStartTime(System.currentTimeMillis());
		setStatusBackupTask(orgTask);
	}

	public void executeByManul(BackupTask backupTask) throws Throwable
	{
		ToolUtilities.info(LOG, "Begin backup manually : " + backupTask);
		HandleTask(backupTask);
	}

	public void executeByManul(BackupStatusTask statusTask) throws Throwable
	{
		ToolUtilities.info(LOG, "Begin backup status manually : " + statusTask);
		HandleTask(statusTask);
	}

	public void HandleTask(BackupTask backupTask) throws Throwable
	{
		// A disabled task does nothing, even when run through executeByManul.
		if (backupTask.isEnable() == false)
			return;
		String sPath = backupTask.getBackupFilePath() + "/";

		ToolUtilities.info(LOG, "Begin backup data to : " + sPath);
		try
		{
			long lTime = System.currentTimeMillis();
			doBackup(sPath, lTime, backupTask.getEncodeObject());
			ToolUtilities.info(LOG, "Backup data finished");

			// 清理过期备份
			int iKeepMonth = backupTask.getKeepMonth();
			if (iKeepMonth > 0)
			{
				doClearBackup(sPath, lTime, iKeepMonth);
				ToolUtilities.info(LOG, "Clean expired backup data finished");
			}
		} catch (Throwable err)
		{
			ToolUtilities.error(LOG, "Backup run failed : \n" + ToolUtilities.getExceptionStatck(err, true));
			// The error is thrown again after logging so that manual callers see the failure.
			throw err;
		}
	}

	public void HandleTask(BackupStatusTask statusTask) throws Throwable
	{
		if (statusTask.isEnable() == false)
			return;
		String sPath = statusTask.getBackupFilePath() + "/";

		ToolUtilities.info(LOG, "Begin backup status to : " + sPath);
		try
		{
			long lTime = System.currentTimeMillis();
			// Existing status files are listed before the new one is written, so the new file is
			// never in the delete list.
			List<File> deleteFiles = new ArrayList<File>();
			File filePath = new File(sPath);
			// listFiles returns null when the folder does not exist yet.
			File[] childFiles = filePath.listFiles();
			if (!ToolUtilities.isObjectEmpty(childFiles))
			{
				for (File childFile : childFiles)
				{
					// 文件夹不处理
					if (childFile.isDirectory())
						continue;

					if (childFile.getName().startsWith(STATUS_FILE_PREFIX))
						deleteFiles.add(childFile);
				}
			}

			String sNewFile = doBackupStatus(sPath, lTime);
			ToolUtilities.info(LOG, "Backup data finished : " + sNewFile);

			// 成功才清理 之前的
			for (File delFile : deleteFiles)
			{
				ToolUtilities.deleteFileFolder(delFile);
			}

		} catch (Throwable err)
		{
			ToolUtilities.error(LOG, "Backup run failed : \n" + ToolUtilities.getExceptionStatck(err, true));
			throw err;
		}
	}

	protected boolean _isRunning = false;

	protected synchronized void setRunning(boolean running)
	{
		_isRunning = running;
	}

	protected synchronized boolean isRunning()
	{
		return _isRunning;
	}

	protected boolean _isRunningStatus = false;

	protected synchronized void setRunningStatus(boolean running)
	{
		_isRunningStatus = running;
	}

	protected synchronized boolean isRunningStatus()
	{
		return _isRunningStatus;
	}

	public static final String STATUS_FILE_PREFIX = "DSP_Core_Status_";

	/**
	 * 执行备份(状态文件和备份放一个地方)
	 * 
	 * @param sPath
	 * @param lTime
	 * @throws Exception
	 */
	protected String doBackupStatus(String sPath, long lTime) throws Exception
	{
		// A second run while one is in progress fails with an exception instead of waiting.
		if (isRunningStatus())
			throw new Exception(SrvRes.getString("Backup process was already started"));
		setRunningStatus(true);
		try
		{
			Calendar cal = ToolUtilities.time2Calendar(lTime);
			// Calendar.MONTH counts from 0, so 1 is added; every field is zero-padded, giving the
			// prefix followed by year_month_day_hour_minute_second and ".zip".
			String sFileName = STATUS_FILE_PREFIX + String.format("%04d_%02d_%02d_%02d_%02d_%02d", cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND))
					+ ".zip";
			String sTotalPath = sPath + "/";
			// Each run exports into its own temporary folder, so a partial export never appears in
			// the backup folder; the finally block deletes that folder.
			String sTempPath = sTotalPath + "/" + "temp_" + ToolUtilities.allockUUID() + "/";
			String sTotalFileName = sTempPath + sFileName;
			try
			{
				RecoveryMgr.getInstance().exportStatusZipFileAndWait(sTotalFileName, false);
				ToolUtilities.copyFile(sTotalFileName, sTotalPath, true);
				return sTotalPath + sFileName;
			} catch (Throwable exp)
			{
				throw new Exception(SrvRes.getString("Error occurs to backup in background"), exp);
			}
			finally
			{
				ToolUtilities.deleteFileFolder(sTempPath);
			}
		} finally
		{
			setRunningStatus(false);
		}

	}

	/**
	 * 执行备份
	 * 
	 * @param sPath
	 * @param lTime
	 * @throws Exception
	 */
	protected void doBackup(String sPath, long lTime, EncodeObject encodeObj) throws Exception
	{
		if (isRunning())
			throw new Exception(SrvRes.getString("Backup process was already started"));
		setRunning(true);
		try
		{
			Calendar cal = ToolUtilities.time2Calendar(lTime);
			String sYear = String.format("%04d", cal.get(Calendar.YEAR));
			String sMonth = String.format("%02d", cal.get(Calendar.MONTH) + 1);
			String sFileName = String.format("%04d_%02d_%02d_%02d_%02d_%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			// Dumps go to <path>/<yyyy>/<MM>/, the layout that clearExpiredYear and
			// clearExpiredMonth rely on.
			String sTotalPath = sPath + "/" + sYear + "/" + sMonth + "/";
			String sTempPath = sTotalPath + "/" + "temp_" + ToolUtilities.allocRandomID() + "/";
			String sTotalFileName = sTempPath + "DFC_Dump_" + sFileName + ".zip";
			try
			{
				RecoveryMgr.getInstance().exportAllAndWait(sTotalFileName);
				ToolUtilities.copyFile(sTotalFileName, sTotalPath, true);
			} catch (Throwable exp)
			{
				throw new Exception(SrvRes.getString("Error occurs to backup in background"), exp);
			}
			finally
			{
				ToolUtilities.deleteFileFolder(sTempPath);
			}
		} finally
		{
			setRunning(false);
		}

	}

	/**
	 * 从指定目录找到并且清理过期的备份文件
	 * 
	 * @param sPath
	 * @param lTime
	 */
	public void doClearBackup(String sPath, long lTime, int iKeepMonth)
	{
		File parentFolder = new File(sPath);
		clearExpiredYear(parentFolder, lTime, iKeepMonth);
	}

	/**
	 * 清理过期Year
	 * 
	 * @param parentFolder
	 * @param lCurrentTime
	 * @param iKeepMonth
	 */
	public void clearExpiredYear(File parentFolder, long lCurrentTime, int iKeepMonth)
	{
		Calendar cal = ToolUtilities.time2Calendar(lCurrentTime);
		// For example, in March with 6 months kept, the cutoff falls in September of the previous
		// year; earlier years are deleted, and that year is checked month by month.
		cal.add(Calendar.MONTH, -1 * iKeepMonth);
		int iMinYear = cal.get(Calendar.YEAR);
		File[] allYearFolder = parentFolder.listFiles();
		// listFiles returns null when the folder is missing or can't be read.
		for (File yearFolder : allYearFolder)
		{
			// A name that is not a year reads as Integer.MAX_VALUE, so that entry is left alone.
			int iYear = ToolUtilities.getInteger(yearFolder.getName(), Integer.MAX_VALUE);
			if (iYear < iMinYear)
			{
				// 如果年份小于保留的最小年份，删除整个文件夹
				ToolUtilities.deleteFileFolder(yearFolder);
				ToolUtilities.warning(LOG, "Delete backup folder : " + yearFolder.getAbsolutePath());
			}
			else if (iYear == iMinYear)
				// 在最小年份中找到过期月份
				clearExpiredMonth(yearFolder, lCurrentTime, iKeepMonth);
		}
	}

	/**
	 * 清理过期Month
	 * 
	 * @param yearFolder
	 * @param lCurrentTime
	 * @param iKeepMonth
	 */
	public void clearExpiredMonth(File yearFolder, long lCurrentTime, int iKeepMonth)
	{
		Calendar cal = ToolUtilities.time2Calendar(lCurrentTime);
		cal.add(Calendar.MONTH, -1 * iKeepMonth);
		int iMinYear = cal.get(Calendar.YEAR);
		int iMinMonth = cal.get(Calendar.MONTH) + 1;

		// Does nothing unless this folder is the cutoff year, even when called directly.
		int iFolderYear = ToolUtilities.getInteger(yearFolder.getName(), -1);
		if (iFolderYear != iMinYear)
			return;

		File[] allMonthFolder = yearFolder.listFiles();
		for (File monthFolder : allMonthFolder)
		{
			// Non-numeric names read as 0, which is below any cutoff month, so they are deleted;
			// with a September cutoff, months 01 to 08 go and the cutoff month stays.
			int iMonth = ToolUtilities.getInteger(monthFolder.getName(), 0);
			if (iMonth < iMinMonth)
			{
				// 如果月份小于保留的最小月份，删除此文件夹
				ToolUtilities.deleteFileFolder(monthFolder);
				ToolUtilities.warning(LOG, "Delete backup folder : " + monthFolder.getAbsolutePath());
			}
		}
	}

	public static void main(String[] args)
	{
		// Stand-alone entry point that zips the logs folder and does not use the manager.
		ZipTools zip = new ZipTools();
		try
		{
			zip.compressDirZipFile("c:/outfile.zip", "logs", "");
		} catch (IOException exp)
		{
			exp.printStackTrace();
		} catch (InterruptedException exp)
		{
			exp.printStackTrace();
		}

	}

}
