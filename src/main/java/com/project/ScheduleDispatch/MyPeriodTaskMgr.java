/*
 * Runs each task of schedule type 4 on its own java.util.Timer, kept in a single shared manager
 * and keyed by task key. addTask creates the timer and starts the first run at once, repeating at
 * a fixed delay equal to the task's schedule time. Each run either hands the task to
 * SCScheduleTaskMgr or, once its stop time has passed, cancels itself and calls removeTask.
 * removeTask cancels the timer and drops it from the pool. Both methods synchronize on the manager
 * because removal can come from a timer thread.
 */
package com.project.ScheduleDispatch;

import com.telrito.common.util.ToolUtilities;
import com.telrito.schedule.inf.ScheduleTask;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class MyPeriodTaskMgr {

	private static MyPeriodTaskMgr instance = null;
	class MyTimer extends Timer{
		ScheduleTask task = null;
		
		public  MyTimer(ScheduleTask task) {
			this.task = task;
		}
	}
	class MyTimerTask extends TimerTask{

		ScheduleTask task = null;
		long lastRunTime = -1;
		public MyTimerTask(ScheduleTask task) {
			this.task = task;
		}
		
		@Override
		public void run() {
			// Every throwable is caught and logged because an exception escaping a TimerTask ends
			// that Timer's thread and all later runs.
			try {
				//任务结束运行
				if(task.getStopTime() > 0 &&  task.getStopTime() <= System.currentTimeMillis()) {
					// Reached only when a positive stop time has passed; a stop time of zero or
					// less never expires the task.
					this.cancel();
					MyPeriodTaskMgr.getInstance().removeTask(task.getKey());					
					return;
				}
				
				SCScheduleTaskMgr.getInstance().onHandleTask(task);
			} catch (Throwable err) {
				ToolUtilities.fatal(SCScheduleMoMgr.LOG, "Error occurs in period timer task : " + task + "\nError:" + err);
			}
		}
		
	}
	TreeMap<String, MyTimer> pooledTasks = new TreeMap<String, MyTimer>();
	private MyPeriodTaskMgr() {
		Timer timer = new Timer();
	}
		
	public static synchronized MyPeriodTaskMgr getInstance() {
		if(instance == null)
			instance = new MyPeriodTaskMgr();
		
		return instance;
	}
	
	public synchronized void addTask(ScheduleTask task) {
		if(task == null || task.getKey() == null) 
			return;
		
		// Other schedule types throw, while a null task or key, or a key already pooled, is
		// ignored.
		if(task.getScheduleType() != 4)
			throw new RuntimeException("Can't add a un-Anytime task to My Period Task Pool");
		
		//已经存在了
		if(pooledTasks.containsKey(task.getKey()))
			return;
		
		//并加入周期性任务进行运行
		MyTimer timer = new MyTimer(task);
		pooledTasks.put(task.getKey(), timer);
		
		// The schedule time is the period in milliseconds, and Timer requires it to be positive.
		timer.schedule(new MyTimerTask(task), new Date(), task.getScheduleTime());
	}
	
	public synchronized void removeTask(String sKey) {
		if(sKey == null)
			return;
		
		MyTimer timer = pooledTasks.get(sKey);
		if(timer == null)
			return;//不存在呀
		
		timer.purge();
		timer.cancel();
		pooledTasks.remove(sKey);
	}
	
	/**
	 * Demo: three tasks expire 60, 80 and 160 seconds from now; after 30 seconds task2 is removed
	 * by key, and the other two stop at their stop times.
	 */
	public static void main(String []args) {
		ScheduleTask task1 = new SCTask();
		task1.setKey("task1");;
		task1.setScheduleAnytime(9020L);
		
		//60秒后撤销
		task1.setStopTime(System.currentTimeMillis() + 1000 * 60);

		
		ScheduleTask task2 = new SCTask();
		task2.setKey("task2");;
		task2.setScheduleAnytime(11220L);
		
		//80秒后撤销
		task2.setStopTime(System.currentTimeMillis() + 1000 * 80);


		ScheduleTask task3 = new SCTask();
		task3.setKey("task3");
		task3.setScheduleAnytime(50 * 106);		
		task3.setStopTime(System.currentTimeMillis() + 1000 * 160);

		getInstance().addTask(task1);
		getInstance().addTask(task2);
		getInstance().addTask(task3);

		ToolUtilities.sleep(1000 * 30);
		
		getInstance().removeTask("task2");
	}
}
