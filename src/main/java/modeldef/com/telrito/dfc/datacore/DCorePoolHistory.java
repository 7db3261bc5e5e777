/*
 * Defines a persisted record of one pool run: the timing, status, error text, period and the pool
 * it depends on. Its static metadata (attribute types, a composition parent of DCHistoryRoot, a
 * unique index and a plain index) is built lazily once under lock_ and shared by every instance.
 * The typed accessors read and write those attributes by the s_ keys through getAttribute and
 * setAttribute. The time getters fall back to -1 and wrap milliseconds in OpTime. setDependPool
 * fills the name and the three dependency attributes in one step, either from a DCorePool or as an
 * empty "None" record.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;

public class DCorePoolHistory extends NamedMO {

    private static final long serialVersionUID = 7640621396664739668L;

    /**
     * Attribute keys, used both when the attribute types are registered and by the accessors
     * below, so any change must keep the two in step.
     */
    public static final String s_createTime = "createTime";
    public static final String s_OpTime = "opTime";
    public static final String s_StdOpTime = "stdOpTime";
    public static final String s_AppOptime = "appOptime";
    public static final String s_CmbRunSatus = "CmbRunStatus";
    public static final String s_LastRunStartTime = "LastRunStartTime";
    public static final String s_LastRunFinishTime = "LastRunFinishTime";
    public static final String s_LastErrorMsg = "LastErrorMsg";
    public static final String s_LastErrorDetail = "LastErrorDetail";
    public static final String s_LastTrace = "LastTrace";
    public static final String s_Period = "Period";
    public static final String s_DependPool = "dependPool";
    public static final String s_DependJob = "dependJob";
    public static final String s_DependPSMGuid = "dependPSMGuid";

    /**
     * Resolves this class's system model name through MDUtil and passes it to the named
     * constructor.
     */
    public DCorePoolHistory() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(DCorePoolHistory.class));
    }

    public DCorePoolHistory(String ClassName) throws McValidationException {
        super(ClassName);
    }

    /**
     * Returns false unconditionally for every instance.
     */
    public boolean isNeedToBeCache() {
        return false;
    }

    /**
     * Static, so the map is built once and shared by all instances; null means it has not been
     * built yet.
     */
    private static HashMap<String, AttributeType> nameTypesMap = null;

    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        // The lock_ block makes the null check and the build atomic, so two threads cannot both
        // build and publish a map.
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // The superclass map is cloned so the entries added below do not change the map
                // the superclass returns.
                nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                try {
                    // The time attributes default to "-1", which matches the -1 fallback that the
                    // millisecond getters use.
                    nameTypesMap.put(s_createTime, new AttributeType(s_createTime, "-1", "Long", Long.class, (String) null, (String) null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_StdOpTime, new AttributeType(s_StdOpTime, "-1", "Long", Long.class, (String) null, (String) null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_OpTime, new AttributeType(s_OpTime, "-1", "Long", Long.class, (String) null, (String) null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_AppOptime, new AttributeType(s_AppOptime, "-1", "Long", Long.class, (String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_CmbRunSatus, new AttributeType(s_CmbRunSatus, "1", "Integer", Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_LastRunFinishTime, new AttributeType(s_LastRunFinishTime, "-1", "Long", Long.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_LastRunStartTime, new AttributeType(s_LastRunStartTime, "-1", "Long", Long.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    // The metadata passes "1000" here, while setLastErrorMsg trims any message of
                    // 500 or more characters to 499 characters before storing it.
                    nameTypesMap.put(s_LastErrorMsg, new AttributeType(s_LastErrorMsg, "", "String", String.class, null, "1000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_LastErrorDetail, new AttributeType(s_LastErrorDetail, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_LastTrace, new AttributeType(s_LastTrace, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    // The default period is the int value of DCorePeriodic.PERIODIC_DAY, turned
                    // into a string.
                    nameTypesMap.put(s_Period, new AttributeType(s_Period, DCorePeriodic.PERIODIC_DAY.getPeriodic() + "", "Integer", Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    // The dependency strings have no default and take "0" with "2000", "2000" or
                    // "500" as their string bounds.
                    nameTypesMap.put(s_DependPool, new AttributeType(s_DependPool, null, "String", String.class, "0", "2000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_DependPSMGuid, new AttributeType(s_DependPSMGuid, null, "String", String.class, "0", "2000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_DependJob, new AttributeType(s_DependJob, null, "String", String.class, "0", "500", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                } catch (McValidationException e) {
                    e.printStackTrace();
                    System.exit(2);
                }
            }
            return nameTypesMap;
        }
    }

    /**
     * Holds a single composition link to DCHistoryRoot with counts 1 and Integer.MAX_VALUE, built
     * on first use.
     */
    private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName()
            throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
                parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCHistoryRoot.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    /**
     * One composite unique index over dependPool and stdOpTime.
     */
    private static ArrayList<ArrayList<String>> unqueIndexs = null;

    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<ArrayList<String>>();
                ArrayList<String> indx = new ArrayList<String>();
                indx.add(s_DependPool);
                indx.add(s_StdOpTime);
                unqueIndexs.add(indx);
            }
            return unqueIndexs;
        }
    }

    private static List<List<String>> indexList = null;

    /**
     * A single non-unique index over opTime alone.
     */
    public List<List<String>> getIndexList() {
        synchronized (lock_) {
            if (indexList == null) {
                indexList = new ArrayList<List<String>>();
                ArrayList<String> index1 = new ArrayList<String>();
                index1.add(s_OpTime);
                indexList.add(index1);
            }
            return indexList;
        }
    }

    static List<String> _listDistinctAttr = null;

    /**
     * Lazily builds the list of attributes "PDN" and "ID". Unlike the other getters, this one does
     * not take lock_.
     */
    public List<String> getDistingualishQueryList() {
        if (_listDistinctAttr == null) {
            _listDistinctAttr = new ArrayList<String>();
            _listDistinctAttr.add("PDN");
            _listDistinctAttr.add("ID");
        }

        return _listDistinctAttr;
    }

    /**
     * Reads opTime as a long and passes -1 to ToolUtilities.getLong as the fallback value.
     */
    public long getOpTimeMill() {
        return ToolUtilities.getLong(getAttribute(s_OpTime).toLong(), -1L);
    }

    /**
     * Builds a new OpTime from the millisecond value on each call.
     */
    public OpTime getOpTime() {
        return new OpTime(getOpTimeMill());
    }

    public void setOpTime(long opTime) throws McValidationException {
        setAttribute(s_OpTime, opTime);
    }

    public long getStdOpTimeMill() {
        return ToolUtilities.getLong(getAttribute(s_StdOpTime).toLong(), -1L);
    }

    public OpTime getStdOpTime() {
        return new OpTime(getStdOpTimeMill());
    }

    public void setStdOpTime(long OpTime) throws McValidationException {
        setAttribute(s_StdOpTime, OpTime);
    }

    public long getAppOptimeMill() {
        return ToolUtilities.getLong(getAttribute(s_AppOptime).toLong(), -1L);
    }

    public OpTime getAppOptime() {
        return new OpTime(getAppOptimeMill());
    }

    /**
     * Returns "" for any value of 0 or less, which includes the -1 default. Otherwise it formats
     * the time with DCoreCacheNode using this record's own period. For example, appOptime -1 gives
     * "".
     */
    public String getAppOptimeText() {
        if (getAppOptimeMill() <= 0)
            return "";
        return DCoreCacheNode.getOpTimeText(this.getPeriodicObj(), getAppOptime());
    }

    public void setAppOptime(long appOptime) throws McValidationException {
        setAttribute(s_AppOptime, appOptime);
    }

    public void setCreateTime(long time) throws McValidationException {
        setAttribute(s_createTime, time);
    }

    /**
     * Unlike the opTime getters, this calls toLong directly with no -1 fallback.
     */
    public long getCreateTime() {
        return getAttribute(s_createTime).toLong();
    }

    public String getLastErrorMsg() {
        return getAttribute(s_LastErrorMsg).toString();
    }

    /**
     * Trims to the first 499 characters when the length is 500 or more. A 600-character message
     * stores 499 characters, a 499-character message is kept whole, and null is passed through
     * unchanged.
     */
    public void setLastErrorMsg(String sErr) throws McValidationException {
        if (sErr != null && sErr.length() >= 500) {
            sErr = sErr.substring(0, 499);
        }
        setAttribute(s_LastErrorMsg, sErr);
    }

    public String getLastErrorDetail() {
        return getAttribute(s_LastErrorDetail).toString();
    }

    public void setLastErrorDetail(String sErrDetail) throws McValidationException {
        setAttribute(s_LastErrorDetail, sErrDetail);
    }

    public String getLastTrace() {
        return getAttribute(s_LastTrace).toString();
    }

    public void setLastTrace(String sTrace) throws McValidationException {
        setAttribute(s_LastTrace, sTrace);
    }

    public long getLastRunFinishTime() {
        return getAttribute(s_LastRunFinishTime).toLong();
    }

    public void setLastRunFinishTime(long lastRuntime) throws McValidationException {
        setAttribute(s_LastRunFinishTime, lastRuntime);
    }

    public long getLastRunStartTime() {
        return getAttribute(s_LastRunStartTime).toLong();
    }

    public void setLastRunStartTime(long lastRuntime) throws McValidationException {
        setAttribute(s_LastRunStartTime, lastRuntime);
    }

    /**
     * Reads the attribute stored under s_CmbRunSatus; setRunStatus below writes the same
     * attribute.
     */
    public int getCmbRunStatus() {
        return getAttribute(s_CmbRunSatus).toInt();
    }

    /**
     * Only the values 1 through 10 are accepted. Anything else, such as 0 or 11, throws before the
     * attribute is touched.
     */
    public void setRunStatus(int status) throws McValidationException {
        if (status != 10 && status != 6 && status != 7 && status != 5 && status != 8 && status != 3 && status != 4
                && status != 2 && status != 1 && status != 9) {
            throw new McValidationException("CmbRunStatus value is invalid");
        }
        setAttribute(s_CmbRunSatus, status);
    }

    public int getPeriod() {
        return getAttribute(s_Period).toInt();
    }

    /**
     * The value is stored before it is checked, so an invalid period is already stored when the
     * exception is thrown.
     */
    public void setPeriod(int period) throws McValidationException {
        setAttribute(s_Period, period);
        if (!DCorePeriodic.isValidPeriodic(period))
            throw new McValidationException(SrvRes.getString("Periodic is invalid") + " : " + this);
    }

    /**
     * Converts the stored int period into its DCorePeriodic through getPeriodicByInt.
     */
    public DCorePeriodic getPeriodicObj() {
        return DCorePeriodic.getPeriodicByInt(getPeriod());
    }

    /**
     * The raw setter; setDependPool calls it together with the other two dependency setters.
     */
    @Deprecated
    public void setDependPoolRdn(String poolRdn) throws McValidationException {
        setAttribute(s_DependPool, poolRdn);
    }

    public String getDependPool() {
        return this.getAttribute(s_DependPool).toString();
    }

    @Deprecated
    public void setDependPSMGuid(String psmGuid) throws McValidationException {
        setAttribute(s_DependPSMGuid, psmGuid);
    }

    public String getDependPSMGuid() {
        return this.getAttribute(s_DependPSMGuid).toString();
    }

    @Deprecated
    public void setDependJob(String sDependJob) throws McValidationException {
        setAttribute(s_DependJob, sDependJob);
    }

    public String getDependJob() {
        return this.getAttribute(s_DependJob).toString();
    }

    /**
     * With null, sets the name to "None" and clears all three dependency attributes. Otherwise it
     * copies the pool's name, RDN and dependJob, and looks up the PSM guid by the pool's name
     * through PIMBase.
     */
    public void setDependPool(DCorePool corePool) throws McValidationException {
        if (corePool == null) {
            setName("None");
            setDependPoolRdn(null);
            setDependPSMGuid(null);
            setDependJob(null);
        } else {
            setName(corePool.getName());
            setDependPoolRdn(corePool.getRDN());
            setDependPSMGuid(PIMBase.getGuidByPoolName(corePool.getName()));
            setDependJob(corePool.getDependJob());
        }
    }
}
