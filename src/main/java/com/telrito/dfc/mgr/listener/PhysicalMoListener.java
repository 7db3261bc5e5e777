/*
 * Passes updates of AgentMO objects to the MasterMgr singleton once the base listener accepts
 * them, while create and delete only relay the base listener's answer. A manager failure on update
 * is logged as fatal and turned into a false return instead of being rethrown.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.ToolUtilities;
import com.telrito.gardian.mgr.MasterMgr;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import modeldef.com.telrito.dfc.physical.AgentMO;

public class PhysicalMoListener extends DefaultChangeListener {
    
    public static final String LOG = "PhysicalMoListener";
    
    @Override
    public boolean notifyCreate(MDDataEvent evt) {
        if (!super.notifyCreate(evt))
            return false;
        return true;
    }
    
    @Override
    public boolean notifyDelete(MDDataEvent evt) {
        if (!super.notifyDelete(evt))
            return false;
        if (evt.getSourceMO() instanceof AgentMO) {}
        return true;
    }
    
    @Override
    public boolean notifyUpdate(MDUpdateEvent evt) {
        if (!super.notifyUpdate(evt))
            return false;
        // Other kinds of physical objects are accepted with true and no manager call.
        if (evt.getSourceMO() instanceof AgentMO) {
            try {
                MasterMgr.getInstance().OnUpdateAgentMO((AgentMO) evt.getSourceMO());
            } catch (Exception exp) {
                ToolUtilities.fatal(LOG, exp);
                return false;
            }
        }
        return true;
    }
    
}
