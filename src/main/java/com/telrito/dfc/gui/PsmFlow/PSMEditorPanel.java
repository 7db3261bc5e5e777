/*
 * Edits a PSM managed object in three tabs: plain attributes, actions with internal job flow, and
 * entities. All three sit inside a waiting panel. showPSMLater and savePSM run their work through
 * JWaitDialog by method name ("showPSM", "doSavePSM"), so those public method names must stay
 * unchanged. getDataMoFromGui merges the three tabs into one object, and doSavePSM either creates
 * or updates it depending on its ID. The static showEditDialog variants load or clone a PSM and
 * open the panel in a modal dialog, which saves and broadcasts the result when OK is pressed.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.gui.model.MoAttrController;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.gui.psm.entity.EntityTabbedPanel;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.JWaitingPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class PSMEditorPanel extends JPanel {

	protected JTabbedPane jTabbed = new JTabbedPane();

	protected JWaitingPanel jWaitPanel = null;

	/**
	 * Lets the entity tab read attribute values from the other tabs through getAttrDataFrmGui.
	 */
	EntityTabbedPanel entityPanel = new EntityTabbedPanel() {
		@Override
		public Object getAttrValueFrmGui(String attrName) throws Exception {
			return PSMEditorPanel.this.getAttrDataFrmGui(attrName);
		}
	};
	public MoAttributePanel attrPanel = new MoAttributePanel() {
		@Override
		protected boolean isAttrVisible(String attrName) {
			return PIMBase.isAttrVisible(attrName);
		}
	};

	/**
	 * A double-click on a flow cell is routed to OnDBClickETLCell, and the flow panel gets the
	 * full merged object from getDataMoFromGui_WithJobs.
	 */
	public PsmInterJobPanel interJobPanel = new PsmInterJobPanel(attrPanel) {
		@Override
		protected void OnDBClickEtlCell(JobEditor jobEditor, ETLCell cell, MouseEvent e) {
			PSMEditorPanel.this.OnDBClickETLCell(jobEditor, cell);
		}

		@Override
		protected ManagedData getGuiTotalMo() throws Exception {
			return PSMEditorPanel.this.getDataMoFromGui_WithJobs();
		}
	};

	public PSMEditorPanel() {
		jTabbed.addTab(dfcutil.getString("Normal Factor Editor"), GuiResource.getIcon("etl/field.png"), new JScrollPane(attrPanel));
		jTabbed.addTab(dfcutil.getString("Action & Internal Flow"), GuiResource.getIcon("dfc/action_16.png"), interJobPanel);
		jTabbed.addTab(dfcutil.getString("Entity Editor"), GuiResource.getIcon("dfc/db_entity_16.png"), entityPanel);

		this.setLayout(new GridLayout(1, 1));
		// The tabs are wrapped in a waiting panel, which is the component actually added to this
		// panel.
		this.jWaitPanel = new JWaitingPanel(jTabbed);
		this.add(this.jWaitPanel);
	}

	/**
	 * The GUID is shown in the wait message only when it is non-empty, e.g. ` : "abc"`.
	 * JWaitDialog then invokes showPSM with psm and sJobName.
	 */
	public void showPSMLater(ManagedData psm, String sJobName) throws Exception {
		String sGuid = PIMBase.getGUID(psm);
		sGuid = ToolUtilities.isStringEmpty(sGuid) ? "" : (" : " + "\"" + sGuid + "\"");
		JWaitDialog.showWaitDialog(dfcutil.getString("Loaing PSM data") + sGuid, this, this, "showPSM", new Object[] { psm, sJobName });
	}

	/**
	 * Tries doShowPSM up to three times, sleeping 200 ms before the second and third attempts. An
	 * error dialog is shown only if the third attempt also fails.
	 */
	public void showPSM(ManagedData psm, String sJobName) {
		try {
			doShowPSM(psm, sJobName);
		} catch (Throwable exp) {
			if (ToolUtilities.isDebug()) {
				exp.printStackTrace();
			}
			try {
				ToolUtilities.sleep(200L);
				doShowPSM(psm, sJobName);
			} catch (Throwable exp2) {
				if (ToolUtilities.isDebug()) {
					exp.printStackTrace();
				}
				try {
					ToolUtilities.sleep(200L);
					doShowPSM(psm, sJobName);
				} catch (Throwable exp3) {
					if (ToolUtilities.isDebug()) {
						exp.printStackTrace();
					}
					DetailErrorMsg.showError(this, exp);
				}
			}
		}
	}

	ManagedData _psm = null;

	public void doShowPSM(ManagedData psm, String sJobName) throws RemoteException, Exception {
		this._psm = psm;
		this.attrPanel.showMo(_psm, true, true, true, false, true);
		this.interJobPanel.showPsmFlow(sJobName, _psm);

		// The entity tab is removed when showPsm returns false for this PSM.
		if (!entityPanel.showPsm(_psm)) {
			jTabbed.remove(entityPanel);
		}

		// When a job name is given, the flow tab is brought to the front so that job is visible at
		// once.
		if (sJobName != null) {
			jTabbed.setSelectedComponent(interJobPanel);
		}
	}

	public ManagedData getOrignalMo() {
		return _psm;
	}

	/**
	 * If the cell's value names an action control in the action panel, that control's editor is
	 * opened. Otherwise a synthetic event with a click count of 2 is passed to the cell, so it
	 * behaves as if it were double-clicked.
	 */
	protected void OnDBClickETLCell(JobEditor jobEditor, ETLCell etlCell) {
		MoAttrController attrCtrl = interJobPanel.jActionPanel.getControlByName(ToolUtilities.getString(etlCell.getValue(), ""), false);
		if (attrCtrl != null) {
			attrCtrl.getEditor().startEdit();
		} else {

			etlCell.OnMouseClicked(jobEditor, new MouseEvent(this, 0, System.currentTimeMillis(), 0, 0, 0, 2, false));
		}
	}

	public ManagedData getDataMoFromGui_WithJobs() throws Exception {
		ManagedData newMo = getDataMoFromGui();
        return newMo;
	}

	/**
	 * Looks in the attribute tab first and falls back to the action panel only when the attribute
	 * tab returns null.
	 */
	public Object getAttrDataFrmGui(String sAttrName) {
		Object value = this.attrPanel.getAttrDataFrmGui(sAttrName);
		if (value == null) {
			value = interJobPanel.jActionPanel.getAttrDataFrmGui(sAttrName);
		}
		return value;
	}

	/**
	 * Starts from the attribute tab's object. Model attributes that PIMBase.isActionOrVeirfy
	 * reports as action or verify are then copied from the action panel's object. Jobs and start
	 * conditions from the flow panel come next, and an empty map clears the stored definition.
	 * Entity attributes are written last, so they overwrite any attribute with the same name.
	 */
	public ManagedData getDataMoFromGui() throws Exception {
		ManagedData newMo = this.attrPanel.getDatafrmUI();
		ManagedData actMo = this.interJobPanel.jActionPanel.getDatafrmUI();
		Map<String, Object> entityAtts = entityPanel.getDataFrmGui(true) ;

		// The attribute list comes from the server-side model of the PSM's class, so the loop
		// depends on that model call succeeding.
		Model model = dfcutil.getDfcIntf().getModelByClassName(newMo.getClassName());
		List<Attribute> lstAttrs = dfcutil.getDfcIntf().getModelAttrList(model.getRDN());
		Iterator<Attribute> itAttr = lstAttrs.iterator();
		Attribute attribute;
		MOFMOAttribute attr;
		while (itAttr.hasNext()) {
			attribute = itAttr.next();
			if (PIMBase.isActionOrVeirfy(attribute.getCustomerExtension()) == false) {
				continue;
			}
			attr = actMo.getAttribute(attribute.getName());
			newMo.setAttribute(attribute.getName(), (Object) attr.getValue());
		}
		Map<String, TJob> allJobs = interJobPanel.getJobsFromGui();
		if (ToolUtilities.isMapEmpty(allJobs)) {
			PIMBase.setAllPeriodicFlowDef(newMo, null);
		} else {
			PIMBase.combinJobIntoPSM(newMo, allJobs.values());
		}

		Map<String, String> allConds = interJobPanel.getConditionsFromGui();
		if (ToolUtilities.isMapEmpty(allConds)) {
			PIMBase.setAllStartCondition(newMo, null);
		} else {
			PIMBase.setAllStartCondition(newMo, PIMBase.combineStartConditionXml(allConds));
		}
		
	 	 for(Iterator<String>it=entityAtts.keySet().iterator();it.hasNext();) {
	 		 String attrName = it.next() ;
	 		 newMo.setAttribute(attrName, entityAtts.get(attrName)) ;
	 	 }

		return newMo;
	}

	/**
	 * Data and job renames are read here on the calling thread; only doSavePSM runs inside the
	 * wait dialog.
	 */
	public ManagedData savePSM() throws Exception {
		ManagedData newMo = getDataMoFromGui();
		Map<String, String> jobRename = this.interJobPanel.getJobRename();
		return (ManagedData) JWaitDialog.showWaitDialog(dfcutil.getString("Saving PSM data") + " : \"" + PIMBase.getGUID(newMo) + "\"", this, this, "doSavePSM", new Object[] { newMo, jobRename });
	}

	/**
	 * True when no PSM was shown yet or the shown one has a non-positive ID, which is the same
	 * test doSavePSM uses to choose create.
	 */
	public boolean isCreateMo() {
		return this.getOrignalMo() == null || this.getOrignalMo().getID() <= 0;
	}

	/**
	 * An ID <= 0 means a new PSM, which is created. Otherwise it is updated, and mapRename is
	 * applied to the renamed jobs.
	 */
	public ManagedData doSavePSM(ManagedData newMo, Map<String, String> mapRename) throws Exception {
		if (newMo.getID() <= 0) {
			newMo = dfcutil.getDfcIntf().createPSM(newMo);
		} else {
			newMo = dfcutil.getDfcIntf().updatePSM_WithRenameJob(newMo, mapRename);
		}
		return newMo;
	}

	public static ManagedData showEditDialog(String sPsmRDN) throws Exception {
		return showEditDialog(sPsmRDN, null);
	}

	/**
	 * Returns null without opening a dialog when no PSM is found for the RDN.
	 */
	public static ManagedData showEditDialog(String sPsmRDN, String sJobName) throws Exception {
		final ManagedData mo = dfcutil.getDfcIntf().getSimpleMo(sPsmRDN, false);
		if (mo == null) {
			return null;
		}
		return showEditDialog(mo, sJobName, false);
	}

	public static ManagedData showCreateDialog(ManagedData mo) throws Exception {
		return showEditDialog(mo, null, true);
	}

	protected static ManagedData showEditDialog(ManagedData mo, String sJobName, boolean blCreate) throws Exception {
		if (mo == null) {
			return null;
		}
		Component parent = CNClientUtil.getTopoWindow();

		final PSMEditorPanel psmEditor = new PSMEditorPanel();
		// The dialog edits a clone, so a cancelled edit leaves the caller's object untouched.
		ManagedData dirtyMo = (ManagedData) mo.clone();
		// Loops only when showModel throws: the failed dialog is disposed and a new one is opened
		// on the same clone. A confirmed dialog returns its result, and a cancelled one returns
		// null.
		while (true) {
			psmEditor.showPSMLater(dirtyMo, sJobName);
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(psmEditor, parent, dfcutil.getInstance(), false);
			dlg.setTitle(dfcutil.getString("Modify Data"));
			dlg.setPreferredSize(new Dimension(700, 600));

			// The OK button is hidden when the client is not writable or the user lacks
			// PSM_CREATE_UPDATE on this PSM, which leaves the dialog read-only.
			if (!dfcutil.isNormalWritable() || !smGuiUtil.hasPrivilege("PSM_CREATE_UPDATE", dirtyMo)) {
				dlg.getOkButton().setVisible(false);
			}
			dlg.setSimpleDialogListener(new GuiUtil.SimpleDialgListener() {
				// Saves the PSM, posts an asynchronous PSM_MODIFY_NOTIFICATION carrying the saved
				// object, and returns it as the dialog result. On failure the message is
				// translated, and the cause is attached only in debug mode.
				public Object OnBtnClickOK(Component mainPanel) throws Exception {
					PSMEditorPanel psmEditor = (PSMEditorPanel) mainPanel;
					try {
						ManagedData newPsm = psmEditor.savePSM();
						dfcutil.fireAsyncGuiEvent(AllGuiEvents.PSM_MODIFY_NOTIFICATION, newPsm);
						return newPsm;
					} catch (Throwable exp) {
						String sMsg = dfcutil.getString("Failed to save psm") + " : ";
						sMsg += ("\n" + dfcutil.getString(ToolUtilities.getExceptionMessage(exp)));
						if (ToolUtilities.isDebug()) {
							throw new Exception(sMsg, exp);
						}
						throw new Exception(sMsg);
					}
				}
			});
			try {
				if (dlg.showModel()) {
					return (ManagedData) dlg.getResult();
				} else {
					return null;
				}
			} catch (Throwable err) {
				if (ToolUtilities.isDebug()) {
					err.printStackTrace();
				}
				try {
					dlg.dispose();
					dlg = null;
				} catch (Throwable e1) {
				}
			}
		}

	}

}
