/*
 * Opens an EFlow monitor panel under the fixed key EFLOW_MONITOR_TABLE_PANEL, which every instance
 * shares. A new panel is created on first request and kept in this opener. The chosen EFlowMo,
 * which may be null, is passed to the panel only when an existing editor is reused.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.eflow.EFlowMonitorPanel;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.vlsolutions.swing.docking.Dockable;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;

public class EFlowMonitorTableOpener extends AbstractMoOpener {

    public static final String EFLOW_MONITOR_TABLE_PANEL = "_EFLOW_MONITOR_TABLE_VIEW_";

    EFlowMo _initShowFlow = null;

    public EFlowMonitorTableOpener() {
        this(null);
    }

    public EFlowMonitorTableOpener(EFlowMo initShowFlow) {
        super(EFLOW_MONITOR_TABLE_PANEL);
        _initShowFlow = initShowFlow;
    }

    @Override
    public boolean isForceReopen() {
        return false;
    }

    /**
     * Lazily filled by openNewEditor and reused on later calls to the same opener.
     */
    EFlowMonitorPanel _panel = null;

    @Override
    public Dockable openNewEditor() throws Exception {
        if (_panel == null) {
            _panel = GuiPluginMgr.newInstance(EFlowMonitorPanel.class);
            // Matches the panel's dock key to the key that getKey returns.
            _panel.getDockKey().setKey(EFLOW_MONITOR_TABLE_PANEL);
        }

        return _panel;
    }

    @Override
    public void openExistEditor(Dockable dockable) throws Exception {
        EFlowMonitorPanel view = (EFlowMonitorPanel ) dockable;
        // The cast requires the dockable to be an EFlowMonitorPanel.
        view.showFlow(_initShowFlow);

    }
     
    @Override
    public String getName() {
        // A flow named "B" yields the localized title plus " : B"; a null flow adds nothing.
        return dfcutil.getString("Open EFlow Monitor Panel") + (_initShowFlow == null ? "" : " : " + _initShowFlow.getName());
    }
}
