/*
 * Lists one subject's PSMs in a paged table. The toolbar offers offline, undelete, unlock, revert
 * and Excel import, and a bottom bar of status radio buttons filters the rows to new, modified,
 * deleted or all. getSearchCondition builds each query from the subject's full DN, the chosen
 * status and the inherited search. Every page load queues a statistics query through one lazy
 * pool, and its counts are written onto the status labels on the GUI thread. Server PSM add,
 * modify and delete notices for the shown model queue a reload through a second pool. The batch
 * actions switch those notices off while they run and reload once in their finally blocks.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.SubjectView.SvPsmStastic;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.gui.psm.PSMTableMiniPanel;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.NotNameValuePair;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class SvPSMTablePanel extends PSMTableMiniPanel {

	/**
	 * Toolbar buttons are assigned in createToolBar and stay null until it runs.
	 */
	protected JButton jBtn_Refresh;
	protected JButton jBtn_Offline;
	protected JButton jBtn_Online;

	protected JButton jBtn_Revert;
	protected JButton jBtn_Unlock;
	protected JButton jBtn_ImportExcel;

	/**
	 * Status filters shown as StatusLab buttons; their selection state drives getSearchCondition.
	 */
	protected JRadioButton jLab_New;
	protected JRadioButton jLab_Modify;
	protected JRadioButton jLab_Delete;
	protected JRadioButton jLab_Total;

	/**
	 * One ButtonGroup keeps exactly one status selected at a time, so getSearchCondition's if/else
	 * chain sees a single choice.
	 */
	ButtonGroup jBtnGroup;
	/**
	 * Subject whose PSMs are listed. It is read by getSearchCondition, updateStastic, createNewMo
	 * and the Excel import, so it must be set through showModelData before any of them runs.
	 */
	protected SVSubject _subject;

	public SvPSMTablePanel() {
		jTbl_MO.setRowHeight(21);
	}

	@Override
	public JComponent createToolBar() {
		jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Refresh passes the current subject and model back through showModelData instead
				// of calling reloadData directly.
				showModelData(_subject, _modelMo);
			}
		});

		jBtn_Offline = GuiUtil.createToolButton("dev/recycle_16.png", dfcutil.getString("Offline"), new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnOffline();
			}
		});
		jBtn_Online = GuiUtil.createToolButton("dev/undelete_16.png", dfcutil.getString("Undelete"), new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnOnline();
			}
		});

		jBtn_Unlock = GuiUtil.createToolButton("dev/unlock_16.png", dfcutil.getString("Unlock PSM"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnUnlockPsm();
			}
		});
		jBtn_Revert = GuiUtil.createToolButton("dev/revert_16.png", dfcutil.getString("Revert"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnRevert();
			}
		});

		jBtn_ImportExcel = GuiUtil.createToolButton("dfc/importExcel.png", dfcutil.getString("Import PSM Excel"),
				new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						OnImportExcel();
					}
				});

		// Delete is shown only in debug mode, which leaves Offline as the removal action users
		// see.
		if (!ToolUtilities.isDebug()) {
			jBtn_Delete.setVisible(false);
		}
		return MBox.createToolBar(22, new Component[] { jBtn_Refresh, MBox.HSeperator(), jBtn_Add, jBtn_Modify, jBtn_Delete, jBtn_Offline,
				jBtn_Online, MBox.HSeperator(), jBtn_Unlock, jBtn_Revert, MBox.HSeperator(), jBtn_ImportExcel, jBtn_Export, MBox.HGlue(),
				MBox.HStrut(10), jTxt_Search, MBox.HStrut(2), jBtn_Filter });
	}

	@Override
	public boolean isPastable() {
		return true;
	}

	/**
	 * Radio button drawn with checkbox icons. Any click schedules reloadLater, so changing the
	 * status re-queries the table with the new getSearchCondition.
	 */
	class StatusLab extends JRadioButton {
		public StatusLab() {
			this("");
		}

		public StatusLab(String sText) {
			super(sText);
			setIcon(GuiResource.getIcon("dfc/unchecked_16.png"));
			setSelectedIcon(GuiResource.getIcon("dfc/checked_16.png"));
			setCursor(new Cursor(Cursor.HAND_CURSOR));
			setForeground(new Color(0, 0, 80));
			addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					reloadLater();
				}
			});

		}
	}

	@Override
	protected JComponent createBottomBar() {

		jLab_New = new StatusLab(dfcutil.getString("New"));
		jLab_Modify = new StatusLab(dfcutil.getString("Modify"));
		jLab_Delete = new StatusLab(dfcutil.getString("Delete"));
		jLab_Total = new StatusLab(dfcutil.getString("Total"));
		// Total starts selected, which means no status clause is added to the query.
		jLab_Total.setSelected(true);

		jBtnGroup = new ButtonGroup();
		jBtnGroup.add(jLab_New);
		jBtnGroup.add(jLab_Modify);
		jBtnGroup.add(jLab_Delete);
		jBtnGroup.add(jLab_Total);

		return MBox.createHBar(22, new Component[] { MBox.HStrut(2), jLab_New, MBox.HSeperator(), jLab_Modify, MBox.HSeperator(), jLab_Delete,
				MBox.HSeperator(), jLab_Total, MBox.HGlue(), jMultiPagePanel });
	}

	public void showModelData(SVSubject subject, Model model) {
		// The subject is stored before the inherited call, so that loads and searches started from
		// it read the new subject.
		this._subject = subject;
		super.showModelData(model);

	};

	@Override
	protected MultiPageResult loadPage(int startPos, int iPageSize) throws Exception {
		// A failed page load is printed and returned as null rather than thrown. Statistics are
		// queued only after a successful load.
		try {
			MultiPageResult res = super.loadPage(startPos, iPageSize);
			_lazyUpdateStastic.add(CMD_UPDATE_STASTIC);
			return res;
		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}
	}

	public String CMD_UPDATE_STASTIC = "CMD_UPDATE_STASTIC";
	/**
	 * The handler ignores the queued strings and runs updateStastic once for each batch it is
	 * handed, whatever the batch size.
	 */
	LazyPool<String> _lazyUpdateStastic = new LazyPool<String>(1000) {

		@Override
		public void handle(List<String> objects) {
			updateStastic();
		}
	};

	static final String CMD_RELOAD_LATER = "CMD_RELOAD_LATER";

	/**
	 * Queries new, modified, deleted and total counts for the subject and model, then passes the
	 * result to showStastic by method name through GuiUtil.invokeLater. On failure the error goes
	 * only to the console, and the labels keep their previous text.
	 */
	public void updateStastic() {

		try {
			SvPsmStastic psmStastic = dfcutil.getDfcIntf().queryPsmStastic(_subject, _modelMo, false);
			GuiUtil.invokeLater(this, "showStastic", new Object[] { psmStastic });
		} catch (Exception exp) {
			exp.printStackTrace();
			dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(exp, true));
		}

	}

	/**
	 * Each label shows its translated word plus a count. For example, with getNew() returning 3
	 * the first label reads "New : 3".
	 */
	public void showStastic(SvPsmStastic stastic) {
		jLab_New.setText(dfcutil.getString("New") + " : " + stastic.getNew());
		jLab_Modify.setText(dfcutil.getString("Modify") + " : " + stastic.getModify());
		jLab_Delete.setText(dfcutil.getString("Delete") + " : " + stastic.getDelete());
		jLab_Total.setText(dfcutil.getString("Total") + " : " + stastic.getTotal());
	}

	@Override
	public NameValuePair getSearchCondition() throws RemoteException, McValidationException, McException, Exception {
		String sPdn = dfcutil.getDfcIntf().getFullDN(_subject.getRDN());

		NameValuePair nvPdn = new NameValuePair("PDN", sPdn);

		NameValuePair nvStatus = null;

		if (!jLab_Total.isSelected()) {
			if (jLab_New.isSelected()) {
				nvStatus = new NotNameValuePair("_createFlag", "0");
			} else if (jLab_Modify.isSelected()) {
				NameValuePair nvNew = new NameValuePair("_createFlag", "0");
				NameValuePair nvModify = new NotNameValuePair("_modifyFlag", "0");
				NameValuePair nvDelete = new NameValuePair("_deleteFlag", "0");
				nvStatus = MDUtil.newAndNv(nvNew, nvModify, nvDelete);
			} else if (jLab_Delete.isSelected()) {
				nvStatus = new NotNameValuePair("_deleteFlag", "0");
			}
		}

		if (nvStatus != null) {
			nvPdn = MDUtil.newAndNv(nvPdn, nvStatus);
		}

		// The inherited condition, such as the search text, is combined with AND only when it is
		// non-null.
		NameValuePair nvSuper = super.getSearchCondition();
		if (nvSuper == null)
			return nvPdn;

		return MDUtil.newAndNv(nvPdn, nvSuper);

	}

	@Override
	protected ImageIcon getPsmIcon(ManagedData psm) {
		return GuiResource.getIcon(SvGuiUtil.getLockIcon(psm));
	}

	/**
	 * Prepares an unsaved PSM and opens it in the editor. It gets a temporary ID, the subject's
	 * RDN as parent, the create flag and lock type 2; nothing is sent to the server here.
	 */
	@Override
	public void createNewMo(ManagedData newMo) {

		try {
			// negative temporary ID for a mo that has not been saved yet
			newMo.setID(-1L * (ToolUtilities.allocRandomID() + 1L));
			newMo.setPDN(_subject.getRDN());
			LockUtil.setCreateFlag(newMo, true);
			LockUtil.setLockType(newMo, 2);

			SvGuiUtil.openPSM(newMo);

		} catch (Exception exp) {
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to create mo"), exp);
		}

	}

	@Override
	public void OnBtnModify() {
		// Acts only on the first selected row, and does nothing when no row is selected or the row
		// has no mo.
		int iRow = jTbl_MO.getSelectedRow();
		if (iRow < 0)
			return;

		try {
			ManagedData mo = getMoByRow(iRow);
			if (mo == null)
				return;
			// The editor receives a clone, not the object held by the table row.
			SvGuiUtil.openPSM((ManagedData) mo.clone());
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to modify mo"), exp);
		}
	}

	public void OnBtnOffline() {
		List<ManagedData> selMos = getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selMos))
			return;
		// showConfirmDialog returns 0 only for Yes. No, or closing the dialog, cancels.
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure want to offline these PSMs and their flow nodes") + " ? \n\n"
				+ dfcutil.getString("Offline_Definition"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
			return;
		try {
			// JWaitDialog calls _doOffline by name with no arguments, so the selection is read
			// again there.
			JWaitDialog.showWaitDialog(dfcutil.getString("Deleting select nodes"), this, this, "_doOffline", null);

		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Takes each selected mo offline in turn. The first failure ends the loop and propagates, and
	 * the mos before it stay offline. Notices are off during the loop so per-mo server events do
	 * not each queue a reload; finally restores them and reloads once.
	 */
	public void _doOffline() throws Exception {
		List<ManagedData> selMos = getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selMos))
			return;

		setAcceptPSMNotify(false);
		try {
			for (ManagedData mo : selMos) {
				dfcutil.getDfcIntf().offlineLockedMo(mo, CNClientUtil.getUser());
			}
		} finally {
			setAcceptPSMNotify(true);
			reloadLater();
		}

	}

	/**
	 * Posts reloadDataWithoutExceptoin by name through GuiUtil.invokeLater, so the reload is not
	 * run inside the caller.
	 */
	public void reloadLater() {
		GuiUtil.invokeLater(this, "reloadDataWithoutExceptoin", null);
	}

	public void reloadDataWithoutExceptoin() {
		try {
			// If the shown model no longer exists on the server, the reload is skipped. Errors
			// here or in reloadData are only printed.
			if (dfcutil.getDfcIntf().getMo(_modelMo.getRDN()) == null) {
				return;
			}
			reloadData();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Undelete asks for no confirmation. The empty-selection check happens inside _doOnline.
	 */
	public void OnBtnOnline() {
		try {
			JWaitDialog.showWaitDialog(dfcutil.getString("Undeleting select nodes"), this, this, "_doOnline", null);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Same pattern as _doOffline: one call per selected mo, with notices off, stopping at the
	 * first failure.
	 */
	public void _doOnline() throws Exception {
		List<ManagedData> selMos = getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selMos))
			return;

		setAcceptPSMNotify(false);
		try {
			for (ManagedData mo : selMos) {
				dfcutil.getDfcIntf().onlineLockedMo(mo, CNClientUtil.getUser());
			}
		} finally {
			setAcceptPSMNotify(true);
			reloadLater();
		}

	}

	/**
	 * Asks for confirmation, then hands the selection captured here to _doUnlockPsms as its single
	 * argument.
	 */
	public void OnBtnUnlockPsm() {
		List<ManagedData> selMos = getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selMos))
			return;
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure to unlock and remove these nodes") + " ? ",
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
			return;

		try {
			JWaitDialog.showWaitDialog(dfcutil.getString("Unlock PSM and related nodes"), this, this, "_doUnlockPsms", new Object[] { selMos });
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}

	}

	/**
	 * Only mos that are exclusively locked and pass isSvPsm are unlocked; others are skipped
	 * silently. A failure is recorded with the mo's GUID and the loop carries on. All failures are
	 * thrown together as one MultipleException, and the finally block still reloads.
	 */
	public void _doUnlockPsms(List<ManagedData> selMos) throws Exception {
		setAcceptPSMNotify(false);
		try {
			MultipleException error = new MultipleException(dfcutil.getString("Failed to unlock some of data"));
			for (ManagedData mo : selMos) {
				try {
					if (LockUtil.isLockExclusive(mo) && SvGuiUtil.isSvPsm(mo)) {
						dfcutil.getDfcIntf().unlockSvPsm(mo.getRDN(), CNClientUtil.getUser());
					}
				} catch (Throwable exp) {
					error.addException(new Exception(dfcutil.getString("Failed to unlock") + " : " + PIMBase.getGUID(mo), exp));
				}
			}
			if (error.hasChildException()) {
				throw error;
			}
		} finally {
			setAcceptPSMNotify(true);
			reloadLater();
		}
	}

	/**
	 * The confirmation appears only if at least one selected PSM reports isModified. If none does,
	 * the click does nothing.
	 */
	public void OnBtnRevert() {
		List<ManagedData> selMos = getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selMos))
			return;
		boolean hasModified = false;
		for (ManagedData psm : selMos) {
			if (LockUtil.isModified(psm)) {
				hasModified = true;
				break;
			}
		}
		if (!hasModified)
			return;

		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure to revert PSM and related nodes") + " ? ",
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
			return;

		try {
			JWaitDialog.showWaitDialog(dfcutil.getString("Reverting PSM"), this, this, "_doRevert", new Object[] { selMos });
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}

	}

	/**
	 * Reverts each selected mo that canDoRevert allows and that is an SV PSM. Errors are collected
	 * as thrown, without the GUID that the unlock path adds, and rethrown together after the loop.
	 */
	public void _doRevert(List<ManagedData> selMos) throws Exception {
		setAcceptPSMNotify(false);
		try {
			MultipleException error = new MultipleException(dfcutil.getString("Failed to revert some of data"));
			for (ManagedData mo : selMos) {
				if (LockUtil.canDoRevert(mo) && SvGuiUtil.isSvPsm(mo)) {
					try {
						dfcutil.getDfcIntf().revertSvPSM(mo.getRDN(), CNClientUtil.getUser());
					} catch (Throwable err) {
						error.addException(err);
					}

				}
			}

			if (error.hasChildException()) {
				throw error;
			}
		} finally {
			setAcceptPSMNotify(true);
			reloadLater();
		}

	}

	/**
	 * The inherited context menu is available only in debug mode.
	 */
	@Override
	public void OnRightClick(MouseEvent e) {
		if (ToolUtilities.isDebug()) {
			super.OnRightClick(e);
		}
	}

	/**
	 * Clears the listeners already bound to this panel, then registers one shared listener for the
	 * added, modified and deleted PSM events.
	 */
	@Override
	public void initGuiEventLsnr() {

		dfcutil.removeAllListenerOfComponent(this);
		GuiEventListener psmCUDLsnr = new GuiEventListener() {

			@Override
			public Component getBindComponent() {
				return SvPSMTablePanel.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {

				// Event arguments are read by position: the PSM's rdn, its pdn, then the model's
				// rdn.
				String rdn = evt.getString(0);
				String pdn = evt.getString(1);
				String modelRdn = evt.getString(2);
				SvPSMTablePanel.this.OnNotifyPsmCUD(rdn, pdn, modelRdn);

				return false;
			}
		};

		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PSM_ADDED, psmCUDLsnr);
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PSM_MODIFIED, psmCUDLsnr);
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PSM_DELETED, psmCUDLsnr);

	}

	/**
	 * Collects reload requests from server notices, and each handled batch triggers a single
	 * reloadLater.
	 */
	LazyPool<String> _lazyRefreshPool = new LazyPool<String>(2000) {
		@Override
		public void handle(List<String> objects) {
			reloadLater();
		}
	};

	/**
	 * Guarded by the panel's monitor. The import thread and the batch actions write it, and
	 * OnNotifyPsmCUD reads it.
	 */
	protected boolean _isAcceptPSMNotify = true;

	protected synchronized void setAcceptPSMNotify(boolean isAccept) {
		_isAcceptPSMNotify = isAccept;
	}

	protected synchronized boolean isAcceptPSMNotify() {
		return _isAcceptPSMNotify;
	}

	/**
	 * Queues a reload only while notices are accepted, for non-null rdns, and when the event's
	 * model matches the shown model. It also skips the reload when either mo no longer exists. If
	 * the existence check throws, the exception is printed and the reload is still queued.
	 */
	public void OnNotifyPsmCUD(String rdn, String pdn, String modelRDN) {

		if (!isAcceptPSMNotify())
			return;

		if (rdn == null || modelRDN == null || !modelRDN.equals(_modelMo.getRDN()))
			return;

		try {
			if (!dfcutil.getDfcIntf().isMoExist(rdn) || !dfcutil.getDfcIntf().isMoExist(modelRDN)) {
				return;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		_lazyRefreshPool.add(CMD_RELOAD_LATER);
	}

	/**
	 * The file chooser offers only xls and xlsx files.
	 */
	MdaFileFilter psmFilter = new MdaFileFilter("xls", "xlsx");

	public void OnImportExcel() {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		flChsr.setFileFilter(psmFilter);
		// showOpenDialog returns 0 only when the user approves. Cancel or an error ends the
		// import.
		if (0 != flChsr.showOpenDialog(this))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null)
			return;
		GuiUtil.setLastFolder(selFile);
		List<File> lstFiles = Arrays.asList(new File[] { selFile });
		ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(this, dfcutil.getString("Import PSM Excel"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		// The import runs on its own thread. It receives the progress controller, subject, model
		// and file list captured at the time of the click, so later panel changes do not affect
		// it.
		new Thread(new ToolUtilities.USRunnable(new Object[] { progCtrl, _subject, _modelMo, lstFiles }) {

			@Override
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
				SVSubject subject = (SVSubject) getParam(1);
				Model chkModel = (Model) getParam(2);
				List<File> lstFiles = (List<File>) getParam(3);
				// Notices stay off during the import, and the finally block turns them back on and
				// reloads even when the import fails.
				setAcceptPSMNotify(false);
				try {

					DataUtil.importSvPSMFrmExcel(progCtrl, subject, chkModel, lstFiles, CNClientUtil.getUser(), dfcutil.getDfcIntf());

				} catch (Exception exp) {
					DetailErrorMsg.showError(SvPSMTablePanel.this, exp);
				} finally {
					setAcceptPSMNotify(true);
					try {
						reloadLater();
					} catch (Exception exp) {
						exp.printStackTrace();
					}

				}
			}
		}).start();

		// The progress dialog is shown after the worker thread has started.
		progCtrl.getProgressDialog().setVisible(true);
	}
}
