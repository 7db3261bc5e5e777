/*
 * Builds a panel that shows a data-core node's status message, plus tabs for error detail, trace
 * log and start-condition trace when any of them has text. The node overload of showStatusDetail
 * works out the combined status through DCorePeriodic, asks dfcutil.getDfcIntf() for whatever text
 * fits that status, and passes the strings to the string overload, which builds the tabs and shows
 * or hides the buttons. When the combined status is 4, a RefreshRunningRunn task is queued on a
 * static pool; each pass queues the next one to keep the trace and current line up to date. The
 * static helpers show the panel either in one shared dialog tied to the topo window or in a new
 * dialog for a given parent.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.client.util.CmnEvent.CmnThreadPoolInfo;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.ServerRPC.ThreadStackInfo;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/*
 * 公共的数据流节点状态详细状态的面板
 * 1.可以作为对话框显示，也能被其他地方内嵌使用
 * 2.如果没有详细的信息则不显示Tab分页只显示基本信息
 * 3.会显示所有类型当前有意义的错误与追踪信息
 * 4.还会显示最后的运行的一些信息
 * 5.正常情况下的追踪信息也会显示
 */
public class DCoreStatusDetailPanel extends JPanel implements ActionListener {
	JTabbedPane jTab;
	/**
	 * The three text areas are made once per panel and jbInit does not rebuild them;
	 * showStatusDetail wraps them in new scroll panes each time it fills the tabs.
	 */
	JTextArea jTxtErr = new JTextArea();
	JTextArea jTxtTrace = new JTextArea();
	JTextArea jTxtSCTrace = new JTextArea();
	JLabel jLab, jIcon;
	JButton jBtn_QueryThreadStack, jBtn_SaveError, jBtn_PrintError, jBtn_SaveTrace, jBtn_PrintTrace, jBtn_Close;
	/**
	 * Starts ticked. Unticking only pauses the refresh: the task returns early, but its finally
	 * block still queues the next pass.
	 */
	JCheckBox jChk_AutoRefreshTrace = new JCheckBox(dfcutil.getString("Auto refresh trace"), true);
	JLabel jLab_CurrentLine = new JLabel();

	/**
	 * The refresh task reads this flag to decide whether the panel is still on screen before it
	 * touches the trace.
	 */
	GuiUtil.VisibleFlag VFlag = GuiUtil.setVisibleMonitor(this);

	public DCoreStatusDetailPanel()
	{
		jbInit();
	}

	/**
	 * Calls removeAll first, so calling it again rebuilds the layout with new labels, tab pane and
	 * buttons. The thread-stack button, current-line label and auto-refresh box start hidden, and
	 * showStatusDetail shows them only for combined status 4.
	 */
	public void jbInit() {
		removeAll();
		jLab = new JLabel();
		jIcon = new JLabel();
		jTab = new JTabbedPane();
		jBtn_QueryThreadStack = new JButton(
				"  " + dfcutil.getString("Query Thread Stack"), GuiResource.getIcon("search.png"));
		jBtn_SaveError = new JButton(
				"  " + dfcutil.getString("Save Error Stack"), GuiResource.getIcon("save_error_16.png"));
		jBtn_PrintError = GuiUtil.createToolButton(
				"dfc/printError.png", dfcutil.getString("Print Error to Console"), this);
		jBtn_SaveTrace = new JButton(
				"  " + dfcutil.getString("Save Trace Log"), GuiResource.getIcon("save_info_16.png"));
		jBtn_PrintTrace = GuiUtil.createToolButton(
				"dfc/printTrace.png", dfcutil.getString("Print Trace to Console"), this);
		jBtn_Close = new JButton("  " + dfcutil.getString("Close"), GuiResource.getIcon("close_16.png"));

		jBtn_QueryThreadStack.addActionListener(this);
		jBtn_SaveError.addActionListener(this);
		jBtn_SaveTrace.addActionListener(this);
		jBtn_Close.addActionListener(this);

		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.VStrut(10));
		mainBox.add(MBox.createHBar(100, new Component[] {
				MBox.HStrut(15), jIcon, MBox.HStrut(15), jLab, MBox.HStrut(15) }));
		mainBox.add(MBox.VStrut(10));
		mainBox.add(jTab);
		mainBox.add(MBox.VStrut(10));
		mainBox.add(MBox.createHBar(22, new Component[] {
				MBox.HStrut(3), jLab_CurrentLine, MBox.HGlue() }));
		mainBox.add(MBox.createHBar(22, new Component[] {
				MBox.HStrut(3), jChk_AutoRefreshTrace, MBox.HGlue(),
				jBtn_QueryThreadStack,
				MBox.HStrut(5), jBtn_SaveError, jBtn_PrintError,
				MBox.HStrut(15), jBtn_SaveTrace, jBtn_PrintTrace,
				MBox.HStrut(15), jBtn_Close, MBox.HStrut(10) }));
		mainBox.add(MBox.VStrut(10));
		// Caps the tab pane's height in the vertical box so the two button bars below it keep
		// their room.
		jTab.setMaximumSize(new Dimension(2080, 400));

		int inset = 3;
		this.setBorder(BorderFactory.createEmptyBorder(inset, inset, inset, inset));
		// A 1x1 grid makes mainBox fill the whole panel inside the 3-pixel border.
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		jBtn_QueryThreadStack.setVisible(false);
		jLab_CurrentLine.setVisible(false);
		jChk_AutoRefreshTrace.setVisible(false);
	}

	/**
	 * Kept so OnQueryThreadStack knows which node's threads to ask for; it is set before the null
	 * check.
	 */
	DCoreCacheNode _currNode = null;

	/**
	 * Throws RuntimeException for a null node. Each lookup has its own try, so one failing server
	 * call only drops its own text and the rest of the dialog is still shown.
	 */
	public void showStatusDetail(DCoreCacheNode node, long refOptime) {
		_currNode = node;
		jBtn_QueryThreadStack.setVisible(false);
		if (node == null)
			throw new RuntimeException(dfcutil.getString("Node is invalid or deleted"));
		int iCmbStatus = DCorePeriodic.calculateCombinStatus(node, refOptime);
		String sStatusMsg = node.getStatusMsg(refOptime);
		String sError = null, sTrace = null, scTrace = null;
		try {
			// A failed lookup leaves scTrace null, which leaves out the Start Condition Trace tab.
			if ( node.hasStartCondition() ) {
				scTrace = dfcutil.getDfcIntf().getDCoreStartConditionTrace( node.getRDN() );
			}
		} catch ( Throwable exp ) {
			exp.printStackTrace();
		}

		// The refresh task is queued even when there is no running log, but not when getRunningLog
		// throws, because the throw skips that line.
		if (iCmbStatus == 4)
		{
			jBtn_QueryThreadStack.setVisible(true);
			try {
				RunLog runlog = dfcutil.getDfcIntf().getRunningLog(node.getRDN());
				if ( runlog != null ) {
					updateCurrentLine(node.getRDN());
					sTrace = runlog.format();
					jChk_AutoRefreshTrace.setVisible(true);
				} else {
					jChk_AutoRefreshTrace.setVisible(false);
				}

				_refreshPool.run(new RefreshRunningRunn(node, refOptime));
				
			} catch (Throwable exp) {
				jChk_AutoRefreshTrace.setVisible(false);
				exp.printStackTrace();
			}
		} else if (iCmbStatus == 3) {
			try
			{
				CmnThreadPoolInfo poolInfo = dfcutil.getDfcIntf().getRunnNodePoolInfo(node.getRDN());
				if ( poolInfo != null ) {
					sStatusMsg += "\n" + poolInfo.printInfo();
				}
			}
			catch (Throwable exp)
			{
				if (ToolUtilities.isDebug())
					exp.printStackTrace();
			}
		}

		// Error text and trace come only for statuses 6, 7 and 8 with a non-empty last error
		// message. For example, status 7 with an empty message gets neither tab; status 5 gets the
		// trace alone.
		try {
			if (!ToolUtilities.isStringEmpty(node.getLastErrorMsg()) &&
					(iCmbStatus == 6 ||
							iCmbStatus == 8 ||
							iCmbStatus == 7)) {
				sError = node.getLastErrorDetail();
				sTrace = dfcutil.getDfcIntf().getDCoreTrace(node.getRDN());
			} else if (iCmbStatus == 5) {
				sTrace = dfcutil.getDfcIntf().getDCoreTrace(node.getRDN());
			}
		} catch (Throwable err) {
			err.printStackTrace();
		}

		showStatusDetail(ToolUtilities.textToHtml(sStatusMsg), sError, sTrace, scTrace);
	}
	
	/**
	 * Lookup failures are swallowed and leave the line null, so a failed call ends up the same as
	 * having no line.
	 */
	public void updateCurrentLine(String sNodeRdn) {
		String sCurrLine = null;
		try {
			sCurrLine = dfcutil.getDfcIntf().getRunningCurrentLine(sNodeRdn);
		} catch (Throwable e) {}
		setCurrentRunLine(sCurrLine);
	}
	/**
	 * The label text is set even for an empty line, but the label is hidden in that case.
	 */
	public void setCurrentRunLine(String currLine) {
		jLab_CurrentLine.setText(dfcutil.getString("Current Line") + " : " + currLine);
		jLab_CurrentLine.setVisible(!ToolUtilities.isStringEmpty(currLine));
	}
	
	/**
	 * Static, so every panel shares this pool. Idle threads are kept for 5000 ms between the
	 * one-second refresh passes.
	 */
	public static CmnThreadPool _refreshPool = new CmnThreadPool("Refresh Running Node Trace", 0, 1);
	static {
		_refreshPool.setKeepIdleTime(5000);
	}
	/**
	 * Each run does one refresh pass. It waits 1000 ms, then up to three more 500 ms waits while
	 * the panel is hidden, so it gives up after about 2.5 s of invisibility. That return is
	 * outside the try, so nothing is queued again.
	 */
	class RefreshRunningRunn extends CmnRunnable {
		DCoreCacheNode _node;
		long _refOptime;
		public RefreshRunningRunn(DCoreCacheNode node, long refOptime) {
			_node = node;
			_refOptime = refOptime;
		}
		public void run() {
			boolean isContinueLoopRefresh = true;
			ToolUtilities.sleep(1000);
			int iRetry = 3;
			while ( !VFlag.isVisible() ) {
				if ( iRetry -- > 0 ) {
					ToolUtilities.sleep(500);
				} else {
					System.out.println("DCoreStatusDetailPanel is not visible, quit trace auto refresh task.");
					return;
				}
			}
			try {
				if ( !jChk_AutoRefreshTrace.isSelected() ) return;

				updateCurrentLine(_node.getRDN());
				RunLog runLog =  dfcutil.getDfcIntf().getRunningLog(_node.getRDN());
				// While a running log exists, the loop keeps going and the box stays visible.
				if ( runLog != null && jTxtTrace != null ) {
					String sTrace = runLog.format();
					// The text is replaced only when it changed, so the caret is not moved back
					// every second while the user is reading.
					if ( !ToolUtilities.isStringEqual(jTxtTrace.getText(), sTrace)) {
						jTxtTrace.setText(sTrace);
						setLastLineStart(jTxtTrace);
					}

					jChk_AutoRefreshTrace.setVisible(true);
				}  else {
					String sTrace = dfcutil.getDfcIntf().getDCoreTrace(_node.getRDN());
					if ( !ToolUtilities.isStringEqual(jTxtTrace.getText(), sTrace)) {
						jTxtTrace.setText(sTrace);
						setLastLineStart(jTxtTrace);
					}

					isContinueLoopRefresh = false;
					jChk_AutoRefreshTrace.setVisible(false);
				}
			} catch ( Exception exp ) {
				jChk_AutoRefreshTrace.setVisible(false);
				if (ToolUtilities.isDebug())
					exp.printStackTrace();
			}
			finally {
				if ( isContinueLoopRefresh )
					_refreshPool.run(new RefreshRunningRunn(_node, _refOptime));
			}
		}
	}
	
	/**
	 * Puts the caret at the start of the last line so the scroll pane shows the end of the text.
	 * For "a\nb", lastIndexOf gives 1 and the caret goes to 2. Text with no newline leaves the
	 * caret where it is.
	 */
	public void setLastLineStart(JTextComponent txtCmp) {
		String sTxt = txtCmp.getText();
		int iLastEnter = sTxt.lastIndexOf("\n");
		if ( iLastEnter >= 0 ) {
			txtCmp.setCaretPosition(iLastEnter + 1);
		}
	}

	/**
	 * Every call first hides the four save and print buttons and resets the icon to info. When all
	 * three texts are empty, it hides the tabs and returns before any preferred size is set. An
	 * error tab switches the icon to error. Tabs are added in the order Error, Trace, Start
	 * Condition.
	 */
	protected void showStatusDetail(String sText, String sError, String sTrace, String scTrace) {
		jBtn_SaveError.setVisible(false);
		jBtn_PrintError.setVisible(false);
		jBtn_SaveTrace.setVisible(false);
		jBtn_PrintTrace.setVisible(false);

		jIcon.setIcon(GuiResource.getIcon("info_48.png"));
		jLab.setText(sText);

		boolean hasDetailInfo = !ToolUtilities.isStringEmpty(sError) ||
				!ToolUtilities.isStringEmpty(sTrace) ||
				!ToolUtilities.isStringEmpty(scTrace);
		if ( !hasDetailInfo )  {
			jTab.setVisible(false);
			return;
		}

		jTab.removeAll();
		jTab.setVisible(true);

		if ( !ToolUtilities.isStringEmpty(sError) ) {
			jBtn_SaveError.setVisible(true);
			jBtn_PrintError.setVisible(true);
			jIcon.setIcon(GuiResource.getIcon("error_48.png"));
			jTxtErr.setEditable(false);
			jTxtErr.setText(sError);
			setLastLineStart(jTxtErr);
			jTab.addTab(dfcutil.getString("Error Stack"), GuiResource.getIcon("dfc/Error_flash_16.png"),
					new JScrollPane(jTxtErr));
		}

		if ( !ToolUtilities.isStringEmpty(sTrace) ) {
			jBtn_SaveTrace.setVisible(true);
			jBtn_PrintTrace.setVisible(true);
			jTxtTrace.setEditable(false);
			jTxtTrace.setText(sTrace);
			setLastLineStart(jTxtTrace);
			jTab.addTab(dfcutil.getString("Trace Log"), GuiResource.getIcon("dfc/info_16.png"),
					new JScrollPane(jTxtTrace));
		}
		
		if ( !ToolUtilities.isStringEmpty(scTrace) ) {
			jTxtSCTrace.setEditable(false);
			jTxtSCTrace.setText(scTrace);
			setLastLineStart(jTxtSCTrace);
			jTab.addTab(dfcutil.getString("Start Condition Trace"), GuiResource.getIcon("dfc/info_16.png"),
					new JScrollPane(jTxtSCTrace));
		}

		if (hasDetailInfo)
			setPreferredSize(new Dimension(700, 450));
		else
			setPreferredSize(new Dimension(550, 120));
	}

	// 默认用于DCore信息提示对话框
	static GuiUtil.JSimpleDialog _dialog = new GuiUtil.JSimpleDialog(CNClientUtil.getTopoWindow(), dfcutil.getInstance());
	/**
	 * Builds the dialog again when it is null or its window is no longer the current topo window,
	 * so the shared dialog follows a replaced main window.
	 */
	static GuiUtil.JSimpleDialog getDlg() {
		if ( _dialog == null || GuiUtil.getWindowForComponent(_dialog) != CNClientUtil.getTopoWindow() ) {
			_dialog = new GuiUtil.JSimpleDialog(CNClientUtil.getTopoWindow(), dfcutil.getInstance());
		}
		return _dialog;
	}

	/**
	 * Reuses the shared dialog: it hides it, swaps in a new panel, packs it, and centres it only
	 * when its position is at or before 0,0 on both axes, so a dialog the user moved stays where
	 * it is. ESC hides it through invokeLater.
	 */
	public static void showStatusDetailDialog(String sText, String sError, String sTrace, String scTrace) {
		GuiUtil.JSimpleDialog _dlg = getDlg();
		_dlg.setVisible(false);
		DCoreStatusDetailPanel panel = new DCoreStatusDetailPanel();
		panel.showStatusDetail(sText, sError, sTrace, scTrace);
		_dlg.getButtonBox().setVisible(false);
		_dlg.setContentPane(panel);
		_dlg.pack();
		if ( _dlg.getX() <= 0 && _dlg.getY() <= 0 )
			GuiUtil.centerWindow(_dlg);
		_dlg.showModel(false);
		GuiUtil.addKeyAdapterToComponent(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == 27) // ESC键
				{
					GuiUtil.invokeLater(_dlg, "setVisible", new Object[] { false });
				}
			}
		}, _dlg, true);
	}

	/**
	 * Builds a separate dialog owned by parent instead of reusing the shared one.
	 */
	public static void showStatusDetailDialog(Component parent,
			String sText, String sError, String sTrace, String scTrace) {
		DCoreStatusDetailPanel panel = new DCoreStatusDetailPanel();
		panel.showStatusDetail(sText, sError, sTrace, scTrace);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);
		dlg.getButtonBox().setVisible(false);
		dlg.pack();
		GuiUtil.centerWindow(getDlg());
		dlg.showModel(false);
	}

	/**
	 * Same steps as the string overload above, but the panel pulls its text from the node.
	 */
	public static void showStatusDetailDialog(DCoreCacheNode node, long refOptime) {
		GuiUtil.JSimpleDialog _dlg = getDlg();
		_dlg.setVisible(false);
		DCoreStatusDetailPanel panel = new DCoreStatusDetailPanel();
		panel.showStatusDetail(node, refOptime);
		_dlg.getButtonBox().setVisible(false);
		_dlg.setContentPane(panel);
		_dlg.pack();
		if ( _dlg.getX() <= 0 && _dlg.getY() <= 0 )
			GuiUtil.centerWindow(_dlg);
		_dlg.showModel(false);
		GuiUtil.addKeyAdapterToComponent(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == 27) // ESC键
				{
					GuiUtil.invokeLater(_dlg, "setVisible", new Object[] { false });
				}
			}
		}, _dlg, true);
	}

	public static void showStatusDetailDialog(Component parent, DCoreCacheNode node, long refOptime) {
		GuiUtil.JSimpleDialog _dlg = getDlg();
		DCoreStatusDetailPanel panel = new DCoreStatusDetailPanel();
		panel.showStatusDetail(node, refOptime);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);
		dlg.getButtonBox().setVisible(false);
		dlg.pack();
		GuiUtil.centerWindow(_dlg);
		dlg.showModel(false);
	}

	/**
	 * Opens the chooser in the last used folder with fileName already filled in. Cancel returns
	 * without writing. The chosen folder is remembered for next time, and write errors are shown
	 * in an error dialog.
	 */
	public void saveFile(String fileName, String sText) {
		JFileChooser fileChs = new JFileChooser(GuiUtil.getLastFolder());
		fileChs.setSelectedFile(new File(fileName));
		if (JFileChooser.APPROVE_OPTION != fileChs.showSaveDialog(this)) return;
		File dstFile = fileChs.getSelectedFile();
		GuiUtil.setLastFolder(dstFile.getAbsoluteFile());

		try {
			ToolUtilities.createFile(dstFile.getAbsolutePath(), sText);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void OnBtnSaveError() {
		saveFile("Error.log", jTxtErr.getText());
	}

	public void OnPrintError() {
		dfcutil.printlnConsoleError(jTxtErr.getText());
	}

	public void OnPrintTrace() {
		dfcutil.printlnConsoleTrace( jTxtTrace.getText() );
	}

	/**
	 * Does nothing until a node has been shown. An empty or missing stack map gives a message
	 * instead of an empty dialog.
	 */
	public void OnQueryThreadStack() throws Exception {
		if ( _currNode == null ) return;
		Map<Long, ThreadStackInfo> mapStacks = dfcutil.getDfcIntf().getRunningThreadStacks(_currNode.getRDN());
		if ( ToolUtilities.isObjectEmpty(mapStacks) ) {
			JOptionPane.showMessageDialog(this, dfcutil.getString("There is no running thread"));
			return;
		}

		JTextArea jTxt = new JTextArea();
		jTxt.setEditable(false);
		jTxt.setText( ToolUtilities.logString(mapStacks.values(), true) );
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(new JScrollPane(jTxt), this, dfcutil.getInstance(), true);
		dlg.setPreferredSize(new Dimension(700, 550));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		dlg.showModel(true);
	}

	public void OnBtnSaveTrace() {
		saveFile("Trace.log", jTxtTrace.getText());
	}

	/**
	 * Hides whichever window holds the panel, so it works in both the shared dialog and a
	 * per-parent dialog.
	 */
	public void OnBtnClose() {
		GuiUtil.getWindowForComponent(this).setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_SaveError)
				OnBtnSaveError();
			else if (e.getSource() == jBtn_SaveTrace)
				OnBtnSaveTrace();
			else if (e.getSource() == jBtn_Close)
				OnBtnClose();
			else if (e.getSource() == jBtn_PrintError)
				OnPrintError();
			else if (e.getSource() == jBtn_PrintTrace)
				OnPrintTrace();
			else if (e.getSource() == jBtn_QueryThreadStack)
				OnQueryThreadStack();
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}
}
