/*
 * Passes creation and deletion of PSM relation objects to the DFPatternMgr singleton in the
 * after-create and after-delete phases. Any failure is logged as fatal before it is handed to
 * ToolUtilities.throwRuntimeException, while updates are accepted with no work.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DFlowPattern.DFPatternMgr;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class DfpPsmRelationListener extends DefaultChangeListener {
    
    public static final String LOG = "PSM Relation Listener";
    
    
    
    @Override
    public boolean afterCreate(MDDataEvent evt) throws Exception {
        try{
        DFPatternMgr.getInstance().OnEvtPSMRelationCreate(evt.getSourceMO());
        }catch(Exception exp){
            ToolUtilities.fatal(LOG, exp);
            ToolUtilities.throwRuntimeException(exp);
        }
        return true;
    }
    
    /**
     * Returns true without calling the manager, so relation updates cause no pattern handling.
     */
    public boolean syncNotifyUpdate(MDUpdateEvent event) {
        return true;
    }

    @Override
    public boolean afterDelete(MDDataEvent event) {
        try{
        DFPatternMgr.getInstance().OnEvtPSMRelationDeleted(event.getSourceMO());
        }catch(Exception exp){
            ToolUtilities.fatal(LOG, exp);
            ToolUtilities.throwRuntimeException(exp);
        }
        return true;
    }
    
}
