/*
 * Supplies the shared groundwork for data-flow components: default meta column headers, the
 * default data-type table, the default attribute set for component models, factories for component
 * stream objects, and the automatic meta generation and verification pipeline. autoConfigMeta and
 * generateDfpMeta load a component, and autoGenerateMeta works on a clone of it. That clone gets
 * the upstream output streams from getExternalStream and the input, output and verify tools from
 * getMetaTool, which compiles the component's Java units. The tools regenerate input and output
 * meta and verify them, the results are stored on the clone, and autoConfigMeta then saves it. The
 * static state is two lazily cached models plus the default header objects and list, all shared by
 * every caller.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.dataprocess.meta.DBParam;
import com.telrito.common.dataprocess.meta.SysDefColumnType;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.TriplePair;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.dfc.mgr.sqlComponent.BasicSqlVerifyTool;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.DBDataSourceIntf;

import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.component.CmpGlobalTable;
import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PSMRef;
import modeldef.com.telrito.env.EnvVariable;

import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;

public class CmpUtil
{
	/**
	 * A name must start with an ASCII letter or underscore and go on with letters, digits or
	 * underscores only, so "col_1" matches and "1col" or "a-b" does not; createDefaultAttribute
	 * attaches it to the "name" attribute.
	 */
	public static final String NAME_PATTERN = "^[a-zA-Z_](\\d|[0-9a-zA-Z_])*$";

	public static final String DEFAULT_INTERNAL = "in";
	public static final String DEFAULT_OUTPUT = "output";

	/**
	 * These codes are the first element of each row in _defaultDataType.
	 */
	public static final int DEFAULT_TYPE_NUMBER = 1;
	public static final int DEFAULT_TYPE_INTEGER = 2;
	public static final int DEFAULT_TYPE_LONG = 3;
	public static final int DEFAULT_TYPE_STRING = 4;
	public static final int DEFAULT_TYPE_RAW = 5;
	public static final int DEFAULT_TYPE_TIMESTAMP = 6;
	public static final int DEFAULT_TYPE_DATE = 7;
	public static final int DEFAULT_TYPE_TIME = 8;

	/**
	 * Enum type name that the static block below binds to the data-type header, so that column is
	 * edited as a choice from an enumeration.
	 */
	public static String Default_Data_Type_Enum = "DefaultComponetDataType";

	/**
	 * Each row holds the numeric code, the internal type name and a label localized through
	 * SrvRes, in the same order as the codes above.
	 */
	public static final Object[][] _defaultDataType =
		new Object[][]{{DEFAULT_TYPE_NUMBER, "NUMBER", SrvRes.getString("NUMBER")}
			, {DEFAULT_TYPE_INTEGER, "INTEGER", SrvRes.getString("INTEGER")}
			, {DEFAULT_TYPE_LONG, "LONG", SrvRes.getString("LONG")}
			, {DEFAULT_TYPE_STRING, "STRING", SrvRes.getString("STRING")}
			, {DEFAULT_TYPE_RAW, "RAW", SrvRes.getString("RAW")}
			, {DEFAULT_TYPE_TIMESTAMP, "TIMESTAMP", SrvRes.getString("TIMESTAMP")}
			, {DEFAULT_TYPE_DATE, "DATE", SrvRes.getString("DATE")}
			, {DEFAULT_TYPE_TIME, "TIME", SrvRes.getString("TIME")}
		};

	public static final boolean DEFAULT_IS_PKEY = false;
	public static final boolean DEFALUT_CAN_BE_NULL = true;

	public static final String META_NAME = "name";
	public static final String META_LABEL = "label";
	public static final String META_DTYPE = "dataType";
	public static final String META_EXP = "expression";
	public static final String META_IS_PKEY = "isPrimaryKey";
	public static final String META_CAN_BE_NULL = "canBeNull";
	public static final String META_USER_TYPE = "userType";
	public static final String META_DEFAULT = "defaultV";
	public static final String META_EXTEND = "extend";
	public static final String META_DESC = "desc";

	public static final int META_USER_ID_OFFSET = 1000000;

	/**
	 * These ids become the ids of the default CmpHeader objects below, and run in the same order
	 * in which those headers are added to _dftMeta.
	 */
	public static final int META_NAME_ID = 1;
	public static final int META_LABEL_ID = 2;
	public static final int META_DTYPE_ID = 3;
	public static final int META_EXP_ID = 4;
	public static final int META_IS_PKEY_ID = 5;
	public static final int META_CAN_BE_NULL_ID = 6;
	public static final int META_USER_TYPE_ID = 7;
	public static final int META_DEFAULT_ID = 8;
	public static final int META_EXTEND_ID = 9;
	public static final int META_DESC_ID = 10;

	/**
	 * Each header pairs an id, the meta key and a display text; the last three use the meta key
	 * itself as the resource key for their label.
	 */
	public static CmpHeader _dftCol_Name = new CmpHeader(META_NAME_ID, META_NAME, SrvRes.getString("Column Name"));
	public static CmpHeader _dftCol_Label = new CmpHeader(META_LABEL_ID, META_LABEL, SrvRes.getString("Label"));
	public static CmpHeader _dftCol_Type = new CmpHeader(META_DTYPE_ID, META_DTYPE, SrvRes.getString("DataType"));
	public static CmpHeader _dftCol_Exp = new CmpHeader(META_EXP_ID, META_EXP, SrvRes.getString("Expression"));
	public static CmpHeader _dftCol_IsPKey = new CmpHeader(META_IS_PKEY_ID, META_IS_PKEY, SrvRes.getString("isPrimaryKey"));
	public static CmpHeader _dftCol_CanBeNull = new CmpHeader(META_CAN_BE_NULL_ID, META_CAN_BE_NULL, SrvRes.getString("canBeNull"));
	public static CmpHeader _dftCol_UserType = new CmpHeader(META_USER_TYPE_ID, META_USER_TYPE, SrvRes.getString("userType"));
	public static CmpHeader _dftCol_DefaultV = new CmpHeader(META_DEFAULT_ID, META_DEFAULT, SrvRes.getString(META_DEFAULT));
	public static CmpHeader _dftCol_Extend = new CmpHeader(META_EXTEND_ID, META_EXTEND, SrvRes.getString(META_EXTEND));
	public static CmpHeader _dftCol_Desc = new CmpHeader(META_DESC_ID, META_DESC, SrvRes.getString(META_DESC));

	/**
	 * Java runs static initializers in textual order, so these types are set before _dftMeta is
	 * filled. Only the name, label, data-type and primary-key headers get a logic or enum type;
	 * the others keep whatever CmpHeader sets by default.
	 */
	static
	{
		_dftCol_Name.setLogicType("STRING");
		_dftCol_Label.setLogicType("STRING");
		_dftCol_Type.setEnumType(Default_Data_Type_Enum);
		_dftCol_IsPKey.setLogicType("BOOLEAN");
	}

	/**
	 * Insertion order defines the column order of the default meta. The list is public and
	 * mutable, so anything added to it also reaches the meta extension that createDefaultAttribute
	 * builds.
	 */
	public static List<CmpHeader> _dftMeta = new ArrayList<>();
	//default meta columns
	static
	{
		_dftMeta.add(_dftCol_Name);
		_dftMeta.add(_dftCol_Label);
		_dftMeta.add(_dftCol_Type);
		_dftMeta.add(_dftCol_Exp);
		_dftMeta.add(_dftCol_IsPKey);
		_dftMeta.add(_dftCol_CanBeNull);
		_dftMeta.add(_dftCol_UserType);
		_dftMeta.add(_dftCol_DefaultV);
		_dftMeta.add(_dftCol_Extend);
		_dftMeta.add(_dftCol_Desc);
	}

	/**
	 * Any Throwable from dfcutil.getDfcIntf is handed to ToolUtilities.throwRuntimeException; the
	 * null return is reached only if that helper returns without throwing.
	 */
	public static dfcIntf getIntf()
	{
		try
		{
			return dfcutil.getDfcIntf();
		}
		catch (Throwable err)
		{
			ToolUtilities.throwRuntimeException(err);
			return null;
		}
	}

	/**
	 * Fetched from the interface on first use and cached in a static field, so later calls return
	 * the same Model without another lookup.
	 */
	public static Model getBasicCStreamModel() throws Exception
	{
		if (_basicCStreamModel == null)
		{
			_basicCStreamModel = getIntf().getBaseCmpStreamClass();
		}
		return _basicCStreamModel;
	}

	/**
	 * Same lazy caching, for the model of CmpGlobalTable found through the class name that MDUtil
	 * derives from it.
	 */
	public static Model getGlobalTableModel() throws Exception
	{
		if (_globalTableModel == null)
		{
			_globalTableModel = getIntf().getModelByClassName(MDUtil.getClassNameForMo(CmpGlobalTable.class));
		}
		return _globalTableModel;
	}

	/**
	 * The first call also triggers the lazy load of the base stream model.
	 */
	public static boolean isBasicCStreamModel(String modelRdn) throws Exception
	{
		return ToolUtilities.isStringEqual(getBasicCStreamModel().getRDN(), modelRdn);
	}

	/**
	 * Volatile, so a model cached by one thread is visible to the others.
	 */
	static volatile Model _basicCStreamModel = null;
	static volatile Model _globalTableModel = null;

	/**
	 * Builds a new map on every call, keyed by attribute name. Only "name" is create-read and
	 * pattern-checked with a length range of 0 to 150. Width and height default to "340" and
	 * "200". The "meta" attribute carries the default headers as its customer extension.
	 */
	public static HashMap<String, AttributeType> createDefaultAttribute() throws McValidationException
	{
		HashMap<String, AttributeType> map = new HashMap<>();

		//名称
		AttributeType attName = new AttributeType("name", null, "String", String.class, 0, 150, false, 1,
			AttributeType.s_ATYPE_CREATE_READ,
			NAME_PATTERN);
		attName.setLable(SrvRes.getString("Name"));
		map.put("name", attName);

		//描述
		AttributeType attDesc = new AttributeType("desc", "", "String", String.class, "0", "1000", true, 1, AttributeType.s_ATYPE_READ_WRITE);
		attDesc.setLable(SrvRes.getString("Desc"));
		map.put("desc", attDesc);

		//sql 内容
		AttributeType attSql = new AttributeType("sqlContent", "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
		attSql.setLable(SrvRes.getString("SQL"));
		map.put("sqlContent", attSql);

		//扩展信息
		AttributeType attExtendInfo = new AttributeType("extendInfo", "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
		attExtendInfo.setLable(SrvRes.getString("Extend Info"));
		map.put("extendInfo", attExtendInfo);

		//黑名单SQL
		AttributeType attBlackSql = new AttributeType("blackSql", "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
		attBlackSql.setLable(SrvRes.getString("Black SQL"));
		map.put("blackSql", attBlackSql);

		//批量SQL
		AttributeType attBatchSql = new AttributeType("batchSql", "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
		attBatchSql.setLable(SrvRes.getString("Batch SQL"));
		map.put("batchSql", attBatchSql);

		//引用的输出组件名称
		AttributeType referOutput = new AttributeType("referOutput", "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
		referOutput.setLable(SrvRes.getString("Refer Output"));
		map.put("referOutput", referOutput);

		//预览表
		AttributeType attPrevTable = new AttributeType("prevTable", "", "String", String.class, null, "2000", true, 1, AttributeType.s_ATYPE_READ_WRITE);
		attPrevTable.setLable(SrvRes.getString("Preview Table"));
		map.put("prevTable", attPrevTable);

		//宽度
		map.put("width", new AttributeType("width", "340", "Integer", Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
		//高度
		map.put("height", new AttributeType("height", "200", "Integer", Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));

		//meta
		AttributeType attMeta = new AttributeType("meta", "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
		// Converts the default headers into the extension form that getMetaDefine later turns back
		// into CmpHeader objects.
		attMeta.setCustomerExtension(PIMBase.convertCmpHeader2ExtType(_dftMeta));
		map.put("meta", attMeta);

		//设操作类型
		AttributeType attSetOp = new AttributeType("setOperation", "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE);
		attSetOp.setLable(SrvRes.getString("Set Operation"));
		map.put("setOperation", attSetOp);

		return map;
	}

	/**
	 * The model must define a "meta" attribute; otherwise attType is null and the next line fails
	 * with a NullPointerException.
	 */
	public static List<CmpHeader> getMetaDefine(Model termModel)
	{
		AttributeType attType = termModel.getAttributeType("meta");
		return PIMBase.getCmpHeader(attType.getCustomerExtension());
	}

	public static CStreamData newCmpStream() throws Exception
	{
		// The null model makes the overload below fall back to the base component stream class.
		return newCmpStream((Model) null);
	}

	/**
	 * The fallback asks the interface for the base stream class on each call rather than using the
	 * cached getBasicCStreamModel value.
	 */
	public static CStreamData newCmpStream(Model streamModel) throws Exception
	{
		if (streamModel == null)
		{
			return CStreamData.createCStreamData(getIntf().newMoByModel(getIntf().getBaseCmpStreamClass()));
		}
		ManagedData mo = getIntf().newMoByModel(streamModel);
		return CStreamData.createCStreamData(mo);
	}

	public static CStreamData newCmpStream(String streamClass) throws Exception
	{
		// An unknown class name becomes an exception with a localized message that names the
		// class.
		Model clsModel = getIntf().getCmpStreamClassByName(streamClass);
		if (clsModel == null)
		{
			throw new Exception(SrvRes.getString("Can not find component stream class") + " : " + streamClass);
		}
		return newCmpStream(clsModel);
	}

	public static CStreamData newGlobalTable() throws Exception
	{
		ManagedData mo = getIntf().newMoByClassName(MDUtil.getClassNameForMo(CmpGlobalTable.class));
		return CStreamData.createCStreamData(mo);
	}

	public static String convertStreamXml(List<CStreamData> lstCsData) throws Exception
	{
		// Writes the wrapped managed objects as UTF-8 text; convertStreamXml(String) below
		// reverses this.
		return getIntf().dumpDatasToString(CStreamData.toMoList(lstCsData), "UTF-8", true);
	}

	public static List<CStreamData> convertStreamXml(String outputText) throws Exception
	{
		// Empty text gives an empty mutable list instead of a parse attempt.
		if (ToolUtilities.isStringEmpty(outputText))
		{
			return new ArrayList<>();
		}
		List<ManagedData> lstMo = getIntf().restoreDatasFromString(null, outputText.getBytes("UTF-8"), false);
		return CStreamData.fromMoList(lstMo);
	}

	/**
	 * Flattens the per-source lists from getExternalStream into one map keyed by graph cell name.
	 * For example, source "g1" with streams "a" and "b" yields two entries built from ("g1","a")
	 * and ("g1","b"). Every stream gets stream type 3 before it is stored, and a later stream with
	 * the same key replaces an earlier one.
	 */
	public static Map<String, CStreamData> getExternalStreamEx(ManagedData dfpPsm, ManagedData sqlCmp) throws Exception
	{
		Map<String, CStreamData> mapRet = new HashMap<>();
		Map<String, List<CStreamData>> map = getExternalStream(dfpPsm, sqlCmp);
		if (map == null)
		{
			return mapRet;
		}

		for (Map.Entry<String, List<CStreamData>> entryS : map.entrySet())
		{
			String sGuid = entryS.getKey();
			List<CStreamData> lstOut = entryS.getValue();

			for (CStreamData cmpS : lstOut)
			{
				cmpS.setStreamType(3);
				mapRet.put(CStreamKey.getGraphCellName(sGuid, cmpS.getName()), cmpS);
			}
		}
		return mapRet;
	}

	/**
	 * 获取sqlCmp输入数据流定义
	 */
	public static Map<String, List<CStreamData>> getExternalStream(ManagedData dfpPsm, ManagedData sqlCmp) throws Exception
	{
		return getExternalStream(dfpPsm, sqlCmp, null);
	}

	/**
	 * 获取sqlCmp输入数据流定义(包含用户配置的数据源)
	 */
	public static Map<String, List<CStreamData>> getExternalStream(ManagedData dfpPsm, ManagedData sqlCmp, List<String> guiSourceRdns) throws Exception
	{
		// A TreeMap keeps the result sorted by source GUID, so callers iterate the sources in a
		// fixed order.
		Map<String, List<CStreamData>> mapRet = new TreeMap<>();

		String dfpRDN = CPIMBase.getParentDFP(dfpPsm);

		// If the component has no parent DFP, or that RDN does not resolve to a DFP, the result is
		// an empty map rather than an error.
		if (ToolUtilities.isStringEmpty(dfpRDN))
		{
			return mapRet;
		}

		ManagedData dfpO = getIntf().getMo(dfpRDN);
		if ((dfpO == null) || !(dfpO instanceof DFP))
		{
			return mapRet;
		}

		DFP dfpMo = (DFP) dfpO;

		//获取输入
		Set<String> srcs = getIntf().getDfpSource(dfpMo.getRDN(), dfpPsm.getRDN());
		// A null source set from the DFP becomes empty, so the GUI sources alone can still be
		// used. When a set is returned, the extra RDNs are added into that same set, and
		// duplicates collapse.
		if (srcs == null)
		{
			srcs = new HashSet<>();
		}
		if (guiSourceRdns != null)
		{
			srcs.addAll(guiSourceRdns);
		}

		//获取数据
		for (String prevPsm : srcs)
		{
			ManagedData prevMo = getIntf().getMo(prevPsm);
			// A PSMRef is resolved one level to the PSM it relates to, so outputs are read from
			// the real component.
			if (prevMo instanceof PSMRef)
			{
				prevMo = getIntf().getMo(((PSMRef) prevMo).getRelatePSM());
			}
			List<CStreamData> outMap = CPIMBase.getOutput(prevMo);

			// Sources without outputs are left out of the map entirely. Two sources with the same
			// GUID would leave only the last one.
			if (ToolUtilities.isObjectEmpty(outMap))
			{
				continue;
			}
			mapRet.put(PIMBase.getGUID(prevMo), outMap);
		}

		return mapRet;
	}

	/**
	 * 0:data input
	 * 1:data output
	 * 2:verify tool
	 */
	public static TriplePair<BasicCmpInputTool, BasicCmpOutputTool, CmpVerifyTool> getMetaTool(ManagedData orgPsm, ManagedData psm) throws Exception
	{
		// Compiles the component's Java units against dfcutil's valid class loader, then creates a
		// new loader named by the psm RDN that serves the compiled classes.
		Map<String, CompilationUnit> lstUnits = PIMBase.getJavaUnits(psm);
		LvJavac javac = new LvJavac();
		javac.setClassLoader(dfcutil.getInstance().getValidClassLoader());
		javac.compile(new ArrayList<CompilationUnit>(lstUnits.values()));
		LvClassLoader newLoader = javac.createClassLoader(psm.getRDN(), true);

		//default tools, replaced by the compiled InputMetaTool / OutputMetaTool / VerifyMetaTool when present
		TriplePair<BasicCmpInputTool, BasicCmpOutputTool, CmpVerifyTool> pair = new TriplePair<>(new CmpInputTool(), new CmpOutputTool(), new CmpVerifyTool());

		// The SQL check uses the model of orgPsm, while the classes come from psm.
		boolean isSqlCmp = getIntf().isSqlComponent(((MDBase) orgPsm).getModelRDN());

		if (isSqlCmp)
		{
			// For a SQL component without compiled tools, the result is (null, null,
			// BasicSqlVerifyTool), so generation steps that test for null tools are skipped.
			pair = new TriplePair<BasicCmpInputTool, BasicCmpOutputTool, CmpVerifyTool>(null, null, new BasicSqlVerifyTool());
		}

		try
		{
			// Only a missing class is ignored and keeps the default. A cast or instantiation
			// failure propagates to the caller.
			@SuppressWarnings("rawtypes") Class clsTool = newLoader.loadClass("InputMetaTool");
			pair.left = (BasicCmpInputTool) clsTool.newInstance();
		}
		catch (ClassNotFoundException e)
		{
		}

		try
		{
			@SuppressWarnings("rawtypes") Class clsTool = newLoader.loadClass("OutputMetaTool");
			pair.mid = (BasicCmpOutputTool) clsTool.newInstance();
		}
		catch (ClassNotFoundException e)
		{
		}

		try
		{
			// A SQL component's verify tool must be named VerifySqlMetaTool and extend
			// BasicSqlVerifyTool; other components use VerifyMetaTool.
			if (isSqlCmp)
			{
				//**** verify sql tool *****
				@SuppressWarnings("rawtypes") Class clsTool = newLoader.loadClass("VerifySqlMetaTool");
				pair.right = (BasicSqlVerifyTool) clsTool.newInstance();
			}
			else
			{
				@SuppressWarnings("rawtypes") Class clsTool = newLoader.loadClass("VerifyMetaTool");
				pair.right = (CmpVerifyTool) clsTool.newInstance();
			}
		}
		catch (ClassNotFoundException e)
		{
		}
		// Each tool that is present is initialized with orgPsm, the stored component, even though
		// it was compiled from psm.
		if (pair.left != null)
		{
			pair.left.init(orgPsm);
		}
		if (pair.mid != null)
		{
			pair.mid.init(orgPsm);
		}
		if (pair.right != null)
		{
			pair.right.init(orgPsm);
		}
		return pair;
	}

	public static ManagedData verifyMeta(ManagedData guiPsm) throws Exception
	{
		// References are returned unchanged; any other component is verified on a clone, so the
		// caller's object keeps its old verify result.
		if (guiPsm instanceof PSMRef)
		{
			return guiPsm;
		}
		ManagedData newPsm = (ManagedData) guiPsm.clone();
		List<CmpVerifyResult> allRs = verifyMetaResult(newPsm, newPsm);
		CPIMBase.setVerifyResult(newPsm, allRs);
		return newPsm;
	}

	/**
	 * Collects at most three results in the fixed order input, output, other, skipping nulls. Any
	 * Throwable, including a compile failure inside getMetaTool, becomes a single error result
	 * carrying the stack text, so this method never throws.
	 */
	public static List<CmpVerifyResult> verifyMetaResult(ManagedData dfpPsm, ManagedData sqlCmp)
	{
		try
		{
			Map<String, List<CStreamData>> mapExternal = getExternalStream(dfpPsm, sqlCmp);

			TriplePair<BasicCmpInputTool, BasicCmpOutputTool, CmpVerifyTool> pair = getMetaTool(dfpPsm, dfpPsm);

			CmpVerifyTool vrfTool = pair.right;

			List<CmpVerifyResult> allRs = new ArrayList<>();

			CmpVerifyResult rsInput = vrfTool.verifyInput(mapExternal, dfpPsm);
			if (rsInput != null)
			{
				allRs.add(rsInput);
			}

			CmpVerifyResult rsOutput = vrfTool.verifyOutput(dfpPsm);
			if (rsOutput != null)
			{
				allRs.add(rsOutput);
			}

			CmpVerifyResult rsOther = vrfTool.verifyOther(dfpPsm);
			if (rsOther != null)
			{
				allRs.add(rsOther);
			}

			return allRs;
		}
		catch (Throwable err)
		{
			CmpVerifyResult rs = CmpVerifyResult.newError(SrvRes.getString("Failed to verify meta config"), ToolUtilities.getExceptionStatck(err));
			return ToolUtilities.newArrayList(new Object[]{rs});
		}
	}

	/**
	 * Works on a clone and returns it, so guiPsm itself is never modified. Failures are recorded
	 * as an error verify result on the clone instead of being thrown.
	 */
	public static ManagedData autoGenerateMeta(ManagedData orgPsm, ManagedData guiPsm, boolean doVerify) throws Exception
	{
		if (guiPsm instanceof PSMRef)
		{
			return guiPsm;
		}

		if (ToolUtilities.isDebug())
		{
			System.out.println("DEBUG : Auto Generate Meta : " + PIMBase.getGUID(guiPsm));
		}

		MDBase newPsm = (MDBase) guiPsm.clone();
		try
		{
			Map<String, List<CStreamData>> mapExternal = getExternalStream(newPsm, newPsm);

			TriplePair<BasicCmpInputTool, BasicCmpOutputTool, CmpVerifyTool> pair = getMetaTool(orgPsm, newPsm);

			BasicCmpInputTool inTool = pair.left;
			BasicCmpOutputTool outTool = pair.mid;
			CmpVerifyTool vrfTool = pair.right;

			List<CmpVerifyResult> allRs = new ArrayList<>();

			// Input is generated before input verification, so the verify step checks the freshly
			// generated input.
			if (inTool != null)
			{
				inTool.generateInput(mapExternal, newPsm);
			}
			if (doVerify)
			{
				CmpVerifyResult rsInput = vrfTool.verifyInput(mapExternal, newPsm);
				if (rsInput != null)
				{
					allRs.add(rsInput);
				}
			}

			if (outTool != null)
			{
				// Both lists are read before generateOutput, so restoreFieldUuidAndLabel can copy
				// field UUIDs and labels from the previous output onto the regenerated one.
				List<CStreamData> internal = CPIMBase.getInternalStream(newPsm);//内部数据
				List<CStreamData> orgOut = CPIMBase.getOutput(newPsm);
				outTool.generateOutput(internal, newPsm);
				outTool.restoreFieldUuidAndLabel(orgOut, newPsm);
			}
			if (doVerify)
			{
				CmpVerifyResult rsOutput = vrfTool.verifyOutput(newPsm);
				if (rsOutput != null)
				{
					allRs.add(rsOutput);
				}
			}

			if (doVerify)
			{
				CmpVerifyResult rsOther = vrfTool.verifyOther(newPsm);
				if (rsOther != null)
				{
					allRs.add(rsOther);
				}
			}

			// With doVerify false, allRs stays empty and an empty list is stored.
			CPIMBase.setVerifyResult(newPsm, allRs);
		}
		catch (Throwable err)
		{
			CmpVerifyResult rs = CmpVerifyResult.newError(SrvRes.getString("Failed to generate meta config automatically") + " : " + err.getMessage(), ToolUtilities.getExceptionStatck(err));
			CPIMBase.setVerifyResult(newPsm, ToolUtilities.newArrayList(new Object[]{rs}));
		}
		return newPsm;
	}

	public static void generateDfpMeta(String dfpRdn) throws Exception
	{
		// Components are processed in the order of the sequence list. Each one is saved through
		// updatePSM before the next is loaded.
		List<String> lstSeq = getIntf().getDfpSequencList(dfpRdn);
		for (String sPsm : lstSeq)
		{
			autoConfigMeta(sPsm, true);
		}
	}

	public static void autoConfigMeta(String psmRDN, boolean doVerify) throws RemoteException, McValidationException, McException, Exception
	{
		// An RDN that resolves to nothing is ignored silently.
		ManagedData orgMo = getIntf().getMo(psmRDN);

		if (orgMo == null)
		{
			return;
		}

		// A DFP is expanded into its components, each processed with doVerify true regardless of
		// the flag passed here. References are skipped, and any other component is regenerated on
		// a clone and saved.
		if (orgMo instanceof DFP)
		{
			generateDfpMeta(orgMo.getRDN());
		}
		else if (!(orgMo instanceof PSMRef))
		{
			ManagedData newMo = (ManagedData) orgMo.clone();
			newMo = autoGenerateMeta(orgMo, newMo, doVerify);
			newMo = getIntf().updatePSM(newMo);
		}
	}

	public static String getDemoCode(String attName)
	{
		// Reads LanguageRes/<attName>.txt. A missing resource or a read error yields null. The
		// bytes are decoded with the platform default charset.
		URL rsFile = dfcutil.getResourceURL("LanguageRes/" + attName + ".txt");
		if (rsFile == null)
		{
			return null;
		}
		try
		{
			byte[] bt = ToolUtilities.readAndCloseInputStream(rsFile.openStream());
			return new String(bt);
		}
		catch (IOException exp)
		{
			exp.printStackTrace();
			return null;
		}
	}

	public static DBDataSourceIntf getEnvDs(String env, String dsName) throws Exception
	{
		// A missing variable and a variable that is not a data source produce different exception
		// messages, both naming env.dsName.
		EnvVariable envDs = getIntf().getEnvVar(env, dsName);
		if (envDs == null)
		{
			throw new Exception(SrvRes.getString("DB source is null") + " : " + env + "." + dsName);
		}
		if (!envDs.isDatasource())
		{
			throw new Exception(env + "." + dsName + " is not a valid data source");
		}
		return envDs.getDBDatasource();
	}

	public static DBParam createGlobalTableParam(String psmGuid, CmpGlobalTable gTable, TRuntimeContext rc) throws Exception
	{
		// A new processor plugin instance is created on every call. The two overloads differ only
		// in passing a runtime context or a pool RDN with an operation time.
		CmpDataProcessor cmpProc = SysPluginMgr.newInstance(CmpDataProcessor.class);
		return cmpProc.prepareGlobalTableParam(psmGuid, gTable, rc);
	}

	public static DBParam createGlobalTableParam(String psmGuid, CmpGlobalTable gTable, String poolRdn, long opTime) throws Exception
	{
		CmpDataProcessor cmpProc = SysPluginMgr.newInstance(CmpDataProcessor.class);
		return cmpProc.prepareGlobalTableParam(psmGuid, gTable, poolRdn, opTime);
	}

	/**
	 * 获取组件输出对象
	 */
	public static CStreamData getCmpOutput(String guid, String outName) throws Exception
	{
		return getIntf().getCmpOutput(guid, outName);
	}

	/**
	 * 获取基础类型
	 */
	public static SysDefColumnType convertDBType(int colType)
	{
		// Maps JDBC type codes to the system column types. TIME maps to DATE. Every code not
		// listed, for example Types.VARCHAR, Types.SMALLINT or Types.DOUBLE, falls through to
		// STRING.
		switch (colType)
		{
			case Types.BIGINT:
				return SysDefColumnType.LONG;
			case Types.NUMERIC:
			case Types.DECIMAL:
				return SysDefColumnType.NUMBER;
			case Types.INTEGER:
				return SysDefColumnType.INTEGER;
			case Types.DATE:
			case Types.TIME:
				return SysDefColumnType.DATE;
			case Types.TIMESTAMP:
				return SysDefColumnType.TIMESTAMP;

			case Types.BLOB:
			case Types.CLOB:
			case Types.NCLOB:
				return SysDefColumnType.RAW;

			default:
				return SysDefColumnType.STRING;
		}
	}

	public static void convertDbMeta(ResultSetMetaData dbMeta, CmpMeta cmpMeta) throws SQLException
	{

		// JDBC columns are numbered from 1, hence icol + 1. Fields are appended to cmpMeta in
		// result-set column order.
		int iCnt = dbMeta.getColumnCount();
		for (int icol = 0; icol < iCnt; icol++)
		{
			String colName = dbMeta.getColumnName(icol + 1);

			// A column named like one of these, for example xmin, becomes xmin_ so it does not
			// clash with the reserved names.
			if (ToolUtilities.isStringEqual(colName, "cmin", true)
				|| ToolUtilities.isStringEqual(colName, "cmax", true)
				|| ToolUtilities.isStringEqual(colName, "xmin", true)
				|| ToolUtilities.isStringEqual(colName, "xmax", true)
				|| ToolUtilities.isStringEqual(colName, "oid", true)
				|| ToolUtilities.isStringEqual(colName, "tableoid", true)
				|| ToolUtilities.isStringEqual(colName, "ctid", true)
			)
			{
				//这几个字段系统内部保留
				colName += "_";
			}
			int colType = dbMeta.getColumnType(icol + 1);
			CmpField col = new CmpField();

			cmpMeta.setName(col, colName);
			// The stored type is the definition value of the mapped SysDefColumnType, so a BIGINT
			// column gets the LONG definition.
			cmpMeta.setDType(col, convertDBType(colType).getDefType());
			cmpMeta.addField(col);
		}
	}
}
