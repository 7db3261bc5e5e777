/*
 * Keeps a loaded flow's DCoreCache in step with SVLink objects created, deleted or updated under
 * that flow. Each handler ignores events raised through a DCoreCache's own MoMgr connection, as
 * well as null or non-SVLink sources. It then finds the flow by taking the RDN of the link's
 * parent DN and asking FlowMgr for an existing job cache. The matching cache hook receives the
 * link as a relation, and every path returns true.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.DNParser;
import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.FlowMgr;
import com.telrito.model.inf.MDRelationShipIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVLink;

/**
 * SV的flow与其template相关,当他们发生关系时,需要去SV关联的flow做一些整理工作.
 */
public class SvLinkListener extends DefaultChangeListener {

	static SvLinkListener _instance = null;

	public static synchronized SvLinkListener getInstance() {
		if (_instance == null)
			_instance = new SvLinkListener();
		return _instance;
	}

	protected SvLinkListener() {
	}

	@Override
	public boolean notifyCreate(MDDataEvent event) {
		// This check runs before anything else, so events on a cache's connection never reach the
		// flow lookup, even for SVLink objects.
		if (DCoreCache.isDCoreCacheMoMgr(event.getMoMgrConnection()))
			return true;

		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		if (mo instanceof SVLink) {

			// The flow is identified by the RDN of the link's parent DN.
			String flowRdn = DNParser.getRDN(mo.getPDN());
			DCoreCache flowCache = FlowMgr.getInstance().getJobCacheIfExist(flowRdn);

			if (flowCache != null) // 有些Flow 本身还没加载到，就先不管flow有关的cache
				flowCache.OnCreateCoreRelation((MDRelationShipIntf) mo);
			return true;
		}

		return true;
	}

	@Override
	public boolean notifyDelete(MDDataEvent event) {
		if (DCoreCache.isDCoreCacheMoMgr(event.getMoMgrConnection()))
			return true;

		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		if (mo instanceof SVLink) {

			String flowRdn = DNParser.getRDN(mo.getPDN());
			DCoreCache flowCache = FlowMgr.getInstance().getJobCacheIfExist(flowRdn);

			if (flowCache != null) // 有些Flow 本身还没加载到，就先不管flow有关的cache
				flowCache.OnDeleteCoreRelation((MDRelationShipIntf) mo);
			return true;
		}

		return true;
	}

	@Override
	public boolean notifyUpdate(MDUpdateEvent event) {
		if (DCoreCache.isDCoreCacheMoMgr(event.getMoMgrConnection()))
			return true;

		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		if (mo instanceof SVLink) {

			String flowRdn = DNParser.getRDN(mo.getPDN());
			DCoreCache flowCache = FlowMgr.getInstance().getJobCacheIfExist(flowRdn);

			// The update hook receives the pre-update link from getOriginalMO first and the new
			// link second.
			if (flowCache != null) // 有些Flow 本身还没加载到，就先不管flow有关的cache
				flowCache.OnUpdateCoreRelation((MDRelationShipIntf) event.getOriginalMO(), (MDRelationShipIntf) mo);

			return true;
		}

		return true;
	}

}
