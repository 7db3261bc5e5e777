/*
 * Holds one control setting for a class attribute: the attribute name, an optional description,
 * the control class name, an extend flag and an optional name given by monitor_change.
 * getCtrlIntance turns the class name into an object when it is needed.
 */
package com.telrito.dfc.gui.model.toolConf;

import java.io.Serializable;

public class MoControllerConf implements Serializable{

	private static final long serialVersionUID = 7669146095543156382L;
	String _AttrName=null;
	String _AttrDesc=null;
	String _CtrlClass=null;
	boolean _isExtend=false;
	String _MonitorChange=null;
	public String getMonitorChange() {
		return _MonitorChange;
	}
	public void setMonitorChange(String monitorChange) {
		_MonitorChange = monitorChange;
	}
	public boolean hasMonitorChange(){
		// A blank value counts as no monitoring, the same as null.
		return _MonitorChange!=null&&!_MonitorChange.trim().equals("");
	}
	public MoControllerConf(String attrName,String ctrlClass){
		// Controls built this way are never marked as extend controls.
		this(attrName,ctrlClass,false);
	}
	public MoControllerConf(String attrName,String ctrlClass,boolean blExtend){
		_AttrName=attrName;
		_CtrlClass=ctrlClass;
		_isExtend=blExtend;
	}
	public void setDesc(String sDesc){
		_AttrDesc=sDesc;
	}
	public String getDesc(){
		return _AttrDesc;
	}
	public boolean hasDescription(){
		return _AttrDesc!=null&&!_AttrDesc.trim().equals("");
	}
	public String getAttrName() {
		return _AttrName;
	}
	public String getCtrlClass() {
		return _CtrlClass;
	}
	public boolean isExtendCtrl() {
		return _isExtend;
	}
	/**
	 * Loads the class through this class's loader and calls its no-argument constructor, so each
	 * call returns a new object. Any failure, such as an unknown name or no public no-argument
	 * constructor, is printed and gives null.
	 */
	public Object getCtrlIntance(){
		try{
			Class<?> clss=this.getClass().getClassLoader().loadClass(_CtrlClass);
			return clss.newInstance();
		} catch(Throwable err){
			err.printStackTrace();
			return null;
		}
	}
}
