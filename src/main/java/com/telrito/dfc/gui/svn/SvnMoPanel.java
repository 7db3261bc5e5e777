/*
 * Shows one historical version of a managed object in an editor chosen by the type of the current
 * object. showMo keeps the current object, the fetched version and its log entry, then clears the
 * panel. If a version is present, it builds one editor and fills it with the historical data.
 * Environment variables, enums, models and all other objects each get a different editor, and some
 * editors have their toolbox, save or history controls hidden.
 */
package com.telrito.dfc.gui.svn;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.dfc.gui.PsmFlow.NewPsmEditorPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.entityTypeMgr.EntityClassEditorPanel;
import com.telrito.dfc.gui.enumDef.EnumDefinePanel;
import com.telrito.dfc.gui.env.JEnvVarModifyPanel;
import com.telrito.dfc.gui.model.ModelEditorView;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.project.gui.common.JWaitDialog;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JPanel;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

public class SvnMoPanel extends JPanel {
	ManagedData _currMo = null;
	ManagedData _verMo = null;
	SVNLogEntryExt _revision = null;
	JPanel jMainPanel = null;

	/**
	 * The editor type is chosen from currMo, while the content shown comes from verMo; a null
	 * verMo leaves the panel empty.
	 */
	public void showMo(ManagedData currMo, ManagedData verMo, SVNLogEntryExt revision) throws Exception {
		_currMo = currMo;
		_verMo = verMo;
		_revision = revision;
		removeAll();
		if (null == verMo) {
			return;
		}

		if (_currMo instanceof EnvVariable) {
			jMainPanel = new JEnvVarModifyPanel(false);
			// The variable editor needs its parent environment object, loaded by the current
			// object's getPDN value.
			EnvMO evMo = (EnvMO) dfcutil.getDfcIntf().getMo(_currMo.getPDN());
			((JEnvVarModifyPanel) jMainPanel).showVariable(evMo, (EnvVariable) verMo);
			jMainPanel.setPreferredSize(new Dimension(500, 450));
		} else if (_currMo instanceof MDEnum) {
			EnumDefinePanel panel = new EnumDefinePanel();
			panel.showEnum((MDEnum) verMo);
			jMainPanel = panel;
			jMainPanel.setPreferredSize(new Dimension(450, 240));
		} else if (_currMo instanceof Model) {
			Model md = (Model) _currMo;

			// Entity-class models get the entity editor with its toolbox and save button hidden;
			// other models get a non-editable model view with its history button hidden.
			if (dfcutil.getDfcIntf().isEntityClass(md)) {
				EntityClassEditorPanel panel = GuiPluginMgr.newInstance(EntityClassEditorPanel.class);
				panel.showModel((Model) verMo);
				panel._toolBox.setVisible(false);// 历史版本不显示toolBox
				panel.jBtn_Save.setVisible(false);// 历史版本不显示保存
				jMainPanel = panel;
			} else {
				ModelEditorView view = GuiPluginMgr.newInstance(ModelEditorView.class);
				view.showModel((Model) verMo);
				view.setEditable(false);
				view.jBtn_QuerySvnHistory.setVisible(false);// 历史版本不显示历史版本查询
				jMainPanel = view;
			}
			jMainPanel.setPreferredSize(new Dimension(640, 440));
		} else {
			NewPsmEditorPanel panel = new NewPsmEditorPanel();
			// With a revision, the PSM editor is given a ModelExt. It comes from the version's
			// SVN_MODEL_EXT_USER_PROP property when present; otherwise it is fetched for the
			// current object's model at this revision number.
			if (revision != null) {
				ModelExt pimExt = (ModelExt) verMo.getUserProperty("SVN_MODEL_EXT_USER_PROP");
				if (pimExt == null) {// 如果没有基于这个解决方案的Pim才去查询SVN库
					Model currPim = dfcutil.getDfcIntf().getModelByMO(_currMo.getRDN());
					pimExt = (ModelExt) JWaitDialog.showWaitDialog(dfcutil.getString("Get history PIM") + " : " + revision.getRevision(), this, dfcutil.getDfcIntf(),
							"getHistoryVersion", new Object[] { currPim, revision.getRevision() });
				}
				panel.setModelExt(pimExt);
			}
			panel.showPSMLater((MDBase) verMo, "", null);
			panel.disableEdit();
			panel.jSplite_Main.setDividerLocation(100);
			panel.setPreferredSize(new Dimension(600, 450));
			jMainPanel = panel;
		}
		// A single-cell grid, so the chosen editor fills the whole panel.
		setLayout(new GridLayout(1, 1));
		add(jMainPanel);
	}

}
