/*
 * Defines a checked-out environment variable: an EnvVariable that records the DN of the
 * EnvVariable it depends on and carries lock bookkeeping. The attribute map and the dependency
 * list are class-wide statics, built once under lock_ and returned as the same instances to every
 * caller. Unlike SVEnvMo, it declares no parent list, so the inherited one applies. getLockType
 * reads _lockType directly, and the three flags are delegated to LockUtil.
 */
package modeldef.com.telrito.dfc.SubjectView.checkout;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockBase;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.env.EnvVariable;

public class SVEnvVariable extends EnvVariable implements LockBase {
	private static final long serialVersionUID = 2670549012454994840L;

	/** 依赖的EnvVar的DN */
	public static final String attr_DependEnvVar = "dependEnvVar";

	/**
	 * 默认构造函数
	 * 
	 * @throws McValidationException
	 */
	public SVEnvVariable() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(SVEnvVariable.class));
	}

	/**
	 * 构造函数
	 * 
	 * @param ClassName
	 * @throws McValidationException
	 */
	public SVEnvVariable(String ClassName) throws McValidationException {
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
		synchronized (lock_) {
			// 使用一个类级别的hashmap对象nameTypesMap,为这个类的所有对象服务
			if (nameTypesMap == null) {
				// A shallow clone of EnvVariable's map. The same six entries as in SVEnvMo are
				// added, with dependEnvVar in place of dependEnvMo.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					/** 本对象特有属性定义,请勿自行修改框架部分的代码 */
					nameTypesMap.put(attr_DependEnvVar, new AttributeType(attr_DependEnvVar, null, "ManagedData",
							String.class, 500L, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put("_lockType", new AttributeType("_lockType", "2", "Integer",
							Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put("_deleteFlag", new AttributeType("_deleteFlag", "false",
							"Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put("_modifyFlag", new AttributeType("_modifyFlag", "false",
							"Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put("_createFlag", new AttributeType("_createFlag", "false",
							"Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put("_checkOutTime", new AttributeType("_checkOutTime", null,
							"Long", Long.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e1) {
					// Ends the JVM with status 2, so no caller ever receives a map that lacks some
					// of these entries.
					e1.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}

	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		// 实现同步，
		synchronized (lock_) {
			if (relateToClasses == null) {
				relateToClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// Declares one dependency on the base EnvVariable class, with the bounds 1 and
				// Integer.MAX_VALUE.
				relateToClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(EnvVariable.class),
						1, Integer.MAX_VALUE, RelationShipType.getDependency()));
			}
			return relateToClasses;
		}

	}

	///////////// 自定义函数 /////////////

	public void setDependEnvVar(String dependEnvVar) throws McValidationException {
		// Stored as given, with no conversion to an RDN.
		setAttribute(attr_DependEnvVar, dependEnvVar);
	}

	public String getDependEnvVar() {
		return getAttribute(attr_DependEnvVar).toString();
	}

	public boolean hasDependEnvVar() {
		// False when the stored DN is empty according to ToolUtilities.isStringEmpty.
		return !ToolUtilities.isStringEmpty(getDependEnvVar());
	}

	// 实现LockBase//
	@Override
	public int getLockType() {
		// Reads _lockType directly with toInt rather than through LockUtil.
		return getAttribute("_lockType").toInt();
	}

	@Override
	public boolean isCreated() {
		// The flag accessors keep no state here; each passes this object to LockUtil.
		return LockUtil.isCreated(this);
	}

	@Override
	public boolean isDeleted() {
		return LockUtil.isDeleted(this);
	}

	@Override
	public boolean isModified() {
		return LockUtil.isModified(this);
	}

	@Override
	public void setCreated(boolean created) {
		LockUtil.setCreateFlag(this, created);
	}

	@Override
	public void setDeleted(boolean deleted) {
		LockUtil.setDeleteFlag(this, deleted);
	}

	@Override
	public void setModified(boolean modified) {
		LockUtil.setModifyFlag(this, modified);
	}
	///////// END OF 实现LockBase //////

}
