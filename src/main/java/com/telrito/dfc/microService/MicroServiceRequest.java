/*
 * Serves as the base request for a microservice call, with subclasses naming the service type, key
 * and interface. It carries the settings for tracking and retry, the source and target agents, the
 * session, the parent service and interface in the call chain, and the routing hints. Each setter
 * returns this, so calls can be chained. clone copies every base field into a new instance of the
 * runtime class, and subclasses add their own fields on top.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.ToolUtilities;
import com.telrito.ms.tool.CmnUtil;

import java.io.Serializable;

/**
 * 微服务请求, 可调用Json服务, 或 调用流程定义中的服务
 *
 */

public abstract class MicroServiceRequest implements Serializable {
	private static final long serialVersionUID = 4975944663139752854L;

	/**轨迹跟踪, 即记录服务执行成功失败日志等信息*/
	boolean enableTrack = true; 
	
	/** 失败重试次数 */
	int retryTime = 3;           
	
	/** 失败重试间隔 ms*/
	long retryInterval = 1000;   
	
	/**
	 * The agent IDs where the request comes from and where it goes; the bridge service sets the
	 * source to the local machine ID.
	 */
	String _srcAgentId;
	String _dstAgentId;
	
	boolean useLocalSimulator = false; //是否只运行模拟器, 不进行服务注册及网络调用
	/**
	 * The session is shared by reference with clones, and getRootID reads the root ID from it.
	 */
	MsSession _session;
	/**
	 * Set by the caller through setStartTime; the bridge service stamps it with
	 * System.currentTimeMillis().
	 */
	long _startTime;
	/** 当前调度链上一级服务名 */
	String _pService;
	String _pInterface;
	String _centerMachine; //请求服务的地址 , 为null 则不处理


	/**  路由指定  */
	String _routeID;
	String _routeRegex;
	
	public abstract String getServiceType();
	public abstract String getServiceKey();
	public abstract String getServiceInterface();	
	
	public MsSession getSession() {
		return _session;
	}

	public MicroServiceRequest setSession(MsSession session) {
		this._session = session;
		return this;
	}

	public int getRetryTime() {
		return retryTime;
	}

	public MicroServiceRequest setRetryTime(int retryTime) {
		this.retryTime = retryTime;
		return this;
	}
	
	
	/**  路由指定  */
	public String getRouteID() {
		return _routeID;
	}
	public MicroServiceRequest setRouteID(String routeID) {
		this._routeID = routeID;
		return this;
	}
	/**  路由指定  */
	public String getRouteRegex() {
		return _routeRegex;
	}
	/**
	 * 设置 路由表达式;  只有routeID和routerRegex不都为空时 路由配置才生效
	 * 1.用ID 直接指定用哪个dll执行
	 * 2.用正在表达式, 选取满足 Regex 的MS中最空闲一个执行
	 * 3.当routeID与routerRegex不都为空时, 优先使用ID;  用Regex获取一个dll, 放routeID, 让其他agent也使用
	 */
	public MicroServiceRequest setRouteRegex(String routeRegex) {
		this._routeRegex = routeRegex;
		return this;
	}	
	/** 该方法用于判断  是否有 路由指定 */
	public boolean hasRoute() {
		// True when either value is non-empty; the ID takes precedence over the regex, as the
		// setRouteRegex note says.
		if (!CmnUtil.isStringEmpty(getRouteID()) || !CmnUtil.isStringEmpty(getRouteRegex())) {
			return true;
		}		
		return false;
	}


	/**
	 * 是否用本客户端的模拟器运行
	 */
	public boolean isUseLocalSimulator() {
		return useLocalSimulator;
	}
	public MicroServiceRequest setUseLocalSimulator(boolean useLocalSimulator) {
		this.useLocalSimulator = useLocalSimulator;
		return this;
	}
	
	public long getRetryInterval() {
		return retryInterval;
	}

	public MicroServiceRequest setRetryInterval(long retryInterval) {
		this.retryInterval = retryInterval;
		return this;
	}

	public boolean isEnableTrack() {
		return enableTrack;
	}

	public MicroServiceRequest setEnableTrack(boolean enableTrack) {
		this.enableTrack = enableTrack;
		return this;
	}

	public long getStartTime() {
		return _startTime;
	}

	public MicroServiceRequest setStartTime(long startTime) {
		this._startTime = startTime;
		return this;
	}	
	
	public String getPService() {
		return _pService;
	}
	public MicroServiceRequest setPService(String pService) {
		_pService = pService;
		return this;
	}
	public String getPInterface() {
		return _pInterface;
	}
	public MicroServiceRequest setPInterface(String pInterface) {
		_pInterface = pInterface;
		return this;
	}


	public String getSrcAgentId() {
		return _srcAgentId;
	}


	public MicroServiceRequest setSrcAgentId(String srcAgentId) {
		this._srcAgentId = srcAgentId;
		return this;
	}


	public String getDstAgentId() {
		return _dstAgentId;
	}


	public MicroServiceRequest setDstAgentId(String dstAgentId) {
		this._dstAgentId = dstAgentId;
		return this;
	}
	
	public String getCenterMachine() {
		return _centerMachine;
	}


	public MicroServiceRequest setCenterMachine(String centerMachine) {
		this._centerMachine = centerMachine;
		return this;
	}


	/**
	 * Builds the copy through getClass().newInstance(), so every subclass needs an accessible
	 * no-argument constructor. References such as the session are shared, not copied. Any failure
	 * is rethrown through throwRuntimeException.
	 */
	public Object clone() {
		MicroServiceRequest o = null;
		try {
			o = (MicroServiceRequest)this.getClass().newInstance();
			o._srcAgentId = this._srcAgentId;
			o._dstAgentId = this._dstAgentId;
			o.enableTrack = this.enableTrack;
			o.retryInterval = this.retryInterval;
			o.retryTime = this.retryTime;
			o._startTime = this._startTime;
			o._session = this._session; 
			o._pService = this._pService;
			o._pInterface = this._pInterface;
			o.useLocalSimulator = this.useLocalSimulator;
			o._centerMachine = this._centerMachine;
			o._routeID = this._routeID;
			o._routeRegex = this._routeRegex;
		} catch(Throwable exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
		return o;
	}
	
	/**
	 * Returns null when no session is attached, and otherwise gives the session's root ID.
	 */
	public String getRootID() {
		return getSession() == null ? null : getSession().getRootID();
	}
}
