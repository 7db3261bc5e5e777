/*
 * Lets the user pick a relation target: a model tree on the left and, on the right, a read-only
 * attribute table for the selected model. Selecting a leaf in the tree loads that model and fills
 * the table, and any other selection clears it. showEditor preloads an existing PimRelatedPojo and
 * reopens the modal dialog after each failed OK until both a model and a display attribute are
 * chosen. It returns them as a new PimRelatedPojo, or null when the loop ends without one.
 */
package com.telrito.dfc.gui.model;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.SubjectView.gui.ModelSelectView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.tree.TreeSelectionModel;

import modeldef.com.telrito.dfc.mda.PimRelatedPojo;

public class PimRelateSelectorPanel extends JPanel {
	ModelEditorView jSelColView = new ModelEditorView();
    /**
     * The override declares no checked exceptions, so failures from the panel's own handler are
     * caught and printed here.
     */
    ModelSelectView jSelPimView = new ModelSelectView() {
        @Override
        public void OnTreeSelChange() {
            try{
                PimRelateSelectorPanel.this.OnTreeSelChange();
            }catch(Exception exp){
                exp.printStackTrace();
            }
        }
    };
    
    public PimRelateSelectorPanel() throws Exception {
        jSelPimView.OnRefreshAll();
        jSelPimView.setBorder(BorderFactory.createLineBorder(Color.gray));
        // Single selection keeps getSelectedNode tied to at most one tree node.
        jSelPimView.jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        
        jSelColView.setEditable(false);
        
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        jSplitPane.setLeftComponent(jSelPimView);
        jSplitPane.setRightComponent(jSelColView);
        // The divider starts 220 pixels from the left, inside a preferred size of 750 by 450.
        jSplitPane.setDividerLocation(220);
        
        GuiUtil.setGridLayout(this,jSplitPane);
        this.setPreferredSize(new Dimension(750,450));
    }

    public void OnTreeSelChange() throws Exception {
        ModelTreeView.ModelNode node = jSelPimView.getSelectedNode();
        // Only leaf nodes are loaded as models; a folder or an empty selection empties the
        // attribute table.
        if(node == null || !node.isLeaf()) {
            jSelColView.clearData();
            return;
        }
        Model model = (Model)dfcutil.getDfcIntf().getMo(node.getMoID());
        showModelAttribute(model);
    }
    
    /**
     * Throws a message when no tree node or no table row is selected, which the dialog loop in
     * showEditor shows before reopening.
     */
    public PimRelatedPojo getDataFromGui()throws Exception{
        ModelTreeView.ModelNode node = jSelPimView.getSelectedNode();//获取选中为主题的节点
        if(node==null){
            throw new Exception("Please select CDC first");
        }
        
        Attribute selAttr = null;
        int row = jSelColView.jTbl_Model.getSelectedRow();
        if(row>=0){
            selAttr = jSelColView.getAttributeFromGui(row);
        }
        if(selAttr==null){
            throw new Exception("Please select display field");
        }
        
        return new PimRelatedPojo(node.getMoID(),selAttr.getName());
    }
    
    public void showModelAttribute(Model mm) throws Exception {
        // Columns 6, 8 and 7 are collapsed to zero width before the model is shown, which keeps
        // them out of view.
        jSelColView.jTbl_Model.getColumnModel().getColumn(6).setMaxWidth(0);//TBCOL_IS_KEY
        jSelColView.jTbl_Model.getColumnModel().getColumn(8).setMaxWidth(0);//TBCOL_IS_PUBLISHED
        jSelColView.jTbl_Model.getColumnModel().getColumn(7).setMaxWidth(0);//TBCOL_NAME_OPPO
        jSelColView.showModel(mm);
    }
    
    public void showDataLater(PimRelatedPojo rel) throws Exception{
        // The target method is named by a string, so renaming showData means changing this call
        // too.
        GuiUtil.invokeLater(this, "showData", new Object[]{rel});
    }
    
    public void showData(PimRelatedPojo rel) throws Exception{
    	// The tree is reloaded first so that the node lookup below sees current models; a null
    	// relation leaves only the refreshed tree.
    	jSelPimView.OnRefreshAll();
        if(rel!=null){
            Model model = (Model)dfcutil.getDfcIntf().getMo(rel.getDstPim());
            if(model!=null){
                ModelTreeView.ModelNode pimNode = jSelPimView.findNodeByMoId(null,model.getRDN());
                if(pimNode!=null){
                	jSelPimView.fireSelectMoNode(pimNode);
                }
                showModelAttribute(model);
                // Selecting the stored display column is queued rather than done at once, after
                // showModelAttribute has filled the table.
                GuiUtil.invokeLater(jSelColView, "selectAttribute", new Object[]{rel.getDisplayColumn()});
            }
        }
    }
    
    public static PimRelatedPojo showEditor(Component parent,PimRelatedPojo rel)throws Exception{
        PimRelateSelectorPanel panel = new PimRelateSelectorPanel();
        panel.showDataLater(rel);
        GuiUtil.expandTreeLater(panel.jSelPimView.jTree, null, -1);
        
	    GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel,parent,dfcutil.getInstance(),true);
	    dlg.setTitle(dfcutil.getString("Please Select Depend Target"));
	    // Each pass through the loop tries to read the selection, and an error is shown before the
	    // dialog opens again. Once showModel returns false, the loop ends and null is returned.
	    while(dlg.showModel()){
            try{
                return panel.getDataFromGui();
            }catch(Throwable err){
                DetailErrorMsg.showError(dlg, err);
            }
	    }
	    return null;
    }
}
