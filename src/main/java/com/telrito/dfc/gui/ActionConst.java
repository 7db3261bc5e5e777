package com.telrito.dfc.gui;

/**
 * 渲染控件中工具栏|快捷键触发的动作常量
 *
 */
public class ActionConst {
	/**
	 * 搜索
	 */
	public static final String ACT_CMD_EDITOR_SEARCH = "editor_search";
	/**
	 * 撤销
	 */
	public static final String ACT_CMD_EDITOR_UNDO = "editor_undo";
	/**
	 * 重做
	 */
	public static final String ACT_CMD_EDITOR_REDO = "editor_redo";
	/**
	 * 刷新
	 */
	public static final String ACT_CMD_EDITOR_REFRESH = "editor_refresh";
	/**
	 * 缩放 放大
	 */
	public static final String ACT_CMD_EDITOR_ZOOM_IN = "editor_zoom_in";
	/**
	 * 缩放 缩小
	 */
	public static final String ACT_CMD_EDITOR_ZOOM_OUT = "editor_zoom_out";
	/**
	 * 缩放 显示全部
	 */
	public static final String ACT_CMD_EDITOR_ZOOM_ALL = "editor_zoom_all";
	
	/**
	 *  删除
	 */
	public static final String ACT_CMD_EDITOR_DELETE = "ACT_CMD_EDITOR_DELETE";
	/**
	 * 布局
	 */
	public static final String ACT_CMD_EDITOR_LAYOUT_H = "ACT_CMD_EDITOR_LAYOUT_H";
	/**
	 * 添加成功线
	 */
	public static final String ACT_CMD_EDITOR_ADD_LINK = "ACT_CMD_EDITOR_ADD_LINK";
	/**
	 * 添加跳转线
	 */
	public static final String ACT_CMD_EDITOR_ADD_GOTO_LINK = "ACT_CMD_EDITOR_ADD_GOTO_LINK";

	/**
	 * 保存
	 */
	public static final String ACT_CMD_SAVE="save";
}
