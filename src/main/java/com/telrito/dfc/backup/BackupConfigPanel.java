/*
 * Two titled groups in a one-column grid hold label and field pairs for the full backup and the
 * flow-status backup. showEditor reads both tasks from dfcIntf, and showData puts them into the
 * fields. It then shows the panel in an option dialog inside a loop. On OK or "Backup Now",
 * getDataFromGui writes the fields back into the same task objects, and saveBackupTask stores
 * them. A failure shows a message and shows the dialog again with the user's input still there.
 */
package com.telrito.dfc.backup;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcIntf;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor of the server's backup settings: the daily full backup and the periodic backup of the
 * flow status. Saved on the server through dfcIntf.saveBackupTask.
 */
public class BackupConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * These fields are package-private. showData fills them and getDataFromGui reads them.
	 */
	JCheckBox jChk_Enable = new JCheckBox(dfcutil.getString("Enable Auto Backup"));
	JTextField jTxt_Time = new JTextField();
	JTextField jTxt_Path = new JTextField();
	JTextField jTxt_KeepMonth = new JTextField();
	JTextField jTxt_SrcEncode = new JTextField();
	JTextField jTxt_DestEncode = new JTextField();
	JCheckBox jChk_StatusEnable = new JCheckBox(dfcutil.getString("Enable Status Backup"));
	JTextField jTxt_StatusInterval = new JTextField();
	JTextField jTxt_StatusPath = new JTextField();

	public BackupConfigPanel() {
		// One column with any number of rows, so the two groups are stacked.
		super(new GridLayout(0, 1, 2, 2));
		// Two columns, so the components added alternate between label and field.
		JPanel total = new JPanel(new GridLayout(0, 2, 4, 2));
		total.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Data Backup")));
		total.add(jChk_Enable);
		// An empty label fills the second cell, so the checkbox takes a full row and the later
		// label and field pairs stay aligned.
		total.add(new JLabel());
		addRow(total, "Backup Time(HH:mm)", jTxt_Time);
		addRow(total, "Backup Path", jTxt_Path);
		addRow(total, "Keep Months", jTxt_KeepMonth);
		addRow(total, "Source Encoding", jTxt_SrcEncode);
		addRow(total, "Target Encoding", jTxt_DestEncode);
		JPanel status = new JPanel(new GridLayout(0, 2, 4, 2));
		status.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Flow Status Backup")));
		status.add(jChk_StatusEnable);
		status.add(new JLabel());
		addRow(status, "Interval(min)", jTxt_StatusInterval);
		addRow(status, "Backup Path", jTxt_StatusPath);
		add(total);
		add(status);
	}

	private static void addRow(JPanel p, String label, JTextField txt) {
		p.add(new JLabel(dfcutil.getString(label) + " : "));
		p.add(txt);
	}

	public void showData(BackupTask task, BackupStatusTask statusTask) {
		jChk_Enable.setSelected(task.isEnable());
		jTxt_Time.setText(task.getScheduleTimeString());
		jTxt_Path.setText(nvl(task.getBackupFilePath()));
		// The int is shown as its decimal text, and getDataFromGui parses it back.
		jTxt_KeepMonth.setText("" + task.getKeepMonth());
		jTxt_SrcEncode.setText(nvl(task.getSrcEncode()));
		jTxt_DestEncode.setText(nvl(task.getDestEncode()));
		jChk_StatusEnable.setSelected(statusTask.isEnable());
		jTxt_StatusInterval.setText("" + statusTask.getIntervalMin());
		jTxt_StatusPath.setText(nvl(statusTask.getBackupFilePath()));
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Blank input is stored as null and other input is trimmed. "  " becomes null, and " GBK "
	 * becomes "GBK".
	 */
	private static String emptyToNull(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	/** Copies the fields into the given tasks; a number or time that does not parse throws. */
	public void getDataFromGui(BackupTask task, BackupStatusTask statusTask) throws Exception {
		// The fields are written one by one. If a later parse throws, the setters that already ran
		// stay on the task objects, but nothing is saved because showEditor saves only after this
		// returns.
		task.setEnable(jChk_Enable.isSelected());
		task.setScheduleTimeByString(jTxt_Time.getText().trim());
		task.setBackupFilePath(emptyToNull(jTxt_Path.getText()));
		// Integer.parseInt throws NumberFormatException on empty or non-integer text such as
		// "1.5".
		task.setKeepMonth(Integer.parseInt(jTxt_KeepMonth.getText().trim()));
		task.setSrcEncode(emptyToNull(jTxt_SrcEncode.getText()));
		task.setDestEncode(emptyToNull(jTxt_DestEncode.getText()));
		statusTask.setEnable(jChk_StatusEnable.isSelected());
		statusTask.setIntervalMin(Integer.parseInt(jTxt_StatusInterval.getText().trim()));
		statusTask.setBackupFilePath(emptyToNull(jTxt_StatusPath.getText()));
	}

	/**
	 * Shows the server's settings; OK saves them, "Backup Now" saves them and runs both backups at
	 * once. Input errors are shown and the dialog stays open.
	 */
	public static void showEditor(Component parent) throws Exception {
		dfcIntf intf = dfcutil.getDfcIntf();
		BackupTask task = intf.getBackupTask();
		BackupStatusTask statusTask = intf.getStatusBackupTask();
		BackupConfigPanel panel = new BackupConfigPanel();
		panel.showData(task, statusTask);
		String sOK = dfcutil.getString("OK");
		String sNow = dfcutil.getString("Backup Now");
		Object[] options = { sOK, sNow, dfcutil.getString("Cancel") };
		// The same panel and tasks are reused on every pass, so the user's input is kept after an
		// error.
		while (true) {
			int sel = JOptionPane.showOptionDialog(parent, panel, dfcutil.getString("Backup Config"), JOptionPane.DEFAULT_OPTION,
					JOptionPane.PLAIN_MESSAGE, null, options, sOK);
			// Cancel gives 2, and closing the dialog gives -1. Both leave without saving.
			if (sel != 0 && sel != 1)
				return;
			try {
				panel.getDataFromGui(task, statusTask);
				// The backups run only after the save succeeds. If the save fails, neither backup
				// runs.
				intf.saveBackupTask(task, statusTask);
				if (sel == 1) {
					// The full backup runs first, then the status backup. If the first call
					// throws, the second one is skipped.
					intf.executeBackupByManul(task);
					intf.executeBackupByManul(statusTask);
				}
				return;
			} catch (Throwable err) {
				JOptionPane.showMessageDialog(parent, err.getMessage(), dfcutil.getString("Error"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
