/*
 * Records a link between a task, kept as its ID and name, and one PSM object, kept by RDN.
 * Instances sit by composition under AmsRelationRoot and depend on one PIMBase object. The schema
 * map and relation lists are built lazily into static fields under lock_ and shared by every
 * instance. The setters and getters below read and write the three attributes declared in that
 * schema.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 管理任务与PSM的关系
 *
 */
public class AmsTaskPsmRelation extends SysMDBase {
	private static final long serialVersionUID = -3984636500638386856L;
	public static final String attr_AmsTaskID="amsTaskID";
	public static final String attr_AmsTaskName="amsTaskName";
	public static final String attr_RelatedPsm="relatedPSM";
	public AmsTaskPsmRelation() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(AmsTaskPsmRelation.class));
	}
	
	public AmsTaskPsmRelation(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	private static HashMap<String, AttributeType> nameTypesMap=null;
	@Override
	 public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		synchronized(lock_)
		{
			if (nameTypesMap==null)
			{
				// The clone sits outside the try, so only the AttributeType constructors reach the
				// handler below.
				nameTypesMap=(HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();

				try {
					// 任务ID
					nameTypesMap.put(attr_AmsTaskID, 
							new AttributeType(attr_AmsTaskID,
									"", "String",String.class, (String)null, "512", true, 1,AttributeType.s_ATYPE_READ_WRITE)	);					
					// 任务名称
					nameTypesMap.put(attr_AmsTaskName, 
							new AttributeType(attr_AmsTaskName,
									"", "String",String.class, (String)null, "1000", true, 1,AttributeType.s_ATYPE_READ_WRITE)	);					
					// 关联的PSM的RDN
					nameTypesMap.put(attr_RelatedPsm, 
							new AttributeType(attr_RelatedPsm,null,
									"ManagedData", String.class, 200L, false, 1,AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					// Errors go to ToolUtilities.fatal with this class's simple name; the map is
					// already assigned by then and may lack later entries.
					ToolUtilities.fatal(this.getClass().getSimpleName(), e);
				}
			}
			
			return nameTypesMap;
		
		}
	}


	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses=null;
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized(lock_)
		{
			if ( parentClasses==null)
			{
				parentClasses=new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// Composition under AmsRelationRoot with bounds 1 and Integer.MAX_VALUE.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
					MDUtil.getClassNameForMo(AmsRelationRoot.class), 
					1, 
					Integer.MAX_VALUE , 
					RelationShipType.getComposition() )) ;
			}
			
			return parentClasses;
		}
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses=null;
	public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		synchronized(lock_)
		{
			if ( relateToClasses==null)
			{
				relateToClasses=new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// Dependency on PIMBase with both bounds set to 1, unlike the open-ended parent
				// link.
				relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(
						MDUtil.getClassNameForMo( PIMBase.class), 
						1, 
						1 , 
						RelationShipType.getDependency() )) ;
			}
			
			return relateToClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs=null;
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized(lock_)
		{
			if (unqueIndexs==null)
			{
				// The list is left empty, so this class declares no unique key of its own.
				unqueIndexs=new ArrayList<ArrayList<String>>();
			}
			return unqueIndexs;
		}
	}
	public void setAmsTaskID(String taskID) throws McValidationException {
		setAttribute(attr_AmsTaskID, taskID);
	}
	public String getAmsTaskID() {
		// Returns the stored value's text form; the name and PSM getters follow the same pattern.
		return getAttribute(attr_AmsTaskID).toString();
	}
	public void setAmsTaskName(String taskName) throws McValidationException {
		setAttribute(attr_AmsTaskName, taskName);
	}

	public String getAmsTaskName() {
		return getAttribute(attr_AmsTaskName).toString();
	}
	
	public void setRelatedPSM(String psmRDN) throws McValidationException {
		// Only the part DNParser.getRDN extracts is stored, so getRelatedPSM returns that value
		// rather than the argument as given.
		setAttribute(attr_RelatedPsm, DNParser.getRDN(psmRDN));
	}
	/**
	 * 返回关联的psm的RDN
	 */
	public String getRelatedPSM() {
		return getAttribute(attr_RelatedPsm).toString();
	}
	
}
