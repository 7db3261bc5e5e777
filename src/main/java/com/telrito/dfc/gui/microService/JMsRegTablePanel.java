/*
 * Shows the micro-service registry entries returned by dfcutil.getDfcIntf().getAllMsEntry() in a
 * sortable table, and lets the user publish, edit and delete them. Each row keeps the
 * MsRegEntryInfo object itself in column 0, so the selection helpers read entries back from the
 * model rather than from cell text. Toolbar buttons go through actionPerformed to the On*
 * handlers. Each handler opens a dialog, writes the change through the DFC interface and then
 * calls reloadData, which rebuilds every row. The constructor relies on jbInit creating the
 * columns before reloadData adds rows.
 */
package com.telrito.dfc.gui.microService;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.coreJob.JAgentSelectPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.javaDev.ClassNameInfoExt;
import com.telrito.dfc.mgr.javaDev.JavaClassSearchPanel;
import com.telrito.dfc.microService.MsRegAgentPath;
import com.telrito.dfc.microService.MsRegEntryInfo;
import com.telrito.dfc.microService.MsType;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class JMsRegTablePanel extends DFCBaseDockView implements ActionListener {

	/**
	 * The order of these labels must match the row arrays built in reloadData and the index
	 * constants below. Each label is translated through dfcutil.getString before it becomes a
	 * column name.
	 */
	protected final String[] sHeader = { "Label", "Version", "Service Key", "Service Implement", "Local Simulator",
			"Route Table", "Exclude Agent", "Restful Permission" };
	/**
	 * Model column indexes used by the renderers and by the selection helpers; the Restful
	 * Permission column (index 7) has no constant and is filled only by position.
	 */
	protected final int _iMo = 0;
	protected final int _iVersion = 1;
	protected final int _iServiceKey = 2;
	protected final int _iImplement = 3;
	protected final int _iLocalSimulator = 4;
	protected final int _iRouteTable = 5;
	protected final int _iExclude = 6;

	protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
	public JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
	public JButton jBtn_Add = GuiUtil.createToolButton("dfc/interfaceDefine.png",
			dfcutil.getString("Publish Java Class"), this);
	public JButton jBtn_AddFBom = GuiUtil.createToolButton("dfc/interfaceF.png", dfcutil.getString("Publish FBOM"),
			this);
	public JButton jBtn_SetVersion = GuiUtil.createToolButton("dev/version.png", dfcutil.getString("Set Version"),
			this);
	public JButton jBtn_SetLocalSimulator = GuiUtil.createToolButton("dfc/simulator.png",
			dfcutil.getString("Set Local Simulator"), this);
	public JButton jBtn_SetImplementText = GuiUtil.createToolButton("dev/java.png",
			dfcutil.getString("Set Implement Class"), this);
	public JButton jBtn_Exclude = GuiUtil.createToolButton("dfc/agentExclude.png",
			dfcutil.getString("Set Exclude Agent"), this);
	public JButton jBtn_SetRouteTable = GuiUtil.createToolButton("dfc/route.png",
			dfcutil.getString("Set Route Table"), this);
	public JButton jBtn_SEtRestfulPerm = GuiUtil.createToolButton("db/user_16.png",
			dfcutil.getString("Set Restful Permission"), this);

	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);
	public JButton jBtn_BindingDomain = new JButton("");

	protected JTable jTbl_Reg = new JTable(_model);

	/**
	 * Installed only on column 0 and the route column. Entry objects are drawn as their label,
	 * with a lock icon if the entry is system-fixed and a green gear otherwise. Route lists are
	 * joined into text, and any other value keeps the default text set by super.
	 */
	protected class MyRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null && value instanceof MsRegEntryInfo) {
				MsRegEntryInfo reg = (MsRegEntryInfo) value;
				setText(reg.getServiceLabel());
				if (reg.isSystemFixed()) {
					setIcon(GuiResource.getIcon("dfc/gearLock.png"));
				} else {
					setIcon(GuiResource.getIcon("dfc/gearGreen.png"));
				}
			} else if (column == _iRouteTable && value instanceof List) {
				String route = "";
				List<MsRegAgentPath> lstRouteTable = (List<MsRegAgentPath>) value;
				for (MsRegAgentPath p : lstRouteTable) {
					if (!route.equals("")) {
						route += ",";
					}
					String agentName = SshAgentMO.getDCacheName(p.getAgent());
					if (agentName == null) {
						agentName = p.getAgent();
					}
					route += agentName;
					if (p.hasRouteID()) {
						route += "{" + p.getRouteID() + "}";
					}
				}
				setText(route);
			}
			return this;
		}
	}

	/**
	 * A failure while loading the first data is wrapped in a RuntimeException, so construction
	 * fails instead of showing an empty table.
	 */
	public JMsRegTablePanel() {
		this.getDockKey().setKey("Micro Service Register Table");
		this.getDockKey().setName(dfcutil.getString("Micro Service Register Table"));
		this.getDockKey().setIcon(GuiResource.getIcon("dfc/register.png"));
		jbInit();
		try {
			reloadData();
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}

	}

	public Box createToolBar() {
		return MBox.createHBar(22, jBtn_Refresh, MBox.HSeperator(),

				jBtn_Add, jBtn_AddFBom, jBtn_SetVersion, MBox.HSeperator(),

				jBtn_SetLocalSimulator, jBtn_SetImplementText, MBox.HSeperator(),

				jBtn_SetRouteTable, jBtn_Exclude, jBtn_SEtRestfulPerm, MBox.HSeperator(),

				jBtn_Delete, MBox.HStrut(1), MBox.HGlue());
	}

	public String[] getHeader() {
		return sHeader;
	}

	/**
	 * Columns must be added to the model first, because the renderer setup below looks up columns
	 * 0 and _iRouteTable and needs them to exist.
	 */
	public Box jbInit() {
		String[] header = getHeader();
		for (int i = 0; i < header.length; i++) {
			_model.addColumn(dfcutil.getString(header[i]));
		}
		Box mainBox = Box.createVerticalBox();
		Box toolBar = createToolBar();
		// Without develop-write access the toolbar is never added, so none of its buttons are
		// reachable.
		if (dfcutil.isDevelopWritable()) {
			mainBox.add(toolBar);
		}
		mainBox.add(new JScrollPane(jTbl_Reg));
		setLayout(new GridLayout(1, 1));
		add(mainBox);

		jTbl_Reg.getColumnModel().getColumn(0).setCellRenderer(new MyRenderer());
		jTbl_Reg.getColumnModel().getColumn(_iRouteTable).setCellRenderer(new MyRenderer());
		// The tooltip follows the row under the pointer; if that row has no entry, the previous
		// tooltip text stays.
		jTbl_Reg.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				int row = jTbl_Reg.rowAtPoint(e.getPoint());
				if (row >= 0) {
					MsRegEntryInfo info = (MsRegEntryInfo) _model.getValueAt(row, _iMo);
					if (info != null) {
						jTbl_Reg.setToolTipText(info.getDesc());
					}
				}
			}
		});
		// A left double-click opens the route table editor through OnBtnModify, and any error is
		// shown in a dialog.
		jTbl_Reg.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (GuiUtil.isDoubleClickLeft(e)) {
					try {
						OnBtnModify();
					} catch (Throwable exp) {
						DetailErrorMsg.showError(JMsRegTablePanel.this, exp);
					}
				}
			}
		});

		// If sortable headers can't be installed, the error is only printed and the table stays
		// usable without sorting.
		try {
			SortButtonRenderer.setHeader(jTbl_Reg);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return mainBox;
	}

	/**
	 * Rows are removed from the top until the model is empty, then one row is added per registry
	 * entry in map iteration order. reSort then reapplies the current sort to the new rows.
	 */
	public void reloadData() throws Exception {
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		Map<String, MsRegEntryInfo> mapEnt = dfcutil.getDfcIntf().getAllMsEntry();
		for (MsRegEntryInfo mo : mapEnt.values()) {
			// Values are placed by sHeader position. Exclude agents are stored as a display string
			// from transName, not as a list.
			_model.addRow(new Object[] { mo,
					mo.getServiceVersion(),
					mo.getServiceKey(),
					mo.getServiceImplement(),
					mo.getLocalSimulator(),
					mo.getRouteTable(),
					transName(mo.getExcludeAgents()),
					mo.getRestfulPerm(),
			});
		}
		GuiUtil.adjustTableColumnWidth(jTbl_Reg);
		_model.reSort();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Refresh is tested outside the else-if chain, but an event comes from only one
			// button, so no second handler runs.
			if (e.getSource() == jBtn_Refresh) {
				reloadData();
			}

			if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_SetVersion) {
				OnBtnSetVersion();
			} else if (e.getSource() == jBtn_SetLocalSimulator) {
				OnBtnSetLocalSimulator();
			} else if (e.getSource() == jBtn_SetImplementText) {
				OnBtnSetImplementText();
			} else if (e.getSource() == jBtn_SetRouteTable) {
				OnSetRouteTable();
			} else if (e.getSource() == jBtn_Exclude) {
				OnSetExclude();
			} else if (e.getSource() == jBtn_AddFBom) {
				OnPublishFbom();
			} else if (e.getSource() == jBtn_SEtRestfulPerm) {
				OnSetRestfulPerm();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDelete();
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Returns the entry of the first selected row, or null when nothing is selected.
	 */
	public MsRegEntryInfo getSelectRow() {
		int iSelRow = jTbl_Reg.getSelectedRow();
		if (iSelRow < 0)
			return null;
		return (MsRegEntryInfo) _model.getValueAt(iSelRow, _iMo);
	}

	/**
	 * With no selection, JTable returns an empty array, so callers get an empty list, which they
	 * reject through isObjectEmpty.
	 */
	public List<MsRegEntryInfo> getSelectRows() {
		int[] iSelRow = jTbl_Reg.getSelectedRows();
		if (iSelRow == null)
			return null;
		List<MsRegEntryInfo> lstRet = new ArrayList<MsRegEntryInfo>();
		for (int sel : iSelRow) {
			lstRet.add((MsRegEntryInfo) _model.getValueAt(sel, _iMo));
		}
		return lstRet;
	}

	public void OnBtnModify() throws Exception {
		MsRegEntryInfo registry = getSelectRow();
		if (registry == null) {
			return;
		}
		OnSetRouteTable();
	}

	public void OnBtnDelete() throws Exception {
		List<MsRegEntryInfo> selRows = this.getSelectRows();
		if (ToolUtilities.isObjectEmpty(selRows)) {
			return;
		}
		// Only Yes (0) continues; No or closing the dialog aborts without deleting.
		if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
				dfcutil.getString("Are you sure want to delete all selected items"), dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION)) {
			return;
		}
		// The reload runs even if a deletion fails, so entries removed before the failure
		// disappear from the table.
		try {
			for (MsRegEntryInfo reg : selRows) {
				dfcutil.getDfcIntf().deleteMo(reg.getRegRdn());
			}
		} finally {
			reloadData();
		}
	}

	@Override
	public void initGuiEventLsnr() {
		// The handler is bound by method name, so renaming OnEvtRefresh silently breaks refresh
		// after import.
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");
	}

	/**
	 * Called from the event system, so errors go to the console rather than to a dialog.
	 */
	public void OnEvtRefresh(GuiEvent evt) {
		try {
			reloadData();
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}

	/**
	 * Every class chosen in the search dialog is registered as a new entry. Its key comes from
	 * MsType.getStandardServiceName of the full class name, and its label comes from the simple
	 * name.
	 */
	public void OnBtnAdd() throws Exception {
		JavaClassSearchPanel jSearchClassPanel = new JavaClassSearchPanel();
		jSearchClassPanel.jTxt_Key.grabFocus();
		GuiUtil.JSimpleDialog jDlgSearchClass = GuiUtil.createSimpleDialog(jSearchClassPanel, this,
				dfcutil.getInstance(), true);
		jDlgSearchClass.pack();
		GuiUtil.centerWindow(jDlgSearchClass);
		if (!jDlgSearchClass.showModel(true)) {
			return;
		}
		List<ClassNameInfoExt> lstCodes = jSearchClassPanel.getSelectCodes();
		if (ToolUtilities.isObjectEmpty(lstCodes)) {
			return;
		}
		try {
			// --- batch set ---
			for (ClassNameInfoExt clsInfo : lstCodes) {
				MsRegEntryInfo entry = new MsRegEntryInfo();
				entry.setServiceKey(MsType.getStandardServiceName(clsInfo.getClassFullName()));
				entry.setServiceLabel(LvJavac.getSimpleName(clsInfo.getClassSimpleName()));
				dfcutil.getDfcIntf().registService(entry, true, true);
			}
		} finally {
			// Reloading in finally shows the classes registered before any failure.
			reloadData();
		}
	}

	public void OnPublishFbom() throws Exception {
		// At the top level the tree shows only _fbomRoot, so browsing stays within the FBOM
		// subtree. Double-clicking a node acts like pressing OK.
		SvHomeTreeView view = new SvHomeTreeView() {
			@Override
			public List getChildList(MoNode pNode) throws Exception {
				if (pNode != null && pNode.mo != null) {
					return super.getChildList(pNode);
				}
				return ToolUtilities.newArrayList(_fbomRoot);
			}

			public void OnDoubleClickTreeNode() {
				GuiUtil.JSimpleDialog dlg = (GuiUtil.JSimpleDialog) GuiUtil.getWindowForComponent(this);
				dlg.OnBtnOK();
			}
		};
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(view, this, dfcutil.getInstance(), true);
		dlg.pack();
		if (!dlg.showModel(true))
			return;
		MoNode selNode = view.getSelectedNode();
		// Only an FBom node is published; cancelling or choosing any other node leaves the
		// registry unchanged.
		if (selNode == null || selNode.getMo() == null || !(selNode.getMo() instanceof FBom)) {
			return;
		}
		FBom bom = (FBom) selNode.getMo();
		MsRegEntryInfo entry = new MsRegEntryInfo();
		entry.setServiceKey(MsType.getFBomServiceName(bom.getName()));
		entry.setServiceLabel(bom.getName());
		dfcutil.getDfcIntf().registService(entry, true, true);
		// Not in a finally block, so a failed registration skips the reload.
		reloadData();
	}

	public void OnBtnSetLocalSimulator() throws Exception {
		MsRegEntryInfo entryInfo = getSelectRow();
		if (entryInfo == null) {
			return;
		}
		JavaClassSearchPanel jSearchClassPanel = new JavaClassSearchPanel();
		jSearchClassPanel.jTxt_Key.grabFocus();
		GuiUtil.JSimpleDialog jDlgSearchClass = GuiUtil.createSimpleDialog(jSearchClassPanel, this,
				dfcutil.getInstance(), true);
		jDlgSearchClass.pack();
		GuiUtil.centerWindow(jDlgSearchClass);
		if (!jDlgSearchClass.showModel(true)) {
			return;
		}
		// If the dialog is confirmed with no class chosen, smltClass stays null and the local
		// simulator attribute is set to null.
		String smltClass = null;
		ClassNameInfoExt selClass = jSearchClassPanel.getSelectClassInfo();
		if (selClass != null) {
			smltClass = selClass.getClassFullName();
		}
		try {
			dfcutil.getDfcIntf().setMsRegistAttribute(entryInfo.getRegRdn(), "localSimulator",
					smltClass);
		} finally {
			reloadData();
		}
	}

	public void OnBtnSetVersion() throws Exception {
		MsRegEntryInfo entryInfo = getSelectRow();
		if (entryInfo == null) {
			return;
		}
		String version = JOptionPane.showInputDialog(this, "Set version : ");
		// A null result means the input dialog was cancelled, so nothing is written.
		if (version == null) {
			return;
		}
		try {
			// A blank or whitespace-only version is stored as null, which clears it. Any other
			// text is stored untrimmed.
			if (version.trim().equals("")) {
				version = null;
			}
			dfcutil.getDfcIntf().setMsRegistAttribute(entryInfo.getRegRdn(), "version", version);
		} finally {
			reloadData();
		}
	}

	public void OnBtnSetImplementText() throws Exception {
		MsRegEntryInfo entryInfo = getSelectRow();
		if (entryInfo == null) {
			return;
		}
		// The text is sent exactly as typed; only a cancelled dialog (null) stops the update.
		String implClass = JOptionPane.showInputDialog(this, "Input implement class full name : ");
		if (implClass == null) {
			return;
		}
		try {
			dfcutil.getDfcIntf().setRegImplement(entryInfo.getRegRdn(), implClass);
		} finally {
			reloadData();
		}
	}

	/**
	 * Joins agent identifiers into a comma-separated list, using cached names where available. For
	 * example, ["x","y"] where x caches as "AgentX" gives "AgentX,y". A null collection gives "".
	 */
	public String transName(Collection lstAgt) {
		String sRet = "";
		if (lstAgt != null) {
			for (Object a : lstAgt) {
				String s = ToolUtilities.getString(a, "");
				if (!sRet.equals("")) {
					sRet += ",";
				}
				String agtName = SshAgentMO.getDCacheName(s);
				if (agtName == null) {
					agtName = s;
				}
				sRet += agtName;
			}
		}
		return sRet;
	}

	@SuppressWarnings("unchecked")
	public void OnSetRouteTable() throws Exception {
		// Route tables can be set for several rows at once.
		List<MsRegEntryInfo> selRows = this.getSelectRows();
		if (ToolUtilities.isObjectEmpty(selRows)) {
			return;
		}
		JMsRegRouteTablePanel panel = new JMsRegRouteTablePanel();
		// The editor is pre-filled only from the first selected entry's route table.
		panel.showData(selRows.get(0).getRouteTable());
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), false);
		dlg.setTitle(dfcutil.getString("Set Route Table"));
		dlg.pack();
		if (!dlg.showModel(true)) {
			return;
		}
		List<MsRegAgentPath> lstRet = panel.getDataFromGui();
		if (lstRet == null) {
			return;
		}
		try {
			// The same list instance returned by the editor is assigned to every selected entry
			// before each one is re-registered.
			for (MsRegEntryInfo sel : selRows) {
				sel.setRouteTable(lstRet);
				dfcutil.getDfcIntf().registService(sel, false, true);
			}
		} finally {
			reloadData();
		}
	}

	public void OnSetExclude() throws Exception {
		List<MsRegEntryInfo> selRows = this.getSelectRows();
		if (ToolUtilities.isObjectEmpty(selRows)) {
			return;
		}
		JAgentSelectPanel panel = new JAgentSelectPanel(null, null);
		// The first selected entry's excluded agents are converted to display names and split back
		// on commas, so the selector starts with those agents chosen.
		panel.setSelectAgentNamesLater(ToolUtilities.getSplitedString(transName(selRows.get(0).getExcludeAgents()), ",", true));
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), false);
		dlg.setTitle(dfcutil.getString("Select Agent"));
		dlg.pack();
		if (!dlg.showModel(true)) {
			return;
		}
		Set<String> agts = panel.getSelectAgents();
		if (agts == null) {
			return;
		}
		try {
			for (MsRegEntryInfo sel : selRows) {
				// Each entry receives its own ArrayList copy of the chosen agent set.
				sel.setExcludeAgents(new ArrayList(agts));
				dfcutil.getDfcIntf().registService(sel, false, true);
			}
		} finally {
			reloadData();
		}
	}

	public void OnSetRestfulPerm() throws Exception {
		MsRegEntryInfo entryInfo = getSelectRow();
		if (entryInfo == null) {
			return;
		}
		// The comma-separated permission text is sent unparsed, and an empty string is passed
		// through too.
		String restfulPerm = JOptionPane.showInputDialog(this, "Input restful permission, split with  ,  : ");
		if (restfulPerm == null) {
			return;
		}
		try {
			dfcutil.getDfcIntf().setRegRestfulPerm(entryInfo.getRegRdn(), restfulPerm);
		} finally {
			reloadData();
		}
	}

}
