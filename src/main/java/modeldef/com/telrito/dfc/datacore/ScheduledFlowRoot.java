/*
 * Defines the single root node under which scheduled flows are composed. It declares one String
 * name attribute, which the constructor sets to Scheduled, reports itself as a singleton, has a
 * null composition parent and is unique by PDN. Like the other metadata classes, it builds its
 * attribute map, parent list and unique index lazily into static caches under lock_.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.model.inf.model.RelationShipType;

/**
 * 作为定时流程的系统根节点，单实例模式
 */
public class ScheduledFlowRoot extends com.telrito.model.inf.data.SysMDBase {

	/**
	 * 序列化编号
	 */
	private static final long serialVersionUID = 6099147662053395571L;
	/**
	 * name 属性的key值
	 */
	public static final java.lang.String s_Name = "name";

	/**
	 * 无参构造函数
	 * 
	 * @throws com.telrito.model.exception.McValidationException
	 */
	public ScheduledFlowRoot() throws com.telrito.model.exception.McValidationException {
		// Delegates with the system class name; the String constructor then sets the name to
		// Scheduled.
		this(com.telrito.model.mgr.MDUtil.getClassNameForSysteMO(ScheduledFlowRoot.class));
	}

	/**
	 * 有参构造函数
	 * 
	 * @param ClassName
	 *            :点分割的完整类名
	 * @throws com.telrito.model.exception.McValidationException
	 */
	public ScheduledFlowRoot(String ClassName) throws com.telrito.model.exception.McValidationException {
		super(ClassName);
		this.setName("Scheduled");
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
		synchronized (lock_) {// 因为会被继承，因此这里必须每个子类进行syn_.无论怎样，对每个类都加了锁，因此不会同时修改的。
			if (nameTypesMap == null) {
				// The superclass map is cloned, and only the name attribute is added or replaced.
				// If building it throws McValidationException, the whole JVM exits with status 2
				// rather than continuing with a partial map.
				nameTypesMap = (java.util.HashMap<java.lang.String, com.telrito.model.inf.AttributeType>) super.getAttributeNameTypes().clone();
				try {

					com.telrito.model.inf.AttributeType nameAttr;

					nameAttr = new com.telrito.model.inf.AttributeType(s_Name, "Scheduled", "String", java.lang.String.class, "1",
							"150", true, 1,
							com.telrito.model.inf.AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(s_Name, nameAttr);

				} catch (com.telrito.model.exception.McValidationException exp) {
					// 属性定义有误属于系统异常，随即退出..
					System.exit(2);
				}
			}
			return nameTypesMap;
		}
	}

	/**
	 * 名称属性的get方法，要求保护（或公有）
	 * 
	 * @return ：该类对应的ObjName
	 */
	@Override
	public String getName() {
		return this.getAttribute(s_Name).toString();
	}

	/**
	 * 名称属性的set方法，要求保护（或公有）
	 * 
	 * @param aName
	 *            ：该类对应的ObjName
	 * @throws com.telrito.model.exception.McValidationException
	 */
	protected void setName(String aName) throws com.telrito.model.exception.McValidationException {
		// Protected, so only this class, its subclasses and package code can rename the root; the
		// constructor is the one caller shown.
		this.setAttribute(s_Name, aName);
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
	public java.util.List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws com.telrito.model.exception.McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new java.util.LinkedList<com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// The root's only parent entry uses a null class name with counts 1 and 1, unlike
				// ScheduledFlow, which names this class as its parent.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));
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
	public java.util.ArrayList<java.util.ArrayList<String>> getUniqueIndexList() {
		// The root is unique by PDN alone, unlike ScheduledFlow, which is unique by name.
		synchronized (lock_) {// 因为会被继承，因此这里必须每个子类进行syn_.无论怎样，对每个类都加了锁，因此不会同时修改的。
			if (unqueIndexs == null) {
				unqueIndexs = new java.util.ArrayList<java.util.ArrayList<String>>();// 首次需要new...
				java.util.ArrayList<String> subList1 = new java.util.ArrayList<String>();
				subList1.add("PDN");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

	/**
	 * 是单例吗？
	 */
	public boolean isSingletonInstance() {
		// Always returns true, as does hasSingletonType, so every instance of this class reports
		// itself as a singleton.
		return true;
	}

	/**
	 * 获取用于区分对象的查询属性列表
	 */
	public java.util.List<String> getDistingualishQueryList() {
		// Builds a new list on every call, holding PDN then the name key.
		java.util.ArrayList<String> list = new java.util.ArrayList<String>();
		list.add("PDN"); // 类中一般已经定义了PDN就必需返回PDN属性
		list.add(modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot.s_Name);
		return list;
	}

	/**
	 * 是否是单例
	 */
	public boolean hasSingletonType() {
		return true;
	}

}
