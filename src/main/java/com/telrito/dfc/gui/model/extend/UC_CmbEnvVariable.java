/*
 * Combo box of environment names that reloads its items from the server every time it shows a
 * value, opens its popup or returns from the environment editor. Items are plain name strings, so
 * the selected item is the value itself.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.env.EnvMgrPanel;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UC_CmbEnvVariable extends UC_BaseEnumCmbox {
	public UC_CmbEnvVariable() {
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				JComboBox cmb = UC_CmbEnvVariable.this;

				// A reload may change the item count, so the popup is closed and reopened to fit
				// the new list.
				int iOldCnt = cmb.getItemCount();
				UC_CmbEnvVariable.this.showValue(getValue());
				int iNewCnd = cmb.getItemCount();

				if (iNewCnd != iOldCnt) {
					cmb.hidePopup();
					cmb.showPopup();
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		jBtn_EditoEnv.setPreferredSize(new Dimension(41, 22));
		jBtn_EditoEnv.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				EnvMgrPanel.showEditDialog(CNClientUtil.getTopoWindow(), true);

				// 重新显示值
				Object orgValue = getValue();
				showValue(orgValue);
			}
		});
	}

	JButton jBtn_EditoEnv = new JButton(GuiResource.getIcon("modify.png"));

	@Override
	public JComponent getComponent() {
		return MBox.createHBar(22, new Component[] { super.getComponent() });
	}

	@Override
	protected void initData() {
		try {
			removeAllItems();

			// Uses the original managed object; without one the list stays empty.
			ManagedData mo = (_attrPanel == null) ? null : _attrPanel.getOriginalMO();
			if (mo == null) {
				return;
			}

			// 加入所有环境变量
			Set<String> allEnv = null;
			// For objects that SvGuiUtil.isSvPsm accepts, names are asked for by the RDN of the
			// parent DN; for all others null is passed.
			if ((mo != null) && (SvGuiUtil.isSvPsm(mo))) {
				allEnv = dfcutil.getDfcIntf().getAllEnvNames(DNParser.getRDN(mo.getPDN()));
			} else {
				allEnv = dfcutil.getDfcIntf().getAllEnvNames(null);
			}
			if (!ToolUtilities.isCollectionEmpty(allEnv)) {
				for (String envName : allEnv) {
					addItem(envName);
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	public void showValue(Object value) {
		_orgValue = value;
		// The list is rebuilt before the value is matched, and _showing is cleared in finally even
		// on failure.
		_showing = true;
		try {
			initData();

			_showing = true;
			boolean hasValidItem = false;
			int iCnt = getItemCount();
			for (int i = 0; i < iCnt; i++) {
				// A null value never counts as found, so it takes the editable branch below.
				if ((value != null) && (value.equals(getItemAt(i)))) {
					hasValidItem = true;
					break;
				}
			}

			if (hasValidItem) {
				setSelectedItem(value);
			} else {
				// A value that is not in the list would be ignored by an uneditable box, so
				// editing is on only while the value is selected.
				setEditable(true);
				setSelectedItem(value);
				setEditable(false);
			}
		} finally {
			_showing = false;
		}
	}

	@Override
	public Object getValue() {
		return getSelectedItem();
	}

	public Object getAttrValueFromServer(String sAttrName) throws Exception {
		return getValue();
	}
}
