package com.telrito.dfc.mgr.listener;

import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

/**
 * Overrides only notifyUpdate. Create and delete keep the DefaultChangeListener behaviour.
 */
public class PSMMoListener extends DefaultChangeListener{
    
    // PSM updates are accepted without any further handling
    @Override
    public boolean notifyUpdate(MDUpdateEvent event) {
        return true;
    }
    
    
}
