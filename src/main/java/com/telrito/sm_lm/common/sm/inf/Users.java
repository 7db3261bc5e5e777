/*
 * An immutable, serializable user: name, full name, administrator flag and privilege names, with
 * no password data. Both the constructor and getPrivileges copy the privileges into new TreeSets,
 * so callers cannot change the stored set and always see it sorted.
 */
package com.telrito.sm_lm.common.sm.inf;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/**
 * A user of the system (without its password).
 */
public class Users implements Serializable {
	private static final long serialVersionUID = 6905166227316347405L;

	private final String name;
	private final String fullName;
	private final boolean administrator;
	private final Set<String> privileges;

	public Users(String name, String fullName, boolean administrator, Set<String> privileges) {
		this.name = name;
		this.fullName = fullName;
		this.administrator = administrator;
		// Copies the given set, and a null set throws NullPointerException.
		this.privileges = new TreeSet<String>(privileges);
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public boolean isAdministrator() {
		return administrator;
	}

	public Set<String> getPrivileges() {
		return new TreeSet<String>(privileges);
	}

	@Override
	public String toString() {
		// For example "root(Administrator)" for the default user.
		return name + "(" + fullName + ")";
	}
}
