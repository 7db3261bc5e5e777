package com.telrito.model.inf.usertype;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import com.telrito.model.exception.McValidationException;

/**
 * Value of a multiple-choice enum attribute: the sorted values of the chosen items; its text is
 * the numbers joined by ','.
 */
public class MultiEnum extends EnumValue {
	private static final long serialVersionUID = 1L;

	private String valueDisplay = null;

	private final TreeSet<Integer> values;

	public MultiEnum(Set<Integer> values) throws McValidationException {
		if (values == null || values.isEmpty()) {
			throw new McValidationException("A multiple enum value needs at least one item");
		}
		this.values = new TreeSet<Integer>(values);
	}

	public Set<Integer> getValues() {
		return Collections.unmodifiableSet(values);
	}

	/** Reads the text form ("1,3,5"). */
	public static MultiEnum parse(String s) throws McValidationException {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		TreeSet<Integer> set = new TreeSet<Integer>();
		for (String p : s.split(",")) {
			if (!p.trim().isEmpty()) {
				try {
					set.add(Integer.valueOf(p.trim()));
				} catch (NumberFormatException e) {
					throw new McValidationException("Not an enum value: " + s);
				}
			}
		}
		return new MultiEnum(set);
	}

	public static MultiEnum valueOf(String s) throws McValidationException {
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
		return o instanceof MultiEnum && ((MultiEnum) o).values.equals(values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (Integer v : values) {
			if (b.length() > 0) {
				b.append(',');
			}
			b.append(v);
		}
		return b.toString();
	}
}
