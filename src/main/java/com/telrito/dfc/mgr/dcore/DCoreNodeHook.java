package com.telrito.dfc.mgr.dcore;

import com.telrito.dfc.mgr.DCoreCacheNode;

/**
 * Called when the name or status of a flow node changes. Does nothing by default; subclass it and
 * register through SysPluginMgr to act on the change.
 */
public class DCoreNodeHook {

	public void onNameStatusChanged(DCoreCacheNode node, DCoreCacheNode orgNode, long flowOptime) {
	}
}
