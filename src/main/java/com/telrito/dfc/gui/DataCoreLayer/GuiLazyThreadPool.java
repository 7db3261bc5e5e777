/*
 * Lazily created singleton around one named CmnThreadPool whose maximum is set to 10 in the
 * constructor; run hands each task straight to that pool.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;

/**
 * 用于节点状态延迟更新的界面线程池
 */
public class GuiLazyThreadPool {
	CmnThreadPool _threadPool = new CmnThreadPool("DCore Node Lazy Updater");

	static GuiLazyThreadPool _instance = null;

	public static GuiLazyThreadPool getInstance() {
		if (_instance == null)
			_instance = new GuiLazyThreadPool();
		return _instance;
	}

	protected GuiLazyThreadPool() {
		_threadPool.setMax(10);
	}

	public void run(CmnRunnable runn) {
		_threadPool.run(runn);
	}
}
