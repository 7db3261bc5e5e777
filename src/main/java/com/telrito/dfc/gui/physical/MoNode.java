/*
 * Tree node wrapping one managed model object. It shows a named object's name, or otherwise the
 * object's toString, and orders nodes by that text. It also stores paging state (the multi-page
 * flag, the page start position and the child count), which callers set and read; the node itself
 * never uses it.
 */
package com.telrito.dfc.gui.physical;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import javax.swing.tree.DefaultMutableTreeNode;

import modeldef.com.telrito.dfc.NamedMO;

public class MoNode extends DefaultMutableTreeNode implements Comparable {
    public ManagedData mo;

    protected boolean multiPage = false; //是否为多页数据
    protected int currentPos = 0; //当前页数据开始位置
    protected int childMoCount = 0; //子mo总数

    public MoNode(ManagedData node) {
        // The object becomes both the Swing user object and the public mo field, so reassigning mo
        // later does not change the user object.
        super(node);
        mo = node;
    }

    public ManagedData getMo() {
        return mo;
    }

    public String getMoID() {
        return mo == null ? null : mo.getRDN();
    }

    public String toString() {
        return getNodeText(mo);
    }

    public static String getNodeText(ManagedData mo) {
        if (mo == null) return "";
        if (mo instanceof NamedMO) return ((NamedMO) mo).getName();
        return mo.toString();
    }

    public boolean isMultiPage() {
        return multiPage;
    }

    public void setMultiPage(boolean multiPage) {
        this.multiPage = multiPage;
    }

    public int getCurrentPos() {
        return currentPos;
    }

    public void setCurrentPos(int currentPos) {
        this.currentPos = currentPos;
    }

    public int getChildMoCount() {
        return childMoCount;
    }

    public void setChildMoCount(int childMoCount) {
        this.childMoCount = childMoCount;
    }

    @Override
    public int compareTo(Object o) {
        // A null argument returns 1, which sorts null before this node. Otherwise both sides are
        // compared by their display text through ToolUtilities.compareString.
        if (o == null) return 1;
        return ToolUtilities.compareString(toString(), o.toString());
    }
}
