/*
 * Shows, in a dialog, which PSM objects are affected by a set of core nodes for a PIM model the
 * user picks. showModel builds the panel, hands it the nodes and opens the dialog. Picking a model
 * or pressing Analysis runs doAnalysis through the waiting panel. doAnalysis asks the server for
 * the affected pairs and tells the PSM table to show the model. The table then pulls rows page by
 * page through loadPsmPage, which reads the stored pairs. The last chosen model is kept in a
 * static field, so a new panel opens with the same model selected.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.psm.PSMTableMiniPanel;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitingPanel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

@SuppressWarnings({"unused", "rawtypes", "unchecked"})
public class BusinessAnalysPanel extends DFCBaseDockView implements ActionListener {
    private static final long serialVersionUID = -5765271184836530845L;
    // Set only by showModel after construction; until then it is null.
    List<DCoreCacheNode> _srcNodes = null;
    // Pairs whose value is a PSM RDN, filled by doAnalysis and paged through by loadPsmPage.
    Set<KeyValuePair>  _setAffected = null;
    JComboBox jCmb_Model = new JComboBox();

    JButton jBtn_Analyse = new JButton(dfcutil.getString("Analysis"), GuiResource.getIcon("search_16.png"));
    PSMTableMiniPanel jPsmTable = new PSMTableMiniPanel() {
        @Override
        protected MultiPageResult loadPage(int startPos, int iPageSize) throws Exception {
            return BusinessAnalysPanel.this.loadPsmPage(startPos, iPageSize);
        }
    };
    JWaitingPanel jWaitPanel = null;

    public BusinessAnalysPanel() {
        jbInit();
        // Runs after jbInit has added the combo listener, so filling the combo can raise action
        // events; they reach OnBtnAnalysis while _srcNodes is still null and return early.
        refreshModelList();
    }

    public void jbInit() {
        Box mainBox = MBox.createVerticalBox();

        mainBox.add(MBox.createHBar(22, new Component[] {
                new JLabel(dfcutil.getString("Select Affect PIM") + ":  "),
                MBox.HStrut(2), jCmb_Model, MBox.HStrut(5), jBtn_Analyse}));
        jWaitPanel = new JWaitingPanel(jPsmTable);
        mainBox.add(jWaitPanel);
        jPsmTable.setToolBarVisible(false); // 隐藏工具栏
        jPsmTable.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Affected PSM") + " : "));
        jPsmTable.jTxt_Search.setVisible(false);

        jWaitPanel.setText(dfcutil.getString("Is analysising business affect"));
        jCmb_Model.addActionListener(this);
        jBtn_Analyse.addActionListener(this);

        this.setLayout(new GridLayout(1, 1));
        this.add(mainBox);
    }

    protected void refreshModelList() {
        jCmb_Model.removeAllItems();

        try {
            Map<String, Model> allModels = dfcutil.getDfcIntf().getAllModelsOfPackage("com.telrito.dfc.mda",
                    dfcutil.getDfcIntf().getPIMRootModel().getRDN());
            // An empty result returns before the last selected model is restored.
            if (allModels == null || allModels.isEmpty()) {
                return;
            }
            for (Model model : allModels.values()) {
                jCmb_Model.addItem(new KeyValuePair(model, model.getNameText()));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // The combo is not editable, so setSelectedItem selects only an item equal to this new
        // pair; that depends on KeyValuePair's equals.
        if (getLastSelectedModel() != null) {
            jCmb_Model.setSelectedItem(new KeyValuePair(getLastSelectedModel(), getLastSelectedModel().getNameText()));
        }
    }

    protected MultiPageResult loadPsmPage(int startPos, int iPageSize) throws Exception {
        // Before any analysis, or when nothing is affected, there is no page at all.
        if(ToolUtilities.isCollectionEmpty(_setAffected))
            return null;
        MultiPageResult res = new MultiPageResult();
        res.setTotalCount(_setAffected.size());
        int iPos = 0;
        // Walks the whole set in its sorted order and skips entries outside the page; for start
        // 20, page size 10 and 35 pairs, entries 20 to 29 are fetched.
        for (KeyValuePair pair: _setAffected) {
            try {
                if (iPos < startPos)
                    continue;
                if (iPos >= startPos + iPageSize || iPos>= res.getTotalCount())
                    continue;
                String CoreRDN = (String) pair.getKey();
                String PSMRDN = (String) pair.getValue()  ;
                ManagedData psm = dfcutil.getDfcIntf().getBriefPsm(PSMRDN);
                res.addData(psm);
            } catch (Exception exp) {
                // A PSM that fails to load is printed and left out, so a page can hold fewer rows
                // than the page size while the total stays the set size.
                exp.printStackTrace();
            } finally {
                // Runs on each continue too, so iPos counts every entry, skipped or not.
                iPos++;
            }
        }
        res.setStartPos(startPos);
        return res;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (jCmb_Model == e.getSource() || jBtn_Analyse == e.getSource()) {
                this.OnBtnAnalysis();
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }

    /** 最近分析使用的模型的引用*/
    protected static Model _lastAnalysModel = null;

    /** 返回最近一次分析选择的目标model */
    protected static synchronized Model getLastSelectedModel() {
        return _lastAnalysModel;
    }

    /** 更新目标model*/
    protected static synchronized void setLastSelectedModel(Model selModel) {
        _lastAnalysModel = selModel;
    }

    public synchronized void doAnalysis() {
        try {
            Model selModel = (Model) GuiUtil.getComboValue(jCmb_Model);
            // Stored before the server call, so the next panel preselects this model even if the
            // analysis fails.
            setLastSelectedModel(selModel);
            String sModelClass = dfcutil.getDfcIntf().getFullClassNameByModel(selModel);
            Set<String> setClasses = new TreeSet<String>();
            setClasses.add(sModelClass);

            Set<String> setNodeRdn = new TreeSet<>();

            for (DCoreCacheNode coreNode: _srcNodes) {
                setNodeRdn.add(coreNode.getRDN());
            }

            // Replaces the previous result as a whole; the table reads the new set when
            // showModelData reloads it.
            _setAffected = dfcutil.getDfcIntf().analysisDCoreAffect(setNodeRdn, setClasses);
            jPsmTable.showModelData(selModel);
        } catch (Exception exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }

    public void OnBtnAnalysis() throws RemoteException, McException, Exception {
        // Without source nodes nothing is analysed, which also covers events fired during
        // construction.
        if (ToolUtilities.isCollectionEmpty(_srcNodes))
            return;

        // The method is named by a string, so it must match doAnalysis; errors inside it are shown
        // by doAnalysis itself.
        jWaitPanel.beginAsynchCall(this, "doAnalysis", null);
    }

    public static void showModel(Component parentCmp, List<DCoreCacheNode> lstNodes, boolean blModel) {
        BusinessAnalysPanel bsAnlyPanel = new BusinessAnalysPanel();
        bsAnlyPanel._srcNodes = lstNodes;
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(bsAnlyPanel, parentCmp, dfcutil.getInstance(), true);
        dlg.setTitle(dfcutil.getString("Analysis Business Affecting"));
        // Only the dialog's close path is left, since there is nothing to confirm.
        dlg.getOkButton().setVisible(false);
        dlg.showModel(blModel);
    }
}
