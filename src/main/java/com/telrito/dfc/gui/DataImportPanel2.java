/*
 * Builds a Swing panel that uploads a chosen zip package to the server for import and shows one
 * progress row per key in RecoveryConst.ALL_KEY. The constructor lays out the file row, the
 * progress rows and the control buttons. The import button checks that no flow is active, then
 * runs doImportAll asynchronously at low priority. doImportAll reads the whole file, passes its
 * bytes to realImportZipFile under a wait dialog, and polls the returned server progress map every
 * 200 ms, copying each entry onto the status label and progress panel stored under the same key.
 * The _isBegin, _isCanceled and _isClosedByButton flags are shared by the button handlers, the
 * polling loop and the dialog listener that keeps the window open during an import.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlPanel;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.dfc.backup.BackupConst;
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
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.util.List;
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

public class DataImportPanel2 extends JPanel {


	/**
	 * Wraps the checked RemoteException from layout setup in a RuntimeException so the panel can
	 * be built with a no-argument constructor.
	 */
	public DataImportPanel2() {
		try {
			jbInit();
			this.setPreferredSize(new Dimension(680, 700));
		} catch (RemoteException exp) {
			throw new RuntimeException(exp);
		}
	}

	JButton jbtn_ChoseFile = new JButton(dfcutil.getString("Select Import File"),
			GuiResource.getIcon("open_folder_16.png"));
	JTextField jTxt_ImportFile= new JTextField();

	JButton jbtn_Import = new JButton(dfcutil.getString("Begin import"));
	JButton jbtn_Cancel = new JButton(dfcutil.getString("Cancel"));
	JButton jbtn_Close = new JButton(dfcutil.getString("Close"));

	int LabelWidth = 120;



	/**
	 * Stays null until realImportZipFile returns; during polling each of its keys is looked up in
	 * mapSLabel and mapProg to find the matching row.
	 */
	Map<String, SrvProgressIntf> mapSrvProg = null;
	/**
	 * TreeMaps keyed by the RecoveryConst.ALL_KEY strings, so iterating their values visits rows
	 * in sorted key order rather than layout order.
	 */
	Map<String, JLabel> mapLabel = new TreeMap<String, JLabel>();
	Map<String, GuiUtil.JStatusLabel> mapSLabel = new TreeMap<String, GuiUtil.JStatusLabel>();
	Map<String, ProgressCtrlPanel> mapProg = new TreeMap<String, ProgressCtrlPanel>();

	public File getCurrentDir() {
		return new File(ToolUtilities.getCurrentDirectory());
	}

	/**
	 * Set by OnBtnChoseImportFile; doImportAll reopens the chooser when this is null or is no
	 * longer an existing regular file.
	 */
	File _importFile = null;

	/**
	 * initMultiProgressBar must run before the loop over mapSLabel below, because it is what fills
	 * that map with the status labels that get click handlers.
	 */
	public void jbInit() throws RemoteException {

		Box mainBox = Box.createVerticalBox();
		int iRightInset = 5;

		//1. 选择导入文件
		mainBox.add(MBox.VGlue());
		mainBox.add(MBox.createHBar(22, new Component[] { MBox.HStrut(10),
				jTxt_ImportFile,
				MBox.HStrut(10), jbtn_ChoseFile,
				MBox.HStrut(iRightInset) }));
		mainBox.add(MBox.VGlue());
		//2.Progres 导入
		mainBox.add(MBox.VStrut(5));
		initMultiProgressBar(mainBox, iRightInset);
		//3.控制按钮
		mainBox.add(MBox.VStrut(2));
		mainBox.add(MBox.createHBar(22, new Component[] { MBox.HGlue(), jbtn_Import, MBox.HStrut(20),
				jbtn_Cancel, MBox.HStrut(20), jbtn_Close, MBox.HStrut(iRightInset) }));

		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);


		// The path field is read-only, so only the chooser sets its text; its visibility follows
		// smGuiUtil.canImportData().
		jTxt_ImportFile.setEditable(false);
		jTxt_ImportFile.setVisible(smGuiUtil.canImportData());

		//初始化状态图标事件
		for (GuiUtil.JStatusLabel label : mapSLabel.values()) {
			this.initStatusLabel(label);
		}

		// Starts idle: choose, import and close enabled, cancel disabled.
		resetButtonStatus();



		// 事件队列
		jbtn_Import.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnExport();
			}
		});

		jbtn_Cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnCancel();
			}
		});

		jbtn_Close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnClose();
			}
		});

		jbtn_ChoseFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnChoseImportFile();
			}
		});
	}

	/**
	 * Clears the three maps first so they hold only the rows built by this call; each key gets one
	 * row of caption, progress panel and status label, all stored under that key.
	 */
	public void initMultiProgressBar(Box mainBox, int iRightInset) throws RemoteException {
		mapProg.clear();
		mapLabel.clear();
		mapSLabel.clear();
		for (String key : RecoveryConst.ALL_KEY) {
			// The caption joins the translated word Import with the translated key.
			JLabel label = new GuiUtil.RightLabel(dfcutil.getString("Import") + dfcutil.getString(key), LabelWidth);
			ProgressCtrlPanel prog = new ProgressCtrlPanel();
			GuiUtil.JStatusLabel slabel = new GuiUtil.JStatusLabel();

			mapLabel.put(key, label);
			mapSLabel.put(key, slabel);
			mapProg.put(key, prog);

			mainBox.add(MBox.createHBar(30, new Component[] {
					MBox.HStrut(10),
					label,
					MBox.HStrut(10),
					prog,
					MBox.HStrut(5),
					MBox.createVBar(22, new Component[] { slabel, new JLabel("  ") }),
					MBox.HStrut(iRightInset) }));
			mainBox.add(MBox.VStrut(3));
		}
	}

	public void OnBtnChoseImportFile() {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { ".zip" }));
		flChsr.setMultiSelectionEnabled(false);

		// Any result other than approve (0), such as cancel or error, keeps the previous file.
		if (0 != flChsr.showOpenDialog(this))
			return;
		_importFile = flChsr.getSelectedFile();
		// Remembers the chosen file's folder so the next chooser opens there.
		GuiUtil.setLastFolder(new File(ToolUtilities.getDirectory(_importFile.getAbsolutePath())));

		jTxt_ImportFile.setText(_importFile.getAbsolutePath());
	}

	/**
	 * Resets every progress bar, then runs checkFlowSuspend on the calling thread; if it throws,
	 * the error is shown and doImportAll is never started.
	 */
	public void OnBtnExport() {
		try {

			for (ProgressCtrlPanel prog : mapProg.values()) {
				prog.reset();
			}

			//检查流程是否已经挂起
			checkFlowSuspend();
			// doImportAll is called by its name as a string, so renaming that method breaks this
			// call.
			ToolUtilities.asynCallFunction_WithPriority(Thread.MIN_PRIORITY, this, "doImportAll", null);
		} catch (Exception exp) {
			exp.printStackTrace();
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Gives a status label a hand cursor and a click handler; only rows in status 2 react, by
	 * showing the Throwable that setStatus stored as the label's user object.
	 */
	public void initStatusLabel(GuiUtil.JStatusLabel label) {

		label.setCursor(new Cursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				GuiUtil.JStatusLabel label = (GuiUtil.JStatusLabel) e.getSource();
				// 仅失败状态可查看错误详情
				if (label.getStatus() != 2)
					return;

				// The cast holds because updateStatus stores rcvProg.getException() exactly when
				// it sets status 2.
				DetailErrorMsg.showError(DataImportPanel2.this, (Throwable) label.getUserObject());
			}
		});
	}

	/**
	 * Allows an import only when every eflow is suspended and each fixed or scheduled flow is both
	 * not running and suspended; the first flow that fails stops the check with a message naming
	 * it.
	 */
	public void checkFlowSuspend() throws RemoteException, TimeoutException, Exception {
		if (!dfcutil.getDfcIntf().isAllEFlowSuspend()) {
			throw new Exception(dfcutil.getString("There are some actived eflow, please suspend them first!"));
		}
		List<DCoreRoot> lstAllFlow = dfcutil.getDfcIntf().getAllFixedFlow();
		lstAllFlow.addAll(dfcutil.getDfcIntf().getAllScheduledFlow());

		for (DCoreRoot flow : lstAllFlow) {
			if (dfcutil.getDfcIntf().getDCoreStastic(flow).isRunning()) {
				throw new Exception(
						dfcutil.getString("Flow is running. Please terminate first.") + " : " + flow.getNameText());
			}

			if (!dfcutil.getDfcIntf().getDCoreStastic(flow).getFlowMo().isSuspend()) {
				throw new Exception(dfcutil.getString("Data flow must be suspend") + " : " + flow.getNameText());
			}

		}

	}

	/**
	 * Returns null for an empty key or for a key with no row.
	 */
	public GuiUtil.JStatusLabel getStatusLabel(String key) {
		if (ToolUtilities.isStringEmpty(key))
			return null;
		return mapSLabel.get(key);
	}

	public ProgressCtrlPanel getGuiProgress(String key) {
		if (ToolUtilities.isStringEmpty(key))
			return null;
		return mapProg.get(key);
	}

	/**
	 * When no usable file is set, the chooser opens; if it still yields no regular file, the
	 * method returns before buttons or status change.
	 */
	public void doImportAll() throws Exception {
		if (_importFile == null || !_importFile.exists() || !_importFile.isFile()) {
			OnBtnChoseImportFile();
			if (_importFile == null || !_importFile.isFile()) {
				return;
			}
		}
		System.out.println("Begin full import datas from zip package : " + ToolUtilities.time2String(System.currentTimeMillis()));
		// Buttons are locked before any work, and the finally block calls OnEndImport to restore
		// them whether the import succeeds or fails.
		this.OnBeginImport();
		for (GuiUtil.JStatusLabel slabel : mapSLabel.values()) {
			resetStatus(slabel);
		}

		FileInputStream fileIn = new FileInputStream(_importFile);
		try {
			// The whole package is held in memory as one byte array sized from File.length() cast
			// to int.
			byte[] fileContent = new byte[(int) _importFile.length()];
			fileIn.read(fileContent);
			// The wait dialog calls realImportZipFile by name with the bytes and returns its
			// result, one server progress handle per key.
			mapSrvProg = (Map<String, SrvProgressIntf>) JWaitDialog.showWaitDialog(dfcutil.getString("Upload zip file and unzip"), this, this,
					"realImportZipFile", new Object[] { fileContent });

			// Each pass refreshes every row and notes whether any server task is alive; when none
			// is, iCheckTime-- compares 3 > 0, so the first such pass returns, otherwise it sleeps
			// 200 ms and polls again.
			int iCheckTime = 3;
			//反复检查多个导出情况
			while (true) {
				boolean isAllDead = true;
				for (Map.Entry<String, SrvProgressIntf> entry : mapSrvProg.entrySet()) {
					String sKey = entry.getKey();
					SrvProgressIntf prog = entry.getValue();
					GuiUtil.JStatusLabel jSlabel = getStatusLabel(sKey);
					ProgressCtrlPanel progPanel = getGuiProgress(sKey);

					updateStatus(prog, jSlabel, progPanel);

					if (prog.isAlive()) {
						isAllDead = false;
					}
				}
				if (isAllDead && (iCheckTime--) > 0) {
					return;
				}
				ToolUtilities.sleep(200L);
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		} finally {
			fileIn.close();
			this.OnEndImport();
		}
	}

	protected boolean _isCanceled = false;

	public boolean isCanceled() {
		return _isCanceled;
	}

	protected boolean _isBegin = false;

	/**
	 * Clears an earlier cancel and marks the import as running, which the listener in
	 * showModelDialog reads to keep the dialog visible.
	 */
	protected void OnBeginImport() {
		this._isBegin = true;
		_isCanceled = false;
		jbtn_ChoseFile.setEnabled(false);
		jbtn_Import.setEnabled(false);
		jbtn_Cancel.setEnabled(true);
		jbtn_Close.setEnabled(false);
	}

	/**
	 * Maps one server progress onto its row: alive gives status 3 plus its percent and last
	 * message; finished but not OK gives 0 for a user cancel and 2 with the exception otherwise;
	 * OK gives 1, or 0 if the user pressed cancel. Returns false only while the task is alive.
	 */
	protected boolean updateStatus(SrvProgressIntf rcvProg, GuiUtil.JStatusLabel jLabel, ProgressCtrlPanel progPanel)
			throws RemoteException {
		ProgressControllerFEIntf progCtrl = progPanel.getProgressImpl();
		rcvProg.getKey();

		// 状态: 0 未知, 1 成功, 2 失败, 3 运行中
		if (rcvProg.isAlive()) {
			setStatus(jLabel, 3, rcvProg);
			ProgressCtrlUtil.sendProcess(progCtrl, rcvProg.getPercent(), rcvProg.getLastLineMessage(), true);
			return false;
		} else {
			if (!rcvProg.isResultOK()) {
				if (rcvProg.getException() instanceof ProgressCtrlUtil.UserCancelOperation) {
					setStatus(jLabel, 0, null);
					ProgressCtrlUtil.resetProcess(progCtrl);
				} else {
					setStatus(jLabel, 2, rcvProg.getException());
					ProgressCtrlUtil.resetProcess(progCtrl);
				}
			} else {
				if (isCanceled()) {
					setStatus(jLabel, 0, null);
					ProgressCtrlUtil.resetProcess(progCtrl);
				} else {
					setStatus(jLabel, 1, null);
					ProgressCtrlUtil.sendFinishProcess(progCtrl);
				}
			}
		}

		return true;
	}

	protected void resetButtonStatus() {
		this._isBegin = false;
		jbtn_ChoseFile.setEnabled(true);
		jbtn_Import.setEnabled(true);
		jbtn_Cancel.setEnabled(false);
		jbtn_Close.setEnabled(true);
	}

	/**
	 * Restores idle buttons, then fires refresh events so trees and editors show the imported
	 * data.
	 */
	protected void OnEndImport() {
		resetButtonStatus();

		//刷新界面相关元素
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_MODEL_TREE_VIEW);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_PROJECT_TREE_VIEW);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_CORE_JOB_TREE_VIEW);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT);

	}

	protected boolean isBeginImport() {
		return _isBegin;
	}

	protected void resetStatus(GuiUtil.JStatusLabel jlabel) {
		setStatus(jlabel, 0, null);
	}

	/**
	 * The stored object is what the click handler shows for a failed row.
	 */
	protected void setStatus(GuiUtil.JStatusLabel jlabel, int iStatus, Object err) {
		jlabel.setStatus(iStatus);
		jlabel.setUserObject(err);
	}

	/**
	 * Unpacks the chosen zip into the backup temp folder under the current directory.
	 */
	public void doUnZipFile() throws Exception {
		ZipUtils.unzip(_importFile.getAbsolutePath(), BackupConst.getTempFolder(this.getCurrentDir()).getAbsolutePath());
	}

	/**
	 * Marks the import canceled, flags each local progress panel and asks each server task to
	 * cancel; a RemoteException from one task is printed and the remaining tasks are still asked.
	 */
	public void OnBtnCancel() {
		_isCanceled = true;

		for (ProgressCtrlPanel prog : mapProg.values()) {
			prog.setCancel(true);
		}

		//设置远程取消
		for (SrvProgressIntf srvPro : mapSrvProg.values()) {
			try {
				srvPro.setCancel(true);
			} catch (RemoteException exp) {
				exp.printStackTrace();
			}
		}
	}

	protected boolean _isClosedByButton = false;

	/**
	 * Setting the flag before hiding lets the listener in showModelDialog accept this hide even
	 * while an import runs.
	 */
	public void OnBtnClose() {
		_isClosedByButton = true;

		Window wnd = GuiUtil.getWindowForComponent(this);
		wnd.setVisible(false);
	}

	/**
	 * Shows the panel in a dialog without its standard button box; a hide not caused by the close
	 * button while an import is running makes the window visible again.
	 */
	public void showModelDialog(Component parent) {
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(this, parent, dfcutil.getInstance(), false);
		dlg.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				if (!_isClosedByButton && DataImportPanel2.this.isBeginImport()) {
					((Window) e.getSource()).setVisible(true);
				}
			}
		});

		dlg.setTitle(dfcutil.getString("Import Tool"));
		dlg.getButtonBox().setVisible(false);
		dlg.showModel();
	}

	/**
	 * Sends the zip bytes to the server, which answers with a progress handle per import key for
	 * doImportAll to poll.
	 */
	public Map<String, SrvProgressIntf> realImportZipFile(byte[] fileContent) throws Exception {

		return dfcutil.getDfcIntf().importZipFile(fileContent);
	}
}
