/*
 * Defines the scheduled flow model object. It adds three attributes (schedule XML, a second-level
 * flag and an AppOptime script) to the inherited metadata, is composed under ScheduledFlowRoot and
 * is unique by name. Setting the schedule XML parses it to keep the second-level flag in step, and
 * setting OpTime runs the optional MVEL script to derive AppOpTime. Metadata lists are built
 * lazily into static caches under lock_ and shared by every instance.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dcore.TimeRule;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.RelationShipType;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.mvel2.ParserContext;
import org.mvel2.compiler.CompiledExpression;

/**
 * 定时流程基类，保存调度规则、是否秒级以及 AppOptime 计算脚本等公共属性
 */
public class ScheduledFlow extends modeldef.com.telrito.dfc.datacore.DCoreRoot {

	/**
	 * 序列化编号
	 */
	private static final long serialVersionUID = 3824432109043317965L;
	/**
	 * 调度规则的xml
	 */
	public static final java.lang.String attr_ScheduleXML = "scheduleXML";
	/**
	 * 是否是秒级
	 */
	public static final java.lang.String attr_IsSecondLevel = "isSecondLevel";
	/**
	 * 计算 AppOptime 的脚本
	 */
	public static final java.lang.String attr_AppOptimeScript = "appOptimeScript";

	/**
	 * 无参构造函数
	 */
	public ScheduledFlow() throws com.telrito.model.exception.McValidationException {
		// Passes the system class name to the String constructor, which also sets the flow type to
		// scheduled flow.
		this(com.telrito.model.mgr.MDUtil.getClassNameForSysteMO(ScheduledFlow.class));
	}

	/**
	 * 有参构造函数
	 * 
	 * @param ClassName
	 *            点分割的完整类名
	 * @throws com.telrito.model.exception.McValidationException
	 */
	public ScheduledFlow(String ClassName) throws com.telrito.model.exception.McValidationException {
		super(ClassName);
		this.setFlowType("scheduled flow");
	}

	/**
	 * 用以存放 getAttributeNameTypes 返回值的缓存
	 */
	private static java.util.HashMap<String, com.telrito.model.inf.AttributeType> nameTypesMap = null;

	/**
	 * 返回属性名字(TYPE)对,属性类型定义(MStringAttributeType/MLobAttributeType/MIntAttributeType/MJsonAttributeType)
	 * 类中每个属性的 ITEM 是在该函数返回的"名字-属性"对的基础上操作的， LOB属性必需在此返回。属性的定义是后台API的基础，它关系着界面等的设定。
	 * 请小心处理。强烈建议添加显示名称
	 * 
	 * @return 类中定义的"名字-属性"对
	 */
	@Override
	public java.util.HashMap<String, com.telrito.model.inf.AttributeType> getAttributeNameTypes() {
		// The inherited map is shallow-cloned before the three attributes are added, so the
		// superclass cache is left as it was. If McValidationException is raised, it is logged as
		// fatal, and the map already assigned to the cache is still returned.
		synchronized (lock_) {// 因为会被继承，因此这里必须每个子类进行syn_.无论怎样，对每个类都加了锁，因此不会同时修改的。
			if (nameTypesMap == null) {
				nameTypesMap = (java.util.HashMap<java.lang.String, com.telrito.model.inf.AttributeType>) super.getAttributeNameTypes().clone();
				try {

					com.telrito.model.inf.AttributeType nameAttr;

					nameAttr = new com.telrito.model.inf.AttributeType(attr_ScheduleXML, "", "String", java.lang.String.class, (String) null, null,
							true, 1, com.telrito.model.inf.AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_ScheduleXML, nameAttr);

					nameAttr = new com.telrito.model.inf.AttributeType(attr_IsSecondLevel, "false", "Boolean", java.lang.Boolean.class, null, null,
							true, 1, com.telrito.model.inf.AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_IsSecondLevel, nameAttr);

					nameAttr = new com.telrito.model.inf.AttributeType(attr_AppOptimeScript, "", "String", java.lang.String.class, (String) null,
							null, true, 1, com.telrito.model.inf.AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_AppOptimeScript, nameAttr);

				} catch (com.telrito.model.exception.McValidationException exp) {
					ToolUtilities.fatal(ScheduledFlow.class.getSimpleName(), ToolUtilities.getExceptionStatck(exp, true));
				}
			}
			return nameTypesMap;
		}
	}

	/**
	 * 用以存放 getParentClassName 返回值的缓存
	 */
	private static java.util.LinkedList<com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	/**
	 * 获取父类名。自定义类和LOB属性的父类必需是非内定的。如果此类并非LOB属性等用户自己定义的类，就不能填写非内定的类名，否则会认为向内定类型添加属性， 从而出现问题。
	 * 
	 * @return 父类名列表
	 */
	@Override
	public java.util.List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// Declares one composition parent, ScheduledFlowRoot, with -1 for both counts.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(com.telrito.model.mgr.MDUtil.getClassNameForSysteMO(ScheduledFlowRoot.class), -1, -1,
						RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	/**
	 * 用以存放 getUniqueIndexList 返回值的缓存
	 */
	private static java.util.ArrayList<java.util.ArrayList<String>> unqueIndexs = null;

	/**
	 * 
	 * @return 获取唯一索引array列表。简单的索引是列表，复杂的索引是ArrayList<ArrayList<String>>
	 */
	@Override
	public java.util.ArrayList<java.util.ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {// 因为会被继承，因此这里必须每个子类进行syn_.无论怎样，对每个类都加了锁，因此不会同时修改的。
			if (unqueIndexs == null) {
				unqueIndexs = new java.util.ArrayList<java.util.ArrayList<String>>();// 首次需要new...
				java.util.ArrayList<String> subList1 = new java.util.ArrayList<String>();
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

	/**
	 * 获取流程的调度规则,xml格式文件
	 */
	public String getScheduleXML() {
		return this.getAttribute(attr_ScheduleXML).toString();
	}

	/**
	 * 设置流程的调度规则，xml格式文件
	 * 
	 * @param scheduleXML
	 *            ：xml格式文件
	 */
	public void setScheduleXML(String scheduleXML) throws com.telrito.model.exception.McValidationException {
		// When isStringEmpty holds, no parsing is done and the flag is set false. Otherwise the
		// XML is parsed first, and any parse error goes to ToolUtilities.throwRuntimeException
		// before either attribute is written. On success the flag takes TimeRule.isSecondLevel().
		boolean isSecondLevel = false;
		if (!ToolUtilities.isStringEmpty(scheduleXML)) {
			try {
				TimeRule time = TimeRuleUtil.parseXML(scheduleXML);
				isSecondLevel = time.isSecondLevel();
			} catch (Exception exp) {
				ToolUtilities.throwRuntimeException(exp);
			}
		}
		// Writing the flag right after the XML keeps isSecondLevel matched to the stored rule.
		// setIsSecondLevel is protected, so outside code cannot set the flag apart from the XML.
		this.setAttribute(attr_ScheduleXML, scheduleXML);
		this.setIsSecondLevel(isSecondLevel);
	}

	/**
	 * 获取AppOptime脚本
	 */
	public String getAppOptimeScript() {
		return this.getAttribute(attr_AppOptimeScript).toString();
	}

	/**
	 * 设置AppOptime脚本
	 * 
	 * @param script
	 */
	public void setAppOptimeScript(String script) throws McValidationException {
		this.setAttribute(attr_AppOptimeScript, script);
	}

	/**
	 * 设置OpTime,同时计算修改AppOptime
	 * 
	 * @param opTime
	 * @throws McValidationException
	 */
	@Override
	public void setOpTime(long opTime) throws com.telrito.model.exception.McValidationException {
		// Only a changed value is written. When it differs, OpTime is set through the superclass
		// and AppOpTime is recomputed from the new value; for example, with no script AppOpTime
		// simply equals opTime.
		long orgOptime = this.getOpTimeMill();
		if (orgOptime != opTime) {
			super.setOpTime(opTime);
			this.setAppOpTime(this.calculateAppOptime(opTime));
		}
	}

	public long calculateAppOptime(long opTime) {
		return ScheduledFlow.calculateAppOptime(this, opTime);
	}

	/**
	 * 使用流程业务时间获取应用逻辑时间
	 * 
	 * @param flow
	 * @param opTime
	 * @return
	 */
	public static long calculateAppOptime(ScheduledFlow flow, long opTime) {
		// With no script, the business time is returned as is. Otherwise the script is compiled on
		// every call, with the parser context's source file set to a resource label plus the flow
		// name. It is then run with $flow_time$ bound to an org.mvel2.OpTime of opTime and $flow$
		// bound to the flow, and the result is converted through getLong with opTime as the
		// fallback argument.
		String script = flow.getAppOptimeScript();
		if (ToolUtilities.isStringEmpty(script)) {
			return opTime;
		} else {
			try {
				ParserContext pCTX = new ParserContext();
				pCTX.setSourceFile(SrvRes.getString("Calculate AppOptime Script") + "(" + flow.getName() + ")");
				Serializable bin = com.telrito.dfc.mgr.etl.LvLJava.compileExpression_WithoutOptimize(script, pCTX);
				if (bin instanceof CompiledExpression) {
					((CompiledExpression) bin).setParserContext(pCTX);
				} // if
				Map mapParam = new TreeMap();
				mapParam.put("$flow_time$", new org.mvel2.OpTime(opTime)); // 计算其时间，基于业务时间
				mapParam.put("$flow$", flow);
				Object objVal = com.telrito.dfc.mgr.etl.LvLJava.executeExpression(bin, mapParam);
				return ToolUtilities.getLong(objVal, opTime);
			} catch (Throwable err) {
				// Any failure, including a script that does not compile, is logged with the flow
				// name and handed to throwRuntimeException. opTime is returned only if that call
				// returns.
				ToolUtilities.error(ScheduledFlow.class.getSimpleName(), "Failed to calculate AppOptime : " + flow.getName(), err);
				ToolUtilities.throwRuntimeException(err);
				return opTime; // 不应该执行到此
			}
		}
	}

	/**
	 * 获取调度规则
	 */
	public TimeRule getScheduleRule() throws Exception {
		// Parses the stored XML on each call. Returns null when there is none and lets parse
		// exceptions propagate to the caller.
		String sXml = this.getScheduleXML();
		if (ToolUtilities.isStringEmpty(sXml)) {
			return null;
		}
		return TimeRuleUtil.parseXML(sXml);
	}

	/**
	 * 是否有调度规则
	 * 
	 * @return
	 */
	public boolean hasScheduleRule() {
		return !(ToolUtilities.isStringEmpty(this.getScheduleXML()));
	}

	/**
	 * 获取用于区分对象的查询属性列表
	 */
	@Override
	public java.util.List<String> getDistingualishQueryList() {
		// Builds a new list on every call, holding PDN then name.
		java.util.ArrayList<String> list = new java.util.ArrayList<String>();
		list.add("PDN");
		list.add("name");
		return list;
	}

	/**
	 * 设置是否是秒级
	 */
	protected void setIsSecondLevel(boolean secondLevel) throws McValidationException {
		this.setAttribute(attr_IsSecondLevel, secondLevel);
	}

	/**
	 * 是否是秒级
	 */
	public boolean isSecondLevel() {
		// Reads the flag through getBoolean, with false as the fallback.
		return ToolUtilities.getBoolean(this.getAttribute(attr_IsSecondLevel), false);
	}
}
