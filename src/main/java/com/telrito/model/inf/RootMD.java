/*
 * Represents the single root object, with a fixed RDN, an empty PDN and the name "Root".
 * getInstance creates it lazily under the class lock. Every RootMD counts as equal, and the
 * constant hashCode agrees with that.
 */
package com.telrito.model.inf;

import com.telrito.model.exception.McValidationException;

/**
 * The root above every top object (whose PDN is ROOT_RDN; DNs leave the root out).
 */
public class RootMD extends ManagedData {
	private static final long serialVersionUID = 1L;

	public static final String ROOT_RDN = "Root=0";

	private static RootMD instance = null;

	private RootMD() throws McValidationException {
		super("Root");
		// Setting the table keeps it from being derived from the class name; getModelRDN reads it.
		setDBAccessTable("Root");
	}

	public static synchronized RootMD getInstance() {
		if (instance == null) {
			try {
				instance = new RootMD();
			} catch (McValidationException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	@Override
	public String getRDN() {
		// This is fixed, whatever the ID, which stays -1.
		return ROOT_RDN;
	}

	@Override
	public String getPDN() {
		return "";
	}

	@Override
	public String getName() {
		return "Root";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RootMD;
	}

	@Override
	public int hashCode() {
		return 0;
	}
}
