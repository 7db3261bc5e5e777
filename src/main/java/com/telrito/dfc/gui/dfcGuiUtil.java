/*
 * Static front for one shared GuiEventQ and for the client's server event subscription. The fire
 * methods pass events to the queue either asynchronously or synchronously, keyed by one or two
 * strings. Listeners are added or removed by key, by key pair or by owning component.
 * registEventReciever sets how the shared EvtNotifyReceiver subscribes to the server and reports
 * whether it is connected, and logout resets that receiver.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.EventQ.GuiEventQ;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.EventNotify.EvtNotifySrvConnecter;
import com.telrito.common.util.EventNotify.EvtPollerIntf;
import com.telrito.dfc.mgr.dfcIntf;

import java.awt.Component;

public class dfcGuiUtil {
	static GuiEventQ guiEvtQ = new GuiEventQ("GUI Events", true);

	public static void fireAsyncGuiEvent(GuiEvent evt) {
		guiEvtQ.fireAsyncEvent(evt);
	};

	public static void fireAsyncGuiEvent2(String sKey1, String sKey2, Object... params) {
		guiEvtQ.fireAsyncEvent2(sKey1, sKey2, params);
	};

	public static void fireAsyncGuiEvent(String sKey, Object... params) {
		guiEvtQ.fireAsyncEvent(sKey, params);
	};

	/**
	 * Shortcut that wraps the key alone in a GuiEvent.
	 */
	public static void fireAsyncGuiEvent(String sKey) {
		fireAsyncGuiEvent(new GuiEvent(sKey));
	};

	public static void fireSyncGuiEvent(GuiEvent evt) {
		guiEvtQ.fireSyncEvent(evt);
	};

	public static void fireSyncGuiEvent2(String sKey1, String sKey2, Object... params) {
		guiEvtQ.fireSyncEvent2(sKey1, sKey2, params);
	};

	public static void fireSyncGuiEvent(String sKey, Object... params) {
		guiEvtQ.fireSyncEvent(sKey, params);
	};

	public static void fireSyncGuiEvent(String sKey) {
		fireSyncGuiEvent(new GuiEvent(sKey));
	};

	public static void addListener(String key, GuiEventListener lsnr) {
		guiEvtQ.addListener(key, lsnr);
	};

	public static void addListener(String key, Component guiCmp, String sFunction) {
		guiEvtQ.addListener(key, guiCmp, sFunction);
	};

	public static void addListener(String key1, String key2, GuiEventListener lsnr) {
		guiEvtQ.addListener(key1, key2, lsnr);
	};

	public static void removeListener(String key, GuiEventListener lsnr) {
		guiEvtQ.removeListener(key, lsnr);
	};

	public static void removeGuiListenerOfComponent(Component cmp) {
		guiEvtQ.removeListenerOfComponent(cmp);
	};

	public static void removeListener(String key1, String key2, GuiEventListener lsnr) {
		guiEvtQ.removeListener(key1, key2, lsnr);
	};

	/**
	 * Acts on the server event receiver, not on the GUI queue, unlike
	 * removeGuiListenerOfComponent.
	 */
	public static void removeSrvListenerOfComponent(Component cmp) {
		EvtNotifyReceiver.getInstance().removeListenerOfComponent(cmp);
	}

	public static boolean registEventReciever() {
		EvtNotifySrvConnecter connter = new EvtNotifySrvConnecter() {
			@Override
			public EvtPollerIntf registToServer() throws Exception {
				// With revert RMI, the receiver's remote listener is registered on the server and
				// no poller is returned. Otherwise the server hands back a poller tied to this
				// client's GUID.
				if (CNClientUtil.isRevertRMIEnable()) {
					dfcIntf intf = dfcutil.getDfcIntf();
					intf.registListener(EvtNotifyReceiver.getInstance().getEventRmtListener());
					return null;
				} else {
					dfcIntf intf = dfcutil.getDfcIntf();
					EvtPollerIntf poller = intf.registPoller(EvtNotifyReceiver.getInstance().getMyGUID());
					return poller;
				}
			}
		};
		EvtNotifyReceiver.getInstance().setServerConnecter(connter);
		// Checked only after the connecter is set. On failure an error dialog names the backend
		// host and RMI port, and false is returned.
		if (!EvtNotifyReceiver.getInstance().isServerConnected()) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), dfcutil.getString("Failed to connect server"),
					CNClientUtil.getBEHost() + " : " + CNClientUtil.getRMIPort());
			return false;
		}
		return true;
	}

	public static void logout() {
		EvtNotifyReceiver.reset();
	}

}
