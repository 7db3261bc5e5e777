/*
 * Models a folder inside a Java project. It adds a read-only flag to the attributes inherited from
 * NamedMO, requires each name to be unique within a PDN, and declares JavaProjectMo as its parent
 * through composition. The static metadata is built lazily under lock_ and shared by all
 * instances. A compile statistic can be cached on each instance in a volatile field that is not
 * one of the model attributes.
 */
package modeldef.com.telrito.dfc.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CompileStastic;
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
 * <开发工具文件夹>
 */
public class JavaFolderMo extends NamedMO
{

	private static final long serialVersionUID = -5499871665469955038L;
	/** 文件夹是否只读 */
	public static final String attr_readOnly = "readOnly";

	/**
	 * 该构造函数只允许系统内部定义的MO继承,其他环境不允许继承
	 */
	public JavaFolderMo() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(JavaFolderMo.class));
	}

	/**
	 * 该构造函数只允许系统内部定义的MO继承,其他环境不允许继承
	 * 
	 * @param ClassName
	 */
	public JavaFolderMo(String ClassName) throws McValidationException
	{
		super(ClassName);
	}

	/**
	 * A single shared map, filled on first use.
	 */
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
					// The inherited map is cloned before readOnly is added, so the map returned by
					// super stays unchanged.
					nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
					nameTypesMap.put(attr_readOnly, new AttributeType(attr_readOnly, "false", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (Throwable e)
				{
					// Unlike JavaCodeMo, which catches only McValidationException, any Throwable
					// raised while building the map ends the JVM with status 2.
					e.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}

	}

	/**
	 * A single key made of PDN and name, so two folders with the same name can exist only under
	 * different PDN values.
	 */
	protected static ArrayList<ArrayList<String>> unqueIndexs = null;

	// 全局唯一
	public ArrayList<ArrayList<String>> getUniqueIndexList()
	{
		// #uniqueIndex=PDN,name
		synchronized (lock_)
		{
			if (unqueIndexs == null)
			{
				unqueIndexs = new ArrayList<ArrayList<String>>();
				/**
				 * PDN,attrName
				 */
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("PDN");//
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
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(JavaProjectMo.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	protected static List<String> _listDistinctAttr = null;

	/**
	 * The order PDN, name puts the folder name at index 2 of a parsed distinguished ID, which
	 * getNameFromDistingualishID reads.
	 */
	public static synchronized List<String> getDistinctAttrList()
	{
		if (_listDistinctAttr == null)
		{
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("PDN");//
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
		// Returns the entry at index 2 of the parsed ID, the name. A result with fewer than three
		// entries throws IndexOutOfBoundsException.
		return lstS.get(2);
	}

	public void setReadOnly(boolean value) throws McValidationException
	{
		// The flag is stored as a model attribute, unlike the instance-only flag in JavaProjectMo.
		setAttribute(attr_readOnly, value);
	}

	/**
	 * <文件夹是只读>
	 * <p>
	 * 如果是只读文件夹,则文件也只读不能修改
	 * </p>
	 * 
	 * @return
	 */
	public boolean isReadOnly()
	{
		// Falls back to false when the stored value does not give a boolean.
		return ToolUtilities.getBoolean(this.getAttribute(attr_readOnly).toBoolean(), false);
	}

	/**
	 * 设置文件夹名称
	 * 
	 * @param aName
	 *            文件夹名
	 */
	@Override
	public void setName(String aName) throws McValidationException
	{
		// Only delegates to NamedMO.setName and adds no checks of its own.
		super.setName(aName);
	}

	/**
	 * Kept outside the attribute map, so it is never written through setAttribute. Because the
	 * field is volatile, a value set by one thread is visible to others without taking lock_.
	 */
	public volatile CompileStastic _cmpStastic = null;

	public CompileStastic getCachedCompileStastic()
	{
		return this._cmpStastic;
	}

	public void setCachedCompileStastic(CompileStastic cmpStastic)
	{
		this._cmpStastic = cmpStastic;
	}

}
