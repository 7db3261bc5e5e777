package com.telrito.common.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * A pool of JDBC connections to one database (auto-commit on): acquire/checkout takes one
 * (opening a new one while fewer than the maximum are out), release/checkin gives it back.
 */
public class DBPool {
	private String _driver, _url, _user, _pwd;
	private int _min = 1, _max = 10;
	private int _out = 0;
	private final LinkedList<Connection> _free = new LinkedList<Connection>();
	private long _waitMs = 60000;
	private boolean _shutdown = false;

	public DBPool() {
		this(MppContext.getInt("base.DBPool.minCahcedConnection", 1), MppContext.getInt("base.DBPool.maxCahcedConnection", 10));
	}

	public DBPool(int min, int max) {
		setSize(min, max);
	}

	public synchronized void setSize(int min, int max) {
		_min = Math.max(0, min);
		_max = Math.max(1, Math.max(_min, max));
	}

	public int getMaxCahcedConnection() {
		return _max;
	}

	/** Sets the database and opens the minimum of connections (which checks it can be reached). */
	public synchronized void inspectDB(String driver, String url, String user, String pwd) throws SQLException {
		_driver = driver;
		_url = url;
		_user = user;
		_pwd = pwd;
		_shutdown = false;
		while (_free.size() < _min)
			_free.add(open());
	}

	private Connection open() throws SQLException {
		if (_url == null)
			throw new SQLException("The pool has no database (inspectDB not called)");
		Connection c;
		try {
			c = ToolUtilities.connectDB(_driver, _url, _user, _pwd);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException("Failed to connect " + _url + " : " + e, e);
		}
		c.setAutoCommit(true);
		return c;
	}

	/** A connection of the pool; waits while the maximum is out. */
	public synchronized Connection acquire() throws SQLException, TimeoutException {
		long end = System.currentTimeMillis() + _waitMs;
		while (true) {
			if (_shutdown)
				throw new SQLException("The pool is shut down");
			while (!_free.isEmpty()) {
				Connection c = _free.removeFirst();
				if (!c.isClosed()) {
					_out++;
					return c;
				}
			}
			if (_out < _max) {
				Connection c = open();
				_out++;
				return c;
			}
			long rest = end - System.currentTimeMillis();
			if (rest <= 0)
				throw new TimeoutException("No free DB connection after " + _waitMs + "ms (max=" + _max + ")");
			try {
				wait(rest);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new TimeoutException("Interrupted while waiting for a DB connection");
			}
		}
	}

	public Connection checkout() throws SQLException, TimeoutException {
		return acquire();
	}

	/** Gives the connection back (closed ones are dropped). */
	public synchronized void release(Connection c) {
		if (c == null)
			return;
		_out = Math.max(0, _out - 1);
		try {
			if (_shutdown || c.isClosed()) {
				c.close();
			} else {
				if (!c.getAutoCommit()) {
					c.rollback();
					c.setAutoCommit(true);
				}
				_free.add(c);
			}
		} catch (SQLException e) {
			// dropped
		}
		notifyAll();
	}

	public void checkin(Connection c) {
		release(c);
	}

	/** Closes the free connections; connections still out are closed when given back. */
	public synchronized void shutdown() {
		_shutdown = true;
		for (Connection c : _free) {
			try {
				c.close();
			} catch (SQLException e) {
				// ignore
			}
		}
		_free.clear();
		notifyAll();
	}
}
