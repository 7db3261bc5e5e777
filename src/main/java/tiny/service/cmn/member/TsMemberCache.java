/*
 * Keeps a member's local view of the cluster, refreshed by one background thread: the servant
 * list, the registry table, and per-agent loading. The servant list is also saved to
 * conf/servant.cache so it can be used when the chief and servants can't be reached. Loading is
 * updated from deltas after a time mark, with a periodic full reload. Alongside it the class keeps
 * a set of unhealthy URIs and per-URI virtual loading. A full sync clears both, and a delta sync
 * clears them for each agent it reports. start must be called once to run the thread.
 */
package tiny.service.cmn.member;

import cmn.util.AutoLock;
import cmn.util.Nulls;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import tiny.service.cmn.ClusterLoadingData;
import tiny.service.cmn.TsConst;
import tiny.service.cmn.TsHelper;
import tiny.service.cmn.TsRegEntryInfo;
import tiny.service.cmn.TsRegistryTable;
import tiny.service.md.TsAgentDo;

public class TsMemberCache {

    public static final String LOG="Tiny Service Cluster Cache";
	
	protected static TsMemberCache _me;
	public static synchronized TsMemberCache get() {
		if(_me==null) {
			_me=new TsMemberCache();
		}
		return _me;
	}
	protected TsMemberCache() {}

	void start() throws Exception{
		_mainThread.start();
	}
	
	/**
	 * Each of the three tasks has its own try, so one failure doesn't skip the others. A timer is
	 * updated only on success, so a failed task runs again on the next pass. The timers start at
	 * -1, so every task runs on the first pass. A pass that does a full loading sync does no delta
	 * sync.
	 */
	Thread _mainThread=new Thread("Servant Cache On Member") {
		public void run() {
			long syncServant=-1;
			long syncRegTable=-1;
			long fullSyncLoading=-1;
			while(true) {
				
				long now=System.currentTimeMillis();
				
				try {
					if(now-syncServant>=TsConst.getSyncServantInterval()) {
						synchServantList();
						syncServant=System.currentTimeMillis();
					}
				}catch(Throwable err) {
					ToolUtilities.error(LOG,"Failed to synchronize servant list",err);
				}
				
				try {
					if(now-syncRegTable>=
							MppContext.getLong(
									"tiny.service.member.sync.reg.table.interval", 2000)) {
						syncRegistryTable();
						syncRegTable=System.currentTimeMillis();
					}
				}catch(Throwable err) {
					ToolUtilities.error(LOG,"Failed to synchronize registry table from ",err);
				}
				
				try {
					if(now-fullSyncLoading>=TsConst.getFullSyncLoadingInterval()) {
						fullSyncLoading();
						fullSyncLoading=System.currentTimeMillis();
					}else {
						syncLoading();
					}
				}catch(Throwable err) {
					ToolUtilities.error(LOG,"Failed to synchronize loading of all machine",err);
				}
				
				try {
					this.sleep(TsConst.getSyncLoadingInterval());
				}catch(InterruptedException intExp) {
					ToolUtilities.fatal(LOG,"Servant cache on member main thread was interrupted",intExp);
					return;
				}
			}
		}
	};
	
	
	
	protected TsRegistryTable _regTable=null;
	
	/**
	 * The current time tag is sent to the servant. A null reply leaves the table in place, so an
	 * unchanged table costs no transfer.
	 */
	protected void syncRegistryTable()throws Exception {
		
		long nowTag=TsRegistryTable.getTimeTag(_regTable);
		
		TsRegistryTable newTable=TsHelper.callServant((rmt)->{
			return rmt.getRegistryTable(nowTag);
		});
		
		if(newTable!=null) {
			this._regTable=newTable;
			if(TsConst.DEBUG_PUBLISH_REG_TABLE) {
				CmnUtil.out("Synchronize registry table with servant : "+ToolBasic.logString(_regTable, 20, false));
			}
		}
	}
	
	public TsRegistryTable getRegistryTable() {
		return this._regTable;
	}
	
	public TsRegEntryInfo getRegistryEntry(String serviceKey) {
		TsRegistryTable tbl=getRegistryTable();
		return tbl==null?null:tbl.get(serviceKey);
	}
	
	/**
	 * This returns -1 while no table is held. Since TsMember.lastRegTag also starts at -1, no
	 * registry tag is reported until a table arrives.
	 */
	public long getRegistryTableTag() {
		try {
			return this._regTable.getTimeTag();
		}catch(java.lang.Throwable exp) {
			return -1;
		}
	}
	
	
	/**
	 * This is the highest lastReportTime seen so far. syncLoading passes it to the servant so only
	 * newer entries come back.
	 */
	protected volatile long _maxTime=-1;
	
	protected volatile ConcurrentHashMap<String,Integer> _mapLoading=new ConcurrentHashMap<>();
	
	/**
	 * Each reported agent gets its new loading, is cleared from the unhealthy set, and has its
	 * virtual loading reset. For example, with _maxTime 100 and entries reported at 120 and 150,
	 * _maxTime becomes 150.
	 */
	public void syncLoading()throws Exception{
		
		final ClusterLoadingData loading=TsHelper.callServant((rmt)->{
			ClusterLoadingData ld= rmt.getClusterLoading(_maxTime);
			if(TsConst.DEBUG_SYNC_LOADING) {
				CmnUtil.out("DELTA sync loading from servant ("+CRpcUtil.getRemoteUri(rmt)+") : "+ld);
			}
			return ld;
		});
		
		if(loading == null || CmnUtil.isObjectEmpty(loading.getLstLoading())) {
			return;
		}else {

			for(final TsAgentDo o: Nulls.get(loading.getLstLoading())) {
				_mapLoading.put(o.getCode(),o.getLoading());
				reportHealth(o.getCode());
				resetVirtualLoading(o.getCode());
				
				_maxTime=Math.max(_maxTime, o.getLastReportTime());

			}
		}
	}
	
	public ConcurrentHashMap<String, Integer> getLoadingMap() {
		return _mapLoading;
	}
	
	/**
	 * This returns a plain copy, so callers such as route selection can remove entries without
	 * touching the shared map.
	 */
	public HashMap<String,Integer> peekLoadingMap(){
		return new HashMap(Nulls.get(_mapLoading));
	}
	
	public Integer getPhyLoading(String agtCode) {
		return getLoadingMap().get(agtCode);
	}
	
	/**
	 * A fresh map is filled and then swapped in, so readers never see a half-filled map, and
	 * agents missing from the reply drop out. A null reply empties the map and sets _maxTime to 0,
	 * but a non-null reply can only raise _maxTime.
	 */
	public void fullSyncLoading()throws Exception{
		final ClusterLoadingData loading=TsHelper.callServant((rmt)->{
			ClusterLoadingData ld= rmt.getClusterLoading(-1);
			if(TsConst.DEBUG_SYNC_LOADING) {
				CmnUtil.out("FULL sync loading from servant ("+CRpcUtil.getRemoteUri(rmt)+") : "+ld);
			}
			return ld;
		});
		if(loading==null) {
			_mapLoading.clear();
			_maxTime=0;
		}else {
			ConcurrentHashMap<String,Integer> mapLoading=new ConcurrentHashMap<>();
			for(final TsAgentDo o: Nulls.get(loading.getLstLoading())) {
				mapLoading.put(o.getCode(),o.getLoading());
				_maxTime=Math.max(_maxTime, o.getLastReportTime());
			}
			_mapLoading=mapLoading;
		}
		clearVirtualLoading();
		clearUnhealth();
	}

	
	protected List<String> _lstServantCache=null;
	
	/**
	 * The list comes from the local servant when one runs in this process, otherwise from the
	 * chief. On failure the disk copy is loaded only if nothing is held in memory, and read errors
	 * are ignored. The original error is then rethrown so the thread logs it and retries.
	 */
	protected void synchServantList()throws Exception{
		try {
			List<String> lstCache=null;
			if(TsHelper.isServantStarted()) {
				lstCache= TsHelper.getLocalServantIntf().getServantList();
			}else {
				lstCache= TsHelper.getChiefIntf().getServantList();
			}
			this._lstServantCache=lstCache;
			this.saveFile(lstCache);
		}catch(Throwable err) {
			// fall back to the servant list cached on disk
			try {
				if(this._lstServantCache==null) {
					this._lstServantCache=this.loadFile();
				}
			}catch(IOException e) {}
			ToolUtilities.throwException(err);
		}
	}
	
	/**
	 * Each servant is written on its own line, the format that loadFile reads back line by line.
	 */
	public void saveFile(List<String> lstCache)throws UnsupportedEncodingException, IOException {
		StringBuffer sb=new StringBuffer();
		for(String s:Nulls.get(lstCache)) {
			sb.append(s).append("\n");
		}
		ToolUtilities.saveFileUtf8("conf/servant.cache", sb.toString(), false);
	}
	
	/**
	 * This returns null when the file can't be read, which leaves _lstServantCache null.
	 */
	public List<String> loadFile()throws IOException {
		if(!CmnUtil.isFileReadable("conf/servant.cache")) {
			return null;
		}
		return ToolUtilities.readFileLines("conf/servant.cache","UTF-8");
	}
	
	/**
	 * Shuffling spreads calls across healthy servants. Unhealthy ones are kept as a last resort at
	 * the end, in HashSet order. For example, from [s1, s2, s3] with s2 unhealthy, the result is
	 * s1 and s3 in random order, followed by s2.
	 */
	public List<String> peekServantList(boolean shuffle){
		List<String> lstRet=new LinkedList<>();
		Set<String> lstUnhealth=new HashSet<>();

		// healthy servants first in random order, unhealthy ones at the end
		for(String s:Nulls.get(this._lstServantCache)) {
			if(this.isUnhealth(s)) {
				lstUnhealth.add(s);
				continue;
			}
			lstRet.add(s);
		}
		Collections.shuffle(lstRet);
		lstRet.addAll(lstUnhealth);
		return lstRet;
	}
	
	
	/**
	 * This maps each URI to the time it was marked unhealthy. Only the keys are read here.
	 */
	ConcurrentHashMap<String,Long> _unhealth=new ConcurrentHashMap<>();
	
	public void reportUnhealth(String uri) {
		this._unhealth.put(uri, System.currentTimeMillis());
	}

	public void reportHealth(String uri) {
		this._unhealth.remove(uri);
	}
	
	public boolean isUnhealth(String uri) {
		return this._unhealth.containsKey(uri);
	}
	
	/**
	 * This returns a live key view, so later marks and clears show up in it.
	 */
	public Set<String> getUnhealthList(){
		return this._unhealth.keySet();
	}
	
	public void clearUnhealth() {
		this._unhealth.clear();
	}

	
	/**
	 * This plain HashMap is read and written only while holding _lcVir.
	 */
	Map<String,Integer> _virLoading=new HashMap<String,Integer>();
	
	ReentrantLock _lcVir=new ReentrantLock();
	/**
	 * A null URI or a zero delta does nothing. Counts are keyed by uri.toString(), so
	 * getVirtualLoading must get that same string. For example, incrementing by 2 and then calling
	 * decVirtualLoading with 1 leaves 1.
	 */
	public void incVirtualLoading(URI uri,int plusDelta) {
		if(uri==null || plusDelta==0) {
			return ;
		}
		String sUri=uri.toString();
		try(AutoLock lc=AutoLock.lock(_lcVir)){
			int r=ToolUtilities.getInteger(_virLoading.get(sUri), 0);
			_virLoading.put(sUri, r+plusDelta);
		}
	}
	
	public void decVirtualLoading(URI uri,int delta) {
		this.incVirtualLoading(uri, -1*delta);
	}

	public int getVirtualLoading(String agt) {
		try(AutoLock lc=AutoLock.lock(_lcVir)){
			return ToolUtilities.getInteger(_virLoading.get(agt), 0);
		}
	}
	
	public void resetVirtualLoading(String agt) {
		try(AutoLock lc=AutoLock.lock(_lcVir)){
			_virLoading.remove(agt);
		}
	}
	public void clearVirtualLoading() {
		try(AutoLock lc=AutoLock.lock(_lcVir)){
			_virLoading.clear();
		}
	}
}
