/*
 * Base extension point for the runtime tool config: no extra items, every item visible, and a
 * fixed job palette. getPsmJobPalette builds four components, and initPsmJobPalette turns them
 * into palette templates, looking up icons through the runtime tool config.
 */
package com.telrito.dfc.mgr.RuntimeTools.conf;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.mgr.dataFlow.FlowBranchNode;
import com.telrito.dfc.mgr.etl.FlowHandlerForT;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.component.T_BranchScript;
import com.telrito.dfc.mgr.etl.component.T_Java;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.dfc.mgr.etl.component.T_SqlCmp;
import com.telrito.model.inf.ManagedData;
import com.mxgraph.swing.examples.editor.EditorPalette;
import com.project.gui.common.GuiResource;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

public class RTConfigPlugin {
	/**
	 * Returning null means RTConfig merges no extension items.
	 */
	public List<RTConfItem> getExtendItem() {
		return null;
	}

	public boolean isVisibleInAction(RTConfItem confItem) {
		return true;
	}

	public List<TEtl> getPsmJobPalette(ManagedData psm) {
		// Each component is named through dfcutil.getString and marked to be saved into the job
		// XML.
		List<TEtl> lst = new ArrayList<TEtl>();
		T_BranchScript script_Branch = new T_BranchScript();
		script_Branch.setName(dfcutil.getString("Branch"));
		script_Branch.setSaved2JobXML(true);
		lst.add(script_Branch);

		TEtl etl = new T_LJavaScript();
		etl.setName(dfcutil.getString("Script"));
		etl.setSaved2JobXML(true);
		lst.add(etl);

		etl = new T_Java();
		etl.setName(dfcutil.getString("Java"));
		etl.setSaved2JobXML(true);
		lst.add(etl);

		etl = new T_SqlCmp();
		etl.setName(dfcutil.getString("SQL"));
		etl.setSaved2JobXML(true);
		lst.add(etl);

		return lst;
	}

	/**
	 * The branch component gets a branch node and the fixed branch icon; each other component is
	 * added only if the config has an item for its exact class, using that item's large icon, and
	 * is skipped otherwise.
	 */
	public void initPsmJobPalette(EditorPalette palette, ManagedData psm) {
		List<TEtl> lstEtl = this.getPsmJobPalette(psm);
		for (TEtl dpi : lstEtl) {

			if (dpi instanceof T_BranchScript) {
				FlowBranchNode branchNode = FlowHandlerForT.createDefaultBranchNode(dpi.getName());
				palette.addTemplate(dpi.getName(), ETLCell.s_Icon_Branch, new ETLCell(branchNode, dpi));
				continue;
			}

			if (null != dfcutil.getRTConfig().findConfByEtlClass(dpi.getClass())) {
				ImageIcon icon = GuiResource.getIconWithFullPath(
						dfcutil.getRTConfig().getIconLargeByEtlClass(dpi.getClass()));
				palette.addTemplate(dpi.getName(), icon,
						new ETLCell(FlowHandlerForT.createDefaultFlowNode(dpi.getName()), dpi));
			}
		}
	}
}
