/*
 * Update listener whose result is exactly the inherited update result; it adds no behaviour of its
 * own to the default change listener.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class DCoreCacheMoListener extends DefaultChangeListener {

	
	@Override
	public boolean notifyUpdate(MDUpdateEvent evt) {
		if(!super.notifyUpdate(evt))
			return false;
		
		return true;
	}

}
