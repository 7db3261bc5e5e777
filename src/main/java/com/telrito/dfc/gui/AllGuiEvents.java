/*
 * Holds the names of GUI events as string constants, with no behaviour of its own. Most values
 * repeat their field name, but a few differ, so anything comparing against the string sees the
 * value and not the name. The fields marked final are compile-time constants, and the rest are
 * plain static fields that can be reassigned at runtime.
 */
package com.telrito.dfc.gui;

public class AllGuiEvents
{
    /**
     * As a static final String initialized with a literal, this is inlined into any class that
     * reads it, so changing the text means recompiling those classes.
     */
    public static final String PRINT_CONSOLE = "PRINT_CONSOLE";

    public static final String PRINT_DEBUG_CONSOLE = "PRINT_DEBUG_CONSOLE";

    public static final String CAN_CLOSE_DEBUG_CONSOLE = "CAN_CLOSE_DEBUG_CONSOLE";

    public static final String CLOSE_DEBUG_CONSOLE = "CLOSE_DEBUG_CONSOLE";

    public static final String CLEAR_DEBUG_CONSOLE = "CLEAR_DEBUG_CONSOLE";

    /**
     * Not final, so each read goes through the field and sees any reassignment. For the same
     * reason it cannot serve as a switch case label.
     */
    public static String MAIN_FRAME_SHOW_STATUS = "MAIN_FRAME_SHOW_STATUS";
    public static String MAIN_FRAME_SHOW_PROGRESS = "MAIN_FRAME_SHOW_PROGRESS";
    public static String MAIN_FRAME_HIDE_PROGRESS = "MAIN_FRAME_HIDE_PROGRESS";
    
    /**
     * Final like the console constants above, so it is also inlined at compile time.
     */
    public static final String SWITCH_ENGINEER_MODE = "SWITCH_ENGINEER_MODE";
    
    public static final String REQUIRE_RELOGON = "REQUIRE_RELOGON";

    /**
     * The value equals the field name, and the _WITH_COMMAND variant below is a separate string.
     */
    public static String MAIN_FRAME_SHOW_VIEW = "MAIN_FRAME_SHOW_VIEW";
    public static String MAIN_FRAME_SHOW_VIEW_WITH_COMMAND = "MAIN_FRAME_SHOW_VIEW_WITH_COMMAND";

    /**
     * These are three distinct strings. The two _WITH_POOL forms differ from this one, and from
     * each other only by the FULL_ prefix.
     */
    public static String SHOW_DATA_DEPEND_VIEW = "SHOW_DATA_DEPEND_VIEW";
    public static String SHOW_DATA_DEPEND_VIEW_WITH_POOL = "SHOW_DATA_DEPEND_VIEW_WITH_POOL";
    public static String SHOW_FULL_DATA_DEPEND_VIEW_WITH_POOL = "SHOW_FULL_DATA_DEPEND_VIEW_WITH_POOL";

    /**
     * The value differs from the field name: it is SHOW_TROUBLE_SHOOTING_IN_DEPEND_VIEW.
     */
    public static String EXPAND_TROUBLE_SHOOTING_SOURCE = "SHOW_TROUBLE_SHOOTING_IN_DEPEND_VIEW";

    public static String DOUBLE_CLICK_SUBJECT_NODE = "DOUBLE_CLICK_SUBJECT_NODE";
    
    public static String REFRESH_MODEL_TREE_VIEW = "REFRESH_MODEL_TREE_VIEW";

    public static String OPEN_PSM_FLOW_EDITOR = "OPEN_PSM_FLOW_EDITOR";

    public static String ACTIVATE_PSM_FLOW_EDITOR = "ACTIVATE_PSM_FLOW_EDITOR";

    public static String CLOSE_PSM_FLOW_EDITOR = "CLOSE_PSM_FLOW_EDITOR";

    public static String CHANGE_TEMP_FLOW_FOCUS = "CHANGE_TEMP_FLOW_FOCUS";

    public static String OPEN_ONE_JOB_SEQUENCE_BY_OBJECT = "OPEN_ONE_JOB_SEQUENCE_BY_OBJECT";

    public static String DELETED_ONE_JOB_SEQUENCE = "DELETED_ONE_JOB_SEQUENCE";
    public static String SAVED_ONE_JOB_SEQUENCE = "SAVED_ONE_JOB_SEQUENCE";

    /**
     * The value is CREATE_ONE_JOB, which lacks the _SEQUENCE part of the field name.
     */
    public static String CREATE_ONE_JOB_SEQUENCE = "CREATE_ONE_JOB";

    /**
     * The values repeat the field names exactly, so the strings contain STOPED and DRAGING as
     * written.
     */
    public static String HAS_STOPED_DRAG_ADD_LINK = "HAS_STOPED_DRAG_ADD_LINK";
    public static String CLEAR_DRAGING_ADD_LINK = "CLEAR_DRAGING_ADD_LINK";

    /**
     * From here to the end, only SHOW_JAVA_DEBUG_STACK has a value that differs from its field
     * name.
     */
    public static String MDA_EXPORT_ATTRIBUTE_TO_INTERNALJOB = "MDA_EXPORT_ATTRIBUTE_TO_INTERNALJOB";

    public static String MDA_ATTR_RTTYPE_CHANGED = "MDA_ATTR_RTTYPE_CHANGED";

    public static String MDA_SELECT_ONE_MODEL = "MDA_SELECT_ONE_MODEL";

    /**
     * 修改MO层显示层为动态MO的动作
     */
    public static String MDA_CHANGE_TYPE_STATIC_2_DYNAMIC = "MDA_CHANGE_TYPE_STATIC_2_DYNAMIC";

    /**
     * 修改MO层显示层为静态MO的动作
     */
    public static String MDA_CHANGE_TYPE_DYNAMIC_2_STATIC = "MDA_CHANGE_TYPE_DYNAMIC_2_STATIC";

    /**
     * 工程修改多窗口同步刷新项目树
     */
    public static String MDA_PROJECT_MODIFY_PROJECT = "MDA_PROJECT_MODIFY_PROJECT";

    /**
     * 显示表达式的思维导图
     */
    public static String SHOW_MIND_GRAPH = "SHOW_MIND_GRAPH";

    /**
     * 打开DCore实例任务编辑器
     */
    public static String OPEN_DCORE_JOB_EDITOR = "OPEN_DCORE_JOB_EDITOR";

    /**
     * 打开DCore实例任务编辑器，为了定位使用
     */
    public static String OPEN_DCORE_JOB_EDITOR_WITH_CORENODE = "OPEN_DCORE_JOB_EDITOR_WITH_CORENODE";

    public static String REFRESH_AMS_TASK_TABLE = "REFRESH_AMS_TASK_TABLE";

    /**
     * 尝试选中自动卸载管理中的一个Task
     */
    public static String SELECT_AMS_TASK = "SELECT_AMS_TASK";
    
    /**
     * 选中自定义监控视窗
     */
    public static String SELECT_CUSTOMIZE_MONITOR_VIEW = "SELECT_CUSTOMIZE_MONITOR_VIEW";
    
    /**
     * 在监控视窗中，按照状态请求出Nodes并显示出来
     */
    public static String SHOW_CVIEW_DCORE_TABLE_WITH_STATUS = "SHOW_CVIEW_DCORE_TABLE_WITH_STATUS";
    
    
    /**
     * 刷新项目树(多窗口共享解决方案)
     */
    public static String REFRESH_PROJECT_TREE_VIEW = "REFRESH_PROJECT_TREE_VIEW";
    
    /**
     * 	刷新作业树
     */
    public static String REFRESH_CORE_JOB_TREE_VIEW = "REFRESH_CORE_JOB_TREE_VIEW";
    
    
    /**
     * 	刷新主编辑器的标签页
     */		
		public static String REFRESH_MAIN_TABBED_EDITOR = "REFRESH_MAIN_TABBED_EDITOR";

    /*发送的跟码表相关的通知*/
    public static String PSM_CREATE_NOTIFICATION				= "PSM_CREATE_NOTIFICATION";
    public static String PSM_MODIFY_NOTIFICATION				= "PSM_MODIFY_NOTIFICATION";
    public static String PSM_DELETED_NOTIFICATION				= "PSM_DELETED_NOTIFICATION";

    /**
     * 打开/关闭界面编辑器tab(本地)
     */
    public static String OPEN_MAIN_EDITOR_TAB		= "OPEN_MAIN_EDITOR_TAB";
    
    /**
     * Close and activate pair with OPEN_MAIN_EDITOR_TAB above, and all three are non-final.
     */
    public static String CLOSE_MAIN_EDITOR_TAB		= "CLOSE_MAIN_EDITOR_TAB";
    
    public static String ACTIVATE_MAIN_EDITOR_TAB	= "ACTIVATE_MAIN_EDITOR_TAB";
    
    public static String CMB_PSM_EDITOR_MODIFY	= "CMB_PSM_EDITOR_MODIFY";
    
    /**刷新主页配置中心的子节点*/
  	public static String SV_HOME_RELOAD_NODE	= "SV_HOME_RELOAD_NODE";
  	
  	/**
  	 * The SV_HOME_ values each repeat their field name, so the expand and select variants are
  	 * distinct strings.
  	 */
  	public static String SV_HOME_EXPAND_AND_SELECT_NODE	= "SV_HOME_EXPAND_AND_SELECT_NODE";
  	
  	public static String SV_HOME_EXPAND_NODE	= "SV_HOME_EXPAND_NODE";
  	
  	public static String SV_HOME_ON_SELECT_TREE_NODE	= "SV_HOME_ON_SELECT_TREE_NODE";
  	
  	public static String SV_HOME_EXPAND_AND_SELECT_CONFIG_CENTER_NODE = "SV_HOME_EXPAND_AND_SELECT_CONFIG_CENTER_NODE";
  	
  /**
   * "数据队列"的 create/update/ delete
   */
  public static String DQUEUE_CUD = "DQUEUE_CUD";
  
  /**
   * CTRL+S
   */
  public static String GLOBAL_KEY_EVENT_CTRL_S = "GLOBAL_KEY_EVENT_CTRL_S";
  
  /**
   * 批量导入主数据模型
   */
  public static String BATCH_IMPORT_PSM = "BATCH_IMPORT_PSM";
  
  /**
   * 多对象导入之后，需要刷新所有
   */
  public static String REFRESH_ALL_AFTER_IMPORT = "REFRESH_ALL_AFTER_IMPORT";
  
  
  /**
   * 是否可以签入界面修改
   */
  public static String ASK_IS_SUBJECT_CAN_BE_CHECKIN = "ASK_IS_SUBJECT_CAN_BE_CHECKIN";
  
  
  /**
   * 用户头像缓存重载
   */
  public static String USER_ICON_CACHED_RELOADED = "USER_ICON_CACHED_RELOADED";
  
  
  /**
   * The Java code events from here to SEARCH_TEXT_IN_JAVA_CODE are all non-final, and each value
   * equals its name.
   */
  public static String SHOW_JAVA_DECLARATION = "SHOW_JAVA_DECLARATION";
  
  public static String SELECT_JAVA_CODE = "SELECT_JAVA_CODE";
  public static String SHOW_JAVA_LINE = "SHOW_JAVA_LINE";
  public static String SHOW_JAVA_RUN_LINE = "SHOW_JAVA_RUN_LINE";
  /**
   * CLEAR_JAVA_RUN_LINE and CLEAR_ALL_JAVA_RUN_LINE differ only by ALL_, so a prefix match on the
   * first would also match the second.
   */
  public static String CLEAR_JAVA_RUN_LINE = "CLEAR_JAVA_RUN_LINE";
  public static String CLEAR_ALL_JAVA_RUN_LINE = "CLEAR_ALL_JAVA_RUN_LINE";
  
  public static String SHOW_JAVA_CALL_HIERARCHY = "SHOW_JAVA_CALL_HIERARCHY";
  
  public static String SEARCH_JAVA_SYNTAX_REFERENCE = "SEARCH_JAVA_SYNTAX_REFERENCE";
  
  public static String SEARCH_TEXT_IN_JAVA_CODE = "SEARCH_TEXT_IN_JAVA_CODE";
  
  public static String CMP_PSM_META_VERIFY = "CMP_PSM_META_VERIFY";
  
  /**
   * 调试时，显示当前 JAVA 调试栈
   */
  public static String SHOW_JAVA_DEBUG_STACK = "SHOW_DEBUG_STACK";
  
  /**
   * 调试点发生变化
   */
  public static String BREAKPOINTS_CHANGED = "BREAKPOINTS_CHANGED";
  
  /**
   * 选取 JAVA 调试点
   */
  public static String SHOW_PSM_JAVA_RUN_LINE = "SHOW_PSM_JAVA_RUN_LINE";
  
  public static String FBOM_CREATE_OR_UPDATE = "FBOM_CREATE_OR_UPDATE";
  
  /**
   * Shares the _TABLE_WITH_STATUS suffix with SHOW_CVIEW_DCORE_TABLE_WITH_STATUS, but the two
   * values are distinct.
   */
  public static String SHOW_EFLOW_NODE_TABLE_WITH_STATUS = "SHOW_EFLOW_NODE_TABLE_WITH_STATUS";
}
