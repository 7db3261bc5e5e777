package com.telrito.model.inf.data;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;

/**
 * Base of the model objects that live in the model database.
 */
public class MDBase extends ManagedData {
	private static final long serialVersionUID = 1L;

	public MDBase(String className) throws McValidationException {
		super(className);
	}
}
