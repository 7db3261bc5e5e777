/*
 * Shows SSH agent status in a sortable, filterable table and lets the user pick agents, either
 * inside a larger form or as a dialog through showPop. _doRefreshData fetches every agent status
 * from the dfc interface and passes the list to showDatas. showDatas rebuilds the rows through the
 * filter text and isAgentVisible, then restores the earlier sort and the earlier selection by
 * agent name. Column 0 holds the SshAgentStatus itself, column 1 the connected flag, column 2
 * loading and column 3 a used/max memory Pair; MyRender and MemBar draw these cells. The selection
 * is read back as agent names or as RDNs.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.sshAgent.SshAgentStatus;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.physical.ServerProcessAgentMO;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class JAgentSelectPanel extends JPanel implements ActionListener {
    JButton jBtn_SelectAll = new JButton(SrvRes.getString("Select All"), GuiResource.getIcon("checkbox_select_16.png"));
    JButton jBtn_DeselectAll = new JButton(SrvRes.getString("Deselect All"), GuiResource.getIcon("checkbox_unselect_16.png"));

    /**
     * Header keys, localized in the constructor; their order must match the row arrays built in
     * addRow and the column index constants below.
     */
    String[] _header = new String[]{"Agent", "Status", "Loading", "Memory"};
    final static int _agentStatus = 0;
    final static int _status = 1;
    final static int _Loading = 2;
    final static int _Mem = 3;

    JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
    JTextField_Search jTxt_Filter = new JTextField_Search();

    /**
     * Sorting pins server-process agents ahead of the name comparison: when the sort state is 2, a
     * server-process left value returns -1 and a server-process right value returns 1, and any
     * other state flips both signs. Two server processes resolve on the left check. Other agent
     * pairs compare by display name, and cells that are not agents fall back to the default
     * comparison.
     */
    protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
        @Override
        public int compareValue(Object objLeft, Object objRight) throws Exception {
            if (objLeft != null && objLeft instanceof SshAgentStatus && objRight != null && objRight instanceof SshAgentStatus) {
                SshAgentStatus agtLeft = (SshAgentStatus) objLeft;
                SshAgentStatus agtRight = (SshAgentStatus) objRight;
                int ii = 1;
                if (this.getSortState() == 2) ii = 1;
                else ii = -1;
                if (((SshAgentStatus) objLeft).getAgent().isServerProcess()) return -1 * ii;
                if (((SshAgentStatus) objRight).getAgent().isServerProcess()) return 1 * ii;
                return ToolUtilities.compareString(agtLeft.getAgent().getNameText(), agtRight.getAgent().getNameText());
            }
            return super.compareValue(objLeft, objRight);
        }
    };

    public JTable jTbl_Agent = new JTable(_model);

    /**
     * Renders column 3 as a bar filled in proportion to used over max memory and colored by
     * percentage: below 80 blue, below 85 yellow, below 89 orange, else red. For example used 850
     * and max 1000 is 85 percent, so orange, and with an inner width of 97 the bar is 850*97/1000
     * = 82 pixels wide.
     */
    public static class MemBar extends DefaultTableCellRenderer {
        final Color c1 = new Color(130, 150, 255);
        final Color c2 = new Color(250, 220, 90);
        final Color c3 = new Color(255, 130, 80);
        final Color c4 = new Color(255, 40, 40);

        long _used = 0;
        long _max = -1;

        public MemBar() {
            setHorizontalTextPosition(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Passes false for isSelected so selected rows keep the bar look. The fields are reset
            // because one renderer instance is shared by every cell in the column, and a cell
            // without a Pair is left with max 0.
            super.getTableCellRendererComponent(table, value, false, hasFocus, row, column);
            _used = 0;
            _max = 0;

            if (column == 3 && value != null && value instanceof Pair) {
                try {
                    // A Pair whose sides are not Long makes the cast throw, and the values stay at
                    // zero.
                    _used = (Long) ((Pair) value).left;
                    _max = (Long) ((Pair) value).right;
                } catch (Throwable exp) {
                }
            }

            return this;
        }

        protected void paintComponent(Graphics g) {
            try {
                int iHeight = this.getHeight() - 3;
                int iWidth = this.getWidth() - 3;

                // With max 0 the percentage is NaN and falls through to red. The long division in
                // fillRect then throws ArithmeticException, so the catch sets the text to Unknown
                // and no bar is drawn.
                if ((_used * 100.0) / _max < 80) g.setColor(c1);
                else if ((_used * 100.0) / _max < 85) g.setColor(c2);
                else if ((_used * 100.0) / _max < 89) g.setColor(c3);
                else g.setColor(c4);
                g.fillRect(1, 1, (int) (_used * iWidth / _max), iHeight);
                g.drawRect(1, 1, iWidth, iHeight);
                setText(ToolUtilities.memSize2String(_used) + " / " + ToolUtilities.memSize2String(_max));

            } catch (Throwable err) {
                setText(dfcutil.getString("Unknown"));
            }

            super.paintComponent(g);
        }
    }

    /**
     * Used for columns 0 and 1. An agent cell shows its name with an icon chosen in this order:
     * server process, disabled (grayed), app streaming, plain agent. A Boolean cell shows
     * Connected on green or Disconnected on red.
     */
    class MyRender extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value != null && value instanceof SshAgentStatus) {
                SshAgentStatus ss = (SshAgentStatus) value;
                setText(ss.getAgent().getNameText());
                setForeground(Color.black);
                if (ss.getAgent().isServerProcess()) this.setIcon(GuiResource.getIcon("dfc/deamon_mate.png"));
                else if (ss.getAgent().isDisabled()) {
                    setIcon(GuiResource.getIcon("illegal_16.png"));
                    setForeground(Color.gray);
                } else {
                    if (ss.getAgent().isAppStreaming())
                        setIcon(GuiResource.getIcon("dfc/stream_flow.png"));
                    else
                        setIcon(GuiResource.getIcon("dfc/deamon.png"));
                }
            } else if (value != null && value instanceof Boolean) {
                if ((Boolean) value) {
                    Color colorGreen = new Color(170, 255, 80);
                    this.setBackground(colorGreen);
                    setText(dfcutil.getString("Connected"));
                } else {
                    Color colorRed = new Color(255, 80, 100);
                    this.setBackground(colorRed);
                    setText(dfcutil.getString("Disconnected"));
                }
            }
            return this;
        }
    }

    /**
     * Fetches on the calling thread and passes the list to showDatas by method name through
     * GuiUtil.invokeLater, so renaming showDatas means changing this string too. A failed fetch is
     * only printed and leaves the table as it was.
     */
    public void _doRefreshData() {
        try {
            List<SshAgentStatus> lstAgents = dfcutil.getDfcIntf().getAllSshAgentStatus();
            GuiUtil.invokeLater(this, "showDatas", new Object[]{lstAgents});
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Rebuilds the table from scratch, so the selection and sort state are captured first and
     * restored after the rows are re-added.
     */
    public void showDatas(List<SshAgentStatus> lstAgents) {
        List<String> orgSel = getSelectAgentNames();
        int orgSortColumn = _model.getSortColumn();
        int orgSortStatus = _model.getSortState();
        while (_model.getRowCount() > 0) _model.removeRow(0);
        String sFilter = jTxt_Filter.getText().trim();
        if (!ToolUtilities.isObjectEmpty(lstAgents)) for (SshAgentStatus worker : lstAgents) {
            if (!ToolUtilities.isStringEmpty(sFilter))
                if (worker.getAgent().getNameText().indexOf(sFilter) < 0 && worker.getAgent().getIPAddr().indexOf(sFilter) < 0 && (worker.getAgent().getRmiPort() + "").indexOf(sFilter) < 0)
                    continue;

            if (isAgentVisible(worker)) addRow(worker);
        }

        try {
            // No sort column or a sort state of 0 means no sort was active, so the default of
            // column 0 with state 2 is used.
            if (orgSortColumn >= 0 && orgSortStatus > 0) _model.sortColumn(orgSortColumn, orgSortStatus);
            else _model.sortColumn(0, 2);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        GuiUtil.adjustTableColumnWidth(jTbl_Agent, 840);
        jTbl_Agent.getColumnModel().getColumn(0).setMinWidth(180);

        jTbl_Agent.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
                    OnDBClickTable();
                }
            }
        });

        // Restores by name, so a previously selected agent that the filter removed stays
        // unselected.
        setSelectAgentNames(orgSel);
    }

    /**
     * Server-process agents are left out of the table; a subclass can override this to change
     * which agents are listed.
     */
    public boolean isAgentVisible(SshAgentStatus worker) {
        if (worker.getAgent().isServerProcess()) return false;
        return true;
    }

    public void addRow(SshAgentStatus agent) {
        // Cells follow the header order. Memory is null when the agent reports no system info, and
        // MemBar then shows Unknown.
        Object[] row = new Object[]{agent, agent.isConnected(), agent.getLoading(), agent.getAgentSysInfo() == null ? null : new Pair(agent.getAgentSysInfo().getMemoryUsed(), agent.getAgentSysInfo().getMemoryMax())};

        // Server-process agents are inserted as the top row.
        if (agent.getAgent() instanceof ServerProcessAgentMO) _model.insertRow(0, row);
        else _model.addRow(row);
    }

    String _flowType = "Traditional";

    /**
     * selectAgents is an agent list string parsed by SshAgentMO.getDstAgentList; flowType is only
     * stored.
     */
    public JAgentSelectPanel(String flowType, String selectAgents) throws Exception {
        _flowType = flowType;
        // Columns must exist before the renderers are attached by index below.
        for (int i = 0; i < _header.length; i++) _model.addColumn(dfcutil.getString(_header[i]));
        try {
            SortButtonRenderer.setHeader(jTbl_Agent);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        jTbl_Agent.setRowHeight(23);
        jTbl_Agent.getColumnModel().getColumn(_agentStatus).setCellRenderer(new MyRender());
        jTbl_Agent.getColumnModel().getColumn(_status).setCellRenderer(new MyRender());
        jTbl_Agent.getColumnModel().getColumn(_Mem).setCellRenderer(new MemBar());
        // Enter in the filter box fetches from the server again rather than filtering the rows
        // already loaded.
        jTxt_Filter.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    _doRefreshData();
                }
            }
        });

        Box mainBox = Box.createVerticalBox();
        mainBox.add(MBox.createToolBar(22, new Component[]{jBtn_Refresh, MBox.HSeperator(), jTxt_Filter, MBox.HGlue()}));
        mainBox.add(MBox.createHBar(new JScrollPane(jTbl_Agent)));

        setLayout(new GridLayout(1, 1));
        add(mainBox);

        _doRefreshData();
        // The selection is queued after the refresh has queued showDatas, so names are matched
        // once the rows are present.
        if (!ToolUtilities.isStringEmpty(selectAgents))
            setSelectAgentNamesLater(SshAgentMO.getDstAgentList(selectAgents));
    }

    public SshAgentStatus getSelectAgent() {
        int selRow = jTbl_Agent.getSelectedRow();
        if (selRow < 0) return null;
        return (SshAgentStatus) _model.getValueAt(selRow, 0);
    }

    /**
     * Returns the RDNs of the selected rows, sorted and without duplicates, or an empty set when
     * nothing is selected.
     */
    public Set<String> getSelectAgents() {
        Set<String> selAgent = new TreeSet<String>();
        int[] selRows = jTbl_Agent.getSelectedRows();
        if (ToolUtilities.isObjectEmpty(selRows)) return selAgent;

        for (int rowIdx : selRows) {
            SshAgentStatus ss = (SshAgentStatus) _model.getValueAt(rowIdx, 0);
            selAgent.add(ss.getAgent().getRDN());
        }
        return selAgent;
    }

    /**
     * Returns selected agent names in table row order; this is the value showPop hands back.
     */
    public List<String> getSelectAgentNames() {
        List<String> selAgent = new ArrayList<String>();
        int[] selRows = jTbl_Agent.getSelectedRows();
        if (ToolUtilities.isObjectEmpty(selRows)) return selAgent;

        for (int rowIdx : selRows) {
            SshAgentStatus ss = (SshAgentStatus) _model.getValueAt(rowIdx, 0);
            selAgent.add(ss.getAgent().getName());
        }
        return selAgent;
    }

    /**
     * agtNames must not be null. Every row whose agent name is in the list is selected, replacing
     * any earlier selection.
     */
    public void setSelectAgentNames(List<String> agtNames)
    {
        jTbl_Agent.clearSelection();
        for (int i = 0; i < _model.getRowCount(); i++) {
            SshAgentStatus ss = (SshAgentStatus) _model.getValueAt(i, 0);
            if (agtNames.contains(ss.getAgent().getName())) jTbl_Agent.getSelectionModel().addSelectionInterval(i, i);
        }
    }

    /**
     * Goes through GuiUtil.invokeLater by method name, so setSelectAgentNames must keep its name.
     */
    public void setSelectAgentNamesLater(List<String> agtNames) {
        GuiUtil.invokeLater(this, "setSelectAgentNames", new Object[]{agtNames});
    }

    /**
     * Returns null when the dialog ends without confirmation, otherwise the names selected at that
     * point.
     */
    public static List<String> showPop(Component pCmp, String flowType, String selAgents) throws Exception {
        JAgentSelectPanel panel = new JAgentSelectPanel(flowType, selAgents);
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, pCmp, dfcutil.getInstance(), false);
        dlg.setTitle(dfcutil.getString("Select Agent"));
        dlg.pack();
        if (!dlg.showModel(true)) return null;

        return panel.getSelectAgentNames();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.jBtn_Refresh) _doRefreshData();
    }

    /**
     * A double-click confirms the dialog as if OK were pressed; outside a JSimpleDialog it does
     * nothing.
     */
    public void OnDBClickTable() {
        Window wnd = GuiUtil.getWindowForComponent(this);
        if (wnd instanceof GuiUtil.JSimpleDialog) ((GuiUtil.JSimpleDialog) wnd).OnBtnOK();
    }
}
