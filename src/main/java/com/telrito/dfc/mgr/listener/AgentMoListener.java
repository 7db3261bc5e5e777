/*
 * Default change listener that only adds a log tag and no handlers of its own.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class AgentMoListener extends DefaultChangeListener {
	public final static String LOG = "AgentMoListener";
}
