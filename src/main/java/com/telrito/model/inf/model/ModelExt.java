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

	/** The class name of the model's objects. */
	public String getCurrentClassName() {
		return getFullName();
	}
}
