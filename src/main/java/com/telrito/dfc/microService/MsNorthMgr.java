/*
 * Second MsMgr singleton with its own instance, separate from MsMgr.getInstance; only getInstance
 * can create it.
 */
package com.telrito.dfc.microService;

public class MsNorthMgr extends MsMgr {

	private static MsNorthMgr _ins = null;

	public synchronized static MsNorthMgr getInstance() {
		if (_ins == null) {
			_ins = new MsNorthMgr();
		}
		return _ins;
	}

	public static MsNorthMgr getMe() {
		return getInstance();
	}

	private MsNorthMgr() {
	}
}
