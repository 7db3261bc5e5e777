/*
 * Holds one lazily opened CRPC connection to an agent and exposes it as a provider proxy.
 * prepareIntf connects on first use under a lock. connectAgent tries the agent's addresses in
 * order and installs the first client that connects. The wrapper registers itself as the proxy's
 * error handler, so connection failures clear the consumer's cached data for that agent before
 * being rethrown.
 */
package com.telrito.dfc.microService;

import com.telrito.common.nio.CNioConnectionException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.nio.crpc.CRpcAdapter;
import com.telrito.nio.crpc.CRpcClient;
import com.telrito.nio.crpc.CRpcClientFactory;
import com.telrito.nio.crpc.CRpcErrorHandler;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MsNioWrapper implements CRpcErrorHandler {

	public static final String LOG = "Ms Nio Wrapper";

	/**
	 * Per-address connect timeout passed to the client factory; with n addresses a full failure
	 * can take up to n times this.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 5000;

	ZkAgentInfo _agentInfo;

	MsConsumer _consumer;

	ReentrantLock _lock = new ReentrantLock();

	CRpcAdapter _rmtAdapter = new CRpcAdapter();

	/**
	 * Null until connected and after destroyClient; prepareIntf reconnects whenever it is null.
	 */
	MsProviderIntf _intf;

	public MsNioWrapper(ZkAgentInfo agentInfo, MsConsumer consumer) {
		this._agentInfo = agentInfo;
		this._consumer = consumer;
	}

	/**
	 * 断开通信
	 */
	public void destroyClient() {
		_rmtAdapter.closeRemoteClient();
		_intf = null;
	}

	/**
	 * 空则抛异常
	 */
	public MsProviderIntf prepareIntf() throws CNioConnectionException {
		// connectAgent takes the same lock again; ReentrantLock allows this re-entry by the
		// holding thread.
		_lock.lock();
		try {
			if (_intf == null) {
				connectAgent();
			}
			return _intf;
		} catch (CNioConnectionException rmtExp) {
			throw rmtExp;
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return null;
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Fails fast if the agent has NIO disabled or lists no addresses.
	 */
	public void connectAgent() throws Exception {
		CRpcClient newClient = null;
		Exception connError = null;
		if (!_agentInfo.isNioEnable()) {
			throw new Exception("Agent doesn't support NIO : " + _agentInfo.getName());
		}

		// 依次尝试代理的每个地址，直到连接成功
		List<String> lstAddr = _agentInfo.getAllAddress();
		if (ToolUtilities.isObjectEmpty(lstAddr)) {
			throw new Exception("There isn't any valid IP address for agent");
		}
		// The first address that connects ends the loop; a failure records its exception and moves
		// on, so only the last error is kept.
		for (String addr : lstAddr) {
			try {
				newClient = CRpcClientFactory.getInstance().connectClient(addr, //
						_agentInfo.getNioPort(), DEFAULT_CONNECT_TIMEOUT);
			} catch (Exception rmtExp) {
				connError = rmtExp;
				continue;
			}
			break;
		}

		// newClient is still null only if every address failed, or if the factory returned null
		// without throwing; the two cases get different messages.
		if (newClient == null) {
			if (connError != null) {
				throw new Exception("Failed to connect agent : " + _agentInfo, connError);
			} else {
				throw new Exception("Failed to reconnect agent : " + _agentInfo);
			}
		}

		// Closing the old client and opening the new proxy under the lock keeps prepareIntf from
		// returning a half-replaced proxy.
		_lock.lock();
		try {
			_rmtAdapter.closeRemoteClient();
			_intf = (MsProviderIntf) _rmtAdapter.openService(newClient, MsProviderIntf.class.getName());
			// Routes errors from calls on this proxy to handleError.
			CRpcAdapter.setErrorHandler(_intf, this);
		} finally {
			_lock.unlock();
		}
	}

	@Override
	public Object handleError(Throwable err) throws Exception {
		// Checks the whole cause chain, so a wrapped connection exception also clears the agent's
		// cached entries; every error is then rethrown.
		if (ToolUtilities.isCausedBy(err, CNioConnectionException.class)) {//连接异常，清空缓存
			_consumer.clearInvalidRmtCache(_agentInfo.getAgentID());
		}
		return ToolUtilities.throwException(err);
	}

}
