package com.telrito.schedule.inf;

import java.io.Serializable;

/**
 * A task the scheduler fires at its times. Times are epoch milliseconds; a start time below 0
 * keeps the task queued without firing, a stop time of 0 or less means no end.
 */
public interface ScheduleTask extends Serializable, Cloneable {
	int DAILY = 1;
	/** Days is a bit set of week days: bit 0 = Sunday ... bit 6 = Saturday. */
	int WEEKLY = 2;
	/** Days is the day of the month (1..31). */
	int MONTHLY = 3;
	/** Fires every getScheduleTime() milliseconds from the start time. */
	int ANYTIME = 4;

	/** Default state: the task fires. */
	int STATE_ACTIVE = 3;
	int STATE_SUSPEND = 2;
	/** Reached its maximum run times or its stop time. */
	int STATE_FINISHED = 1;

	String getKey();

	void setKey(String key);

	String getName();

	void setName(String name);

	/** Picks the handler (TaskHandlerFactory) of the task. */
	String getTaskType();

	int getState();

	void setState(int state);

	long getStartTime();

	void setStartTime(long startTime);

	long getStopTime();

	void setStopTime(long stopTime);

	int getScheduleType();

	/** Interval (ANYTIME) or milliseconds after midnight (DAILY, WEEKLY, MONTHLY). */
	long getScheduleTime();

	int getDays();

	void setScheduleAnytime(long interval);

	void setScheduleDaily(int hour, int minute, int second);

	int getRunTimes();

	void setRunTimes(int runTimes);

	/** 0 or less: no limit. */
	int getMaxRunTimes();

	void setMaxRunTimes(int maxRunTimes);

	/** First fire time strictly after the given time, -1 if the task will not fire again. */
	long getNextScheduleTime(long after);

	Object clone();
}
