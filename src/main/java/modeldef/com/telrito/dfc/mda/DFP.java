/*
 * Defines a flow model object whose attribute schema adds three fields to the one inherited from
 * PIMBase: a flow definition, a flow context and a copy count. At class load it builds
 * DEFAULT_INIT_JOB from two empty jobs, EntryJob and ExitJob, and passes that as the flow
 * definition's default value. The flow context is stored as JSON text, so every change goes
 * through a read, parse, modify and save cycle. A copy is recorded through the inherited template
 * ID, and the "copyFromPSM" attribute holds the RDN of the root it was copied from. Static helpers
 * mark a Model as a DFP reference through a user property and recognise the entry and exit job
 * names.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DFP extends PIMBase {

	
	
	//DFP running status
	public static final int STATUS_CMB_STOP_INSIDE = 1001;//Stoped by DFP system job inside flow

	public static final String s_STATUS_CMB_STOP_INSIDE = "Stop Inside";//Stoped by DFP system job inside
	
	
	
	//判断配置文件是否为DFP
	public static final String	IS_DFPREF_TYPE_FLAG = "IS_DFPREF_TYPE_FLAG"; 
	/**
	 * Stores true under the IS_DFPREF_TYPE_FLAG user property of the model; isDfpRef reads that
	 * property back.
	 */
	public static void setDfpRefFlag(Model mdl){
		mdl.setUserProperty(IS_DFPREF_TYPE_FLAG,true);		
	}
	public static boolean isDfpRef(Model m){
		// The false passed here is the fallback, so a model that was never flagged through
		// setDfpRefFlag reads as not a DFP reference.
		return ToolUtilities.getBoolean(m.getUserProperty(IS_DFPREF_TYPE_FLAG),false);
	}	
	
	//Names of the empty flow jobs
	public static final String JOB_ENTRY="EntryJob";


	public static final String JOB_EXIT="ExitJob";
	
	public static final String attr_Copies = "copies";

	public static final int DEFAULT_COPIES=1;

	public static final String attr_FlowContext = "flowContext";

	public static String DEFAULT_INIT_JOB = null;
	
	static {
		// Runs once when the class is loaded; any failure is printed and handed to
		// ToolUtilities.throwRuntimeException, and then DEFAULT_INIT_JOB keeps its null initial
		// value.
		try {
			String initJob ="";
			
			TJob_Flow jobEntry = TJob_Flow.createEmpty_JobFlow(JOB_ENTRY);//Create empty entry job
			TJob_Flow jobExit = TJob_Flow.createEmpty_JobFlow(JOB_EXIT);//Create empty exit job
			
			// A TreeMap keeps the jobs sorted by name, so "EntryJob" is always passed to
			// combineFlowXml before "ExitJob", because 'n' sorts before 'x'.
			Map<String,String> flows = new TreeMap<>();
			flows.put(jobEntry.getName(), ToolUtilities.xmlElement2String(jobEntry.saveXML()));
			flows.put(jobExit.getName(), ToolUtilities.xmlElement2String(jobExit.saveXML()));
			initJob = combineFlowXml(flows);
			
			DEFAULT_INIT_JOB = initJob;
		} catch (Throwable exp) {
			exp.printStackTrace();
			ToolUtilities.throwRuntimeException(exp);
		}
	}	
	
	/**
	 * 取得静态配置参数
	 */
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		// The schema is built once and kept in the static nameTypesMap, shared by every DFP.
		// Cloning the parent's map lets the puts below add entries without changing the map the
		// parent returned.
		synchronized (lock_) {
			if (nameTypesMap == null) {
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					// DEFAULT_INIT_JOB is passed as this attribute's default, so it must already
					// be built, which the static block above guarantees.
					nameTypesMap.put("AllPeriodicFlowDef", new AttributeType("AllPeriodicFlowDef", DEFAULT_INIT_JOB, "String",
							String.class, (String)null, (String)null, true,1,AttributeType.s_ATYPE_READ_WRITE));
					
					nameTypesMap.put(attr_FlowContext, new AttributeType(attr_FlowContext, "", "String", String.class, (String)null, (String)null, true,1,AttributeType.s_ATYPE_READ_WRITE));
					
					nameTypesMap.put(attr_Copies, new AttributeType(attr_Copies, "1", "Integer", Integer.class, "1", null, true,1,AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					e.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}
	}
	private static HashMap<String, AttributeType> nameTypesMap = null;

	
	
	public DFP() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(DFP.class));
	}

	public DFP(String ClassName) throws McValidationException {
		super(ClassName);
	}

	public String getFlowContextText(){
		return getAttribute(attr_FlowContext).toString();
	}
	
	public void setFlowContextText(String flowCtx) throws McValidationException{
		setAttribute(attr_FlowContext, flowCtx);
	}
	
	/**
	 * Parses the stored text on each call, so the returned map is detached: changes to it are kept
	 * only after it is passed to setFlowContext.
	 */
	public JsonMap getFlowContext(){
		 JsonMap jsMap =JsonMap.loadMap(getFlowContextText());		 
		 return jsMap;
	}
	
	/**
	 * A null context is stored as an empty string rather than as null.
	 */
	public void setFlowContext(JsonMap ctx) throws McValidationException{
		if(ctx==null){
			setFlowContextText("");
		}else{
			setFlowContextText(ctx.saveText());
		}
	}
	
	/**
	 * Reads, parses, updates one key and writes the whole context back as text; a later put with
	 * the same key overwrites the value.
	 */
	public void putFlowContext(String k ,String v) throws McValidationException{
		JsonMap ctx = getFlowContext();
		ctx.put(k, v);
		
		setFlowContextText(ctx.saveText());
	}
	
	public void setCopies(int numCopies) throws McValidationException{
		setAttribute(attr_Copies, numCopies);
	}
	
	/**
	 * A missing, unconvertible or failing copies value falls back to 1, the same value as
	 * DEFAULT_COPIES.
	 */
	public int getCopies(){
		try{
			return  ToolUtilities.getInteger(getAttribute(attr_Copies).toInt(),1);
		}catch (Throwable err){
			return 1;
		}		
	}	
	
	public void setTmpltID(String pRDN) throws McValidationException {
		super.setTmpltID(pRDN);
	}

	public void setCopyFromDFP(String copyFrom) throws McValidationException {
		setTmpltID(copyFrom);
	}
	
	
	public void setCopyFromDFP_Root(String copyRoot) throws McValidationException {
		// Only the RDN of the given DN is stored.
		setAttribute("copyFromPSM", DNParser.getRDN(copyRoot));
	}

	public String getCopyFromDFP_Root() {
		return getAttribute("copyFromPSM").toString();
	}
	

	public String getCopyFromDFP() {
		return getTmpltID();
	}

	public boolean isDfpCopy() {
		return isDfpCopy(this);
	}

	/**
	 * True only for a non-null DFP that has a template ID, which setCopyFromDFP sets.
	 */
	public static boolean isDfpCopy(ManagedData mo) {
		if (mo == null) {
			return false;
		}

		if (mo instanceof DFP) {
			return hasTmpltID(mo);
		}
		return false;
	}
	public static boolean isEntryJob(String jobName){
		// The match is exact and case-sensitive, and a null name is never an entry job.
		return jobName != null && JOB_ENTRY.equals(jobName);
	}
	
	public static boolean isExitJob(String jobName){
		return jobName != null && JOB_EXIT.equals(jobName);
	}	
}
