/*
 * Defines a pump model object that reuses its superclass's attribute types unchanged through a
 * cloned static map. It declares a single composition parent, DCorePool, with both relationship
 * counts set to 1, and declares no unique index. Each piece of metadata is built lazily once under
 * lock_.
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

/**
 * 属于某个池的取值泵
 *
 */
public class DCorePump extends DCoreBase {

    private static final long serialVersionUID = 1345245877876532623L;

    public DCorePump() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(DCorePump.class));
    }

    public DCorePump(String ClassName) throws McValidationException {
        super(ClassName);
    }


    /**
     * A cloned copy with no added entries, kept in this class's own static field so it is separate
     * from the map the superclass returns.
     */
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

    private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName()
            throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
                // Both counts are 1 for the DCorePool composition link.
                parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCorePool.class), 1, 1, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    private static ArrayList<ArrayList<String>> unqueIndexs = null;

    @Override
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            // Left empty, so this type declares no unique index.
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<ArrayList<String>>();
            }
            return unqueIndexs;
        }
    }


}
