/*
 * Opens a JavaEditView from an RDN string alone. The JavaCode is fetched through
 * dfcutil.getDfcIntf only when a new editor is built, not when the opener is made. The key is the
 * RDN as passed in, so an opener can exist for code that turns out not to load.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.javaDev.JavaEditView;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

public class JavaCodeRdnOpener extends AbstractMoOpener {

    String _codeRdn = null;

    public JavaCodeRdnOpener(String codeRDN) {
        super(codeRDN);
        _codeRdn = codeRDN;
    }

    @Override
    public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception {
        JavaEditView view = GuiPluginMgr.newInstance(JavaEditView.class);
        // The lookup happens after the view is created, so a failed lookup still costs one view
        // instance.
        JavaCode code = dfcutil.getDfcIntf().getJavaCode(_codeRdn);
        // A null lookup ends the open with an exception naming the RDN, before the view is filled.
        if (code == null) {
            throw new Exception("Can not open JAVA code : " + _codeRdn);
        }
        view.showCode(code);
        // Uses the loaded code's RDN rather than _codeRdn for the dock key.
        view.getDockKey().setKey(code.getRDN());
        return view;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open Code Editor");
    }

    public static void openEditor(String codeRDN) {
        JavaCodeRdnOpener opener = GuiPluginMgr.newInstance(JavaCodeRdnOpener.class, codeRDN);
        dfcutil.fireSyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
    }

}
