/*
 * Defines the stream flow model object, a named object composed under StreamFlowRoot that adds two
 * Long time attributes. The stop-time accessors read and write the attribute key FinishTime, so
 * stop and finish refer to the same stored value. The attribute map, parent list and unique index
 * are built once into static caches under lock_ and shared by all instances. Flows are unique, and
 * looked up, by name alone.
 */
package modeldef.com.telrito.dfc.datacore;

/**
 * 流式流程，父节点为 StreamFlowRoot
 */
public class StreamFlow extends modeldef.com.telrito.dfc.NamedMO {
    private static final long serialVersionUID = 6350071033033745839L;
    /**
     * getAttribute("StartTime")
     */
    public static final java.lang.String attr_StartTime = "StartTime";
    /**
     * getAttribute("FinishTime")
     */
    public static final java.lang.String attr_StopTime = "FinishTime";

    public StreamFlow() throws com.telrito.model.exception.McValidationException {
        // Delegates with the system class name; no attributes are set on construction.
        this(com.telrito.model.mgr.MDUtil.getClassNameForSysteMO(StreamFlow.class));
    }

    public StreamFlow(String ClassName) throws com.telrito.model.exception.McValidationException {
        super(ClassName);
    }

    /**
     * 用以存放 getAttributeNameTypes 返回值的缓存
     */
    private static java.util.HashMap<String, com.telrito.model.inf.AttributeType> nameTypesMap = null;

    /**
     * 返回属性名字(TYPE)对,属性类型定义(MStringAttributeType/MLobAttributeType/MIntAttributeType/MJsonAttributeType)
     * 类中每个属性的 ITEM 是在该函数返回的"名字-属性"对的基础上操作的， LOB属性必需在此返回。属性的定义是后台API的基础，它关系着界面等的设定。
     * 请小心处理。强烈建议添加显示名称
     *
     * @return 类中定义的"名字-属性"对
     */
    @Override
    public java.util.HashMap<String, com.telrito.model.inf.AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {// 因为会被继承，因此这里必须每个子类进行syn_.无论怎样，对每个类都加了锁，因此不会同时修改的。
            if (nameTypesMap == null) {
                // Clones the inherited NamedMO map before adding StartTime and FinishTime, so the
                // superclass cache is not altered. Both are Long, with "-1" passed as the second
                // argument. A validation failure is logged through ToolUtilities.fatal, and the
                // cloned map is still cached and returned.
                nameTypesMap = (java.util.HashMap<java.lang.String, com.telrito.model.inf.AttributeType>) super
                        .getAttributeNameTypes().clone();
                try {

                    com.telrito.model.inf.AttributeType nameAttr;

                    nameAttr = new com.telrito.model.inf.AttributeType(attr_StartTime, "-1",
                            "Long", java.lang.Long.class, (String) null, (String) null, true,
                            1,
                            com.telrito.model.inf.AttributeType.s_ATYPE_READ_WRITE);
                    nameTypesMap.put(attr_StartTime, nameAttr);

                    nameAttr = new com.telrito.model.inf.AttributeType(attr_StopTime, "-1",
                            "Long", java.lang.Long.class, (String) null, (String) null, true,
                            1,
                            com.telrito.model.inf.AttributeType.s_ATYPE_READ_WRITE);
                    nameTypesMap.put(attr_StopTime, nameAttr);

                } catch (com.telrito.model.exception.McValidationException exp) {
                    // 属性定义有误属于系统异常，随即中止
                    com.telrito.common.util.ToolUtilities.fatal(com.telrito.common.util.ToolUtilities
                            .getExceptionStatck(exp, true));

                }
            }
            return nameTypesMap;
        }
    }

    /**
     * 用以存放 getParentClassName 返回值的缓存
     */
    private static java.util.LinkedList<com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    /**
     * 获取父类名。自定义类和LOB属性的父类必需是非内定的。如果此类并非LOB属性等用户自己定义的类，就不能填写非内定的类名，否则会认为向内定类型添加属性，
     * 从而出现问题。
     *
     * @return 父类名列表
     */
    @Override
    public java.util.List<com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName()
            throws com.telrito.model.exception.McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new java.util.LinkedList<com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget>();
                // Declares one composition parent, StreamFlowRoot, with counts 1 and -1.
                // StreamFlowFolder also lists StreamFlowRoot as a parent, but with -1 and -1.
                parentClasses.add(new com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget(
                        com.telrito.model.mgr.MDUtil.getClassNameForSysteMO(StreamFlowRoot.class), 1, -1,
                        com.telrito.model.inf.model.RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    /**
     * 用以存放 getUniqueIndexList 返回值的缓存
     */
    private static java.util.ArrayList<java.util.ArrayList<String>> unqueIndexs = null;

    /**
     *
     * @return 获取唯一索引array列表。简单的索引是列表，复杂的索引是ArrayList<ArrayList<String>>
     */
    public java.util.ArrayList<java.util.ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {// 因为会被继承，因此这里必须每个子类进行syn_.无论怎样，对每个类都加了锁，因此不会同时修改的。
            if (unqueIndexs == null) {
                unqueIndexs = new java.util.ArrayList<java.util.ArrayList<String>>();// 首次需要new...
                java.util.ArrayList<String> subList1 = new java.util.ArrayList<String>();
                // Uniqueness is by name alone, not by PDN plus name as for folders, so flows in
                // different folders cannot share a name under this index.
                subList1.add("name");
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }

    /**
     * 获取用于区分对象的查询属性列表
     */
    public java.util.List<String> getDistingualishQueryList() {
        // Matches the unique index: a new list holding only name.
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();
        list.add("name");
        return list;
    }

    /**
     * 获取启动时间
     */
    public long getStartTime() {
        // Reads StartTime as a long through toLong(), then passes the boxed value to getLong with
        // -1 as the fallback.
        return com.telrito.common.util.ToolUtilities.getLong(Long.valueOf(this.getAttribute(attr_StartTime).toLong()), -1L);
    }

    public void setStartTime(long startTime) throws com.telrito.model.exception.McValidationException {
        this.setAttribute(attr_StartTime, startTime);
    }

    /**
     * 获取停止时间
     */
    public long getStopTime() {
        // Reads the key FinishTime, the same key setStopTime writes; no separate StopTime
        // attribute exists.
        return com.telrito.common.util.ToolUtilities.getLong(Long.valueOf(this.getAttribute(attr_StopTime).toLong()), -1L);
    }

    public void setStopTime(long stopTime) throws com.telrito.model.exception.McValidationException {
        this.setAttribute(attr_StopTime, stopTime);
    }
}
