package com.telrito.model.inf;

import java.io.Serializable;

/**
 * Root of every model object type; {@link ManagedData} holds the state.
 */
public abstract class AbsManagedData implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
}
