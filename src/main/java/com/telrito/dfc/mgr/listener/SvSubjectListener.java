/*
 * On deletion of a subject object, broadcasts a subject-deleted notification naming the subject
 * and the RDNs of its parent and grandparent. These are passed as the backlog and requirement
 * identifiers.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

/**
 * This is listener for subject
 */
public class SvSubjectListener extends DefaultChangeListener {

	static SvSubjectListener _instance = null;

	/**
	 * Lazily builds one shared listener. The implicit public constructor still allows other
	 * instances.
	 */
	public static synchronized SvSubjectListener getInstance() {
		if (_instance == null) {
			_instance = new SvSubjectListener();
		}
		return _instance;
	}

	@Override
	public boolean notifyDelete(MDDataEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null) {
			return true;
		}
		// Both names stay empty strings when the object has no parent DN, so receivers always get
		// a three-element array without nulls.
		String backlogRDN = "";
		String requireRDN = "";
		if (!ToolUtilities.isStringEmpty(mo.getPDN())) {
			// The parent's RDN is the last component of the parent DN, used as the backlog name.
			backlogRDN = DNParser.getRDN(mo.getPDN());
			requireRDN = DNParser.getRDN(DNParser.getPDN(mo.getPDN()));// PARENT
																		// OF
																		// PARENT
		}
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_SUBJECT_DELETED,
				new Object[] { mo.getRDN(), backlogRDN, requireRDN });
		return true;
	}

}
