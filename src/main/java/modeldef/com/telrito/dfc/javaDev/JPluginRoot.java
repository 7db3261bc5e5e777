/*
 * Metadata model for the root container of Java plugins. It holds a description, a publish tag ID
 * with a default of -1 and a dirty flag with a default of false. Its attribute map, parent
 * relationship list and unique index list are each built once into a private static under lock_
 * and then shared by all instances. JPluginMo names this class as its composition parent. Typed
 * getters and setters wrap getAttribute and setAttribute for the three attributes.
 */
package modeldef.com.telrito.dfc.javaDev;

import com.telrito.common.util.SrvRes;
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

public class JPluginRoot extends SysMDBase {
    private static final long serialVersionUID = 293219121888543447L;
    // 1.新属性定义========================================================================/

    /**
     * name = desc` title=描述 type=String Array=no canNull=yes
     */
    public static final String attr_desc = "desc";
    /**
     * 发布的标签ID，默认为-1
     */
    public static final String attr_publishTagID = "publishTagID";

    /**
     * Key of a non-nullable Boolean flag with default "false", read by isDirty and written by
     * setIsDirty.
     */
    public static final String attr_IsDirty = "isDirty";


    ///////////////// 以上为新属性Key定义

    // 3.实现逻辑========================================================================================/
    // 构造函数

    public JPluginRoot() throws McValidationException {
        // Resolves the system class name for JPluginRoot via MDUtil and passes it to the String
        // constructor.
        this(MDUtil.getClassNameForSysteMO(JPluginRoot.class));
    }

    public JPluginRoot(String ClassName) throws McValidationException {
        super(ClassName);
    }// CMD FUNC 构造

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
                    // Copies SysMDBase's map before adding entries, so the parent's cached map
                    // does not gain these attributes.
                    nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                    // desc is the only attribute here whose default is an empty string, and it has
                    // no min or max.
                    nameTypesMap.put(JPluginRoot.attr_desc,
                            new AttributeType(attr_desc,
                                    "", // String defaultValue
                                    "String",// String typeName
                                    String.class, // Class<?> calssType
                                    (String) null, // String minValue
                                    (String) null, // String maxValue
                                    true, // Boolean orNull
                                    1, // int accessR
                                    AttributeType.s_ATYPE_READ_WRITE));// CMD 构造新属性

                    // publishTagID stores "-1" as its default, the same value getPublishTagID
                    // passes as its fallback.
                    nameTypesMap.put(JPluginRoot.attr_publishTagID,
                            new AttributeType(attr_publishTagID,
                                    "-1", // String defaultValue
                                    "Long",// String typeName
                                    Long.class, // Class<?> calssType
                                    (String) null, // String minValue
                                    (String) null, // String maxValue
                                    true, // Boolean orNull
                                    1, // int accessR
                                    AttributeType.s_ATYPE_READ_WRITE));// CMD 构造新属性
                    nameTypesMap.put(JPluginRoot.attr_IsDirty,
                            new AttributeType(attr_IsDirty,
                                    "false", // String defaultValue
                                    "Boolean",// String typeName
                                    Boolean.class, // Class<?> calssType
                                    (String) null, // String minValue
                                    (String) null, // String maxValue
                                    false, // Boolean orNull
                                    1, // int accessR
                                    AttributeType.s_ATYPE_READ_WRITE));// CMD 构造新属性
                } catch (McValidationException e) {
                    // Exits the JVM with status 2 when an attribute definition fails validation.
                    e.printStackTrace();
                    System.exit(2);
                }
            }
            return nameTypesMap;
        }
    }// CMD FUNC 属性

    // 3.1.2 父类名字列表========================================================================/
    /**
     * 返回所有父类类名及与父类的关系
     */
    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                // Builds the list in a local before assigning parentClasses, so the field is set
                // only after the entry has been added.
                LinkedList<RelationShipNumBetweenSourceAndTarget> ps = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // The single composition relationship has a null parent class name and bounds of 1
                // and 1.
                ps.add(new RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));// CMD
                // 构造父类名
                parentClasses = ps;// CMD 构造
            }
            return parentClasses;
        }
    } // CMD FUNC parentclasses

    // 3.1.1 唯一性索引列表========================================================================/
    /**
     * 定义对象属性唯一性索引列表，每个子列表相当于SQL定义的一个唯一性约束
     */
    private static ArrayList<ArrayList<String>> unqueIndexs = null;// 缓冲即可

    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<ArrayList<String>>();
                // CMD 添加唯一性索引及其列，可增加其他索引
                ArrayList<String> subList1 = new ArrayList<>();
                // The one unique constraint covers PDN and ID together.
                subList1.add("PDN");
                subList1.add("ID");
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }// CMD FUNC UniqueIndexList

    // 5.以下为Get Set方法===============================================================/
    @Override
    public String toString() {
        // Uses no attribute, so every JPluginRoot shows the same resource text, looked up by this
        // key through SrvRes.
        return SrvRes.getString("Java Plugin Mgr");
    }

    public long getPublishTagID() {
        // The toLong result goes through ToolUtilities.getLong with -1 as the fallback, matching
        // the attribute default.
        long la = this.getAttribute(JPluginRoot.attr_publishTagID).toLong();
        return ToolUtilities.getLong(la, -1);
    }

    public void setPublishTagID(long tagID) throws McValidationException {
        this.setAttribute(JPluginRoot.attr_publishTagID, tagID);
    }

    public String getDesc() {
        // Calls toString on whatever getAttribute returns for desc, whose declared default is an
        // empty string.
        return this.getAttribute(JPluginRoot.attr_desc).toString();
    }

    public void setDesc(String desc) throws McValidationException {
        this.setAttribute(JPluginRoot.attr_desc, desc);
    }


    public boolean isDirty() {

        // false is the fallback here, matching the attribute's default, so the fallback reads as
        // not dirty.
        return ToolUtilities.getBoolean(this.getAttribute(attr_IsDirty).toBoolean(), false);
    }


    /**
     * @param isDirty 增加设定包的干净脏的属性
     * @throws McValidationException 属性校验失败时抛出
     * @see JPluginRoot#isDirty()
     */
    public void setIsDirty(boolean isDirty) throws McValidationException {
        this.setAttribute(attr_IsDirty, isDirty);
    }

}
