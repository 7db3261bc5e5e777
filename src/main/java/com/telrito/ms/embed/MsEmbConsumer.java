/*
 * Supplies a shared consumer that passes service execution and request tracking straight through
 * to MsConsumer. getInstance creates the instance lazily, and because it is synchronized,
 * concurrent first calls still produce only one consumer. The protected constructor stops code
 * outside the package and its subclasses from creating further instances.
 */
package com.telrito.ms.embed;

import com.telrito.dfc.microService.MicroServiceRequest;
import com.telrito.dfc.microService.MsConsumer;

public class MsEmbConsumer extends MsConsumer {

	/**
	 * @see com.telrito.dfc.microService.MsConsumer#executeService(com.telrito.dfc.
	 *      microService.MicroServiceRequest)
	 */
	@Override
	public Object executeService(MicroServiceRequest req) throws Exception {
		return super.executeService(req);
	}

	/**
	 * @see com.telrito.dfc.microService.MsConsumer#startTrackRequest(com.telrito.dfc.
	 *      microService.MicroServiceRequest)
	 */
	@Override
	public MicroServiceRequest startTrackRequest(MicroServiceRequest req) throws Exception {
		return super.startTrackRequest(req);
	}
	
	static MsEmbConsumer _instance;
	public static synchronized MsEmbConsumer getInstance() {
		if(_instance==null) {
			_instance = new MsEmbConsumer();
		}
		return _instance;
	}
	
	protected MsEmbConsumer() {
		
	}
	
	
	
}
