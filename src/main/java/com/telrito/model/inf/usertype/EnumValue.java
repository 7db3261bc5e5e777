package com.telrito.model.inf.usertype;

import java.io.Serializable;

/**
 * Value of an enum attribute: the integer values of the chosen items.
 */
public abstract class EnumValue implements Serializable {
	private static final long serialVersionUID = 1L;
}
