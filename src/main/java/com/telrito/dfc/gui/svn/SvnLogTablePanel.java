/*
 * Lists the version history of one managed object in a sortable table, and lets the user open a
 * past revision or compare revisions by double click or a right-click menu. showData stores the
 * object and adds one row per log entry. The version column keeps the entry object itself, so
 * later actions read it back from the model. Each action fetches a revision through a wait dialog
 * that calls getHistoryVersion on the dfc interface with the stored object and the entry. The
 * result is shown in an SvnMoPanel dialog or an SvnComparePanel frame. The static showDialog and
 * showSelectDialog methods query the history list first and wrap a panel in a simple dialog;
 * showSelectDialog returns the entry the user picks.
 */
package com.telrito.dfc.gui.svn;

import com.common.svn.tools.SVNLogEntryExt;
import com.common.svn.tools.SvnMessage;
import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.tmatesoft.svn.core.SVNLogEntry;

public class SvnLogTablePanel extends JPanel implements ActionListener {
	/**
	 * Backing model for the table; its column order follows _header and the index constants below.
	 */
	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
	JTable jTbl_Log = new JTable(_model);

	/**
	 * The object whose history is shown. showData sets it, and every history fetch and compare
	 * passes it, so showData must run before any open or compare action.
	 */
	ManagedData _currMo = null;

	JMenuItem jMItem_Open = GuiUtil.createMenuItem("search_16.png", dfcutil.getString("Open"), this);
	JMenuItem jMItem_Compare = GuiUtil.createMenuItem("dfc/compare.png", dfcutil.getString("Compare Version"), this);
	JMenuItem jMItem_CompareCurr = GuiUtil.createMenuItem("dfc/compare.png", dfcutil.getString("Compare With Current"), this);
	JMenuItem jMItem_Export = GuiUtil.createMenuItem("dev/export_16.png", dfcutil.getString("Export Data Package"), this);

	/**
	 * Header keys, translated through dfcutil.getString when the columns are added; their order
	 * must match the _ver to _time index constants.
	 */
	public final static String _header[] = { "Version", "Msg", "User", "OpType", "Time" };
	public final static int _ver = 0;
	public final static int _msg = 1;
	public final static int _user = 2;
	public final static int _opType = 3;
	public final static int _time = 4;

	/**
	 * Shows an entry object by its revision number and a String through translation; any other
	 * value keeps the default text.
	 */
	class IDRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null && value instanceof SVNLogEntry) {
				setText(((SVNLogEntry) value).getRevision() + "");
			}
			// Op types pass through translation, including the "unknown" fallback that showData
			// writes.
			if (value != null && value instanceof String) {
				setText(dfcutil.getString((String) value));
			}
			return this;
		}
	}

	public SvnLogTablePanel() {
		jbInit();
		GuiUtil.setPreferredSize(this, 650, 300);
	}

	public void jbInit() {
		for (String header : _header) {
			_model.addColumn(dfcutil.getString(header));
		}
		// Only the version and op-type columns get IDRenderer, and the message column is the only
		// one left without a width cap.
		jTbl_Log.getColumnModel().getColumn(_ver).setCellRenderer(new IDRenderer());
		jTbl_Log.getColumnModel().getColumn(_ver).setMaxWidth(50);
		jTbl_Log.getColumnModel().getColumn(_opType).setCellRenderer(new IDRenderer());
		jTbl_Log.getColumnModel().getColumn(_opType).setMaxWidth(100);
		jTbl_Log.getColumnModel().getColumn(_user).setMaxWidth(100);
		jTbl_Log.getColumnModel().getColumn(_time).setMaxWidth(130);

		jTbl_Log.setGridColor(new Color(230, 230, 230));
		jTbl_Log.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// A left double click opens the selected revision and a single right click
					// opens the context menu; exceptions from either are shown in an error dialog
					// instead of leaving the listener.
					if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
						SvnLogTablePanel.this.OnDBClick(e);
					} else if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1) {
						SvnLogTablePanel.this.OnRightClick(e);
					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(SvnLogTablePanel.this, exp);
				}
			}
		});

		// A failure to install the sortable header is only printed, and the panel is still built.
		try {
			SortButtonRenderer.setHeader(jTbl_Log);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.createHBar(new JScrollPane(jTbl_Log)));
		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	/**
	 * Rows are appended, not replaced. When an entry has no SvnMessage, the raw log message and
	 * author are used with op type "unknown"; otherwise the message, user and op type come from
	 * the SvnMessage. Both branches format the entry's date from its millisecond time.
	 */
	public void showData(ManagedData mo, List<SVNLogEntryExt> lstEntry) {
		_currMo = mo;
		for (SVNLogEntryExt entry : lstEntry) {
			SvnMessage msg = entry.getSvnMessage();
			if (msg == null) {
				_model.addRow(new Object[] { entry, entry.getMessage(), entry.getAuthor(), "unknown", ToolUtilities.time2String(entry.getDate().getTime(), false) });
				continue;
			}
			_model.addRow(new Object[] { entry, msg.getMsg(), msg.getUser(), msg.getOpType(), ToolUtilities.time2String(entry.getDate().getTime(), false) });
		}
		GuiUtil.adjustTableColumnWidth(jTbl_Log);
	}

	/**
	 * Acts on the first selected row only and returns at once when nothing is selected. The
	 * revision is fetched through a wait dialog, then shown in an SvnMoPanel inside a simple
	 * dialog with its OK button hidden and a title made of the object's text and the revision.
	 */
	public void OnOpenSeleted() throws Exception {
		int iRow = jTbl_Log.getSelectedRow();
		if (iRow < 0) {
			return;
		}
		// Column _ver holds the SVNLogEntryExt itself, as stored by showData.
		SVNLogEntryExt entry = (SVNLogEntryExt) _model.getValueAt(iRow, _ver);
		ManagedData mo = (ManagedData) JWaitDialog.showWaitDialog(dfcutil.getString("Get history version") + " : " + entry.getRevision(), this, dfcutil.getDfcIntf(),
				"getHistoryVersion", new Object[] { _currMo, entry });

		SvnMoPanel moPanel = new SvnMoPanel();
		moPanel.showMo(_currMo, mo, entry);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(moPanel, this, dfcutil.getInstance(), false);
		dlg.setTitle(_currMo.getLastDistingualishText() + " (" + dfcutil.getString("Revision") + "=" + entry.getRevision() + ")");
		dlg.pack();
		dlg.getOkButton().setVisible(false);
		dlg.showModel(false);
	}

	public void OnDBClick(MouseEvent evt) throws Exception {
		OnOpenSeleted();
	}

	/**
	 * The menu is shown only if preparePopupMenu added at least one item; for example, a right
	 * click with no selected row shows no menu.
	 */
	public void OnRightClick(MouseEvent evt) {
		JPopupMenu pop = new JPopupMenu();
		preparePopupMenu(pop);
		if (pop.getComponentCount() >= 1) {
			pop.show(jTbl_Log, evt.getX(), evt.getY());
		}
	}

	/**
	 * The items depend on how many rows are selected: one row gives Open and Compare With Current,
	 * two give Compare, and any other count adds nothing.
	 */
	public void preparePopupMenu(JPopupMenu pop) {
		int iRow = jTbl_Log.getSelectedRow();
		if (iRow < 0) {
			return;
		}
		int iRows[] = jTbl_Log.getSelectedRows();
		if (1 == ToolUtilities.getObjectSize(iRows)) {
			pop.add(jMItem_Open);
			pop.add(jMItem_CompareCurr);
		}
		if (2 == ToolUtilities.getObjectSize(iRows)) {
			pop.add(jMItem_Compare);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_Open) {
				OnOpenSeleted();
			}
			if (e.getSource() == jMItem_Compare) {
				OnCompare();
			} else if (e.getSource() == jMItem_CompareCurr) {
				OnCompareCurrent();
			} else if (e.getSource() == jMItem_Export) {
				OnExportDataPackage();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Needs exactly two selected rows. getSelectedRows lists them top to bottom, so the upper row
	 * becomes the right side and the lower row the left. Both revisions, plus the current object
	 * reloaded by its RDN, go to SvnComparePanel in a separate top-level frame.
	 */
	public void OnCompare() throws Exception {
		int iRows[] = jTbl_Log.getSelectedRows();
		if (2 != ToolUtilities.getObjectSize(iRows)) {
			return;
		}
		SVNLogEntryExt right = (SVNLogEntryExt) _model.getValueAt(iRows[0], _ver);
		SVNLogEntryExt left = (SVNLogEntryExt) _model.getValueAt(iRows[1], _ver);
		ManagedData moLeft = (ManagedData) JWaitDialog.showWaitDialog(dfcutil.getString("Get history version") + " : " + left.getRevision(), this, dfcutil.getDfcIntf(),
				"getHistoryVersion", new Object[] { _currMo, left });
		ManagedData moRight = (ManagedData) JWaitDialog.showWaitDialog(dfcutil.getString("Get history version") + " : " + right.getRevision(), this, dfcutil.getDfcIntf(),
				"getHistoryVersion", new Object[] { _currMo, right });

		// The current object is fetched again from the interface instead of reusing _currMo.
		ManagedData currMo = dfcutil.getDfcIntf().getMo_WithoutRef(_currMo.getRDN());

		SvnComparePanel cmpPanel = new SvnComparePanel();
		cmpPanel.showData(currMo, moLeft, moRight, left, right);

		JFrame frm = new JFrame(dfcutil.getString("Compare") + "(" + _currMo.getLastDistingualishText() + ")" + "  :  " + dfcutil.getString("Left Revision") + "=" + left.getRevision()
				+ "  ,  " + dfcutil.getString("Right Revision") + "=" + right.getRevision());
		frm.setIconImage(GuiResource.getImage("dfc/compare.png"));
		frm.setContentPane(cmpPanel);
		frm.pack();
		GuiUtil.centerWindow(frm);
		frm.setVisible(true);
	}

	/**
	 * Compares one selected revision with the current object. The reloaded object is passed both
	 * as the current object and as the right-hand version, and the right log entry is null.
	 */
	public void OnCompareCurrent() throws Exception {
		int iRows[] = jTbl_Log.getSelectedRows();
		if (1 != ToolUtilities.getObjectSize(iRows)) {
			return;
		}

		SVNLogEntryExt left = (SVNLogEntryExt) _model.getValueAt(iRows[0], _ver);
		ManagedData moLeft = (ManagedData) JWaitDialog.showWaitDialog(dfcutil.getString("Get history version") + " : " + left.getRevision(), this, dfcutil.getDfcIntf(),
				"getHistoryVersion", new Object[] { _currMo, left });

		ManagedData currMo = dfcutil.getDfcIntf().getMo_WithoutRef(_currMo.getRDN());
		SvnComparePanel cmpPanel = new SvnComparePanel();
		cmpPanel.showData(currMo, moLeft, currMo, left, null);

		JFrame frm = new JFrame(dfcutil.getString("Compare With Current") + "(" + _currMo.getLastDistingualishText() + ")" + "  :  " + dfcutil.getString("Left Revision") + "="
				+ left.getRevision() + "  ,  " + dfcutil.getString("Right is current"));
		frm.setIconImage(GuiResource.getImage("dfc/compare.png"));
		frm.setContentPane(cmpPanel);
		frm.pack();
		GuiUtil.centerWindow(frm);
		frm.setVisible(true);
	}

	/**
	 * Returns the entry of the first selected row, or null when nothing is selected;
	 * showSelectDialog reads its result through this.
	 */
	public SVNLogEntryExt getSelectedEntry() {
		int iRow = jTbl_Log.getSelectedRow();
		if (iRow < 0) {
			return null;
		}
		return (SVNLogEntryExt) _model.getValueAt(iRow, _ver);
	}

	public static void showDialog(ManagedData mo) throws Exception {
		showDialog(CNClientUtil.getTopoWindow(), mo);
	}

	/**
	 * Loads the history list, then shows it in a variant panel for picking one revision. That
	 * panel hides the compare items, and a double click triggers the dialog's OK action. Returns
	 * the selected entry when the dialog is confirmed, otherwise null.
	 */
	public static SVNLogEntryExt showSelectDialog(ManagedData mo) throws Exception {
		List<SVNLogEntryExt> lstEntry = (List<SVNLogEntryExt>) JWaitDialog.showWaitDialog(dfcutil.getString("Query Version History"), CNClientUtil.getTopoWindow(), dfcutil.getDfcIntf(),
				"querySvnHistoryList", new Object[] { mo });
		SvnLogTablePanel panel = new SvnLogTablePanel() {
			@Override
			public void OnRightClick(MouseEvent evt) {
				// These menu items are fields of this panel instance, so hiding them affects only
				// this picker.
				jMItem_Compare.setVisible(false);
				jMItem_CompareCurr.setVisible(false);
				super.OnRightClick(evt);
			}

			@Override
			public void OnDBClick(MouseEvent evt) throws Exception {
				((GuiUtil.JSimpleDialog) GuiUtil.getWindowForComponent(this)).OnBtnOK();
			}
		};
		// Limits the selection to one contiguous block of rows.
		panel.jTbl_Log.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		panel.showData(mo, lstEntry);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Restore to History Version"));
		if (dlg.showModel(true)) {
			return panel.getSelectedEntry();
		}
		return null;
	}

	/**
	 * Queries the history list and shows it in a dialog with the OK button hidden. The wait dialog
	 * is always owned by CNClientUtil.getTopoWindow(), while the panel's dialog uses parent.
	 */
	public static void showDialog(Component parent, ManagedData mo) throws Exception {
		List<SVNLogEntryExt> lstEntry = (List<SVNLogEntryExt>) JWaitDialog.showWaitDialog(dfcutil.getString("Query Version History"), CNClientUtil.getTopoWindow(),
				dfcutil.getDfcIntf(), "querySvnHistoryList", new Object[] { mo });
		SvnLogTablePanel panel = new SvnLogTablePanel();
		panel.showData(mo, lstEntry);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);
		dlg.getOkButton().setVisible(false);
		dlg.showModel(false);
	}

	/**
	 * Asks for a target directory. 0 is JFileChooser.APPROVE_OPTION, so cancel or error returns
	 * without exporting. The chosen folder is stored as the next starting folder before
	 * doExportDataPackage runs.
	 */
	public void OnExportDataPackage() {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (0 != flChsr.showOpenDialog(this)) {
			return;
		}
		File dstFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(dstFolder);
		doExportDataPackage(dstFolder);
	}

	public void doExportDataPackage(File dstFolder) {
	}
}
