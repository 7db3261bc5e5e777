/*
 * List of requests with static factories, and an addReq that returns the list so adds can be
 * chained.
 */
package com.telrito.dfc.microService.track.filter;

import java.util.ArrayList;

public class MsFilterReqList extends ArrayList<MsFilterReq>{
	public static MsFilterReqList newList() {
		return new MsFilterReqList();
	}
	public static MsFilterReqList  newList(MsFilterReq req) {
		return new MsFilterReqList().addReq(req);
	}
	
	public MsFilterReqList addReq(MsFilterReq req) {
		super.add(req);
		return this;
	}
}
