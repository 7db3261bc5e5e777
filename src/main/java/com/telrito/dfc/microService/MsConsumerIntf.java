/*
 * Contract for a micro-service consumer: run a request and return its result, fetch center
 * information, and expose its tracking utility.
 */
package com.telrito.dfc.microService;

import com.telrito.dfc.microService.track.MsTrackUtil;

public interface MsConsumerIntf {

	public Object executeService(MicroServiceRequest request) throws Exception;

	public MsCenterInfo queryCenterInfo() throws Exception;

	public MsTrackUtil getTrackUtil();

}
