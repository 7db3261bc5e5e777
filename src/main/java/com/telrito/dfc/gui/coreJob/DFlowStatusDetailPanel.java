/*
 * Shows the outcome of a flow's last run: a message and icon, optional tabs for the error stack
 * and trace log, and buttons to save either to a file or to close. showStatusDetail(DCoreStastic)
 * turns the run flags into a message and an optional error, fetches the trace, and passes them to
 * the string overload, which picks the tabs and buttons. The static entry points put a fresh panel
 * into one shared dialog _dlg, which is hidden, refilled, packed and shown each time.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreStastic;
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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * actionPerformed routes each click by comparing the event source with the three buttons.
 */
public class DFlowStatusDetailPanel extends  JPanel implements ActionListener{
	JTabbedPane jTab;
	/**
	 * Each text area is created only when its text is non-empty, and its save button is made
	 * visible only then, so the save handlers run only once it exists.
	 */
	JTextArea jTxtErr;
	JTextArea jTxtTrace;

	JLabel jLab;
	JLabel jIcon;

	JButton jBtn_SaveError;
	JButton jBtn_SaveTrace;

	JButton jBtn_Close;

	public DFlowStatusDetailPanel() {
		jbInit();
	}

	/**
	 * removeAll comes first, so a second call rebuilds the panel from fresh components instead of
	 * adding duplicates.
	 */
	public void jbInit() {
		this.removeAll();
		jLab = new JLabel();
		jIcon = new JLabel();
		jTab = new JTabbedPane();

		jBtn_SaveError = new JButton( "  "+dfcutil.getString("Save Error Stack"), GuiResource.getIcon("save_error_16.png"));
		jBtn_SaveTrace = new JButton( "  "+dfcutil.getString("Save Trace Log"), GuiResource.getIcon("save_info_16.png"));

		jBtn_Close =  new JButton( "  "+dfcutil.getString("Close"), GuiResource.getIcon("close_16.png"));
		jBtn_SaveError.addActionListener(this);
		jBtn_SaveTrace.addActionListener(this);
		jBtn_Close.addActionListener(this);
		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.VStrut(10));
		mainBox.add(MBox.createHBar(100,new Component[]{MBox.HStrut(15),jIcon, MBox.HStrut(15), jLab,MBox.HStrut(15) }));
		mainBox.add(MBox.VStrut(10));
		mainBox.add(jTab);
		mainBox.add(MBox.VStrut(10));
		mainBox.add(MBox.createHBar(100,new Component[]{MBox.HGlue(),jBtn_SaveError, MBox.HStrut(15), jBtn_SaveTrace, MBox.HStrut(15), jBtn_Close, MBox.HStrut(10)}));
		mainBox.add(MBox.VStrut(10));
		// Caps the tab pane at 400 px high, so the vertical box cannot stretch it further.
		jTab.setMaximumSize(new Dimension(2080,400));

		int inset = 3;
		this.setBorder(BorderFactory.createEmptyBorder(inset, inset, inset, inset));
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	protected void showStatusDetail(DCoreStastic flowStastic)  throws Exception {
		String sMsg = null;
		String sError = null;
		String sTrace = null;

		// The finish time is appended in brackets, e.g. " [time]", and omitted when time2String
		// gives an empty string.
		String sEndTime = ToolUtilities.time2String(flowStastic.getFlowMo().getLastRunFinishTime());
		if(!ToolUtilities.isStringEmpty(sEndTime)) {
			sEndTime = " ["+sEndTime+"]";
		}
		// The flags are tested in the order OK, force switch, ignore, then failure. Only the
		// failure case sets sError, which switches the icon to error and adds the error tab; a
		// force switch uses the last error message as the message itself.
		if(flowStastic.getFlowMo().isLastRunOK()) {
			sMsg = dfcutil.getString("Normal Switch Period")+sEndTime ;
		}else if(flowStastic.getFlowMo().isLastRunForceSwitch()) {
			sMsg = flowStastic.getFlowMo().getLastErrorMsg()+sEndTime ;
		}else if(flowStastic.getFlowMo().isLastRunIgnore()){
			sMsg = dfcutil.getString("Ignore Last Switch") + " : " + flowStastic.getFlowMo().getLastErrorMsg()+"\n"+sEndTime ;
		}else {
			sMsg = dfcutil.getString("Auto switch error")+sEndTime;
			sError = flowStastic.getFlowMo().getLastErrorMsg();
		}
		// The trace is fetched through the dfc interface by the flow's RDN for every state,
		// including a normal run.
		sTrace = dfcutil.getDfcIntf().getFlowConditionTrace(flowStastic.getFlowMo().getRDN());
		showStatusDetail(ToolUtilities.textToHtml(sMsg), sError, sTrace);
	}

	/**
	 * Every call first hides both save buttons and resets the icon to info. With neither error nor
	 * trace it hides the tabs and returns before any preferred size is set.
	 */
	protected void showStatusDetail(String sText, String sError, String sTrace) {
		jBtn_SaveError.setVisible(false);
		jBtn_SaveTrace.setVisible(false);
		jIcon.setIcon(GuiResource.getIcon("info_48.png"));
		jLab.setText(sText);

		boolean hasDetailInfo = !ToolUtilities.isStringEmpty(sError) || !ToolUtilities.isStringEmpty(sTrace);
		if(!hasDetailInfo) {
			jTab.setVisible(false);
			return ;
		}
		jTab.setVisible(true);

		if(!ToolUtilities.isStringEmpty(sError)) {
			jBtn_SaveError.setVisible(true);
			jIcon.setIcon(GuiResource.getIcon("error_48.png"));
			jTxtErr = new JTextArea();
			jTxtErr.setEditable(false);
			jTxtErr.setText(sError);
			jTab.addTab(dfcutil.getString("Error Stack"), GuiResource.getIcon("dfc/Error_flash_16.png"), new JScrollPane(jTxtErr));
		}
		if(!ToolUtilities.isStringEmpty(sTrace)) {
			jBtn_SaveTrace.setVisible(true);
			jTxtTrace = new JTextArea();
			jTxtTrace.setEditable(false);
			jTxtTrace.setText(sTrace);
			jTab.addTab(dfcutil.getString("Trace Log"), GuiResource.getIcon("dfc/info_16.png"), new JScrollPane(jTxtTrace));
		}

		// Only reached with detail text present, so the panel asks for 700x450.
		if(hasDetailInfo) {
			this.setPreferredSize(new Dimension(700,450));
		}else {
			this.setPreferredSize(new Dimension(550 , 120));
		}
	}

	/**
	 * One dialog, created when the class loads and parented to the topology window, is reused by
	 * every call.
	 */
	static GuiUtil.JSimpleDialog _dlg = new GuiUtil.JSimpleDialog(CNClientUtil.getTopoWindow(), dfcutil.getInstance());
	/**
	 * The dialog is hidden before a new panel replaces its content pane, so only the latest status
	 * is shown.
	 */
	public static void showStatusDetailDialog(String sText, String sError, String sTrace, String scTrace) {
		_dlg.setVisible(false);
		DFlowStatusDetailPanel panel = new DFlowStatusDetailPanel();
		panel.showStatusDetail(sText,sError,sTrace);
		_dlg.getButtonBox().setVisible(false);
		_dlg.setAlwaysOnTop(true);
		_dlg.setContentPane(panel);
		_dlg.pack();
		_dlg.showModel(false);
		//按ESC退出
		GuiUtil.addKeyAdapterToComponent(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if(e.getKeyChar() == 27) {
					// The hide is posted through GuiUtil.invokeLater rather than called directly
					// from the key handler.
					GuiUtil.invokeLater(_dlg, "setVisible", new Object[] {false});
				}
			};
		},_dlg, true);
	}

	public static void showStatusDetailDialog(DCoreStastic flowStastic) {
		_dlg.setVisible(false);
		DFlowStatusDetailPanel panel = new DFlowStatusDetailPanel();
		try {
			panel.showStatusDetail(flowStastic);
		}catch(Exception exp) {
			exp.printStackTrace();
			return ;
		}
		_dlg.getButtonBox().setVisible(false);
		_dlg.setAlwaysOnTop(true);
		_dlg.setContentPane(panel);
		_dlg.pack();
		_dlg.showModel(false);
		//按ESC退出
		GuiUtil.addKeyAdapterToComponent(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if(e.getKeyChar() == 27) {
					GuiUtil.invokeLater(_dlg, "setVisible", new Object[] {false});
				}
			};
		},_dlg, true);
	}

	/**
	 * Opens the chooser in the last used folder with fileName suggested; any result other than 0
	 * (the approve option) returns without writing. Write failures are shown in an error dialog.
	 */
	public void saveFile(String fileName, String sText) {
		JFileChooser fileChs = new JFileChooser(GuiUtil.getLastFolder());
		fileChs.setSelectedFile(new File(fileName));
		if(0 != fileChs.showSaveDialog(this)) {
			return ;
		}
		File dstFile = fileChs.getSelectedFile();
		//next time always direct this dir
		GuiUtil.setLastFolder(dstFile.getAbsoluteFile());
		try {
			ToolUtilities.createFile(dstFile.getAbsolutePath(), sText);
		}catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void OnBtnSaveError() {
		this.saveFile("Error.log", jTxtErr.getText());
	}

	public void OnBtnSaveTrace() {
		this.saveFile("Trace.log", jTxtTrace.getText());
	}

	/**
	 * Hides whichever window holds this panel, which is _dlg when the panel was shown through the
	 * static methods.
	 */
	public void OnBtnClose() {
		GuiUtil.getWindowForComponent(this).setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == jBtn_SaveError) {
			OnBtnSaveError();
		}else  if(e.getSource() == jBtn_SaveTrace) {
			OnBtnSaveTrace();
		}else if(e.getSource() == jBtn_Close) {
			OnBtnClose();
		}
	}
}
