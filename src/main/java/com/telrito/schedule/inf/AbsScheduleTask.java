/*
 * Holds a task's schedule and computes its next fire time. ANYTIME fires at a fixed interval
 * counted from the start time. The other types walk forward day by day from the later of after+1
 * and the start, and take the first day that fits the type, at the time of day in _scheduleTime.
 * The result -1 means the task will not fire again, and TaskManager then finishes it.
 */
package com.telrito.schedule.inf;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Base of the schedule tasks: keeps the schedule and computes the fire times (local time zone).
 */
public abstract class AbsScheduleTask implements ScheduleTask {
	private static final long serialVersionUID = 5200394467283340158L;
	private static final long DAY = 24L * 60 * 60 * 1000;

	protected String _key = null;
	protected String _name = null;
	protected int _state = STATE_ACTIVE;
	/**
	 * A negative start time means the task never fires.
	 */
	protected long _startTime = 0;
	/**
	 * 0 or less: no stop time.
	 */
	protected long _stopTime = -1;
	protected int _scheduleType = DAILY;
	protected long _scheduleTime = 0;
	/**
	 * WEEKLY: a bit mask of weekdays; MONTHLY: the day of the month.
	 */
	protected int _days = 0;
	protected int _runTimes = 0;
	/**
	 * Only a value above 0 limits the runs, in TaskManager.takeDueTasks.
	 */
	protected int _maxRunTimes = -1;

	public AbsScheduleTask() {
	}

	public AbsScheduleTask(AbsScheduleTask other) {
		_key = other._key;
		_name = other._name;
		_state = other._state;
		_startTime = other._startTime;
		_stopTime = other._stopTime;
		_scheduleType = other._scheduleType;
		_scheduleTime = other._scheduleTime;
		_days = other._days;
		_runTimes = other._runTimes;
		_maxRunTimes = other._maxRunTimes;
	}

	public abstract Object clone();

	public String getKey() { return _key; }
	public void setKey(String key) { _key = key; }
	public String getName() { return _name; }
	public void setName(String name) { _name = name; }
	public int getState() { return _state; }
	public void setState(int state) { _state = state; }
	public long getStartTime() { return _startTime; }
	public void setStartTime(long startTime) { _startTime = startTime; }
	public long getStopTime() { return _stopTime; }
	public void setStopTime(long stopTime) { _stopTime = stopTime; }
	public int getScheduleType() { return _scheduleType; }
	public long getScheduleTime() { return _scheduleTime; }
	public int getDays() { return _days; }
	public int getRunTimes() { return _runTimes; }
	public void setRunTimes(int runTimes) { _runTimes = runTimes; }
	public int getMaxRunTimes() { return _maxRunTimes; }
	public void setMaxRunTimes(int maxRunTimes) { _maxRunTimes = maxRunTimes; }

	public void setScheduleAnytime(long interval) {
		_scheduleType = ANYTIME;
		_scheduleTime = interval;
		_days = 0;
	}

	public void setScheduleDaily(int hour, int minute, int second) {
		_scheduleType = DAILY;
		// 08:30:15 gives ((8*60+30)*60+15)*1000 = 30615000 ms after midnight.
		_scheduleTime = ((hour * 60L + minute) * 60L + second) * 1000L;
		_days = 0;
	}

	public long getNextScheduleTime(long after) {
		if (_startTime < 0)
			return -1;
		long next = -1;
		if (_scheduleType == ANYTIME) {
			if (_scheduleTime <= 0)
				return -1;
			// The result is strictly after `after`. With start 1000, interval 500 and after 2000:
			// (1000/500+1)*500 = 1500, so 2500; after 2200 also gives 2500.
			if (after < _startTime)
				next = _startTime;
			else
				next = _startTime + ((after - _startTime) / _scheduleTime + 1) * _scheduleTime;
		} else {
			Calendar cal = Calendar.getInstance();
			// The walk begins at local midnight of that day, using the default time zone.
			cal.setTimeInMillis(Math.max(after + 1, _startTime));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// at most 400 days ahead, enough for every monthly day
			for (int i = 0; i < 400 && next < 0; i++) {
				// % DAY keeps the offset within one day, so a longer schedule time cannot push the
				// fire time onto another day.
				long t = cal.getTimeInMillis() + _scheduleTime % DAY;
				if (t > after && t >= _startTime && isScheduleDay(cal))
					next = t;
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		// A fire time past a positive stop time ends the schedule.
		if (next >= 0 && _stopTime > 0 && next > _stopTime)
			return -1;
		return next;
	}

	private boolean isScheduleDay(Calendar day) {
		switch (_scheduleType) {
		case WEEKLY:
			// DAY_OF_WEEK counts Sunday as 1, so Sunday is bit 0. _days 34 (bits 1 and 5) means
			// Monday and Friday.
			return (_days & (1 << (day.get(Calendar.DAY_OF_WEEK) - 1))) != 0;
		case MONTHLY:
			// A day past the month's end fires on its last day, so 31 fires on 30 April and on 28
			// or 29 February.
			return day.get(Calendar.DAY_OF_MONTH) == Math.min(_days, day.getActualMaximum(Calendar.DAY_OF_MONTH));
		default:
			return true;
		}
	}

	@Override
	public String toString() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A negative start is shown as "-".
		return getTaskType() + "[" + _key + ", " + _name + ", type=" + _scheduleType + ", time=" + _scheduleTime + ", days=" + _days
				+ ", state=" + _state + ", start=" + (_startTime < 0 ? "-" : fmt.format(new Date(_startTime))) + ", runs=" + _runTimes
				+ "/" + _maxRunTimes + "]";
	}
}
