package com.telrito.model.inf.usertype;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Attachment attribute value: a description and the attached bytes, with a changed flag that
 * tells whether the bytes must be written on save.
 */
public class AttachObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private String description;
	private byte[] attach;
	private boolean changed = false;

	public AttachObject() {
	}

	public AttachObject(String description, byte[] attach) {
		this.description = description;
		this.attach = attach;
		this.changed = true;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getAttach() {
		return attach;
	}

	public void setAttach(byte[] attach) {
		this.attach = attach;
		this.changed = true;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/** Text shown for the value. */
	public String toDisplay() {
		return description == null ? "" : description;
	}

	@Override
	public Object clone() {
		AttachObject o = new AttachObject(description, attach == null ? null : attach.clone());
		o.changed = changed;
		return o;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AttachObject)) {
			return false;
		}
		AttachObject a = (AttachObject) o;
		return Arrays.equals(attach, a.attach) && (description == null ? a.description == null : description.equals(a.description));
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(attach);
	}

	@Override
	public String toString() {
		return toDisplay();
	}
}
