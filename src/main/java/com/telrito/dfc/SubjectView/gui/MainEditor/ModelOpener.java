/*
 * Opens a read-only editor for a model, keyed by the model's RDN. It takes the tab's name, tooltip
 * and icon from the model and a fixed resource.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelEditorView;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

public class ModelOpener extends AbstractMoOpener {
    Model _Model = null;

    public ModelOpener(Model model) {
        // The model must be non-null, since its RDN is read for the key before anything else.
        super(model.getRDN());
        _Model = model;
    }

    public boolean isCreate() {
        return false;
    }

    @Override
    public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception {
        ModelEditorView editor = GuiPluginMgr.newInstance(ModelEditorView.class, false);
        editor.setEditable(false);
        editor.showModel(_Model);
        // Giving the editor this opener's key lets MainDevelopTabView.searchPanel find the tab on
        // later opens instead of building a second one.
        editor.getDockKey().setKey(this.getKey());
        editor.getDockKey().setName(_Model.getNameText());
        editor.getDockKey().setTooltip(_Model.getFullName());
        editor.getDockKey().setIcon(GuiResource.getIcon("dfc/pim.png"));
        return editor;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open PIM Editor");
    }
}
