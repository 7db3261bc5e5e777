/*
 * Defines the base job model object: a fixed set of typed attributes (position, operation times,
 * run status and result, error text, trace attachments, period, priority, queue, agent, resource
 * list) kept by the parent model class and reached through getAttribute and setAttribute. The
 * attribute types are registered once into a static map that clones the parent's map and adds
 * these keys. Typed getters and setters wrap each key, and some setters validate or truncate the
 * value first. The run-state predicates read the current RunStatus and LastRunResult and pass them
 * to static checks in DCoreCacheNode. The resource list is stored as a single string, built and
 * parsed by a matching static pair, and the static metadata lists are created lazily under lock_.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.common.util.EncodeUtils;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.dataFlow.DCoreExe;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.NamedMO;

import org.mvel2.OpTime;

/** ***************************************************************************************************************************************************
 * 作业的基类，系统内所有的作业类都要继承该基类
 *
 * ****************************************************************************************************************************************************
 */
public class DCoreBase extends NamedMO implements DCoreExe {
	private static final long serialVersionUID = -3717045479543528899L;

	/**
	 * Limit for LastErrorMsg: setLastErrorMsg keeps at most MAX_ERROR_LENGTH - 1 characters. The
	 * attribute type is registered with MAX_ERROR_LENGTH * 2 as its sixth argument.
	 */
	public static final int MAX_ERROR_LENGTH = 500;

	public static final String s_X = "x";
	public static final String s_Y = "y";

	/**
	 * Sentinel for "not set" on the time attributes. It is their registered default, the fallback
	 * of getOpTimeMill and getAppOptimeMill, and the value written by resetRunStatus.
	 */
	public static final long s_dftLastTime = -1;

	/**
	 * Attribute keys. Each one is used both when registering in getAttributeNameTypes and in the
	 * accessors, so changing one of these strings changes the stored attribute name.
	 */
	public static final String s_OpTime = "opTime";
	public static final String s_AppOptime = "appOptime";
	public static final String s_RunSatus = "RunStatus";
	public static final String s_LastRunFinishTime = "LastRunFinishTime";
	public static final String s_LastRunStatusChangeTime = "LastRunStatusChangeTime";
	public static final String s_LastRunStartTime = "LastRunStartTime";
	public static final String s_LastRunResult = "LastRunResult";
	public static final String s_LastErrorMsg = "LastErrorMsg";
	public static final String s_LastErrorDetail = "LastErrorDetail";
	public static final String s_LastTraceInfo = "LastTraceInfo";
	public static final String s_StartConditionTrace = "StartConditionTrace";
	public static final String s_Period = "Period";
	public static final String s_Priority = "Priority";
	public static final String s_QueueRdn = "QueueName";
	public static final String s_AgentRDN = "AgentRDN";
	public static final String s_Agent = "Agent";

	// 此属性保存资源RDN和对应的数量，
	// 存储时使用SPLITOR，SPLITOR_SUB字符串进行转换
	public static final String s_ResourceRdns = "resRdns";
	/**
	 * Key for the resource pending time in seconds. When it is unset, getResourcePendingSec falls
	 * back to DEFAULT_RES_PENDING_SECOND (60).
	 */
	public static final String s_ResourcePendingSecond = "resPendSec";

	/**
	 * Uses the model class name that MDUtil derives for DCoreBase itself. Subclasses can pass
	 * their own name through the one-argument constructor.
	 */
	public DCoreBase() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(DCoreBase.class));
	}

	public DCoreBase(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * Static, so a single map is shared by every DCoreBase instance. It stays null until the first
	 * call to getAttributeNameTypes fills it.
	 */
	private static HashMap<String, AttributeType> nameTypesMap = null;
	/**
	 * Resource text format: entries are joined by SPLITOR, and each entry is RDN + SPLITOR_SUB +
	 * count. For example, {a=2} becomes "a{-:-}2", and two entries become "a{-:-}2<::>b{-:-}1".
	 */
	public static final String SPLITOR = "<::>";
	public static final String SPLITOR_SUB = "{-:-}";
	/** *****************************************************************************************************************
	 * 获取属性的的 Field Map，包括名称和类型
	 *
	 * @return
	 *
	 ******************************************************************************************************************/
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {// 加锁保证Map只初始化一次
			if (nameTypesMap == null) {
				// The parent's map is cloned so that the keys added below go only into this
				// class's map, not into the map the parent returns.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					// Defaults are passed as strings: "0" for x and y, "-1" for the time fields,
					// "1" for RunStatus and LastRunResult, "50" for Priority, and empty for the
					// text fields.
					nameTypesMap.put(s_X, new AttributeType(s_X, "0", "Integer", Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_Y, new AttributeType(s_Y, "0", "Integer", Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));

					nameTypesMap.put(s_OpTime, new AttributeType(s_OpTime, "" + s_dftLastTime, "Long", Long.class, (String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_AppOptime, new AttributeType(s_AppOptime, "" + s_dftLastTime, "Long", Long.class, (String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_RunSatus, new AttributeType(s_RunSatus, "1", "Integer", Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_LastRunFinishTime, new AttributeType(s_LastRunFinishTime, "" + s_dftLastTime, "Long", Long.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_LastRunStartTime, new AttributeType(s_LastRunStartTime, "" + s_dftLastTime, "Long", Long.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_LastRunStatusChangeTime, new AttributeType(s_LastRunStatusChangeTime, "" + s_dftLastTime, "Long", Long.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_LastRunResult, new AttributeType(s_LastRunResult, "1", "Integer", Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_LastErrorMsg, new AttributeType(s_LastErrorMsg, "", "String", String.class, null, "" + MAX_ERROR_LENGTH * 2, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_LastErrorDetail, new AttributeType(s_LastErrorDetail, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// The two trace attributes hold AttachObject values and use the shorter
					// AttributeType constructor, which takes no default value string.
					nameTypesMap.put(s_LastTraceInfo, new AttributeType(s_LastTraceInfo, AttachObject.class.getSimpleName(), AttachObject.class, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_StartConditionTrace, new AttributeType(s_StartConditionTrace, AttachObject.class.getSimpleName(), AttachObject.class, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_Period, new AttributeType(s_Period, DCorePeriodic.PERIODIC_DAY.getPeriodic() + "", "Integer", Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// Priority is registered with default 50 and the strings "1" and "100".
					// resetOtherInfo writes the same 50 back.
					nameTypesMap.put(s_Priority, new AttributeType(s_Priority, 50 + "", "Integer", Integer.class, "1", "100", false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_QueueRdn, new AttributeType(s_QueueRdn, "", "String", String.class, null, "2000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_AgentRDN, new AttributeType(s_AgentRDN, "", "String", String.class, null, "2000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_Agent, new AttributeType(s_Agent, "", "String", String.class, null, "2000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_ResourceRdns, new AttributeType(s_ResourceRdns, "", "String", String.class, null, "3000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// DEFAULT_RES_PENDING_SECOND is declared further down, but as a compile-time
					// constant it is already available here.
					nameTypesMap.put(s_ResourcePendingSecond, new AttributeType(s_ResourcePendingSecond, DEFAULT_RES_PENDING_SECOND+"", "Integer", Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					// A validation failure while building the type map prints the stack trace and
					// ends the JVM with exit status 2.
					e.printStackTrace();
					System.exit(2);
				}
			}
			// Returns the shared static map itself, so any change a caller makes to it is seen by
			// every instance.
			return nameTypesMap;
		}
	}

	public int getX() {
		return this.getAttribute(s_X).toInt();
	}

	public void setX(int x) throws McValidationException {
		this.setAttribute(s_X, x);
	}

	public int getY() {
		return this.getAttribute(s_Y).toInt();
	}

	public void setY(int y) throws McValidationException {
		this.setAttribute(s_Y, y);
	}

	/** *****************************************************************************************************************
	 * 返回最后的OpTime时间
	 *
	 * @return -1 代表未设置//未初始化
	 *
	 ******************************************************************************************************************/
	@Override
	public long getOpTimeMill() {
		// The toLong value goes through ToolUtilities.getLong with s_dftLastTime (-1) as the
		// fallback.
		return ToolUtilities.getLong(this.getAttribute(s_OpTime).toLong(), s_dftLastTime);
	}

	@Override
	public OpTime getOpTime() {
		// Wraps the raw millisecond value, including -1 when unset, in an mvel2 OpTime.
		return new OpTime(this.getOpTimeMill());
	}

	/** *****************************************************************************************************************
	 * 获取标准化的OpTime // 自动标准化为前一个Opertime
	 *
	 * @return
	 ******************************************************************************************************************/
	public long getStandardOpTime() {
		// The result depends on the Period attribute, because getPeriodicObj converts it into the
		// DCorePeriodic used by calCurrOpTime.
		return DCorePeriodic.calCurrOpTime(getPeriodicObj(), this.getOpTimeMill());
	}

	public void setOpTime(long opTime) throws McValidationException {
		this.setAttribute(s_OpTime, opTime);
	}

	/** *****************************************************************************************************************
	 * 返回最后的AppOptime时间
	 *
	 * @return -1 代表未设置//未初始化
	 *
	 ******************************************************************************************************************/
	public long getAppOptimeMill() {
		// Same fallback scheme as getOpTimeMill, applied to the appOptime attribute.
		return ToolUtilities.getLong(this.getAttribute(s_AppOptime).toLong(), s_dftLastTime);
	}

	public OpTime getAppOptime() {
		return new OpTime(this.getAppOptimeMill());
	}

	/** *****************************************************************************************************************
	 * 获取标准化的OpTime // 自动标准化为前一个Opertime
	 *
	 * @return
	 ******************************************************************************************************************/
	public long getStandardAppOptime() {
		// Same normalization as getStandardOpTime, applied to appOptime and driven by the same
		// Period attribute.
		return DCorePeriodic.calCurrOpTime(getPeriodicObj(), this.getAppOptimeMill());
	}

	public void setAppOptime(long appOptime) throws McValidationException {
		this.setAttribute(s_AppOptime, appOptime);
	}

	// 返回最后错误信息
	public String getLastErrorMsg() {
		return this.getAttribute(s_LastErrorMsg).toString();
	}

	public void setLastErrorMsg(String sErr) throws McValidationException {
		// Truncation example: a 600-character message is cut to its first 499 characters. A
		// message of exactly 500 characters is also cut to 499. A null message is passed through
		// unchanged.
		if (sErr != null && sErr.length() >= MAX_ERROR_LENGTH) sErr = sErr.substring(0, MAX_ERROR_LENGTH - 1);
		this.setAttribute(s_LastErrorMsg, sErr);
	}


	public boolean hasAllocateAgent() {
		// An agent counts as allocated exactly when AgentRDN is non-empty. resetOtherInfo clears
		// it by writing null.
		return !ToolUtilities.isStringEmpty(this.getAgentRDN());
	}

	/** *****************************************************************************************************************
	 * 返回作业所在的队列
	 *
	 * @return the queueRdn
	 *
	 ******************************************************************************************************************/
	public String getQueueRdn() {
		return this.getAttribute(s_QueueRdn).toString();
	}

	public void setQueueRdn(String sQueueRdn) throws McValidationException {
		this.setAttribute(s_QueueRdn, sQueueRdn);
	}

	/**
	 *
	 * Agent RDN
	 *
	 */
	public String getAgentRDN() {
		return this.getAttribute(s_AgentRDN).toString();
	}

	public void setAgentRDN(String sAgent) throws McValidationException {
		this.setAttribute(s_AgentRDN, sAgent);
	}

	public String getAgent() {
		return this.getAttribute(s_Agent).toString();
	}

	public void setAgent(String sAgent) throws McValidationException {
		this.setAttribute(s_Agent, sAgent);
	}

	/**
	 * 是否设置了占用资源
	 * @return
	 */
	public boolean hasResourceIDs() {
		// Reads the raw resource text with a null default, so an unset attribute counts as no
		// resources.
		return !ToolUtilities.isStringEmpty(MDUtil.getAttrString(this, s_ResourceRdns, null));
	}
	/**
	 * 解析资源ID和对应的数量
	 * 	注意，返回Map，不会返回null
	 */
	public static Map<String, Integer> getResourceIDs(String rsText) {
		// A fresh map is created on every call, and an empty or null input returns it empty. Parse
		// example: "a{-:-}2<::>b" gives {a=2, b=1}, and empty segments are skipped.
		Map<String, Integer> mapRet = new HashMap<>();
		if (ToolUtilities.isStringEmpty(rsText)) return mapRet;
		List<String> ss =  ToolUtilities.getSplitedString(rsText, SPLITOR, true);
		for (String s: ss) {
			if (ToolBasic.isStringEmpty(s))
				continue;
			List<String> l = ToolUtilities.getSplitedString(s, SPLITOR_SUB, true);
			if (ToolUtilities.isObjectEmpty(l))
				continue;
			String rs = l.get(0);
			// Puts 1 first so that an entry with no count part still appears. If an RDN repeats,
			// the later segment's value replaces the earlier one.
			mapRet.put(rs, 1);
			if (l.size() > 1)
				mapRet.put(rs, ToolUtilities.getInteger(l.get(1), 1));
		}
		return mapRet;
	}
	public Map<String, Integer> getResourceIDs() {
		return getResourceIDs(getResourceText());
	}
	public String getResourceText () {
		return MDUtil.getAttrString(this, s_ResourceRdns, null);
	}
	public static String convertResourceIDs(Map<String, Integer> mapRdns) {
		// A null or empty map yields null. setResourceIDs then stores null, which clears the
		// attribute.
		if (ToolUtilities.isObjectEmpty(mapRdns)) return null;
		String ss = "";
		for (Map.Entry<String, Integer> ent : mapRdns.entrySet()) {
			// Each count goes through getInteger with 1 as the fallback. Entry order follows the
			// map's own iteration order.
			int v = ToolUtilities.getInteger(ent.getValue(), 1);
			String s = ent.getKey() + SPLITOR_SUB +  v;
			// The separator is added only between entries, so the result has no leading or
			// trailing SPLITOR and can be parsed back by getResourceIDs.
			if (!ss.equals(""))
				ss += SPLITOR;
			ss += s;
		}
		return ss;
	}
	public void setResourceIDs(Map<String, Integer> mapRdns) throws McValidationException {
		setResourceText(convertResourceIDs(mapRdns));
	}
	public void setResourceText(String rsText) throws McValidationException {
		this.setAttribute(s_ResourceRdns, rsText);
	}

	public static final int DEFAULT_RES_PENDING_SECOND = 60;
	public int getResourcePendingSec() {
		return MDUtil.getAttrInteger(this, s_ResourcePendingSecond, DEFAULT_RES_PENDING_SECOND);
	}
	public void setResourcePendingSec(int second) throws McValidationException {
		this.setAttribute(s_ResourcePendingSecond, second);
	}


	// 返回最后错误详细信息
	public String getLastErrorDetail() {
		return this.getAttribute(s_LastErrorDetail).toString();
	}

	public void setLastErrorDetail(String sErrDetail) throws McValidationException {
		this.setAttribute(s_LastErrorDetail, sErrDetail);
	}

	// Trace信息
	public boolean hasLastTrace() {
		// The description holds the trace length that setLastTrace stored. Any value above 0 means
		// a trace is present, while a missing or non-numeric description counts as -1, meaning
		// none.
		AttachObject att = this.getAttribute(s_LastTraceInfo).toAttachObject();
		if (att != null) {
			if (ToolUtilities.getInteger(att.getDescription(), -1) > 0) return true;
		}
		return false;
	}

	public void setLastTrace(String sTrace) throws McValidationException, UnsupportedEncodingException {
		if (ToolUtilities.isStringEmpty(sTrace)) {
			// A null or empty trace clears the attachment rather than storing an empty one.
			this.setAttribute(s_LastTraceInfo, (Object) null);
		} else {
			// The description stores the length in characters, while the attachment holds the
			// bytes encoded in EncodeUtils.SystemEncode. The two can differ for multi-byte text.
			AttachObject att = new AttachObject(sTrace.length() + "", sTrace.getBytes(EncodeUtils.SystemEncode));
			this.setAttribute(s_LastTraceInfo, att);
		}
	}

	public String getLastTrace() {
		AttachObject att = this.getAttribute(s_LastTraceInfo).toAttachObject();
		// Returns null when there is no attachment or when the attachment carries no real bytes.
		if (att == null || !att.hasRealAttach()) return null;
		try {
			return new String(att.getAttach().getBytes(), EncodeUtils.SystemEncode);
		} catch (UnsupportedEncodingException exp) {
			// The encoding error is rethrown as an unchecked exception, so this getter declares no
			// checked exceptions.
			throw new RuntimeException(exp);
		}
	}

	public String getLastTrace(MDMgrConn moMgr) throws McException, UnsupportedEncodingException {
		// Fetches the trace through the manager connection using this object's RDN, instead of
		// reading the in-memory attribute.
		return getLastTrace(moMgr, getRDN());
	}
	public static String getLastTrace(MDMgrConn moMgr, String coreRdn) throws McException, UnsupportedEncodingException {
		AttachObject att = moMgr.getAttachObject(coreRdn, s_LastTraceInfo);
		// Returns null when the manager has no attachment or the attachment holds no bytes.
		// Decoding uses the same SystemEncode charset as setLastTrace.
		if (att == null || att.getAttach() == null) return null;
		ByteArray bA = att.getAttach();
		return new String(bA.getBytes(), EncodeUtils.SystemEncode);
	}

	/** 返回关联的作业的最后执行完成时间* */
	@Override
    public long getLastRunFinishTime() {
		// Unlike getOpTimeMill, there is no fallback here; the attribute's registered default is
		// -1.
		return this.getAttribute(s_LastRunFinishTime).toLong();
	}

	public void setLastRunFinishTime(long lastRuntime) throws McValidationException {
		this.setAttribute(s_LastRunFinishTime, lastRuntime);
	}

	/** 返回关联的作业的最后执行开始时间* */
	@Override
    public long getLastRunStartTime() {
		return this.getAttribute(s_LastRunStartTime).toLong();
	}

	public void setLastRunStartTime(long lastRuntime) throws McValidationException {
		this.setAttribute(s_LastRunStartTime, lastRuntime);
	}

	/** 返回关联的作业的最后改变状态时间* */
	@Override
    public long getLastRunStatusChangeTime() {
		return this.getAttribute(s_LastRunStatusChangeTime).toLong();
	}

	public void setLastRunStatusChangeTime(long lastRuntime) throws McValidationException {
		this.setAttribute(s_LastRunStatusChangeTime, lastRuntime);
	}

	/** 返回关联的作业的LastRunResult信息* */
	@Override
    public int getLastRunResult() {
		return this.getAttribute(s_LastRunResult).toInt();
	}

	public void setLastRunResult(int lastResult) throws McValidationException {
		// Only results 1 through 5 are accepted. Any other value throws before the attribute is
		// written.
		if (lastResult != 1 &&
		lastResult != 2 &&
		lastResult != 3 &&
		lastResult != 4 &&
		lastResult != 5) {
			throw new McValidationException("LastRunResult value is invalid");
		}
		this.setAttribute(s_LastRunResult, lastResult);
	}

	/**
	 * 返回关联的作业的Status
	 */
	@Override
    public int getRunStatus() {
		return this.getAttribute(s_RunSatus).toInt();
	}

	public void setRunStatus(int status) throws McValidationException {
		// Only status codes 1 through 6 are accepted. Any other value throws before the attribute
		// is written.
		if (status != 1 &&
		status != 2 &&
		status != 6 &&
		status != 3 &&
		status != 4 &&
		status != 5)  {
			throw new McValidationException("RunStatus value is invalid");
		}
		this.setAttribute(s_RunSatus, status);
	}


    public int getPriority() {
        return this.getAttribute(s_Priority).toInt();
    }

    public void setPriority(int priority) throws McValidationException {
		// verifyPriority is called before the value is written to the attribute.
		CmnRunnable.verifyPriority(priority); // 判断优先级值在有效范围内
        this.setAttribute(s_Priority, priority);
    }

	/** 返回关联的作业的周期信息* */
	@Override
    public int getPeriod() {
		return this.getAttribute(s_Period).toInt();
	}

	public void setPeriod(int period) throws McValidationException {
		this.setAttribute(s_Period, period);
		if (DCorePeriodic.isValidPeriodic(period)) return;
		throw new McValidationException(SrvRes.getString("Periodic is invalid") + " : " + this);
	}

	public DCorePeriodic getPeriodicObj() {
		// Maps the integer Period attribute to its DCorePeriodic object. getStandardOpTime and
		// getStandardAppOptime rely on this.
		return DCorePeriodic.getPeriodicByInt(this.getPeriod());
	}

	/**
	 * Shared static list that stays empty here, because getParentClassName only creates it and
	 * adds nothing.
	 */
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
			}
			return parentClasses;
		}
	}

	/**
	 * Shared static list of unique indexes, built once in getUniqueIndexList.
	 */
	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	// 声明本模型唯一性的索引
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				// A single unique index on ID, PDN and QueueName. Two jobs with the same ID and
				// PDN therefore differ as long as their queue differs.
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("ID");
				subList1.add("PDN");
				subList1.add(s_QueueRdn);
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

	/** *****************************************************************************************************************
	 * 对运行状态 LastRunResult 和 RunStatus 进行初始化
	 *
	 ******************************************************************************************************************/
	public void resetRunStatus() throws McValidationException, UnsupportedEncodingException {
		// Restores the registered defaults: status 1, result 1, all three run times -1, and both
		// trace attachments cleared. Both setters accept the value 1.
		this.setRunStatus(1);
		this.setLastRunResult(1);
		this.setLastRunFinishTime(DCoreBase.s_dftLastTime);
		this.setLastRunStartTime(DCoreBase.s_dftLastTime);
		this.setLastRunStatusChangeTime(DCoreBase.s_dftLastTime);
		this.setLastTrace(null);
		this.setStartConditionTrace(null);
	}

	/** *****************************************************************************************************************
	 * 复位其它信息
	 *
	 ******************************************************************************************************************/
	public void resetOtherInfo() throws McValidationException {
		// Clears queue, agent and agent RDN by writing null, and puts the priority back to its
		// default of 50.
		this.setQueueRdn(null);
		this.setPriority(50);
		this.setAgent(null);
		this.setAgentRDN(null);
	}

	public static String         getStatusDesc(int iCmbStatus) {
		// Maps a combined status code, such as the result of calculateCombinStatus, to a label.
		// Code -1 is "Unkown"; any unlisted code falls into default and reads "Total", the same as
		// code 1.
		switch (iCmbStatus) {
			case -1:
				return "Unkown";
			case 1:
				return "Total";
			case 2:
				return "Suspend";
			case 3:
				return "Pooling";
			case 4:
				return "Running";
			case 5:
				return "Run OK";
			case 6:
				return "Run Failed";
			case 7:
				return "Ignore Fail";
			case 8:
				return "Terminated";
			case 9:
				return "Waiting";
			case 10:
				return "Checking Condition";
			default:
				return "Total";
		}
	}

	public static String getStatusDesc(int runStat, int lastRunResult, DCorePeriodic periodic, long opTime, long refOpTime) {
		// First combines run status, last result, period and times into one code, then maps that
		// code through the single-argument overload.
		return getStatusDesc(DCorePeriodic.calculateCombinStatus(runStat, lastRunResult, periodic, opTime, refOpTime));
	}

	@Override
	public boolean isSuspend() {
		// Each predicate reads RunStatus and LastRunResult fresh on every call and passes them to
		// the matching static check in DCoreCacheNode.
		return DCoreCacheNode.isSuspend(this.getRunStatus(), this.getLastRunResult());
	}

	@Override
	public boolean isLastRunOKIncludeIgnore() {
		return DCoreCacheNode.isLastRunOKIncludeIgnore(this.getRunStatus(), this.getLastRunResult());
	}

	@Override
	public boolean isLastRunOK() {
		return DCoreCacheNode.isLastRunOK(this.getRunStatus(), this.getLastRunResult());
	}

	@Override
	public boolean isLastRunFailed() {
		return DCoreCacheNode.isLastRunFailed(this.getRunStatus(), this.getLastRunResult());
	}

	@Override
	public boolean isLastRunIgnoreFail() {
		return DCoreCacheNode.isLastRunIgnoreFail(this.getRunStatus(), this.getLastRunResult());
	}

	public boolean isLastRunTerminated() {
		return DCoreCacheNode.isLastRunTerminated(this.getRunStatus(), this.getLastRunResult());
	}

	@Override
	public boolean isStartRunning() {
		return DCoreCacheNode.isStartRunning(this.getRunStatus(), this.getLastRunResult());
	}

	@Override
	public boolean isPooling() {
		return DCoreCacheNode.isPooling(this.getRunStatus(), this.getLastRunResult());
	}

	@Override
	public boolean isRunStatusFinished() {
		return DCoreCacheNode.isRunStatusFinished(this.getRunStatus(), this.getLastRunResult());
	}

	@Override
	public boolean isReadyToNextNode(long referenceTime) {
		// Also passes this object, so the check can read the job's other attributes together with
		// the reference time.
		return DCoreCacheNode.isReadyToNextNode(referenceTime, this, this.getRunStatus(), this.getLastRunResult());
	}

	@Override
	public boolean isRunFinished(long opTime) {
		return DCoreCacheNode.isRunFinished(opTime, this, this.getRunStatus(), this.getLastRunResult());
	}

	/**
	 * Empty hook; any subclass can override it to validate its data for creation or update.
	 */
	public void verifyData(boolean blCreate) throws Exception {
	}

	// 启动条件Trace信息
	public boolean hasStartConditionTrace() {
		// Same scheme as hasLastTrace: a description above 0, holding the stored length, means a
		// condition trace exists.
		AttachObject att = this.getAttribute(s_StartConditionTrace).toAttachObject();
		if (att != null) {
			if (ToolUtilities.getInteger(att.getDescription(), -1) > 0) return true;
		}
		return false;
	}

	public void setStartConditionTrace(String sTrace) throws McValidationException, UnsupportedEncodingException {
		if (ToolUtilities.isStringEmpty(sTrace)) {
			// A null or empty trace clears the attachment. This is how resetRunStatus removes it.
			this.setAttribute(s_StartConditionTrace, (Object) null);
		} else {
			// Stores the character length as the description and the SystemEncode bytes as the
			// attachment, matching setLastTrace.
			AttachObject att = new AttachObject(sTrace.length() + "", sTrace.getBytes(EncodeUtils.SystemEncode));
			this.setAttribute(s_StartConditionTrace, att);
		}
	}

	public String getStartConditionTrace() {
		AttachObject att = this.getAttribute(s_StartConditionTrace).toAttachObject();
		// Returns null when there is no attachment or when it carries no real bytes.
		if (att == null || !att.hasRealAttach()) return null;
		try {
			return new String(att.getAttach().getBytes(), EncodeUtils.SystemEncode);
		} catch (UnsupportedEncodingException exp) {
			throw new RuntimeException(exp);
		}
	}

	public String getStartConditionTrace(MDMgrConn moMgr) throws McException, UnsupportedEncodingException {
		// Reads the condition trace through the manager by this object's RDN rather than from the
		// local attribute.
		return getStartConditionTrace(moMgr, getRDN());
	}
	public static String getStartConditionTrace(MDMgrConn moMgr, String coreRdn) throws McException, UnsupportedEncodingException {
		AttachObject att = moMgr.getAttachObject(coreRdn, s_StartConditionTrace);
		// Returns null when the manager has no attachment or no bytes, and otherwise decodes with
		// SystemEncode.
		if (att == null || att.getAttach() == null) return null;
		ByteArray bA = att.getAttach();
		return new String(bA.getBytes(), EncodeUtils.SystemEncode);
	}

}
