/*
 * Edits one time-schedule rule through six text fields: year, month, day, day of week, hour and
 * minute. showValue copies a FlowScheduleRule's lists into the fields, and getValue builds a new
 * rule from them. Each user edit to a field calls OnGuiDataChanged with the node last shown,
 * except while showValue is filling the fields.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dcore.FlowScheduleRule;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class JOneRuleItemPanel extends JPanel {
    /**
     * Hint text for empty fields, which getItemValue also accepts as meaning no limit.
     */
    final String NoLimit = dfcutil.getString("Unlimited");
    JTextArea jTxt_Help = new JTextArea(dfcutil.getString("Time_Rule_Help") + "\n" + dfcutil.getString("Time_Rule_Example"));

    JTextField_Search jTxt_Year = new JTextField_Search();
    JTextField_Search jTxt_Month = new JTextField_Search();
    JTextField_Search jTxt_Day = new JTextField_Search();
    JTextField_Search jTxt_DayOfWeek = new JTextField_Search();
    JTextField_Search jTxt_Hour = new JTextField_Search();
    JTextField_Search jTxt_Min = new JTextField_Search();

    public JOneRuleItemPanel() {
        jbInit();
    }

    public void jbInit() {
        Box mainBox = Box.createVerticalBox();

        jTxt_Help.setEnabled(false);
        jTxt_Help.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 5));
        jTxt_Help.setOpaque(false);

        mainBox.add(MBox.VStrut(3));
        mainBox.add(createPairBox(createItemBox(dfcutil.getString("Year"), jTxt_Year), createItemBox(dfcutil.getString("Month"), jTxt_Month)));
        mainBox.add(MBox.VStrut(2));
        mainBox.add(createPairBox(createItemBox(dfcutil.getString("Day"), jTxt_Day), createItemBox(dfcutil.getString("DayOfWeek"), jTxt_DayOfWeek)));
        mainBox.add(MBox.VStrut(2));
        mainBox.add(createPairBox(createItemBox(dfcutil.getString("Oclock"), jTxt_Hour), createItemBox(dfcutil.getString("Minute"), jTxt_Min)));
        mainBox.add(MBox.VStrut(5));
        mainBox.add(jTxt_Help);
        mainBox.add(MBox.VStrut(3));

        this.setLayout(new GridLayout(1, 1));
        add(mainBox);
    }

    public Component createPairBox(Component cmp1, Component cmp2) {
        JPanel pp = new JPanel(new GridLayout(1, 2));
        pp.add(cmp1);
        pp.add(cmp2);
        return pp;
    }

    /**
     * Sets the hint and icon on the field and attaches the change listener, so each of the six
     * fields must pass through here to be tracked.
     */
    public Component createItemBox(String sLabel, JTextField_Search jTxt) {
        jTxt.setHintText(NoLimit);
        jTxt.setIcon(GuiResource.getImage("enter_trans.png"));
        jTxt.setEditable(true);

        Box box = MBox.createHBar(22, new Component[]{new GuiUtil.RightLabel(sLabel + " : ", 60), jTxt});
        box.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));


        jTxt.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener() {
            public void fireDocumentChanged(DocumentEvent e) {
                // Skips notifications caused by showValue's own setText calls.
                if (_isShowingValue) return;
                OnGuiDataChanged(_node);
            }
        });

        return box;
    }

    boolean _isShowingValue = false;
    TimeRulePanel.RuleNode _node = null;

    public void showValue(TimeRulePanel.RuleNode ruleNode) {
        // Returns without change for a null node or a rule that is not a FlowScheduleRule, keeping
        // the node shown before.
        if (ruleNode == null || ruleNode.getRule() == null || !(ruleNode.getRule() instanceof FlowScheduleRule))
            return;

        _node = ruleNode;
        FlowScheduleRule rule = (FlowScheduleRule) _node.getRule();
        // Set before the fields change and cleared in finally, so a failure while filling cannot
        // leave edit notifications switched off.
        _isShowingValue = true;
        try {
            showItemValue(rule._year, jTxt_Year);
            showItemValue(rule._month, jTxt_Month);
            showItemValue(rule._day, jTxt_Day);
            showItemValue(rule._dayOfWeek, jTxt_DayOfWeek);
            showItemValue(rule._hour, jTxt_Hour);
            showItemValue(rule._min, jTxt_Min);
        } finally {
            _isShowingValue = false;
        }
    }

    public FlowScheduleRule getValue() throws Exception {
        FlowScheduleRule rule = new FlowScheduleRule();
        rule._year = getItemValue(jTxt_Year);
        rule._month = getItemValue(jTxt_Month);
        rule._day = getItemValue(jTxt_Day);
        rule._dayOfWeek = getItemValue(jTxt_DayOfWeek);
        rule._hour = getItemValue(jTxt_Hour);
        rule._min = getItemValue(jTxt_Min);
        return rule;
    }

    /**
     * Blank text, the Unlimited hint, or null in any letter case means no limit and gives null.
     * Anything else is parsed by string2list, whose exceptions reach getValue's caller.
     */
    public List getItemValue(JTextField jTxt) throws Exception {
        String sV = jTxt.getText().trim();
        if (ToolUtilities.isStringEmpty(sV) || sV.equals(NoLimit) || ToolUtilities.isStringEqual(sV, "null", true))
            return null;
        return FlowScheduleRule.string2list(sV);
    }

    public void showItemValue(List list, JTextField jCmb) {
        // A null or empty list clears the field so the Unlimited hint shows.
        if (ToolUtilities.isObjectEmpty(list)) jCmb.setText("");
        else jCmb.setText(FlowScheduleRule.list2String(list));
    }

    /**
     * Called after each user edit with the node last passed to showValue, or null before any; the
     * body is empty here.
     */
    public void OnGuiDataChanged(TimeRulePanel.RuleNode selNode) {
    }
}
