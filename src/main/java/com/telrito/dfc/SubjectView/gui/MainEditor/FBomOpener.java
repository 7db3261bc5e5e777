/*
 * Opens an FBomEditView for one FBom, keyed by its RDN, and sets the view's dock key to the same
 * RDN. Two static helpers start the open. One looks up the FBom by RDN and delegates to the other,
 * which builds the opener through GuiPluginMgr and fires it synchronously as OPEN_MAIN_EDITOR_TAB.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DflowPattern.FBomEditView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

import modeldef.com.telrito.dfc.mda.FBom;

public class FBomOpener extends AbstractMoOpener {
   
    FBom _fbom = null;

    public FBomOpener(FBom fbom) {
        super(fbom.getRDN());
        _fbom = fbom;
    }

    public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception {
        FBomEditView view = GuiPluginMgr.newInstance(FBomEditView.class);        
        view.showData(_fbom);          
        // Keeps the tab's dock key equal to the key that getKey returns.
        view.getDockKey().setKey(_fbom.getRDN());
        return view;
    }

    @Override
    public String getName() {
        return dfcutil.getString("Open Code Editor");
    }

    public static void openEditor(String fbomRdn) throws Exception {
        // The looked-up object is cast to FBom; an object of another type throws
        // ClassCastException.
        openEditor((FBom)dfcutil.getDfcIntf().getMo(fbomRdn));
    }
    
    public static void openEditor(FBom fbom) { 
       FBomOpener opener = GuiPluginMgr.newInstance(FBomOpener.class,fbom);
       dfcutil.fireSyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
    }

}
