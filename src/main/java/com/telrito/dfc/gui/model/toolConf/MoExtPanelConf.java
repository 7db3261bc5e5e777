/*
 * Describes one extension panel for a class: a panel name, an optional description and the panel
 * class name. getPanelIntance creates the panel object from that name.
 */
package com.telrito.dfc.gui.model.toolConf;

import java.io.Serializable;

public class MoExtPanelConf implements Serializable {

	private static final long serialVersionUID = -3933277041856577582L;

	String _Name=null;
	String _Desc=null;
	String _PanelClass=null;
	public MoExtPanelConf(String panelName,String panelClass){
		_Name=panelName;
		_PanelClass=panelClass;
	}
	public void setDesc(String sDesc){
		_Desc=sDesc;
	}
	public String getDesc(){
		return _Desc;
	}
	public boolean hasDescription(){
		return _Desc!=null&&!_Desc.trim().equals("");
	}
	public String getName() {
		return _Name;
	}
	public String getPanelClass() {
		return _PanelClass;
	}
	/**
	 * Each call creates a new object from the panel class name. A load or construction failure is
	 * printed and returns null, so callers must check for null.
	 */
	public Object getPanelIntance(){
		try{
			Class<?> clss=this.getClass().getClassLoader().loadClass(_PanelClass);
			return clss.newInstance();
		} catch(Throwable err){
			err.printStackTrace();
			return null;
		}
	}
}
