/*
 * Opens a streaming flow panel for the core job whose RDN is the opener key; each call builds a
 * new panel.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.coreJob.StreamFlowPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

public class StreamFlowOpener extends AbstractMoOpener {
    String _funcKey = null;

    public StreamFlowOpener(String moRDN) {
        super(moRDN);
    }

    public void setFunctionKey(String funcKey) {
        _funcKey = funcKey;
    }

    @Override
    public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception {
        StreamFlowPanel panel = GuiPluginMgr.newInstance(StreamFlowPanel.class);
        // The panel loads the job named by the key, which is the RDN given to the constructor.
        panel.showDCoreJob(this.getKey());
        return panel;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open Streaming Flow");
    }
}
