/*
 * Checks how AbsScheduleTask computes its next run time and how a due task travels from
 * ScheduleThread to the handler registered for its type. TestTask is a minimal concrete task. Its
 * schedule helper writes the protected schedule fields directly, for the weekly and monthly cases.
 * The at helper builds local-time millis with seconds and milliseconds cleared, so expected times
 * compare exactly. The second test adds a task to TaskManager and drives runDueTasks with explicit
 * times instead of waiting for the clock.
 */
package com.telrito.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telrito.schedule.inf.AbsScheduleTask;
import com.telrito.schedule.inf.AbstractTaskHandler;
import com.telrito.schedule.inf.ScheduleTask;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ScheduleTaskTest {

	static class TestTask extends AbsScheduleTask {
		private static final long serialVersionUID = 1L;

		public TestTask() {
		}

		/**
		 * clone goes through this copy constructor, so copies keep the fields that the superclass
		 * copies.
		 */
		public TestTask(TestTask other) {
			super(other);
		}

		void schedule(int type, long time, int days) {
			_scheduleType = type;
			_scheduleTime = time;
			_days = days;
		}

		public String getTaskType() {
			return "TEST_TASK";
		}

		public Object clone() {
			return new TestTask(this);
		}
	}

	private static long at(int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// Clearing first zeroes the milliseconds that getInstance would carry over from the
		// current time.
		cal.clear();
		cal.set(2026, Calendar.MARCH, day, hour, minute, 0);
		return cal.getTimeInMillis();
	}

	/** Daily, interval, weekly and monthly next times; no time before the start, none after the stop. */
	@Test
	public void nextScheduleTimes() {
		TestTask daily = new TestTask();
		daily.setScheduleDaily(22, 0, 0);
		daily.setStartTime(0);
		assertEquals(at(10, 22, 0), daily.getNextScheduleTime(at(10, 21, 0)));
		// At exactly 22:00 the result moves to the next day, so the next time is strictly after
		// the given one.
		assertEquals(at(11, 22, 0), daily.getNextScheduleTime(at(10, 22, 0)));
		daily.setStopTime(at(11, 12, 0));
		// The next 22:00 falls after the noon stop time, so -1 means no further run.
		assertEquals(-1, daily.getNextScheduleTime(at(10, 22, 0)));
		daily.setStartTime(-1);
		assertEquals(-1, daily.getNextScheduleTime(at(10, 21, 0)));

		TestTask every = new TestTask();
		every.setScheduleAnytime(60000L);
		every.setStartTime(at(10, 8, 0));
		// Before the start time, the start itself is the first run.
		assertEquals(at(10, 8, 0), every.getNextScheduleTime(at(10, 7, 0)));
		// With a 60000 ms step from 08:00, a time just past 08:01 gives 08:02.
		assertEquals(at(10, 8, 2), every.getNextScheduleTime(at(10, 8, 1) + 1));

		TestTask weekly = new TestTask();
		// days is a bit mask with bit (Calendar day - 1) set; time is an offset in ms from
		// midnight.
		weekly.schedule(ScheduleTask.WEEKLY, 3600000L, 1 << (Calendar.FRIDAY - 1)); // 01:00; 2026-03-13 is a Friday
		assertEquals(at(13, 1, 0), weekly.getNextScheduleTime(at(10, 0, 0)));

		TestTask monthly = new TestTask();
		monthly.schedule(ScheduleTask.MONTHLY, 0L, 31);
		Calendar apr = Calendar.getInstance();
		apr.clear();
		apr.set(2026, Calendar.APRIL, 30, 0, 0, 0);
		assertEquals(at(31, 0, 0), monthly.getNextScheduleTime(at(10, 0, 0)));
		// Day 31 in a 30-day month falls back to that month's last day, here the 30th of April.
		assertEquals(apr.getTimeInMillis(), monthly.getNextScheduleTime(at(31, 0, 0)));
	}

	/** A due task goes to the handler of its type; at its maximum run times it is finished and dropped. */
	@Test
	public void dueTaskIsHandledAndFinishesAtMaxRuns() throws Exception {
		final List<ScheduleTask> handled = new CopyOnWriteArrayList<ScheduleTask>();
		final CountDownLatch latch = new CountDownLatch(2);
		TaskHandlerFactory.getInstance().putTaskHandler("TEST_TASK", new AbstractTaskHandler() {
			protected void handleTask(ScheduleTask task) {
				handled.add(task);
				latch.countDown();
			}
		});
		final List<Integer> states = new CopyOnWriteArrayList<Integer>();
		TaskManager.getInstance().addTaskChangeListerner(new TaskChangeListener() {
			public void onChangeRuntimes(ScheduleTask task) {
			}

			public void onChangeTaskState(ScheduleTask task, int newState) {
				if ("t-max".equals(task.getKey()))
					states.add(newState);
			}
		});
		long now = System.currentTimeMillis() + 1000; // starts ahead of the clock, so addTask's own time does not skip it
		TestTask task = new TestTask();
		task.setKey("t-max");
		task.setScheduleAnytime(1000L);
		task.setStartTime(now);
		task.setMaxRunTimes(2);
		TaskManager.getInstance().addTask(task);

		// The first time is before the start, so nothing runs. At now the first run happens, at
		// now+500 the interval has not passed, and at now+1000 the second run happens.
		ScheduleThread.getInstance().runDueTasks(now - 1);
		ScheduleThread.getInstance().runDueTasks(now);
		ScheduleThread.getInstance().runDueTasks(now + 500);
		ScheduleThread.getInstance().runDueTasks(now + 1000);
		// The latch waits for both handler calls before the counts are checked.
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		assertEquals(2, handled.size());
		assertEquals(2, task.getRunTimes());
		assertEquals(ScheduleTask.STATE_FINISHED, task.getState());
		// The only state change seen for this key is the move to finished.
		assertEquals(1, states.size());
		assertNull(TaskManager.getInstance().getTask("t-max"));
	}
}
