/*
 * Shows schedule tasks in a dockable table and provides a toolbar to create, edit, delete, run,
 * stop, activate, suspend, export and import them. Each toolbar action calls dfcutil.getDfcIntf()
 * and then queues refreshAllLater. That refresh rebuilds the rows from getAllScheduleTask, applies
 * the name filter and selects the same tasks again by RDN. The constructor has to run jbInit
 * before refreshAll, because refreshAll reads _model, jTbl_Vars and jTxt_Filter, and jbInit
 * creates them. While the auto-refresh toggle is selected, a java.util.Timer queues a refresh
 * every five seconds.
 */
package com.telrito.dfc.gui.schedule;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.DataCoreLayer.DCoreStatusDetailPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;

public class ScheduleTaskView extends DFCBaseDockView implements ActionListener {
	protected JButton jBtn_Refresh;
	/**
	 * The selected state of this toggle starts or stops the refresh timer through the change
	 * listener added in createToolBar.
	 */
	JToggleButton jBtn_AutoRefresh = new JToggleButton(GuiResource.getIcon("com/clock_16.png"));

	protected JButton jBtn_Add;
	protected JButton jBtn_Modify;
	protected JButton jBtn_Delete;
	/**
	 * These buttons register the view itself as their listener, so actionPerformed tells them
	 * apart by comparing the event source.
	 */
	protected JButton jBtn_Execute = GuiUtil.createToolButton("start_16.png", dfcutil.getString("Execute Task"), this);
	protected JButton jBtn_Stop = GuiUtil.createToolButton("stop_16.png", dfcutil.getString("Stop Task"), this);
	protected JButton jBtn_Active = GuiUtil.createToolButton("OK_16.png", dfcutil.getString("Activate Task"), this);
	protected JButton jBtn_Suspend = GuiUtil.createToolButton("dfc/pause_warning_16.png", dfcutil.getString("Suspend Task"), this);
	public JButton jBtn_Export = GuiUtil.createToolButton("export_16.png", dfcutil.getString("Export Tasks"), this);
	public JButton jBtn_Import = GuiUtil.createToolButton("import_16.png", dfcutil.getString("Import Tasks"), this);

	public JTextField_Search jTxt_Filter;

	/**
	 * Each header is passed through dfcutil.getString. The first header is empty because column 0
	 * holds the ScheduleTaskMo itself, and MyRenderer draws that cell.
	 */
	protected static final String s_Header[] = { "", "Status", "Last Run Time", "Last Run Status" };
	/**
	 * These indices must match the order of s_Header and the array that insertRow adds.
	 */
	protected static final int i_task = 0;
	protected static final int i_status = 1;
	protected static final int i_lastRun = 2;
	protected static final int i_lastRunStatus = 3;

	protected SortButtonRenderer.SortableModel _model;
	protected JTable jTbl_Vars; // columns: task, status, last run time, last run status

	protected class MyRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Column 0 shows the task name with a folder icon. Any other value in that column
			// keeps the default text.
			if (column == i_task) {
				if (value != null && value instanceof ScheduleTaskMo) {
					setText(((ScheduleTaskMo) value).getName());
					setIcon(GuiResource.getIcon("select_folder.png"));
				}
			} else if (column == i_status) {
				// The expression "" + value turns null into "null", so a null status falls to the
				// Suspend branch. Only a value that isStringEqual matches to "active" is drawn as
				// Active.
				boolean isActive = ToolUtilities.isStringEqual("active", "" + value);
				if (isActive) {
					setText(dfcutil.getString("Active"));
					setIcon(GuiResource.getIcon("OK_16.png"));
				} else {
					setText(dfcutil.getString("Suspend"));
					setIcon(GuiResource.getIcon("dfc/pause_warning_16.png"));
				}
			}
			return this;
		}
	}

	public ScheduleTaskView() {
		super();
		this.getDockKey().setName(dfcutil.getString("Schedule Task View"));
		this.getDockKey().setIcon(GuiResource.getIcon("dfc/timer_16.png"));
		// jbInit has to come first, because refreshAll reads the model, the table and the filter
		// field that it creates.
		jbInit();
		try {
			// A failure during the first load is only printed, so the view still opens.
			refreshAll();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		GuiUtil.adjustTableColumnWidth(jTbl_Vars, 500, false);
	}

	/**
	 * The selected RDNs are read before showData clears the rows, because row indices mean nothing
	 * after the rebuild. A task selected at row 3 is selected again at whatever row it lands on.
	 */
	public void refreshAll() throws Exception {
		List<String> selRdns = getSelectTaskRdns();
		showData();
		this.selectRdns(selRdns);
	}

	public void refreshAllLater() {
		// The method name is passed as a string, so if refreshAll is renamed, this string must be
		// changed as well.
		GuiUtil.invokeLater(this, "refreshAll", new Object[0]);
	}

	public void showData() throws Exception {
		// Rows are removed from index 0 until the model is empty.
		while (_model.getRowCount() > 0)
			_model.removeRow(0);
		String sSearch = jTxt_Filter.getText();

		List lstData = dfcutil.getDfcIntf().getAllScheduleTask();
		// A null or empty task list leaves the table empty.
		if (ToolUtilities.isObjectEmpty(lstData))
			return;

		for (Object mo : lstData) {
			ScheduleTaskMo task = (ScheduleTaskMo) mo;
			// The filter is a case-insensitive substring match on the name. For example, the
			// filter "Back" keeps "nightly backup", because indexOf("back") returns 8.
			if (!ToolUtilities.isStringEmpty(sSearch)) {
				if (task.getName().toLowerCase().indexOf(sSearch.toLowerCase()) < 0) {
					continue;
				}
			}
			this.insertRow(task);
		}
	}

	protected JComponent createToolBar() {
		jBtn_AutoRefresh.setToolTipText(dfcutil.getString("Auto Refresh"));
		jBtn_AutoRefresh.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				OnToggleAutoRefresh();
			}
		});
		// The change listener is added before setSelected(true), so this call starts the timer as
		// soon as the toolbar is built.
		jBtn_AutoRefresh.setSelected(true);
		jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("Create"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnCreateVar();
			}
		});
		jBtn_Modify = GuiUtil.createToolButton("modify.png", dfcutil.getString("Modify"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnModify();
				} catch (Exception exp) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
				}
			}
		});
		jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnDelete();
				} catch (Exception exp) {
					// Delete errors are only written to the console, while Modify errors are shown
					// in a dialog.
					dfcutil.printlnConsoleError(exp);
				}
			}
		});
		jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					refreshAll();
				} catch (Exception exp) {
					dfcutil.printlnConsoleError(exp);
				}
			}
		});

		jTxt_Filter = new JTextField_Search();
		jTxt_Filter.setHintText(dfcutil.getString("Filter by Name"));
		jTxt_Filter.setToolTipText(dfcutil.getString("Filter by Name"));
		jTxt_Filter.addKeyListener(new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {
				// Only Enter applies the filter. It calls showData directly, so any earlier
				// selection is not restored.
				if (e.getKeyChar() != '\n') {
					return;
				}
				try {
					showData();
					jTbl_Vars.grabFocus();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});

		return MBox.createToolBar(22, new Component[] { jBtn_Refresh, jBtn_AutoRefresh, MBox.HSeperator(),
				jBtn_Add, jBtn_Modify, jBtn_Delete, MBox.HSeperator(),
				jBtn_Execute, jBtn_Stop, MBox.HSeperator(),
				jBtn_Active, jBtn_Suspend, MBox.HStrut(2),
				jTxt_Filter, jBtn_Export, jBtn_Import,
				MBox.HGlue(), });
	}

	public Box jbInit() {
		this.removeAll();
		Box mainBox = Box.createVerticalBox();
		_model = new SortButtonRenderer.SortableModel();
		jTbl_Vars = new JTable(_model);
		for (int i = 0; i < s_Header.length; i++)
			_model.addColumn(dfcutil.getString(s_Header[i]));
		jTbl_Vars.setRowHeight(22);
		// Only columns 0 and 1 get MyRenderer. The run-time and run-status columns show plain
		// text.
		jTbl_Vars.getColumnModel().getColumn(0).setCellRenderer(new MyRenderer());
		jTbl_Vars.getColumnModel().getColumn(1).setCellRenderer(new MyRenderer());
		jTbl_Vars.getColumnModel().getColumn(1).setMaxWidth(80);

		mainBox.add(createToolBar());
		mainBox.add(new JScrollPane(jTbl_Vars));
		mainBox.add(MBox.VStrut(5));

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		this.jTbl_Vars.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double click counts, and the clicked column decides what
				// OnDBClickTable does.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					int column = jTbl_Vars.columnAtPoint(e.getPoint());
					OnDBClickTable(column);
				}
			}
		});

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		return mainBox;
	}

	public void OnDBClickTable(int column) {
		try {
			// A double click on Last Run Status opens the status detail with the task's error
			// message and flow condition trace. A double click on any other column opens the
			// editor instead.
			if (column == i_lastRunStatus) {
				ScheduleTaskMo task = getSelectTask();
				String sMsg = dfcutil.getString("Task Name") + " : " + task.getName();
				sMsg += "\n" + dfcutil.getString("Last Run Time") + " : " + task.getLastRunTimeText();
				sMsg = ToolUtilities.textToHtml(sMsg);
				String trace = dfcutil.getDfcIntf().getFlowConditionTrace(task.getRDN());
				String error = task.getLastErrorMsg();
				DCoreStatusDetailPanel.showStatusDetailDialog(this, sMsg, error, trace, null);
			} else
				OnBtnModify();

		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * If there is no selection, or showEditDialog returns null, the method ends without calling
	 * updateMo.
	 */
	public void OnBtnModify() throws Exception {
		ScheduleTaskMo task = getSelectTask();
		if (task == null) {
			return;
		}
		task = ScheduleTaskEditor.showEditDialog(task);
		if (task == null) {
			return;
		}
		dfcutil.getDfcIntf().updateMo(task);
		this.refreshAllLater();
	}

	public void OnBtnDelete() throws Exception {
		List<ScheduleTaskMo> selRows = getSelectTasks();
		if (ToolUtilities.isObjectEmpty(selRows)) {
			return;
		}
		// Zero is YES_OPTION, so answering No or closing the dialog cancels the delete.
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure want to delete all selected tasks?"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		// Tasks are deleted one at a time. If one deleteMo throws, the remaining tasks are skipped
		// and no refresh is queued.
		for (ScheduleTaskMo task : selRows) {
			dfcutil.getDfcIntf().deleteMo(task.getRDN());
		}
		this.refreshAllLater();
	}

	public ScheduleTaskMo getSelectTask() {
		// getSelectedRow gives the first selected row, so with several rows selected only that
		// task is returned.
		int iRow = jTbl_Vars.getSelectedRow();
		if (iRow < 0)
			return null;
		return (ScheduleTaskMo) _model.getValueAt(iRow, i_task);
	}

	public List<ScheduleTaskMo> getSelectTasks() {
		List<ScheduleTaskMo> lstRet = new ArrayList<>();
		int[] selRows = jTbl_Vars.getSelectedRows();
		if (selRows == null) {
			return lstRet;
		}
		for (int row : selRows) {
			lstRet.add((ScheduleTaskMo) _model.getValueAt(row, i_task));
		}
		return lstRet;
	}

	public List<String> getSelectTaskRdns() {
		List<String> lstRet = new ArrayList<>();
		int[] selRows = jTbl_Vars.getSelectedRows();
		if (selRows == null) {
			return lstRet;
		}
		for (int row : selRows) {
			lstRet.add(((ScheduleTaskMo) _model.getValueAt(row, i_task)).getRDN());
		}
		return lstRet;
	}

	/**
	 * The selection is cleared first, and then each row whose RDN is in the list is added. RDNs
	 * that no longer appear are ignored, and an empty list leaves nothing selected.
	 */
	public void selectRdns(List<String> rdns) {
		jTbl_Vars.clearSelection();
		for (int i = 0; i < _model.getRowCount(); i++) {
			String rdn = ((ScheduleTaskMo) _model.getValueAt(i, i_task)).getRDN();
			if (rdns.contains(rdn)) {
				jTbl_Vars.addRowSelectionInterval(i, i);
			}
		}
	}

	public void OnBtnCreateVar() {
		try {
			ScheduleTaskMo newTask = new ScheduleTaskMo();
			newTask.setID(-1L * ToolUtilities.allocRandomID());
			newTask.setName("NewTask");
			newTask = ScheduleTaskEditor.showEditDialog(newTask);
			if (newTask == null) {
				return;
			}
			dfcutil.getDfcIntf().createMo(newTask);
			this.refreshAllLater();
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void insertRow(ScheduleTaskMo task) {
		String msg = task.getLastErrorMsg();
		// The last-run column shows the stored error message unless isLastRunOK is true, in which
		// case it shows a fixed OK text.
		if (task.isLastRunOK()) {
			msg = dfcutil.getString("Last time run OK");
		}
		// The task object itself goes into column 0. The getSelect methods and selectRdns read it
		// back from there.
		_model.addRow(new Object[] { task, task.getFlowStatus(), task.getLastRunTimeText(), msg });
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Any Throwable from these handlers is reported in one error dialog.
			if (e.getSource() == jBtn_Active) {
				this.OnSetActive(true);
			} else if (e.getSource() == jBtn_Suspend) {
				this.OnSetActive(false);
			} else if (e.getSource() == jBtn_Export) {
				this.OnBtnExport();

			} else if (e.getSource() == jBtn_Import) {
				this.OnBtnImport();
			} else if (e.getSource() == jBtn_Stop) {
				this.OnBtnStop();
			} else if (e.getSource() == jBtn_Execute) {
				this.OnBtnExecute();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	public void OnSetActive(boolean active) throws Exception {
		try {
			List<ScheduleTaskMo> selTasks = this.getSelectTasks();
			for (ScheduleTaskMo task : selTasks) {
				dfcutil.getDfcIntf().setTaskActive(task.getRDN(), active);
			}
		} finally {
			// The refresh sits in finally, so it is queued even if a call fails partway and the
			// table shows the tasks already changed.
			this.refreshAllLater();
		}
	}

	public void OnBtnStop() throws Exception {
		try {
			List<ScheduleTaskMo> selTasks = this.getSelectTasks();
			for (ScheduleTaskMo task : selTasks) {
				dfcutil.getDfcIntf().forceStopTask(task.getRDN(), true);
			}
		} finally {
			this.refreshAllLater();
		}
	}

	public void OnBtnExecute() throws Exception {
		try {
			List<ScheduleTaskMo> selTasks = this.getSelectTasks();
			for (ScheduleTaskMo task : selTasks) {
				// Each task is set active before it is executed, so running a suspended task also
				// activates it.
				dfcutil.getDfcIntf().setTaskActive(task.getRDN(), true);
				dfcutil.getDfcIntf().executeScheduleTask(task.getRDN());
			}
		} finally {
			this.refreshAllLater();
		}
	}

	/**
	 * The timer is replaced on each start, because a cancelled java.util.Timer cannot schedule new
	 * tasks.
	 */
	Timer timer = new Timer();
	long lUnvisibleTime;

	public void OnToggleAutoRefresh() {
		boolean isAuto = jBtn_AutoRefresh.isSelected();
		if (isAuto) {
			startTimer();
		} else {
			stopTimer();
		}

	}

	protected void stopTimer() {
		// Cancelling does not clear the toggle. This method is also called from inside the timer
		// task when the view is hidden.
		timer.cancel();
	}

	protected void startTimer() {
		timer.cancel();
		timer = new Timer();
		// lUnvisibleTime is set only here, so the hidden-time check measures from the moment the
		// timer was started.
		lUnvisibleTime = System.currentTimeMillis();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!GuiUtil.isComponentVisible(ScheduleTaskView.this)) {
					// While the view is not visible, each tick skips the refresh. Once more than
					// 5000 ms have passed since startTimer, the timer cancels itself and the
					// toggle stays selected.
					if ((System.currentTimeMillis() - lUnvisibleTime) > (5 * 1000L)) {
						stopTimer();
					}
					return;
				}
				refreshAllLater();
			}
		}, 0, 5 * 1000);
	}

	public void OnBtnExport() throws Exception {
		List<ScheduleTaskMo> tasks = this.getSelectTasks();
		if (ToolUtilities.isObjectEmpty(tasks)) {
			JOptionPane.showMessageDialog(this, dfcutil.getString("Please select tasks to export"));
			return;
		}
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Any return other than APPROVE_OPTION (zero) cancels the action, for example Cancel or
		// closing the chooser.
		if (0 != flChsr.showOpenDialog(this)) {
			return;
		}
		File exportFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(exportFolder);
		if (!exportFolder.exists()) {
			// If the chosen folder does not exist it is created, because the export writes
			// scheduleTask.xml into it under that fixed name.
			ToolUtilities.createFolder(exportFolder.getPath());
		}
		DataUtil.exportScheduleTask(null, tasks, new File(exportFolder.getAbsolutePath(), "scheduleTask.xml"), dfcutil.getDfcIntf());
		JOptionPane.showMessageDialog(this, dfcutil.getString("Finish exporting schedule task") + " : " + tasks.size());
	}

	public void OnBtnImport() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setFileFilter(GuiUtil.newFileFilter(new String[] { "xml" }));
		flChsr.setMultiSelectionEnabled(false);
		if (0 != flChsr.showOpenDialog(this)) {
			return;
		}
		File localFile = flChsr.getSelectedFile();
		if (localFile == null) {
			return;
		}
		GuiUtil.setLastFolder(localFile);

		// The whole file is read into memory and passed to DataUtil.importScheduleTask by method
		// name while JWaitDialog is shown. The refresh is queued only after that call returns.
		JWaitDialog.showWaitDialog(dfcutil.getString("Import Schedule Task"), this, DataUtil.class, "importScheduleTask", new Object[] { null, ToolUtilities.readFile(localFile.getAbsolutePath()), false, dfcutil.getDfcIntf() });
		this.refreshAllLater();
	}

}
