/*
 * Lets the user pick a PSM belonging to the PIM named by the attribute's customer extension, and
 * keeps the chosen PSM's RDN as the value. showValue resolves the given value to an MO, stores its
 * RDN and shows its GUID on the label. The select button lists the PIM's PSMs in a modal dialog.
 * On OK the chosen RDN is stored, the label updated and the attribute panel notified. The panel
 * itself is the component, with the toolbar filling it.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.dfc.gui.psm.PSMTableMiniPanel;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PimRelatedPojo;

/**
 * 依赖PSM的选择控件，值为所选PSM的RDN
 */
public class UC_DependPsm extends UC_BasePanel {

	static boolean blShowChangeRTTypeWarning = true;

	public UC_DependPsm() {
		jbInit();
	}
	
	public JComponent getComponent() {
		return this;
	}

	public Object getValue() {
		return _currValue;
	}

	public void setModifyEnable(boolean blEditable) {
		jBtn_SelectPsm.setEnabled(blEditable);
	}

	public void showValue(Object value) {
		try {
			// The value is read as text, null staying null, and resolved to an MO. Lookup errors
			// are printed only.
			ManagedData mo = dfcutil.getDfcIntf().getMo(ToolUtilities.getString(value, null));
			if (mo != null) {
				_currValue = mo.getRDN();
				jLab_SelectPsm.setText(PIMBase.getGUID(mo));

			} else {
				_currValue = null;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	public JLabel jLab_SelectPsm = new JLabel(GuiResource.getIcon("dfc/pim.png"));
	public JButton jBtn_SelectPsm = new JButton("  " + dfcutil.getString("Select Depend PSM") + "...", GuiResource.getIcon("modify.png"));
	String _currValue = null; // 当前值

	JToolBar hBox = null;

	public void jbInit() {
		hBox = MBox.createToolBar(22, new Component[]{jLab_SelectPsm, MBox.HGlue(), jBtn_SelectPsm});
		// getComponent returns this panel, so the toolbar must be laid into it to be seen.
		GuiUtil.setGridLayout(this, hBox);// 工具条填满本面板
		jBtn_SelectPsm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnEdit();
			}
		});
	}

	static int iWidth = 860;
	static int iHeight = 600;

	public boolean OnBtnEdit() {
		try {
			// The customer extension yields the dependency, whose destination PIM is resolved and
			// cast to Model so its PSMs can fill the table.
			PimRelatedPojo rel = PIMBase.getDependPsm(_attr.getCustomerExtension());
			Model pim = (Model) dfcutil.getDfcIntf().getMo(rel.getDstPim());

			// 列出所依赖PIM下的PSM供选择
			PSMTableMiniPanel psmPanel = new PSMTableMiniPanel();
			psmPanel.showModelData(pim);
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(psmPanel, getComponent(), dfcutil.getInstance(), false);
			dlg.setTitle(dfcutil.getString("Select Depend PSM") + " : " + _attr.getNameText());
			dlg.setPreferredSize(new Dimension(iWidth, iHeight));
			dlg.getOkButton().setVisible(dfcutil.isNormalWritable());
			// Reopens the dialog when reading the selection fails; ends only on cancel or success.
			for (;;) {
				boolean blOK = dlg.showModel();
				// 缓存窗口大小
				if (dlg.getWidth() > 0 && dlg.getHeight() > 0) {
					iWidth = dlg.getWidth();
					iHeight = dlg.getHeight();
				}
				if (!blOK)
					return false;
				try {
					ManagedData psm = psmPanel.getSelectMo();
					// With no row selected the value becomes null. Notification comes after the
					// value and label change, so listeners see the new RDN.
					_currValue = (psm == null ? null : psm.getRDN());
					jLab_SelectPsm.setText(PIMBase.getGUID(psm));
					getMoAttrPanel().fireChangedNotify((MoBaseUserCtrl) this); // 通知改变
					return true;
				} catch (Exception exp) {
					DetailErrorMsg.showError(GuiUtil.getWindowForComponent(this), exp);
				}
			}
		} catch (Exception exp) {
			// Failures outside the loop, such as resolving the PIM, are printed and reported as
			// false.
			exp.printStackTrace();
			return false;
		}
	}

	public void startEdit() {
		OnBtnEdit();
	}

}
