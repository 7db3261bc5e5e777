/*
 * Opens an EnumEditView for one MDEnum, keyed by the enum's RDN, and loads the enum into it. When
 * the forced-modified flag is set on the opener, the new editor is marked as modified right after
 * loading. Existing editors get the inherited openExistEditor, which does nothing.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.enumDef.EnumEditView;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.MDEnum;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

public class EnumOpener extends AbstractMoOpener {

    String _funcKey = null;
    MDEnum _enum = null;

    public EnumOpener(MDEnum mdEnum) {
        super(mdEnum.getRDN());
        _enum = mdEnum;
    }

    public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception {
        EnumEditView editor = GuiPluginMgr.newInstance(EnumEditView.class);

        editor.showData(_enum);

        //将目标界面置为已经修改
        if (isForceModifiedAfterOpen())
            editor.OnModified(true);

        return editor;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open Enum Editor");
    }

}
