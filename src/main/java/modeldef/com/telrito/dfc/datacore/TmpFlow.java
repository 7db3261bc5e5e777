/*
 * Describes a temporary flow object that extends NamedMO with a start time and a finish time, both
 * stored as Long attributes. Its attribute map, parent list and unique index are built once under
 * lock_ into static fields shared by every instance. The getters and setters read and write the
 * two time attributes through the inherited attribute store. A flow may sit under either
 * TmpFlowRoot or TmpFlowFolder.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

public class TmpFlow extends NamedMO {
	public static final String attr_StartTime = "StartTime";
	/**
	 * The constant is named StopTime, but the stored attribute key is "FinishTime", so a lookup by
	 * the literal "StopTime" will not find it.
	 */
	public static final String attr_StopTime = "FinishTime";
	
	private static final long serialVersionUID = 6350071033033745839L;
	
	public TmpFlow()throws McValidationException{
		this(MDUtil.getClassNameForSysteMO(TmpFlow.class));
	}
	
	public TmpFlow(String className)throws McValidationException{
		super(className);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(nameTypesMap==null) {
				// Cloning keeps the two time entries out of the map that NamedMO returns.
				nameTypesMap = (HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
				try {
					nameTypesMap.put(attr_StartTime, new AttributeType(attr_StartTime, "-1", "Long", Long.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_StopTime, new AttributeType(attr_StopTime, "-1", "Long", Long.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException exp) {
					// The root classes call System.exit on failure; here the exception's stack
					// trace text is passed to ToolUtilities.fatal instead.
					ToolUtilities.fatal(ToolUtilities.getExceptionStatck(exp,true));
				}
			}
			return nameTypesMap;
		}
	}
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException{
		synchronized (lock_) {
			if(parentClasses==null) {
				// Only these two parents are listed. Unlike TmpFlowFolder, this method does not
				// copy in NamedMO's own parent list.
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForSysteMO(TmpFlowRoot.class),-1,-1,RelationShipType.getComposition()));
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForSysteMO(TmpFlowFolder.class),-1,-1,RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}
	public List<String> getDistingualishQueryList() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		return list;
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if(unqueIndexs==null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				// Uniqueness is by "name" alone, with no "PDN" part as in TmpFlowFolder's index.
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}
	
	/**
	 * 流程开始的时间
	 */
	public long getStartTime() {
		// The -1l passed to getLong matches the "-1" given for this attribute in
		// getAttributeNameTypes; getStopTime does the same for "FinishTime".
		return ToolUtilities.getLong(getAttribute(attr_StartTime).toLong(), -1l);
	}
	
	/**
	 * 更新流程的开始时间
	 * @param startTime
	 * @throws McValidationException
	 */
	public void setStartTime(long startTime)throws McValidationException {
		this.setAttribute(attr_StartTime, startTime);
	}
	
	public long getStopTime() {
		return ToolUtilities.getLong(getAttribute(attr_StopTime).toLong(), -1l);
	}
	
	public void setStopTime(long stopTime)throws McValidationException {
		this.setAttribute(attr_StopTime, stopTime);
	}
}
