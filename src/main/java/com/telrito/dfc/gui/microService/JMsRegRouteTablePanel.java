/*
 * Lets a user edit a list of agent and route id pairs in a two-column table with add and remove
 * buttons. showData loads a list into the table model and getDataFromGui reads the edited rows
 * back, so a null route id shown as an empty cell comes back as null.
 */
package com.telrito.dfc.gui.microService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.telrito.dfc.microService.MsRegAgentPath;

/**
 * Edits the route table of a registered service: one row per agent, with an optional route id.
 */
@SuppressWarnings("serial")
public class JMsRegRouteTablePanel extends JPanel {
	protected final DefaultTableModel _model = new DefaultTableModel(new Object[] { "Agent", "Route ID" }, 0);
	protected final JTable jTbl_Route = new JTable(_model);

	public JMsRegRouteTablePanel() {
		super(new BorderLayout());
		JButton jBtn_Add = new JButton("+");
		JButton jBtn_Remove = new JButton("-");
		// New rows start blank; a row whose agent stays blank is dropped when the rows are read
		// back.
		jBtn_Add.addActionListener(e -> _model.addRow(new Object[] { "", "" }));
		jBtn_Remove.addActionListener(e -> {
			int[] rows = jTbl_Route.getSelectedRows();
			// Removes from the highest selected index down, so earlier removals do not shift the
			// rows still to be removed.
			for (int i = rows.length - 1; i >= 0; i--)
				_model.removeRow(rows[i]);
		});
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bar.add(jBtn_Add);
		bar.add(jBtn_Remove);
		add(bar, BorderLayout.NORTH);
		add(new JScrollPane(jTbl_Route), BorderLayout.CENTER);
	}

	public void showData(List<MsRegAgentPath> routeTable) {
		_model.setRowCount(0);
		if (routeTable != null)
			for (MsRegAgentPath p : routeTable)
				_model.addRow(new Object[] { p.getAgent(), p.getRouteID() == null ? "" : p.getRouteID() });
	}

	/** The rows with an agent, in order; an empty route id becomes null. */
	public List<MsRegAgentPath> getDataFromGui() {
		// Ends an edit in progress first, so text still in the cell editor is written to the model
		// before it is read below.
		if (jTbl_Route.isEditing())
			jTbl_Route.getCellEditor().stopCellEditing();
		List<MsRegAgentPath> ret = new ArrayList<MsRegAgentPath>();
		for (int i = 0; i < _model.getRowCount(); i++) {
			String agent = String.valueOf(_model.getValueAt(i, 0)).trim();
			Object route = _model.getValueAt(i, 1);
			String routeID = route == null || String.valueOf(route).trim().isEmpty() ? null : String.valueOf(route).trim();
			if (!agent.isEmpty())
				ret.add(new MsRegAgentPath(agent, routeID));
		}
		return ret;
	}
}
