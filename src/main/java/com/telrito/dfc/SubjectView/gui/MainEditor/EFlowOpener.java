/*
 * Opens an EFlowPanel for one EFlowMo, keyed by the flow's RDN, and asks the panel to show the
 * flow with an optional focus node. Here isForceReopen returns the inherited flag, so
 * setForceRefresh takes effect. The static helper fires the opener as an asynchronous
 * OPEN_MAIN_EDITOR_TAB event.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.eflow.EFlowPanel;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.vlsolutions.swing.docking.Dockable;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;

public class EFlowOpener extends AbstractMoOpener {

    EFlowMo flow = null;
    String focusNode = null;

    public EFlowOpener(EFlowMo eflow, String focusNode) {
        super(eflow.getRDN());
        this.flow = eflow;
        this.focusNode = focusNode;
    }

    public boolean isForceReopen() {
        return _forceReopen;
    }

    @Override
    public Dockable openNewEditor() throws Exception {
        EFlowPanel _panel = GuiPluginMgr.newInstance(EFlowPanel.class);
        // focusNode may be null; the third argument is always passed as null.
        _panel.showFlow(flow, focusNode, null);
        return _panel;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open EFlow");
    }

    public static void openEditor(EFlowMo flow, String focusNode) {
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new EFlowOpener(flow, focusNode));
    }

}
