/*
 * Edits an attribute whose value is an ETL processor saved as an XML string, using a combo box to
 * pick the runtime tool and a modal dialog to edit the processor. showValue loads the stored XML
 * to preselect the matching tool, and the _blShowingValue flag keeps the combo listener from
 * reacting to that. Picking another tool fires a type-changed event and, if a value already
 * exists, reopens the editor. OnBtnEdit gets its editor from prepareEditor, which sets up a
 * temporary job editor whose extra runtime context comes from prepareRCFromGui through an
 * RCDynamicGetter. On OK it saves the processor as XML in _currValue and notifies the attribute
 * panel.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.gui.job.RCDynamicGetter;
import com.telrito.dfc.gui.job.etlEditor.ETLEditorIntf;
import com.telrito.dfc.gui.job.etlEditor.JBasicETLEditor;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfItem;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfig;
import com.telrito.dfc.mgr.env.EnvClientMgr;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;

public class UC_FactorAction extends UC_BasePanel {
	/**
	 * Static, so the warning is shared by every instance: it appears on the first tool change that
	 * has a stored value, and then not again while the class stays loaded.
	 */
	static boolean blShowChangeRTTypeWarning = true;
	public JTextField jTxt_Desc = new JTextField();

	public JComboBox jCmb_ToolType = new JComboBox();

	public JButton jBtn_Edit = new JButton("  " + dfcutil.getString("Edit") + "...", GuiResource.getIcon("modify.png"));
	public JButton jBtn_ExportToJob = new JButton(dfcutil.getString("Export To Job"), GuiResource.getIcon("down.png"));

	public UC_FactorAction() {
		jbInit();
	}

	@Override
	public JComponent getComponent() {
		// OnBtnEdit also calls this to get the dialog owner, so the extension check and the
		// description refresh run again each time the editor opens.
		if (!_attr.isCustomerExtension())
			throw new RuntimeException("This attribute is not a customized type");
		jTxt_Desc.setText(dfcutil.getString(PIMBase.getExtTypeDesc(_attr.getCustomerExtension())));
		return hBox;
	}

	/**
	 * Holds the processor XML; it is replaced only by showValue or by a confirmed edit.
	 */
	String _currValue = null;

	@Override
	public Object getValue() {
		return _currValue;
	}

	/***
	 * 设置是否为只读模式
	 */
	@Override
	public void setModifyEnable(boolean blEditable) {// 设置是否可修改
		jBtn_Edit.setEnabled(blEditable);
		jCmb_ToolType.setEnabled(blEditable);
	}

	/***
	 * 显示值的前端界面
	 */
	@Override
	public void showValue(Object value) {// 显示值的前端界面
		// Must be set before the combo selection changes so the action listener skips this
		// programmatic change; the finally block clears it even on the early return or a load
		// failure.
		_blShowingValue = true;
		_currValue = (String) value;
		try {
			String sValue = ToolUtilities.getString(value, null);
			// An empty value leaves the previous combo selection in place, but _currValue has
			// already taken the empty value.
			if (ToolUtilities.isStringEmpty(sValue))
				return;
			DataProcessorIntf dpi = RTConfig.loadETL(sValue);
			if (dpi != null) {
				String sEtlClassName = dpi.getClass().getName();
				// The tool is matched by the processor's runtime class name; if no config item has
				// that class, the current selection stays.
				RTConfItem rtType = dfcutil.getRTConfig().findConfByEtlClass(sEtlClassName);
				if (rtType != null) {
					GuiUtil.setComboSelValue(jCmb_ToolType, rtType);
				}
			}
		} catch (Throwable err) {
			err.printStackTrace();
		} finally {
			_blShowingValue = false;
		}

	}

	protected boolean _blShowingValue = false;

	JToolBar hBox = null;

	public void jbInit() {
		// The toolbar that getComponent returns holds the combo and the edit button; the
		// description field and the export button are set up elsewhere but not added to it.
		hBox = MBox.createToolBar(22, jCmb_ToolType, MBox.HStrut(10), jBtn_Edit);

		jTxt_Desc.setEditable(false);
		jTxt_Desc.setMaximumSize(new Dimension(80, 22));
		jTxt_Desc.setPreferredSize(new Dimension(80, 22));

		// 选择不同的类型，创建不同的界面
		jCmb_ToolType.setToolTipText(dfcutil.getString("Select Runtime Tool"));
		List<RTConfItem> lstConfItems = dfcutil.getRTConfig().getListRTConfItem();
		// Only items the config marks as visible are listed; each is wrapped in a KeyValuePair
		// keyed by its RTConfItem, which getSelRuntimeTool casts back.
		for (RTConfItem item : lstConfItems) {
			if (dfcutil.getRTConfig().isItemVisible(item))
				jCmb_ToolType.addItem(new KeyValuePair(item, item.getLabel()));
		}
		jCmb_ToolType.setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null && value instanceof KeyValuePair) {
					KeyValuePair pair = (KeyValuePair) value;
					// Every pair key is assumed to be an RTConfItem; it supplies the row's
					// 16-pixel icon and an HTML tooltip built from its description.
					RTConfItem rtConf = (RTConfItem) pair.getKey();
					setIcon(GuiResource.getIconWithFullPath(rtConf.get_icon_16()));
					setToolTipText(ToolUtilities.textToHtml(rtConf.getDesc()));
				}
				return this;
			}
		});
		jCmb_ToolType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_blShowingValue)
					return;
				// Fired before the empty-value check, so listeners learn of the new tool even when
				// no value is stored yet.
				dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_ATTR_RTTYPE_CHANGED, new Object[] { _attr, getSelRuntimeTool() }));
				if (ToolUtilities.isStringEmpty((String) getValue()))
					return;
				if (blShowChangeRTTypeWarning) {
					JOptionPane.showMessageDialog(UC_FactorAction.this, dfcutil.getString("Change RT type will disposs old value. Please modify value again."), dfcutil.getString("Warning"),
							JOptionPane.WARNING_MESSAGE);
					blShowChangeRTTypeWarning = false;
				}
				// Reopens the editor so the value can be rebuilt for the new tool; if the dialog
				// is cancelled, _currValue keeps the old XML.
				OnBtnEdit();
			}
		});

		jBtn_Edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnEdit();
			}
		});
	}

	@Override
	public void setMOIAttribute(Attribute attribute) {
		super.setMOIAttribute(attribute);
		// The export button only serves action or verify extension types, and it is shown only
		// when the client is normally writable.
		if (PIMBase.isActionOrVeirfy(_attr.getCustomerExtension())) {
			jBtn_ExportToJob.setVisible(dfcutil.isNormalWritable());
			jBtn_ExportToJob.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					OnBtnExport2Job();
				}
			});
		} else
			jBtn_ExportToJob.setVisible(false);
	}

	public void OnBtnExport2Job() {
		// Keeps opening the editor until a value exists. OnBtnEdit returns true only after it sets
		// a non-null _currValue, so the next pass breaks; a cancel returns without firing the
		// export event.
		for (;;) {
			if (getValue() != null)
				break;
			if (!OnBtnEdit())
				return;
		}
		dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_EXPORT_ATTRIBUTE_TO_INTERNALJOB, // 导出属性
				new Object[] { _attr, "" + getValue() }));

	}

	public RTConfItem getSelRuntimeTool() {
		return (RTConfItem) GuiUtil.getComboValue(jCmb_ToolType);
	}

	// 创建RC
	public TRuntimeContext prepareRCFromGui() {
		try {
			// Collects the whole attribute panel into a ManagedData and builds a PSM runtime
			// context stamped with the current time; on failure it shows the error and returns
			// null.
			ManagedData psm = _attrPanel.getDataFrmUI_Total();
			TRuntimeContext rc = new TRuntimeContext();
			rc = PIMBase.preparePsmRC(rc, psm, dfcutil.getDfcIntf(), EnvClientMgr.getInstance(), new OpTime(System.currentTimeMillis()), true);
			return rc;
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, dfcutil.getString("Failed to prepare PSM data for action editor"), exp);
			return null;
		}
	}

	/**
	 * Static, so the last dialog size is shared by all instances and reused the next time any
	 * editor opens.
	 */
	static int iWidth = 860, iHeight = 600;

	// 创建一个编辑器
	public ETLEditorIntf prepareEditor() {
		RTConfItem conf = getSelRuntimeTool();
		// The editor comes from the selected tool; with no tool selected, conf is null and the
		// exception is caught and printed by OnBtnEdit.
		ETLEditorIntf editor = conf.createEditor(true);
		if (editor != null && (editor instanceof JBasicETLEditor))
			((JBasicETLEditor) editor).setMo(((ManagedData) getOriginalMO()));

		// The selected tool rebuilds the processor from the stored XML text.
		DataProcessorIntf etl = conf.createETL("" + getValue());
		JobEditor tmpJobEditor = new JobEditor();
		try {
			// An empty job flow named after the attribute gives the editor a job context; failures
			// here are only printed and the editor is still returned.
			TJob_Flow job = TJob_Flow.createEmpty_JobFlow(_attr.getName());
			tmpJobEditor.setJob(job);
			tmpJobEditor.setMoAttrCtrl(this);
			tmpJobEditor.setExtendRC(new RCDynamicGetter(this, "prepareRCFromGui"));
			editor.showData(tmpJobEditor, new ETLCell(etl, null));
		} catch (Exception exp1) {
			exp1.printStackTrace();
		}
		return editor;
	}

	// 底部编辑框按钮点击事件
	public boolean OnBtnEdit() {
		try {
			ETLEditorIntf editor = prepareEditor();
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor.getETLComponent(), getComponent(), dfcutil.getInstance(), false);
			dlg.setTitle(dfcutil.getString("Edit Factor") + " : " + _attr.getNameText());
			dlg.setPreferredSize(new Dimension(iWidth, iHeight));
			dlg.getOkButton().setVisible(dfcutil.isNormalWritable());
			// If building the processor from the GUI fails, the error is shown and the dialog
			// reopens so the user can correct it; only a cancel leaves the loop, returning false.
			for (;;) {
				boolean blOK = dlg.showModel();
				// The size is kept only when the dialog reports positive dimensions, so a dialog
				// that was never realized cannot reset it to zero.
				if (dlg.getWidth() > 0 && dlg.getHeight() > 0) {
					iWidth = dlg.getWidth();
					iHeight = dlg.getHeight();
				}
				if (!blOK)
					break;
				try {
					DataProcessorIntf newEtl = editor.getETLFromGui();
					// The name and description are always overwritten from the attribute, whatever
					// the editor produced.
					newEtl.setName(_attr.getName());// force correct the
													// name...
					newEtl.setDesc(_attr.getLable());
					String sXML = ToolUtilities.xmlElement2String(newEtl.saveXML());
					_currValue = sXML;
					// Notification comes after _currValue is updated, so listeners that call
					// getValue see the new XML.
					getMoAttrPanel().fireChangedNotify((MoBaseUserCtrl) this);
					return true;
				} catch (Exception exp) {
					DetailErrorMsg.showError(GuiUtil.getWindowForComponent(UC_FactorAction.this), exp);
				}
			}
			return false;
		} catch (Exception exp) {
			exp.printStackTrace();
			return false;
		}
	}

	@Override
	public void startEdit() {
		OnBtnEdit();
	}
}
