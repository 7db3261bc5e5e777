/*
 * Describes one column of a database entity as managed data: it names the column's attributes,
 * such as name, comment, data type, size, precision, nullability, default value, key flags and
 * compression. It registers a type for each attribute on top of the superclass's attribute types.
 * Instance getters and setters pass `this` to static helpers, so the same logic also works on any
 * ManagedData that holds column attributes. Several static caches are filled lazily on first call
 * and then shared by every instance. validateTableColumns checks a whole list of columns: the list
 * must be non-empty, and each column name must be present and unique.
 */
package modeldef.com.telrito.dfc.entity;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class BasicDBEntity extends SysMDBase {

	private static final long serialVersionUID = 4920204341383926225L;

	/**
	 * Resource text looked up with the simple class name "BasicDBEntity" as its key.
	 */
	public final static String DBENTITY_DESC = SrvRes.getString(BasicDBEntity.class.getSimpleName());
	// 实体定义的包名
	public final static String PACKAGE = "com.telrito.dfc.entity";
	/**
	 * First character is a letter or underscore, then letters, digits or underscores; "col_1"
	 * matches, "1col" does not. The \\d branch adds nothing beyond [0-9].
	 */
	public final static String NAME_PATTERN = "^[a-zA-Z_](\\d|[0-9a-zA-Z_])*$";

	// 数据库字段类型枚举
	public final static String DT_char = "CHAR";
	public final static String DT_varchar = "VARCHAR";
	public final static String DT_decimal = "DECIMAL";
	public final static String DT_integer = "INTEGER";

	public final static String DT_byteint = "BYTEINT";
	public final static String DT_smallint = "SMALLINT";
	public final static String DT_biglint = "BIGINT";

	public final static String DT_float = "FLOAT";
	public final static String DT_date = "DATE";
	public final static String DT_timestamp = "TIMESTAMP";

	public final static String DT_clob = "CLOB";
	public final static String DT_blob = "BLOB";

	/**
	 * 支持的所有DataType的枚举
	 */
	public final static String[] DT_AllType = new String[] { DT_char, DT_varchar,
			DT_decimal, DT_integer, DT_byteint, DT_smallint, DT_biglint, DT_float, DT_date,
			DT_timestamp, DT_clob, DT_blob };

	/**
	 * Derives the class name from the Java class through MDUtil and then uses the one-argument
	 * constructor.
	 */
	public BasicDBEntity() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(BasicDBEntity.class));
	}

	public BasicDBEntity(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * Written to only when building the attribute type map fails.
	 */
	static private Logger log = Logger.getLogger(BasicDBEntity.class);

	/**
	 * 数据库实体的基础“属性”-列名
	 */
	public final static String s_ColName = "ColName";
	/**
	 * 数据库实体的基础“属性”-列注释
	 */
	public final static String s_ColComment = "ColComment";
	/**
	 * 数据库实体的基础“属性”-列描述
	 */
	public final static String s_ColDesc = "ColDesc";
	/**
	 * 数据库实体的基础“属性”-数据类型
	 */
	public final static String s_DataType = "DataType";
	/**
	 * 数据库实体的基础“属性”-数据长度
	 */
	public final static String s_Size = "Size";
	/**
	 * 数据库实体的基础“属性”-数字型字段有效位
	 */
	public final static String s_Precision = "Precision";
	/**
	 * 数据库实体的基础“属性”-允许空值
	 */
	public final static String s_CanBeNull = "CanBeNull";
	/**
	 * 数据库实体的基础“属性”-默认值
	 */
	public final static String s_sDefaultValue = "DefaultValue";
	/**
	 * 数据库实体的基础“属性”- 是主键
	 */
	public final static String s_IsPrimKey = "IsPrimKey";
	/**
	 * 数据库实体的基础“属性”-数据分布
	 */
	public final static String s_IsPartitionedKey = "IsPartitionedKey";
	/**
	 * 数据库实体的基础“属性”-存储压缩列表
	 */
	public final static String s_TDCompress = "TDCompress";

	/**
	 * Same value as the upper bound given for ColName in getAttributeNameTypes.
	 */
	public final static int NAME_LENGTH = 255;

	/**
	 * Built on the first call to getFixedAttr, which is synchronized, so it is built only once.
	 * Every later caller gets the same mutable set object.
	 */
	static Set<String> _setFixedAttr = null;

	public synchronized static Set<String> getFixedAttr() {
		if (_setFixedAttr == null) {
			_setFixedAttr = new HashSet<String>();
			_setFixedAttr.add(s_ColName);
			_setFixedAttr.add(s_ColComment);
			_setFixedAttr.add(s_ColDesc);
			_setFixedAttr.add(s_DataType);
			_setFixedAttr.add(s_Size);
			_setFixedAttr.add(s_Precision);
			_setFixedAttr.add(s_CanBeNull);
			_setFixedAttr.add(s_sDefaultValue);
			_setFixedAttr.add(s_IsPrimKey);
			_setFixedAttr.add(s_IsPartitionedKey);
			_setFixedAttr.add(s_TDCompress);

			// 作用域一直是系统固定字段，请勿删除：
			_setFixedAttr.add("SMUserID");
			_setFixedAttr.add("SMDomainID");
		}
		return _setFixedAttr;
	}

	/**
	 * Builds a new list on each call, with the same names as the fixed set. Unlike the HashSet,
	 * the list keeps this order.
	 */
	public List<String> getAttributeList() {
		ArrayList<String> attrList = new ArrayList<>();
		attrList.add(s_ColName);
		attrList.add(s_ColComment);
		attrList.add(s_ColDesc);
		attrList.add(s_DataType);
		attrList.add(s_Size);
		attrList.add(s_Precision);
		attrList.add(s_CanBeNull);
		attrList.add(s_sDefaultValue);
		attrList.add(s_IsPrimKey);
		attrList.add(s_IsPartitionedKey);
		attrList.add(s_TDCompress);

		// 作用域一直是系统固定字段，请勿删除：
		attrList.add("SMUserID");
		attrList.add("SMDomainID");
		return attrList;
	}

	/**
	 * Lazily filled by the synchronized getter and shared by all callers, like the fixed set.
	 */
	static Set<String> _setHidenAttr = null;

	public synchronized static Set<String> getHidenAttr() {
		if (_setHidenAttr == null) {
			_setHidenAttr = new HashSet<String>();
			// 隐藏系统字段

			_setHidenAttr.add("ID");
			_setHidenAttr.add("CLASS");
			_setHidenAttr.add("PDN");

			_setHidenAttr.add("SMUserID");
			_setHidenAttr.add("SMDomainID");

		}
		return _setHidenAttr;
	}

	/**
	 * Filters on the same five names that getHidenAttr hides, but compares them here directly with
	 * case-sensitive equals. The TreeSet returns the remaining names sorted, for example
	 * ColComment before ColName.
	 */
	public static Set<String> getVisibleAttr(ManagedData mo) {
		Set<String> setAttr = new TreeSet<String>();
		Set<String> allAttr = mo.getAttributeNameTypes().keySet();
		for (String attr : allAttr) {
			if ((attr.equals("ID")==false)
					&& (attr.equals("CLASS")==false)
					&& (attr.equals("PDN")==false)
					&& (attr.equals("SMUserID")==false)
					&& (attr.equals("SMDomainID")==false)) {
				setAttr.add(attr);
			}
		}
		return setAttr;
	}

	public static boolean isAttrFixed(String sAttrName) {
		return getFixedAttr().contains(sAttrName);
	}

	/**
	 * Returns true for any name outside the hidden set, including names that this entity does not
	 * have.
	 */
	public static boolean isAttrVisible(String sAttrName) {
		return getHidenAttr().contains(sAttrName) == false;
	}

	@Override
	public String getAttributeLable(String attrName) {
		// The resource key is "Column " plus the attribute name, e.g. "Column Size". Names missing
		// from the type map return null instead of a label.
		if (getAttributeNameTypes().containsKey(attrName)) {
			return SrvRes.getString("Column " + attrName);
		} else {
			return null;
		}
	}

	/**
	 * Static, so the map is built by the first instance that asks for it and then shared by every
	 * instance afterwards.
	 */
	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		// lock_ comes from the superclass. Holding it stops two threads from both seeing null and
		// building the map twice.
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// HashMap.clone is a shallow copy. The entries added below go only into this copy
				// and leave the superclass's map as it was, while the parent's AttributeType
				// objects themselves are shared.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					// Text attributes pass bounds of 0 and a maximum; ColName allows up to 255 and
					// the comment and description up to 3999. The create-read access type is used
					// for name, comment, description and data type, and read-write for the rest.
					nameTypesMap.put(s_ColName,
							new AttributeType(s_ColName, null, "String", String.class, 0, 255, false, 1,
									AttributeType.s_ATYPE_CREATE_READ));
					nameTypesMap.put(s_ColComment,
							new AttributeType(s_ColComment, null, "String", String.class, 0, 3999, true, 1,
									AttributeType.s_ATYPE_CREATE_READ));
					nameTypesMap.put(s_ColDesc,
							new AttributeType(s_ColDesc, null, "String", String.class, 0, 3999, true, 1,
									AttributeType.s_ATYPE_CREATE_READ));
					nameTypesMap.put(s_DataType,
							new AttributeType(s_DataType, null, "String", String.class, 0, 32, false, 1,
									AttributeType.s_ATYPE_CREATE_READ));
					// 长度为null，即不受限。
					nameTypesMap.put(s_Size,
							new AttributeType(s_Size, null, "Long", Long.class, null, null, true, 1,
									AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_Precision,
							new AttributeType(s_Precision, null, "Integer", Integer.class, null, null, true, 1,
									AttributeType.s_ATYPE_READ_WRITE));
					// The Boolean attributes use the shorter constructor, which takes no bounds.
					nameTypesMap.put(s_CanBeNull,
							new AttributeType(s_CanBeNull, null, "Boolean", Boolean.class, true, 1,
									AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_sDefaultValue,
							new AttributeType(s_sDefaultValue, null, "String", String.class, 0, 4000, true, 1,
									AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_IsPrimKey,
							new AttributeType(s_IsPrimKey, null, "Boolean", Boolean.class, true, 1,
									AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_IsPartitionedKey,
							new AttributeType(s_IsPartitionedKey, null, "Boolean", Boolean.class, true, 1,
									AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(s_TDCompress,
							new AttributeType(s_TDCompress, null, "String", String.class, 0, 1000, true, 1,
									AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					log.error("getAttributeNameTypes validate fail", e);
					// nameTypesMap was assigned before this try block. Exiting the JVM here means
					// a half-filled map is never handed out to callers.
					System.exit(2);
				}
			}
		}
		return nameTypesMap;
	}

	/*
	 * ============== 以下：对于本实体类的常用操作函数
	 */
	public void setColName(String columnName) throws McValidationException {
		setColName(this, columnName);
	}

	public String getColName() {
		return getColName(this);
	}

	public void setColComment(String colComment) throws McValidationException {
		setColComment(this, colComment);
	}

	public String getColComment() {
		return getColComment(this);
	}

	public String getDataType() {
		return getDataType(this);
	}

	public void setDataType(String sType) throws McValidationException {
		setDataType(this, sType);
	}

	public long getSize() {
		return getSize(this);
	}

	public void setSize(long size) throws McValidationException {
		setSize(this, size);
	}

	public int getPrecision() {
		return getPrecision(this);
	}

	public void setPrecision(int prec) throws McValidationException {
		setPrecision(this, prec);
	}

	public void setDefaultValue(String defaultValue) throws McValidationException {
		setDefaultValue(this, defaultValue);
	}

	public String getDefaultValue() {
		return getDefaultValue(this);
	}

	public void setTDCompress(String compress) throws McValidationException {
		// Unlike the other instance setters, this one calls setAttribute directly instead of going
		// through the static helper; the result is the same.
		setAttribute(s_TDCompress, compress);
	}

	public String getTDCompress() {
		return getAttribute(s_TDCompress).toString();
	}
	public boolean getCanBeNull() {
		return getCanBeNull(this);
	}

	public void setCanBeNull(boolean canBeNull) throws McValidationException {
		setCanBeNull(this, canBeNull);
	}

	public boolean isPrimaryKey() {
		return isPrimaryKey(this);
	}

	public void setPrimaryKey(boolean isPrimKey) throws McValidationException {
		setPrimaryKey(this, isPrimKey);
	}

	public boolean isPartitionedKey() {
		return isPartitionedKey(this);
	}

	public void setPartitionedKey(boolean isPartitionedKey) throws McValidationException {
		setPartitionedKey(this, isPartitionedKey);
	}

	/**
	 * 校验本对象，直接使用父类的校验逻辑。
	 */
	@Override
	public void validation() throws McValidationException {
		// Overrides only to delegate, so the rules for this entity are the same as the
		// superclass's.
		super.validation();
	}

	/**
	 * Static cache built under lock_ on first use and returned as the same list object to every
	 * caller.
	 */
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// One parent relation of composition type, with bounds 1 and Integer.MAX_VALUE and
				// null as its first argument.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
						null, 1, Integer.MAX_VALUE,
						RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}
	/**
	 * Static cache shared by all instances and built under lock_ like the other caches.
	 */
	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	/**
	 * 返回的相当于几个属性名的集合，这些组成的序列是唯一的。
	 */
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add(s_ColName);
				// A single unique key made of ColName alone, so two columns with the same name
				// break uniqueness.
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

	/**
	 * Builds a new one-element list on each call, so callers may change it freely.
	 */
	public List<String> getDistingualishQueryList() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(s_ColName);
		return list;
	}
	
	/*
	 * ============= 以下：对于本实体类对象区分方式查询的特定静态函数实现
	 */

	/**
	 * 根据distingualishID得到对应的字段名称。
	 */
	public static String getNameFromDistingualishID(String distID) {
		// MDUtil returns a list for the ID, and element 2 is taken as the column name. A list with
		// fewer than three elements makes get throw IndexOutOfBoundsException.
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		return lstS.get(2);
	}

	/**
	 * 判断数据类型是否支持（不区分大小写）
	 */
	public static boolean isSupportDataType(String dataType) {
		// Linear scan over the twelve entries of DT_AllType. For example, "varchar" matches
		// VARCHAR and returns true, while "TEXT" matches nothing and falls through to false.
		for (String type : DT_AllType) {
			if (ToolUtilities.isStringEqual(type, dataType, true)) {
				return true;
			}
		}
		return false;
	}
	/*
	 * ============= 以下：对于本实体类ManagedData对象的常用操作函数
	 */
	public static void setColName(ManagedData column, String columnName) throws McValidationException {
		// The static helpers below work on any ManagedData. Apart from setDataType, they only read
		// or write the named attribute.
		column.setAttribute(s_ColName, columnName);
	}

	public static String getColName(ManagedData column) {
		return column.getAttribute(s_ColName).toString();
	}

	public static void setColComment(ManagedData column, String colComment) throws McValidationException {
		column.setAttribute(s_ColComment, colComment);
	}

	public static String getColComment(ManagedData column) {
		return column.getAttribute(s_ColComment).toString();
	}

	public static void setColDesc(ManagedData column, String colDesc) throws McValidationException {
		column.setAttribute(s_ColDesc, colDesc);
	}

	public static String getColDesc(ManagedData column) {
		return column.getAttribute(s_ColDesc).toString();
	}

	public static String getDataType(ManagedData column) {
		return column.getAttribute(s_DataType).toString();
	}

	public static void setDataType(ManagedData column, String sType) throws McValidationException {
		// The only setter that checks its value first. The type is stored exactly as given, so
		// "varchar" is kept in lower case.
		if (!isSupportDataType(sType))
			throw new McValidationException("Do not support data type : " + sType);
		column.setAttribute(s_DataType, sType);
	}

	public static long getSize(ManagedData column) {
		return column.getAttribute(s_Size).toLong();
	}

	public static void setSize(ManagedData column, long size) throws McValidationException {
		column.setAttribute(s_Size, size);
	}

	public static int getPrecision(ManagedData column) {
		// Unlike the other getters, this one does not call a conversion on the attribute. It
		// passes 0 as the fallback value to ToolUtilities.getInteger.
		return ToolUtilities.getInteger(column.getAttribute(s_Precision),0);
	}

	public static void setPrecision(ManagedData column, int prec) throws McValidationException {
		column.setAttribute(s_Precision, prec);
	}

	public static void setDefaultValue(ManagedData column, String defaultValue) throws McValidationException {
		column.setAttribute(s_sDefaultValue, defaultValue);
	}

	public static String getDefaultValue(ManagedData column) {
		return column.getAttribute(s_sDefaultValue).toString();
	}

	public static void setTDCompress(ManagedData column, String compress) throws McValidationException {
		column.setAttribute(s_TDCompress, compress);
	}

	public static String getTDCompress(ManagedData column) {
		return column.getAttribute(s_TDCompress).toString();
	}
	public static boolean getCanBeNull(ManagedData column) {
		return column.getAttribute(s_CanBeNull).toBoolean();
	}

	public static void setCanBeNull(ManagedData column, boolean canBeNull) throws McValidationException {
		column.setAttribute(s_CanBeNull, canBeNull);
	}

	public static boolean isPrimaryKey(ManagedData column) {
		return column.getAttribute(s_IsPrimKey).toBoolean();
	}

	public static void setPrimaryKey(ManagedData column, boolean isPrimKey) throws McValidationException {
		column.setAttribute(s_IsPrimKey, isPrimKey);
	}

	public static boolean isPartitionedKey(ManagedData column) {
		return column.getAttribute(s_IsPartitionedKey).toBoolean();
	}

	public static void setPartitionedKey(ManagedData column, boolean isPartitionedKey) throws McValidationException {
		column.setAttribute(s_IsPartitionedKey, isPartitionedKey);
	}

	/**
	 * 校验实体列：列集合不能为空，每列先做自身校验，列名不能为空且不能重复。
	 */
	public static void validateTableColumns(List<ManagedData> lstColumns) throws Exception {
		// An empty list throws a plain Exception, while an empty column name throws
		// McValidationException. Callers catching only McValidationException will miss the
		// empty-list and duplicate-name cases.
		if (ToolUtilities.isCollectionEmpty(lstColumns)) {
			throw new Exception(SrvRes.getString("Columns of DB entity is empty"));
		}
		// Holds the names seen so far. TreeSet compares case-sensitively, so "ID" and "id" both
		// pass.
		Set<String> setName = new TreeSet<String>();
		for (ManagedData col : lstColumns) {
			// Each column's own validation runs before its name is checked, so a column that fails
			// its own rules stops the loop before any name check.
			col.validation(true);
			String sName = getColName(col);
			getDataType(col); // 读取数据类型属性
			if (ToolUtilities.isStringEmpty(sName)) {
				throw new McValidationException(SrvRes.getString("Column name is empty"));
			} else if (setName.contains(sName)) {
				throw new Exception(SrvRes.getString("Duplicated column name") + " : " + sName);
			} else {
				setName.add(sName);
			}
		}
	}
	/**
	 * 判断输入的实体名称是否为本实体自己的名称
	 */
	public static boolean isBasicEntity(String entityName) {
		// Compares against the simple class name "BasicDBEntity", not the name derived through
		// MDUtil.
		return ToolUtilities.isStringEqual(BasicDBEntity.class.getSimpleName(), entityName);
	}
}
