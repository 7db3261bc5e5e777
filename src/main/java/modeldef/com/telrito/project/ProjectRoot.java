/*
 * Defines the project root model object, a singleton at the top of the project tree with no
 * attributes of its own. It has no parent, and its one unique index is made of PDN alone. Its type
 * map and parent list are static caches built once under lock_.
 */
package modeldef.com.telrito.project;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 工程根目录
 */
@SuppressWarnings("unchecked")
public class ProjectRoot extends SysMDBase {
	private static final long serialVersionUID = 8901017241157484573L;

	/**
	 * 构造函数
	 * 
	 * @throws McValidationException
	 */
	public ProjectRoot() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(ProjectRoot.class));
	}

	public ProjectRoot(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * 属性类型
	 */
	private static java.util.HashMap<java.lang.String, AttributeType> nameTypesMap = null;

	/**
	 * 获取Type的属性名
	 */
	@Override
	public java.util.HashMap<java.lang.String, AttributeType> getAttributeNameTypes() {
		// Clones the superclass map with nothing added, so the root has only the inherited
		// attributes.
		synchronized (lock_) {
			if (nameTypesMap == null) {
				nameTypesMap = (java.util.HashMap<java.lang.String, AttributeType>) super.getAttributeNameTypes().clone();
			}
			return nameTypesMap;
		}
	}

	/**
	 * 父类说明
	 */
	private static java.util.LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@SuppressWarnings("rawtypes")
	@Override
	public java.util.List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {

				// One composition entry with a null parent class and a count range of 1 to 1,
				// which places the root at the top of the tree.
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// 无上级节点
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));

			}
			return parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	/**
	 * 唯一索引列表
	 */
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			// One unique index made of the PDN attribute; the list is filled locally and only then
			// stored in the static field.
			if (unqueIndexs == null) {
				// 先建立对象
				ArrayList<ArrayList<String>> indexsTmp = new ArrayList<ArrayList<String>>();
				// 添加索引
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("PDN");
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
	 * Always true, so every ProjectRoot reports itself as a single-instance object.
	 */
	public boolean isSingletonInstance() {
		return true;
	}
}
