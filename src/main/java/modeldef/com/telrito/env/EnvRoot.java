/*
 * Defines the single root under which EnvMO objects sit as composition children. It adds no
 * attributes of its own and reuses a clone of the parent's attribute map. It declares no unique
 * indexes and reports itself as a singleton. Like the other model classes, it builds its static
 * caches once under lock_.
 */
package modeldef.com.telrito.env;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EnvRoot extends SysMDBase {

	private static final long serialVersionUID = 3203218149774304037L;

	/**
	 * 构造方法
	 * 
	 * @throws McValidationException
	 */
	public EnvRoot() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(EnvRoot.class));
	}

	/**
	 * 构造方法
	 * 
	 * @param ClassName
	 * @throws McValidationException
	 */
	public EnvRoot(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	/**
	 * @description 获取该类的所有属性
	 * @return HashMap<String,AttributeType>
	 */
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// 从父类获取公共属性
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
			}

		}
		return nameTypesMap;
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			// The bounds here are 1 and 1, against 1 and Integer.MAX_VALUE for EnvMO, which agrees
			// with isSingletonInstance returning true.
			if (parentClasses == null) {
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// 无父类 复合关系 只有一个对象
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			// An empty list, not null, is returned, so callers can iterate it without a null
			// check; it is the same shared instance for every caller.
			if (unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
			}
			return unqueIndexs;
		}
	}

	/**
	 * 该类是否为单例模式
	 */
	public boolean isSingletonInstance() {
		// Always true for this class, matching the single object allowed by its parent relation.
		return true; 
	}
}
