/*
 * Defines the scheduled-task model object: its persisted attributes are registered once in a
 * per-class type map and read back through typed getters, while the timer triggers are kept in a
 * separate in-memory list that only the clone method copies. createJobFlow turns the complex-mode
 * run targets, an XML string, into a TJob_Flow named after the task. The static calculateOpTime
 * moves a timestamp to a reference day chosen by one of the SCHEDULE_OPTIME constants and returns
 * it as a yyyyMMdd string. The type map, parent list and unique index are static caches built
 * lazily under lock_ and shared by every instance.
 */
package modeldef.com.project.ScheduleDispatch;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.Exception.TConfigException;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * 定时调度任务表达式类.
 */
@SuppressWarnings("unchecked")
public class SCScheduleTaskMo extends SysMDBase {
	private static final long serialVersionUID = 1493236864248924075L;
	// 成员变量
	public static final String attr_Name = "name"; // 名称
	/**
	 * Complex-mode targets: an XML string that createJobFlow parses into the job flow.
	 */
	public static final String attr_RunTargets = "runTargets"; // 执行目标(复杂模式)
	/**
	 * Simple-mode targets, the text that the no-argument convertSimple2RunTarget passes to the
	 * static overload.
	 */
	public static final String attr_RunTargetsSimple = "runTargetsSimple"; // 执行目标(简单模式)
	public static final String attr_LastRunTime = "lastRunTime"; // 上次运行的时刻
	public static final String attr_Runtimes = "runtimes"; // 累计运行次数
	public static final String attr_LastRunSuccess = "lastRunSuccess"; // 上次运行成功与否
	public static final String attr_LastRunErrorMsg = "lastRunErrorMsg"; // 上次运行错误信息
	public static final String attr_LastRunErrorDetail = "lastRunErrorDetail"; // 上次运行错误信息详情
	public static final String attr_LastRunTimeComsuming = "lastRunTimeComsuming";// 上次调度耗时

	/**
	 * The model class name comes from MDUtil for this class rather than from a caller, so every
	 * instance is registered under the same name.
	 */
	public SCScheduleTaskMo() throws McException {
		super(MDUtil.getClassNameForSysteMO(SCScheduleTaskMo.class));
	}

	/**
	 * Not an attribute, so the attribute map does not hold triggers; it stays null until
	 * getListTimer creates it, and clone builds a new list of cloned triggers.
	 */
	List<TimerTrigger> listTimer = null;// 定时器

	/**
	 * 属性类型
	 */
	private static java.util.HashMap<java.lang.String, AttributeType> nameTypesMap = null;

	/**
	 * 获取Type的属性名
	 */
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		// On the first call the superclass map is cloned and the nine task attributes are added,
		// so the superclass map itself is never changed; later calls return the same cached map,
		// and a change made by any caller is seen by every instance.
		synchronized (lock_) {
			if (nameTypesMap == null) {
				nameTypesMap = (HashMap<java.lang.String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					nameTypesMap.put(attr_Name,
							new AttributeType(attr_Name, "ScheduleTask", "String", String.class, null, "128", false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_RunTargets,
							new AttributeType(attr_RunTargets, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_RunTargetsSimple, new AttributeType(attr_RunTargetsSimple, "", "String", String.class, null, null, true, 1,
							AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_LastRunTime,
							new AttributeType(attr_LastRunTime, "0", "Long", Long.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_Runtimes,
							new AttributeType(attr_Runtimes, "0", "Long", Long.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_LastRunSuccess,
							new AttributeType(attr_LastRunSuccess, "false", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_LastRunErrorMsg,
							new AttributeType(attr_LastRunErrorMsg, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_LastRunErrorDetail,
							new AttributeType(attr_LastRunErrorDetail, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_LastRunTimeComsuming,
							new AttributeType(attr_LastRunTimeComsuming, "0", "Long", Long.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException exp) {
					exp.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}
	}

	/**
	 * 父类说明
	 */
	private static java.util.LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	@SuppressWarnings("rawtypes")
	public java.util.List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		// Starts from the superclass list and adds two composition parents, no parent at all (null
		// class name) and TaskFolder, so a task may sit at the top level or inside a task folder.
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses =

				new LinkedList<RelationShipNumBetweenSourceAndTarget>(super.getParentClassName());
				// 无上级节点，组合
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, -1, -1, RelationShipType.getComposition()));
				// 调度任务目录，组合
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForSysteMO(TaskFolder.class), -1, -1,
						RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	/**
	 * 唯一索引列表
	 */
	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		// Declares a single unique index made of the name attribute alone; the list is filled in a
		// local variable and only then stored, so the static field is never seen half built.
		synchronized (lock_) {
			if (unqueIndexs == null) {
				// 先建立对象
				ArrayList<ArrayList<String>> indexsTmp = new ArrayList<ArrayList<String>>();
				// 添加索引
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add(attr_Name);
				{
					indexsTmp.add(subList1);
				}
				// 最后赋值给静态变量
				unqueIndexs = indexsTmp;
			}
			return unqueIndexs;
		}
	}

	/**
	 * 取得定时器列表
	 */
	public List<TimerTrigger> getListTimer() {
		// Lazy creation means addTimmerTrigger and getTimmerByID never meet a null list, even
		// after setListTimer(null).
		if (listTimer == null) {
			listTimer = new ArrayList<TimerTrigger>();
		}
		return listTimer;
	}

	public void setListTimer(
			List<TimerTrigger> lstTimer) {
		// Keeps the caller's list itself, so later changes to that list show up in this task.
		listTimer = lstTimer;
	}

	public void addTimmerTrigger(
			TimerTrigger trigger)
			throws McValidationException {
		// No duplicate check; the same trigger or RDN can be added twice, and getTimmerByID then
		// returns the earlier one.
		getListTimer().add(trigger);
	}

	/**
	 * 获取定时器
	 */
	public TimerTrigger getTimmerByID(
			String sID) {
		List<TimerTrigger> timers = getListTimer();
		// Linear scan comparing each trigger's RDN with sID; the first match is returned, and null
		// if none matches or the list is empty.
		for (int i = 0; i < timers.size(); i++) {
			TimerTrigger timmer = timers.get(i);
			if (ToolUtilities.compareString(timmer.getRDN(), sID) == 0)

				return timmer;
		}
		return null;
	}

	/**
	 * 取得调度器的名称
	 */
	@Override
	public String getName() {
		// The attribute value is returned through toString, so the result is text even though the
		// value is held as an attribute object.
		return getAttribute(attr_Name).toString();
	}

	/**
	 * 设置调度器的名称
	 * 
	 * @throws McValidationException
	 */
	public void setName(
			String sName)
			throws com.telrito.model.exception.McValidationException {
		this.setAttribute(attr_Name, sName);
	}

	/**
	 * 设置调度器简单模式下的运行目标
	 */
	public void setRunTargetsSimple(
			String RunTargetsSimple)
			throws McValidationException {
		setAttribute(attr_RunTargetsSimple, RunTargetsSimple);
	}

	/**
	 * 取得调度器简单模式下的运行目标
	 */
	public String getRunTargetsSimple() {
		return getAttribute(attr_RunTargetsSimple).toString();
	}

	/**
	 * 设置调度器运行目标
	 */
	public void setRunTargets(
			String RunTargets)
			throws McValidationException {
		setAttribute(attr_RunTargets, RunTargets);
	}

	/**
	 * 取得调度器运行目标
	 */
	public java.lang.String getRunTargets() {
		return getAttribute(attr_RunTargets).toString();
	}

	/**
	 * 设置上次任务运行是否成功
	 * 
	 * @param isLastRunSuccess
	 * @throws McValidationException
	 */
	public void setLastRunSuccess(
			boolean isLastRunSuccess)
			throws McValidationException {
		setAttribute(attr_LastRunSuccess, isLastRunSuccess);
	}

	/**
	 * 上次任务运行是否成功
	 */
	public boolean isLastRunSuccess() {
		return getAttribute(attr_LastRunSuccess).toBoolean();
	}

	/**
	 * 设置上次任务运行错误信息
	 * 
	 * @param LastRunErrorMsg
	 * @throws McValidationException
	 */
	public void setLastRunErrorMsg(
			String LastRunErrorMsg)
			throws McValidationException {
		setAttribute(attr_LastRunErrorMsg, LastRunErrorMsg);
	}

	/**
	 * 取得上次任务运行错误信息
	 */
	public String getLastRunErrorMsg() {
		return getAttribute(attr_LastRunErrorMsg).toString();
	}

	/**
	 * 设置上次任务运行错误信息详情
	 * 
	 * @param LastRunErrorDetail
	 * @throws McValidationException
	 */
	public void setLastRunErrorDetail(
			String LastRunErrorDetail)
			throws McValidationException {
		setAttribute(attr_LastRunErrorDetail, LastRunErrorDetail);
	}

	/**
	 * 取得上次任务运行错误信息详情
	 */
	public String getLastRunErrorDetail() {
		return getAttribute(attr_LastRunErrorDetail).toString();
	}

	/**
	 * 设置上次运行时刻
	 */
	public void setLastRunTime(
			long LastRuntime)
			throws McValidationException {
		setAttribute(attr_LastRunTime, LastRuntime);
	}

	/**
	 * 取得上次运行时刻
	 */
	public long getLastRunTime() {
		// Read through toLong because the attribute is declared with Long.class in the type map.
		return getAttribute(attr_LastRunTime).toLong();
	}

	/**
	 * 设置累计运行次数
	 */
	public void setRunTimes(
			long Runtimes)
			throws McValidationException {
		setAttribute(attr_Runtimes, Runtimes);
	}

	/**
	 * 取得累计运行次数
	 */
	public long getRunTimes() {
		return getAttribute(attr_Runtimes).toLong();
	}

	/**
	 * 设置上次运行消耗的总时长
	 * 
	 * @param time
	 * @throws McValidationException
	 */
	public void setLastRunTimeComsuming(
			long time)
			throws McValidationException {
		setAttribute(attr_LastRunTimeComsuming, time);
	}

	/**
	 * 取得上次运行消耗的总时长
	 */
	public long getLastRunTimeComsuming() {
		return getAttribute(attr_LastRunTimeComsuming).toLong();
	}

	public TJob_Flow createJobFlow() throws IOException, TConfigException, DocumentException {

		// getRunTargets must hold XML that ToolUtilities.xmlString2Element can turn into an
		// element; it is then handed to a fresh TJob_Flow to parse.
		Element eleXml = ToolUtilities.xmlString2Element(getRunTargets());
		TJob_Flow jobFlow = new TJob_Flow();
		jobFlow.parseXML(eleXml);
		jobFlow.setName(this.getName());
		// The description wraps the task name in the localized "Scheduled Task" text: for a task
		// named daily it becomes that text followed by "(daily)".
		jobFlow.setDesc(SrvRes.getString("Scheduled Task") + "(" + this.getName() + ")");
		return jobFlow;
	}

	/**
	 * 克隆定时器
	 */
	@Override
	public Object clone() {
		try {
			// After super.clone the attributes are set again through the setters, so the copy
			// carries the same ID, PDN, name, counters, error text and targets.
			SCScheduleTaskMo cloneMo = (SCScheduleTaskMo) super.clone();
			cloneMo.setID(this.getID());
			cloneMo.setPDN(this.getPDN());
			cloneMo.setName(this.getName());
			cloneMo.setRunTimes(getRunTimes());
			cloneMo.setLastRunTime(getLastRunTime());
			cloneMo.setLastRunErrorMsg(getLastRunErrorMsg());
			cloneMo.setLastRunErrorDetail(getLastRunErrorDetail());
			cloneMo.setRunTargets(getRunTargets());
			cloneMo.setRunTargetsSimple(getRunTargetsSimple());
			cloneMo.setLastRunTimeComsuming(this.getLastRunTimeComsuming());
			// A new list with a clone of each trigger, so editing triggers on the copy leaves this
			// task's triggers untouched.
			cloneMo.listTimer = new ArrayList<TimerTrigger>();
			for (int i = 0; i < this.getListTimer().size(); i++) {
				TimerTrigger thisTrigger = getListTimer().get(i);
				TimerTrigger trigger = (TimerTrigger) thisTrigger.clone();
				cloneMo.addTimmerTrigger(trigger);
			}
			return cloneMo;
		} catch (McValidationException exp) {
			// If any setter rejects a value the error is logged and the method returns null
			// instead of a partial copy.
			ToolUtilities.error(exp);
		}
		return null;
	}

	/**
	 * 执行时间，任务执行日
	 */
	public static final int SCHEDULE_OPTIME_TODAY = 0;
	/**
	 * 执行时间，执行日的前一天
	 */
	public static final int SCHEDULE_OPTIME_YESTERDAY = 1;
	/**
	 * 执行时间，上个月1号
	 */
	public static final int SCHEDULE_OPTIME_FIRST_DAY_OF_LASTMONTH = 10;
	/**
	 * 执行时间，本月1号
	 */
	public static final int SCHEDULE_OPTIME_FIRST_DAY_OF_THISMONTH = 11;
	/**
	 * 执行时间，上周第一天(星期日)
	 */
	public static final int SCHEDULE_OPTIME_FIRST_DAY_OF_LASTWEEK = 20;
	/**
	 * 执行时间，本周第一天(星期日)
	 */
	public static final int SCHEDULE_OPTIME_FIRST_DAY_OF_THISWEEK = 21;
	/**
	 * 默认执行时间， 默认为 0
	 */
	public static final int SCHEDULE_OPTIME_DEFAULT = SCHEDULE_OPTIME_TODAY;

	/**
	 * 将 简单运行模式转化为复杂模式
	 * 
	 * @throws Exception
	 */
	public String convertSimple2RunTarget() throws Exception {
		// Uses the stored simple-mode targets as input.
		return convertSimple2RunTarget(this.getRunTargetsSimple());
	}

	/**
	 * 在给定的时间的基础上，按时间类型计算执行日期(yyyyMMdd)
	 * 
	 * @param time
	 *            给定的时间
	 * @param iOpTimeType
	 *            时间类型
	 */
	public static String calculateOpTime(
			long time,
			int iOpTimeType) {
		// Uses the default time zone and locale, so both the day boundary and the start of the
		// week depend on the running JVM.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		switch (iOpTimeType) {
		case SCHEDULE_OPTIME_YESTERDAY:
			// 本日减少一天
			calendar.add(Calendar.DATE, -1);
			break;
		case SCHEDULE_OPTIME_FIRST_DAY_OF_THISMONTH:
			// 本月第一天
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			break;
		// DAY_OF_WEEK 1 is Calendar.SUNDAY, resolved within the current week as the locale defines
		// it; where weeks start on Monday, the Sunday found lies after the given day, not before
		// it.
		case SCHEDULE_OPTIME_FIRST_DAY_OF_THISWEEK:
			// 本周第一天，也就是星期日
			calendar.set(Calendar.DAY_OF_WEEK, 1);
			break;
		// The day is set to 1 before the month is subtracted: a time on day 15 of month 3 gives
		// day 1 of month 2, and a time in month 1 rolls back to month 12 of the prior year through
		// Calendar.add.
		case SCHEDULE_OPTIME_FIRST_DAY_OF_LASTMONTH:
			// 上月第一天
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, -1);
			break;
		// Finds this week's Sunday as above, then moves back one week, giving the Sunday seven
		// days earlier.
		case SCHEDULE_OPTIME_FIRST_DAY_OF_LASTWEEK:
			// 上周第一天，也就是上周日
			calendar.set(Calendar.DAY_OF_WEEK, 1);
			// 往前去一周
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
			break;
		// SCHEDULE_OPTIME_TODAY, SCHEDULE_OPTIME_DEFAULT and any unknown value leave the day
		// unchanged.
		default:
			// 默认不变
			break;
		}
		// A new SimpleDateFormat is made on each call, so nothing is shared between threads; the
		// result always has eight digits, year then month then day.
		String optime = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());

		return optime;
	}

	/**
	 * 将 简单运行模式转化为复杂模式
	 * 
	 * @param sSimpleRunTarget
	 * @throws Exception
	 */
	public static String convertSimple2RunTarget(
			String sSimpleRunTarget)
			throws Exception {
		// Null, empty or whitespace-only input returns null.
		if ((sSimpleRunTarget == null) || (sSimpleRunTarget.trim().equals(""))) {
			return null;
		}

		return null;
	}

	public static void main(
			String[] args) {
		// Prints the six reference days for the current time, one per line, in the order of the
		// calls below.
		long l = System.currentTimeMillis();
		System.out.println(calculateOpTime(l, SCScheduleTaskMo.SCHEDULE_OPTIME_TODAY));
		System.out.println(calculateOpTime(l, SCScheduleTaskMo.SCHEDULE_OPTIME_YESTERDAY));
		System.out.println(calculateOpTime(l, SCScheduleTaskMo.SCHEDULE_OPTIME_FIRST_DAY_OF_THISWEEK));
		System.out.println(calculateOpTime(l, SCScheduleTaskMo.SCHEDULE_OPTIME_FIRST_DAY_OF_LASTWEEK));
		System.out.println(calculateOpTime(l, SCScheduleTaskMo.SCHEDULE_OPTIME_FIRST_DAY_OF_THISMONTH));
		System.out.println(calculateOpTime(l, SCScheduleTaskMo.SCHEDULE_OPTIME_FIRST_DAY_OF_LASTMONTH));
	}
}
