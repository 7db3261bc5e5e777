/*
 * Immutable pair of an entity class name and a row uuid, usable as a map key: equals and hashCode
 * both work on the text className/uuid, so two GIDs are equal exactly when that text is equal.
 */
package com.cdao.impl.entity.field;

import java.io.Serializable;

/**
 * Global id of a row: its entity class and uuid.
 */
public class GID implements Serializable {
	private static final long serialVersionUID = -5404307226018117577L;

	private final String className;
	private final String uuid;

	public GID(String className, String uuid) {
		this.className = className;
		this.uuid = uuid;
	}

	public String getClassName() {
		return className;
	}

	public String getUuid() {
		return uuid;
	}

	@Override
	public boolean equals(Object o) {
		// The comparison uses joined text, so null parts compare as "null"; for example, GID(null,
		// "x") equals another GID(null, "x").
		return o instanceof GID && ("" + className + "/" + uuid).equals(((GID) o).className + "/" + ((GID) o).uuid);
	}

	@Override
	public int hashCode() {
		return ("" + className + "/" + uuid).hashCode();
	}

	@Override
	public String toString() {
		return className + "/" + uuid;
	}
}
