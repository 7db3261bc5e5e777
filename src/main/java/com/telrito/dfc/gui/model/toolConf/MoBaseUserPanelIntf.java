/*
 * Contract for an extension panel on an MO attribute panel: after receiving its owning panel it
 * supplies its Swing component, rejects bad input by throwing from checkInputData, and gets hooks
 * before and after MO creation and update, each taking the MO and returning a boolean.
 */
package com.telrito.dfc.gui.model.toolConf;

import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.model.inf.ManagedData;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * MO界面扩展控件的入口类
 * 
 *
 */
public interface MoBaseUserPanelIntf extends Serializable{
	
	/**
	 * 返回该扩展控件的界面面板
	 */
	public JComponent getPanel();
	/**
	 * 传入当前编辑自定义控件所属的界面组件
	 * @param attrPanel
	 */
	
	public void setMoAttrPanel(MoAttributePanel attrPanel);
	
	/**
	 * 检查用户输入的信息，检查不通过时抛出异常
	 * @throws Exception
	 */
	public abstract void checkInputData() throws Exception;
	
	public abstract boolean beforeCreatePMO(ManagedData mo) throws Exception;
    
	public abstract boolean beforeUpdatePMO(ManagedData mo) throws Exception;
	
	public abstract boolean afterUpdatePMO(ManagedData mo) throws Exception;
	
	public abstract boolean afterCreatePMO(ManagedData mo) throws Exception;
	
}
