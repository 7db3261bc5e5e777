/*
 * Edits a nested filter rule as a tree, where And/Or operator nodes hold child rules and leaf
 * nodes hold single name-value conditions. showData loads a rule by walking operator children
 * recursively, and the toolbar adds or removes nodes under the selected operator. Selecting a node
 * shows either the And/Or combo or the condition editor, whose edits are written back into the
 * node. getDataFromGui rebuilds a fresh rule from the first top-level node. showFilterDialog runs
 * this cycle in a modal dialog and throws CancelOperation when the dialog is dismissed.
 */
package com.telrito.dfc.gui.psm;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.OPNameValue;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class JMoFilterPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = -1803226682629102072L;

    /**
     * Every toolbar button registers this panel as its listener, and actionPerformed tells the
     * buttons apart by comparing the event source.
     */
    JButton                   jBtn_And         = GuiUtil.createToolButton("dfc/and.png", dfcutil.getString("Add And Node"), this);
    JButton                   jBtn_Or          = GuiUtil.createToolButton("dfc/or.png", dfcutil.getString("Add Or Node"), this);
    JButton                   jBtn_Rule        = GuiUtil.createToolButton("etl/filter.png", dfcutil.getString("Add Rule"), this);

    JButton                   jBtn_Delete      = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);
    JButton                   jBtn_DeleteAll   = GuiUtil.createToolButton("remove_all.png", dfcutil.getString("Clear All Rule"), this);

    /**
     * These strings are the combo items and are also what showAndOrValue selects and
     * OnAndOrChanged compares against, so all three must agree.
     */
    public static String      OP_AND           = "And";
    public static String      OP_OR            = "Or";
    JComboBox<String>         jCmb_AndOr       = new JComboBox<String>(new String[] { OP_AND, OP_OR });

    /**
     * The editor forwards each edit to OnRuleItemChanged and asks the outer panel for attribute
     * labels and visibility, so subclasses can change both without touching the editor.
     */
    JMoFilterNvPanel          jNvPanel         = new JMoFilterNvPanel() {
        private static final long serialVersionUID = -7557525303109386570L;

        @Override
        public void OnDataChanged() {
            JMoFilterPanel.this.OnRuleItemChanged();
        }

        public String getAttrLabel(Attribute attr) {
                                                        return JMoFilterPanel.this.getMoAttrLabel(attr);
                                                    }

        public boolean isFeildVisible(Attribute attr) {
                                                        Boolean overwriteVisible = JMoFilterPanel.this.isMOAttrVisible(attr);
                                                        // A null answer from isMOAttrVisible means no
                                                        // override, so the editor's own visibility rule
                                                        // applies.
                                                        if (overwriteVisible != null) return overwriteVisible;

                                                        return super.isFeildVisible(attr);
                                                    }

    };

    /**
     * Hook for subclasses: null keeps the editor's default visibility, while TRUE or FALSE forces
     * the field shown or hidden.
     */
    public Boolean isMOAttrVisible(Attribute attr) {
        return null;
    }

    public String getMoAttrLabel(Attribute attr) {
        return attr.getNameText();
    }

    /**
     * Tree node that carries one rule; only the hidden root has a null rule, and toString supplies
     * the default cell text from the rule name.
     */
    static class RuleNode extends DefaultMutableTreeNode {
        private static final long serialVersionUID = 1053286774052967714L;

        NameValuePair<?>          _nv;

        public RuleNode(NameValuePair<?> nv) {
            _nv = nv;
        }

        public void setRule(NameValuePair<?> nv) {
            _nv = nv;
        }

        public NameValuePair<?> getRule() {
            return _nv;
        }

        @Override
        public String toString() {
            return (_nv == null) ? "" : _nv.getName();
        }
    }

    /**
     * The root is hidden, holds no rule and is meant to have at most one child, the top-level rule
     * read by getDataFromGui.
     */
    RuleNode            _rootNode   = new RuleNode(null);
    JTree               jTreeRule   = new JTree(_rootNode);

    DefaultTreeCellRenderer _myRenderer = new DefaultTreeCellRenderer() {
                                            private static final long serialVersionUID = -3398251437444288050L;

                                            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                                                    int row, boolean hasFocus) {
                                                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                                                if (value instanceof RuleNode) {
                                                    RuleNode ruleNode = (RuleNode) value;
                                                    // And and Or are tested before the general operator
                                                    // type, so only other operator kinds get the folder
                                                    // icon.
                                                    if (ruleNode.getRule() instanceof AndOPNameValue) {
                                                        setIcon(GuiResource.getIcon("dfc/and.png"));
                                                    } else if (ruleNode.getRule() instanceof OrOPNameValue) {
                                                        setIcon(GuiResource.getIcon("dfc/or.png"));
                                                    } else if (ruleNode.getRule() instanceof OPNameValue) {
                                                        setIcon(GuiResource.getIcon("open_folder_16.png"));
                                                    } else {
                                                        setIcon(GuiResource.getIcon("etl/filter.png"));
                                                        if (ruleNode.getRule() != null) {
                                                            // Leaf conditions show their full condition text
                                                            // rather than just the name used by toString.
                                                            setText(ruleNode.getRule().toRealString());
                                                        }
                                                    }
                                                }

                                                return this;
                                            }
                                        };

    public JMoFilterPanel() {
        jbInit();
        setPreferredSize(new Dimension(400, 300));
    }

    public void jbInit() {

        jTreeRule.setRootVisible(false);
        // Single selection keeps getSelectNode and every per-node action working on exactly one
        // node.
        jTreeRule.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        jTreeRule.setRowHeight(21);
        jTreeRule.setCellRenderer(_myRenderer);
        jTreeRule.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                OnTreeSelChange();
            }
        });

        Box mainBox = Box.createVerticalBox();

        mainBox.add(MBox.createToolBar(22, new Component[] {
                jBtn_And, jBtn_Or, jBtn_Rule,
                MBox.HSeperator(), jBtn_Delete,
                MBox.HGlue(), jBtn_DeleteAll }));
        mainBox.add(new JScrollPane(jTreeRule));

        mainBox.add(jCmb_AndOr);
        mainBox.add(jNvPanel);

        // Both editors stay hidden until OnTreeSelChange shows the one matching the selected node.
        jCmb_AndOr.setVisible(false);
        jNvPanel.setVisible(false);
        jCmb_AndOr.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                OnAndOrChanged();

            }
        });

        // A 1x1 grid makes the box fill the whole panel.
        setLayout(new GridLayout(1, 1));
        add(mainBox);
    }

    public RuleNode getSelectNode() {
        return (RuleNode) GuiUtil.getTreeSelectedNode(jTreeRule);
    }

    /**
     * An empty tree attaches the new node directly under the root whatever is selected, so the
     * first node becomes the top-level rule. Otherwise the node goes under the selection; with
     * nothing selected it returns quietly, and a selected leaf throws, which actionPerformed shows
     * as an error.
     */
    public void addNewNode(NameValuePair<?> nv) throws Exception {
        RuleNode pNode = null;

        if (_rootNode.getChildCount() <= 0) {
            pNode = _rootNode;
        } else {
            pNode = getSelectNode();
        }
        if (pNode == null) return;
        if (pNode.getRule() != null && !(pNode.getRule() instanceof OPNameValue)) {
            throw new Exception(dfcutil.getString("Can not add child rule to rule"));
        }

        RuleNode newNode = new RuleNode(nv);
        pNode.add(newNode);

        GuiUtil.updateTreeNode(jTreeRule, pNode);
        // Selecting the new node fires OnTreeSelChange, which opens the editor for it at once.
        GuiUtil.expandTreeLater(jTreeRule, _rootNode, -1);
        jTreeRule.setSelectionPath(new TreePath(newNode.getPath()));
    }

    public void OnBtnDelete() {
        RuleNode selNode = getSelectNode();
        if (selNode == null) return;

        // Removes the selected node together with its whole subtree.
        GuiUtil.removeTreeNode(jTreeRule, selNode);
    }

    public void OnBtnDeleteAll() {
        GuiUtil.removeTreeNodeChildren(jTreeRule, _rootNode);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_Delete) {
                OnBtnDelete();
            } else if (e.getSource() == jBtn_DeleteAll) {
                OnBtnDeleteAll();
            } else if (e.getSource() == jBtn_And) {
                // New operators start with a null child list, because their children live as tree
                // nodes and are gathered only by getRuleFromNode.
                addNewNode(new AndOPNameValue(null));
            } else if (e.getSource() == jBtn_Or) {
                addNewNode(new OrOPNameValue(null));
            } else if (e.getSource() == jBtn_Rule) {
                addNewNode(newDefaultNvRule());
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(this, exp);
        }

    }

    /**
     * Default condition for a new leaf; subclasses can override it to start from a different
     * attribute.
     */
    public NameValuePair<?> newDefaultNvRule() {
        return new LikeNameValuePair("guid", "%%");
    }

    /**
     * Resets every control, then enables only what fits the selection. An operator allows adding
     * children, deleting and switching And/Or, while a leaf allows deleting and editing. With
     * nothing selected, the add buttons are enabled only while the tree is empty, so the first
     * node can still be created.
     */
    public void OnTreeSelChange() {
        jNvPanel.setVisible(false);
        jCmb_AndOr.setVisible(false);

        jBtn_And.setEnabled(false);
        jBtn_Or.setEnabled(false);
        jBtn_Rule.setEnabled(false);
        jBtn_Delete.setEnabled(false);

        RuleNode node = (RuleNode) GuiUtil.getTreeSelectedNode(jTreeRule);

        if (node != null && node.getRule() != null) {
            if (node.getRule() instanceof OPNameValue) {
                jBtn_And.setEnabled(true);
                jBtn_Or.setEnabled(true);
                jBtn_Rule.setEnabled(true);
                jBtn_Delete.setEnabled(true);
                jCmb_AndOr.setVisible(true);
                showAndOrValue(node.getRule());
            } else {
                jBtn_Delete.setEnabled(true);
                jNvPanel.setVisible(true);
                try {
                    // The editor needs the model stored by showData, so showData must run before a
                    // leaf is selected.
                    jNvPanel.showValue(_model, node.getRule());
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        } else {
            if (_rootNode.getChildCount() <= 0) {
                jBtn_And.setEnabled(true);
                jBtn_Or.setEnabled(true);
                jBtn_Rule.setEnabled(true);
            }
        }
    }

    Model _model = null;

    public void showData(Model model, NameValuePair<?> nv) {
        _model = model;
        _rootNode.removeAllChildren();
        // A null rule leaves the tree empty, which later makes getDataFromGui return null.
        insertRule(nv, null);
        GuiUtil.expandTreeLater(jTreeRule, _rootNode, -1);
    }

    /**
     * Recursively mirrors a rule into nodes, where an operator's value is its list of child rules.
     * For example, And[a, Or[b, c]] yields an And node with children a and Or, and the Or node
     * gets children b and c.
     */
    public RuleNode insertRule(NameValuePair<?> rule, RuleNode pNode) {
        if (rule == null) return null;
        if (pNode == null) pNode = _rootNode;

        RuleNode newNode = new RuleNode(rule);
        pNode.add(newNode);

        List<NameValuePair> lstChildRules = null;
        if (rule instanceof OPNameValue) {
            lstChildRules = (List<NameValuePair>) ((OPNameValue) rule).getValue();
        }

        if (!ToolUtilities.isObjectEmpty(lstChildRules)) {
            for (NameValuePair<?> childRule : lstChildRules) {
                insertRule(childRule, newNode);
            }
        }

        return newNode;
    }

    /*---- 节点内容改变时回调 -----*/
    public void OnRuleItemChanged() {
        RuleNode selNode = getSelectNode();
        if (selNode == null) return;

        try {
            NameValuePair<?> newNv = jNvPanel.getData();
            selNode.setRule(newNv);
            GuiUtil.updateTreeNode(jTreeRule, selNode);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public NameValuePair<?> getDataFromGui() {
        // An empty tree gives null, meaning no filter.
        if (_rootNode.getChildCount() <= 0) return null;

        RuleNode node = (RuleNode) _rootNode.getChildAt(0);
        return getRuleFromNode(node);
    }

    /**
     * Operator nodes are rebuilt from their current child nodes and not from the rule they store,
     * so switching And/Or or editing children is always reflected. Children that yield null are
     * dropped, so an And node whose only child has a null rule returns an And with an empty list.
     */
    public NameValuePair<?> getRuleFromNode(RuleNode node) {
        if (node.getRule() == null) return null;
        if (node.getRule() instanceof OPNameValue) {
            List<NameValuePair> lstOp = new ArrayList<NameValuePair>();
            int iCnt = node.getChildCount();
            for (int i = 0; i < iCnt; i++) {
                NameValuePair<?> childRule = getRuleFromNode((RuleNode) node.getChildAt(i));
                if (childRule != null) {
                    lstOp.add(childRule);
                }
            }
            if (node.getRule() instanceof AndOPNameValue) {
                return new AndOPNameValue(lstOp);
            } else if (node.getRule() instanceof OrOPNameValue) {
                return new OrOPNameValue(lstOp);
            } else {
                // Only And and Or operators can be rebuilt; any other operator type fails here.
                throw new RuntimeException("Not supported");
            }
        } else {
            return node.getRule();
        }
    }

    boolean _isShowAndOrValue = false;

    /**
     * setSelectedItem fires the combo's action listener synchronously, and the flag stops
     * OnAndOrChanged from replacing the node's rule when a node is merely selected. The finally
     * block clears the flag even if selection throws.
     */
    public void showAndOrValue(NameValuePair<?> opNv) {
        _isShowAndOrValue = true;
        try {
            if (opNv instanceof AndOPNameValue) {
                jCmb_AndOr.setSelectedItem(OP_AND);
            } else if (opNv instanceof OrOPNameValue) {
                jCmb_AndOr.setSelectedItem(OP_OR);
            }
        } finally {
            _isShowAndOrValue = false;
        }

    }

    public void OnAndOrChanged() {
        if (_isShowAndOrValue) return;// selection set by showAndOrValue, not by the user
        RuleNode node = (RuleNode) GuiUtil.getTreeSelectedNode(jTreeRule);
        if (node == null || node.getRule() == null || !(node.getRule() instanceof OPNameValue)) return;

        try {
            // Concatenating with an empty string turns a null selection into text that matches
            // neither label, so the method returns without change.
            String sSelV = "" + jCmb_AndOr.getSelectedItem();
            if (ToolUtilities.isStringEqual(OP_AND, sSelV)) {
                // A fresh operator with a null list is enough, because the node's children stay in
                // the tree and getRuleFromNode collects them.
                node.setRule(new AndOPNameValue(null));
            } else if (ToolUtilities.isStringEqual(OP_OR, sSelV)) {
                node.setRule(new OrOPNameValue(null));
            } else {
                return;
            }
            GuiUtil.updateTreeNode(jTreeRule, node);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Thrown when the dialog is dismissed, so callers can tell cancel apart from a null result,
     * which means an empty filter.
     */
    public static class CancelOperation extends Exception {

        private static final long serialVersionUID = -2894552578220403326L;

    }

    public static NameValuePair<?> showFilterDialog(Component parent, Model model, NameValuePair<?> nv) throws CancelOperation {
        return showFilterDialog(null, parent, model, nv);
    }

    public static NameValuePair<?> showFilterDialog(JMoFilterPanel filterPanel, Component parent, Model model, NameValuePair<?> nv) throws CancelOperation {
        // A caller may pass a customised subclass instance; otherwise a default panel is used.
        if (filterPanel == null) filterPanel = new JMoFilterPanel();
        filterPanel.showData(model, nv);

        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(filterPanel, parent, dfcutil.getInstance(), true);
        dlg.pack();

        // Aligns the dialog's right edge with the parent's right edge, 2 pixels below it. For
        // example, a parent at x=100 and width 200 with a 250-wide dialog puts the dialog at x=50.
        dlg.setLocation(parent.getLocationOnScreen().x + parent.getWidth() - dlg.getWidth(), parent.getLocationOnScreen().y + parent.getHeight() + 2);

        // A true result means the user confirmed, so the tree is converted back into a rule.
        if (dlg.showModel(true)) {
            return filterPanel.getDataFromGui();
        } else {
            throw new CancelOperation();
        }
    }
}
