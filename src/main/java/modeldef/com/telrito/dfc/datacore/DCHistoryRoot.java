/*
 * Defines the metadata for a history root object, built the same way as CViewRoot. It adds no
 * attributes, has one composition parent with a null class name and the numbers 1 and 1, and keys
 * its unique index on PDN alone. Each description is created once in a static field under the
 * inherited lock_, and later calls get the same instance. It also reports itself as a singleton
 * instance.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DCHistoryRoot extends SysMDBase {
	private static final long serialVersionUID = 6230999755540123125L;

	public DCHistoryRoot() throws McValidationException
    {
        this(MDUtil.getClassNameForSysteMO(DCHistoryRoot.class));
    }

    public DCHistoryRoot(String ClassName) throws McValidationException {
        super(ClassName);
    }

    private static HashMap<String, AttributeType> nameTypesMap = null;
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // Cloned rather than returned directly, so this class holds a map object separate
                // from the superclass one.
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
                // As in CViewRoot, the parent entry names no class and uses 1 for both numbers.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }
    
    
    private static ArrayList<ArrayList<String>> unqueIndexs = null;
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized(lock_) {
            if (unqueIndexs == null) {
            	unqueIndexs = new ArrayList<ArrayList<String>>();
                ArrayList<String> subList1 = new ArrayList<String>();
                subList1.add("PDN");
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }
    
    /**
     * Returns true for every instance, without consulting any state.
     */
    public boolean isSingletonInstance() {
    	return true;
    }

	
}
