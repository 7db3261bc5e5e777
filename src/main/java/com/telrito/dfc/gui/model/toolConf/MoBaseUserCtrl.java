/*
 * Contract for an extension control on an MO attribute panel: the owner hands it the panel and the
 * attribute it edits, loads data through showValue, toggles editing with setModifyEnable, and
 * reads results back through getValue and isModified. getComponent supplies the Swing component to
 * place and getPreferHeight its preferred height.
 */
package com.telrito.dfc.gui.model.toolConf;

import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.model.inf.model.Attribute;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * 
 * MO界面控件（扩展）实现类的基类
 * 
 */
public interface MoBaseUserCtrl extends Serializable {
	
	public final static String Property_Change_Data="Property_Change_Data";
	
	/**
	 * 获取该扩展控件的界面组件
	 */
	public JComponent getComponent();
	
	/**
	 * 获取最终展示在界面上的MO数据
	 */
	public Object getMO();
	
	/**
	 * 传入扩展控件的原始MO数据
	 */
	abstract Object getOriginalMO();
	/**
	 * 传入扩展控件的所属界面控制器
	 * @param attrPanel
	 */
	public void setMoAttrPanel(MoAttributePanel attrPanel);
	/**
	 * 获得扩展控件所属的界面组件
	 */	
	public MoAttributePanel getMoAttrPanel();
	
	/**
	 * 设置当前编辑的控件对应的属性
	 */
	public void setMOIAttribute(Attribute moiAttr);
	
	/**
	 * 获取当前编辑的控件对应的属性
	 */
	public Attribute getMoAttribute();
	
	/**
	 * 设置扩展控件是否可编辑
	 * @param blEditable 是否可编辑
	 */
	public void setModifyEnable(boolean blEditable);
	
	/**
	 * 扩展控件根据传入的数据显示内容
	 * @param value 要显示的数据
	 */
	void showValue(Object value);
	/**
	 * 该控件是否有编辑值（如果编辑返回true，如果没有编辑返回 false）
	 */
	boolean isModified();
	/**
	 * 获得控件当前的值
	 */
	Object getValue();
	
	public void setToolTipText(String text);
	
	public void startEdit();
	
	public abstract int getPreferHeight();
}
