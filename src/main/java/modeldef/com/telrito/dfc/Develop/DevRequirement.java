/*
 * Defines a requirement node, stored as a system model object, with a title and a description on
 * top of its parent's attributes. Its parent list allows it under DevRoot or under another
 * DevRequirement, so requirements can nest. DevBacklog names it as its own parent. The attribute
 * map, the parent list and the unique-index list are each built once under lock_ into static
 * fields shared by every instance.
 */
package modeldef.com.telrito.dfc.Develop;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.List;

public class DevRequirement extends SysMDBase {

    private static final long serialVersionUID = 3801439953234189910L;

    public static final String attr_Title = "title";
    public static final String attr_Description = "description";

    public DevRequirement() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(DevRequirement.class));// 系统类
    }

    public DevRequirement(String ClassName) throws McValidationException {
        super(ClassName);
    }

    // 重载基类方法,本策略为父类所有属性加一遍，然后添加本类的。高效。
    private static java.util.HashMap<String, AttributeType> nameTypesMap = null;

    @Override
    public java.util.HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            try {
                if (nameTypesMap == null) {
                    // The parent's map is cloned shallowly, so the two entries added below stay
                    // out of the parent's own map.
                    nameTypesMap = (java.util.HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                    nameTypesMap.put(attr_Title, new com.telrito.model.inf.AttributeType(attr_Title, "", String.class.getSimpleName(), String.class, "1", "150", false, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(attr_Description, new com.telrito.model.inf.AttributeType(attr_Description, "", String.class.getSimpleName(), String.class, "0", "4000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                }
            } catch (McValidationException exp) {
                // A validation failure prints the stack trace and ends the process with exit
                // status 2, the same status DevBacklog uses.
                exp.printStackTrace();
                java.lang.System.exit(2);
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
                // There are two composition parents: DevRoot at the top, or another
                // DevRequirement, which lets requirements form a tree of any depth.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DevRoot.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DevRequirement.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));   // 吊起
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
                // Title is the only attribute in the single unique-index entry, so no other
                // attribute takes part in that key.
                subList1.add(attr_Title);
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }

    // 接口方法
    public String getDescription() {
        return getAttribute(DevRequirement.attr_Description).toString();
    }

    public void setDescription(String desc) throws com.telrito.model.exception.McValidationException {
        setAttribute(DevRequirement.attr_Description, desc);
    }

    public String getTitle() {
        return getAttribute(attr_Title).toString();
    }

    public void setTitle(String sTitle) throws McValidationException {
        setAttribute(attr_Title, sTitle);
    }
}
