package com.telrito.model.inf;

import java.io.Serializable;

import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.inf.usertype.MultiEnum;
import com.telrito.model.inf.usertype.SingleEnum;

/**
 * The value of one attribute of a model object, with typed readers. An attribute the object's
 * model does not define reads as invalid, with a null value.
 */
public class MOFMOAttribute implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Object value;
	private final boolean valid;
	private final boolean systemCore;

	public MOFMOAttribute(String name, Object value, boolean valid, boolean systemCore) {
		this.name = name;
		this.value = value;
		this.valid = valid;
		this.systemCore = systemCore;
	}

	/** A valid value of an attribute not named here (the name is the key it is stored under). */
	public MOFMOAttribute(Object value) {
		this(null, value, true, false);
	}

	/** The same attribute with another value. */
	public MOFMOAttribute copy(Object newValue) {
		return new MOFMOAttribute(name, newValue, valid, systemCore);
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/** True when the object's model defines this attribute. */
	public boolean isValid() {
		return valid;
	}

	/** True for the attributes every model object has (ID, RDN, PDN...). */
	public boolean isSystemCore() {
		return systemCore;
	}

	/** The value as text; null stays null. */
	@Override
	public String toString() {
		return value == null ? null : value.toString();
	}

	/** The value as a number; unset reads as null, not defined as 0 (the callers unbox it, e.g. LockUtil.getLockType of a PSM). */
	public Long toLong() {
		if (value == null) {
			return valid ? null : 0L;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String s = value.toString().trim();
		return s.isEmpty() ? null : Long.valueOf(s);
	}

	public Integer toInt() {
		Long l = toLong();
		return l == null ? null : l.intValue();
	}

	/** The value as a boolean; unset (or not defined) reads as false, as the callers unbox it. */
	public Boolean toBoolean() {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && Boolean.valueOf(value.toString().trim());
	}

	/** The bytes of a ByteArray (or AttachObject) value, or null. */
	public byte[] toByteArray() {
		if (value instanceof ByteArray) {
			return ((ByteArray) value).getBytes();
		}
		if (value instanceof AttachObject) {
			ByteArray b = ((AttachObject) value).getAttach();
			return b == null ? null : b.getBytes();
		}
		return value instanceof byte[] ? (byte[]) value : null;
	}

	/** For bytes: their count as text; other values as text. */
	public String getByteString() {
		byte[] b = toByteArray();
		if (b != null) {
			return String.valueOf(b.length);
		}
		return value == null ? null : value.toString();
	}

	public AttachObject toAttachObject() {
		return (AttachObject) value;
	}

	public SingleEnum toSingleEnum() {
		return (SingleEnum) value;
	}

	public MultiEnum toMultiEnum() {
		return (MultiEnum) value;
	}
}
