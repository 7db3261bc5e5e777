/*
 * Describes a task record as metadata on top of SysMDBase: string constants name its attributes,
 * and the getters and setters read and write those attributes through the inherited getAttribute
 * and setAttribute using the same constants. The attribute type map, the parent-relation list and
 * the unique-index list are each built on the first call into static fields. Those fields are
 * shared by all instances and guarded by the inherited lock_. Callers receive the shared
 * collections themselves, so a change made to one returned collection is seen by every later
 * caller.
 */
package modeldef.com.telrito.dfc.physical;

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
 *
 * ClassName：SparkTaskMO
 */

public class SparkTaskMO extends SysMDBase{


	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = -3311844342383395079L;

	/**
	 * Each constant is the attribute key used both when registering the type in
	 * getAttributeNameTypes and in the matching getter and setter, so changing one value changes
	 * the stored key for both.
	 */
	public final static String attr_TaskID = "TaskID";
	public final static String attr_PoolRDN = "PoolRDN";
	public final static String attr_PoolName = "PoolName";
	public final static String attr_ActionName = "ActionName";
	public final static String attr_AgentRDN = "AgentRDN";
	public final static String attr_AgentName = "AgentName";
	public final static String attr_AgentAddr = "AgentAddr";
	public final static String attr_AgentPort = "AgentPort";
	public final static String attr_StartTime = "StartTime";


	/**
	 * 构造方法
	 * @throws McValidationException
	 */
	public SparkTaskMO() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(SparkTaskMO.class));
	}

	/**
	 * 构造方法
	 * @param ClassName
	 * @throws McValidationException
	 */
	public SparkTaskMO(String ClassName) throws McValidationException {
		super(ClassName);
	}


	/**
	 * Static cache filled once by the first getAttributeNameTypes call on any instance and
	 * returned to every later caller.
	 */
	private static HashMap<String,AttributeType> nameTypesMap = null;

	
	/**
	 * @description 获取该类的所有属性
	 * @return HashMap<String,AttributeType> 
	 */
	@Override
	public HashMap<String,AttributeType> getAttributeNameTypes() {
		synchronized (lock_)
		{
			// The map is a shallow clone of the parent's map with this class's attributes added,
			// so the parent's own map stays unchanged and later changes to it are not picked up
			// after this first build.
			if(nameTypesMap == null)
			{
				//从父类获取公共属性
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();	
				//添加该类的属性
				try {
					nameTypesMap.put(attr_TaskID, new AttributeType(attr_TaskID, "", "String", String.class, "1", "512", false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_PoolRDN, new AttributeType(attr_PoolRDN, "", "String", String.class, "1", "512", false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_PoolName, new AttributeType(attr_PoolName, "", "String", String.class, "0", "512", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_ActionName, new AttributeType(attr_ActionName, "", "String", String.class, "0", "512", false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_AgentRDN, new AttributeType(attr_AgentRDN, "", "String", String.class, "0", "512", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_AgentName, new AttributeType(attr_AgentName, "", "String", String.class, "0", "512", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_AgentAddr, new AttributeType(attr_AgentAddr, "", "String", String.class, "0", "64", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_AgentPort, new AttributeType(attr_AgentPort, "", "String", String.class, "0", "64", true, 1, AttributeType.s_ATYPE_READ_WRITE));
					// StartTime is the only Long-typed attribute here, registered with default
					// "-1" and with null in the two positions where the other attributes pass
					// strings.
					nameTypesMap.put(attr_StartTime, new AttributeType(attr_StartTime, "-1", "Long", Long.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));					
				} catch (McValidationException e) {
					// A validation failure while building any of these types ends the whole
					// process with status 2 instead of returning a partly filled map.
					System.exit(2);
				}
			}
			return nameTypesMap;
		}
	}

	
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_)
		{
			if(parentClasses == null)
			{
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				//无父类 复合关系 源类可有无数个对象
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1,Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	/**
	 * Each inner list names the attributes of one unique index: TaskID alone, and the pair PoolRDN
	 * with ActionName; for example, two tasks with the same PoolRDN and the same ActionName clash
	 * on the second index even when their TaskIDs differ.
	 */
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	
	public ArrayList<ArrayList<String>> getUniqueIndexList(){
		synchronized (lock_)
		{
			if(unqueIndexs == null){
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add(attr_TaskID);
				unqueIndexs.add(subList1);
				
				ArrayList<String> subList2 = new ArrayList<String>();
				subList2.add(attr_PoolRDN);
				subList2.add(attr_ActionName);
				unqueIndexs.add(subList2);
			}
			return unqueIndexs;
		}
	}

	
	@Override
	public String toString()
	{
		// Builds text of the form TaskID(PoolName.ActionName); for example TaskID t1, pool p and
		// action run give t1(p.run).
		return getTaskID() +"("+ getPoolName()+"."+ getActionName() +")" ;
	}
	
	public String getTaskID()  {
		return getAttribute(attr_TaskID).toString();
	}
	public void setTaskID(String taskID) throws McValidationException {
		 setAttribute(attr_TaskID, taskID);
	}

	public String getPoolRDN()  {
		return getAttribute(attr_PoolRDN).toString();
	}
	public void setPoolRDN(String value ) throws McValidationException {
		 setAttribute(attr_PoolRDN, value);
	}

	public String getActionName()  {
		return getAttribute(attr_ActionName).toString();
	}
	public void setActionName(String value ) throws McValidationException {
		 setAttribute(attr_ActionName, value);
	}

	public String getPoolName()  {
		return getAttribute(attr_PoolName).toString();
	}
	public void setPoolName(String value ) throws McValidationException {
		 setAttribute(attr_PoolName, value);
	}

	/**
	 * StartTime is the one getter read with toLong rather than toString, matching its Long
	 * registration.
	 */
	public long getStartTime()  {
		return getAttribute(attr_StartTime).toLong();
	}
	public void setStartTime(long value ) throws McValidationException {
		 setAttribute(attr_StartTime, value);
	}
	
	public String getAgentName()  {
		return getAttribute(attr_AgentName).toString();
	}
	public void setAgentName(String value ) throws McValidationException {
		 setAttribute(attr_AgentName, value);
	}
	
	public String getAgentRDN()  {
		return getAttribute(attr_AgentRDN).toString();
	}
	public void setAgentRDN(String value ) throws McValidationException {
		 setAttribute(attr_AgentRDN, value);
	}
	
	public String getAgentAddress()  {
		return getAttribute(attr_AgentAddr).toString();
	}
	public void setAgentAddress(String value ) throws McValidationException {
		 setAttribute(attr_AgentAddr, value);
	}

	public String getAgentPort()  {
		return getAttribute(attr_AgentPort).toString();
	}
	/**
	 * The port is stored as its decimal text, so setAgentPort(8080) stores "8080" and getAgentPort
	 * returns that String rather than an int.
	 */
	public void setAgentPort(int port) throws McValidationException {
		 setAttribute(attr_AgentPort, port+"");
	}
	/**
	 * An object's name is its TaskID, and getNameText delegates to getName, so both return the
	 * same value unless a subclass overrides getName.
	 */
	@Override
	public String getName() {
		return getTaskID();
	}
	public String getNameText() {
		return getName();
	}
}
