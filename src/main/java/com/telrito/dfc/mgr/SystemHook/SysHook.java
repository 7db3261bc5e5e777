/*
 * Serializable holder for one hook definition read from the defaults XML: name, label,
 * description, simulator text and script code. Every field except the name defaults to an empty
 * string, and the constructor sets the name. SysHookMgr copies these fields into a new
 * SystemHookMo, and toString shows the name.
 */
package com.telrito.dfc.mgr.SystemHook;

public class SysHook implements java.io.Serializable
{
	
	protected String  _Name="";
	protected String  _Label="";
	protected String  _Desc="";
	protected String  _Code="";
	protected String  _Simulator="";
	
	public SysHook( String name )
	{
		_Name = name;
	}
	
	public String getName() {
		return _Name;
	}
	public void setName( String name ) {
		_Name = name;
	}
	
	public String getDesc() {
		return _Desc;
	}
	public void setDesc( String desc ) {
		_Desc = desc;
	}
	
	public String getCode() {
		return _Code;
	}
	
	public void setCode( String code ) {
		this._Code = code;
	}
	
	public String getSimulator() {
		return _Simulator;
	}
	public void setSimulator( String simulator ) {
		_Simulator = simulator;
	}
	
	public String toString() {
		return getName();
	}
	public String getLabel() {
		return _Label;
	}
	
	public void setLabel( String label ) {
		this._Label = label;
	}
	
}
