/*
 * Shows a paged, self-refreshing table of data-flow run statistics, one row per flow, with a
 * status icon and a count for each run state, and lets the user act on the selected flows. jPage
 * loads a page through CallBack_LoadPage using the search text and hands the list to showViewData,
 * which rebuilds _model on the Swing event thread and restores the selection. A background thread,
 * started when the view is first shown, wakes every 2 seconds or on fireRefreshSignal and reloads
 * the current page while the panel is visible. A left click on a count cell fires a GUI event that
 * opens the node table filtered by that state. A right click builds a privilege-dependent popup
 * whose items go through actionPerformed to start, stop, suspend, reset, change optime or allocate
 * agents, mostly as asynchronous server calls.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.coreJob.JAgentSelectPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.CustomizeView.FlowFilter;
import com.telrito.dfc.mgr.EFlow.EFlowStastic;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JMultiPagePanel;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.JWaitingPanel;
import com.project.gui.common.component.JTextField_Search;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;

public class EFlowMonitorPanel extends DFCBaseDockView implements ActionListener {


    /**
     * Column titles, translated through dfcutil.getString when jbInit adds them to the model.
     * Their order must match the _col_* indexes and the row array built in addRow.
     */
    public String[] _header = {"Data Flow", "OpTime", "AppOptime", "Status", "Pending"
            , "Pooling", "Running", "Suspend", "Failed", "Terminated"
            , "Ignore", "Run OK", "Waiting", "Total"
    };

    /**
     * Indexes into _header and into each row array; renderTable, getSelectCmbStatus and showFlow
     * switch on them. Index 4 is titled "Pending" but holds the getChecking() count.
     */
    public static final int _col_Data = 0;
    public static final int _col_Optime = 1;
    public static final int _col_AppOptime = 2;
    public static final int _col_Status = 3;
    public static final int _col_Checking = 4;
    public static final int _col_Pooling = 5;
    public static final int _col_Running = 6;
    public static final int _col_Suspend = 7;
    public static final int _col_Failed = 8;
    public static final int _col_Terminated = 9;
    public static final int _col_IgnoreFail = 10;
    public static final int _col_RunOK = 11;
    public static final int _col_Waiting = 12;
    public static final int _col_Total = 13;


    /**
     * Every row is the Object[] built by addRow, with the EFlowMo itself in column 0 so the
     * selection helpers can cast it back.
     */
    public SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();  //未绑定的Model
    public JTable jTbl_Stastic = new JTable(_model);

    /**
     * Null until jbInit, which the constructor calls; fireRefreshSignal shows its waiting overlay
     * and showViewData switches back to the table.
     */
    public JWaitingPanel jWaitPanel = null;

    public JTextField_Search jTxt_Search = new JTextField_Search();
    /**
     * Registers this panel as its listener, so actionPerformed routes presses to OnSelectFolder.
     */
    public JButton jBtn_SelectFolder = GuiUtil.createToolButton("down2.png", dfcutil.getString("Select Flow Folder"), this);
    /**
     * Reloaded lazily in OnSelectFolder when _blNeedReloadFlowTree is set; its selected folders
     * feed getFlowFilter.
     */
    EFlowFolderSelecter jFolderSelecter = new EFlowFolderSelecter();

    /**
     * Paging component: it asks CallBack_LoadPage for one page and passes the rows to showData.
     * showViewData posts its work to the event thread itself, so showData may be reached from any
     * thread.
     */
    public JMultiPagePanel jPage = new JMultiPagePanel(dfcutil.getInstance()) {
        public void showError(Throwable err) {
            DetailErrorMsg.showError(err);
        }

        @Override
        public void showData(List lstData) {
            showViewData(lstData);
        }

        @Override
        protected MultiPageResult CallBack_LoadPage(int iStartPos, int iPageSize) throws Exception {
            // The search text is read on every load, so each refresh, including the timed ones,
            // uses whatever the field holds at that moment.
            return dfcutil.getDfcIntf().queryAllEFlowStastic(jTxt_Search.getText(), iStartPos, iPageSize);
        }
    };

    /**
     * jbInit has to run before showViewLater, because loading needs the model columns and
     * jWaitPanel. A failure of this first load is printed and swallowed, so the panel is still
     * built. The refresh thread is not started here but in OnShowThis.
     */
    public EFlowMonitorPanel() {
        super();
        this.getDockKey().setFloatEnabled(true);
        this.getDockKey().setIcon(GuiResource.getIcon("eflow/eflow_16.png"));
        this.getDockKey().setName(dfcutil.getString("ACT_CMD_TOOL_EFLOW_MONITOR_PANEL"));
        this.jbInit();
        try {
            this.showViewLater();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * jbInit gives each column its own instance. super resets text, colours and border from the
     * table, and then renderTable applies the flow-specific look on every call, since one renderer
     * component is reused for all cells of its column.
     */
    public class MyRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            renderTable(this, table, value, isSelected, hasFocus, row, column);
            return this;
        }
    }

    /**
     * Sets the background from row selection first, then overrides icon, text or colour according
     * to the column, and finally outlines a selected count cell.
     */
    public void renderTable(MyRenderer renderer, JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The fixed light background for selected rows replaces the default selection colour, so
        // every cell in a row still reads clearly, and the count colours below can override it.
        Color selBkgColor = new Color(245, 241, 255);
        boolean isRowSelect = table.isRowSelected(row);
        if (isRowSelect) {
            renderer.setBackground(selBkgColor);
        } else {
            renderer.setBackground(Color.white);
        }

        Color pendingColor = new Color(255, 125, 168);
        Color poolingColor = new Color(125, 148, 255);
        Color runningColor = new Color(247, 247, 145);
        Color okColor = new Color(172, 254, 150);
        Color errorColor = new Color(255, 30, 30);
        Color ignoreColor = new Color(253, 173, 26);
        Color suspendColor = new Color(160, 254, 255);
        Color waitingColor = new Color(230, 200, 180);
        Color terminateColor = new Color(255, 183, 250);

        // Column 0 holds the EFlowMo. A flow reporting isEFlow gets the clock icon when it has a
        // schedule rule, stream flows get their own icon, and anything else gets the sequence
        // icon.
        if (value != null && value instanceof EFlowMo) {
            EFlowMo flow = (EFlowMo) value;
            renderer.setText(flow.getNameText());
            if (flow.isEFlow()) {
                if (flow.hasScheduleRule()) {
                    renderer.setIcon(GuiResource.getIcon("eflow/eflow_clock_26.png"));
                } else {
                    renderer.setIcon(GuiResource.getIcon("eflow/eflow_26.png"));
                }
            } else if (flow.isStreamFlow()) {
                renderer.setIcon(GuiResource.getIcon("dfc/stream_flow.png"));
            } else {
                renderer.setIcon(GuiResource.getIcon("etl/sequence_16.png"));
            }
        } else if (column == 3) { //状态
            renderer.setText("");
            int status = ToolUtilities.getInteger(value, 1);
            switch (status) {
                case STATUS_STOP:
                    renderer.setIcon(GuiResource.getIcon("stop_16.png"));
                    break;
                case STATUS_RUNING:
                    renderer.setIcon(GuiResource.getIcon("dfc/run.png"));
                    break;
                case STATUS_SUSPEND:
                    renderer.setIcon(GuiResource.getIcon("dfc/power_off_16.png"));
                    break;
                case STATUS_INITIAL:
                    renderer.setIcon(GuiResource.getIcon("wait_16.png"));
                    break;
                case STATUS_TERMATING:
                    renderer.setIcon(GuiResource.getIcon("exit_16.png"));
                    break;
                case STATUS_SWITCHING:
                    renderer.setIcon(GuiResource.getIcon("dfc/switch_16.png"));
                    break;
                case STATUS_ERROR:
                    renderer.setIcon(GuiResource.getIcon("dfc/Error_flash_16.png"));
                    break;
                default:
                    break;
            }
            renderer.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
        } else {
            // This branch covers the count columns and also columns 1 and 2, which have no case
            // below and keep the row background. The default of -1 means only positive counts are
            // coloured. For example Failed=3 paints the cell red, while Failed=0 leaves it plain.
            int iValue = ToolUtilities.getInteger(value, -1);
            if (iValue > 0) {
                switch (column) {
                    case _col_Checking:
                        renderer.setBackground(pendingColor);
                        break;
                    case _col_Pooling:
                        renderer.setBackground(poolingColor);
                        break;
                    case _col_Running:
                        renderer.setBackground(runningColor);
                        break;
                    case _col_Suspend:
                        renderer.setBackground(suspendColor);
                        break;
                    case _col_Failed:
                        renderer.setBackground(errorColor);
                        break;
                    case _col_Terminated:
                        renderer.setBackground(terminateColor);
                        break;
                    case _col_IgnoreFail:
                        renderer.setBackground(ignoreColor);
                        break;
                    case _col_RunOK:
                        renderer.setBackground(okColor);
                        break;
                    case _col_Waiting:
                        renderer.setBackground(waitingColor);
                        break;
                    // A positive Total is shown as white text on gray.
                    case _col_Total:
                        renderer.setForeground(Color.white);
                        renderer.setBackground(Color.gray);
                        break;
                }
            }

            // DefaultTableCellRenderer.setForeground also stores the colour as its unselected
            // foreground, so a white set for one positive Total would carry into later Total
            // cells. Resetting to black when the total is zero or less undoes that.
            if (column == _col_Total && iValue <= 0) {
                renderer.setForeground(Color.black);
            }
        }

        // With cell selection on, isSelected marks the clicked cell. When exactly one row is
        // selected, a selected count cell (column 4 and up) gets a thick pink outline showing
        // which state a left click opens. The border is set again by super on every call, so the
        // outline does not stick.
        Color rectColor = new Color(255, 70, 125);
        if (isSelected && column > _col_Status && table.getSelectedRowCount() == 1) {
            renderer.setBorder(BorderFactory.createLineBorder(rectColor, 2));
        }
    }

    /**
     * Monitor for the refresh thread, which waits on it with a timeout; fireRefreshSignal notifies
     * it.
     */
    protected String _refreshLock = "REFRESH LOCK";

    /**
     * Shows the waiting overlay, then wakes the refresh thread at once instead of letting it sleep
     * out the 2 seconds. The finally block in showViewData hides the overlay again once the page
     * is displayed.
     */
    public void fireRefreshSignal() {
        jWaitPanel.showWaitPanel();
        synchronized (_refreshLock) {
            _refreshLock.notifyAll();
        }
    }

    // Refreshes the visible page every 2 seconds or when signalled
    Thread _refreshThread = new Thread("EFlow Monitor Refresh Thread") {
        // wait releases the lock while sleeping, and the refresh runs outside the synchronized
        // block, so fireRefreshSignal never blocks behind a server query. An interrupt ends the
        // loop; nothing else stops it.
        public void run() {
            while (true) {
                synchronized (_refreshLock) {
                    try {
                        _refreshLock.wait(2000);
                    } catch (InterruptedException exp) {
                        exp.printStackTrace();
                        return;
                    }
                }

                // Called before every refresh, so the plugin agent manager's loader is set on this
                // thread before the query runs.
                JPluginAgentMgr.getInstance().setCurrenThreadLoader();
                try {
                    // When the panel is hidden, each wake-up does no query. Any Throwable is
                    // caught, so one failed refresh does not end the thread.
                    if (GuiUtil.isComponentVisible(EFlowMonitorPanel.this)) {
                        EFlowMonitorPanel.this.refreshCurrentPage();
                    }
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }
        }
    };

    /**
     * Status codes stored in column 3 by addRow and turned into icons by renderTable. STATUS_STOP
     * equals the default of 1 that renderTable uses for values that are not numbers.
     */
    public static final int STATUS_STOP = 1;
    public static final int STATUS_RUNING = 2;
    public static final int STATUS_SUSPEND = 3;
    public static final int STATUS_INITIAL = 4;
    public static final int STATUS_TERMATING = 5;
    public static final int STATUS_SWITCHING = 6;
    public static final int STATUS_ERROR = 7;

    /**
     * Delegates to jPage, which calls CallBack_LoadPage and then showData. It is called from the
     * refresh thread and from showViewLater.
     */
    public void refreshCurrentPage() {
        jPage.refreshCurrentPage();
    }

    /**
     * synchronized together with the isAlive check, so repeated OnShowThis calls start the single
     * thread only once.
     */
    protected synchronized void initRefreshThread() {
        if (!_refreshThread.isAlive()) {
            _refreshThread.start();
        }
    }


    /**
     * Columns must be added to the model before the column model is customised, because
     * getColumn(i) needs the columns the table creates from the model. Count columns (index 4 and
     * up) are capped at 57 pixels, the two time columns at 125 and the status column at 30.
     */
    public Box jbInit() {
        Box mainBox = Box.createVerticalBox();
        for (int i = 0; i < _header.length; i++) {
            _model.addColumn(dfcutil.getString(_header[i]));
        }

        for (int i = 0; i < _header.length; i++) {
            jTbl_Stastic.getColumnModel().getColumn(i).setCellRenderer(new MyRenderer());
            if (i >= 4) {
                jTbl_Stastic.getColumnModel().getColumn(i).setMaxWidth(57);
            }
        }
        jTbl_Stastic.getColumnModel().getColumn(1).setMaxWidth(125);
        jTbl_Stastic.getColumnModel().getColumn(2).setMaxWidth(125);
        jTbl_Stastic.getColumnModel().getColumn(3).setMaxWidth(30);


        // Cell selection lets a click pick out one count column for getSelectCmbStatus, while
        // getSelectedRows still reports the rows used by the flow actions.
        jTbl_Stastic.setCellSelectionEnabled(true);
        jTbl_Stastic.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                e.consume();
                if (e.getButton() == MouseEvent.BUTTON1) {
                    OnMouseClick();
                } else if (e.getButton() == MouseEvent.BUTTON3) {
                    OnRightClick(e);
                }
            }
        });
        // Renderer and selection code compare view column indexes with the _col_* model constants,
        // so dragging columns into another order would colour the wrong cells and send the wrong
        // status code.
        jTbl_Stastic.getTableHeader().setReorderingAllowed(false);

        jTbl_Stastic.setRowHeight(26);
        jTbl_Stastic.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);//不能有右侧空列
        jTbl_Stastic.setCursor(new Cursor(Cursor.HAND_CURSOR));

        jBtn_SelectFolder.setText(dfcutil.getString("Select Flow Folder") + "  ");
        jBtn_SelectFolder.setHorizontalTextPosition(SwingConstants.LEADING);
        // Starts with every folder selected.
        jFolderSelecter.selectAll(true);

        jTxt_Search.setHintText(dfcutil.getString("Search flow by name, support *"));

        // The toolbar holds only the search field, the waiting panel wraps the scrolled table, and
        // the page navigator sits at the bottom.
        mainBox.add(MBox.createToolBar(22, new Component[]{jTxt_Search}));
        jWaitPanel = new JWaitingPanel(new JScrollPane(jTbl_Stastic));
        mainBox.add(jWaitPanel);
        mainBox.add(jPage);

        // A 1x1 grid makes the box fill the whole dock view.
        this.setLayout(new GridLayout(1, 1));
        this.add(mainBox);

        return mainBox;
    }


    /**
     * Empties the table before the first page load.
     */
    public synchronized void showViewLater() {
        this.clearData();
        this.refreshCurrentPage();
    }

    /**
     * Removes row 0 repeatedly until the model is empty, so the selection is dropped as well.
     */
    public void clearData() {
        while (_model.getRowCount() > 0) {
            _model.removeRow(0);
        }
    }

    /**
     * Builds a filter from the trimmed search text and the folders chosen in jFolderSelecter.
     */
    public FlowFilter getFlowFilter() {
        FlowFilter filter = new FlowFilter(jTxt_Search.getText().trim());
        filter.setSelectFolders(jFolderSelecter.getSelectFolders());
        return filter;
    }

    /**
     * Takes a snapshot of the selection before clearData drops it. A multi-row selection is
     * restored row by row, and a single cell is restored by its row, while the unchanged column
     * selection keeps the same count cell highlighted. Restoring goes by row index, not flow
     * identity, so if the order changes the selection lands on whatever flow is now at that index.
     */
    public void showViewData(final List<EFlowStastic> lstStastics) {
        // The list travels as parameter 0 of the USRunnable and is read back with getParam(0) on
        // the event thread.
        SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[]{lstStastics}) {
            @Override
            public void run() {
                int[] selRows = jTbl_Stastic.getSelectedRows();
                int[] selCols = jTbl_Stastic.getSelectedColumns();
                Point ptsel = getSelectedCell();

                List<EFlowStastic> lstStastics = (List<EFlowStastic>) this.getParam(0);
                try {
                    clearData();
                    // A null or empty page leaves the table empty. The finally block still
                    // restores the selection and hides the overlay.
                    if (ToolUtilities.isCollectionEmpty(lstStastics)) {
                        return;
                    }

                    for (EFlowStastic stastic : lstStastics) {
                        try {
                            // Each row is added in its own try, so one bad entry is printed and
                            // the rest still show.
                            addRow(stastic);
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }

                    // Runs after all rows are added, so the widths follow the new content.
                    GuiUtil.adjustTableColumnWidth(jTbl_Stastic, 200, false);
                } finally {
                    // A single selected row is handled by the ptsel branch, which restores that
                    // row.
                    if (selRows != null && selRows.length > 1) {
                        for (int row : selRows) {
                            jTbl_Stastic.getSelectionModel().addSelectionInterval(row, row);
                        }
                    } else if (ptsel != null) {
                        jTbl_Stastic.getSelectionModel().setSelectionInterval(ptsel.y, ptsel.y);
                    }
                    // Hides the overlay shown by fireRefreshSignal.
                    jWaitPanel.showMainPanel();
                }
            }
        });
    }


    /**
     * Turns one statistics record into a row in _col_* order. Status is chosen by precedence: a
     * center that is not OK gives STATUS_ERROR, then initial, switching, terminating and
     * suspended, and only then running or stopped. For example, a flow that is both switching and
     * running shows the switching icon. Stream flows show "-" for both times.
     */
    public void addRow(EFlowStastic coreStastic) {
        String opTime = ToolUtilities.time2String(coreStastic.getOptime(), false);
        String appTime = ToolUtilities.time2String(coreStastic.getAppOptime(), false);
        if (coreStastic.getFlowMo().isStreamFlow()) {
            opTime = "-";
            appTime = "-";
        }
        int status = STATUS_STOP;
        if (!coreStastic.isCenterOK()) {
            status = STATUS_ERROR;
        } else if (coreStastic.isInitial()) {
            status = STATUS_INITIAL;
        } else if (coreStastic.isSwitching()) {
            status = STATUS_SWITCHING;
        } else if (coreStastic.isTerminating()) {
            status = STATUS_TERMATING;
        } else if (coreStastic.getFlowMo().isSuspend()) {
            status = STATUS_SUSPEND;
        } else {
            status = coreStastic.isRunning() ? STATUS_RUNING : STATUS_STOP;
        }
        _model.addRow(new Object[]{coreStastic.getFlowMo(), opTime, appTime
                , status
                , coreStastic.getChecking(), coreStastic.getPooling()
                , coreStastic.getRunning(), coreStastic.getSuspend()
                , coreStastic.getRun_Failed(), coreStastic.getRun_Terminated()
                , coreStastic.getRun_IgnoreFail(), coreStastic.getRun_OK(), coreStastic.getWaiting()
                , coreStastic.getTotal()
        });
    }

    /**
     * Shared listener for the folder button and every popup item. Any exception from an action is
     * shown in an error dialog rather than propagated.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_SelectFolder) {
                this.OnSelectFolder();
            } else if (e.getSource() == jMItem_Suspend) {
                this.OnSuspend();
            } else if (e.getSource() == jMItem_StopFlow) {
                this.OnStop();
            } else if (e.getSource() == jMItem_StartFlow) {
                this.OnStart();
            } else if (e.getSource() == jMItem_ClearAllErrorRunStatus) {
                this.OnResetAllErrorNodes(false);
            } else if (e.getSource() == jMItem_ClearAllRunStatus) {
                this.OnResetAllErrorNodes(true);
            } else if (e.getSource() == jMItem_ForceChangeOptime) {
                this.OnForceChangeOptime();
            } else if (e.getSource() == jMItem_SelectOnTree) {
                this.OnSelectOnTree();
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }


    /**
     * The time dialog is preset with the server optime of the first selected flow. After OK, the
     * chosen time is sent to every selected non-stream flow, each as its own asynchronous call
     * with a null progress argument.
     */
    public void OnForceChangeOptime() throws Exception {
        List<EFlowMo> selFlows = this.getSelectFlows();
        if (ToolUtilities.isObjectEmpty(selFlows)) {
            return;
        }
        long sampleTime = dfcutil.getDfcIntf().getEFlowOptime(selFlows.get(0).getRDN());

        JOpTimePanel opTimePanel = JOpTimePanel.newFlowTimePanel(true);
        opTimePanel.setOpTime(sampleTime);
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, this, dfcutil.getInstance(), true);
        dlg.setModal(true);
        dlg.pack();
        dlg.show();
        if (!dlg.isOK()) {
            return;
        }
        long lNewOptime = opTimePanel.getOpTime();

        for (EFlowMo flow : selFlows) {
            if (flow.isStreamFlow()) {
                continue; //不能对Stream Flow 强制时钟变化
            }
            ToolUtilities.asynCallFunction(this, "_doForceChangeOptimeg", new Object[]{null, flow.getRDN(), lNewOptime});
        }
    }

    /**
     * Failures are written to the console with the flow name and not rethrown, so one flow's error
     * does not stop the others. A failed name lookup is itself caught and printed.
     */
    public void _doForceChangeOptimeg(ProgressControllerFEImpl prog, String flowRDN, long newOptime) throws Throwable {
        try {
            dfcutil.getDfcIntf().switchEFlowPeriodic(flowRDN, newOptime);
        } catch (Throwable err) {
            try {
                EFlowMo flow = (EFlowMo) dfcutil.getDfcIntf().getMo(flowRDN);
                dfcutil.printlnConsoleError(dfcutil.getString("Failed to switch flow optime") + " : " + flow.getName() + ". " + ToolUtilities.getExceptionMessage(err, true));
            } catch (Throwable err2) {
                err2.printStackTrace();
            }
            err.printStackTrace();
        }
    }


    /**
     * Passes the inverse of the first selected flow's active flag to every selected flow, so a
     * mixed selection ends in one state. OnRightClick labels the item from that same first flow.
     * With no selection, get(0) throws, and actionPerformed shows the error.
     */
    public void OnSuspend() throws Exception {
        List<EFlowMo> selFlows = this.getSelectFlows();
        boolean firstActive = selFlows.get(0).isActive();
        for (EFlowMo flow : selFlows) {
            dfcutil.getDfcIntf().updateEFlow_SetActiveSuspend(flow.getRDN(), !firstActive);
        }
    }

    /**
     * volatile, so a write from flowTreeNeedChange is visible on whichever thread OnSelectFolder
     * runs.
     */
    volatile boolean _blNeedReloadFlowTree = true;

    /**
     * Registered in initGuiEventLsnr for folder create, update and delete notifications; the event
     * itself is not read.
     */
    public void flowTreeNeedChange(GuiEvent evt) {
        _blNeedReloadFlowTree = true;
    }

    /**
     * Reloads the folder tree only when flagged, under a wait cursor. If reloadData throws, the
     * finally block restores the cursor and the flag stays set, so the next press tries again. The
     * popup opens 22 pixels below the button's top edge.
     */
    public void OnSelectFolder() {

        if (_blNeedReloadFlowTree) {
            GuiUtil.setWaitCursor(this);
            try {
                jFolderSelecter.reloadData();
            } finally {
                GuiUtil.setDefaultCursor(this);
            }
            _blNeedReloadFlowTree = false;
        }
        JPopupMenu pop = new JPopupMenu();
        pop.add(jFolderSelecter);
        pop.pack();
        pop.show(jBtn_SelectFolder, 0, 22);
    }

    /**
     * Each selected flow gets its own asynchronous terminate call. The catch logs failures that
     * surface from the call to asynCallFunction and moves on to the next flow. A final
     * asynchronous call on this panel then receives the whole list.
     */
    public void OnStop() throws Exception {
        List<EFlowMo> selFlows = this.getSelectFlows();
        if (ToolUtilities.isObjectEmpty(selFlows)) {
            return;
        }
        for (EFlowMo flow : selFlows) {
            try {
                ToolUtilities.asynCallFunction(dfcutil.getDfcIntf(), "terminateEFlow", new Object[]{flow.getRDN(), true});
            } catch (Throwable exp) {
                dfcutil.printlnConsoleError(dfcutil.getString("Failed to stop flow") + " : " + flow.getName() + ". " + dfcutil.getString("Because") + " : " + exp.getMessage());
                exp.printStackTrace();
            }
        }
        ToolUtilities.asynCallFunction(this, "doStoplow", new Object[]{selFlows});
    }

    /**
     * One asynchronous task starts all selected flows in turn, through doStartFlow.
     */
    public void OnStart() throws Exception {
        final List<EFlowMo> selFlows = this.getSelectFlows();
        if (!ToolUtilities.isObjectEmpty(selFlows)) {
            ToolUtilities.asynCallFunction(this, "doStartFlow", new Object[]{selFlows});
        }
    }

    /**
     * Runs off the event thread. A flow that fails to start is logged, and the loop continues with
     * the next.
     */
    public void doStartFlow(List<EFlowMo> flows) {
        for (EFlowMo flow : flows) {
            try {
                dfcutil.getDfcIntf().startEFlow(flow.getRDN(), null);
            } catch (Exception exp) {
                dfcutil.printlnConsoleError(dfcutil.getString("Failed to start flow") + " : " + flow.getName() + ". " + dfcutil.getString("Because") + " : " + exp.getMessage());
                exp.printStackTrace();
            }
        }

    }

    /**
     * Only the reset that also covers succeeded nodes asks for confirmation; any answer other than
     * 0 (YES_OPTION) cancels. The asynchronous task re-reads the table selection when it runs
     * rather than receiving selFlows.
     */
    public void OnResetAllErrorNodes(boolean blResetSuccessFinished) throws Exception {
        List<EFlowMo> selFlows = this.getSelectFlows();
        if (ToolUtilities.isObjectEmpty(selFlows)) {
            return;
        }

        if (blResetSuccessFinished) {
            if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Do you want to reset all run status") + "?\n" + (blResetSuccessFinished ? dfcutil.getString("Even if it is run finished") + "?" : ""), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
                return;
            }
        }
        ToolUtilities.asynCallFunction(this, "_doResetAllNodes", new Object[]{blResetSuccessFinished});
    }

    /**
     * Uses only the first selected row; OnRightClick offers this item only for a single selection.
     */
    public void OnSelectOnTree() {
        EFlowMo coreRoot = this.getSelectCoreRoot();
        if (coreRoot == null) {
            return;
        }
        try {
            SvGuiUtil.selectEFlowOnTree(coreRoot.getRDN());
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }


    /**
     * The reason string includes the current user. The last argument is true only for the
     * error-only reset. A failure on one flow is logged and the loop goes on.
     */
    public void _doResetAllNodes(boolean blResetSuccessFinished) throws Exception {
        List<EFlowMo> selFlows = this.getSelectFlows();
        for (EFlowMo flow : selFlows) {
            try {
                dfcutil.getDfcIntf().resetAllEFlowNodes(flow.getRDN(), dfcutil.getString("Reset by user") + " : " + dfcutil.getUser(), !blResetSuccessFinished);
            } catch (Throwable err) {
                dfcutil.printlnConsoleError(dfcutil.getString("Failed to reset flow") + " - " + flow.getNameText() + " : " + err.getMessage());
            }
        }
    }

    /**
     * Existing listeners are removed first, so repeated calls do not register duplicates. All
     * three folder events reach flowTreeNeedChange by method name, so renaming that method
     * silently breaks the link.
     */
    @Override
    public void initGuiEventLsnr() {
        dfcutil.removeAllListenerOfComponent(this);
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_FOLDER_CREATED, this, "flowTreeNeedChange");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_FOLDER_UPDATED, this, "flowTreeNeedChange");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_FOLDER_DELETED, this, "flowTreeNeedChange");
    }

    /**
     * The refresh thread starts lazily, the first time the docked view is shown.
     */
    @Override
    public void OnShowThis(DockableState newState) {
        super.OnShowThis(newState);
        initRefreshThread();
    }


    /**
     * Returns a Point with x = column and y = row of the first selected cell, or null when nothing
     * is selected.
     */
    public Point getSelectedCell() {
        int iCol = jTbl_Stastic.getSelectedColumn();
        int iRow = jTbl_Stastic.getSelectedRow();
        if (iCol < 0 || iRow < 0) {
            return null;
        }
        return new Point(iCol, iRow);
    }

    /**
     * The first selected row's EFlowMo, or null when no row is selected.
     */
    public EFlowMo getSelectCoreRoot() {
        int iRow = jTbl_Stastic.getSelectedRow();
        if (iRow < 0) {
            return null;
        }
        return (EFlowMo) _model.getValueAt(iRow, _col_Data);
    }

    /**
     * Rows come back in ascending index order, so element 0 is the topmost selected flow used by
     * OnSuspend and OnForceChangeOptime.
     */
    public List<EFlowMo> getSelectFlows() {
        List<EFlowMo> lst = new ArrayList<>();
        int[] selRows = jTbl_Stastic.getSelectedRows();
        if (selRows == null) {
            return lst;
        }
        for (int row : selRows) {
            lst.add((EFlowMo) _model.getValueAt(row, _col_Data));
        }
        return lst;
    }

    /**
     * Maps the selected count column to the status code sent with the node-table event. For
     * example, a click on the Failed column yields 6 and one on Total yields 1. Columns 0 to 3
     * return -1, which makes OnMouseClick do nothing.
     */
    public int getSelectCmbStatus() {
        int iCol = jTbl_Stastic.getSelectedColumn();
        if (iCol < 0) {
            return -1;
        }
        switch (iCol) {
            case _col_Checking:
                return 10;
            case _col_Pooling:
                return 3;
            case _col_Running:
                return 4;
            case _col_Suspend:
                return 2;
            case _col_Failed:
                return 6;
            case _col_Terminated:
                return 8;
            case _col_IgnoreFail:
                return 7;
            case _col_RunOK:
                return 5;
            case _col_Waiting:
                return 9;
            case _col_Total:
                return 1;
            default:
                return -1;
        }
    }


    /**
     * Opens the node table view through an asynchronous GUI event, passing the first selected flow
     * and the status code of the selected column.
     */
    public void OnMouseClick() {
        EFlowMo coreRoot = getSelectCoreRoot();
        int iCmbStatus = getSelectCmbStatus();
        if (coreRoot == null || iCmbStatus < 0) {
            return;
        }
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND,"ACT_CMD_VIEW_EFLOW_NODE_TABLE", AllGuiEvents.SHOW_EFLOW_NODE_TABLE_WITH_STATUS, coreRoot, iCmbStatus);
    }


    /**
     * The items are created once and reused in each new popup. jMItem_Suspend has its text and
     * icon swapped each time to match the first selected flow.
     */
    public ImageIcon _icon_powerOff = GuiResource.getIcon("dfc/power_off_16.png");
    public ImageIcon _icon_powerOn = GuiResource.getIcon("dfc/power_on_16.png");
    public JMenuItem jMItem_Suspend = GuiUtil.createMenuItem(dfcutil.getString("Suspend Flow"), _icon_powerOff, this);
    public JMenuItem jMItem_StopFlow = GuiUtil.createMenuItem(dfcutil.getString("Terminate Data Flow"), GuiResource.getIcon("stop_16.png"), this);
    public JMenuItem jMItem_StartFlow = GuiUtil.createMenuItem(dfcutil.getString("Startup Data Flow"), GuiResource.getIcon("start_16.png"), this);
    public JMenuItem jMItem_SelectOnTree = GuiUtil.createMenuItem(dfcutil.getString("Select On Tree"), GuiResource.getIcon("dfc/synchronize.png"), this);
    public JMenuItem jMItem_ForceChangeOptime = GuiUtil.createMenuItem("dfc/clock_blue_16.png", dfcutil.getString("Force Change OPTIME"), this);
    public JMenuItem jMItem_ClearAllErrorRunStatus = GuiUtil.createMenuItem("dfc/clear_16.png", dfcutil.getString("Reset All Error Run Status"), this);
    public JMenuItem jMItem_ClearAllRunStatus = GuiUtil.createMenuItem("dfc/warning_16.png", dfcutil.getString("Reset All Run Status(Include Succeed)"), this);

    /**
     * Acts on the current selection. FLOW_CONTROL gates suspend, stop, start and optime change.
     * Select On Tree appears only for a single flow, each reset item has its own privilege, and
     * agent allocation needs SET_AGENT_OF_NODE.
     */
    public void OnRightClick(MouseEvent evt) {
        List<EFlowMo> selFlows = getSelectFlows();
        if (selFlows.isEmpty()) {
            return;
        }
        boolean isMulti = selFlows.size() > 1;

        JPopupMenu pop = new JPopupMenu();

        if (smGuiUtil.hasPrivilege("FLOW_CONTROL")) {
            if (selFlows.get(0).isActive()) {
                jMItem_Suspend.setText(dfcutil.getString("Suspend Flow"));
                jMItem_Suspend.setIcon(_icon_powerOff);
            } else {
                jMItem_Suspend.setText(dfcutil.getString("Activate Flow"));
                jMItem_Suspend.setIcon(_icon_powerOn);
            }
            pop.add(jMItem_Suspend);
        }

        if (smGuiUtil.hasPrivilege("FLOW_CONTROL")) {
            pop.add(jMItem_StopFlow);
            pop.add(jMItem_StartFlow);
        }
        if (smGuiUtil.hasPrivilege("FLOW_CONTROL")) {
            pop.addSeparator();
            pop.add(jMItem_ForceChangeOptime);  //多个的时候也支持，选择时间后，多个都变化
        }
        if (!isMulti) {
            pop.add(jMItem_SelectOnTree);
        }
        if (smGuiUtil.hasPrivilege("FLOW_RESET_ERROR")) {
            pop.addSeparator();
            pop.add(jMItem_ClearAllErrorRunStatus);
        }
        if (smGuiUtil.hasPrivilege("FLOW_RESET_ALL")) {
            pop.add(jMItem_ClearAllRunStatus);
        }

        if (smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE")) {
            pop.addSeparator();
            createRMenu_ChangeAgent(pop);
        }
        // The popup opens at the click point inside the table.
        pop.show(jTbl_Stastic, evt.getX(), evt.getY());

    }

    /**
     * Searches only the rows of the loaded page, matching by RDN. On a match it selects that row's
     * Total cell, scrolls to it and opens the node table with the Total code, as a click would.
     * With no match it does nothing.
     */
    public void showFlow(EFlowMo showflow) {
        if (showflow == null) {
            return;
        }
        for (int i = 0; i < _model.getRowCount(); i++) {
            EFlowMo flow = (EFlowMo) _model.getValueAt(i, _col_Data);
            if (ToolUtilities.isStringEqual(flow.getRDN(), showflow.getRDN())) {
                jTbl_Stastic.setRowSelectionInterval(i, i);
                jTbl_Stastic.setColumnSelectionInterval(_col_Total, _col_Total);
                jTbl_Stastic.scrollRectToVisible(jTbl_Stastic.getCellRect(i, _col_Total, false));
                OnMouseClick();
                return;
            }
        }
    }

    /**
     * The item carries the first selected flow, whose flow type limits the agent choices. The
     * chosen agents are then applied by _doChangeAgent to every flow selected when it runs. A null
     * list from showPop means the user cancelled.
     */
    public void createRMenu_ChangeAgent(JPopupMenu jPop) {
        EFlowMo flow = this.getSelectCoreRoot();
        if (flow == null) {
            return;
        }

        if (!smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE")) {
            return;
        }
        GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem(dfcutil.getString("Allocate Agent"), GuiResource.getIcon("dfc/deamon.png"));
        item.setUserObject(flow);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    EFlowMo flow = (EFlowMo) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
                    List<String> agts = JAgentSelectPanel.showPop(EFlowMonitorPanel.this, flow.getFlowType(), null);
                    if (agts == null) {
                        return;
                    }
                    try {
                        // The wait dialog calls OnChangeAgent on this panel by name, with the
                        // chosen agent list.
                        JWaitDialog.showWaitDialog(dfcutil.getString("Allocate Agent"), EFlowMonitorPanel.this, EFlowMonitorPanel.this, "OnChangeAgent", new Object[]{agts});
                    } catch (Exception exp) {
                        DetailErrorMsg.showError(EFlowMonitorPanel.this, exp);
                    }
                } catch (Exception exp) {
                    DetailErrorMsg.showError(EFlowMonitorPanel.this, exp);
                }
            }
        });
        jPop.add(item);
    }

    /**
     * Starts a progress dialog that calls _doChangeAgent by name and supplies the progress
     * controller as its first argument.
     */
    public void OnChangeAgent(List<String> agents) throws Exception {
        ProgressCtrlUtil.startProgressDialog(this,
                dfcutil.getString("Allocate Agent") + " ... ",
                this, "_doChangeAgent", new Object[]{agents});
    }

    /**
     * Splits 0 to 100 evenly across the flows with integer division. With 3 flows the slices are
     * 0-33, 33-66 and 66-100. Cancellation is checked before each flow, and the finally block
     * stops the progress even on an empty selection or an exception.
     */
    public void _doChangeAgent(ProgressControllerFEImpl prog, List<String> agents) throws Exception {
        try {
            List<EFlowMo> lstFlows = getSelectFlows();
            if (ToolUtilities.isObjectEmpty(lstFlows)) {
                return;
            }

            for (int i = 0; i < lstFlows.size(); i++) {
                ProgressCtrlUtil.assertCancel(prog);

                EFlowMo flow = lstFlows.get(i);
                SrvProgressIntf srvProg = dfcutil.getDfcIntf().changeWholeEFlowAgent(flow.getRDN(), agents);
                ChildProgress childProg = new ChildProgress(i * 100 / lstFlows.size(), (i + 1) * 100 / lstFlows.size(), prog);
                // The server task's progress is mapped into this flow's slice of the overall bar.
                ProgressCtrlUtil.startPollingServerProgress(srvProg, childProg);
            }
        } finally {
            ProgressCtrlUtil.sendStopProcess(prog);
        }
    }


}
