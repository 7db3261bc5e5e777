/*
 * An editing panel for a user-defined function object. showData copies the object into type
 * checkboxes, name, label and description fields, a parameter table and a code editor;
 * getDataFromGui builds a new object back from a clone of it. OnBtnSave sends that copy to the
 * server as a create or an update, then shows the returned object again. The _isShowing flag stops
 * fireModified from marking the view edited while widgets are being filled, and _isEdited drives
 * the title asterisk and the prompt on close. selectAgent remembers the last chosen agent name,
 * which the popup menu then offers as an extra execute item.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.coreJob.JAgentSelectPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.JavaDebugClient;
import com.telrito.dfc.mgr.sqlComponent.SqlKeywords;
import com.telrito.dfc.mgr.sqlComponent.UdfParam;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.telrito.sshAgent.SshAgentStatus;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JCheckComboBox;
import com.project.gui.common.JWaitDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import modeldef.com.telrito.dfc.mda.UdfMo;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

/**
 * actionPerformed routes every menu item and table button through one listener, telling them apart
 * by event source.
 */
public class JUdfEditView extends DFCBaseDockView implements ActionListener {
	/**
	 * Set only by showData; getDataFromGui clones it, so a form must have been shown before it is
	 * read or saved.
	 */
	public UdfMo _udf = null;

	JUdfCodeEditor jEditor = new JUdfCodeEditor();

	JMenuItem jMItem_EditMeta = GuiUtil.createMenuItem(dfcutil.getString("Edit Meta"),
			GuiResource.getIcon("modify.png"), this);

	JMenuItem jMItem_ShowInTree = GuiUtil.createMenuItem(dfcutil.getString("Select On Tree"),
			GuiResource.getIcon("dfc/synchronize.png"), this);

	JMenuItem jMItem_Debug = GuiUtil.createMenuItem(dfcutil.getString("Execute"), GuiResource.getIcon("dev/run.png"),
			this);

	JMenuItem jMItem_DebugInLast = GuiUtil.createMenuItem(dfcutil.getString("Execute(Last Agent)"),
			GuiResource.getIcon("dev/run.png"), this);

	JMenuItem jMItem_Stop = GuiUtil.createMenuItem(dfcutil.getString("Terminate"), GuiResource.getIcon("stop_16.png"),
			this);

	JTextField jTxt_Name = new JTextField();
	JCheckComboBox jCmb_UdfType = new JCheckComboBox();
	JTextField jTxt_Label = new JTextField();
	JTextArea jTxt_Desc = new JTextArea();

	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);

	public JButton jBtn_Up = GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"), this);
	public JButton jBtn_Down = GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"), this);

	/**
	 * Column titles; the index constants below must follow this order, since addRow and
	 * getDataFromGui use them to place and read cells.
	 */
	public static final String[] header = { dfcutil.getString("Parameter"), dfcutil.getString("Data Type"),
			dfcutil.getString("Description") };
	public static final int _name = 0;
	public static final int _dtype = 1;
	public static final int _desc = 2;

	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel(header, 0) {
		// Every cell is editable, name and description as well as data type.
		@Override
		public boolean isCellEditable(int row, int column) {
			return true;
		}
	};

	JTable jTbl_Param = new JTable(_model);

	public JUdfEditView() {
		jbInit();
	}

	@Override
	public void initGuiEventLsnr() {
		// Each event is bound to a handler given as a method name string, so renaming a handler
		// means changing the string here too.
		dfcutil.addListener(AllGuiEvents.SELECT_JAVA_CODE, this, "OnEvtSelectCode");
		dfcutil.addListener(AllGuiEvents.SHOW_JAVA_LINE, this, "OnEvtShowLine");
		dfcutil.addListener(AllGuiEvents.SHOW_JAVA_RUN_LINE, this, "OnEvtShowRunLine");
		dfcutil.addListener(AllGuiEvents.CLEAR_JAVA_RUN_LINE, this, "OnEvtClearRunLine");
		dfcutil.addListener(AllGuiEvents.CLEAR_ALL_JAVA_RUN_LINE, this, "OnEvtClearAllRunLine");
	}

	public void jbInit() {
		setLayout(new GridLayout(1, 1));
		try {
			// Each enum item becomes a key-name, value-label pair in the type combo; if lookup
			// fails the trace is printed and the combo stays empty.
			MDEnum udfTypeEnum = dfcutil.getDfcIntf().getEnumByName("SQL_UDF_TYPE");
			EnumItemSet itemSet = udfTypeEnum.getItemSet();
			for (EnumItem item : itemSet.getItems()) {
				jCmb_UdfType.addItem(new KeyValuePair(item.getName(), item.getLable()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Box.createVerticalBox();

		Box boxUp = Box.createVerticalBox();
		boxUp.add(MBox.VStrut(5));

		int labelW = 40;

		boxUp.add(MBox.createHBar(22, new Component[] { MBox.HStrut(10),
				new GuiUtil.LeftLabel(dfcutil.getString("Type") + " : ", labelW), MBox.HStrut(1), jCmb_UdfType }));
		boxUp.add(MBox.VStrut(2));
		boxUp.add(MBox.createHBar(22, new Component[] { MBox.HStrut(10),
				new GuiUtil.LeftLabel(dfcutil.getString("Name") + " : ", labelW), MBox.HStrut(1), jTxt_Name }));

		boxUp.add(MBox.VStrut(2));
		boxUp.add(MBox.createHBar(22, new Component[] { MBox.HStrut(10),
				new GuiUtil.LeftLabel(dfcutil.getString("Label") + " : ", labelW), MBox.HStrut(1), jTxt_Label }));
		boxUp.add(MBox.VStrut(2));
		JScrollPane scrDesc = new JScrollPane(jTxt_Desc);
		scrDesc.setMinimumSize(new Dimension(100, 80));
		boxUp.add(MBox.createHBar(80, new Component[] { MBox.HStrut(10),
				new GuiUtil.LeftLabel(dfcutil.getString("Description") + " : ", labelW), MBox.HStrut(1), scrDesc }));

		boxUp.add(MBox.VStrut(5));

		// The data type column is edited through the combo editor CE_DType; the other columns use
		// the table's default editor.
		jTbl_Param.getColumnModel().getColumn(_dtype).setCellEditor(new CE_DType());

		boxUp.add(MBox.createHBar(20, new Component[] { MBox.HGlue(), jBtn_Add, jBtn_Delete, jBtn_Up, jBtn_Down }));
		boxUp.add(MBox.createHBar(80, new Component[] { MBox.HStrut(10),
				new GuiUtil.LeftLabel(dfcutil.getString("Parameter") + " : ", labelW), MBox.HStrut(1),
				new JScrollPane(jTbl_Param) }));

		boxUp.add(MBox.createHBar(80, new Component[] { MBox.HStrut(10),
				new GuiUtil.LeftLabel(dfcutil.getString("Code") + " : ", labelW), MBox.HStrut(1), jEditor }));

		GuiUtil.setGridLayout(this, boxUp);

		setPreferredSize(new Dimension(800, 600));
	}

	/**
	 * True only while showData is filling widgets, so that change events raised by the filling are
	 * not counted as edits.
	 */
	volatile boolean _isShowing = false;

	public void showData(UdfMo udf) throws Exception {
		showData(udf, true);
	}

	/**
	 * _isEdited is cleared before filling, so a freshly shown object starts clean; the finally
	 * block resets _isShowing even when a getter throws.
	 */
	public void showData(UdfMo udf, boolean updateCodeText) throws Exception {
		_isShowing = true;
		try {
			_udf = udf;
			_isEdited = false;
			getDockKey().setKey(udf.getRDN());
			jTxt_Name.setText(udf.getName());

			String[] udfTypes = udf.getUdfType();
			// Calls here only select types; none deselects a type checked for an earlier object.
			for (String udfType : udfTypes) {
				jCmb_UdfType.setItemSelected(new KeyValuePair(udfType, udfType), true);
			}

			jTxt_Label.setText(udf.getLabel());
			jTxt_Desc.setText(udf.getDesc());

			jEditor.showData(udf.getCodes());

			// Rows are cleared first, so showing again after a save does not duplicate parameters.
			GuiUtil.clearTableRows(_model);
			List<UdfParam> lstP = udf.getArguments();
			for (UdfParam param : lstP) {
				addRow(param);
			}

			updateTitleLater();
		} finally {
			_isShowing = false;
		}
	}

	/**
	 * The title is refreshed later on the event queue, with the target method given by name.
	 */
	public void updateTitleLater() {
		GuiUtil.invokeLater(this, "updateTitle", null);
	}

	public void updateTitle() {
		// For a function named calc with unsaved edits, the tab reads calc*.
		this.getDockKey().setName(_udf.getName() + (_isEdited ? "*" : ""));
		updateTitleIcon();
	}

	public void updateTitleIcon() {
		this.getDockKey().setIcon(GuiResource.getIcon("dfc/fbom.png"));
	}

	volatile boolean _isEdited = false;

	/**
	 * Marks the view dirty and schedules a title refresh, except while showData is filling
	 * widgets.
	 */
	public void fireModified() {
		if (_isShowing) {
			return;
		}

		_isEdited = true;
		updateTitleLater();
	}

	public void OnBtnSave() throws Exception {
		String code = jEditor.getCodeFromUI();

		UdfMo udf = getDataFromGui();
		udf.setCode(code);

		// An ID that DNParser rejects means the object was never stored, so it is created;
		// otherwise it is updated. Showing the returned object clears _isEdited and the asterisk.
		boolean isNew = !DNParser.isIDValid(udf.getID());
		if (isNew) {
			udf = (UdfMo) dfcutil.getDfcIntf().createMo(udf);
		} else {
			udf = (UdfMo) dfcutil.getDfcIntf().updateMo(udf);
		}
		showData(udf, false);
	}

	/**
	 * An empty menu gets the items appended. Otherwise each item is inserted at count minus one,
	 * just before the existing last entry: with three entries, Edit Meta goes to index 2 and the
	 * old last entry moves to 3. The remembered agent item appears only once an agent name exists.
	 */
	public boolean preparePopupMenu(JPopupMenu popMenu) {
		if (popMenu.getComponentCount() <= 0) {
			popMenu.add(jMItem_EditMeta);

			popMenu.addSeparator();
			popMenu.add(jMItem_ShowInTree);

			popMenu.addSeparator();
			popMenu.add(jMItem_Debug);
			if (lastSelAgentName != null) {
				jMItem_DebugInLast.setText(dfcutil.getString("Execute On") + "(" + lastSelAgentName + ")");
				popMenu.add(jMItem_DebugInLast);
			}
		} else {
			popMenu.add(jMItem_EditMeta, popMenu.getComponentCount() - 1);
			popMenu.add(new JPopupMenu.Separator(), popMenu.getComponentCount() - 1);

			popMenu.add(jMItem_ShowInTree, popMenu.getComponentCount() - 1);
			popMenu.add(new JPopupMenu.Separator(), popMenu.getComponentCount() - 1);

			popMenu.add(jMItem_Debug, popMenu.getComponentCount() - 1);
			if (lastSelAgentName != null) {
				jMItem_DebugInLast.setText(dfcutil.getString("Execute On") + "(" + lastSelAgentName + ")");
				popMenu.add(jMItem_DebugInLast, popMenu.getComponentCount() - 1);
			}

			if (_udf != null) {
				// Terminate is offered only when the debug client reports a session for this
				// function's RDN, and only in the non-empty menu branch.
				if (JavaDebugClient.getInstance().isDebugging(_udf.getRDN())) {
					popMenu.add(jMItem_Stop, popMenu.getComponentCount() - 1);
				}
			}

			popMenu.add(new JPopupMenu.Separator(), popMenu.getComponentCount() - 1);
		}

		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_EditMeta) {
				OnEditMeta();
			} else if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Delete) {
				onBtnDelete();
			} else if (e.getSource() == jBtn_Up) {
				OnBtnUp();
			} else if (e.getSource() == jBtn_Down) {
				OnBtnDown();
			} else if (e.getSource() == jMItem_ShowInTree && _udf != null) {
				// A function has no node of its own on the tree, so its library is selected.
				dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE, DNParser.getRDN(_udf.getPDN()), false);
			} else if (e.getSource() == jMItem_Stop) {
				// terminateForce is called by name on the debug client with the RDN and the two
				// numbers as arguments, while a modeless wait dialog is shown.
				JWaitDialog.showWaitDialogModeless(null, dfcutil.getString("Terminating debug") + " ... ", this,
						JavaDebugClient.getInstance(), "terminateForce", new Object[] { _udf.getRDN(), 5000, 10000 });
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(JUdfEditView.this, err);
		}
	}

	public void OnBtnAdd() {
		// A new row always starts as Param with the Varchar type; names are not checked for
		// duplicates.
		addRow(new UdfParam("Param", SqlKeywords.SQL_STD_TYPE.Varchar.name()));
	}

	public void addRow(UdfParam param) {
		_model.addRow(new Object[] { param.getName(), param.getDType(), param.getDesc() });
	}

	public void onBtnDelete() {
		int[] rows = jTbl_Param.getSelectedRows();
		if (rows == null) {
			return;
		}

		// Rows are removed from the highest selected index down, so each removal leaves the lower
		// indexes valid: with rows 1 and 3 selected, 3 goes first, then 1.
		for (int i = rows.length - 1; i >= 0; i--) {
			_model.removeRow(rows[i]);
		}
	}

	public void OnBtnUp() {
		// Commits any open cell edit so the typed value moves with its row.
		GuiUtil.stopTableEditor(jTbl_Param);

		int iRow = jTbl_Param.getSelectedRow();
		if (iRow < 0) {
			return;
		}
		// On row 0 the target clamps to 0, equals the source, and nothing moves.
		int iNewRow = Math.max(0, iRow - 1);
		if (iNewRow == iRow) {
			return;
		}
		_model.moveRow(iRow, iRow, iNewRow);

		// Selection follows the moved row so repeated clicks keep moving it.
		jTbl_Param.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	public void OnBtnDown() {
		GuiUtil.stopTableEditor(jTbl_Param);
		int iRow = jTbl_Param.getSelectedRow();
		if (iRow < 0) {
			return;
		}

		// On the last row the target clamps to the same index and the method returns.
		int iMax = _model.getRowCount() - 1;
		int iNewRow = Math.min(iMax, iRow + 1);
		if (iNewRow == iRow) {
			return;
		}
		_model.moveRow(iRow, iRow, iNewRow);

		jTbl_Param.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	@Override
	public void grabFocus() {
		super.grabFocus();
		// Focus passes on to the code editor, where typing usually goes.
		jEditor.grabFocus();
	}

	@Override
	public boolean isCloseAccepted() {
		try {
			// An unedited view closes without a prompt.
			if (!_isEdited) {
				return true;
			}
			int iOption = JOptionPane.showConfirmDialog(this,
					dfcutil.getStringWithParam("Warning_Close_Before_Savae", getDockName()));
			// Yes saves and then closes. No closes and drops the edits. Cancel or closing the
			// dialog keeps the view open. An error during saving is shown, and the view stays
			// open.
			switch (iOption) {
			case JOptionPane.YES_OPTION:

			{
				OnBtnSave();
				return true;
			}

			case JOptionPane.NO_OPTION:

			{
				return true;
			}

			default:
				return false;
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
			// When the save fails, _isEdited is still true, so this returns false and the view
			// stays open.
			return !_isEdited;
		}
	}

	/**
	 * Written only through setLastSelectAgent by selectAgent; read to build the extra menu item
	 * and to skip the dialog.
	 */
	public volatile String lastSelAgentName = null;

	protected void setLastSelectAgent(String dstAgent) {
		lastSelAgentName = dstAgent;
	}

	/**
	 * Combo editor listing every SQL_STD_TYPE name; being editable, it also accepts a type typed
	 * by hand that is not in the list.
	 */
	public class CE_DType extends DefaultCellEditor {

		public CE_DType() {
			super(new JComboBox());

			getComboBox().setEditable(true);
			for (SqlKeywords.SQL_STD_TYPE s : SqlKeywords.SQL_STD_TYPE.values()) {
				getComboBox().addItem(s.name());
			}
		}

		public JComboBox getComboBox() {
			return (JComboBox) getComponent();
		}
	}

	/**
	 * With useLast and a remembered name, that name is returned without a dialog only if the agent
	 * is found and its status says connected; a lookup error is printed and the dialog is shown
	 * instead. Cancelling or choosing nothing returns null and keeps the old name.
	 */
	public String selectAgent(boolean useLast) throws Exception {
		if (useLast) {
			if (!ToolUtilities.isStringEmpty(lastSelAgentName)) {
				try {
					SshAgentMO agtMo = dfcutil.getDfcIntf().getSshAgentByName(lastSelAgentName);
					if (agtMo != null) {
						SshAgentStatus as = dfcutil.getDfcIntf().getSshAgentStatus(agtMo.getRDN());
						if (as != null && as.isConnected()) {
							return lastSelAgentName;
						}
					}
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}

		JAgentSelectPanel selAgent = new JAgentSelectPanel("Traditional", null) {

			@Override
			public boolean isAgentVisible(SshAgentStatus worker) {
				// Both branches return true, so every agent is listed.
				if (worker.getAgent().isServerProcess()) {
					return true;
				}

				return true;
			};
		};

		final String sel = lastSelAgentName;
		selAgent.jTbl_Agent.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		String agentStrToSet = sel;
		if (agentStrToSet == null) {
			agentStrToSet = "Server Internal Process";
		}
		// The dialog preselects the remembered agent name, if there is one.
		selAgent.setSelectAgentNamesLater(Arrays.asList(new String[] { lastSelAgentName }));

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(selAgent, this, dfcutil.getInstance(), false);
		dlg.setTitle(dfcutil.getString("Select Destination Agent"));
		dlg.pack();
		// The dialog opens at this view's screen position, so the view must be showing on screen.
		dlg.setLocation(getLocationOnScreen());
		if (!dlg.showModel(true)) {
			return null;
		}

		SshAgentStatus as = selAgent.getSelectAgent();
		if (as == null) {
			return null;
		}

		String firstAgt = as.getAgent().getName();
		// The chosen name is stored before returning, for useLast calls and the popup item.
		setLastSelectAgent(firstAgt);
		return firstAgt;
	}

	public void OnEditMeta() throws Exception {

	}

	/**
	 * Builds a fresh view in a modal dialog. OK returns the form's data, and a read error is shown
	 * and reopens the dialog; cancel returns null. Nothing is saved to the server here.
	 */
	public static UdfMo showEditDialog(UdfMo udf) throws Exception {
		JUdfEditView v = new JUdfEditView();
		v.showData(udf);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(v, CNClientUtil.getTopoWindow(),
				dfcutil.getInstance(), false);
		dlg.pack();

		GuiUtil.centerWindow(dlg);
		while (true) {
			boolean yes = dlg.showModel();
			if (!yes) {
				return null;
			}

			try {
				return v.getDataFromGui();
			} catch (Throwable err) {
				DetailErrorMsg.showError(err);
			}
		}
	}

	public UdfMo getDataFromGui() throws Exception {
		// Works on a clone, so the shown object stays unchanged until a save returns a new one.
		UdfMo mo = (UdfMo) _udf.clone();
		mo.setName(jTxt_Name.getText());
		mo.setLabel(jTxt_Label.getText());
		mo.setDesc(jTxt_Desc.getText());
		mo.setCode(jEditor.getCodeFromUI());

		// Only the keys of checked items are kept, matching the enum names used to fill the combo.
		Vector<KeyValuePair> selUdfTypes = jCmb_UdfType.getSelectedItems();
		List<String> udfTypes = new ArrayList<String>();
		for (KeyValuePair kvp : selUdfTypes) {
			udfTypes.add((String) kvp.getKey());
		}
		mo.setUdfType(udfTypes);

		// Commits an open cell edit so the last typed value is in the model before rows are read.
		GuiUtil.stopTableEditor(jTbl_Param);

		List<UdfParam> lstP = new ArrayList<UdfParam>();
		for (int i = 0; i < _model.getRowCount(); i++) {
			// Cells are cast to String; the defaults and the combo editor both put strings there.
			UdfParam p = new UdfParam((String) _model.getValueAt(i, _name), (String) _model.getValueAt(i, _dtype));
			p.setDesc((String) _model.getValueAt(i, _desc));
			lstP.add(p);
		}
		mo.setArguments(lstP);
		return mo;
	}
}
