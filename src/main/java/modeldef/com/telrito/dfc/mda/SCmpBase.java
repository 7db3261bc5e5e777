/*
 * Describes one kind of component model and keeps each component's data as text attributes on a
 * ManagedData. The data covers output and internal stream definitions as XML, the view map and
 * verify results as JSON, a runtime-parameter table, a UDF library list, SQL, description and
 * icon. The static initializer runs first and builds the default executor XML, the default initial
 * job XML and the runtime-parameter header extension. getAttributeNameTypes later uses these as
 * attribute defaults and extensions. prepareCmpRC turns the stored output streams and the view map
 * into global parameters of a runtime context.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CStreamKey;
import com.telrito.dfc.mgr.component.CStreamMap;
import com.telrito.dfc.mgr.component.CmpDataProcessor;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.component.CmpOutputS;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.env.EnvBasicIntf;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_Java;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.dfc.mgr.pimTable.PIMETableCell;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.dfc.mgr.pimTable.PIMETableWrapper;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.telrito.ms.tool.CmnUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The instance supplies the attribute schema, labels and ordering for this model type, while the
 * static helpers read and write attributes on any ManagedData passed in.
 */
public class SCmpBase extends PIMBase {
	/**
	 * Key of a boolean user property on a Model; setSCmpFlag stores true under it and isSCmp reads
	 * it back with false as the default when it is absent.
	 */
	public static final String IS_SCMP_TYPE_FLAG = "IS_SCMP_TYPE_FLAG";

	/**
	 * Prefix for the global-parameter names of output streams, combined in getOutputStreamParam
	 * with a trailing "$".
	 */
	public static final String OUTPUT_S_RC_REFIX = "$OUT_";
	public static final String PARAM_VIEW_MAP = "$VIEW_MAP$";

	static public final String attr_UdfLib = "udfLib";
	static public final String attr_cmpDesc = "cmpDesc";
	static public final String attr_userIcon = "userIcon";
	static public final String attr_verifyTool = "VerifySqlMetaTool";
	static public final String attr_sqlRcTool = "SqlRcTool";
	static public final String attr_verifyResult = "VerifyResult";
	static public final String attr_cmpAttribute = "CmpAttribute";
	static public final String attr_output = "output";
	static public final String attr_internal = "internal";
	static public final String attr_viewMap = "viewMap";
	static public final String attr_runtimeParam = "runtimeParam";
	static public final String attr_cmpSQL = "CmpSQL";

	static public final String attr_Executor = "Executor";
	static public final String ExeMainClass = "Executor";
	/**
	 * Set by the static initializer and then used as the default values of the Executor and
	 * AllPeriodicFlowDef attribute types.
	 */
	static public String DEFAULT_EXECUTOR_XML;
	static public String DEFAULT_INIT_JOB;

	/**
	 * Column numbers 1 to 4 of the runtime-parameter table, paired with the PARAM_* keys when the
	 * headers are built in the static initializer.
	 */
	public static final int PARAM_COL_NAME = 1;
	public static final int PARAM_COL_LABEL = 2;
	public static final int PARAM_COL_VALUE = 3;
	public static final int PARAM_COL_DATA_TYPE = 4;

	static final public String PARAM_NAME = "name";
	static final public String PARAM_LABEL = "label";
	static final public String PARAM_VALUE = "value";
	static final public String PARAM_DATA_TYPE = "dataType";

	public final static String ENUM_DATA_TYPE = "PARAMETER_DATA_TYPE";

	/** 运行期参数表格的表头扩展定义 */
	public static String DEFAULT_RUNTIME_PARAM_EXT = null;
	/**
	 * Schema shared by all instances of this class, built on the first call to
	 * getAttributeNameTypes and then returned unchanged.
	 */
	private static HashMap<String, AttributeType> nameTypesMap;

	/**
	 * Resolves this model's class name through MDUtil from SCmpBase.class, so subclasses that want
	 * their own name use the other constructor.
	 */
	public SCmpBase() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(SCmpBase.class));
	}

	public SCmpBase(String ClassName) throws McValidationException {
		super(ClassName);
	}

	public boolean isCacheForever() {
		return true;
	}

	public static void setSCmpFlag(Model me) {
		me.setUserProperty(IS_SCMP_TYPE_FLAG, true);
	}

	public static boolean isSCmp(Model me) {
		return ToolUtilities.getBoolean(me.getUserProperty(IS_SCMP_TYPE_FLAG), false);
	}

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		// The check and the build run under the inherited lock so that concurrent first callers
		// build one map. The parent map is cloned so that the keys added here stay out of the map
		// that super returns.
		synchronized (lock_) {
			if (nameTypesMap == null) {
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();

				// Each entry below is one AttributeType constructed in full and stored under its
				// attribute name. A McValidationException from any of them prints the trace and
				// ends the process with status 2.
				try {
					nameTypesMap.put("pimType", new AttributeType("pimType", "3", "Integer", Integer.class, null, null,
							true, 1, AttributeType.s_ATYPE_READ_WRITE));
					AttributeType attUdf = new AttributeType(attr_UdfLib, "", "String", String.class, (String) null,
							"256", true, 1, AttributeType.s_ATYPE_READ_WRITE);

					nameTypesMap.put(attr_UdfLib, attUdf);
					AttributeType atttIcon = new AttributeType(attr_userIcon, "images/dfp/sql_file_48.png", "String",
							String.class, (String) null, "512", true, 1, AttributeType.s_ATYPE_READ_WRITE);

					nameTypesMap.put(attr_userIcon, atttIcon);
					AttributeType attrCmpDesc = new AttributeType(attr_cmpDesc, null, "String", String.class,
							(String) null, "2048", true, 1, AttributeType.s_ATYPE_READ_WRITE);

					nameTypesMap.put(attr_cmpDesc, attrCmpDesc);
					AttributeType atttIn = new AttributeType(attr_internal, null, "String", String.class, (String) null,
							(String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					// The internal and output attributes both carry the "dataStreams" customer
					// extension, which tells them apart from the "javaCode" tool attributes and
					// the "action" executor attribute.
					atttIn.setCustomerExtension("dataStreams");
					atttIn.setLable(SrvRes.getString(attr_internal));
					nameTypesMap.put(attr_internal, atttIn);
					AttributeType atttOut = new AttributeType(attr_output, null, "String", String.class, (String) null,
							(String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					atttOut.setCustomerExtension("dataStreams");
					atttOut.setLable(SrvRes.getString(attr_output));
					nameTypesMap.put(attr_output, atttOut);
					AttributeType attrViewMap = new AttributeType(attr_viewMap, null, "String", String.class,
							(String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					attrViewMap.setLable(SrvRes.getString(attr_viewMap));
					nameTypesMap.put(attr_viewMap, attrViewMap);
					AttributeType atttVefTool = new AttributeType(attr_verifyTool, null, "String", String.class,
							(String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					atttVefTool.setCustomerExtension("javaCode");
					atttVefTool.setLable(SrvRes.getString(attr_verifyTool));
					nameTypesMap.put(attr_verifyTool, atttVefTool);
					AttributeType atttRcTool = new AttributeType(attr_sqlRcTool, null, "String", String.class,
							(String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					atttRcTool.setCustomerExtension("javaCode");
					atttRcTool.setLable(SrvRes.getString(attr_sqlRcTool));
					nameTypesMap.put(attr_sqlRcTool, atttRcTool);
					AttributeType atttVefRs = new AttributeType(attr_verifyResult, null, "String", String.class,
							(String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					atttVefRs.setLable(SrvRes.getString(attr_verifyResult));
					nameTypesMap.put(attr_verifyResult, atttVefRs);
					AttributeType atttVisAttr = new AttributeType(attr_cmpAttribute, null, "String", String.class,
							(String) null, "1024", true, 1, AttributeType.s_ATYPE_READ_WRITE);
					atttVisAttr.setLable(SrvRes.getString(attr_cmpAttribute));
					nameTypesMap.put(attr_cmpAttribute, atttVisAttr);
					// DEFAULT_EXECUTOR_XML already holds the serialized executor here, because the
					// static initializer runs before any instance method can be called.
					AttributeType attExe = new AttributeType(attr_Executor, DEFAULT_EXECUTOR_XML, "String", String.class,
							(String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					attExe.setCustomerExtension("action");
					attExe.setLable(SrvRes.getString(attr_Executor));
					nameTypesMap.put(attr_Executor, attExe);
					AttributeType atttInit = new AttributeType("AllPeriodicFlowDef", DEFAULT_INIT_JOB, "String",
							String.class, (String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("AllPeriodicFlowDef", atttInit);

					AttributeType attrSql = new AttributeType(attr_cmpSQL, null, "String", String.class,
							(String) null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					attrSql.setLable(SrvRes.getString(attr_cmpSQL));
					nameTypesMap.put(attr_cmpSQL, attrSql);

					AttributeType attrRuntimeParam = new AttributeType(attr_runtimeParam, "", "String", String.class,
							(String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					// The extension text is the four-column header definition built in the static
					// initializer, which getRuntimeParamTable also reads back.
					attrRuntimeParam.setCustomerExtension(DEFAULT_RUNTIME_PARAM_EXT);

					attrRuntimeParam.setLable(SrvRes.getString(attr_runtimeParam));
					nameTypesMap.put(attr_runtimeParam, attrRuntimeParam);
				} catch (McValidationException e) {
					e.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}
	}

	@Override
	public List<String> getAttributeList() {

		// A new list is built on every call, in a fixed order: stream attributes, tool and verify
		// attributes, SQL and runtime parameters, the base guid and env, then description and
		// icon.
		ArrayList<String> attrList = new ArrayList<String>();
		attrList.add(attr_UdfLib);
		attrList.add(attr_internal);
		attrList.add(attr_output);
		attrList.add(attr_viewMap);

		// customer
		attrList.add(attr_verifyTool);
		attrList.add(attr_sqlRcTool);
		attrList.add(attr_verifyResult);
		attrList.add(attr_cmpAttribute);

		// single
		attrList.add(attr_cmpSQL);
		attrList.add(attr_runtimeParam);

		// for base
		attrList.add("guid");
		attrList.add("env");

		attrList.add(attr_cmpDesc);
		attrList.add(attr_userIcon);

		return attrList;

	}

	// 独立属性在这里
	@Override
	public String getAttributeLable(String attrName) {
		// Only names in this class's schema get the special labels below, each looked up in
		// resources by a fixed key. Any other name, including a schema name with no branch, falls
		// through to the parent's label.
		if (this.getAttributeNameTypes().containsKey(attrName)) {
			if (attrName.equals(attr_userIcon)) {
				return SrvRes.getString("USER_ICON_DESC");
			} else if (attrName.equals(attr_cmpDesc)) {
				return SrvRes.getString("CMPONENT_DESC");
			} else if (attrName.equals(attr_cmpAttribute)) {
				return SrvRes.getString("CMPONENT_VISIBLE_ATTR");
			} else if (attrName.equals(attr_UdfLib)) {
				return SrvRes.getString("UDF_LIBRARY");

			} else if (attrName.equals(attr_Executor)) {
				return SrvRes.getString("Main Executor");

			} else if (attrName.equals(attr_sqlRcTool)) {
				return SrvRes.getString("Runtime Context Tool");

			} else if (attrName.equals(attr_verifyTool)) {
				return SrvRes.getString("Verify Tool");

			} else if (attrName.equals(attr_runtimeParam)) {
				return SrvRes.getString("Runtime Param");

			}

		}
		return super.getAttributeLable(attrName);
	}

	public static void setUserIcon(ManagedData psm, String iconPath) throws McValidationException {
		psm.setAttribute(attr_userIcon, iconPath);
	}

	public static String getUserIcon(ManagedData psm) {
		return MDUtil.getAttrString(psm, attr_userIcon, null);
	}

	public static void setCmpDesc(ManagedData psm, String desc) throws McValidationException {
		psm.setAttribute(attr_cmpDesc, desc);
	}

	public static String getCmpDesc(ManagedData psm) {
		return MDUtil.getAttrString(psm, attr_cmpDesc, null);
	}

	public static void setCmponentAttrs(ManagedData psm, List<String> attrs) throws McValidationException {
		// Joins the names with SPLITER_ATTR, putting no separator before the first; for example
		// ["name","size"] becomes "name,size". A null or empty list stores "".
		String ss = "";
		if (!ToolUtilities.isObjectEmpty(attrs)) {
			for (int i = 0; i < attrs.size(); i++) {
				ss += (i == 0 ? "" : SPLITER_ATTR) + attrs.get(i);
			}
		}
		psm.setAttribute(attr_cmpAttribute, ss);
	}

	public static final String SPLITER_ATTR = ",";

	/**
	 * 获取组件可以检索与显示的属性，属性之间使用“,”分隔，返回列表首位固定为guid
	 * 
	 * @param psm
	 * @return
	 */
	public static List<String> getComponentAttrs(ManagedData psm) {
		if (psm == null)
			return null;
		// A missing attribute reads as "", so the result is then just ["guid"]. For example
		// "name,guid" splits to ["name","guid"], then removing "guid" and inserting it at index 0
		// gives ["guid","name"].
		String s = MDUtil.getAttrString(psm, attr_cmpAttribute, "");
		List<String> lstAttr = ToolUtilities.getSplitedString(s, SPLITER_ATTR, true);
		lstAttr.remove("guid");
		lstAttr.add(0, "guid");
		return lstAttr;
	}

	/**
	 * viewMap: 存储组件输出流GUID与外部流GUID对应关系。
	 * 
	 * @param psm
	 * @return
	 */
	public static CStreamMap getViewMap(ManagedData psm) {
		// The raw attribute text is parsed as JSON into a new CStreamMap on each call, so changes
		// to the returned map stay local until they are passed to setViewMap.
		String str = psm.getAttribute(attr_viewMap).toString();
		CStreamMap map = new CStreamMap();
		map.loadJson(str);
		return map;
	}

	/**
	 * viewMap: 存储组件输出流GUID与外部流GUID对应关系为Json文本
	 * 
	 * @param psm
	 * @param map
	 * @throws McValidationException
	 */
	public static void setViewMap(ManagedData psm, CStreamMap map) throws McValidationException {
		psm.setAttribute(attr_viewMap, map == null ? "" : map.toJson());
	}

	/**
	 * 变更viewMap中外部流的guid
	 * 
	 * @param psm
	 * @param orgGuid
	 * @param newGuid
	 * @throws McValidationException
	 */
	public static void updateExternalGUID(ManagedData psm, String orgGuid, String newGuid) throws McValidationException {
		CStreamMap map = getViewMap(psm);
		if (map == null)
			return;
		// Rewrites the left key of every pair whose GUID equals orgGuid, then stores the whole map
		// again as JSON. If nothing matched, the map is still written back unchanged.
		for (Pair<CStreamKey, CStreamKey> pair : map) {
			if (ToolUtilities.isStringEqual(pair.left.getGUID(), orgGuid)) {
				pair.left.setGUID(newGuid);
			}
		}
		setViewMap(psm, map);

	}

	/**
	 * 将验证结果以Json格式存入psm
	 * 
	 * @param psm
	 * @param rs
	 * @throws McValidationException
	 */
	public static void setVerifyResult(ManagedData psm, List<CmpVerifyResult> rs) throws McValidationException {
		psm.setAttribute(attr_verifyResult, CmpVerifyResult.toJson(rs));
	}

	public static List<CmpVerifyResult> getVerifyResult(ManagedData psm) {
		MOFMOAttribute att = psm.getAttribute(attr_verifyResult);
		// An invalid attribute is parsed as "" instead of its text, so
		// CmpVerifyResult.loadJsonList decides what an absent result becomes.
		List<CmpVerifyResult> rs = CmpVerifyResult.loadJsonList(att.isValid() ? att.toString() : "");
		return rs;
	}

	/**
	 * 直接设置context内部流xml，或根据情况计算出context内部流
	 */

	public static void setInternal(ManagedData psm, String internalDef) throws McValidationException {
		psm.setAttribute(attr_internal, internalDef);
	}

	/**
	 * Serializes the stream list to XML with CmpUtil and then stores it through the string
	 * overload.
	 */
	public static void setInternal(ManagedData psm, List<CStreamData> internal) throws Exception {
		String sXml = CmpUtil.convertStreamXml(internal);
		setInternal(psm, sXml);
	}

	public static String getInternalText(ManagedData psm) {
		return MDUtil.getAttrString(psm, attr_internal, null);
	}

	public static List<CStreamData> getInternal(ManagedData psm) throws Exception {
		String internalText = getInternalText(psm);
		// Internal streams are tagged with stream type 2 and outputs with type 1 in getOutput, so
		// every list read back carries the role of its attribute.
		return setStreamType(CmpUtil.convertStreamXml(internalText), 2);
	}

	/**
	 * Changes the given objects in place and returns the same list; a null list passes through
	 * unchanged.
	 */
	public static List<CStreamData> setStreamType(List<CStreamData> lstCS, int type) {
		if (lstCS != null) {
			for (CStreamData cs : lstCS)
				cs.setStreamType(type);
		}
		return lstCS;
	}

	/**
	 * 取out流的 xml文本定义
	 * 
	 * @param psm
	 * @return
	 */
	public static String getOutputText(ManagedData psm) {
		return MDUtil.getAttrString(psm, attr_output, null);
	}

	/**
	 * 返回out流定义列表
	 * 
	 * @param psm
	 * @return
	 */
	public static List<CStreamData> getOutput(ManagedData psm) throws Exception {
		String outputText = getOutputText(psm);
		return setStreamType(CmpUtil.convertStreamXml(outputText), 1);
	}

	public static CStreamData getDefaultOutput(ManagedData psm) throws Exception {
		// The default output is the stream whose name is exactly "Output"; null if there is none.
		return getOutput(psm, "Output");
	}

	/**
	 * 获取组件out定义流
	 * 
	 * @param psm
	 * @param outName
	 * @return
	 * @throws Exception
	 */
	public static CStreamData getOutput(ManagedData psm, String outName) throws Exception {
		// Linear search that returns the first stream with a matching name, or null when the list
		// is null or nothing matches.
		List<CStreamData> lstOut = getOutput(psm);
		if (lstOut != null) {
			for (CStreamData o : lstOut)
				if (ToolUtilities.isStringEqual(o.getName(), outName))
					return o;
		}
		return null;
	}

	public static CStreamData getInternal(ManagedData psm, String intName) throws Exception {
		List<CStreamData> lstInt = getInternal(psm);
		if (lstInt != null) {
			for (CStreamData in : lstInt)
				if (ToolUtilities.isStringEqual(in.getName(), intName))
					return in;
		}
		return null;
	}

	/**
	 * 获取out流各字段标签
	 * 
	 * @param psm
	 * @param outputName
	 * @return
	 * @throws Exception
	 */
	public static HashMap<String, String> getOutputLabelMap(ManagedData psm, String outputName) throws Exception {
		CStreamData o = getOutput(psm, outputName);
		return getCStreamLabelMap(o);
	}

	public static HashMap<String, String> getInternalLabelMap(ManagedData psm, String intViewName) throws Exception {
		CStreamData o = getInternal(psm, intViewName);
		return getCStreamLabelMap(o);
	}

	/**
	 * Builds a map keyed by the upper-cased field name. For example a field "custId" labelled
	 * "Customer" becomes "CUSTID" -> "Customer". A later field whose name upper-cases the same
	 * overwrites the earlier one, and a null stream gives an empty map.
	 */
	public static HashMap<String, String> getCStreamLabelMap(CStreamData cs) throws Exception {
		HashMap<String, String> map = new HashMap<>();
		if (cs != null) {
			CmpMeta meta = cs.getMeta();
			for (CmpField f : meta.getRows()) {
				map.put(meta.getName(f, "").toUpperCase(), meta.getLabel(f, ""));
			}
		}
		return map;
	}

	/**
	 * 设置组件输出流xml
	 * 
	 * @param psm
	 * @param outputDef
	 * @throws McValidationException
	 */
	public static void setOutput(ManagedData psm, String outputDef) throws McValidationException {
		psm.setAttribute(attr_output, outputDef);

	}

	public static void setOutput(ManagedData psm, List<CStreamData> output) throws Exception {
		String sXml = CmpUtil.convertStreamXml(output);
		setOutput(psm, sXml);
	}

	// 将各输出流及viewMap放入运行期全局参数
	public static void prepareCmpRC(TRuntimeContext RC, ManagedData psm, dfcIntf DfcIntf, EnvBasicIntf envIntf)
			throws Exception {
		// The processor comes from the plugin manager. For each output stream the view map is read
		// again and passed to prepareOutputStream. The resulting CmpOutputS is stored as a global
		// parameter under the name from getOutputStreamParam.
		CmpDataProcessor cmpProc = SysPluginMgr.newInstance(CmpDataProcessor.class);
		CStreamMap viewMap = getViewMap(psm);
		Map<String, CmpOutputS> mapOut = new TreeMap<>();
		List<CStreamData> lstOut = getOutput(psm);
		for (CStreamData out : lstOut) {
			viewMap = getViewMap(psm);
			String outName = out.getName();
			CmpOutputS outStr = cmpProc.prepareOutputStream(RC, psm, out, viewMap);
			mapOut.put(outName, outStr);
			String outStrMetaParam = getOutputStreamParam(outName);
			RC.putGlobalParam(outStrMetaParam, outStr);
		}
		// The view map is published once, after the loop, under PARAM_VIEW_MAP; it is the copy
		// read on the last pass, or the first read when there are no outputs.
		RC.putGlobalParam(PARAM_VIEW_MAP, viewMap);
	}

	/** 输出流全局参数的参数名 */
	public static String getOutputStreamParam(String streamName) {
		// For example a stream named "Output" becomes "$OUT_Output$".
		return OUTPUT_S_RC_REFIX + streamName + "$";
	}

	// ======================运行参数===============================

	public static PIMETableWrapper getRuntimeParamTable(ManagedData mo) {
		// The headers always come from DEFAULT_RUNTIME_PARAM_EXT. When the stored row text is
		// empty, the wrapper holds headers and no data.
		List<PIMETableHeader> headers = PIMBase.getETableHeader(DEFAULT_RUNTIME_PARAM_EXT);
		String sData = mo.getAttribute(attr_runtimeParam).toString();

		PIMETableWrapper wrapper = new PIMETableWrapper(headers);
		if (!CmnUtil.isStringEmpty(sData)) {
			List<Map<Integer, PIMETableCell>> rows = PIMBase.getETableRowMap(sData);

			wrapper.setData(rows);
		}
		return wrapper;
	}

	public static void setRuntimeParamTable(ManagedData mo, List<Map<Integer, PIMETableCell>> rows)
			throws McValidationException {
		// Rows are serialized by PIMBase into the same text format that getRuntimeParamTable
		// parses.
		String sXml = PIMBase.convertETableRowMap(rows);
		mo.setAttribute(attr_runtimeParam, sXml);
	}

	static {

		// The executor source is read from a classpath resource and decoded with the platform
		// default charset. A read failure is rethrown as a RuntimeException, so initialization of
		// this class fails.
		String code = "";
		try {
			byte[] bt = ToolUtilities.readResourceFile("LanguageRes/SqlCmpExecutor.txt");
			code = new String(bt);
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}

		// A T_Java named Executor, with main class Executor and source key "Executor.java", holds
		// the loaded code. Its saved XML becomes DEFAULT_EXECUTOR_XML.
		T_Java tCondition = new T_Java();
		tCondition.setName(attr_Executor);
		tCondition.setMainClass(ExeMainClass);
		tCondition.setCode(code, false);
		tCondition.setSaved2JobXML(true);
		tCondition.setSourceKey(ExeMainClass + ".java");
		try {
			DEFAULT_EXECUTOR_XML = ToolUtilities.xmlElement2String(tCondition.saveXML());
		} catch (Throwable e1) {
			ToolUtilities.throwRuntimeException(e1);
		}

		// 初始job
		DEFAULT_INIT_JOB = null;
		// The initial job is an empty flow "MainJob" with a T_Java named Executor added. Its XML
		// is put into a map keyed by the job name and combined into DEFAULT_INIT_JOB; any failure
		// is rethrown.
		try {
			T_Java tCondition2 = new T_Java();
			tCondition2.setName(attr_Executor);
			TJob_Flow newJob = TJob_Flow.createEmpty_JobFlow("MainJob");
			newJob.addDpiAfter(null, tCondition2);
			Map<String, String> map = new TreeMap<String, String>();

			map.put(newJob.getName(), ToolUtilities.xmlElement2String(newJob.saveXML()));
			DEFAULT_INIT_JOB = combineFlowXml(map);
		} catch (Throwable exp) {
			exp.printStackTrace();
			ToolUtilities.throwRuntimeException(exp);
		}

		// 运行期参数
		DEFAULT_RUNTIME_PARAM_EXT = null;
		// Four headers in column order 1 to 4 (key, label, value, data type) with resource-based
		// titles, converted into the extension text used by the runtimeParam attribute.
		PIMETableHeader header1 = new PIMETableHeader(PARAM_COL_NAME, PARAM_NAME, SrvRes.getString("Key"));
		PIMETableHeader header2 = new PIMETableHeader(PARAM_COL_LABEL, PARAM_LABEL, SrvRes.getString("Label"));
		PIMETableHeader header3 = new PIMETableHeader(PARAM_COL_VALUE, PARAM_VALUE, SrvRes.getString("Value"));
		PIMETableHeader header4 = new PIMETableHeader(PARAM_COL_DATA_TYPE, PARAM_DATA_TYPE,
				SrvRes.getString("DataType"));

		DEFAULT_RUNTIME_PARAM_EXT = convertETableHeader2ExtType(
				ToolUtilities.newArrayList(header1, header2, header3, header4));

		// Clearing the cache last means the schema is built on first use, after every default
		// above has been set.
		nameTypesMap = null;
	}

	// ======================运行参数===============================

	public static void setSQL(ManagedData mo, String sql) throws McValidationException {
		mo.setAttribute(attr_cmpSQL, sql);
	}

	public static String getSQL(ManagedData mo) {
		return MDUtil.getAttrString(mo, attr_cmpSQL, null);
	}

	// ======================UDF 库===============================
	public static final String UDF_SPLIT = "[,]";

	/**
	 * 将udf 列表按,分割写入字符串
	 * 
	 * @param mo
	 * @param udfLib
	 */
	public static void setUdfLibrary(ManagedData mo, Set<String> udfLib) throws McValidationException {
		// A null or empty set stores a null attribute; otherwise the names are joined with
		// UDF_SPLIT.
		if (ToolUtilities.isObjectEmpty(udfLib))
			mo.setAttribute(attr_UdfLib, (String) null);
		else
			mo.setAttribute(attr_UdfLib, convertUdfLib(udfLib));
	}

	public static String convertUdfLib(Set<String> setUdfLib) {
		return ToolUtilities.listToString(setUdfLib, UDF_SPLIT);
	}

	/**
	 * 将udf 列表从字符串中取出
	 * 
	 * @param mo
	 */
	public static Set<String> getUdfLibrary(ManagedData mo) {
		return getUdfLibrary(MDUtil.getAttrString(mo, attr_UdfLib, null));

	}

	public static Set<String> getUdfLibrary(String udfLibText) {
		// Empty text gives null, not an empty set. Otherwise the split names go into a HashSet, so
		// duplicates collapse and order is not kept.
		if (ToolUtilities.isStringEmpty(udfLibText))
			return null;
		List lst = ToolUtilities.getSplitedString(udfLibText, UDF_SPLIT);
		Set<String> setUdf = new HashSet<>();
		setUdf.addAll(lst);
		return setUdf;

	}

	// ======================UDF 库===============================

}
