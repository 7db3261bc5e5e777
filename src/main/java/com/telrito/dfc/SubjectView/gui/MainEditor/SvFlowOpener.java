/*
 * Opens a flow by its RDN. It fetches the flow root and its parent object through the dfc
 * interface, then picks a panel by the flow's period. A new panel is built on each call.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.SubjectView.graph.SVFlowPanel;
import com.telrito.dfc.SubjectView.gui.SvFlowTablePanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * 主内核项目面板打开器
 */
public class SvFlowOpener extends AbstractMoOpener {
    public SvFlowOpener(String moRDN) {
        super(moRDN);
    }

    @Override
    public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception {
        DCoreRoot flowRoot = (DCoreRoot) dfcutil.getDfcIntf().getMo(this.getKey());
        ManagedData pMo = dfcutil.getDfcIntf().getMo(flowRoot.getPDN());

        // A flow with no period is shown as a graph in SVFlowPanel, with the title "parent/flow",
        // so parent "P" and flow "F" give "P/F". Any periodic flow is shown in SvFlowTablePanel.
        if (flowRoot.getPeriodic().isNonePeriod()) {
            SVFlowPanel flowPanel = GuiPluginMgr.newInstance(SVFlowPanel.class);
            // The graph branch casts the root to SVDCoreRoot, so a root with no period must be of
            // that type.
            flowPanel.showDCoreJob((SVDCoreRoot) flowRoot, flowRoot.getName(), pMo.getName() + "/" + flowRoot.getName());
            return flowPanel;
        } else {
            SvFlowTablePanel flowPanel = GuiPluginMgr.newInstance(SvFlowTablePanel.class);
            flowPanel.showData(flowRoot);
            return flowPanel;
        }
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open SV Flow");
    }

}
