/*
 * Serializable description of one runtime tool: name, label, description, two icon paths and the
 * class names of its ETL processor and editor. RTConfParser fills it from XML, items sort by name,
 * and it builds its editor or processor through RTConfig's static factories.
 */
package com.telrito.dfc.mgr.RuntimeTools.conf;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.job.etlEditor.ETLEditorIntf;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;

import java.io.Serializable;

public class RTConfItem implements Serializable, Comparable<RTConfItem> {
	private static final long serialVersionUID = 1715305482701230461L;

	// XML NODE
	public String _name = "";

	/**
	 * Fields start as empty strings; values copied from absent XML attributes can be null.
	 */
	public String _label = "";
	public String _desc = "";
	public String _icon_16 = "";
	public String _icon_45 = "";
	public String _etlClass = "";
	public String _editorClass = "";

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public String getLabel() {
		return _label;
	}

	public void setLabel(String _label) {
		this._label = _label;
	}

	public String getDesc() {
		return _desc;
	}

	public void setDesc(String _desc) {
		this._desc = _desc;
	}

	public String get_icon_16() {
		return _icon_16;
	}

	public void set_icon_16(String _icon_16) {
		this._icon_16 = _icon_16;
	}

	public String get_icon_45() {
		return _icon_45;
	}

	public void set_icon_45(String _icon_45) {
		this._icon_45 = _icon_45;
	}

	public String getEtlClass() {
		return _etlClass;
	}

	public void setEtlClass(String class1) {
		_etlClass = class1;
	}

	public String getEditorClass() {
		return _editorClass;
	}

	public void setEditorClass(String class1) {
		_editorClass = class1;
	}

	/**
	 * Delegates to RTConfig.createEditor, which returns null when the editor class cannot be
	 * loaded or built.
	 */
	public ETLEditorIntf createEditor(boolean isOutputInternal) {
		return RTConfig.createEditor(this, isOutputInternal);
	}

	public DataProcessorIntf createETL(String sValue) {
		return RTConfig.createETL(this, sValue);
	}

	/**
	 * Orders by name with ToolUtilities.compareString; a null argument makes this item compare
	 * greater.
	 */
	@Override
	public int compareTo(RTConfItem o) {
		if (o == null) {
			return 1;
		}
		return ToolUtilities.compareString(getName(), o.getName());
	}
}
