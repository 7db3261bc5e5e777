/*
 * Provides a read-only combo box base for enum attributes whose items are KeyValuePair entries
 * supplied by the subclass's initData. showValue refills the items, records the original value and
 * selects the item whose key matches it. User selections notify the attribute panel only when the
 * selected key differs from that original. The _showing flag keeps the programmatic selection done
 * in showValue from sending notifications.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.usertype.SingleEnum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public abstract class UC_BaseEnumCmbox extends JComboBox implements MoBaseUserCtrl,ActionListener {
	/**
	 * 各种enum的基类
	 */
	private static final long serialVersionUID = 2078051473698801004L;
	protected MoAttributePanel _attrPanel = null;
	protected Attribute _attr = null ;
	/**
	 * The value last passed to showValue, used as the baseline for change detection.
	 */
	protected Object _orgValue = null;

	public UC_BaseEnumCmbox() {
		this.setEditable(false);
		this.addActionListener(this);
	}

	@Override
	public void setMoAttrPanel(MoAttributePanel moAttrPanel) {
		_attrPanel = moAttrPanel;
	}

	@Override
	public MoAttributePanel getMoAttrPanel() {
		return _attrPanel;
	}
	
	@Override
	public boolean isModified() {
		return true;
	}
	

	@Override
	public void setMOIAttribute(Attribute attr) {
		_attr = attr;
	}

	@Override
	public Attribute getMoAttribute() {
		return _attr;
	}
	

	@Override
	public Object getMO() {
		return _attrPanel.getMO();
	}

	@Override
	public Object getOriginalMO() {
		return _attrPanel.getOriginalMO();
	}
	
	protected abstract void initData() ;

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void setModifyEnable(boolean blEditable) {
		this.setEnabled(blEditable);
	}

	@Override
	public void showValue(Object value) {
		initData();
		_orgValue = value;
		_showing = true;
		try {
			// Clearing first ensures no earlier selection stays when no key matches the new value.
			this.setSelectedItem(null);
			for (int i = 0; i < this.getItemCount(); i++) {
				KeyValuePair item = (KeyValuePair) this.getItemAt(i);
				
				if (isEqual(item, value)) {
					
					this.setSelectedIndex(i);
					_showing = false;
					return;
				}

			}

			// The constructor makes the box non-editable, so this fallback applies only if a
			// subclass turns editing on.
			if (isEditable() && this.getSelectedIndex() < 0) {
				this.setSelectedItem(value);
			}

		} catch (Throwable e) {
			
		}
		// Also reached after a swallowed exception, so notifications are never left suppressed.
		_showing = false;
	}

	/**
	 * A SingleEnum is compared by its inner value, so it matches an item whose key is that raw
	 * value.
	 */
	public boolean isEqual(KeyValuePair item, Object value) {
		if (value != null && value instanceof SingleEnum) {
			return (ToolUtilities.compareObject(item.getKey(), ((SingleEnum) value).getValue()) == 0);
		} else {
			return (ToolUtilities.compareObject(item.getKey(), value) == 0);
		}

	}

	@Override
	public Object getValue() {
		Object v = this.getSelectedItem();
		// A selection that is not a KeyValuePair, such as typed text, yields null.
		if (v == null || !(v instanceof KeyValuePair)) {
			return null;
		}
		KeyValuePair selObj = (KeyValuePair) v;
		if (selObj == null)
			return null;
		return selObj.getKey();
	}

	protected boolean _showing = false;

	@Override
	public void actionPerformed(ActionEvent e) {
		if(_showing ) return;
		try {
			// Reselecting the original key stays silent, because compareObject returns 0.
			if (ToolUtilities.compareObject(this.getValue(), _orgValue) != 0) {
				getMoAttrPanel().fireChangedNotify((MoBaseUserCtrl) this);
			}
		} catch (Throwable err) {
			err.printStackTrace();
		}
	}

	@Override
	public void startEdit() {
		this.showPopup();
	}

	@Override
	public int getPreferHeight() {
		return 22;
	}
}
