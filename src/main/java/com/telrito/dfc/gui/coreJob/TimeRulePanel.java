/*
 * Edits a tree of time rules, in which And/Or groups hold leaf rules, and previews the times that
 * rule produces around a chosen reference time. The tree holds RuleNode wrappers under a hidden
 * root. Selecting a node shows the matching editor sub-panel and enables the toolbar buttons that
 * fit it. Edits in a sub-panel come back through OnRuleItemChanged, which swaps the node's rule.
 * Every change queues a refresh on a LazyPool, whose handler rebuilds one TimeRule from the tree,
 * computes the next and last times, and posts the table rows and XML text back through
 * GuiUtil.invokeLater. showData fills the tree from XML.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dcore.FlowScheduleRule;
import com.telrito.dfc.mgr.dcore.SecondCycleRule;
import com.telrito.dfc.mgr.dcore.TimeCycleRule;
import com.telrito.dfc.mgr.dcore.TimePointRule;
import com.telrito.dfc.mgr.dcore.TimeRule;
import com.telrito.dfc.mgr.dcore.TimeRuleAnd;
import com.telrito.dfc.mgr.dcore.TimeRuleGroup;
import com.telrito.dfc.mgr.dcore.TimeRuleOr;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import com.telrito.dfc.mgr.dcore.TimeUserRule;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import jbc.beans.JbcDateTimeChooser;

public class TimeRulePanel extends JPanel implements ActionListener {

    /**
     * Read only inside jbInit, to decide whether the toolbar shows the second-cycle button, so
     * changing it after construction does not change the toolbar.
     */
    volatile boolean supportSecondLevel = false;

    /**
     * Every toolbar button registers this panel as its listener, and actionPerformed tells them
     * apart by comparing the event source against these fields.
     */
    JButton jBtn_And = GuiUtil.createToolButton("dfc/and.png", dfcutil.getString("Add And Node"), this);

    JButton jBtn_Or = GuiUtil.createToolButton("dfc/or.png", dfcutil.getString("Add Or Node"), this);

    JButton jBtn_Rule = GuiUtil.createToolButton("etl/filter.png", dfcutil.getString("Filter Rule"), this);

    JButton jBtn_TimePointRule = GuiUtil.createToolButton("dfc/timer_start.png", dfcutil.getString("Time Point Rule"), this);

    JButton jBtn_CycleRule = GuiUtil.createToolButton("dfc/cycle.png", dfcutil.getString("Cycle Rule"), this);

    JButton jBtn_SecondCycleRule = GuiUtil.createToolButton("dfc/timer_s.png", dfcutil.getString("Second Cycle Rule"), this);

    JButton jBtn_UserDefineRule = GuiUtil.createToolButton("dev/file.png", dfcutil.getString("User Define Rule"), this);

    JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);

    /**
     * Its two strings are compared in OnAndOrChanged, and showAndOrValue selects one by a group's
     * name, so a group whose getName returns neither string leaves the selection where it was.
     */
    JComboBox jCmb_AndOr = new JComboBox(new Object[]{"And", "Or"});


    /**
     * The tree, not a group rule's own child list, is the working copy of the structure:
     * insertRule copies group children into nodes, and getRuleFromNode builds fresh groups back
     * from the nodes.
     */
    static class RuleNode extends DefaultMutableTreeNode {
        TimeRule _rule;

        public RuleNode(TimeRule rule) {
            _rule = rule;
        }

        public void setRule(TimeRule rule) {
            _rule = rule;
        }

        public TimeRule getRule() {
            return _rule;
        }

        @Override
        public String toString() {
            // The hidden root carries a null rule, so it renders as an empty label.
            return _rule == null ? "" : _rule.getName();
        }


    }

    /**
     * The root's first child is the only subtree getDataFromGui reads.
     */
    RuleNode _rootNode = new RuleNode(null);
    JTree jTreeRule = new JTree(_rootNode);


    /**
     * Each editor sub-panel is subclassed so that its data-changed callback hands the edited node
     * to OnRuleItemChanged.
     */
    JOneRuleItemPanel jRuleItemPanel = new JOneRuleItemPanel() {

        @Override
        public void OnGuiDataChanged(RuleNode selNode) {
            OnRuleItemChanged(selNode);
        }
    };


    JTimeCycleRulePanel jTimeCyclePanel = new JTimeCycleRulePanel() {

        @Override
        public void OnGuiDataChanged(RuleNode selNode) {
            OnRuleItemChanged(selNode);
        }
    };

    JSecondCycleRulePanel jSecondCyclePanel = new JSecondCycleRulePanel() {

        @Override
        public void OnGuiDataChanged(RuleNode selNode) {
            OnRuleItemChanged(selNode);
        }
    };

    JTimePointRulePanel jTimePointPanel = new JTimePointRulePanel() {

        @Override
        public void OnGuiDataChanged(RuleNode selNode) {
            OnRuleItemChanged(selNode);
        }
    };

    JTimeUserRulePanel jUserDefinePanel = new JTimeUserRulePanel() {

        @Override
        public void OnGuiDataChanged(RuleNode selNode) {
            OnRuleItemChanged(selNode);
        }
    };


    /**
     * The instanceof checks run in order and the first match picks the icon; a node whose rule
     * matches none of them, the null-rule root included, gets the folder icon.
     */
    DefaultTreeCellRenderer _myRenderer = new DefaultTreeCellRenderer() {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof RuleNode) {
                RuleNode ruleNode = (RuleNode) value;
                if (ruleNode.getRule() instanceof FlowScheduleRule) {
                    setIcon(GuiResource.getIcon("etl/filter.png"));
                } else if (ruleNode.getRule() instanceof TimePointRule) {
                    setIcon(GuiResource.getIcon("dfc/timer_start.png"));
                } else if (ruleNode.getRule() instanceof TimeCycleRule) {
                    setIcon(GuiResource.getIcon("dfc/cycle.png"));
                } else if (ruleNode.getRule() instanceof SecondCycleRule) {
                    setIcon(GuiResource.getIcon("dfc/timer_s.png"));
                } else if (ruleNode.getRule() instanceof TimeUserRule) {
                    setIcon(GuiResource.getIcon("dev/file.png"));
                } else if (ruleNode.getRule() instanceof TimeRuleAnd) {
                    setIcon(GuiResource.getIcon("dfc/and.png"));
                } else if (ruleNode.getRule() instanceof TimeRuleOr) {
                    setIcon(GuiResource.getIcon("dfc/or.png"));
                } else {
                    setIcon(GuiResource.getIcon("open_folder_16.png"));
                }
            }
            return this;
        }
    };


    JTextArea jTxt_TimeRule = new JTextArea();
    /**
     * Has a single column; showTimeAxis refills it in full on each refresh.
     */
    SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
    JTable jTbl_TimeAxis = new JTable(_model);
    JbcDateTimeChooser jbcDate = new JbcDateTimeChooser();

    public TimeRulePanel() {
        this(false);
    }

    public TimeRulePanel(boolean supportSecond) {
        // Must run before jbInit, because jbInit reads the flag when it builds the toolbar.
        setSupportSecondLevel(supportSecond);
        jbInit();
    }

    /**
     * Builds the layout: the toolbar, tree, editor sub-panels and XML text go on the left, and the
     * reference-time chooser and preview table go on the right. It also wires the tree, combo and
     * chooser listeners to the refresh and editing paths.
     */
    public void jbInit() {
        jTxt_TimeRule.setTabSize(4);
        jTbl_TimeAxis.setRowHeight(19);

        _model.addColumn(dfcutil.getString("Preview Time Axis"));

        JScrollPane jSclTable = new JScrollPane(jTbl_TimeAxis);

        jTreeRule.setRootVisible(false);
        jTreeRule.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Single selection mode guarantees that getTreeSelectedNode refers to exactly one node for
        // the buttons and editors.
        jTreeRule.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                OnTreeSelChange();
            }
        });
        jTreeRule.setRowHeight(21);
        jTreeRule.setCellRenderer(_myRenderer);

        jCmb_AndOr.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OnAndOrChanged();
            }
        });


        //--------------------------------------main layout----------------------------------------------------
        Box mainBox = Box.createHorizontalBox();

        Box leftBox = Box.createVerticalBox();
        {
            if (supportSecondLevel)
                leftBox.add(MBox.createToolBar(22, new Component[]{jBtn_And, jBtn_Or, MBox.HSeperator(), jBtn_Rule, jBtn_TimePointRule, jBtn_CycleRule, jBtn_SecondCycleRule, jBtn_UserDefineRule, MBox.HSeperator(), jBtn_Delete, MBox.HGlue(), jCmb_AndOr}));
            else
                leftBox.add(MBox.createToolBar(22, new Component[]{jBtn_And, jBtn_Or, MBox.HSeperator(), jBtn_Rule, jBtn_TimePointRule, jBtn_CycleRule, jBtn_UserDefineRule, MBox.HSeperator(), jBtn_Delete, MBox.HGlue(), jCmb_AndOr}));

            leftBox.add(new JScrollPane(jTreeRule));
            leftBox.add(jRuleItemPanel);
            leftBox.add(jTimePointPanel);
            leftBox.add(jTimeCyclePanel);
            leftBox.add(jSecondCyclePanel);
            leftBox.add(jUserDefinePanel);
            leftBox.add(jTxt_TimeRule);
        }
        mainBox.add(leftBox);

        mainBox.add(MBox.HStrut(2));

        Box rightBox = Box.createVerticalBox();
        {
            jbcDate.setToolTipText(dfcutil.getString("Set Reference Time"));
            jbcDate.setPreferredSize(new Dimension(120, 24));
            jbcDate.setMinimumSize(new Dimension(120, 24));
            jbcDate.setMaximumSize(new Dimension(1200, 24));

            // Changing the reference time recomputes the preview only; the tree stays as it is.
            jbcDate.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    refreshTimeAxisLater();
                }
            });

            rightBox.add(jbcDate);
            rightBox.add(MBox.createHBar(jSclTable));
        }
        mainBox.add(rightBox);

        // All editors and the And/Or combo start hidden and appear only through OnTreeSelChange;
        // the raw XML area is shown only in debug mode.
        jRuleItemPanel.setVisible(false);
        jTimePointPanel.setVisible(false);
        jTimeCyclePanel.setVisible(false);
        jSecondCyclePanel.setVisible(false);
        jUserDefinePanel.setVisible(false);
        jCmb_AndOr.setVisible(false);
        jTxt_TimeRule.setVisible(ToolUtilities.isDebug());

        leftBox.setPreferredSize(new Dimension(550, 1024));
        jSclTable.setPreferredSize(new Dimension(150, 1024));
        jSclTable.setMinimumSize(new Dimension(150, 22));
        jSclTable.setMaximumSize(new Dimension(150, 1024));

        setLayout(new GridLayout(1, 1));
        add(mainBox);
    }

    public boolean isSupportSecondLevel() {
        return supportSecondLevel;
    }

    public void setSupportSecondLevel(boolean supportSecondLevel) {
        this.supportSecondLevel = supportSecondLevel;
    }

    /**
     * The tree, the preview and the XML text are reset before parsing, so a parse exception leaves
     * them cleared. If parsing returns null, the tree stays empty and the preview shows only the
     * reference row.
     */
    public void showData(String sXml) throws Exception {
        _rootNode.removeAllChildren();
        GuiUtil.updateTreeNode(jTreeRule, _rootNode);
        showTimeAxis(null, null);
        jTxt_TimeRule.setText(sXml);

        // When the result is not null, insertRule with a null parent attaches it under the root
        // and recursively adds the children of And/Or groups.
        TimeRule rule = TimeRuleUtil.parseXML(sXml);
        if (rule == null) return;
        insertRule(rule, null);
        GuiUtil.updateTreeNode(jTreeRule, _rootNode);
        GuiUtil.expandTreeLater(jTreeRule, _rootNode, -1);
        refreshTimeAxisLater();
    }

    /**
     * Resets every editor and button first, then enables only what suits the selection. With
     * nothing selected, the add buttons come back only when the tree is empty, so the toolbar can
     * create just one top-level rule. Delete stays disabled in that case.
     */
    public void OnTreeSelChange() {
        jRuleItemPanel.setVisible(false);
        jTimePointPanel.setVisible(false);
        jTimeCyclePanel.setVisible(false);
        jSecondCyclePanel.setVisible(false);
        jUserDefinePanel.setVisible(false);
        jCmb_AndOr.setVisible(false);
        jBtn_And.setEnabled(false);
        jBtn_Or.setEnabled(false);
        jBtn_Rule.setEnabled(false);
        jBtn_TimePointRule.setEnabled(false);
        jBtn_CycleRule.setEnabled(false);
        jBtn_SecondCycleRule.setEnabled(false);
        jBtn_UserDefineRule.setEnabled(false);
        jBtn_Delete.setEnabled(false);

        RuleNode node = (RuleNode) GuiUtil.getTreeSelectedNode(jTreeRule);
        if (node == null || node.getRule() == null) {
            if (_rootNode.getChildCount() <= 0) {
                jBtn_And.setEnabled(true);
                jBtn_Or.setEnabled(true);
                jBtn_Rule.setEnabled(true);
                jBtn_TimePointRule.setEnabled(true);
                jBtn_CycleRule.setEnabled(true);
                jBtn_SecondCycleRule.setEnabled(true);
                jBtn_UserDefineRule.setEnabled(true);
            }
            return;
        }

        // A group can take children, so every add button is enabled and the combo shows whether it
        // is an And or an Or.
        if (node.getRule() instanceof TimeRuleGroup) {
            jBtn_And.setEnabled(true);
            jBtn_Or.setEnabled(true);
            jBtn_Rule.setEnabled(true);
            jBtn_TimePointRule.setEnabled(true);
            jBtn_CycleRule.setEnabled(true);
            jBtn_SecondCycleRule.setEnabled(true);
            jBtn_UserDefineRule.setEnabled(true);
            jBtn_Delete.setEnabled(true);
            jCmb_AndOr.setVisible(true);
            showAndOrValue(node.getRule().getName());
        } else if (node.getRule() instanceof TimePointRule) {
            jBtn_Delete.setEnabled(true);
            jTimePointPanel.setVisible(true);
            jTimePointPanel.showValue(node);
        } else if (node.getRule() instanceof TimeCycleRule) {
            jBtn_Delete.setEnabled(true);
            jTimeCyclePanel.setVisible(true);
            jTimeCyclePanel.showValue(node);
        } else if (node.getRule() instanceof SecondCycleRule) {
            jBtn_Delete.setEnabled(true);
            jSecondCyclePanel.setVisible(true);
            jSecondCyclePanel.showValue(node);
        } else if (node.getRule() instanceof TimeUserRule) {
            jBtn_Delete.setEnabled(true);
            jUserDefinePanel.setVisible(true);
            jUserDefinePanel.showValue(node);
        } else {
            jBtn_Delete.setEnabled(true);
            jRuleItemPanel.setVisible(true);
            jRuleItemPanel.showValue(node);
        }
    }

    /**
     * Set while showAndOrValue changes the combo programmatically. JComboBox.setSelectedItem fires
     * an action event, and without this flag OnAndOrChanged would replace the selected group's
     * rule on every selection change.
     */
    boolean _isShowAndOrValue = false;

    public void showAndOrValue(String ruleName) {
        _isShowAndOrValue = true;
        try {
            jCmb_AndOr.setSelectedItem(ruleName);
        } finally {
            _isShowAndOrValue = false;
        }
    }

    public void OnAndOrChanged() {
        if (_isShowAndOrValue) return;
        RuleNode node = (RuleNode) GuiUtil.getTreeSelectedNode(jTreeRule);
        // Only a selected group node may switch kind; other selections return without change.
        if (node == null || node.getRule() == null || !(node.getRule() instanceof TimeRuleGroup)) return;

        try {
            // A null selection becomes the text "null", which matches neither branch and returns
            // without change.
            String sSelV = "" + jCmb_AndOr.getSelectedItem();
            if (ToolUtilities.isStringEqual("And", sSelV)) {
                // Only the node's rule object is replaced with an empty group; the child nodes
                // stay in the tree and are gathered again by getRuleFromNode, so switching And to
                // Or keeps the children.
                node.setRule(new TimeRuleAnd());
            } else if (ToolUtilities.isStringEqual("Or", sSelV)) {
                node.setRule(new TimeRuleOr());
            } else {
                return;
            }

            GuiUtil.updateTreeNode(jTreeRule, node);
            refreshTimeAxisLater();
        } catch (Exception exp) {
            exp.printStackTrace();
        }


    }

    /**
     * Recursively mirrors a rule into nodes under pNode, or under the root when pNode is null.
     * Example: an Or holding a point rule and an And that wraps a cycle rule yields four nodes.
     * Children are read only from TimeRuleOr and TimeRuleAnd, so any other group gets no child
     * nodes.
     */
    public RuleNode insertRule(TimeRule rule, RuleNode pNode) {
        if (pNode == null) pNode = _rootNode;
        RuleNode newNode = new RuleNode(rule);
        pNode.add(newNode);

        List<TimeRule> lstChildRules = null;
        if (rule instanceof TimeRuleOr) lstChildRules = ((TimeRuleOr) rule)._listRules;
        else if (rule instanceof TimeRuleAnd) lstChildRules = ((TimeRuleAnd) rule)._listRules;

        if (!ToolUtilities.isObjectEmpty(lstChildRules)) {
            for (TimeRule childRule : lstChildRules) {
                insertRule(childRule, newNode);
            }
        }

        return newNode;
    }

    /**
     * The handler ignores the queued objects; whatever was queued, each run recomputes the whole
     * preview from the current tree.
     */
    LazyPool _lazyRefreshTimeAxis = new LazyPool(200L) {
        public void handle(List objects) {
            try {
                // Returns null for an empty tree, and that null is passed on unchanged to the
                // TimeRuleUtil calls.
                TimeRule timeRule = getDataFromGui();

                long refTime = jbcDate.getTime();
                ToolUtilities.time2Calendar(refTime);
                // Both lists are computed from the same reference time with the same arguments, 11
                // and 3000L; the "next" list later goes below the reference row and the "last"
                // list above it.
                List<Long> lstNext = TimeRuleUtil.calcNextOpTimeList(timeRule, refTime, 11, 3000L);
                List<Long> lstLast = TimeRuleUtil.calcLastOpTimeList(timeRule, refTime, 11, 3000L);

                // The target method is named by a string, so renaming showTimeAxis or changing its
                // parameters must be matched in this call and in the error path below.
                GuiUtil.invokeLater(TimeRulePanel.this, "showTimeAxis", new Object[]{lstNext, lstLast});
                String sXml = TimeRuleUtil.saveXML(timeRule);
                GuiUtil.invokeLater(jTxt_TimeRule, "setText", new Object[]{sXml});

                GuiUtil.expandTreeLater(jTreeRule, _rootNode, -1);
            } catch (Exception exp) {
                // On any failure the preview falls back to the reference row alone, and only the
                // message is printed unless debug is on.
                GuiUtil.invokeLater(TimeRulePanel.this, "showTimeAxis", new Object[]{null, null});
                System.err.println(exp.getMessage());
                if (ToolUtilities.isDebug())
                    exp.printStackTrace();
            }

        }
    };


    public void refreshTimeAxisLater() {
        // The token's content is never read; adding it only triggers the pooled handler.
        _lazyRefreshTimeAxis.add("GO");
    }


    /**
     * Called with lists from the refresh, or with nulls to clear. Each "last" time is inserted at
     * row 0, so the list shows in reverse above the reference row, and irow ends at the reference
     * row's index. Example: with three last and two next times, the rows run last2, last1, last0,
     * reference, next0, next1, and irow is 3. With nulls, irow 0 selects the single reference row.
     */
    public void showTimeAxis(List<Long> lstNext, List<Long> lstLast) {
        while (_model.getRowCount() > 0) {
            _model.removeRow(0);
        }
        _model.addRow(new Object[]{" ---- " + dfcutil.getString("Reference Time") + " ---- "});
        if (lstNext != null) {
            for (Long L : lstNext) {
                _model.addRow(new Object[]{ToolUtilities.time2String(L, false)});
            }
        }
        int irow = 0;
        if (lstLast != null) {
            for (Long L : lstLast) {
                irow++;
                _model.insertRow(0, new Object[]{ToolUtilities.time2String(L, false)});
            }
        }


        jTbl_TimeAxis.setRowSelectionInterval(irow, irow);
        jTbl_TimeAxis.scrollRectToVisible(jTbl_TimeAxis.getCellRect(irow, 0, false));
    }

    /**
     * Picks the editor by the node's current rule class, which matches the editor that
     * OnTreeSelChange showed, then stores that editor's rebuilt rule in the node. If the editor
     * throws, the node keeps its old rule and the trace is printed.
     */
    public void OnRuleItemChanged(RuleNode selNode) {
        if (selNode == null) return;
        try {
            TimeRule newRule = null;
            if (selNode.getRule() instanceof TimePointRule) {
                newRule = jTimePointPanel.getValue();
            } else if (selNode.getRule() instanceof TimeCycleRule) {
                newRule = jTimeCyclePanel.getValue();
            } else if (selNode.getRule() instanceof SecondCycleRule) {
                newRule = jSecondCyclePanel.getValue();
            } else if (selNode.getRule() instanceof TimeUserRule) {
                newRule = jUserDefinePanel.getValue();
            } else {
                newRule = jRuleItemPanel.getValue();
            }
            selNode.setRule(newRule);
            GuiUtil.updateTreeNode(jTreeRule, selNode);
            refreshTimeAxisLater();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }


    public TimeRule getDataFromGui() {
        // Any root children after the first are ignored when the rule is built.
        if (_rootNode.getChildCount() <= 0) return null;

        RuleNode node = (RuleNode) _rootNode.getChildAt(0);
        return getRuleFromNode(node);

    }

    /**
     * Leaf rules are returned as the same objects held in the nodes. Group rules are built new
     * from the current child nodes, skipping children that give null. A node whose rule is neither
     * a known leaf nor an And/Or yields null, which drops that whole subtree from the parent.
     */
    public TimeRule getRuleFromNode(RuleNode node) {
        if (node.getRule() == null) {
            return null;
        }


        if ((node.getRule() instanceof TimeCycleRule) || (node.getRule() instanceof TimePointRule) || (node.getRule() instanceof FlowScheduleRule) || (node.getRule() instanceof TimeUserRule) || (node.getRule() instanceof SecondCycleRule)) {
            return node.getRule();
        }

        TimeRuleGroup pRule = null;
        if (node.getRule() instanceof TimeRuleAnd) {
            pRule = new TimeRuleAnd();
        } else if (node.getRule() instanceof TimeRuleOr) {
            pRule = new TimeRuleOr();
        } else return null;

        int iCnt = node.getChildCount();
        for (int i = 0; i < iCnt; i++) {
            TimeRule childRule = getRuleFromNode((RuleNode) node.getChildAt(i));
            if (childRule != null) pRule.addChildRule(childRule);
        }

        return pRule;
    }

    public RuleNode getSelectNode() {
        return (RuleNode) GuiUtil.getTreeSelectedNode(jTreeRule);
    }

    public void OnBtnDelete() {
        RuleNode selNode = getSelectNode();
        if (selNode == null) return;
        // Removes the selected node together with its subtree; the preview is then refreshed from
        // what remains.
        GuiUtil.removeTreeNode(jTreeRule, selNode);
        refreshTimeAxisLater();
    }


    /**
     * The parent is the root only while the tree is empty; after that it is the selected node, and
     * with no selection nothing is added. Only FlowScheduleRule parents are refused here, and the
     * refusal reaches the user through actionPerformed. Other leaf parents are blocked because
     * OnTreeSelChange disables the add buttons for them.
     */
    public void addNewNode(TimeRule newRule) throws Exception {
        RuleNode pNode = null;
        if (_rootNode.getChildCount() <= 0) {
            pNode = _rootNode;
        } else {
            pNode = getSelectNode();
        }
        if (pNode == null) return;

        if (pNode.getRule() != null && pNode.getRule() instanceof FlowScheduleRule) {
            throw new Exception(dfcutil.getString("Can not add child rule to rule"));
        }

        RuleNode newNode = new RuleNode(newRule);
        pNode.add(newNode);
        GuiUtil.updateTreeNode(jTreeRule, pNode);
        GuiUtil.expandTreeLater(jTreeRule, _rootNode, -1);
        // Selecting the new node fires OnTreeSelChange, which opens that node's editor right away.
        jTreeRule.setSelectionPath(new TreePath(newNode.getPath()));
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_Delete) {
                OnBtnDelete();
            } else if (e.getSource() == jBtn_And) {
                addNewNode(new TimeRuleAnd());
            } else if (e.getSource() == jBtn_Or) {
                addNewNode(new TimeRuleOr());
            } else if (e.getSource() == jBtn_Rule) {
                addNewNode(new FlowScheduleRule());
            } else if (e.getSource() == jBtn_TimePointRule) {
                addNewNode(new TimePointRule());
            } else if (e.getSource() == jBtn_CycleRule) {
                addNewNode(new TimeCycleRule());
            } else if (e.getSource() == jBtn_SecondCycleRule) {
                addNewNode(new SecondCycleRule());
            } else if (e.getSource() == jBtn_UserDefineRule) {
                addNewNode(new TimeUserRule());
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }


}
