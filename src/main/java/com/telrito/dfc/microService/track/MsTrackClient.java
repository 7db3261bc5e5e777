/*
 * Connects to ZooKeeper, finds the track center's registered leader and opens RPC connections to
 * it for uploading track data. A Curator PathChildrenCache on the track-center path re-reads the
 * leader node on each child event, so _cacheTrackCenter follows leader changes. _lockCacheCenter
 * guards that field and the lazy cache setup. Callers go from queryTrackCenter to
 * connectTrackCenter to saveTrack or getRemoteIntf, and initService must have run first so that
 * _zk is set.
 */
package com.telrito.dfc.microService.track;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.MsIntf;
import com.telrito.dfc.microService.MsMemberConf;
import com.telrito.dfc.microService.ZkAgentInfo;
import com.telrito.dfc.microService.ZkTool;
import com.telrito.dfc.microService.bean.AbsMsTrackBean;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcAdapter;
import com.telrito.nio.crpc.CRpcClient;
import com.telrito.nio.crpc.CRpcClientFactory;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.zookeeper.KeeperException;

/**
 * 监控链路的客户端。 微服务任务关系等
 * 
 *
 */
public class MsTrackClient {
	CuratorFramework _zk;

	// NIO连接超时毫秒数
	public static final int DEFAULT_CONNECT_TIMEOUT = 5000;

	public static final String LOG = "Ms Track Client";

	/******** Init Service Start *******/
	static MsTrackClient _instance;

	/**
	 * Lazily builds one shared instance under the class lock; it uses the no-argument constructor,
	 * so the ZK address comes from MsMemberConf.
	 */
	public synchronized static MsTrackClient getInstance() {
		if (_instance == null) {
			_instance = new MsTrackClient();
		}
		return _instance;
	}

	/**
	 * 使用当前机器运行的ZK地址初始化客户端
	 */
	protected MsTrackClient() {
		// A failure to connect is logged, not thrown, so the instance is still created with _zk
		// unset.
		try {
			initService(MsMemberConf.getZkAddress());
		} catch (Exception err) {
			ToolUtilities.error(LOG, err);
		}
	}

	public MsTrackClient(String zkAddr) throws Exception {
		initService(zkAddr);
	}

	boolean _inited = false;

	public synchronized void initService(String zkAddr) throws Exception {
		// Guarded by _inited, so a second call with any address keeps the first connection; the
		// flag is set only after the connect returns.
		if (_inited)
			return;
		CmnUtil.assertNotEmpty(zkAddr, "Please config ZK address");
		System.out.println("Connect Micro Service On ZK : " + zkAddr);
		_zk = ZkTool.blockUntilConnect(zkAddr, 120000);
		_inited = true;
	}

	public static String getConfZkAddress() {
		return MsMemberConf.getZkAddress();
	}

	public ZkAgentInfo _cacheTrackCenter = null;
	PathChildrenCache _regZkCache;
	protected ReentrantLock _lockCacheCenter = new ReentrantLock();

	public ZkAgentInfo queryTrackCenter() throws Exception {
		_lockCacheCenter.lock();
		try {
			// The cache and its listener are built once, on the first query; later calls just
			// return the cached leader. realQueryCenter takes the same lock again, which works
			// because ReentrantLock is reentrant.
			if (_regZkCache == null) {
				// 动态监听服务
				_regZkCache = new PathChildrenCache(_zk, "/com/telrito/trackCenter", false);
				_regZkCache.getListenable().addListener(new PathChildrenCacheListener() {
					@Override
					public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
						realQueryCenter();
					}
				});
				_regZkCache.start();
				// 首先调用一次获取数据
				realQueryCenter();
			}
			return _cacheTrackCenter;
		} finally {
			_lockCacheCenter.unlock();
		}
	}

	/*
	 * 从ZK读取监控中心的注册信息
	 */
	protected ZkAgentInfo realQueryCenter() throws Exception {
		try {
			// Reads the leader node's JSON; the lock covers only the field write, since the
			// listener thread also calls this method. When the node is missing it returns null and
			// leaves _cacheTrackCenter as it was.
			String existJson = new String(_zk.getData().forPath("/com/telrito/trackCenter/leader"));
			ZkAgentInfo existLeader = ZkAgentInfo.fromJson(existJson);
			_lockCacheCenter.lock();
			try {
				_cacheTrackCenter = existLeader;
			} finally {
				_lockCacheCenter.unlock();
			}
			return existLeader;
		} catch (KeeperException.NoNodeException noNode) {
			return null;
		}
	}

	/**
	 * 建立到一个运行中的监控服务器的连接
	 * 
	 * @return
	 * @throws Exception
	 */
	public CRpcClient connectTrackCenter() throws Exception {
		ZkAgentInfo center = queryTrackCenter();
		if (center == null)
			throw new Exception(SrvRes.getString("There isn't valid track center registry"));

		CRpcClient newClient = null;
		Exception connError = null;
		List<String> lstAddr = center.getAllAddress();
		if (ToolUtilities.isObjectEmpty(lstAddr))
			throw new Exception(SrvRes.getString("There isn't any valid IP address for agent"));

		// Tries each address in list order with the same NIO port and the 5000 ms timeout, and the
		// first success ends the loop. If all fail, the last failure becomes the cause. With two
		// addresses where the first refuses, the client to the second is returned.
		for (String addr : lstAddr) {
			try {
				newClient = CRpcClientFactory.getInstance().connectClient(addr, center.getNioPort(),
						DEFAULT_CONNECT_TIMEOUT);
			} catch (Exception rmtExp) {
				connError = rmtExp;
				continue;
			}
			break;
		}
		if (newClient == null)
			throw new Exception(SrvRes.getString("Failed to connect track center") + " : " + center, connError);

		return newClient;
	}

	CRpcAdapter _rpcAdapter = new CRpcAdapter();

	/**
	 * 上传监控关系
	 * 
	 * @param lstData
	 * @throws Exception
	 */
	public void saveTrack(List<AbsMsTrackBean> lstData) throws Exception {
		// Each call looks up the center again and opens a new connection.
		CRpcClient rpcClient = connectTrackCenter();
		MsIntf intf = (MsIntf) _rpcAdapter.openService(rpcClient, MsIntf.class);
		intf.saveTrackData(lstData);
	}

	/**
	 * 获取到监控服务的一个RPC接口
	 * 
	 * @return
	 */
	public MsIntf getRemoteIntf() throws Exception {
		CRpcClient rpcClient = connectTrackCenter();
		MsIntf intf = (MsIntf) _rpcAdapter.openService(rpcClient, MsIntf.class);
		return intf;
	}

}
