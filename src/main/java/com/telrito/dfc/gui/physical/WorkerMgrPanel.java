/*
 * Dock view listing the workers of one agent in a sortable table, with refresh, create, delete and
 * restart buttons. showData stores the agent and starts a refresh. _doRefreshData fetches worker
 * statuses via ToolUtilities.asynCallFunction and passes them through GuiUtil.invokeLater to
 * showDatas, which rebuilds the rows and restores the earlier selection by worker RDN. Each row
 * keeps its WorkerStatus in column 0, and every lookup from a row back to its worker reads that
 * cell. actionPerformed shows any handler exception in an error dialog.
 */
package com.telrito.dfc.gui.physical;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.gardian.mgr.WorkerStatus;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.AgentWorker;

public class WorkerMgrPanel extends DFCBaseDockView implements ActionListener {
    JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
    JButton jBtn_Create = GuiUtil.createToolButton("add.gif", dfcutil.getString("Create"), this);
    JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);
    JButton jBtn_Restart = GuiUtil.createToolButton("dfc/exit.png", dfcutil.getString("Reboot Mate Agent"), this);

    /**
     * Column titles, whose order must match the index constants below and the values built in
     * addRow.
     */
    String[] _header = {
            dfcutil.getString("Connect Status"),
            dfcutil.getString("Port"),
            dfcutil.getString("Loading"),
            dfcutil.getString("Startup Time"),
    };
    final static int _workerStatus = 0;
    final static int _Port = 1;
    final static int _Loading = 2;
    final static int _StartTime = 3;
    protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
    JTable jTbl_Agent = new JTable(_model);

    /**
     * Renders the status column: a WorkerStatus value gets a green Connected or red Disconnected
     * cell. These fixed colours replace the selection highlight, while any other value keeps the
     * default look.
     */
    class MyRender extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value != null && value instanceof WorkerStatus) {
                WorkerStatus ws = (WorkerStatus) value;
                if (ws.isConnected()) {
                    Color colorGreen = new Color(170, 255, 80);
                    setBackground(colorGreen);
                    setText(dfcutil.getString("Connected"));
                } else {
                    Color colorRed = new Color(255, 80, 100);
                    setBackground(colorRed);
                    setText(dfcutil.getString("Disconnected"));
                }
            }
            return this;
        }
    }

    public WorkerMgrPanel() {
        jbInit();
    }

    public void jbInit() {
        Box mainBox = Box.createVerticalBox();
        // Columns must exist before column 0's renderer is set below, or getColumn(0) has nothing
        // to return.
        for (int i = 0; i < _header.length; i++) _model.addColumn(_header[i]);

        try {
            SortButtonRenderer.setHeader(jTbl_Agent);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        jTbl_Agent.setRowHeight(23);
        jTbl_Agent.getColumnModel().getColumn(0).setCellRenderer(new MyRender());
        mainBox.add(MBox.createHBar(22, new Component[]{
                jBtn_Refresh, MBox.HStrut(5),
                jBtn_Create, jBtn_Delete,
                MBox.HSeperator(),
                jBtn_Restart,
                MBox.HGlue(),
        }));

        mainBox.add(new JScrollPane(jTbl_Agent));
        setLayout(new java.awt.GridLayout(1, 1));
        add(mainBox);
    }

    public void OnBtnRefresh() throws RemoteException, Exception {
        // Names _doRefreshData as a string, so the two must stay in step if either is renamed.
        ToolUtilities.asynCallFunction(this, "_doRefreshData", new Object[0]);
    }

    /**
     * Collects the RDNs of the selected rows' workers into a sorted set, which is empty when
     * nothing is selected.
     */
    public Set<String> getSelectAgents() {
        Set<String> selAgent = new TreeSet<String>();
        int[] selRows = jTbl_Agent.getSelectedRows();
        if (ToolUtilities.isObjectEmpty(selRows)) return selAgent;

        for (int rowIdx : selRows) {
            WorkerStatus ws = (WorkerStatus) _model.getValueAt(rowIdx, _workerStatus);
            selAgent.add(ws.getWorkerMO().getRDN());
        }
        return selAgent;
    }

    /**
     * Selects every row whose worker RDN is in the set, so the selection follows workers rather
     * than row positions.
     */
    public void selectAgents(Set<String> agtRdns) {
        jTbl_Agent.clearSelection();
        for (int i = 0; i < _model.getRowCount(); i++) {
            WorkerStatus ws = (WorkerStatus) _model.getValueAt(i, _workerStatus);
            if (agtRdns.contains(ws.getWorkerMO().getRDN())) {
                jTbl_Agent.getSelectionModel().addSelectionInterval(i, i);
            }
        }
    }

    AgentMO _agentMO = null;

    public void _doRefreshData() {
        try {
            // With no agent the list stays null and showDatas is still scheduled. On an exception
            // showDatas is never scheduled, so the table keeps its old rows.
            AgentMO agt = _agentMO;
            List<WorkerStatus> lstWorkers = null;
            if (agt != null)
                lstWorkers = dfcutil.getDfcIntf().getWorkerStatus(agt.getRDN(), true);
            GuiUtil.invokeLater(this, "showDatas", new Object[]{lstWorkers});
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void showData(AgentMO agentMO) throws Exception {
        _agentMO = agentMO;
        OnBtnRefresh();
    }

    public void showDatas(List<WorkerStatus> lstWorkers) {
        // The selection is read before the rows are removed and reapplied by RDN at the end.
        // Example: if workers A and C were selected and the reload puts C in row 0 and A in row 2,
        // rows 0 and 2 are reselected.
        Set<String> setSelect = getSelectAgents();
        while (_model.getRowCount() > 0) _model.removeRow(0);
        // With no agent the table is left empty, and the column widths and selection are left
        // unchanged.
        if (_agentMO == null) return;
        if (!ToolUtilities.isObjectEmpty(lstWorkers)) {
            for (WorkerStatus worker : lstWorkers) addRow(worker);
        }

        GuiUtil.adjustTableColumnWidth(jTbl_Agent, 640);
        selectAgents(setSelect);
    }

    public void OnBtnDelete() throws Exception {
        JWaitDialog.showWaitDialog(dfcutil.getString("Deleting and uninstall worker"), this, this, "_doDelete", new Object[0]);
    }

    public void _doDelete() throws Exception {
        int[] selRows = jTbl_Agent.getSelectedRows();
        // Named in OnBtnDelete's wait-dialog call. It reads the table selection itself and does
        // nothing when no row is selected.
        if (selRows == null || selRows.length <= 0) return;

        try {
            // Deletes from the last selected row to the first. An exception stops the remaining
            // deletions, but the finally block still refreshes the table.
            for (int iRow = selRows.length - 1; iRow >= 0; iRow--) {
                WorkerStatus agentS = (WorkerStatus) _model.getValueAt(selRows[iRow], _workerStatus);
                dfcutil.getDfcIntf().deleteWorker(agentS.getWorkerMO());
            }
        } finally {
            OnBtnRefresh();
        }
    }

    public void OnBtnRestart() throws Exception {
        int selRow = jTbl_Agent.getSelectedRow();
        if (selRow < 0) return;

        try {
            AgentWorker valueAt = ((WorkerStatus) _model.getValueAt(selRow, _workerStatus)).getWorkerMO();
        } finally {
            OnBtnRefresh();
        }
    }

    public AgentMO useAgentMO() {
        // Throws when no agent is shown, and actionPerformed turns this into an error dialog.
        if (_agentMO == null) throw new RuntimeException(dfcutil.getString("Please select valid agent"));
        return _agentMO;
    }

    public void OnBtnCreate() throws Exception {
        String sPort = JOptionPane.showInputDialog(this, dfcutil.getString("Input port for worker"));
        // Input that ToolUtilities.isStringEmpty treats as empty ends the create before any
        // request is sent.
        if (ToolUtilities.isStringEmpty(sPort)) return;

        AgentWorker worker = new AgentWorker();
        // The new worker's parent DN is the shown agent's RDN.
        worker.setPDN(useAgentMO().getRDN());
        worker.setRmiPort(ToolUtilities.getInteger(sPort));
        JWaitDialog.showWaitDialog(dfcutil.getString("Creating and install worker"), this, this, "_doCreate", new Object[]{worker});
        OnBtnRefresh();
    }

    public void _doCreate(AgentWorker newWorker) throws Exception {
        dfcutil.getDfcIntf().createWorker(newWorker);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_Refresh) {
                OnBtnRefresh();
            } else if (e.getSource() == jBtn_Delete) {
                OnBtnDelete();
            } else if (e.getSource() == jBtn_Create) {
                OnBtnCreate();
            } else if (e.getSource() == jBtn_Restart) {
                OnBtnRestart();
            }

        } catch (Exception exp) {
            // An exception from any button handler, including the no-agent error from useAgentMO,
            // is shown here rather than thrown on to the event thread.
            DetailErrorMsg.showError(this, exp);
        }
    }

    /**
     * Returns null for an index outside the current rows instead of throwing.
     */
    public AgentWorker getRow(int iRow) {
        if (iRow < 0 || iRow >= _model.getRowCount()) return null;
        WorkerStatus ws = (WorkerStatus) _model.getValueAt(iRow, _workerStatus);
        return ws.getWorkerMO();
    }

    public void addRow(WorkerStatus worker) {
        // Column 0 holds the WorkerStatus itself, which the renderer draws and the selection,
        // delete and restart code cast back. The other values follow the _Port, _Loading and
        // _StartTime order.
        _model.addRow(
                new Object[]{
                        worker,
                        worker.getWorkerMO().getRmiPort(),
                        worker.getLoading(),
                        ToolUtilities.timeTick2String(worker.getAgentStartTime(), false),
                }
        );
    }

    /**
     * Out-of-range indices are ignored because getRow returns null for them.
     */
    public void removeRow(int iRow) {
        AgentWorker mo = getRow(iRow);
        if (mo == null) return;
        _model.removeRow(iRow);
    }
}
