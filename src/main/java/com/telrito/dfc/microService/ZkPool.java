/*
 * Keeps a fixed number of connected ZooKeeper clients for one address and hands them out in turn.
 * `connect` must run first to fill the list, `getClient` throws until it has, and `close` empties
 * it. All three methods are synchronized on the pool, so the list and the round-robin cursor
 * change only under that lock.
 */
package com.telrito.dfc.microService;

import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.exception.MsZookeeperException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;

/**
 * zookeeper Pool
 */
public class ZkPool {

	List<CuratorFramework> _lstClient = new ArrayList<>();

	/**
	 * Number of clients `connect` opens; the constructor always replaces this default.
	 */
	int _size = 10;

	public ZkPool(int size) {
		_size = size;
	}

	/**
	 * Opens `_size` clients one after another. If any fails, the clients already added are closed
	 * and the error is rethrown. A second call appends another `_size` clients.
	 */
	public synchronized void connect(String addr)throws Exception {
		try {
			for (int i = 0; i < _size; i++) {
				CuratorFramework client = ZkTool.blockUntilConnect(addr, 120000);
				_lstClient.add(client);
			}
		} catch (Throwable exp) {
			close();
			ToolUtilities.throwException(exp);
		}
	}

	/**
	 * A client leaves the list only if its close succeeded. Failures stay listed and are gathered,
	 * so every client is tried before one combined exception is thrown.
	 */
	public synchronized void close() throws MultipleException {
		MultipleException exp = new MultipleException("Failed to close some zookeeper clients");
		Iterator<CuratorFramework> it = _lstClient.iterator();

		while (it.hasNext()) {
			CuratorFramework cli = it.next();
			try {
				cli.close();
				it.remove();
			} catch (Throwable err) {
				exp.addException(err);
			}
		}

		if (exp.hasChildException()) {
			throw exp;
		}
	}

	volatile int _pos = 0;
	/**
	 * Round robin. With 3 clients, `_pos` hands out 0, 1, 2, then resets to 0 on the fourth call.
	 * The reset check also covers a list that shrank since the last call.
	 */
	public synchronized CuratorFramework getClient() throws MsZookeeperException {
		if (ToolUtilities.isObjectEmpty(_lstClient)) {
			throw new MsZookeeperException("Please init ZK client first");
		}
		if (_pos >= _lstClient.size()) {
			_pos = 0;
		}
		return _lstClient.get(_pos++);
	}

}
