/*
 * Defines a backlog item, stored as a system model object under a DevRequirement. On top of its
 * parent's attributes it carries a uuid, a title, a description and a modification time. The
 * attribute map, the parent list and the unique-index list are each built once under lock_ into
 * static fields. They are then returned as the same shared objects to every instance. Typed
 * getters and setters wrap getAttribute and setAttribute, while the commit flag and its reason are
 * plain instance fields kept outside the attribute map.
 */
package modeldef.com.telrito.dfc.Develop;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.List;

public class DevBacklog extends SysMDBase {

    private static final long serialVersionUID = -4829778735505435608L;

    public static final String attr_UUID = "uuid";
    public static final String attr_Title = "title";
    public static final String attr_Description = "description";
    public static final String attr_Time = "time";

    public DevBacklog() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(DevBacklog.class));// 系统类
    }

    public DevBacklog(String ClassName) throws McValidationException {
        super(ClassName);
    }

    // 重载基类方法,本策略为父类所有属性加一遍，然后添加本类的。高效。
    private static java.util.HashMap<String, AttributeType> nameTypesMap = null;

    /**
     * Extends a shallow clone of the parent's map, so the parent's own map stays without these
     * four entries.
     */
    @Override
    public java.util.HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            try {
                if (nameTypesMap == null) {
                    nameTypesMap = (java.util.HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                    // Only the uuid type also gets a display label, taken from the resource key
                    // BACKLOG_UUID_DESC.
                    AttributeType attType = new AttributeType(attr_UUID, "", String.class.getSimpleName(), String.class, 1, 3999, "uuid", false, 1, AttributeType.s_ATYPE_READ_WRITE);
                    attType.setLable(SrvRes.getString("BACKLOG_UUID_DESC"));
                    nameTypesMap.put(attr_UUID, attType);
                    nameTypesMap.put(attr_Title, new com.telrito.model.inf.AttributeType(attr_Title, "", String.class.getSimpleName(), String.class, "1", "150", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(attr_Description, new com.telrito.model.inf.AttributeType(attr_Description, "", String.class.getSimpleName(), String.class, "0", "4000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    // The time entry is Long-typed and takes "-1" as its second argument, the same
                    // value getModifyTime passes as its second argument to ToolUtilities.getLong.
                    nameTypesMap.put(attr_Time, new com.telrito.model.inf.AttributeType(attr_Time, "-1", Long.class.getSimpleName(), Long.class, (String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                }
            } catch (McValidationException exp) {
                // A validation failure prints the stack trace and ends the process with exit
                // status 2.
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
                // A backlog item may appear only as a composition child of a DevRequirement.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DevRequirement.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));   // 需求吊起
            }
            return parentClasses;
        }
    }

    /**
     * Built once, with a single inner list that holds only uuid, so uuid by itself forms the
     * unique index for backlog items.
     */
    private static java.util.ArrayList<java.util.ArrayList<String>> unqueIndexs = null;

    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<>();
                java.util.ArrayList<String> subList1 = new java.util.ArrayList<String>();
                subList1.add(attr_UUID);
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }

    // 接口方法
    public String getDescription() {
        return getAttribute(DevBacklog.attr_Description).toString();
    }

    public void setDescription(String desc) throws com.telrito.model.exception.McValidationException {
        setAttribute(DevBacklog.attr_Description, desc);
    }

    public String getUUID() {
        return getAttribute(attr_UUID).toString();
    }

    public void setUUID(String sUUID) throws McValidationException {
        setAttribute(attr_UUID, sUUID);
    }

    public String getTitle() {
        return getAttribute(attr_Title).toString();
    }

    public void setTitle(String sTitle) throws McValidationException {
        setAttribute(attr_Title, sTitle);
    }

    public void setModifyTime(long time) throws McValidationException {
        setAttribute(attr_Time, time);
    }

    public long getModifyTime() {
        // Reads the stored value with toLong and hands it to ToolUtilities.getLong along with -1L.
        return ToolUtilities.getLong(getAttribute(attr_Time).toLong(), -1L);
    }

    /**
     * A plain field, not an entry in the attribute map, so setAttribute and getAttribute never
     * touch it. It starts as true for each new instance.
     */
    protected boolean _isCommitable = true;

    public boolean isCommitable() {
        return _isCommitable;

    }

    public void setCommitable(boolean commitable) {
        _isCommitable = commitable;
    }

    /**
     * Starts as the empty string and changes only through setCauseNoCommit. Nothing here keeps it
     * in step with _isCommitable.
     */
    protected String _causeNoCommit = "";

    public String getCauseNoCommit() {
        return _causeNoCommit;
    }

    public void setCauseNoCommit(String cause) {
        _causeNoCommit = cause;
    }

}
