/*
 * Serializable configuration entry tying a class name, optionally qualified by a package, to an
 * icon string.
 */
package com.telrito.dfc.gui.model.toolConf;

import java.io.Serializable;

public class IconConfItem implements Serializable{
	private static final long serialVersionUID = -4102779804087958007L;

	String _className = "";
    String _package = null;
    
    String _icon=null;

	public String getKey(){
		// A null or blank package gives the bare class name; for example package "a.b" with class
		// "C" gives "a.b.C", while package " " gives "C".
		if(_package==null || _package.trim().equals("")){
			return _className;
		}else{
			return _package+"."+_className;
		}
	}
	
	public IconConfItem(String sClassName){
		setClassName(sClassName);
	}

	public String getPackage() {
		return _package;
	}

	public void setPackage(String _package) {
		this._package = _package;
	}

	public String getClassName() {
		return _className;
	}

	public void setClassName(String name) {
		this._className = name;
	}

	public String getIcon() {
		return _icon;
	}

	public void setIcon(String _icon) {
		this._icon = _icon;
	}
    
    
}
