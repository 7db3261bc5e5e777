/*
 * Models one Java source unit: its package, main class, source text, documentation, encoding,
 * read-only flag and folder. The attribute map, unique index, parent and related-class lists and
 * distinct-attribute list are static, built lazily on first call under a lock, and shared by every
 * instance afterwards. The attribute map adds these fields to the one inherited from SysMDBase.
 * Getters read through getAttribute, some with a fallback value, and setters write through
 * setAttribute. Source text is converted with textWin2Unix when stored, and newTempCode builds a
 * standalone instance with a fixed ID and a temporary model and table name.
 */
package modeldef.com.telrito.dfc.javaDev;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 开发工具,模型,java代码.
 */
public class JavaCodeMo extends SysMDBase
{

	private static final long serialVersionUID = -5499871665469955038L;
	/**
	 * Used by newTempCode as both the model name and the DB access table name.
	 */
	public static final String _tmpJavaModel = "TempJavaModel";

	/**
	 * 模型字段名(属性)的名称.
	 */
	public static final String s_Folder = "folder";
	public static final String attr_MainClass = "mainClass";
	public static final String attr_Package = "javaPackage";
	public static final String attr_Doc = "doc";
	public static final String attr_Code = "code";
	public static final String attr_readOnly = "readOnly";
	public static final String attr_encoding = "encoding";

	/**
	 * 该构造函数只允许系统内部定义的MO继承,其他环境不允许继承
	 */
	public JavaCodeMo() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(JavaCodeMo.class));
	}

	/**
	 * 该构造函数只允许系统内部定义的MO继承,其他环境不允许继承
	 * 
	 * @param ClassName
	 */
	public JavaCodeMo(String ClassName) throws McValidationException
	{
		super(ClassName);
	}

	/**
	 * Built once and then returned as the same HashMap object to every caller, so a change made by
	 * one caller is seen by all of them.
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
					// The inherited map is cloned first, so the puts below go into the copy and
					// leave the map returned by super unchanged.
					nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
					nameTypesMap.put(s_Folder, new AttributeType(s_Folder, null, "ManagedData", String.class, 1000L, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_MainClass, new AttributeType(attr_MainClass, "", "String", String.class, "1", "256", false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_Package, new AttributeType(attr_Package, "", "String", String.class, "0", "3999", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_Doc, new AttributeType(attr_Doc, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_Code, new AttributeType(attr_Code, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// The "UTF-8" default matches the fallback that getEncoding uses when the
					// stored value is blank.
					nameTypesMap.put(attr_encoding, new AttributeType(attr_encoding, "UTF-8", "String", String.class, "0", "128", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_readOnly, new AttributeType(attr_readOnly, "false", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e)
				{
					// A validation failure while building the metadata ends the JVM with exit
					// status 2 instead of returning a partly built map.
					e.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}

	}

	/**
	 * Holds a single composite key of PDN, javaPackage and mainClass, so a given package and
	 * main-class pair can appear only once for each PDN value.
	 */
	protected static ArrayList<ArrayList<String>> unqueIndexs = null;

	// 全局唯一
	public ArrayList<ArrayList<String>> getUniqueIndexList()
	{
		// #uniqueIndex=PDN,javaPackage,mainClass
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
				subList1.add(attr_Package);
				subList1.add(attr_MainClass);
				unqueIndexs.add(subList1);

			}
			return unqueIndexs;
		}
	}

	/**
	 * Declares JavaProjectMo as the parent class, with a composition relationship.
	 */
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

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	/**
	 * Declares a dependency relationship on JavaFolderMo, which matches the folder attribute that
	 * setFolder fills in.
	 */
	public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException
	{
		synchronized (lock_)
		{
			if (relateToClasses == null)
			{
				relateToClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(JavaFolderMo.class), 1, Integer.MAX_VALUE, RelationShipType.getDependency()));
			}
			return relateToClasses;

		}
	}

	protected static List<String> _listDistinctAttr = null;

	/**
	 * Synchronizes on the class rather than lock_. The order PDN, javaPackage, mainClass fixes
	 * where each value lands in a parsed distinguished ID, which getNameFromDistingualishID relies
	 * on when it reads index 3.
	 */
	public static synchronized List<String> getDistinctAttrList()
	{
		if (_listDistinctAttr == null)
		{
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("PDN");//
			_listDistinctAttr.add(attr_Package);//
			_listDistinctAttr.add(attr_MainClass);//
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
		// Entry 0 is the class name, then PDN, javaPackage and mainClass (getDistinctAttrList), so
		// the main class is entry 3. A result with fewer than four entries throws
		// IndexOutOfBoundsException.
		return lstS.get(3);
	}

	public String getPackage()
	{
		// The raw attribute is turned into a string and passed to getString, with "" as the
		// fallback.
		return ToolUtilities.getString(this.getAttribute(attr_Package).toString(), "");
	}

	public void setPackage(String attr_Package) throws McValidationException
	{
		setAttribute(JavaCodeMo.attr_Package, attr_Package);
	}

	public String getMainClass()
	{
		// Unlike getPackage, no fallback is applied here, so the string is returned exactly as
		// toString gives it.
		return this.getAttribute(attr_MainClass).toString();
	}

	public void setMainClass(String mainClass) throws McValidationException
	{
		// The name is checked by assertValidClassName before it is stored.
		ToolUtilities.assertValidClassName(mainClass);
		setAttribute(JavaCodeMo.attr_MainClass, mainClass);
	}

	public String getEncoding()
	{
		return ToolUtilities.getString(this.getAttribute(attr_encoding).toString(), "UTF-8");
	}

	public void setEncoding(String attr_encoding) throws McValidationException
	{
		setAttribute(JavaCodeMo.attr_encoding, attr_encoding);
	}

	public String getCode()
	{
		return ToolUtilities.getString(this.getAttribute(attr_Code).toString(), "");
	}

	public String getCodeUnix()
	{
		// Converts line endings again on read. For text stored through setCode this repeats the
		// conversion already done at store time.
		return ToolUtilities.textWin2Unix(getCode());
	}

	/**
	 * 以unix格式保存
	 * 
	 * @param attr_Code
	 * @throws McValidationException
	 */ 
	public void setCode(String attr_Code) throws McValidationException
	{
		// Line endings are converted at store time, so text saved through this setter is held in
		// Unix form. Values written straight through setAttribute skip this conversion.
		setAttribute(JavaCodeMo.attr_Code, ToolUtilities.textWin2Unix(attr_Code));
	}

	public String getDoc()
	{
		return this.getAttribute(attr_Doc).toString();
	}

	public void setDoc(String attr_Doc) throws McValidationException
	{
		setAttribute(JavaCodeMo.attr_Doc, attr_Doc);
	}

	public void setFolder(String folderPDN) throws McValidationException
	{
		// Keeps only the RDN part of the given folder PDN, and getFolder returns that stored RDN
		// rather than the full PDN.
		this.setAttribute(s_Folder, DNParser.getRDN(folderPDN));
	}

	public String getFolder()
	{
		return this.getAttribute(JavaCodeMo.s_Folder).toString();
	}

	public void setReadOnly(boolean value) throws McValidationException
	{
		setAttribute(JavaCodeMo.attr_readOnly, value);
	}

	/**
	 * <代码是否只读>
	 * 
	 * @return
	 */
	public boolean isReadOnly()
	{
		// Falls back to false when the stored flag cannot be read as a boolean.
		return ToolUtilities.getBoolean(this.getAttribute(attr_readOnly).toBoolean(), false);
	}
	
	
	public static JavaCodeMo newTempCode(String MainClass) throws McValidationException
	{
		JavaCodeMo javaToolCode = new JavaCodeMo();
		// The instance gets the fixed ID -9999, and its model and table are set to _tmpJavaModel.
		javaToolCode.setID(-9999L);
		javaToolCode.setModel(_tmpJavaModel);
		javaToolCode.setDBAccessTable(_tmpJavaModel);
		// setMainClass runs last, so its name check only happens after the ID, model and table
		// have already been set.
		javaToolCode.setMainClass(MainClass);
		return javaToolCode;
	}

}
