/*
 * Defines a model object for one resource file inside a Java project: its attribute schema, the
 * project that owns it by composition, the folder it depends on, and the key that makes it unique.
 * The schema, unique index and relation lists are each built lazily into a static field under
 * lock_, so all instances share one copy. File content is stored as an attachment and read back
 * through an MDMgrConn by RDN. Static helpers convert between slash paths and dotted package names
 * to build the file's relative path.
 */
package modeldef.com.telrito.dfc.javaDev;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

public class ResourceFileMo extends NamedMO{
	private static final long serialVersionUID = -5499871665469955038L;
	
	/**
	 * Attribute keys used both in the schema map below and by the typed getters and setters.
	 */
	public static final String s_Folder = "folder",
			attr_Package = "javaPackage",
			attr_file = "fileByte",
			attr_encoding = "encoding",
			attr_readOnly = "readOnly";
				

	public ResourceFileMo() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(ResourceFileMo.class));
	}
	
	public ResourceFileMo(String ClassName) throws McValidationException {
		super(ClassName);
		// Every new object starts with an empty package, so getFilePath returns just the name
		// until a package is set.
		setPackage("");
	}
	
	private static HashMap<String, AttributeType> nameTypesMap=null;
	@Override
	 public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		synchronized(lock_)
		{
			// Built once and shared by all instances; cloning the parent's map keeps the added
			// entries out of the parent's own map.
			if (nameTypesMap==null)
			{
				try {
					nameTypesMap=(HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
					// 用于管理此对象的JavaFolderMo的RDN值
					nameTypesMap.put(s_Folder, new AttributeType(s_Folder, null, "ManagedData",
							String.class, 1000L, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					// 此文件在此工程内的Java Package架构值
					nameTypesMap.put(attr_Package, new AttributeType(attr_Package, "",
							"String",
							String.class, "0","3999", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// 此文件的内容编码方式，默认utf-8
					nameTypesMap.put(attr_encoding, new AttributeType(attr_encoding, "UTF-8",
							"String",
							String.class, "0","128", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// 文件内容
					nameTypesMap.put(attr_file, new AttributeType(attr_file,
							"AttachObject",
							AttachObject.class, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					// 只读否
					nameTypesMap.put(attr_readOnly, new AttributeType(attr_readOnly, "false",
							"Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					e.printStackTrace();
					// The map is assigned before the puts, so without ending the process here with
					// status 2 a partly filled map would stay cached.
					System.exit(2);
				}
			}
			return nameTypesMap;
		}
	}

	protected static ArrayList<ArrayList<String>> unqueIndexs=null;
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized(lock_)
		{
			if (unqueIndexs==null)
			{	unqueIndexs=new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1=new ArrayList<String>();
				subList1.add("PDN");
				subList1.add(ResourceFileMo.attr_Package);
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}
	
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses=null;
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized(lock_)
		{
			if ( parentClasses==null)
			{
				parentClasses=new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// Composition under JavaProjectMo, with bounds 1 and Integer.MAX_VALUE.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(JavaProjectMo.class),
							1, Integer.MAX_VALUE, RelationShipType.getComposition()));				
			}
			return parentClasses;
		}
	}
	
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses=null;
	public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		synchronized(lock_)
		{
			if ( relateToClasses==null)
			{
				relateToClasses=new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// Dependency on JavaFolderMo with the same 1 to Integer.MAX_VALUE bounds.
				relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(JavaFolderMo.class),
							1, Integer.MAX_VALUE, RelationShipType.getDependency()));				
			}
			return relateToClasses;
		}
	}

	
	protected static List<String> _listDistinctAttr=null;

	/**
	 * 用于定义唯一性识别列表
	 */
	public static synchronized List<String> getDistinctAttrList() {
		// Holds the same three fields as the unique index, but is built under the class monitor of
		// this static method, not under lock_.
		if (_listDistinctAttr ==null) {
			_listDistinctAttr =new ArrayList<String>();
			_listDistinctAttr.add("PDN");
			_listDistinctAttr.add(ResourceFileMo.attr_Package);//这里只对同一工程内有效
			_listDistinctAttr.add("name");
		}
		return _listDistinctAttr;
	}
	public List<String> getDistingualishQueryList() {
		return getDistinctAttrList();
	}
	public static String getNameFromDistingualishID(String distID) {
		ArrayList<String> lstS=MDUtil.queryDistingualish(distID);
		// Returns the fourth entry of the list that MDUtil.queryDistingualish produces for the ID.
		return lstS.get(3);
	}
	/**
	 * 设置文件名及文件内容
	 * @param fileName
	 * @param fileContent
	 * @throws McValidationException
	 * @throws UnsupportedEncodingException
	 */
	public void setFile(String fileName, byte[] fileContent) throws McValidationException, UnsupportedEncodingException {
		setName(fileName);
		// The attachment label is always JarFileContent.jar whatever fileName is; the real file
		// name is kept only in the name attribute.
		AttachObject atch=new AttachObject("JarFileContent.jar",  fileContent);
		setAttribute(ResourceFileMo.attr_file, atch);
	}
	public static ByteArray getFile(MDMgrConn moMgr,String fileRDN) throws McException, UnsupportedEncodingException {
		AttachObject att=moMgr.getAttachObject(fileRDN, attr_file);
		// Returns null when there is no attachment or it carries no bytes, so callers must check
		// before reading.
		if ( att==null || att.getAttach()==null)
			return null;
		return att.getAttach();
	}
	/**
	 * Stores only what DNParser.getRDN extracts from the given DN, not the argument as passed.
	 */
	public void setFolder(String sFolderRDN) throws McValidationException {this.setAttribute(s_Folder, DNParser.getRDN(sFolderRDN));}
	public String getFolder()
    {
        return this.getAttribute(s_Folder).toString();
    }
	
	public ByteArray getFile(MDMgrConn moMgr) throws McException, UnsupportedEncodingException {
		// Looks the content up by this object's own RDN.
		return getFile(moMgr, this.getRDN());
	}
	/**
	 * 返回本类的java包结构。
	 */
	public  String getPackage() {return ToolUtilities.getString(this.getAttribute(attr_Package).toString(), "");}
	public  void setPackage(String sPackage) throws McValidationException {this.setAttribute(attr_Package, sPackage);}
	
	public  String getEncoding() {return ToolUtilities.getString(this.getAttribute(attr_encoding).toString(), "UTF-8");}
	public  void setEncoding(String encoding) throws McValidationException {this.setAttribute(attr_encoding, encoding);}	
	/**
	 * 将路径名转换为java包名
	 */
	public static String pathName2Package(String sPath) {
		// Backslashes become slashes first, so both separator styles end up as dots; only one
		// trailing dot is dropped, e.g. data/323pack.23/name/ becomes data.323pack.23.name.
		String path=sPath.replace('\\', '/');
		path= path.replace('/', '.');
		if( path.endsWith("."))
			path=path.substring(0,path.length()-1);
		return path;
	}
	/**
	 * 将java包名转换为路径名
	 */
	public static String packageName2Path(String sPkgName) {
		// Every dot becomes a slash, so data.323pack.23.name maps to data/323pack/23/name and a
		// dotted folder name does not round-trip; a trailing dot leaves a trailing slash.
		String path=sPkgName.replace('.', '/');
		return path;
	}

	public  String getFilePath() {
		// Example: package com.x with name A.java gives com/x/A.java; an empty package gives
		// A.java alone.
		if ( ToolUtilities.isStringEmpty( this.getPackage() ))
			return this.getName();
		else
			return packageName2Path(this.getPackage())+'/'+this.getName();
	}
	public  void setReadOnly( boolean readOnly) throws McValidationException {this.setAttribute(attr_readOnly, readOnly);}
	/**
	 * Reads the stored value through toBoolean and passes false as the fallback to
	 * ToolUtilities.getBoolean.
	 */
	public  boolean isReadOnly() {return ToolUtilities.getBoolean((Boolean)this.getAttribute(attr_readOnly).toBoolean(), false);}
	
	public static void main(String[] args) {
		// Prints com/package/Name/, then data.323pack.23.name, then data/323pack/23/name.
		System.out.println(packageName2Path("com.package.Name."));
		String path="data/323pack.23/name/";
		String pkg=pathName2Package(path);
		System.out.println(pkg);
		System.out.println(packageName2Path(pkg));
	}
}
