/*
 * Opens a batch relation view for one DCoreRoot flow. The key is KEY_PREFIX followed by the flow's
 * RDN, so it differs from the bare RDN that other openers use as their key.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.coreJob.BatchCreateRelationView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class BatchRelationViewOpener extends AbstractMoOpener {

    public static final String KEY_PREFIX = "New Relation-";

    DCoreRoot _flow = null;

    public BatchRelationViewOpener(DCoreRoot flow) {
        // The flow must be non-null, because getRDN is called on it before the field is set. For
        // example, RDN "f1" gives the key "New Relation-f1".
        super(KEY_PREFIX + flow.getRDN());
        _flow = flow;
    }

    public boolean isCreate() {
        return false;
    }

    @Override
    public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception {
        // The flow is handed to the plugin manager as a constructor argument for the view.
        BatchCreateRelationView view = GuiPluginMgr.newInstance(BatchCreateRelationView.class, _flow);

        return view;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Batch Relation Operator");
    }
}
