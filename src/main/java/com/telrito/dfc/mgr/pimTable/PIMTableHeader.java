/*
 * Describes a column by name and optional label only, saved as plain text: the name alone when the
 * label is empty, otherwise the name, a fixed separator and the label.
 */
package com.telrito.dfc.mgr.pimTable;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.List;

public class PIMTableHeader implements Serializable {
	
	public PIMTableHeader() {
		super();
	}

	public PIMTableHeader(String name, String label) {
		super();
		setName(name);
		setLable(label);
	}

	/**
	 * Example: name "qty" with label "Quantity" saves as qty, the separator, then Quantity; with
	 * no label it saves as just qty.
	 */
	public String saveText() {
		if(ToolUtilities.isStringEmpty(_lable)) {
			return _name;
		} else {
			return _name + "{!le-a_va-y!}" + _lable;
		}
	}
	
	/**
	 * 检查数据合法性
	 */
	public void verify() {
		if(ToolUtilities.isStringEmpty(_name)) {
			throw new RuntimeException(SrvRes.getString("Column name should not be empty"));
		}
	}
	
	public void loadFromText(String sText) {
		// Both fields are reset first, so text with no separator leaves the label "", and the
		// split parts are stored as returned, without the trimming that setName and setLable
		// apply.
		_name = "";
		_lable = "";
		List<String> lstS = ToolUtilities.getSplitedString(sText, "{!le-a_va-y!}", true);
		int iSize = ToolUtilities.getObjectSize(lstS);
		if(iSize >= 1) {
			_name = lstS.get(0);
		}
		if(iSize >= 2) {
			_lable = lstS.get(1);
		}
	}

	public String getName() {
		return _name;
	}

	public String getLabel() {
		return _lable;
	}

	public void setName(String name) {
		_name = name == null ? "" : name.trim();
	}

	public void setLable(String label) {
		_lable = label == null ? null : label.trim();
	}

	public String getNameText() {
		if(ToolUtilities.isStringEmpty(getLabel())) {
			return this.getName();
		} else {
			return this.getLabel();
		}
	}

	/**
	 * 取得表头名称或Lable的String值
	 */
	@Override
	public String toString() {
		if(ToolUtilities.isStringEmpty(getLabel())) {
			return getName();
		} else if (ToolUtilities.isStringEqual(getName(), getLabel())) {
			return getName();
		} else {
			return getLabel();
		}
	}

	protected String _name = "";
	protected String _lable = "";
}
