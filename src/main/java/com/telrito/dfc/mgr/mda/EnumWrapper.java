/*
 * Abstract base for serializable holders of an enumeration value. The constructor copies the
 * definition's RDN, name and multi-value flag. Subclasses fill in the value through setValue and
 * report through isValid whether it resolved to a known item.
 */
package com.telrito.dfc.mgr.mda;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumValue;

import java.io.Serializable;

public abstract class EnumWrapper implements Serializable{

	private static final long serialVersionUID = 2751666327448664572L;
	
	public EnumWrapper(MDEnum enumDef) throws McValidationException{
		_enumRDN = enumDef.getRDN();
		_enumName = enumDef.getName();
		_isMulti = enumDef.isMultiValues();
	}
	
	String _enumRDN;
	String _enumName;
	boolean _isMulti;
	public String getEnumRDN(){return _enumRDN;}
	public String getEnumName(){return _enumName;}
	public boolean isMulti(){return _isMulti;}
	
	public abstract void setValue(MDEnum enumDef, EnumValue enumValue);
	public abstract boolean isValid();
}
