/*
 * Shows a table-valued attribute of a managed object as a one-line, read-only summary, and opens a
 * modal dialog around a table editor when the attribute is changed. showValue gets the column
 * headers from the attribute type's customer extension, stores the raw string in _sValue, renders
 * the summary and loads the editor. Clicking the text or the button runs OnPopupEditor. It reloads
 * the stored value, and on confirm it compares the editor's output with that snapshot. Only when
 * they differ does it call showValue again and notify the attribute panel. getValue reads the
 * editor instead of _sValue.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextPane;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * 表格属性编辑器
 */
public class UC_PIMETable extends UC_BasePanel {
	/** 当前真实值 */
	protected String _sValue = "";
	/** 属性编辑框 */
	protected JTextPane jText = new JTextPane();
	/** 表格编辑对话框启动按钮 */
	protected JButton jBtn_MultiLine = new JButton(GuiResource.getIcon("down2.png"));
	protected PIMETableEditor jTableEditor;

	public UC_PIMETable() {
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
		// The editor is created once per control and is shared by showValue, getValue,
		// setModifyEnable and every dialog opening.
		jTableEditor = GuiPluginMgr.newInstance(PIMETableEditor.class);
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
		// Returns the editor's serialized contents, not _sValue. A cancelled dialog reloads the
		// original text into the editor, so the two agree again after cancel.
		return jTableEditor.getData();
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
		List<PIMETableHeader> lstHeaders = initHeader();
		_sValue = ToolUtilities.getString(value, "");
		jText.setText(PIMBase.getEHeaderBriefInfo(lstHeaders, _sValue));
		jTableEditor.showData(_sValue);
	}
	public List<PIMETableHeader> initHeader() {
		// Needs the managed object and _attr to be set before it runs; the column layout is taken
		// from that attribute type's customer extension each time.
		AttributeType attType = getMo().getAttributeType(_attr.getName());
		List<PIMETableHeader> lstHeaders = PIMBase.getETableHeader(attType.getCustomerExtension());
		jTableEditor.rebuildHeader(lstHeaders);
		return lstHeaders;
	}

	@Override
	public void startEdit() {
	}

	@Override
	public int getPreferHeight() {
		return 22;
	}

	protected void OnPopupEditor() {
		// Snapshot used both to restore the editor on cancel and to detect whether a confirmed
		// dialog changed anything.
		String sOrgValue = ToolUtilities.getString(_sValue, "");
		jTableEditor.showData(sOrgValue);
		// 显示对话框
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(jTableEditor, this, dfcutil.getInstance(), false);
		// When modification is disabled, the OK button is hidden, so only the cancel path below
		// can be taken.
		dlg.getOkButton().setVisible(isModifyEnable());
		dlg.setPreferredSize(new Dimension(880, 640));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// On cancel, any open cell edit is stopped first so it cannot write into the table after
		// the original data has been reloaded.
		if (!dlg.showModel(true)) {
			GuiUtil.stopTableEditor(jTableEditor.jTbl_Table);
			jTableEditor.showData(sOrgValue);
			return;
		}
		// 判断文本是否发生了变化
		GuiUtil.stopTableEditor(jTableEditor.jTbl_Table);
		// Gives the editor's current sub-editor a chance to finish before the data is read, so its
		// pending input is included in sV.
		if (jTableEditor.jCurrEditor != null) {
			jTableEditor.jCurrEditor.beforeCloseThis();
		}
		String sV = jTableEditor.getData();
		if (ToolUtilities.isStringEqual(sV, sOrgValue)) {
			return;
		}
		// 保存属性
		showValue(sV);
		// Reached only for a confirmed and actually changed value, after _sValue and the summary
		// have been refreshed.
		_attrPanel.fireChangedNotify((MoBaseUserCtrl) this);
	}
}
