/*
 * Opens a JavaEditView for a JavaCode object the caller already holds, keyed by the code's RDN.
 * The static openEditor builds the opener through GuiPluginMgr, with the code as the constructor
 * argument, and fires it synchronously as an OPEN_MAIN_EDITOR_TAB event.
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

public class JavaCodeOpener extends AbstractMoOpener {

    String _funcKey = null;
    JavaCode _jCode = null;

    public JavaCodeOpener(JavaCode code) {
        // The code must be non-null, because its RDN is read before the field is set.
        super(code.getRDN());
        _jCode = code;
    }

    @Override
    public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception {
        JavaEditView view = GuiPluginMgr.newInstance(JavaEditView.class);        
        view.showCode(_jCode);          
        // Gives the view the same key that the opener returns from getKey.
        view.getDockKey().setKey(_jCode.getRDN());
        return view;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open Code Editor");
    }

    public static void openEditor(JavaCode code) { 
       JavaCodeOpener opener = GuiPluginMgr.newInstance(JavaCodeOpener.class,code);
       dfcutil.fireSyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
    }

}
