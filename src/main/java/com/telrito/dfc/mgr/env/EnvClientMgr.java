/*
 * Keeps a client-side cache of env trees in step with the server. The singleton's constructor
 * fills the whole cache, then registers _evtLsnr for four server env events. OnEnvChanged turns
 * each event into an env name and pushes it into _lazyRebuild, which rebuilds the named envs in
 * batches and then queues _lazyRebuildAll to run a full checkAndRebuild later. prepareEnvRC fills
 * a TRuntimeContext with the globals scripts expect. getEnvVars serves variables from the cache,
 * except for SubjectView envs, which are asked of the server.
 */
package com.telrito.dfc.mgr.env;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DfcServerWrapper;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

import org.mvel2.OpTime;

/**
 * EnvTree客户端缓存
 * <p>
 * 1、接收服务端EnvMO变化通知，然后更新本地缓冲
 * @see EnvChangeListener
 * <br>
 * <p>
 * 2、有变化的Env单独重建后，再延迟做一次全面的检查和重建
 * <br>
 * <p>
 */
public class EnvClientMgr extends EnvAgentMgr implements EnvBasicIntf {
    public static final String LOG = "Env Client Cache";
    
    public static EnvClientMgr _instance = null;
	public static synchronized EnvClientMgr  getInstance() {
		if(_instance == null) {
			_instance = new EnvClientMgr();
		}
		return _instance;
	}
    
    //------------------------------------------------------
    protected EnvClientMgr() {
        // The pool and listener fields are initialised after super() returns and before the
        // statements below, so _evtLsnr already exists when it is registered and the cache is
        // filled before any event can arrive.
        super();
        
        // 加载全部MO到缓冲
        try {
			rebuildAllCache();
		} catch (Exception exp) {
			ToolUtilities.fatal(LOG, exp);
		}
        
        // 先移除旧的监听，避免重复注册
        EvtNotifyReceiver.getInstance().removeListener(AllSrvEvents.ENV_MO_CREATED , _evtLsnr);
        EvtNotifyReceiver.getInstance().removeListener(AllSrvEvents.ENV_MO_DELETED , _evtLsnr);
        EvtNotifyReceiver.getInstance().removeListener(AllSrvEvents.ENV_VAR_DELETED , _evtLsnr);
        EvtNotifyReceiver.getInstance().removeListener(AllSrvEvents.ENV_VAR_UPDATED , _evtLsnr);
        
        // 服务端事件
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENV_MO_CREATED , _evtLsnr);
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENV_MO_DELETED , _evtLsnr);
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENV_VAR_DELETED , _evtLsnr);
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENV_VAR_UPDATED , _evtLsnr);
        
        _lazyRebuild.setName("Synchronize env cache");
        _lazyRebuildAll.setName("Reload all env cache");
        _lazyRebuildAll.setPriority(Thread.MIN_PRIORITY);
    }
    
    
    public class EnvChangeListener extends GuiEventListener{
        public boolean handleEvent(GuiEvent evt) {
            OnEnvChanged(evt);
            return false;
        }
        public Component getBindComponent() {
            return CNClientUtil.getTopoWindow();
        }
    }
    //--------------------------------------------------------------------------------------------
    
    
    
    
    
    /**
     * 定时同步EnvTree的rebuild任务
     */
    protected LazyPool<String> _lazyRebuild = new LazyPool<String>(500) {
        // Receives the names queued since the last run. An empty or null name means the event
        // carried no env, so the whole batch becomes one checkAndRebuild and the other names are
        // dropped. Otherwise the TreeSet removes repeats: a batch of A, B, A rebuilds A and B once
        // each, in sorted order, and then queues a timestamp so that _lazyRebuildAll later runs a
        // full check.
        public void handle(List<String> objects) {
            if( objects == null) return;
            boolean rebuildAll = false;
            Set<String> needRebuild = new TreeSet<String>();
            for(String s : objects) {
                if(ToolUtilities.isStringEmpty(s)) {
                    rebuildAll = true;
                    break;
                }
                needRebuild.add(s);
            }
            try {
                if(rebuildAll) {
                    checkAndRebuild();
                }else {
                    for(String s : needRebuild) {
                        rebuildOneEnv(s);
                    }
                    if( ! ToolUtilities.isObjectEmpty(needRebuild) )
                        _lazyRebuildAll.add(System.currentTimeMillis());
                }
                
            } catch (Exception exp) {
                // Errors are logged, not rethrown, so later batches still run; a failure in
                // rebuildOneEnv skips the remaining names of this batch.
                ToolUtilities.error(LOG, exp);
            }
        }
    };
    
    /**
     * 延迟30秒全面刷新一次
     */
    protected LazyPool _lazyRebuildAll= new LazyPool(30000L) {
        @SuppressWarnings("unchecked")
        public void handle(List objects) {
            try {
                checkAndRebuild();
            } catch (Exception exp) {
                ToolUtilities.error(LOG, exp);
            }
        }
    };
    //--------------------------------------------------------------------------------------------
    
    
    
    
    
    /**
     * 监听Env变化事件，把相关的Env交给_lazyRebuild
     */
    protected EnvChangeListener _evtLsnr = new EnvChangeListener();
    /**
     * Takes the env name from the event payload, at position 1 for MO created or deleted events
     * and at position 3 for variable deleted or updated events. Any other key leaves sEnv null,
     * which _lazyRebuild treats as a request for a full rebuild.
     */
    protected void OnEnvChanged(GuiEvent evt) {
        // 返回该变量所在的ENV环境，直接代表了原来的MO在什么环境内
        String sEnv = null;
        if( ToolUtilities.isStringEqual(evt.getKey() , AllSrvEvents.ENV_MO_CREATED)
            || ToolUtilities.isStringEqual(evt.getKey() , AllSrvEvents.ENV_MO_DELETED) ) {
            sEnv = (String)evt.getString(1); // ENV_MO_CREATED 返回的就是ENV的名字
        } else if( ToolUtilities.isStringEqual(evt.getKey() , AllSrvEvents.ENV_VAR_DELETED)
                || ToolUtilities.isStringEqual(evt.getKey() , AllSrvEvents.ENV_VAR_UPDATED) ) {
            sEnv = (String)evt.getString(3); // ENV_VAR_DELETED 返回的就是ENV的名字
        }
        //  任何的改动一律更新最新结果，sEnv为空时全部重建
        _lazyRebuild.add(sEnv );
    }
    //--------------------------------------------------------------------------------------------
    
    
    
    
    
    @Override
    protected dfcIntf getDfcIntf() {
    	try {
			return dfcutil.getDfcIntf();
		} catch (Exception exp) {
			ToolUtilities.error(LOG, exp);
			ToolUtilities.throwRuntimeException(exp);
		}
    	return null;
    }
    
    /**
     * 基础的EnvMO拦截器在客户端的实现 
     */
    @Override
    public TRuntimeContext prepareEnvRC(TRuntimeContext RC, EnvMO envMo, OpTime appOptime, boolean isNeedBasicEnvParams)
    		throws Exception {
    	if(RC == null) return RC;
    	
    	// 将 SubjectView 数据添加到 RC中
    	SVSubject svSubject = null;
    	// For SubjectView envs the owning subject is fetched by the env's parent path and exposed
    	// as $SV_MOD_SUBJECT$. It is also passed to DfcServerWrapper below, which otherwise gets
    	// null.
    	boolean isInSv = (envMo instanceof SVEnvMo);
    	if(isInSv) {
    		try {
				svSubject = (SVSubject)getDfcIntf().getMo(envMo.getPDN());
				RC.putGlobalParam("$SV_MOD_SUBJECT$", svSubject);
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
    	}
    	
    	// 将 EnvMO 的拦截器信息
    	RC.putGlobalParam("$dfc$", new DfcServerWrapper(getDfcIntf(), svSubject));
        RC.putGlobalParam("$op_time$",appOptime);
        RC.putGlobalParam("$ALL_ENV$", new AllEnvAccessor(getDfcIntf(), RC));
        
        // A $period$ already set by the caller is kept; only a missing one defaults to
        // PERIODIC_DAY.
        DCorePeriodic period = (DCorePeriodic)RC.getGlobalParam("$period$");
        if(period == null) {
            period = DCorePeriodic.PERIODIC_DAY;
            RC.putGlobalParam("$period$", period);
        }
        
        // With basic params, the env's parameters are computed against the context's current
        // globals and merged in, but only when the env is in the cache. Without them, only
        // $ENV_TAG_ID$ is added.
        if(isNeedBasicEnvParams) {
        	if(envMo != null) {
        		Env env = getCachedEnv(envMo.getName());
        		if(env != null) {
        			Map<String, Object> mapParams = getEnvParams(envMo.getName(), RC.getGlobalParams());
        			RC.putGlobalParams(mapParams);
        		}
        	}
        }else {
        	RC.putGlobalParam("$ENV_TAG_ID$",getDfcIntf().getEnvTagID());
        }
        
        if(isInSv) {
        	// The merge may return a different context object, so callers must use the returned
        	// value rather than the one they passed in.
        	RC = getDfcIntf().mergeEnvRC(RC, (SVEnvMo)envMo);
        }
    	
    	return RC;
    }
    
    /**
     * SubjectView中的Env向服务端查询，其余的从本地缓冲读取
     * {@inheritDoc}
     */
    public List<EnvVariable> getEnvVars(EnvMO env) throws Exception {
        // env must be non-null, because a null skips the instanceof branch and then fails at
        // getName. A non-SubjectView env that is missing from the cache yields null, not an empty
        // list.
        if(env instanceof SVEnvMo) {
            return getDfcIntf().getEnvVars(env);
        }
        
        Env envC = getCachedEnv(env.getName());
        return envC == null ? null : envC.getAllVars();
    }
    
}
