/*
 * Metadata model for a named plugin entry placed under a JPluginRoot, with a description and two
 * Boolean flags, auto-deploy and enable, both carrying "true" as their default.
 * getAttributeNameTypes, getUniqueIndexList and getParentClassName each fill a static cache on
 * first call under lock_ and return that same instance afterwards, so every JPluginMo shares one
 * definition. Uniqueness and distinct lookups both rest on the name attribute alone. The isEnable
 * attribute is exposed inverted as isClosed, so callers read and write a closed state while
 * storage keeps an enabled flag.
 */
package modeldef.com.telrito.dfc.javaDev;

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

import modeldef.com.telrito.dfc.NamedMO;

public class JPluginMo extends NamedMO {
    private static final long serialVersionUID = -5499871665469955038L;
    // 1.新属性定义========================================================================/

    /**
     * name = description` title=描述 type=String minLength=0 maxLength=3999 Array=no
     * canNull=yes
     */
    public static final String attr_Desc = "description";

    /**
     * name = isAutoDeploy` title=是否自动部署 type=Boolean minLength=none maxLength=none Array=no
     * canNull=no default=true
     */
    public static final String attr_IsAutoDeploy = "isAutoDeploy";
    /**
     * name = isEnable` title=是否启用 type=Boolean minLength=none maxLength=none Array=no
     * canNull=no default=true
     */
    public static final String attr_IsEnable = "isEnable";


    ///////////////// 以上为新属性Key定义

    // 3.实现逻辑========================================================================================/
    // 构造函数

    public JPluginMo() throws McValidationException {
        // Resolves this class's system class name through MDUtil and delegates, so both
        // constructors end in NamedMO's constructor.
        this(MDUtil.getClassNameForSysteMO(JPluginMo.class));
    }

    public JPluginMo(String ClassName) throws McValidationException {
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
                    // Starts from a copy of NamedMO's map, so adding the three plugin attributes
                    // leaves the parent's cached map unchanged; a key here that already exists
                    // there replaces the parent's entry in the copy.
                    nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                    // description is a nullable String whose bounds, 0 and 3999, are passed to
                    // AttributeType as strings.
                    nameTypesMap.put(JPluginMo.attr_Desc,
                            new AttributeType(attr_Desc,
                                    null, // String defaultValue
                                    "String",// String typeName
                                    String.class, // Class<?> calssType
                                    "0", // String minValue
                                    "3999", // String maxValue
                                    true, // Boolean orNull
                                    1, // int accessR
                                    AttributeType.s_ATYPE_READ_WRITE));
                    // Both flags are non-nullable and carry "true" as their default value, the
                    // same fallback that isAutoDeploy and isClosed pass to
                    // ToolUtilities.getBoolean.
                    nameTypesMap.put(JPluginMo.attr_IsAutoDeploy,
                            new AttributeType(attr_IsAutoDeploy,
                                    "true", // String defaultValue
                                    "Boolean",// String typeName
                                    Boolean.class, // Class<?> calssType
                                    (String) null, // String minValue
                                    (String) null, // String maxValue
                                    false, // Boolean orNull
                                    1, // int accessR
                                    AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(JPluginMo.attr_IsEnable,
                            new AttributeType(attr_IsEnable,
                                    "true", // String defaultValue
                                    "Boolean",// String typeName
                                    Boolean.class, // Class<?> calssType
                                    (String) null, // String minValue
                                    (String) null, // String maxValue
                                    false, // Boolean orNull
                                    1, // int accessR
                                    AttributeType.s_ATYPE_READ_WRITE));
                } catch (McValidationException e) {
                    // Any validation failure while defining attributes ends the process with exit
                    // status 2.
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

    /**
     * Subclasses such as JMsEmbPluginRoot declare their own static field, so each class keeps a
     * separate cached index list; here the one constraint is name alone.
     */
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<ArrayList<String>>();
                ArrayList<String> subList1 = new ArrayList<>();
                subList1.add("name");
                unqueIndexs.add(subList1);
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
                parentClasses = new LinkedList<>();
                // Declares one composition relationship with JPluginRoot as the parent, passing 1
                // and Integer.MAX_VALUE as the relationship bounds.
                parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(JPluginRoot.class),
                        1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    } // CMD FUNC

    protected static List<String> _listDistinctAttr = null;

    /**
     * A static synchronized method locks on JPluginMo.class, not lock_, so this cache is guarded
     * separately from the caches above.
     */
    static public synchronized List<String> getDistinctAttrList() {
        if (_listDistinctAttr == null) {
            _listDistinctAttr = new ArrayList<String>();
            _listDistinctAttr.add("name");
        }
        return _listDistinctAttr;
    }// CMD

    /**
     * 返回用于唯一性判定的属性列表
     */
    public List<String> getDistingualishQueryList() {
        // Returns the same shared static list as getDistinctAttrList, so a change made through one
        // instance shows in every instance.
        return getDistinctAttrList();
    }// CMD FUNC getDistingualishQueryList

    /**
     * 从唯一标识中取出对象名
     */
    static public String getNameFromDistingualishID(String distID) {
        // Takes index 1 of the list MDUtil parses from distID; get throws
        // IndexOutOfBoundsException if that list has fewer than two elements.
        ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
        return lstS.get(1);
    }// CMD FUNC getIDFromName

    public boolean isAutoDeploy() {
        // Passes the stored isAutoDeploy value to ToolUtilities.getBoolean with true as the
        // fallback, matching the attribute's default.
        return ToolUtilities.getBoolean(this.getAttribute(attr_IsAutoDeploy).toBoolean(), true);
    }


    /**
     * @param isAutoDeploy 是否自动部署
     * @throws McValidationException 属性校验失败时抛出
     * @see JPluginMo#isAutoDeploy()
     */
    public void setIsAutoDeploy(boolean isAutoDeploy) throws McValidationException {
        this.setAttribute(attr_IsAutoDeploy, isAutoDeploy);
    }

    public boolean isClosed() {
        // Negates the lookup, so isEnable true gives isClosed false, and the fallback of true also
        // reads as not closed.
        return !ToolUtilities.getBoolean(this.getAttribute(attr_IsEnable).toBoolean(), true);
    }


    /**
     * @param isClosed 是否关闭，取反后写入isEnable属性
     * @throws McValidationException 属性校验失败时抛出
     * @see JPluginMo#isClosed()
     */
    public void setIsClosed(boolean isClosed) throws McValidationException {
        this.setAttribute(attr_IsEnable, !isClosed);
    }
}
