/*
 * Forwards the deletion of a model to the pattern manager and logs any failure instead of
 * propagating it.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DFlowPattern.DFPatternMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class DfpPimListener extends DefaultChangeListener{
	public static final String LOG = "DfpPimListener";
	
	/**
	 * The source is cast to Model without a check, and any Throwable from the cast or the manager
	 * is caught, so this always returns true.
	 */
	public boolean syncNotifyDelete(MDDataEvent event) {
		ManagedData model=event.getSourceMO();
		try{
			DFPatternMgr.getInstance().OnEvtPimDeleted((Model)model);
        }catch(Throwable exp){
            ToolUtilities.fatal(LOG,exp);
        }
		
		return true;
	}
}
