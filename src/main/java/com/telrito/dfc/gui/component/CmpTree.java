/*
 * Extends the home tree view with a read-only, light-yellow description area under the tree, shown
 * only when the selected component has a description. Asked for the children of a missing or empty
 * node, it returns only _cmpRoot, so the tree starts there. selectFolder builds a one-off tree
 * that inserts only CmpFolder nodes, shows it fully expanded in a modal dialog and returns the
 * chosen folder or null.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.tree.TreeSelectionModel;

import modeldef.com.telrito.dfc.component.CmpFolder;
import modeldef.com.telrito.dfc.mda.CPIMBase;

public class CmpTree extends SvHomeTreeView {
    JTextArea jTxtDesc;

    @Override
    public void jbInit()
    {
        super.jbInit();

        jTxtDesc = new JTextArea();
        jTxtDesc.setLineWrap(true);
        // The height cap of 220 keeps a long description from crowding the tree; the width limit
        // is effectively unbounded.
        jTxtDesc.setMaximumSize(new Dimension(20000, 220));
        jTxtDesc.setEditable(false);
        jTxtDesc.setBackground(new Color(0xFF, 0xFF, 0xE6));

        this._mainBox.add(jTxtDesc);
        jTxtDesc.setVisible(false);
    }

    @Override
    public void OnTreeSelChange()
    {
        super.OnTreeSelChange();

        // Hiding first clears the previous description when the new selection has none.
        jTxtDesc.setVisible(false);
        MoNode node = this.getSelectedNode();
        if (node != null && CPIMBase.isComponentPIM(node.getMo()))
        {
            String desc = CPIMBase.getCmpDesc(node.getMo());

            if (!ToolUtilities.isStringEmpty(desc))
            {
                jTxtDesc.setText(desc);
                jTxtDesc.validate();
                jTxtDesc.setVisible(true);
            }
        }
    }

    @Override
    public List getChildList(MoNode pNode) throws Exception
    {
        if (pNode == null || pNode.mo == null) return ToolUtilities.newArrayList(new Object[]{_cmpRoot});
        return super.getChildList(pNode);
    }

    @SuppressWarnings("unchecked")
    public static CmpFolder selectFolder(Point ptScreen) {
        CmpTree tree = new CmpTree() {
            @Override
            public MoNode insertNode(MoNode root, ManagedData mo)
            {
                // Objects other than CmpFolder get no node in this picker tree.
                if (!(mo instanceof CmpFolder)) return null;
                return super.insertNode(root, mo);
            }
        };
        tree.getTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION); //选一个即可

        GuiUtil.expandTree(tree.getTree(), null, -1);

        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(tree, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
        dlg.setPreferredSize(new Dimension(250, 300));
        if (ptScreen != null)
        {
            dlg.setLocation(ptScreen);
        }
        dlg.pack();
        // A cancelled dialog yields null.
        if (!dlg.showModel(true)) return null;
        MoNode selNode = tree.getSelectedNode();
        // A selection that is empty or not a folder, such as the root, also yields null.
        if (selNode != null && selNode.mo != null && selNode.mo instanceof CmpFolder)
        {
            return (CmpFolder) selNode.mo;
        }
        return null;
    }
}
