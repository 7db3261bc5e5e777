/*
 * Runs embedded microservice calls on this node. startService registers the node's external
 * address with ZooKeeper through a ZkWatcher, then builds the registry cache from the returned
 * Curator client. After that, executeService resolves each class request to an implementation
 * class and invokes the requested function on it by name. queryRegistry depends on startService
 * having run, because the cache is only created there. A shared counter tracks requests in flight,
 * and requests coming from the cluster center are marked as north requests for tracking while they
 * run.
 */
package com.telrito.ms.embed;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.common.util.javac.ClassFactoryIntf;
import com.telrito.dfc.microService.MicroServiceRequest;
import com.telrito.dfc.microService.MsClassRequest;
import com.telrito.dfc.microService.MsConsumer;
import com.telrito.dfc.microService.MsHelper;
import com.telrito.dfc.microService.MsProviderCmn;
import com.telrito.dfc.microService.MsRegEntryInfo;
import com.telrito.dfc.microService.MsRegistZkCache;
import com.telrito.dfc.microService.MsUtil;
import com.telrito.dfc.microService.MsZookeeperException;
import com.telrito.dfc.microService.ZkAgentInfo;
import com.telrito.dfc.microService.ZkWatcher;
import com.telrito.dfc.microService.track.MsTrackUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.framework.CuratorFramework;

public class MsEmbProvider implements MsProviderCmn {

	static MsEmbProvider _instance = null;

	public static synchronized MsEmbProvider getInstance() {
		if (_instance == null) {
			_instance = new MsEmbProvider();
		}
		return _instance;
	}

	/**
	 * This and getMachineID return null until startService has created the watcher.
	 */
	public ZkAgentInfo getMachineInfo() {
		return (_zkWatcher == null ? null : _zkWatcher.getAgentInfo());
	}

	public String getMachineID() {
		return (_zkWatcher == null ? null : _zkWatcher.getAgentID());
	}

	MsConsumer _consumer;
	ZkWatcher _zkWatcher;
	String _machineID;
	String _zkAddr;
	boolean _started = false;
	ClassFactoryIntf _clsLoaderFactory;

	MsRegistZkCache _regCache;

	public synchronized void startService(MsConsumer consumer, ClassFactoryIntf clsLoaderFactory) throws Exception {
		// Calls after a successful start are ignored. If startup throws, _started stays false, so
		// a later call runs the whole setup again.
		if (_started)
			return;
		
		_consumer = consumer;
		_machineID = consumer.getMachineID();
		_clsLoaderFactory = clsLoaderFactory;
		_zkWatcher = new ZkWatcher();
		_zkAddr = consumer.getZkAddr();

		System.out.println("Start Micro Provider On ZK : "+_zkAddr);
		
		ZkAgentInfo agtInfo = new ZkAgentInfo();
		String thisAddr = MsUtil.getEmbRegistAddress();
		int thisPort = MppContext.getInt("com.telrito.nio.port");
		 
		agtInfo.setExtServer(thisAddr, thisPort);

		CuratorFramework client = _zkWatcher.startWork(agtInfo, _zkAddr);
		
		initRegistryCache(client);

		_started = true;
	}
	
	protected MsEmbProvider() {
		
	}
	
	public String getZkAddr() {
		return _zkAddr;
	}
	@Override
	public boolean isStarted() {
		return _started;
	}
	public MsConsumer getConsumer() {
		return _consumer;
	}
	public ClassFactoryIntf getClassFactory() {
		return _clsLoaderFactory;
	}
	public Object createObjectInstance(String clsName) throws Exception {
		return ClassFactory.newInstance(clsName);
	}
	public void initRegistryCache(CuratorFramework zkClient) throws MsZookeeperException, Exception {
		_regCache = new MsRegistZkCache(zkClient);
	}
	public MsRegEntryInfo queryRegistry(String serviceKey) {
		return _regCache.queryRegistry(serviceKey);
	}
	/**
	 * Counts requests that are currently executing. executeService raises it before the call and
	 * lowers it in a finally block, so failed calls also release their count.
	 */
	AtomicInteger _loading = new AtomicInteger();
	public long incrementLoading() {
		return _loading.incrementAndGet();
	}
	public long decrementLoading() {
		return _loading.decrementAndGet();
	}
	protected int getMsLoading() {
		return _loading.get();
	}
	
	@Override
	public Object executeService(MicroServiceRequest msReq) throws Exception {
		Object retObj = null;
		boolean isNorthReq = false;
		// A request is treated as north only when its center machine matches the cluster center's
		// key and it carries a root ID. Only such requests are registered here and then deleted
		// again in the outer finally.
		if(isFromNorth(msReq.getCenterMachine()) 
			&& msReq.getRootID()!=null)
		{
			MsTrackUtil.setNorthRequest(msReq);
			isNorthReq = true;
		}
		try {
			MsTrackUtil.beginRequest(msReq,getMachineID());
			incrementLoading();
			try {
				if (msReq instanceof MsClassRequest) {
					MsClassRequest req = (MsClassRequest) msReq;
					String srvClass = req.getClassName();
					MsRegEntryInfo regInfo = queryRegistry(req.getServiceKey());
					// When the registry entry names a non-empty implementation class, that class
					// overrides the one named in the request.
					if (regInfo != null && !ToolUtilities.isStringEmpty(regInfo.getServiceImplement())) {
						srvClass = regInfo.getServiceImplement();
					}
					Object o = createObjectInstance(srvClass);
					if (o != null) {
						retObj = ToolUtilities.callFunction(o, req.getFuncName(), req.getParams());
					} else {
						throw new Exception("Not support this service : " + srvClass);
					}
				} else {
					throw new Exception("Not support this service type : " + msReq.getClass().getSimpleName());
				}
			} catch (Throwable err) {
				throw new Exception("Failed to execute service [" + msReq.getServiceKey() + "] on "
						+ getMachineID(), err);
			} finally {
				MsTrackUtil.closeRequest(msReq);
				decrementLoading();
			}
		}finally {
			if(isNorthReq)
				MsTrackUtil.deleteNorthRequest(msReq.getRootID());
		}
	 	return retObj;
	}
	
	public boolean isFromNorth(String clusterCenter) throws Exception {
		// Returns true only on a member node whose cluster center machine key equals the given
		// value; every other case returns false.
		if(MsHelper.isMember()) {
			if(ToolUtilities.isStringEqual(MsEmbConsumer.getInstance().queryCenterInfo().getMachineKey(), clusterCenter)) {
				return true;
			}
		}
		return false;
	}
}
