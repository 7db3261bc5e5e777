/*
 * Keeps the scheduled task records in an in-memory cache keyed by RDN, and turns each record's
 * timer triggers into SCTask entries in the shared TaskManager or MyPeriodTaskMgr. The singleton
 * is exported over RMI and set up in order: handler registration and scheduler start, then loading
 * every stored task into the cache and the queues. Create, update and remove write to
 * SCScheduleMoMgr first and then change the cache, which adds or removes the matching queue
 * entries. When the scheduler fires, QoTaskHandler calls onHandleTask, which runs the task or a
 * freshly created child on RunningPool. A synchronized set of running keys keeps one task key from
 * running twice at once.
 */
package com.project.ScheduleDispatch;

import com.telrito.common.util.ThreadPool;
import com.telrito.common.util.ToolUtilities;
import com.telrito.jmxfw.util.rmi.RmiFactory;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.mgr.MDUtil;
import com.telrito.schedule.ScheduleThread;
import com.telrito.schedule.TaskChangeListener;
import com.telrito.schedule.TaskHandlerFactory;
import com.telrito.schedule.TaskManager;
import com.telrito.schedule.inf.AbstractTaskHandler;
import com.telrito.schedule.inf.ScheduleTask;
import com.telrito.schedule.inf.TaskMgrException;

import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import modeldef.com.project.ScheduleDispatch.SCScheduleTaskMo;
import modeldef.com.project.ScheduleDispatch.TaskFolder;
import modeldef.com.project.ScheduleDispatch.TimerTrigger;

public class SCScheduleTaskMgr extends RemoteObject implements SCScheduleTaskMgrIntf {
	 
	 private static final long serialVersionUID = -2007671835900477002L;
	
	private static final String msg = "SysLog";
	 
	 public static final String LOG = "ScheduleTaskMgr";
	 
	 /**
	  * When true, child tasks are queued in MyPeriodTaskMgr instead of TaskManager, and the child
	  * task type gets no handler of its own.
	  */
	 boolean blUseMyTimmer = true;
	 
	 /**
	  * Callback the scheduler invokes for the master task type; a TaskMgrException is printed, not
	  * rethrown.
	  */
	 public class QoTaskHandler extends AbstractTaskHandler{
			protected void handleTask(ScheduleTask task) {
				try {
					onHandleTask(task);
				} catch (TaskMgrException exp) {
					exp.printStackTrace();
				}
			}
	 }
	 
	 private static SCScheduleTaskMgr s_Instance = null;
	 
	 /**
	  * If the constructor throws, the stack trace is printed and null is returned, so the next
	  * call tries to build the instance again.
	  */
	 public static synchronized SCScheduleTaskMgr getInstance(){
	 	if(s_Instance == null){
				try {
					s_Instance = new SCScheduleTaskMgr();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		return s_Instance;
	 }
	 
	 ThreadPool RunningPool = new ThreadPool();
	 
		 /**
		  * Ignores null and non-SCTask input. A master with a child definition creates a child
		  * stamped with the current time, replaces any queued copy of it through removeFrmQueue
		  * and addToQueue, and runs the child instead of the master.
		  */
		 public void onHandleTask(ScheduleTask task) throws TaskMgrException{
			 if(task == null || !(task instanceof SCTask)){
				 return;
			 }
			 
			 SCTask qoTask = (SCTask)task;
			 
			if(qoTask.hasChildTask()){
				ToolUtilities.debug(LOG , "Scheduled Master Task : " + qoTask);
				
				SCTask childTask = qoTask.createChildTask(System.currentTimeMillis());
				
				getInstance().removeFrmQueue(childTask);
				getInstance().addToQueue(childTask , true);
				 
				ToolUtilities.debug(LOG , "Scheduled This Task : " + childTask);
				getInstance().RunningPool.run(new OneTaskWorker(childTask));
			}else{
				ToolUtilities.debug(LOG , "Scheduled This Task : " + qoTask);
				getInstance().RunningPool.run(new OneTaskWorker(qoTask));
			}
			
		 }
	 
	 /**
	  * The object is exported through RmiFactory before initTaskMgr and initAllTasks run, and
	  * either failure is logged and rethrown, so getInstance gets no instance.
	  */
	 private SCScheduleTaskMgr() throws Exception {
		 RmiFactory.getInstance().UnicastRemoteObject(this);
		 
		try {
			initTaskMgr();
		} catch (Exception exp) {
			ToolUtilities.error(LOG, exp );
			throw exp;
		}
	
		try {
			initAllTasks();
		} catch (Exception exp) {
			ToolUtilities.error(LOG, exp );
			throw exp;
		}
	 }
	
	 /**
	  * The pool is bounded to 1..100 workers, the handler is bound to the master task type, the
	  * scheduler tick is set to 1000, the scheduler thread is started only if not yet alive, and a
	  * listener copies runtime state changes back into the stored records.
	  */
	 protected void initTaskMgr() throws TaskMgrException{
		 RunningPool.setMinSize(1);
		 RunningPool.setMaximumSize(100);
		 TaskHandlerFactory taskFack = TaskHandlerFactory.getInstance();
		 QoTaskHandler taskhandler = new QoTaskHandler();
		 taskFack.putTaskHandler(SCTask.getQoTaskType(),   taskhandler );
		 
		 if(!blUseMyTimmer){
			 taskFack.putTaskHandler(SCTask.getChildQoTaskType(), taskhandler );
		 }
		 
		 ScheduleThread sc = ScheduleThread.getInstance();
		 
		 sc.setScheduleTime(1000);
		 
		 try{
			 if(!ScheduleThread.getInstance().isAlive()){
				 ScheduleThread.getInstance().start();
			 }
		 }catch(Throwable err){
			 ToolUtilities.error(LOG, err);
		 }
		
		 
		 TaskManager.getInstance().addTaskChangeListerner( new AloneTaskChangeLsn() );
	 }
	 
	 /**
	  * Keys of tasks whose worker is currently executing; only read and written under this
	  * instance's lock.
	  */
	 private Set<String>  setRunningTask = new TreeSet<String>();
	 
	 /**
	  * Claims sKey: returns true if another worker already holds it, otherwise records it and
	  * returns false.
	  */
	 protected synchronized boolean registRunningTask(String sKey){
		 if(setRunningTask.contains(sKey))
			 return true;
		 setRunningTask.add( sKey );
		 return false;
	 }
	 
	 protected synchronized void unregistRunningTask(String sKey){
		 if(sKey == null)
			 return;
		 setRunningTask.remove(sKey);
	 }
	 
	 /**
	  * Runs one firing of a task on the pool, taking the task key first and releasing it in the
	  * finally block, so a second firing of the same key while the first runs is logged and
	  * dropped.
	  */
	 public static class OneTaskWorker implements Runnable{
		 SCTask _task = null;
		 public OneTaskWorker(SCTask qoTask){
			 _task = qoTask;
		 }

		public void run() {
			boolean blRunning = SCScheduleTaskMgr.getInstance().registRunningTask(_task.getKey());
			if( blRunning ){
				ToolUtilities.warning( SCScheduleTaskMgr.LOG , "Task is already running and one time schedulering will be ignored : " + _task );
				return;
			}
			
			try{
				long lRegistTime = System.currentTimeMillis();
				ToolUtilities.info(SCScheduleTaskMgr.LOG, "Execute Schedule Task: " + _task.getTaskMo() );
			}catch(Throwable exp){
				ToolUtilities.error( SCScheduleTaskMgr.LOG , "Error ocuse when execute QoTask : " +  _task , exp );
			}finally{
				SCScheduleTaskMgr.getInstance().unregistRunningTask(_task.getKey());
			}
		

		}
	 }
	 
	 /**
	  * Run statistics are written to the cached record, not to mo; elapsed time is end minus
	  * schedule time, e.g. 4500 - 1000 = 3500. If the record is gone from the cache, the queue
	  * entries built from mo's timers are removed instead; a persistence failure is logged as
	  * fatal and not thrown.
	  */
	 protected synchronized void updateTaskRunInfo(long lScheduleTime , long lEndTime , SCScheduleTaskMo mo, boolean blRunTotalSuccess , String sErrorInfo , String sDetailError) throws McValidationException{
		SCScheduleTaskMo realMo = mapMoCache.get(mo.getRDN());
		if(realMo == null){
			removeFrmCache(mo);
			ToolUtilities.error(LOG, "Found a running QOTask has problem, Schedule Task Mo is not existe : " + mo + ". Force to remove it OK.");
			return;
		}
		
		realMo.setLastRunTime( lScheduleTime );
		realMo.setLastRunTimeComsuming( lEndTime - lScheduleTime );
		realMo.setRunTimes( realMo.getRunTimes() + 1);
		realMo.setLastRunSuccess(blRunTotalSuccess);
		realMo.setLastRunErrorMsg(sErrorInfo );
		realMo.setLastRunErrorDetail(sDetailError);
		
		try {
			SCScheduleMoMgr.update(realMo);
		} catch (Exception exp) {
			ToolUtilities.fatal(LOG, "Failed to update task run information\n" + ToolUtilities.getExceptionStatck(exp, true));
		}
	 }

	 /**
	  * A record that fails to convert or cache is logged and skipped, so one bad record does not
	  * stop the others; an McException from loading the list is logged and not rethrown.
	  */
	 protected synchronized void initAllTasks() throws Exception{
		 try {
			
			 List lstTaskMos = SCScheduleMoMgr.getTaskMo();
			 Iterator<ManagedData> it = lstTaskMos.iterator();
			 SCScheduleTaskMo taskMo = null;
			 while( it.hasNext() ){
				 taskMo = (SCScheduleTaskMo)it.next();
				 
					try{
						List<TimerTrigger> li =	taskMo.getListTimer();
					 	addToCache( taskMo );
					}catch(Throwable err){
						ToolUtilities.error( LOG , "Failed to Convert and cache QOTask from Misc MO:" + taskMo , err );
					}
			 }
		} catch (McException exp) {
			ToolUtilities.error(LOG, exp);
		}
	 }
	 
	/**
	 * Has no body; a call that returns is its only effect.
	 */
	@Override
	public void ping(){
		
	}
	
	/**
	 * Returns the cached instances, which carry current run statistics, for the direct children
	 * stored under the folder; stored records missing from the cache are left out.
	 */
	public synchronized List<SCScheduleTaskMo> getChildTasks(String sFolderID) throws Exception{
		List allTasks = SCScheduleMoMgr.getTransaction().getChildMOList(sFolderID, MDUtil.getClassNameForSysteMO(SCScheduleTaskMo.class) );
		List<SCScheduleTaskMo> lstReturnTasks = new ArrayList<SCScheduleTaskMo>();
		for(int i=0;i<allTasks.size();i++){
			SCScheduleTaskMo dbMo = (SCScheduleTaskMo)allTasks.get(i);
			if( mapMoCache.containsKey(dbMo.getRDN()) ){
				lstReturnTasks.add( mapMoCache.get(dbMo.getRDN()) );
			}
		}
		return lstReturnTasks;
	}
	
	/**
	 * An empty folder ID returns every cached task; otherwise the match is a LIKE on PDN with
	 * wildcards on both sides, so any PDN that contains sFolderID anywhere is included.
	 */
	public synchronized  List<SCScheduleTaskMo>  getAllChildTasks(String sFolderID) throws Exception {
		List lstMos = null;
		if( ToolUtilities.isStringEmpty(sFolderID) ){
			lstMos = SCScheduleMoMgr.getTransaction().getMOList( MDUtil.getClassNameForSysteMO(SCScheduleTaskMo.class) );
		}else{
			LikeNameValuePair likePair = new LikeNameValuePair("PDN" , "%" + sFolderID + "%" , false);
			lstMos =  SCScheduleMoMgr.getTransaction(). getMOList( MDUtil.getClassNameForSysteMO( SCScheduleTaskMo.class ) , (NameValuePair)likePair);
		}
		
		List<SCScheduleTaskMo> lstReturnTasks = new ArrayList<SCScheduleTaskMo>();
		for(int i=0;i<lstMos.size();i++){
			SCScheduleTaskMo dbMo = (SCScheduleTaskMo)lstMos.get(i);
			if( mapMoCache.containsKey(dbMo.getRDN()) ){
				lstReturnTasks.add( mapMoCache.get(dbMo.getRDN()) );
			}
		}
		
		return lstReturnTasks;
	}

	@Override	
	public synchronized  List<SCScheduleTaskMo>  getAllTasks() throws Exception {
		// A new list, so callers cannot change the cache; entries come in RDN order from the
		// TreeMap.
		List<SCScheduleTaskMo> lstAll = new ArrayList<SCScheduleTaskMo>();
		lstAll.addAll( mapMoCache.values() );
		return lstAll;
	}

	/**
	 * An empty conversion result keeps whatever run targets the record already had.
	 */
	protected void  prepareTaskRunTargets(SCScheduleTaskMo task) throws Exception{
		String sRunTargets = task.convertSimple2RunTarget();
		
		if(ToolUtilities.isStringEmpty(sRunTargets)){
			return;
		}
		task.setRunTargets( sRunTargets );
	}
	
	/**
	 * The task's RDN must already be in the cache, since oldTask is used without a null check. The
	 * stored record and its queue entries are removed, run statistics are carried over from the
	 * cached copy, then the record is created again, and the returned object is the one cached and
	 * queued.
	 */
	public synchronized SCScheduleTaskMo update(SCScheduleTaskMo task) throws Exception {
		try {
			prepareTaskRunTargets(task);
			System.out.println("Update one schedule task : " + task);
			ToolUtilities.debug(LOG , "Update one schedule task : " + task);
			SCScheduleMoMgr.deleteTask(task);
			SCScheduleTaskMo oldTask = mapMoCache.get(task.getRDN());
			removeFrmCache(oldTask);
			task.setLastRunTime( oldTask.getLastRunTime() );
			task.setRunTimes( oldTask.getRunTimes() );
			task.setLastRunTimeComsuming( oldTask.getLastRunTimeComsuming() );
			task.setLastRunSuccess(oldTask.isLastRunSuccess() );
			
			task.setLastRunErrorMsg(oldTask.getLastRunErrorMsg());
			task.setLastRunErrorDetail(oldTask.getLastRunErrorDetail());
			
			task = SCScheduleMoMgr.createTask(task);
			
			addToCache( task );
			return task;
		} catch (Exception err) {
			ToolUtilities.error(LOG , "Failed to remove qoTask:" + task , err);
			throw err;
		}
	}
	
	/**
	 * Loads the record by ID from the store and then removes it like a record passed in directly.
	 */
	public synchronized void remove(String moID) throws Exception{
		SCScheduleTaskMo mo = (SCScheduleTaskMo)SCScheduleMoMgr.get(moID);
		remove(mo);
	}

	/**
	 * Uses the substring PDN match of getAllChildTasks, removes each matched task from store,
	 * cache and queues, and only then deletes the folder itself.
	 */
	public synchronized void removeFolder(String folderID) throws Exception {
		List<SCScheduleTaskMo> lstAllChildTasks = getAllChildTasks(folderID);
		for(int i=0;i<lstAllChildTasks.size();i++){
			remove(lstAllChildTasks.get(i));
		}
		SCScheduleMoMgr.delete(folderID);
	}
	
	/**
	 * The stored record is deleted before the cache and queues are cleared; if the delete throws,
	 * the cache is left unchanged and the error is rethrown.
	 */
	public synchronized void remove(SCScheduleTaskMo task) throws Exception {
		try {
			System.out.println("Delete one schedule task : " + task);
			ToolUtilities.debug(LOG , "Delete one schedule task : " + task);
			SCScheduleMoMgr.deleteTask(task);
			removeFrmCache(task);
		} catch (Exception err) {
			ToolUtilities.error(LOG , "Failed to remove qoTask:" + task , err);
			throw err;
		}
	}
	
	public synchronized void changeTaskState(SCScheduleTaskMo task , int state) throws Exception{
	
	}
	
	public  List<TaskFolder> getChildFolders(String sParentID) throws Exception{
		return SCScheduleMoMgr.getChildFolders( sParentID );
	}

	public synchronized SCScheduleTaskMo create(SCScheduleTaskMo qoTask) throws Exception {
		try {
			System.out.println("Create one schedule task : " + qoTask);
			ToolUtilities.debug(LOG , "Create one schedule task : " + qoTask);
			prepareTaskRunTargets(qoTask);
			SCScheduleTaskMo newTask = SCScheduleMoMgr.createTask(qoTask);
			addToCache( newTask );
			return newTask;
		} catch (Exception err) {
			ToolUtilities.error(LOG , "Failed to save qoTask to DB:" + qoTask , err);
			throw err;
		}
	}
	
	public TaskFolder createFolder(TaskFolder folder) throws Exception{
		 return (TaskFolder)SCScheduleMoMgr.create(folder);
	}

	public void updateFolder(TaskFolder folder) throws Exception {
		SCScheduleMoMgr.update(folder);
	}

	/**
	 * RDN to record; the records here are the copies updated with run information and timer state.
	 */
	protected Map<String , SCScheduleTaskMo> mapMoCache = new TreeMap<String , SCScheduleTaskMo>();

	/**
	 * Each timer trigger becomes its own SCTask that points back to the record, queued as a master
	 * task.
	 */
	protected synchronized void addToCache( SCScheduleTaskMo mo ) throws TaskMgrException{
		mapMoCache.put(mo.getRDN() , mo);
		List<TimerTrigger> lstTimmer = mo.getListTimer();
		for(int i=0;i<lstTimmer.size();i++){
			TimerTrigger timmer = lstTimmer.get(i);
			SCTask qoTask = SCTask.mo2task(timmer);
			qoTask.taskMo = mo;
			addToQueue( qoTask , false );
		}
	}
	
	/**
	 * The SCTask rebuilt from each timer is used only for its keys, which removeFrmQueue uses to
	 * find the queued entries.
	 */
	protected synchronized void removeFrmCache( SCScheduleTaskMo mo ){
		mapMoCache.remove(mo.getRDN());
		List<TimerTrigger> lstTimmer = mo.getListTimer();
		for(int i=0;i<lstTimmer.size();i++){
			TimerTrigger timmer = lstTimmer.get(i);
			removeFrmQueue(SCTask.mo2task(timmer));
		}
	}
	
	/**
	 * Queue failures are logged and swallowed, not thrown to the caller. Child tasks go to
	 * MyPeriodTaskMgr when blUseMyTimmer is set; everything else goes to TaskManager, and a master
	 * with children (except schedule type 4) may also start a child for a cycle already in
	 * progress.
	 */
	public void addToQueue(SCTask qoTask , boolean blChildTask) throws TaskMgrException {
		try {
			ToolUtilities.warning(LOG, "Try to add task to schedule manager:" + qoTask);
			
			System.out.println(qoTask.getName() + " - Start Time:"+ToolUtilities.time2String(qoTask.getStartTime()));
			
			System.out.println(qoTask.getName() + " - Next Time:"+ToolUtilities.time2String(qoTask.getNextScheduleTime(System.currentTimeMillis())));

			if(blUseMyTimmer && blChildTask){
				MyPeriodTaskMgr.getInstance().addTask(qoTask);
			}else{
				TaskManager.getInstance().addTask(qoTask);
				
				if( qoTask.hasChildTask() && qoTask.getScheduleType() != 4 ){
					long lCurrentTime = System.currentTimeMillis();
					// look back one day for the most recent master schedule
					long lLastScheduleTime = lCurrentTime - 86400000L;
					// Example: a master that fires daily at 08:00, queued at 10:00, gets 08:00
					// today from the time one day back; that is before now, so a child for the
					// 08:00 cycle is created and queued if its stop time is still after 10:00.
					long lTime = qoTask.getNextScheduleTime( lLastScheduleTime );
					ToolUtilities.warning(LOG, "Calculate child task last scheduled time should be : " + ToolUtilities.time2String(lTime, true) +  ". And current actual time is : " + ToolUtilities.time2String(lCurrentTime, true));
					if(lTime < lCurrentTime){
						SCTask childTask = qoTask.createChildTask( lTime );
						
						ToolUtilities.warning(LOG, "Child task will start(Task Name=" + childTask + "). The stop time of child task in this cycle is " + ToolUtilities.time2String(childTask.getStopTime()));
						ToolUtilities.time2String(childTask.getStopTime());
						
						if(lCurrentTime < childTask.getStopTime()){
							// The child is queued from a new thread through a second addToQueue
							// call with blChildTask true.
							new Thread( new ToolUtilities.USRunnable(new Object[]{childTask}){
								public void run() {
									try {
										SCScheduleTaskMgr.getInstance().addToQueue( (SCTask)getParam(0) , true );
									} catch (TaskMgrException exp) {
										exp.printStackTrace();
									}
									
								}}
							).start();
						}
					}
				}
			}
			
		} catch (TaskMgrException exp) {
			ToolUtilities.error(LOG , "Failed to add task to schedule manager:" + qoTask, exp);
		}
	}
	
    /**
     * Removes the master and child keys from both managers and clears their running flags, so the
     * entry is removed whichever manager holds it.
     */
    protected void removeFrmQueue( SCTask qoTask ){
		try {
			ToolUtilities.warning(LOG, "Try to remove task from schedule manager:" + qoTask + "\nCurrent Stack:" + ToolUtilities.getCurrentStack(true, true, true) );
			if(qoTask.hasChildTask()){
				unregistRunningTask(qoTask.getChildTaskKey() );
				TaskManager.getInstance().removeTask(qoTask.getChildTaskKey());	
				MyPeriodTaskMgr.getInstance().removeTask(qoTask.getChildTaskKey());
			}
			unregistRunningTask(qoTask.getKey() );
			TaskManager.getInstance().removeTask(qoTask.getKey());
			MyPeriodTaskMgr.getInstance().removeTask(qoTask.getKey());
		} catch (TaskMgrException exp) {
			ToolUtilities.error(LOG , "Failed to remove task from schedule manager:" + qoTask, exp);
		}
	}
    
    public SCTask testCreate(String sName ,long lStartTime , int ChildInterval , int ChildLifeTime , int ChildMaxRunTimes) throws Throwable{
  
		
		List<ScheduleTask> lstallTask = TaskManager.getInstance().getAllTasks();
		for(int i=0;i<lstallTask.size();i++){
		
			TaskManager.getInstance().removeTask(lstallTask.get(i).getKey());	
			MyPeriodTaskMgr.getInstance().removeTask(lstallTask.get(i).getKey());
		}
    	
    	SCTask task = new SCTask();
    	
    	task.setName(sName);
    	System.out.println(ToolUtilities.time2String(lStartTime));
    	Calendar cal = ToolUtilities.getCurrentTime();
    	cal.setTimeInMillis(1000L);
    	task.setScheduleDaily(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    	task.setStartTime( lStartTime);
    	task.setScheduleAnytime(60000L);
    	task.setChildTask( ChildInterval, ChildLifeTime, ChildMaxRunTimes);
    
    	
    	System.out.println("====>" + ToolUtilities.time2String(cal.getTimeInMillis()));
    	
    	return null;
    	
    	
    }

	/**
	 * Forwards runtime changes to the singleton; state-change callbacks are ignored.
	 */
	class AloneTaskChangeLsn implements TaskChangeListener{

		public void onChangeRuntimes(ScheduleTask task) {
			SCScheduleTaskMgr.getInstance().onChangeRuntimes(task);
		}

		public void onChangeTaskState(ScheduleTask task, int newState) {
		
		}
		
	}
	
	/**
	 * Writes the scheduler's state for a task back to the matching timer of the cached record and
	 * saves it only when the state differs. If the record is gone from the cache, the task is
	 * taken off the queue; a missing timer is ignored.
	 */
	public void onChangeRuntimes(ScheduleTask task ) {
		if(!(task instanceof SCTask))
			return;
		SCTask qoTask = null;
		qoTask = (SCTask)task;
		qoTask.getMoID();

		SCScheduleTaskMo taskMo = qoTask.getTaskMo();
		SCScheduleTaskMo realMo = mapMoCache.get( taskMo.getRDN() );
		if(realMo == null){
			removeFrmQueue(qoTask);
			ToolUtilities.error(LOG, "Found a running QOTask has problem, Schedule Task Mo is not existe : " + taskMo);
			return;
		}
		
		TimerTrigger timmer = realMo.getTimmerByID( qoTask.getMoID() );
		
		if(timmer == null){
			return;
		}
		
		if(timmer.getState() == qoTask.getState()){
			return;
		}

		try {
			timmer.setState(qoTask.getState());
			SCScheduleMoMgr.update(realMo);
		} catch (Exception exp) {
			ToolUtilities.fatal(LOG, "Failed to update task run information\n" + ToolUtilities.getExceptionStatck(exp, true));
		}
	}

	
}
