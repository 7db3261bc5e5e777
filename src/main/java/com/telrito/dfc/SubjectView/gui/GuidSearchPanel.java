/*
 * Dockable panel that searches model objects by GUID text and lists each hit as one
 * GuidSearchResult per table row. Pressing Enter calls reloadData, which hands _doSearch to
 * ToolUtilities.asynCallFunction. _doSearch shows the waiting panel, queries the DFC interface,
 * then passes the result through GuiUtil.invokeLater to _doShowData, which replaces every row.
 * MyRenderer draws each hit as its GUID plus a grey line with the type and subject. A double-click
 * opens an editor chosen by result type, and a right-click offers data-dependence views.
 * showSearchDialog wraps a new panel in a non-modal dialog preloaded with a search string.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.GuidSearchResult;
import com.telrito.dfc.SubjectView.gui.MainEditor.DFPatternOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.SvPsmOpener;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JTableStatusLabel;
import com.project.gui.common.JWaitingPanel;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.DFP;

public class GuidSearchPanel extends DFCBaseDockView implements GuiEventIniter {

	/**
	 * Each title is passed through dfcutil.getString before it becomes a column. The single column
	 * holds whole GuidSearchResult objects, not strings.
	 */
	static final String[] _header = { "Data" };
	/**
	 * Row i holds one GuidSearchResult at column 0, and getSelectRow casts that cell back.
	 */
	SortButtonRenderer.SortableModel tmodel = new SortButtonRenderer.SortableModel();
	JTable jTbl_MO = new JTable(tmodel);

	JTableStatusLabel jLabStatus = null;
	JWaitingPanel jWaitPanel = null;
	public JTextField_Search jTxt_Search = new JTextField_Search();

	public GuidSearchPanel() {
		getDockKey().setFloatEnabled(true);
		for (String sheader : _header) {
			tmodel.addColumn(dfcutil.getString(sheader));
		}
		// The header is hidden, and a row height of 40 leaves room for the two-line HTML text that
		// MyRenderer produces.
		jTbl_MO.setTableHeader(null);
		jTbl_MO.setRowHeight(40);
		jTbl_MO.getColumnModel().getColumn(0).setCellRenderer(new MyRenderer());
		jTbl_MO.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// A double left-click opens the hit and a single right-click shows the context
					// menu; any other click is ignored. Exceptions are shown in an error dialog
					// instead of escaping the listener.
					if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
						OnDBClick(e);
					} else if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3) {
						OnRightClick(e);
					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});

		this.setLayout(new GridLayout(1, 1));
		jLabStatus = new JTableStatusLabel(jTbl_MO, dfcutil.getInstance());
		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.createHBar(22, MBox.HStrut(2), jTxt_Search, MBox.HStrut(2)));
		jWaitPanel = new JWaitingPanel(MBox.createVBar(1024, new JScrollPane(jTbl_MO),
				MBox.createHBar(22, jLabStatus, MBox.HGlue())));
		mainBox.add(MBox.VStrut(3));
		mainBox.add(jWaitPanel);
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		jTxt_Search.setToolTipText(dfcutil.getString("Please input filter and press 'ENTER'. Support * as wildcard"));
		jTxt_Search.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// keyTyped delivers a character, and Enter arrives as '\n' (10), which equals
				// VK_ENTER. The search therefore runs only on Enter, not on every keystroke.
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					reloadData();
				}
			}
		});
	}

	/**
	 * Calls the default renderer first so selection colours and focus are applied, then replaces
	 * the icon and text. For example, type 2 with GUID "G" and subject "S1" gives "G", then a
	 * newline, then a grey span containing "[Shared PSM]    Subject : S1", converted by
	 * textToHtml.
	 */
	class MyRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			GuidSearchResult mo = (GuidSearchResult) value;
			String sText = mo._guid;
			String addInfo = "[";
			// result types: 0 unknown, 1 normal PSM, 2 shared PSM, 3 exclusive PSM, 10 data flow pattern
			switch (mo._type) {
			case 0:
				this.setIcon(GuiResource.getIcon("help_rect_16.png"));
				addInfo += dfcutil.getString("Unknown MO");
				break;
			case 1:
				this.setIcon(GuiResource.getIcon("dev/pool.png"));
				addInfo += dfcutil.getString("Normal PSM");
				break;
			case 2:
				this.setIcon(GuiResource.getIcon("dev/lock_green.png"));
				addInfo += dfcutil.getString("Shared PSM");
				break;
			case 3:
				this.setIcon(GuiResource.getIcon("dev/lock_yellow.png"));
				addInfo += dfcutil.getString("Exclusived PSM");
				break;
			case 10:
				this.setIcon(GuiResource.getIcon("dfp/dfp.png"));
				addInfo += dfcutil.getString("Data Flow Pattern");
				break;
			// Any other type sets no icon here and leaves the bracket part as "[]".
			default:
				break;
			}
			addInfo += "]";

			if (!ToolUtilities.isStringEmpty(mo._svSubject)) {
				addInfo += "    " + dfcutil.getString("Subject") + " : " + mo._svSubject;
			}

			sText += "\n<span style=\"font-family : Courier; size : 12; color: #B0B0B0;\">" + addInfo + "</span>";
			sText = ToolUtilities.textToHtml(sText);
			this.setText(sText);
			return this;
		}

	}

	/**
	 * Returns null when no row is selected, because getSelectedRow gives -1 in that case.
	 */
	public GuidSearchResult getSelectRow() {
		int iRow = jTbl_MO.getSelectedRow();
		if (iRow < 0) {
			return null;
		}
		return (GuidSearchResult) tmodel.getValueAt(iRow, 0);
	}

	public void OnDBClick(MouseEvent e) throws Exception {
		GuidSearchResult row = getSelectRow();
		if (row == null) {
			return;
		}
		// Types 1 to 3 are the PSM kinds. They fire an asynchronous OPEN_MAIN_EDITOR_TAB event
		// carrying an opener for the RDN. Type 10 fetches the object by RDN, casts it to DFP and
		// opens the pattern editor directly. Type 0 and any other type do nothing.
		switch (row._type) {
		case 1:
		case 2:
		case 3:
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new SvPsmOpener(row._moRdn));
			break;
		case 10:
			DFPatternOpener.openDfpEditor((DFP) dfcutil.getDfcIntf().getMo(row._moRdn), null);
			break;
		default:
			break;
		}

	}

	public void OnRightClick(MouseEvent e) {
		// A right-click does not change the JTable selection by itself, so the row under the
		// pointer is selected first. A click below the last row keeps the previous selection, if
		// any.
		int iClickRow = jTbl_MO.rowAtPoint(e.getPoint());
		if (iClickRow >= 0) {
			jTbl_MO.setRowSelectionInterval(iClickRow, iClickRow);
		}
		GuidSearchResult row = getSelectRow();
		if (row == null) {
			return;
		}
		JPopupMenu jPop_Menu = new JPopupMenu();
		// A failure while building the submenu is only printed, and the popup is still shown at
		// the click point.
		try {

			createRMenu_ShowDepend(jPop_Menu, row._moRdn);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		jPop_Menu.show(jTbl_MO, e.getX(), e.getY());
	}

	/**
	 * Adds a "Show Data Dependence View" submenu with one item per data-core node returned for the
	 * RDN, labelled "flowName(dependJob)". The submenu is added to the popup even when the node
	 * list is empty.
	 */
	public void createRMenu_ShowDepend(JPopupMenu pop, String psmRDN) throws Exception {
		JMenu jMenu_ShowDepend = new JMenu(dfcutil.getString("Show Data Dependence View"));
		List<DCoreCacheNode> lstCoreNode = dfcutil.getDfcIntf().getDCoreNodeOfPsm(psmRDN);
		if (!ToolUtilities.isCollectionEmpty(lstCoreNode)) {
			jMenu_ShowDepend.setVisible(true);
			for (int i = 0; i < lstCoreNode.size(); i++) {
				DCoreCacheNode coreNode = lstCoreNode.get(i);
				DCoreRoot flowRoot = dfcutil.getDfcIntf().getJobFlowByPool(coreNode.getRDN());
				String sMenuName = flowRoot.getName() + "(" + coreNode.getDependJob() + ")";
				String sIcon = "etl/sequence_16.png";
				// Flow roots of type SVDCoreRoot get a menu item only on a develop system.
				if (flowRoot instanceof SVDCoreRoot && !dfcutil.isDevelopSystem()) {
					continue;
				}
				GuiUtil.JUserMenuItem menu = new GuiUtil.JUserMenuItem(sMenuName, GuiResource.getIcon(sIcon));
				menu.setUserObject(coreNode);
				menu.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// The node is read back from the clicked item's user object. Selecting the
						// item then fires SHOW_DATA_DEPEND_VIEW_WITH_POOL with that node's RDN.
						GuiUtil.JUserMenuItem menu = (GuiUtil.JUserMenuItem) e.getSource();
						DCoreCacheNode coreNode = (DCoreCacheNode) menu.getUserObject();
						dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_DATA_DEPEND_VIEW_WITH_POOL, coreNode.getRDN());
					}
				});
				jMenu_ShowDepend.add(menu);
			}
		}
		pop.add(jMenu_ShowDepend);
	}

	public void reloadData() {
		// The method is named as a string here and in the invokeLater calls, so renaming
		// _doSearch, _doShowData or reloadData must be matched in those strings; the compiler will
		// not catch a mismatch.
		ToolUtilities.asynCallFunction(this, "_doSearch", null);
	}

	public void _doSearch() {
		List<GuidSearchResult> result = null;
		jWaitPanel.showWaitPanel();
		try {
			// The field text is sent as typed, including any * wildcards the tooltip mentions,
			// together with the current user.
			result = dfcutil.getDfcIntf().searchMoByGuid(jTxt_Search.getText(), CNClientUtil.getUser(), true, true);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
			return;
		} finally {
			// This runs even after the error return above. In that case result is still null, so
			// _doShowData clears the table and stops, and the main panel is restored in either
			// case.
			GuiUtil.invokeLater(this, "_doShowData", new Object[] { result });
			jWaitPanel.showMainPanel();
		}
	}

	public void _doShowData(List<GuidSearchResult> rows) {
		// Row 0 is removed repeatedly until the model is empty, so old results never mix with new
		// ones.
		while (tmodel.getRowCount() > 0) {
			tmodel.removeRow(0);
		}
		if (ToolUtilities.isObjectEmpty(rows)) {
			return;
		}
		for (GuidSearchResult row : rows) {
			tmodel.addRow(new Object[] { row });
		}
	}

	public void searchGuidLater(String guid) {
		// Asking again for the text already in the field does nothing, which avoids a repeat
		// query. Otherwise the text is set and reloadData is scheduled later.
		if (ToolUtilities.isStringEqual(jTxt_Search.getText(), guid)) {
			return;
		}
		jTxt_Search.setText(guid);
		GuiUtil.invokeLater(this, "reloadData", null);
	}

	/**
	 * The search is scheduled before the dialog opens. The dialog is non-modal, Escape cancels it
	 * and consumes the key, and the button bar is hidden, so closing is the only way out.
	 */
	public static void showSearchDialog(Component parent, String sText) {
		GuidSearchPanel panel = new GuidSearchPanel();
		panel.searchGuidLater(sText);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), false);
		GuiUtil.addKeyAdapterToComponent(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					dlg.OnBtnCancel();
					e.consume();
					return;
				}
			}
		}, dlg, true);
		dlg.setTitle(dfcutil.getString("Global Search GUID"));
		dlg.setPreferredSize(new Dimension(480, 350));
		dlg.setButtonBarVisible(false);
		dlg.pack();
		dlg.showModel(false);
	}
}
