package com.telrito.client.util.EventQ;

import java.awt.Component;

/**
 * Listener of the GUI event bus. Returning true from handleEvent stops the event from reaching
 * the listeners registered after this one. A listener bound to a component is dropped with
 * GuiEventQ.removeListenerOfComponent.
 */
public abstract class GuiEventListener {

	public abstract boolean handleEvent(GuiEvent evt) throws Exception;

	/** The component this listener belongs to; null when it belongs to none. */
	public Component getBindComponent() {
		return null;
	}
}
