/*
 * Base for jobs that hold named child processors and run them one at a time against a shared
 * runtime context. Children sit in a name-sorted map filled through addDpi, which also points each
 * child back to this job, and clone copies them into the clone the same way. runOneComponent runs
 * a child on a cloned context. It then publishes the child's output into the caller's context,
 * merges global parameters back, and records the child and its output in the two stack maps.
 * excute empties those stacks with clearAll before taking its own copy of the context, so the
 * stacks of a run start empty.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.etl.Exception.TRunningException;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 抽象Job类,用于为各种Job子类提供基础结构,以及数据处理流程控制信息
 */
public abstract class AbstractJob extends AbstractDPI implements TJob {

	private static final long serialVersionUID = 8603873007420855428L;
	/**
	 * 用于下代下级ETL的Map,按名称存储
	 */
	protected Map<String, DataProcessorIntf> m_mapDPIs = new TreeMap<String, DataProcessorIntf>();

	
    /**
     * 用于保存当前层次执行过的对象,包括ETL对象本身以及它对应的构处理出的结果
     * 防止在Job不复制的时候出现互相关联数据跑
     */
    protected ConcurrentHashMap<String, DataProcessorIntf> _stackDPI = new ConcurrentHashMap<String, DataProcessorIntf>();// 待清除的缓存数据对象堆栈
    /**
     * Outputs of children that have run, keyed by child name; a later run of a same-named child
     * overwrites its entry.
     */
    protected ConcurrentHashMap<String, DataProviderIntf> _stackDP = new ConcurrentHashMap<String, DataProviderIntf>();
    
    /**
     * Null is ignored and an object of neither kind is dropped; synchronized with clearAll so
     * recording and clearing do not interleave on one job.
     */
    protected synchronized void saveStackData(String nodeName,Object obj) {
    	if (obj == null) {
    		return;
    	}
        if (obj instanceof DataProcessorIntf) {
            _stackDPI.put(nodeName, (DataProcessorIntf) obj);
        } else if (obj instanceof DataProviderIntf) {
            _stackDP.put(nodeName,(DataProviderIntf) obj);
        }
    }

	
	@Override
	public abstract void parseXMLExtend(Element eleJob) throws Exception;

	@Override
	public DataProviderIntf runOneComponent(DataProcessorIntf cmp , TRuntimeContext RC) throws Exception {
		// The child runs on a copy, so its changes reach RC only through the explicit puts below
		// and the global-parameter merge in finally.
		TRuntimeContext newRC = RC.cloneNew();
		DataProviderIntf dpiReturn = null;
		
		try{
			rpc(RC);
			Object objReturn = DFlowEngine.realExecuteOneT(newRC.getPeriodic(), newRC.getRPC(), cmp, newRC,false);
			// The engine hands back a failure as a value instead of throwing, so it is rethrown
			// here and then wrapped by the catch below.
			if(objReturn instanceof Throwable){
				//如果是异常，直接抛出
				throw (Throwable)objReturn;
			}else if(objReturn instanceof DataProviderIntf){
				dpiReturn = (DataProviderIntf)objReturn;
			}
			if(dpiReturn != null){
				// The output is published under the child's name, both as a parameter and as a
				// global output, so later children can find it by that name.
				RC.putParam(cmp.getName(), objReturn);
				RC.putGlobalOutput(cmp.getName(), dpiReturn);
				//将结果保存到父节点。以便于周期性执行的时候逐次取数
				setOutputDP(dpiReturn);
			}
			return dpiReturn;
		}catch(Throwable thr){
			// Every failure, including a rethrown engine result, leaves as TRunningException
			// carrying the child's description and the original cause.
			TRunningException exp = new TRunningException(cmp==null?"":cmp.getDescription(),thr.getMessage(), thr);
			throw exp;
		}finally{
			// Runs on success and failure alike: global parameters the child set in its copy are
			// merged into RC, and the child and any output are recorded for clearAll.
			RC.addGlobalParams(newRC.getGlobalParams());
			saveStackData(cmp.getName(),cmp);
			saveStackData(cmp.getName(),dpiReturn);
		}
	}

	
    public Object clone() {
        AbstractJob o = (AbstractJob) super.clone();
        if (this.m_mapDPIs != null && !this.m_mapDPIs.isEmpty()) {
            Iterator it = this.m_mapDPIs.keySet().iterator();
            while (it.hasNext()) {
                String sKey = (String) it.next();
                DataProcessorIntf dpi = this.m_mapDPIs.get(sKey);
                // Each child is cloned and added through addDpi, so the copy's parent job is the
                // clone rather than this job.
                dpi = (DataProcessorIntf) dpi.clone();
                o.addDpi(sKey, dpi);
            }
        }
        return o;
    }


    /**
     * A failure in one entry is logged and does not stop the rest; both maps are emptied
     * afterwards whatever happened.
     */
    synchronized public void clearAll() {
        String LOG = "AbstraceJob";
        if (_stackDPI != null) {
            for (Map.Entry<String, DataProcessorIntf> ent : _stackDPI.entrySet()) {
                try {
                	ent.getValue().clear();
                } catch (Throwable err) {
                    ToolUtilities.error(LOG, err);
                }
            }
            _stackDPI.clear();
        }
        if (_stackDP != null) {
            for (Map.Entry<String, DataProviderIntf> ent : _stackDP.entrySet()) {
                try {
                	ent.getValue().clearAll();
                } catch (Throwable err) {
                    ToolUtilities.error(LOG,err);
                }
            }
            _stackDP.clear();
        }
    }
    
	
	@Override
	public boolean hasChildDpi() {
		return (m_mapDPIs != null) && !m_mapDPIs.isEmpty();
	}

	@Override
	public Map<String, DataProcessorIntf> getAllDpi() {
		return m_mapDPIs;
	}

	public boolean verifyNewDpi(DataProcessorIntf dpi){
		if(dpi == null || dpi.getName() == null){
			return false;
		}else{			
			return true;
		}
	}
	
	public void addDpi(DataProcessorIntf dpi) {
		addDpi(dpi.getName(), dpi);
	}
	
	@Override
	public void addDpi(String sName,DataProcessorIntf dpi) {
		// An empty name throws, while a null or unnamed processor is skipped silently by
		// verifyNewDpi; the map key is sName, which need not equal the processor's own name.
		if(ToolUtilities.isStringEmpty(sName)){
			throw new RuntimeException("Empty name of ETL");
		}
		
		if(!verifyNewDpi(dpi)){
			return ;
		}
		
		if (sName != null && dpi != null) {
			dpi.setParentJob(this);
			m_mapDPIs.put(sName, dpi);
		}
	}
	
	@Override
	public void removeDpi(String sName) {
		DataProcessorIntf dpi = getDpiByName(sName);
		if (dpi != null) {
			m_mapDPIs.remove(sName);
		}
	}

	@Override
	public void removeAllDpi() {
		m_mapDPIs.clear();
	}

	@Override
	public DataProcessorIntf getDpiByName(String sName) {
		if (sName == null) {
			return null;
		} else {
			return m_mapDPIs.get(sName);
		}
	}
	
	@Override
	public DataProcessorIntf getDpiByNameAndClone(String sName) {
		// Returns a clone so the caller can run or change it without touching the registered
		// child; null when the name is unknown.
		DataProcessorIntf dpi = getDpiByName(sName);
		if(dpi!=null){
			dpi = (DataProcessorIntf)dpi.clone();
		}
		return dpi;
	}
	
	@Override
	public DataProviderIntf excute(TRuntimeContext RC) throws Exception {
		super.excute(RC);
		// Stacks from an earlier run are cleared first; the job then keeps its own copy of RC, or
		// keeps its previous context when RC is null, and returns the output last set by
		// runOneComponent.
		clearAll();
		if (RC != null) {
			this.setRC(RC.cloneNew());
		}
		this.getRC().setCurrentJob(this);
		return this.getOutputDP();
	}
	
	/**
	 * Timing harness: builds a flow job with 1000 script children, each linked from the start node
	 * and writing 100 global parameters, seeds 1000 parameters, runs the job and prints the
	 * elapsed milliseconds.
	 */
	public static void main(String[] args) {
		try {
			TJob_Flow job = TJob_Flow.createEmpty_JobFlow("job");
			for(int i=0;i<1000;i++){
				T_LJavaScript t = new T_LJavaScript();
				t.setName("test_"+i);
				String script = "import com.telrito.common.util.*;\n";
				script+="\nimport java.util.*;\n";
				script+="\nMap map = new TreeMap($This$.getRC().getGlobalParams());";
				script+="\n$This$.getRC().setGlobalParams(map);";
				for(int j=0;j<100;j++){
					script+="\n$This$.getRC().putGlobalParam(\"sameKey"+j+"\", $This$+\"======\"+ToolUtilities.allockUUID());";
				}
				script+="\nSystem.out.println(\"hello_"+i+"\")";
				t.setScript(script, false);
				
				FlowCtrlNode newNode = FlowHandlerForT.createDefaultFlowNode(t.getName());
				job.getFlow().addNode(newNode);
				job.getFlow().getStartNode().addTransition("", newNode.getName());
				
				job.addDpi(t.getName(), t);
			}
			
			
			TRuntimeContext rc = new TRuntimeContext();
			for(int i=0;i<1000;i++){
				rc.putGlobalParam("param"+i, ToolUtilities.allockUUID());
			}
			long t = System.currentTimeMillis();
			job.excute(rc);
			System.out.println((System.currentTimeMillis()-t)+"ms");
			System.out.println(rc);
			System.exit(0);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

}
