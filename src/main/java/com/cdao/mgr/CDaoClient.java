package com.cdao.mgr;

import com.cdao.dto.CPager;
import com.cdao.model.CDoBasic;
import com.telrito.common.util.MppContext;
import com.telrito.ms.cmn.DtoIntf;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcClientWrapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nutz.dao.Cnd;

/**
 * Access to the CDao centre: the local one on the master (initCenterService), or the master's
 * one over CRpc for slaves, agents (initAgentService) and the GUI (initGuiClient). init() may be
 * called again; it connects only when not connected.
 */
public class CDaoClient {
	private static final CDaoClient me = new CDaoClient();

	private boolean center = false;
	private URI uri = null;
	private CRpcClientWrapper<CDaoCenterIntf> remote = null;

	/** Forwards to the centre this client reaches, so a slave can serve it to others. */
	private final CDaoCenterIntf localService = new CDaoCenterIntf() {
		public List<DtoIntf> cqueryChildDo(String key, Cnd cnd, CPager pager) throws Exception {
			return getIntf().cqueryChildDo(key, cnd, pager);
		}

		public void updateDo(CDoBasic o) throws Exception {
			getIntf().updateDo(o);
		}

		public void updateDos(String className, Set<String> uuids, Map<String, Object> values) throws Exception {
			getIntf().updateDos(className, uuids, values);
		}
	};

	public static CDaoClient getMe() {
		return me;
	}

	/** The centre this process uses; fails (unchecked) when it cannot be reached. */
	public static CDaoCenterIntf getIntf() {
		return me.intf();
	}

	public synchronized CDaoClient initCenterService() {
		center = true;
		return this;
	}

	/** A node with no master set follows the one of its settings (see masterFromConf). */
	public synchronized CDaoClient initAgentService() {
		center = false;
		if (uri == null)
			uri = masterFromConf();
		return this;
	}

	/**
	 * cdao.cluster.master.uri, else the first server of com.telrito.server.ip.list at its NIO port
	 * (com.telrito.master.nio.port, written by the agent deployment); null when not set.
	 */
	static URI masterFromConf() {
		String text = MppContext.getString(CDaoConfig.CONF_MASTER_URI, null);
		if (CmnUtil.isStringEmpty(text)) {
			String ips = MppContext.getString("com.telrito.server.ip.list", null);
			int port = MppContext.getInt("com.telrito.master.nio.port", -1);
			if (CmnUtil.isStringEmpty(ips) || port <= 0)
				return null;
			text = ips.split(",")[0].trim() + ":" + port;
		}
		try {
			return CmnUtil.buildWsUri(text);
		} catch (URISyntaxException exp) {
			throw new IllegalArgumentException("Invalid CDao master : " + text, exp);
		}
	}

	/** uri e.g. "ws://host:nioPort"; a malformed one fails with IllegalArgumentException. */
	public synchronized CDaoClient initGuiClient(String uri) {
		center = false;
		setUri(URI.create(uri));
		return this;
	}

	public synchronized void setUri(URI uri) {
		if (this.uri == null || !this.uri.equals(uri))
			remote = null;
		this.uri = uri;
	}

	public synchronized URI getUri() {
		return uri;
	}

	public CDaoCenterIntf getLocalService() {
		return localService;
	}

	/** Checks the centre is reachable, connecting to the master when needed. */
	public synchronized CDaoClient init() {
		intf();
		return this;
	}

	private synchronized CDaoCenterIntf intf() {
		if (center) {
			CDaoCenterService svc = CDaoCenter.getService();
			if (svc == null)
				throw new IllegalStateException("CDao centre is not started");
			return svc;
		}
		if (remote == null) {
			if (uri == null)
				throw new IllegalStateException("CDao master is not set");
			remote = new CRpcClientWrapper<CDaoCenterIntf>(CDaoCenterIntf.class, uri.getHost(), uri.getPort());
		}
		try {
			return remote.getIntf(true);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("CDao master " + uri + " cannot be reached: " + e.getMessage(), e);
		}
	}
}
