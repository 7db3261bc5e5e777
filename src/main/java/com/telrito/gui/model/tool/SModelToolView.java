/*
 * Extends the model editor panel with a leftmost Save toolbar button and a right-click "Import to
 * CDR" menu item. For each selected cell, the import looks up a server model with the same name.
 * If none exists, the cell's model is converted to normal form under the PIM root and opened in
 * the model edit dialog. If one exists, the cell's model is merged with the server's attributes
 * first.
 */
package com.telrito.gui.model.tool;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelEditorView;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class SModelToolView extends SModelToolPanel {
    
    protected JButton jBtn_Save;
    @Override
    public JToolBar createToolBar() {
        // The button is created before super.createToolBar runs, so it exists when it is inserted
        // at index 0 and appears leftmost.
        jBtn_Save = GuiUtil.createToolButton("save_16.png", dfcutil.getString("Save"), this);
        JToolBar toolBar = super.createToolBar();
        toolBar.add(jBtn_Save, 0);
        return toolBar;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
       // The parent handles the event first; this override then reacts only to its own sources.
       // The toolbar Save button runs Save As.
       super.actionPerformed(e);
       try {
           if (e.getSource() == jBtn_Save) {
               OnSaveAs();
           }else if (e.getSource() == jMItem_ImportCDR) {
               OnImportCDR();
           }
       }catch (Throwable err) {
           DetailErrorMsg.showError(this, err);
       }
    }
    
    JMenuItem jMItem_ImportCDR = GuiUtil.createMenuItem(dfcutil.getString("Import to CDR"), GuiResource.getIcon("import_16.png"), this);
    
    @Override
    public void OnRightClickCell(MouseEvent e) {
        // The popup is shown only when the graph has at least one selected cell.
        Object[] objs = graph.getSelectionCells();
        if(ToolUtilities.isArrayEmpty(objs)) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        menu.add(jMItem_ImportCDR);
        menu.show(graph.getGraphComponent().getGraphControl(), e.getX(), e.getY());
    }
    
    public void OnImportCDR() throws RemoteException, McValidationException, Exception {
        List<SModelCell> lstCells = getSelectCells();
        for (SModelCell cell : lstCells) {
            ModelExt sModel = cell.getModel();
            // Existing models are matched by the cell model's name against PIM names on the
            // server.
            Model existModel = dfcutil.getDfcIntf().getModelByPimName(sModel.getName());
            if (existModel == null) {
                ModelExt model = UMLPackage.convert2Normal(sModel);
                // A new model is placed under the PDN of the PIM root model.
                String sPkgRDN = dfcutil.getDfcIntf().getPIMRootModel().getPDN();
                model.setPDN(sPkgRDN);
                ModelEditorView attrEditor = GuiPluginMgr.newInstance(ModelEditorView.class);
                ModelEditorView.showEditDialog(this, model);
                if (model == null) {
                    return;
                }
            }else {
                // Fetches the server's current attributes so merge2Normal can keep their settings
                // for attributes that have the same name.
                List<Attribute> existAttrs = dfcutil.getDfcIntf().getModelAttrList(existModel.getRDN());
                ModelExt newSModel = UMLPackage.merge2Normal(existModel, existAttrs, sModel);
                ModelEditorView attrEditor = GuiPluginMgr.newInstance(ModelEditorView.class);
                Model newModel = ModelEditorView.showEditDialog(this, newSModel);
                // A null result means the dialog was cancelled; the method returns, and any
                // remaining selected cells are not processed.
                if (newModel == null) {
                    return;
                }
            }
        }
        
    }
}
