/*
 * Hosts a scrollable text editor for one cell, addressed by row and column, of the sortable model
 * owned by a PIMETableEditor. Text is shown through showValue, read through getValueFromGui and
 * written back to that model with setValueAt. On close, it is written only if the row still lies
 * inside the model's row count. Subclasses can change how the value is displayed while keeping
 * this write-back path.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.common.util.SortButtonRenderer;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.project.gui.common.component.JExtendTextEditor;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 默认扩展表格编辑器.
 * jTxt_Editor默认为文字。
 * 若需要其他控件编辑，则自行完成控件的绘制，并更改jTxt_Editor的值展示。
 */
public class DefaultETableEditor extends JPanel {

	private static final long serialVersionUID = 2068047776655769265L;

	PIMETableEditor editor;
	int iRow, iCol;

	JExtendTextEditor jTxt_Editor = new JExtendTextEditor() {
		protected boolean shouldIndent(int selStart, int selEnd) {
			return false;
		}
	};

	public DefaultETableEditor(PIMETableEditor editor, int iRow, int iCol) {
		this.editor = editor;
		this.iRow = iRow;
		this.iCol = iCol;
		setLayout(new GridLayout(1, 1));
		add(new JScrollPane(jTxt_Editor));
	}

	public PIMETableEditor getEditor() {
		return editor;
	}

	public void setEditor(PIMETableEditor editor) {
		this.editor = editor;
	}

	public int getRow() {
		return iRow;
	}

	public int getCol() {
		return iCol;
	}

	/**
	 * 将控件上的值更新到表格模型
	 */
	public void updateValue(String sValue) {
		getTableModel().setValueAt(getValueFromGui(), getRow(), getCol());
	}

	public PIMETableHeader getHeader() {
		return editor.getHeader(getCol());
	}

	public SortButtonRenderer.SortableModel getTableModel() {
		// Reads the editor's _model field directly, so a non-null editor must be set first.
		return getEditor()._model;
	}

	@Override
	public void grabFocus() {
		super.grabFocus();
		// Forwards focus to the inner text editor so that typing goes straight into it.
		jTxt_Editor.grabFocus();
	}

	/**
	 * 设置是否可编辑
	 */
	public void setEditable(boolean isEditable) {
		jTxt_Editor.setEditable(isEditable);
	}

	/**
	 * 展示指定的值
	 */
	public void showValue(String sValue) {
		jTxt_Editor.setText(sValue);
	}

	/**
	 * 从控件上获取值。
	 */
	public String getValueFromGui() {
		return jTxt_Editor.getText();
	}

	/** 关闭当前编辑器，是否保存对应值 */
	public void beforeCloseThis() {
		// Skips the save when the row is negative or past the end, e.g. row 5 in a model with 5
		// rows.
		if (getRow() >= 0 && getRow() < getTableModel().getRowCount()) {
			saveValueBeforeClose();
		}
	}

	/**
	 * 关闭时，保存对应当前值。
	 */
	public void saveValueBeforeClose() {
		String sV = getValueFromGui();
		getTableModel().setValueAt(sV, getRow(), getCol());
	}
}
