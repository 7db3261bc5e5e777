/*
 * Defines a checked-out data-core pool that adds lock bookkeeping to DCorePool. Its metadata
 * getters build class-wide static definitions on first use and hand the same instance to every
 * caller. The attribute map gains _lockType and three flags, a dependency on SVPSM is declared,
 * and PDN, dependJob and dependPSM form the unique key. The LockBase methods delegate to LockUtil,
 * and setDependPSM copies the lock type from the PSM the pool is bound to.
 */
package modeldef.com.telrito.dfc.SubjectView.checkout;

import com.telrito.dfc.SubjectView.LockBase;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCorePool;

public class SVDCorePool extends DCorePool implements LockBase {

	private static final long serialVersionUID = 646462606855962815L;

	/**
	 * 默认构造函数
	 * 
	 * @throws McValidationException
	 */
	public SVDCorePool() throws McValidationException {
		// Resolves the model class name derived from SVDCorePool and passes it to the String
		// constructor.
		this(MDUtil.getClassNameForSysteMO(SVDCorePool.class));
	}

	/**
	 * 构造函数
	 * 
	 * @param ClassName
	 * @throws McValidationException
	 */
	public SVDCorePool(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * Shared by all instances and stays null until the first getAttributeNameTypes call fills it
	 * under lock_.
	 */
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
				// Cloning the parent's map (a shallow HashMap copy) lets the puts below add
				// entries without changing the map DCorePool returned.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				// The four lock entries use the same argument pattern: _lockType has the default
				// string "2" and each flag has "false".
				try {
					/** 本对象特有属性定义,请勿自行修改框架部分的代码 */
					nameTypesMap.put("_lockType", new AttributeType("_lockType", "2", "Integer",
							Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put("_deleteFlag", new AttributeType("_deleteFlag", "false",
							"Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put("_modifyFlag", new AttributeType("_modifyFlag", "false",
							"Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put("_createFlag", new AttributeType("_createFlag", "false",
							"Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e1) {
					// A definition that fails validation ends the JVM with status 2, so the
					// half-filled map is never returned.
					e1.printStackTrace();
					System.exit(2);
				}
			}
			// Every caller gets the same static map, so changing it changes the attribute
			// definitions of every SVDCorePool.
			return nameTypesMap;
		}
	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		// 实现同步，
		synchronized (lock_) {
			if (relateToClasses == null) {
				relateToClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// Declares one dependency on SVPSM, with the bounds 1 and Integer.MAX_VALUE.
				relateToClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(
						MDUtil.getClassNameForMo(SVPSM.class), 1, Integer.MAX_VALUE,
						RelationShipType.getDependency()));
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
				// Builds one unique index over PDN, dependJob and dependPSM.
				// getDistingualishQueryList lists the same three names, so change the two
				// together.
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("PDN");
				subList1.add("dependJob");
				subList1.add("dependPSM");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

	static List<String> _listDistinctAttr = null;

	/**
	 * 用于单一化核心序列/建模时唯一索引的慎用此参数,会影响索引的生成规则,但是如果遇到问题,也可以用作索引的修正
	 * 
	 * @return 区分查询用的属性名列表
	 */
	@Override
	public List<String> getDistingualishQueryList() {
		if (_listDistinctAttr == null) {
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("PDN");
			_listDistinctAttr.add("dependJob");
			_listDistinctAttr.add("dependPSM");
		}
		return _listDistinctAttr;

	}

	@Override
	public void setDependPSM(ManagedData psm, String sJobName) throws Exception {
		// The parent binding runs first. Then the PSM's lock type, read through LockUtil, is
		// written onto this pool, so the pool carries the same lock type as its PSM.
		super.setDependPSM(psm, sJobName);
		LockUtil.setLockType(this, LockUtil.getLockType(psm));
	}

	@Override
	public int getLockType() {
		// Each LockBase method here passes this object to LockUtil and keeps no state of its own.
		return LockUtil.getLockType(this);
	}

	@Override
	public boolean isCreated() {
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
