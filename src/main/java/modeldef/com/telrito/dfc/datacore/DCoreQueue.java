/*
 * Defines a queue model object under DCoreRoot with three attributes: name, limited to 0 and
 * QUEUE_NAME_LENGTH; maxRunSize, bounded by "0" and MAX_CONCURRENCE; and Status, which defaults to
 * STATUS_NORMAL. Its attribute types, parent link and unique index (PDN with name) are built
 * lazily once under lock_ and shared statically. getName is overridden to return the stored queue
 * name. The pause flag is stored through Status, as STATUS_PAUSE_EXECUTE or STATUS_NORMAL.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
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
 * 队列
 *
 */
public class DCoreQueue extends SysMDBase {
    private static final long serialVersionUID = -7552284349450661105L;


    /**
     * Supplies the upper bound string "1000" for maxRunSize in the attribute metadata;
     * setMaxRunSize does not check it.
     */
    public static final int MAX_CONCURRENCE = 1000;

    public static final int QUEUE_NAME_LENGTH = 64;

    /**
     * Read from SrvRes once, when the class is initialised.
     */
    public static final String DEFAULT_QUEUE_NAME = SrvRes.getString("DEFAULT_QUEUE_NAME");

    /**
     * The Status values that setPauseExecute writes and isPauseExecute tests.
     */
    public static final int STATUS_NORMAL = 0;

    public static final int STATUS_PAUSE_EXECUTE = 1;

    public static final String s_Name = "name";

    public static final String attr_MaxRunSize = "maxRunSize";

    public static final String attr_Status = "Status";

    public DCoreQueue() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(DCoreQueue.class));
    }

    public DCoreQueue(String ClassName) throws McValidationException {
        super(ClassName);
    }


    private static HashMap<String, AttributeType> nameTypesMap = null;

    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                try {
                    // The name takes the int bounds 0 and QUEUE_NAME_LENGTH (64) and an empty
                    // default.
                    nameTypesMap.put(s_Name, new AttributeType(s_Name, "", "String", String.class, 0, QUEUE_NAME_LENGTH, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                    // maxRunSize has no default and uses the string bounds "0" and "1000".
                    nameTypesMap.put(attr_MaxRunSize, new AttributeType(attr_MaxRunSize, null, "Integer", Integer.class, "0", MAX_CONCURRENCE + "", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    // The Status default is STATUS_NORMAL as a string, "0".
                    nameTypesMap.put(attr_Status, new AttributeType(attr_Status, STATUS_NORMAL + "", "Integer", Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                } catch (McValidationException e) {
                    e.printStackTrace();
                    System.exit(2);
                }
            }
            return nameTypesMap;
        }
    }

    /**
     * Returns the name attribute instead of whatever the superclass would return.
     */
    @Override
    public String getName() {
        return getQueueName();
    }

    public String getQueueName() {
        return getAttribute(s_Name).toString();
    }

    public void setQueueName(String aName) throws McValidationException {
        setAttribute(s_Name, aName);
    }

    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName()
            throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCoreRoot.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    private static ArrayList<ArrayList<String>> unqueIndexs = null;

    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                // The single composite unique index pairs the parent's PDN with the queue name.
                unqueIndexs = new ArrayList<ArrayList<String>>();
                {
                    ArrayList<String> subList1 = new ArrayList<String>();
                    subList1.add("PDN");
                    subList1.add(s_Name);
                    unqueIndexs.add(subList1);
                }
            }
            return unqueIndexs;
        }
    }

    public int getMaxRunSize() {
        return getAttribute(attr_MaxRunSize).toInt();
    }

    /**
     * Negative sizes are raised to 0, so -5 stores 0; values above 1000 are stored unchanged here.
     */
    public void setMaxRunSize(int size) throws McValidationException {
        if (size < 0)
            size = 0;
        setAttribute(attr_MaxRunSize, size);
    }

    /**
     * 获取队列运行状态
     *
     * @return
     */
    public int getStatus() {
        // Passes STATUS_NORMAL to ToolUtilities.getInteger as the fallback value.
        return ToolUtilities.getInteger(getAttribute(attr_Status).toInt(), STATUS_NORMAL);
    }

    /**
     * Stores any int without checking it against the two status constants.
     */
    public void setStatus(int size) throws McValidationException {
        setAttribute(attr_Status, size);
    }

    /**
     * Returns true only when Status equals 1, so 0 or any other value such as 2 reads as not
     * paused.
     */
    public boolean isPauseExecute() {
        return (this.getStatus() == STATUS_PAUSE_EXECUTE) ? true : false;
    }

    /**
     * true stores STATUS_PAUSE_EXECUTE (1) and false stores STATUS_NORMAL (0).
     */
    public void setPauseExecute(boolean pauseExecute) throws McValidationException {
        if (pauseExecute)
            setStatus(STATUS_PAUSE_EXECUTE);
        else
            setStatus(STATUS_NORMAL);
    }
}
