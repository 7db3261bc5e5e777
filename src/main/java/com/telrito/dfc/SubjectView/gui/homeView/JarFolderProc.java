/*
 * Shows the JAR folder node under a Java project. Its children are the project's jar files, listed
 * through the dfc interface by the project's RDN. It has no context menu entries and no action
 * handling. The label is the raw name of the managed object.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;

public class JarFolderProc extends BaseNodeProc implements ActionListener {

	public JarFolderProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		
	}
	
	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dev/jar_catalog.png"));
		renderer.setText(getNodeLable());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	public JavaProjectMo getProjectMo() {
		// The node's managed object must be a JavaProjectProc.VMO_JarFolder, or this cast throws
		// when children are requested.
		return ((JavaProjectProc.VMO_JarFolder) getMo()).getProjectMo();
	}

	@Override
	public List getChildList() throws Exception {
		return dfcutil.getDfcIntf().getJarFiles(getProjectMo().getRDN());
	}

	@Override
	public String getNodeLable() {
		// Unlike most nodes, the name is shown as is and not passed through dfcutil.getString.
		return _node.getMo().getName();
	}
	
}
