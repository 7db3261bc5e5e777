/*
 * Model-object type for a UDF library, a named container that may sit under its parent's types or
 * under another library, with unique names. Its parent list and unique-index list are built once
 * into static fields under the inherited lock_. The same objects are then returned to every
 * caller.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

public class UdfLibrary extends NamedMO {

    private static final long serialVersionUID = 3786074026964938541L;

    public UdfLibrary() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(UdfLibrary.class));
    }

    public UdfLibrary(String ClassName) throws McValidationException {
        super(ClassName);
    }

    private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                // Copies the parent's relationships and adds a composition under UdfLibrary
                // itself, so libraries can nest; -1 and -1 are passed as the two counts.
                parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>(super.getParentClassName());

                // ---set parent class name
                parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(
                        MDUtil.getClassNameForSysteMO(UdfLibrary.class), -1, -1, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    private static ArrayList<ArrayList<String>> unqueIndexs = null;

    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<ArrayList<String>>();

                // --define unique index
                ArrayList<String> subList1 = new ArrayList<String>();
                // One unique index made of the name column alone; callers receive the cached list
                // itself, so changing it affects every instance.
                subList1.add("name");
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }
}
