/*
 * Defines the metadata for a named queue group that can nest inside another DCQueueGroup or sit
 * under DCoreRoot. It relates to DCoreQueue objects as a weak dependency. Its attribute map,
 * parent list, relation list and unique index are each built once under the inherited lock_, in
 * static fields shared by all instances. setName checks the name length before the inherited
 * setter runs.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.common.util.SrvRes;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

public class DCQueueGroup extends NamedMO {
	private static final long serialVersionUID = 6517965454999245076L;
	/**
	 * Largest name length setName accepts; it is compared with String.length(), so it counts
	 * UTF-16 chars.
	 */
	public static final int GROUP_NAME_LENGTH = 64;
	public DCQueueGroup() throws McValidationException
	{
	    this(MDUtil.getClassNameForSysteMO(DCQueueGroup.class));
	}

    public DCQueueGroup(String ClassName) throws McValidationException {
        super(ClassName);
    }
    
    private static HashMap<String, AttributeType> nameTypesMap = null;
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
            }
            return nameTypesMap;
        }
    }
	
    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // Listing DCQueueGroup itself as a parent lets groups nest; DCoreRoot is the other
                // allowed parent, both by composition.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCQueueGroup.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCoreRoot.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }
	
    
    private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;
    public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException
	{
    	synchronized (lock_)
		{
    		 if (relateToClasses == null) {
    			 relateToClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
    			 // The numbers here come as Integer.MAX_VALUE and then 1, the reverse of their
    			 // order in the parent entries.
    			 relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCoreQueue.class), Integer.MAX_VALUE, 1, RelationShipType.getWeakDependency()));  
    		 }
    		 return relateToClasses;
		}
	}
     
	
    private static ArrayList<ArrayList<String>> unqueIndexs = null;
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<ArrayList<String>>();
                ArrayList<String> subList1 = new ArrayList<String>();
                subList1.add("PDN");
                subList1.add("name");// 同一父节点下,不能存在相同的名称
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }
    
    @Override
    public void setName(String aName) throws McValidationException {
        // A null name skips the check and reaches super.setName. A 64-character name passes, while
        // a 65-character one throws before the inherited setter runs, leaving the stored name
        // unchanged.
        if(aName != null && aName.length() > GROUP_NAME_LENGTH) {
            // The message text is looked up through SrvRes.getString, and then the limit is
            // appended after a space.
            throw new McValidationException(SrvRes.getString("Length of name should be less than") + " " + GROUP_NAME_LENGTH);
        }
        super.setName(aName);
    }
    
   

	
}
