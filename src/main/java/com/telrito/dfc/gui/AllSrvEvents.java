/*
 * Holds the names of server-side events as string constants, with no behaviour of its own. Every
 * field is a plain public static String that is not final, so each can be reassigned at runtime
 * and none is inlined into other classes at compile time. The values repeat their field names,
 * with one exception noted below where two fields share the same string.
 */
package com.telrito.dfc.gui;

public class AllSrvEvents
{
    /**
     * Loading, plus the node and relation add, delete and update events, each with a distinct
     * string value.
     */
    public static String DCORE_ENGINE_LOADING = "DCORE_ENGINE_LOADING";
    public static String DCORE_NODE_NAME_STATUS_CHANGED = "DCORE_NODE_NAME_STATUS_CHANGED";
    public static String DCORE_NODE_DELETED = "DCORE_NODE_DELETED";
    public static String DCORE_NODE_ADDED = "DCORE_NODE_ADDED";
    public static String DCORE_RELATION_ADDED = "DCORE_RELATION_ADDED";
    public static String DCORE_RELATION_DELETED = "DCORE_RELATION_DELETED";
    public static String DCORE_RELATION_UPDATED = "DCORE_RELATION_UPDATED";
    public static String DCORE_UNNECESSARY_RELATION_DELETED = "DCORE_UNNECESSARY_RELATION_DELETED";

    /* 终止线程池发出的操作状态通知 */
    public static String DFENGINE_BEGIN_REMOVE_POOLING_WORKER = "DFENGINE_BEGIN_REMOVE_POOLING_WORKER";
    /**
     * Continues the terminate sequence that begins with DFENGINE_BEGIN_REMOVE_POOLING_WORKER. The
     * BEGIN_ steps come before the END_ event by name only, since nothing here enforces an order.
     */
    public static String DFENGINE_BEGIN_SEND_TERMINATE_SIGNAL = "DFENGINE_BEGIN_SEND_TERMINATE_SIGNAL";
    public static String DFENGINE_BEGIN_REMOVE_RUNNING_WORKER = "DFENGINE_BEGIN_REMOVE_RUNNING_WORKER";
    public static String DFENGINE_END_TERMINATE_ALL_WORKER = "DFENGINE_END_TERMINATE_ALL_WORKER";
    
    public static String DATAFLOW_RESET_LOTS_OF_NODE_STATUS = "DATAFLOW_RESET_LOTS_OF_NODE_STATUS";
    /**
     * Its value is DFENGINE_END_TERMINATE_ALL_WORKER, the same string as the
     * DFENGINE_END_TERMINATE_ALL_WORKER field above, so the two cannot be told apart by value.
     * Reassigning either field does not change the other.
     */
    public static String DATAFLOW_END_RESET_STATUS = "DFENGINE_END_TERMINATE_ALL_WORKER";
    
    /**
     * Startup, reset checking and OPTIME change each come as a begin/end pair of distinct strings.
     */
    public static String DATAFLOW_STARTUP = "DATAFLOW_STARTUP";
    public static String DATAFLOW_STARTUP_FINISH = "DATAFLOW_STARTUP_FINISH";
    
    public static String DATAFLOW_RESET_CHECKING = "DATAFLOW_RESET_CHECKING";
    public static String DATAFLOW_END_RESET_CHECKING = "DATAFLOW_END_RESET_CHECKING";
    
    public static String DATAFLOW_CHANGE_OPTIME = "DATAFLOW_CHANGE_OPTIME";
    public static String DATAFLOW_END_CHANGE_OPTIME = "DATAFLOW_END_CHANGE_OPTIME";
    /**
     * This is separate from the two CHANGE_OPTIME events above, despite the shared OPTIME part.
     */
    public static String DATAFLOW_APP_OPTIME_CHANGED = "DATAFLOW_APP_OPTIME_CHANGED";

    public static String TEMP_FLOW_DELETED = "TEMP_FLOW_DELETED";
    /**
     * 流程重命名之后需要发出这条消息,用于在线打开的流程编辑器同步名字(因为与模型树同时存在)
     */
    public static String FLOW_NAME_CHANGED = "FLOW_NAME_CHANGED";

    public static String DATAFLOW_CHANGED = "DATAFLOW_CHANGED";
    public static String DATAFLOW_DELETED = "DATAFLOW_DELETED";
    public static String DATAFLOW_CREATED = "DATAFLOW_CREATED";
    
    public static String DPERIODIC_SWITCH_BEGIN = "DPERIODIC_SWITCH_BEGIN";
    
    public static String CHECKIN_MO_ADDED = "CHECKIN_MO_ADDED";
    public static String CHECKIN_MO_DELETED = "CHECKIN_MO_DELETED";
    public static String CHECKIN_MO_MODIFIED = "CHECKIN_MO_MODIFIED";
    
    /**
     * The SV_ block holds added, deleted and modified strings for each kind, and each value equals
     * its name.
     */
    public static String	SV_PSM_ADDED					= "SV_PSM_ADDED";
    public static String	SV_PSM_DELETED				= "SV_PSM_DELETED";
    public static String	SV_PSM_MODIFIED				= "SV_PSM_MODIFIED";
    public static String 	SV_PIM_TAG_ADDED			= "SV_PIM_TAG_ADDED";
    public static String 	SV_PIM_TAG_DELETED			= "SV_PIM_TAG_DELETED";
    public static String 	SV_PIM_TAG_MODIFIED			= "SV_PIM_TAG_MODIFIED";
    public static String 	SV_PIM_TAG_PSM_IS_ENMPTY	= "SV_PIM_TAG_PSM_IS_ENMPTY";
    public static String 	SV_PIM_MODEL_MODIFIED			= "SV_PIM_MODEL_MODIFIED";
    public static String 	SV_PIM_MODEL_DELETED			= "SV_PIM_MODEL_DELETED";
    public static String 	SV_FLOW_DELETED				= "SV_FLOW_DELETED";
    public static String 	SV_FLOW_CHANGED				= "SV_FLOW_CHANGED";
    public static String 	SV_ENV_MO_ADDED				= "SV_ENV_MO_ADDED";
    public static String 	SV_ENV_MO_DELETED				= "SV_ENV_MO_DELETED";
    public static String 	SV_ENV_MO_MODIFIED			= "SV_ENV_MO_MODIFIED";
    public static String 	SV_ENV_VAR_ADDED				= "SV_ENV_VAR_ADDED";
    public static String 	SV_ENV_VAR_DELETED			= "SV_ENV_VAR_DELETED";
    public static String 	SV_ENV_VAR_MODIFIED			= "SV_ENV_VAR_MODIFIED";
    
    /**
     * Backlog has only a delete event here, while require has both delete and modify.
     */
    public static String DEV_BACKLOG_DELETED = "DEV_BACKLOG_DELETED";
    public static String DEV_REQUIRE_DELETED = "DEV_REQUIRE_DELETED";
    public static String DEV_REQUIRE_MODIFIED = "DEV_REQUIRE_MODIFIED";
    
    
    public static String DC_QUEUE_CHANGED = "DC_QUEUE_CHANGED";
    
    /*SERVER到CLIENT 工程树删除Subject时*/
    public static String SV_SUBJECT_DELETED = "SV_SUBJECT_DELETED";
    /**
     * Rename pairs with SV_SUBJECT_DELETED above.
     */
    public static String SV_SUBJECT_RENAME = "SV_SUBJECT_RENAME";
    
    
    
    /**
     * These ENV_ strings lack the SV_ prefix, so they are distinct from SV_ENV_MO_ADDED and the
     * like.
     */
    public static String 	ENV_MO_CREATED				= "ENV_MO_CREATED";
    public static String 	ENV_MO_DELETED				= "ENV_MO_DELETED";
    public static String 	ENV_VAR_DELETED				= "ENV_VAR_DELETED";
    public static String 	ENV_VAR_UPDATED				= "ENV_VAR_UPDATED";

    /**
     * The PIM_ events differ from the SV_PIM_MODEL_ ones by prefix and carry their own strings.
     */
    public static String PIM_DELETED = "PIM_DELETED";
    public static String PIM_MODIFIED = "PIM_MODIFIED";
    public static String PIM_CREATED = "PIM_CREATED";
    
    public static String ENTITY_CLASS_UPDATE = "ENTITY_CLASS_UPDATE";
    
    /**
     * Enum create, update and delete are three separate strings.
     */
    public static String ENUM_UPDATE = "ENUM_UPDATE";
    public static String ENUM_CREATE = "ENUM_CREATE";
    public static String ENUM_DELETE = "ENUM_DELETE";
    
    /**
     * 强制全刷新
     */
    public static String REFRESH_ALL_FROM_SERVER = "REFRESH_ALL_FROM_SERVER";
    
    /**
     * 用户头像缓存原始，需要重新加载
     */
    public static String USER_ICON_CUD_RELOAD_GUI_CACHE = "USER_ICON_CUD_RELOAD_GUI_CACHE";

    /**
     * java类编译的时候，删除之后需要回调
     */
    public static String JAVA_CODE_DELETED = "JAVA_CODE_DELETED";
    
    /**
     * java类编译的时候，编译完成需要回调
     */
    public static String JAVA_CODE_COMPILE_FINISHED = "JAVA_CODE_COMPILE_FINISHED";
    
    /**
     * 流程文件夹 create delete update通知
     */
    public static String FLOW_FOLDER_DELETED = "FLOW_FOLDER_DELETED";
    /**
     * Created and updated complete the folder set begun by FLOW_FOLDER_DELETED.
     */
    public static String FLOW_FOLDER_CREATED = "FLOW_FOLDER_CREATED";
    public static String FLOW_FOLDER_UPDATED = "FLOW_FOLDER_UPDATED";
    
    /**
     * 数据字典相关的操作
     */
    public static String DFP_MO_MODIFIED = "DFP_MO_MODIFIED";
    /**
     * The dictionary events continue here, and DFP_MO_MODIFIED and DFP_MODIFIED are different
     * strings.
     */
    public static String DFP_MO_CREATED = "DFP_MO_CREATED";
    public static String DFP_MODIFIED = "DFP_MODIFIED";
    public static String DFP_DELETED = "DFP_DELETED";
    /**
     * 若改变的 是某个 MO 的子节点，则需要通知字段实时更新，因为 某个MO的字段可能需要参考根字典
     */
    public static String DFP_CHILD_NODE_DELETED = "DFP_CHILD_NODE_DELETED";
    
    /**
     * 映射规则
     */
    public static String PSM_REF_CREATED = "PSM_REF_CREATED";
    /**
     * Completes the mapping-rule pair with PSM_REF_CREATED, and this class has no delete event for
     * it.
     */
    public static String PSM_REF_MODIFIED = "PSM_REF_MODIFIED";
    
    public static String CMP_INTERFACE_DEFINE_UPDATE = "CMP_INTERFACE_DEFINE_UPDATE";
    
    public static String EFLOW_MO_CHANGED = "EFLOW_MO_CHANGED";
}
