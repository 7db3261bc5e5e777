/*
 * Describes a data-core pool that sits under DCoreRoot and points at a job inside a PSM model
 * object. setDependPSM(ManagedData, String) copies the PSM's RDN, class name and copy flag, plus
 * the job name, job type, pool name and start-condition flag, into attributes, or blanks them all
 * when the PSM is null. Getters read those attributes back, and verifyData rejects a pool with no
 * job name. Attribute types, parent and related classes and index lists are built once, cached in
 * static fields under lock_ and shared by every instance.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class DCorePool extends DCoreBase{
	private static final long serialVersionUID = -4300057412004738052L;
	
	public static final String s_DependPSM = "dependPSM";	// 依赖的psm的RDN
	public static final String PARAM_POOL_DN = "$POOL_DN$";
	public static final String PARAM_POOL_NAME = "$POOL_NAME$";
	public static final String s_PSMClassName = "psmClassName";	
	public static final String s_DependJob = "dependJob";	// 依赖的job的名字
	public static final String s_JobType = "jobType"; 		// job类型
	public static final String s_IsPsmCopy = "isPsmCopy";	
	public static final String s_HasStartCondition = "hasStartCondition";	// 是否存在流程启动条件
	
	public DCorePool() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(DCorePool.class));
	}
	
	public DCorePool(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	@Override
	@Deprecated
	public void setName(String aName) throws McValidationException{
		super.setName(aName);
	}
	
	private static HashMap<String, AttributeType> nameTypesMap = null;
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			try {
				if(nameTypesMap == null){
					// Cloned so the six keys added below do not alter the map the superclass
					// returns; all six puts share one try block.
					nameTypesMap = (HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
					// dependPSM is declared with the type name "ManagedData" yet a Java class of
					// String, since it holds the PSM's RDN as written by setDependPSM.
					nameTypesMap.put(	s_DependPSM,new AttributeType(s_DependPSM,null,"ManagedData",String.class, 500L, true, 1,AttributeType.s_ATYPE_READ_WRITE));					
					nameTypesMap.put(	s_PSMClassName,new AttributeType(s_PSMClassName,null,"String",String.class, "0", "2000",true, 1,AttributeType.s_ATYPE_READ_WRITE));					
					nameTypesMap.put(	s_DependJob,new AttributeType(s_DependJob,null,"String",String.class, "0", "500",true, 1,AttributeType.s_ATYPE_READ_WRITE));					
					nameTypesMap.put(	s_JobType,new AttributeType(s_JobType,null,"String",String.class, "0", "500",true, 1,AttributeType.s_ATYPE_READ_WRITE));					
					// Both Boolean flags, this one and isPsmCopy, start from the default string
					// "false".
					nameTypesMap.put(	s_HasStartCondition,new AttributeType(s_HasStartCondition,"false","Boolean",Boolean.class,null, null, true, 1,AttributeType.s_ATYPE_READ_WRITE));					
					nameTypesMap.put(	s_IsPsmCopy,new AttributeType(s_IsPsmCopy,"false","Boolean",Boolean.class,true, 1,AttributeType.s_ATYPE_READ_WRITE));	
				}
			} catch(McValidationException e) {
				ToolUtilities.fatal(this.getClass().getSimpleName(), e);
			}
			return nameTypesMap;
		}
	}
	
	@Deprecated
	public void setDependPSM(String sDependPSM) throws McValidationException {
		// Only the RDN that DNParser.getRDN extracts from the argument is stored, so a full DN may
		// be passed in.
		this.setAttribute(s_DependPSM, DNParser.getRDN(sDependPSM));
	}
	
	/**
	 * <p>getDependPSM.</p>
	 * @return 依赖的psm的RDN
	 */
	public String getDependPSM() {
		return this.getAttribute(s_DependPSM).toString();
	}
	
	@Deprecated
	public void setPsmClassName(String sFullClassName) throws McValidationException {
		this.setAttribute(s_PSMClassName, sFullClassName);
	}
	
	public String getPsmClassName() {
		return this.getAttribute(s_PSMClassName).toString();
	}
	
	@Deprecated
	public void setDependJob(String sDependJob)throws McValidationException {
		this.setAttribute(s_DependJob, sDependJob);
	}
	
	public String getDependJob(){
		return this.getAttribute(s_DependJob).toString();
	}
	
	@Deprecated
	public void setJobType(String jobType) throws McValidationException {
		this.setAttribute(s_JobType, jobType);
	}
	
	public String getJobType(){
		return this.getAttribute(s_JobType).toString();
	}
	
	@Deprecated
	public void setHasStartCondition(boolean hasStartCondition) throws McValidationException {
		this.setAttribute(s_HasStartCondition, hasStartCondition);
	}
	
	public boolean hasStartCondition() {
		// ToolUtilities.getBoolean is given false as the fallback value for this flag.
		return ToolUtilities.getBoolean(this.getAttribute(s_HasStartCondition).toBoolean(),false);
	}
	
	public boolean hasDependRDN(){
		// The setDependPSM(null, ...) path stores an empty string here, which this check treats as
		// no dependency.
		return !ToolUtilities.isStringEmpty(getDependPSM());
	}
	
	public boolean hasDependJob(){
		return !ToolUtilities.isStringEmpty(getDependJob());
	}
	
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();				
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCoreRoot.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
			return parentClasses;
		}		
	}
	
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> relateToClasses = null;
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		synchronized (lock_) {
			if (relateToClasses == null) {
				relateToClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// A dependency on PIMBase with the numbers 1 and Integer.MAX_VALUE, plus a weak
				// dependency on DCorePool itself with Integer.MAX_VALUE at both ends, linking
				// pools to other pools.
				relateToClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(PIMBase.class),1,Integer.MAX_VALUE,RelationShipType.getDependency()));
				relateToClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCorePool.class), Integer.MAX_VALUE, Integer.MAX_VALUE, RelationShipType.getWeakDependency()));
			}
			return relateToClasses;
		}
	}
	
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	@Override
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_){
			if (unqueIndexs == null){
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String> ();
				subList1.add("PDN");
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}	
	
	private static List<List<String>> indexList = null;
	public List<List<String>> getIndexList() {
		synchronized (lock_) {
			if (indexList == null) {
				indexList = new ArrayList<List<String>>();
				ArrayList<String> indexQueue = new ArrayList<String>();
				// This index over PDN and QueueName is kept apart from the PDN-plus-name unique
				// index above.
				indexQueue.add("PDN");
				indexQueue.add("QueueName");
				indexList.add(indexQueue);
			}
			return indexList;
		}
	}
	
	static List<String> _listDistinctAttr = null;
	/**
	 * Synchronized on the class rather than on lock_, so this cache is guarded by a different
	 * monitor from the others; getDistingualishQueryList returns this same list.
	 */
	public static synchronized List<String> getDistinctAttrList() {
		if (_listDistinctAttr == null) {
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("PDN");
			_listDistinctAttr.add("name");
		}
		return _listDistinctAttr;
	}
	
	public static String getNameFromDistingualishID(String distID) {
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		// Element 2 of the list from MDUtil.queryDistingualish is taken as the pool name; element
		// 1 is the parent's distinguishing ID, which the two helpers below hand to DCoreRoot.
		return lstS.get(2);
	}
	
	public static String getParentClassFromDistingualishID(String distID) {
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		return DCoreRoot.getClassFromDistingualishID(lstS.get(1));
	}
	
	public static String getParentNameFromDistingualishID(String distID) {
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		return DCoreRoot.getNameFromDistingualishID(lstS.get(1));
	}
	
	public List<String> getDistingualishQueryList() {
		return DCorePool.getDistinctAttrList();
	}
	
	@Override
	public void verifyData(boolean blCreate) throws Exception {
		// blCreate is not consulted, so create and update share one rule: a job name must be set,
		// and the error message ends with the pool name.
		if (ToolUtilities.isStringEmpty(getDependJob())){
			throw new McValidationException(SrvRes.getString("Can not set job name as null when create core data")+" : " + getName());
		}
	}
	
	public boolean isPsmCopy() {
		try{
			// Any Throwable while reading or converting the attribute yields false instead of
			// propagating.
			return ToolUtilities.getBoolean(this.getAttribute(s_IsPsmCopy).toBoolean(),false);
		}catch(Throwable err){
			return false;
		}
	}
	
	@Deprecated
	public void setIsPsmCopy(boolean isPsmCopy) throws McValidationException {
		this.setAttribute(s_IsPsmCopy, isPsmCopy);
	}

	public void setDependPSM(ManagedData psm, String sJobName) throws Exception{
		// A null PSM clears every link attribute: the strings become empty, the job type becomes
		// null and both flags become false.
		if(psm == null){
			setDependPSM("");
			setPsmClassName("");
			setIsPsmCopy(false);
			setDependJob("");
			setJobType(null);
			setName("");
			setHasStartCondition(false);
		}else{
			// Both checks run before any setter, so a missing job name or a job not found in the
			// PSM throws and leaves the existing attributes untouched.
			if (ToolUtilities.isStringEmpty(sJobName)){
				throw new McValidationException(SrvRes.getString("Can not set job name as null when create core data")+" : \"" + PIMBase.getGUID(psm) +"\"");
			}
			// PIMBase.getJobFlow looks up the named job inside the PSM; a null result is reported
			// with the PSM's GUID and the job name.
			TJob_Flow job = PIMBase.getJobFlow(psm, sJobName);
			if(job == null){
				throw new McValidationException(String.format(SrvRes.getString("error_found_job_in_psm"), PIMBase.getGUID(psm), sJobName));
			}
			setDependPSM(psm.getRDN());
			setPsmClassName(psm.getClassName());
			setIsPsmCopy(PIMBase.isPsmCopy(psm));
			setDependJob(sJobName);
			setJobType(PIMBase.getFlowType_ForJob(job));
			// The pool name is derived from the PSM and job name by PIMBase.getPoolName rather
			// than supplied by the caller.
			setName(PIMBase.getPoolName(psm,sJobName));
			setHasStartCondition(PIMBase.hasStartCondition(psm, sJobName));
		}
	}
		
}
