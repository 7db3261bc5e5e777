/*
 * Opens the detail panel of a home-tree node as a dockable main-editor tab, using the node's
 * object RDN as the opener key. openNewEditor asks the node processor for its panel by the method
 * name "getDetailPanel" through JWaitDialog. It then stamps the RDN as the dock key and copies the
 * text and icon the processor draws for the tree onto the tab.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.client.util.CNClientUtil;
import com.telrito.dfc.SubjectView.gui.homeView.NodeProcessor;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.rmi.RemoteException;

import javax.swing.tree.DefaultTreeCellRenderer;

public class SvHomeTreeNodeOpener extends AbstractMoOpener
{
	NodeProcessor _nodeProc = null;
	MoNode _node = null;

	public SvHomeTreeNodeOpener(NodeProcessor nodeProc, MoNode node)
	{
		super(node.mo.getRDN());
		_nodeProc = nodeProc;
		_node = node;
	}

	/**
	 * The opener's own wait dialog is off because openNewEditor already wraps the panel build in
	 * JWaitDialog.
	 */
	@Override
	public boolean isShowWaitDialog()
	{
		return false;
	}

	@Override
	public Dockable openNewEditor() throws RemoteException, McValidationException, McException, Exception
	{

		Dockable dockView = (Dockable) JWaitDialog.showWaitDialog(_nodeProc.getNodeLable(), CNClientUtil.getTopoWindow(), _nodeProc, "getDetailPanel", null);
		// When no panel comes back, no tab is opened and the caller receives null.
		if (dockView == null)
			return null;
		dockView.getDockKey().setKey(_node.mo.getRDN());
		// A fresh renderer is filled by renderNode only so that its text and icon can be read back
		// for the tab title and icon.
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		_nodeProc.renderNode(renderer);
		dockView.getDockKey().setName(renderer.getText());
		dockView.getDockKey().setIcon(renderer.getIcon());
		return dockView;
	}

	@Override
	public String getName()
	{
		return dfcutil.getString("SV Home View") + " : " + _nodeProc.getNodeLable();
	}

}
