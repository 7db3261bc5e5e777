/*
 * Edits an optional start condition for one job as a single data processor in an RToolPanel, gated
 * by a checkbox. The checkbox swaps the bordered RToolPanel with a filler panel through
 * showEtlEditor, which also calls the OnModified hook on every toggle, including once from the
 * constructor. showData sets the job name and picks the mode from whether the XML is empty.
 * getDataFromGui returns the processor named after the job while the checkbox is selected, and
 * null otherwise.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfItem;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.component.T_LJavaEnvDB;
import com.telrito.dfc.mgr.etl.component.T_LJavaSQL;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class PsmStartCondPanel extends JPanel implements GuiRestorer, ActionListener {
    NewPsmEditorPanel _psmEditor;
    String _jobName;
    RToolPanel _etlPanel;
    JPanel _etlPanelBorder;
    Component _emptyPanel;

    JCheckBox jChk_EnableCondition;
    Box jBoxConditionPanel;
    JLabel jLab_Help;
    JButton jBtn_Help;

    public PsmStartCondPanel(NewPsmEditorPanel psmEditor) {
        _psmEditor = psmEditor;
        // Source keys look like "[Start Condition] <guid>.<job>" with the label localized. Until
        // showData sets _jobName, the concatenation yields ".null" at the end.
        _etlPanel = new RToolPanel(psmEditor) {
            @Override
            public String createNewSourceKey() {
                return "[" + dfcutil.getString("Start Condition") + "] "
                        + PIMBase.getGUID(PsmStartCondPanel.this._psmEditor.getOrignalMo()) + "."
                        + PsmStartCondPanel.this._jobName;
            }
        };
        hideInvalidType();//只显示T_LJavaScript、T_LJavaEnvDB和T_LJavaSQL节点选项
        jChk_EnableCondition = new JCheckBox(dfcutil.getString("Enable start condition"));
        jChk_EnableCondition.setForeground(Color.blue);
        jChk_EnableCondition.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jLab_Help = new JLabel(ToolUtilities.textToHtml(dfcutil.getString("Start_Condition_Help"))
                , GuiResource.getIcon("help_48.png")
                , SwingConstants.RIGHT);
        jBtn_Help = GuiUtil.createToolButton("help_round_16.png", dfcutil.getString("Help"), this);
        Box mainBox = MBox.createVerticalBox();
        mainBox.add(MBox.createHBar(22, new Component[]{MBox.HStrut(10)
                , jChk_EnableCondition
                , MBox.HGlue()
                , jBtn_Help}));
        mainBox.add(MBox.VStrut(5));
        _etlPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 0, 3));
        _etlPanelBorder = new JPanel();
        _etlPanelBorder.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        _etlPanelBorder.setLayout(new java.awt.GridLayout(1, 1));
        _etlPanelBorder.add(_etlPanel);
        mainBox.add(_etlPanelBorder);
        _emptyPanel = new JPanel();
        // The maximal preferred height lets this filler take the vertical space when the editor is
        // hidden, keeping the checkbox bar at the top.
        _emptyPanel.setPreferredSize(new Dimension(100, Integer.MAX_VALUE));
        mainBox.add(_emptyPanel);
        this.setLayout(new java.awt.GridLayout(1, 1));
        this.add(mainBox);
        // Only user clicks fire this listener; setSelected does not fire ActionEvents, which is
        // why the constructor and showData call showEtlEditor themselves.
        jChk_EnableCondition.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showEtlEditor(jChk_EnableCondition.isSelected());
            }
        });
        jChk_EnableCondition.setSelected(false);
        showEtlEditor(false);
    }


    /**
     * The items are copied into a list first, because removing from the combo while indexing
     * through it would shift the positions and skip entries. Each item must be a KeyValuePair
     * whose key is an RTConfItem, or the casts fail.
     */
    public void hideInvalidType() {
        List<KeyValuePair> lstItems = new ArrayList<KeyValuePair>();
        for (int i = 0; i < this._etlPanel.jCmb_ToolType.getItemCount(); i++) {
            lstItems.add((KeyValuePair) this._etlPanel.jCmb_ToolType.getItemAt(i));
        }

        for (KeyValuePair itemO : lstItems) {
            RTConfItem item = (RTConfItem) itemO.getKey();
            if (!item.getEtlClass().equals(T_LJavaScript.class.getName())
                    && !item.getEtlClass().equals(T_LJavaEnvDB.class.getName())
                    && !item.getEtlClass().equals(T_LJavaSQL.class.getName())) {
                this._etlPanel.jCmb_ToolType.removeItem(itemO);
            }
        }
    }

    /**
     * An empty XML string unticks the box, hides the editor and clears it. Any other XML ticks the
     * box and loads it.
     */
    public void showData(String jobName, String sXml) {
        _jobName = jobName;
        if (ToolUtilities.isStringEmpty(sXml)) {
            jChk_EnableCondition.setSelected(false);
            showEtlEditor(false);
            _etlPanel.showData("");
        } else {
            jChk_EnableCondition.setSelected(true);
            showEtlEditor(true);
            _etlPanel.showData(sXml);
        }
    }

    public void showEtlEditor(boolean isShow) {
        _etlPanelBorder.setVisible(isShow);
        _emptyPanel.setVisible(!isShow);
        OnModified();
    }

    /**
     * The returned processor is renamed to the current job name; with the box unticked, null means
     * no start condition.
     */
    public DataProcessorIntf getDataFromGui() throws Exception {
        if (jChk_EnableCondition.isSelected()) {
            DataProcessorIntf dpi = _etlPanel.getDpiFromGui();
            dpi.setName(_jobName);
            return dpi;
        } else {
            return null;
        }
    }

    protected void OnModified() {

    }

    @Override
    public void restoreGui(Component newComp) {
        PsmStartCondPanel newP = (PsmStartCondPanel) newComp;
        // Either side's _etlPanel may be null, for example on a panel that is still being
        // constructed, so restoring is skipped then.
        if (this._etlPanel != null && newP._etlPanel != null) {
            this._etlPanel.restoreGui(newP._etlPanel);
        }
    }

    public void OnBtnHelp() {
        JPopupMenu pop = new JPopupMenu();
        pop.add(jLab_Help);

        // Packing before show gives the popup its real width, which the x offset below depends on.
        pop.pack();
        pop.validate();

        // The x offset equal to minus the popup width puts the popup's right edge at the button's
        // left edge, just below it. For example, a 300-pixel popup opens at x = -300, y = the
        // button's height.
        pop.show(jBtn_Help, -1 * (pop.getWidth()), jBtn_Help.getHeight());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jBtn_Help) {
            OnBtnHelp();
        }
    }
}
