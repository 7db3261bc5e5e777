/*
 * Names of operations that smGuiUtil.hasPrivilege looks up with contains in the privilege set
 * loaded from the server. Each value equals its field name, so changing a value stops it matching
 * what the server returns.
 */
package com.telrito.dfc.gui;

public class smConst {
	/**
	 * PIM object and group operations, including moving between groups and merging.
	 */
	public static final String PIM_CREATE_UPDATE = "PIM_CREATE_UPDATE";
	public static final String PIM_DELETE = "PIM_DELETE";
	public static final String PIM_MOVE_GROUP = "PIM_MOVE_GROUP";
	public static final String PIM_MERGE = "PIM_MERGE";
	public static final String PIM_GROUP_CREATE_UPDATE = "PIM_GROUP_CREATE_UPDATE";
	public static final String PIM_GROUP_DELETE = "PIM_GROUP_DELETE";

	/**
	 * PSM operations.
	 */
	public static final String PSM_CREATE_UPDATE = "PSM_CREATE_UPDATE";
	public static final String PSM_DELETE = "PSM_DELETE";

	public static final String IMPORT_TOTAL_PACKAGE = "IMPORT_TOTAL_PACKAGE"; // 全包导入
	public static final String EXPORT_TOTAL_PACKAGE = "EXPORT_TOTAL_PACKAGE"; // 全包导出

	/**
	 * Environment, environment variable, entity class, enum and flow operations.
	 * FLOW_NODE_RELATION_CREATE_DELETE gates smGuiUtil.canCreateDeleteFlowNodeRelation.
	 */
	public static final String ENV_CREATE_UPDATE = "ENV_CREATE_UPDATE";
	public static final String ENV_DELETE = "ENV_DELETE";
	public static final String ENV_VAR_CREATE_UPDATE = "ENV_VAR_CREATE_UPDATE";
	public static final String ENV_VAR_DELETE = "ENV_VAR_DELETE";
	public static final String ENTITY_CLASS_CREATE_UPDATE = "ENTITY_CLASS_CREATE_UPDATE";
	public static final String ENTITY_CLASS_DELETE = "ENTITY_CLASS_DELETE";
	public static final String ENTITY_RULE_EDIT = "ENTITY_RULE_EDIT";
	public static final String ENUM_CREATE_UPDATE = "ENUM_CREATE_UPDATE";
	public static final String ENUM_DELETE = "ENUM_DELETE";
	public static final String FLOW_CREATE_UPDATE = "FLOW_CREATE_UPDATE";
	public static final String FLOW_DELETE = "FLOW_DELETE";
	public static final String FLOW_MOVE_GROUP = "FLOW_MOVE_GROUP";
	public static final String FLOW_NODE_RELATION_CREATE_DELETE = "FLOW_NODE_RELATION_CREATE_DELETE";
	public static final String FLOW_CONTROL = "FLOW_CONTROL";
	public static final String FLOW_SET_POOL_SIZE = "FLOW_SET_POOL_SIZE";
	public static final String FLOW_RESET_ERROR = "FLOW_RESET_ERROR";
	public static final String FLOW_RESET_ALL = "FLOW_RESET_ALL";
	public static final String FLOW_GROUP_CREATE_UPDATE = "FLOW_GROUP_CREATE_UPDATE";
	public static final String FLOW_GROUP_DELETE = "FLOW_GROUP_DELETE";

	/**
	 * Queue and queue group operations.
	 */
	public static final String QUEUE_CREATE_UPDATE = "QUEUE_CREATE_UPDATE";
	public static final String QUEUE_DELETE = "QUEUE_DELETE";
	public static final String QUEUE_MOVE_GROUP = "QUEUE_MOVE_GROUP";
	public static final String QUEUE_GROUP_CREATE_UPDATE = "QUEUE_GROUP_CREATE_UPDATE";
	public static final String QUEUE_GROUP_DELETE = "QUEUE_GROUP_DELETE";

	public static final String CHANGE_QUEUE_OF_NODE = "CHANGE_QUEUE_OF_NODE"; // flow修改某个node队列
	public static final String SET_PRIORITY_OF_NODE = "SET_PRIORITY_OF_NODE"; // 节点优先级
	public static final String SET_AGENT_OF_NODE = "SET_AGENT_OF_NODE"; // 设置某个node的Agent

	/**
	 * One name covers both creating and deleting agents.
	 */
	public static final String AGENT_CREATE_DELETE = "AGENT_CREATE_DELETE";
}
