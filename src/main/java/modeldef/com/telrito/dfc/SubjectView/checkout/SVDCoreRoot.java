/*
 * Defines the root of a checked-out flow, which is a composition child of SVSubject and depends on
 * DCoreRoot. getAttributeNameTypes redefines name and adds dependentFlow in a class-wide map built
 * once under lock_. The parent, dependency and unique-index lists are built the same way.
 * setDependFlow(DCoreRoot) binds a source flow: it stores the flow's RDN and copies its periodic
 * setting and operation time, plus a flow-type label derived from the flow.
 */
package modeldef.com.telrito.dfc.SubjectView.checkout;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class SVDCoreRoot extends DCoreRoot {

	private static final long serialVersionUID = 6200918051969491193L;

	/** 依赖流程RDN属性 */
	public static final String attr_dependentFlow = "dependentFlow";

	/**
	 * 默认构造函数
	 * 
	 * @throws McValidationException
	 */
	public SVDCoreRoot() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(SVDCoreRoot.class));
	}

	/**
	 * 构造函数
	 * 
	 * @param ClassName
	 * @throws McValidationException
	 */
	public SVDCoreRoot(String ClassName) throws McValidationException {
		super(ClassName);

	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	/**
	 * 获取属性和数据类型的对应map
	 * 
	 * @return
	 */
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		// 使用一个类级别的hashmap对象nameTypesMap,为这个类的所有对象服务
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// A shallow clone of the parent's definitions, so replacing name here leaves
				// DCoreRoot's own map unchanged.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				// The put for name replaces the inherited definition under the same key.
				// dependentFlow uses the shorter AttributeType constructor with 500L.
				try {
					// 重写名称属性
					nameTypesMap.put("name", new AttributeType("name", "", "String", String.class,
							"1", "150", true, 1,
							AttributeType.s_ATYPE_READ_WRITE));
					/** 本对象特有属性定义,请勿自行修改框架部分的代码 */
					nameTypesMap.put(attr_dependentFlow, new AttributeType(attr_dependentFlow, null, "ManagedData",
							String.class, 500L, true, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					// A validation failure ends the JVM with status 2, and nothing is printed
					// first.
					System.exit(2);
				}
			}
			return nameTypesMap;
		}

	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		// 实现同步，
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// SVSubject is the composition parent, passed with the values -1 and -1 rather
				// than the 1 and Integer.MAX_VALUE used for the dependency.
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(
						MDUtil.getClassNameForSysteMO(SVSubject.class), -1, -1, RelationShipType.getComposition()));
			}
			return parentClasses;
		}

	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		// 实现同步，
		synchronized (lock_) {
			if (relateToClasses == null) {
				relateToClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// The dependency target is the base DCoreRoot class, whose RDN setDependFlow
				// stores in dependentFlow.
				relateToClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCoreRoot.class),
						1, Integer.MAX_VALUE, RelationShipType.getDependency()));
			}
			return relateToClasses;
		}

	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	@Override
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		// 实现同步，
		synchronized (lock_) {
			if (unqueIndexs == null) {
				// PDN and name together form the single unique index, so two roots with equal PDN
				// cannot share a name.
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("PDN");
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

	////////// 以下为自定义函数 /////////////

	/** 获得名字 */
	@Override
	public String getName() {
		return getAttribute("name").toString();
	}

	/** 设置名字 */
	@Override
	public void setName(String aName) throws McValidationException {
		setAttribute("name", aName);
	}

	/**
	 * 设置依赖流程，同时设置SVRoot的 flowType ,periodic, opTime
	 */
	public void setDependFlow(final DCoreRoot dependFlow) throws McValidationException {
		// With no source flow, the root becomes a standalone temporary flow: an empty dependency,
		// the label "sv temp flow", PERIODIC_NONE and the current time in milliseconds.
		if (dependFlow == null) {
			setDependFlow("");
			setFlowType("sv temp flow");
			setPeriodic(DCorePeriodic.PERIODIC_NONE);
			setOpTime(System.currentTimeMillis());
		} else {
			// Copies the RDN, periodic setting and operation time first. The label then comes from
			// the first check that holds, in the order fixed, scheduled, temp. A flow that is both
			// fixed and scheduled gets "sv fix flow". If no check holds, setFlowType is never
			// called and the previous label stays.
			setDependFlow(dependFlow.getRDN());
			setPeriodic(dependFlow.getPeriodic());
			setOpTime(dependFlow.getOpTimeMill());
			if (dependFlow.isFixedFlow()) {
				setFlowType("sv fix flow");
			} else if (dependFlow.isScheduledFlow()) {
				setFlowType("sv scheduled flow");
			} else if (dependFlow.isTempFlow()) {
				setFlowType("sv temp flow");
			}
		}
	}

	/** 设置依赖流程RDN,应该用{@link #setDependFlow(DCoreRoot)} */
	@Deprecated
	public void setDependFlow(String sDependFlowRdn) throws McValidationException {
		// Stores DNParser.getRDN of the argument, so both overloads go through the same
		// conversion. That includes the empty string passed for a null flow.
		setAttribute(attr_dependentFlow, DNParser.getRDN(sDependFlowRdn));
	}

	/** 获得依赖流程RDN */
	public String getDependFlow() {
		return getAttribute(attr_dependentFlow).toString();
	}

	/** 判断是否有依赖的流程 */
	public boolean hasDependFlow() {
		// True only when the stored dependentFlow text is not empty according to
		// ToolUtilities.isStringEmpty.
		return !ToolUtilities.isStringEmpty(getDependFlow());
	}

}
