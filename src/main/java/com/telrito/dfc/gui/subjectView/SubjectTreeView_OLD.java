/*
 * Shows subject folders and subjects as a tree on top of PhysicalTreeView. Children are loaded
 * from the server, except under subjects. New folders and subjects are named and renamed through
 * input dialogs and then created or updated on the server. A double-clicked node is sent as an
 * asynchronous event that SubjectPanel_OLD listens for.
 */
package com.telrito.dfc.gui.subjectView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.physical.PhysicalTreeView;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.project.gui.common.GuiResource;

import java.rmi.RemoteException;
import java.util.List;

import javax.swing.JOptionPane;

import modeldef.com.telrito.dfc.SubjectView.SVBase;
import modeldef.com.telrito.dfc.SubjectView.SVFolder;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;

public class SubjectTreeView_OLD extends PhysicalTreeView {

	public SubjectTreeView_OLD() {
		super();
		getDockKey().setName(dfcutil.getString("Subject Task"));
		getDockKey().setIcon(GuiResource.getIcon("dfc/subject_16.png"));
	}

	public MDBase createEmptyRootMo(MDBase parentMO) throws McValidationException {
		// The empty root is always a new SVFolder, whatever parent is passed.
		return new SVFolder();
	}

    @SuppressWarnings({"rawtypes"})
	public List getChlidList(String sPDN) throws RemoteException,
									McValidationException,
									McException,
									Exception {
		// An SVSubject is a leaf, so it returns null children; any other node, including an
		// unknown DN, gets its children from getSVNode.
		ManagedData pmo = (ManagedData) dfcutil.getDfcIntf().getMo(sPDN);
		if (pmo != null && pmo instanceof SVSubject)
			return null;
		return dfcutil.getDfcIntf().getSVNode(sPDN);
    }


    public MDBase createNewMO(MDBase newMo) throws RemoteException,
									McException,
									Exception {

    	// The dialog title is the localized simple class name of the new object.
    	String sDesc = dfcutil.getString(newMo.getClass().getSimpleName());

        String sNewName =
                JOptionPane.showInputDialog(this, dfcutil.getString("Input new name"), sDesc, JOptionPane.INFORMATION_MESSAGE);

        // Returns null on cancel or an empty name, so nothing is created on the server.
        if (ToolUtilities.isStringEmpty(sNewName))
            return null;

    	((SVBase) newMo).setName(sNewName);
    	newMo = (SVBase) dfcutil.getDfcIntf().createSVMO((SVBase)newMo, CNClientUtil.getUser());

		return newMo;
    }

    public MDBase modifyMO(MoNode selNode) throws RemoteException,
									McException,
									Exception {
    	SVBase mo = (SVBase) selNode.mo;

    	String sDesc = dfcutil.getString(mo.getClass().getSimpleName());

        String sNewName =
                JOptionPane.showInputDialog(this, dfcutil.getString("Modify") + " : " + sDesc + "\n" + dfcutil.getString("Input new name"), mo.getName());

        // Returns null when the name is empty or unchanged, so no update is sent.
        if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString(sNewName, mo.getName()) == 0)
            return null;

    	// The rename is made on a clone, and the object returned by updateMo is what the caller
    	// receives.
    	SVBase newMo = (SVBase)mo.clone();
    	newMo.setName(sNewName);
    	newMo = (SVBase)dfcutil.getDfcIntf().updateMo(newMo);
    	return newMo;
    }


	public static String getNodeText(MDBase mo ) {

		// The label is the name for SVBase objects, the RDN for other objects, and empty for null.
		if (mo == null)
			return "";

		if (mo instanceof SVBase)
			return  ((SVBase) mo).getName();
		return mo.getRDN();
    }

    public void OnDoubleClickTreeNode() {
    	MoNode moNode = getSelectedNode();
    	if (moNode == null)
    		return;
    	// The RDN is the only argument, and SubjectPanel_OLD reads it with getString(0).
    	dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.DOUBLE_CLICK_SUBJECT_NODE, new Object[] { moNode.mo.getRDN() }));
    }


}
