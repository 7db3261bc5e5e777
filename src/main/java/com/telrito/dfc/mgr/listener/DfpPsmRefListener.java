/*
 * Guards and forwards changes to PSMRef objects for the data-flow pattern manager. Before a
 * reference is created, the PSM it names is loaded through the event's connection, and
 * DFPatternMgr checks that the two are on the same layer. After a create, update or delete, the
 * synchronous notifications pass the object on to the DFPatternMgr singleton. Failures in those
 * notifications are logged as fatal and handed to ToolUtilities.throwRuntimeException.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DFlowPattern.DFPatternMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import modeldef.com.telrito.dfc.mda.PSMRef;

public class DfpPsmRefListener extends DefaultChangeListener{

    public static final String LOG = "PSM Ref Listener";

    @Override
    public boolean beforeCreate(MDDataEvent evt) throws Exception {
        PSMRef ref = (PSMRef) evt.getSourceMO();
        ManagedData psm = evt.getMoMgrConnection().getMO(ref.getRelatePSM());
        // Exceptions from this check are not caught here, so they leave beforeCreate as declared,
        // unlike the notify methods below, which log them first.
        DFPatternMgr.checkPsmRefSameLayer(psm, ref);
        return true;
    }

    public boolean syncNotifyCreate(MDDataEvent event) {
        try{
        // The final flag is true for create and false for update, so both paths share one manager
        // method.
        DFPatternMgr.getInstance().OnEvtDfpChildMoCreatedOrUpdated(event.getMoMgrConnection(),(PSMRef) event.getSourceMO(), true);
        }catch(Exception exp){
            ToolUtilities.fatal(LOG, exp);
            ToolUtilities.throwRuntimeException(exp);
        }
        return true;
    }
    
    public boolean syncNotifyUpdate(MDUpdateEvent event) {
       try{
        DFPatternMgr.getInstance().OnEvtDfpChildMoCreatedOrUpdated(event.getMoMgrConnection(),(PSMRef) event.getSourceMO(), false);
        }catch(Exception exp){
            ToolUtilities.fatal(LOG, exp);
            ToolUtilities.throwRuntimeException(exp);
        }
        return true;
    }
    
    public boolean syncNotifyDelete(MDDataEvent event) {
        try{
        DFPatternMgr.getInstance().OnEvtDfpChildMoDeleted((MDBase)event.getSourceMO());
        }catch(Exception exp){
            ToolUtilities.fatal(LOG, exp);
            ToolUtilities.throwRuntimeException(exp);
        }
        return true;
    }
    
    
}
