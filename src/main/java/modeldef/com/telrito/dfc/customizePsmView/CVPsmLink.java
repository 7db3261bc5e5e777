/*
 * Defines the metadata for a link object that records one PSM by its RDN and name and sits under a
 * CView. Each describing method builds its result once into a static field, under the inherited
 * lock_. It then returns that same instance to every caller, so all CVPsmLink objects share it.
 * The attribute map adds linkedPsm and linkedPsmName to the superclass map. The only parent is
 * CView, by composition, and the class relates to PIMBase as a dependency. setLinkedPSM fills both
 * attributes from one PsmSimpleObject.
 */
package modeldef.com.telrito.dfc.customizePsmView;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class CVPsmLink extends SysMDBase {
    private static final long serialVersionUID = 3887161787475070696L;
	public static final String s_LinkedPsm = "linkedPsm";  //psm的rdn，逻辑上包含了view的所有信息。
	public static final String s_LinkedPsmName = "linkedPsmName";  //psm的名字，冗余数据，方便查询
	
    public CVPsmLink() throws McValidationException {
        // Resolves the system class name for this type and passes it to the String constructor, so
        // both constructors end in the same superclass call.
        this(MDUtil.getClassNameForSysteMO(CVPsmLink.class));

    }

    public CVPsmLink(String ClassName) throws McValidationException {
        super(ClassName);
    }

    /**
     * Built on first call and reused afterwards; callers must not modify the returned map, since
     * every instance shares it.
     */
    private static HashMap<String, AttributeType> nameTypesMap = null;
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // Cloning leaves the superclass map unchanged while keys are added here; the clone
                // is shallow, so the inherited AttributeType values stay shared.
                nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();


    			try {
    				// linkedPsm uses the overload with a null default and a single long value
    				// 1000, while linkedPsmName below uses an empty default and the string
    				// arguments "0" and "1000".
    				nameTypesMap.put(
    						s_LinkedPsm,
    						new AttributeType(
    								s_LinkedPsm,
    							    null,
    								"ManagedData",
    								String.class,
    								1000L,
    								false,
    								1,
    								AttributeType.s_ATYPE_READ_WRITE));
    				nameTypesMap.put(
    						s_LinkedPsmName,
    						new AttributeType(
    								s_LinkedPsmName,
    							    "",
    								"String",
    								String.class,
    								"0",
    								"1000",
    								true,
    								1,
    								AttributeType.s_ATYPE_READ_WRITE));


    			} catch (McValidationException e) {
    				ToolUtilities.fatal(this.getClass().getSimpleName(), e);
    			}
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
                // The only allowed parent is CView, by composition, with the numbers 1 and
                // Integer.MAX_VALUE.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(CView.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    
    private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

    /* 取得本对象的关联对象列表
     */
    public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName()
    		throws McValidationException {
        synchronized (lock_) {
            if (relateToClasses == null) {
            	relateToClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();    	    	
            	relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(
                                             MDUtil.getClassNameForMo(PIMBase.class),
                                             1, Integer.MAX_VALUE, RelationShipType.getDependency()));            	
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
                // The index is the pair (PDN, linkedPsm) rather than linkedPsm alone, so the
                // parent takes part in each uniqueness check.
                subList1.add(s_LinkedPsm);
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }
	public void setLinkedPsm(String psmRDN) throws McValidationException
	{
		// The stored value is whatever DNParser.getRDN returns for the argument, not the argument
		// itself.
		this.setAttribute(s_LinkedPsm, DNParser.getRDN(psmRDN));
	}
	public String getLinkedPsm()
	{
		return this.getAttribute(s_LinkedPsm).toString();
	}
	
	public void setLinkedPsmName(String psmName) throws McValidationException
	{
		this.setAttribute(s_LinkedPsmName, psmName);
	}
	public String getLinkedPsmName()
	{
		return this.getAttribute(s_LinkedPsmName).toString();
	}
	
	public void setLinkedPSM(PsmSimpleObject psm) throws McValidationException
	{
		// The RDN is set first and the name second; if the first call throws, the name is left
		// unchanged.
		setLinkedPsm(psm.getRDN());
		setLinkedPsmName(psm.getName());
	}

}
