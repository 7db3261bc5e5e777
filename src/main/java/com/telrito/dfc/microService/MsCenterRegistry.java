package com.telrito.dfc.microService;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * The registry table of the centre in ZooKeeper: one node per service key under
 * MsZkConst.PATH_MS_REGISTER_TABLE holding the entry as JSON (read by MsRegistZkCache).
 */
public class MsCenterRegistry {

	protected final CuratorFramework _zk;

	public MsCenterRegistry(CuratorFramework zk) {
		this._zk = zk;
	}

	public CuratorFramework getClient() {
		return _zk;
	}

	/**
	 * Writes the entry; an existing one is replaced when overwrite, else kept (and returned).
	 */
	public synchronized MsRegEntryInfo regist(MsRegEntryInfo info, boolean overwrite) throws Exception {
		String key = info.getServiceKey();
		if (key == null || key.trim().isEmpty() || key.contains("/"))
			throw new IllegalArgumentException("Invalid service key : " + key);
		MsRegEntryInfo exist = get(key);
		if (exist != null && !overwrite)
			return exist;
		write(info);
		return info;
	}

	public synchronized MsRegEntryInfo get(String serviceKey) throws Exception {
		try {
			byte[] bt = _zk.getData().forPath(MsZkConst.getPath_Registry(serviceKey));
			return MsRegEntryInfo.fromJson(new String(bt, StandardCharsets.UTF_8));
		} catch (KeeperException.NoNodeException exp) {
			return null;
		}
	}

	/** Every entry by service key. */
	public synchronized Map<String, MsRegEntryInfo> getAll() throws Exception {
		Map<String, MsRegEntryInfo> map = new LinkedHashMap<String, MsRegEntryInfo>();
		if (_zk.checkExists().forPath(MsZkConst.PATH_MS_REGISTER_TABLE) == null)
			return map;
		for (String key : _zk.getChildren().forPath(MsZkConst.PATH_MS_REGISTER_TABLE)) {
			MsRegEntryInfo info = get(key);
			if (info != null)
				map.put(key, info);
		}
		return map;
	}

	/** Finds an entry by the RDN of its model object. */
	public synchronized MsRegEntryInfo getByRdn(String regRdn) throws Exception {
		for (MsRegEntryInfo info : getAll().values()) {
			if (regRdn != null && regRdn.equals(info.getRegRdn()))
				return info;
		}
		return null;
	}

	public synchronized void delete(String serviceKey) throws Exception {
		try {
			_zk.delete().forPath(MsZkConst.getPath_Registry(serviceKey));
		} catch (KeeperException.NoNodeException exp) {
			// already gone
		}
	}

	/**
	 * Takes the agent out of the entry's route table and puts it into its excluded agents.
	 */
	public synchronized void unregistAgent(String serviceKey, String agentKey) throws Exception {
		MsRegEntryInfo info = get(serviceKey);
		if (info == null)
			return;
		for (Iterator<MsRegAgentPath> it = info.getRouteTable().iterator(); it.hasNext();) {
			if (agentKey.equals(it.next().getAgent()))
				it.remove();
		}
		if (!info.getExcludeAgents().contains(agentKey))
			info.getExcludeAgents().add(agentKey);
		write(info);
	}

	/** Creates the path, with its parents, where it does not exist yet. */
	public void ensurePath(String path) throws Exception {
		if (_zk.checkExists().forPath(path) == null)
			_zk.create().creatingParentsIfNeeded().forPath(path);
	}

	protected void write(MsRegEntryInfo info) throws Exception {
		String path = MsZkConst.getPath_Registry(info.getServiceKey());
		byte[] bt = info.toJson().getBytes(StandardCharsets.UTF_8);
		if (_zk.checkExists().forPath(path) == null)
			_zk.create().creatingParentsIfNeeded().forPath(path, bt);
		else
			_zk.setData().forPath(path, bt);
	}
}
