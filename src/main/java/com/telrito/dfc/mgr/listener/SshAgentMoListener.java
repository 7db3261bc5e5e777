/*
 * Passes updates of SshAgentMO objects to the SshMasterMgr singleton once the base listener
 * accepts them, while create and delete only relay the base listener's answer. A manager failure
 * on update is logged as fatal under LOG and reported by returning false instead of propagating.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;
import com.telrito.sshAgent.SshMasterMgr;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class SshAgentMoListener extends DefaultChangeListener {
    
    public static final String LOG = "SshAgentMoListener";
    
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
        if (evt.getSourceMO() instanceof SshAgentMO) {}
        return true;
    }
    
    @Override
    public boolean notifyUpdate(MDUpdateEvent evt) {
        if (!super.notifyUpdate(evt))
            return false;
        // Objects that are not SshAgentMO pass through with true and no manager call.
        if (evt.getSourceMO() instanceof SshAgentMO) {
            try {
                SshMasterMgr.getInstance().OnUpdateAgentMO((SshAgentMO) evt.getSourceMO());
            } catch (Exception exp) {
                ToolUtilities.fatal(LOG, exp);
                return false;
            }
        }
        return true;
    }
    
}
