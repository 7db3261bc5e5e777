package com.telrito.model.inf.usertype;

import com.telrito.model.exception.McValidationException;

/**
 * Value of a single-choice enum attribute: the value of the chosen item; its text is the number.
 */
public class SingleEnum extends EnumValue {
	private static final long serialVersionUID = 1L;

	private String valueDisplay = null;

	private final int value;

	public SingleEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** Reads the text form (the number). */
	public static SingleEnum parse(String s) throws McValidationException {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		try {
			return new SingleEnum(Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			throw new McValidationException("Not an enum value: " + s);
		}
	}

	public static SingleEnum valueOf(String s) throws McValidationException {
		return parse(s);
	}

	/** Text shown for the value (e.g. with the item names); not part of the value. */
	public String getValueDisyPlay() {
		return valueDisplay;
	}

	public void setValueDisyPlay(String display) {
		this.valueDisplay = display;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SingleEnum && ((SingleEnum) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
