/*
 * Shows the variables of one environment object of a subject in a docked, sortable table, with
 * toolbar actions to create, edit, take offline, undelete, unlock, revert and import them.
 * showEnvVarList stores the subject and environment, rebuilds every component through jbInit, then
 * fills the table through showData. showData asks the server for the environment's child
 * variables, narrowed by the optional advanced filter, and applies the quick text filter on the
 * client. The offline, undelete, unlock, revert and import actions run their workers through
 * JWaitDialog, which is given the worker's method name. Server notifications registered in
 * initGuiEventLsnr either schedule a refresh or close the tab.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockBase;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.psm.JMoFilterPanel;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDUtil;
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
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;

public class SvEnvVarTableView extends DFCBaseDockView implements ActionListener {
	/**
	 * Subject that owns the environment; used for the dock tooltip and passed again on every
	 * refresh.
	 */
	protected SVSubject _subject;

	/**
	 * Environment whose RDN is both the parent of the listed variables and the dock key; null
	 * until showEnvVarList is first called with valid arguments.
	 */
	protected SVEnvMo _env = null;

	protected JButton jBtn_Refresh;

	protected JButton jBtn_Add;

	protected JButton jBtn_Modify;

	protected JButton jBtn_Delete;

	protected JButton jBtn_Offline;

	protected JButton jBtn_Online;

	protected JButton jBtn_Revert;

	protected JButton jBtn_Unlock;

	/**
	 * Built once when the field is initialised and given this view as its listener, so
	 * actionPerformed routes it to OnBtnImport; createToolBar reuses this same instance on every
	 * rebuild instead of creating a new one.
	 */
	public JButton jBtn_Import = GuiUtil.createToolButton("import_16.png", dfcutil.getString("Import Environment"), this);

	public JTextField_Search jTxt_Filter;
	public JButton jBtn_Filter;

	/**
	 * The first two headers are blank because those columns show only icons drawn by MyRenderer.
	 */
	protected static final String[] s_Header = new String[] { "", "", dfcutil.getString("var name"), dfcutil.getString("Description"), dfcutil.getString("value") };

	/**
	 * Column indexes; they must stay in the same order as s_Header and as the row array built in
	 * insertRow.
	 */
	protected static final int i_lock = 0;

	protected static final int i_var = 1;

	protected static final int i_name = 2;

	protected static final int i_desc = 3;

	protected static final int i_value = 4;

	/**
	 * Replaced with a new instance on each jbInit, so no code should keep a reference to an older
	 * model.
	 */
	protected SortButtonRenderer.SortableModel _model;

	protected JTable jTbl_Vars;

	/**
	 * Icon-only renderer for the lock and type columns; both columns hold the variable object
	 * itself, and the text is cleared so its toString is not shown.
	 */
	protected class MyRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Called first so that the selection and focus colours from the default renderer are
			// kept.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (column == 1) {
				if (value != null && value instanceof EnvVariable) {
					this.setText("");
					EnvVariable var = (EnvVariable) value;
					this.setIcon(GuiResource.getIcon(SvGuiUtil.getEnvTypeIcon(var)));
				}
			} else if (column == i_lock) {
				// Casts without checking, relying on insertRow always putting an EnvVariable in
				// the lock column.
				EnvVariable var = (EnvVariable) value;
				this.setIcon(GuiResource.getIcon(SvGuiUtil.getLockIcon(var)));
				this.setText("");
			}
			return this;
		}

	}

	/**
	 * Closes this tab, using its current dock key, instead of building anything when either
	 * argument is null or the environment no longer exists on the server. Errors from the
	 * existence check or from jbInit propagate to the caller, while errors from showData are shown
	 * in a dialog.
	 */
	public void showEnvVarList(final SVSubject subject, SVEnvMo envMo) throws Exception {
		if (envMo == null || subject == null || !dfcutil.getDfcIntf().isMoExist(envMo.getRDN())) {
			SvGuiUtil.closeMainTabView(this.getDockKey().getKey());
			return;
		}
		_subject = subject;
		_env = envMo;
		jbInit();
		try {
			showData();
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void refreshAll() throws Exception {
		showEnvVarList(_subject, _env);
	}

	/**
	 * Schedules showEnvVarList by name with the current subject and environment rather than
	 * running it inline; the worker methods use this to refresh once they finish.
	 */
	public void refreshAllLater() {
		GuiUtil.invokeLater(this, "showEnvVarList", new Object[] { _subject, _env });
	}

	public void showData() throws Exception {
		// Removes row 0 until the model is empty, so rows shift up on each removal.
		while (_model.getRowCount() > 0)
			_model.removeRow(0);
		// The quick text field can be edited only while no advanced filter is set.
		jTxt_Filter.setEditable(_advFilter == null);
		String sSearch = jTxt_Filter.getText();

		List lstData = dfcutil.getDfcIntf().getChildVariableMos(_env.getRDN(), _advFilter);
		if (!ToolUtilities.isObjectEmpty(lstData)) {
			for (Object mo : lstData) {
				SVEnvVariable var = (SVEnvVariable) mo;
				// Case-insensitive substring match on the name: a search of "path" keeps
				// "JAVA_PATH" and "PathRoot" but drops "HOME"; an empty search keeps every row.
				if (!ToolUtilities.isStringEmpty(sSearch) && var.getName().toLowerCase().indexOf(sSearch.toLowerCase()) < 0) {
					continue;
				}
				this.insertRow(var);
			}
		}
	}

	/**
	 * Creates new button instances on each call, so the button fields always point at the buttons
	 * on the most recent toolbar.
	 */
	protected JComponent createToolBar() {
		jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("Create"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SvEnvVarTableView.this.OnBtnCreateVar();
			}
		});
		jBtn_Modify = GuiUtil.createToolButton("modify.png", dfcutil.getString("Modify"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SvEnvVarTableView.this.OnBtnModifyVar();
			}
		});
		jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SvEnvVarTableView.this.OnBtnDeleteVar();
			}
		});
		jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					SvEnvVarTableView.this.refreshAll();
				} catch (Exception exp) {
					// Refresh failures are written to the console only, not shown in a dialog.
					dfcutil.printlnConsoleError(exp);
				}
			}
		});

		jBtn_Offline = GuiUtil.createToolButton("dev/recycle_16.png", dfcutil.getString("Offline"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SvEnvVarTableView.this.OnBtnOffline();
			}
		});
		jBtn_Online = GuiUtil.createToolButton("dev/undelete_16.png", dfcutil.getString("Undelete"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SvEnvVarTableView.this.OnBtnOnline();
			}
		});
		jBtn_Unlock = GuiUtil.createToolButton("dev/unlock_16.png", dfcutil.getString("Unlock Var"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SvEnvVarTableView.this.OnBtnUnlockVar();
			}
		});
		jBtn_Revert = GuiUtil.createToolButton("dev/revert_16.png", dfcutil.getString("Revert"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SvEnvVarTableView.this.OnBtnRevert();
			}
		});
		// The delete button is hidden unless the tool runs in debug mode.
		if (!ToolUtilities.isDebug()) {
			jBtn_Delete.setVisible(false);
		}
		jTxt_Filter = new JTextField_Search();
		jTxt_Filter.setHintText(dfcutil.getString("Filter Env Variable"));
		jTxt_Filter.setToolTipText(dfcutil.getString("Filter Env Variable"));
		jTxt_Filter.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Only the Enter key runs the filter; any other key just edits the text.
				if (e.getKeyChar() != '\n')
					return;
				try {
					SvEnvVarTableView.this.showData();
					// Moves focus to the table so that the user can go straight on to selecting a
					// filtered row.
					SvEnvVarTableView.this.jTbl_Vars.grabFocus();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});
		jBtn_Filter = GuiUtil.createToolButton("dfc/filter.png", dfcutil.getString("Advance Filter"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					SvEnvVarTableView.this.OnBtnFilter();
				} catch (Exception exp) {
					DetailErrorMsg.showError(SvEnvVarTableView.this, exp);
				}
			}
		});
		return MBox.createToolBar(22, jBtn_Refresh, MBox.HSeperator(), jBtn_Add, jBtn_Modify, jBtn_Delete, jBtn_Offline, jBtn_Online, MBox.HSeperator(), jBtn_Unlock, jBtn_Revert, MBox.HSeperator(), jBtn_Import, MBox.HStrut(2), jTxt_Filter, jBtn_Filter, MBox.HGlue());
	}

	public Box jbInit() {
		// Clears the previous contents, because every refresh calls this method again and would
		// otherwise stack duplicate panels.
		removeAll();
		this.getDockKey().setIcon(GuiResource.getIcon(SvGuiUtil.getEnvMoIcon(_env)));
		// The dock key becomes the environment RDN; closeMainTabView is later called with this
		// key.
		this.getDockKey().setKey(_env.getRDN());
		this.getDockKey().setName(_env.getName());
		this.getDockKey().setTooltip(_subject.getName() + " / " + _env.getName());
		Box mainBox = Box.createVerticalBox();

		_model = new SortButtonRenderer.SortableModel() {
			@Override
			public int compareValue(Object objLeft, Object objRight) throws Exception {
				// When both values are variables, which is the case in the two icon columns, rows
				// sort by variable type instead of by the default comparison.
				if (objLeft != null && objLeft instanceof EnvVariable && objRight != null && objRight instanceof EnvVariable) {
					return ToolUtilities.compareString(((EnvVariable) objLeft).getType(), ((EnvVariable) objRight).getType());
				}
				return super.compareValue(objLeft, objRight);
			}
		};
		jTbl_Vars = new JTable(_model);

		for (int i = 0; i < s_Header.length; i++) {
			_model.addColumn(s_Header[i]);
		}
		jTbl_Vars.setRowHeight(22);
		// The renderers are set after the columns are added, because the table's column model has
		// no columns before addColumn is called.
		jTbl_Vars.getColumnModel().getColumn(i_lock).setCellRenderer(new MyRenderer());
		jTbl_Vars.getColumnModel().getColumn(i_lock).setMaxWidth(20);
		jTbl_Vars.getColumnModel().getColumn(i_var).setCellRenderer(new MyRenderer());
		jTbl_Vars.getColumnModel().getColumn(i_var).setMaxWidth(22);
		try {
			// Exceptions from the header setup are ignored, so the table is still shown if the
			// header cannot be set up.
			SortButtonRenderer.setHeader(jTbl_Vars);
		} catch (Exception e1) {
		}

		mainBox.add(this.createToolBar());
		mainBox.add(new JScrollPane(jTbl_Vars));
		mainBox.add(MBox.VStrut(5));

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		jTbl_Vars.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A left double click opens the editor, exactly as the Modify button does.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					SvEnvVarTableView.this.OnDBClickTable();
				}
			}
		});
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		return mainBox;
	}

	public void OnDBClickTable() {
		this.OnBtnModifyVar();
	}

	public void OnBtnCreateVar() {
		try {
			SVEnvVariable newVar = new SVEnvVariable();
			// The new variable gets a negated random ID and the environment as its parent, and is
			// flagged as created; nothing is saved here, because the editor receives the unsaved
			// object.
			newVar.setID(-1L * ToolUtilities.allocRandomID());
			newVar.setPDN(_env.getRDN());
			newVar.setName("NewVariable");
			LockUtil.setCreateFlag(newVar, true);
			SvGuiUtil.openEnvVarEditor(newVar);
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * getSelectMOs lists the selection bottom-up, so the variable edited here is the lowest
	 * selected row and not the first one that was clicked.
	 */
	public void OnBtnModifyVar() {
		List<EnvVariable> selMos = this.getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selMos))
			return;
		EnvVariable var = selMos.get(0);
		try {
			SvGuiUtil.openEnvVarEditor(var);
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void OnBtnOffline() {
		List<EnvVariable> selMos = this.getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selMos))
			return;
		// A result of 0 is YES_OPTION; any other answer, including closing the dialog, cancels the
		// action.
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure to offline these items") + "?\n\n" + dfcutil.getString("Offline_Definition"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
			return;
		try {
			JWaitDialog.showWaitDialog(dfcutil.getString("Deleting select nodes"), this, this, "_doOffline", null);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void _doOffline() throws Exception {
		// Reads the selection again when the worker runs instead of receiving it as an argument.
		List<EnvVariable> selMos = this.getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selMos))
			return;
		try {
			// The first exception ends the loop and leaves the remaining variables unchanged, but
			// the finally block still schedules a refresh.
			for (EnvVariable mo : selMos) {
				dfcutil.getDfcIntf().offlineLockedMo(mo, CNClientUtil.getUser());
			}
		} finally {
			this.refreshAllLater();
		}
	}

	/**
	 * Unlike offline, this action asks for no confirmation and does not check the selection first;
	 * _doOnline returns when nothing is selected.
	 */
	public void OnBtnOnline() {
		try {
			JWaitDialog.showWaitDialog(dfcutil.getString("Undeleting select nodes"), this, this, "_doOnline", null);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void _doOnline() throws Exception {
		List<EnvVariable> selMos = this.getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selMos))
			return;
		try {
			for (ManagedData mo : selMos) {
				dfcutil.getDfcIntf().onlineLockedMo(mo, CNClientUtil.getUser());
			}
		} finally {
			this.refreshAllLater();
		}
	}

	public void OnBtnUnlockVar() {
		List<EnvVariable> selMos = this.getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selMos))
			return;
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure to unlock and remove these nodes") + " ? ", dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
			return;
		try {
			// The selection is passed as an argument, so the list taken when the user confirmed is
			// the one that gets unlocked.
			JWaitDialog.showWaitDialog(dfcutil.getString("Unlock data and related nodes"), this, this, "_doUnlockMos", new Object[] { selMos });
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	public void _doUnlockMos(List<EnvVariable> selMos) throws Exception {
		MultipleException error = new MultipleException(dfcutil.getString("Failed to unlock some of data"));
		for (EnvVariable mo : selMos) {
			try {
				// Variables without an exclusive lock are skipped silently rather than reported as
				// failures.
				if (!LockUtil.isLockExclusive(mo)) {
					continue;
				}
				dfcutil.getDfcIntf().unlockSvEnvVar((SVEnvVariable) mo, CNClientUtil.getUser());
			} catch (Throwable exp) {
				// Each failure is recorded with the variable's name and the loop continues, so one
				// failed variable does not stop the others.
				error.addException(new Exception(dfcutil.getString("Failed to unlock") + " : " + mo.getName(), exp));
			}
		}
		// The refresh is scheduled before the combined error is thrown, so the table still updates
		// after a partial failure.
		this.refreshAllLater();
		if (error.hasChildException()) {
			throw error;
		}
	}

	public void OnBtnRevert() {
		List<EnvVariable> selMos = this.getSelectMOs();
		if (ToolUtilities.isObjectEmpty(selMos))
			return;
		// The action ends without any prompt when none of the selected variables carries a modify
		// flag.
		boolean hasModified = false;
		for (ManagedData psm : selMos) {
			if (LockUtil.isModified(psm)) {
				hasModified = true;
				break;
			}
		}
		if (!hasModified) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure to revert and related nodes") + " ? ", dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
			return;
		try {
			JWaitDialog.showWaitDialog(dfcutil.getString("Reverting PSM"), this, this, "_doRevert", new Object[] { selMos });
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	public void _doRevert(List<ManagedData> selMos) throws Exception {
		MultipleException error = new MultipleException(dfcutil.getString("Failed to revert some of data"));
		for (ManagedData mo : selMos) {
			// Variables that LockUtil reports as not revertable are skipped; failures are
			// collected without adding the variable name.
			if (!LockUtil.canDoRevert(mo)) {
				continue;
			}
			try {
				dfcutil.getDfcIntf().revertSvEnvVar((SVEnvVariable) mo, CNClientUtil.getUser());
			} catch (Throwable err) {
				error.addException(err);
			}
		}
		this.refreshAllLater();
		if (error.hasChildException()) {
			throw error;
		}
	}

	public void OnBtnImport() throws RemoteException, Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this)) {
			return;
		}
		File localFile = flChsr.getSelectedFile();
		if (localFile == null) {
			return;
		}
		GuiUtil.setLastFolder(localFile);
		// The actual import runs inside the wait dialog, which is given the chosen file.
		JWaitDialog.showWaitDialog(dfcutil.getString("Import Environment"), this, this, "doImportEnv", new Object[] { localFile });
	}

	boolean _isImporting = false;

	/**
	 * A failure while reading or parsing the file escapes the try block, so the table is not
	 * refreshed in that case.
	 */
	public void doImportEnv(File envFile) throws RemoteException, Exception {
		_isImporting = true;
		try {
			List<ManagedData> lstMOs = dfcutil.getDfcIntf().restoreDatasFromString(MDUtil.getClassNameForMo(SVEnvVariable.class), ToolUtilities.readFile(envFile.getAbsolutePath()), false);
			TreeMap<String, Map<Long, SVEnvMo>> envDatas = new TreeMap<String, Map<Long, SVEnvMo>>();
			TreeMap<Long, List<SVEnvVariable>> childMoMap = new TreeMap<Long, List<SVEnvVariable>>();
			for (int i = 0; i < lstMOs.size(); i++) {
				ManagedData mo = lstMOs.get(i);
				if (mo instanceof EnvVariable) {
					// System variables are told apart by their export class name, not by their
					// Java type.
					if (MDUtil.getClassNameForMo(SysEnvVariable.class).equals(BackupUtil.getExportClassName(mo))) {
						// system variables are not imported
					} else {
						try {
							SVEnvVariable newVar = (SVEnvVariable) mo;
							// Looks up an existing variable with the same name in this
							// environment. For example, an imported "JAVA_HOME" updates the
							// existing SV variable "JAVA_HOME" only when that variable holds an
							// exclusive lock; any other existing variable of that name raises an
							// error.
							EnvVariable orgVar = dfcutil.getDfcIntf().getEnvVar(_env, newVar.getName());
							SVEnvVariable exitSvVar = null;
							if (orgVar != null) {
								if (!(orgVar instanceof SVEnvVariable)) {
									throw new Exception(dfcutil.getString("Found duplicate variable name in develop base") + " : " + newVar.getName());
								}
								if (!LockUtil.isLockExclusive(orgVar)) {
									throw new Exception(dfcutil.getString("Variable is share locked") + " : " + newVar.getName());
								}
								exitSvVar = (SVEnvVariable) orgVar;
							}
							if (exitSvVar != null) {
								if (!LockUtil.isLockExclusive(exitSvVar)) {

								} else {
									// The password is deciphered before saving, in both the update
									// and the create branch.
									DataUtil.decipherVarPassword(newVar);
									exitSvVar.setValue(newVar.getValue());
									exitSvVar.setType(newVar.getType());
									exitSvVar.setDesc(newVar.getDesc());
									// Copies only the value, type and description onto the
									// existing variable and flags it as modified, so its identity
									// and parent stay as they were.
									LockUtil.setModifyFlag(exitSvVar, true);
									newVar = dfcutil.getDfcIntf().saveSvEnvVar(exitSvVar);

								}
							} else {
								mo.setPDN(_env.getRDN());
								DataUtil.decipherVarPassword(newVar);
								// A new variable is attached to this environment, has its lock
								// flags cleared and is then marked as created before it is saved.
								LockUtil.resetAllFlag((LockBase) newVar);
								newVar.setCreated(true);
								newVar = dfcutil.getDfcIntf().saveSvEnvVar(newVar);
							}
						} catch (Exception err) {
							// Per-variable failures go to the console and the import moves on to
							// the next record.
							dfcutil.printlnConsoleError(dfcutil.getString("Failed to import variable") + " : " + ToolUtilities.getExceptionMessage(err, true));
						}
					}
				}
			}
		} finally {
			_isImporting = false;
		}
		this.refreshAll();
	}

	public void insertRow(SVEnvVariable var) {
		String sValue = "";
		// Chooses the text for the value column: passwords are masked, expressions and functions
		// show a label, datasources show their URL, and normal variables show the raw value. An
		// empty value, or any other type, leaves the cell blank.
		if (var != null && !ToolUtilities.isStringEmpty(var.getValue())) {
			if (var.isPassword()) {
				sValue = "********";
			} else if (var.isExpression()) {
				sValue = dfcutil.getString("Expression");
			} else if (var.isFunction()) {
				sValue = dfcutil.getString("Function");
			} else if (var.isDatasource()) {
				sValue = var.getDBDatasource().getUrl();
			} else if (var.isNormalVar()) {
				sValue = var.getValue();
			}
		}
		// The variable object itself fills the lock and type columns, so the renderers and
		// getSelectMOs can read it back; function names get a "( ... )" suffix.
		this._model.addRow(new Object[] { var, var, var.getName() + (var.isFunction() ? "( ... )" : ""), var.getDesc(), sValue });

	}

	public List<EnvVariable> getSelectMOs() {
		List<EnvVariable> selMos = new ArrayList<EnvVariable>();
		int[] selRows = this.jTbl_Vars.getSelectedRows();
		if (selRows == null || selRows.length <= 0) {
			return selMos;
		}
		// Walks the selected rows from last to first: selected rows 1, 3 and 4 give the variables
		// of rows 4, 3 and 1 in that order.
		for (int iRow = selRows.length - 1; iRow >= 0; iRow--) {
			EnvVariable selVar = (EnvVariable) this._model.getValueAt(selRows[iRow], i_var);
			selMos.add(selVar);
		}
		return selMos;
	}

	public void OnBtnDeleteVar() {

	}

	@Override
	public void initGuiEventLsnr() {
		// The modified, added and deleted variable events all go to the same handler,
		// OnEvent_VarCUD.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_ENV_MO_DELETED, this, "OnEvent_DeleteEnvMo");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_ENV_VAR_MODIFIED, this, "OnEvent_VarCUD");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_ENV_VAR_ADDED, this, "OnEvent_VarCUD");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_ENV_VAR_DELETED, this, "OnEvent_VarCUD");
	}

	public void OnEvent_DeleteEnvMo(GuiEvent evt) {
		// The first event string is compared with this environment's RDN; on a match the tab
		// closes.
		if (ToolUtilities.isStringEqual(_env.getRDN(), evt.getString(0))) {
			SvGuiUtil.closeMainTabView(this.getDockKey().getKey());
		}
	}

	public void OnEvent_VarCUD(GuiEvent evt) {
		String varRDN = evt.getString(0);
		// The second event string is reduced to an RDN and compared with the environment, so only
		// changes to this environment's variables cause a refresh.
		String varPDN = DNParser.getRDN(evt.getString(1));
		if (_env == null) {
			return;
		}
		if (ToolUtilities.isStringEqual(_env.getRDN(), varPDN)) {
			refreshAllLater();
		}
	}

	public Model getVarialbeModel() throws Exception {
		// Supplies the variable model whose attributes the advanced filter panel offers.
		return dfcutil.getDfcIntf().getModelByClassName(MDUtil.getClassNameForMo(SVEnvVariable.class));
	}

	/**
	 * Null means no advanced filter is set; otherwise showData sends it with the server query and
	 * the quick text field is locked.
	 */
	NameValuePair _advFilter = null;

	public void OnBtnFilter() throws Exception {
		try {
			JMoFilterPanel filterPanel = new JMoFilterPanel() {
				@Override
				public NameValuePair newDefaultNvRule() {
					// A new rule starts as a LIKE match on the name with the pattern "%%".
					return new LikeNameValuePair("name", "%%");
				}

				@Override
				public String getMoAttrLabel(Attribute attr) {
					// Attribute labels are looked up as localised strings with an "ENV_" prefix.
					return dfcutil.getString("ENV_" + attr.getName());
				}

				@Override
				public Boolean isMOAttrVisible(Attribute attr) {
					// The envType attribute is always hidden and value is always shown; returning
					// null for any other attribute leaves the choice to the panel's default.
					if (attr.getName().equals("envType")) {
						return false;
					}
					if (attr.getName().equals("value")) {
						return true;
					}
					return null;
				}

			};
			_advFilter = JMoFilterPanel.showFilterDialog(filterPanel, jBtn_Filter, getVarialbeModel(), _advFilter);
		} catch (JMoFilterPanel.CancelOperation exp) {
			return;
		}
		this.refreshAll();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Only the import button uses this listener; every other button has its own anonymous
			// listener.
			if (e.getSource() == jBtn_Import) {
				OnBtnImport();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

}
