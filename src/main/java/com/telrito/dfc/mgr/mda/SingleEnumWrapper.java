/*
 * Holds one integer enum value together with its item name and label, looked up in the
 * definition's item set.
 */
package com.telrito.dfc.mgr.mda;

import com.telrito.common.util.ToolBasic;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.telrito.model.inf.usertype.EnumValue;
import com.telrito.model.inf.usertype.SingleEnum;

public class SingleEnumWrapper extends EnumWrapper {

	private static final long serialVersionUID = 8443243775554279163L;

	public SingleEnumWrapper(MDEnum enumDef) throws McValidationException {
		super(enumDef);
	}
	
	/**
	 * -1 marks an unset value, and labels stay null until a matching item is found.
	 */
	int _iValue = -1;
	String _enLabel = null;
	String _chLabel = null;
	public int getValue(){return _iValue;}
	public int toInt(){return getValue();}
	public String getEnLabel() {return _enLabel;}
	public String getChLabel() {return _chLabel;}
	
	@Override
	public void setValue(MDEnum enumDef, EnumValue enumValue) {
		SingleEnum sEnum = (SingleEnum)enumValue;
		if(sEnum == null) return;
		_iValue = sEnum.getValue();
		EnumItemSet iSet = enumDef.getItemSet();
		EnumItem item = iSet.getByValue(sEnum.getValue());
		if (item != null) {
			_enLabel = item.getName();
			_chLabel = item.getLable();
		}
	}

	@Override
	public boolean isValid() {return getValue() >= 0 && !ToolBasic.isStringEmpty(getEnLabel());}
	
	@Override
	public String toString(){
		return isValid() ? getValue() + "(" + getEnLabel() + ")" : "null";
	}
}
