/*
 * Metadata model for a named JAR file stored as an attachment, with an update time whose default
 * is -1. Its parent list names both JavaProjectMo and JPluginMo as composition parents, and it is
 * unique by PDN plus name. setJarFile sets the name and stores the bytes as an AttachObject under
 * the jarFile attribute. getJarFile reads the content back through an MDMgrConn by RDN rather than
 * from this object's attributes. Attribute, index, parent and distinct-attribute definitions are
 * static caches built on first use.
 */
package modeldef.com.telrito.dfc.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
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

public class JarFileMo extends NamedMO {
	private static final long serialVersionUID = -5499871665469955038L;
	// 1.新属性定义========================================================================/

	public static final String attr_file = "jarFile";
	
	/**
	 * name = updateTime  title=更新时间   type=Long minLength=none maxLength=none Array=no canNull=yes 
	 */
	public static final String attr_updateTime = "updateTime";
	
	///////////////// 以上为新属性Key定义
	
	// 3.实现逻辑========================================================================================/
	// 构造函数
	
	public JarFileMo() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(JarFileMo.class));
	}
	
	public JarFileMo(String ClassName) throws McValidationException {
		super(ClassName);
	}// CMD FUNC 构造
	
	@Override
	public void setName(String aName) throws McValidationException {
		// Only delegates to NamedMO; setJarFile calls it to take the name from the file name.
		super.setName(aName);
	}
	
	// 3.1 属性名及类型定义========================================================================/
	
	/// 请使用synchronized（lock_）锁访问静态成员变量
	/// 返回属性名称和属性对象映射关系的Map，属性对象内包含了属性的所有描述信息、约束、定义等
	private static HashMap<String, AttributeType> nameTypesMap = null;// 缓冲即可，此为所有
	// 父类中和此处重复的属性将被此处所定义的属性属性所覆盖。
	
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				try {// CMD 构造新属性名称
					// Clones NamedMO's map so the jarFile and updateTime entries stay out of the
					// parent's cache.
					nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
					// jarFile uses the shorter AttributeType constructor with no default, min or
					// max, and is a non-nullable AttachObject.
					nameTypesMap.put(JarFileMo.attr_file,
                            new AttributeType(attr_file, "AttachObject",// String
                                    // typeName
                                    AttachObject.class, // Class<?> calssType
                                    false, // Boolean orNull
                                    1, // int accessR
                                    AttributeType.s_ATYPE_READ_WRITE));// CMD 构造新属性
					nameTypesMap.put(JarFileMo.attr_updateTime,
							new AttributeType(attr_updateTime,
									"-1", // String defaultValue
									"Long",// String typeName
									Long.class, // Class<?> calssType
									(String) null, // String minValue
									(String) null, // String maxValue
									true, // Boolean orNull
									1, // int accessR
									AttributeType.s_ATYPE_READ_WRITE));// CMD 构造新属性
				} catch (McValidationException e) {
					// A validation failure here ends the process with exit status 2.
					e.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}
	}// CMD FUNC 属性

	// 3.1.1 唯一性索引列表========================================================================/
	/**
	 * 定义对象属性唯一性索引列表，每个子列表相当于SQL定义的一个唯一性约束
	 */
	protected static ArrayList<ArrayList<String>> unqueIndexs = null;// 缓冲即可
	
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				// One constraint over PDN and name together, so two JARs may share a name only
				// when their PDN differs.
				ArrayList<String> subList1 = new ArrayList<>();// CMD 添加唯一性索引及其列，可增加其他索引
				subList1.add("PDN");
				subList1.add("name");
				unqueIndexs.add(subList1);// CMD 添加唯一性索引
			}
			return unqueIndexs;
		}
	}// CMD FUNC UniqueIndexList
	
	// 3.1.2 父类名字列表========================================================================/
	/**
	 * 返回所有父类类名及与父类的关系
	 */
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				// Builds both relationships in a local and assigns the field last, so it is set
				// only to the full two-entry list.
				LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> ps = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// CMD 构造父类名
				ps.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(JavaProjectMo.class),
						1, Integer.MAX_VALUE, RelationShipType.getComposition()));
				ps.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(JPluginMo.class),
						1, Integer.MAX_VALUE, RelationShipType.getComposition()));
				parentClasses = ps;// CMD 构造
			}
			return parentClasses;
		}
	} // CMD FUNC parentclasses
	
	protected static List<String> _listDistinctAttr = null;
	
	/**
	 * Synchronizes on JarFileMo.class, separately from lock_; the list holds PDN followed by name.
	 */
	static public synchronized List<String> getDistinctAttrList() {
		if (_listDistinctAttr == null)// CMD 构造
		{
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("PDN");
			_listDistinctAttr.add("name");
		}
		return _listDistinctAttr;
	}// CMD
	
	/**
	 * 返回用于唯一性判定的属性列表
	 */
	public List<String> getDistingualishQueryList() {
		return getDistinctAttrList();
	}// CMD FUNC getDistingualishQueryList

	/**
	 * 从唯一标识中取出对象名
	 */
    static public String getNameFromDistingualishID(String distID) {
        ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		// Takes the third element of the parsed ID, the name; get throws if there are fewer than three.
		return lstS.get(2);
	}// CMD FUNC getIDFromName

	public void setJarFile(String fileName, byte[] fileContent)
			throws McValidationException, UnsupportedEncodingException{
		// The name comes from fileName, while the attachment itself is always called
		// JarFileContent.jar, so the actual file name is kept in the name attribute.
		setName(fileName);
		AttachObject atch = new AttachObject("JarFileContent.jar", fileContent);
		this.setAttribute(attr_file, atch);
	}

    public ByteArray getJarFile(MDMgrConn moMgr) throws McException, UnsupportedEncodingException {
        // Looks up by this object's RDN through the manager connection instead of reading the
        // jarFile attribute held in memory.
        return getJarFile(moMgr, this.getRDN());
	}
	
	// 5.以下为Get Set方法===============================================================/

	/**
	 * @return 附件不存在时返回null
	 */
	public static ByteArray getJarFile(MDMgrConn moMgr, String fileRDN) throws McException, UnsupportedEncodingException {
        AttachObject att = moMgr.getAttachObject(fileRDN, attr_file);
        // Also returns null when an attachment object exists but carries no content.
        if (att == null|| att.getAttach() == null) {
			return null;
		}
        ByteArray contents = att.getAttach();
		return (contents);
	}
	
	public long getUpdateTime() {
		long la = this.getAttribute(JarFileMo.attr_updateTime).toLong();
		// The toLong result passes through ToolUtilities.getLong with -1 as the fallback, the same
		// value as the attribute's default.
		return ToolUtilities.getLong(la, -1);
	}
	
	/**
	 * 设置更新时间
	 */
	public void setUpdateTime(long upTime) throws McValidationException {
		this.setAttribute(JarFileMo.attr_updateTime, upTime);
	}
}
