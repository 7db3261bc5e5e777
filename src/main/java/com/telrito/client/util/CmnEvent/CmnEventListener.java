package com.telrito.client.util.CmnEvent;

/** Handles the events of the keys it was added for in a {@link CmnEventQ}. */
public interface CmnEventListener {

	/** @return true when the event is consumed: later listeners of the key do not get it */
	boolean handleEvent(CmnEventIntf evt);
}
