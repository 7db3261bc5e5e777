package com.telrito.model.inf.model;

import java.util.ArrayList;
import java.util.List;

import com.telrito.model.exception.McValidationException;

/**
 * A model together with its attributes, as exported to XML or kept by a version.
 */
public class ModelExt extends Model {
	private static final long serialVersionUID = 1L;

	private List<Attribute> lstAttr = new ArrayList<Attribute>();

	public ModelExt() throws McValidationException {
		super();
	}

	public List<Attribute> getLstAttr() {
		return lstAttr;
	}

	public void setLstAttr(List<Attribute> lstAttr) {
		this.lstAttr = lstAttr == null ? new ArrayList<Attribute>() : lstAttr;
	}

	/**
	 * A copy of the model's own fields with an empty attribute list of its own: the callers
	 * (the model tool's editor, UMLPackage.convert2Normal) append the attributes they mean.
	 */
	@Override
	public Object clone() {
		ModelExt m = (ModelExt) super.clone();
		m.lstAttr = new ArrayList<Attribute>();
		return m;
	}

	/** The class name of the model's objects. */
	public String getCurrentClassName() {
		return getFullName();
	}
}
