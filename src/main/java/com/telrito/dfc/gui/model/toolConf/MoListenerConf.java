/*
 * Holds the class name of one listener configured for a class; the parser creates it only for
 * non-blank names.
 */
package com.telrito.dfc.gui.model.toolConf;

import java.io.Serializable;

public class MoListenerConf implements Serializable {

	private static final long serialVersionUID = 546072895102944975L;
	String _ListernerClass="";
	public MoListenerConf(String listernerClass) {
		_ListernerClass=listernerClass;
	}
	
	public String getListernerClass(){
		return _ListernerClass; 
	}
	
}
