/*
 * Defines the root node above DevRequirement: it adds no attributes of its own, names no parent
 * class and renders as a localized label. Its attribute map, parent list and unique-index list are
 * each built once under lock_ into static fields shared by every instance.
 */
package modeldef.com.telrito.dfc.Develop;

import com.telrito.common.util.SrvRes;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.List;

public class DevRoot extends SysMDBase {

    private static final long serialVersionUID = 293219121888543447L;

    public DevRoot() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(DevRoot.class));// 系统类
    }

    public DevRoot(String ClassName) throws McValidationException {
        super(ClassName);
    }

    // 重载基类方法,本策略为父类所有属性加一遍，然后添加本类的。高效。
    private static java.util.HashMap<String, AttributeType> nameTypesMap = null;

    @Override
    public java.util.HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // Only the parent's map is cloned and nothing is added. No checked exception can
                // arise here, so unlike the sibling classes this method has no try block.
                nameTypesMap = (java.util.HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
            }
            return nameTypesMap;
        }
    }

    private static java.util.LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws com.telrito.model.exception.McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new java.util.LinkedList<>();
                // The single parent entry has a null class name, and both of its counts are set to
                // 1.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    private static java.util.ArrayList<java.util.ArrayList<String>> unqueIndexs = null;

    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<>();
                java.util.ArrayList<String> subList1 = new java.util.ArrayList<String>();
                // PDN and ID go into one inner list, so the single unique index covers the two of
                // them together.
                subList1.add("PDN");
                subList1.add("ID");
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }

    @Override
    public String toString() {
        // Returns the resource string looked up under this key, not any attribute value of the
        // node.
        return SrvRes.getString("Development Requirement Mgr");
    }
}
