/*
 * Forwards creation, deletion and update of FBom objects to the FBomMgr singleton. Each handler
 * first defers to the base listener, and then null or non-FBom sources are accepted without
 * action. getInstance creates the shared instance lazily.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.dfc.mgr.FBomMgr;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import modeldef.com.telrito.dfc.mda.FBom;

public class FBomMoListener extends DefaultChangeListener {

	public static final String LOG = "FBomMoListener";

	static FBomMoListener _instance = null;

	public static synchronized FBomMoListener getInstance() {
		if (_instance == null)
			_instance = new FBomMoListener();
		return _instance;
	}

	protected FBomMoListener() {
	};

	@Override
	public boolean notifyCreate(MDDataEvent evt) {
		// A false result from the base listener stops handling and is returned as is, so the
		// manager is never told.
		if (!super.notifyCreate(evt))
			return false;
		if (evt.getSourceMO() == null || !(evt.getSourceMO() instanceof FBom))
			return true;

		FBom fbom = (FBom) evt.getSourceMO();
		FBomMgr.getInstance().OnEvtFBomCreated(fbom);
		return true;
	}

	@Override
	public boolean notifyDelete(MDDataEvent evt) {
		if (!super.notifyDelete(evt))
			return false;
		if (evt.getSourceMO() == null || !(evt.getSourceMO() instanceof FBom))
			return true;

		FBom fbom = (FBom) evt.getSourceMO();
		FBomMgr.getInstance().OnEvtFBomDeleted(fbom);
		return true;
	}

	@Override
	public boolean notifyUpdate(MDUpdateEvent evt) {
		if (!super.notifyUpdate(evt))
			return false;
		if (evt.getSourceMO() == null || !(evt.getSourceMO() instanceof FBom))
			return true;

		// The original object comes from getOriginalMO, and OnEvtFBomModified takes the new
		// version first and the original second.
		FBom orgFbom = (FBom) evt.getOriginalMO();
		FBom newFbom = (FBom) evt.getSourceMO();
		FBomMgr.getInstance().OnEvtFBomModified(newFbom, orgFbom);
		return true;

	}

}
