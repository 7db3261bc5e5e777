/*
 * Shows a table of per-flow run counts for the current custom view and lets the user open detail
 * tables or act on the selected flows. A background thread wakes every 2 seconds, or at once when
 * signalled through _refreshLock. While the panel is visible, it queries the server with a filter
 * built from the search text and folder selection. The rows are then rebuilt on the Swing event
 * thread, and the earlier selection is restored. The current view is shared between the event
 * thread, GUI event handlers and the refresh thread through synchronized accessors. Left-pressing
 * a count cell opens a status-filtered detail view, and right-pressing builds a menu whose entries
 * depend on privileges. Those actions run on the selected flows, mostly asynchronously and with
 * per-flow error reporting.
 */
package com.telrito.dfc.gui.CustomView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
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
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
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
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.customizePsmView.CView;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * Dockable panel that is also the ActionListener for the folder button and for every popup menu
 * item; actionPerformed tells them apart by event source.
 */
public class CViewStasticPanel extends DFCBaseDockView implements ActionListener {

    /**
     * Column titles in model order; this order must match the _col_ constants and the value array
     * built in addRow, and each title is translated through dfcutil.getString when its column is
     * added.
     */
    public String[] _header = {"Data Flow", "OpTime", "AppOptime", "Status", "Start Condition", "Pooling", "Running", "Suspend", "Failed", "Terminated", "Ignore Fail", "Run OK", "Waiting", "Total"};

    /**
     * Column indexes used both on the model and on the table's column model; jbInit disables
     * header reordering, so view and model column indexes stay equal and getSelectedColumn can be
     * compared with these constants directly.
     */
    public final static int _col_Data = 0;
    public final static int _col_Optime = 1;
    public final static int _col_AppOptime = 2;
    public final static int _col_Status = 3;
    public final static int _col_Checking = 4;
    public final static int _col_Pooling = 5;
    public final static int _col_Running = 6;
    public final static int _col_Suspend = 7;
    public final static int _col_Failed = 8;
    public final static int _col_Terminated = 9;
    public final static int _col_IgnoreFail = 10;
    public final static int _col_RunOK = 11;
    public final static int _col_Waiting = 12;
    public final static int _col_Total = 13;

    /**
     * Column 0 of every row holds the DCoreRoot flow object itself rather than text, which is why
     * getSelectFlows, getSelectCoreRoot and showFlow can cast it back.
     */
    public SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();

    public JTable jTbl_Stastic = new JTable(_model);
    public JWaitingPanel jWaitPanel = null;
    public JTextField_Search jTxt_Search = new JTextField_Search();
    /**
     * Registers this panel as listener, so a press reaches actionPerformed and then
     * OnSelectFolder.
     */
    public JButton jBtn_SelectFolder = GuiUtil.createToolButton("down2.png", dfcutil.getString("Select Flow Folder"), this);
    /**
     * Holds the folder selection that getFlowFilter reads on every refresh; its tree data is
     * reloaded only when _blNeedReloadFlowTree says folders changed.
     */
    FlowFolderSelecter jFolderSelecter = new FlowFolderSelecter();

    /**
     * Builds the UI first so that jWaitPanel exists before showViewLater calls fireRefreshSignal;
     * the refresh thread itself starts only later, in OnShowThis, so nothing is loaded while the
     * panel has never been shown.
     */
    public CViewStasticPanel() {
        getDockKey().setFloatEnabled(true);
        getDockKey().setIcon(GuiResource.getIcon("dfc/stastic_table_16.png"));
        getDockKey().setName(dfcutil.getString("ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC"));
        jbInit();

        try {
            showViewLater(dfcutil.getDfcIntf().getSystemView());
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }

    /**
     * Each column receives its own instance of this renderer, so icons and colors set for one
     * column do not carry over into cells of another column.
     */
    public class MyRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The super call sets the text and default colors from the value; renderTable then
            // overrides background, icon, text and border, so it must come second.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            renderTable(this, table, value, isSelected, hasFocus, row, column);
            return this;
        }
    }

    public void renderTable(MyRenderer renderer, JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Selected rows get this light background instead of the table's selection color, and
        // every other row is reset to white because the renderer instance is reused from cell to
        // cell.
        Color selBkgColor = new Color(0xF5F1FF);
        boolean isRowSelect = table.isRowSelected(row);

        if (isRowSelect)
            renderer.setBackground(selBkgColor);
        else
            renderer.setBackground(Color.white);

        Color suspendColor = new Color(200, 200, 255);

        Color waitingColor = new Color(230, 200, 180);
        Color terminateColor = new Color(0xFF96DC);

        // The flow column is recognised by the type of its value rather than by column index; the
        // icon depends on whether the flow is scheduled, stream or neither.
        if (value != null && value instanceof DCoreRoot) {
            DCoreRoot flow = (DCoreRoot) value;
            renderer.setText(flow.getNameText());
            if (flow.isScheduledFlow())
                renderer.setIcon(GuiResource.getIcon("dfc/scheduled_flow.png"));
            else if (flow.isStreamFlow())
                renderer.setIcon(GuiResource.getIcon("dfc/stream_flow.png"));
            else
                renderer.setIcon(GuiResource.getIcon("etl/sequence_16.png"));
        } else if (column == _col_Status) {
            renderer.setText("");
            // Reads the status code that addRow stored, falling back to STATUS_STOP when the value
            // is not an integer; the text is blanked so only the icon shows in this narrow column.
            int status = ToolUtilities.getInteger(value, STATUS_STOP);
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
            }
            // Small left inset so the status icon does not touch the cell edge.
            renderer.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
        } else {
            // Non-numeric values become -1, and only counts above zero get a color. For example,
            // Failed = 3 paints the cell red, while Failed = 0 leaves it white, or the selection
            // tint on a selected row.
            int iValue = ToolUtilities.getInteger(value, -1);
            if (iValue > 0) {
                switch (column) {
                    case _col_Checking:
                        renderer.setBackground(Color.pink);
                        break;
                    case _col_Pooling:
                        renderer.setBackground(Color.blue);
                        break;
                    case _col_Running:
                        renderer.setBackground(Color.yellow);
                        break;
                    case _col_Suspend:
                        renderer.setBackground(suspendColor);
                        break;
                    case _col_Failed:
                        renderer.setBackground(Color.red);
                        break;
                    case _col_Terminated:
                        renderer.setBackground(terminateColor);
                        break;
                    case _col_IgnoreFail:
                        renderer.setBackground(Color.orange);
                        break;
                    case _col_RunOK:
                        renderer.setBackground(Color.green);
                        break;
                    case _col_Waiting:
                        renderer.setBackground(waitingColor);
                        break;
                    case _col_Total:
                        // Total cells with a positive count use white text on gray so the number
                        // stays readable.
                        renderer.setForeground(Color.white);
                        renderer.setBackground(Color.gray);
                        break;
                }

            }
            // DefaultTableCellRenderer.setForeground also stores the color as the unselected
            // foreground, so the super call does not undo an earlier white. Resetting to black for
            // a total of zero or below keeps the white from leaking into later rows of this
            // column.
            if (column == _col_Total && iValue <= 0)
                renderer.setForeground(Color.black);
        }


        // Count cells (columns after Status) get a thick frame only when exactly one row is
        // selected, marking the cell that a left press turns into a detail-table request.
        final Color rectColor = new Color(0xFF467D);
        if (isSelected && column > _col_Status && table.getSelectedRowCount() == 1) {
            renderer.setBorder(BorderFactory.createLineBorder(rectColor, 2));
        }
    }


    /**
     * Monitor for the refresh thread: the thread waits on it with a timeout, and fireRefreshSignal
     * calls notifyAll to wake it early.
     */
    protected String _refreshLock = "REFRESH LOCK";

    /**
     * Shows the waiting overlay before signalling; showViewData puts the main panel back in its
     * finally block once the rows are rebuilt.
     */
    public void fireRefreshSignal() {
        jWaitPanel.showWaitPanel();
        synchronized (_refreshLock) {
            _refreshLock.notifyAll();
        }
    }

    /**
     * Endless loop that waits up to 2 seconds or until signalled, then reloads the current view.
     * An interrupt ends the loop; any error thrown by a reload is printed, and the loop continues
     * with the next pass.
     */
    Thread _refreshThread = new Thread("CView Stastic Refresh Thread") {
        public void run() {
            while (true) {
                synchronized (_refreshLock) {
                    try {
                        _refreshLock.wait(2 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // Sets the plugin agent manager's loader on this thread before each query.
                JPluginAgentMgr.getInstance().setCurrenThreadLoader();

                try {
                    // Skips the server query while the panel is not visible, but keeps looping so
                    // the data refreshes again once it is shown.
                    if (GuiUtil.isComponentVisible(CViewStasticPanel.this)) {
                        showView(getCurrView());
                    }
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }
        }
    };

    /**
     * Synchronized with an isAlive check so that repeated OnShowThis calls start the single
     * refresh thread only once while it runs.
     */
    synchronized protected void initRefreshThread() {
        if (!_refreshThread.isAlive())
            _refreshThread.start();

    }

    /**
     * Columns must be added to the model before the column-model loop below, because getColumn(i)
     * needs the columns to exist.
     */
    public Box jbInit() {
        Box mainBox = Box.createVerticalBox();

        for (int i = 0; i < _header.length; i++) {
            _model.addColumn(dfcutil.getString(_header[i]));
        }

        for (int i = 0; i < _header.length; i++) {
            jTbl_Stastic.getColumnModel().getColumn(i).setCellRenderer(new MyRenderer());
            // Every count column from Start Condition to Total is capped at 55 pixels; the time
            // and status columns get their own caps just after.
            if (i >= _col_Checking)
                jTbl_Stastic.getColumnModel().getColumn(i).setMaxWidth(55);
        }

        jTbl_Stastic.getColumnModel().getColumn(_col_Optime).setMaxWidth(110);
        jTbl_Stastic.getColumnModel().getColumn(_col_AppOptime).setMaxWidth(110);
        jTbl_Stastic.getColumnModel().getColumn(_col_Status).setMaxWidth(30);
        jTbl_Stastic.setCellSelectionEnabled(true);
        // Reacts on press rather than click: the left button opens the detail table for the
        // selected cell, and the right button opens the flow menu.
        jTbl_Stastic.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                e.consume();
                if (e.getButton() == MouseEvent.BUTTON1) {
                    OnMouseClick();
                } else if (e.getButton() == MouseEvent.BUTTON3) {
                    OnRightClick(e);
                }
            }
        });


        // Disabling reordering keeps the _col_ constants valid as view column indexes.
        jTbl_Stastic.getTableHeader().setReorderingAllowed(false);
        jTbl_Stastic.setRowHeight(23);
        jTbl_Stastic.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTbl_Stastic.setCursor(new Cursor(Cursor.HAND_CURSOR));

        jBtn_SelectFolder.setText(dfcutil.getString("Select Flow Folder") + "  ");
        jBtn_SelectFolder.setHorizontalTextPosition(SwingConstants.LEADING);
        // All folders start selected, so the first filter does not narrow the flows by folder.
        jFolderSelecter.selectAll(true);

        mainBox.add(MBox.createToolBar(22, new Component[]{new JLabel(GuiResource.getIcon("select_folder.png")),
                MBox.HStrut(1), jBtn_SelectFolder, MBox.HSeperator(),
                jTxt_Search}));

        // The wait panel wraps the scroll pane so that fireRefreshSignal and showViewData can
        // switch between the waiting overlay and the table.
        jWaitPanel = new JWaitingPanel(new JScrollPane(jTbl_Stastic));
        mainBox.add(jWaitPanel);

        this.setLayout(new GridLayout(1, 1));
        this.add(mainBox);
        return mainBox;
    }

    /**
     * Written from the event thread and read by the refresh thread, so it is only touched through
     * the synchronized getter and setter.
     */
    protected CView _currView = null;

    /**
     * Status codes that addRow stores in the Status column and that renderTable maps to icons.
     */
    public static final int STATUS_STOP = 1;
    public static final int STATUS_RUNING = 2;
    public static final int STATUS_SUSPEND = 3;

    public synchronized CView getCurrView() {
        return _currView;
    }

    public synchronized void setCurrView(CView currView) {
        this._currView = currView;
    }

    /**
     * Clears the old rows at once so data from the previous view is not shown while the new query
     * runs, then wakes the refresh thread.
     */
    public synchronized void showViewLater(CView view) {
        setCurrView(view);
        clearData();
        fireRefreshSignal();
    }

    /**
     * Removes row 0 repeatedly until the model is empty.
     */
    public void clearData() {
        while (_model.getRowCount() > 0)
            _model.removeRow(0);
    }

    /**
     * Rebuilt on each refresh, so newly typed search text or a changed folder selection takes
     * effect on the next pass, within about 2 seconds.
     */
    public FlowFilter getFlowFilter() {
        FlowFilter filter = new FlowFilter(jTxt_Search.getText().trim());
        filter.setSelectFolders(jFolderSelecter.getSelectFolders());

        return filter;
    }

    /**
     * Runs on the refresh thread and blocks on the server query. A null view goes to
     * showViewData(null), which just empties the table.
     */
    public void showView(CView view) throws Exception {
        setCurrView(view);
        CView loadView = view;
        if (loadView == null) {
            showViewData(null);
        } else {
            FlowFilter filter = getFlowFilter();
            List<DCoreStastic> lstStastic = dfcutil.getDfcIntf().queryViewStastic(loadView, filter);
            // If another view was set while the query ran, these results belong to the old view;
            // they are dropped and a refresh is signalled so the newer view is loaded on a later
            // pass.
            if (!loadView.equals(getCurrView())) {
                fireRefreshSignal();
                return;
            }
            showViewData(lstStastic);
        }
    }


    /**
     * Hands the list to the event thread through invokeLater; the list travels as parameter 0 of
     * the USRunnable and is read back with getParam(0).
     */
    public void showViewData(final List<DCoreStastic> lstStastics) {
        SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[]{lstStastics}) {
            @Override
            public void run() {
                // Selection is captured before clearData because removing all rows also clears the
                // table selection.
                int[] selRows = jTbl_Stastic.getSelectedRows();
                jTbl_Stastic.getSelectedColumns();
                Point ptsel = getSelectedCell();

                List<DCoreStastic> lstStastics = (List<DCoreStastic>) getParam(0);
                try {
                    clearData();
                    // A null or empty list leaves the table empty; the finally block still runs,
                    // so the wait overlay is removed.
                    if (ToolUtilities.isCollectionEmpty(lstStastics)) return;


                    for (DCoreStastic stastic : lstStastics) {
                        // Each row is added in its own try, so one bad statistic does not stop the
                        // rest from being listed.
                        try {
                            addRow(stastic);
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                    GuiUtil.adjustTableColumnWidth(jTbl_Stastic, 200, false);
                } finally {
                    // Selection is restored by row position, not by flow. Several rows are
                    // re-added one by one, while a single selected cell restores only its row (the
                    // Point's y).
                    if (selRows != null && selRows.length > 1) {
                        for (int row : selRows)
                            jTbl_Stastic.getSelectionModel().addSelectionInterval(row, row);
                    } else if (ptsel != null) {
                        jTbl_Stastic.getSelectionModel().setSelectionInterval(ptsel.y, ptsel.y);
                    }
                    // Always switches back from the waiting overlay, whether or not rows were
                    // added.
                    jWaitPanel.showMainPanel();
                }
            }
        });
    }

    /**
     * Builds one model row whose value order must match _header; the op times are formatted with
     * the flow's periodic setting.
     */
    public void addRow(DCoreStastic coreStastic) {
        String opTime = DCoreCacheNode.getOpTimeText(coreStastic.getFlowMo().getPeriodic(), coreStastic.getFlowMo().getOpTime());
        String appTime = DCoreCacheNode.getOpTimeText(coreStastic.getFlowMo().getPeriodic(), coreStastic.getFlowMo().getAppOpTime());

        // Stream flows show "-" instead of formatted op times.
        if (coreStastic.getFlowMo().isStreamFlow()) {
            opTime = "-";
            appTime = "-";
        }

        // Suspension wins over running. For example, a suspended flow that still reports running
        // gets STATUS_SUSPEND; a flow that is neither gets STATUS_STOP.
        _model.addRow(new Object[]{coreStastic.getFlowMo(), opTime, appTime,
                (coreStastic.getFlowMo().isSuspend() ? STATUS_SUSPEND : coreStastic.isRunning() ? STATUS_RUNING : STATUS_STOP),
                coreStastic.getChecking(), coreStastic.getPooling(),
                coreStastic.getRunning(), coreStastic.getSuspend(),
                coreStastic.getRun_Failed(), coreStastic.getRun_Terminated(),
                coreStastic.getRun_IgnoreFail(), coreStastic.getRun_OK(),
                coreStastic.getWaiting(), coreStastic.getTotal()});
    }


    /**
     * Any exception from the chosen handler is shown in an error dialog instead of propagating
     * into Swing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_SelectFolder) {
                OnSelectFolder();
            }
            else if (e.getSource() == jMItem_Suspend) {
                OnSuspend();
            } else if (e.getSource() == jMItem_StopFlow) {
                OnStop();
            } else if (e.getSource() == jMItem_StartFlow) {
                OnStart();
            } else if (e.getSource() == jMItem_ClearAllErrorRunStatus) {
                OnResetAllErrorNodes(false);
            } else if (e.getSource() == jMItem_ClearAllRunStatus) {
                OnResetAllErrorNodes(true);
            } else if (e.getSource() == jMItem_ForceChangeOptime) {
                OnForceChangeOptime();
            } else if (e.getSource() == jMItem_SelectOnTree) {
                OnSelectOnTree();
            } else if (e.getSource() == jMItem_DeleteUnnecessary) {
                OnDeleteUnnecessary();
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }

    /**
     * Uses the first selected flow's op time to prefill the dialog, then applies the chosen time
     * to every selected flow except stream flows, one asynchronous call per flow.
     */
    public void OnForceChangeOptime() throws Exception {
        List<DCoreRoot> selFlows = getSelectFlows();
        if (ToolUtilities.isObjectEmpty(selFlows)) return;
        long sampleTime = (selFlows.get(0)).getOpTimeMill();

        JOpTimePanel opTimePanel = JOpTimePanel.newFlowTimePanel(true);
        opTimePanel.setOpTime(sampleTime);
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, this, (dfcutil.getInstance()), true);
        dlg.setModal(true);
        dlg.pack();
        dlg.show();
        if (!dlg.isOK()) return;
        long lNewOptime = opTimePanel.getOpTime();

        for (DCoreRoot flow : selFlows) {
            if (flow.isStreamFlow()) continue;
            // The handler is invoked by name, with null for its progress parameter, so this string
            // must match _doForceChangeOptimeg exactly.
            ToolUtilities.asynCallFunction(this, "_doForceChangeOptimeg", new Object[]{null, flow.getRDN(), lNewOptime});
        }
    }

    /**
     * Runs off the event thread. A Throwable returned by progress polling is rethrown so that it
     * and a failed call share one path; that path looks the flow up again by RDN to log its name
     * to the console and never propagates the error.
     */
    public void _doForceChangeOptimeg(ProgressControllerFEImpl prog, String flowRDN, long newOptime) throws Throwable {
        try {
            SrvProgressIntf srvProg = dfcutil.getDfcIntf().forceChangeOptime(flowRDN, newOptime);
            Object obj = ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
            if (obj instanceof Throwable) throw (Throwable) obj;
        } catch (Throwable err) {
            try {
                DCoreRoot flow = (DCoreRoot) dfcutil.getDfcIntf().getMo(flowRDN);
                dfcutil.printlnConsoleError(dfcutil.getString("Failed to switch flow optime") + " : " + flow.getName() + ". " + ToolUtilities.getExceptionMessage(err, true));
            } catch (Throwable err2) {
                err2.printStackTrace();
            }
            err.printStackTrace();
        }
    }

    /**
     * Toggles the active state of each selected fixed, scheduled or stream flow on its own, so a
     * mixed selection flips each flow to its opposite state; other flows are skipped.
     */
    public void OnSuspend() throws Exception {
        List<DCoreRoot> selFlows = getSelectFlows();
        for (DCoreRoot flow : selFlows) {
            if (!flow.isFixedFlow() && !flow.isScheduledFlow() && !flow.isStreamFlow()) continue;
            dfcutil.getDfcIntf().setDCoreFlowActive(flow, !flow.isActive());
        }
    }

    /**
     * Starts true so the first folder popup loads its data; flowTreeNeedChange sets it again when
     * a folder is created, updated or deleted.
     */
    volatile boolean _blNeedReloadFlowTree = true;

    public void flowTreeNeedChange(GuiEvent evt) {
        _blNeedReloadFlowTree = true;
    }

    /**
     * Reloads the folder tree only when flagged, under a wait cursor. If reloadData throws, the
     * flag stays true and the reload is tried again the next time.
     */
    public void OnSelectFolder() {
        if(_blNeedReloadFlowTree){
            GuiUtil.setWaitCursor(this);
            try{
                jFolderSelecter.reloadData();
            }finally {
                GuiUtil.setDefaultCursor(this);
            }
            _blNeedReloadFlowTree = false;
        }

        JPopupMenu pop = new JPopupMenu();
        pop.add(jFolderSelecter);
        pop.pack();
        // Opens the popup just under the button, whose toolbar is 22 pixels high.
        pop.show(jBtn_SelectFolder, 0, 22);
    }

    /**
     * The selection is read now on the event thread and passed as a list, so later selection
     * changes do not affect the stop.
     */
    public void OnStop() throws Exception {
        final List<DCoreRoot> selFlows = getSelectFlows();
        if (ToolUtilities.isObjectEmpty(selFlows)) return;
        ToolUtilities.asynCallFunction(this, "doStoplow", new Object[]{selFlows});
    }

    /**
     * Each flow is stopped in its own try; a failure is logged to the console with the flow name,
     * and the loop moves on to the next flow.
     */
    public void doStoplow(List<DCoreRoot> flows) {
        for (DCoreRoot flow : flows) {
            try {
                if (!flow.isFixedFlow() && !flow.isScheduledFlow() && !flow.isStreamFlow()) continue;
                dfcutil.getDfcIntf().stopRunOneFlow(flow.getRDN(), true);
            } catch (Throwable exp) {
                dfcutil.printlnConsoleError(dfcutil.getString("Failed to stop flow") + " : " + flow.getName() + ". " + dfcutil.getString("Because") + " : " + exp.getMessage());
                exp.printStackTrace();
            }
        }
    }

    /**
     * Like OnStop: the current selection is captured, then doStartFlow runs asynchronously.
     */
    public void OnStart() throws Exception {
        final List<DCoreRoot> selFlows = getSelectFlows();
        if (ToolUtilities.isObjectEmpty(selFlows)) return;

        ToolUtilities.asynCallFunction(this, "doStartFlow", new Object[]{selFlows});
    }

    /**
     * Activates and runs each fixed, scheduled or stream flow; failures are logged per flow and do
     * not stop the loop.
     */
    public void doStartFlow(List<DCoreRoot> flows) {
        for (DCoreRoot flow : flows) {
            try {
                if (!flow.isFixedFlow() && !flow.isScheduledFlow() && !flow.isStreamFlow()) continue;
                dfcutil.getDfcIntf().activeAndRunFlow(flow);
            } catch (Exception exp) {
                dfcutil.printlnConsoleError(dfcutil.getString("Failed to start flow") + " : " + flow.getName() + ". " + dfcutil.getString("Because") + " : " + exp.getMessage());
                exp.printStackTrace();
            }
        }
    }

    /**
     * Only the full reset, which also clears finished runs, asks for confirmation; any answer
     * other than Yes (0) cancels it.
     */
    public void OnResetAllErrorNodes(boolean blResetSuccessFinished) throws Exception {
        List<DCoreRoot> selFlows = getSelectFlows();
        if (ToolUtilities.isObjectEmpty(selFlows)) return;
        if (blResetSuccessFinished) {
            if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Do you want to reset all run status") + "?"
                            + "\n" + (blResetSuccessFinished ? dfcutil.getString("Even if it is run finished") + "?" : ""),
                    dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
                return;
        }

        // Only the flag is passed; _doResetAllNodes reads the table selection again when it runs.
        ToolUtilities.asynCallFunction(this, "_doResetAllNodes", new Object[]{blResetSuccessFinished});
    }

    /**
     * Selects the first selected row's flow in the flow tree by its RDN; errors are only printed.
     */
    public void OnSelectOnTree() {
        DCoreRoot coreRoot = getSelectCoreRoot();
        if (coreRoot == null) return;
        try {
            SvGuiUtil.selectFlowOnTree(coreRoot.getRDN());
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Resets error nodes, or all nodes when the flag is set, for each selected fixed, scheduled or
     * stream flow; each failure is logged with the flow name and the loop continues.
     */
    public void _doResetAllNodes(boolean blResetSuccessFinished) throws Exception {
        List<DCoreRoot> selFlows = getSelectFlows();
        for (DCoreRoot flow : selFlows) {
            if (!flow.isFixedFlow() && !flow.isScheduledFlow() && !flow.isStreamFlow()) continue;
            try {
                dfcutil.getDfcIntf().resetAllErrorNodes(flow, blResetSuccessFinished);
            } catch (Throwable err) {
                dfcutil.printlnConsoleError(dfcutil.getString("Failed to reset flow") + " - " + flow.getNameText() + " : " + err.getMessage());
            }
        }
    }

    /**
     * Removes listeners already bound to this component before adding new ones, so calling this
     * more than once does not register duplicates.
     */
    @Override
    public void initGuiEventLsnr() {
        dfcutil.removeAllListenerOfComponent(this);

        dfcutil.addListener(AllGuiEvents.SELECT_CUSTOMIZE_MONITOR_VIEW, new GuiEventListener() {
            @Override
            public boolean handleEvent(GuiEvent evt) {

                // Switches the panel to the view carried as the event's first parameter; returning
                // false does not claim the event as consumed.
                CView cview = (CView) evt.getParam(0);
                try {
                    showViewLater(cview);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }

                return false;
            }

            @Override
            public Component getBindComponent() {
                return CViewStasticPanel.this;
            }
        });

        // All three folder events call flowTreeNeedChange by name, only marking the folder tree
        // for reload.
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_FOLDER_CREATED, this, "flowTreeNeedChange");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_FOLDER_UPDATED, this, "flowTreeNeedChange");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_FOLDER_DELETED, this, "flowTreeNeedChange");
    }

    /**
     * Showing the dock view is what starts the refresh thread.
     */
    @Override
    public void OnShowThis(DockableState newState) {
        super.OnShowThis(newState);
        initRefreshThread();
    }

    /**
     * Returns the flow in column 0 of the lead selected row, or null when nothing is selected.
     */
    public DCoreRoot getSelectCoreRoot() {
        int iRow = jTbl_Stastic.getSelectedRow();
        if (iRow < 0) return null;
        return (DCoreRoot) _model.getValueAt(iRow, 0);
    }

    /**
     * Point x holds the column and y holds the row; showViewData uses y to restore a single
     * selection.
     */
    public Point getSelectedCell() {
        int iCol = jTbl_Stastic.getSelectedColumn();
        int iRow = jTbl_Stastic.getSelectedRow();
        if (iCol >= 0 && iRow >= 0) return new Point(iCol, iRow);
        return null;
    }

    /**
     * Returns the flows of all selected rows in selection order; the list is empty, never null,
     * when nothing is selected.
     */
    public List<DCoreRoot> getSelectFlows() {
        List<DCoreRoot> lst = new ArrayList();

        int[] selRows = jTbl_Stastic.getSelectedRows();
        if (selRows == null) return lst;
        for (int row : selRows) {
            lst.add((DCoreRoot) _model.getValueAt(row, 0));
        }
        return lst;
    }

    // maps the selected statistic column to the status filter of the detail table
    public int getSelectCmbStatus() {
        int iCol = jTbl_Stastic.getSelectedColumn();
        if (iCol < 0) return -1;
        // Columns 0 to 3 (flow, op times, status) have no case and fall through to -1, so pressing
        // them opens nothing.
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

        }

        return -1;
    }

    /**
     * Needs both a selected flow and a count column. It then asks the main frame, asynchronously,
     * to open the table view command and show the current view's nodes for that flow filtered by
     * the mapped status code.
     */
    public void OnMouseClick() {
        DCoreRoot coreRoot = getSelectCoreRoot();
        int iCmbStatus = getSelectCmbStatus();
        if (coreRoot == null || iCmbStatus < 0) return;

        dfcutil.fireAsyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND, "ACT_CMD_VIEW_DCORE_TABLE_VIEW",
                AllGuiEvents.SHOW_CVIEW_DCORE_TABLE_WITH_STATUS, getCurrView(), coreRoot, iCmbStatus);
    }

    /**
     * Swapped onto the suspend item in OnRightClick, depending on whether the first selected flow
     * is active.
     */
    public ImageIcon _icon_powerOff = GuiResource.getIcon("dfc/power_off_16.png");
    public ImageIcon _icon_powerOn = GuiResource.getIcon("dfc/power_on_16.png");
    /**
     * Menu items are created once and reused in every popup; each reports to this panel's
     * actionPerformed.
     */
    public JMenuItem jMItem_Suspend = GuiUtil.createMenuItem(dfcutil.getString("Suspend Flow"), _icon_powerOff, this);
    public JMenuItem jMItem_StopFlow = GuiUtil.createMenuItem(dfcutil.getString("Terminate Data Flow"), GuiResource.getIcon("stop_16.png"), this);
    public JMenuItem jMItem_StartFlow = GuiUtil.createMenuItem(dfcutil.getString("Startup Data Flow"), GuiResource.getIcon("start_16.png"), this);
    public JMenuItem jMItem_SelectOnTree = GuiUtil.createMenuItem(dfcutil.getString("Select On Tree"), GuiResource.getIcon("dfc/synchronize.png"), this);
    public JMenuItem jMItem_ForceChangeOptime = GuiUtil.createMenuItem("dfc/clock_blue_16.png", dfcutil.getString("Force Change OPTIME"), this);
    public JMenuItem jMItem_ClearAllErrorRunStatus = GuiUtil.createMenuItem("dfc/clear_16.png", dfcutil.getString("Reset All Error Run Status"), this);
    public JMenuItem jMItem_ClearAllRunStatus = GuiUtil.createMenuItem("dfc/warning_16.png", dfcutil.getString("Reset All Run Status(Include Succeed)"), this);
    public JMenuItem jMItem_DeleteUnnecessary = GuiUtil.createMenuItem("dfc/medical_16.png", dfcutil.getString("Delete Unnecessary Link"), this);

    /**
     * The suspend item's label follows only the first selected flow, although OnSuspend toggles
     * each flow on its own. Select On Tree appears only for a single selection, and every other
     * entry is gated by its own privilege.
     */
    public void OnRightClick(MouseEvent evt) {
        List<DCoreRoot> selFlows = getSelectFlows();
        if (selFlows.isEmpty()) return;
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
            pop.add(jMItem_ForceChangeOptime);
        }

        if (!isMulti) pop.add(jMItem_SelectOnTree);

        if (smGuiUtil.hasPrivilege("FLOW_RESET_ERROR")) {
            pop.addSeparator();
            pop.add(jMItem_ClearAllErrorRunStatus);
        }

        if (smGuiUtil.hasPrivilege("FLOW_RESET_ALL")) {
            pop.add(jMItem_ClearAllRunStatus);
        }

        if (smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE")) {
            pop.addSeparator();
            // The agent entry is built for the first selected row's flow only.
            createRMenu_ChangeAgent(pop);
        }

        if (smGuiUtil.canCreateDeleteFlowNodeRelation()) {
            pop.add(jMItem_DeleteUnnecessary);
        }

        pop.show(jTbl_Stastic, evt.getX(), evt.getY());
    }

    /**
     * Finds the row whose flow has the same RDN, selects its Total cell, scrolls to it, and opens
     * the detail table as a press would; nothing happens when no row matches or the flow is null.
     */
    public void showFlow(DCoreRoot showflow) {
        if (showflow == null)
            return;
        for (int i = 0; i < _model.getRowCount(); i++) {
            DCoreRoot flow = ((DCoreRoot) _model.getValueAt(i, 0));
            if (ToolUtilities.isStringEqual(flow.getRDN(), showflow.getRDN())) {
                jTbl_Stastic.setRowSelectionInterval(i, i);
                jTbl_Stastic.setColumnSelectionInterval(CViewStasticPanel._col_Total, CViewStasticPanel._col_Total);
                jTbl_Stastic.scrollRectToVisible(jTbl_Stastic.getCellRect(i, CViewStasticPanel._col_Total, false));

                OnMouseClick();
                return;
            }
        }
    }

    /**
     * The flow is stored as the item's user object so the listener reads it back from the event
     * source; its flow type limits which agents the picker offers.
     */
    public void createRMenu_ChangeAgent(JPopupMenu jPop) {
        DCoreRoot flow = getSelectCoreRoot();
        if (flow == null) return;

        if (!smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE")) return;

        GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem(dfcutil.getString("Allocate Agent"), GuiResource.getIcon("dfc/deamon.png"));
        item.setUserObject(flow);

        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    DCoreRoot flow = (DCoreRoot) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
                    List<String> agts = JAgentSelectPanel.showPop(CViewStasticPanel.this, flow.getFlowType(), null);
                    // A null result means the agent picker was cancelled.
                    if (agts == null)
                        return;
                    try {
                        // The wait dialog calls OnChangeAgent by name with the chosen agent list.
                        JWaitDialog.showWaitDialog(dfcutil.getString("Allocate Agent"), CViewStasticPanel.this, CViewStasticPanel.this, "OnChangeAgent", new Object[]{agts});
                    } catch (Exception exp) {
                        DetailErrorMsg.showError(CViewStasticPanel.this, exp);
                    }
                } catch (Exception exp) {
                    DetailErrorMsg.showError(CViewStasticPanel.this, exp);
                }
            }

        });

        jPop.add(item);
    }

    /**
     * Opens a progress dialog that runs _doChangeAgent by name, supplying the progress controller
     * as its first argument.
     */
    public void OnChangeAgent(List<String> agents) throws Exception {
        ProgressCtrlUtil.startProgressDialog(this, dfcutil.getString("Allocate Agent") + " ... "
                , this, "_doChangeAgent", new Object[]{agents});
    }

    /**
     * Each selected flow gets an equal slice of 0 to 100 for its server progress. With 3 flows the
     * slices are 0-33, 33-66 and 66-100. Cancellation is checked before each flow, and the finally
     * block stops the progress even on error or an empty selection.
     */
    public void _doChangeAgent(ProgressControllerFEImpl prog, List<String> agents) throws Exception {
        try {
            List<DCoreRoot> lstFlows = getSelectFlows();
            if (ToolUtilities.isObjectEmpty(lstFlows))
                return;
            for (int i = 0; i < lstFlows.size(); i++) {
                ProgressCtrlUtil.assertCancel(prog);
                DCoreRoot flow = lstFlows.get(i);
                SrvProgressIntf srvProg = dfcutil.getDfcIntf().changeAllPoolAgent(flow.getRDN(), agents);
                ChildProgress childProg = new ChildProgress(i * 100 / lstFlows.size(), (i + 1) * 100 / lstFlows.size(), prog);
                ProgressCtrlUtil.startPollingServerProgress(srvProg, childProg);
            }
        } finally {
            ProgressCtrlUtil.sendStopProcess(prog);
        }
    }

    /**
     * Asks for confirmation against the top window, and anything other than Yes cancels.
     */
    public void OnDeleteUnnecessary() throws Exception {
        int iRet = JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
                dfcutil.getString("Are you sure want to delete all unnecessary relation of these flows") + "?",
                dfcutil.getString("Warning"),
                JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
        if (iRet != JOptionPane.YES_OPTION) return;
        ProgressCtrlUtil.startProgressDialog(this, dfcutil.getString("Delete Unnecessary Link"),
                this, "_doDeleteUnnecessary", new Object[]{});
    }

    /**
     * Same per-flow progress slicing and cancel checks as _doChangeAgent, asking the server to
     * delete unnecessary dependencies of each selected flow with false as the second argument.
     */
    public void _doDeleteUnnecessary(ProgressControllerFEImpl prog) throws Exception {
        try {
            List<DCoreRoot> lstFlows = getSelectFlows();
            if (ToolUtilities.isObjectEmpty(lstFlows))
                return;
            for (int i = 0; i < lstFlows.size(); i++) {
                ProgressCtrlUtil.assertCancel(prog);
                DCoreRoot flow = lstFlows.get(i);
                SrvProgressIntf srvProg = dfcutil.getDfcIntf().deleteUnnecessaryDependence(flow.getRDN(), false);
                ChildProgress childProg = new ChildProgress(i * 100 / lstFlows.size(), (i + 1) * 100 / lstFlows.size(), prog);
                ProgressCtrlUtil.startPollingServerProgress(srvProg, childProg);
            }
        } finally {
            ProgressCtrlUtil.sendStopProcess(prog);
        }
    }

}
