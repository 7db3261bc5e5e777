/*
 * Models a Java project, the parent that JavaCodeMo and JavaFolderMo declare through composition.
 * It adds a closed flag and a platform-dependency flag to the NamedMO attributes, and builds its
 * static metadata lazily under lock_ for all instances to share. Project names are unique across
 * all projects, since the index holds only "name". A read-only flag lives only in the instance and
 * is not an attribute, and a fixed ID marks the system project.
 */
package modeldef.com.telrito.dfc.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

/**
 * java工程.
 */
public class JavaProjectMo extends NamedMO
{

	private static final long serialVersionUID = -5499871665469955038L;
	/**
	 * 模型字段名(属性)的名称.
	 */
	public static final String attr_IsDependPlatform = "isDependPlatform";
	public static final String attr_IsClosed = "isClosed";
	// 系统项目的ID
	public final static int SYSTEM_PROJECT_ID = -999999;

	/**
	 * 该构造函数只允许系统内部定义的MO继承,其他环境不允许继承
	 */
	public JavaProjectMo() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(JavaProjectMo.class));
	}

	/**
	 * 该构造函数只允许系统内部定义的MO继承,其他环境不允许继承
	 * 
	 * @param ClassName
	 */
	public JavaProjectMo(String ClassName) throws McValidationException
	{
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		synchronized (lock_)
		{
			if (nameTypesMap == null)
			{
				try
				{
					nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
					nameTypesMap.put(attr_IsClosed, new AttributeType(attr_IsClosed, "false", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					// Defaults to "true", which matches the true fallback that isDependPlatform
					// uses.
					nameTypesMap.put(attr_IsDependPlatform, new AttributeType(attr_IsDependPlatform, "true", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e)
				{
					e.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}

	}

	/**
	 * The only key is "name", with no PDN, so two projects can never share a name.
	 */
	protected static ArrayList<ArrayList<String>> unqueIndexs = null;

	// 全局名字唯一
	public ArrayList<ArrayList<String>> getUniqueIndexList()
	{
		// #uniqueIndex=name
		synchronized (lock_)
		{
			if (unqueIndexs == null)
			{
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("name");//
				unqueIndexs.add(subList1);

			}
			return unqueIndexs;
		}
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	/**
	 * 返回当前MO的父亲类.
	 */
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException
	{
		synchronized (lock_)
		{
			if (parentClasses == null)
			{
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// Passes null as the parent class name, whereas code and folder objects name
				// JavaProjectMo as theirs.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	// 项目之间为弱依赖
	public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException
	{
		synchronized (lock_)
		{
			if (relateToClasses == null)
			{
				relateToClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// Declares a weak dependency from this class on JavaProjectMo itself, so one
				// project may relate to other projects.
				relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(JavaProjectMo.class), Integer.MAX_VALUE, Integer.MAX_VALUE, RelationShipType.getWeakDependency()));
			}
			return relateToClasses;
		}
	}

	protected static List<String> _listDistinctAttr = null;

	/**
	 * Contains only "name", which therefore lands at index 1 of a parsed distinguished ID.
	 */
	public static synchronized List<String> getDistinctAttrList()
	{
		if (_listDistinctAttr == null)
		{
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("name");//
		}
		return _listDistinctAttr;
	}

	public List<String> getDistingualishQueryList()
	{
		return getDistinctAttrList();
	}

	/***
	 * 根据一个distinguished查询的ID反算出name名字属性.实际上就是distinguished ID转换到name的值
	 * 
	 * @param distID
	 *            distinguished查询ID.参见getDistinctAttrList
	 */
	public static String getNameFromDistingualishID(String distID)
	{
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		// Entry 0 precedes the name, so the name is read from index 1. A result with fewer than
		// two entries throws IndexOutOfBoundsException.
		return lstS.get(1);
	}

	public boolean isDependPlatform() {
		// Falls back to true, unlike isClosed, which falls back to false.
		return ToolUtilities.getBoolean(this.getAttribute(attr_IsDependPlatform).toBoolean(), true);
	}

	public void setDependPlatform(boolean isDepend) throws McValidationException {
		setAttribute(JavaProjectMo.attr_IsDependPlatform, isDepend);
	}

	public boolean isClosed() {
		return ToolUtilities.getBoolean(this.getAttribute(attr_IsClosed).toBoolean(), false);
	}

	public void setIsClosed(boolean isClosed) throws McValidationException {
		setAttribute(JavaProjectMo.attr_IsClosed, isClosed);
	}

	/**
	 * 只读标记.
	 */
	boolean _isReadOnly = false;

	/**
	 * <只读>
	 */
	public void setReadOnly()
	{
		// Nothing here sets the flag back to false. The flag lives only in this object and is not
		// saved through setAttribute.
		_isReadOnly = true;
	}

	/**
	 * <是否只读>
	 * @return
	 */
	public boolean isReadOnly()
	{
		return _isReadOnly;
	}

	/**
	 * <是否是系统项目>
	 * <p>
	 * id=-999999 系统项目
	 * </p>
	 * @return
	 */
	public boolean isSystemProject()
	{
		// For example, an ID of -999999 gives true, and any other ID gives false.
		return this.getID()==SYSTEM_PROJECT_ID;
	}

}
