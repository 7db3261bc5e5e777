/*
 * Models an environment object with a name and a description, kept as composition children of
 * EnvRoot. Its attribute map, parent list and unique index are each built once into static fields
 * under lock_. The distinguishing attribute list is instead built under the class monitor by a
 * static synchronized method. The same "PDN" and name pair serves both as the unique index and as
 * the distinguishing query list.
 */
package modeldef.com.telrito.env;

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
 * @title: 用于存放系统环境对象
 */
public class EnvMO extends SysMDBase {

	private static final long serialVersionUID = 6993051418362823232L;

	// 属性名常量
	public final static String s_Name = "name";
	public final static String s_Desc = "desc";

	/**
	 * 构造方法
	 * 
	 * @throws McValidationException
	 */
	public EnvMO() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(EnvMO.class));
	}

	/**
	 * 构造方法
	 * 
	 * @param ClassName
	 * @throws McValidationException
	 */
	public EnvMO(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	/**
	 * @description 获取该类的所有属性
	 * @return HashMap<String,AttributeType>
	 */
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// 从父类获取公共属性
				nameTypesMap = (HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
				// A validation failure while registering either attribute ends the process with
				// status 2, as in SparkTaskMO.
				try {
					nameTypesMap.put(s_Name, new AttributeType(s_Name, "", "String", String.class, "1", "150", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_Desc, new AttributeType(s_Desc, "", "String", String.class, "1", "2000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					System.exit(2);
				}
			}

		}
		return nameTypesMap;
	}

	@Override
	public String getName() {
		return getAttribute(s_Name).toString();
	}

	public void setName(String aName) throws McValidationException {
		setAttribute(s_Name, aName);
	}
	
	public String getDesc() {
		return getAttribute(s_Desc).toString();
	}
	
	public void setDesc(String desc) throws McValidationException {
		setAttribute(s_Desc, desc);
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// 父类为 EnvRoot 复合关系 源类可有无数个对象
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(EnvRoot.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				// 禁止同一父节点下环境名称相同
				ArrayList<String> subList2 = new ArrayList<String>();
				// "PDN" is written as a literal here and again in getDistinctAttrList, so both
				// places must change together if the key changes.
				subList2.add("PDN");
				subList2.add(s_Name);
				unqueIndexs.add(subList2);
			}
			return unqueIndexs;
		}
	}

	static List<String> _listDistinctAttr = null;

	/**
	 * Synchronizes on the EnvMO class rather than lock_, and hands out the same shared list on
	 * every call; getDistingualishQueryList returns it for each instance.
	 */
	public synchronized static List<String> getDistinctAttrList() {
		if (_listDistinctAttr == null) {
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("PDN");
			_listDistinctAttr.add(EnvMO.s_Name);
		}
		return _listDistinctAttr;
	}

	public List<String> getDistingualishQueryList() {
		return getDistinctAttrList();
	}
	
	/**
	 * 根据 getDistingualishID 获取当前Environment 的名字
	 * @param distID
	 * @return
	 */
	public static String getNameFromDistingualishID(String distID) {
		// Takes the third element of the list that MDUtil.queryDistingualish returns for the ID; a
		// list with fewer than three elements makes get(2) throw IndexOutOfBoundsException.
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		return lstS.get(2);
	}
}
