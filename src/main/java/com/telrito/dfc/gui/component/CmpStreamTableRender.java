/*
 * Shows a graph cell's stream as an editable Swing table inside a graph node, under a title bar
 * with rename, add, delete and move buttons. initPanel builds the title bar and the table, then
 * initCellData turns the stream's headers into columns and its fields into rows; column 0 holds
 * each row's uuid and is kept out of sight. The model is created in initTable and must exist
 * before initCellData runs, and each model change marks the graph cell as touched. getDataRowMap
 * and getDataFrmGui read the rows back into CmpField lists, renaming a row in the name column
 * rewrites the row names stored on connected edges, and dropping rows from another stream table
 * copies missing rows and inserts one edge per dragged row.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.extend.CE_Enum;
import com.telrito.dfc.gui.model.extend.CR_Enum;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpFieldCell;
import com.telrito.dfc.mgr.component.CmpHeader;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.mxgraph.model.mxCell;
import com.mxgraph.swing.examples.editor.BasicTableGraphRenderer;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxUtils;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.TableCE_CheckBox;
import com.project.gui.common.component.TableCE_TextArea;
import com.project.gui.common.component.TableCR_CheckBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.component.BasicCmpStream;

@SuppressWarnings("rawtypes")
public class CmpStreamTableRender extends BasicTableGraphRenderer implements ActionListener {

    /**
     * Assigned in initTable; every later method reads and writes rows and columns through this
     * model, so the button handlers and initCellData depend on initTable having run first.
     */
    SortButtonRenderer.SortableModel model;

    JLabel jLabelTitle;
    Box jTitleBar;
    public JButton jBtn_Edit;
    public JButton jBtn_Add;
    public JButton jBtn_Delete;
    public JButton jBtn_Up;
    public JButton jBtn_Down;

    /**
     * Cell editing is refused for this column, and initCellData blanks its text and caps its width
     * at 2 pixels.
     */
    public static final int col_Uuid = 0;  //第零列为隐藏列，用于记录数据ID

    public CmpStreamTableRender(CmpStreamCell cell, mxGraphComponent graphCmp) {
        super(cell, graphCmp);
    }

    public CmpStreamCell getCell()
    {
        return (CmpStreamCell) this.cell;
    }

    public void updateTitle()
    {
        // Called from initCellData and again after OnBtnEdit renames the cell, so the label always
        // follows the cell name.
        this.jLabelTitle.setText(this.getCell().getName());
    }

    /**
     * The box holds a 1-pixel strut, the 22-pixel title bar and then the table scroll pane, and
     * the cell data is loaded before the box is attached. A validation failure while loading is
     * shown in an error dialog and then handed to ToolUtilities.throwRuntimeException.
     */
    public Box initPanel()
    {
        Box mainBox = Box.createVerticalBox();

        //初始化头行:
        jLabelTitle = new JLabel();

        jBtn_Edit = GuiUtil.createToolButton("modify.png", dfcutil.getString("Rename"), this);
        jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New Stream Class"), this);
        jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete Stream Class"), this);
        jBtn_Up = GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"), this);
        jBtn_Down = GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"), this);

        // Glue after the label pushes the buttons to the right edge; the separator splits the edit
        // buttons from the move buttons.
        jTitleBar = MBox.createHBar(22, new Component[]{
                MBox.HStrut(3), jLabelTitle, MBox.HGlue(),
                jBtn_Edit, jBtn_Add, jBtn_Delete, MBox.HSeperator(), jBtn_Up, jBtn_Down
        });
        jTitleBar.setOpaque(true);

        mainBox.add(MBox.VStrut(1));
        // Wrapping the title bar in a second bar behind a 1-pixel strut gives it a one-pixel left
        // inset.
        mainBox.add(MBox.createHBar(22, new Component[]{MBox.HStrut(1), jTitleBar}));

        mainBox.add(this.iniTableScrollPane());

        try
        {
            this.initCellData(this.getCell());
        } catch (McValidationException e)
        {
            DetailErrorMsg.showError(this, e);
            ToolUtilities.throwRuntimeException(e);
        }

        // A 1x1 GridLayout makes the single box fill the whole renderer.
        this.setLayout(new GridLayout(1, 1));
        this.add(mainBox);

        return mainBox;
    }

    /**
     * Only type 3 streams are read-only; every other type value allows editing. The result decides
     * both cell editability and whether the five title bar buttons are shown.
     */
    public boolean isEditable()
    {
        if (this.getCell().getType() == 3)
        {
            return false;
        }
        return true;
    }

    /**
     * Every model change, whether an edit, add, delete or move, calls graph.touchCell for this
     * cell; a failure there is only printed, so the table change itself stays in place.
     */
    public JTable initTable()
    {
        DragTable table = new DragTable(this);
        model = new SortButtonRenderer.SortableModel()
        {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                if (column == col_Uuid) return false;

                return CmpStreamTableRender.this.isEditable();
            }
        };
        table.setModel(model);

        model.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                try
                {
                    graph.touchCell(getCell());
                } catch (Throwable exp)
                {
                    exp.printStackTrace();
                }
            }
        });

        return table;
    }

    /**
     * Renders the uuid column with its text cleared, so the id stays in the model but never shows,
     * while the superclass still paints selection and focus.
     */
    public class CR_Uuid extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            this.setText(null);
            return this;
        }
    }

    /**
     * Styles the title bar by table kind, appends one column per kept header, gives each column an
     * editor and renderer by header type, then loads the stream's rows.
     */
    public void initCellData(CmpStreamCell cell) throws McValidationException
    {
        updateTitle();
        // The global check comes first, so a global table gets the blue style whatever its type;
        // types other than 1 and 2, including the read-only type 3, fall through to grey.
        if (this.getCell().isGlobalTable())
        {
            jTitleBar.setBackground(new Color(230, 230, 255));
            jLabelTitle.setIcon(GuiResource.getIcon("dfc/fixedTable.png"));
        } else if (this.getCell().getType() == 1)
        {
            jTitleBar.setBackground(new Color(200, 191, 231));
            jLabelTitle.setIcon(GuiResource.getIcon("dfp/exportTable.png"));
        } else if (this.getCell().getType() == 2)
        {
            jTitleBar.setBackground(new Color(255, 200, 160));
            jLabelTitle.setIcon(GuiResource.getIcon("dfp/importField.png"));
        } else
        {
            jTitleBar.setBackground(new Color(180, 180, 180));
            jLabelTitle.setIcon(GuiResource.getIcon("dfp/entry.png"));
        }

        List<CmpHeader> lstHeaders = cell.getStream().getMetaHeader();
        int iHeaderCnt = ToolUtilities.getObjectSize(lstHeaders);
        // The column header row is shown only with more than two headers; with exactly 2 the rows
        // show without it.
        this.getDragTableForce().setHeaderVisible(iHeaderCnt > 2);

        //初始化表头:
        model.addColumn(""); //这是Uuid的隐藏列,用于记录索引

        for (CmpHeader header : lstHeaders)
        {
            // Header id 4 is never turned into a column, whatever kind of table this is.
            if (header.getId() == 4)
            {
                continue;//排除这些不常用的列
            }

            // For example, headers with ids 1, 4 and 5 give columns uuid and 1 on a non-global
            // table, but uuid, 1 and 5 on a global one.
            if (!this.getCell().isGlobalTable())
            {
                //如果不是全局表,则去除这些列
                if (header.getId() == 5
                        || header.getId() == 7
                        || header.getId() == 9
                        || header.getId() == 6
                        || header.getId() == 8
                )
                {
                    continue;
                }
            }

            // Each column object pairs the CmpHeader as key with its display text; getHeader and
            // addRow use this to map a column index back to a header id.
            model.addColumn(new KeyValuePair(header, header.toString()));
        }

        // Starts at 1 because column 0 holds a plain string, which would fail the KeyValuePair
        // cast.
        for (int i = 1; i < model.getColumnCount(); i++)
        {
            CmpHeader header = (CmpHeader) ((KeyValuePair) model.getColumnObject(i)).getKey();
            if (header.isBoolean())
            {
                this.getTable().getColumnModel().getColumn(i).setCellEditor(new TableCE_CheckBox());
                this.getTable().getColumnModel().getColumn(i).setCellRenderer(new TableCR_CheckBox());
            } else if (header.isEnum())
            {
                String eName = header.getEnumName();
                MDEnum enum1 = null;
                // A failed lookup is only printed, so the renderer and editor are then built with
                // a null enum and no minimum width is set.
                try
                {
                    enum1 = dfcutil.getDfcIntf().getEnumByName(eName);
                } catch (Exception exp)
                {
                    exp.printStackTrace();
                }
                this.getTable().getColumnModel().getColumn(i).setCellRenderer(new CR_Enum(enum1));
                this.getTable().getColumnModel().getColumn(i).setCellEditor(new CE_Enum(enum1));

                if (enum1 != null)
                {
                    // Minimum width is the widest item text plus 16 pixels, never below 50; items
                    // 30 and 45 pixels wide give max(50, 46, 61) = 61.
                    int iMinW = 50;
                    for (EnumItem item : enum1.getItemSet().getItems())
                    {
                        iMinW = Math.max(iMinW, GuiUtil.getTextWidth(item.toDisplayText(), false) + 16);
                    }
                    this.getTable().getColumnModel().getColumn(i).setMinWidth(iMinW);
                }
            } else
            {
                // Any column that is neither boolean nor enum gets a text area editor reporting a
                // preferred size of 450 by 200.
                this.getTable().getColumnModel().getColumn(i).setCellEditor(new TableCE_TextArea() {
                    public int getPreferWidth(Rectangle cellRect) { return 450; }

                    public int getPreferHeight(Rectangle cellRect) { return 200; }
                });
            }
        }

        this.getTable().getColumnModel().getColumn(0 /*Uuid*/).setCellRenderer(new CR_Uuid());
        // A 2-pixel maximum keeps the uuid column almost invisible while its values stay in the
        // model.
        this.getTable().getColumnModel().getColumn(0).setMaxWidth(2);


        //初始化表数据:
        List<CmpField> rows = cell.getStream().getMetaRows();
        // Rows go through addRow, which places each cell by header id.
        for (CmpField row : rows)
        {
            addRow(row);
        }

        // Read-only tables hide every edit button, not just disable them.
        jBtn_Edit.setVisible(isEditable());
        jBtn_Add.setVisible(isEditable());
        jBtn_Delete.setVisible(isEditable());
        jBtn_Up.setVisible(isEditable());
        jBtn_Down.setVisible(isEditable());
    }

    /**
     * Appends a row with the uuid in column 0, then writes each non-null cell's value into every
     * column whose header id equals the cell's column id, and returns the new row index. A cell
     * whose id has no column, such as id 4, or 5 to 9 on a non-global table, is dropped.
     */
    public int addRow(CmpField row)
    {
        model.addRow(new Object[]{row.getUuid()});
        int curRow = model.getRowCount() - 1;
        if (row != null)
        {
            for (CmpFieldCell oneCell : row)
            {
                if (oneCell == null) continue;
                for (int i = 1/*第0列为隐藏列*/; i < model.getColumnCount(); i++)
                {
                    KeyValuePair pair = (KeyValuePair) model.getColumnObject(i);
                    CmpHeader header = (CmpHeader) pair.getKey();
                    if (oneCell.getColumnId() == header.getId())
                    {
                        model.setValueAt(oneCell.getValue(), curRow, i);
                    }
                }
            }
        }
        return curRow;
    }

    /**
     * Dispatches on which button fired; other sources are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == jBtn_Add)
        {
            this.onBtnAdd();
        } else if (e.getSource() == jBtn_Delete)
        {
            this.onBtnDelete();
        } else if (e.getSource() == jBtn_Up)
        {
            this.OnBtnUp();
        } else if (e.getSource() == jBtn_Down)
        {
            this.OnBtnDown();
        } else if (e.getSource() == jBtn_Edit)
        {
            this.OnBtnEdit();
        }
    }

    public void onBtnAdd()
    {
        // A fresh CmpField has no cells, so the new row is blank apart from its uuid.
        this.addRow(new CmpField());
    }

    public void onBtnDelete()
    {
        // Rows are removed from the last selected index to the first so earlier removals don't
        // shift indices still to be removed; a selection of rows 1 and 3 removes 3, then 1.
        int rows[] = this.getTable().getSelectedRows();
        if (rows == null) return;
        for (int i = rows.length - 1; i >= 0; i--)
        {
            model.removeRow(rows[i]);
        }
    }

    public void OnBtnUp()
    {
        // Ends any open cell editor first, so the editor is not left on a row that is about to
        // move.
        GuiUtil.stopTableEditor(this.getTable());

        int iRow = this.getTable().getSelectedRow();
        if (iRow < 0) return;

        // On row 0 the clamp leaves the index unchanged and nothing happens; otherwise the row
        // moves up one and stays selected.
        int iNewRow = Math.max(0, iRow - 1);
        if (iNewRow == iRow) return;

        model.moveRow(iRow, iRow, iNewRow);
        this.getTable().getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
    }

    public void OnBtnDown()
    {
        GuiUtil.stopTableEditor(this.getTable());

        int iRow = this.getTable().getSelectedRow();
        if (iRow < 0) return;

        // On the last row the clamp leaves the index unchanged and nothing happens; otherwise the
        // row moves down one and stays selected.
        int iMax = model.getRowCount() - 1;
        int iNewRow = Math.min(iMax, iRow + 1);
        if (iNewRow == iRow) return;

        model.moveRow(iRow, iRow, iNewRow);
        this.getTable().getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
    }

    /**
     * Returns null for column 0 or any column whose object is not a KeyValuePair.
     */
    public CmpHeader getHeader(int colIndex)
    {
        Object header = model.getColumnObject(colIndex);
        if (header != null && header instanceof KeyValuePair)
        {
            KeyValuePair kv = (KeyValuePair) header;
            return (CmpHeader) kv.getKey();
        }
        return null;
    }

    /**
     * Headers come back in current column order, without the uuid column.
     */
    public List<CmpHeader> getHeaders()
    {
        List<CmpHeader> lstRet = new ArrayList<CmpHeader>();
        for (int i = 1; i < model.getColumnCount(); i++)
        {
            CmpHeader cmpHeader = getHeader(i);
            if (cmpHeader != null)
            {
                lstRet.add(cmpHeader);
            }
        }
        return lstRet;
    }

    /**
     * Finds the first column whose header name is "name", or -1; this column's values act as row
     * keys for getRowNo, getRowKey and edge renaming.
     */
    public int getNameColumn()
    {
        for (int c = 1; c < model.getColumnCount(); c++)
        {
            CmpHeader header = getHeader(c);
            if (ToolUtilities.isStringEqual(header.getName(), "name"))
            {
                return c;
            }
        }
        return -1;
    }

    /**
     * Same search as getNameColumn, but returns the header id rather than the column index.
     */
    public int getNameHeaderID()
    {
        for (int c = 1; c < model.getColumnCount(); c++)
        {
            CmpHeader header = getHeader(c);
            if (ToolUtilities.isStringEqual(header.getName(), "name"))
            {
                return header.getId();
            }
        }
        return -1;
    }

    /**
     * Finds the first column whose header name is "dataType", or -1.
     */
    public int getDTypeColumn()
    {
        for (int c = 1; c < model.getColumnCount(); c++)
        {
            CmpHeader header = getHeader(c);
            if (ToolUtilities.isStringEqual(header.getName(), "dataType"))
            {
                return c;
            }
        }
        return -1;
    }

    /**
     * Same search as getDTypeColumn, but returns the header id.
     */
    public int getDTypeHeaderID()
    {
        for (int c = 1; c < model.getColumnCount(); c++)
        {
            CmpHeader header = getHeader(c);
            if (ToolUtilities.isStringEqual(header.getName(), "dataType"))
            {
                return header.getId();
            }
        }
        return -1;
    }

    /*
     * 无论如何,确保Edit状态的数据被最终存储
     */
    public List<CmpField> getDataRowMap()
    {
        GuiUtil.stopTableEditor(this.getTable(), true);

        List<CmpField> rows = new ArrayList<CmpField>();

        // Builds one new CmpField per model row in model order; the uuid from column 0 goes
        // through ToolUtilities.getString with the new field's own uuid as fallback.
        for (int i = 0; i < model.getRowCount(); i++)
        {
            CmpField oneRow = new CmpField();
            oneRow.setUuid(ToolUtilities.getString(model.getValueAt(i, col_Uuid /*第0列*/), oneRow.getUuid()));

            for (int c = 1; c < model.getColumnCount(); c++)
            {
                CmpHeader header = getHeader(c);
                String sCell = ToolUtilities.getString(model.getValueAt(i, c), "");
                // A cleared cell is therefore missing from the result rather than stored empty,
                // while a row with every cell empty still appears carrying only its uuid.
                if (!ToolUtilities.isStringEmpty(sCell)) //这里忽略空值的单元
                {
                    CmpFieldCell cell = new CmpFieldCell();
                    cell.setColumnId(header.getId());
                    cell.setValue(sCell);
                    oneRow.add(cell);
                }
            }
            rows.add(oneRow);
        }
        return rows;
    }

    public CmpMeta getETableFrmGui()
    {
        // Pairs the current headers with the current rows; onDrop uses this snapshot of a source
        // table to clone rows.
        CmpMeta t = new CmpMeta(getHeaders(), getDataRowMap());
        return t;
    }

    /**
     * Works on a clone of the stream, replaces its rows with the table's rows and copies the
     * cell's size, truncated to int, so a width of 120.7 is stored as 120.
     */
    public CStreamData getDataFrmGui() throws McValidationException
    {
        CStreamData stream = getCell().getStream().clone();
        List<CmpField> lstData = getDataRowMap();
        stream.setMetaRows(lstData);

        stream.setWidth((int) this.getCell().getGeometry().getWidth());
        stream.setHeight((int) this.getCell().getGeometry().getHeight());

        return stream;
    }

    /**
     * Returns the first row whose name equals rowKey, or -1 when no row matches or the table has
     * no name column.
     */
    public int getRowNo(String rowKey)
    {
        int nameCol = this.getNameColumn();
        if (nameCol < 0) return -1;
        for (int i = 0; i < model.getRowCount(); i++)
        {
            String name = (String) model.getValueAt(i, nameCol);
            if (ToolUtilities.isStringEqual(rowKey, name)) return i;
        }
        return -1;
    }

    /**
     * Returns "" when the table has no name column.
     */
    public String getRowKey(int row)
    {
        int nameCol = this.getNameColumn();
        if (nameCol < 0) return "";

        String name = (String) model.getValueAt(row, nameCol);
        return name;
    }

    /**
     * Only edits in the name column matter. Each edge of the graph whose source is this cell and
     * whose sourceRow equals the old name gets the new name; otherwise a matching targetRow on an
     * edge ending here is updated. Values compare as strings, so renaming "a" to "b" turns
     * sourceRow=a into sourceRow=b.
     */
    public void afterUpdateCellValue(int row, int col, Object orgValue, Object newValue)
    {
        int nameCol = this.getNameColumn();
        if (col != nameCol) return;

        //重命名一个行时,同时修改边的连接名字:
        for (Object obj : graph.getAllCells().values())
        {
            // Vertices are skipped; only edges carry row names in their style.
            if (!graph.getModel().isEdge(obj)) continue;

            mxCell edge = (mxCell) obj;
            Hashtable cellStyle = graph.getCellStyle(edge);
            String src = mxUtils.getString(cellStyle, "sourceRow", "");
            String dst = mxUtils.getString(cellStyle, "targetRow", "");

            if (edge.getSource().equals(cell) && ToolUtilities.isStringEqual(src, "" + orgValue))
            {
                //修改源端:
                graph.setCellStyles("sourceRow", "" + newValue, new Object[]{edge});
            } else if (edge.getTarget().equals(cell) && ToolUtilities.isStringEqual(dst, "" + orgValue))
            {
                //修改目标端:
                graph.setCellStyles("targetRow", "" + newValue, new Object[]{edge});
            }
        }
    }

    /**
     * Any other pairing, such as internal to internal or external to output, is refused.
     */
    public boolean isDragAcceptable(BasicTableGraphRenderer sourceTable, int[] dragSourceRows)
    {
        // 只允许数据从external栏拖入到internal栏,从internal栏拖入到output栏:
        CmpStreamCell srcCell = ((CmpStreamTableRender) sourceTable).getCell();
        CmpStreamCell dstCell = (CmpStreamCell) this.getCell();
        if (srcCell.isExternal() && dstCell.isInternal()) return true;
        if (srcCell.isInternal() && dstCell.isOutput()) return true;
        return false;
    }

    /**
     * A drop onto the table body goes to the superclass, while a drop onto this renderer from
     * another stream table copies rows and links them.
     */
    @Override
    public void onDrop(DropTargetDropEvent e, BasicTableGraphRenderer sourceTable, int[] dragSourceRows)
    {
        if (e.getDropTargetContext().getComponent() == this.getTable())
        {
            super.onDrop(e, sourceTable, dragSourceRows);
        } else if (e.getDropTargetContext().getComponent() == this && sourceTable instanceof CmpStreamTableRender)
        {
            CmpStreamTableRender srcTable = (CmpStreamTableRender) sourceTable;
            // Headers and rows of the source are read once, before the loop, and reused for each
            // dragged row.
            CmpMeta srcETable = srcTable.getETableFrmGui();

            List<CmpHeader> thisHeaders = getHeaders();

            List<CmpField> srcRows = srcTable.getDataRowMap();
            for (int iRow : dragSourceRows)
            {
                String srcRowKey = srcTable.getRowKey(iRow);
                // Rows are matched by name, so a row that already exists here is not copied again,
                // but an edge is still added for it.
                int iExistNo = this.getRowNo(srcRowKey);
                if (iExistNo < 0)
                {
                    CmpField srcRow = srcRows.get(iRow);
                    // cloneField maps the source row onto this table's headers before it is added.
                    CmpField newRow = srcETable.cloneField(srcRow, thisHeaders);
                    this.addRow(newRow);
                }

                //添加连接指向srcRow,行重命名时此线将被自动修改名字:
                String style = mxUtils.setStyle("", "sourceRow", "" + srcRowKey);
                style = mxUtils.setStyle(style, "targetRow", "" + srcRowKey);
                // Both ends carry the source row's key, the same key getRowNo matched here; the
                // new edge is added to the selection.
                Object edge = graph.insertEdge(null, null, null, srcTable.cell, this.cell, style);
                graph.addSelectionCell(edge);
            }
        }
    }

    /**
     * Opens a 450 by 400 property dialog on the stream's managed object. On confirm the object is
     * stored back, the cell is renamed from it, the title is refreshed and the graph cell is
     * touched; any error is shown in a dialog.
     */
    public void OnBtnEdit()
    {
        CStreamData s = (CStreamData) this.getCell().getStream();
        CmpStreamPropEditor editor = new CmpStreamPropEditor();
        editor.showData(s.getRealMo());
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), false);
        dlg.setPreferredSize(new Dimension(450, 400));
        dlg.pack();
        // When showModel returns false, the stream is left untouched.
        if (!dlg.showModel(true)) return;
        try
        {
            ManagedData newS = editor.getMoFromGui();
            this.getCell().getStream().setRealMo(newS);
            this.getCell().setCellName(BasicCmpStream.getName(newS));
            this.updateTitle();
            graph.touchCell(this.getCell());
        } catch (Throwable exp)
        {
            DetailErrorMsg.showError(this, exp);
        }
    }
}
