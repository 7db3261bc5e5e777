/*
 * Resolves a set of integer enum values against the definition's item set into two maps keyed by
 * value, one holding item names and one holding labels; isValid and toString depend on the names
 * map being non-empty.
 */
package com.telrito.dfc.mgr.mda;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.telrito.model.inf.usertype.EnumValue;
import com.telrito.model.inf.usertype.MultiEnum;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 多值枚举的值容器，按枚举值保存英文名与显示标签。
 */

public class MultiEnumWrapper extends EnumWrapper{

	
	public MultiEnumWrapper(MDEnum enumDef) throws McValidationException {
		super(enumDef);
	}

	/**
	 * Both maps stay null until setValue gets a non-empty value set. TreeMap keeps them sorted by
	 * value, so values {3, 1} iterate as 1 then 3.
	 */
	Map<Integer, String> _vEn = null;
	Map<Integer, String> _vCh = null;
	private static final long serialVersionUID = -1786570729416685463L;
	
	@Override
	public void setValue(MDEnum enumDef, EnumValue enumValue) {
		MultiEnum mEnum = (MultiEnum) enumValue;
		if(mEnum == null) return;
		EnumItemSet iSet = enumDef.getItemSet();
		Set<Integer> intVs = mEnum.getValues();
		if(ToolUtilities.isObjectEmpty(intVs)) return;
		_vEn = new TreeMap<Integer, String>();
		_vCh = new TreeMap<Integer, String>();
		for(Integer iV : intVs){
			EnumItem item = iSet.getByValue(iV);
			if(item == null) continue;
			_vEn.put(iV, item.getName());
			_vCh.put(iV, item.getLable());
		}
	}

	@Override
	public boolean isValid() {return !ToolUtilities.isObjectEmpty(_vEn);}
	
	public Map<Integer, String> getEnLabel(){return _vEn;}
	public Map<Integer, String> getChLabel(){return _vCh;}
	@Override
	public String toString(){
		// Prints the name map through ToolUtilities.logString, or the text "null" when there is no
		// resolved value.
		return isValid() ? ToolUtilities.logString(getEnLabel(), false) : "null";
	}
}
