/*
 * Opens the schedule task view under a fixed key. The opener creates the panel once and returns
 * the same one afterwards. It never forces a reopen, so a tab that is already open is just
 * selected.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.schedule.ScheduleTaskView;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.vlsolutions.swing.docking.Dockable;

/**
 * 打开面板
 */
public class ScheduleTaskViewOpener extends AbstractMoOpener {
    public static final String SCHEDULE_TASK_TABLE_VIEW = "_SCHEDULE_TASK_TABLE_VIEW_";

    public ScheduleTaskViewOpener() {
        super(SCHEDULE_TASK_TABLE_VIEW);
    }

    @Override
    public boolean isForceReopen() {
        return false;
    }

    ScheduleTaskView _panel = null;

    @Override
    public Dockable openNewEditor() throws Exception {
        if (_panel == null) {
            _panel = GuiPluginMgr.newInstance(ScheduleTaskView.class);
            // Setting the fixed key lets the main pane find this tab again to select or close it.
            _panel.getDockKey().setKey(SCHEDULE_TASK_TABLE_VIEW);
            // 用于打开关闭标签
        }

        return _panel;
    }

    @Override
    public void openExistEditor(Dockable dockable) throws Exception {
        ScheduleTaskView view = (ScheduleTaskView) dockable;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open Flow Schedule Task View");
    }
}
