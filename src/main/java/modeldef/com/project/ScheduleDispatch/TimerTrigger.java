/*
 * Defines the TimerTrigger model type, which holds a schedule entirely in SysMDBase attributes:
 * state, start/stop times, interval, days, schedule type, run counters and child-task settings.
 * Typed getters and setters wrap setAttribute/getAttribute for each attribute name constant. As in
 * other model types, a static attribute map and a static parent list are built once under lock_
 * and shared by all instances. The class also builds string keys and task-type names from fixed
 * text, copies itself attribute by attribute in clone, and renders a localized schedule summary
 * through SrvRes in toString.
 */
package modeldef.com.project.ScheduleDispatch;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TimerTrigger extends SysMDBase
{
	private static final long serialVersionUID = 8460844490432668580L;

	public static final String attr_State = "state";

	public static final String attr_StartTime = "startTime";
	public static final String attr_StopTime = "stopTime";
	public static final String attr_ScheduleTime = "scheduleTime";
	public static final String attr_Days = "days";
	public static final String attr_ScheduleType = "scheduleType";
	public static final String attr_RunTimes = "runTimes";
	public static final String attr_MaxRunTimes = "maxRunTimes";
	public static final String attr_HasChildTask = "hasChildTask";
	public static final String attr_ChildTaskInterval = "childTaskInterval";
	public static final String attr_ChildTaskLifeTime = "childTaskLifeTime";
	public static final String attr_ChildMaxRunTimes = "childMaxRunTimes";

	/**
	 * Shared across all TimerTrigger instances once built; it is never rebuilt, so later edits to
	 * the defaults below only take effect in a fresh class load.
	 */
	private static HashMap<String, AttributeType> nameTypesMap = null;

	public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		synchronized (lock_)
		{
			if (TimerTrigger.nameTypesMap == null)
			{
				// Cloning keeps the SysMDBase entries while leaving the parent's own map
				// untouched; the twelve timer attributes are then added on top.
				TimerTrigger.nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();

				try
				{
					// The second argument is the default value, so a state stored with no explicit
					// value reads as -1. The no-arg constructor, however, sets state to 3 straight
					// away.
					TimerTrigger.nameTypesMap.put(attr_State, new AttributeType(attr_State, "-1", Integer.class.getSimpleName(),
							Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));

					TimerTrigger.nameTypesMap.put(attr_StartTime, new AttributeType(attr_StartTime, "-1",
							Long.class.getSimpleName(), Long.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					TimerTrigger.nameTypesMap.put(attr_StopTime, new AttributeType(attr_StopTime, "-1", Long.class.getSimpleName(),
							Long.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// default schedule time: one minute in milliseconds
					TimerTrigger.nameTypesMap.put(attr_ScheduleTime, new AttributeType(attr_ScheduleTime,
							"60000", Long.class.getSimpleName(), Long.class, null,
							null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					TimerTrigger.nameTypesMap.put(attr_Days, new AttributeType(attr_Days, "0", Integer.class.getSimpleName(),
							Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// default schedule type 4: run continuously at an interval
					TimerTrigger.nameTypesMap.put(attr_ScheduleType,
							new AttributeType(attr_ScheduleType, "4",
									Integer.class.getSimpleName(), Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					TimerTrigger.nameTypesMap.put(attr_RunTimes, new AttributeType(attr_RunTimes, "0", Integer.class.getSimpleName(),
							Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// The maxRunTimes default is "-1", while runTimes starts at "0".
					TimerTrigger.nameTypesMap.put(attr_MaxRunTimes, new AttributeType(attr_MaxRunTimes, "-1",
							Integer.class.getSimpleName(), Integer.class, null, null,
							true, 1, AttributeType.s_ATYPE_READ_WRITE));

					TimerTrigger.nameTypesMap.put(attr_HasChildTask, new AttributeType(attr_HasChildTask, "false",
							Boolean.class.getSimpleName(), Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					TimerTrigger.nameTypesMap.put(attr_ChildTaskInterval, new AttributeType(attr_ChildTaskInterval, "10",
							Integer.class.getSimpleName(), Integer.class, "5", null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// Both child-task counters, lifetime and max runs, default to "0".
					TimerTrigger.nameTypesMap.put(attr_ChildTaskLifeTime, new AttributeType(attr_ChildTaskLifeTime, "0",
							Integer.class.getSimpleName(), Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					TimerTrigger.nameTypesMap.put(attr_ChildMaxRunTimes, new AttributeType(attr_ChildMaxRunTimes, "0",
							Integer.class.getSimpleName(), Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
				}
				catch (McValidationException e)
				{
					e.printStackTrace();
					System.exit(2);
				}
			}

			return TimerTrigger.nameTypesMap;
		}
	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException
	{
		synchronized (lock_)
		{
			if (TimerTrigger.parentClasses == null)
			{
				// Starts from the inherited parents and appends two composition entries: one with
				// a null class name and one naming SCScheduleTaskMo.
				TimerTrigger.parentClasses = new LinkedList<>(super.getParentClassName());
				TimerTrigger.parentClasses
						.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null, -1, -1, RelationShipType.getComposition()));
				TimerTrigger.parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(
						MDUtil.getClassNameForSysteMO(SCScheduleTaskMo.class), -1, -1, RelationShipType.getComposition()));
			}

			return TimerTrigger.parentClasses;
		}
	}

	protected TimerTrigger parentTimer;

	public TimerTrigger() throws McValidationException
	{
		super(MDUtil.getClassNameForSysteMO(TimerTrigger.class));
		// Runs after super has set up the attribute store, so the state attribute already exists
		// when it is written.
		setState(3);
	}

	public final static String getKeyPrefix()
	{
		// Yields "TimerTrigger:", taken from the class's simple name, so renaming the class
		// changes every key built from this prefix.
		return TimerTrigger.class.getSimpleName() + ":";
	}

	public final String getChildTaskKey()
	{
		// Appends "-Child Task" to this object's RDN, e.g. an RDN of "t1" gives "t1-Child Task".
		return getRDN() + "-Child Task";
	}

	public static String getQoTaskType()
	{
		String taskType = "QoScheduledTask";
		return taskType;
	}

	public static String getChildQoTaskType()
	{
		// Built from getQoTaskType(), giving "QoScheduledTask-ChildTak"; any change to the parent
		// type name carries through here.
		String childTaskType = getQoTaskType() + "-ChildTak";
		return childTaskType;
	}

	public void setState(int level) throws McValidationException
	{
		setAttribute(TimerTrigger.attr_State, level);
	}

	/**
	 * Unlike the other getters, this one swallows any Throwable and reports -1 in its place. That
	 * is the same value as the registered default, so a failed read cannot be told apart from a
	 * default state.
	 */
	public int getState()
	{
		try
		{
			return getAttribute(TimerTrigger.attr_State).toInt();
		}
		catch (Throwable err)
		{
			return -1;
		}
	}

	public void setStartTime(long StartTime) throws McValidationException
	{
		setAttribute(attr_StartTime, StartTime);
	}

	/**
	 * Like the remaining getters, this one returns the converted attribute directly and does not
	 * catch failures, unlike getState.
	 */
	public long getStartTime()
	{
		return this.getAttribute(attr_StartTime).toLong();
	}

	public void setStopTime(long stopTime) throws McValidationException
	{
		setAttribute(attr_StopTime, stopTime);
	}

	public long getStopTime()
	{
		return this.getAttribute(attr_StopTime).toLong();
	}

	public void setScheduleTime(long ScheduleTime) throws McValidationException
	{
		setAttribute(attr_ScheduleTime, ScheduleTime);
	}

	public long getScheduleTime()
	{
		return this.getAttribute(attr_ScheduleTime).toLong();
	}

	public void setDays(int Days) throws McValidationException
	{
		setAttribute(attr_Days, Days);
	}

	public int getDays()
	{
		return this.getAttribute(attr_Days).toInt();
	}

	public void setScheduleType(int ScheduleType) throws McValidationException
	{
		setAttribute(attr_ScheduleType, ScheduleType);
	}

	public int getScheduleType()
	{
		return this.getAttribute(attr_ScheduleType).toInt();
	}

	public void setRunTimes(int RunTimes) throws McValidationException
	{
		setAttribute(attr_RunTimes, RunTimes);
	}

	public int getRunTimes()
	{
		return this.getAttribute(attr_RunTimes).toInt();
	}

	public void setMaxRunTimes(int MaxRunTimes) throws McValidationException
	{
		setAttribute(attr_MaxRunTimes, MaxRunTimes);
	}

	public int getMaxRunTimes()
	{
		return this.getAttribute(attr_MaxRunTimes).toInt();
	}

	public void setHasChildTask(boolean blHasChild) throws McValidationException
	{
		setAttribute(attr_HasChildTask, blHasChild);
	}

	public boolean getHasChildTask()
	{
		return hasChildTask();
	}

	public boolean hasChildTask()
	{
		return getAttribute(attr_HasChildTask).toBoolean();
	}

	public void setChildMaxRunTimes(int ChildMaxRunTimes) throws McValidationException
	{
		setAttribute(attr_ChildMaxRunTimes, ChildMaxRunTimes);
	}

	public int getChildMaxRunTimes()
	{
		return this.getAttribute(attr_ChildMaxRunTimes).toInt();
	}

	public void setChildTaskInterval(int ChildInterval) throws McValidationException
	{
		setAttribute(attr_ChildTaskInterval, ChildInterval);
	}

	public int getChildTaskInterval()
	{
		return this.getAttribute(attr_ChildTaskInterval).toInt();
	}

	public void setChildTaskLifeTime(int ChildLifeTime) throws McValidationException
	{
		setAttribute(attr_ChildTaskLifeTime, ChildLifeTime);
	}

	public int getChildTaskLifeTime()
	{
		return this.getAttribute(attr_ChildTaskLifeTime).toInt();
	}

	public Object clone()
	{
		// super.clone() runs first. ID, PDN and all twelve timer attributes are then written into
		// the copy through their setters, so each value passes through setAttribute validation
		// again. If any setter throws McValidationException, the error is logged and null is
		// returned instead of a partly filled copy.
		try
		{
			TimerTrigger cloneMo = (TimerTrigger) super.clone();

			cloneMo.setID(this.getID());
			cloneMo.setPDN(this.getPDN());
			cloneMo.setState(this.getState());

			cloneMo.setStartTime(this.getStartTime());
			cloneMo.setStopTime(this.getStopTime());
			cloneMo.setScheduleTime(this.getScheduleTime());
			cloneMo.setDays(this.getDays());
			cloneMo.setScheduleType(this.getScheduleType());
			cloneMo.setRunTimes(this.getRunTimes());
			cloneMo.setMaxRunTimes(this.getMaxRunTimes());
			cloneMo.setHasChildTask(this.getHasChildTask());
			cloneMo.setChildTaskInterval(this.getChildTaskInterval());
			cloneMo.setChildTaskLifeTime(this.getChildTaskLifeTime());
			cloneMo.setChildMaxRunTimes(this.getChildMaxRunTimes());

			return cloneMo;
		}
		catch (McValidationException err)
		{
			ToolUtilities.error(err);
			return null;
		}
	}

	public String toString()
	{
		String sType = "";
		String sSelect = "";
		// The interval is formatted once up front, because every branch below prints it.
		String sTime = ToolUtilities.timeTick2String(this.getScheduleTime(), false);
		// Schedule types 1, 2 and 3 all use the "Daily" label. Types 1 and 2 add a bracketed
		// Desc_Monthly or Desc_Weekly note. Any value outside 1 to 4 falls to "Unknown".
		switch (getScheduleType())
		{
		case 1: // monthly
			sType = SrvRes.getString("Daily");
			sSelect = "(" + SrvRes.getString("Desc_Monthly") + ")";
			break;
		case 2: // weekly
			sType = SrvRes.getString("Daily");
			sSelect = "(" + SrvRes.getString("Desc_Weekly") + ")";
			break;
		case 3: // daily
			sType = SrvRes.getString("Daily");
			break;
		case 4: // continuous, at an interval
			sType = SrvRes.getString("AnyTime");
			// Type 4 returns early in a different layout. With the default 60000 ms, the result is
			// the AnyTime text, then ", ", the Interval text, "=" and the formatted time.
			return sType + ", " + SrvRes.getString("Interval") + "=" + sTime;
		default:
			sType = SrvRes.getString("Unknown");
			break;
		}

		// Trace for type 3: label, a space, the time, a space, the Run text, and an empty sSelect.
		// Types 1 and 2 append their bracketed note straight after Run.
		return sType + " " + sTime + " " + SrvRes.getString("Run") + sSelect;
	}

}
