/*
 * Shows requirements and their commitable backlogs as a checkbox tree loaded from the dfc
 * interface, so the user can check backlogs and read them back as objects or UUIDs. The
 * constructor builds the tree in jbInit and then calls refresh. refresh remembers the checked
 * backlogs, hands reloadData with (_root, true) to JWaitDialog by name, and rechecks nodes whose
 * RDN still matches. reloadData re-fetches a node's object and can rebuild its subtree through
 * reloadChildLoad. reloadChildLoad calls getChildList and insertNode, and insertNode recurses back
 * into reloadChildLoad, so everything below the node is loaded, stopping at backlog leaves.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JCheckBoxTree;
import com.project.gui.common.JWaitDialog;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.tree.TreeNode;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.Develop.DevRoot;

public class SvBacklogTreeView extends DFCBaseDockView {
	/**
	 * Placeholder backlog put first among the DevRoot's children, titled from the "Global
	 * Modified" string with its UUID set empty.
	 */
	static final DevBacklog VMO_NONE_BACKLOG;

	static {
		// Any Throwable while building the placeholder is rethrown unchecked, so class loading
		// fails rather than leaving the final field unset.
		try {
			VMO_NONE_BACKLOG = new DevBacklog();
			VMO_NONE_BACKLOG.setTitle(dfcutil.getString("Global Modified"));
			VMO_NONE_BACKLOG.setUUID("");
		} catch (Throwable exp) {
			throw new RuntimeException(exp);
		}
	}

	/**
	 * Tree node wrapping one managed object; the constructor picks icon and label by type, and a
	 * null object or DevRoot gets the select-all label.
	 */
	public static class MoNode extends JCheckBoxTree.JCheckNode {
		ManagedData mo;

		public MoNode(ManagedData mo) {
			super(mo);
			this.mo = mo;
			if (this.mo != null && !(this.mo instanceof DevRoot)) {
				if (this.mo instanceof DevRequirement) {
					setIcon(GuiResource.getIcon(SvGuiUtil.getDevRequirementIcon()));
					setLabel(((DevRequirement) mo).getTitle());
				} else if (this.mo instanceof DevBacklog) {
					DevBacklog bklg = (DevBacklog) this.mo;
					setIcon(GuiResource.getIcon(SvGuiUtil.getDevBacklogIcon()));
					setLabel(bklg.getTitle());
					// A backlog that cannot be committed loses its checkbox and shows its cause in
					// parentheses, e.g. "Title (cause)".
					if (!((DevBacklog) this.mo).isCommitable()) {
						setShowCheckBox(false);
						setLabel(bklg.getTitle() + " (" + bklg.getCauseNoCommit() + ")");
					}
				}
			} else {
				setLabel(dfcutil.getString("Select All/Deselect All"));
			}
		}

		/**
		 * Titles for requirements and backlogs, an empty string for a null object, otherwise the
		 * parent's text.
		 */
		public String toString() {
			if (mo == null) {
				return "";
			} else if (mo instanceof DevRequirement) {
				return ((DevRequirement) mo).getTitle();
			} else if (mo instanceof DevBacklog) {
				return ((DevBacklog) mo).getTitle();
			}
			return super.toString();
		}
	}

	MoNode _root;
	public JCheckBoxTree jTree_Req;

	public boolean _isShowCheckBox = false;

	public SvBacklogTreeView(boolean showCheckBox) {
		this._isShowCheckBox = showCheckBox;
		try {
			jbInit();
			jTree_Req.setEditable(true);
			refresh();
		} catch (Throwable exp) {
			throw new RuntimeException(exp);
		}
	}

	public void jbInit() throws Exception {
		Box mainBox = Box.createVerticalBox();
		_root = new MoNode(dfcutil.getDfcIntf().getDevRoot());

		jTree_Req = new JCheckBoxTree(_root, true, true) {
			// Every check change is forwarded to OnSelectChanged, an empty hook here that
			// subclasses may override.
			public void OnNodeCheckedChanged() {
				SvBacklogTreeView.this.OnSelectChanged();
			}
		};

		jTree_Req.setRootVisible(false);
		mainBox.add(new JScrollPane(jTree_Req));

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	/**
	 * Picks children by node type: a null node or object falls back to the DevRoot's children,
	 * DevRoot gets the placeholder prepended at index 0, a requirement yields only its commitable
	 * backlogs, anything else uses getChildMos.
	 */
	public List getChildList(MoNode pNode) throws Exception {
		if (pNode == null || pNode.mo == null) {
			return getChildList(dfcutil.getDfcIntf().getDevRoot());
		} else if (pNode.mo instanceof DevRoot) {
			List lstMos = getChildList(pNode.mo);
			lstMos.add(0, SvBacklogTreeView.VMO_NONE_BACKLOG);
			return lstMos;
		} else if (pNode.mo instanceof DevRequirement) {
			return dfcutil.getDfcIntf().getCommitableBacklog(pNode.mo.getRDN());
		}
		return getChildList(pNode.mo);
	}

	public List getChildList(ManagedData pMo) throws Exception {
		return dfcutil.getDfcIntf().getChildMos(pMo.getRDN());
	}

	/**
	 * A null rootNode means the whole tree from _root.
	 */
	public void reloadData(MoNode rootNode, boolean blReloadChild) throws Exception {
		if (rootNode == null) {
			rootNode = _root;
		}
		try {
			// Before connection info is initialised nothing is fetched, yet the finally block
			// still refreshes and expands the node.
			if (!dfcutil.isInitConnectInfo()) {// 在未登录前,
				return;
			}
			if (rootNode.mo != null) {
				// Re-fetches the object by RDN and keeps the old one if the lookup returns null.
				ManagedData newMo = dfcutil.getDfcIntf().getMo(rootNode.mo.getRDN());
				if (newMo != null) {
					rootNode.mo = newMo;
					GuiUtil.updateTreeNode(this.jTree_Req, rootNode);
				}
			}

			if (blReloadChild) {
				reloadChildLoad(rootNode);
			}
		} finally {
			GuiUtil.updateTreeNode(this.jTree_Req, rootNode);
			GuiUtil.expandTree(jTree_Req, rootNode, 0);
		}
	}

	public void reloadChildLoad(MoNode pNode) throws Exception {
		// Children are cleared first so repeated reloads do not stack duplicates; backlog nodes
		// then stop here as leaves.
		GuiUtil.removeTreeNodeChildren(jTree_Req, pNode);
		if (isNodeLeaf(pNode)) {
			return;
		}

		ManagedData pMo = null;
		if (pNode.mo != null) {
			pMo = pNode.mo;
		}
		if (!dfcutil.isInitConnectInfo()) {// 在未登录前,
			return;
		}
		List lstMos = getChildList(pNode);
		if (lstMos != null) {
			for (Object obj : lstMos) {
				ManagedData mo = (ManagedData) obj;
				insertNode(pNode, mo);
			}
		}
	}

	public boolean isNodeLeaf(MoNode node) {
		if (node.mo != null && node.mo instanceof DevBacklog) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the existing node if one with the same RDN is already under root, so each object
	 * appears once there; a new node gets its own children loaded recursively.
	 */
	public MoNode insertNode(MoNode root, ManagedData mo) throws Exception {
		MoNode existNode = findNodeByMoId(root, mo.getRDN());
		if (existNode != null) {
			return existNode;
		}

		if (root == null) {
			root = _root;
		}
		MoNode treeNode = newMoNode(mo);
		GuiUtil.insertTreeNode(jTree_Req, root, treeNode);
		reloadChildLoad(treeNode);
		return treeNode;
	}

	public MoNode newMoNode(ManagedData mo) {
		return new MoNode(mo);
	}

	/**
	 * Depth-first, preorder search comparing RDNs with compareString; a null root searches from
	 * _root, and the first match wins.
	 */
	public MoNode findNodeByMoId(TreeNode root, String sMoID) {
		if (root == null) {
			root = _root;
		}
		// Is this node?
		if (root instanceof MoNode && ((MoNode) root).mo != null
				&& ToolUtilities.compareString(((MoNode) root).mo.getRDN(), sMoID) == 0) {
			return (MoNode) root;
		}

		// try to find in its kid
		MoNode moNode;
		int iSize = root.getChildCount();
		for (int i = 0; i < iSize; i++) {
			TreeNode node = root.getChildAt(i);
			if (node != null && node instanceof MoNode) {
				moNode = findNodeByMoId(node, sMoID);
				if (moNode != null) {
					return moNode;
				}
			}
		}
		return null;
	}

	/**
	 * 当Tree选择发生改变时触发次函数
	 */
	public void OnSelectChanged() {

	}

	// /////////////////////////////////////////////////////////////////////
	// Next are public function
	// /////////////////////////////////////////////////////////////////////
	public List<DevBacklog> getSelectedBacklogMos() {
		// Keeps only checked nodes holding a DevBacklog, so requirement nodes and the select-all
		// root are skipped; no checks gives an empty list.
		List<DevBacklog> selItems = new ArrayList<DevBacklog>();

		List selNodes = jTree_Req.getAllCheckedNode();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return selItems;
		}

		for (Object selNode : selNodes) {
			if (selNode instanceof MoNode && ((MoNode) selNode).mo instanceof DevBacklog) {
				selItems.add((DevBacklog) ((MoNode) selNode).mo);
			}
		}

		return selItems;
	}

	public List<String> getSelectedBacklogItems() {
		List<String> selItems = new ArrayList<String>();
		List<DevBacklog> listBcklg = getSelectedBacklogMos();

		for (DevBacklog backlog : listBcklg) {
			// UUIDs come out in the same order as the checked backlogs.
			selItems.add(backlog.getUUID());
		}

		return selItems;
	}

	public void refresh() throws Exception {
		// 1.First get selected info
		List<DevBacklog> selBcklgItems = getSelectedBacklogMos();
		JWaitDialog.showWaitDialog("", this, this, "reloadData", new Object[] { _root, true });
		GuiUtil.expandTreeLater(jTree_Req, _root, -1);
		// Restores checks on the new nodes by RDN; backlogs that no longer exist are silently
		// dropped.
		if (!ToolUtilities.isObjectEmpty(selBcklgItems)) {
			for (DevBacklog selBcklg : selBcklgItems) {
				MoNode node = findNodeByMoId(null, selBcklg.getRDN());
				if (node != null) {
					node.setChecked(true, false);
				}
			}
		}
	}
}
