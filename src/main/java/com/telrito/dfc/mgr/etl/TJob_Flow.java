/*
 * Runs a job whose work is a flow graph of control nodes, where each node's handlers name DPIs
 * held by the job. parseXMLExtend reads the flow definition and any DPIs embedded under
 * XML_LOCAL_DPI_ROOT, and saveXMLExtend writes them back. saveXML first checks that each DPI's
 * input result sets come from upstream nodes. excute starts the start node in a FlowRuntimeContext
 * thread pool, waits for the pool to drain, then rethrows any root error or node error.
 * addDpiAfter grows the graph by linking a new node and registering its DPI under the same name.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.EFlow.EFlowPlugin;
import com.telrito.dfc.mgr.PureXmlDPILoader;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.dataFlow.Flow;
import com.telrito.dfc.mgr.dataFlow.FlowCtrl;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.dataFlow.FlowHandlerConf;
import com.telrito.dfc.mgr.dataFlow.FlowRuntimeContext;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.etl.Exception.DpiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * 流程执行脚本，执行过程为流程图执行
 */
public class TJob_Flow extends AbstractJob {
	private static final long serialVersionUID = 1364983933604926189L;

	/**
	 * The flow graph driven by excute. setFlow replaces and validates it, and clone gives each
	 * copy its own.
	 */
	protected Flow m_Flow = null;

	/**
	 * Local DPI definitions stored in XML, no need to create a dmd as a DPI.
	 */
	public static final String XML_LOCAL_DPI_ROOT = "XML_LOCAL_DPI_ROOT";

	public TJob_Flow() {
		super();
		// Starts with an unvalidated empty Flow, so getFlow is not null before setFlow or
		// parseXMLExtend runs.
		m_Flow = new Flow();
	}

	public static String getClassName() {
		return TJob_Flow.class.getName();
	}

	@Override
	public void parseXMLExtend(Element extElement) throws Exception {
		// The flow definition is parsed and validated through setFlow before any embedded DPI is
		// loaded, so a bad graph aborts parsing with no DPI added.
		Element ele = extElement.element("flow-definition");
		setFlow(FlowCtrl.parseFCXml(ele));
		//Load DPI.
		Element eleDpiRoot = extElement.element(XML_LOCAL_DPI_ROOT);
		if(null != eleDpiRoot){
			List<Element> eleChild = eleDpiRoot.elements();
			if(ToolUtilities.isCollectionEmpty(eleChild)){
				return;
			}
			for (Element eleDpi : eleChild) {
				PureXmlDPILoader loader = new PureXmlDPILoader();
				DataProcessorIntf dpi = loader.loadOneConfig(ToolUtilities.xmlElement2String(eleDpi));
				// Marks the DPI as embedded so saveXMLExtend writes it back under
				// XML_LOCAL_DPI_ROOT; DPIs without this mark are skipped on save.
				dpi.setSaved2JobXML(true);  //Load DPI from XML.
				addDpi(dpi.getName(), dpi);
			}
		}
	}
	
	
	/**
	 *	验证flow各节点的关系
	 * input的rs配置必须和当前flow的前面的节点一致保持一致
	 * @throws Exception
	 */
	public void verifyInputRS() throws Exception {
		// The start-node result is discarded. Every node from getAllNodes is checked in turn, and
		// the first failing node throws.
		this.getFlow().getStartNode();
		Collection<FlowCtrlNode> allNodes = this.getFlow().getAllNodes();
		for (FlowCtrlNode node : allNodes) {						
			this.verifyInputRS(node);			
		} 		
	}

	/**
	 * creates an empty job that contain a flow.
	 * @param sName
	 * @return
	 * @throws FlowConfigException
	 */
	public static TJob_Flow createEmpty_JobFlow(String sName) throws FlowConfigException {
		// Passes a null parent path; the two-argument form never reads sParentPath.
		return createEmpty_JobFlow(null, sName);
	}

	/**
	 * creates an empty job that contain a flow.
	 * @param sName
	 * @return
	 * @throws FlowConfigException
	 */
	public static TJob_Flow createEmpty_JobFlow(String sParentPath,String sName) throws FlowConfigException {
		// The empty flow still goes through setFlow, so it is validated like a parsed one.
		TJob_Flow jobFlow = new TJob_Flow();
		//设置名称路径
		jobFlow.setName(sName);
		//设置静态业务对应的java类
		jobFlow.setTClassName(getClassName());
		//设置Flow
		jobFlow.setFlow(Flow.createEmptyFlow());
		return jobFlow;
	}	

	/**
	 * 判断当前节点对应的DPI中的input rs是否存在,不存在存在抛出异常
	 * @param currNode
	 * @throws FlowConfigException
	 */
	protected void verifyInputRS(FlowCtrlNode currNode) throws FlowConfigException {
		// For each DPI on the node that declares inputs, each input's DP name must be the name of
		// an upstream node, and every DPI on that node must expose an output DP holding the named
		// result set. For example, input (load, rs1) on node join passes only if a node named load
		// lies before join and each of load's DPIs outputs rs1.
		List<DataProcessorIntf> lstDpi = this.getDpiByFlowNode(currNode);
		// Nodes without handlers, or whose handlers name no DPI known to the job, are not checked.
		if (lstDpi == null || lstDpi.isEmpty()) {
			return;
		}
		Iterator<DataProcessorIntf> it = lstDpi.iterator();
		while (it.hasNext()) {
			//验证单个节点对应的dpi的input rs系否存在上一个节点中
			DataProcessorIntf dpi = it.next();
			List<RSNamePaire> lstInputRs = dpi.getInputRSList();
			if (lstInputRs == null || lstInputRs.isEmpty()) {
				// 如果当前Dpi没有input配置，直接跳过不验证即可
				continue;
			}						
			//这里不单要考虑前一个节点，还要考虑多个节点的递归情况
			Map<String, FlowCtrlNode> lastNodes = this.getFlow().getAllLastNodes(currNode);
			Iterator<RSNamePaire> itRs = lstInputRs.iterator();
			while (itRs.hasNext()) {
				RSNamePaire rs = itRs.next();
				if (!lastNodes.containsKey(rs.getDPName())) {					
					throw new FlowConfigException("ERROR_IN@_INPUT_DP_NOT_EXIST_ERROR@", dpi.getName(),rs.getDPName()); 
				}
				//找到上一个节点
				FlowCtrlNode outputNode = lastNodes.get(rs.getDPName());
				List<DataProcessorIntf> outDpis = this.getDpiByFlowNode(outputNode);
				Iterator<DataProcessorIntf> itoutDpi = outDpis.iterator();
				while (itoutDpi.hasNext()) {
					DataProcessorIntf outDpi = itoutDpi.next();
					if (outDpi.getOutputDP() == null || outDpi.getOutputDP().getResultSet(rs.getRSName()) == null) {
						throw new FlowConfigException("ERROR_IN@_INPUT_RS_NOT_EXIST_ERROR@", dpi.getName(),rs.getRSName());
					}
				}
			}	
		}
	}	

	@Override
	public Element saveXML() throws Exception {
		// Validation runs before serialization, so a job with an unresolved input cannot be saved;
		// the FlowConfigException propagates.
		this.verifyInputRS();
		return super.saveXML();
	}

	@Override
	public Element saveXMLExtend() {				
			DocumentFactory doc = DocumentFactory.getInstance();
			// 构建扩展标签
			Element eleExt = doc.createElement("extends");
			// 构建flow定义标签
			if (m_Flow != null) {
				// The flow element goes first. The DPI root is created only at the first flagged
				// DPI, so a job with no embedded DPIs has no XML_LOCAL_DPI_ROOT element.
				Element eleFlow = FlowCtrl.saveFCXml(m_Flow);
				eleExt.add(eleFlow);
			}
			// 构建dpi定义，仅当DPI标记为存入job.xml时才保存
			if (null == this.getAllDpi() || this.getAllDpi().isEmpty()) {
				return eleExt;
			}
			Element eleDpiRoot = null;
			Iterator<Map.Entry<String, DataProcessorIntf>> it = this.getAllDpi().entrySet().iterator();
			while (it.hasNext()) {
				DataProcessorIntf dpi = it.next().getValue();
				if (!dpi.isSaved2JobXML()) {
					continue;
				}
				try {
					Element eleLocalDPI = dpi.saveXML();
					if (eleDpiRoot == null) {
						eleDpiRoot = doc.createElement(XML_LOCAL_DPI_ROOT);
						eleExt.add(eleDpiRoot);
					}
					eleDpiRoot.add(eleLocalDPI);
				} catch (Exception exp) {
					// dpi.saveXML throws checked exceptions, but this method declares none, so
					// they are wrapped unchecked.
					throw new RuntimeException(exp);
				}								
			}
			return eleExt;				
	}

	/**
	 * 复制一个新的对象
	 * 
	 * @return Object
	 */
	public Object clone() {
		TJob_Flow o = (TJob_Flow) super.clone();
		// Replaces the Flow reference shared by super.clone with the result of Flow.clone.
		o.m_Flow = (Flow) this.m_Flow.clone();
		return o;
	}

	/**
	 * 得到整个流程需执行的Dpi的Name列表. 当前只支持遍历Flow中的Node节点,不支持递归到script中寻找
	 * @return
	 */
	public List<String> getListDpiNames() {
		return getListDpiNames(getFlow());
	}
	
	
	/**
	 * 得到整个流程需执行的Dpi的Name列表. 当前只支持遍历Flow中的Node节点,不支持递归到script中寻找
	 * @return
	 */
	public static List<String> getListDpiNames(Flow flow) {
		// A null flow yields null rather than an empty list.
		if (flow == null) {
			return null;
		}
		List<String> lstDPINames = new LinkedList<String>();
		List<String> lstNodeName = flow.getNodeNames();
		Iterator<String> it = lstNodeName.iterator();
		while (it.hasNext()) {
			String nodeName = it.next();
			FlowCtrlNode node = flow.getNodeByName(nodeName);
			if (node == null) {
				continue;
			}
			List<FlowHandlerConf> lstHandler = node.getListHandler();
			if (lstHandler == null || lstHandler.isEmpty()) {
				continue;
			}
			Iterator<FlowHandlerConf> itHandler = lstHandler.iterator();
			while (itHandler.hasNext()) {
				FlowHandlerConf handler = itHandler.next();
				//添加的handler,是com.project.DataTransformer.Transformer.FlowHandlerForT,才添加进来
				// 进行DPI的调用
				if (handler.getHandlerClass().indexOf("com.project.DataTransformer.Transformer.FlowHandlerForT") >= 0) {
					String sDPIName = FlowHandlerForT.getTNameFromHandler(handler);
					if (sDPIName != null && !sDPIName.trim().equals("")) {
						lstDPINames.add(sDPIName);
					}
				}
			}
		}
		return lstDPINames;
	}	

	public DataProviderIntf excute(TRuntimeContext RC) throws Exception {
		// After super.excute(RC), the flow runs with the context returned by getRC(), not with RC
		// directly.
		super.excute(RC);
		return excute(this, getRC());
	}

	public static DataProviderIntf excute(TJob_Flow job, TRuntimeContext RC) throws Exception {
		Throwable waitInterruptExp = null;
		FlowRuntimeContext frc = new FlowRuntimeContext(job.getDesc() + "(" + job.getName() + ")");
		try {
			try {

				frc.initMainThread();

				// 执行
				frc.setPoolSize(EFlowPlugin.getPlugin().getMaxJobThread(job)); // 记录最大并行线程数
				frc.updateCurrentThreadName(job.m_Flow.getStartNode(), null,"MAIN"); //Set current thread to MAIN.
				// The context is stored under two keys so that handlers can look it up by either
				// name.
				frc.putParam("$PARAM_ETL_RUNTIME_RC$", RC);
				frc.putParam("$RC$", RC);
				
				//[Mark]开始执行本流程中的第一个节点
				frc.executeNode(job.m_Flow.getStartNode(), null, FlowCtrlNode.JUMP_FLAG.NORMAL);
							
				boolean isStillRun = frc.isPoolRunning();
				do {
					//[Mark]循环：等待正常结束或中断
					for(long waitTime=1;frc.isPoolRunning();waitTime+=20){
						try{
							synchronized(frc){
								frc.wait(Math.min(1000, waitTime));
							}
						}catch (Throwable err) {
							waitInterruptExp = err;
							//[Mark]等待被外部中断
							break;
						}
					}
					//暂停线程池,之后再判断池是否停止
					frc.getPool().setPause(true);
					
					// Pool state is captured after pausing and before the recheck, so the log
					// shows both states.
					String poolInfo = "PoolInfo="+frc.getPool();
					// If the paused pool is still running and also waiting or running, the job
					// fails. If it is running but not waiting or running, the outer loop polls
					// again.
					isStillRun = frc.isPoolRunning(); //[Mark]重新判断线程池是否仍在运行
					
					if (isStillRun && frc.isPoolWaitingOrRunning()) {
						String poolInfo2 = "PoolInfoAfter="+frc.getPool();
						ToolUtilities.error("TJob_Flow","Something is still running\n"+ poolInfo +"\n"+ poolInfo2 +"\n"+ ToolUtilities.getCurrentStack());
						//[Mark]状态检测异常
						throw new Exception("Something is still running\n"+ poolInfo +"\n"+ poolInfo2 +"\n"+ ToolUtilities.getCurrentStack()); 
					}
				} while (isStillRun); //[Mark]只要线程没有正常终止，就一直循环 
			} catch (Throwable exp) {
				// Any failure, including the still-running check, is wrapped with the job name.
				// The finally block then clears the job whether or not execution succeeded.
				throw new DpiException("Fail to execute flow job : @", exp, job.getName());
			} finally {
				job.clearAll();
				RC.addGlobalParams(RC.getGlobalParams());
			}

			//流程根错误
			if (frc.getRootError()!=null){
				// A root error takes precedence over all node errors.
				ToolUtilities.throwException(frc.getRootError());
			}
			
			// 线程执行出错的处理
			Throwable possibleError = null;
			List<String> lstNodeNames = job.m_Flow.getNodeNames();
			Iterator<String> it = lstNodeNames.iterator();
			while (it.hasNext()) {
				String sNodeName = it.next();
				FlowCtrlNode node = job.m_Flow.getNodeByName(sNodeName);
				// Node results are scanned in name order. The first Throwable not caused by
				// InterruptedException or ThreadDeath is thrown at once. If only interrupt-caused
				// ones exist, the last is thrown after the loop. A wait interruption is reported
				// only when no node holds an error.
				if (node.getRuntimeResult() != null && node.getRuntimeResult() instanceof Throwable) {
					possibleError = (Throwable) node.getRuntimeResult();				
					if (!ToolUtilities.isCausedBy(possibleError, InterruptedException.class) && !ToolUtilities.isCausedBy(possibleError,ThreadDeath.class)) {
						ToolUtilities.throwException(possibleError); // 内层出错立刻抛出异常
					}
				}
			}
			if (possibleError != null) {
				ToolUtilities.throwException(possibleError);
			}

			if (waitInterruptExp != null) {
				ToolUtilities.throwException(waitInterruptExp);
			}
			// 不返回结果		
			return null;
		} finally {
			// Pool shutdown runs on every exit path, using the engine's kill delay and timeout.
			frc.shutdownByStep(DFlowEngine.getTerminateKillDelay(), DFlowEngine.getTerminateTimeout());
		}
	}	

	public Flow getFlow() {
		return m_Flow;
	}

	public void setFlow(Flow flow) throws FlowConfigException {	
			m_Flow = flow;
			// The field is assigned before verifySelf, so after a FlowConfigException the job
			// still holds the rejected flow.
			m_Flow.verifySelf();					
	}

	/** 得到指定的FlowCtrlNode对应的DataProcessorIntf列表 */
	public List<DataProcessorIntf> getDpiByFlowNode(FlowCtrlNode flowNode) {
		// A null node or a node without handlers yields null. Otherwise, handler names not in
		// m_mapDPIs are skipped, so the list may be empty.
		if (flowNode == null) {
			return null;
		}
		List<FlowHandlerConf> lstHandler = flowNode.getListHandler();
		if (lstHandler == null || lstHandler.isEmpty()) {
			return null;
		}
		List<DataProcessorIntf> lstDpis = new ArrayList<DataProcessorIntf>();
		Iterator<FlowHandlerConf> itH = lstHandler.iterator();
		while (itH.hasNext()) {
			FlowHandlerConf handConf = itH.next();
			String dpiName = FlowHandlerForT.getTNameFromHandler(handConf);
			if (dpiName == null || !this.m_mapDPIs.containsKey(dpiName)) {
				continue;
			}
			lstDpis.add(getDpiByName(dpiName));
		}
		return lstDpis;
	}
	
	/**
	 * 在<code>job</code>中添加一个<code>prevNodeName</code>参数指定的节点后面
	 * 
	 * @param prevNodeName
	 *            指定节点的节点名
	 * @param dpi
	 *            待添加的节点对象
	 * @return 新增的FlowCtrlNode
	 * @throws Exception
	 */
	public FlowCtrlNode addDpiAfter(String prevNodeName, DataProcessorIntf dpi) throws Exception{
		return addDpiAfter(prevNodeName, dpi, "");
	}

	/**
	 * 在<code>job</code>中添加一个<code>prevNodeName</code>参数指定的节点后面
	 * 
	 * @param prevNodeName
	 *            指定节点的上一节点名
	 * @param dpi
	 *            待添加的DPI对象
	 * @param option
	 *            上一节点到新节点的路径
	 * @return 新增的FlowCtrlNode
	 * @throws Exception
	 */
	public FlowCtrlNode addDpiAfter(String prevNodeName, DataProcessorIntf dpi, String option) throws Exception {
		FlowCtrlNode prevNode = null;
		// An empty prevNodeName attaches the new node after the start node.
		if(ToolUtilities.isStringEmpty(prevNodeName)){
			prevNode = this.getFlow().getStartNode();
		}else{
			prevNode = this.getFlow().getNodeByName(prevNodeName);
		}
		if(prevNode == null){
			throw new Exception("Can not find previous node : "+prevNodeName);
		}
		String dpiName = dpi.getName();
		// The DPI name doubles as the node name and the transition target, so it must be unused
		// both as a DPI name and as a node name.
		if (this.getDpiByName(dpiName) != null || this.getFlow().getNodeByName(dpiName) != null) {
			throw new Exception("DPI name is duplicated : "+dpiName);
		}
		// A null option is treated as the empty path label, the same as in the two-argument form.
		option = (option == null) ? "" : option;
		FlowCtrlNode thisNode = FlowHandlerForT.createDefaultFlowNode(dpiName);		
		// The transition from prevNode targets the new node by name, and the new node carries the
		// DPI's name.
		prevNode.addTransition(option, dpiName);
		this.getFlow().addNode(thisNode);
		this.addDpi(dpiName, dpi);
		return thisNode;
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Times 10000 clones of a job holding an empty flow and prints the elapsed milliseconds.
		TJob_Flow script = new TJob_Flow();
		Flow flow = new Flow();
		try {
			script.setFlow(flow);
		} catch (FlowConfigException exp) {
			exp.printStackTrace();
		}

		long lStartTime = System.currentTimeMillis();
		for (int i = 0; i < 10000; i++) {
			script.clone();
		}
		long lEnd = System.currentTimeMillis();
		System.out.println(lEnd - lStartTime);
	}
}
