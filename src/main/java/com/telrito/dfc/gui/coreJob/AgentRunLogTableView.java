/*
 * Shows a flow's data-core nodes in a table, pairing each node's server-side status with the
 * latest run record reported by the agents. showData clears the table, runs _doLoadData under a
 * wait dialog and turns each returned node/record pair into one row. _doLoadData re-fetches every
 * node from the server and fetches all run records in one query. Columns 1 and 3 become buttons
 * that open status-detail dialogs. Refresh and force-overwrite both read the nodes back out of
 * column 0 and the flow stored by showData, so showData must run first.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.DataCoreLayer.DCoreStatusDetailPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.eflow.EFlowStatusDetailPanel;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

/**
 * Dockable view that also listens to its own two toolbar buttons; showDialog is the static way to
 * build, fill and display it.
 */
public class AgentRunLogTableView extends DFCBaseDockView implements ActionListener {

	/**
	 * Column titles, passed through dfcutil.getString when the columns are added; the renderer,
	 * editors and showData all address columns by these positions.
	 */
	static String[] _header = { "Name",// 0
			"Server Status",// 1
			"Server Time",//2
			"Agent Run Status",// 3
			"Agent",// 4
			"Worker", // 5
			"optime",//6
			"Log Time"// 7
	};

	final static int _iNode = 0;
	final static int _iStatus = 1;
	final static int _iStartTime = 2;
	final static int _iAgentStatus = 3;

	final static int _OpTime = 4;
	final static int _LogTime = 5;

	/**
	 * Only the two status columns are editable, and only so that their cell editors can put a
	 * clickable button into the cell.
	 */
	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
		@Override
		public boolean isCellEditable(int row, int column) {
			if (column != 1 && column != 3) {
				return false;
			}
			return true;
		}
	};

	JTable jTbl_Pool = new JTable(_model);

	/**
	 * Shared renderer for columns 0, 1 and 3. It picks its branch by the view column index, so it
	 * relies on column reordering being turned off in jbInit.
	 */
	class MyRender extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// One renderer instance paints many cells, so the background is reset on every call;
			// otherwise a status colour would carry over into the next cell drawn.
			if (isSelected) {
				setBackground(table.getSelectionBackground());
			} else {
				setBackground(table.getBackground());
			}

			// Column 0 always holds the node object itself, and only its name is shown.
			if (column == 0) {
				DCoreCacheNode node = (DCoreCacheNode) value;
				setText(node.getName());
			} else if (value != null && column == 1) {
				// Column 1 holds the combined status code built in showData; it is mapped to a
				// translated description, and any code without a case below is painted gray.
				int iStatus = ToolUtilities.getInteger(value, 1);
				String sStatus = dfcutil.getString(DCoreBase.getStatusDesc(iStatus));
				setText(sStatus);
				Color suspendColor = new Color(200, 200, 255);
				Color waitingColor = new Color(230, 200, 180);
				Color terminateColor = new Color(255, 150, 220);
				switch (iStatus) {
				case 2:
					setBackground(suspendColor);
					break;

				case 3:
					setBackground(Color.blue);
					break;
					
				case 4:
					setBackground(Color.yellow);
					break;

				case 5:
					setBackground(Color.green);
					break;

				case 6:
					setBackground(Color.red);
					break;

				case 7:
					setBackground(Color.orange);
					break;
					
				case 10:
					setBackground(Color.pink);
					break;

				case 8:
					setBackground(terminateColor);
					break;

				case 9:
					setBackground(waitingColor);
					break;

				default:
					setBackground(Color.gray);
					break;
				}
			}else if (value instanceof DCoreBase) {
				setText(((DCoreBase) value).getName());
			} else if (value != null && column == 3) {
				DFlowRunRecord rcd = (DFlowRunRecord) value;
				int iStatus = rcd.getStatus();
				String typeDesc = DFlowRunRecord.getStatusDesc(iStatus);
				String sStatus = dfcutil.getString(typeDesc);
				setText(sStatus);

				switch (iStatus) {
				case 1:
					setBackground(Color.yellow);
					break;					
				case 2:			 
					setBackground(Color.green);
					break;
				case 3:				 
					setBackground(Color.red);
					break;

				default:					 
					setBackground(Color.gray);
					break;
				}
			} 

			return this;
		}

	}

	/**
	 * Turns a server-status cell into a button; the JCheckBox only satisfies the DefaultCellEditor
	 * constructor and is never shown.
	 */
	class MsgEditor extends DefaultCellEditor {		

		JButton jbtn_ShowMessage = new JButton(dfcutil.getString("Server Status"));// Show message

		public MsgEditor() {
			super(new JCheckBox());

			jbtn_ShowMessage.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Editing is cancelled before the dialog opens, so the table never writes the
					// editor value back into the model.
					cancelCellEditing();
					if (_value == null)
						return;
					try {
						// For an EFlowMo flow, the node loaded by _doLoadData is shown with the
						// node's own op time; otherwise a fresh copy is fetched by RDN and shown
						// with the flow's op time.
						if(_flow instanceof EFlowMo) {
							EFlowStatusDetailPanel.showStatusDetailDialog(AgentRunLogTableView.this, _value, _value.getOpTimeMill());
						}else {
							DCoreCacheNode newNode= dfcutil.getDfcIntf().getDCoreCacheNode(_value.getRDN());
							if(newNode==null)
								throw new RuntimeException(dfcutil.getString("Node is invalid or deleted"));
								
							DCoreStatusDetailPanel.showStatusDetailDialog(AgentRunLogTableView.this, newNode, getFlow().getOpTimeMill());
						}

					} catch (Exception e1) {
						DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), e1);
					}
				}
			});
		}

		DCoreCacheNode _value = null;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			if (value == null)
				return null;
			// The node is read from column 0 of the same row. No button appears when the cell or
			// the node is null, and _value then keeps its previous node.
			DCoreCacheNode node = (DCoreCacheNode) _model.getValueAt(row, 0);
			 
			if (node == null)
				return null;

			_value = node;

			return jbtn_ShowMessage;
		}

		@Override
		public Object getCellEditorValue() {

			return _value;
		}

	}
	
	/**
	 * Same button pattern as MsgEditor, but for the agent run record in column 3; it shows the
	 * record's status text, error and trace.
	 */
	class AgentLogEditor extends DefaultCellEditor {		

		JButton jbtn_ShowMessage = new JButton(dfcutil.getString("Agent Run Status"));

		public AgentLogEditor() {
			super(new JCheckBox());

			jbtn_ShowMessage.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					cancelCellEditing();
					if (rcd == null)
						return;
					try {
						DFlowRunRecord rcd2 = rcd;
						String typeDesc = DFlowRunRecord.getStatusDesc(rcd.getStatus());
						String sMsg = dfcutil.getString(typeDesc);
						
						DCoreStatusDetailPanel.showStatusDetailDialog(AgentRunLogTableView.this, sMsg, rcd.getError(),rcd.getTrace(),null);

					} catch (Exception e1) {
						DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), e1);
					}
				}
			});
		}

		DFlowRunRecord rcd = null;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			if (value == null)
				return null;
			// Rows without a run record get no button, because the record read here is null.
			DFlowRunRecord rcd1 = (DFlowRunRecord) _model.getValueAt(row, 3);

			if (rcd1 == null)
				return null;

			rcd = rcd1;

			return jbtn_ShowMessage;
		}

		@Override
		public Object getCellEditorValue() {

			return rcd;
		}

	}

	JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"));
	JButton jBtn_ForceWriteStatusByAgent = new JButton(dfcutil.getString("Force Overwrite Status By Agent"),GuiResource.getIcon("dev/skeleton.png"));

	public AgentRunLogTableView() {
		// Builds the table and layout before the size is set; the view starts empty until showData
		// is called.
		jbInit();
		setPreferredSize(new Dimension(890, 300));
	}

	public void jbInit() {
		for (int i = 0; i < _header.length; i++) {
			_model.addColumn(dfcutil.getString(_header[i]));
		}
		// Renderers and editors are attached to fixed column positions, matching the order of the
		// values passed to addRow in showData.
		jTbl_Pool.getColumnModel().getColumn(0).setCellRenderer(new MyRender());
		jTbl_Pool.getColumnModel().getColumn(1).setCellRenderer(new MyRender());
		jTbl_Pool.getColumnModel().getColumn(1).setCellEditor(new MsgEditor());
		
		jTbl_Pool.getColumnModel().getColumn(3).setCellRenderer(new MyRender());
		jTbl_Pool.getColumnModel().getColumn(3).setCellEditor(new AgentLogEditor());

		// Reordering is disabled because MyRender decides what to draw from the view column index.
		jTbl_Pool.getTableHeader().setReorderingAllowed(false);

		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.createHBar(22, new Component[] { jBtn_Refresh, jBtn_ForceWriteStatusByAgent, MBox.HGlue() }));
		mainBox.add(MBox.VStrut(1));
		mainBox.add(new JScrollPane(jTbl_Pool));

		this.setLayout(new GridLayout(1, 1));

		this.add(mainBox);

		jBtn_ForceWriteStatusByAgent.addActionListener(this);
		jBtn_Refresh.addActionListener(this);
		
		// The force-overwrite button is shown only when ToolUtilities.isDebug() returns true.
		jBtn_ForceWriteStatusByAgent.setVisible(ToolUtilities.isDebug());
	}

	/**
	 * Reloads the nodes already in column 0, which are the copies fetched by the previous load,
	 * against a freshly fetched flow; getFlow() is null until showData has run.
	 */
	public void OnBtnRefresh() throws Exception {
		List<DCoreCacheNode> lstNodes=new ArrayList<>();
		for(int i=0;i<_model.getRowCount();i++) {
			DCoreCacheNode node=(DCoreCacheNode)_model.getValueAt(i, 0);
			lstNodes.add(node);
		}
		DCoreRoot flow=(DCoreRoot)dfcutil.getDfcIntf().getMo(getFlow().getRDN());
		showData(flow,lstNodes);
	}
	
	DCoreRoot _flow=null;
	public DCoreRoot getFlow() {
		return _flow;
	}
	
	public void showData(DCoreRoot flow,List<DCoreCacheNode> lstNode) throws Exception {
	  
		// The flow is stored before loading, so getFlow() is available to the editors and to
		// refresh even if the load fails.
		_flow=flow;
		
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			// Rows are removed one at a time from the top until the model is empty.
			while(_model.getRowCount()>0){
				_model.removeRow(0);
			}
			
			// "_doLoadData" is invoked by name from the wait dialog
			List<Pair<DCoreCacheNode, DFlowRunRecord>>  result=(List<Pair<DCoreCacheNode, DFlowRunRecord>> ) JWaitDialog.showWaitDialog(
					dfcutil.getString("Query Agent Run Log"), 
					this, this, "_doLoadData", new Object[] {  flow, lstNode});
			// A null or empty result leaves the table cleared.
			if (ToolUtilities.isObjectEmpty(result)) {
				return;
			}
			for (Pair<DCoreCacheNode, DFlowRunRecord> pair : result) {
				DCoreCacheNode node=pair.left;
				DFlowRunRecord rcd=pair.right;
				
				// The status shown in column 1 is combined from the node's state at the node's own
				// op time.
				int iStatus = DCorePeriodic.calculateCombinStatus(node, node.getOpTimeMill());				

				String sStartTime = "";
				if (iStatus == 3) {
					sStartTime = ToolUtilities.time2String(node.getLastRunStatusChangeTime());
				} else if (iStatus != 1 && iStatus != 9) {
					sStartTime = ToolUtilities.time2String(node.getLastRunStartTime());
				}
 
				String sMsg = node.getStatusMsg(flow.getOpTimeMill());

				String sEndTime = "";
				if (iStatus == 5 || iStatus == 6
						|| iStatus == 8
						|| iStatus == 10) {
					sEndTime = ToolUtilities.time2String(node.getLastRunFinishTime());
				}
				if (!ToolUtilities.isStringEmpty(node.getLastErrorMsg()) && (iStatus == 6
						|| iStatus == 8)) {
					sMsg = ToolUtilities.replaceAll(node.getLastErrorMsg(), "\n", " | ");
				}

				int iPos = -1;
				if (sMsg != null && (iPos = sMsg.indexOf("\n")) >= 0) {
					sMsg = sMsg.substring(0, iPos);
				}
				 
				String sAgent = "";
				String sWorker="";

				String sOpTime = "";
				String sLogTime = "";
				// Without a run record, the agent, worker and both time columns stay empty
				// strings.
				if (rcd != null) {

					sAgent = SshAgentMO.getAgentText(rcd.getAgent());
					sWorker =rcd.getWorker();
					sLogTime=rcd.getCreateTimeText();
					sOpTime=rcd.getOpTimeText();
				}

				// Values are added in column order; the node and record go in as objects so the
				// renderer and editors can read them back.
				_model.addRow(new Object[] {
						node,
						Integer.valueOf(iStatus),
						ToolUtilities.time2String(node.getLastRunStatusChangeTime(), false),
						rcd,
						sAgent, 
						sWorker,
						sOpTime,
						sLogTime,
						});
				 
			}

			GuiUtil.adjustTableColumnWidth(jTbl_Pool); 
		
		} finally {
			// Runs in finally, so the wait cursor is cleared even when loading throws.
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

	}
	
	public List<Pair<DCoreCacheNode, DFlowRunRecord>> _doLoadData(DCoreRoot flow,List<DCoreCacheNode> lstNode) throws RemoteException, Exception {
		List<Pair<DCoreCacheNode,DFlowRunRecord>> lst=new ArrayList<>();
		// The TreeSet drops duplicate RDNs, so a node listed twice is queried once but still
		// yields two rows.
		Set<String> rdns=new TreeSet<>();
		for(DCoreCacheNode node:lstNode) {
			rdns.add(node.getRDN());
		}
		// One remote call fetches every run record for the flow's op time, keyed by RDN.
		Map<String,DFlowRunRecord> mapRunRecord=dfcutil.getDfcIntf().queryRunLogFromAgent(rdns,flow.getOpTimeMill());
		for(DCoreCacheNode node:lstNode) {
			// Each node is re-fetched through the lookup matching the flow type, so rows show
			// current server data rather than the caller's copies.
			if(flow instanceof EFlowMo) {
				node=dfcutil.getDfcIntf().getEFlowCacheNode(node.getRDN());
			}else {
				node=dfcutil.getDfcIntf().getDCoreCacheNode(node.getRDN());
			}			
			
			// A node deleted on the server since it was listed is left out of the rows.
			if(node==null)
				continue;
			// A node without a record from the agents is paired with null.
			DFlowRunRecord rcd=mapRunRecord.get(node.getRDN());
			Pair<DCoreCacheNode,DFlowRunRecord> pair=new Pair<DCoreCacheNode,DFlowRunRecord>(node,rcd);
			lst.add(pair);
		}

		return lst;
	}
	
	/**
	 * Fills the view before wrapping it, so pack() sizes the dialog around the loaded table; the
	 * dialog's own button box is hidden.
	 */
	public static void showDialog(Component parent,DCoreRoot flow, List<DCoreCacheNode>  lstNode) throws Exception {
		AgentRunLogTableView view=new AgentRunLogTableView();
		view.showData(flow,lstNode);

		GuiUtil.JSimpleDialog dlg=GuiUtil.createSimpleDialog(view, parent, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Agent Run Status")+" ("+flow.getName()+")");
		dlg.getButtonBox().setVisible(false);
		dlg.pack();
		dlg.showModel(false); 	
	 
	}
	
	public void OnForceOverwriteStatus() throws Exception {
		// The selected row indices are read straight from the model, one node per selected row.
		int[] iRows =jTbl_Pool.getSelectedRows();
		
		if(ToolUtilities.isObjectEmpty(iRows)) return;
		
		
		// Anything other than a Yes answer, including closing the dialog, aborts the overwrite.
		if(0 != JOptionPane.showConfirmDialog(this, 
				dfcutil.getString("Warning_Force_Overwrite_Status_By_Agent"),
				dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION)
				) {
			return;
		}
		

		Set<String> rdns=new TreeSet<>();
		for(int iRow:iRows) {
			DCoreCacheNode node=(DCoreCacheNode)_model.getValueAt(iRow, 0);
			rdns.add(node.getRDN());
		}
		
		try {
			// The server method is called by name through the wait dialog, with the flow RDN and
			// the de-duplicated set of selected RDNs.
			JWaitDialog.showWaitDialog(
					dfcutil.getString("Force Overwrite Status By Agent"), 
					this, 
					dfcutil.getDfcIntf(), "forceOverwriteStatusByAgent", new Object[] { getFlow().getRDN(),rdns });
		}finally {
			// The table is refreshed even when the overwrite throws; that exception is still
			// passed on unless the refresh itself throws.
			OnBtnRefresh();
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Errors from either button are shown in a dialog instead of reaching the Swing event
		// thread.
		try {	
			if (e.getSource() == jBtn_Refresh) {
				OnBtnRefresh();
			} else if (e.getSource() == jBtn_ForceWriteStatusByAgent) {
				OnForceOverwriteStatus();
			}
		}catch(Exception exp) {
			DetailErrorMsg.showError(this, exp);
			
		}
	}

}
