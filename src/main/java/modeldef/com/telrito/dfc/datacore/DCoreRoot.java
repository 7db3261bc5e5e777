/*
 * Defines the stored model object for a data-processing flow. Its attribute schema is built once
 * and cached for all instances, and covers schedule, status, scripts, a JSON context, operation
 * times and last-run results; every getter and setter goes through getAttribute/setAttribute on
 * those names. The flow-type string drives a set of static predicates, which in turn choose the
 * display name and file label. Run-time attributes (status, op times, last-run data, pool size,
 * trace) are treated as dynamic: overwriteDynamicAttributes copies them from another instance,
 * isStaticAttributeChanged compares two flows apart from them, and isAttributeDynamic tests a name
 * against the same group. The schema, parent relations and unique index list are created lazily
 * under lock_ and then shared.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.common.util.EncodeUtils;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.etl.Exception.FlowSuspendException;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.component.CmpIOConf;

import org.mvel2.OpTime;

/**
 ** DataCore root class <br>
 **/
public class DCoreRoot extends NamedMO {
    private final static long serialVersionUID = 1451508426036991244L;
    /**
     *  如果是debug的mo，那么其name定义为 DEBUG_FLOW， 该变量存储该类型的MO
     */
    public static DCoreRoot DEBUG_FLOW;
    static {
        // The constructor and setName can throw a checked McValidationException, so the static
        // block catches it. If the constructor fails, DEBUG_FLOW stays null; if setName fails, it
        // holds an object with only the ID set.
        try {
            DEBUG_FLOW = new DCoreRoot();
            DEBUG_FLOW.setID(-99999);
            DEBUG_FLOW.setName("DEBUG_FLOW");
        } catch (McValidationException exp) {
            exp.printStackTrace();
        }
    }

    /**
     *  通过该key放到参数队列中，代表系统中定义的DCoreRoot 的flow MO
     */
    public static final String PARAM_FLOW_MO = "$flow$";
    /**
     * 输入输出关系描述
     */
    public static final String PARAM_FLOW_IO_CONF = "$FLOW_IO_CONF$";
    /**
     *  系统内置的含有定时属性的 flow
     */
    public static final String FLOW_TYPE_SYS_FIX_SCHEDULE = "system fix schedule";
    /**
     *  用户定义的含有定时属性的 flow
     */
    public static final String FLOW_TYPE_USER_FIX_SCHEDULE = "user fix schedule";
    /**
     *  临时的 flow
     */
    public static final String FLOW_TYPE_TEMP_FLOW = "temp flow";
    /**
     *  根据事件及基础时间 而调度的flow
     */
    public static final String FLOW_TYPE_SCHEDULED_FLOW = "scheduled flow";
    /**
     *  系统维护版本调度的固定flow
     */
    public static final String FLOW_TYPE_SV_FIX_FLOW = "sv fix flow";
    /**
     *  系统维护版本的调度flow
     */
    public static final String FLOW_TYPE_SV_SCHEDULED_FLOW = "sv scheduled flow";
    /**
     *  系统维护版本的临时flow
     */
    public static final String FLOW_TYPE_SV_TEMP_FLOW = "sv temp flow";
    /**
     *  电子流程
     */
    public static final String FLOW_TYPE_E_FLOW = "eflow";
    /**
     * 表示流数据处理流程
     */
    public static final String FLOW_TYPE_STREAM_FLOW = "stream flow";

    public static final int MAX_FLOW_POOL_SIZE = 10000;
    public static final int MAX_QUEUE_POOL_SIZE = 10000;

    public static final String FLOW_STATUS_ACTIVE = "active";
    public static final String FLOW_STATUS_SUSPEND = "suspend";

    /**
     * Only these four codes pass setLastRunResult; the schema default of "1" makes a new flow read
     * as LAST_RUN_OK.
     */
    public static final int LAST_RUN_OK = 1;
    public static final int LAST_RUN_ERROR = 2;
    public static final int LAST_RUN_IGNORE = 3;
    public static final int LAST_RUN_FORCE_SWITCH = 4;

    /**
     *  flow 属性名
     */
    public static final String attr_Periodic = "Periodic";
    public static final String attr_MaxPoolSize = "MaxPoolSize";
    public static final String attr_Status = "Status";
    public static final String attr_OpTime = "opTime";
    public static final String attr_AppOpTime = "appOpTime";
    public static final String attr_Env = "env";
    public static final String attr_StartScript = "startScript";
    public static final String attr_EndScript = "endScript";
    public static final String attr_FlowContext = "flowContext";
    public static final String attr_FlowType = "flowType";
    public static final String attr_IgnoreRelation = "ignoreRelation";

    /**
     * Together with Status, opTime, appOpTime and MaxPoolSize, these run-time result names make up
     * the dynamic group used by isAttributeDynamic and isStaticAttributeChanged.
     */
    public static final String s_LastRunStartTime = "LastRunStartTime";
    public static final String s_LastRunFinishTime = "LastRunFinishTime";
    public static final String s_LastRunResult = "LastRunResult";
    public static final String s_LastErrorMsg = "LastErrorMsg";
    public static final String s_LastTraceInfo = "LastTraceInfo";
    public static final String attr_FlowIOConf = "flowIOConf";

    /**
     * @throws McValidationException
     */
    public DCoreRoot() throws McValidationException {
        // The class name is resolved from this class through MDUtil; subclasses can pass their own
        // name through the other constructor.
        super(MDUtil.getClassNameForSysteMO(DCoreRoot.class));
    }

    public DCoreRoot(String ClassName) throws McValidationException {
        super(ClassName);
    }

    /**
     * Static, so one schema map is built per JVM and returned to every DCoreRoot instance; callers
     * get the cached map itself, not a copy.
     */
    static private HashMap<String, AttributeType> nameTypesMap = null;

    /*
     * (non-Javadoc)
     *
     * @see com.telrito.model.inf.model.MetaClass#getAttributeNameTypes()
     */
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        // Locking on lock_ lets only one thread build the map. The parent map is shallow-cloned
        // first, so the puts below add flow attributes without changing the map super returns.
        synchronized (lock_) {
            if (nameTypesMap == null) {
                nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                try {
                    // Defaults chosen here shape new flows: Periodic defaults to the day
                    // periodic's int value, Status to suspend (a new flow is not active),
                    // MaxPoolSize to 1, both op times and run times to -1, and flowType to temp
                    // flow.
                    nameTypesMap.put(
                            attr_Periodic,
                            new AttributeType(attr_Periodic, "" + DCorePeriodic.PERIODIC_DAY.getPeriodic(), "Integer",
                                    Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(attr_Status, new AttributeType(attr_Status, FLOW_STATUS_SUSPEND, "String",
                            String.class, "1", "100", false, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(attr_MaxPoolSize, new AttributeType(attr_MaxPoolSize, "1", "Integer",
                            Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(attr_OpTime,
                            new AttributeType(attr_OpTime, "-1", "Long", Long.class, null, null, true, 1,
                                    AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(attr_AppOpTime,
                            new AttributeType(attr_AppOpTime, "-1", "Long", Long.class, null, null, true, 1,
                                    AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(
                            attr_StartScript,
                            new AttributeType(attr_StartScript, "", "String", String.class, null, null, true, 1,
                                    AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(
                            attr_EndScript,
                            new AttributeType(attr_EndScript, "", "String", String.class, null, null, true, 1,
                                    AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(
                            attr_Env,
                            new AttributeType(attr_Env, "", "String", String.class, null, "256", true, 1,
                                    AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(attr_FlowType,
                            new AttributeType(attr_FlowType, FLOW_TYPE_TEMP_FLOW, "String", String.class, null, "20",
                                    false, 1, AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(attr_FlowContext,
                    new AttributeType(attr_FlowContext, "", "String", String.class, null, null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));

                    nameTypesMap.put(s_LastRunStartTime,
                    new AttributeType(s_LastRunStartTime, "-1", "Long", Long.class, null, null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_LastRunFinishTime,
                    new AttributeType(s_LastRunFinishTime, "-1", "Long", Long.class, null, null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_LastRunResult,
                    new AttributeType(s_LastRunResult, "1", "Integer", Integer.class, null, null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(s_LastErrorMsg, new AttributeType(s_LastErrorMsg, "", "String", String.class, null,
                            null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                    // The trace attribute uses the shorter AttributeType constructor with no
                    // default value, since its content is an AttachObject rather than text.
                    nameTypesMap
                    .put(s_LastTraceInfo, new AttributeType(s_LastTraceInfo, "AttachObject", AttachObject.class,
                    true, 1, AttributeType.s_ATYPE_READ_WRITE));

                    nameTypesMap.put(attr_IgnoreRelation,
                    new AttributeType(attr_IgnoreRelation, "false", "Boolean", Boolean.class, null, null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));

                    nameTypesMap.put(attr_FlowIOConf,
                    new AttributeType(attr_FlowIOConf, "", "String", String.class, null, "3000", true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));
                } catch (McValidationException exp) {
                    // The failure is logged as fatal, and whatever entries were put before it stay
                    // in the map. Because the field is then non-null, later calls return that map
                    // without building it again.
                    ToolUtilities.fatal(ToolUtilities.getExceptionStatck(exp, true)); // log it.
                }
            }
            return nameTypesMap;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.telrito.model.inf.model.MetaClass#getParentClassName()
     */
    static private LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
                parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(
                        MDUtil.getClassNameForSysteMO(FixedFlowRoot.class), 1, Integer.MAX_VALUE, RelationShipType
                        .getComposition()));
                parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil
                        .getClassNameForSysteMO(StreamFlowRoot.class), 1, Integer.MAX_VALUE, RelationShipType
                        .getComposition()));
                parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil
                        .getClassNameForSysteMO(TmpFlowRoot.class), -1, -1, RelationShipType.getComposition()));
                parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil
                        .getClassNameForSysteMO(TmpFlowFolder.class), -1, -1, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    static private ArrayList<ArrayList<String>> unqueIndexs = null;

    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                // A single unique index made of the one column "name".
                unqueIndexs = new ArrayList<ArrayList<String>>();

                ArrayList<String> subList1 = new ArrayList<String>();
                subList1.add("name");
                unqueIndexs.add(subList1);
            }
        }
        return unqueIndexs;
    }

    public List<String> getDistingualishQueryList() {
        // A new list is built on each call, so callers may change it; the order is PDN first, then
        // name.
        ArrayList<String> list = new ArrayList<String>();
        list.add("PDN");
        list.add("name");
        return list;
    }

    /**
     *  根据flow的distingualishID返回其名称
     *
     * @param disID
     * @return
     */
    public static String getNameFromDistingualishID(String disID) {
        /**
         *  disID的值为
         *  DFC.datacore.Flow#ParentPDN#RDN
         *       0       1                           2

         */
        ArrayList<String> lstS = MDUtil.queryDistingualish(disID);
        // Takes element 2 of the parsed distinguishing ID, the RDN part in the format above. An ID
        // that parses to fewer than three parts makes ArrayList.get throw
        // IndexOutOfBoundsException.
        return lstS.get(2);
    }

    public static String getClassFromDistingualishID(String disID) {
        /**
         *  disID的值为
         *  DFC.datacore.Flow#ParentPDN#RDN
         *       0       1                           2

         */
        ArrayList<String> lstS = MDUtil.queryDistingualish(disID);
        // Element 0 is the class part of the same format; the same index rule applies.
        return lstS.get(0);
    }

    /**
     * 获取定时
     */
    public DCorePeriodic getPeriodic() {
        // The periodic is stored as an int and turned back into a DCorePeriodic through
        // getPeriodicByInt.
        return DCorePeriodic.getPeriodicByInt(getAttribute(attr_Periodic).toInt());
    }

    /**
     * 设置定时
     */
    public void setPeriodic(DCorePeriodic periodic) throws McValidationException {
        // periodic must not be null, since getPeriodic() is called on it before anything is
        // stored.
        setAttribute(attr_Periodic, periodic.getPeriodic());
    }

    public String getPeriodicDesc() {
        return getPeriodic().getDesc();
    }

    @Deprecated
    public void setPeriodicDesc(String sDesc) throws McValidationException {
    }

    public String getFlowStatus() {
        return getAttribute(attr_Status).toString();
    }

    public void setFlowStatus(String status) throws McValidationException {
        setAttribute(attr_Status, status);
    }

    public void setFlowActive() throws McValidationException {
        setFlowStatus(FLOW_STATUS_ACTIVE);
    }

    public void setFlowSuspend() throws McValidationException {
        setFlowStatus(FLOW_STATUS_SUSPEND);
    }

    public int getMaxPoolSize() {
        // The stored value is passed to ToolUtilities.getInteger with 5 as the fallback argument,
        // while the schema default is 1.
        return ToolUtilities.getInteger(getAttribute(attr_MaxPoolSize).toInt(), 5);
    }

    public void setMaxPoolSize(int maxSize) throws McValidationException {
        setAttribute(attr_MaxPoolSize, maxSize);
    }

    public boolean isActive() {
        // isActive and isSuspend each compare against one constant, so a status holding any other
        // text makes both return false.
        return ToolUtilities.isStringEqual(getFlowStatus(), FLOW_STATUS_ACTIVE);
    }

    public void assertActiveStatus() {
        if (isActive() == false) {
            // Unchecked FlowSuspendException, with the localized message followed by the flow
            // name, so callers can stop a run without declaring a checked exception.
            throw new FlowSuspendException(SrvRes.getString("Can not run a suspend flow") + " : " + this.getName());
        }
    }

    public boolean isSuspend() {
        return ToolUtilities.isStringEqual(getFlowStatus(), FLOW_STATUS_SUSPEND);
    }

    // 开始脚本定义
    public String getStartScript() {
        return getAttribute(attr_StartScript).toString();
    }

    public void setStartScript(String startScript) throws McValidationException {
        setAttribute(attr_StartScript, startScript);
    }

    public boolean hasStartScript() {
        // True only when the script text is non-empty; the schema default "" makes it false for
        // new flows.
        return ToolUtilities.isStringEmpty(getStartScript()) == false;
    }

    public String getEndScript() {
        return getAttribute(attr_EndScript).toString();
    }

    public void setEndScript(String endScript) throws McValidationException {
        setAttribute(attr_EndScript, endScript);
    }

    // 上下文
    public String getFlowContextText() {
        return getAttribute(attr_FlowContext).toString();
    }

    public void setFlowContextText(String flowCtx) throws McValidationException {
        setAttribute(attr_FlowContext, flowCtx);
    }

    public JsonMap getFlowContext() {
        // The flowContext text is parsed again on every call. Changes to the returned map are kept
        // only after they are written back through setFlowContext or putFlowContext.
        JsonMap map = JsonMap.loadMap(getFlowContextText());
        return map;
    }

    public String getFlowContext(String att) {
        JsonMap map = getFlowContext();
        if (map == null) {
            return null;
        }
        // Values are cast to String, so a non-string JSON value under att raises
        // ClassCastException.
        return (String) map.get(att);
    }

    /**
     * A nested map is stored as JSON text under key, as written by putFLowContext. A missing or
     * empty value returns null instead of an empty map.
     */
    public Map getFlowContextMap(String key) {
        String v = getFlowContext(key);
        if (ToolUtilities.isStringEmpty(v)) {
            return null;
        }
        return JsonMap.loadMap(v);
    }

    public void setFlowContext(JsonMap map) throws McValidationException {
        if (map == null) {
            // A null map clears the whole context to empty text, not just one key.
            setFlowContextText("");
        } else {
            setFlowContextText(map.saveText());
        }
    }

    /**
     * Read-modify-write of the whole context: the current text is parsed, one key is set, and the
     * full map is saved back as text.
     */
    public void putFlowContext(String key, String value) throws McValidationException {
        JsonMap map = getFlowContext();
        map.put(key, value);
        setFlowContextText(map.saveText());
    }

    public void putFLowContext(String key, Map props) throws McValidationException {
        if (ToolUtilities.isObjectEmpty(props)) {
            // An empty or null props stores null under key, so getFlowContextMap later returns
            // null for it.
            putFlowContext(key, null);
        } else {
            JsonMap jMap = null;
            if (props instanceof JsonMap) {
                jMap = (JsonMap) props;
            } else {
                // A plain Map is copied into a new JsonMap so it can be written with saveText. The
                // nested map ends up stored as a JSON string inside the outer context.
                jMap = new JsonMap();
                jMap.putAll(props);
            }
            putFlowContext(key, jMap.saveText());
        }
    }

    public boolean hasEndScript() {
        return ToolUtilities.isStringEmpty(getEndScript()) == false;
    }

    public int getLastRunResult() {
        return getAttribute(s_LastRunResult).toInt();
    }

    public boolean isLastRunOK() {
        return getLastRunResult() == LAST_RUN_OK;
    }

    public boolean isLastRunIgnore() {
        return getLastRunResult() == LAST_RUN_IGNORE;
    }

    public boolean isLastRunError() {
        return getLastRunResult() == LAST_RUN_ERROR;
    }

    public boolean isLastRunForceSwitch() {
        return getLastRunResult() == LAST_RUN_FORCE_SWITCH;
    }

    public void setLastRunResult(int lastResult) throws McValidationException {
        // Any value other than the four LAST_RUN codes is rejected before anything is stored. For
        // example, 0 throws McValidationException, and 3 (LAST_RUN_IGNORE) is saved.
        if (lastResult!=LAST_RUN_OK
        && lastResult!=LAST_RUN_ERROR
        && lastResult!=LAST_RUN_IGNORE
        && lastResult!=LAST_RUN_FORCE_SWITCH
        && lastResult!=LAST_RUN_FORCE_SWITCH) {
            throw new McValidationException("LastRunResult value is invalid");
        }else {
            setAttribute(s_LastRunResult,lastResult);
        }
    }

    public long getOpTimeMill() {
        // -1 is passed to ToolUtilities.getLong as the fallback, matching the schema default of
        // "-1".
        return ToolUtilities.getLong(getAttribute(attr_OpTime).toLong(), -1L);
    }

    public OpTime getOpTime() {
        return new OpTime(getOpTimeMill());
    }

    public String getOpTimeText() {
        return getOpTime().toDateTime(true);
    }

    public String getAppOptimeText() {
        return getAppOpTime().toDateTime(true);
    }

    /**
     * appOpTime follows opTime only when opTime actually changes. With opTime 100 and appOpTime
     * 150, setOpTime(200) makes both 200, while setOpTime(100) leaves appOpTime at 150.
     */
    public void setOpTime(long opTime) throws McValidationException {
        long orgOptime = getOpTimeMill();
        setAttribute(attr_OpTime, opTime);
        if (orgOptime != opTime) {
            setAppOpTime(opTime);
        }
    }

    public long getAppOpTimeMill() {
        // Any non-positive appOpTime, including the default -1, falls back to opTime. With
        // appOpTime -1 and opTime 500 the result is 500.
        long l = ToolUtilities.getLong(getAttribute(attr_AppOpTime).toLong(), -1L);
        if (l <= 0) {
            return getOpTimeMill();
        } else {
            return l;
        }
    }

    public OpTime getAppOpTime() {
        return new OpTime(getAppOpTimeMill());
    }

    public void setAppOpTime(long opTime) throws McValidationException {
        setAttribute(attr_AppOpTime, opTime);
    }

    public String getEnv() {
        return getAttribute(attr_Env).toString();
    }

    public void setEnv(String sEnv) throws McValidationException {
        setAttribute(attr_Env, sEnv);
    }

    /**
     *  忽略连接
     */
    public boolean isIgnoreRelation() {
        // A missing or invalid attribute reads as false, matching the schema default "false".
        MOFMOAttribute moAttr = getAttribute(attr_IgnoreRelation);
        if (moAttr != null && moAttr.isValid()) {
            return moAttr.toBoolean();
        }
        return false;
    }

    public void setIgnoreRelation(boolean ignoreRelation) throws McValidationException {
        setAttribute(attr_IgnoreRelation, ignoreRelation);
    }

    public String getFlowType() {
        return getAttribute(attr_FlowType).toString();
    }

    /**
     *  规定是系统常量
     *
     * @param sFlowType
     * @throws McValidationException
     */
    public void setFlowType(String sFlowType) throws McValidationException {
        setAttribute(attr_FlowType, sFlowType);
    }

    public CmpIOConf getFlowIOConfig() throws IOException {
        // The config text is read with a null default and parsed by CmpIOConf.loadConf; parse
        // errors surface as IOException.
        String sConf = MDUtil.getAttrString(this, attr_FlowIOConf, null);
        return CmpIOConf.loadConf(sConf);
    }

    public void setFlowIOConfig(CmpIOConf ioConf) throws Exception {
        String sConf = null;
        // A null ioConf stores null, clearing the config.
        if (ioConf != null) {
            sConf = ioConf.saveText();
        }
        setAttribute(attr_FlowIOConf, sConf);
    }

    public boolean isFixedFlow() {
        return isFixedFlow(this.getFlowType());
    }

    public boolean isScheduledFlow() {
        return isScheduledFlow(this.getFlowType());
    }

    public boolean isSvScheduledFlow() {
        return isSvScheduledFlow(this.getFlowType());
    }

    public boolean isSystemFixedFlow() {
        return isSystemFixedFlow(this.getFlowType());
    }

    public void assertIsScheduledFlow() {
        if (!isScheduledFlow()) {
            throw new RuntimeException(SrvRes.getString("Periodic is not scheduled flow"));
        }
    }

    public boolean isUserFixedFlow() {
        return isUserFixedFlow(this.getFlowType());
    }

    public boolean isTempFlow() {
        return isTempFlow(this.getFlowType());
    }
    public boolean isStreamFlow() {
        return isStreamFlow(this.getFlowType());
    }

    public boolean isSvFlow() {
        return isSvFlow(this.getFlowType());
    }

    public static boolean isFixedFlow(String sFlowType) {
        // Any of the three fixed types counts; scheduled, temp, stream and e-flows are not fixed.
        return isSystemFixedFlow(sFlowType) || isUserFixedFlow(sFlowType) || isSvFixFlow(sFlowType);
    }

    public static boolean isSystemFixedFlow(String sFlowType) {
        return (FLOW_TYPE_SYS_FIX_SCHEDULE.equals(sFlowType));
    }

    public static boolean isScheduledFlow(String sFlowType) {
        return (FLOW_TYPE_SCHEDULED_FLOW.equals(sFlowType));
    }

    public static boolean isUserFixedFlow(String sFlowType) {
        return (FLOW_TYPE_USER_FIX_SCHEDULE.equals(sFlowType));
    }

    public static boolean isEFlow(String sFlowType) {
        return (FLOW_TYPE_E_FLOW.equals(sFlowType));
    }

    public boolean isEFlow() {
        return isEFlow(getFlowType());
    }

    public static boolean isTempFlow(String sFlowType) {
        // Both the plain and the sv temp type count as temporary.
        return (FLOW_TYPE_TEMP_FLOW.equals(sFlowType) || FLOW_TYPE_SV_TEMP_FLOW.equals(sFlowType));
    }

    public static boolean isStreamFlow(String sFlowType) {
        return (ToolUtilities.isStringEmpty(sFlowType)==false) && (FLOW_TYPE_STREAM_FLOW.equals(sFlowType));
    }

    public static boolean isSvFixFlow(String sFlowType) {
        return (FLOW_TYPE_SV_FIX_FLOW.equals(sFlowType));
    }

    public static boolean isSvScheduledFlow(String sFlowType) {
        return (FLOW_TYPE_SV_SCHEDULED_FLOW.equals(sFlowType));
    }

    public static boolean isSvFlow(String sFlowType) {
        // Matches each of the three sv types, whether fixed, temp or scheduled.
        return (FLOW_TYPE_SV_FIX_FLOW.equals(sFlowType) || FLOW_TYPE_SV_TEMP_FLOW.equals(sFlowType) || FLOW_TYPE_SV_SCHEDULED_FLOW
        .equals(sFlowType));
    }

    public String getLastErrorMsg() {
        return getAttribute(s_LastErrorMsg).toString();
    }

    public void setLastErrorMsg(String sErr) throws McValidationException {
        setAttribute(s_LastErrorMsg, sErr);
    }

    public long getLastRunStartTime() {
        return getAttribute(s_LastRunStartTime).toLong();
    }

    public void setLastRunStartTime(long lastRuntime) throws McValidationException {
        setAttribute(s_LastRunStartTime, lastRuntime);
    }

    public long getLastRunFinishTime() {
        return getAttribute(s_LastRunFinishTime).toLong();
    }

    public void setLastRunFinishTime(long lastRuntime) throws McValidationException {
        setAttribute(s_LastRunFinishTime, lastRuntime);
    }

    public boolean hasLastTrace() {
        AttachObject att = getAttribute(s_LastTraceInfo).toAttachObject();
        // The trace length is kept as text in the attachment's description by setLastTrace. This
        // returns true only when that text parses to a number above 0, without reading the bytes.
        if (att != null && ToolUtilities.getInteger(att.getDescription(), -1) > 0) {
            return true;
        }
        return false;
    }

    public void setLastTrace(String sTrace) throws McValidationException, UnsupportedEncodingException {
        if (ToolUtilities.isStringEmpty(sTrace)) {
            // An empty or null trace clears the attribute, so hasLastTrace and getLastTrace then
            // report nothing.
            setAttribute(s_LastTraceInfo, (Object) null);
        } else {
            // The description holds the character count (String.length), not the byte count. For
            // example, "abc" is stored with description "3" and its SystemEncode bytes.
            AttachObject att = new AttachObject("" + sTrace.length(), sTrace.getBytes(EncodeUtils.SystemEncode));
            setAttribute(s_LastTraceInfo, att);
        }
    }

    public String getLastTrace() {
        AttachObject att = getAttribute(s_LastTraceInfo).toAttachObject();
        if (att != null && att.hasRealAttach()) {
            try {
                // The text is decoded with the same SystemEncode used by setLastTrace, so the
                // round trip keeps the text.
                return new String(att.getAttach().getBytes(), EncodeUtils.SystemEncode);
            } catch (UnsupportedEncodingException exp) {
                throw new RuntimeException(exp); // Will not happen.
            }
        }
        return null;
    }

    public String getLastTrace(MDMgrConn moMgr) throws McException, UnsupportedEncodingException {
        return getLastTrace(moMgr, this.getRDN());
    }

    public static String getLastTrace(MDMgrConn moMgr, String flowRootRDN) throws McException,
    UnsupportedEncodingException {
        // The attachment is fetched through the MDMgrConn by RDN instead of from this object's
        // attribute values. The check is getAttach non-null rather than hasRealAttach.
        AttachObject att = moMgr.getAttachObject(flowRootRDN, s_LastTraceInfo);
        if (att != null && att.getAttach() != null) {
            ByteArray bA = att.getAttach();
            return new String(bA.getBytes(), EncodeUtils.SystemEncode);
        }
        return null;
    }

    /**
     * 获取当前实例的名称可显示的名称
     */
    public String getNameText() {
        // System fixed flows show only the localized periodic description plus "Dispatch", with no
        // name. User fixed and scheduled flows add the periodic in parentheses, stream flows add a
        // stream label, and every other type shows just the name.
        if (isSystemFixedFlow()) {
            return SrvRes.getString(getPeriodicDesc()) + SrvRes.getString("Dispatch");
        } else if (isUserFixedFlow()) {
            return this.getName() + "(" + SrvRes.getString(getPeriodicDesc()) + ")";
        } else if (isScheduledFlow()) {
            return this.getName() + "(" + SrvRes.getString(getPeriodicDesc()) + ")";
        } else if (isStreamFlow()) {
            return this.getName() + "(" + SrvRes.getString("Stream Flow") + ")";
        } else {
            return this.getName();
        }
    }

    public static final String FILE_PREFIX_SCHEDULE = "ScheduleFlow_";
    public static final String FILE_PREFIX_STREAM = "StreamFlow_";
    public static final String FILE_PREFIX_TEMP_FLOW = "TempFlow_";
    public static final String FILE_PREFIX_EFLOW = "EFlow_";

    public String getFileNameLabel() {
        // The checks run in order, and anything unmatched becomes a temp label. With ID 42, a
        // scheduled flow gives "ScheduleFlow_42", while an sv fix flow, matched by none of the
        // earlier checks, gives "TempFlow_42".
        if (isSystemFixedFlow()) {
            return getPeriodicDesc();
        } else if (isUserFixedFlow()) {
            return getPeriodicDesc() + "_" + this.getID();
        } else if (isScheduledFlow()) {
            return FILE_PREFIX_SCHEDULE + this.getID();
        } else if (isStreamFlow()) {
            return FILE_PREFIX_STREAM + this.getID();
        } else if (isEFlow()) {
            return FILE_PREFIX_EFLOW + this.getID();
        } else {
            return FILE_PREFIX_TEMP_FLOW + this.getID();
        }
    }

    /**
     * Cache forever.
     */
    public boolean isCacheForever() {
        return true;
    }

    /**
     * 用原flow的运行时动态属性覆盖当前flow的对应属性。
     *
     * @param orgFlow
     * @throws UnsupportedEncodingException
     */
    public void overwriteDynamicAttributes(DCoreRoot orgFlow) throws McValidationException,
    UnsupportedEncodingException {
        // The copy goes through the validating setters in order. An orgFlow last-run result
        // outside the four codes throws after status, op time, start time, error and finish time
        // have already been overwritten.
        this.setFlowStatus(orgFlow.getFlowStatus());
        // setOpTime also sets appOpTime to the copied value when it differs, so orgFlow's own
        // appOpTime is not copied.
        this.setOpTime(orgFlow.getOpTimeMill());
        this.setLastRunStartTime(orgFlow.getLastRunStartTime());
        this.setLastErrorMsg(orgFlow.getLastErrorMsg());
        this.setLastRunFinishTime(orgFlow.getLastRunFinishTime());
        this.setLastRunResult(orgFlow.getLastRunResult());
        this.setMaxPoolSize(orgFlow.getMaxPoolSize());
        // The trace is decoded from orgFlow and encoded again; a null trace clears this flow's
        // trace.
        this.setLastTrace(orgFlow.getLastTrace());
    }

    /**
     * 该方法用于检查外部的定义修改，而非系统运行性产生的
     *
     * @param orgFlow
     * @param newFlow
     * @return
     */
    public static boolean isStaticAttributeChanged(DCoreRoot orgFlow, DCoreRoot newFlow) {
        // These nine names must stay the same as those matched in isAttributeDynamic; a new
        // dynamic attribute has to be added to both by hand. The set is rebuilt on each call.
        Set<String> attr = new TreeSet<String>();
        attr.add(DCoreRoot.attr_Status);
        attr.add(DCoreRoot.attr_OpTime);
        attr.add(DCoreRoot.attr_AppOpTime);
        attr.add(DCoreRoot.s_LastRunStartTime);
        attr.add(DCoreRoot.s_LastErrorMsg);
        attr.add(DCoreRoot.s_LastRunFinishTime);
        attr.add(DCoreRoot.s_LastRunResult);
        attr.add(DCoreRoot.attr_MaxPoolSize);
        attr.add(DCoreRoot.s_LastTraceInfo);

        // The set is passed to the two-argument equals, and the result is that equality negated.
        return !orgFlow.equals(newFlow, attr);
    }

    public static boolean isAttributeDynamic(String sAttrName) {
        // Exact name match against the same nine names used in isStaticAttributeChanged; names
        // such as flowType or startScript return false.
        return ToolUtilities.isStringEqual(DCoreRoot.attr_Status, sAttrName)
        || ToolUtilities.isStringEqual(DCoreRoot.attr_OpTime, sAttrName)
        || ToolUtilities.isStringEqual(DCoreRoot.attr_AppOpTime, sAttrName)
        || ToolUtilities.isStringEqual(DCoreRoot.s_LastRunStartTime, sAttrName)
        || ToolUtilities.isStringEqual(DCoreRoot.s_LastErrorMsg, sAttrName)
        || ToolUtilities.isStringEqual(DCoreRoot.s_LastRunFinishTime, sAttrName)
        || ToolUtilities.isStringEqual(DCoreRoot.s_LastRunResult, sAttrName)
        || ToolUtilities.isStringEqual(DCoreRoot.attr_MaxPoolSize, sAttrName)
        || ToolUtilities.isStringEqual(DCoreRoot.s_LastTraceInfo, sAttrName);
    }

}
