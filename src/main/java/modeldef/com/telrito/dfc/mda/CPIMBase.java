/*
 * Defines the attribute schema of a component model and static helpers that read and write those
 * attributes on a ManagedData. Stream definitions are kept as XML text, mappings as CStreamMap
 * JSON, and verify results as CmpVerifyResult JSON. Visible attributes are kept as a comma-joined
 * string. prepareCmpRC turns a PSM's stream definitions and mappings into runtime stream objects
 * and stores them in a TRuntimeContext under the $IN_, $OUT_ and $ALL_ keys. closeAllStream later
 * finds the streams through the same keys, so it only has work to do after prepareCmpRC has filled
 * the context.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CStreamKey;
import com.telrito.dfc.mgr.component.CStreamMap;
import com.telrito.dfc.mgr.component.CmpDataProcessor;
import com.telrito.dfc.mgr.component.CmpInternalS;
import com.telrito.dfc.mgr.component.CmpOutputS;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.env.EnvBasicIntf;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 表示PIM
 */
public class CPIMBase extends PIMBase {
    /**
     * User-property key written by setCPimFlag and read by isCPIM.
     */
    public static final String IS_CPIM_TYPE_FLAG = "IS_CPIM_TYPE_FLAG";
    // 输入流变量名前缀
    public static final String INTERNAL_S_RC_REFIX = "$IN_";
    // 输出流变量名前缀
    public static final String OUTPUT_S_RC_REFIX = "$OUT_";
    // 保存所有输入流变量
    public static final String PARAM_ALL_INTERNAL = "$ALL_INTERNAL$";
    // 保存所有输出流变量
    public static final String PARAM_ALL_OUTPUT = "$ALL_OUTPUT$";
    // 保存输入流映射
    public static final String PARAM_INPUT_MAP = "$INPUT_MAP$";
    // 保存输出流映射
    public static final String PARAM_OUTPUT_MAP = "$OUTPUT_MAP$";
    // 保存当前全局IO配置
    public static final String PARAM_GLOBAL_IO_CONF = "$GLOBAL_IO_CONF$";
    /**
     * 组件描述_属性名称 CPIMBase
     */
    public static final String attr_cmpDesc = "cmpDesc";
    /**
     * 图标路径_属性名称
     */
    public static final String attr_userIcon = "userIcon";
    /**
     * 映射关系_属性名称 CPIMBase
     */
    public static final String attr_inputMap = "inputMap";
    /**
     * 映射关系_属性名称 CPIMBase
     */
    public static final String attr_outputMap = "outputMap";
    /**
     * 输出元_属性名称 CPIMBase
     */
    public static final String attr_output = "output";
    /**
     * 输入元_属性名称 CPIMBase
     */
    public static final String attr_internal = "internal";
    /**
     * 输入工具_属性名称 CPIMBase
     */
    public static final String attr_inputTool = "InputMetaTool";
    /**
     * 输出工具_属性名称 CPIMBase
     */
    public static final String attr_outputTool = "OutputMetaTool";
    /**
     * 校验工具_属性名称 CPIMBase
     */
    public static final String attr_verifyTool = "VerifyMetaTool";
    /**
     * 校验结果_属性名称 CPIMBase
     */
    public static final String attr_verifyResult = "VerifyResult";
    /**
     * 可视属性_属性名称 CPIMBase
     */
    public static final String attr_cmpAttribute = "CmpAttribute";
    /**
     * 数据流连接XML格式 CPIMBase
     */
    public static String DEFAULT_INIT_JOB = null;

    static {
        // Builds one empty flow named "MainJob", serializes it to XML, and combines the
        // single-entry name-to-XML map into DEFAULT_INIT_JOB; any Throwable is printed and handed
        // to ToolUtilities.throwRuntimeException.
        try {
            TJob_Flow mainJob = createDefaultMainJob();
            Map<String, String> map = new TreeMap<>();
            map.put(mainJob.getName(), ToolUtilities.xmlElement2String(mainJob.saveXML()));
            DEFAULT_INIT_JOB = PIMBase.combineFlowXml(map);
        } catch (Throwable exp) {
            exp.printStackTrace();
            ToolUtilities.throwRuntimeException(exp);
        }
    }

    /**
     * Static cache of the extended attribute schema, shared by every instance and built lazily
     * under lock_ by the first getAttributeNameTypes call.
     */
    private static HashMap<String, AttributeType> nameTypesMap = null;
    /**
     * 多个属性用逗号分划
     */
    public static final String SPLITER_ATTR = ",";

    /**
     * Returns a new empty flow on each call; the static initializer uses it to build
     * DEFAULT_INIT_JOB.
     */
    public static TJob_Flow createDefaultMainJob() throws FlowConfigException {
        TJob_Flow mainJob = TJob_Flow.createEmpty_JobFlow("MainJob");
        return mainJob;
    }

    public CPIMBase() throws McValidationException {
        // Resolves the model class name of CPIMBase through MDUtil and passes it to the named
        // constructor.
        this(MDUtil.getClassNameForSysteMO(CPIMBase.class));

    }

    public CPIMBase(String ClassName) throws McValidationException {
        // Lets callers, such as subclasses, supply their own model class name.
        super(ClassName);
    }

    /**
     * 设置为C-PIM标志位
     *
     * @param model
     */
    public static void setCPimFlag(Model model) {
        // Marks the model through a user property; models that never received the flag report
        // false from isCPIM because getBoolean falls back to false.
        model.setUserProperty(IS_CPIM_TYPE_FLAG, true);
    }

    /**
     * 返回模型是否为CPim
     *
     * @param model
     * @return
     */
    public static boolean isCPIM(Model model) {
        return ToolUtilities.getBoolean(model.getUserProperty(IS_CPIM_TYPE_FLAG), false);
    }

    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        // The check and the build both happen inside the lock, so concurrent callers cannot build
        // the map twice or see it half filled.
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // The parent's map is cloned so the puts below land in a separate HashMap; the
                // AttributeType values themselves are shared with the parent map.
                nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();

                try {
                    // pimType is an Integer attribute with default text "2"; it is added to the
                    // schema but does not appear in getAttributeList.
                    nameTypesMap.put("pimType", new AttributeType("pimType", "2", "Integer", Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));

                    // Icon, description and visible attributes carry the limits "512", "2048" and
                    // "1024"; the other String attributes pass null in that position.
                    AttributeType atttIcon = new AttributeType(attr_userIcon, null, "String",
                            String.class, (String) null, "512", true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    nameTypesMap.put(attr_userIcon, atttIcon);

                    AttributeType attrCmpDesc = new AttributeType(attr_cmpDesc, null, "String",
                            String.class, (String) null, "2048", true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    nameTypesMap.put(attr_cmpDesc, attrCmpDesc);

                    AttributeType atttIn = new AttributeType(attr_internal, null, "String",
                            String.class, (String) null, (String) null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    // Internal and output stream attributes are tagged "dataStreams", and the
                    // three tool attributes below are tagged "javaCode".
                    atttIn.setCustomerExtension("dataStreams");
                    atttIn.setLable(SrvRes.getString("internal"));
                    nameTypesMap.put(attr_internal, atttIn);

                    AttributeType atttOut = new AttributeType(attr_output, null, "String",
                            String.class, (String) null, (String) null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    atttOut.setCustomerExtension("dataStreams");
                    atttOut.setLable(SrvRes.getString("output"));
                    nameTypesMap.put(attr_output, atttOut);

                    AttributeType atttInMap = new AttributeType(attr_inputMap, null, "String",
                            String.class, (String) null, (String) null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    atttInMap.setLable(SrvRes.getString("inputMap"));
                    nameTypesMap.put(attr_inputMap, atttInMap);

                    AttributeType atttOutMap = new AttributeType(attr_outputMap, null, "String",
                            String.class, (String) null, (String) null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    atttOutMap.setLable(SrvRes.getString("outputMap"));
                    nameTypesMap.put(attr_outputMap, atttOutMap);

                    AttributeType atttInTool = new AttributeType(attr_inputTool, null, "String",
                            String.class, (String) null, (String) null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    atttInTool.setCustomerExtension("javaCode");
                    atttInTool.setLable(SrvRes.getString("InputMetaTool"));
                    nameTypesMap.put(attr_inputTool, atttInTool);

                    AttributeType atttOutTool = new AttributeType(attr_outputTool, null, "String",
                            String.class, (String) null, (String) null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    atttOutTool.setCustomerExtension("javaCode");
                    atttOutTool.setLable(SrvRes.getString("OutputMetaTool"));
                    nameTypesMap.put(attr_outputTool, atttOutTool);

                    AttributeType atttVefTool = new AttributeType(attr_verifyTool, null, "String",
                            String.class, (String) null, (String) null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    atttVefTool.setCustomerExtension("javaCode");
                    atttVefTool.setLable(SrvRes.getString("VerifyMetaTool"));
                    nameTypesMap.put(attr_verifyTool, atttVefTool);

                    AttributeType atttVefRs = new AttributeType(attr_verifyResult, null, "String",
                            String.class, (String) null, (String) null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    atttVefRs.setLable(SrvRes.getString("VerifyResult"));
                    nameTypesMap.put(attr_verifyResult, atttVefRs);

                    AttributeType atttVisAttr = new AttributeType(attr_cmpAttribute, null, "String",
                            String.class, (String) null, "1024", true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    atttVisAttr.setLable(SrvRes.getString("CmpAttribute"));
                    nameTypesMap.put(attr_cmpAttribute, atttVisAttr);
                } catch (McValidationException e) {
                    e.printStackTrace();
                    // A schema build failure ends the process with status 2 instead of returning a
                    // partial map.
                    System.exit(2);
                }

            }
            return nameTypesMap;
        }
    }

    @Override
    public List<String> getAttributeList() {
        // A new list is built on each call, so callers may modify it; it holds 13 names in fixed
        // order, including "guid" and "env", which are not defined in this class's schema
        // additions.
        List<String> attrList = new ArrayList<String>();
        attrList.add(attr_internal);
        attrList.add(attr_output);
        attrList.add(attr_inputMap);
        attrList.add(attr_outputMap);

        attrList.add(attr_inputTool);
        attrList.add(attr_outputTool);
        attrList.add(attr_verifyTool);
        attrList.add(attr_verifyResult);
        attrList.add(attr_cmpAttribute);
        attrList.add("guid");
        attrList.add("env");
        attrList.add(attr_cmpDesc);
        attrList.add(attr_userIcon);
        return attrList;
    }

    @Override
    public String getAttributeLable(String attrName) {
        // Calling getAttributeNameTypes here also triggers the lazy schema build; only icon,
        // description and visible attributes get labels from this class, and every other name goes
        // to the parent.
        if (getAttributeNameTypes().containsKey(attrName)) {

            if (attrName.equals(attr_userIcon)) {
                return SrvRes.getString("USER_ICON_DESC");
            }
            if (attrName.equals(attr_cmpDesc)) {
                return SrvRes.getString("CMPONENT_DESC");
            }
            if (attrName.equals(attr_cmpAttribute)) {
                return SrvRes.getString("CMPONENT_VISIBLE_ATTR");
            }

        }
        return super.getAttributeLable(attrName);
    }

    /**
     * 设置组件的自定义图标，在组件设计器中，用户输入的路径，该路径为相对路径
     *
     * @param mo
     * @param iconPath
     * @throws McValidationException
     */
    public static void setUserIcon(ManagedData mo, String iconPath) throws McValidationException {
        mo.setAttribute(attr_userIcon, iconPath);
    }

    /**
     * 取得组件的自定义图标
     *
     * @param mo
     */
    public static String getUserIcon(ManagedData mo) {
        return MDUtil.getAttrString(mo, attr_userIcon, null);
    }

    /**
     * 设置组件的描述
     *
     * @param mo
     * @param desc
     * @throws McValidationException
     */
    public static void setCmpDesc(ManagedData mo, String desc) throws McValidationException {
        mo.setAttribute(attr_cmpDesc, desc);
    }

    /**
     * 取得组件的描述
     *
     * @param mo
     */
    public static String getCmpDesc(ManagedData mo) {
        return MDUtil.getAttrString(mo, attr_cmpDesc, null);
    }

    /**
     * 设置组件的可见属性
     *
     * @param mo
     * @param attrs
     * @throws McValidationException
     */
    public static void setCmponentAttrs(ManagedData mo, List<String> attrs) throws McValidationException {
        // Joins the names with commas, e.g. ["name","type","size"] becomes "name,type,size"; a
        // null or empty list stores "".
        String ss = "";
        if (!ToolUtilities.isObjectEmpty(attrs)) {
            for (int i = 0; i < attrs.size(); i++) {
                ss += (i == 0 ? "" : SPLITER_ATTR) + attrs.get(i);
            }
        }
        mo.setAttribute(attr_cmpAttribute, ss);
    }

    /**
     * 取得组件的可见属性
     */
    public static List<String> getComponentAttrs(ManagedData mo) {
        // A null model gives null; otherwise the stored text is split on commas.
        if (mo == null) {
            return null;
        }
        String s = MDUtil.getAttrString(mo, attr_cmpAttribute, "");
        List<String> lstAttr = ToolUtilities.getSplitedString(s, SPLITER_ATTR, true);
        // remove(Object) drops only the first "guid", then it is reinserted at index 0, e.g.
        // "name,guid,type" yields [guid, name, type], so guid always comes first.
        lstAttr.remove("guid");
        lstAttr.add(0, "guid");
        return lstAttr;
    }

    /**
     * 设置组件输出元素
     *
     * @param outputDef :XML格式
     * @throws McValidationException <output><stream><name/><cols><name><primary></primary></name>...</cols></stream></output>
     */
    public static void setOutput(ManagedData mo, String outputDef) throws McValidationException {
        // The XML is stored as given; no parsing or validation happens here.
        mo.setAttribute(attr_output, outputDef);
    }

    /**
     * 设置组件输出元素
     *
     * @throws Exception
     */
    public static void setOutput(ManagedData mo, List<CStreamData> output) throws Exception {
        // Serializes the stream list with CmpUtil and stores it through the String overload.
        String sXml = CmpUtil.convertStreamXml(output);
        setOutput(mo, sXml);
    }

    /**
     * 取得输出元，文本格式
     */
    public static String getOutputText(ManagedData mo) {
        return MDUtil.getAttrString(mo, attr_output, null);
    }

    /**
     * 取得输出元
     *
     * @return
     */
    public static List<CStreamData> getOutput(ManagedData mo) throws Exception {
        String outputText = CPIMBase.getOutputText(mo);
        // Each parsed stream is stamped with the env of the model it was read from; a null parse
        // result is returned unchanged.
        List<CStreamData> lstOut = CmpUtil.convertStreamXml(outputText);
        if (lstOut != null) {
            for (CStreamData out : lstOut) {
                out.setExtPsmEnv(getEnv(mo));
            }
        }
        return lstOut;
    }

    /**
     * 设置输入元
     *
     * @param internalDef XML格式,结构参照输出元结构
     * @throws McValidationException
     */
    public static void setInternal(ManagedData mo, String internalDef) throws McValidationException {
        mo.setAttribute(attr_internal, internalDef);
    }

    /**
     * 设置输入元
     *
     * @throws Exception
     */
    public static void setInternal(ManagedData mo, List<CStreamData> internal) throws Exception {
        String sXml = CmpUtil.convertStreamXml(internal);
        setInternal(mo, sXml);
    }

    /**
     * 取得输入元，文本格式
     */
    public static String getInternal(ManagedData mo) {
        return MDUtil.getAttrString(mo, attr_internal, null);
    }

    /**
     * 取得输入元
     *
     * @return
     */
    public static List<CStreamData> getInternalStream(ManagedData mo) throws Exception {
        // Unlike getOutput, the parsed input streams are not stamped with an env.
        String internalText = CPIMBase.getInternal(mo);
        return CmpUtil.convertStreamXml(internalText);
    }

    /**
     * 返回模型上的数据流映射配置
     *
     * @param mo
     * @return
     */
    public static CStreamMap getOutputMap(ManagedData mo) {
        // Unlike getInputMap, there is no null or validity check here; the attribute's text is
        // loaded as JSON into a new map.
        String text = mo.getAttribute(attr_outputMap).toString();
        CStreamMap map = new CStreamMap();
        map.loadJson(text);
        return map;
    }

    /**
     * 设置模型上的数据流映射配置
     *
     * @param mo
     */
    public static void setOutputMap(ManagedData mo, CStreamMap map) throws McValidationException {
        // A null map is stored as "", which getInputMap reads back as null.
        mo.setAttribute(attr_outputMap, (map == null ? "" : map.toJson()));
    }

    /**
     * 返回模型上的数据流映射配置
     *
     * @param mo
     * @return
     */
    public static CStreamMap getInputMap(ManagedData mo) {
        // Returns null in three cases: null model, missing or invalid attribute, or empty text.
        // Callers must handle null, as updateInputGUID and prepareCmpRC do.
        if (mo == null) {
            return null;
        }
        MOFMOAttribute att = mo.getAttribute(attr_inputMap);
        if (att == null || !att.isValid()) {
            return null;
        }
        String text = att.toString();
        if (ToolUtilities.isStringEmpty(text)) {
            return null;
        }
        CStreamMap map = new CStreamMap();
        map.loadJson(text);
        return map;
    }

    /**
     * 设置模型上的数据流映射配置
     *
     * @param mo
     */
    public static void setInputMap(ManagedData mo, CStreamMap map) throws McValidationException {
        mo.setAttribute(attr_inputMap, (map == null ? "" : map.toJson()));
    }

    /**
     * 组件校验结果
     *
     * @param rs :校验结果集
     * @throws McValidationException
     */
    public static void setVerifyResult(ManagedData mo, List<CmpVerifyResult> rs) throws McValidationException {
        // The whole result list is serialized to a single JSON string.
        mo.setAttribute(attr_verifyResult, CmpVerifyResult.toJson(rs));
    }

    /**
     * 组件校验结果
     */
    public static List<CmpVerifyResult> getVerifyResult(ManagedData mo) {
        MOFMOAttribute att = mo.getAttribute(attr_verifyResult);
        // An invalid attribute is loaded as "", so the parse result depends only on how
        // loadJsonList treats empty text.
        return CmpVerifyResult.loadJsonList(att.isValid() ? att.toString() : "");
    }

    /**
     * 用于重命名流后，需要更新映射配置的情况
     *
     * @param mo
     * @param orgGuid:原GUID
     * @param newGuid:新GUID
     * @throws McValidationException
     */
    public static void updateInputGUID(ManagedData mo, String orgGuid, String newGuid) throws McValidationException {
        // With no saved input map there is nothing to rewrite, and nothing is written back.
        CStreamMap map = getInputMap(mo);
        if (map == null) {
            return;
        }
        // Only the left key of each pair is compared and changed, e.g. orgGuid "A" and newGuid "B"
        // turn a left GUID "A" into "B" and leave the right key alone; the mutated map is then
        // saved.
        for (Pair<CStreamKey, CStreamKey> pair : map) {
            if (ToolUtilities.isStringEqual(pair.left.getGUID(), orgGuid)) {
                pair.left.setGUID(newGuid);
            }
        }
        setInputMap(mo, map);
    }

    /**
     * 准备PSM的RC内容，用于开发人员调各自的组件
     *
     * @param RC
     * @param psm
     * @param DfcIntf
     * @param envIntf
     * @throws Exception
     */
    public static void prepareCmpRC(TRuntimeContext RC, ManagedData psm, dfcIntf DfcIntf, EnvBasicIntf envIntf) throws Exception {
        // Internal streams are prepared and registered in RC first, then output streams, then the
        // bulk maps and mapping configs.
        CmpDataProcessor cmpProc = SysPluginMgr.newInstance(CmpDataProcessor.class);
        CStreamMap inputMap = null, outputMap = null;
        // 处理所有的输入流 map<内部流名称，流实例>
        Map<String, CmpInternalS> mapIn = new TreeMap<>();
        List<CStreamData> lstIn = CPIMBase.getInternalStream(psm);
        // The input map is only read when input streams exist; otherwise inputMap stays null and
        // null is stored under PARAM_INPUT_MAP.
        if (!ToolUtilities.isObjectEmpty(lstIn)) {
            inputMap = CPIMBase.getInputMap(psm);
            if (inputMap == null) {
                // A map never saved links no field yet, as an empty one.
                inputMap = new CStreamMap();
            }
            for (CStreamData inS : lstIn) {
                String inName = inS.getName();
                // Rebuilt for each internal stream; keyed by external PSM GUID, with the matching
                // output streams of that PSM as values.
                Map<String, List<CStreamData>> mapGlobalTable = new TreeMap<>();
                // 找到源数据流
                Set<CStreamKey> lstExtS = inputMap.getSourceStream(inName);
                // 一个内部流可能对应于多个外部流，需要先准备好这些外部流并制成全局表
                if (lstExtS != null) {
                    for (CStreamKey extKey : lstExtS) {
                        // 只有全局表方式才需要获得数据流数据
                        if (!extKey.isGlobalTable()) {
                            continue;
                        }
                        // Loads the source PSM by GUID and keeps each output stream whose name
                        // equals the key's stream. For example, key GUID "G1" and stream "orders"
                        // collects G1's "orders" streams under "G1", and more than one if names
                        // repeat.
                        ManagedData extPsm = DfcIntf.getPSMByGUID(extKey.getGUID());
                        List<CStreamData> lstExtData = CPIMBase.getOutput(extPsm);
                        // 找到对应的数据流
                        for (CStreamData extData : lstExtData) {
                            if (!ToolUtilities.isStringEqual(extData.getName(), extKey.getStream())) {
                                continue;
                            }
                            List<CStreamData> lst = mapGlobalTable.get(extKey.getGUID());
                            if (lst == null) {
                                lst = new ArrayList<>();
                                mapGlobalTable.put(extKey.getGUID(), lst);
                            }
                            // The env of the external PSM is set on each collected stream before
                            // it is handed to the processor.
                            extData.setExtPsmEnv(PIMBase.getEnv(extPsm));
                            lst.add(extData);
                        }
                    }
                }
                CmpInternalS inStr = cmpProc.prepareInternalStream(RC, psm, inS, mapGlobalTable, inputMap);
                mapIn.put(inName, inStr);
                // Each stream is also stored under its own key, e.g. "$IN_orders$", so component
                // code can fetch a single stream by name.
                RC.putGlobalParam(getInternalStreamParam(inName), inStr);
            }
        }
        // 处理所有的输出流
        Map<String, CmpOutputS> mapOut = new TreeMap<>();
        List<CStreamData> lstOut = CPIMBase.getOutput(psm);
        for (CStreamData out : lstOut) {
            // The map is reloaded for every output stream, so each stream gets its own instance;
            // with no output streams outputMap stays null and null is stored under
            // PARAM_OUTPUT_MAP.
            outputMap = CPIMBase.getOutputMap(psm);
            String outName = out.getName();
            CmpOutputS outStr = cmpProc.prepareOutputStream(RC, psm, out, outputMap);
            mapOut.put(outName, outStr);
            // Registered under "$OUT_<name>$", next to the TreeMap that closeAllStream later
            // iterates.
            RC.putGlobalParam(getOutputStreamParam(outName), outStr);
        }
        // 把输入输出全部放入RC
        RC.putGlobalParam(PARAM_ALL_INTERNAL, mapIn);
        RC.putGlobalParam(PARAM_ALL_OUTPUT, mapOut);
        RC.putGlobalParam(PARAM_INPUT_MAP, inputMap);
        RC.putGlobalParam(PARAM_OUTPUT_MAP, outputMap);
        // The global IO configuration from DfcIntf is stored alongside, so component code reads it
        // from RC as well.
        RC.putGlobalParam(PARAM_GLOBAL_IO_CONF, DfcIntf.getGlobalIOConfig());
    }

    public static String getOutputStreamParam(String streamName) {
        // Wraps the name in prefix and "$", e.g. "orders" becomes "$OUT_orders$".
        return OUTPUT_S_RC_REFIX + streamName + "$";
    }

    public static String getInternalStreamParam(String streamName) {
        // Wraps the name in prefix and "$", e.g. "orders" becomes "$IN_orders$".
        return INTERNAL_S_RC_REFIX + streamName + "$";
    }

    public static void closeAllStream(TRuntimeContext RC) throws MultipleException {
        // Failures are collected rather than rethrown one by one, so one stream that fails to
        // close does not stop the rest from closing.
        MultipleException exp = new MultipleException("Failed to release component stream");
        // When prepareCmpRC has not filled RC, both params are null and the method returns without
        // throwing; the entries are left in RC after closing.
        if (RC.getGlobalParam(PARAM_ALL_INTERNAL) != null) {
            for (CmpInternalS s : ((Map<String, CmpInternalS>) RC.getGlobalParam(PARAM_ALL_INTERNAL)).values()) {
                try {
                    s.close();
                } catch (Throwable err) {
                    err.printStackTrace();
                    // The failure is recorded with the stream's name and its cause, and the loop
                    // goes on.
                    exp.addException(new Exception("Failed to close input stream : " + s.getCSData().getName(), err));
                }
            }
        }
        if (RC.getGlobalParam(PARAM_ALL_OUTPUT) != null) {
            for (CmpOutputS s : ((Map<String, CmpOutputS>) RC.getGlobalParam(PARAM_ALL_OUTPUT)).values()) {
                try {
                    s.close();
                } catch (Throwable err) {
                    err.printStackTrace();
                    exp.addException(new Exception("Failed to close output stream : " + s.getCSData().getName(), err));
                }
            }
        }
        // A single MultipleException carrying every recorded failure is thrown only if at least
        // one close failed.
        if (exp.hasChildException()) {
            throw exp;
        }
    }


}
