/*
 * Reacts to the deletion of an SV model tag by trying to clear the now-empty SV model the tag
 * pointed at, then broadcasting a tag-deleted notification. A single shared instance is created
 * lazily through the synchronized getInstance.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.SvModelMgr;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;

/**
 * This listener is to delete the unused sv model of a tag
 */
public class SvModelTagListener extends DefaultChangeListener {
	/**
	 * Lazily created shared instance; it is only set inside the synchronized getInstance, so two
	 * threads never build two listeners.
	 */
	static SvModelTagListener _instance = null;

	public static synchronized SvModelTagListener getInstance() {
		if (_instance == null) {
			_instance = new SvModelTagListener();
		}
		return _instance;
	}

	protected SvModelTagListener() {
	}

	@Override
	public boolean afterDelete(MDDataEvent evt) throws Exception {
		ManagedData mo = evt.getSourceMO();
		// Only SVModelTag deletions are handled; every other object, or a null source, falls
		// through and still returns true.
		if (mo != null && (mo instanceof SVModelTag)) {
			try {
				// The cleanup uses the event's own model manager connection and the tag's local
				// PIM RDN. Any exception is logged and swallowed, so the notification below is
				// still sent.
				SvModelMgr.getInstance().tryClearEmptyModel(evt.getMoMgrConnection(),
						((SVModelTag) mo).getLocalPIMRdn());
			} catch (Exception exp) {
				ToolUtilities.error("SV Model Mgr", "Failed to clear sv model of tag : " + mo);
			}
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PIM_TAG_DELETED, new Object[] { mo });
			return true;
		}
		return true;
	}

}
