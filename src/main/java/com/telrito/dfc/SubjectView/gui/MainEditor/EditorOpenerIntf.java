/*
 * Contract between an editor tab and the code that opens it. It covers a key that ties the opener
 * to its editor, a display name, a reopen policy, and hooks that create a new editor or update one
 * already open.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.vlsolutions.swing.docking.Dockable;

public interface EditorOpenerIntf {
    /**
     * 用于显示的名字，比如 打开TMO的编辑窗口
     */
    String getName();

    /**
     * 编辑窗口和Opener的关键KEY
     */
    String getKey();

    /**
     * 决定是否每次打开都新建实例，默认false
     */
    boolean isForceReopen();

    void openExistEditor(Dockable dockable) throws Exception;

    /**
     * 新建一个实例
     */

    Dockable openNewEditor() throws Exception;

    /**
     * 是否显示进度条, 默认为 true
     */
    boolean isShowWaitDialog();

    /**
     * 返回一个 打开界面的动作状态的监听器，方便调用者知道界面状态的改变
     */
    OpenerListener getListner();
}
