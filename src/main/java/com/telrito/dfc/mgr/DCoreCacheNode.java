/*
 * Holds a serializable snapshot of one dataflow job object (DCoreBase) so that it can be cached.
 * setMo copies identity, dependency, lock, resource, agent and run-state fields from the object,
 * and node2Mo/createMo rebuild a new object of the matching class from those fields. Run state is
 * kept as two integer codes, the run status and the last run result. Static predicates map fixed
 * codes of those two integers to states, and the instance predicates pass this node's two values
 * to them. Scheduling readiness and the status text both go through
 * DCorePeriodic.calculateCombinStatus, whose combined code picks the result; ordering and getKey
 * both use the RDN.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockBase;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.mgr.dataFlow.DCoreExe;
import com.telrito.model.exception.McValidationException;

import java.io.Serializable;
import java.util.Map;

import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCorePump;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.mvel2.OpTime;

/**
 * The cache node of dataflow executing 
 */
public class DCoreCacheNode implements FlowNodeKey, Serializable, Comparable<DCoreCacheNode>,DCoreExe,LockBase {

	/**
	 * Fixed serial version, so Java serialization uses this declared value instead of one computed
	 * from the class shape.
	 */
	private static final long serialVersionUID = -8837451712239487445L;
	
	public static final String PARAM_CORE_NODE_LIST = "$CorePoolList$";
	
	/**
	 * RDN of the source object; getKey returns it and compareTo sorts on it.
	 */
	String _sRDN = null;
	String _sPDN = null;
	String _modelRDN = null;
	String _tableName = null;
	String _name = null;
	/**
	 * Fully qualified class name of the source object; node2Mo tests it with isMoClass to decide
	 * which class to instantiate.
	 */
	String _FullMoClass = null;
	String _sPsmMoClass = null;

	/**
	 * The dependency, job type, PSM class, PSM copy and start-condition fields are filled by setMo
	 * only when the source is a DCorePool; otherwise they keep their defaults.
	 */
	String _sDependRDN = null;
	String _sDependJob = null;
	String _sJobType = null;
	boolean _isPsmCopy = false;

	/** next optime -1 unknow */
	long _opTime = -1;
		
	/**
	 * Application optime in milliseconds, copied from getAppOptimeMill; -1 until set.
	 */
	long _appOpTime = -1;
	
	/** processing attribute  */
	int _RunStatus = 1;
	String _LastErrorMsg = null;
	String _LastErrorDetail = null;
	/**
	 * Last run result code; predicates treat 2 as OK, 3 as failed, 4 as terminated and 5 as
	 * ignored failure, so the default 1 matches none of them.
	 */
	int _LastRunResult = 1;
	
	/** Last operation time -1 unknown */
	long _LastRunFinishTime = -1;
	long _LastRunStartTime = -1;
	/** Last status change time */
	long _LastRunStatusChangeTime = -1;
	/** last job execution time */
	long _jobExeTime = -1;	
	/** running period int, corresponding to enum(DCorePeriodic) */
	int _Period = 0;  
	/** job priority */
	int _Priority = 50;
	/**
	 * Agent, agent RDN and queue RDN are copied for every source class and written back unchanged
	 * by node2Mo.
	 */
	String _sAgentRDN = null;
	String _sAgent = null;
	String _sQueueRDN = null;
	boolean _hasStartCondition = false;
	
	/** Virtual deletion mark */
	boolean _svDeleteFlag = false;
	/** Virtual creation flag */
	boolean _svCreateFlag = false;
	/** Virtual modification flag */
	boolean _svModifyFlag = false;
	/** Virtual lock type */
	int _svLockType = -1;
	

	/**
	 * Volatile, so a write from one thread is seen by readers on other threads without locking;
	 * clone copies the reference.
	 */
	public volatile String _cacheCmdUUID = null;
	/** Resource required for the job */
	public Map<String, Integer>	_setResource = null;
	/** interval to check resource pending (sec) default: -1 */
	public int _resInterval = -1;
	/** Resource Name Info String For Display */
	public String _resourceInfo = null;
	
	/**
	 * A null object is allowed and leaves every field at its default; clone relies on this to get
	 * an empty node.
	 */
	public DCoreCacheNode(DCoreBase mo) {
		setMo(mo);
	}

	/**
	 * A null argument is ignored. Each instanceof block runs only for its own type, so a second
	 * call with a different type leaves that type's fields at the earlier values.
	 */
	public void setMo(DCoreBase mo) {
		if (mo != null) {
			_FullMoClass = mo.getClass().getName();
			_sRDN = mo.getRDN();
			_sPDN = mo.getPDN();
			_modelRDN = mo.getModelRDN();
			_tableName = mo.getDBAccessTable();
			
			if (mo instanceof DCorePool) {
				_sDependRDN = ((DCorePool) mo).getDependPSM();
				_sDependJob = ((DCorePool) mo).getDependJob();
				_sJobType =  ((DCorePool) mo).getJobType();
				
				_sPsmMoClass = ((DCorePool) mo).getPsmClassName();
				_hasStartCondition = ((DCorePool)mo).hasStartCondition();
				_isPsmCopy = ((DCorePool)mo).isPsmCopy();
			}
			
			// Lock type and the create, modify and delete flags are read through LockUtil only for
			// SVDCorePool sources; other sources keep lock type -1 and the flags false.
			if (mo instanceof SVDCorePool) {
				_svLockType = LockUtil.getLockType(mo);
				setCreated(LockUtil.isCreated(mo));
				setModified(LockUtil.isModified(mo));
				setDeleted(LockUtil.isDeleted(mo));
			}
			
			// Resource IDs and the pending interval in seconds come only from EFlowNodeMo sources;
			// the map reference is stored as returned.
			if (mo instanceof EFlowNodeMo) {
				setResource(((EFlowNodeMo)mo).getResourceIDs());
				setResourceInterval(((EFlowNodeMo)mo).getResourcePendingSec());
			}
			
			_sAgent = mo.getAgent();
			_sAgentRDN = mo.getAgentRDN();
			_sQueueRDN = mo.getQueueRdn();
			
			// These run-state and scheduling fields are read for every source, whatever its class.
			_opTime = mo.getOpTimeMill();
			_appOpTime = mo.getAppOptimeMill();
			_RunStatus = mo.getRunStatus();
			_LastRunResult = mo.getLastRunResult();
			_LastErrorMsg = mo.getLastErrorMsg();
			_LastErrorDetail = mo.getLastErrorDetail();
			_LastRunFinishTime = mo.getLastRunFinishTime();
			_LastRunStartTime = mo.getLastRunStartTime();
			_LastRunStatusChangeTime = mo.getLastRunStatusChangeTime();
			_Period = mo.getPeriod();
			_Priority = mo.getPriority();
			_name= mo.getName();
		}
	}
	
	/**
	 * Builds a new managed object from this node's current fields by way of node2Mo.
	 */
	public DCoreBase createMo() throws McValidationException {
		return node2Mo(this);
	}
	
	/**
	 * Chooses the class by exact class-name match on the stored name, checking DCorePool, then
	 * DCorePump, then SVDCorePool. An unknown or unset name falls back to DCorePool.
	 */
	public static DCoreBase node2Mo(DCoreCacheNode node ) throws McValidationException {
		DCoreBase newMo = null;
		if (node.isMoClass(DCorePool.class)) {
			newMo = new DCorePool();
		} else if (node.isMoClass(DCorePump.class)) {
			newMo = new DCorePump();
		}else if (node.isMoClass(SVDCorePool.class)) {
			newMo = new SVDCorePool();
		} else {
			newMo = new DCorePool();
		}
		
		// The object ID is taken from the RDN with DNParser.getID. Model and table are then set
		// from the node.
		newMo.setID(DNParser.getID(node.getRDN()));	
		newMo.setModel(node.getModelRDN());
		newMo.setDBAccessTable(node.getDBAccessTable());
		
		// Dependency and PSM fields are written back only when the new object is a DCorePool,
		// mirroring the branch in setMo.
		if (newMo instanceof DCorePool) {
			( (DCorePool)  newMo).setDependPSM( node.getDependenceRDN() );
			((DCorePool)newMo).setDependJob(node.getDependJob());
			((DCorePool)newMo).setJobType(node.getJobType());
			((DCorePool)newMo).setIsPsmCopy(node.isPsmCopy());
			((DCorePool)newMo).setPsmClassName(node.getPsmClass());
			((DCorePool)newMo).setHasStartCondition(node.hasStartCondition());
		}
		
		// The lock type and the three virtual flags are restored through LockUtil only for
		// SVDCorePool.
		if (newMo instanceof SVDCorePool) {
			LockUtil.setLockType(newMo, node._svLockType);
			LockUtil.setModifyFlag(newMo, node.isModified());
			LockUtil.setCreateFlag(newMo, node.isCreated());
			LockUtil.setDeleteFlag(newMo, node.isDeleted());
		}
		
		// Run and scheduling state is written back from the raw fields, so the object gets the
		// same optimes and status codes the cache held.
		newMo.setAgent(node._sAgent);
		newMo.setAgentRDN(node._sAgentRDN);
		newMo.setQueueRdn(node._sQueueRDN);
		newMo.setOpTime(node._opTime);
		newMo.setAppOptime(node._appOpTime);
		newMo.setRunStatus(node._RunStatus);
		newMo.setLastRunResult(node._LastRunResult);
		newMo.setLastErrorMsg(node._LastErrorMsg);
		newMo.setLastErrorDetail(node._LastErrorDetail);
		newMo.setLastRunFinishTime(node._LastRunFinishTime);
		newMo.setLastRunStartTime(node._LastRunStartTime);
		newMo.setLastRunStatusChangeTime(node._LastRunStatusChangeTime);
		newMo.setPeriod(node._Period);
		newMo.setPriority(node._Priority);
		newMo.setName(node._name);
		return newMo;
	}
	@Override
	public String getRDN() {
		return _sRDN;
	}
	public String getPDN() {
		return _sPDN;
	}
	
	public String getModelRDN() {
		return _modelRDN;
	}
	
	public String getDBAccessTable() {
		return _tableName;
	}
	
	/**
	 * The cache key is the RDN, the same value getRDN returns.
	 */
	@Override
	public String getKey() {
		return _sRDN;
	}
	
	@Override
	public String getName() {
		return _name;
	}
	
	/**
	 * Basic guid for get basic message
	 */
	public String getGuid() {
		// The GUID is derived from the node name through PIMBase.getGuidByPoolName.
		return PIMBase.getGuidByPoolName( getName());
	}

	@Override
	public String getDependenceRDN() {
		return _sDependRDN;
	}
	
	/**
	 * True when the dependency RDN is not empty according to ToolUtilities.isStringEmpty.
	 */
	public boolean hasDependRDN() {
		return !ToolUtilities.isStringEmpty(getDependenceRDN());
	}
	
	public boolean hasStartCondition() {
		return _hasStartCondition;
	}
	
	@Override
	public String getDependJob() {
		return _sDependJob;
	}
	
	public String getJobType() {
		return _sJobType;
	}

	public String getPsmClass() {
		return _sPsmMoClass;
	}
	
	public boolean isPsmCopy() {
		return _isPsmCopy;
	}
	
	public boolean hasDependJob() {
		return !ToolUtilities.isStringEmpty(getDependJob());
	}
	
	/**
	 * A null argument makes this node sort after it. Otherwise ToolUtilities.compareString orders
	 * the two nodes by key, which is the RDN.
	 */
	@Override
	public int compareTo(DCoreCacheNode o) {
		if (o == null) {
			return 1;
		}
		return ToolUtilities.compareString(getKey(), o.getKey());
	}
	
	public String getMoClass() {
		return _FullMoClass;
	}
	
	/**
	 * Requires exact equality of class names, so a subclass of the given class does not match.
	 */
	@SuppressWarnings("rawtypes")
	public boolean isMoClass(Class clazz) {
		return ToolUtilities.compareString(getMoClass(), clazz.getName() ) == 0;
	}
	
	/**
	 * If any step throws, the error is logged and the text built so far is returned, possibly
	 * without the closing bracket.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[");
		try {
			sb.append(getName());
			sb.append("->RunState="+getRunStatus());
			sb.append(", LastResult="+getLastRunResult());
			sb.append(", Message="+getLastErrorMsg() );
			sb.append(", LastStartTime="+ToolUtilities.time2String( getLastRunStartTime()));
			sb.append(", LastFinishTime="+ToolUtilities.time2String( getLastRunFinishTime()));
			sb.append(", OpTime="+ToolUtilities.time2String( getOpTimeMill()));
			sb.append("]");
		} catch (Throwable err) {
			ToolUtilities.error("DCoreCacheNode", err);
		}
		return sb.toString();		
	}
	
	public String getAgentRDN() {
		return _sAgentRDN;
	}
	
	public String getAgent() {
		return _sAgent;
	}

	/**
	 * Display text for the agent value, produced by SshAgentMO.getAgentText.
	 */
	public String getAgentText() {
		return SshAgentMO.getAgentText(getAgent());
	}
	
	public String getQueueRDN() {
		return _sQueueRDN;
	}
	
	public void setName(String sName) {
		_name = sName;
	}
	public void setAgentRDN(String agent) {
		_sAgentRDN = agent;
	}

	public void setAgent(String agent) {
		_sAgent = agent;
	}
	public void setQueueRDN(String queueRdn){
		_sQueueRDN = queueRdn;
	  }
	
	/**
	 * Stores only the periodic's integer code; getPeriodicObj turns it back into an object.
	 */
	public void setPeriodic(DCorePeriodic periodic) {
		_Period = periodic.getPeriodic();
	}
	
	public void setPriority(int priority) {
		_Priority = priority;
	}
	
	public int getPriority() {
		return _Priority;
	}

	public void setDependRDN(String dependRDN) {
		_sDependRDN = dependRDN;
	}
	
	public void setDependJob(String dependJob) {
		_sDependJob = dependJob;
	}
	 
	public void setJobType(String  jobType){
		_sJobType = jobType;
	}

	public void setPsmClassName(String sPsmClass) {
		_sPsmMoClass = sPsmClass;
	}
	
	/**
	 * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public void setIsPsmCopy(Boolean isPsmCopy) {
		_isPsmCopy = isPsmCopy;
	}
	
	@Override
	public int getLastRunResult() {
		return _LastRunResult;
	}
	
	public void setRunStatus(int runStatus) {
		_RunStatus = runStatus;
	}

	public void setLastRunResult(int lastRunResult) {
		_LastRunResult = lastRunResult;
	}

	public String getLastErrorMsg() {
		return _LastErrorMsg;
	}
	
	/**
	 * Shortens the error message with ToolUtilities.getStringBrief, passing 5 and 500; the status
	 * messages use this shortened form.
	 */
	public String getLastErrorBrief() {
		return ToolUtilities.getStringBrief(getLastErrorMsg(), 5, 500);
	}
	
	public String getLastErrorDetail() {
		return _LastErrorDetail;
	}
	
	@Override
	public long getLastRunFinishTime() {
		return _LastRunFinishTime;
	}
	
	@Override
	public long getLastRunStartTime() {
		return _LastRunStartTime;
	}
	public void setLastRunStatusChangeTime(long LastRunStatusChangeTime) {
		_LastRunStatusChangeTime = LastRunStatusChangeTime;
	}

	@Override
	public long getLastRunStatusChangeTime() {
		return _LastRunStatusChangeTime;
	}
	
	/**
	 * Turns the stored integer code back into a DCorePeriodic through getPeriodicByInt.
	 */
	public DCorePeriodic getPeriodicObj() {
		return DCorePeriodic.getPeriodicByInt(getPeriod());
	}
	
	@Override
	public int getPeriod() {
		return _Period;
	}

	@Override
	public int getRunStatus() {
		return _RunStatus;
	}

	
	public void setOpTime(long _opTime) {
		this._opTime = _opTime;
	}
	
	public void setAppOpTime(long _appOpTime) {
		this._appOpTime = _appOpTime;
	}
	
	@Override
	public long getOpTimeMill() {
		return _opTime;
	}
	
	/**
	 * Each call wraps the stored milliseconds in a new OpTime instance.
	 */
	@Override
	public OpTime getOpTime() {
		return new OpTime(getOpTimeMill());
	}
	
	public String getOpTimeText() {
		return getOpTimeText(getPeriodicObj(), getOpTime());
	}
	
	public long getAppOptimeMill() {
		return _appOpTime;
	}
	
	public OpTime getAppOptime() {
		return new OpTime(getAppOptimeMill());
	}
	
	public String getAppOptimeText() {
		return getOpTimeText(getPeriodicObj(), getAppOptime());
	}

	/**
	 * Returns empty text when either argument is null. Scheduled and non-period jobs show date and
	 * time, PERIODIC_HOUR shows date and hour, and every other periodic shows the date only.
	 */
	public static String getOpTimeText(DCorePeriodic periodic, OpTime opTime) {
		if (opTime == null || periodic == null) {
			return "";
		}
		
		if (periodic.isScheduled() || periodic.isNonePeriod()) {
			return opTime.toDateTime(true);
		} else if (periodic.equals(DCorePeriodic.PERIODIC_HOUR)) {
			return opTime.toDateHour();
		} else {
			return opTime.toDate(true);
		}
	}
	
	public void setLastErrorMsg(String _LastErrorMsg) {
		this._LastErrorMsg = _LastErrorMsg;
	}

	public void setLastErrorDetail(String _LastErrorDetail) {
		this._LastErrorDetail = _LastErrorDetail;
	}

	public void setLastRunFinishTime(long _LastRunFinishTime) {
		this._LastRunFinishTime = _LastRunFinishTime;
	}

	public void setLastRunStartTime(long _LastRunStartTime) {
		this._LastRunStartTime = _LastRunStartTime;
	}
	
	/**
	 * The static form tests only the run status, which must be 5.
	 */
	@Override
	public boolean isSuspend() {
		return isSuspend( getRunStatus(), getLastRunResult());
	}
	
	/**
	 * Entry and exit tests are decided by DFP from the depend-job value.
	 */
	public boolean isDfpEntry() {
		return DFP.isEntryJob(getDependJob());
	}
	
	public boolean isDfpExit() {
		return DFP.isExitJob(getDependJob());
	}
	
	@Override
	public boolean isLastRunOKIncludeIgnore() {
		return isLastRunOKIncludeIgnore(getRunStatus(), getLastRunResult() );
	}
	
	@Override
	public boolean isLastRunOK() {
		return isLastRunOK(getRunStatus(), getLastRunResult() );
	}
	
	@Override
	public boolean isLastRunFailed() {
		return isLastRunFailed(getRunStatus(), getLastRunResult() );
	}
	
	@Override
	public boolean isLastRunIgnoreFail() {
		return isLastRunIgnoreFail(getRunStatus(), getLastRunResult() );
	}
	
	public boolean isLastRunTerminated() {
		return isLastRunTerminated(getRunStatus(), getLastRunResult() );
	}
	
	@Override
	public boolean isStartRunning() {
		return isStartRunning(getRunStatus(), getLastRunResult() );
	}
	
	@Override
	public boolean isPooling() {
		return isPooling(getRunStatus(), getLastRunResult() );
	}
	
	public boolean isCheckingCondition() {
		return isCheckingCondition(getRunStatus(), getLastRunResult() );
	}
	
	@Override
	public boolean isRunStatusFinished() {
		return isRunStatusFinished(getRunStatus(), getLastRunResult() );
	}
	
	/**
	 * Compares only the last result, run status, start and finish times and optime. Names, agents,
	 * error text and the lock flags do not take part.
	 */
	public boolean isStatusEqual(DCoreCacheNode other) {
		if (other == null) {
			return false;
		}
		
		if (getLastRunResult() != other.getLastRunResult() ) {
			return false;
		}
		
		if (getRunStatus()!=other.getRunStatus()) {
			return false;
		}
		
		if (getLastRunStartTime() != other.getLastRunStartTime()  ) {
			return false;
		}
		
		if (getLastRunFinishTime() != other.getLastRunFinishTime() ) {
			return false;
		}
		
		if (getOpTimeMill() != other.getOpTimeMill() ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * whether job reaches the state to next node
	 * 
	 * @param referenceTime
	 */
	@Override
	public boolean isReadyToNextNode(long referenceTime) {
		// Passes this node to the static form, so a node marked deleted counts as ready before any
		// status is computed.
		return isReadyToNextNode(referenceTime, this, getRunStatus(), getLastRunResult() );
	}
		
	/**
	 * whether node has been executed
	 * 
	 * @param opTime
	 */
	@Override
	public boolean isRunFinished(long opTime) {
		return isRunFinished(opTime, this, getRunStatus(), getLastRunResult() );
	}
	
	public long getJobExeTime() {
		return _jobExeTime;
	}

	public void setJobExeTime(long jobExeTime) {
		this._jobExeTime = jobExeTime;
	}
	
	/**
	 * Builds the copy through the null-argument constructor and assigns every field. The resource
	 * map is shared by reference, so changes to its entries are seen by both nodes.
	 */
	@Override
	public Object clone() {
		DCoreCacheNode newNode = new DCoreCacheNode(null);
		
		newNode._sRDN = _sRDN;
		newNode._sPDN = _sPDN;
		newNode._modelRDN = _modelRDN;
		newNode._tableName = _tableName;
		newNode._name = _name;
		newNode._FullMoClass = _FullMoClass;
		
		newNode._sAgentRDN = _sAgentRDN;
		newNode._sAgent = _sAgent;

		newNode._sQueueRDN = _sQueueRDN;

		newNode._LastRunResult=_LastRunResult;

		newNode._LastRunFinishTime=_LastRunFinishTime;
		newNode._LastRunStartTime=_LastRunStartTime;
		newNode._LastRunStatusChangeTime = _LastRunStatusChangeTime;

		newNode._jobExeTime=_jobExeTime;

		newNode._LastErrorMsg=_LastErrorMsg;
		newNode._LastErrorDetail=_LastErrorDetail;

		newNode._Period=_Period;
		newNode._Priority=_Priority;
		newNode._opTime=_opTime;
		newNode._appOpTime=_appOpTime;
		newNode._RunStatus=_RunStatus;
		newNode._sDependRDN = _sDependRDN;
		newNode._sDependJob = _sDependJob;
		newNode._sJobType = _sJobType;
		newNode._sPsmMoClass = _sPsmMoClass;
		newNode._isPsmCopy = _isPsmCopy;
		newNode._hasStartCondition = _hasStartCondition;
		
		newNode._svModifyFlag = _svModifyFlag;
		newNode._svDeleteFlag = _svDeleteFlag;
		newNode._svCreateFlag = _svCreateFlag;
		newNode._svLockType = _svLockType;
		
		newNode._cacheCmdUUID = _cacheCmdUUID;
		newNode._setResource=_setResource;
		newNode._resInterval= _resInterval;
		newNode._resourceInfo = _resourceInfo;
		
		return newNode;
	}
	
	/**
	 * Each static predicate looks at only one of its two arguments. The run-status checks are 2
	 * pooling, 3 start running, 4 finished, 5 suspended and 6 checking condition.
	 */
	public static boolean isSuspend(int runStatus, int lastRunResult ) {
		return runStatus == 5;
	}
	
	/**
	 * True for result 2 or 5. For example, an ignored failure with result 5 passes here but fails
	 * isLastRunOK.
	 */
	public static boolean isLastRunOKIncludeIgnore(int runStatus, int lastRunResult ) {
		return lastRunResult == 2 || lastRunResult==5 ;
	}
	
	public static boolean isLastRunOK(int runStatus, int lastRunResult ) {
		return lastRunResult == 2 ;
	}
	
	public static boolean isLastRunFailed(int runStatus, int lastRunResult ) {
		return lastRunResult == 3 ;
	}
	
	public static boolean isLastRunIgnoreFail(int runStatus, int lastRunResult ) {
		return lastRunResult == 5 ;
	}
	
	public static boolean isLastRunTerminated(int runStatus, int lastRunResult ) {
		return lastRunResult == 4 ;
	}
	
	public static boolean isStartRunning(int runStatus, int lastRunResult ) {
		return runStatus == 3 ;
	}
	
	public static boolean isPooling(int runStatus, int lastRunResult ) {
		return runStatus == 2 ;
	}
	
	public static boolean isCheckingCondition(int runStatus, int lastRunResult ) {
		return runStatus == 6 ;
	}
	
	public static boolean isRunStatusFinished(int runStatus, int lastRunResult ) {
		return runStatus == 4 ;
	}
	
	/**
	 * A DCoreCacheNode flagged as deleted is ready at once. Any other node is judged only by the
	 * combined status at the reference time, and the runStatus and lastRunResult arguments are not
	 * read.
	 */
	public static boolean isReadyToNextNode(long referenceTime , DCoreExe coreExe, int runStatus, int lastRunResult ){
		if (coreExe != null && coreExe instanceof DCoreCacheNode && ((DCoreCacheNode)coreExe).isDeleted() ) {
			return true;
		}
		
		// ready when the combined status is finished (5) or ignored (7)
		int iStatus = DCorePeriodic.calculateCombinStatus(coreExe, referenceTime);
		return iStatus == 5 || iStatus== 7; 
	}
	
	/**
	 * The decision is left to DCorePeriodic.isRunFinished with the optime and node; the two status
	 * arguments are not read.
	 */
	public static boolean isRunFinished(long opTime ,DCoreExe coreExe, int runStatus, int lastRunResult ) {
		return DCorePeriodic.isRunFinished(opTime, coreExe );
	}

	/**
	 * Virtual create, delete and modify flags come from setMo for SVDCorePool sources and are
	 * restored by node2Mo.
	 */
	@Override
	public boolean isCreated() {
		return this._svCreateFlag;
	}


	@Override
	public boolean isDeleted() {
		return this._svDeleteFlag;
	}


	@Override
	public boolean isModified() {
		return this._svModifyFlag;
	}

	@Override
	public void setCreated(boolean created) {
		this._svCreateFlag = created;
	}


	@Override
	public void setDeleted(boolean deleted) {
		this._svDeleteFlag = deleted;
	}


	@Override
	public void setModified(boolean modified) {
		this._svModifyFlag = modified;
	}


	@Override
	public int getLockType() {
		return this._svLockType;
	}
	
	/**
	 * get the status message as HTML
	 * @param refOptime
	 */
	public String getStatusMsgHtml(long refOptime) {
		// Converts the plain status text to HTML with ToolUtilities.textToHtml.
		return ToolUtilities.textToHtml( getStatusMsg(refOptime) );
	}
	
	/**
	 * get the localized status message for the combined status at the given optime,
	 * or null for an unknown status
	 * @param refOptime
	 */
	public String getStatusMsg(long refOptime) {
		// The combined code from DCorePeriodic selects the message. Codes 9, 2, 3, 4 and 10 give
		// short state text, while 5, 6, 7 and 8 add the optime line; any other code returns null.
		// The time suffix and optime text are built before the checks even when the chosen branch
		// does not use them.
		int iCmbStatus = DCorePeriodic.calculateCombinStatus(this, refOptime);
		String sTime = "("+ToolUtilities.time2String( getLastRunStatusChangeTime())+")";
		String sOpTime = SrvRes.getString("optime")+" : " + getOpTimeText();
		
		if (iCmbStatus == 9) {
			return SrvRes.getString("Is Waiting");
		} 
		
		if ( iCmbStatus == 2) {
			return SrvRes.getString("Is Suspend") + sTime;
		} 

		if ( iCmbStatus == 3) {
			return SrvRes.getString("Is Pooling") + sTime;
		} 

		// For code 10 the error brief, when present, replaces the checking-condition text and its
		// start-time suffix.
		if ( iCmbStatus == 10) {
			String errBrief = getLastErrorBrief();
			if(ToolUtilities.isStringEmpty(errBrief)){
				return SrvRes.getString("Checking Condition")+"("+ToolUtilities.time2String( getLastRunStartTime())+")";				
			} else {
				return errBrief;
			}			
		} 
		
		if ( iCmbStatus == 4) {
			 return SrvRes.getString("Is Running") + sTime;
		} 
		
		if (iCmbStatus == 5) {
			// The job consume time line is added only when the job execution time is above zero.
			// The total time is finish minus start; for example, a start at 10:00:00.000 and a
			// finish at 10:01:30.250 give 90250 ms, shown as 1 minute 30 seconds 250 milliseconds.
			String jobExeTime = getJobExeTime()<=0 ? "" : "\n"+ SrvRes.getString("Job Consume Time")+" : "+ formatCostTime( getJobExeTime() )  ;
			return  SrvRes.getString("Execution Succeed") + 
			"\n"+ SrvRes.getString("Startup Time")+" : "+ToolUtilities.time2String( getLastRunStartTime())+
			"\n" + SrvRes.getString("Execute Total Time") + " : "+ formatCostTime( getLastRunFinishTime()-getLastRunStartTime() ) + jobExeTime +
			"\n" + sOpTime; 
		} 
		
		if (iCmbStatus == 6 ) {
			 return SrvRes.getString("Execution Error") + sTime + " : \n" + getLastErrorBrief()+ "\n" + sOpTime;
		}
		 
		if ( iCmbStatus == 7) {
			return SrvRes.getString("Ignore Nodes") + sTime +"\n"+ getLastErrorBrief()+ "\n" +sOpTime;
		}
		
		if ( iCmbStatus == 8) {
			return SrvRes.getString("Is terminated accidentally") + sTime +"\n"+ getLastErrorBrief() + "\n" + sOpTime;
		}
		
		return null;
	}
	
	/**
	 * Splits milliseconds into hours, minutes, seconds and milliseconds and omits every part that
	 * is zero. For example, 5025007 is 5025 whole seconds, giving 1 hour, 83 % 60 = 23 minutes,
	 * 5025 % 60 = 45 seconds and 7 ms. An input of 0 yields an empty string.
	 */
	public String formatCostTime(long time) {
		int hour =  (int)time/1000/60/60;
		int min = (int)time/1000/60%60;
		int sec = (int)time/1000%60;
		int millSec = (int)time%1000;
		return String.format("%s%s%s%s", 
				hour==0? "":hour+SrvRes.getString("Hour"), 
				min==0? "":min+SrvRes.getString("Minute"), 
				sec==0? "":sec+SrvRes.getString("Second"),
				millSec==0? "":millSec+SrvRes.getString("MilliSecond")
		);
	}

	public String getCacheCmdUUID() {
		return _cacheCmdUUID;
	}
	public void setCacheCmdUUID(String cacheCmdUUID) {
		this._cacheCmdUUID = cacheCmdUUID;
	}
	/**
	 * Returns the stored map itself, so callers that change it change this node and any clone that
	 * shares it.
	 */
	public Map<String, Integer> getResource() {
		return this._setResource;
	}
	public void setResource(Map<String, Integer> setResource) {
		this._setResource = setResource;
	}
	
	/**
	 * Interval in seconds for checking resource pending; -1 until set from an EFlowNodeMo source
	 * or through the setter.
	 */
	public int getResourceInterval() {
		return this._resInterval;
	}
	public void setResourceInterval(int resInterval) {
		this._resInterval = resInterval;
	}
	public String getResourceNameInfo() {
		return _resourceInfo;
	}
	public void setResourceNameInfo(String resInfo) {
		this._resourceInfo = resInfo;
	}
}
