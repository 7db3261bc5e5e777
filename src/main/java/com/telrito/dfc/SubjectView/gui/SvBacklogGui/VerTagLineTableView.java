/*
 * Docked Swing panel for managing tag lines. The left table lists every tag line fetched from the
 * dfc interface, and the right table shows the tags of the selected tag line with a formatted
 * time. Toolbar buttons go through actionPerformed to create, rename, delete or reload tag lines;
 * each change calls the remote interface and then refreshAll rebuilds the left table. Selection
 * changes drive showTags, so the right table follows the left. jbInit must run before refreshAll
 * because it builds both tables and their models.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McNotFoundException;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.revision.model.MDTag;
import modeldef.revision.model.MDTagLine;

public class VerTagLineTableView extends DFCBaseDockView implements
		ActionListener {
	/**
	 * Used as the dock key in the constructor.
	 */
	public static String KEY_TAG_MGR_PANEL = "KEY_TAG_MGR_PANEL";
	JButton jBtn_C_TagLine;
	JButton jBtn_R_TagLine;
	JButton jBtn_U_TagLine;
	JButton jBtn_D_TagLine;
	/**
	 * The single header is localized once, when the class loads.
	 */
	static final String[] s_Header1 = {
	dfcutil.getString("Tag Line")
	};
	SortButtonRenderer.SortableModel _modelTagLine;
	JTable jTbl_TagLine;

	/**
	 * Unlike s_Header1, these headers are localized through dfcutil.getString when jbInit adds the
	 * columns.
	 */
	static final String[] s_Header2 = {
	"Tag Name", "Time"
	};
	static final int i_TagName = 0;
	SortButtonRenderer.SortableModel _modelTagName;
	JTable jTbl_TagName;

	/**
	 * Shows the tag line's name rather than the cell object's toString; every value in column 0
	 * must be an MDTagLine, or the cast throws.
	 */
	public class TagLineRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			setText(((MDTagLine) value).getName());
			return this;
		}

	}

	/**
	 * Shows the tag's name; every value in the first column must be an MDTag, or the cast throws.
	 */
	public class TagNameRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			setText(((MDTag) value).getName());
			return this;
		}

	}

	/**
	 * Order matters: jbInit creates the models that refreshAll then fills.
	 */
	public VerTagLineTableView() {
		getDockKey().setIcon(GuiResource.getIcon("dev/version.png"));
		getDockKey().setKey(KEY_TAG_MGR_PANEL);
		getDockKey().setName(dfcutil.getString("Tag-Line Management"));
		jbInit();
		refreshAll();
	}

	/**
	 * Failures are shown in an error dialog instead of being thrown, so the constructor and button
	 * handlers get no exception from here.
	 */
	public void refreshAll() {
		try {
			showTagLines();
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	protected void showTagLines() throws Exception {
		// Removes rows from the top until none are left, so the table is rebuilt from scratch on
		// every refresh.
		while (_modelTagLine.getRowCount() > 0) {
			_modelTagLine.removeRow(0);
		}

		// Asks for the whole range, from offset 0 up to Integer.MAX_VALUE entries; each object is
		// stored as the cell value itself, so getSelectTagLine can cast it back to MDTagLine.
		List<ManagedData> lstTagLines = (List<ManagedData>) dfcutil
				.getDfcIntf().getTagLines(0, Integer.MAX_VALUE);
		// An empty result leaves the table empty and skips the column-width adjustment.
		if (ToolUtilities.isObjectEmpty(lstTagLines)) {
			return;
		}
		for (ManagedData mo : lstTagLines) {
			_modelTagLine.addRow(new Object[] { mo });
		}
		GuiUtil.adjustTableColumnWidth(jTbl_TagLine);
	}

	public void jbInit() {
		// Drops any earlier components so the panel is built fresh.
		this.removeAll();
		Box mainBox = Box.createVerticalBox();
		_modelTagLine = new SortButtonRenderer.SortableModel();
		jTbl_TagLine = new JTable(_modelTagLine);
		for (int i = 0; i < s_Header1.length; i++) {
			_modelTagLine.addColumn(s_Header1[i]);
		}
		jTbl_TagLine.setRowHeight(26);
		jTbl_TagLine.getColumnModel().getColumn(0)
				.setCellRenderer(new TagLineRenderer());
		jTbl_TagLine.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Ignores intermediate events while a selection is still being adjusted;
						// only the settled selection reloads the tags.
						if (e.getValueIsAdjusting()) {
							return;
						}
						OnSelChangeTagLine();
					}
				});
		jTbl_TagLine.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A left-button double click opens the rename dialog for the selected row.
				if (e.getButton() == MouseEvent.BUTTON1
						&& e.getClickCount() >= 2) {
					try {
						OnBtnModifyTagLine();
					} catch (Exception exp) {
						DetailErrorMsg.showError(VerTagLineTableView.this, exp);
					}
				}
			}
		});
		_modelTagName = new SortButtonRenderer.SortableModel();
		jTbl_TagName = new JTable(_modelTagName);
		for (int i = 0; i < s_Header2.length; i++) {
			_modelTagName.addColumn(dfcutil.getString(s_Header2[i]));
		}
		jTbl_TagName.setRowHeight(26);
		// Only the name column gets a custom renderer; the time column holds a string that
		// showTags has already formatted.
		jTbl_TagName.getColumnModel().getColumn(0)
				.setCellRenderer(new TagNameRenderer());
		jBtn_C_TagLine = GuiUtil.createToolButton("add.gif",
				dfcutil.getString("Create"), this);
		jBtn_R_TagLine = GuiUtil.createToolButton("refresh.png",
				dfcutil.getString("Refresh"), this);
		jBtn_U_TagLine = GuiUtil.createToolButton("modify.png",
				dfcutil.getString("Modify"), this);
		jBtn_D_TagLine = GuiUtil.createToolButton("remove.png",
				dfcutil.getString("Delete"), this);
		Box vBoxLine = MBox.createVerticalBox();
		vBoxLine.add(MBox.createToolBar(22, new Component[] {
				jBtn_R_TagLine, MBox.HSeperator(),
				jBtn_C_TagLine, jBtn_U_TagLine, jBtn_D_TagLine
				}));
		vBoxLine.add(new JScrollPane(jTbl_TagLine));
		Box vBoxName = MBox.createVerticalBox();
		vBoxName.add(new JScrollPane(jTbl_TagName));
		JSplitPane jSpl = new JSplitPane();
		jSpl.setLeftComponent(vBoxLine);
		jSpl.setRightComponent(vBoxName);
		// The tag-line pane starts 270 pixels wide.
		jSpl.setDividerLocation(270);
		mainBox.add(jSpl);
		mainBox.add(MBox.VStrut(5));
		setLayout(new GridLayout(1, 1));
		add(mainBox);
		setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	public void OnBtnCreateTagLine() throws Exception {
		String sTitle = JOptionPane.showInputDialog(CNClientUtil
				.getTopoWindow(), dfcutil.getString("Input Tag Line"));
		// An input that isObjectEmpty judges empty, such as a cancelled dialog, aborts without
		// calling the server.
		if (ToolUtilities.isObjectEmpty(sTitle)) {
			return;
		}
		MDTagLine tagLine = new MDTagLine();
		tagLine.setName(sTitle);
		// The new tag line is stamped with the current time in milliseconds and the current user
		// before createTagLine is called.
		tagLine.setActTime(System.currentTimeMillis());
		tagLine.setActor(CNClientUtil.getUser());
		dfcutil.getDfcIntf().createTagLine(tagLine);
		refreshAll();
	}

	public void OnBtnModifyTagLine() throws Exception {
		MDTagLine tagLine = getSelectTagLine();
		if (tagLine == null) {
			return;
		}
		String sTitle = JOptionPane.showInputDialog(CNClientUtil
				.getTopoWindow(), dfcutil.getString("Input Tag Line"), tagLine
				.getName());
		if (ToolUtilities.isObjectEmpty(sTitle)) {
			return;
		}
		// An unchanged name skips both the update call and the reload.
		if (ToolUtilities.isStringEqual(sTitle, tagLine.getName())) {
			return;
		}
		// This mutates the object held in the table row itself, before updateTagLine is called.
		tagLine.setName(sTitle);
		dfcutil.getDfcIntf().updateTagLine(tagLine);
		refreshAll();
	}

	public void OnBtnDeleteTagLine() throws Exception {
		MDTagLine tagLine = getSelectTagLine();
		if (tagLine == null) {
			return;
		}
		// Deletes by RDN with no confirmation prompt.
		dfcutil.getDfcIntf().deleteTagLine(tagLine.getRDN());
		refreshAll();
	}

	public void OnSelChangeTagLine() {
		try {
			showTags();
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Returns the column 0 object of the selected row, or null when nothing is selected.
	 */
	public MDTagLine getSelectTagLine() {
		int iRow = jTbl_TagLine.getSelectedRow();
		if (iRow < 0) {
			return null;
		}
		return (MDTagLine) _modelTagLine.getValueAt(iRow, 0);
	}

	public void showTags() throws Exception {
		// Clears the tag table first, so it stays empty when no tag line is selected.
		while (_modelTagName.getRowCount() > 0) {
			_modelTagName.removeRow(0);
		}
		MDTagLine tagLine = getSelectTagLine();
		if (tagLine == null) {
			return;
		}
		List<ManagedData> lstTags = null;
		try {
			lstTags = (List<ManagedData>) dfcutil.getDfcIntf()
					.getTagsByTagLine(tagLine.getRDN(), 0, Integer.MAX_VALUE);
		} catch (Exception exp) {
			// a tag line without tags is reported as not found; show an empty list
			if (!ToolUtilities.isCausedBy(exp, McNotFoundException.class)) {
				throw exp;
			}
			if (ToolUtilities.isDebug()) {
				exp.printStackTrace();
			}
		}
		if (ToolUtilities.isObjectEmpty(lstTags)) {
			return;
		}
		for (ManagedData mo : lstTags) {
			MDTag tag = (MDTag) mo;
			// Column 0 keeps the MDTag object for TagNameRenderer; column 1 holds its action time
			// converted by time2String.
			_modelTagName.addRow(new Object[] { mo,
					ToolUtilities.time2String(tag.getActTime(), false) });
		}
		GuiUtil.adjustTableColumnWidth(jTbl_TagName);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_C_TagLine) {
				OnBtnCreateTagLine();
			} else if (e.getSource() == jBtn_U_TagLine) {
				OnBtnModifyTagLine();
			} else if (e.getSource() == jBtn_D_TagLine) {
				OnBtnDeleteTagLine();
			} else if (e.getSource() == jBtn_R_TagLine) {
				refreshAll();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

}
