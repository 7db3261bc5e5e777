/*
 * Keeps each flow's DCoreCache in step with SVDCorePool objects created, deleted or updated
 * elsewhere. Each handler first drops events raised through a DCoreCache connection, then skips a
 * null source. For a pool it takes the RDN of the pool's parent DN as the flow key and looks up
 * that flow's cache without creating one. All three handlers return true on every path.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.DNParser;
import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.FlowMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreBase;

public class SvPoolListener extends DefaultChangeListener {
	static SvPoolListener _instance = null;

	/**
	 * Synchronized lazy creation, so concurrent callers share one listener.
	 */
	public static synchronized SvPoolListener getInstance() {
		if (_instance == null) {
			_instance = new SvPoolListener();
		}
		return _instance;
	}

	protected SvPoolListener() {
	}

	@Override
	public boolean notifyCreate(MDDataEvent event) {
		// ignore events raised through the DCore cache's own connection
		if (DCoreCache.isDCoreCacheMoMgr(event.getMoMgrConnection())) {
			return true;
		}
		ManagedData mo = event.getSourceMO();
		if (mo == null) {
			return true;
		}
		if (mo instanceof SVDCorePool) {
			// The flow is identified by the last RDN of the pool's parent DN, so a pool must sit
			// directly under its flow object.
			String flowRdn = DNParser.getRDN(mo.getPDN());
			// If no cache is loaded for this flow, the event is ignored. No cache is built just to
			// apply it.
			DCoreCache flowCache = FlowMgr.getInstance().getJobCacheIfExist(flowRdn);
			if (flowCache != null) {
				// The cast requires SVDCorePool objects to be DCoreBase instances; otherwise a
				// ClassCastException escapes the listener.
				flowCache.OnCreateCoreMos((DCoreBase) mo);
			}
			return true;
		}
		return true;
	}

	@Override
	public boolean notifyDelete(MDDataEvent event) {
		// ignore events raised through the DCore cache's own connection
		if (DCoreCache.isDCoreCacheMoMgr(event.getMoMgrConnection())) {
			return true;
		}
		ManagedData mo = event.getSourceMO();
		if (mo == null) {
			return true;
		}
		if (mo instanceof SVDCorePool) {
			String flowRdn = DNParser.getRDN(mo.getPDN());
			DCoreCache flowCache = FlowMgr.getInstance().getJobCacheIfExist(flowRdn);
			if (flowCache != null) {
				// Removal is keyed by the pool's own RDN, so only the name is passed.
				flowCache.OnDeleteCoreMos(mo.getRDN());
			}
			return true;
		}

		return true;
	}

	@Override
	public boolean notifyUpdate(MDUpdateEvent event) {
		// ignore events raised through the DCore cache's own connection
		if (DCoreCache.isDCoreCacheMoMgr(event.getMoMgrConnection())) {
			return true;
		}
		ManagedData mo = event.getSourceMO();
		if (mo == null) {
			return true;
		}
		if (mo instanceof SVDCorePool) {
			String flowRdn = DNParser.getRDN(mo.getPDN());
			DCoreCache flowCache = FlowMgr.getInstance().getJobCacheIfExist(flowRdn);
			if (flowCache != null) {
				// The cache receives both the new state and the event's original object, letting
				// it compare before and after.
				flowCache.OnUpdateCoreMos((DCoreBase) mo, (DCoreBase) event.getOriginalMO());
			}
			return true;
		}

		return true;
	}

}
