/*
 * Defines the metadata for a named view that holds a description and a system flag, sits under
 * CViewRoot and is the parent of CVPsmLink objects. Its attribute map, parent list and unique
 * index are each built on first call, under the inherited lock_. Each is stored in a static field
 * and then returned as the same shared instance. The accessors read and write the two added
 * attributes through the inherited getAttribute and setAttribute.
 */
package modeldef.com.telrito.dfc.customizePsmView;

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

public class CView extends NamedMO{
	private static final long serialVersionUID = -1032756961318725072L;
	public static String ModelSeperator=";";
	
	public static final String attr_Description = "description";
	public static final String attr_IsSystem = "isSystem";
	
	
	
	
	public CView() throws McValidationException {
        // Resolves the system class name for CView and delegates to the String constructor.
        this(MDUtil.getClassNameForSysteMO(CView.class));
    }

    public CView(String ClassName) throws McValidationException {
        super(ClassName);
    }
    
    
    
    
    private static HashMap<String, AttributeType> nameTypesMap = null;
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // The clone leaves the NamedMO map untouched while description and isSystem are
                // added to this class's own copy.
                nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                
                try {
                    nameTypesMap.put(
                            attr_Description,
                            new AttributeType(
                                    attr_Description,
                                    "",
                                    "String",
                                    String.class,
                                    "0",
                                    "4000",
                                    true,
                                    1,
                                    AttributeType.s_ATYPE_READ_WRITE));
                        // isSystem is a Boolean attribute whose default is the string "false", and
                        // it passes null where the description attribute passes "0" and "4000".
                        nameTypesMap.put(
                                attr_IsSystem,
                                new AttributeType(
                                        attr_IsSystem,
                                        "false",
                                        "Boolean",
                                        Boolean.class,
                                        null,
                                        null,
                                        true,
                                        1,
                                        AttributeType.s_ATYPE_READ_WRITE));
                        
                        
                        
                } catch (McValidationException e) {
                    // Any McValidationException while building the map ends the whole JVM with
                    // exit status 2, so this method never returns a partly filled map.
                    System.exit(2);
                }
            }
            return nameTypesMap;
        }
    }
	
	public String getDescription() {
        return this.getAttribute(attr_Description).toString();
    }

    public void setDescription(String desc) throws McValidationException {
        this.setAttribute(attr_Description, desc);
    }

    public boolean isSystem() {
        // Reads the stored attribute as a Boolean and passes it to ToolUtilities.getBoolean
        // together with false.
        return ToolUtilities.getBoolean(this.getAttribute(attr_IsSystem).toBoolean(), false);
    }

    public void setIsSystem(boolean isSystem) throws McValidationException {
        this.setAttribute(attr_IsSystem, isSystem);
    }

    
    
    
    
    

    
    
    
    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // The only allowed parent is CViewRoot, by composition, with the numbers 1 and
                // Integer.MAX_VALUE.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(CViewRoot.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }
    
    
    
    
    private static ArrayList<ArrayList<String>> unqueIndexs = null;
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<ArrayList<String>>();
                ArrayList<String> subList1 = new ArrayList<String>();
                // The index is the pair (PDN, name), the same shape CVPsmLink uses with linkedPsm
                // in place of name.
                subList1.add("PDN");
                subList1.add("name");// 同一父节点下,不能存在相同的名称
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }
    
	
	
	
}
