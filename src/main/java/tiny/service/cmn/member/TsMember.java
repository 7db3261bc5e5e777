/*
 * Runs a cluster member. startService checks the config, registers this object as the TsMemberIntf
 * RPC service, and starts the RPC adapter, the TsMemberCache sync thread and a thread that keeps
 * reporting status to a servant. Every call to a servant goes through TsHelper.callServant with a
 * lambda on the remote interface. Track beans are queued in a LazyPool, which hands them back in
 * lists that are sent in one call. allocRpcClient connects to the least-loaded provider from the
 * option's route map, and drops and flags unhealthy ones as it retries.
 */
package tiny.service.cmn.member;

import cmn.util.Nulls;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.LogS;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcClient;
import com.telrito.nio.crpc.CRpcClientFactory;
import com.telrito.nio.crpc.CRpcServer;
import com.telrito.nio.crpc.CRpcUtil;
import com.telrito.nio.crpc.TsRequest;

import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tiny.service.cmn.TsAgentReport;
import tiny.service.cmn.TsHelper;
import tiny.service.cmn.TsHelperOp;
import tiny.service.cmn.TsMemberIntf;
import tiny.service.cmn.TsOption;
import tiny.service.error.TsNoProvideServiceException;
import tiny.service.error.TsNoValidProviderException;
import tiny.service.md.TsAlarm;
import tiny.service.plugin.TsPlugin;
import tiny.service.track.bean.AbsTsTrackBean;
import tiny.service.track.bean.TsTrackBean;
import tiny.service.track.bean.TsTrackEndBean;
import tiny.service.track.bean.TsTrackErrorBean;

public class TsMember implements TsMemberIntf{

    private static TsMember _me=null;
	
    public static synchronized TsMember get() {
        if(_me==null) {
            _me=new TsMember();
        }
        return _me;
    }
    
    protected TsMember() {
    }
	
    public static final String LOG="Ts Member";

    public void verifyConfig()throws Exception {
    	TsHelper.getChiefUri();
    	TsHelper.verifyMyUri();
    }

    /**
     * The config is checked before anything is registered or started, so a bad URI fails here with
     * nothing running. The started flag is set only after every step has succeeded.
     */
    public void startService()throws Exception{
    	this.verifyConfig();
    	TsHelperOp.setAsMember();
    	CRpcServer.registService(TsMemberIntf.class, this);
        TsRpcAdapter.get().init();
        TsMemberCache.get().start();
        _mainThread.start();
        TsHelperOp.setMemberStarted();
	}
	
	
	/**
	 * A failed report is logged and the loop goes on. The interval is read from the context on
	 * each pass (default 1000 ms), so it can change at runtime. An interrupt ends the thread for
	 * good.
	 */
	Thread _mainThread=new Thread("Member Report Status") {
		public void run() {
			this.setPriority(Thread.MAX_PRIORITY);
			while(true) {
				try{
					reportMyStatus();
				}catch(Throwable err) {
					ToolUtilities.error("Tiny Service","Failed to synchronize cluster machine",err);
				}
				try{
					this.sleep(
							MppContext.getLong(
									"tiny.service.member.report.interval",1000));
				}catch(InterruptedException intExp) {
					ToolUtilities.fatal("Tiny Service","Servant cache main thread was interrupted",intExp);
					return;
				}
			}
		}
	};
    
	/**
	 * The report is built once, before the servant call, so the lambda sends that same object.
	 */
	public void reportMyStatus()throws Exception{
		final TsAgentReport rpt=this.getAgentReport();
		TsHelper.callServant((rmt)->{
			rmt.reportAgentStatus(rpt);
			return null;
		});
	}
	
	public void reportAlarm(TsAlarm alarm)throws Exception{
		alarm.setSrcAgent(TsHelper.getMyUriText());
		TsHelper.callServant((rmt)->{
			rmt.reportAlarm(alarm);
			return null;
		});
	}
	
	/**
	 * These hold the last tags sent and the times of the last metric and pid sends. The starting
	 * value -1 makes the first report carry everything.
	 */
	volatile long lastReportStatic=-1;
	volatile long lastReportCpuMem=-1;
	volatile long lastPluginTag=-1;
	volatile long lastRegTag=-1;
	
	/**
	 * Loading is the plugin's system loading plus the RPC server's running count. A tag is sent
	 * only when it differs from the last one sent. Every 5000 ms both tags and the CPU, memory and
	 * thread metrics go out anyway, and the pid goes out every 30 s. For example, with calls at
	 * t=0, 1000 and 5000, the t=0 call sends everything, t=1000 sends only changed tags, and
	 * t=5000 sends the metrics again but not the pid.
	 */
	public TsAgentReport getAgentReport() {
		TsAgentReport rpt=new TsAgentReport();
		rpt.setAgentCode(TsHelper.getMyUriText());
		rpt.setLoading(TsPlugin.getPlugin().getSysLoading()+CRpcServer.getRunning());
		long newTag=ClassFactory.getCurrentPluginTag();
		if(lastPluginTag!=newTag) {
			rpt.setMyPluginTag(newTag);
			lastPluginTag=newTag;
		}
		long newRegTag=TsMemberCache.get().getRegistryTableTag();
		if(lastRegTag!=newRegTag) {
			rpt.setRegTableTag(newRegTag);
			lastRegTag=newRegTag;
		}
		long now=System.currentTimeMillis();

		if(now-lastReportCpuMem>=5000) {
			rpt.setMyPluginTag(newTag);
			rpt.setRegTableTag(newRegTag);
			rpt.setStartTime(ToolBasic.getProcessStartTime());
			rpt.setCpuAndMem(ToolBasic.getCpuAndMem());
			rpt.setJvmUseMem(ToolBasic.getMemoryUsed());
			rpt.setJvmMaxMem(ToolBasic.getMemoryMax());
			rpt.setThreadCount(ToolBasic.getThreadCount());
			lastReportCpuMem=now;
		}
		
		if(now-lastReportStatic>=30*1000) {
			rpt.setPid(ToolBasic.getProcessID());
			lastReportStatic=now;
		}
		return rpt;
	}
	
	/**
	 * A failure of the remote call is passed to ToolUtilities.throwRuntimeException inside the
	 * lambda. The result is unboxed to a long on return.
	 */
	public static long getPluginTag()throws Exception{
		Long tag=TsHelper.callServant((rmt)->{
			try {
				return  rmt.getPluginTag();
			}catch(Exception exp) {
				ToolUtilities.throwRuntimeException(exp);
				return -1L;
			}
		});
		return tag;
	}
	
	public static Map<String,byte[]> downloadPluginFromServant()throws Exception{
		Map<String,byte[]> map=TsHelper.callServant((rmt)->{
			try {
				return  rmt.downloadPlugin(false, null);
			}catch(Throwable err) {
				ToolUtilities.throwRuntimeException(err);
				return null;
			}
		});
		return map;
	}
	
	/**
	 * The loop ends only by returning a client or by throwing. Each unhealthy provider is removed
	 * from mapLoading, which is the map returned by prepareValidRoute, so that map must be
	 * mutable. The error message lists the URIs already tried when there were any.
	 */
	public CRpcClient allocRpcClient(Class intfClass,TsOption option)throws URISyntaxException,TsNoValidProviderException,Exception{
		
		Map<String,Integer> mapLoading=option.prepareValidRoute(intfClass.getName());
		List<String> failTried=new LinkedList<>();
		while(true) {
			if(CmnUtil.isObjectEmpty(mapLoading)) {
				if(CmnUtil.isObjectEmpty(failTried)) {
					throw new TsNoValidProviderException("There isn't valid provider for service : "+intfClass);
				}
				throw new TsNoValidProviderException(
						"There isn't valid provider for service : "+intfClass+
						" after tried invalid target : "+ToolBasic.logString(failTried, false));
			}
			// pick the provider with the lowest loading
			Map.Entry<String,Integer> minLoading=null;
			// Because the comparison is strict, a tie keeps the entry met first. For {a=3, b=1,
			// c=1} the pick is whichever of b and c the map iterates first.
			for(Map.Entry<String,Integer> ent:Nulls.get(mapLoading).entrySet()) {
				if(minLoading==null) {
					minLoading=ent;
					continue;
				}
				if(ent.getValue() <minLoading.getValue()) {
					minLoading=ent;
					continue;
				}
			}
			String uri=minLoading.getKey();
			try {
				return CRpcClientFactory.getInstance().connectClient(
						CmnUtil.buildWsUri(minLoading.getKey()),
						TsOption.getConnectTimeout(option));
			}catch(java.lang.Throwable err) {
				// Only an unhealthy remote leads to a retry with the next lowest loading. The URI
				// is also flagged in TsMemberCache, so peekServantList puts it last. Any other
				// error stops the search.
				if(CRpcUtil.isRemoteUnhealthyException(err)) {
					TsMemberCache.get().reportUnhealth(uri);
					mapLoading.remove(uri);
					failTried.add(uri);
					continue;
				}
				throw new TsNoProvideServiceException("Failed to allocate target machine",err);
			}
		}
	}

	public <T> T openService(Class<T> intfClass,TsOption option) throws Exception{
		return TsRpcAdapter.get().openTinyService(intfClass, option);
	}
	
	
	/**
	 * The path is relative to the working directory. The paging arguments are passed through to
	 * LogS unchanged.
	 */
	@Override
	public MultiPageResult<String> readLastOutput(int startLine,int lastLineCount)throws Exception{
		return LogS.readLastLog(
				"logs/output.log",
				startLine,
				lastLineCount);
	}
	
	/**
	 * The exit runs on a separate thread after a short sleep, which lets this RPC method return to
	 * the caller before System.exit(0) ends the process.
	 */
	@Override
	public void killMyself() {
		ToolUtilities.error("Killed by remote RPC command from : "+CRpcServer.getCurrentRemoteAddress());
		new Thread("Kill Myself") {
			public void run() {
				ToolUtilities.sleep(1);
				System.exit(0);
			}
		}.start();
	}
	
	/**
	 * Each list the pool hands to handle is sent to a servant in one reportTrack call. A failure
	 * is logged and not rethrown to the pool.
	 */
	LazyPool<AbsTsTrackBean> _lazyTrack=new LazyPool<AbsTsTrackBean>(500) {
		public void handle(List<AbsTsTrackBean> lstTrack) {
			try {
				TsHelper.callServant((rmt)->{
					try {
						rmt.reportTrack(lstTrack);
					}catch(Exception exp) {
						ToolUtilities.throwRuntimeException(exp);
					}
					return null;
				});
			}catch(Exception exp) {
				ToolUtilities.error(
						TsMember.LOG, 
						"Failed to report track data", exp);
			}
		}
	};
	
	/**
	 * A single bean is added on its own and several are added as one list. An empty call takes the
	 * list branch with an empty list.
	 */
	public void reportTrack(AbsTsTrackBean ...lstTrack) throws Exception{
		if(lstTrack.length==1) {
			this._lazyTrack.add(lstTrack[0]);
		}else {
			this._lazyTrack.add(ToolUtilities.newArrayList(lstTrack));
		}
	}
	
	/**
	 * A null target means a local call, so the target URI is this member's own URI. A parent
	 * request adds the caller's service name and interface key. The bean is queued rather than
	 * sent at once, and it is returned so that a later error can be tied to it.
	 */
	public TsTrackBean reportTrackStart(TsRequest parentReq,TsRequest req,CRpcClient target)throws Exception {
		TsTrackBean bean=TsTrackBean.newStartBean(
				req, 
				target==null?TsHelper.getMyUriText():target.getUri().toString()
		);
		bean.setSrcAgent(TsHelper.getMyUriText());
		bean.setStartTime(System.currentTimeMillis());
		
		if(parentReq!=null) {
			bean.setPService(parentReq.getClassName());
			bean.setPInterface(
					TsHelperOp.getInterfaceKey(
							parentReq.getClassName(),
							parentReq.getFunction())
			);
		}
		
		this.reportTrack(bean);
		return bean;
	}
	
	/**
	 * The caller passes in startTime, usually the start bean's, so the end bean holds both times.
	 */
	public TsTrackEndBean reportTrackEnd(TsRequest req,CRpcClient target,long startTime)throws Exception {
		TsTrackEndBean bean=TsTrackEndBean.newEndBean(
				req, 
				target==null?TsHelper.getMyUriText():target.getUri().toString(),
				startTime);
		bean.setEndTime(System.currentTimeMillis());
		this.reportTrack(bean);
		return bean;
	}
	
	/**
	 * The error bean is built from the start bean, so it refers to the same call.
	 */
	public TsTrackErrorBean reportTrackError(TsTrackBean startBean,Throwable err)throws Exception{
		TsTrackErrorBean bean=TsTrackErrorBean.newErrorBean(startBean, err);
		this.reportTrack(bean);
		return bean;
	}
}
