/*
 * Provides the base panel for attribute editors, storing the owning attribute panel and the
 * attribute. getMO and getOriginalMO delegate to that panel, so setMoAttrPanel must be called
 * before them. isModified defaults to true and the preferred height is 22.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.model.inf.model.Attribute;

import javax.swing.JPanel;

public abstract class UC_BasePanel extends JPanel implements MoBaseUserCtrl {
	/**
	 * 各种panel的基类
	 */
	private static final long serialVersionUID = 2078051473698801004L;
	protected MoAttributePanel _attrPanel = null;
	protected Attribute _attr = null ;
	
	@Override
	public void setMoAttrPanel(MoAttributePanel moAttrPanel) {
		_attrPanel = moAttrPanel;
	}
	

	@Override
	public void setMOIAttribute(Attribute attr) {
		_attr = attr;
	}

	@Override
	public MoAttributePanel getMoAttrPanel() {
		return _attrPanel;
	}

	@Override
	public Attribute getMoAttribute() {
		return _attr;
	}

	@Override
	public Object getMO() {
		return getMoAttrPanel().getMO();
	}

	@Override
	public Object getOriginalMO() {
		return getMoAttrPanel().getOriginalMO();
	}
	
	@Override
	public boolean isModified() {
		return true;
	}

	/**
	 * The old and new values differ, so listeners receive the "Property_Change_Data" event on
	 * every call.
	 */
	public void firPropChange() {
		this.firePropertyChange("Property_Change_Data", false, true);
	}

	@Override
	public int getPreferHeight() {
		return 22;
	}
}
