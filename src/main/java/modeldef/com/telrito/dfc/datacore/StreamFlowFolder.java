/*
 * Defines a folder model object for organizing stream flows. It adds no attributes of its own, can
 * sit under StreamFlowRoot or under another folder, and relates to StreamFlow through a weak
 * dependency. Folder names are unique within one parent, indexed and distinguished by PDN plus
 * name. Metadata lists are built once into static caches and shared by all instances, so callers
 * must not modify them.
 */
package modeldef.com.telrito.dfc.datacore;

/**
 * 流程的目录结构
 */
public class StreamFlowFolder extends modeldef.com.telrito.dfc.NamedMO {

	/**
	 * 序列化编号
	 */
	private static final long serialVersionUID = 3786074026964938541L;

	/**
	 * 无参构造函数
	 * 
	 * @throws com.telrito.model.exception.McValidationException
	 */
	public StreamFlowFolder() throws com.telrito.model.exception.McValidationException {
		this(com.telrito.model.mgr.MDUtil.getClassNameForSysteMO(StreamFlowFolder.class));
	}

	/**
	 * 有参构造函数
	 * 
	 * @param ClassName
	 *            :点分割的完整类名
	 * @throws com.telrito.model.exception.McValidationException
	 */
	public StreamFlowFolder(String ClassName) throws com.telrito.model.exception.McValidationException {
		super(ClassName);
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
		synchronized (lock_) {
			if (nameTypesMap == null) {

				// Only a clone of the inherited map is cached; no folder-specific attributes are
				// added.
				nameTypesMap = (java.util.HashMap<java.lang.String, com.telrito.model.inf.AttributeType>) super.getAttributeNameTypes().clone();

			}
			return nameTypesMap;
		}
	}

	/***
	 * 用以存放 getParentClassName 返回值的缓存
	 */
	private static java.util.LinkedList<com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	/**
	 * 获取父类名。在父类定义的基础上，目录可放在 StreamFlowRoot 下，也可放在另一个目录下（可嵌套）。
	 *
	 * @return 父类名列表
	 */
	@Override
	public java.util.List<com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName()
			throws com.telrito.model.exception.McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				// Starts from a copy of the inherited parent list and appends StreamFlowRoot and
				// StreamFlowFolder itself, both with -1 counts. The self entry is what lets
				// folders nest.
				parentClasses = new java.util.LinkedList<com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget>(super.getParentClassName());
				parentClasses
						.add(new com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget(
								com.telrito.model.mgr.MDUtil.getClassNameForSysteMO(StreamFlowRoot.class), -1, -1,
								com.telrito.model.inf.model.RelationShipType.getComposition()));
				parentClasses
						.add(new com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget(
								com.telrito.model.mgr.MDUtil.getClassNameForSysteMO(StreamFlowFolder.class), -1, -1,
								com.telrito.model.inf.model.RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	/***
	 * 用以存放 getReleateToClassName 返回值的缓存
	 */
	private static java.util.LinkedList<com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	/**
	 * 和其它的关联关系
	 */
	public java.util.List<com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget> getReleateToClassName()
			throws com.telrito.model.exception.McValidationException {
		synchronized (lock_) {
			if (relateToClasses == null) {
				relateToClasses = new java.util.LinkedList<com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// StreamFlow is named with getClassNameForMo rather than the
				// getClassNameForSysteMO used elsewhere here. The counts are Integer.MAX_VALUE and
				// 1, with a weak dependency type.
				relateToClasses.add(new com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget(
						com.telrito.model.mgr.MDUtil.getClassNameForMo(StreamFlow.class), Integer.MAX_VALUE, 1,
						com.telrito.model.inf.model.RelationShipType.getWeakDependency()));
			}
			return relateToClasses;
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
	public java.util.ArrayList<java.util.ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				unqueIndexs = new java.util.ArrayList<java.util.ArrayList<String>>();
				java.util.ArrayList<String> subList1 = new java.util.ArrayList<String>();
				subList1.add("PDN");
				subList1.add("name");// 在相同父节点下，名字需要唯一，通过PDN和NAME来作为判定依据
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;

		}
	}

	/**
	 * Backing cache for getDistinctAttrList. Being protected and static, it is one list shared by
	 * this class, its subclasses and package code.
	 */
	protected static java.util.ArrayList<String> _listDistinctAttr = null;

	/**
	 * 返回用于区分对象的属性列表
	 * 
	 * @return
	 */
	public static synchronized java.util.List<String> getDistinctAttrList() {
		// Being static synchronized, this method locks on the class rather than lock_. The list is
		// built once with PDN then name, and the same instance is returned to every caller,
		// including getDistingualishQueryList.
		if (_listDistinctAttr == null) {
			_listDistinctAttr = new java.util.ArrayList<String>();
			_listDistinctAttr.add("PDN");
			_listDistinctAttr.add("name");
		}
		return _listDistinctAttr;
	}

	/**
	 * 获取用于区分对象的查询属性列表
	 */
	public java.util.List<String> getDistingualishQueryList() {
		return getDistinctAttrList();
	}

	/**
	 * 从区分ID中取出名称
	 */
	public static String getNameFromDistingualishID(String distID) {
		// Passes the ID to MDUtil.queryDistingualish and returns the element at index 2. A result
		// with fewer than three entries makes ArrayList.get throw IndexOutOfBoundsException.
		java.util.ArrayList<String> lstS = com.telrito.model.mgr.MDUtil
				.queryDistingualish(distID);
		return lstS.get(2);
	}
}
