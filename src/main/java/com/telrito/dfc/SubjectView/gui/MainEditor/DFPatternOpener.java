/*
 * Opens a DFPatternPanel for one DFP pattern, keyed by the pattern's RDN and optionally bound to a
 * DCoreRoot flow. A new panel is filled with the pattern and then given the binding. An existing
 * panel only has its binding replaced. The static helper wraps both values in an opener and fires
 * it as an asynchronous OPEN_MAIN_EDITOR_TAB event.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DflowPattern.DFPatternPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.vlsolutions.swing.docking.Dockable;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.DFP;

public class DFPatternOpener extends AbstractMoOpener {

    DFP _mo = null;

    DCoreRoot _bindFlow = null;

    public DFPatternOpener(DFP dfPat) {
        this(dfPat, null);
    }

    public DFPatternOpener(DFP dfPat, DCoreRoot bindFlow) {
        super(dfPat.getRDN());
        _mo = dfPat;
        _bindFlow = bindFlow;
    }

    /**
     * Always false, so a value set through setForceRefresh has no effect for this opener.
     */
    public boolean isForceReopen() {
        return false;
    }

    @Override
    public Dockable openNewEditor() throws Exception {
        DFPatternPanel _panel = GuiPluginMgr.newInstance(DFPatternPanel.class);

        _panel.showData(_mo);

        //绑定相应的Flow
        _panel.setBindingFlow(_bindFlow);

        return _panel;

    }

    @Override
    public void openExistEditor(Dockable dockable) throws Exception {
        super.openExistEditor(dockable);
        // The cast assumes that the dockable under this key is a DFPatternPanel; any other type
        // throws ClassCastException.
        DFPatternPanel panel = (DFPatternPanel) dockable;

        // _bindFlow is null when the one-argument constructor was used, and it is passed on
        // unchanged.
        panel.setBindingFlow(_bindFlow);
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open Data Flow Pattern");
    }

    public static void openDfpEditor(DFP dfp, DCoreRoot bindFlow) {
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new DFPatternOpener(dfp, bindFlow));
    }

}
