/*
 * Opens the micro service register table under the fixed key KEY. One opener instance builds its
 * panel once and returns that same panel on later calls. A tab that is already open is reloaded
 * rather than rebuilt.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.microService.JMsRegTablePanel;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.vlsolutions.swing.docking.Dockable;

/**
 * 打开面板
 */
public class MsRegisterTableOpener extends AbstractMoOpener {
    public static final String KEY = "Micro Service Register Table";

    public MsRegisterTableOpener() {
        super(KEY);
    }

    @Override
    public boolean isForceReopen() {
        return false;
    }

    JMsRegTablePanel _panel = null;

    @Override
    public Dockable openNewEditor() throws Exception {
        // The panel is cached in the opener. Its dock key is set to KEY so the main pane can find,
        // select or close the tab by that key.
        if (_panel == null) {
            _panel = GuiPluginMgr.newInstance(JMsRegTablePanel.class);
            _panel.getDockKey().setKey(KEY);
            // 用于打开关闭标签
        }
        return _panel;
    }

    @Override
    public void openExistEditor(Dockable dockable) throws Exception {
        JMsRegTablePanel view = (JMsRegTablePanel) dockable;
        // A tab that is already open has its data reloaded instead of being replaced.
        view.reloadData();
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open Micro Service Register Table");
    }
}
