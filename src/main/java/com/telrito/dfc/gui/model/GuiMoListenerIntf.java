/*
 * Serializable callback contract with hooks that run before and after a managed object is created
 * or updated from a MoAttributePanel. Each hook returns a boolean and may throw.
 */
package com.telrito.dfc.gui.model;

import com.telrito.model.inf.ManagedData;

import java.io.Serializable;

public interface GuiMoListenerIntf extends Serializable {

	public boolean beforeCreate(MoAttributePanel panel, ManagedData mo) throws Exception;

	public boolean afterCreate(MoAttributePanel panel, ManagedData mo) throws Exception;

	public boolean beforeUpdate(MoAttributePanel panel, ManagedData mo) throws Exception;

	public boolean afterUpdate(MoAttributePanel panel, ManagedData mo) throws Exception;

}
