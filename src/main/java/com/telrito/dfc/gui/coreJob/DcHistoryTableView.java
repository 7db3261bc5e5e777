/*
 * Shows one solver pool's history records as a paged table inside a dock view. The multi-page
 * panel pulls each page from the server through loadPage, using the pool RDN that showData stores
 * in _corePoolRdn. It then passes the page to showMos, which rebuilds the table rows. Column 0
 * holds the whole DCorePoolHistory record, so the renderer and the Msg button editor can read any
 * field of a row from it. While a page loads, the waiting panel swaps the table for a busy
 * display.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.DataCoreLayer.DCoreStatusDetailPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JMultiPagePanel;
import com.project.gui.common.JWaitingPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePoolHistory;

/**
 * 本类实现求解器池历史记录的表格显示（分页）
 */
public class DcHistoryTableView extends DFCBaseDockView
{
    /**
     * Column titles. jbInit adds them in this order, so each one's index must match the _i
     * constants below and the order of values in the rows built by showMos.
     */
    static String[] _header = {"optime", "AppOptime", "Status", "Msg", "Start Time", "End Time", "In Base Time" };
    static int _iNode = 0;
    static int _iAppOptime = 1;
    static int _iStatus = 2;
    static int _iMsg = 3;
    static int _iStartTime = 4;
    static int _iStopTime = 5;
    static int _iCreateTime = 6;

    /**
     * Table model whose cells are all read-only except the Msg column, which must stay editable so
     * that MsgEditor's button can appear there.
     */
    SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
        /**
         * 本类实现：只有Msg 可以被编辑
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            if (column == _iMsg) {
                return true;
            } else {
                return false;
            }
        }
    };

    JTable jTbl_Pool = new JTable(_model);
    JWaitingPanel jWaitPanel = null;

    /**
     * Editor for the Msg column that shows a button instead of an editable field, and opens the
     * status detail dialog for that row.
     */
    class MsgEditor extends DefaultCellEditor
    {
        JButton jbtn_ShowMessage = new JButton(dfcutil.getString("Show information"), GuiResource.getIcon("dfc/warning_16.png"));

        public MsgEditor() {
            super(new JCheckBox());

            jbtn_ShowMessage.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Editing is cancelled first so the table leaves edit mode before the detail
                    // dialog opens. Only the HTML-converted last error message is always part of
                    // the text.
                    cancelCellEditing();
                    if (_value == null)
                        return;

                    int iCmbStatus = _value.getCmbRunStatus();
                    String sStatusMsg = (ToolUtilities.textToHtml(_value.getLastErrorMsg()));
                    String sError = null;
                    String sTrace = null;

                    // For status 5, a non-empty error detail is appended to the message under a
                    // "Runtime Log" heading. The trace is set in the else-if branch below, because
                    // status 5 can never pass the next condition.
                    if (iCmbStatus == 5 &&!ToolUtilities.isStringEmpty( _value.getLastErrorDetail())
                            ) {
                        sStatusMsg += "\n\n==== " + dfcutil.getString("Runtime Log") + " ====\n" + _value.getLastErrorDetail();
                    }

                    // Statuses 6, 7 and 8 with a non-empty message also pass the detail as the
                    // error and add the trace. For example, status 6 with message "X" and detail
                    // "D" gives the text html(X) + "\n" + localized X, the error "D" and the row's
                    // trace.
                    if (!ToolUtilities.isStringEmpty(_value.getLastErrorMsg()) &&
                            (iCmbStatus == 6 || iCmbStatus == 8 || iCmbStatus == 7)
                            ) {
                        sError = _value.getLastErrorDetail();
                        sStatusMsg += "\n" + dfcutil.getString(_value.getLastErrorMsg());
                        sTrace = _value.getLastTrace();
                    } else if (iCmbStatus == 5) {
                        sTrace = _value.getLastTrace();
                    }

                    DCoreStatusDetailPanel.showStatusDetailDialog(sStatusMsg, sError, sTrace, null);
                }

            });
        }

        DCorePoolHistory _value = null;

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // A null Msg cell gives no editor component, so rows without a message get no button.
            // The record is read from column 0 of the same row, not from the cell value.
            if (value == null)
                return null;
            DCorePoolHistory node = (DCorePoolHistory) _model.getValueAt(row, _iNode);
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
     * Installed only on the record column and the Status column. The record column shows its op
     * time text, and an Integer shows its localized status with a background colour per status
     * code.
     */
    class MyRender extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Column 0 always holds a DCorePoolHistory, because showMos puts the record object
            // itself there.
            if (column == _iNode) {
                DCorePoolHistory node = (DCorePoolHistory) value;
                setText(DCoreCacheNode.getOpTimeText(node.getPeriodicObj(), node.getOpTime()));
            } else if (value != null &&value instanceof Integer) {
                int iStatus = ToolUtilities.getInteger(value, 1);
                String sStatus = dfcutil.getString(DCoreBase.getStatusDesc(iStatus));
                setText(sStatus);
                Color suspendColor = new Color(200, 200, 255);
                Color waitingColor = new Color(230, 200, 180);
                Color terminateColor = new Color(255, 150, 220);

                // The background is set after the super call, so the status colour also replaces
                // the selection highlight. Codes outside 2 to 10 fall to gray.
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
                    case 8:
                        setBackground(terminateColor);
                        break;
                    case 9:
                        setBackground(waitingColor);
                        break;
                    case 10:
                        setBackground(Color.pink);
                        break;
                    default:
                        setBackground(Color.gray);
                }

            } else if (value instanceof DCoreBase) {
                setText(((DCoreBase) value).getName());
            }
            return this;
        }
    }

    /**
     * Paging panel that hands loading and display back to this view. jWaitPanel is still null
     * while this field is initialised; it only becomes set in jbInit, so no load may start before
     * the constructor has finished.
     */
    JMultiPagePanel jMultiPagePanel = new JMultiPagePanel(dfcutil.getInstance(), 1) {
        @Override
        protected MultiPageResult CallBack_LoadPage(int startPos, int iPageSize) throws Exception {
            return DcHistoryTableView.this.loadPage(startPos, iPageSize);
        }

        @Override
        public void showData(List lstData) {
            DcHistoryTableView.this.showMos(lstData);
        }
		@Override
		public void showError(Throwable err) {
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to load data from server") + "\n" + ToolUtilities.getExceptionMessage(err, true), err);
		}
        @Override
		protected void OnBeginLoadData() {
        	DcHistoryTableView.this.jWaitPanel.showWaitPanel();
		}
        @Override
        protected void OnStopLoadData() {
        	DcHistoryTableView.this.jWaitPanel.showMainPanel();
        }
    };

    public DcHistoryTableView() {
        jbInit();
    }

    /**
     * Columns must exist before renderers and the editor are installed on them by index. The
     * 22-pixel row height gives the Msg button room in each row.
     */
    public void jbInit() {
        for (int i = 0; i < _header.length; i++) {
            _model.addColumn(dfcutil.getString(_header[i]));
        }

        jTbl_Pool.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jTbl_Pool.getColumnModel().getColumn(_iNode).setCellRenderer(new MyRender());
        jTbl_Pool.getColumnModel().getColumn(_iStatus).setCellRenderer(new MyRender());
        jTbl_Pool.getColumnModel().getColumn(_iMsg).setCellEditor(new MsgEditor());
        jTbl_Pool.setRowHeight(22);

        try {
            SortButtonRenderer.setHeader(jTbl_Pool);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        Box mainBox = Box.createVerticalBox();
        jWaitPanel = new JWaitingPanel(new JScrollPane(jTbl_Pool));
        mainBox.add(MBox.VStrut(1));
        mainBox.add(jWaitPanel); 

        mainBox.add(jMultiPagePanel);

        this.setLayout(new GridLayout(1, 1));
        this.add(mainBox);
    }

    @Override
    public void initGuiEventLsnr() {

    }

    protected void showMos(List<DCorePoolHistory> coreMos) {
        // Removes row 0 until the model is empty, which clears the previous page. An empty or null
        // list leaves the table empty, and column widths are not readjusted.
        while (_model.getRowCount() > 0) {
            _model.removeRow(0);
        }
        if (ToolUtilities.isCollectionEmpty(coreMos))
            return;

        for (DCorePoolHistory core : coreMos)
        {
            // Values must follow the _header order. The Msg cell holds the raw last error message,
            // and its null-ness decides whether MsgEditor offers a button.
            _model.addRow(new Object[]{core,
                    core.getAppOptimeText(),
                    core.getCmbRunStatus(),
                    core.getLastErrorMsg(),
                    ToolUtilities.time2String(core.getLastRunStartTime(), false),
                    ToolUtilities.time2String(core.getLastRunFinishTime(), false),
                    ToolUtilities.time2String(core.getCreateTime(), false),
            });
        }
        
        GuiUtil.adjustTableColumnWidth(jTbl_Pool); 
    }

    String _corePoolRdn = null;

    public void showData(String poolRdn) throws Exception {
        // The RDN is stored before reloading because loadPage reads it for every page. The wait
        // cursor is restored in finally even when the reload throws.
        _corePoolRdn = poolRdn;
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
        jMultiPagePanel.reloadData();
        }finally {
        	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Reloads only the page shown now, for the pool RDN stored by the last showData call.
     */
    public void OnBtnRefresh() {
        jMultiPagePanel.refreshCurrentPage();
    }

    /**
     * 加载某一页数据
     */
    protected MultiPageResult loadPage(int startPos, int iPageSize) throws Exception
    {
        // Asks the server for iPageSize records of the current pool, starting at startPos.
        MultiPageResult muPg = dfcutil.getDfcIntf().queryPoolHistory(_corePoolRdn, startPos, iPageSize);
        return muPg;
    }

    public static void showDialog(Component parent, String poolRdn) throws Exception {
        // Data is loaded before the dialog is built, so a load failure throws to the caller and no
        // dialog opens. The OK button is hidden, leaving the dialog for viewing only.
        DcHistoryTableView tableView = new DcHistoryTableView();
        tableView.showData(poolRdn);
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(tableView, parent, dfcutil.getInstance(), true);
        dlg.setTitle(dfcutil.getString("Query History"));
        dlg.setPreferredSize(new Dimension(750, 400));
        dlg.getOkButton().setVisible(false);
     
        dlg.pack();
        dlg.showModel(false);
    }
}
