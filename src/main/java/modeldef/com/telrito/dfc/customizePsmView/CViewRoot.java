/*
 * Defines the metadata for the root under which CView objects are composed. It adds no attributes
 * of its own and returns a cached clone of the superclass map. It declares a single composition
 * parent whose class name is null, with the numbers 1 and 1, and keys uniqueness on PDN alone.
 * Each result is built once in a static field under the inherited lock_ and shared by all
 * instances.
 */
package modeldef.com.telrito.dfc.customizePsmView;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CViewRoot extends SysMDBase {
    private static final long serialVersionUID = 3687834318422871636L;

    public CViewRoot() throws McValidationException
    {
        this(MDUtil.getClassNameForSysteMO(CViewRoot.class));

    }

    public CViewRoot(String ClassName) throws McValidationException {
        super(ClassName);
    }

    private static HashMap<String, AttributeType> nameTypesMap = null;
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // The clone is made even with no keys to add, so this class returns its own map
                // object rather than the superclass one.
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
                // Unlike CView's parent entry, this one names no class and uses 1 for both
                // numbers.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));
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
                subList1.add("PDN");
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }

	
}
