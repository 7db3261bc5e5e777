/*
 * Swing panel for a server-side export: the user picks a folder, starts the export, watches one
 * progress bar and clickable status label per key, can cancel, and then downloads the resulting
 * zip into the folder. The constructor builds the layout through jbInit, which calls the
 * overridable initMultiProgressBar to fill three TreeMaps keyed by export key. The export work is
 * started by name through ToolUtilities.asynCallFunction on doExportAll and is bracketed by
 * OnBeginExport and OnEndExport. Those two toggle the buttons and the _isBegin flag, which
 * showModelDialog checks to keep the dialog open.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlPanel;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.importExport.RecoveryConst;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class DataExportPanel2 extends JPanel {
	JButton jbtn_ChoseFolder = new JButton(dfcutil.getString("Select Export Folder"),
			GuiResource.getIcon("open_folder_16.png"));

	JTextField jTxt_ExportFolder = new JTextField();

	JButton jBtn_Export = new JButton(dfcutil.getString("Begin export"));
	JButton jbtn_Cancel = new JButton(dfcutil.getString("Cancel"));
	JButton jbtn_Close = new JButton(dfcutil.getString("Close"));
	/**
	 * This is the width given to each row's RightLabel; subclasses change it inside
	 * initMultiProgressBar before they create labels.
	 */
	int LabelWidth = 100;

	/**
	 * This stays null until realCallExportData returns, which is why OnBtnCancel checks it before
	 * cancelling server tasks.
	 */
	Map<String, SrvProgressIntf> mapSrvProg = null;
	/**
	 * The three maps are filled together with one entry per key; the poll loop reaches a row only
	 * through the keys the server returns.
	 */
	Map<String, JLabel> mapLabel = new TreeMap<>();
	Map<String, GuiUtil.JStatusLabel> mapSLabel = new TreeMap<>();
	Map<String, ProgressCtrlPanel> mapProg = new TreeMap<>();
	/**
	 * This starts at GuiUtil's last-used folder; if it is null, doDownloadFile falls back to the
	 * working directory.
	 */
	public File _exportTotalFolder = GuiUtil.getLastFolder();

	public File getCurrentDir() {
		return new File(ToolUtilities.getCurrentDirectory());
	}

	/**
	 * OnBtnCancel sets this and OnBeginExport clears it; updateStatus reads it so that tasks which
	 * finish after a cancel are shown as neutral, not as successes.
	 */
	protected boolean _isCanceled = false;

	public DataExportPanel2() {
		try {
			// jbInit calls the overridable initMultiProgressBar, so a subclass override runs
			// before that subclass's own field initializers.
			jbInit();
			this.setPreferredSize(new Dimension(680, 670));
		} catch (RemoteException exp) {
			// The checked RemoteException is rethrown unchecked, so the constructor declares no
			// checked exception.
			throw new RuntimeException(exp);
		}
	}

	public void jbInit() throws RemoteException {
		Box mainBox = Box.createVerticalBox();
		int iRightInset = 5;
		mainBox.add(MBox.VGlue());
		mainBox.add(MBox.createHBar(22, new Component[] { MBox.HStrut(10), this.jTxt_ExportFolder, MBox.HStrut(10),
				this.jbtn_ChoseFolder, MBox.HStrut(iRightInset) }));
		mainBox.add(MBox.VGlue());
		mainBox.add(MBox.VStrut(5));

		// This must run before the loop further down, because that loop attaches click handlers
		// only to labels already in mapSLabel.
		initMultiProgressBar(mainBox, iRightInset);

		mainBox.add(MBox.VStrut(5));
		mainBox.add(MBox.createHBar(22, new Component[] { MBox.HGlue(), this.jBtn_Export, MBox.HStrut(20),
				this.jbtn_Cancel, MBox.HStrut(20), this.jbtn_Close, MBox.HStrut(iRightInset) }));

		// The folder can only be set through the chooser, so the text field always shows a path
		// the chooser returned.
		jTxt_ExportFolder.setEditable(false);

		for (GuiUtil.JStatusLabel label : mapSLabel.values()) {
			initStatusLabel(label);
		}
		// Sets the idle state: Export and Close are enabled, Cancel is disabled.
		resetButtonStatus();
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		jBtn_Export.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnExport();
			}
		});

		jbtn_Cancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnCancel();
			}
		});

		jbtn_Close.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnClose();
			}
		});

		jbtn_ChoseFolder.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnChoseFolder();
			}
		});
	}

	/**
	 * Default rows, one per RecoveryConst.ALL_EXPORT_KEY; clearing first makes the maps hold only
	 * the keys from this call.
	 */
	public void initMultiProgressBar(Box mainBox, int iRightInset) throws RemoteException {
		mapProg.clear();
		mapLabel.clear();
		mapSLabel.clear();

		for (String key : RecoveryConst.ALL_EXPORT_KEY) {
			JLabel label = new GuiUtil.RightLabel(dfcutil.getString("Export") + dfcutil.getString(key), this.LabelWidth);
			ProgressCtrlPanel prog = new ProgressCtrlPanel();
			GuiUtil.JStatusLabel slabel = new GuiUtil.JStatusLabel();
			mapLabel.put(key, label);
			mapSLabel.put(key, slabel);
			mapProg.put(key, prog);

			mainBox.add(MBox.createHBar(30,
					new Component[] { MBox.HStrut(10), label, MBox.HStrut(10), prog, MBox.HStrut(5),
							MBox.createVBar(22, new Component[] { slabel, new JLabel("  ") }),
							MBox.HStrut(iRightInset) }));
			mainBox.add(MBox.VStrut(3));
		}
	}

	public void OnBtnChoseFolder() {
		JFileChooser flChsr = new JFileChooser();
		if (this._exportTotalFolder != null) {
			flChsr.setCurrentDirectory(_exportTotalFolder);
		}
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int iRet = flChsr.showOpenDialog(this);
		// 0 is JFileChooser.APPROVE_OPTION; if the dialog is cancelled or fails, the current
		// folder stays as it was.
		if (0 != iRet) {

			return;
		}
		_exportTotalFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(_exportTotalFolder);
		jTxt_ExportFolder.setText(_exportTotalFolder.getAbsolutePath());
	}

	public void OnBtnExport() {
		try {

			// Bars are reset before the new run so that percentages from a previous export are not
			// shown.
			for (ProgressCtrlPanel prog : mapProg.values()) {
				prog.reset();
			}

			// doExportAll is invoked by name; this catch only sees failures in launching it, not
			// in the export itself.
			ToolUtilities.asynCallFunction(this, "doExportAll", null);
		} catch (Exception exp) {
			exp.printStackTrace();
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void initStatusLabel(GuiUtil.JStatusLabel label) {
		label.setCursor(new Cursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {

				GuiUtil.JStatusLabel label = (GuiUtil.JStatusLabel) e.getSource();

				// Only error labels respond to a click; for STATUS_ERROR, setStatus stored the
				// Throwable as the label's user object.
				if (label.getStatus() != GuiUtil.JStatusLabel.STATUS_ERROR) {
					return;
				}
				DetailErrorMsg.showError(DataExportPanel2.this, (Throwable) label.getUserObject());

			}
		});
	}

	public void checkFlowSuspend() throws RemoteException, TimeoutException, Exception {
		// The first visible periodic whose fixed flow is running or not suspended raises an
		// exception; an empty array passes the check.
		DCorePeriodic prds[] = DCorePeriodic.getAllVisiblePeriodic();
		for (DCorePeriodic prd : prds) {
			DCoreRoot flowRoot = dfcutil.getDfcIntf().getSystemFixedFlow(prd);
			if (dfcutil.getDfcIntf().getDCoreStastic(flowRoot).isRunning()) {
				throw new Exception(dfcutil.getString("Flow is running. Please terminate first."));
			}

			if (!dfcutil.getDfcIntf().getDCoreStastic(flowRoot).getFlowMo().isSuspend()) {
				throw new Exception(dfcutil.getString("Data flow must be suspend"));
			}
		}
	}

	public GuiUtil.JStatusLabel getStatusLabel(String key) {
		// An empty or null key returns null without a map lookup.
		if (ToolUtilities.isStringEmpty(key)) {
			return null;
		}
		return mapSLabel.get(key);
	}

	public ProgressCtrlPanel getGuiProgress(String key) {
		if (ToolUtilities.isStringEmpty(key)) {
			return null;
		}
		return mapProg.get(key);
	}

	public void doExportAll() throws Exception {
		// This is the asynchronous entry point, so it shows any error in a dialog instead of
		// passing it on.
		try {
			doExportAll_WithoutDialog(true);
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/**
	 * Returns false when any server task ended without an OK result, and true once the download
	 * dialog has run; the finally block restores the buttons on every path.
	 */
	public boolean doExportAll_WithoutDialog(boolean blShowZipDialog) throws Throwable {
		OnBeginExport();
		for (GuiUtil.JStatusLabel slabel : mapSLabel.values()) {
			resetStatus(slabel);
		}
		String rmtFilePath = null;
		try {
			Pair<String, Map<String, SrvProgressIntf>> pairRet = realCallExportData();
			rmtFilePath = pairRet.left;
			this.mapSrvProg = pairRet.right;
			// While any task is alive the loop sleeps 200 ms and polls again; on the first pass
			// where none is alive the test sees 3 (3 <= 0 is false) and breaks, and that same pass
			// has already painted each final state.
			int iCheckTime = 3;
			// poll the server tasks until all of them have finished
			while (true) {
				boolean isAllDead = true;
				for (Map.Entry<String, SrvProgressIntf> entry : this.mapSrvProg.entrySet()) {
					String sKey = entry.getKey();
					SrvProgressIntf prog = entry.getValue();
					GuiUtil.JStatusLabel jSlabel = this.getStatusLabel(sKey);
					ProgressCtrlPanel progPanel = this.getGuiProgress(sKey);
					updateStatus(prog, jSlabel, progPanel);
					if (prog.isAlive()) {
						isAllDead = false;
					}
				}
				if (!isAllDead || (iCheckTime--) <= 0) {
					ToolUtilities.sleep(200);
					continue;
				}
				break;
			}

			// A single failed task stops the run before the download; its row already shows the
			// error.
			boolean isAllOK = true;
			for (SrvProgressIntf prog : mapSrvProg.values()) {
				if (!prog.isResultOK()) {
					isAllOK = false;
				}
			}
			if (!isAllOK) {
				return false;
			}

			// JWaitDialog calls doDownloadFile by name with the remote path as its only argument.
			JWaitDialog.showWaitDialog(dfcutil.getString("Download exported package"), this, this, "doDownloadFile",
					new Object[] { rmtFilePath });
			return true;
		} finally {
			this.OnEndExport();
		}
	}

	/**
	 * Subclasses override this to export a different set of data; the left value is the remote zip
	 * path and the right value is the per-key progress.
	 */
	public Pair<String, Map<String, SrvProgressIntf>> realCallExportData() throws Exception {
		return dfcutil.getDfcIntf().exportZipFile();
	}

	public void doDownloadFile(String rmtFilePath) throws Exception {
		File folder = this._exportTotalFolder != null ? this._exportTotalFolder : getCurrentDir();
		// The file is fetched by its remote path and saved in the chosen folder under that path's
		// bare file name, joined with "/".
		byte[] fileContent = dfcutil.getDfcIntf().readAndDeleteFile(rmtFilePath);
		ToolUtilities.saveFile(
				folder.getAbsolutePath() + "/" + ToolUtilities.getPureFileName(rmtFilePath),
				fileContent, false);
	}

	public boolean isCanceled() {
		return this._isCanceled;
	}

	protected boolean _isBegin = false;

	protected void OnBeginExport() {
		this._isBegin = true;
		// Clearing the flag here keeps a cancel from an earlier run from affecting this one.
		this._isCanceled = false;
		this.jbtn_ChoseFolder.setEnabled(false);
		this.jBtn_Export.setEnabled(false);
		this.jbtn_Cancel.setEnabled(true);
		// Close is disabled while a run is active, so during an export only the window's own close
		// can hide the dialog, and showModelDialog reopens it.
		this.jbtn_Close.setEnabled(false);
	}

	/**
	 * Returns false while the task is alive: it shows WORKING and forwards the percent and last
	 * message. A task that failed with UserCancelOperation, or that succeeded after a local
	 * cancel, is shown as neutral with its bar reset. Any other failure shows ERROR and keeps the
	 * exception on the label for clicking. A success without a cancel shows SUCCESS with a full
	 * bar.
	 */
	protected boolean updateStatus(SrvProgressIntf rcvProg, final GuiUtil.JStatusLabel jLabel,
			final ProgressCtrlPanel progPanel)
			throws RemoteException {
		final ProgressControllerFEIntf progCtrl = progPanel.getProgressImpl();
		if(rcvProg.isAlive())
		{
			setStatus(jLabel,GuiUtil.JStatusLabel.STATUS_WORKING,rcvProg);
			ProgressCtrlUtil.sendProcess(progCtrl, rcvProg.getPercent(), rcvProg.getLastLineMessage(), true);
			return false;
		}
		
		if(!rcvProg.isResultOK())
		{
			if(rcvProg.getException() instanceof ProgressCtrlUtil.UserCancelOperation){
				this.setStatus(jLabel, GuiUtil.JStatusLabel.STATUS_NON, null);
				ProgressCtrlUtil.resetProcess(progCtrl);
			}else{
				this.setStatus(jLabel,GuiUtil.JStatusLabel.STATUS_ERROR, rcvProg.getException());
				ProgressCtrlUtil.resetProcess(progCtrl);
			}
		}else
		{
			if(this.isCanceled()){
				this.setStatus(jLabel,GuiUtil.JStatusLabel.STATUS_NON,null);
				ProgressCtrlUtil.resetProcess(progCtrl);
			}else{
				this.setStatus(jLabel,GuiUtil.JStatusLabel.STATUS_SUCCESS,null);
				ProgressCtrlUtil.sendFinishProcess(progCtrl);
			}
		}
		return true;
	}

	protected void resetButtonStatus() {
		// Clearing _isBegin lets the dialog be hidden again without showModelDialog reopening it.
		this._isBegin = false;
		this.jbtn_ChoseFolder.setEnabled(true);
		this.jBtn_Export.setEnabled(true);
		this.jbtn_Cancel.setEnabled(false);
		this.jbtn_Close.setEnabled(true);
	}

	protected void OnEndExport() {
		resetButtonStatus();
	}

	/**
	 * This reports the export's _isBegin flag, which showModelDialog uses.
	 */
	protected boolean isBeginImport() {
		return this._isBegin;
	}

	protected void resetStatus(GuiUtil.JStatusLabel jlabel) {
		setStatus(jlabel, GuiUtil.JStatusLabel.STATUS_NON, null);
	}

	protected void setStatus(GuiUtil.JStatusLabel jlabel, int iStatus, Object err) {
		jlabel.setStatus(iStatus);
		// The user object holds the exception only for error status and is null in every other
		// case.
		jlabel.setUserObject(err);
	}

	public void OnBtnCancel() {
		this._isCanceled = true;
		// Local bars are cancelled first; the server tasks follow, and a RemoteException from one
		// task is printed while the rest are still cancelled.
		for (ProgressCtrlPanel prog : mapProg.values()) {
			prog.setCancel(true);
		}
		// the server tasks are only known once the export call has returned
		if (this.mapSrvProg != null) {
			for (SrvProgressIntf srvPro : this.mapSrvProg.values()) {
				try {
					srvPro.setCancel(true);
				} catch (RemoteException exp) {
					exp.printStackTrace();
				}
			}
		}
	}

	/**
	 * This tells the Close button apart from other ways of hiding the window; it is never cleared,
	 * so after Close has been pressed once, later hides are not undone.
	 */
	protected boolean _isClosedByButton = false;

	public void OnBtnClose() {
		this._isClosedByButton = true;
		Window wnd = GuiUtil.getWindowForComponent(this);
		// The window is hidden, not disposed.
		wnd.setVisible(false);
	}

	public void showModelDialog(Component parent) {
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(this, parent, dfcutil.getInstance(), false);

		dlg.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentHidden(ComponentEvent e) {
				// If the dialog is hidden by anything other than Close while an export is active,
				// it is made visible again.
				if (!_isClosedByButton && isBeginImport()) {
					((Window) e.getSource()).setVisible(true);
				}
			}
		});

		dlg.setTitle(dfcutil.getString("Export Tool"));
		// The panel has its own Export, Cancel and Close buttons, so the dialog's button box is
		// hidden.
		dlg.getButtonBox().setVisible(false);
		dlg.showModel();
	}
}
