package tiny.service.cmn;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import tiny.service.cmn.member.TsMemberCache;

/**
 * How a tiny-service proxy calls: time-outs and retries (defaults from TsConst), and which
 * members may serve it.
 */
public class TsOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private long connectTimeout = TsConst.getConnectTimeout();

	private long invokeTimeout = TsConst.getInvokeTimeout();

	private int retryTime = TsConst.getRetryTime();

	private long retryInterval = TsConst.getRetryInterval();

	public static long getConnectTimeout(TsOption option) {
		return option == null ? TsConst.getConnectTimeout() : option.connectTimeout;
	}

	public void setConnectTimeout(long connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public long getInvokeTimeout() {
		return invokeTimeout;
	}

	public void setInvokeTimeout(long invokeTimeout) {
		this.invokeTimeout = invokeTimeout;
	}

	public int getRetryTime() {
		return retryTime;
	}

	public void setRetryTime(int retryTime) {
		this.retryTime = retryTime;
	}

	public long getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(long retryInterval) {
		this.retryInterval = retryInterval;
	}

	/**
	 * The healthy members that may serve the service, with their loading: those of its registry
	 * entry, or every known member when the entry names none.
	 */
	public Map<String, Integer> prepareValidRoute(String serviceName) {
		TsMemberCache cache = TsMemberCache.get();
		Map<String, Integer> loading = cache.peekLoadingMap();
		TsRegEntryInfo entry = cache.getRegistryEntry(serviceName);
		Map<String, Integer> route = new HashMap<String, Integer>();
		if (entry != null && !entry.getAgents().isEmpty()) {
			for (String agt : entry.getAgents()) {
				Integer ld = loading.get(agt);
				route.put(agt, ld == null ? 0 : ld);
			}
		} else {
			route.putAll(loading);
		}
		for (Map.Entry<String, Integer> ent : route.entrySet())
			ent.setValue(ent.getValue() + cache.getVirtualLoading(ent.getKey()));
		route.keySet().removeIf(cache::isUnhealth);
		return route;
	}
}
