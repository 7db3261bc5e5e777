/*
 * Defines the project folder model object, a named object with no attributes beyond those of its
 * superclass. The folder's parent may be the project root or another folder, so folders can nest.
 * Two folders are told apart by the PDN and name pair returned from getDistingualishQueryList.
 */
package modeldef.com.telrito.project;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

/**
 * 工程目录
 */
@SuppressWarnings("unchecked")
public class ProjectFolder extends NamedMO {
	private static final long serialVersionUID = -9214176762836971257L;

	/**
	 * 构造函数
	 * 
	 * @throws McValidationException
	 *             模型验证异常
	 */
	public ProjectFolder() throws McValidationException {
		// The no-argument constructor registers the folder under the class name MDUtil derives for
		// ProjectFolder.
		this(MDUtil.getClassNameForSysteMO(ProjectFolder.class));
	}

	public ProjectFolder(String ClassName) throws McValidationException {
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
		// The cached map is a clone of the superclass map with nothing added, so a folder has
		// exactly the inherited attributes.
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

	@Override
	@SuppressWarnings("rawtypes")
	public java.util.List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				// Listing ProjectFolder as its own parent is what lets folders nest to any depth
				// below the root.
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// 对实例1~正无穷
				// 工程根目录
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(ProjectRoot.class), 1, Integer.MAX_VALUE,
						RelationShipType.getComposition()));
				// 下级工程目录
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(ProjectFolder.class), 1, Integer.MAX_VALUE,
						RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	/**
	 * Shared by every folder instance; it is filled on first use by getDistinctAttrList.
	 */
	protected static ArrayList<String> _listDistinctAttr = null;

	/**
	 * Synchronized on the class, not on lock_; the shared list itself is returned, so a caller
	 * that changes it changes it for every folder.
	 */
	public synchronized static List<String> getDistinctAttrList() {
		if (_listDistinctAttr == null) {
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("PDN");
			_listDistinctAttr.add("name");
		}
		return _listDistinctAttr;
	}

	/**
	 * Delegates to the static list, so all folders use the PDN and name pair.
	 */
	public List<String> getDistingualishQueryList() {
		return getDistinctAttrList();
	}

}
