package com.telrito.model.inf.model;

import java.io.Serializable;

/**
 * One item of an enum: integer value, name and label.
 */
public class EnumItem implements Serializable, Comparable<EnumItem> {
	private static final long serialVersionUID = 1L;

	private int value;
	private String name;
	private String lable;

	public EnumItem() {
	}

	public EnumItem(int value, String name, String lable) {
		this.value = value;
		this.name = name;
		this.lable = lable;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLable() {
		return lable;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}

	/** The label, or the name where no label is set. */
	public String getNameText() {
		return lable == null || lable.trim().isEmpty() ? name : lable;
	}

	/** Text shown for the item. */
	public String toDisplayText() {
		return getNameText();
	}

	@Override
	public int compareTo(EnumItem o) {
		return Integer.compare(value, o.value);
	}

	@Override
	public String toString() {
		return toDisplayText();
	}
}
