/*
 * Shows the columns of a database entity as an editable Swing table and turns the rows back into
 * column records. showEntity loads the entity class model; rebuildTableStructure then makes one
 * table column per visible attribute, choosing an editor and renderer by the attribute's name or
 * type, and showData fills one row per column record. getDataFromUI converts each row into a new
 * ManagedData and can validate the result. Bulk loads run between beginLockTableChangeEvent and
 * commitTableChange so model events are ignored until the end. Outside a lock, each change, while
 * the panel is visible, goes through a LazyPool that later runs updateTableCellStatus (Size and
 * Precision against DataType) and the OnTableDataChanged hook.
 */
package com.telrito.dfc.gui.psm.entity;

import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.mgr.entity.DBEntity;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.telrito.model.inf.usertype.MultiEnum;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JCheckComboBox;
import com.project.gui.common.component.TableCE_CheckBox;
import com.project.gui.common.component.TableCE_TextArea;
import com.project.gui.common.component.TableCE_TextFloat;
import com.project.gui.common.component.TableCE_TextInteger;
import com.project.gui.common.component.TableCR_CheckBox;
import com.project.gui.common.component.TableCR_NotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;

/**
 * Acts as the ActionListener of every toolbar button created in the field initializers, so all
 * their clicks reach actionPerformed.
 */
public class DBEntityColumnsPanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = -4906145401840481514L;

    /**
     * Sortable table model that adds a per-cell enabled flag and forwards every table change to
     * the panel's refresh logic.
     */
    protected class MyModel extends SortButtonRenderer.SortableModel {
        private static final long serialVersionUID = -8588152525322633733L;


        /**
         * Keys from getCellLocationKey for cells that are currently not editable. A missing key
         * means enabled, so a fresh model starts with every cell editable. The keys are positions,
         * not row identities.
         */
        Set<String> _disableCells = new TreeSet<>();

        /**
         * Editing follows the disabled set alone, so a cell switched off by updateTableCellStatus
         * or clearCell refuses the editor.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return isCellEnable(row, column);
        }

        /**
         * Listeners such as the JTable see the change first through super; the panel's lazy
         * refresh is queued afterwards. Adds, removes, moves and value sets all come through here.
         */
        @Override
        public void fireTableChanged(TableModelEvent e) {
            super.fireTableChanged(e);
            handleTableChanged();
        }

        /**
         * Row 3, column 5 gives "3----5"; the separator keeps row 1, column 23 and row 12, column
         * 3 apart.
         */
        protected String getCellLocationKey(int row, int column) {
            return row + "----" + column;
        }

        /**
         * Set semantics make repeated calls harmless: enabling a cell that is not disabled, or
         * disabling one twice, changes nothing.
         */
        public synchronized void setCellEnable(int row, int column, boolean isEnable) {
            String cellKey = getCellLocationKey(row, column);
            if (isEnable) {
                _disableCells.remove(cellKey);
            } else {
                _disableCells.add(cellKey);
            }
        }

        public synchronized boolean isCellEnable(int row, int column) {
            return !_disableCells.contains(getCellLocationKey(row, column));
        }

        /**
         * Only delegates to super. It is also the method that clearCell names in its
         * GuiUtil.invokeLater call.
         */
        @Override
        public void setValueAt(Object aValue, int row, int column) {
            super.setValueAt(aValue, row, column);
        }
    }
    
    
    /**
     * True while a bulk update runs. handleTableChanged returns early then, so a load of many rows
     * costs one refresh at commitTableChange instead of one per row.
     */
    protected boolean _lockTableChangeEvent = false;

    /**
     * Queues a refresh only when unlocked and when GuiUtil.isComponentVisible reports the panel as
     * visible. The value 1 is only a token, because handle ignores the batch contents.
     */
    protected void handleTableChanged() {
        if (isLockTableChangeEvent()) {
            return;
        }
        if (GuiUtil.isComponentVisible(this)) {
            _lazyTableDataChangedPool.add(1);
        }
    }

    /**
     * The callback gets the batched tokens, ignores them and schedules _doTableDataChanged by
     * name. That method must therefore stay public and keep that exact name.
     */
    LazyPool _lazyTableDataChangedPool = new LazyPool(500L) {
        public void handle(List objects) {
            GuiUtil.invokeLater(DBEntityColumnsPanel.this, "_doTableDataChanged", null);
        }
    };

    /**
     * Cell states are recomputed before the hook runs, so OnTableDataChanged already sees Size and
     * Precision enabled or cleared for the current DataType values.
     */
    public void _doTableDataChanged() {
        updateTableCellStatus();
        OnTableDataChanged();
    }

    /**
     * The flag is read and written only through these synchronized accessors, all on the panel's
     * monitor.
     */
    protected synchronized boolean isLockTableChangeEvent() {
        return _lockTableChangeEvent;
    }

    /**
     * The lock is a plain flag and not a counter: if one locked block runs inside another, the
     * inner commitTableChange unlocks for both.
     */
    protected synchronized void beginLockTableChangeEvent() {
        _lockTableChangeEvent = true;
    }

    protected synchronized void endLockTableChangeEvent() {
        _lockTableChangeEvent = false;
    }

    /**
     * Unlocks and then triggers handleTableChanged once, which makes up for every event that was
     * skipped while locked.
     */
    protected void commitTableChange() {
        endLockTableChangeEvent();
        handleTableChanged();
    }

    /**
     * rebuildTableStructure replaces this instance, and with it all rows and disabled-cell keys,
     * so code should read the field again instead of keeping a reference.
     */
    public MyModel _model = new MyModel() {

    };
    public JTable jTbl_Column = new JTable() {

    };
    public JToolBar jHBoxButton = null;
    /**
     * Field initializers run before the constructor body, so these buttons already exist when
     * jbInit puts them into the toolbar.
     */
    public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New Column"), this);
    public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete Column"), this);
    public JButton jBtn_Up = GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"), this);
    public JButton jBtn_Down = GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"), this);

    public JButton jBtn_Export = GuiUtil.createToolButton("export_16.png", dfcutil.getString("Export Entity Define"), this);
    public JButton jBtn_Import = GuiUtil.createToolButton("import_16.png", dfcutil.getString("Import Entity Define"), this);
    /**
     * _entClassModel is filled by showEntity; column building, export and getDataFromUI all depend
     * on it.
     */
    public String _entClass = null;
    public Model _entClassModel = null;
    public DBEntity _dbEntity = null;
    /**
     * Set to false only while onImportEntityDef is adding the imported rows.
     */
    public boolean sqlEnabled = true;

    /**
     * Only lays out the components; the table has no columns until showEntity is called.
     */
    public DBEntityColumnsPanel() {
        jbInit();
    }

    public JToolBar createToolbar() {
        // Button order in the toolbar: add and delete, a strut, then move up, move down, export
        // and import.
        return MBox.createToolBar(22, new Component[]{jBtn_Add, jBtn_Delete, MBox.HStrut(5), jBtn_Up, jBtn_Down
                , jBtn_Export, jBtn_Import, MBox.HGlue()});
    }

    /**
     * Builds a vertical box with the toolbar above the scrollable table and makes it fill the
     * panel; the same box is returned.
     */
    public Box jbInit() {

        Box mainBox = Box.createVerticalBox();
        jHBoxButton = createToolbar();

        //设置点击按一次，编辑状态
        GuiUtil.setTableKeyPressEditor(jTbl_Column);
        jTbl_Column.getTableHeader().setToolTipText(ToolUtilities.textToHtml(dfcutil.getString("DB_Table_Help")));
        jTbl_Column.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jTbl_Column.getTableHeader().setReorderingAllowed(false);
        // After an arrow key is released, starts editing the newly selected cell and selects its
        // text, so typing replaces the old value. When no cell is selected the index is -1 and
        // editCellAt declines.
        jTbl_Column.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DOWN
                        || e.getKeyCode() == KeyEvent.VK_UP
                        || e.getKeyCode() == KeyEvent.VK_LEFT
                        || e.getKeyCode() == KeyEvent.VK_RIGHT
                        ) {
                    JTable t = (JTable) e.getSource();
                    int row = t.getSelectedRow();
                    int col = t.getSelectedColumn();
                    if (t.editCellAt(row, col)) {
                        // Asks the editor for its component again to reach the text field. Combo
                        // and checkbox editors are left unchanged.
                        Component editor = t.getCellEditor().getTableCellEditorComponent(t, t.getValueAt(row, col), true, row, col);
                        if (editor instanceof JTextField) {
                            ((JTextField) editor).selectAll();
                        }
                    }
                }
            }
        });
        mainBox.add(jHBoxButton);
        JScrollPane jScrTable = new JScrollPane(jTbl_Column);
        mainBox.add(jScrTable);

        // A 1x1 GridLayout lets the single box take the whole panel.
        this.setLayout(new GridLayout(1, 1));
        this.add(mainBox);
        // A press on the scroll pane outside the table rows moves keyboard focus off the table and
        // onto the Add button.
        jScrTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                jBtn_Add.grabFocus();
            }
        });
        // Ctrl+V and Ctrl+C are bound on the table itself, so they work only while the table has
        // focus.
        GuiUtil.setKeyAction(jTbl_Column, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnPaste();
            }
        });
        GuiUtil.setKeyAction(jTbl_Column, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnCopy();
            }
        });
        return mainBox;
    }

    /**
     * The order matters: _entClassModel must be set before rebuildTableStructure reads it, and the
     * columns must exist before showData maps attribute values into them. When getEntityClass
     * throws, _dbEntity and _entClass are already updated but the table keeps its old state.
     */
    public void showEntity(String entityClass, DBEntity dbEntity) throws Exception {
        _dbEntity = dbEntity;
        _entClass = entityClass;
        _entClassModel = dfcutil.getDfcIntf().getEntityClass(_entClass);
        rebuildTableStructure();
        showData();
        GuiUtil.adjustTableColumnWidth(jTbl_Column);
    }

    /**
     * Requires a value in Size or Precision only when the row's DataType is supported and the cell
     * is enabled. For example, a DECIMAL row with an empty Size is marked invalid, while a VARCHAR
     * row's disabled Precision is accepted when empty.
     */
    public class CR_DataSizeAndPrecision extends TableCR_NotNull {

        @Override
        public boolean isValueValid(JTable table, Object value, int row, int column) {
            // getDataType returns "null" for an empty DataType cell, and that text then goes to
            // isSupportDataType.
            String dType = getDataType(row);
            if (!BasicDBEntity.isSupportDataType(dType)) {
                //不支持的类型允许为空
                return true;
            } else {
                //可编辑时校验非空
                if (_model.isCellEnable(row, column)) {
                    return super.isValueValid(table, value, row, column);
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Replaces the model and builds one column per visible attribute. Editors and renderers are
     * collected by column index and applied only after all columns exist, so every index refers to
     * the final column set.
     */
    public void rebuildTableStructure() throws Exception {
        beginLockTableChangeEvent();
        try {
            _model = new MyModel();
            jTbl_Column.setModel(_model);
            jTbl_Column.setSelectionForeground(Color.black);
            // Without an entity class model the table keeps zero columns. The finally block still
            // refreshes the UI and commits.
            if (_entClassModel == null) {
                return;
            }
            Map<Integer, TableCellEditor> mapEditor = new TreeMap<>();
            Map<Integer, TableCellRenderer> mapRenderer = new TreeMap<>();

            List<Attribute> lstAttr = dfcutil.getDfcIntf().getModelAttrList(_entClassModel.getRDN());

            for (Attribute attr : lstAttr) {
                if (!BasicDBEntity.isAttrVisible(attr.getName())) {
                    //不显示的字段
                    continue;
                }
                // Each column identifier pairs the Attribute with its display name; other methods
                // get the Attribute back through getColumnObject(...).getKey().
                _model.addColumn(new KeyValuePair(attr, attr.getNameText()));
                // Index of the column just added, read from the table, which shares this model.
                int iColIndex = jTbl_Column.getColumnCount() - 1;
                // Required attributes start with the not-null renderer. Later puts for the same
                // index replace it, as for CanBeNull, Size, Precision, Boolean and single enums,
                // because the map holds one renderer per column.
                if (!attr.getCanBeEmpty()) {
                    mapRenderer.put(iColIndex, new TableCR_NotNull());
                }
                // DataType and CanBeNull end with continue, so the type-based branches below never
                // override them. Size and Precision fall through and can still get a numeric
                // editor.
                if (attr.getName().equals("DataType")) {
                    mapEditor.put(iColIndex, new CEDataType());
                    continue;
                } else if (attr.getName().equals("CanBeNull")) {
                    mapEditor.put(iColIndex, new TableCE_CheckBox());
                    mapRenderer.put(iColIndex, new TableCR_CheckBox());
                    continue;
                } else if (attr.getName().equals("Size") || attr.getName().equals("Precision")) {
                    mapRenderer.put(iColIndex, new CR_DataSizeAndPrecision());
                }
                if (attr.getType().equals("Boolean")) {
                    mapEditor.put(iColIndex, new TableCE_CheckBox());
                    mapRenderer.put(iColIndex, new TableCR_CheckBox());
                } else if (attr.getType().equals("Integer") || attr.getType().equals("Long")) {
                    // An empty Min or Max leaves that bound null, meaning no limit on that side.
                    // For example, Min "0" with an empty Max gives min 0 and max null.
                    boolean isNullable = attr.getCanBeEmpty();
                    Long min = null, max = null;
                    if (!ToolUtilities.isStringEmpty(attr.getMin())) {
                        min = ToolUtilities.getLong(attr.getMin());
                    }
                    if (!ToolUtilities.isStringEmpty(attr.getMax())) {
                        max = ToolUtilities.getLong(attr.getMax());
                    }
                    mapEditor.put(iColIndex, new TableCE_TextInteger(isNullable, min, max));
                } else if (attr.getType().equals("Float") || attr.getType().equals("Double")) {
                    //浮点型
                    boolean isNullable = attr.getCanBeEmpty();
                    Double min = null, max = null;
                    if (!ToolUtilities.isStringEmpty(attr.getMin())) {
                        min = ToolUtilities.getDouble(attr.getMin());
                    }
                    if (!ToolUtilities.isStringEmpty(attr.getMax())) {
                        max = ToolUtilities.getDouble(attr.getMax());
                    }
                    mapEditor.put(iColIndex, new TableCE_TextFloat(isNullable, min, max));
                } else if (attr.isEnum()) {
                    if (attr.isMultiEnum()) {
                        mapEditor.put(iColIndex, new CEMultiEnum(attr.getEnum()));
                    } else {
                        mapEditor.put(iColIndex, new CEEnum(attr.getEnum()));
                        mapRenderer.put(iColIndex, new CREnum(attr.getEnum()));
                    }
                } else if (attr.getName().equals("TDCompress")) {
                    mapEditor.put(iColIndex, new TableCE_TextArea());
                }
            }
            for (Map.Entry<Integer, TableCellEditor> entry : mapEditor.entrySet()) {
                jTbl_Column.getColumnModel().getColumn(entry.getKey()).setCellEditor(entry.getValue());
            }
            for (Map.Entry<Integer, TableCellRenderer> entry : mapRenderer.entrySet()) {
                jTbl_Column.getColumnModel().getColumn(entry.getKey()).setCellRenderer(entry.getValue());
            }
            GuiUtil.adjustTableColumnWidth(jTbl_Column);
        } finally {
            // Runs on the early return and on exceptions too, so the table is repainted and the
            // lock is always released.
            updateUI();
            commitTableChange();
        }
    }

    /**
     * Clears the rows under the lock, then fills one row per column record. A null entity or an
     * empty column list leaves the table empty.
     */
    public void showData() {
        beginLockTableChangeEvent();
        try {
            // Always removes row 0 until none is left, so no index shifts partway through.
            while (_model.getRowCount() > 0) {
                _model.removeRow(0);
            }
            //显示列
            if (_dbEntity == null || ToolUtilities.isCollectionEmpty(_dbEntity.getColumns())) {
                return;
            }

            List<ManagedData> lstCols = _dbEntity.getColumns();
            showEntityColumns(lstCols);
        } finally {
            // After committing, the cell states are also updated directly, because the queued
            // refresh runs only when the panel is visible.
            commitTableChange();
            updateTableCellStatus();
        }
    }

    /**
     * Appends one row per record; a cell stays null when the record lacks the attribute or its
     * value is not valid. This method takes no lock itself, so when OnPaste calls it, each addRow
     * fires its own change event.
     */
    public void showEntityColumns(List<ManagedData> lstCols) {
        for (ManagedData colMo : lstCols) {
            Object[] row = new Object[_model.getColumnCount()];
            for (int col = 0; col < _model.getColumnCount(); col++) {
                KeyValuePair colDefine = (KeyValuePair) _model.getColumnObject(col);
                Attribute attr = (Attribute) colDefine.getKey();
                MOFMOAttribute colValue = colMo.getAttribute(attr.getName());
                if (colValue == null || !colValue.isValid()) {
                    continue;
                }

                // Values are stored as strings. DataType is upper-cased so it matches the
                // upper-case items of the type combo.
                String sValue = ToolUtilities.getString(colValue.toString(), null);
                if (attr.getName().equals("DataType") && !ToolUtilities.isStringEmpty(sValue)) {
                    //修正类型值
                    sValue = sValue.toUpperCase();
                }
                row[col] = sValue;
            }
            _model.addRow(row);
        }
    }

    /**
     * Any Throwable from a button handler is shown through DetailErrorMsg rather than passed on.
     * The finally block resets the cursor in every case.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_Add) {
                OnBtnAdd();
            } else if (e.getSource() == jBtn_Delete) {
                OnBtnDelete();
            } else if (e.getSource() == jBtn_Up) {
                OnBtnUp();
            } else if (e.getSource() == jBtn_Down) {
                OnBtnDown();
            } else if (e.getSource() == jBtn_Export) {
                onExportEntityDef();
            } else if (e.getSource() == jBtn_Import) {
                onImportEntityDef();
            }
        } catch (Throwable exp) {
            DetailErrorMsg.showError(exp);
            return;
        } finally {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    public void OnBtnAdd() {
        // Appends a row with no values, which the user then fills in.
        _model.addRow((Object[]) null);
    }

    /**
     * Removes the selected rows from the highest index down, so earlier removals don't shift the
     * rows still waiting. For selection {1, 3}, row 3 goes first, then row 1.
     */
    public void OnBtnDelete() {
        int[] iRows = jTbl_Column.getSelectedRows();
        if (iRows != null && iRows.length > 0) {
            for (int i = iRows.length - 1; i >= 0; i--) {
                _model.removeRow(iRows[i]);
            }
            return;
        }
    }

    /**
     * Moves the first selected row up one place and keeps it selected. With no selection, or with
     * row 0 selected, nothing happens. For example, row 2 gives moveRow(2, 2, 1).
     */
    public void OnBtnUp() {

        int iRow = jTbl_Column.getSelectedRow();
        if (iRow < 0) {
            return;
        }
        int iNewRow = Math.max(0, iRow - 1);
        if (iNewRow == iRow) {
            return;
        }
        _model.moveRow(iRow, iRow, iNewRow);
        jTbl_Column.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
    }

    /**
     * Mirror of OnBtnUp. With no selection, or with the last row selected, nothing happens; on an
     * empty table iMax is -1, but the earlier return covers that.
     */
    public void OnBtnDown() {
        int iRow = jTbl_Column.getSelectedRow();
        if (iRow < 0) {
            return;
        }
        int iMax = _model.getRowCount() - 1;
        int iNewRow = Math.min(iMax, iRow + 1);
        if (iNewRow == iRow) {
            return;
        }
        _model.moveRow(iRow, iRow, iNewRow);
        jTbl_Column.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
    }

    /**
     * Writes the table to an .xls file: row 0 holds attribute names, row 1 display names, then one
     * row per table row. The headers use the same isAttrVisible filter as rebuildTableStructure,
     * so they line up with the table columns.
     */
    public void onExportEntityDef() throws Exception {
        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileFilter(new MdaFileFilter("xls"));
        // 0 is JFileChooser.APPROVE_OPTION; a cancel or an error ends the export.
        if (0 != flChsr.showSaveDialog(this)) {
            return;
        }
        GuiUtil.setLastFolder(flChsr.getSelectedFile());
        File file = flChsr.getSelectedFile();
        File _exportFolder = file.getParentFile();
        if (!_exportFolder.exists()) {
            ToolUtilities.createFolder(_exportFolder.getPath());
        }
        String fileName = file.getName();
        // The extension is added when missing, so "cols" and "cols.xls" both end up as cols.xls in
        // the chosen folder.
        if (!fileName.endsWith(".xls")) {
            fileName += ".xls";
        }
        file = new File(_exportFolder, fileName);

        List<Attribute> lstAttr = dfcutil.getDfcIntf().getModelAttrList(_entClassModel.getRDN());
        List<List<String>> rs = new ArrayList<>();

        List<String> headers = new ArrayList<>();
        List<String> attrNames = new ArrayList<>();
        rs.add(attrNames);
        rs.add(headers);
        for (Attribute attr : lstAttr) {
            if (!BasicDBEntity.isAttrVisible(attr.getName())) {
                //不显示的字段
                continue;
            }

            attrNames.add(attr.getName());
            headers.add(attr.getNameText());
        }

        int len = _model.getRowCount();
        for (int i = 0; i < len; i++) {
            List<String> values = new ArrayList<>();
            //处理模型属性
            int jlen = _model.getColumnCount();
            for (int j = 0; j < jlen; j++) {
                Attribute attr = (Attribute) ((KeyValuePair) _model.getColumnObject(j)).getKey();
                Object value = _model.getValueAt(i, j);
                // Empty cells are exported as "false" for Boolean attributes and "" otherwise, so
                // every exported cell holds a string.
                if (value == null) {
                    if (attr.getType().equals("Boolean")) {
                        value = false;
                    } else {
                        value = "";
                    }
                }
                values.add(value.toString());
            }
            rs.add(values);
        }
        DataUtil.exportEntityDefine(rs, file);

    }

    /**
     * Replaces all rows with the rows read from an .xls file, matching map keys to the columns'
     * attribute names. Cells without a key stay null, and keys with no matching column are
     * ignored. It runs under the lock, so a cancel still reaches commitTableChange.
     */
    public void onImportEntityDef() throws Exception {
        beginLockTableChangeEvent();
        try {

            JFileChooser flChsr = new JFileChooser();
            flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
            flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
            flChsr.setFileFilter(new MdaFileFilter("xls"));
            if (0 != flChsr.showOpenDialog(this)) {
                return;
            }
            GuiUtil.setLastFolder(flChsr.getSelectedFile().getParentFile());
            List<Map<String, String>> rs = DataUtil.importEntityDefine(flChsr.getSelectedFile());
            // sqlEnabled goes back to true only when the loop finishes; if an exception is thrown
            // first, it stays false.
            sqlEnabled = false;
            //清空现有
            while (_model.getRowCount() > 0) {
                _model.removeRow(0);
            }
            int len = _model.getColumnCount();
            for (Map<String, String> map : rs) {
                Object[] row = new Object[len];
                for (int i = 0; i < len; i++) {
                    KeyValuePair colDefine = (KeyValuePair) _model.getColumnObject(i);
                    Attribute attr = (Attribute) colDefine.getKey();
                    row[i] = map.get(attr.getName());
                }
                _model.addRow(row);
            }
            sqlEnabled = true;
        } finally {
            commitTableChange();
        }
    }

    /**
     * Reports the flag that onImportEntityDef clears while it adds rows.
     */
    public boolean isSqlEnabled() {
        return sqlEnabled;
    }

    public List<ManagedData> getDataFromUI(boolean validate) throws Exception {
        // Always stops any active cell edit first, so a value still being typed is included.
        return getDataFromUI(validate, true);
    }

    /**
     * Builds one new ManagedData per row with newMoByModel and sets each column through
     * MoAttributePanel.setAttributeValue, using the attribute name. An empty table gives an empty
     * list. When validate is true, BasicDBEntity.validateTableColumns may throw before anything is
     * returned.
     */
    public List<ManagedData> getDataFromUI(boolean validate, boolean stopEdit) throws Exception {
        if (stopEdit) {
            GuiUtil.stopTableEditor(jTbl_Column);
        }
        List<ManagedData> lstCol = new ArrayList<>();
        for (int i = 0; i < _model.getRowCount(); i++) {
            ManagedData attr = dfcutil.getDfcIntf().newMoByModel(_entClassModel);
            for (int j = 0; j < _model.getColumnCount(); j++) {
                KeyValuePair col = (KeyValuePair) _model.getColumnObject(j);
                Attribute attrType = (Attribute) col.getKey();
                Object obj = _model.getValueAt(i, j);
                MoAttributePanel.setAttributeValue(attrType, attr, attrType.getName(), obj);
            }
            lstCol.add(attr);
        }
        if (validate) {
            BasicDBEntity.validateTableColumns(lstCol);
        }
        return lstCol;
    }

    /**
     * Returns the DataType cell as text: "null" when the cell is empty, and "" when the model has
     * no DataType column.
     */
    public String getDataType(int row) {
        for (int j = 0; j < _model.getColumnCount(); j++) {
            KeyValuePair col = (KeyValuePair) _model.getColumnObject(j);
            Attribute attrType = (Attribute) col.getKey();
            if (attrType.getName().equals("DataType")) {
                return "" + _model.getValueAt(row, j);
            }
        }
        return "";
    }

    /**
     * An editable combo of BasicDBEntity.DT_AllType, so a type that is not listed can also be
     * typed. updateTableCellStatus treats such types as unsupported and leaves Size and Precision
     * enabled.
     */
    class CEDataType extends DefaultCellEditor {

        private static final long serialVersionUID = 7657835544612641532L;

        public CEDataType() {
            super(new JComboBox(BasicDBEntity.DT_AllType));
            ((JComboBox) getComponent()).setEditable(true);
        }

        // Implement the one method defined by TableCellEditor.
        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column) {
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

    /**
     * Shows an enum column's display text instead of its stored integer. The constructor throws a
     * RuntimeException when the enum cannot be loaded, and rebuildTableStructure lets it
     * propagate.
     */
    class CREnum extends DefaultTableCellRenderer {
        private static final long serialVersionUID = -643248658632781977L;

        String _enumID = null;
        MDEnum _enum = null;

        public CREnum(String sEnumID) {
            _enumID = sEnumID;
            try {
                _enum = dfcutil.getDfcIntf().getEnumByRDN(sEnumID);
                if (_enum == null) {
                    throw new Exception("enum is null");
                }
            } catch (Exception exp) {
                throw new RuntimeException("Enum may be removed, please redefine correct enum");
            }
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // The super call first sets colors and the raw text; if the conversion or lookup
            // fails, that raw text stays visible and only a stack trace is printed.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value != null) {
                try {
                    int iValue = ToolUtilities.getInteger(value);
                    EnumItem item = _enum.getItemSet().getByValue(iValue);
                    setText(item.toDisplayText());
                } catch (Exception exp) {
                    exp.printStackTrace();
                }

            }
            return this;
        }
    }

    /**
     * Combo editor whose items pair each enum value with its display text. If loading fails, a
     * stack trace is printed and the combo stays empty.
     */
    class CEEnum extends DefaultCellEditor {
        private static final long serialVersionUID = -1536780719627827577L;

        String _enumID = null;

        public CEEnum(String sEnumID) {
            super(new JComboBox());
            _enumID = sEnumID;
            JComboBox jCmb = (JComboBox) getComponent();
            try {
                MDEnum mdEnum = dfcutil.getDfcIntf().getEnumByRDN(_enumID);
                if (mdEnum.hasItems()) {
                    EnumItemSet enumItems = mdEnum.getItemSet();
                    for (EnumItem enumIt : enumItems.getItems()) {
                        jCmb.addItem(new KeyValuePair(enumIt.getValue(), enumIt.toDisplayText()));
                    }
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        public Object getCellEditorValue() {
            // The cell gets whatever GuiUtil.getComboValue takes from the selected pair, not the
            // pair itself.
            return GuiUtil.getComboValue((JComboBox) getComponent());
        }

        // Implement the one method defined by TableCellEditor.
        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column) {
            // Preselects the item for the stored integer. A non-numeric value prints a trace and
            // keeps the selection made by super.
            Component superCmp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
            if (value != null) {
                try {
                    int iValue = ToolUtilities.getInteger(value);
                    GuiUtil.setComboSelValue((JComboBox) superCmp, iValue);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            return superCmp;
        }
    }

    /**
     * Uses the JTextField only to satisfy the DefaultCellEditor constructor; the component
     * actually shown is the shared JCheckComboBox, and the result is written back as MultiEnum
     * text.
     */
    class CEMultiEnum extends DefaultCellEditor {

        String _enumID = null;
        JCheckComboBox jCmb = new JCheckComboBox();

        public CEMultiEnum(String sEnumID) {
            super(new JTextField());
            _enumID = sEnumID;
            try {
                MDEnum mdEnum = dfcutil.getDfcIntf().getEnumByRDN(_enumID);
                if (mdEnum.hasItems()) {
                    EnumItemSet enumItems = mdEnum.getItemSet();
                    for (EnumItem enumIt : enumItems.getItems()) {
                        jCmb.addItem(new KeyValuePair(enumIt.getValue(), enumIt.toDisplayText()));
                    }
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        /**
         * No selection gives null, which leaves the cell empty. The keys go into a TreeSet, so
         * they are sorted and free of duplicates before MultiEnum formats them; a validation
         * failure is rethrown unchecked.
         */
        public Object getCellEditorValue() {
            List selValues = jCmb.getSelectedItems();
            if (ToolUtilities.isCollectionEmpty(selValues)) {
                return null;
            }
            Set<Integer> vs = new TreeSet<>();
            for (Object selV : selValues) {
                vs.add((Integer) ((KeyValuePair) selV).getKey());
            }
            try {
                return new MultiEnum(vs).toString();
            } catch (McValidationException exp) {
                throw new RuntimeException(exp);
            }
        }

        // Implement the one method defined by TableCellEditor.
        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column) {
            // The same check-combo serves every cell, so the previous selection is cleared first.
            // Then each parsed value is marked through a pair keyed by that value; text that
            // cannot be parsed prints a trace and leaves nothing selected.
            jCmb.clearSelected();
            String sValue = ToolUtilities.getString(value, "");
            if (!ToolUtilities.isStringEmpty(sValue)) {
                try {
                    MultiEnum multiEnum = MultiEnum.parse(sValue);
                    for (int iValue : (Set<Integer>) (Set) multiEnum.getValues()) {
                        jCmb.setItemSelected(new KeyValuePair(iValue, iValue), true);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            return jCmb;
        }
    }

    //设置表格单元格的显示状态
    protected void updateTableCellStatus() {
        // Rules per row: DECIMAL enables Size and Precision; CHAR or VARCHAR enables Size and
        // clears Precision; an unsupported type enables both; any other supported type clears
        // both. Rows with an empty DataType keep their current state. For example, "varchar"
        // matches without regard to case and clears Precision.
        if (_model != null && _model.getRowCount() > 0) {
            int iDataType = getColumnIndex("DataType");
            if (iDataType < 0) {
                return;
            }
            int iSize = getColumnIndex("Size");
            int iPrecision = getColumnIndex("Precision");
            for (int iRow = 0; iRow < _model.getRowCount(); iRow++) {
                String sDType = (String) _model.getValueAt(iRow, iDataType);
                if (ToolUtilities.isStringEmpty(sDType)) {
                    continue;
                }
                if (ToolUtilities.isStringEqual("DECIMAL", sDType, true)) {
                    _model.setCellEnable(iRow, iSize, true);
                    _model.setCellEnable(iRow, iPrecision, true);
                } else if (ToolUtilities.isStringEqual("CHAR", sDType, true) || ToolUtilities.isStringEqual("VARCHAR", sDType, true)) {
                    _model.setCellEnable(iRow, iSize, true);
                    //清空
                    clearCell(iRow, iPrecision);
                } else {
                    if (!BasicDBEntity.isSupportDataType(sDType)) {
                        _model.setCellEnable(iRow, iSize, true);
                        _model.setCellEnable(iRow, iPrecision, true);
                    } else {
                        //清空
                        clearCell(iRow, iSize);
                        clearCell(iRow, iPrecision);
                    }
                }
            }
            jTbl_Column.repaint();
        }
    }

    /**
     * Disables the cell and, if it holds text that is not blank, resets it in a later event-queue
     * task instead of inside the current loop. That reset fires another change; on the next pass
     * the cell is blank and nothing more is scheduled.
     */
    public void clearCell(int iRow, int iCol) {
        if (_model.isCellEnable(iRow, iCol)) {
            _model.setCellEnable(iRow, iCol, false);
        }
        Object value = _model.getValueAt(iRow, iCol);
        String sValue = ToolUtilities.getString(value, "", true);
        if (!ToolUtilities.isStringEmpty(sValue)) {
            GuiUtil.invokeLater(_model, "setValueAt", new Object[]{null, iRow, iCol});
        }
    }

    //返回列索引
    public int getColumnIndex(String columnName) {
        Object[] row = new Object[_model.getColumnCount()];
        // Returns the first column whose attribute name matches exactly, with case mattering, or
        // -1 when none matches.
        for (int col = 0; col < _model.getColumnCount(); col++) {
            KeyValuePair colDefine = (KeyValuePair) _model.getColumnObject(col);
            Attribute attr = (Attribute) colDefine.getKey();
            if (attr.getName().equals(columnName)) {
                return col;
            }
        }
        return -1;
    }

    /**
     * Empty hook for subclasses. It runs after every lazy refresh, and during a locked bulk load
     * only once the load has been committed.
     */
    public void OnTableDataChanged() {

    }

    //设置按钮是否可用
    public void setEditable(boolean isEditable) {
        // Switches add, delete, move and import; export and the table cells are not affected.
        jBtn_Add.setEnabled(isEditable);
        jBtn_Delete.setEnabled(isEditable);
        jBtn_Down.setEnabled(isEditable);
        jBtn_Import.setEnabled(isEditable);
        jBtn_Up.setEnabled(isEditable);
    }

    /**
     * Static, so it is shared by every panel instance: rows copied in one panel can be pasted into
     * another.
     */
    static List<ManagedData> _copyData = null;

    /**
     * Converts all rows without validation, then keeps the selected ones in ascending order by
     * walking backward and inserting at the front. Selection [0, 2, 5] gives records 0, 2, 5 in
     * that order. On failure a trace is printed and the earlier copy is kept.
     */
    public void OnCopy() {
        try {
            List<ManagedData> lstSels = new ArrayList<>();
            List<ManagedData> lstCols = getDataFromUI(false);
            int[] selRows = jTbl_Column.getSelectedRows();
            for (int i = selRows.length - 1; i >= 0; i--) {
                lstSels.add(0, lstCols.get(selRows[i]));
            }
            _copyData = lstSels;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Appends the copied records after the existing rows, selects the new block and scrolls to its
     * last row. For example, with 4 rows and 2 copied, rows 4 and 5 are selected and row 5 is
     * scrolled into view.
     */
    public void OnPaste() {
        if (ToolUtilities.isObjectEmpty(_copyData)) {
            return;
        }
        int orgRow = _model.getRowCount();
        showEntityColumns(_copyData);
        jTbl_Column.clearSelection();
        jTbl_Column.getSelectionModel().addSelectionInterval(orgRow, orgRow + _copyData.size() - 1);

        jTbl_Column.scrollRectToVisible(jTbl_Column.getCellRect(orgRow + _copyData.size() - 1, 0, false));
    }
}
