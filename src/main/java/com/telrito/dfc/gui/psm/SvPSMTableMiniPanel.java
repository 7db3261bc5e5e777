/*
 * Customises the table panel for the subject view. New and modified objects open through
 * SvGuiUtil.openPSM, and selecting a PIM model does nothing. The precondition menu is hidden, and
 * the dependence submenu is rebuilt from the job flows of the cache nodes linked to the selected
 * object.
 */
package com.telrito.dfc.gui.psm;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class SvPSMTableMiniPanel extends PSMTableMiniPanel {

    @Override
    public void OnSelectPIMModel(Model model) {

    }

    @Override
    public void createNewMo(ManagedData mo) {
        try {
            // The new object gets the negated value of a random allocated ID and the panel's
            // default PDN before its editor opens.
            mo.setID(-1L * ToolUtilities.allocRandomID());
            mo.setPDN(getDefaultPDN());
            SvGuiUtil.openPSM(mo);
        } catch (Exception exp) {
            DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
        }

    }

    public void createRMenu_EditPrecondition() {
        // This panel never offers precondition editing.
        jMenu_EditPrecondition.setVisible(false);
    }

    /**
     * Rebuilt on every call. The submenu becomes visible as soon as any cache node is found, but
     * items are added only for nodes whose periodic object differs from PERIODIC_NONE. Any
     * failure, including a missing selection, hides the submenu again.
     */
    public void createRMenu_ShowDependence() {
        ManagedData selMo = getSelectMo();
        jMenu_ShowDepend.removeAll();
        try {
            jMenu_ShowDepend.setVisible(false);
            List<DCoreCacheNode> lstCoreNode = dfcutil.getDfcIntf().getDCoreNodeOfPsm(selMo.getRDN());
            if (!ToolUtilities.isCollectionEmpty(lstCoreNode)) {
                jMenu_ShowDepend.setVisible(true);
                for (int i = 0; i < lstCoreNode.size(); i++) {
                    final DCoreCacheNode coreNode = lstCoreNode.get(i);
                    DCoreRoot flowRoot = dfcutil.getDfcIntf().getJobFlowByPool(coreNode.getRDN());
                    String sMenuName = flowRoot.getName() + "(" + coreNode.getDependJob() + ")";
                    String sIcon = "etl/sequence_16.png";
                    if (!coreNode.getPeriodicObj().equals(DCorePeriodic.PERIODIC_NONE)) {
                        GuiUtil.JUserMenuItem menu = new GuiUtil.JUserMenuItem(sMenuName, GuiResource.getIcon(sIcon));
                        // The cache node is stored on the menu item and read back from the event
                        // source when the item is clicked.
                        menu.setUserObject(coreNode);
                        menu.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                GuiUtil.JUserMenuItem menu = (GuiUtil.JUserMenuItem) e.getSource();
                                DCoreCacheNode coreNode = (DCoreCacheNode) menu.getUserObject();
                                OnClickShowDependView(coreNode);
                            }
                        });
                        jMenu_ShowDepend.add(menu);
                    }
                }
            }
        } catch (Exception exp) {
            jMenu_ShowDepend.setVisible(false);
            exp.printStackTrace();
        }
    }

    @Override
    public void OnBtnModify() {
        // A negative row means nothing is selected.
        int iRow = jTbl_MO.getSelectedRow();
        if (iRow < 0) return;

        ManagedData mo = getMoByRow(iRow);
        if (mo == null) return;

        try {
            SvGuiUtil.openPSM(mo);
        } catch (Exception exp) {
            // Failures are written to the console rather than shown in a dialog.
            dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(exp, true));
            exp.printStackTrace();
        }
    }

}
