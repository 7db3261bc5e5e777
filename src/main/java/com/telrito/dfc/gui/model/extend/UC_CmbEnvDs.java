/*
 * Combo box listing the data-source variables of the environment tied to the data currently in the
 * attribute panel. initData rebuilds the list from the server each time the value is shown, the
 * popup opens or the edit button closes the environment editor. showValue keeps a value that is
 * not in the list by making the box editable for the moment it is selected.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.env.EnvMgrPanel;
import com.telrito.dfc.mgr.env.EnvClientMgr;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

public class UC_CmbEnvDs extends UC_BaseEnumCmbox {
	public UC_CmbEnvDs() {
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Items are reloaded on every popup; if their count changed, the popup is closed
				// and reopened so its size fits the new list.
				JComboBox cmb = UC_CmbEnvDs.this;

				int iOldCnt = cmb.getItemCount();
				UC_CmbEnvDs.this.showValue(getValue());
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

		// The field is declared below the constructor but its initializer runs first, so the
		// button already exists here.
		jBtn_EditoEnv.setPreferredSize(new Dimension(41, 22));
		jBtn_EditoEnv.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// After the environment editor closes, the list is rebuilt and the previous
				// selection is shown again.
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

			// Uses the data currently in the UI, not the original object, so the environment
			// follows unsaved edits.
			ManagedData mo = (_attrPanel == null) ? null : _attrPanel.getDatafrmUI();
			if (mo == null) {
				return;
			}

			EnvMO envMo = dfcutil.getDfcIntf().getEnvByPsm(mo);
			if (envMo == null) {
				return;
			}

			List<EnvVariable> allVars = EnvClientMgr.getInstance().getEnvVars(envMo);
			if (ToolUtilities.isObjectEmpty(allVars)) {
				return;
			}

			// 排序
			Collections.sort(allVars, new Comparator<EnvVariable>() {
				@Override
				public int compare(EnvVariable o1, EnvVariable o2) {
					return ToolUtilities.compareString(o1.getName(), o2.getName());
				}
			});

			// 加入所有数据源变量
			for (EnvVariable var : allVars) {
				if (var.isDatasource()) {
					addItem(new KeyValuePair(var.getName(), var.getNameText()));
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	public void showValue(Object value) {
		_orgValue = value;
		// _showing stays true while items are rebuilt, and finally clears it even when an
		// exception is thrown.
		_showing = true;
		try {
			initData();

			_showing = true;
			boolean hasValidItem = false;
			int iCnt = getItemCount();
			for (int i = 0; i < iCnt; i++) {
				// Each item in the list is compared with equals, so a null value never counts as
				// found.
				if ((value != null) && (value.equals(getItemAt(i)))) {
					hasValidItem = true;
					break;
				}
			}

			if (hasValidItem) {
				GuiUtil.setComboSelValue(this, value);
			} else {
				// An uneditable JComboBox ignores a selection that is not in its list, so the box
				// becomes editable just long enough to show the stored value.
				setEditable(true);
				GuiUtil.setComboSelValue(this, value);
				setEditable(false);
			}
		} finally {
			_showing = false;
		}
	}

	@Override
	public Object getValue() {
		return GuiUtil.getComboValue(this);
	}

	public Object getAttrValueFromServer(String sAttrName) throws Exception {
		return getValue();
	}
}
