/*
 * Represents the non-leaf Config Center node that groups the configuration roots beneath it. Its
 * children come from fixed virtual objects kept by the tree, and two flags decide which optional
 * roots are included. It offers no menu, no detail panel, and its action handler ignores every
 * event.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ConfigCenterProc extends BaseNodeProc implements ActionListener {
	public ConfigCenterProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public List getChildList() throws Exception {
		// Children are returned in the order they are added here.
		List lst = new ArrayList();
		// The development root and tagline are included only on a development system, and they
		// come first.
		if (dfcutil.isDevelopSystem()) {
			lst.add(dfcutil.getDfcIntf().getDevRoot());
			lst.add(getTree()._vmo_tagline);
		}
		boolean supportCmp = dfcutil.isSupportComponent();

		lst.add(getTree()._vmo_env);
		lst.add(getTree()._vmo_enum);
		lst.add(getTree()._vmo_entity);
		lst.add(getTree()._vmo_entity_rule);
		lst.add(getTree()._vmo_gtable_root);
		// Both component roots depend on the same flag, so there are 9 children with neither flag
		// set and 13 with both.
		if (supportCmp) {
			lst.add(getTree()._vmo_cmp_terminal);
		}
		if (supportCmp) {
			lst.add(getTree()._cmpRoot);
		}
		lst.add(getTree()._udfRoot);
		lst.add(getTree()._vmo_sysHook);
		lst.add(getTree().getPluginRootMo());
		lst.add(getTree()._mo_JavaDevRoot);
		return lst;
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dfc/control_panel.png"));
		renderer.setText(dfcutil.getString("Config Center"));
	}

	@Override
	public String getNodeLable() {
		return dfcutil.getString("Config Center");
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
		return;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}
}
