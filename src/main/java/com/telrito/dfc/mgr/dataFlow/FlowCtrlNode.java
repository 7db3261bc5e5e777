/*
 * Models one node of a flow graph and executes it. Each node holds a name, a type, a join type,
 * outgoing transitions, revoke paths, an optional goto target, handler configs, a layout rectangle
 * and string properties, and can write all of these to a dom4j element. `run` registers the node
 * with the FlowRuntimeContext and calls `_run`. Under the node's own lock, `_run` applies the
 * already-run and join checks, passes on an ignore-process result from the previous node, runs the
 * handlers and picks the successors. After releasing the lock it hands the successors to
 * `transitToNextNode`, which runs them in sequence, or through `runParallelNode` for fork and
 * start nodes. The result of each run is kept on the node instance, where successors read it as
 * `lastNode.getRuntimeResult()`. A GotoException below `run` leads to `gotoBranch`, which resets
 * the goto target and everything after it, then re-enters the target.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.google.gson.Gson;
import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.common.util.SimplePoolRunnable;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ThreadPool;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowNodeResultIntf;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.LastStepException;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.ResultObject;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Flow node details implement
 * 
 *
 */
public class FlowCtrlNode implements Serializable,Comparable<FlowCtrlNode>{
	private static final long serialVersionUID = 6721497485203259026L;
	public static final String LOG = "ETL FLOW";
	public static final String START_NODE_NAME = "start";
	public static final String END_NODE_NAME = "end";
	
	/**
	 * Type values stored in m_sType; `saveFCXml` also uses them as XML element names.
	 */
	public static final String s_TYPE_START = "start";
	public static final String s_TYPE_END = "end";
	public static final String s_TYPE_NORMAL = "node";
	public static final String s_TYPE_FORK = "fork";
	public static final String s_TYPE_JOIN = "join";
	public static final String s_TYPE_DECISION = "decision";
	/**
	 * The only two values `setJoinType` accepts.
	 */
	public static final String s_JOIN_TYPE_ANY = "any";
	public static final String s_JOIN_TYPE_ALL = "all";
	public static final Exception s_LAST_STEP_EXCEPTION = new Exception("LAST_STEP_EXCEPTION");
	
	/**
	 * Attribute and child element names written by `saveFCXml` and the save helpers.
	 */
	public static String XML_NAME = "name";
	public static String XML_DESC = "desc";
	public static String XML_JOIN_TYPE = "join_type";
	public static String XML_RECT = "rect";
	public static String XML_OPTION = "option";
	public static String XML_SCRIPT = "script";
	public static String XML_PROPERTY = "property";
	
	/**
	 * Identifies the node inside its Flow: `getNextNodes` and `gotoBranch` resolve successors by
	 * this name, FRC tracks running threads by it, and `compareTo` orders on it.
	 */
	protected String m_sName = "";
	protected String m_sDesc = "";
	protected String m_sScript = "";
	protected Flow m_Flow = null;
	
	/**
	 * `isFork`, `isStart`, `isEnd` and `isDecision` compare this ignoring case, while `isJoinNode`
	 * goes through ToolUtilities.isStringEqual.
	 */
	protected String m_sType = s_TYPE_NORMAL;
	
	/**
	 * Outgoing edges: each conf's next node is a successor's name, and its option is the label
	 * matched by `getTransitionByOption`.
	 */
	protected List<FlowTransitionConf> m_lstTransition = new ArrayList<FlowTransitionConf>();
	/**
	 * Revoke paths share the FlowTransitionConf shape; this class stores, queries and saves them,
	 * but `run` does not follow them.
	 */
	protected List<FlowTransitionConf> m_lstRevoke =  new ArrayList<FlowTransitionConf>();
	/**
	 * Target used by `gotoBranch`; when this is null, a GotoException ends in an Exception asking
	 * for a goto branch.
	 */
	protected FlowTransitionConf m_Goto =  null;
	/**
	 * Handlers run in list order by `runAllHandler`; an empty or null list falls back to the
	 * flow's default global handler.
	 */
	protected List<FlowHandlerConf> m_lstHandler = new ArrayList<FlowHandlerConf>();
	
	/**
	 * Outcome of the latest run; `throwErrorBrach` sets a LastStepException here, and a
	 * successor's `_run` reads it through `lastNode`.
	 */
	protected ResultObject m_RuntimeResult = null;
	
	protected List m_lstRuntime_JoinThread = new ArrayList();
	
	/**
	 * Layout rectangle, written as JSON by `saveFCXml` and copied by `clone`.
	 */
	protected Rectangle m_Rect =null;
	
	/**
	 * Created lazily by `setProperty`; until then `getProperty` returns null.
	 */
	protected HashMap<String, String> m_Prop = null;
 
	/**
	 * Defaults to "all", so a node waits for every predecessor unless it is set to "any".
	 */
	protected String m_sJoinType = s_JOIN_TYPE_ALL;

	/**
	 * NORMAL makes `_run` apply the already-run and join checks; GOTO skips them so a goto target
	 * runs again.
	 */
	public enum JUMP_FLAG {
		NORMAL, GOTO
	};
	
	/**
	 * Required by `clone`, which builds the copy through `getClass().newInstance()`, so subclasses
	 * need an accessible no-argument constructor too.
	 */
	public FlowCtrlNode() {
	}
	
	public FlowCtrlNode(String sName){
		m_sName = sName;
	}
	
	public void setRuntimeResult(ResultObject res){
		m_RuntimeResult = res;
	}
	
	public ResultObject getRuntimeResult(){
		return m_RuntimeResult;
	}

	/**
	 * Returns the live map, or null, so edits made through it change this node.
	 */
	public HashMap<String, String> getProperties() {
		return m_Prop;
	}
	
	public String getProperty(String key) {
		if(m_Prop == null){
			return null;
		}
		return m_Prop.get(key);
	}
	
	public void setProperties(HashMap<String, String> prop) {
		this.m_Prop = prop;
	}
	
	public void setProperty(String key,String v) {
		if(m_Prop == null){
			m_Prop =new HashMap<String,String>();
		}
		m_Prop.put(key, v);
	}
	
	/**
	 * Does nothing while no property map exists.
	 */
	public void removePropery(String key) {
		if(m_Prop != null){
			m_Prop.remove(key);
		}
	}

	/**
	 * Builds an instance of the runtime class and shares the flow reference and strings with it.
	 * The rectangle and property map are copied, and transitions, revoke paths, goto and handlers
	 * are cloned one by one. The runtime result is not copied, so the clone starts with a null
	 * result. Any reflection failure is wrapped in a RuntimeException.
	 */
	public Object clone(){
		try{
			 FlowCtrlNode o = (FlowCtrlNode)this.getClass().newInstance();
			 
			 //shallow copy
			 o.m_Flow = m_Flow;
			 o.m_sName = m_sName;
			 o.m_sDesc = m_sDesc;
			 o.m_sScript = m_sScript;
			 o.m_sType = m_sType;
			 o.m_sJoinType = m_sJoinType;
			 // The rectangle is cloned so that moving the copy in a layout does not move this
			 // node.
			 o.m_Rect = m_Rect==null?null:(Rectangle)m_Rect.clone();
			 o.m_Prop = m_Prop==null?null:new HashMap<String, String>(m_Prop);
			 
			 //deep copy 
			 if(m_Goto!=null){
				 o.m_Goto = m_Goto.clone();
			 }
			 if(m_lstTransition!=null){
				 o.m_lstTransition = new ArrayList<FlowTransitionConf>();
				 Iterator<FlowTransitionConf> it = m_lstTransition.iterator();
				 while(it.hasNext()){
					 o.m_lstTransition.add(it.next().clone());
				 }
			 }
			 if(m_lstRevoke!=null){
				 o.m_lstRevoke = new ArrayList<FlowTransitionConf>();
				 Iterator<FlowTransitionConf> it = m_lstRevoke.iterator();
				 while(it.hasNext()){
					 o.m_lstRevoke.add(it.next().clone());
				 }
			 }
			 // If `setListHandler(null)` was called, this branch is skipped and the clone keeps
			 // the empty handler list from its field initializer.
			 if(m_lstHandler!=null){
				 o.m_lstHandler = new ArrayList<FlowHandlerConf>();
				 Iterator<FlowHandlerConf> it = m_lstHandler.iterator();
				 while(it.hasNext()){
					 o.m_lstHandler.add((FlowHandlerConf)it.next().clone());
				 }
			 }
			 
			 return o;
		}catch(Exception exp){
			throw new RuntimeException(exp);
		}
	}
	
	public String getName() {
		return m_sName;
	}

	public void setName(String name) {
		this.m_sName = name;
	}

	/**
	 * Returns the plain name; no UUID is involved here.
	 */
	public String getNameUuid(){
		return m_sName;
	}
	
	public void setDesc(String desc) {
		this.m_sDesc = desc;
	}

	public String getDesc(){
		return m_sDesc;
	}
	
	/**
	 * Uses the description when it has non-blank text, otherwise the name; for example name "n1"
	 * with description "  " gives "n1". `toString` and error messages use it.
	 */
	public String getNameText(){
		if(m_sDesc ==null || m_sDesc.trim().equals("")){
			return getName();
		}else{
			return getDesc();
		}
	}
	
	public String getScript() {
		return m_sScript;
	}

	public void setScript(String script) {
		this.m_sScript = script;
	}
	
	public Rectangle getRect() {
		return m_Rect;
	}

	public void setRect(Rectangle rect) {
		this.m_Rect = rect;
	}
 
	/**
	 * Name of the first transition's target, or null when there are no transitions.
	 */
	public String getFirstTransition(){
		if(m_lstTransition==null || m_lstTransition.isEmpty()){
			return null;
		}
		return m_lstTransition.get(0).getNextNode();
	}

	public void clearTransition(){
		m_lstTransition.clear();
	}
	
	public List<FlowTransitionConf> getListTransition() {
		return m_lstTransition;
	}

    /**
     * Returns the first transition whose target name compares equal, or null.
     */
    public FlowTransitionConf getTransition(String sNextNodeName){
		List<FlowTransitionConf> lstTransition = getListTransition();
		if(lstTransition==null || lstTransition.isEmpty()){
			return null;
		}
		for(int i=0;i<lstTransition.size();i++){
			FlowTransitionConf conf = lstTransition.get(i);
			if(ToolUtilities.compareString(conf.getNextNode(), sNextNodeName)==0){
				return conf;
			}
		}
		return null;
	}
	
	public FlowTransitionConf getTransitionByOption(String sOption){
		List<FlowTransitionConf> lstTransition = getListTransition();
		if(lstTransition==null || lstTransition.isEmpty()){
			return null;
		}
		for(int i=0;i<lstTransition.size();i++){
			FlowTransitionConf conf = lstTransition.get(i);
			if(ToolUtilities.isStringEqual(conf.getOption(), sOption)){
				return conf;
			}
		}
		return null;
	}
	
	/**
	 * A transition already present by `List.contains`, that is by FlowTransitionConf.equals, is
	 * not added twice.
	 */
	public void addTransition(FlowTransitionConf trans){
		if(m_lstTransition==null){
			m_lstTransition = new ArrayList<FlowTransitionConf>();
		}
		if(!m_lstTransition.contains(trans)){
			m_lstTransition.add(trans);
		}
	}
	
	/**
	 * Adds a transition with an empty option.
	 */
	public void addTransition(String sNextTransition){
		this.addTransition("", sNextTransition);
	}
	
	public void addTransition(String sOption,String sNextTransition){
		this.addTransition(new FlowTransitionConf(sOption, sNextTransition));
	}
	
	/**
	 * Removes every transition to `nextNodeName`, not just the first; returns true if at least one
	 * was removed.
	 */
	public boolean removeTransition(String nextNodeName){
		if(m_lstTransition==null){
			return false;
		}
		boolean found = false;
		for(Iterator it = m_lstTransition.iterator();it.hasNext();){
			FlowTransitionConf trans = (FlowTransitionConf)it.next();
			if(ToolUtilities.isStringEqual(nextNodeName, trans.getNextNode())){
				it.remove();
				found = true;
			}
		}
		return found;
	}
	
	/**
	 * Same as `removeTransition`, applied to the revoke paths.
	 */
	public boolean removeRevokePath(String dstNode){
		if(m_lstRevoke==null){
			return false;
		}
		boolean found = false;
		for(Iterator it = m_lstRevoke.iterator();it.hasNext();){
			FlowTransitionConf trans = (FlowTransitionConf)it.next();
			if(ToolUtilities.isStringEqual(dstNode, trans.getNextNode())){
				it.remove();
				found = true;
			}
		}
		return found;
	}
	
	/**
	 * Skips a revoke path already present by `contains`.
	 */
	public void addRevokePath(FlowTransitionConf rvkPath){
		if(m_lstRevoke==null){
			m_lstRevoke = new ArrayList<FlowTransitionConf>();
		}
		if(!m_lstRevoke.contains(rvkPath)){
			m_lstRevoke.add(rvkPath);
		}
	}
	
	public void addRevokePath(String revokePath){
		this.addRevokePath("", revokePath);
	}
	
	public void addRevokePath(String sOption,String sNextTransition){
		this.addRevokePath(new FlowTransitionConf(sOption, sNextTransition));
	}
	
	/**
	 * Target name of the first revoke path, or null when there are none.
	 */
	public String getFirstRevokePath(){
		if(m_lstRevoke==null || m_lstRevoke.isEmpty()){
			return null;
		}
		return m_lstRevoke.get(0).getNextNode();
	}
	
	public void clearRevokePath(){
		m_lstRevoke.clear();
	}
	
	public List<FlowTransitionConf> getRevokePaths(){
		return m_lstRevoke;
	}
	
	public FlowTransitionConf getRevokePath(String destNode){
		List<FlowTransitionConf> lstRevokePath = getRevokePaths();
		if(lstRevokePath==null || lstRevokePath.isEmpty()){
			return null;
		}
		for(int i=0;i<lstRevokePath.size();i++){
			FlowTransitionConf conf = lstRevokePath.get(i);
			if(ToolUtilities.isStringEqual(conf.getNextNode(), destNode)){
				return conf;
			}
		}
		return null;
	}
	
	/**
	 * First revoke path with a matching option, or null.
	 */
	public FlowTransitionConf getRevokePath_ByOption(String option){
		List<FlowTransitionConf> lstRevokePath = getRevokePaths();
		if(lstRevokePath==null || lstRevokePath.isEmpty()){
			return null;
		}
		for(int i=0;i<lstRevokePath.size();i++){
			FlowTransitionConf conf = lstRevokePath.get(i);
			if(ToolUtilities.isStringEqual(conf.getOption(), option)){
				return conf;
			}
		}
		return null;
	}

	public FlowTransitionConf getGoto() {
		return m_Goto;
	}

	public void setGoto(FlowTransitionConf gotoConf) {
		this.m_Goto = gotoConf;
	}

	/**
	 * First configured handler, or null when the list is null or empty.
	 */
	public FlowHandlerConf getFirstHandler(){
		if(m_lstHandler==null || m_lstHandler.isEmpty()){
			return null;
		}else{
			return m_lstHandler.get(0);
		}
	}
	
	public List<FlowHandlerConf> getListHandler() {
		return m_lstHandler;
	}

	/**
	 * Appends without a duplicate check, unlike `addTransition`, so the same handler config can
	 * run twice.
	 */
	public void addHandler(FlowHandlerConf handler){
		if(m_lstHandler == null){
			m_lstHandler = new ArrayList<FlowHandlerConf>();
		}
		m_lstHandler.add(handler);
	}
	
	/**
	 * Replaces the list reference; null is accepted, and `runAllHandler` then uses the flow
	 * default.
	 */
	public void setListHandler(List<FlowHandlerConf> handler) {
		this.m_lstHandler = handler;
	}
	
	public Flow getFlow() {
		return m_Flow;
	}

	public void setFlow(Flow flow) {
		this.m_Flow = flow;
	}
	
	public String getType() {
		return m_sType;
	}

	public void setType(String type) {
		this.m_sType = type;
	}
	
	/**
	 * True for start nodes as well as fork nodes, so a start node fans its successors out through
	 * `runParallelNode`.
	 */
	public boolean isFork(){
		return m_sType!=null && (m_sType.equalsIgnoreCase(s_TYPE_FORK)||m_sType.equalsIgnoreCase(s_TYPE_START));
	}
 
	public boolean isDecision(){
		return m_sType!=null && (m_sType.equalsIgnoreCase("decision"));
	}

	public boolean isStart(){
		return m_sType!=null && m_sType.equalsIgnoreCase(s_TYPE_START);
	}
	
	public boolean isEnd(){
		return m_sType!=null && m_sType.equalsIgnoreCase(s_TYPE_END);
	}
	
	/**
	 * Updates the current node on this thread's ThreadParallel, when the thread is running one. It
	 * then records this node in FRC as current and as finished after `lastNode`.
	 */
	protected void updateRuntimeStack(FlowCtrlNode lastNode,FlowRuntimeContext FRC){
		ThreadParallel parallel = getCurrentThreadParallel();
		if(parallel!=null){
			parallel.setCurrentNode(this);
		}
		
		FRC.setCurrentNode(this);
		FRC.addFinishedNode(this,lastNode);
	}

	/**
	 * Returns a FlowRunningExe named after the node. It is registered with the ETL runtime's RPC
	 * and stored as trace listener only when FRC holds a TRuntimeContext that has an RPC.
	 */
	public FlowRunningExe insertRunningExe(FlowRuntimeContext FRC){
		FlowRunningExe runExe = new FlowRunningExe(this.getName());
		
		TRuntimeContext TRC = (TRuntimeContext)FRC.getParam("$PARAM_ETL_RUNTIME_RC$");
		if(TRC==null || TRC.getRPC()==null){
			return runExe;
		}
		
		TRC.getRPC().addRunningExe(runExe);
		TRC.putParam("$TRACE_LISTENER$", runExe);
		
		return runExe;
	}
	
	/**
	 * Stores a LastStepException that wraps `exp` as this node's result, with the "@" in the
	 * message filled by `getNameText`, then rethrows the original `exp` unchanged.
	 */
	public void throwErrorBrach(FlowRuntimeContext FRC,Throwable exp) throws Throwable{
		LastStepException stepExp = new LastStepException(SrvRes.getString("Failed to excute flow node. @"),exp,new Object[]{getNameText()});
		this.setRuntimeResult(stepExp);
		
		throw exp;
	}
	
	/**
	 * Unwraps the current thread as a ThreadPool.Worker, its work as a SimplePoolRunnable, and
	 * that runnable's original as a ThreadParallel. Any failed cast or null along the way, such as
	 * on a thread outside the pool, yields null.
	 */
	public static ThreadParallel getCurrentThreadParallel(){
		try{
			Thread thr = Thread.currentThread();
			ThreadPool.Worker poolWorker = (ThreadPool.Worker)(Object)thr;
			SimplePoolRunnable simplePoolRunnable = (SimplePoolRunnable)poolWorker.getWork();
			ThreadParallel parallel = (ThreadParallel) simplePoolRunnable.getOriginalRunnable();
			
			return parallel;
		}catch(Throwable err){
			return null;
		}
	}
	
	/**
	 * An "any" join always passes; an "all" join passes only when FRC reports that every
	 * predecessor has arrived. The method is synchronized on the node.
	 */
	public synchronized boolean joinCheck(FlowRuntimeContext FRC){
		if(this.isJoinTypeAny()){//任何一个进入即可
			return true;
		}else{
			return FRC.isAllLastArrived(this);
		}
	}
	 
    /**
     * Increments the execution count and registers this thread under the node's name for the whole
     * call, including successors run inline by `transitToNextNode`. The finally block undoes both.
     * A GotoException anywhere in the cause chain clears this node's result and jumps through
     * `gotoBranch`; any other failure is rethrown.
     */
    public void run(FlowRuntimeContext FRC, FlowCtrlNode lastNode, JUMP_FLAG jumpFlag) throws Throwable{
		FRC.incExeCount();
		try{
	    	FRC.pushRunningThread(getName());
			
			_run(FRC, lastNode, jumpFlag);
		}catch(Throwable err){
			if(ToolUtilities.isCausedBy(err, GotoException.class)){
				this.setRuntimeResult(null);
				gotoBranch(FRC);
			}else{
				throw err;
			}
		}finally{
			
			FRC.decExeCount();
			FRC.quitRunningThread(getName());
		}
    }
    
    protected void _run(FlowRuntimeContext FRC, FlowCtrlNode lastNode, JUMP_FLAG jumpFlag) throws Throwable {
    	// BEGIN: In order to reduce the complexity of programming code of the method,
    	// all synchronized code in method of current this node, 
    	// synchronized on current node itself
    	// -----------------
    	Set<FlowCtrlNode> lstNext=null;
    	// Holding the node's lock means two predecessors arriving on different threads cannot both
    	// pass the checks and run the handlers.
    	synchronized(this){
    		if(ToolUtilities.isDebug()){
    			System.out.println("DEBUG===>  Current = " + this + ", LastNode = " + lastNode + ", jumpFlag="+ jumpFlag);
    		}
	    	if(!jumpFlag.equals(JUMP_FLAG.GOTO)){
	    		// Together with the lock, this makes the handlers run at most once per node until
	    		// `gotoBranch` clears the finished flag.
	    		if(FRC.isAlreadyRun(this)){ 
		    		// if this node already run , just return.
	    			return;
	    		}
		    	// When the join is not yet satisfied, the call returns quietly; the node runs on a
		    	// later call that passes `joinCheck`.
		    	boolean blAllArrived = joinCheck(FRC);
		    	
		    	if(!blAllArrived ){// not all arrived, wait for later
			    	return;
			    }
		    	
		    	// An "any" join needs at least one predecessor that is not ignored, while an "all"
		    	// join stops when any predecessor set the ignore flag.
		    	if(isJoinTypeAny()){
		    		if(!FRC.isAnyOneUnignored(this)){
		    			return;
		    		}
		    	}else{
			    	if(FRC.isIgnoredByAnyOneLast(this)){
			    		// this is one of the join Threads : 
			    		// if any one of last node has set ignore flag, then stop this branch. 
			    		return;
			    	}
		    	}
	    	}
			try{
		    	// An ignore-process result from the previous node is copied here so the ignore
		    	// state travels downstream. If that result is a Throwable, it is rethrown before
		    	// the handlers run; otherwise the handlers still run.
		    	ResultObject lastResult = lastNode==null?null:lastNode.getRuntimeResult();
		    	if(lastResult!=null && lastResult.isIgnoreProcess()){
		    		//if last node has exception : just change to error branch
		    		setRuntimeResult(lastResult);
		    		if(lastResult instanceof Throwable){
		    			System.out.println("Last node has exception. Last Node("+lastNode.getName()+")  This Node("+getName()+")");
		    			throwErrorBrach(FRC,(Throwable)lastResult);
		    		}
		    	}
		        try{
		        	// Failures in the handlers or in successor selection are recorded on this node
		        	// by `throwErrorBrach` and rethrown.
		        	runAllHandler(FRC);
		        	lstNext = decideNextNodes(FRC);
		        }catch(Throwable exp){
		        	throwErrorBrach(FRC,exp);
		    	}
		        
			}finally{
				// Recording the node as finished happens even when a handler throws. It does not
				// happen for the early returns above, which come before this try.
				updateRuntimeStack(lastNode, FRC);
			}
    	}
        // -----------------
    	// END.
    	
		try{
	        // Successors start after the lock is released, so this node's lock is not held while
	        // downstream nodes run.
	        if(lstNext!=null){
	        	transitToNextNode(FRC, lstNext,JUMP_FLAG.NORMAL);
	        }
        }catch(Throwable exp){
        	// A failure in any downstream node also replaces this node's result with a
        	// LastStepException before it propagates.
        	throwErrorBrach(FRC,exp);
    	}
    }
	
    /**
     * Clears this node's ignore flag in FRC, then returns every transition target. The HashSet
     * drops list order and merges duplicate targets.
     */
    public Set<FlowCtrlNode> decideNextNodes(FlowRuntimeContext FRC) throws Exception{
		FRC.clearIgnoreFlag(this);
		Set<FlowCtrlNode> lstNext = new HashSet<FlowCtrlNode>();
		
		List<FlowCtrlNode> lstNextNode = getNextNodes();
		
		lstNext.addAll(lstNextNode);
		
		return lstNext;
    }
    
    /**
	 * Runtime make an exception throw of a GoTo branch
	 * 
	 * @param FRC
	 * @throws Exception
	 */
    public void gotoBranch(FlowRuntimeContext FRC) throws Exception{
		// Paired with `endCommitAsyncNode` in the finally block so the bracket closes even when
		// the jump fails.
		FRC.beginCommitAsyncNode();
		try{
	    	FRC.rpc();
	    	
	    	FlowTransitionConf gtNode = getGoto();
	    	if(gtNode==null){
	    		// Thrown when no goto target is configured.
	    		throw new Exception("Please define GO-TO branch for node : "+getName());
	    	}
	    	FlowCtrlNode dstNode = getFlow().getNodeByName(gtNode.getNextNode());
	    	if(dstNode==null){
	    		throw new Exception("Can not GO-TO an unexist node : "+gtNode.getNextNode());
	    	}
	    	//1. find all whose mast be terminated 
	    	Set<FlowCtrlNode> lstAllNext = dstNode.getAllNextNodes();
	    	Map<String, FlowCtrlNode> mapAllLast = dstNode.getFlow().getAllLastNodes(dstNode);
	    	Set<FlowCtrlNode> lstAllRelated = new HashSet<FlowCtrlNode>();
	    	ToolUtilities.combineList(lstAllRelated, lstAllNext);
	    	ToolUtilities.combineList(lstAllRelated, mapAllLast.values());
	    	
	    	//2. wait for all related finished : should be terminated already.
	    	boolean allStop = true;
	    	// Polls every 10 ms until no related node is registered as running on another thread.
	    	// Entries on the current thread are skipped, because this thread is itself still
	    	// inside `run` of the nodes on its call path.
	    	do{
	    		allStop = true;
	    		for(FlowCtrlNode relNode : lstAllRelated){
	        		Thread runnThrd = FRC.getRunningThread(relNode.getName());
	        		if(runnThrd!=null && !runnThrd.equals(Thread.currentThread())){
	        			allStop =false;
	        			break;
	        		}
	    		}
	    		ToolUtilities.sleep(10L);
	    	}while(!allStop);
	    	
			//3. clear this node and all related flag
	    	FRC.clearRunFinished(dstNode);
	    	dstNode.setRuntimeResult(null);
	    	if(lstAllNext!=null){
	    		for(FlowCtrlNode next : lstAllNext){
	    			FRC.clearRunFinished(next);
	    			next.setRuntimeResult(null);
	    		}
	    	}
			//4. jump
	    	FRC.executeNode(dstNode, this, JUMP_FLAG.GOTO);
		}finally{
			FRC.endCommitAsyncNode();
		}
    }
    
    /**
     * Resolves each transition's target by name in list order; an unknown name throws
     * FlowConfigException, and no transitions gives an empty list.
     */
    public List<FlowCtrlNode> getNextNodes() throws Exception{
		List<FlowCtrlNode> lstNextNodes = new ArrayList<FlowCtrlNode>();
		
		List<FlowTransitionConf> lstTrans = getListTransition();
		if(lstTrans !=null && !lstTrans.isEmpty()){
	    	Iterator<FlowTransitionConf> itTran = lstTrans.iterator();
	    	while(itTran.hasNext()){
				FlowTransitionConf transConf =itTran.next();
				FlowCtrlNode nextNode = getFlow().getNodeByName(transConf.getNextNode());
				if(nextNode==null){
					throw new FlowConfigException("Flow node does not exist. @",new Object[]{transConf.getNextNode()});
				}
				lstNextNodes.add(nextNode);
	    	}
		}
		
		return lstNextNodes;
    }
    
    /**
     * Transitive successors; this node itself is included only when a cycle leads back to it.
     */
    public Set<FlowCtrlNode> getAllNextNodes() throws Exception{
    	Set<FlowCtrlNode> lstRet = new HashSet<FlowCtrlNode>();
    			
		collectNextNodes(lstRet);
		
    	return lstRet;
    }
    
    /**
     * Depth-first, recursing only when `add` reports a new node, so cycles end. Example: with A→B
     * and B→A, starting from A it adds B, recurses into B, adds A, recurses into A, finds B
     * already present and stops, giving {A, B}.
     */
    private void collectNextNodes(Set<FlowCtrlNode> lstRet) throws Exception{
		List<FlowCtrlNode> lstNext= getNextNodes();
		if(lstNext!=null){
			for(FlowCtrlNode next : lstNext){
				if(lstRet.add(next)){
					next.collectNextNodes(lstRet);
				}
			}
		}
    }
    
    /**
     * Fork and start nodes delegate to `runParallelNode`. Other nodes run each successor in turn
     * on this thread, with this node as `lastNode`, and an exception stops the rest.
     */
    public void transitToNextNode(FlowRuntimeContext FRC,Collection<FlowCtrlNode> lstNextNode,JUMP_FLAG jumpFlag) throws Throwable{
		if(isFork() ){
    		runParallelNode(lstNextNode, FRC,jumpFlag);
    	}else{
    		Iterator<FlowCtrlNode> it= lstNextNode.iterator();
	    	while(it.hasNext()){
	    		FlowCtrlNode node =it.next();
	    		node.run(FRC, this,jumpFlag);
	    	}
    	}
    }
    
    /**
     * With no handlers, only the flow's default global handler runs, and its result is not
     * checked. Otherwise handlers run in order, and one whose total result is an Exception throws
     * it, so the remaining handlers are skipped.
     */
    public void runAllHandler(FlowRuntimeContext FRC) throws Throwable{
		List<FlowHandlerConf> lstHandler = this.getListHandler();
		if(lstHandler==null || lstHandler.isEmpty()){
			// node without handler: fall back to the flow's default handler
			if(getFlow()!=null && getFlow().getDefaultGlobalHandler()!=null){
				runOneHandler(this, getFlow().getDefaultGlobalHandler(),FRC);
			}
		}else{
	    	Iterator<FlowHandlerConf> itHan = lstHandler.iterator();
	    	while(itHan.hasNext()){
				FlowHandlerConf handlerInfo = itHan.next();
				FlowNodeResultIntf flowRes = runOneHandler(this,handlerInfo,FRC);
	    		if(flowRes!=null && (flowRes.getTotalResult()!=null && flowRes.getTotalResult() instanceof Exception)){
	    			throw (Exception)flowRes.getTotalResult();
	    		}
	    	}
		}
    }

    /**
     * A blank class name returns null without running anything. Otherwise the class is loaded with
     * ToolBasic's class loader and a new instance is created on every call. A load or construction
     * failure becomes a FlowConfigException naming the class and FRC's current node; exceptions
     * thrown by the handler itself propagate as they are.
     */
    public static FlowNodeResultIntf runOneHandler(FlowCtrlNode thisNode,FlowHandlerConf handlerInf,FlowRuntimeContext FRC) throws Exception{
		if(handlerInf==null || handlerInf.getHandlerClass().trim().equals("")){
			return null;
		}
		
		FlowHandler handler=null;
		try{
	    	Class classHandler = ToolBasic.getClassLoader().loadClass(handlerInf.getHandlerClass());
	    	handler = (FlowHandler) classHandler.newInstance();
		}catch(Exception e){
			throw new FlowConfigException("Failed to create new instance of handler : @. In Flow-Node : @",e,new Object[]{handlerInf.getHandlerClass(),FRC.getCurrentNode()});
		}
		return handler.handleEven(thisNode,FRC,handlerInf);
    }
    
    /**
     * Carries one successor execution, inline or on a pool thread. It keeps the node's result, or
     * on failure a LastStepException, and always marks the thread name finished and notifies a
     * thread waiting on FRC.
     */
    public static class ThreadParallel extends CmnRunnable implements Serializable{
		private static final long serialVersionUID = 3792809870168785320L;
		
		FlowCtrlNode lastNode=null;
    	FlowCtrlNode currentNode = null;
    	FlowRuntimeContext FRC =null;
    	
    	ResultObject runtimeResult = null;

    	List<ThreadParallel> threadList = null;
    	
    	JUMP_FLAG jumpFlag = JUMP_FLAG.NORMAL;
    	
    	public ThreadParallel(FlowCtrlNode lastNode ,FlowCtrlNode node,FlowRuntimeContext FRC,List<ThreadParallel> threadList,JUMP_FLAG jumpFlag){
    		// The thread name has the form "DPPNode_" + node name + "_" + a fresh UUID.
    		super("DPPNode_" + node.getName() + "_"+ ToolUtilities.allockUUID());
    		
    		this.lastNode = lastNode;
    		this.FRC = FRC;
    		this.threadList = threadList;
    		this.jumpFlag = jumpFlag;
    		
    		setCurrentNode(node);
    	}
    	
    	/**
    	 * Synchronized because `updateRuntimeStack` changes the node from the worker thread while
    	 * other threads may call `getCurrentNode`.
    	 */
    	public synchronized void setCurrentNode(FlowCtrlNode node ){
    		currentNode = node;
    	}
    	
    	public synchronized FlowCtrlNode getCurrentNode(){
    		return currentNode;
    	}

    	public void run(){
    		try{
    			FRC.updateCurrentThreadName(currentNode,lastNode,"RUNNING");
        		currentNode.run(FRC, lastNode,jumpFlag);
        		// A null node result leaves `runtimeResult` null.
        		if( currentNode.getRuntimeResult()==null){
        			return;
        		}else{
        			runtimeResult = currentNode.getRuntimeResult();
        		}
    		}catch(Throwable exp){
    			// The error is logged only in debug mode, and not when the root cause is a
    			// termination.
    			if(ToolUtilities.isDebug() && ! TTerminatedException.isRootTerminate(exp)){
        			ToolUtilities.error(LOG, exp);
        		}
    			runtimeResult = new LastStepException(exp);
    			// Failures caused by InterruptedException or ThreadDeath are recorded but not
    			// reported; any other failure asks FRC to report the root error and shut down.
    			if(!ToolUtilities.isCausedBy(exp, InterruptedException.class)
    					&&!ToolUtilities.isCausedBy(exp, ThreadDeath.class)){
    				FRC.asyncReportRootError_AndShutdown((Throwable)runtimeResult);
    			}
    		}finally{
    			FRC.updateCurrentThreadName(currentNode,lastNode,"FINISHED");
        		
        		// `notify` must be called while holding FRC's monitor; it wakes one thread waiting
        		// on FRC.
        		synchronized(FRC){
        			FRC.notify();
        		}
    		}
    	}
    	
    	public ResultObject getRuntimeResult() {
			return runtimeResult;
		}

		public FlowCtrlNode getLastNode() {
			return lastNode;
		}
		
		public String toString(){
			return this.currentNode+", Last="+getLastNode();
		}
    }
	/**
	 * If the global fake-fork parameter is true, or there is only one successor, each successor
	 * runs inline through `ThreadParallel.run`. That call catches every Throwable, so failures
	 * reach the caller only through the result and FRC's error report. Otherwise each successor
	 * goes to `FRC.executeNode`; for example, three successors without fake fork give three
	 * asynchronous executions. The returned list holds one ThreadParallel per successor.
	 */
	protected List<ThreadParallel> runParallelNode(Collection<FlowCtrlNode> lstNode,FlowRuntimeContext FRC,JUMP_FLAG jumpFlag) throws Exception{
		FRC.beginCommitAsyncNode();
		try{
			List<ThreadParallel> lstThreads = new Vector<ThreadParallel>();
			
			boolean isFakeFork = ToolUtilities.getBoolean(FRC.getGlobalParam("$PARAM_IS_FAKE_FORK$"), false);
			
	    	Iterator<FlowCtrlNode> it = lstNode.iterator();	    	
	    	while(it.hasNext()){
	    		FlowCtrlNode node = it.next();
	    		
	    		if(isFakeFork || lstNode.size() ==1){
	    			//Fake fork or just one node: run at current Thread
	    			ThreadParallel thread = new ThreadParallel(this,node,FRC,lstThreads,jumpFlag);
	    			lstThreads.add(thread);
	    			thread.run();
	    		}else{
	    			//If more than 1 node, run async
	    			lstThreads.add(FRC.executeNode(node,this,jumpFlag));
	    		}
	    	}
	    	
	    	return lstThreads;
		}finally{
			FRC.endCommitAsyncNode();
		}
	}
    
    /**
     * Child element and attribute names used by the save helpers.
     */
    public static final String XML_TRANSITION ="transition";
	public static final String XML_REVOKE="revoke";
	public static final String XML_ACTION="action";
	public static final String XML_TO="to";
	public static final String XML_GOTO="goto";
	public static final String XML_HANDLER_CLASS ="class";
    /**
     * Writes one transition element per transition, with an option attribute only when the option
     * is non-null and a "to" attribute holding the target name.
     */
    public void saveTransitionXML(Element eleRoot){
		List<FlowTransitionConf> lstTransition = this.getListTransition();
		if(lstTransition ==null || lstTransition.isEmpty()){
			return ;
		}
		DocumentFactory doc = DocumentFactory.getInstance();
    	for(int i=0;i<lstTransition.size();i++){
    		FlowTransitionConf transConf =lstTransition.get(i);
    		Element eleTrans = doc.createElement(XML_TRANSITION);
    		if(transConf.getOption()!=null){
    			eleTrans.addAttribute(XML_OPTION, transConf.getOption());
    		}
    		eleTrans.addAttribute(XML_TO, transConf.getNextNode());
    		eleRoot.add(eleTrans);
    	}
    }
    
    /**
     * Same layout as `saveTransitionXML`, using revoke elements.
     */
    public void saveRevokePathXML(Element eleRoot){
    	List<FlowTransitionConf> lstRevokePath = getRevokePaths();
    	if(lstRevokePath==null || lstRevokePath.isEmpty()){
    		return;
    	}
		DocumentFactory doc = DocumentFactory.getInstance();
    	for(int i=0;i<lstRevokePath.size();i++){
    		FlowTransitionConf transConf =lstRevokePath.get(i);
    		Element eleRvks = doc.createElement(XML_REVOKE);
    		if(transConf.getOption()!=null){
    			eleRvks.addAttribute(XML_OPTION, transConf.getOption());
    		}
    		eleRvks.addAttribute(XML_TO, transConf.getNextNode());
    		eleRoot.add(eleRvks);
    	}
    }
    
    /**
     * Writes at most one goto element, and nothing when no goto target is set.
     */
    public void saveGotoXML(Element eleRoot){
		FlowTransitionConf gotoConf = this.getGoto();
		if(gotoConf == null){
			return;
		}
		DocumentFactory doc = DocumentFactory.getInstance();
		Element eleTrans = doc.createElement(XML_GOTO);
		if(gotoConf.getOption()!=null){
			eleTrans.addAttribute(XML_OPTION, gotoConf.getOption());
		}
		eleTrans.addAttribute(XML_TO, gotoConf.getNextNode());
		eleRoot.add(eleTrans);
    }
    
    /**
     * Writes one action element per handler, with a class attribute and the children produced by
     * each HandlerParam's `toXml`.
     */
    public void saveHandlerXML(Element eleRoot){
		List<FlowHandlerConf> lstHander = this.getListHandler();
		if(lstHander==null || lstHander.isEmpty()){
			return;
		}
		DocumentFactory doc = DocumentFactory.getInstance();
    	for(int i=0;i<lstHander.size();i++){
    		FlowHandlerConf hanConf =lstHander.get(i);
    		Element eleHandler = doc.createElement(XML_ACTION);
    		eleHandler.addAttribute(XML_HANDLER_CLASS, hanConf.getHandlerClass());

    		if(hanConf.hasParams()){
    			for(HandlerParam p: hanConf.getParams()){
    				eleHandler.add(p.toXml());
    			}
    		}
    		
    		eleRoot.add(eleHandler);
    	}
    }
    
    /**
     * The element name is chosen by precedence: decision for a FlowBranchNode, then fork, then
     * join, otherwise node, after which start or end overrides all of them. A start node passes
     * `isFork` and first gets "fork", then is renamed "start". The join type is written only when
     * it is not "all", and the rectangle and properties are written as Gson JSON. Children appear
     * as handlers, transitions, revoke paths, goto, then script.
     */
    public Element saveFCXml(){
		DocumentFactory doc = DocumentFactory.getInstance();
		Element eleNode =doc.createElement(FlowCtrlNode.s_TYPE_NORMAL);
		
		
		if(this instanceof FlowBranchNode){
    		eleNode = doc.createElement(FlowCtrlNode.s_TYPE_DECISION);
		}else if(isFork()){
			eleNode = doc.createElement(FlowCtrlNode.s_TYPE_FORK);
		}else if(isJoinNode()){
			eleNode = doc.createElement(FlowCtrlNode.s_TYPE_JOIN);
		}
		if(isStart()){
			eleNode = doc.createElement(FlowCtrlNode.s_TYPE_START);	
		}else if(isEnd()){
			eleNode = doc.createElement(FlowCtrlNode.s_TYPE_END);
		}

		eleNode.addAttribute(XML_NAME, getName());
		if(!ToolUtilities.isStringEmpty(this.getDesc())){
			eleNode.addAttribute(XML_DESC, getDesc());
		}
		
		if(!isJoinTypeAll()){
			eleNode.addAttribute(XML_JOIN_TYPE, getJoinType());
		}
		
		if(getRect()!=null){
			eleNode.addAttribute(XML_RECT, new Gson().toJson(getRect()));
		}
		
		if(!ToolUtilities.isObjectEmpty(getProperties())){
			eleNode.addAttribute(XML_PROPERTY, new Gson().toJson(getProperties()));
		}
		
    	saveHandlerXML(eleNode);
    	saveTransitionXML(eleNode);
    	
    	saveRevokePathXML(eleNode);
    	saveGotoXML(eleNode);
    	
    	// The script element is added only for non-blank script text.
    	if(getScript()!=null && !getScript().trim().equals("")){
    		Element eleScript = doc.createElement(XML_SCRIPT);
    		eleScript.setText(getScript());
    		eleNode.add(eleScript);
    	}
    	
    	return eleNode;
    }

    public String toString(){
		return getNameText();
    }
 
	public boolean isJoinNode(){
		return ToolUtilities.isStringEqual(s_TYPE_JOIN, getType());
	}
	
	public boolean isJoinTypeAll(){
		return ToolUtilities.compareString(getJoinType(), s_JOIN_TYPE_ALL, true)==0;
	}
	
	public boolean isJoinTypeAny(){
		return ToolUtilities.compareString(getJoinType(), s_JOIN_TYPE_ANY, true)==0;
	}
	
	public String getJoinType() {
		return m_sJoinType;
	}

	/**
	 * Stores the matching constant; null or any other value leaves the current join type
	 * unchanged.
	 */
	public void setJoinType(String joinType) {
		if(ToolUtilities.compareString(joinType, s_JOIN_TYPE_ANY, true)==0){
			m_sJoinType = s_JOIN_TYPE_ANY;
		}else if(ToolUtilities.compareString(joinType, s_JOIN_TYPE_ALL, true)==0){
			m_sJoinType = s_JOIN_TYPE_ALL;
		}
	}
	
	public void setJoinAny(){
		setJoinType(FlowCtrlNode.s_JOIN_TYPE_ANY);
	}
	
	public void setJoinAll(){
		setJoinType(FlowCtrlNode.s_JOIN_TYPE_ALL);
		
	}
	/**
	 * Start node named "start", with a 100×30 rectangle at the origin.
	 */
	public static FlowCtrlNode createStartNode(){
		FlowCtrlNode node = new FlowCtrlNode();
		node.setName(FlowCtrlNode.START_NODE_NAME);
		node.setDesc(FlowCtrlNode.START_NODE_NAME);
		node.setType(FlowCtrlNode.s_TYPE_START);
		
		node.setRect(new Rectangle(0, 0, 100, 30));
		
		return node;
	}
	
	/**
	 * End node named "end", with the same default rectangle.
	 */
	public static FlowCtrlNode createEndNode(){
		FlowCtrlNode node = new FlowCtrlNode();
		node.setName(FlowCtrlNode.END_NODE_NAME);
		node.setDesc(FlowCtrlNode.END_NODE_NAME);
		node.setType(FlowCtrlNode.s_TYPE_END);
		
		node.setRect(new Rectangle(0, 0, 100, 30));
		
		return node;
	}

	/**
	 * A null argument sorts before this node; otherwise nodes are ordered by name.
	 */
	@Override
	public int compareTo(FlowCtrlNode o) {
		if(o==null){
			return 1;
		}
		return ToolUtilities.compareString(getName(), o.getName());
	}
}
