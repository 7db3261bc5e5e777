/*
 * Shows the flow folders as a checkbox tree with three top-level roots, one each for fixed
 * periodic, scheduled and streaming flows, under a hidden root that wraps a NamedMO. The three
 * root nodes are fetched from the server once and reused. reloadData rebuilds every subtree
 * recursively from the server and reapplies the previously checked folders. getSelectFolders
 * reports the checked folders as a set of RDNs, or as a single SELECT_ALL_FLAG marker when all
 * three roots are checked. selectNode applies a set in that same form.
 */
package com.telrito.dfc.gui.CustomView;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JCheckBoxTree;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.datacore.FixedFlowRoot;
import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;
import modeldef.com.telrito.dfc.datacore.StreamFlowRoot;

public class FlowFolderSelecter extends JPanel {
    NamedMO            _vmoRoot;
    FolderNode         _rootNode;
    JCheckBoxTree      jChk_Tree;
    
    /**
     * The icon is chosen from the user object's type, and falls back to an open folder for
     * anything else.
     */
    public class FolderNode extends JCheckBoxTree.JCheckNode {
        public FolderNode(Object obj) {
            super(obj);
            setIcon(GuiResource.getIcon("open_folder_16.png"));
            if (obj instanceof ManagedData) {
                if(obj instanceof FixedFlowRoot) {
                    setIcon(GuiResource.getIcon("dfc/flow_folder_22.png"));
                }else if(obj instanceof ScheduledFlowRoot){
                    setIcon(GuiResource.getIcon("dfc/schedulefolder_22.png"));
                }else if(obj instanceof StreamFlowRoot){
                    setIcon(GuiResource.getIcon("dfc/stream_flow.png"));
                }
            }
        }
        /**
         * Returns null for the hidden root and for any user object that is not ManagedData.
         */
        public ManagedData getMo() {
            return getUserObject() != null && getUserObject() instanceof ManagedData ? (ManagedData) getUserObject() : null;
        }

        /**
         * The three root types show fixed localized labels instead of their names. Other
         * ManagedData shows its name, and anything else is shown through string concatenation.
         */
        public String toString() {
            Object obj = getUserObject();
            if (obj instanceof ManagedData) {
                if(obj instanceof FixedFlowRoot) {
                    return dfcutil.getString("Fixed Periodic");
                }
                if(obj instanceof ScheduledFlowRoot) {
                    return dfcutil.getString("Scheduled Flow");
                }
                if(obj instanceof StreamFlowRoot) {
                    return dfcutil.getString("Streaming Flow");
                }
                return ((ManagedData) obj).getName();
            }
            return "" + obj;
        }
    }

    public FlowFolderSelecter() {
        try {
            // If the NamedMO cannot be built, _vmoRoot stays null, the hidden root wraps null, and
            // its getMo returns null.
            _vmoRoot = new NamedMO("VMO");
        } catch (McValidationException exp) {
            exp.printStackTrace();
        }
        _rootNode = new FolderNode(_vmoRoot);
        _rootNode.setShowCheckBox(false);
        jChk_Tree = new JCheckBoxTree(_rootNode, false, false, true, true);
        setLayout(new GridLayout(1, 1));
        add(new JScrollPane(jChk_Tree));
        jChk_Tree.setEditable(true);
        jChk_Tree.setRootVisible(false);
        _rootNode.setIcon(GuiResource.getIcon("open_folder_16.png"));
        // The tree is loaded and expanded before its row count sets the preferred height. For
        // example, 10 visible rows give 350 by 220.
        reloadData();
        setPreferredSize(new Dimension(350, jChk_Tree.getRowCount()*22));
    }
    
    /**
     * Each root is created on first access and never reset. reloadData therefore reinserts the
     * same node objects, and their checked state survives until selectNode overwrites it.
     */
    FolderNode _fixFlowRoot = null;
    FolderNode _schFlowRoot = null;
    FolderNode _strFlowRoot = null;
    public FolderNode getFixRoot() {
    	if(_fixFlowRoot==null) {
	    	try {
				_fixFlowRoot = new FolderNode(dfcutil.getDfcIntf().getFixedFlowRoot());
			} catch (Exception exp) {
				ToolUtilities.throwRuntimeException(exp);
			}
	    	// This overrides the icon that the FolderNode constructor chose for this root.
	    	_fixFlowRoot.setIcon(GuiResource.getIcon("dfc/flow_folder_22.png"));
    	}
    	return _fixFlowRoot;
    }
    public FolderNode getSchRoot() {
    	if(_schFlowRoot==null) {
	    	try {
	    		_schFlowRoot = new FolderNode(dfcutil.getDfcIntf().getScheduledFlowRoot());
			} catch (Exception exp) {
				ToolUtilities.throwRuntimeException(exp);
			}
	    	_schFlowRoot.setIcon(GuiResource.getIcon("dfc/schedulefolder_22.png"));
    	}
    	return _schFlowRoot;
    }
    public FolderNode getStrRoot() {
    	if(_strFlowRoot==null) {
	    	try {
	    		_strFlowRoot = new FolderNode(dfcutil.getDfcIntf().getStreamFlowRootRoot());
			} catch (Exception exp) {
				ToolUtilities.throwRuntimeException(exp);
			}
    		// This sets a different icon from the one the FolderNode constructor assigns to a
    		// streaming root.
    		_strFlowRoot.setIcon(GuiResource.getIcon("dfc/stream_flow_24.png"));
    	}
    	return _strFlowRoot;
    }
    public void reloadData() {
        // The current selection is taken before the tree is cleared. On the first call, from the
        // constructor, this also fetches the three roots, and nothing is checked yet.
        Set<String> orgSel = getSelectFolders();
        GuiUtil.removeTreeNodeChildren(jChk_Tree,_rootNode);
        try {
	        GuiUtil.insertTreeNode(jChk_Tree,_rootNode,getFixRoot());
	        loadChildFolder(getFixRoot());
	        GuiUtil.insertTreeNode(jChk_Tree,_rootNode,getSchRoot());
	        loadChildFolder(getSchRoot());
	        GuiUtil.insertTreeNode(jChk_Tree,_rootNode,getStrRoot());
	        loadChildFolder(getStrRoot());
	        GuiUtil.expandTree(jChk_Tree,_rootNode,2);
        }catch(Throwable err) {
        	err.printStackTrace();
        }
        selectNode(_rootNode, orgSel,false);
    }
    public void selectAll(boolean quiet) {
    	// A set holding only the flag makes selectNode check every node.
    	selectNode(_rootNode, new TreeSet<>(ToolUtilities.newArrayList(new Object[]{"SELECT_ALL_FLAG"})),quiet);
    }
    public void selectNode(FolderNode node,Set<String> sel,boolean quiet) {
        // The walk is depth-first, and every node is explicitly set on or off. For example, the
        // set {"A"} checks only the node whose RDN is A and unchecks all the others, including
        // previously checked ones.
        if(sel.contains("SELECT_ALL_FLAG")||(node.getMo()!=null&&sel.contains(node.getMo().getRDN()))) {
        	node.setChecked(true, quiet);
        }else {
        	node.setChecked(false, quiet);
        }
        int cnt = node.getChildCount();
        for(int i=0;i<cnt;i++) {
        	FolderNode cnode = (FolderNode)node.getChildAt(i);
        	selectNode(cnode,sel,quiet);
        }
    }
    public void loadChildFolder(FolderNode node) throws Exception {
        // Existing children are cleared first, so reloading a node does not duplicate its subtree.
        GuiUtil.removeTreeNodeChildren(jChk_Tree,node);
        if(node.getMo()==null){
            return ;
        }
        // Three child lists are merged by adding to the list this call returns, so that list must
        // accept additions. Each folder costs three server calls before the method recurses into
        // its children.
        List lstMos = dfcutil.getDfcIntf().getChildFlowFolder(node.getMo().getRDN());
        lstMos.addAll(dfcutil.getDfcIntf().getChildFixFlowFolder(node.getMo().getRDN()));
        lstMos.addAll(dfcutil.getDfcIntf().getChildStreamFlowFolder(node.getMo().getRDN()));
        for (Object mo : lstMos){
            FolderNode cnode = new FolderNode(mo);
	        GuiUtil.insertTreeNode(jChk_Tree,node,cnode);
	        loadChildFolder(cnode);
        }
    }


    public Set<String> getSelectFolders() {
        Set<String> sel = new TreeSet<String>();
        // When all three roots are checked, the single flag replaces the individual RDNs, and
        // selectNode later expands it back into "check everything".
        if(getFixRoot().isChecked()&&getSchRoot().isChecked()&&getStrRoot().isChecked()) {
            sel.add("SELECT_ALL_FLAG");
            return sel;
        }
        List<FolderNode> lstSelNodes = jChk_Tree.getCheckedNode(_rootNode);
        for(FolderNode node:lstSelNodes) {
           // Every checked node contributes its RDN, and the TreeSet removes duplicates and keeps
           // the RDNs sorted.
           sel.add(node.getMo().getRDN()); 
        }    
        return sel;
    }
}
