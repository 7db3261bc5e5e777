/*
 * Provides an abstract Swing dock view that edits an SQL component as a graph. Each stream is a
 * CmpStreamCell drawn by a SqlCmpTableRender, and each edge joins a source field row to a target
 * field row through its sourceRow and targetRow style entries. showData lays the managed data out
 * in three columns (external global tables, internal views, outputs), reusing geometry stored in
 * the view map where it finds a match, then draws the links. setDataFromGui goes the other way: it
 * reads the render components and the edges back into a view map, an internal list and an output
 * list, and can rebuild meta and links through a SQL context. Toolbar buttons and Ctrl+C/Ctrl+V
 * route through actionPerformed and the key handlers, and several actions round-trip through
 * getDataFromGui and showData to redraw the graph. Subclasses supply the original data, the PSM
 * and the change notification.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.dataprocess.meta.DBParam;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.Draw2dLayouter;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CStreamKey;
import com.telrito.dfc.mgr.component.CStreamMap;
import com.telrito.dfc.mgr.component.CmpBlackSql;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.component.CmpSetOperation;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.sqlComponent.BasicSqlRcTool;
import com.telrito.dfc.mgr.sqlComponent.SCmpSqlMaker;
import com.telrito.dfc.mgr.sqlComponent.SCmpUtil;
import com.telrito.dfc.mgr.sqlComponent.SqlConfigFactory;
import com.telrito.dfc.mgr.sqlComponent.SqlContext;
import com.telrito.dfc.mgr.sqlComponent.SqlTableInfo;
import com.telrito.dsl.sql.Configuration;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.mxgraph.view.BaseGraph;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.swing.examples.editor.BasicTableGraphCmp;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxCellState;
import com.mxgraph.view.mxGraph;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.BasicDockView;
import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import modeldef.com.telrito.dfc.component.CmpGlobalTable;
import modeldef.com.telrito.dfc.mda.SCmpBase;

import org.mvel2.OpTime;

/**
 * The editor is its own ActionListener: buttons built with this passed to GuiUtil.createButton,
 * and the view switch registered in jbInit, all reach actionPerformed, which dispatches on the
 * event source.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class SqlCmpMapEditor extends BasicDockView implements ActionListener {
    protected JButton jBtn_AutoLayout = GuiUtil.createButton(" " + dfcutil.getString("Auto Layout"), "dfc/layout.gif", this);

    protected JButton jBtn_NewInternalView = GuiUtil.createButton(dfcutil.getString("New Internal View"), "db/view.png", this);
    protected JButton jBtn_NewSetOperation = GuiUtil.createButton(dfcutil.getString("New Set Operation"), "dfp/intercect.png", this);
    protected JButton jBtn_NewSetOpOutput = GuiUtil.createButton(dfcutil.getString("New Set Output"), "dfp/intercect.png", this);
    protected JButton jBtn_NewOutput = GuiUtil.createButton(dfcutil.getString("New Output Stream"), "dfp/exportTable.png", this);
    protected JButton jBtn_NewBlackSql = GuiUtil.createButton(dfcutil.getString("New Black Sql"), "dfp/sql.png", this);
    protected JButton jBtn_NewGlobalTable = GuiUtil.createButton(dfcutil.getString("New Output Table"), "dfc/fixedTable.png", this);
    protected JButton jBtn_NewReferOutput = GuiUtil.createButton(dfcutil.getString("New Refer Output"), "db/view.png", this);

    protected JButton jBtn_Delete = GuiUtil.createButton(" " + dfcutil.getString("Delete"), "remove.png", this);

    protected JButton jBtn_BuildSql = GuiUtil.createButton("  " + dfcutil.getString("Build SQL"), "dev/compile_16.png", this);
    protected JButton jBtn_CheckSetting = GuiUtil.createButton("  " + dfcutil.getString("Check Setting"), "dfc/medical_16.png", this);
    protected JButton jBtn_RepaireMeta = GuiUtil.createButton("  " + dfcutil.getString("Repaire Meta"), "db/open_table_16.png", this);

    // The op time chosen here is read by getOptime and placed into every simulated runtime context
    // as $op_time$. jbInit seeds it from the static _guiOptime, so a new editor starts at the last
    // time read by any editor.
    protected JOpTimePanel jOptimePanel = new JOpTimePanel(true, true);
    protected JCheckBox jChk_WithQuote = new JCheckBox(dfcutil.getString("With Quote"));

    // Static, so onSwitchShowLabel's choice becomes the starting mode of every editor created
    // afterwards.
    public static boolean DefaultShowLabel = true;
    // Plain JButton rather than GuiUtil.createButton, so jbInit has to add this editor as its
    // listener explicitly; updateShowLabelButton keeps its text and icon in step with isShowLabel.
    protected JButton jSwt_ShowLabel = new JButton(" " + dfcutil.getString("Customer View"));

    // In-place editing is off for every cell; field data is edited inside the SqlCmpTableRender
    // components instead.
    public BaseGraph _graph = new BaseGraph() {
        public boolean isCellEditable(Object cell) {
            return false;
        }
    };
    // Stream cells get a SqlCmpTableRender built through GuiPluginMgr with the cell, this graph
    // component and the editor. Other cells fall back to the default components. Methods below
    // fetch this render with getCellComponent and cast it to SqlCmpTableRender.
    public BasicTableGraphCmp _graphCmp = new BasicTableGraphCmp(_graph) {
        @Override
        public Component[] createComponents(mxCellState state) {
            if (state.getCell() instanceof CmpStreamCell) {
                SqlCmpTableRender tableRender = GuiPluginMgr.newInstance(SqlCmpTableRender.class, (CmpStreamCell) state.getCell(), this, SqlCmpMapEditor.this);
                return new Component[]{tableRender};
            }
            return super.createComponents(state);
        }

        // Defers the change check to _onChange through GuiUtil.invokeLater, which is given the
        // method by its string name, so _onChange must keep that name.
        public void OnChanged() {
            GuiUtil.invokeLater(SqlCmpMapEditor.this, "_onChange", null);
        }
    };

    // Notifies the subclass only when the graph component reports a modification, so a change
    // event without a modification is dropped.
    public void _onChange() {
        if (_graphCmp.isModified()) {
            this.fireChangedNotify();
        }
    }

    // Defaults to rebuilding set operations and links, with errors not ignored, so a rebuild
    // failure propagates to the caller.
    public ManagedData getDataFromGui() throws Exception {
        return this.getDataFromGui(true, false);
    }

    // Starts from a clone of getOriginalMO, and setDataFromGui writes the view map, internal list
    // and output list into that clone before it is returned.
    public ManagedData getDataFromGui(boolean autoRebuildSetAndLink, boolean ignoreError) throws Exception {
        ManagedData newMo = (ManagedData) this.getOriginalMO().clone();
        this.setDataFromGui(newMo, autoRebuildSetAndLink, ignoreError);
        return newMo;
    }

    // Built lazily by getSqlContext and reused across calls. showData and clearSqlContenxt set it
    // to null, so the next getSqlContext builds and prepares a fresh one.
    public SqlContext _cachedCTX = null;

    // Each editor takes the shared default at construction and keeps its own flag from then on.
    boolean isShowLabel = DefaultShowLabel;

    public boolean isShowLabel() {
        return isShowLabel;
    }

    public void clearSqlContenxt() {
        _cachedCTX = null;
    }

    // The label names the current view, and the tooltip names the view a click switches to.
    protected void updateShowLabelButton() {
        jSwt_ShowLabel.setFocusable(false);
        if (this.isShowLabel()) {
            jSwt_ShowLabel.setText(dfcutil.getString("Customer View"));
            jSwt_ShowLabel.setIcon(GuiResource.getIcon("dfp/guest.png"));
            jSwt_ShowLabel.setToolTipText(dfcutil.getString("Click to switch engineer view"));
        } else {
            jSwt_ShowLabel.setText(dfcutil.getString("Engineer View"));
            jSwt_ShowLabel.setIcon(GuiResource.getIcon("dfp/worker.png"));
            jSwt_ShowLabel.setToolTipText(dfcutil.getString("Click to switch customer view"));
        }
    }

    // The graph is read into data before the flag flips. showData then redraws every cell from
    // that data in the new mode, and the new mode also becomes DefaultShowLabel for editors
    // created later.
    public void onSwitchShowLabel() throws Exception {
        ManagedData newMo = this.getDataFromGui();
        isShowLabel = !isShowLabel;
        updateShowLabelButton();
        DefaultShowLabel = isShowLabel;
        this.showData(newMo);
    }

    // Reads the graph with set operations and links rebuilt and errors ignored, then redraws the
    // whole graph from the result.
    public void rebuildSetOperation() throws Exception {
        ManagedData newMo = this.getDataFromGui(true, true);
        this.showData(newMo);
    }

    // Needs a selected stream cell. External cells are previewed with a plain select of every
    // column from their global table; other cells get preview SQL generated from the current graph
    // data. The query opens in a modal dialog and is run once the panel is ready.
    public void OnBuildSql() throws Exception {
        Object obj = _graph.getSelectionCell();
        if (obj == null || !(obj instanceof CmpStreamCell)) {
            throw new Exception(dfcutil.getString("Please select a view or table"));
        }

        CmpStreamCell selCell = (CmpStreamCell) obj;
        ManagedData newMo = this.getDataFromGui();
        JSqlQueryPanel sqlPanel = new JSqlQueryPanel(null);
        DBDataSourceIntf ds = null;
        String sql = null;
        // External cells read their env and data source from the referenced global table, and
        // their label map from the component fetched by the external GUID.
        if (selCell.isExternal()) {
            CmpGlobalTable extTable = selCell.getStream().getGlobalTable();
            ds = SCmpUtil.getEnvDs(extTable.getEnv(), extTable.getDs());

            // The table name comes from a DBParam built with the simulated runtime context, so
            // parameters in the global table settings are resolved the same way as in the other
            // SQL paths.
            DBParam dbParam = SCmpUtil.createGlobalTableParam(selCell.getExtGuid(), extTable, getSimulateRC());
            sql = "select * from " + dbParam.getTableNameWithSchemal();
            ManagedData extMo = dfcutil.getDfcIntf().getPsmByGUID(selCell.getExtGuid());
            sqlPanel.setLabelMap(SCmpBase.getOutputLabelMap(extMo, selCell.getStream().getName()));
        } else {
            // Internal and output cells use the data source that SCmpUtil resolves for this cell
            // name in the freshly read data.
            ds = SCmpUtil.getSourceDs(newMo, selCell.getName());
            Configuration dbConf = SqlConfigFactory.getSqlConfig(ds.getDBType());
            // Preview mode is switched on here. OnRepaireMeta builds the same SQL without preview
            // mode and with false as the fourth argument.
            sql = new SCmpSqlMaker().setPreviewMode(true).convertPsmToSql(this.getPsm(), newMo, selCell.getName(), true, dbConf, this.getSimulateRC());
            // Output and internal cells take their label maps from different SCmpBase lookups;
            // other cell kinds get none.
            if (selCell.isOutput()) {
                sqlPanel.setLabelMap(SCmpBase.getOutputLabelMap(newMo, selCell.getName()));
            } else if (selCell.isInternal()) {
                sqlPanel.setLabelMap(SCmpBase.getInternalLabelMap(newMo, selCell.getName()));
            }
        }
        if (ds == null) {
            throw new Exception(dfcutil.getString("Can not find valid DB source"));
        }

        sqlPanel.setDs(ds);
        sqlPanel.jTxt_Sql.setText(sql);

        // The query is queued on the panel before the dialog opens, so it runs while the dialog is
        // showing.
        sqlPanel.executeLater();
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(sqlPanel, this, dfcutil.getInstance(), true);
        dlg.setTitle(dfcutil.getString("Query") + " : " + selCell.getName());
        dlg.pack();
        GuiUtil.centerWindow(dlg);
        dlg.showModel(false);
    }

    // Shared by all editors: each getOptime call overwrites it, and jbInit uses it to seed a new
    // editor's panel.
    public static long _guiOptime = System.currentTimeMillis();

    public long getOptime() {
        _guiOptime = jOptimePanel.getOpTime();
        return _guiOptime;
    }

    // A new context is built on every call, holding an empty $POOL_DN$ and the panel's current op
    // time, so a change in the op-time panel takes effect on the next SQL build or context
    // preparation.
    public TRuntimeContext getSimulateRC() {
        TRuntimeContext rc = new TRuntimeContext();
        rc.putGlobalParam("$POOL_DN$", "");
        rc.putGlobalParam("$op_time$", new OpTime(this.getOptime()));
        return rc;
    }

    // External cells are left untouched. A set-operation cell is repaired by rebuilding the whole
    // graph. Any other cell is repaired by running its generated SQL against its source data
    // source, asking the DB for the column meta, and copying env, data source and schema from the
    // source global table when the cell is itself a global table.
    public void OnRepaireMeta() throws Exception {
        Object obj = _graph.getSelectionCell();
        if (obj == null || !(obj instanceof CmpStreamCell)) {
            throw new Exception(dfcutil.getString("Please select a view or table"));
        }

        CmpStreamCell selCell = (CmpStreamCell) obj;
        if (selCell.isExternal()) {
            return;
        }

        CStreamData cs = getCellDataFromGui(selCell);
        // Set-operation meta is derived by the rebuild inside getDataFromGui(true, true), not by a
        // DB query.
        if (cs.isSetOperation()) {
            ManagedData newMo = this.getDataFromGui(true, true);
            this.showData(newMo);

            // showData removed every cell and created new ones, so the old selCell no longer
            // belongs to the graph; it is looked up again by its key, and may be null if the
            // rebuild dropped it.
            selCell = (CmpStreamCell) this.getGraph().getModel().getCellByKey(selCell.getKey());
            if (selCell != null && selCell.getStream().isGlobalTable()) {
                CStreamData srcTable = SCmpUtil.getSourceGTable(newMo, selCell.getName());
                if (srcTable != null) {
                    selCell.getStream().getGlobalTable().setEnv(srcTable.getGlobalTable().getEnv());
                    selCell.getStream().getGlobalTable().setDs(srcTable.getGlobalTable().getDs());
                    selCell.getStream().getGlobalTable().setSchema(srcTable.getGlobalTable().getSchema());

                    // The render must be told to redisplay after the stream's location fields
                    // change, or it keeps showing the old settings.
                    SqlCmpTableRender cmp = (SqlCmpTableRender) this.getGraphCmp().getCellComponent(selCell);
                    cmp.showCellData();
                }
            }
            this.getDataFromGui();
            return;
        }

        ManagedData newMo = this.getDataFromGui();
        DBDataSourceIntf ds = null;
        String sql = null;

        // The source global table is needed twice: for the data source the meta query runs on, and
        // for the location a global-table cell copies.
        CStreamData srcTable = SCmpUtil.getSourceGTable(newMo, selCell.getName());
        if (srcTable == null) {
            throw new Exception(dfcutil.getString("Can not find valid DB source"));
        }

        ds = CmpUtil.getEnvDs(srcTable.getGlobalTable().getEnv(), srcTable.getGlobalTable().getDs());
        if (ds == null) {
            throw new Exception(dfcutil.getString("Can not find valid DB source"));
        }

        Configuration dbConf = SqlConfigFactory.getSqlConfig(ds.getDBType());
        // Non-preview SQL, the same form used at run time, so the returned meta matches what the
        // stream will produce.
        sql = new SCmpSqlMaker().convertPsmToSql(this.getPsm(), newMo, selCell.getName(), false, dbConf, this.getSimulateRC());
        // JWaitDialog invokes queryMetaFromDB by name on the dfc interface with the data source,
        // the SQL and the current meta. Only the rows of the returned CmpMeta are copied into the
        // cell's stream.
        CmpMeta newMeta = (CmpMeta) JWaitDialog.showWaitDialog(dfcutil.getString("Query DB"), this, dfcutil.getDfcIntf(), "queryMetaFromDB", new Object[]{ds, sql, cs.getMeta()});
        selCell.getStream().setMetaRows(newMeta.getRows());

        if (selCell.getStream().isGlobalTable()) {
            selCell.getStream().getGlobalTable().setEnv(srcTable.getGlobalTable().getEnv());
            selCell.getStream().getGlobalTable().setDs(srcTable.getGlobalTable().getDs());
            selCell.getStream().getGlobalTable().setSchema(srcTable.getGlobalTable().getSchema());

        }
        SqlCmpTableRender cmp = (SqlCmpTableRender) this.getGraphCmp().getCellComponent(selCell);
        cmp.showCellData();

        // showLinks deletes every edge and redraws from the map read before the meta changed, so
        // links are re-attached to the refreshed rows by field.
        CStreamMap viewMap = SCmpBase.getViewMap(newMo); //reshow links
        this.showLinks(viewMap);
    }

    // Redraws all edges from the graph's own data after getDataFromGui's default rebuild, without
    // recreating the cells.
    public void refreshLinks() throws Exception {
        ManagedData newMo = this.getDataFromGui();
        CStreamMap viewMap = SCmpBase.getViewMap(newMo); //reshow links
        this.showLinks(viewMap);
    }

    // Verifies the current graph data against the PSM. When problems exist, the same logged list
    // is shown as both the message and its detail.
    public void OnCheckSetting() throws Exception {
        ManagedData newMo = this.getDataFromGui();

        List<CmpVerifyResult> lstRs = CmpUtil.verifyMetaResult(this.getPsm(), newMo);

        if (!ToolUtilities.isObjectEmpty(lstRs)) {
            DetailErrorMsg.showError(this, ToolUtilities.logString(lstRs, true), ToolUtilities.logString(lstRs, true));
        } else {
            JOptionPane.showMessageDialog(this, dfcutil.getString("Didn't find any problem") + "!");
        }
    }

    public BaseGraph getGraph() {
        return getGraphCmp().getGraph();
    }

    public BasicTableGraphCmp getGraphCmp() {
        return _graphCmp;
    }

    // Editing buttons come first in groups split by separators; the op-time panel and the view
    // switch follow MBox.HGlue().
    public JComponent createToolBar() {
        return MBox.createToolBar(22, new Component[]{
                jBtn_NewInternalView,
                jBtn_NewSetOperation,
                jBtn_NewGlobalTable,
                jBtn_NewSetOpOutput,
                MBox.HSeperator(),
                jBtn_NewBlackSql,
                MBox.HSeperator(),
                jBtn_AutoLayout,
                jBtn_Delete,
                MBox.HSeperator(),
                jBtn_RepaireMeta,
                jBtn_CheckSetting,
                MBox.HSeperator(),
                jBtn_BuildSql,
                MBox.HGlue(),
                jOptimePanel,
                MBox.HSeperator(),
                jSwt_ShowLabel
        });
    }

    // Field initializers (buttons, graph, graph component) have already run when the constructor
    // body calls jbInit, so jbInit can lay them out.
    public SqlCmpMapEditor() {
        jbInit();
    }

    public void jbInit() {
        // Starts the op time from the value last read by any editor.
        jOptimePanel.setOpTime(_guiOptime);
        Box mainBox = Box.createVerticalBox();

        mainBox.add(this.createToolBar());

        // The black-SQL button is shown only in debug mode.
        jBtn_NewBlackSql.setVisible(ToolUtilities.isDebug());
        // An edge must have both ends; getAllEdge, showLinks and the map builders all read an
        // edge's source and target cells.
        _graph.setAllowDanglingEdges(false);

        jBtn_RepaireMeta.setToolTipText(dfcutil.getString("Query from DB and repaire meta"));
        mainBox.add(_graphCmp);

        this.add(mainBox);

        // GridLayout(1, 1) makes the single vertical box fill the whole view.
        this.setLayout(new GridLayout(1, 1));

        updateShowLabelButton();

        jSwt_ShowLabel.addActionListener(this);

        // Copy and paste are bound on the graph component, so they act on the graph selection.
        GuiUtil.setGlobalKeyAction(this._graphCmp, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK,
                new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        SqlCmpMapEditor.this.OnKeyCopy();
                    }
                });
        GuiUtil.setGlobalKeyAction(this._graphCmp, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK,
                new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        SqlCmpMapEditor.this.OnKeyPaste();
                    }
                });
    }

    // Holds references to the copied cells, not their data. Paste reads each cell's data at paste
    // time, so edits made after copying are pasted too, and a cell whose render is gone yields
    // null and is skipped.
    List<CmpStreamCell> _lstCopy = null;

    // A null selection leaves the previous copy in place. Otherwise the copy list is replaced,
    // keeping only stream cells, so selected edges are not copied.
    public void OnKeyCopy() {
        Object[] cells = _graph.getSelectionCells();
        if (cells == null) {
            return;
        }

        List lstCopy = new ArrayList();
        for (Object c : cells) {
            if (c instanceof CmpStreamCell) {
                lstCopy.add(c);
            }
        }
        this._lstCopy = lstCopy;
    }

    // Each copied cell becomes a new cell with a unique name, the same type and an automatic
    // position. Links are then redrawn for the whole graph.
    public void OnKeyPaste() {
        if (_lstCopy == null) {
            return;
        }

        try {
            for (CmpStreamCell c : _lstCopy) {
                CStreamData data = getCellDataFromGui(c);
                if (data == null) {
                    continue;
                }

                // Renames and places the result of clone(true), not the data read from the source
                // cell.
                data = data.clone(true);
                String newName = data.getName();
                // The name set is rebuilt on every iteration from the graph, so names of cells
                // pasted earlier in this loop also count as taken.
                CStreamMap csMap = getViewMapFromGui();
                Set<String> allName = csMap.getNameMap().keySet();

                // Appends a counter to the original name, not to the last candidate. Example: with
                // "IV" and "IV1" taken, "IV" becomes "IV1", then "IV2", which is free.
                for (int i = 1; i < Integer.MAX_VALUE; i++) {
                    if (ToolUtilities.containString(allName, newName, true)) {
                        newName = data.getName() + i;
                    } else {
                        break;
                    }
                }
                data.setName(newName);
                CmpStreamCell newCell = new CmpStreamCell(data);
                newCell.setType(c.getType());
                autoAllocateCellLocation(newCell);
                this.getGraph().addCell(newCell);
            }
            // Runs only after every copied cell is added; it reads the graph with the default
            // rebuild and redraws all links.
            CStreamMap viewMap = SCmpBase.getViewMap(this.getDataFromGui());
            this.showLinks(viewMap);
        } catch (Throwable err) {
            DetailErrorMsg.showError(this, err);
        }
    }

    // The three vertices are plain mxCells rather than CmpStreamCells, so getAllCells, getAllEdge
    // and the map builders ignore them.
    public void initDemoData() {
        mxGraph graph = this.getGraphCmp().getGraph();
        Object parent = graph.getDefaultParent();

        graph.getModel().beginUpdate();
        try {
            // All inserts run inside one model update, closed in finally even if an insert throws.
            mxCell v1 = (mxCell) graph.insertVertex(parent, null, "Ouside MS-01", 20, 20, 200, 6 * 30);
            mxCell v2 = (mxCell) graph.insertVertex(parent, null, "Ouside MS-02", 20, 20 + 200, 200, 6 * 30);

            mxCell cell = (mxCell) graph.insertVertex(parent, null, "Input", 480, 20, 200, 14 * 20);

        } finally {
            graph.getModel().endUpdate();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Auto layout is tested on its own, outside the else-if chain below, which handles
            // every other source. Any exception from a handler is shown in an error dialog rather
            // than escaping the event thread.
            if (e.getSource() == jBtn_AutoLayout) {
                OnAutoLayout();
            }
            if (e.getSource() == jBtn_NewInternalView) {
                // Type 2 creates an internal view; type 1, used for the global-table buttons,
                // creates an output.
                newStream(CmpUtil.getBasicCStreamModel(), 2);
            } else if (e.getSource() == jBtn_NewSetOperation) {
                // A new set operation starts as union_all, as either an internal view or an output
                // global table.
                newStream(CmpUtil.getBasicCStreamModel(), 2, new CmpSetOperation(CmpSetOperation.OpType.union_all), null);
            } else if (e.getSource() == jBtn_NewBlackSql) {
                newStream(CmpUtil.getBasicCStreamModel(), 2, null, new CmpBlackSql());
            } else if (e.getSource() == jBtn_NewReferOutput) {
                newReferOutputStream(CmpUtil.getBasicCStreamModel());
            } else if (e.getSource() == jBtn_NewGlobalTable) {
                newStream(CmpUtil.getGlobalTableModel(), 1);
            } else if (e.getSource() == jBtn_NewSetOpOutput) {
                newStream(CmpUtil.getGlobalTableModel(), 1, new CmpSetOperation(CmpSetOperation.OpType.union_all), null);
            } else if (e.getSource() == jBtn_Delete) {
                onBtnDelete();
            } else if (e.getSource() == jSwt_ShowLabel) {
                onSwitchShowLabel();
            } else if (e.getSource() == jBtn_BuildSql) {
                OnBuildSql();
            } else if (e.getSource() == jBtn_RepaireMeta) {
                OnRepaireMeta();
            } else if (e.getSource() == jBtn_CheckSetting) {
                OnCheckSetting();
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }

    // Builds a menu with one item per stream class returned by the dfc interface; each item
    // carries its Model as user object. Choosing one calls newStream with that model and the given
    // type, and shows any failure in an error dialog.
    public void showPopStreamType(JButton jbtn, final int type) throws Exception {
        JPopupMenu pop = new JPopupMenu();
        Set<Model> lstModels = dfcutil.getDfcIntf().getAllCmpStreamClass(true);
        for (Model m : lstModels) {
            GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem(dfcutil.getString(m.getNameText()));
            item.setUserObject(m);

            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    GuiUtil.JUserMenuItem item = (GuiUtil.JUserMenuItem) e.getSource();
                    Model model = (Model) item.getUserObject();
                    try {
                        SqlCmpMapEditor.this.newStream(model, type);
                    } catch (Exception exp) {
                        DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
                    }
                }
            });
            pop.add(item);
        }

        // The menu opens just below the button.
        pop.show(jbtn, jbtn.getX(), jbtn.getY() + jbtn.getHeight());
    }

    // Creates a plain stream with no set operation and no black SQL.
    public void newStream(Model streamModel, int streamType) throws Exception {
        this.newStream(streamModel, streamType, null, null);
    }

    // Suggests a free name, lets the user edit it, and creates the stream unless the answer is
    // empty or the dialog is cancelled. Type 1 suggests "Output…", type 2 suggests "IV…", and any
    // other type starts from an empty prefix.
    public void newStream(Model streamModel, int streamType, CmpSetOperation setOp, CmpBlackSql blkSql) throws Exception {
        String prefix = "";

        if (streamType == 1) {
            prefix = "Output";
        } else if (streamType == 2) {
            prefix = "IV";
        }
        String newName = prefix;
        CStreamMap csMap = this.getViewMapFromGui();
        Set<String> allName = csMap.getNameMap().keySet();

        // The bare prefix is tried first, then prefix plus a counter. Example: for type 2 with
        // "IV" taken and "IV1" free, the suggestion is "IV1".
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            if (ToolUtilities.containString(allName, newName, true)) {
                newName = prefix + i;
            } else {
                break;
            }
        }

        String name = JOptionPane.showInputDialog(this, dfcutil.getString("Type Stream Name"), newName);
        if (ToolUtilities.isStringEmpty(name)) {
            return;
        }

        createNewStream(name, streamModel, streamType, setOp, blkSql, null);
    }

    // Always creates an internal view (type 2) with the "IV" name scheme. It asks for the view
    // name and then the referred output name, which also defaults to the suggested view name;
    // either answer left empty aborts.
    public void newReferOutputStream(Model streamModel) throws Exception {
        String prefix = "IV";
        int streamType = 2;

        String newName = prefix;
        CStreamMap csMap = this.getViewMapFromGui();
        Set<String> allName = csMap.getNameMap().keySet();

        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            if (ToolUtilities.containString(allName, newName, true)) {
                newName = prefix + i;
            } else {
                break;
            }
        }

        String name = JOptionPane.showInputDialog(this, dfcutil.getString("Type Stream Name"), newName);
        if (ToolUtilities.isStringEmpty(name)) {
            return;
        }

        String referOutput = JOptionPane.showInputDialog(this, dfcutil.getString("Refer Output Name"), newName);
        if (ToolUtilities.isStringEmpty(referOutput)) {
            return;
        }

        createNewStream(name, streamModel, streamType, null, null, referOutput);
        // The graph is rebuilt and redrawn straight away, so the new view's meta and links come
        // from the referred output.
        rebuildSetOperation();
    }

    // Builds the stream from the model and sets name, set operation, black SQL and referred output
    // as given. Callers pass null for whichever of the last three they do not use. The new cell is
    // placed, added, selected and scrolled into view.
    public void createNewStream(String name, Model streamModel, int streamType, CmpSetOperation setOp, CmpBlackSql blkSql, String referOutput) throws Exception {
        CStreamData cmpStream = CmpUtil.newCmpStream(streamModel);
        cmpStream.setName(name);
        cmpStream.setSetOperation(setOp);
        cmpStream.setBlackSql(blkSql);
        cmpStream.setReferOutput(referOutput);

        CmpStreamCell cell = new CmpStreamCell(cmpStream);
        cell.setType(streamType);

        this.autoAllocateCellLocation(cell);

        this.getGraph().addCell(cell);
        this.getGraph().setSelectionCell(cell);
        this.getGraphCmp().scrollCellToVisible(cell, true);
    }

    // Places a new cell 50 below the lowest bottom edge of a column. maxPos maps each exact x to
    // the largest y + height found at that x. sameX is the smallest x among cells of the same
    // type; lowX is the largest x among cells with a higher type number. Example: internal cells
    // at x=400 ending at 250 and 500 give a new internal cell at (400, 550, 230, 220). With no
    // cell of the same or higher type, lowX stays 0; if nothing sits at x=0, the cell goes to (0,
    // 50).
    public void autoAllocateCellLocation(CmpStreamCell cell) {
        Map<Integer, Integer> maxPos = new HashMap();
        List<CmpStreamCell> allCells = this.getAllCells();
        Integer sameX = null;
        int lowX = 0;
        for (CmpStreamCell c : allCells) {
            if (maxPos.containsKey(c.getX())) {
                Integer y = maxPos.get(c.getX());
                maxPos.put(c.getX(), Math.max(y, c.getY() + c.getHeight()));
            } else {
                maxPos.put(c.getX(), c.getY() + c.getHeight());
            }
            if (c.getType() == cell.getType()) {
                if (sameX == null) {
                    sameX = Integer.MAX_VALUE;
                }
                sameX = Math.min(sameX, c.getX());
            } else if (c.getType() > cell.getType()) {
                lowX = Math.max(lowX, c.getX());
            }
        }

        int prefWith = 230;
        int prefHeight = 220;
        if (sameX != null) {
            // sameX was taken from a cell in this same loop, so maxPos always has an entry for it.
            int y = maxPos.get(sameX);
            cell.setGeometry(new mxGeometry(sameX, y + 50, prefWith, prefHeight));
        } else {
            // lowX may be 0 without any cell at x=0, which is why a missing entry counts as bottom
            // 0.
            int y = maxPos.get(lowX) == null ? 0 : maxPos.get(lowX);
            cell.setGeometry(new mxGeometry(lowX, y + 50, prefWith, prefHeight));
        }
    }

    // Suggests "v1", "v2", … and picks the first exact name not in use. It adds an internal cell
    // (type 2) without calling autoAllocateCellLocation.
    public void newInputStream() throws Exception {
        String newName = null;
        CStreamMap csMap = this.getViewMapFromGui();
        Set<String> allName = csMap.getNameMap().keySet();

        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            newName = "v" + i;
            if (!allName.contains(newName)) {
                break;
            }
        }

        String name = JOptionPane.showInputDialog(this, "InputName", newName);
        if (ToolUtilities.isStringEmpty(name)) {
            return;
        }

        CStreamData cmpStream = CmpUtil.newCmpStream();
        cmpStream.setName(name);
        CmpStreamCell cell = new CmpStreamCell(cmpStream);
        cell.setType(2);

        this.getGraph().addCell(cell);
    }

    // The candidate sequence is "Output", then "Output0", "Output1", …; for example, with "Output"
    // and "Output0" taken it suggests "Output1". The cell is added as an output (type 1).
    public void newOutputStream() throws Exception {
        String newName = "Output";
        CStreamMap csMap = this.getViewMapFromGui();
        Set<String> allName = csMap.getNameMap().keySet();

        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            if (allName.contains(newName)) {
                newName = "Output" + i;
            } else {
                break;
            }
        }

        String name = JOptionPane.showInputDialog(this, "InputName", newName);
        if (ToolUtilities.isStringEmpty(name)) {
            return;
        }

        CStreamData cmpStream = CmpUtil.newCmpStream();
        cmpStream.setName(name);
        CmpStreamCell cell = new CmpStreamCell(cmpStream);
        cell.setType(1);

        this.getGraph().addCell(cell);
    }

    public void showData(ManagedData sqlCmp) throws Exception {
        // Loading data by default is kept out of undo history.
        this.showData(sqlCmp, true);
    }

    public final int DefaultHeight = 140;

    // Clears the cached SQL context and every cell, then rebuilds external, internal and output
    // columns left to right inside one model update. Each cell uses geometry stored in the view
    // map for its name, type and GUID when present, and otherwise stacks below the previous cell
    // in its column. When ignoreUndo is set, the undo monitor is paused and the undo manager reset
    // afterwards, so undo starts from the loaded state.
    public void showData(ManagedData sqlCmp, boolean ignoreUndo) throws Exception {
        // The cached context describes the previous data, so it is dropped before the graph is
        // replaced.
        this._cachedCTX = null;
        if (ignoreUndo) {
            this.getGraphCmp().pauseUndoMonitor();
        }
        try {
            this.getGraph().removeAll();
            CStreamMap viewMap = SCmpBase.getViewMap(sqlCmp);

            this.getGraph().getModel().beginUpdate();
            try {
                //Show external
                Map<String, List<CStreamData>> mapExternal = CmpUtil.getExternalStream(this.getPsm(), sqlCmp, null);
                // Columns start at (30, 30), cells in a column are 20 apart, and the next column
                // starts 120 right of the rightmost edge so far. Example: external cells 100 and
                // 150 high sit at y=30 and y=150, and if the widest ends at x=230, internal cells
                // start at x=350.
                int x = 30, y = 30;
                int xSpace = 120;
                int maxRight = 0;
                for (Map.Entry<String, List<CStreamData>> entryS : mapExternal.entrySet()) {
                    String sGuid = entryS.getKey();
                    List<CStreamData> lstOut = entryS.getValue();
                    for (CStreamData cmpS : lstOut) {
                        if (!cmpS.isGlobalTable()) {
                            continue;
                        }

                        CmpStreamCell cell = new CmpStreamCell(cmpS, sGuid);
                        cell.setType(3);
                        CStreamKey storedKey = viewMap.findCStream(cmpS.getName(), 3, sGuid);
                        if (storedKey != null) {
                            cell.setGeometry(new mxGeometry(storedKey.getX(), storedKey.getY(), storedKey.getW(), storedKey.getH()));
                            // An alias stored for an external cell is restored; cells without one
                            // are given one later by autoAllocateExtAlias.
                            if (storedKey.hasAlias()) cell.setExtAlias(storedKey.getExtAlias());
                        } else {
                            cell.setGeometry(new mxGeometry(x, y, cmpS.getValidWidth(), cmpS.getValidHeight()));
                        }
                        this.getGraph().addCell(cell);
                        // y grows by each cell's final height even when stored geometry placed the
                        // cell elsewhere.
                        double tmpY = y + cell.getGeometry().getHeight() + 20;
                        y = (int) tmpY;
                        // maxRight uses the final geometry, stored positions included, so the next
                        // column starts right of every cell drawn so far.
                        maxRight = (int) Math.max(maxRight, cell.getGeometry().getX() + cell.getGeometry().getWidth());
                    }
                }
                //Show internal
                x = maxRight + xSpace;
                y = 30;
                List<CStreamData> lstInternal = SCmpBase.getInternal(sqlCmp);
                for (CStreamData cmpS : lstInternal) {
                    CmpStreamCell cell = new CmpStreamCell(cmpS);
                    cell.setType(2);
                    // Internal streams are matched by name and type 2 only, with no GUID.
                    CStreamKey storedKey = viewMap.findCStream(cmpS.getName(), 2, null);
                    if (storedKey != null) {
                        cell.setGeometry(new mxGeometry(storedKey.getX(), storedKey.getY(), storedKey.getW(), storedKey.getH()));
                    } else {
                        cell.setGeometry(new mxGeometry(x, y, cmpS.getValidWidth(), cmpS.getValidHeight()));
                    }
                    this.getGraph().addCell(cell);
                    double tmpY = y + cell.getGeometry().getHeight() + 20;
                    y = (int) tmpY;
                    maxRight = (int) Math.max(maxRight, cell.getGeometry().getX() + cell.getGeometry().getWidth());
                }

                //Show output
                x = maxRight + xSpace;
                y = 30;

                List<CStreamData> lstOutputs = SCmpBase.getOutput(sqlCmp);
                for (CStreamData cmpS : lstOutputs) {
                    CmpStreamCell cell = new CmpStreamCell(cmpS);
                    cell.setType(1);
                    CStreamKey storedKey = viewMap.findCStream(cmpS.getName(), 1, null);
                    if (storedKey != null) {
                        cell.setGeometry(new mxGeometry(storedKey.getX(), storedKey.getY(), storedKey.getW(), storedKey.getH()));
                    } else {
                        cell.setGeometry(new mxGeometry(x, y, cmpS.getValidWidth(), cmpS.getValidHeight()));
                    }
                    this.getGraph().addCell(cell);
                    double tmpY = y + cell.getGeometry().getHeight() + 20;
                    y = (int) tmpY;
                }

            } finally {
                this.getGraph().getModel().endUpdate();
            }

            // Links are drawn after the cell update has ended, so every endpoint cell is already
            // in the graph when showLinks looks it up by name.
            this.showLinks(viewMap);
        } finally {
            if (ignoreUndo) {
                this.getGraphCmp().resetUndoManager();
                this.getGraphCmp().resumeUndoLater();
            }
        }
        // Alias assignment runs later on the event queue, after the graph built here is in place,
        // and is called by its string name.
        GuiUtil.invokeLater(this, "autoAllocateExtAlias", new Object[]{});
    }

    // Collects stream cells and stream edges into lists for a Draw2dLayouter. The layouter bounds
    // cell width to 50–1024 and never adds cells of its own. Cell covering is allowed only while
    // the layout runs, and every stream cell is then shifted 5 to the right in a single model
    // update.
    public void OnAutoLayout() {
        _graph.getAllCells();

        final List<DefaultCell> lstCells = new ArrayList<DefaultCell>();
        final List<DefaultLink> lstLinks = new ArrayList<DefaultLink>();

        Iterator<Object> itCells = this._graph.getAllCells().values().iterator();
        while (itCells.hasNext()) {
            Object cell = itCells.next();
            if (cell instanceof CmpStreamCell) {
                lstCells.add((CmpStreamCell) cell);
            } else if (cell instanceof mxCell && ((mxCell) cell).isEdge()) {
                // Edge ends are cast to DefaultCell; CmpStreamCell instances are added to a
                // List<DefaultCell> above, so stream cells satisfy that cast.
                lstLinks.add(new DefaultLink((DefaultCell) ((mxCell) cell).getSource(), (DefaultCell) ((mxCell) cell).getTarget()));
            }
        }
        Draw2dLayouter layouter = new Draw2dLayouter() {

            @Override
            public int getMaxCellWidth() {
                return 1024;
            }

            @Override
            public int getMinCellWidth() {
                return 50;
            }

            @Override
            public mxGraph getGraph() {
                return SqlCmpMapEditor.this._graph;
            }

            @Override
            public List<DefaultLink> getAllLinks() {
                return lstLinks;
            }

            @Override
            public List<DefaultCell> getAllCells() {
                return lstCells;
            }

            @Override
            public void addCell(Object cell) {

            }

        };

        // Switched back off in finally even if the layout throws.
        _graph.setCellCoverable(true);
        try {
            layouter.doLayout(false, false, 100, 15);
        } finally {
            _graph.setCellCoverable(false);
        }
        _graph.getModel().beginUpdate();
        try {
            for (Object cell : lstCells) {
                _graph.moveCell(cell, +5, 0);
            }
        } finally {
            _graph.getModel().endUpdate();
        }
    }

    // Called from _onChange when the graph component reports a modification.
    public abstract void fireChangedNotify();

    // getDataFromGui clones this object and writes the graph's state into the clone.
    public abstract ManagedData getOriginalMO();

    // Passed to SQL generation, table-context building, external-stream lookup and meta
    // verification as the component's definition.
    public abstract ManagedData getPsm();

    // Deletes every stream-to-stream edge and redraws one edge per pair whose right side is set;
    // pairs with a null right only record an unlinked cell. Endpoints are found by graph cell
    // name, and a pair is skipped when either end has no cell. All changes run in one model
    // update.
    public void showLinks(CStreamMap viewMap) {
        this.getGraph().getModel().beginUpdate();
        try {
            List<mxCell> allLink = getAllEdge();
            if (allLink != null) {
                _graph.removeCells(allLink.toArray());
            }
            if (viewMap != null) {
                for (Pair<CStreamKey, CStreamKey> pair : viewMap) {
                    if (pair.right == null) {
                        continue;
                    }

                    CmpStreamCell srcCell = findCellByName(pair.left.getGraphCellName());
                    if (srcCell != null) {
                        CmpStreamCell dstCell = findCellByName(pair.right.getGraphCellName());
                        if (dstCell != null) {
                            addEdge(srcCell, pair.left.getField(), dstCell, pair.right.getField());
                        }
                    }
                }
            }
        } finally {
            this.getGraph().getModel().endUpdate();
        }
    }

    // Gives each external cell with an empty alias the lowest "T<i>" not already used in the view
    // map's aliases. Example: with T1 and T3 taken, the first such cell gets T2 and the next gets
    // T4. Each new alias is added to the map at once, so two cells in the same run never share
    // one; touchCell makes the graph redisplay the cell.
    public void autoAllocateExtAlias() throws McValidationException {
        CStreamMap viewMap = getViewMapFromGui();
        Map<String, String> existAlias = viewMap.getAliasMap();
        List<CmpStreamCell> allCells = this.getAllCells();
        for (CmpStreamCell cell : allCells) {
            if (!cell.isExternal()) {
                continue;
            }
            if (ToolUtilities.isStringEmpty(cell.getExtAlias())) {
                for (int i = 1; i < Integer.MAX_VALUE; i++) {
                    String alias = "T" + i;
                    if (!existAlias.values().contains(alias)) {
                        cell.setExtAlias(alias);
                        this.getGraph().touchCell(cell);
                        existAlias.put(cell.getName(), alias);
                        break;
                    }
                }
            }
        }
    }

    // The field rows are stored in the edge style as sourceRow and targetRow. The + "" turns a
    // null field into the text "null". A null parent makes insertEdge use the graph's default
    // parent, and orderCells(true, …) moves the edge to the back.
    public mxCell addEdge(mxCell srcCell, String srcField, mxCell dstCell, String dstField) {
        String style = mxUtils.setStyle("", "sourceRow", srcField + "");
        style = mxUtils.setStyle(style, "targetRow", dstField + "");

        Object edge = this.getGraph().insertEdge(null, null, null, srcCell, dstCell, style);
        this.getGraph().orderCells(true, new Object[]{edge});
        return (mxCell) edge;
    }

    // Returns the edges that end at dstCell and whose targetRow style equals dstField, compared
    // with ToolUtilities.isStringEqual.
    public List<mxCell> getSrcEdge(mxCell dstCell, String dstField) {
        List<mxCell> lnkRet = new ArrayList();

        List<mxCell> lnks = this.getAllEdge();
        for (mxCell lnk : lnks) {
            if (lnk.getTarget() != dstCell) {
                continue;
            }

            Hashtable edgeStyle = this.getGraph().getCellStyle(lnk);
            String dstFieldUuid = mxUtils.getString(edgeStyle, "targetRow");
            if (ToolUtilities.isStringEqual(dstFieldUuid, dstField)) {
                lnkRet.add(lnk);
            }
        }

        return lnkRet;
    }

    // getSrcEdge always returns a list, possibly empty, which is turned into an array for
    // removeCells.
    public void removeAllSourceLink(mxCell dstCell, String dstField) {
        List<mxCell> lstSrc = this.getSrcEdge(dstCell, dstField);
        if (lstSrc != null) {
            this.getGraph().removeCells(ToolUtilities.list2Array(lstSrc));
        }
    }

    // Returns the first stream cell with this name in the graph's Hashtable iteration order, so
    // when two cells share a name, which one is returned is not fixed. Returns null when none
    // matches.
    public CmpStreamCell findCellByName(String streamName) {
        Hashtable allCells = this.getGraph().getAllCells();
        for (Object obj : allCells.values()) {
            if (obj != null && obj instanceof CmpStreamCell) {
                if (ToolUtilities.isStringEqual(((CmpStreamCell) obj).getName(), streamName)) {
                    return ((CmpStreamCell) obj);
                }
            }
        }
        return null;
    }

    // Walks the links upstream level by level from cellName. External sources contribute their
    // GUID; other sources are expanded through their own sources. Example: output O fed by
    // internal IV1, which is fed by external T with GUID g1, yields {g1}. The loop ends when a
    // level yields no sources left to expand.
    public Set<String> getSourceExtGuidFrmGui(String cellName) throws McValidationException {
        CStreamMap streamMap = getViewMapFromGui();
        Set<CStreamKey> srcStreams = streamMap.getSourceStream(cellName);
        Set<String> extGuids = new HashSet<String>();

        Set<CStreamKey> tmpStreams;
        while (!srcStreams.isEmpty()) {
            tmpStreams = new HashSet<CStreamKey>();
            for (CStreamKey srcStream : srcStreams) {
                if (srcStream.isExternal()) {
                    extGuids.add(srcStream.getGUID());
                } else {
                    Set<CStreamKey> srcSrcStreams = streamMap.getSourceStream(srcStream.getGraphCellName());
                    tmpStreams.addAll(srcSrcStreams);
                }
            }
            srcStreams = tmpStreams;
        }

        return extGuids;
    }

    // Reads every output cell's render, in getAllCells order (top to bottom, then left to right),
    // so the output list follows screen position.
    public List<CStreamData> getOutputFrmGui() throws McValidationException {
        List<CStreamData> lstOutput = new ArrayList<CStreamData>();
        List<CmpStreamCell> allCells = this.getAllCells();
        for (CmpStreamCell cell : allCells) {
            if (cell.isOutput()) {
                SqlCmpTableRender cmp = (SqlCmpTableRender) this.getGraphCmp().getCellComponent(cell);
                CStreamData streamDef = cmp.getDataFrmGui();
                lstOutput.add(streamDef);
            }
        }

        return lstOutput;
    }

    public SqlContext getSqlContext() throws Exception {
        return this.getSqlContext(null);
    }

    // Reads the graph without rebuilding and with errors ignored. The table list is recomputed on
    // every call, leaving out excludeCell. The context object itself is created and prepared with
    // a runtime context only when none is cached; later calls just replace its tables.
    public SqlContext getSqlContext(String excludeCell) throws Exception {
        ManagedData newMO = this.getDataFromGui(false, true);
        List<SqlTableInfo> lstTbls = SCmpUtil.getTableContext(this.getPsm(), newMO, excludeCell);
        if (_cachedCTX == null) {
            _cachedCTX = new SqlContext(lstTbls);
            BasicSqlRcTool rcTool = SCmpUtil.getRcTool(this.getPsm());
            rcTool._prepareRC(this.getPsm(), newMO, _cachedCTX, this.getSimulateRC()); // prepared with a simulated runtime context
        } else {
            _cachedCTX.setTables(lstTbls);
        }
        return _cachedCTX;
    }

    // Returns stream cells sorted by y, then x, both truncated to long. Example: cells at
    // (300,30), (30,200) and (30,30) come out as (30,30), (300,30), (30,200). This order sets the
    // order of the internal and output lists and of alias allocation.
    public List<CmpStreamCell> getAllCells() {
        List<CmpStreamCell> lstRet = new ArrayList<CmpStreamCell>();
        Hashtable allCells = this.getGraph().getAllCells();
        if (allCells == null) {
            return lstRet;
        }

        for (Object obj : allCells.values()) {
            if (obj != null && obj instanceof CmpStreamCell) {
                lstRet.add((CmpStreamCell) obj);
            }
        }

        Collections.sort(lstRet, new Comparator<CmpStreamCell>() {
            @Override
            public int compare(CmpStreamCell o1, CmpStreamCell o2) {
                int cmpY = ToolUtilities.compareLong((long) o1.getGeometry().getY(), (long) o2.getGeometry().getY());
                if (cmpY != 0) {
                    return cmpY;
                } else {
                    return ToolUtilities.compareLong((long) o1.getGeometry().getX(), (long) o2.getGeometry().getX());
                }
            }

        });
        return lstRet;
    }

    // Collects internal cells (type 2) in screen order; a cell without a render adds null, since
    // getCellDataFromGui returns null for it.
    public List<CStreamData> getInternalFrmGui() throws McValidationException {
        List<CStreamData> lstRet = new ArrayList<CStreamData>();

        List<CmpStreamCell> allCells = getAllCells();
        for (CmpStreamCell cell : allCells) {
            if (cell.getType() == 2) {
                lstRet.add(getCellDataFromGui(cell));
            }
        }

        return lstRet;
    }

    // Returns null when the graph component has no render for the cell; otherwise the render
    // builds the stream data from its current fields and may throw McValidationException.
    public CStreamData getCellDataFromGui(CmpStreamCell cell) throws McValidationException {
        SqlCmpTableRender cmp = (SqlCmpTableRender) this.getGraphCmp().getCellComponent(cell);
        if (cmp == null) {
            return null;
        }
        return cmp.getDataFrmGui();
    }


    // Only edges whose source and target are both stream cells are returned, so every caller can
    // cast both ends to CmpStreamCell.
    public List<mxCell> getAllEdge() {
        List<mxCell> lstRet = new ArrayList<mxCell>();
        Hashtable allCells = this.getGraph().getAllCells();

        for (Object obj : allCells.values()) {
            if (this.getGraph().getModel().isEdge(obj) && obj instanceof mxCell) {
                if (((mxCell) obj).getSource() instanceof CmpStreamCell && ((mxCell) obj).getTarget() instanceof CmpStreamCell) {
                    lstRet.add((mxCell) obj);
                }

            }
        }
        return lstRet;
    }

    // Maps only links into output cells. The source is named by its stream name and the target by
    // its cell name, each with the field from the edge style.
    public CStreamMap getOutputSMap() throws McValidationException {
        CStreamMap map = new CStreamMap();
        List<mxCell> lstEdges = getAllEdge();
        for (mxCell edge : lstEdges) {
            CmpStreamCell src = (CmpStreamCell) edge.getSource();
            CmpStreamCell dst = (CmpStreamCell) edge.getTarget();
            if (dst.isOutput()) {
                Hashtable edgeStyle = this.getGraph().getCellStyle(edge);
                String srcFieldUuid = mxUtils.getString(edgeStyle, "sourceRow");
                String dstFieldUuid = mxUtils.getString(edgeStyle, "targetRow");
                map.addOutput(src.getStream().getName(), srcFieldUuid, dst.getName(), dstFieldUuid);
            }
        }

        return map;
    }

    // Same mapping as getOutputSMap, applied to every stream-to-stream edge regardless of the
    // target's type.
    public CStreamMap getAllLinkMap() throws McValidationException {
        CStreamMap map = new CStreamMap();
        List<mxCell> lstEdges = getAllEdge();
        for (mxCell edge : lstEdges) {
            CmpStreamCell src = (CmpStreamCell) edge.getSource();
            CmpStreamCell dst = (CmpStreamCell) edge.getTarget();

            Hashtable edgeStyle = this.getGraph().getCellStyle(edge);
            String srcFieldUuid = mxUtils.getString(edgeStyle, "sourceRow");
            String dstFieldUuid = mxUtils.getString(edgeStyle, "targetRow");
            map.addOutput(src.getStream().getName(), srcFieldUuid, dst.getName(), dstFieldUuid);
        }

        return map;
    }

    // Answers from a view map freshly read from the graph, asking whether the stream viewName of
    // component extGuid feeds anything.
    public boolean hasTarget(String extGuid, String viewName) throws McValidationException {
        CStreamMap map = this.getViewMapFromGui();
        if (map == null) {
            return false;
        }
        return map.hasTarget(extGuid, viewName);
    }

    // Adds one pair per edge, each key carrying geometry, type and the field from the edge style.
    // Then every cell not yet in the map is added with a null target, so unlinked cells keep their
    // position when the map is stored; showLinks skips those pairs.
    public CStreamMap getViewMapFromGui() throws McValidationException {
        CStreamMap map = new CStreamMap();
        List<mxCell> lstEdges = getAllEdge();
        for (mxCell edge : lstEdges) {
            CmpStreamCell src = (CmpStreamCell) edge.getSource();
            CmpStreamCell dst = (CmpStreamCell) edge.getTarget();
            CStreamKey srcKey = cell2Key(src);
            CStreamKey dstKey = cell2Key(dst);

            Hashtable edgeStyle = this.getGraph().getCellStyle(edge);
            String srcFieldUuid = mxUtils.getString(edgeStyle, "sourceRow");
            String dstFieldUuid = mxUtils.getString(edgeStyle, "targetRow");
            srcKey.setField(srcFieldUuid);
            dstKey.setField(dstFieldUuid);

            map.add(srcKey, dstKey);
        }

        for (CmpStreamCell cell : this.getAllCells()) {
            CStreamKey key = cell2Key(cell);
            if (map.findCStream(key) == null) {
                map.add(key, null);
            }
        }

        return map;
    }

    // Removes selected stream cells one at a time. Selected edges and external cells are passed
    // over by this button.
    public void onBtnDelete() {
        Object[] objs = this.getGraph().getSelectionCells();
        if (objs == null || objs.length <= 0) {
            return;
        }
        for (Object o : objs) {
            if ((o instanceof mxCell) && ((mxCell) o).isEdge()) {
                continue;
            }
            if ((o instanceof CmpStreamCell) && ((CmpStreamCell) o).isExternal()) {
                continue;
            }
            getGraph().removeCell(o);
        }
    }

    // getSqlStatement runs first, so a validation error in any cell stops the method before mo
    // changes. The view map, internal list and output list are then written in that order. With
    // autoRebuildSetAndLink set, a SQL context built with the simulated runtime context is used to
    // rebuild meta, and the rebuilt view map replaces the one written above; ignoreError is passed
    // to that rebuild.
    public void setDataFromGui(ManagedData mo, boolean autoRebuildSetAndLink, boolean ignoreError) throws Exception {
        getSqlStatement();
        CStreamMap viewMap = this.getViewMapFromGui();
        SCmpBase.setViewMap(mo, viewMap);

        List<CStreamData> lstInternal = getInternalFrmGui();
        SCmpBase.setInternal(mo, lstInternal);

        List<CStreamData> lstOutput = getOutputFrmGui();
        SCmpBase.setOutput(mo, lstOutput);

        if (autoRebuildSetAndLink) {
            SqlContext sqlCtx = SCmpUtil.getSqlContext(this.getPsm(), mo, null, true, this.getSimulateRC());
            SCmpUtil.rebuildCmpMeta(mo, sqlCtx);
            CStreamMap rebuildMap = SCmpUtil.rebuildViewMap(this.getPsm(), mo, sqlCtx, ignoreError);
            SCmpBase.setViewMap(mo, rebuildMap);
        }
    }

    // stream types: 1 = output, 2 = internal, 3 = external
    public static CStreamKey cell2Key(CmpStreamCell cell) {
        // Geometry is truncated to int. Output and internal keys are named by cell name; external
        // keys carry the GUID, the alias and the stream name. Any other cell gives null.
        CStreamKey key = new CStreamKey();
        mxGeometry mxG = cell.getGeometry();

        key.setX((int) mxG.getX());
        key.setY((int) mxG.getY());
        key.setW((int) mxG.getWidth());
        key.setH((int) mxG.getHeight());
        key.setGlobalTable(cell.isGlobalTable());

        if (cell.isOutput()) {
            key.setType(1);
            key.setStream(cell.getName());
        } else if (cell.isInternal()) {
            key.setType(2);
            key.setStream(cell.getName());
        } else if (cell.isExternal()) {
            key.setType(3);
            key.setGUID(cell.getExtGuid());
            key.setExtAlias(cell.getExtAlias());
            key.setStream(cell.getStream().getName());
        } else {
            return null;
        }
        return key;
    }

    // Keys come out in getAllCells order, with null keys dropped.
    public List<CStreamKey> getCStreamKeyFromGui() {
        List<CStreamKey> lst = new ArrayList<CStreamKey>();
        for (CmpStreamCell cell : this.getAllCells()) {
            CStreamKey key = cell2Key(cell);
            if (key != null) {
                lst.add(key);
            }
        }
        return lst;
    }

    // Reads every output, internal and external cell through its render. Because setDataFromGui
    // calls it first, a McValidationException from any cell is raised before anything is written.
    public void getSqlStatement() throws McValidationException {
        List<CStreamData> lstOutput = new ArrayList<CStreamData>();
        List<CmpStreamCell> allCells = this.getAllCells();

        List<CStreamData> lstInternal = new ArrayList<CStreamData>();
        List<CStreamData> lstExtend = new ArrayList<CStreamData>();
        this.getAllLinkMap();
        for (CmpStreamCell cell : allCells) {
            if (cell.isOutput()) {
                SqlCmpTableRender cmp = (SqlCmpTableRender) this.getGraphCmp().getCellComponent(cell);
                CStreamData streamDef = cmp.getDataFrmGui();
                lstOutput.add(streamDef);
            } else if (cell.isInternal()) {
                SqlCmpTableRender cmp = (SqlCmpTableRender) this.getGraphCmp().getCellComponent(cell);
                CStreamData streamDef = cmp.getDataFrmGui();
                lstInternal.add(streamDef);
            } else if (cell.isExternal()) {
                SqlCmpTableRender cmp = (SqlCmpTableRender) this.getGraphCmp().getCellComponent(cell);
                CStreamData streamDef = cmp.getDataFrmGui();
                lstExtend.add(streamDef);
            }
        }
    }

}
