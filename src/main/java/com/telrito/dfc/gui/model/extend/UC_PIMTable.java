/*
 * Property-panel control for a table-valued attribute. It shows a one-line summary and edits the
 * rows in a modal dialog built around the inner PIMTableEditor. showValue rebuilds the editor's
 * columns from the attribute type's customer extension, stores the raw string in _sValue, shows a
 * brief summary and loads the rows. OnPopupEditor reloads _sValue into the editor and opens the
 * dialog. On a confirmed, changed result it feeds the serialized rows back through showValue and
 * fires a change notification. Inside the editor, cells are read-only in the table; the selected
 * cell's text is mirrored into a text area, and each edit there is written back to that cell.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.pimTable.PIMTableHeader;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.TableCE_TextArea;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * 采用对话框输入表格数据的属性面板控件
 */
public class UC_PIMTable extends UC_BasePanel {
	/** 当前真实值 */
	String _sValue = "";
	/** 属性编辑框 */
	protected JTextPane jText = new JTextPane();
	/** 表格编辑对话框启动按钮 */
	protected JButton jBtn_MultiLine = new JButton(GuiResource.getIcon("down2.png"));
	/**
	 * The editor's _model stays null until rebuildHeader runs, so showValue must be called before
	 * the dialog is first opened or any table operation is used.
	 */
	PIMTableEditor jTableEditor = new PIMTableEditor();
	public UC_PIMTable() {
		// 文本编辑按钮
		GuiUtil.setFixedSize(jBtn_MultiLine, 18, 22);
		jBtn_MultiLine.setBorderPainted(false);
    	// 文本编辑框
		jText.setEditable(false);
		jText.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jText.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// 鼠标左键单击启动编辑对话框
				if (e.getButton() == MouseEvent.BUTTON1) {
					OnPopupEditor();
				}
			}
		});
		// 创建面板
		this.setLayout(new GridLayout(1, 1));
		this.add(MBox.createHBar(22, new Component[]{jText, jBtn_MultiLine}));
		// 设置回调函数
		jBtn_MultiLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnPopupEditor();
			}
		});
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public Object getValue() {
		// Returns the stored string, which changes only through showValue, that is, on load or
		// after a confirmed dialog that changed the data.
		return _sValue;
	}

	boolean _isModifyEnable = true;
	public boolean isModifyEnable() {
		return _isModifyEnable;
	}
	@Override
	public void setModifyEnable(boolean blEditable) {
		_isModifyEnable = blEditable;
		jTableEditor.setEditable(blEditable);
	}

	public ManagedData getMo() {
		return (ManagedData) super.getMO();
	}

	public void showValue(Object value) {
		// Headers are rebuilt on every call, so a reload always uses the attribute type's current
		// column definition and replaces the previous table model.
		AttributeType attType = getMo().getAttributeType(_attr.getName());
		List<PIMTableHeader> lstHeaders = PIMBase.getTableHeader(attType.getCustomerExtension());
		// 初始化表格列
		jTableEditor.rebuildHeader(lstHeaders);
		_sValue = ToolUtilities.getString(value, "");
		// The summary is built from the headers and the raw string together; the full rows are
		// visible only in the dialog.
		jText.setText(PIMBase.getHeaderBriefInfo(lstHeaders, _sValue));
		jTableEditor.showData(_sValue);
	}

	@Override
	public void startEdit() {
	}

	@Override
	public int getPreferHeight() {
		return 22;
	}

	protected void OnPopupEditor() {
		// Original value kept for the change test after the dialog closes.
		String sOrgValue = ToolUtilities.getString(_sValue, "");
		jTableEditor.showData(sOrgValue);
		// 显示对话框
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(jTableEditor, this, dfcutil.getInstance(), false);
		dlg.getOkButton().setVisible(isModifyEnable());
		dlg.setPreferredSize(new Dimension(880, 640));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// Cancel returns without restoring the editor, because the next OnPopupEditor reloads the
		// rows from _sValue before showing the dialog.
		if (!dlg.showModel(true)) {
			return;
		}
		// 判断文本是否发生了变化
		GuiUtil.stopTableEditor(jTableEditor.jTbl_Table);
		if (ToolUtilities.isStringEqual(jTableEditor.getData(), sOrgValue)) {
			return;
		}
		// 保存属性
		showValue(jTableEditor.getData());
		_attrPanel.fireChangedNotify((MoBaseUserCtrl) this);
	}

	/**
	 * Dialog content: a toolbar over a vertical split, with the table on top and a wrapping text
	 * area below. The selected cell's text is copied into the text area, and each document change
	 * in the area is written back into that cell.
	 */
	class PIMTableEditor extends JPanel implements ActionListener {
		JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("Add Row"), this);
		JButton jBtn_Del = GuiUtil.createToolButton("remove.png", dfcutil.getString("Remove Row"), this);
		public JButton jBtn_Up = GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"), this);
		public JButton jBtn_Down = GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"), this);
		public JButton jBtn_Export = GuiUtil.createToolButton("dfc/exportExcel.png", dfcutil.getString("Export"), this);
		public JButton jBtn_Import = GuiUtil.createToolButton("dfc/importExcel.png", dfcutil.getString("Import"), this);
		// 中间的文本输入框
		JTextArea jTxt_Editor = new JTextArea();

		// 排序表格
		SortButtonRenderer.SortableModel _model = null;
		JTable jTbl_Table = new JTable();
		JScrollPane jScrTable = new JScrollPane(jTbl_Table);
		// 表格与文本上下分割界面
		JSplitPane jSpl_TableText = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		public PIMTableEditor() {
			// 主面板
			Box mainBox = Box.createVerticalBox();
			mainBox.add(MBox.createToolBar(22, new Component[]{jBtn_Add, jBtn_Del, MBox.HSeperator(), jBtn_Up, jBtn_Down, MBox.HSeperator(), jBtn_Export, jBtn_Import, MBox.HGlue()}));

			jSpl_TableText.setLeftComponent(jScrTable);
			jSpl_TableText.setRightComponent(new JScrollPane(jTxt_Editor));
			jSpl_TableText.setDividerLocation(230);

			jTxt_Editor.setLineWrap(true);
			mainBox.add(MBox.createHBar(new Component[]{jSpl_TableText}));
			// 主面板
			this.setLayout(new GridLayout(1, 1));
			this.add(mainBox);

			jTbl_Table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					int iRow = jTbl_Table.getSelectedRow();
					int iCol = jTbl_Table.getSelectedColumn();
					OnSelectCell(iRow, iCol);
				}
			});
			jTxt_Editor.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener() {
				public void fireDocumentChanged(DocumentEvent e) {
					OnTextEditorModified();
				}
			});
		}
		public void setEditable(boolean editable) {
			// These fields belong to the outer control's editor, which is this same instance.
			// Export is not disabled, so data can still be saved out when editing is off.
			UC_PIMTable.this.jTableEditor.jBtn_Add.setEnabled(editable);
			UC_PIMTable.this.jTableEditor.jBtn_Del.setEnabled(editable);
			UC_PIMTable.this.jTableEditor.jBtn_Up.setEnabled(editable);
			UC_PIMTable.this.jTableEditor.jBtn_Down.setEnabled(editable);
			UC_PIMTable.this.jTableEditor.jBtn_Import.setEnabled(editable);
			// Because the table model reports no cell as editable, turning the text area off
			// leaves no way to change cell contents.
			UC_PIMTable.this.jTableEditor.jTxt_Editor.setEditable(editable);
		}

		/* 表格部分 */
		public void rebuildHeader(List<PIMTableHeader> lstHeaders) {
			// 初始化表格
			_model = new SortButtonRenderer.SortableModel(){
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			// Installing a new model discards all rows of the previous one, so showData has to run
			// again after every header rebuild.
			jTbl_Table.setModel(_model);
			jTbl_Table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			jTbl_Table.setCellSelectionEnabled(true);
			jTbl_Table.getTableHeader().setReorderingAllowed(false);
			// One column per header, in list order; the header object itself is passed as the
			// column identifier.
			for (PIMTableHeader header : lstHeaders) {
				_model.addColumn(header);
			}
			// 监听表格变化
			_model.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					// showData sets isShowData while it clears and refills rows, so those bulk
					// changes do not reach OnTableChanged.
					if (isShowData) {
						return;
					}
					OnTableChanged();
				}
			});

			// 表格动态编辑器
			for (int i = 0; i < lstHeaders.size(); i++) {
				jTbl_Table.getColumnModel().getColumn(i).setCellEditor(new TableCE_TextArea() {
					public int getPreferWidth(Rectangle cellRect) {
						return 450;
					}
					public int getPreferHeight(Rectangle cellRect) {
						return 200;
					}
				});
			}
			// 表格选择
			jTbl_Table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
				public void columnAdded(TableColumnModelEvent e) {
				}
				public void columnMarginChanged(ChangeEvent e) {
				}
				public void columnMoved(TableColumnModelEvent e) {
				}
				public void columnRemoved(TableColumnModelEvent e) {
				}
				public void columnSelectionChanged(ListSelectionEvent e) {
					int iRow = jTbl_Table.getSelectedRow();
					int iCol = jTbl_Table.getSelectedColumn();
					OnSelectCell(iRow, iCol);
				}
			});
		}
		public void OnTableChanged() {
		}
		public void OnSelectCell(int iRow, int iCol) {
			// With no row or no column selected, the text area is cleared. The resulting document
			// event is ignored by OnTextEditorModified, because it re-checks the selection.
			if (iRow < 0 || iCol < 0) {
				jTxt_Editor.setText("");
				return;
			}
			// Cells hold strings from showData, import and OnBtnAdd. A cell left null comes back
			// as null, and setText treats that as empty text.
			String _value = (String) _model.getValueAt(iRow, iCol);
			// setText fires the document listener, which writes the same text straight back into
			// the same cell.
			jTxt_Editor.setText(_value);
			jTxt_Editor.grabFocus();
		}
		public void OnTextEditorModified() {
			int iRow = jTbl_Table.getSelectedRow();
			int iCol = jTbl_Table.getSelectedColumn();
			if (iRow >= 0 && iCol >= 0) {
				// Runs on every document change, so the model always holds the text area's current
				// text for the selected cell.
				_model.setValueAt(jTxt_Editor.getText(), iRow, iCol);
			}
		}
		boolean isShowData = false;
		/**
		 * Replaces all rows with those parsed from s. The finally block clears the flag even if
		 * parsing throws, so later table events are reported again.
		 */
		public void showData(String s) {
			isShowData = true;
			try {
				// 删除所有行
				while (_model.getRowCount() > 0) {
					_model.removeRow(0);
				}
				// 初始化
				List<List<String>> rows = PIMBase.getTableRows(s);
				if (rows != null) {
					for (List<String> oneRow : rows) {
						_model.addRow(ToolUtilities.list2Array(oneRow));
					}
				}
				GuiUtil.adjustTableColumnWidth(jTbl_Table, 256);
			} finally {
				isShowData = false;
			}
		}
		public String getData() {
			// The current model rows are serialized through PIMBase, and the result is compared
			// with the original string by OnPopupEditor.
			return PIMBase.convertTableRows(getDataRows());
		}
		public List<List<String>> getDataRows() {
			List<List<String>> rows = new ArrayList<>();
			for (int i = 0; i < _model.getRowCount(); i++) {
				List<String> oneRow = new ArrayList<>();
				for (int c = 0; c < _model.getColumnCount(); c++) {
					// Missing cells become empty strings. For example, in a three-column table, a
					// row added by OnBtnAdd has a null third cell, which serializes as "".
					String sCell = ToolUtilities.getString(_model.getValueAt(i, c), "");
					oneRow.add(sCell);
				}
				rows.add(oneRow);
			}
			return rows;
		}
		public void OnBtnAdd() {
			GuiUtil.stopTableEditor(jTbl_Table);
			// After appending, the last row index is recomputed to scroll the new row into view
			// and select it.
			_model.addRow(new Object[] {"", ""});
			int iRowid = _model.getRowCount()-1;
			jTbl_Table.scrollRectToVisible(jTbl_Table.getCellRect(iRowid, 0, false));
			jTbl_Table.getSelectionModel().setSelectionInterval(iRowid, iRowid);
		}
		public void OnBtnDelete() {
			GuiUtil.stopTableEditor(jTbl_Table);
			int[] rows = jTbl_Table.getSelectedRows();
			// JTable returns an empty array rather than null when nothing is selected, so in that
			// case the loop simply does nothing.
			if (rows == null) {
				return;
			}
			// Selected indices come in ascending order, so removing from the end keeps earlier
			// indices valid. For selection [1, 3], row 3 goes first, then row 1.
			for (int i = rows.length - 1; i >= 0; i--) {
				_model.removeRow(rows[i]);
			}
		}
		public void OnBtnUp() {
			GuiUtil.stopTableEditor(jTbl_Table);
			int iRow = jTbl_Table.getSelectedRow();
			if (iRow < 0) {
				return;
			}
			// For the top row, iRow 0 gives max(0, -1) = 0, equal to iRow, so nothing moves.
			int iNewRow = Math.max(0, iRow-1);
			if (iNewRow == iRow) {
				return;
			}
			_model.moveRow(iRow, iRow, iNewRow);
			jTbl_Table.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
		}
		public void OnBtnDown() {
			GuiUtil.stopTableEditor(jTbl_Table);
			int iRow = jTbl_Table.getSelectedRow();
			if (iRow < 0) {
				return;
			}
			int iMax = _model.getRowCount()-1;
			// With 5 rows, iMax is 4; selecting row 4 gives min(4, 5) = 4, equal to iRow, so the
			// last row stays put.
			int iNewRow = Math.min(iMax, iRow+1);
			if (iNewRow == iRow) {
				return;
			}
			_model.moveRow(iRow, iRow, iNewRow);
			jTbl_Table.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
		}
		public void OnBtnExport() throws Exception {
			JFileChooser flChsr = new JFileChooser();
			if (GuiUtil.getLastFolder() != null) {
				flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
			}
			flChsr.setFileFilter(new MdaFileFilter(".xls"));
			flChsr.setSelectedFile(new File("Export_PSM_Table.xls"));
			flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
			flChsr.setMultiSelectionEnabled(false);
			if (JFileChooser.APPROVE_OPTION != flChsr.showSaveDialog(this)) {
				return;
			}

			File exportFile = flChsr.getSelectedFile();
			// A chosen name without an extension gets ".xls" appended; for example "report"
			// becomes "report.xls".
			if (ToolUtilities.isStringEmpty(ToolUtilities.getExtOfFile(exportFile.getName()))) {
				exportFile = new File(exportFile.getAbsolutePath() + ".xls");
			}
			GuiUtil.setLastFolder(exportFile);
			// The target file is created empty before DataUtil writes the rows to it.
			ToolUtilities.createFile(exportFile.getAbsolutePath(), "");

			// 导出数据表格 -- 开始导出
			this.jTbl_Table.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				// Exports getDataRows, so null cells are written as empty strings. The wait cursor
				// is restored even when the export throws.
				DataUtil.exportPIMTable(exportFile, getDataRows());
			} finally {
				this.jTbl_Table.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
		public void OnBtnImport() throws Exception {
			JFileChooser flChsr = new JFileChooser();
			if (GuiUtil.getLastFolder() != null) {
				flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
			}
			flChsr.setFileFilter(new MdaFileFilter(".xls"));
			flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
			flChsr.setMultiSelectionEnabled(false);
			if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this)) {
				return;
			}
			File file = flChsr.getSelectedFile();
			GuiUtil.setLastFolder(file);

			// 导入
			this.jTbl_Table.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				// Imported rows are appended after the existing ones rather than replacing them. A
				// null result adds nothing.
				List<List<String>> rows = DataUtil.importPIMTable(file);
				if (rows != null) {
					for (List<String> oneRow : rows) {
						_model.addRow(ToolUtilities.list2Array(oneRow));
					}
				}
				GuiUtil.adjustTableColumnWidth(jTbl_Table, 256);
			} finally {
				this.jTbl_Table.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
		/**
		 * Dispatches toolbar clicks by event source. Any Throwable from the handlers, including
		 * file and export errors, is shown in an error dialog and does not propagate out of the
		 * event handler.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				if (e.getSource() == jBtn_Add) {
					OnBtnAdd();
				} else if (e.getSource() == jBtn_Del) {
					OnBtnDelete();
				} else if (e.getSource() == jBtn_Up) {
					OnBtnUp();
				} else if (e.getSource() == jBtn_Down) {
					OnBtnDown();
				} else if (e.getSource() == jBtn_Export) {
					OnBtnExport();
				} else if (e.getSource() == jBtn_Import) {
					OnBtnImport();
				}
			} catch (Throwable err) {
				DetailErrorMsg.showError(this, err);
			}
		}
	}
}
