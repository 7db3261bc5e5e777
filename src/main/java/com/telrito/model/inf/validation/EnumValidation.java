package com.telrito.model.inf.validation;

import java.io.Serializable;

/**
 * Check of an enum attribute: its values are items of the enum with this RDN.
 */
public class EnumValidation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String enumID;

	public EnumValidation(String enumID) {
		this.enumID = enumID;
	}

	/** RDN of the enum. */
	public String getEnumID() {
		return enumID;
	}
}
