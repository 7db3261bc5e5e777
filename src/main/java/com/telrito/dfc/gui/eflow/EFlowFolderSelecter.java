/*
 * Presents the flow folder hierarchy as a checkbox tree and reports the checked folders as a set
 * of RDN strings. A hidden root holds three top nodes, one each for the fixed, scheduled and
 * stream flow roots; these are built lazily once and reused, and every folder beneath them is
 * loaded recursively from the dfc interface. Selections are passed as sets of RDNs, in which the
 * "SELECT_ALL_FLAG" string stands for every node. reloadData saves the current selection, rebuilds
 * all three subtrees and then reapplies the selection.
 */
package com.telrito.dfc.gui.eflow;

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

public class EFlowFolderSelecter extends JPanel
{
    /**
     * User object of the hidden root node; if the NamedMO constructor throws, it stays null and
     * the root is still built around it.
     */
    NamedMO _vmoRoot;
    /**
     * Tree node whose icon and label depend on its user object: the three flow roots get fixed
     * localized labels, other ManagedData show getName, and anything else shows its string form.
     */
    public class FolderNode extends JCheckBoxTree.JCheckNode
    {
        public FolderNode(Object obj){
            super(obj);
            this.setIcon(GuiResource.getIcon("open_folder_16.png"));
            if(obj instanceof ManagedData){
                if(obj instanceof FixedFlowRoot)this.setIcon(GuiResource.getIcon("dfc/flow_folder_22.png"));
                else if(obj instanceof ScheduledFlowRoot)this.setIcon(GuiResource.getIcon("dfc/schedulefolder_22.png"));
                else if(obj instanceof StreamFlowRoot)this.setIcon(GuiResource.getIcon("dfc/stream_flow.png"));
            }
        }
        public ManagedData getMo() {
    	     // Null for user objects that are not ManagedData; loadChildFolder stops at such nodes
    	     // and selectNode can only check them through the all flag.
    	     return this.getUserObject()!=null&&this.getUserObject() instanceof ManagedData?(ManagedData)this.getUserObject():null;
        }
        public String toString() {
          Object obj=this.getUserObject();
          if(obj instanceof ManagedData) {
              if(obj instanceof FixedFlowRoot)return dfcutil.getString("Fixed Periodic");
              else if(obj instanceof ScheduledFlowRoot)return dfcutil.getString("Scheduled Flow");
              else if(obj instanceof StreamFlowRoot)return dfcutil.getString("Streaming Flow");
              else return ((ManagedData)obj).getName();
          }
          return ""+obj;
        }
    }
    
    JCheckBoxTree jChk_Tree;
    public EFlowFolderSelecter() {
        try {
			  _vmoRoot = new NamedMO("VMO");
		  } catch (McValidationException exp) {
             exp.printStackTrace();
		  }
    	  _rootNode=new FolderNode(_vmoRoot);
    	  // The root has no checkbox and, with setRootVisible(false) below, stays hidden, so the
    	  // three flow roots show as the top level.
    	  _rootNode.setShowCheckBox(false);
          jChk_Tree = new JCheckBoxTree(_rootNode, false, false, true, true);
          // The getters create a flow root node only while its field is null, so the first
          // reloadData builds all three.
          _fixFlowRoot=null;
          _schFlowRoot=null;
          _strFlowRoot=null;
          this.setLayout(new GridLayout(1,1));
          this.add(new JScrollPane(jChk_Tree));
          jChk_Tree.setEditable(true);
          jChk_Tree.setRootVisible(false);
          
          this._rootNode.setIcon(GuiResource.getIcon("open_folder_16.png"));
          
          reloadData();
          // Height follows the rows visible after the load and expansion, at 22 pixels each; for
          // example, 10 rows give a preferred size of 350 by 220.
          this.setPreferredSize(new Dimension(350, jChk_Tree.getRowCount()*22));
    }
    
    FolderNode _rootNode;
    FolderNode _fixFlowRoot;
    FolderNode _schFlowRoot;
    FolderNode _strFlowRoot;
    
    /**
     * Created at most once; a failure in the dfc lookup is rethrown unchecked through
     * ToolUtilities. The icon set here replaces the one chosen by the FolderNode constructor, and
     * reloadData reinserts this same node object on every reload.
     */
    public FolderNode getFixRoot() {
	  	if(_fixFlowRoot==null) {
	  		try {
	  			_fixFlowRoot=new FolderNode(dfcutil.getDfcIntf().getFixedFlowRoot());
	  		}catch(Exception exp) {
	  			ToolUtilities.throwRuntimeException(exp);
	  		}
	  		_fixFlowRoot.setIcon(GuiResource.getIcon("dfc/flow_folder_22.png"));
	  	}
	  	return _fixFlowRoot;
    }

    public FolderNode getSchRoot() {
	  	if(_schFlowRoot==null) {
	  		try {
	  			_schFlowRoot=new FolderNode(dfcutil.getDfcIntf().getScheduledFlowRoot());
	  		}catch(Exception exp) {
	  			ToolUtilities.throwRuntimeException(exp);
	  		}
	  		_schFlowRoot.setIcon(GuiResource.getIcon("dfc/schedulefolder_22.png"));
	  	}
	  	return _schFlowRoot;
    }
    
    public FolderNode getStrRoot() {
  	  	if(_strFlowRoot==null) {
  	  		try {
  	  			_strFlowRoot=new FolderNode(dfcutil.getDfcIntf().getStreamFlowRootRoot());
  	  		}catch(Exception exp) {
  	  			ToolUtilities.throwRuntimeException(exp);
  	  		}
  	  		_strFlowRoot.setIcon(GuiResource.getIcon("dfc/stream_flow_24.png"));
  	  	}
  	  	return _strFlowRoot;
      }
    
    public void reloadData() {
    	// The selection is read before the nodes are removed, because the rebuilt nodes start out
    	// unchecked; it is reapplied at the end with quiet set to false.
    	Set<String> orgSel=getSelectFolders();
    	GuiUtil.removeTreeNodeChildren(jChk_Tree,_rootNode);
    	try {
    	   GuiUtil.insertTreeNode(jChk_Tree,_rootNode,getFixRoot());
    	   this.loadChildFolder(getFixRoot());
    	   
    	   GuiUtil.insertTreeNode(jChk_Tree,_rootNode,getSchRoot());
    	   this.loadChildFolder(getSchRoot());
    	   
    	   GuiUtil.insertTreeNode(jChk_Tree,_rootNode,getStrRoot());
    	   this.loadChildFolder(getStrRoot());
    	   
     	   GuiUtil.expandTree(jChk_Tree,_rootNode,2);
    	}catch(Throwable err) {
    		err.printStackTrace();
    	}
    	this.selectNode(_rootNode,orgSel,false);
    }
    
    public void selectAll(boolean quiet) {
    	selectNode(_rootNode,new TreeSet(ToolUtilities.newArrayList(new Object[] {"SELECT_ALL_FLAG"})),quiet);
    }
    
    
    /**
     * Walks the subtree depth-first and sets every node's checked state, so nodes absent from sel
     * are cleared, not left as they were. A node is checked when sel holds the all flag or its
     * MO's RDN.
     */
    public void selectNode(FolderNode node,Set<String> sel,boolean quiet) {
    	if(sel.contains("SELECT_ALL_FLAG")||node.getMo()!=null&&sel.contains(node.getMo().getRDN())) {
    		node.setChecked(true, quiet);
    	}else {
    		node.setChecked(false, quiet);
    	    }
    	int cnt=node.getChildCount();
    	for(int i=0;i<cnt;i++) {
    	     this.selectNode((FolderNode)node.getChildAt(i),sel,quiet);
    	    }
    }
    
    /**
     * Clears the node's children, then adds the flow, fixed flow and stream flow child folders of
     * its RDN and recurses into each one, so the whole hierarchy is loaded eagerly. The first list
     * returned is extended with addAll, so it must be mutable.
     */
    public void loadChildFolder(FolderNode node)throws Exception {
    	GuiUtil.removeTreeNodeChildren(jChk_Tree,node);
    	if(node.getMo()==null) return;
        List lstMos=dfcutil.getDfcIntf().getChildFlowFolder(node.getMo().getRDN()); 
        lstMos.addAll(dfcutil.getDfcIntf().getChildFixFlowFolder(node.getMo().getRDN()));
        lstMos.addAll(dfcutil.getDfcIntf().getChildStreamFlowFolder(node.getMo().getRDN()));
        for(Object mo:lstMos) {
        	FolderNode cnode=new FolderNode(mo);
        	GuiUtil.insertTreeNode(jChk_Tree,node,cnode);
            loadChildFolder(cnode);
        }
        
    }
    
    public Set<String> getSelectFolders() {
    	Set<String> sel=new TreeSet<String>();
    	// When all three top roots are checked, only the flag is returned, not the individual
    	// RDNs; selectNode turns that flag back into checking every node.
    	if(this.getFixRoot().isChecked()&&this.getSchRoot().isChecked()&&this.getStrRoot().isChecked()) {
    		sel.add("SELECT_ALL_FLAG");
    		return sel;
    	}
    	List<FolderNode> lstSelNodes=jChk_Tree.getCheckedNode(_rootNode); 
    	for(FolderNode node:lstSelNodes) {
    		sel.add(node.getMo().getRDN());
    	}
    	return sel;
    }
}
