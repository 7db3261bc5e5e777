/*
 * Defines the root node of the service registration tree as a MsRegFolder that reports itself as a
 * singleton and shows a fixed, localized name. Its attribute schema, parent relation and unique
 * index list are built once under lock_. They are cached in static fields that shadow the parent's
 * caches of the same name.
 */
package modeldef.com.telrito.ms;

import com.telrito.common.util.SrvRes;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * 服务注册的根节点
 */
public class MsRegRoot extends MsRegFolder {

    private static final long serialVersionUID = 3203218149774304037L;

    public MsRegRoot() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(MsRegRoot.class));
    }

    public MsRegRoot(String ClassName) throws McValidationException {
        super(ClassName);
    }

    private static HashMap<String, AttributeType> nameTypesMap = null;

    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // HashMap.clone makes a shallow copy, so adding keys to the root's map does not
                // change the inherited map. The AttributeType objects themselves are still shared.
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
                // A single composition relation with a null class name and both bounds set to 1.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    private static ArrayList<ArrayList<String>> unqueIndexs = null;

    @Override
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                // The root declares no unique indexes.
                unqueIndexs = new ArrayList<>();
            }
            return unqueIndexs;
        }
    }

    public boolean isSingletonInstance() {
        return true;
    }

    @Override
    public String getName() {
        return SrvRes.getString("Ms Register Root");
    }

}
