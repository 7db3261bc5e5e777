/*
 * Top-level UDF container: a singleton library-type object whose display name is a localised 'UDF
 * Root' rather than a stored attribute. It reuses the library's attribute table through a clone,
 * declares a single composition relationship with a null parent class, and has no unique indexes.
 * Each cache is a private static field of this class, separate from the same-named fields in
 * UdfLibrary, and is built once under the inherited lock_.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.SrvRes;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class UdfRoot extends UdfLibrary {

    private static final long serialVersionUID = 3203218149774304037L;

    public UdfRoot() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(UdfRoot.class));
    }

    public UdfRoot(String ClassName) throws McValidationException {
        super(ClassName);
    }

    private static HashMap<String, AttributeType> nameTypesMap = null;

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // Cloning leaves UdfLibrary's cached table untouched, so entries added to this
                // copy stay out of the library's table.
                nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
            }
            return nameTypesMap;
        }
    }

    private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
                parentClasses
                        .add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));
            }

            return parentClasses;
        }
    }

    private static ArrayList<ArrayList<String>> unqueIndexs = null;

    @Override
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<ArrayList<String>>();
            }
            return unqueIndexs;
        }
    }

    public boolean isSingletonInstance() {
        return true;
    }

    @Override
    public String getName() {
        // Ignores any stored name and always returns the localised label, so a name set through
        // setName never shows through getName.
        return SrvRes.getString("UDF Root");
    }
}
