package com.telrito.model.inf.usertype;

import java.io.Serializable;

/**
 * Attachment attribute value: a description and the attached bytes, with a changed flag that
 * tells whether the bytes must be written on save.
 */
public class AttachObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private String description;
	private ByteArray attach;
	private boolean changed = false;

	public AttachObject() {
	}

	public AttachObject(String description, byte[] attach) {
		this(description, attach == null ? null : new ByteArray(attach));
	}

	public AttachObject(String description, ByteArray attach) {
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

	public ByteArray getAttach() {
		return attach;
	}

	public void setAttach(ByteArray attach) {
		this.attach = attach;
		this.changed = true;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/** True when the bytes are held (a brief copy holds only the description). */
	public boolean hasRealAttach() {
		return attach != null;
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
		return (attach == null ? a.attach == null : attach.equals(a.attach)) && (description == null ? a.description == null : description.equals(a.description));
	}

	@Override
	public int hashCode() {
		return attach == null ? 0 : attach.hashCode();
	}

	@Override
	public String toString() {
		return toDisplay();
	}
}
