package tiny.service.cmn;

import bap.cells.lambda.IFunction;

import com.telrito.common.util.MppContext;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcAdapter;
import com.telrito.nio.crpc.CRpcClient;
import com.telrito.nio.crpc.CRpcClientFactory;
import com.telrito.nio.crpc.CRpcUtil;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import tiny.service.cmn.member.TsMemberCache;

/**
 * State of this tiny-service node: its roles (chief, servant, member, consumer), the chief's and
 * its own URI, and the way to the chief and the servants (over CRpc, or the local object).
 */
public class TsHelper {

	protected static final Object lockChief = new Object();

	protected static volatile boolean _isChief = false;

	protected static volatile boolean _isServant = false;

	protected static volatile boolean _isMember = false;

	protected static volatile boolean _isConsumer = false;

	protected static volatile boolean _chiefStarted = false;

	protected static volatile boolean _servantStarted = false;

	protected static volatile boolean _memberStarted = false;

	protected static volatile boolean _consumerStarted = false;

	protected static volatile URI _chiefUri = null;

	protected static volatile TsClusterIntf _localServant = null;

	protected static final RemoteIntf<TsChiefIntf> _chiefIntf = new RemoteIntf<TsChiefIntf>(TsChiefIntf.class);

	private static final ConcurrentHashMap<String, RemoteIntf<TsClusterIntf>> _servants = new ConcurrentHashMap<String, RemoteIntf<TsClusterIntf>>();

	/**
	 * The chief's URI (tiny.service.chief.uri, or the one it set itself).
	 */
	public static URI getChiefUri() {
		URI uri = _chiefUri;
		if (uri != null)
			return uri;
		return parseConf(TsConst.CONF_CHIEF_URI);
	}

	/** This node's own URI (tiny.service.my.uri). */
	public static URI getMyUri() {
		return parseConf(TsConst.CONF_MY_URI);
	}

	public static String getMyUriText() {
		try {
			return getMyUri().toString();
		} catch (RuntimeException exp) {
			return null;
		}
	}

	public static void verifyMyUri() {
		getMyUri();
	}

	static URI parseConf(String key) {
		String text = MppContext.getString(key, null);
		if (CmnUtil.isStringEmpty(text))
			throw new IllegalStateException("Please configure " + key);
		try {
			return CmnUtil.buildWsUri(text);
		} catch (Exception exp) {
			throw new IllegalStateException("Invalid " + key + " : " + text, exp);
		}
	}

	public static boolean isChief() {
		return _isChief;
	}

	public static boolean isChiefStarted() {
		return _chiefStarted;
	}

	public static boolean isServantStarted() {
		return _servantStarted;
	}

	public static boolean isMemberStarted() {
		return _memberStarted;
	}

	/** True when this node started in any role. */
	public static boolean isStarted() {
		return _chiefStarted || _servantStarted || _memberStarted || _consumerStarted;
	}

	/** The chief: the local one on the chief, else a CRpc proxy to the chief's URI. */
	public static TsChiefIntf getChiefIntf() {
		return _chiefIntf.get(getChiefUri());
	}

	public static TsClusterIntf getLocalServantIntf() {
		return _localServant;
	}

	/**
	 * The servant to talk to: the local one on a servant, else the first reachable of the known
	 * servants.
	 */
	public static TsClusterIntf prepareServantIntf() {
		try {
			return callServant(rmt -> rmt);
		} catch (Exception exp) {
			throw new IllegalStateException("No servant can be reached", exp);
		}
	}

	/**
	 * Runs func on the local servant, or on the known servants in turn (healthy ones first) until
	 * one can be reached; unreachable ones are reported unhealthy.
	 */
	public static <R> R callServant(IFunction<TsClusterIntf, R> func) throws Exception {
		TsClusterIntf local = _localServant;
		if (_isServant && local != null)
			return func.apply(local);
		List<String> lst = TsMemberCache.get().peekServantList(true);
		if (lst.isEmpty())
			throw new IllegalStateException("There isn't any known servant");
		Throwable last = null;
		for (String uri : lst) {
			try {
				TsClusterIntf intf = _servants.computeIfAbsent(uri, u -> new RemoteIntf<TsClusterIntf>(TsClusterIntf.class))
						.get(CmnUtil.buildWsUri(uri));
				return func.apply(intf);
			} catch (Throwable err) {
				if (!CRpcUtil.isRemoteUnhealthyException(err))
					throw err instanceof Exception ? (Exception) err : new RuntimeException(err);
				TsMemberCache.get().reportUnhealth(uri);
				last = err;
			}
		}
		throw new Exception("No servant can be reached", last);
	}

	/**
	 * A remote interface at a URI, or the local implementation when one is set; the proxy is
	 * opened again when its connection closed.
	 */
	protected static class RemoteIntf<T> {
		final Class<T> _intfClass;

		volatile T _local;

		T _proxy;

		CRpcClient _client;

		RemoteIntf(Class<T> intfClass) {
			_intfClass = intfClass;
		}

		public void setLocalImplement(T local) {
			_local = local;
		}

		@SuppressWarnings("unchecked")
		public synchronized T get(URI uri) {
			T local = _local;
			if (local != null)
				return local;
			try {
				if (_proxy == null || _client == null || !_client.isOpen() || !uri.equals(_client.getUri())) {
					_client = CRpcClientFactory.getInstance().connectClient(uri, TsConst.getConnectTimeout());
					_proxy = (T) new CRpcAdapter().openService(_client, _intfClass);
					CRpcAdapter.setRpcTimeout(_proxy, TsConst.getInvokeTimeout());
				}
				return _proxy;
			} catch (RuntimeException exp) {
				throw exp;
			} catch (Exception exp) {
				throw new IllegalStateException("Failed to connect " + uri, exp);
			}
		}
	}
}
