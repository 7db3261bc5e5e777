/*
 * Keeps a key-value cache copied on every cluster machine and coordinates the copies through
 * ZooKeeper via Curator. One machine at a time is leader: it applies each write under
 * _lockCacheTag, stamps it with the current millisecond as the new cache tag and publishes that
 * tag in its ephemeral node under the leader folder. Other machines forward writes to the leader
 * by RPC, publish their own tag under the follower folder, and catch up by pulling action segments
 * or by copying a full snapshot in pieces. startService must run once: it prepares ZK nodes, fills
 * the follower map, syncs if behind, then starts the leader watch and a five-second background
 * loop. That loop contests leadership, publishes tags, trims old actions and starts fission syncs
 * that spread a full copy along a splitting tree of machines.
 */
package com.telrito.dfc.microService.msCache;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.nio.CNioConnectionException;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.MsConsumer;
import com.telrito.dfc.microService.MsFragment;
import com.telrito.dfc.microService.MsHelper;
import com.telrito.dfc.microService.MsMgr;
import com.telrito.dfc.microService.MsProviderIntf;
import com.telrito.nio.crpc.CRpcAdapter;
import com.telrito.nio.crpc.NioService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * Keeps a replicated key-value cache for the cluster. One machine is leader: it applies all
 * writes, stamps each with a millisecond tag and logs them as actions. Followers forward writes to
 * the leader, pull the action log to catch up, or copy a full snapshot. Leader and follower tags
 * are published as long bytes in ZK nodes under /com/telrito/cache.
 */
public class MsCacheServer {
	public static final String LOG = "Ms Cache Server";

	MsConsumer _msConsumer;
	CuratorFramework _zkClient;
	/** 本机标识 */
	String _machineID;
	/** 是否是中心服务器 */
	boolean _isCenterServer;
	/**
	 * Guards _cacheTag together with _cache: every local write, action import, full import and
	 * action export holds it, so a tag always matches the data it describes.
	 */
	ReentrantLock _lockCacheTag = new ReentrantLock();
	/**
	 * Millisecond time of the latest change held locally; -1 means nothing synced yet. It is
	 * compared with the leader's tag to decide whether to download, and it is published to ZK.
	 */
	long _cacheTag = -1;

	/**
	 * All reads are served from this local map; setCacheLeader switches its action recording on
	 * only while this machine leads.
	 */
	MsCacheMapMap _cache = new MsCacheMapMap(false);
	/**
	 * Machine key to published tag, as last read from the follower folder; fireFollowerChanged
	 * replaces the whole map on each change.
	 */
	Map<String, Long> _followerCache = new HashMap<>();

	PathChildrenCache _zkLeaderCache;
	PathChildrenCache _zkFollowerCache;

	public MsCacheServer() {
	}

	/**
	 * Steps run in a fixed order. ZK nodes first, then the follower map so candidate peers are
	 * known, then the initial sync, and the leader watch and background thread last. _srvThread is
	 * a field, so a second call would throw IllegalThreadStateException.
	 */
	public MsCacheServer startService(MsConsumer msConsumer, CuratorFramework zc, String machineID, boolean isCenterServer) throws Exception {
		_msConsumer = msConsumer;
		_zkClient = zc;
		_machineID = machineID;
		_isCenterServer = isCenterServer;
		this.initZk();

		this.initFollowerCache();
		if (!this.isCenterServer()) {
			// A non-center machine publishes its tag at once, even -1, so others see it as a
			// follower before it has any data.
			this.uploadFollowerTag();
		}

		// Retry rules: InvalidClassException stops syncing after a fatal log.
		// WaitKillSelLeaderException means ZK still lists this machine as leader; the loop then
		// retries every 3 s. Other errors are rethrown, except on a center server that has already
		// seen its own stale leader node. That server retries every second until 60 s after
		// startTime, counted from the start of startService.
		boolean foundDeadSelfLeader = false;
		long startTime = System.currentTimeMillis();
		long leaderTag = this.realQueryLeaderTag();
		// Leader的Tag比本地新时, 才开启全量同步
		if (leaderTag > this.getCacheTag()) {
			// 如果在ZK里找到了自己的死Leader节点, 等待其失效后再重试
			while (true) {
				try {
					this.fullSyncCache();
					break;
				} catch (InvalidClassException classUncompatible) {
					ToolUtilities.fatal(LOG, "Class version uncompatible", classUncompatible);
					break;
				} catch (WaitKillSelLeaderException wait) {
					ToolUtilities.error(LOG, wait.getMessage());
					foundDeadSelfLeader = true;
					ToolUtilities.sleep(3000);
				} catch (Throwable otherErr) {
					if (foundDeadSelfLeader && this.isCenterServer()) {
						if (System.currentTimeMillis() - startTime > 1000 * 60) {
							break;
						}
						ToolUtilities.sleep(1000);
					} else {
						ToolUtilities.throwException(otherErr);
					}
				}
			}
		}
		// Registered only after the initial sync, so leader-change events drive incremental
		// downloads from the tag the sync produced.
		this.initLeaderCache();
		_srvThread.start();
		return this;
	}

	/**
	 * 初始化ZK环境
	 * 
	 * @throws Exception
	 */
	public void initZk() throws Exception {
		try {
			_zkClient.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath("/com/telrito/cache");
		} catch (KeeperException.NodeExistsException e) {
		}
		try {
			_zkClient.create().creatingParentContainersIfNeeded().forPath("/com/telrito/cache/leader");
		} catch (KeeperException.NodeExistsException e) {
		}
		try {
			_zkClient.create().creatingParentContainersIfNeeded().forPath("/com/telrito/cache/follower");
		} catch (KeeperException.NodeExistsException e) {
		}
	}

	public void initLeaderCache() throws Exception {
		// Node data is not cached here, since listeners re-read the leader tag from ZK directly.
		// Any child event, whether add, remove or update, only triggers fireLeaderChanged.
		_zkLeaderCache = new PathChildrenCache(_zkClient, "/com/telrito/cache/leader", false);
		_zkLeaderCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
		_zkLeaderCache.getListenable().addListener(new PathChildrenCacheListener() {
			@Override
			public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
				MsCacheServer.this.fireLeaderChanged();
			}
		});
	}

	public void initFollowerCache() throws Exception {
		// Node data is cached (true) because each follower's tag is read from its node bytes in
		// fireFollowerChanged.
		_zkFollowerCache = new PathChildrenCache(_zkClient, "/com/telrito/cache/follower", true);

		_zkFollowerCache.getListenable().addListener(new PathChildrenCacheListener() {
			@Override
			public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
				MsCacheServer.this.fireFollowerChanged();
			}
		});

		_zkFollowerCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
	}

	/**
	 * 同步Leader的缓存标记
	 */
	public void fireLeaderChanged() {
		// 自己作为Leader后, 就不再增量了
		if (this.isCacheLeader()) {
			return;
		}
		try {
			this.getCachedLeaderPath();
			long leaderTag = this.realQueryLeaderTag();
			if (leaderTag > this.getCacheTag()) {
				this.fireDownloadLocalCache();
			}
		} catch (Exception exp) {
			ToolUtilities.error(LOG, exp);
		}
	}

	/**
	 * The queued object is a placeholder. The pool's handler ignores the list it gets and runs one
	 * doDownloadCache per call, so a burst of triggers can be served by one download.
	 */
	public void fireDownloadLocalCache() {
		_lazyDownloadCache.add(ToolBasic.NULL_OBJECT);
	}

	/**
	 * 加入缓存到事件, 向Leader去Check是否需要更新
	 */
	LazyPool<Object> _lazyDownloadCache = new LazyPool<Object>(50) {
		@Override
		public void handle(List<Object> objects) {
			try {
				doDownloadCache();
			} catch (Exception exp) {
				ToolUtilities.error(LOG, "Failed to download and synchronize with cache with leader", exp);
			}
		}
	};

	/**
	 * The center's machine key is passed as the first argument of every remote call made in this
	 * class.
	 */
	public String getClusterCenter() throws Exception {
		return this.getConsumer().queryCenterInfo().getMachineKey();
	}

	/**
	 * 向Leader加载增量缓存的数据, 导入到本地缓存
	 * 
	 * @throws Exception
	 */
	protected void doDownloadCache() throws Exception {
		String leaderKey = this.realQueryLeaderPath();
		if (leaderKey == null) {
			throw new Exception("There isn't valid cache leader");
		}
		if (ToolUtilities.isStringEqual(leaderKey, this.getMachineID())) {
			throw new Exception("Can not synchronize with myself");
		}
		_lockCacheTag.lock();
		try {
			MsProviderIntf intf = this.getConsumer().tryConnectAgent(leaderKey);
			if (intf == null) {
				throw new Exception("Can not contact leader of cache : " + leaderKey);
			}
			long orgTimeout = CRpcAdapter.getRpcTimeout(intf);
			CRpcAdapter.setRpcTimeout(intf, 300 * 1000);
			try {
				long startTime = this.getCacheTag();
				this.debug("Loading action from leader : CurrentTag=" + startTime + "," + ToolUtilities.time2String(startTime, true) + " ... ... ");
				MsCacheActionPackage pkg = intf.loadActionList(this.getClusterCenter(), startTime);
				long endTag = pkg.getEndTime();
				this.debug("Finish load action from leader : TargetTag=" + endTag + "," + ToolUtilities.time2String(endTag, true) + ", Periodic=" + (endTag - startTime) + "ms, LeaderTag=" + pkg.getCacheTag() + ", Count=" + pkg.getTotalCount());
				// 结束标签既不等于Leader的Tag, 又没有超过本地的Tag, 说明对齐出错
				if (endTag != pkg.getCacheTag() && endTag <= startTime) {
					long leaderTag = this.realQueryLeaderTag();
					throw new Exception("ERROR :ERROR : " + endTag + ", Tag = " + ToolUtilities.time2String(this.getCacheTag(), true) + ", Leader=" + leaderTag + ", Data=" + pkg.getTotalCount());
				}
				if (pkg.getLstAction() != null) {
					_cache.importActionList(pkg.getLstAction(), endTag);
				}
				// The tag moves to the segment end, even when no actions came back, so the next
				// request starts after this segment.
				this.setCacheTag(endTag);
				// 如果当期最后的TAG和Tag不一致, 说明还没有追上Leader, 还需要继续找后面的缓存.
				if (!pkg.isEndTimeEqualTag()) {
					this.fireDownloadLocalCache();
				}
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
				ToolUtilities.throwException(err);
			} finally {
				CRpcAdapter.setRpcTimeout(intf, orgTimeout);
			}
		} finally {
			_lockCacheTag.unlock();
		}
	}

	/**
	 * 和Cache集群建立连接后, 进行初始化的全量同步
	 * 
	 * @throws Exception
	 */
	protected void fullSyncCache() throws WaitKillSelLeaderException, Exception {
		if (this.isCacheLeader()) {
			return;
		}
		String leaderKey = this.realQueryLeaderPath();
		if (leaderKey == null) {
			throw new Exception("There isn't valid cache leader");
		}
		if (ToolUtilities.isStringEqual(leaderKey, this.getMachineID())) {
			// ZK still lists this machine as leader, for example an ephemeral node left from a
			// previous session, so the caller must wait for it to expire.
			throw new WaitKillSelLeaderException();
		}
		_lockCacheTag.lock();
		try {
			long orgTag = this.getCacheTag();

			// 先把Tag回退并上报
			this.setCacheTag(-1);
			this.uploadFollowerTag();
			try {
				// Counts failures before giving up on peers. Starting at 3, the test is false on
				// the first three failures and true on the fourth, so up to four peers are tried
				// before falling back to the leader.
				int failTime = 3;
				List<Pair<String, Long>> lstF = this.prepareFullSyncCandidateList();
				if (!ToolUtilities.isObjectEmpty(lstF)) {
					for (Pair<String, Long> p : lstF) {
						try {
							this.fullSyncCache(p.getKey());
							return;
						} catch (Throwable err) {
							if (failTime-- <= 0) {
								break;
							}
						}
					}
				}
				this.fullSyncCache(leaderKey);
			} catch (Throwable err) {
				// 出错后, 把Tag调回原地
				this.setCacheTag(orgTag);
				this.uploadFollowerTag();
				ToolUtilities.throwException(err);
			}
		} finally {
			_lockCacheTag.unlock();
		}
	}

	/**
	 * 准备从哪些同步节点进行缓存下载
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Pair<String, Long>> prepareFullSyncCandidateList() throws Exception {
		// Skips this machine and any key missing from queryAllAgents. The list is shuffled and
		// then stable-sorted by tag descending, so ties come in random order. Example: {A:500,
		// B:900, C:900} gives B and C in random order, then A.
		List<Pair<String, Long>> lstRet = new LinkedList<>();
		Map<String, Long> mapF = this.getFollowerCache();
		List<String> validAgent = this.getConsumer().queryAllAgents();
		if (mapF != null) {
			for (Map.Entry<String, Long> ent : mapF.entrySet()) {
				if (ToolUtilities.isStringEqual(ent.getKey(), this.getMachineID())) {
					continue;
				}
				if (!validAgent.contains(ent.getKey())) {
					continue;
				}
				Pair<String, Long> p = new Pair<String, Long>(ent.getKey(), ent.getValue());
				lstRet.add(p);
			}
		}
		Collections.shuffle(lstRet);
		Collections.sort(lstRet, new Comparator<Pair<String, Long>>() {
			@Override
			public int compare(Pair<String, Long> first, Pair<String, Long> second) {
				return -1 * ToolUtilities.compareLong(first.getValue(), second.getValue());
			}
		});
		return lstRet;
	}

	/**
	 * Downloads a whole snapshot from one machine and imports it under _lockCacheTag, with a
	 * 30-minute RPC timeout restored in finally. If the source has nothing to offer (null pair),
	 * data and tag stay unchanged. The call is reentrant-safe, since _lockCacheTag is a
	 * ReentrantLock already held by fullSyncCache().
	 */
	protected void fullSyncCache(String machineKey) throws Exception {
		if (ToolUtilities.isStringEqual(machineKey, this.getMachineID())) {
			throw new Exception("Can not synchronize with myself");
		}

		MsProviderIntf intf = this.getConsumer().tryConnectAgent(machineKey);
		if (intf == null) {
			throw new Exception("Can not contact server for downloading full cache : " + machineKey);
		}
		long orgTimeout = CRpcAdapter.getRpcTimeout(intf);
		CRpcAdapter.setRpcTimeout(intf, 30 * 60 * 1000);
		try {
			long time = System.currentTimeMillis();
			long totalCnt = 0;
			this.warn("Begin synchronize full cache with machine : " + machineKey + " ... ...");
			Pair<Long, Map<String, MsCacheMap>> pair = this.loadFullCacheWithFragment(intf);
			if (pair != null) {
				_lockCacheTag.lock();
				try {
					for (Map.Entry<String, MsCacheMap> ent : pair.getValue().entrySet()) {
						totalCnt += ent.getValue().getSize();
						_cache.importFullCache(ent.getValue());
					}
					// The tag becomes the tag the source had when its snapshot was taken, so later
					// incremental downloads continue from that point.
					this.setCacheTag(pair.getKey());
				} finally {
					_lockCacheTag.unlock();
				}
			}
			this.warn("Finish synchronize full cache with machine : " + machineKey + ", Total Count=" + totalCnt + ", Time=" + (System.currentTimeMillis() - time) + "ms, Tag=" + ToolUtilities.time2String(this.getCacheTag()));
			// 作废之前已经创建过的Snapshot文件
			this.resetSnapshotCacheFile();
		} catch (Throwable err) {
			ToolUtilities.error(LOG, "Failed to synchronize full cache with machine : " + machineKey + ", Tag=" + ToolUtilities.time2String(this.getCacheTag()), err);
			ToolUtilities.throwException(err);
		} finally {
			CRpcAdapter.setRpcTimeout(intf, orgTimeout);
		}
	}

	/**
	 * Asks the source to write a snapshot, then reads it in 5,000,000-byte pieces into a temporary
	 * file. Each request starts at offset plus the bytes just received. The loop ends when the
	 * source returns null or empty data. The joined bytes are decoded with the RPC codec. A null
	 * first fragment, for example an empty snapshot file, returns null.
	 */
	public Pair<Long, Map<String, MsCacheMap>> loadFullCacheWithFragment(MsProviderIntf intf) throws Exception {
		// 按5M的小片数据分段下载
		int page = 5000000;
		this.warn("Begin generate cache snapshot on leader ... ... 0%");
		MsFragment frag = intf.createSnapshot(this.getClusterCenter(), page);
		if (frag == null) {
			return null;
		}
		this.warn("Begin dowload cache snapshot : " + ToolUtilities.fileSize2String(frag.getTotalSize()));
		File fl = ToolUtilities.createTmpFile();
		try {
			while (frag != null) {
				byte[] data = frag.getData();
				if (ToolUtilities.isObjectEmpty(data)) {
					break;
				}
				// Progress example: offset 5,000,000 with 5,000,000 bytes of a 12,000,000-byte
				// file prints 83%.
				this.warn("Downloading full cache snapshot ... ... " + ((frag.getOffset() + data.length) * 100L / frag.getTotalSize()) + "%");
				ToolUtilities.saveFile(fl.getAbsolutePath(), data, true);
				frag = intf.readSnapshot(this.getClusterCenter(), frag.getTmpFile(), frag.getOffset() + data.length, page);
			}
			byte[] bt = ToolUtilities.readFile(fl.getAbsolutePath());
			this.warn("Loading full cache into memory ... ...");
			return (Pair) NioService.getInstance().getCodec().convertToObject(null, bt);
		} finally {
			// The temporary file is removed whether decoding succeeded or not.
			ToolUtilities.deleteFileFolder(fl);
		}
	}

	/**
	 * Volatile because fireGlobalFissionSync may set it from another thread while the background
	 * loop reads it.
	 */
	volatile long _lastFissionSyncTime = System.currentTimeMillis();
	/**
	 * Configured in seconds, default 600, so 600,000 ms; read once when the class loads.
	 */
	static long _fissionSyncInterval = MppContext.getInt("com.telrito.ms.cache.full.sync.interval", 600) * 1000;

	/**
	 * Setting -1 makes the elapsed-time test in the background loop pass on its next run, but only
	 * on a center server that is leader.
	 */
	public void fireGlobalFissionSync() {
		this.setLastFissionSyncTime(-1);
	}

	protected void setLastFissionSyncTime(long time) {
		_lastFissionSyncTime = time;
	}

	/**
	 * 当自己成为Leader之后, 通知给所有Follower, 触发裂变同步
	 * 
	 * @throws Exception
	 */
	public void startGlobalFissionSync(String grabOrgLeader) throws Exception {
		HashSet<String> setFollower = new HashSet<String>(this.getFollowerCache().keySet());
		if (!ToolUtilities.isStringEmpty(grabOrgLeader)) {
			setFollower.add(grabOrgLeader);
		}
		List<String> validAgent = this.getConsumer().queryAllAgents();
		if (ToolUtilities.isObjectEmpty(setFollower) || ToolUtilities.isObjectEmpty(validAgent)) {
			return;
		}
		List<String> lst1 = new LinkedList<>();
		List<String> lst2 = new LinkedList<>();
		int pos = 0;
		for (String follower : setFollower) {
			if (ToolUtilities.isStringEqual(follower, this.getMachineID())) {
				continue;
			}
			if (!validAgent.contains(follower)) {
				continue;
			}
			if (pos++ % 2 == 0) {
				lst1.add(follower);
			} else {
				lst2.add(follower);
			}
		}
		Collections.shuffle(lst1);
		Collections.shuffle(lst2);
		this.warn("Start global fission synchronize list 1 : " + ToolUtilities.logString(lst1, false));
		this.warn("Start global fission synchronize list 2 : " + ToolUtilities.logString(lst2, false));
		if (!ToolUtilities.isObjectEmpty(lst1)) {
			ToolUtilities.asynCallFunction(this, "fireNextFissionSync", new Object[] { this.getMachineID(), lst1 });
		}
		if (!ToolUtilities.isObjectEmpty(lst2)) {
			ToolUtilities.asynCallFunction(this, "fireNextFissionSync", new Object[] { this.getMachineID(), lst2 });
		}
	}

	/**
	 * Removes the head of the list as the next target, asks it to full-copy from this machine, and
	 * hands it the rest to split further. If the target is unreachable or fails, the next head is
	 * tried with the now shorter list. If every target fails, the chain ends silently.
	 */
	public void fireNextFissionSync(String sponsorLeader, List<String> lst) throws Exception {
		while (!ToolUtilities.isObjectEmpty(lst)) {
			String firstFollower = lst.remove(0);
			if (ToolUtilities.isStringEqual(firstFollower, this.getMachineID())) {
				continue;
			}
			MsProviderIntf intf = this.getConsumer().tryConnectAgent(firstFollower);
			if (intf == null) {
				continue;
			}
			try {
				this.warn("Begin trigger next fission synchronize : " + ToolUtilities.logString(lst, false));
				this.tryFissionSyncTwice(intf, sponsorLeader, lst);
				return;
			} catch (Throwable exp) {
				ToolUtilities.error(LOG, "Failed to trigger next fission synchronize on target : " + firstFollower, exp);
			}
		}
	}

	/**
	 * Retries once, and only when the cause chain contains CNioConnectionException. Any other
	 * failure, or a second failure, propagates.
	 */
	public void tryFissionSyncTwice(MsProviderIntf intf, String sponsorLeader, List<String> lst) throws Throwable {
		try {
			this.warn("Begin trigger next fission synchronize : " + ToolUtilities.logString(lst, false));
			intf.doFissionSync(this.getClusterCenter(), sponsorLeader, this.getMachineID(), lst);
		} catch (Throwable exp) {
			// 如果是因为连接问题失败, 再来一次.
			if (!ToolUtilities.isCausedBy(exp, CNioConnectionException.class)) {
				throw exp;
			}
			this.warn("Try one more time to trigger next fission synchronize : " + ToolUtilities.logString(lst, false));
			intf.doFissionSync(this.getClusterCenter(), sponsorLeader, this.getMachineID(), lst);
		}
	}

	/**
	 * <pre>
	 * 1.先把自己同步上源机器
	 * 2.再把自己的List进行分组, 拆成两部分, 分别传递给其他机器进行裂变
	 * </pre>
	 * 
	 * @param sponsorLeader
	 * @param srcMachine
	 * @param lstFollower
	 * @throws Exception
	 */
	public void doFissionSync(String sponsorLeader, String srcMachine, List<String> lstFollower) throws Exception {
		String realLeader = this.realQueryLeaderPath();
		if (!ToolUtilities.isStringEqual(realLeader, sponsorLeader)) {
			this.warn("Terminate current fission synchronization, because new leader is different with current sponsor. Fission sponser is : " + sponsorLeader + ", But current leader is : " + realLeader);
			return;
		}
		int retryTime = 3;
		while (true) {
			try {
				this.warn("Do fission fully synchronize from source : " + srcMachine);
				this.fullSyncCache(srcMachine);
			} catch (Throwable exp) {
				if (retryTime-- <= 0) {
					ToolUtilities.throwException(exp);
				}
				ToolUtilities.error(LOG, "Failed to do fission synchronize with source machine : " + srcMachine, exp);
				continue;
			}
			if (ToolUtilities.isObjectEmpty(lstFollower)) {
				return;
			}
			Collections.shuffle(lstFollower);
			List<String> lst1 = new LinkedList<>();
			List<String> lst2 = new LinkedList<>();
			int pos = 0;
			for (String s : lstFollower) {
				if (pos++ % 2 == 0) {
					lst1.add(s);
				} else {
					lst2.add(s);
				}
			}
			this.warn("Trigger next fission synchronize. Sponsor : " + sponsorLeader + ", List 1 : " + ToolUtilities.logString(lst1, false));
			this.warn("Trigger next fission synchronize. Sponsor : " + sponsorLeader + ", List 2 : " + ToolUtilities.logString(lst2, false));
			if (!ToolUtilities.isObjectEmpty(lst1)) {
				ToolUtilities.asynCallFunction(this, "fireNextFissionSync", new Object[] { sponsorLeader, lst1 });
			}
			if (!ToolUtilities.isObjectEmpty(lst2)) {
				ToolUtilities.asynCallFunction(this, "fireNextFissionSync", new Object[] { sponsorLeader, lst2 });
			}
			break;
		}
	}

	/**
	 * Default batch of 200,000 actions per segment.
	 */
	public MsCacheActionPackage loadActionList(long startTime) throws ActionExpiredException {
		return this.loadActionList(startTime, 200000);
	}

	/**
	 * 加载startTime之后的事件, 事件数超过rowLimit时按时间段分批加载
	 * 
	 * @param startTime
	 * @param rowLimit
	 * @return
	 */
	public MsCacheActionPackage loadActionList(long startTime, int rowLimit) throws ActionExpiredException {
		_lockCacheTag.lock();
		try {
			MsCacheActionPackage pkg = new MsCacheActionPackage();
			int totalCnt = _cache.getActionCount();
			long min = _cache.getMinActionTime();
			long max = _cache.getMaxActionTime();
			long endTime = this.getCacheTag();
			if (startTime < endTime && totalCnt > rowLimit) {
				long avg = Math.max(1, totalCnt / Math.max(1, max - min));
				long timeSeg = Math.max(1, 200000 / avg);// 按每毫秒的平均行数, 算出每次最多20万行的时间段
				timeSeg = Math.max(2, timeSeg);// 不让时间段太小, 单位MS
				endTime = Math.max(min, startTime) + timeSeg;
				endTime = Math.min(endTime, this.getCacheTag());// 不能超过当前的Tag
			}
			this.debug("Provide to follower Action-Segment : " + (endTime - startTime) + "ms, From=" + ToolUtilities.time2String(startTime, true));
			pkg.setLstAction(_cache.loadActionList(startTime, endTime));
			pkg.setStartTime(startTime);
			pkg.setEndTime(endTime);
			// The current tag travels with the package, so the receiver can tell whether the
			// segment reached the leader's latest change.
			pkg.setCacheTag(this.getCacheTag());
			return pkg;
		} finally {
			_lockCacheTag.unlock();
		}
	}

	/**
	 * Tag and data are read under the same lock, so the snapshot pair is consistent.
	 */
	public Pair<Long, Map<String, MsCacheMap>> loadFullCache() {
		_lockCacheTag.lock();
		try {
			return new Pair(this.getCacheTag(), _cache.loadFullCache());
		} finally {
			_lockCacheTag.unlock();
		}
	}

	/**
	 * Guarded by _lockSnapshot; _snapshotTime is when the cached file was written, -1 when none.
	 */
	protected File _snapshotFile = null;
	protected long _snapshotTime = -1;
	protected ReentrantLock _lockSnapshot = new ReentrantLock();

	/**
	 * Relative path, resolved against the process working directory.
	 */
	static final String PATH_SNAPSHOT = "temp/MsCacheSnapshot";

	static final String PREFIX_SNAPSHOT = "MsCacheSnapshot___";

	protected void resetSnapshotCacheFile() {
		_lockSnapshot.lock();
		try {
			_snapshotTime = -1;
			_snapshotFile = null;
		} finally {
			_lockSnapshot.unlock();
		}
	}

	/**
	 * Reuses the cached snapshot file if it is under 60 s old, so several machines copying at once
	 * share one serialization. Otherwise it writes the tag and data pair with Java serialization
	 * to a file named after the tag. It returns only the first fragment; callers fetch the rest
	 * with readSnapshot using the path in the fragment. Lock order here is _lockSnapshot, then
	 * _lockCacheTag inside loadFullCache.
	 */
	public MsFragment createSnapshot(int readLength) throws Exception {
		File snapFile = null;
		_lockSnapshot.lock();
		try {
			if (_snapshotFile != null && System.currentTimeMillis() - _snapshotTime < 60 * 1000) {
				snapFile = _snapshotFile;
			} else {
				Pair<Long, Map<String, MsCacheMap>> data = this.loadFullCache();
				snapFile = new File(PATH_SNAPSHOT + File.separator + PREFIX_SNAPSHOT + data.getKey() + ".bin");
				ToolUtilities.saveFile(snapFile.getAbsolutePath(), null, false);
				FileOutputStream fo = new FileOutputStream(snapFile);
				try {
					ObjectOutputStream oo = new ObjectOutputStream(fo);
					oo.writeObject(data);
					oo.flush();
					oo.close();
				} finally {
					fo.close();
				}
				_snapshotFile = snapFile;
				_snapshotTime = System.currentTimeMillis();
			}
			return this.readSnapshot(snapFile.getAbsolutePath(), 0, readLength);
		} finally {
			_lockSnapshot.unlock();
		}
	}

	/**
	 * 清理过期的缓存快照文件
	 */
	public void tryDeleteExpiredSnapshot() {
		File[] lstTmpFiles = new File(PATH_SNAPSHOT).listFiles();
		if (lstTmpFiles == null) {
			return;
		}
		for (File f : lstTmpFiles) {
			if (!f.isFile() || !f.canRead()) {
				continue;
			}
			String name = ToolUtilities.getFileNameWithoutExt(f.getName());
			if (name == null || !name.startsWith(PREFIX_SNAPSHOT)) {
				continue;
			}
			try {
				long modifyTime = f.lastModified();
				if (modifyTime < System.currentTimeMillis() - 1000 * 60 * 30) {
					ToolUtilities.deleteFileFolder(f);
				}
			} catch(Exception exp) {
				ToolUtilities.error(LOG, "Failed to clean expired cache snapshot file");
			}
		}
	}

	/**
	 * 定位快照文件, 只接受快照目录下的文件
	 */
	private static File resolveSnapshotFile(String tmpFile) throws IOException {
		File base = new File(PATH_SNAPSHOT).getCanonicalFile();
		File fl = new File(tmpFile).getCanonicalFile();
		File parent = fl.getParentFile();
		if (parent == null || !parent.equals(base)) {
			throw new IOException("Snapshot file is outside of snapshot folder : " + tmpFile);
		}
		return fl;
	}

	/**
	 * Returns null once offset reaches the file length, which ends the downloader's loop. Example:
	 * a 12,000,000-byte file read at offset 10,000,000 with length 5,000,000 yields 2,000,000
	 * bytes. tmpFile is echoed as given, so the next request uses the same string.
	 */
	public MsFragment readSnapshot(String tmpFile, int offset, int length) throws IOException {
		File fl = resolveSnapshotFile(tmpFile);
		if (offset >= fl.length()) {
			return null;
		}
		length = (int) Math.min(length, fl.length() - offset);
		MsFragment frag = null;
		if (length > 0) {
			frag = new MsFragment();
			frag.setTmpFile(tmpFile);
			frag.setData(ToolUtilities.readFile(fl.getPath(), offset, length));
			frag.setOffset(offset);
			frag.setTotalSize(fl.length());
		}
		return frag;
	}

	/**
	 * A path outside the snapshot folder is only logged; nothing is deleted.
	 */
	public void deleteSnapshot(String tmpFile) {
		File fl;
		try {
			fl = resolveSnapshotFile(tmpFile);
		} catch (IOException exp) {
			ToolUtilities.error(LOG, "Failed to delete cache snapshot file : " + tmpFile, exp);
			return;
		}
		ToolUtilities.deleteFileFolder(fl);
	}

	/**
	 * 强制加载一次Follower列表
	 * 
	 * @return
	 * @throws Exception
	 */
	public Map<String, Long> forceUpdateFollowerCache() throws Exception {
		_zkFollowerCache.rebuild();
		this.fireFollowerChanged();
		return this.getFollowerCache();
	}

	/**
	 * Node name, taken as the last path segment, is the machine key, and node bytes are its tag.
	 * The map reference is swapped in one assignment. Cleanup is then scheduled because the lowest
	 * follower tag may have risen.
	 */
	public void fireFollowerChanged() {
		List<ChildData> lstFollow = _zkFollowerCache.getCurrentData();
		Map<String, Long> cacheFollow = new HashMap<>();
		if (lstFollow != null) {
			for (ChildData cd : lstFollow) {
				String followMachineKey = ToolUtilities.getPureFileName(cd.getPath());
				long tag = ToolBasic.bytes2Long(cd.getData());
				cacheFollow.put(followMachineKey, tag);
			}
		}
		_followerCache = cacheFollow;
		this.fireCleanExpiredAction();
	}

	public Map<String, Long> getFollowerCache() {
		return _followerCache;
	}

	//////////////////////////////////////// ----- 实例变量 ------//////////////////////////////////////////////////

	public boolean isCenterServer() {
		return _isCenterServer;
	}

	public String getMachineID() {
		return _machineID;
	}

	public long getCacheTag() {
		return _cacheTag;
	}

	/**
	 * Every caller in this class holds _lockCacheTag when changing the tag.
	 */
	protected void setCacheTag(long newTag) {
		_cacheTag = newTag;
	}

	public MsConsumer getConsumer() {
		return _msConsumer;
	}

	/**
	 * Guards _isCacheLeader and keeps action recording in step with it; volatile lets
	 * isCacheLeader readers see the latest value.
	 */
	ReentrantLock _lockLeaderFlag = new ReentrantLock();
	volatile boolean _isCacheLeader = false;

	public boolean isCacheLeader() {
		_lockLeaderFlag.lock();
		try {
			return _isCacheLeader;
		} finally {
			_lockLeaderFlag.unlock();
		}
	}

	/**
	 * A machine that stops leading drops its stored actions, because only the leader serves action
	 * segments.
	 */
	protected void setCacheLeader(boolean isLeader) {
		_lockLeaderFlag.lock();
		try {
			_isCacheLeader = isLeader;
			_cache.setRecordAction(isLeader);
			if (!isLeader) {
				_cache.clearAllActions();
			}
		} finally {
			_lockLeaderFlag.unlock();
		}
	}

	/**
	 * <pre>
	 * 让Leader锁住自己, 同时释放领导权
	 * 1. 加锁后把startTime之后的事件全部取出来
	 * 2. 放弃Leader身份
	 * 3. 把数据返回给对方
	 * </pre>
	 */
	public MsCacheActionPackage lockAndReleaseLeader(long startTime) throws Exception {
		_lockLeaderFlag.lock();
		try {
			if (!this.isCacheLeader()) {
				throw new Exception("I'm not leader");
			}
			MsCacheActionPackage lastPkg = this.loadActionList(startTime, Integer.MAX_VALUE);
			this.setCacheLeader(false);
			this.realQueryLeaderPath(); // 这里只是为了触发ZK清理多余的Leader节点
			this.uploadFollowerTag();
			return lastPkg;
		} finally {
			_lockLeaderFlag.unlock();
		}
	}

	/**
	 * 在ZK上创建自己的临时Leader节点
	 */
	protected void createLeaderNodeOnZk() throws Exception {
		_zkClient.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(this.getMyLeaderPath(), ToolBasic.long2Bytes(this.getCacheTag()));
	}

	/**
	 * <pre>
	 *  中心服务器从当前Leader手中抢夺领导权.
	 *  1. 删除原Leader节点, 登记自己为Leader
	 *  2. 让原Leader释放领导权, 并取回最后的事件
	 *  3. 把事件导入本地缓存
	 *</pre>
	 */
	protected void lockAndGrabLeader(String currLeader) throws Exception {
		String currLeaderPath = "/com/telrito/cache/leader/" + currLeader;
		_lockLeaderFlag.lock();
		try {
			_lockCacheTag.lock();
			try {
				if (!this.isCenterServer()) {
					throw new Exception("Only center server can do this");
				}
				if (this.isCacheLeader() && ToolUtilities.isStringEqual(currLeader, this.getMachineID())) {
					throw new Exception("I'm already leader");
				}
				this.warn("============== Begin grab leadership from : " + currLeader + ", ZK=" + this.getConsumer().getZkAddr() + " ==================");
				// 删除原Leader节点, 登记自己
				_zkClient.delete().deletingChildrenIfNeeded().forPath(currLeaderPath);
				this.createLeaderNodeOnZk();
				this.setCacheLeader(true);

				// 从原Leader拉取最后的事件
				MsProviderIntf intf = this.getConsumer().tryConnectAgent(currLeader);
				if (intf == null) {
					throw new Exception("Can not contact leader of cache : " + currLeader);
				}
				long startTime = this.getCacheTag();
				this.warn("Lock and load action from leader : " + currLeader + ", CurrentTag=" + startTime + "," + ToolUtilities.time2String(startTime, true) + " ... ... ");
				long orgTimeout = CRpcAdapter.getRpcTimeout(intf);
				CRpcAdapter.setRpcTimeout(intf, 30 * 60 * 1000);
				try {
					MsCacheActionPackage lastPkg = intf.lockAndReleaseLeader(this.getClusterCenter(), startTime);
					long endTag = lastPkg.getEndTime();
					this.warn("============== Finish lock and get last action package from old leader : " + currLeader + ", TargetTag=" + endTag + "," + ToolUtilities.time2String(endTag, true) + ", Periodic=" + (endTag - startTime) + "ms, LeaderTag=" + lastPkg.getCacheTag() + ", Count=" + lastPkg.getTotalCount() + " ================");
					if (lastPkg.getLstAction() != null) {
						_cache.importActionList(lastPkg.getLstAction(), endTag);
					}
					this.setCacheTag(endTag);
				} finally {
					CRpcAdapter.setRpcTimeout(intf, orgTimeout);
				}
			} finally {
				_lockCacheTag.unlock();
			}
		} finally {
			_lockLeaderFlag.unlock();
		}
	}

	volatile boolean _isDebug = false;

	public boolean isDebug() {
		return _isDebug;
	}

	public void setDebug(boolean debug) {
		_isDebug = debug;
	}

	/**
	 * Printed to standard output and also written to the log.
	 */
	public void warn(String msg) {
		System.out.println(msg);
		ToolUtilities.warning(LOG, msg);
	}

	public void debug(String msg) {
		if (!this.isDebug()) {
			return;
		}
		System.out.println(msg);
		ToolUtilities.debug(LOG, msg);
	}

	/**
	 * Either cluster membership or an online DCache flag in SshAgentMO qualifies, and in both
	 * cases the provider must already be started.
	 */
	public boolean canBeLeader() {
		if (!MsHelper.isMember() && !SshAgentMO.getDCacheOnline(this.getMachineID())) {
			return false;
		}
		return this.isProviderStarted();
	}

	public MsMgr getTotalMgr() {
		return this.getConsumer() == null ? null : this.getConsumer().getMsMgr();
	}

	public boolean isProviderStarted() {
		return this.getTotalMgr() != null && this.getTotalMgr().isStartedProvider();

	}

	/**
	 * <pre>
	 * 抢夺Leader
	 * 1. 先看自己有没有资格
	 * 2. 非中心服务器在没有Leader且有更新的Follower时放弃
	 * 3. 加上ZK分布式锁后, 查询当前Leader
	 * 4. 没有Leader则登记自己; 中心服务器则从当前Leader抢夺
	 * 5. 成为Leader后触发裂变同步, 并把自己从Follower列表中删除
	 * </pre>
	 * 
	 * @throws Exception
	 */
	public void tryGrabLeader() throws Exception {
		// 如果该机器不适合成为Leader, 直接返回
		if (!this.canBeLeader()) {
			return;
		}
		// 如果是非中心服务器, 同时不是Leader的情况, 先检查是否有更合适的Follower
		if (!this.isCenterServer() && !this.isCacheLeader()) {
			String leader = this.realQueryLeaderPath();
			// 没有Leader, 但有Follower的数据比自己新, 则放弃
			if (ToolUtilities.isStringEmpty(leader) && this.isThereBetterFollower()) {
				this.debug("There is other newer follower. Give up leadership.");
				return;
			}
		}

		InterProcessMutex lock = new InterProcessMutex(_zkClient, "/com/telrito/cache/leaderLock");
		lock.acquire();
		try {
			this.isCacheLeader();

			Boolean newIsLeader = null;
			String orgLeader = this.realQueryLeaderPath();
			String grabOrgLeader = null;
			// 系统内没有Leader
			if (ToolUtilities.isStringEmpty(orgLeader)) {
				// 再查一遍确认
				orgLeader = this.realQueryLeaderPath();
				if (!ToolUtilities.isStringEmpty(orgLeader)) {
					this.warn("Got error leader information of leader from zk. Ignore this time grabing : Current Leader = " + orgLeader);
					return;
				}

				this.createLeaderNodeOnZk();
				newIsLeader = true;
			} else if (ToolUtilities.isStringEqual(orgLeader, this.getMachineID())) {
				// 如果领导节点是自己, 当自己还不是领导的时候, 启动领导.
				if (!this.isCacheLeader()) {
					newIsLeader = true;
				}
			} else {
				// 领导是别的机器
				if (this.isCenterServer()) {
					// 中心服务器有权抢夺Leader, 进而把老领导的缓存事件给拉过来
					this.lockAndGrabLeader(orgLeader);
					newIsLeader = true;
					grabOrgLeader = orgLeader;
				} else {
					if (this.isCacheLeader()) {
						this.setCacheLeader(false);
						newIsLeader = false;
					}
				}
			}
			if (newIsLeader != null) {
				this.setCacheLeader(newIsLeader);
				if (newIsLeader) {
					this.startGlobalFissionSync(grabOrgLeader);
					try {
						_zkClient.delete().forPath(this.getMyFollowerPath());
					} catch (KeeperException.NoNodeException e) {
					}
				}
			}
		} finally {
			lock.release();
		}
	}

	/**
	 * Example: own tag 1000 and reachable followers {A:900, B:1200} gives true. Keys missing from
	 * queryAllAgents are removed from the shared follower map first.
	 */
	public boolean isThereBetterFollower() throws Exception {
		Map<String, Long> mapFollower = this.forceUpdateFollowerCache();
		// 去排除无效的
		List<String> validAgents = this.getConsumer().queryAllAgents();
		for (String s : new HashSet<String>(mapFollower.keySet())) {
			if (!validAgents.contains(s)) {
				mapFollower.remove(s);
			}
		}
		Set<Long> setTag = new HashSet<Long>(mapFollower.values());
		for (long otherTag : setTag) {
			if (otherTag > this.getCacheTag()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 当自己作为Leader时, 上报自己的Tag
	 * 
	 * @throws Exception
	 */
	public void uploadLeaderTag() throws Exception {
		// 非Leader不上报
		if (!this.isCacheLeader()) {
			return;
		}
		// 如果发现新老数据不一样. 就更新
		long existTag = this.realQueryLeaderTag();
		if (existTag == this.getCacheTag()) {
			return;
		}
		byte[] bt = ToolBasic.long2Bytes(this.getCacheTag());
		try {
			_zkClient.setData().forPath(this.getMyLeaderPath(), bt);
		} catch (KeeperException.NoNodeException err) {
			ToolUtilities.error(LOG, "Leader node of mine was deleted : " + this.getMyLeaderPath(), err);
			this.setCacheLeader(false);
			return;
		}
	}

	public String getMyLeaderPath() {
		return "/com/telrito/cache/leader/" + this.getMachineID();
	}

	public String getMyFollowerPath() {
		return "/com/telrito/cache/follower/" + this.getMachineID();
	}

	/**
	 * Creates the ephemeral node on first use, and after that only replaces its data.
	 */
	public void uploadFollowerTag() throws Exception {
		String followerPath = this.getMyFollowerPath();
		Stat st = _zkClient.checkExists().forPath(followerPath);
		if (st == null) {
			_zkClient.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(followerPath, ToolBasic.long2Bytes(this.getCacheTag()));
		} else {
			_zkClient.setData().forPath(followerPath, ToolBasic.long2Bytes(this.getCacheTag()));
		}

	}

	///////////////// -------- Leader 相关方法
	/** 缓存当前的Leader路径 */
	protected volatile String _cachedLeaderPath = null;
	protected volatile long _cachedLeaderTag = -1;

	/**
	 * <pre>
	 *  最多只返回一个
	 *  1. 找到Leader路径下的孩子
	 *  2. 取第一个作为Leader
	 *  3. 把其余的节点删除
	 * </pre>
	 * 
	 * @return
	 * @throws Exception
	 */
	protected String realQueryLeaderPath() throws Exception {
		try {
			List<String> childrenPath = _zkClient.getChildren().forPath("/com/telrito/cache/leader");
			if (ToolUtilities.isObjectEmpty(childrenPath)) {
				return null;
			}
			String leaderPath = childrenPath.remove(0);
			_cachedLeaderPath = leaderPath;
			// 清理多余节点
			for (String garbage : childrenPath) {
				_zkClient.delete().deletingChildrenIfNeeded().forPath("/com/telrito/cache/leader/" + garbage);
			}
			return leaderPath;
		} catch (KeeperException.NoNodeException noNode) {
			return null;
		}
	}

	/**
	 * 把最新的Leader信息查询出来
	 * 
	 * @return
	 * @throws Exception
	 */
	protected long realQueryLeaderTag() throws Exception {
		String leader = this.realQueryLeaderPath();
		if (ToolUtilities.isStringEmpty(leader)) {
			return -1;
		}
		String fullPath = "/com/telrito/cache/leader/" + leader;
		byte[] bt = _zkClient.getData().forPath(fullPath);
		if (bt != null) {
			long leaderTag = ToolBasic.bytes2Long(bt);
			_cachedLeaderTag = leaderTag;
			return leaderTag;
		}
		return -1;
	}

	public String getCachedLeaderPath() {
		return _cachedLeaderPath;
	}

	public long getCachedLeaderTag() {
		return _cachedLeaderTag;
	}

	/**
	 * Uses the cached leader name if present, otherwise queries ZK, then connects to that
	 * machine's provider.
	 */
	public MsProviderIntf prepareLeaderIntf() throws Exception {
		String leaderPath = this.getCachedLeaderPath();
		if (ToolUtilities.isStringEmpty(leaderPath)) {
			leaderPath = this.realQueryLeaderPath();
		}
		if (ToolUtilities.isStringEmpty(leaderPath)) {
			throw new Exception("There isn't valid cache leader");
		}
		MsProviderIntf intf = this.getConsumer().tryConnectAgent(leaderPath);
		if (intf == null) {
			throw new Exception("The provider of cache leader is unavailable : " + leaderPath);
		}
		return intf;
	}

	///////////////// -------- 清理过期事件的逻辑实现
	public void updateTag() throws Exception {
		if (this.isCacheLeader()) {
			this.uploadLeaderTag();
		} else {
			this.uploadFollowerTag();
		}
	}

	// 每1秒钟最多清理一次
	LazyPool<Object> _lazyCleanExpireAction = new LazyPool<Object>(1000) {
		public void handle(List objects) {
			try {
				MsCacheServer.this.doCleanLeaderExpiredAction();
			} catch (Exception err) {
				ToolUtilities.error(LOG, err);
			}
		}
	};

	public void fireCleanExpiredAction() {
		// 只有Leader才需要清理事件
		if (!this.isCacheLeader()) {
			return;
		}
		_lazyCleanExpireAction.add(ToolBasic.NULL_OBJECT);
	}

	/**
	 * The cutoff is the lowest follower tag minus five minutes. Example: followers {A:10,000,000,
	 * B:9,000,000} give 8,700,000. A follower at -1 gives -300,001, so nothing is cut. With no
	 * followers, the cutoff is Long.MAX_VALUE minus 300,000, which lies after every millisecond
	 * tag.
	 */
	public void doCleanLeaderExpiredAction() {
		if (!this.isCacheLeader()) {
			return;
		}
		Map<String, Long> allFollower = new HashMap<>(this.getFollowerCache());
		long minTag = Long.MAX_VALUE;
		for (long tag : allFollower.values()) {
			minTag = Math.min(tag, minTag);
		}
		minTag = minTag - 5 * 60 * 1000;// 再多留5分钟的数据
		int cutCount = _cache.clearActionBefore(minTag);
		if (cutCount > 0) {
			this.debug("Clean expired cache event : " + cutCount + ", Before=" + ToolUtilities.time2String(minTag, true));
		}
	}

	///////////////////-------- 后台服务线程

	Thread _srvThread = new Thread("Ms Cache Server") {
		public void run() {
			while (true) {
				try {
					try {
						MsCacheServer.this.tryGrabLeader();
					} catch (Throwable err) {
						ToolUtilities.error(LOG, err);
					}
					MsCacheServer.this.updateTag();
					if (MsCacheServer.this.isCacheLeader()) {
						MsCacheServer.this.fireCleanExpiredAction();
					} else {
						MsCacheServer.this.fireLeaderChanged();
					}

					// 中心服务器作为Leader时, 按配置的间隔定期触发一次全局裂变同步
					if (MsCacheServer.this.isCenterServer() && MsCacheServer.this.isCacheLeader() && System.currentTimeMillis() - _lastFissionSyncTime > _fissionSyncInterval) {
						try {
							MsCacheServer.this.startGlobalFissionSync(null);
						} finally {
							MsCacheServer.this.setLastFissionSyncTime(System.currentTimeMillis());
						}
					}
					MsCacheServer.this.tryDeleteExpiredSnapshot();
				} catch (Throwable exp) {
					ToolUtilities.error(LOG, exp);
				}
				ToolUtilities.sleep(5 * 1000);
			}
		}

	};

	//////////////// ------- 真正缓存数据实现逻辑

	public MsCacheMapMap getLocalCache() {
		return _cache;
	}

	/**
	 * The new tag is the current time, so two writes in the same millisecond share a tag.
	 * Publishing to ZK is deferred to the pool.
	 */
	protected long _updateCacheTag() {
		long newTag = System.currentTimeMillis();
		this.setCacheTag(newTag);
		this.lazyFireUploadTag(newTag);
		return newTag;
	}

	/**
	 * The queued tags are ignored; the handler publishes whatever the current tag is when it runs.
	 */
	LazyPool<Long> _lazyUploadCacheTag = new LazyPool<Long>(100) {
		@Override
		public void handle(List<Long> objects) {
			try {
				MsCacheServer.this.uploadLeaderTag();
			} catch (Exception exp) {
				ToolUtilities.error(LOG, exp);
			}
		}
	};

	protected void lazyFireUploadTag(long tag) {
		_lazyUploadCacheTag.add(tag);
	}

	public long putValue_Leader(String cacheKey, String key, Object v) throws Exception {
		// 准备和Leader同步的Agent
		MsProviderIntf intf = this.prepareLeaderIntf();
		try {
			return intf.putCacheValue(this.getClusterCenter(), cacheKey, key, v);
		} catch (Throwable err) {
			return (Long) ToolUtilities.throwException(err);
		}
	}


	/**
	 * The pattern for every write below: a follower forwards to the leader and returns the
	 * leader's tag. The leader, under _lockCacheTag, stamps a new tag and applies the change with
	 * it, so action order follows tag order.
	 */
	public long putValue(String cacheKey, String key, Object v) throws Exception {
		// 非Leader则转交给Leader
		if (!this.isCacheLeader()) {
			return this.putValue_Leader(cacheKey, key, v);
		}
		_lockCacheTag.lock();
		try {
			long newTag = this._updateCacheTag();
			this.getLocalCache().putValue(newTag, cacheKey, key, v);
			return newTag;
		} finally {
			_lockCacheTag.unlock();
		}
	}

	public long putBatch_Leader(String cacheKey, Map<String, Object> mapValue) throws Exception {
		// 准备和Leader同步的Agent
		MsProviderIntf intf = this.prepareLeaderIntf();
		try {
			return intf.putCacheBatch(this.getClusterCenter(), cacheKey, mapValue);
		} catch (Throwable err) {
			return (Long) ToolUtilities.throwException(err);
		}
	}

	/**
	 * A batch is stamped with a single tag, so it appears in the action log as one change.
	 */
	public long putBatch(String cacheKey, Map<String, Object> mapValue) throws Exception {
		// 非Leader则转交给Leader
		if (!this.isCacheLeader()) {
			return this.putBatch_Leader(cacheKey, mapValue);
		}
		_lockCacheTag.lock();
		try {
			long newTag = this._updateCacheTag();
			this.getLocalCache().putBatch(newTag, cacheKey, mapValue);
			return newTag;
		} finally {
			_lockCacheTag.unlock();
		}
	}

	public long replaceCache_Leader(String srcCacheKey, String dstCacheKey) throws Exception {
		// 准备和Leader同步的Agent
		MsProviderIntf intf = this.prepareLeaderIntf();
		try {
			return intf.replaceCache(this.getClusterCenter(), srcCacheKey, dstCacheKey);
		} catch (Throwable err) {
			return (Long) ToolUtilities.throwException(err);
		}
	}

	/**
	 * Leader-only apply, like putValue; the returned tag marks the moment the source cache
	 * replaced the destination.
	 */
	public long replaceCache(String srcCacheKey, String dstCacheKey) throws Exception {
		// 非Leader则转交给Leader
		if (!this.isCacheLeader()) {
			return this.replaceCache_Leader(srcCacheKey, dstCacheKey);
		}
		_lockCacheTag.lock();
		try {
			long newTag = this._updateCacheTag();
			this.getLocalCache().replaceCache(newTag, srcCacheKey, dstCacheKey);
			return newTag;
		} finally {
			_lockCacheTag.unlock();
		}
	}

	public long clearValue_Leader(String cacheKey) throws Exception {
		// 准备和Leader同步的Agent
		MsProviderIntf intf = this.prepareLeaderIntf();
		try {
			return intf.clearCacheValue(this.getClusterCenter(), cacheKey);
		} catch (Throwable err) {
			return (Long) ToolUtilities.throwException(err);
		}
	}

	public long clearValue(String cacheKey) throws Exception {
		// 非Leader则转交给Leader
		if (!this.isCacheLeader()) {
			return this.clearValue_Leader(cacheKey);
		}
		_lockCacheTag.lock();
		try {
			long newTag = this._updateCacheTag();
			this.getLocalCache().clearValue(newTag, cacheKey);
			return newTag;
		} finally {
			_lockCacheTag.unlock();
		}
	}

	public Object deleteValue_Leader(String cacheKey, String key) throws Exception {
		// 准备和Leader同步的Agent
		MsProviderIntf intf = this.prepareLeaderIntf();
		try {
			return intf.deleteCacheValue(this.getClusterCenter(), cacheKey, key);
		} catch (Throwable err) {
			return ((Long) ToolUtilities.throwException(err)).longValue();
		}
	}

	public List<Pair<String, Object>> popValue_Leader(String cacheKey, int count) throws Exception {
		// 准备和Leader同步的Agent
		MsProviderIntf intf = this.prepareLeaderIntf();
		try {
			return intf.popCacheValue(this.getClusterCenter(), cacheKey, count);
		} catch (Throwable err) {
			return (List) ToolUtilities.throwException(err);
		}
	}

	/**
	 * Returns what the local map gives back for the deletion rather than the tag.
	 */
	public Object deleteValue(String cacheKey, String key) throws Exception {
		// 非Leader则转交给Leader
		if (!this.isCacheLeader()) {
			return this.deleteValue_Leader(cacheKey, key);
		}
		_lockCacheTag.lock();
		try {
			long newTag = this._updateCacheTag();
			return this.getLocalCache().deleteValue(newTag, cacheKey, key);
		} finally {
			_lockCacheTag.unlock();
		}
	}

	public long deleteBatch_Leader(String cacheKey, Set<String> key) throws Exception {
		// 准备和Leader同步的Agent
		MsProviderIntf intf = this.prepareLeaderIntf();
		try {
			return intf.deleteCacheBatch(this.getClusterCenter(), cacheKey, key);
		} catch (Throwable err) {
			return (Long) ToolUtilities.throwException(err);
		}
	}

	public long deleteBatch(String cacheKey, Set<String> key) throws Exception {
		// 非Leader则转交给Leader
		if (!this.isCacheLeader()) {
			return this.deleteBatch_Leader(cacheKey, key);
		}
		_lockCacheTag.lock();
		try {
			long newTag = this._updateCacheTag();
			this.getLocalCache().deleteBatch(newTag, cacheKey, key);
			return newTag;
		} finally {
			_lockCacheTag.unlock();
		}
	}

	/**
	 * Popping removes entries, so it also goes through the leader and gets a new tag.
	 */
	public List<Pair<String, Object>> popValue(String cacheKey, int count) throws Exception {
		// 非Leader则转交给Leader
		if (!this.isCacheLeader()) {
			return this.popValue_Leader(cacheKey, count);
		}
		_lockCacheTag.lock();
		try {
			long newTag = this._updateCacheTag();
			return this.getLocalCache().popValue(newTag, cacheKey, count);
		} finally {
			_lockCacheTag.unlock();
		}
	}

	/**
	 * Reads are served locally and may lag the leader until the next download is applied.
	 */
	public Object getValue(String cacheKey, String key) {
		return this.getLocalCache().getValue(cacheKey, key);
	}

	public Pair<String, Object> findValue(String cacheKey, MsCacheFinder finder) {
		return this.getLocalCache().findValue(cacheKey, finder);
	}

	public Map<String, Object> findValues(String cacheKey, MsCacheFinder finder) {
		return this.getLocalCache().findValues(cacheKey, finder);
	}

	public Map<String, Object> getAllValue(String cacheKey) {
		return this.getLocalCache().getAllValue(cacheKey);
	}

	public Set<String> getAllKey(String cacheKey) {
		return this.getLocalCache().getAllKey(cacheKey);
	}

}
