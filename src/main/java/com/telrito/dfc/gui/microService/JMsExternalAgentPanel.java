/*
 * Dockable Swing panel that lists the MsExternalAgent objects under the micro-service register
 * root in a sortable two-column table and lets the user refresh, create and delete them. The
 * constructor builds the layout with jbInit and then fills the rows with reloadData. Column 0
 * holds the managed object itself, which getSelectRow and getSelectRows cast back. The add,
 * delete, double-click, import-refresh and FBom-publish paths each end by calling reloadData,
 * which clears the table and fetches it again.
 */
package com.telrito.dfc.gui.microService;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.microService.MsRegEntryInfo;
import com.telrito.dfc.microService.MsType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.physical.SshAgentMO;
import modeldef.com.telrito.ms.MsExternalAgent;
import modeldef.com.telrito.ms.MsRegEntry;

public class JMsExternalAgentPanel extends DFCBaseDockView implements ActionListener {
	protected final String[] sHeader = new String[] { "Address", "Label" };
	protected final int _iMo = 0;
	protected final int _iLabel = 1;
	/**
	 * Shared by jTbl_Reg and reloadData; each row is {agent object, label}.
	 */
	protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();

	public JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New External Server"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);
	protected JTable jTbl_Reg = new JTable(_model);

	/**
	 * Installed on column 0 by jbInit; an MsRegEntryInfo value is shown by its service key, and
	 * any other value keeps the default text set by super.
	 */
	protected class MyRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value != null && value instanceof MsRegEntryInfo) {
				setText(((MsRegEntryInfo) value).getServiceKey());
			}
			return this;
		}
	}

	public JMsExternalAgentPanel() {
		super();
		getDockKey().setKey("Micro Service Register Table");
		getDockKey().setName(dfcutil.getString("Micro Service Register Table"));
		getDockKey().setIcon(GuiResource.getIcon("dfc/register.png"));
		jbInit();
		try {
			// A load failure is rethrown unchecked, so the panel is never built with a half-filled
			// table.
			reloadData();
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	public Box createToolBar() {
		return MBox.createHBar(22, new Component[] { jBtn_Refresh, MBox.HSeperator(), jBtn_Add,
				MBox.HSeperator(), jBtn_Delete, MBox.HStrut(1), MBox.HGlue(), });
	}

	public String[] getHeader() {
		return sHeader;
	}

	public Box jbInit() {
		String[] header = getHeader();
		for (int i = 0; i < header.length; i++) {
			_model.addColumn(dfcutil.getString(header[i]));
		}

		Box mainBox = Box.createVerticalBox();
		Box toolBar = createToolBar();
		// The buttons always exist, but the toolbar holding them is only shown when development is
		// writable.
		if (dfcutil.isDevelopWritable()) {
			mainBox.add(toolBar);
		}
		mainBox.add(new JScrollPane(jTbl_Reg));
		setLayout(new GridLayout(1, 1));
		add(mainBox);
		jTbl_Reg.getColumnModel().getColumn(0).setCellRenderer(new MyRenderer());
		jTbl_Reg.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double-click or more triggers OnBtnModify; errors go to a
				// detail dialog instead of the event thread.
				if (e.getClickCount() >= 2 && e.getButton() == 1) {
					try {
						OnBtnModify();
					} catch (Throwable exp) {
						DetailErrorMsg.showError(JMsExternalAgentPanel.this, exp);
					}
				}
			}
		});
		// If sort headers cannot be installed, the error is only printed and the table stays
		// usable.
		try {
			SortButtonRenderer.setHeader(jTbl_Reg);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return mainBox;
	}

	public void reloadData() throws Exception {
		// Removing row 0 repeatedly empties the model whatever its size.
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		// Children of the register root are filtered by the MsExternalAgent class name, with 0 and
		// Integer.MAX_VALUE as the last two arguments; the cast below assumes every returned item
		// is an MsExternalAgent.
		List<ManagedData> lst = dfcutil.getDfcIntf().getChildMos(dfcutil.getDfcIntf().getMsRegRoot().getRDN(),
				MDUtil.getClassNameForMo(MsExternalAgent.class), null, null, 0, Integer.MAX_VALUE);
		for (ManagedData mo : lst) {
			_model.addRow(new Object[] { mo, ((MsExternalAgent) mo).getLabel() });
		}
		GuiUtil.adjustTableColumnWidth(jTbl_Reg);
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Refresh) {
				reloadData();
			}
			if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDelete();
			}
		} catch (Throwable exp) {
			// Any Throwable from a button handler is reported in a dialog rather than propagated.
			DetailErrorMsg.showError(this, exp);
		}
	}

	public MsExternalAgent getSelectRow() {
		// JTable returns -1 when no row is selected.
		int iSelRow = jTbl_Reg.getSelectedRow();
		if (iSelRow < 0) {
			return null;
		}
		return (MsExternalAgent) _model.getValueAt(iSelRow, 0);
	}

	public List<MsExternalAgent> getSelectRows() {
		// With no selection this is an empty array, giving an empty list that OnBtnDelete rejects
		// through ToolUtilities.isObjectEmpty.
		int[] iSelRow = jTbl_Reg.getSelectedRows();
		if (iSelRow == null) {
			return null;
		}
		List<MsExternalAgent> lstRet = new ArrayList<MsExternalAgent>();

		for (int sel : iSelRow) {
			lstRet.add((MsExternalAgent) _model.getValueAt(sel, 0));
		}
		return lstRet;
	}

	/**
	 * No editing happens here: a selected row only causes a full reload.
	 */
	public void OnBtnModify() throws Exception {
		MsExternalAgent mo = getSelectRow();
		if (mo == null) {
			return;
		}
		reloadData();
	}

	public void OnBtnDelete() throws Exception {
		List<MsExternalAgent> selRows = getSelectRows();
		if (ToolUtilities.isObjectEmpty(selRows))
			return;
		// Only YES (0) proceeds; NO or closing the dialog aborts the delete.
		if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
				dfcutil.getString("Are you sure want to delete all selected items"), dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION)) {
			return;
		}
		// The finally block reloads even when one delete fails, so rows removed before the failure
		// disappear while the exception still reaches actionPerformed.
		try {
			for (MsExternalAgent mo : selRows) {
				dfcutil.getDfcIntf().deleteExtendAgent(mo.getRDN());
			}
		} finally {
			reloadData();
		}
	}

	@Override
	public void initGuiEventLsnr() {
		// The handler is passed by its name as a string, so it must match the method OnEvtRefresh.
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");		
	}
	
	public void OnEvtRefresh(GuiEvent evt) {
		try {
			reloadData();
		} catch (Exception exp) {
			// Event-driven reload failures are only logged, since there is no user action to
			// report them to.
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}

	public void OnBtnAdd() throws Exception {
		// All three prompts are shown in turn; cancelling any of them returns before anything is
		// created.
		String ip=JOptionPane.showInputDialog("IP");
		String port=JOptionPane.showInputDialog("Port");
		String label=JOptionPane.showInputDialog("Label");
		if(ip==null||port==null||label==null) {
			return ;
		}
		dfcutil.getDfcIntf().createExtendAgent(ip, ToolUtilities.getInteger(port), label);
		reloadData();
	}
	
	
	/**
	 * Lets the user pick an FBom from a tree in a modal dialog, then registers a MsRegEntry whose
	 * service key comes from MsType.getFBomServiceName, labelled with the bom name and parented at
	 * the register root.
	 */
	public void OnPublishFbom() throws Exception{
		SvHomeTreeView view=new SvHomeTreeView() {
			@Override
			public List getChildList(MoNode pNode) throws Exception {
				// the tree root only offers the FBom root node
				if(pNode==null||pNode.mo==null) {
					return ToolUtilities.newArrayList(_fbomRoot);
				}
				return super.getChildList(pNode);
			}

			@Override
			public void OnDoubleClickTreeNode() {
				// The view's window is the simple dialog created below, so double-clicking a node
				// confirms it like pressing OK.
				GuiUtil.JSimpleDialog dlg=(GuiUtil.JSimpleDialog)GuiUtil.getWindowForComponent(this);
				dlg.OnBtnOK();
			}
			
		};
		GuiUtil.JSimpleDialog dlg=GuiUtil.createSimpleDialog(view, this, dfcutil.getInstance(), true);
		dlg.pack();
		// Returning false here means the dialog was cancelled.
		if(!dlg.showModel(true))
			return;
		
		MoNode selNode=view.getSelectedNode();
		// Any selection that is not an FBom (for example the empty root) is ignored.
		if(selNode==null||selNode.getMo()==null||!(selNode.getMo() instanceof FBom))
			return;
		FBom bom=(FBom)selNode.getMo();
		MsRegEntry entry=new MsRegEntry();
		entry.setServiceKey(MsType.getFBomServiceName(bom.getName()));
		entry.setLabel(bom.getName());
		entry.setPDN(dfcutil.getDfcIntf().getMsRegRoot().getRDN());
		entry=(MsRegEntry)dfcutil.getDfcIntf().createMo(entry);
		reloadData();
	}
	
	/**
	 * Joins SshAgentMO.getDCacheName of each agent with commas, so ["a","b"] gives
	 * name(a)+","+name(b); a null or empty collection yields "".
	 */
	public String transName(Collection<String> lstAgt){
		String sRet="";
		if(lstAgt!=null){
			for(String agent:lstAgt){
				if(!sRet.equals("")){
					sRet+=",";
				}
				sRet+=SshAgentMO.getDCacheName( agent);
			}
		}
		return sRet;
	}
}
