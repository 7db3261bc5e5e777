package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dcore.TimePointRule;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;

/**
 * A schedule task saved with its script (an ETL job, as the task editor stores it) and run by
 * hand: the task keeps the result of its last run.
 */
public class ScheduleTaskMgrTest {

	static dfcImpl dfc;

	@BeforeClass
	public static void setUp() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:schedtask;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		DCacheUtil.setAsCenter();
		dfcutil.initDfcIntf(dfcImpl.getInstance());
		dfc = dfcImpl.getInstance();
	}

	static ScheduleTaskMo saveTask(String name, String body, String ruleXml) throws Exception {
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow("task");
		T_LJavaScript step = new T_LJavaScript();
		step.setName("s1");
		step.setSaved2JobXML(true); // kept in the job XML, as the editor palette makes its steps
		step.setScript(T_LJavaScript.m_sDefaultImport + "\n" + body, false);
		job.addDpiAfter("", step);
		ScheduleTaskMo task = new ScheduleTaskMo();
		task.setName(name);
		task.setActive(true);
		task.setStartScript(ToolUtilities.xmlElement2String(job.saveXML()));
		task.setScheduleXML(ruleXml);
		return (ScheduleTaskMo) dfc.createMo(task);
	}

	static ScheduleTaskMo runAndWait(ScheduleTaskMo task) throws Exception {
		long before = task.getLastRunFinishTime();
		dfc.executeScheduleTask(task.getRDN());
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ScheduleTaskMo now = (ScheduleTaskMo) dfc.getMo(task.getRDN());
			if (now.getLastRunFinishTime() != before)
				return now;
			Thread.sleep(100);
		}
		throw new AssertionError("the task did not run");
	}

	@Test
	public void savedTaskRunsByHand() throws Exception {
		ScheduleTaskMo task = runAndWait(saveTask("ok", "return 1;", null));
		assertEquals(1, task.getLastRunResult());
		assertTrue(dfc.getAllScheduleTask().stream().anyMatch(t -> t.getName().equals("ok")));
	}

	/** A failing script leaves status 2 and its error on the task. */
	@Test
	public void failingScriptIsRecorded() throws Exception {
		ScheduleTaskMo task = runAndWait(saveTask("bad", "return Integer.parseInt('bad row');", null));
		assertEquals(2, task.getLastRunResult());
		assertTrue(task.getLastErrorMsg(), task.getLastErrorMsg().contains("bad row"));
	}

	/** A task with a time-point rule (as Tool > Schedule Task saves it) runs in its minute, by the time-checked start the polling makes. */
	@Test
	public void timePointTaskRunsAtItsTime() throws Exception {
		while (ToolUtilities.getSecond(System.currentTimeMillis()) > 50)
			Thread.sleep(1000);
		TimePointRule point = new TimePointRule();
		point.setStdTime(System.currentTimeMillis() / 60000 * 60000);
		ScheduleTaskMo task = saveTask("at", "return 1;", TimeRuleUtil.saveXML(point));
		ScheduleTaskMgr.getInstance().executeScheduleTask(task, false);
		for (int i = 0; i < 150 && ((ScheduleTaskMo) dfc.getMo(task.getRDN())).getLastRunFinishTime() == task.getLastRunFinishTime(); i++)
			Thread.sleep(100);
		assertTrue(((ScheduleTaskMo) dfc.getMo(task.getRDN())).getLastRunFinishTime() != task.getLastRunFinishTime());
	}
}
