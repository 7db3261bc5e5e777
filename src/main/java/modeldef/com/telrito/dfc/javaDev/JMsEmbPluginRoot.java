/*
 * Metadata model for a plugin root that adds a nullable Long attribute, parentTag, on top of the
 * JPluginMo plugin definition. Its attribute map is built once by cloning the parent's map and
 * adding parentTag. Its unique index replaces the parent's name index with PDN plus ID. Both
 * caches are private statics guarded by lock_. The getter and setter read and write parentTag as a
 * long.
 */
package modeldef.com.telrito.dfc.javaDev;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class JMsEmbPluginRoot extends JPluginMo {

    private static final long serialVersionUID = -2311923439116521209L;

    ///////// 以下为新属性name定义，如果父类有相同名称的属性，将自动覆盖父类中的定义。///////////////////

    /**
     * name = parentTag` type=Long desc=级联时父级的发布标签
     */
    public static final String attr_ParentPublishTag = "parentTag";

    ///////// 以上为新属性定义 ///////////////////

    // 构造函数

    public JMsEmbPluginRoot() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(JMsEmbPluginRoot.class));
    }

    public JMsEmbPluginRoot(String ClassName) throws McValidationException {
        super(ClassName);
        // Every instance is given the same fixed name, so uniqueness here rests on the PDN and ID
        // index below rather than on name.
        this.setName("Casecade Service Common Package");
    }// CMD FUNC 构造

    /////// 以下为新属性描述 ////////////

    // 1.新属性定义========================================================================/

    /**
     * 请使用synchronized（lock_）锁访问静态成员变量
     * 返回属性名称和属性对象映射关系的Map，属性对象内包含了属性的所有描述信息、约束、定义等
     */
    private static HashMap<String, AttributeType> nameTypesMap = null;// 缓冲即可，此为所有
    // 父类中和此处重复的属性将被此处所定义的属性属性所覆盖。

    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                try {// CMD 构造新属性名称
                    // Cloning JPluginMo's cached map keeps the parent's shared map free of
                    // parentTag; putting straight into it would add the attribute to every
                    // JPluginMo as well.
                    nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                    nameTypesMap.put("parentTag",
                            new AttributeType("parentTag",
                                    null, // String defaultValue
                                    "Long",// String typeName
                                    Long.class, // Class<?> calssType
                                    (String) null, // String minValue
                                    (String) null, // String maxValue
                                    true, // Boolean orNull
                                    1, // int accessR
                                    AttributeType.s_ATYPE_READ_WRITE));
                } catch (McValidationException e) {
                    // A failed attribute definition stops the JVM with exit status 2 instead of
                    // returning a partial map.
                    e.printStackTrace();
                    System.exit(2);
                }
            }
            return nameTypesMap;
        }
    }// CMD FUNC 属性

    /////// 以下为新唯一性索引定义 ////////////

    /**
     * 定义对象属性唯一性索引列表，每个子列表相当于SQL定义的一个唯一性约束
     */
    private static ArrayList<ArrayList<String>> unqueIndexs = null;// 缓冲即可

    @Override
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                // This private static hides JPluginMo's protected unqueIndexs, so this class
                // caches its own list, whose single constraint spans PDN and ID rather than the
                // parent's name.
                unqueIndexs = new ArrayList<ArrayList<String>>();
                ArrayList<String> subList1 = new ArrayList<>();
                subList1.add("PDN");
                subList1.add("ID");
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }// CMD FUNC UniqueIndexList

    // 以下为属性get set===============================================================

    public long getParentPublishTagID() {
        // Reads parentTag through toLong and passes it to ToolUtilities.getLong with -1 as the
        // fallback value.
        return ToolUtilities.getLong(getAttribute(attr_ParentPublishTag).toLong(), -1);
    }

    public void setParentPublishTagID(long tagID) throws McValidationException {
        setAttribute(attr_ParentPublishTag, tagID);
    }
}
