/*
 * Defines a scheduled task model object on top of ScheduledFlow. New tasks start active with no
 * periodic setting, and the run result is checked against a fixed set of codes. prepareRC places
 * the task and a wrapped server interface into a runtime context as global parameters. The context
 * accessors forward to the flow-context methods of the superclass, and getLastRunTimeText formats
 * the last run's start and duration for display.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.common.util.JsonMap;
import com.telrito.common.util.ToolUtilities;

import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * 时序任务，从 ScheduledFlow 继承
 */
public class ScheduleTaskMo extends ScheduledFlow
{
	/*
	 * 上次准备运行任务
	 */
	public static final int LAST_PREPARE_RUN = 10;
	/*
	 * 在运行上下文中，存储TaskMo 的全局变量名
	 */
	public static final String PARAM_TASK_MO = "$task$";
	/*
	 * 序列化编号
	 */
	private static final long serialVersionUID = -2463827487209087631L;

	/**
	 * Delegates to the String constructor with the system class name, so both constructors leave
	 * the task active with periodic set to PERIODIC_NONE.
	 */
	public ScheduleTaskMo() throws com.telrito.model.exception.McValidationException
	{
		this(com.telrito.model.mgr.MDUtil.getClassNameForSysteMO(ScheduleTaskMo.class));
		this.setActive(true);
		this.setPeriodic(com.telrito.dfc.mgr.DCorePeriodic.PERIODIC_NONE);
	}

	public ScheduleTaskMo(String ClassName) throws com.telrito.model.exception.McValidationException
	{
		super(ClassName);
		this.setActive(true);
		this.setPeriodic(com.telrito.dfc.mgr.DCorePeriodic.PERIODIC_NONE);
	}

	/**
	 * 用以存放 getUniqueIndexList 返回值的缓存
	 */
	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	/**
	 *
	 * @return 获取唯一索引array 列表。组成简单的索引是简单的1维ArrayList，组成复杂索引是二维ArrayList（索引由多个属性组成）
	 */
	@Override
	public ArrayList<ArrayList<String>> getUniqueIndexList()
	{
		// The static cache is shared by all ScheduleTaskMo instances and built once under lock_.
		// Every caller gets the same list, so it must not be modified. The one index is the single
		// attribute name.
		synchronized (lock_)
		{
			if (unqueIndexs == null)
			{
				unqueIndexs = new ArrayList<ArrayList<String>>(); // 首次需要new...
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

	/**
	 * 设定状态，要求是列表指定的范围
	 *
	 * @param lastRunResult
	 *            状态码
	 * @throws com.telrito.model.exception.McValidationException
	 */
	@Override
	public void setLastRunResult(int lastRunResult) throws com.telrito.model.exception.McValidationException
	{
		// Only codes 1, 2, 3, 4 and LAST_PREPARE_RUN (10) are accepted. For example, 5 throws
		// before anything is stored, while 10 is written to LastRunResult.
		if (
		lastRunResult == 1//
				|| lastRunResult == 2//
				|| lastRunResult == 3//
				|| lastRunResult == 4//
				|| lastRunResult == LAST_PREPARE_RUN)
		{
		}
		else
		{
			throw new com.telrito.model.exception.McValidationException("LastRunResult value is invalid");
		}
		this.setAttribute("LastRunResult", lastRunResult);
	}

	/**
	 * 设置流程的激活状态
	 *
	 * @param isActive
	 *            激活状态标识，true为激活状态，false 表示为挂起状态
	 * @throws com.telrito.model.exception.McValidationException
	 */
	public void setActive(boolean isActive) throws com.telrito.model.exception.McValidationException
	{
		this.setFlowStatus(isActive ? "active" : "suspend");
	}

	public com.telrito.dfc.mgr.etl.TRuntimeContext prepareRC(com.telrito.dfc.mgr.etl.TRuntimeContext rc, com.telrito.dfc.mgr.dfcIntf dfcImp)
			throws RemoteException
	{
		return prepareRC(rc, this, dfcImp);
	}

	/**
	 * Returns rc untouched when rc or task is null, so a null context comes back as null.
	 * Otherwise the task is put under $task$, and dfcImp, wrapped in a new DfcServerWrapper, is
	 * put under $dfc$.
	 */
	public static com.telrito.dfc.mgr.etl.TRuntimeContext prepareRC(com.telrito.dfc.mgr.etl.TRuntimeContext rc, ScheduleTaskMo task, com.telrito.dfc.mgr.dfcIntf dfcImp)
			throws RemoteException
	{
		if (rc == null || task == null)
			return rc;
		rc.putGlobalParam(PARAM_TASK_MO, task);
		com.telrito.dfc.mgr.DfcServerWrapper dfc = new com.telrito.dfc.mgr.DfcServerWrapper(dfcImp);
		rc.putGlobalParam("$dfc$", dfc);
		return rc;
	}

	public String getContextText()
	{
		return super.getFlowContextText();
	};

	public void setContextText(String ctx) throws com.telrito.model.exception.McValidationException
	{
		super.setFlowContextText(ctx);
	}

	public JsonMap getContext()
	{
		return super.getFlowContext();
	};

	public void setContext(JsonMap map) throws com.telrito.model.exception.McValidationException
	{
		super.setFlowContext(map);
	}

	public void putContext(String key, String value) throws com.telrito.model.exception.McValidationException
	{
		super.putFlowContext(key, value);
	}

	/**
	 * Returns an empty string until a start time above zero is set, and appends a duration only
	 * when the finish time is above zero. Example: start 1000 and finish 1250 give
	 * time2String(1000, false) followed by (250ms).
	 */
	public String getLastRunTimeText()
	{
		if (this.getLastRunStartTime() <= 0L)
		{
			return "";
		}
		String sTime = ToolUtilities.time2String(this.getLastRunStartTime(), false);
		if (this.getLastRunFinishTime() > 0L)
		{
			long time = this.getLastRunFinishTime() - this.getLastRunStartTime();
			sTime += ("(" + time + "ms)");
		}
		return sTime;
	}
}
