/*
 * Shows the dependency view for a root pool RDN under the fixed key FULL_DATA_DEPEND_VIEW. A new
 * panel and an existing one both receive showDependent with that RDN, so a reused panel is
 * refreshed to the requested root pool.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.dfc.gui.DataCoreLayer.FullDataDependPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.vlsolutions.swing.docking.Dockable;

/**
 * 显示底层完整数据的依赖关系
 */
public class FullDataDependViewOpener extends AbstractMoOpener {
	
	public static final String FULL_DATA_DEPEND_VIEW = "_FULL_DATA_DEPEND_VIEW";

	public String _rootPoolRdn = null;

	public FullDataDependViewOpener(String rootPoolRdn) {
		super(FULL_DATA_DEPEND_VIEW);
		_rootPoolRdn = rootPoolRdn;
	}

	@Override
	public boolean isForceReopen() {
		// Always false; setForceRefresh has no effect for this opener.
		return false;
	}

	@Override
	public void openExistEditor(Dockable dockable) throws Exception {
		FullDataDependPanel view = (FullDataDependPanel) dockable;
		// The cast requires the dockable under this key to be a FullDataDependPanel.
		view.showDependent(_rootPoolRdn);
	}

	@Override
	public Dockable openNewEditor() throws Exception {
		FullDataDependPanel view = GuiPluginMgr.newInstance(FullDataDependPanel.class);
		view.showDependent(_rootPoolRdn);
		return view;
	}

	@Override
	public String getName() {
		return dfcutil.getString("Open full data depend view");
	}
}
