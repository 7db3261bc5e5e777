/*
 * Lists every entity rule in a one-row-per-rule table and lets the user refresh, add, edit or
 * delete them through toolbar buttons, a double-click or a refresh-after-import event. Each button
 * click goes through actionPerformed to an OnBtn handler. The handler opens EntityRuleEditor or a
 * confirm dialog, calls the dfcutil DFC interface to save or remove, then calls reloadData.
 * reloadData rebuilds the shared table model from the full rule collection. Column 0 stores the
 * EntityRule object itself, which getSelectRule reads back and MyRenderer shows as the rule name.
 */
package com.telrito.dfc.gui.entityTypeMgr;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.entity.EntityRule;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The three _i constants index the columns of sHeader and must stay in step with it and with the
 * row arrays built in reloadData.
 */
public class EntityRuleMgrPanel extends DFCBaseDockView implements ActionListener {
	protected final String[] sHeader = { "Rule Name", "Type", "Value" };
	protected final int _iEntRule = 0;
	protected final int _iType = 1;
	protected final int _iValue = 2;
	protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();

	public JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New Entity Class"), this);

	public JButton jBtn_Modify = GuiUtil.createToolButton("modify.png", dfcutil.getString("Modify Entity Class"), this);

	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete Entity Class"), this);

	protected JTable jTbl_EntRule = new JTable(_model);

	/**
	 * Renders the column-0 EntityRule as its name instead of its toString; other values keep the
	 * default text.
	 */
	protected class MyRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null && value instanceof EntityRule) {
				setText(((EntityRule) value).getName());
			}
			return this;
		}
	}

	/**
	 * jbInit must run before reloadData so the columns exist when rows are added; a checked load
	 * failure is rethrown unchecked, so construction fails.
	 */
	public EntityRuleMgrPanel() {
		super();
		jbInit();
		try {
			reloadData();
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	/**
	 * Without the ENTITY_RULE_EDIT privilege only Refresh stays visible.
	 */
	public Box createToolBar() {
		if (!smGuiUtil.hasPrivilege("ENTITY_RULE_EDIT")) {
			jBtn_Add.setVisible(false);
			jBtn_Modify.setVisible(false);
			jBtn_Delete.setVisible(false);
		}
		return MBox.createHBar(22,
				new Component[] { jBtn_Refresh, MBox.HSeperator(), jBtn_Add, jBtn_Modify, jBtn_Delete, MBox.HStrut(1),
						MBox.HGlue() });
	}

	public Box jbInit() {
		for (int i = 0; i < sHeader.length; i++) {
			_model.addColumn(dfcutil.getString(sHeader[i]));
		}

		Box mainBox = Box.createVerticalBox();
		Box toolBar = createToolBar();
		// The toolbar is attached only in a writable development mode, though the buttons are
		// still built and listened to.
		if (dfcutil.isDevelopWritable())
			mainBox.add(toolBar);
		mainBox.add(new JScrollPane(jTbl_EntRule));
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		jTbl_EntRule.getColumnModel().getColumn(_iEntRule).setCellRenderer(new MyRenderer());
		jTbl_EntRule.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTbl_EntRule.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A left double-click is a shortcut for Modify on the row under selection.
				if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
					try {
						OnBtnModify();
					} catch (Throwable exp) {
						DetailErrorMsg.showError(EntityRuleMgrPanel.this, exp);
					}
				}
			}
		});
		return mainBox;
	}

	public void reloadData() throws Exception {
		// 1. remove all row.
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		// 2. get all entity rules.
		Collection<EntityRule> lstRules = dfcutil.getDfcIntf().getAllEntityRule();

		for (EntityRule rule : lstRules) {
			// The type is passed through dfcutil.getString for display, while the value is shown
			// raw.
			_model.addRow(new Object[] { rule, dfcutil.getString(rule.getType()), rule.getValue() });
		}

		GuiUtil.adjustTableColumnWidth(jTbl_EntRule);
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Refresh) {
				reloadData();
			}
			if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Modify) {
				OnBtnModify();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDelete();
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Returns null when nothing is selected; the handlers below treat null as "do nothing".
	 */
	public EntityRule getSelectRule() {
		int iSelRow = jTbl_EntRule.getSelectedRow();
		if (iSelRow < 0)
			return null;
		return (EntityRule) _model.getValueAt(iSelRow, 0);
	}

	public void OnBtnModify() throws Exception {
		EntityRule rule = getSelectRule();
		if (rule == null)
			return;
		EntityRule newRule = EntityRuleEditor.showEditorDialog(rule);
		if (newRule == null)
			return;
		try {
			// The edited rule is saved before the old name is removed, so a failed save leaves the
			// original rule in place; if the name was unchanged, nothing is removed because the
			// save alone updates it.
			dfcutil.getDfcIntf().saveEntityRule(newRule);
			if (!ToolUtilities.isStringEqual(newRule.getName(), rule.getName())) {
				dfcutil.getDfcIntf().removeEntityRule(rule.getName());
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
			return;
		}
		reloadData();

	}

	public void OnBtnDelete() throws Exception {
		EntityRule rule = getSelectRule();
		if (rule == null)
			return;
		// showConfirmDialog returns 0 for Yes; any other answer, including closing the dialog,
		// cancels.
		if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
				dfcutil.getString("Are you sure want to delete all selected items"), dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION)) {
			return;
		}

		try {
			// The removal runs only when this rule passes the privilege check; the table is
			// reloaded either way.
			if (smGuiUtil.hasPrivilege("ENTITY_RULE_EDIT", rule)) {
				dfcutil.getDfcIntf().removeEntityRule(rule.getName());
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
			return;
		}
		reloadData();

	}

	public void OnBtnAdd() throws Exception {
		EntityRule newRule = new EntityRule("New Rule");
		newRule = EntityRuleEditor.showEditorDialog(newRule);
		if (newRule == null)
			return;
		try {
			dfcutil.getDfcIntf().saveEntityRule(newRule);
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
			return;
		}
		reloadData();

	}

	@Override
	public void initGuiEventLsnr() {
		// The handler is registered by the string "OnEvtRefresh", so renaming that method breaks
		// the import refresh.
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");
	}

	public void OnEvtRefresh(GuiEvent evt) {
		try {
			this.reloadData();
		} catch (Exception exp) {
			// Event-driven reload failures go to the console rather than a dialog.
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}
}
