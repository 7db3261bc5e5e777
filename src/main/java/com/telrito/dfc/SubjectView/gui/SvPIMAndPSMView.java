/*
 * Shows one model in two tabs: an editable-or-not PSM table and a read-only model editor, both
 * loaded with that model. If normal writing isn't allowed, the table's add, delete and modify
 * buttons are hidden. Server notices are matched against the held model's RDN. A deletion closes
 * this main tab view, while a modification, or a refresh after an import, fetches the model again
 * by RDN and reloads both tabs.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.ModelOpener;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelEditorView;
import com.telrito.dfc.gui.psm.PSMTableMiniPanel;
import com.telrito.dfc.gui.psm.SvPSMTableMiniPanel;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.Dockable;

import java.awt.GridLayout;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JTabbedPane;

public class SvPIMAndPSMView extends DFCBaseDockView {

	/**
	 * Replaced on each refreshData; its RDN is the key used to match every server notice.
	 */
	Model _model = null;
	PSMTableMiniPanel jPsmTableView = null;
	ModelEditorView jModelView = null;

	public SvPIMAndPSMView(Model model) throws RemoteException, McValidationException, McException, Exception {
		_model = model;
		jPsmTableView = GuiPluginMgr.newInstance(SvPSMTableMiniPanel.class);
		// This name is overwritten below with the localized text, which is what the tab label
		// uses.
		jPsmTableView.getDockKey().setName("PSM Table");
		jPsmTableView.getDockKey().setIcon(GuiResource.getIcon("dfc/stastic_table_16.png"));

		// 判断是否能写。
		if (smGuiUtil.isNormalWritable() == false) {
			jPsmTableView.jBtn_Add.setVisible(false);
			jPsmTableView.jBtn_Delete.setVisible(false);
			jPsmTableView.jBtn_Modify.setVisible(false);
		}
		jPsmTableView.showModelData(_model);
		List<Dockable> lstdocks = new ArrayList<Dockable>();
		jPsmTableView.getDockKey().setName(dfcutil.getString("PSM Table"));
		lstdocks.add(jPsmTableView);

		// The editor comes from a ModelOpener for this model and is cast to ModelEditorView, then
		// made read-only.
		ModelOpener opener = GuiPluginMgr.newInstance(ModelOpener.class, _model);
		jModelView = (ModelEditorView) opener.openNewEditor();
		jModelView.setEditable(false);
		jModelView.getDockKey().setName(dfcutil.getString("Model Define"));
		lstdocks.add(jModelView);
		jModelView.OnShowThis(null);

		JTabbedPane jTabbed = new JTabbedPane();
		// Each view becomes a tab labelled with its dock key's name and icon, and then gets
		// OnShowThis(null).
		for (Dockable cmp : lstdocks) {
			jTabbed.addTab(cmp.getDockKey().getName(), cmp.getDockKey().getIcon(), cmp.getComponent());
			cmp.OnShowThis(null);
		}
		Box VBox = Box.createVerticalBox();
		// A 15-pixel strut leaves space above the tabs.
		VBox.add(MBox.VStrut(15));
		VBox.add(jTabbed);

		// 布局
		this.setLayout(new GridLayout(1, 1));
		this.add(VBox);

	}

	@Override
	public void initGuiEventLsnr() {
		// Handlers are bound by method name. PIM_DELETED and PIM_MODIFIED carry an RDN string,
		// while SV_PIM_MODEL_DELETED carries a Model.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.PIM_DELETED, this, "OnEvtDeletePIM");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_MODEL_DELETED, this, "OnEvtDeleteSvPIM");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.PIM_MODIFIED, this, "OnEvtModifiedPIM");

		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");

	}

	public void OnEvtRefresh(GuiEvent evt) {
		try {
			this.refreshData();
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}

	public void OnEvtDeleteSvPIM(GuiEvent evt) {
		Model model = (Model) evt.getParam(0);
		// Only the notice for this view's own model closes it, using this view's dock key to find
		// the tab.
		if (ToolUtilities.isStringEqual(_model.getRDN(), model.getRDN())) {
			SvGuiUtil.closeMainTabView(this.getDockKey().getKey());
			return;
		}

	}

	public void OnEvtDeletePIM(GuiEvent evt) {
		String pimRDN = (String) evt.getString(0);
		if (ToolUtilities.isStringEqual(_model.getRDN(), pimRDN)) {
			SvGuiUtil.closeMainTabView(this.getDockKey().getKey());
		}
	}

	public void OnEvtModifiedPIM(GuiEvent evt) {
		String pimRDN = (String) evt.getString(0);
		// Changes to other models are ignored.
		if (!ToolUtilities.isStringEqual(_model.getRDN(), pimRDN)) {
			return;
		}

		this.refreshData();
	}

	public void refreshData() {
		try {
			// The model is fetched again by its RDN. Any failure is only printed and skips the
			// remaining steps, so a failed fetch keeps the old model and leaves both views
			// unchanged.
			_model = (Model) dfcutil.getDfcIntf().getMo(_model.getRDN());
			jModelView.showModel(_model);
			jPsmTableView.showModelData(_model);
		} catch (Throwable err) {
			err.printStackTrace();
		}
	}

}
