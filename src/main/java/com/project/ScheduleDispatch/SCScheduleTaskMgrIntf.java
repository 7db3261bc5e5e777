/*
 * Remote contract for managing scheduled task records and their folders. The RMI-exported
 * implementation serves reads from its cache and applies each change to both the store and the
 * scheduler queues, so changes made through this interface take effect in the queues as well as
 * the store.
 */
package com.project.ScheduleDispatch;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import modeldef.com.project.ScheduleDispatch.SCScheduleTaskMo;
import modeldef.com.project.ScheduleDispatch.TaskFolder;

public interface SCScheduleTaskMgrIntf extends Remote {
	 
	 public void ping() throws RemoteException;
	 
	 public  List<SCScheduleTaskMo>  getAllTasks() throws Exception;

	 public List<SCScheduleTaskMo> getChildTasks(String sFolderID) throws Exception;
	 
	 public List<SCScheduleTaskMo>  getAllChildTasks(String sFolderID) throws Exception;
	
	 public SCScheduleTaskMo update(SCScheduleTaskMo task) throws Exception;

	 public void remove(String moID) throws Exception;
	 
	 public void remove(SCScheduleTaskMo task) throws Exception;

	 public SCScheduleTaskMo create(SCScheduleTaskMo qoTask) throws Exception;
	
	 public TaskFolder createFolder(TaskFolder folder) throws Exception;

	 /**
	  * The implementation removes every task whose PDN contains folderID before deleting the
	  * folder.
	  */
	 public void removeFolder(String folderID) throws Exception;
	
	 public void updateFolder(TaskFolder folder) throws Exception;
	 
	 public void changeTaskState(SCScheduleTaskMo task , int state) throws Exception;
	 
	 public  List<TaskFolder> getChildFolders(String sParentID) throws Exception;

	public static final String 	SERVICE_SCHEDULE_TASK_MGR = "SERVICE_SCHEDULE_TASK_MGR";
	
}
