/*
 * Defines the project model object, a named object with three string attributes: a description, a
 * mind graph and a PIM list. Its attribute types and allowed parents are built once into static
 * caches under lock_ and shared by every instance. A project may be placed under a project folder
 * or directly under the project root.
 */
package modeldef.com.telrito.project;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.LinkedList;

import modeldef.com.telrito.dfc.NamedMO;

/**
 * 工程
 */
@SuppressWarnings("unchecked")
public class Project extends NamedMO {
	private static final long serialVersionUID = -6778697894341960486L;
	public static String ModelSeperator = ";";

	/**
	 * 构造函数
	 * 
	 * @throws McValidationException
	 *             验证异常
	 */
	public Project() throws McValidationException {
		// The no-argument constructor registers the object under the class name MDUtil derives for
		// Project.
		this(MDUtil.getClassNameForSysteMO(Project.class));
	}

	/**
	 * Lets a caller or subclass give its own model class name.
	 */
	public Project(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * 属性名
	 */
	public static final String attr_Description = "description";
	/**
	 * Attribute key for the mind-graph text, read and written through getMindGraph and
	 * setMindGraph.
	 */
	public static final String attr_MindGraph = "mindGraph";
	public static final String attr_PIMList = "pimList";

	/**
	 * 属性类型
	 */
	private static java.util.HashMap<java.lang.String, AttributeType> nameTypesMap = null;

	/**
	 * 获取Type的属性名
	 */
	@Override
	public java.util.HashMap<java.lang.String, AttributeType> getAttributeNameTypes() {
		// On the first call the superclass map is cloned and the three project attributes are
		// added, leaving the superclass map unchanged; later calls return the same cached map.
		synchronized (lock_) {
			if (nameTypesMap == null) {
				nameTypesMap = (java.util.HashMap<java.lang.String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					nameTypesMap.put(attr_Description,
							new AttributeType(attr_Description, "", "String", String.class, "0", "4000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_MindGraph,
							new AttributeType(attr_MindGraph, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_PIMList,
							new AttributeType(attr_PIMList, "", "String", String.class, "0", "3000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException exp) {
					exp.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}
	}

	/**
	 * 获取描述
	 */
	public String getDescription() {
		return getAttribute(attr_Description).toString();
	}

	/**
	 * 设置描述
	 * 
	 * @param desc
	 */
	public void setDescription(
			String desc)
			throws com.telrito.model.exception.McValidationException {
		setAttribute(attr_Description, desc);
	}

	/**
	 * 获取MindGraph
	 */
	public String getMindGraph() {
		return getAttribute(attr_MindGraph).toString();
	}

	/**
	 * 设置MindGraph
	 * 
	 * @param mindGraph
	 */
	public void setMindGraph(
			String mindGraph)
			throws com.telrito.model.exception.McValidationException {
		setAttribute(attr_MindGraph, mindGraph);
	}

	/**
	 * 获取PIMList
	 */
	public String getPIMList() {
		return getAttribute(attr_PIMList).toString();
	}

	/**
	 * 设置PIMList
	 */
	public void setPIMList(
			String pimList)
			throws com.telrito.model.exception.McValidationException {
		setAttribute(attr_PIMList, pimList);
	}

	/**
	 * 父类说明
	 */
	private static java.util.LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	@SuppressWarnings("rawtypes")
	public java.util.List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {

				// Starts from an empty list rather than the superclass's list, so only the two
				// parents below are allowed, each composition with a count range from 1 to
				// Integer.MAX_VALUE.
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// 对实例1~正无穷，
				// 增加工程目录关系
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(ProjectFolder.class), 1, Integer.MAX_VALUE,
						RelationShipType.getComposition()));
				// 工程根目录
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(ProjectRoot.class), 1, Integer.MAX_VALUE,
						RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}
}
