/*
 * Represents a scheduled task that can spawn a repeating child task, and converts it to and from a
 * TimerTrigger record. mo2task keys a new task by a fixed prefix plus the record's DN, and task2mo
 * copies the schedule and child settings back. setChildTask stores the child's interval and
 * lifetime in seconds plus a run limit. createChildTask turns them into a separate task whose
 * parent link makes isChildTask true.
 */
package com.project.ScheduleDispatch;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.schedule.inf.AbsScheduleTask;

import modeldef.com.project.ScheduleDispatch.SCScheduleTaskMo;
import modeldef.com.project.ScheduleDispatch.TimerTrigger;

public class SCTask extends AbsScheduleTask {

	private static final long serialVersionUID = -7704805410597273696L;
	
	protected boolean blHasChildTask = false;
	protected int childTaskInterval = -1; //子任务执行频率，单位秒
	protected int childTaskLifeTime = -1; //子任务生存时间，单位秒
	/**
	 * Stays -1 until setChildTask sets it, and is passed as is to the child's setMaxRunTimes.
	 */
	protected int childMaxRunTimes = -1; // 子任务最大运行次数
	
	/**
	 * Set only by createChildTask; the copy constructor shares the same parent reference rather
	 * than making a new one.
	 */
	SCTask parentTask = null;
	public SCTask() {
		setStartTime(-1L); // 默认启动任务，但是不执行
	}
	
	SCScheduleTaskMo taskMo = null;
	public SCScheduleTaskMo getTaskMo() {
		return taskMo;
	}
	public void setTaskMo(SCScheduleTaskMo taskMo) {
		this.taskMo = taskMo;
	}
	public final String getChildTaskKey() {
		// Every child of one task gets the same key, e.g. QoTask:7 gives QoTask:7-Child Task.
		return getKey()+"-Child Task";
	}

	public SCTask getParentTask() {
		return parentTask;
	}
	
	public SCTask(SCTask source) {
		super(source);
		taskMo = source.taskMo;
		this.blHasChildTask = source.blHasChildTask;
		this.childTaskInterval = source.childTaskInterval;
		this.childTaskLifeTime = source.childTaskLifeTime;
		this.childMaxRunTimes = source.childMaxRunTimes;
		this.parentTask = source.parentTask;
	}
	
	@Override
	public Object clone() {
		return new SCTask(this);
	}

	public String getTaskType() {
		return getQoTaskType();
	}

	public static String getQoTaskType() {
		String taskType = "QoScheduledTask";
		return taskType;
	}

	public static String getChildQoTaskType() {
		String childTaskType = getQoTaskType()+"-ChildTak";
		return childTaskType;
	}
	
	/** 自动转化为 TimerTrigger */
	public TimerTrigger toMo() throws McValidationException {
		return task2mo(this);
	}
	
	public String getMoID() {
		// Strips the key prefix, so a task that mo2task keyed as QoTask:7 gives back 7.
		return ToolUtilities.replaceAll(getKey(), getKeyPrefix(), "");
	}

	/** 取消子任务 */
	public void removeChildTask() {
		blHasChildTask = false;
		childTaskInterval = -1;
		childTaskLifeTime = -1;
	}
	
	/** 设置子任务 */
	public void setChildTask(int interval, int lifeTime, int maxRuntimes) {
		blHasChildTask = true;
		childTaskInterval = interval;
		childTaskLifeTime = lifeTime;
		childMaxRunTimes = maxRuntimes;
	}
	
	/** 是否子任务 */
	public boolean isChildTask() {
		return parentTask != null;
	}
	
	public boolean hasChildTask() {
		return blHasChildTask;
	}
	
	public SCTask createChildTask(long lStartTime) {
		// Anonymous subclass only so that the child reports the child task type.
		SCTask childTask = new SCTask(){
			@Override
			public String getTaskType() {
				return getChildQoTaskType();
			}
		};
		childTask.parentTask = this;
		
		childTask.setKey(getChildTaskKey());
		childTask.setName(getName()+"'s Child");
		// Converts seconds to milliseconds: an interval of 30 becomes 30000.
		childTask.setScheduleAnytime(childTaskInterval*1000L);
		childTask.setStartTime(-1L); // 默认启动任务，但是不执行
		// A start of 10000 with a 60 s lifetime gives 10000+60000+1001 = 71001; with no child
		// settings, the -1 lifetime gives lStartTime + 1.
		childTask.setStopTime(lStartTime + childTaskLifeTime*1000L+1001L); // 1秒钟的宽限期
		
		childTask.taskMo = taskMo;
		childTask.setMaxRunTimes(childMaxRunTimes);
		
		return childTask;
	}
	
	public static final String getKeyPrefix () {
		return "QoTask:";
	}
	
	
	public static TimerTrigger task2mo(SCTask task) throws McValidationException {
		TimerTrigger mo = new TimerTrigger();
		{
			mo.setState(task.getState());
			mo.setStartTime(task.getStartTime());
			mo.setStopTime(task.getStopTime());
			mo.setScheduleType(task.getScheduleType());
			mo.setScheduleTime(task.getScheduleTime());
			mo.setDays(task.getDays());
			mo.setRunTimes(task.getRunTimes());
			mo.setMaxRunTimes(task.getMaxRunTimes());
			mo.setHasChildTask(task.hasChildTask());
			mo.setChildTaskInterval(task.childTaskInterval);
			mo.setChildTaskLifeTime(task.childTaskLifeTime);
			mo.setChildMaxRunTimes(task.childMaxRunTimes);
		}
		return mo;
	}
	
	public static SCTask mo2task(TimerTrigger mo) {
		SCTask task = new SCTask();
		task.setKey(getKeyPrefix()+mo.getDN());
		task.setState(mo.getState());
		task.setStartTime(mo.getStartTime());
		task.setStopTime(mo.getStopTime());
		// Types 1 to 3 keep the stored time and days as given; type 4 treats scheduleTime as an
		// interval; any other value aborts the conversion with an exception.
		switch(mo.getScheduleType()) {
		case 1:
		case 2:
		case 3:
			task._scheduleType = mo.getScheduleType();
			task._scheduleTime = mo.getScheduleTime();
			task._days=mo.getDays();	
			break;
		case 4: // 任意时间间隔
			task.setScheduleAnytime(mo.getScheduleTime());
			break;
		default:
			throw new RuntimeException("Schedule Type must be one of ANYTIME, DAILY, WEEKLY or MONTHLY. Eror Schedule Timmer : "+mo);
		}
		task.setRunTimes(mo.getRunTimes());
		task.setMaxRunTimes(mo.getMaxRunTimes());
		
		// Restores or clears the child settings to match the record's flag.
		if(mo.hasChildTask()) {
			task.setChildTask(mo.getChildTaskInterval(), mo.getChildTaskLifeTime(), mo.getChildMaxRunTimes());
		} else {
			task.removeChildTask();
		}
		
		return task;
	}

	@Override
	public String toString() {
		// Prints the parent first; the parent's toString is this same method, so a chain of
		// parents nests.
		if(isChildTask()) {
			return "<Parent Task : "+getParentTask()+">\n    ---- <ChildTask : "+ super.toString()+">";
		}
		return super.toString();
	}
}
