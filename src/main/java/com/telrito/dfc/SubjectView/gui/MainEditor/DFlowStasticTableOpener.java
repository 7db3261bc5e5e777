/*
 * Opens a flow statistics panel under the fixed key DFLOW_STASTIC_TABLE_VIEW, so every instance
 * reports the same key whatever flow it carries. openNewEditor creates the panel lazily and caches
 * it per opener. Only openExistEditor tells the panel which flow to show.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.CustomView.CViewStasticPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.vlsolutions.swing.docking.Dockable;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class DFlowStasticTableOpener extends AbstractMoOpener {

    public static final String DFLOW_STASTIC_TABLE_VIEW = "_DFLOW_STASTIC_TABLE_VIEW_";

    DCoreRoot _initShowFlow = null;

    public DFlowStasticTableOpener() {
        this(null);
    }

    public DFlowStasticTableOpener(DCoreRoot initShowFlow) {
        super(DFLOW_STASTIC_TABLE_VIEW);
        _initShowFlow = initShowFlow;
    }

    @Override
    public boolean isForceReopen() {
        return false;
    }

    /**
     * Cached per opener instance, so a repeated openNewEditor call on the same opener returns the
     * same panel.
     */
    CViewStasticPanel _panel = null;

    @Override
    public Dockable openNewEditor() throws Exception {
        if (_panel == null) {
            _panel = GuiPluginMgr.newInstance(CViewStasticPanel.class);
            // Gives the panel the same fixed dock key that the opener reports through getKey.
            _panel.getDockKey().setKey(DFLOW_STASTIC_TABLE_VIEW);
        }

        return _panel;
    }

    @Override
    public void openExistEditor(Dockable dockable) throws Exception {
        CViewStasticPanel view = (CViewStasticPanel ) dockable;
        // _initShowFlow is null when the no-argument constructor was used.
        view.showFlow(_initShowFlow);

    }
    
    @Override
    public String getName() {
        // A flow named "A" gives the localized title followed by " : A". Without a flow, only the
        // localized title is returned.
        return dfcutil.getString("Open Flow Stastic Panel") + (_initShowFlow == null ? "" : " : " + _initShowFlow.getName());
    }
}
