/*
 * Shared constants and static helpers for programmable model objects, plus the attribute schema
 * those objects carry. Custom-extension strings tag each attribute as a table, entity, data
 * stream, Java code, data source, FBom, server or dependency. The is*, get* and convert* helpers
 * test, parse and build these strings. Job flows and start conditions live as XML text in two
 * attributes; getFlowMap and getAllStartCondStringMap split that text into name-keyed maps, and
 * combineFlowXml and combineStartConditionXml rebuild it, so every edit is a read-modify-write
 * through these pairs. preparePsmRC walks a model object's attributes, wraps each value according
 * to its tag and publishes it into a runtime context under both $PSM_…$ and $MOD_…$ names. It then
 * compiles embedded Java code into that context. Lazily built static caches, guarded by lock_ or
 * by class synchronization, share the schema, indexes and relation rules across instances.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.gui.psm.AttachObjectRmt;
import com.telrito.dfc.mgr.BriefAttachObject;
import com.telrito.dfc.mgr.FBomUtil;
import com.telrito.dfc.mgr.PsmJobLoader;
import com.telrito.dfc.mgr.PureXmlDPILoader;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpFieldCell;
import com.telrito.dfc.mgr.component.CmpHeader;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.entity.DBEntity;
import com.telrito.dfc.mgr.entity.DBEntityFactory;
import com.telrito.dfc.mgr.entity.EntityClassIntf;
import com.telrito.dfc.mgr.entity.EntityRmt;
import com.telrito.dfc.mgr.entity.MdaEntity;
import com.telrito.dfc.mgr.env.EnvBasicIntf;
import com.telrito.dfc.mgr.env.EnvServerInfo;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.mda.EnumWrapper;
import com.telrito.dfc.mgr.mda.MultiEnumWrapper;
import com.telrito.dfc.mgr.mda.SingleEnumWrapper;
import com.telrito.dfc.mgr.pimTable.PIMETable;
import com.telrito.dfc.mgr.pimTable.PIMETableCell;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.dfc.mgr.pimTable.PIMETableRow;
import com.telrito.dfc.mgr.pimTable.PIMETableWrapper;
import com.telrito.dfc.mgr.pimTable.PIMTableHeader;
import com.telrito.dfc.mgr.pimTable.PIMTableWrapper;
import com.telrito.dfc.spark.TSparkJob;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.usertype.EnumValue;
import com.telrito.model.inf.validation.EnumValidation;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.DBDataSourceIntf;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.DFlowPattern.DFPatternRoot;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.dom4j.Element;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.mvel2.OpTime;

/**
 * 所有需要在DFC（nbDFC,javascript）可编程的对象的基类
 * <br>因为其中包括ETL的定义，所以叫PIM（Platform Independent Model）
 */
public class PIMBase extends SysMDBase {
    private static final long serialVersionUID = 3090935287315639908L;

    /**
     * 主Job名称
     */
    public static final String MainJob = "MainJob";

    public static final String PIM_PACKAGE = "com.telrito.dfc.mda";
    /**
     * Name of the guid attribute. It is the only column of the unique index and the only
     * distinct-query attribute. Its value is also what getName returns and the text before the
     * angle bracket in every name built by getPoolName.
     */
    public static final String s_GUID = "guid";

    // 以下为系统内置字段
    public static final String attr_Env = "env";
    /**
     * Attribute that holds all job flows as one XML text in the <flow_list> layout written by
     * combineFlowXml. It is read back through getAllFlowString and split per job by getFlowMap.
     */
    public static final String attr_AllPeriodicFlowDef = "AllPeriodicFlowDef";
    /**
     * Attribute that holds per-job start conditions as one <condition_list> XML text.
     * addStartCondition and renameJob maintain it through getAllStartCondStringMap and
     * combineStartConditionXml.
     */
    public static final String attr_StartCondition = "StartCondition";
    /**
     * Attribute holding one of the PIM_TYPE_* integers. Its schema default is "0". The static
     * getPIMType falls back to PIM_TYPE_NORMAL when reading it throws.
     */
    public static final String attr_PIMType = "pimType";
    /**
     * Attribute holding JSON map text that maps an FBom-tagged attribute name to that attribute's
     * own parameter map, which is itself stored as JSON text; see getFBomParaMap and
     * putFBomParaMap.
     */
    public static final String attr_FBomParaMap = "fbomParaMap";
    //模板ID
    public static final String attr_tmpltID = "tmpltID";
    //父DFP
    public static final String attr_parentDFP = "parentDFP";
    //模板拷贝
    public static final String attr_copyFromPSM = "copyFromPSM";
    /**
     * tmpltID, parentDFP, copyFromPSM, copyInFlow, copyIndex and copyCount record where a copied
     * model came from. Except for parentDFP, they are listed in excludesTemplateAttrNames, and all
     * six are in the hidden-attribute set that components do not see.
     */
    public static final String attr_copyInFlow = "copyInFlow";
    public static final String attr_copyIndex = "copyIndex";
    public static final String attr_copyCount = "copyCount";

    /**
     * The -1 defaults are used in two places: as schema defaults for copyIndex and copyCount, and
     * as the fallback passed to MDUtil.getAttrInteger by getCopyIndex and getCopyCount.
     */
    public static final int Default_Copy_Index = -1;
    public static final int Default_Copy_Count = -1;
    //模型类型
    public static final int PIM_TYPE_NORMAL = 0;
    /**
     * The values stored in attr_PIMType are tested by isNormalPIM, isStreamPIM, isComponentPIM and
     * isSqlComponent, each comparing against one of these numbers.
     */
    public static final int PIM_TYPE_STREAM = 1;
    public static final int PIM_TYPE_COMPONENT = 2;
    public static final int PIM_TYPE_SQL_CMP = 3;//数据库组件

    // 业务属性类型枚举
    public static final String EXT_TYPE_STATIC = ""; // 静态数据类
    public static final String EXT_TYPE_BUSINESS_NAME = "business name"; // 业务类型
    /**
     * BasicDBEntity.class.getSimpleName() evaluates to "BasicDBEntity". A bare "BasicDBEntity" tag
     * is matched exactly by getExtTypeDesc, but isDBEntity does not count it, because isDBEntity
     * requires the "=" prefix below.
     */
    public static final String EXT_TYPE_DB_ENTITY = BasicDBEntity.class.getSimpleName(); // 数据库实体
    public static final String EXT_TYPE_DB_ENTITY_SEPERATOR = "=";//数据库实体类型分隔符
    /**
     * A DB-entity tag is this prefix followed by an entity class name. For example,
     * "BasicDBEntity=Order" passes isDBEntity, getDBEntityClass returns "Order", and
     * isBasicDBEntity is false.
     */
    public static final String EXT_TYPE_DB_ENTITY_PREFIX = EXT_TYPE_DB_ENTITY + EXT_TYPE_DB_ENTITY_SEPERATOR;
    public static final String EXT_TYPE_FULL_BASIC_DB_ENTITY = EXT_TYPE_DB_ENTITY_PREFIX + EXT_TYPE_DB_ENTITY;

    /**
     * Unlike the DB entity tag, the file entity tag carries no payload; isFileEntity compares the
     * whole string for equality.
     */
    public static final String EXT_TYPE_FILE_ENTITY = "BasicFileEntity"; // 文件实体
    public static final String EXT_TYPE_DYNAMIC = "dynamic"; // 计算类型
    public static final String EXT_TYPE_ACTION = "action"; // 执行函数，在javascript里
    public static final String EXT_TYPE_VERIFY = "verify"; // 测试函数，在javascript里
    /**
     * The table tags are matched by startsWith, and the header definition is appended directly
     * after the tag. "table" carries EXT_TABLE_SPLIT-separated header texts, "etable" carries a
     * JSON array, and "gtable" carries a UUID.
     */
    public static final String EXT_TYPE_TABLE = "table"; // 表格类型
    public static final String EXT_TYPE_ETABLE = "etable"; //通用MV表格
    public static final String EXT_TYPE_GTABLE = "gtable"; //通用MV表格(定义通过UUID引用)
    /**
     * The select tags are followed by EXT_TYPE_SELECT_PDC_SEPERATOR and then JSON from
     * SelectPdcSetting.toJson. getSelectPdcEnumSetting and getSelectPdcTableSetting skip both the
     * tag and the separator before parsing.
     */
    public static final String EXT_TYPE_SELECT_PDC_ENUM = "selectPdcEnum"; // 选择枚举
    public static final String EXT_TYPE_SELECT_PDC_TABLE = "selectPdcTable"; // 选择表格
    public static final String EXT_TYPE_SELECT_PDC_SEPERATOR = ";";//选择配置的分隔符

    /**
     * These tags are also matched by startsWith, so any future tag must not begin with an existing
     * one. For instance, a tag starting with "ds" would be taken for a data source by isDS.
     */
    public static final String EXT_TYPE_DATA_STREAMS = "dataStreams"; //数据流
    public static final String EXT_TYPE_JAVA_CODE = "javaCode"; //java代码
    public static final String EXT_TYPE_DS = "ds";//数据源
    /**
     * An FBom-tagged attribute's value is an FBom RDN; preparePsmRC resolves it through
     * FBomUtil.getFBomForRMI. A dependPsm tag is followed by ";" and PimRelatedPojo JSON.
     */
    public static final String EXT_TYPE_FBOM = "fbom";//FBOM
    public static final String EXT_TYPE_DEPEND_PSM = "dependPsm";//依赖PSM
    public static final String EXT_TYPE_DEPEND_PSM_SEPERATOR = ";";//依赖PSM的分隔符
    public static final String EXT_TYPE_SERVER = "server";//服务器


    //表格的分隔符
    public static final String EXT_TABLE_SPLIT = "{*]l-ea^v-a*y[*}";
    //表格描述的分隔符
    public static final String EXT_TABLE_DESC_SPLIT = "{!le-a_va-y!}";

    /**
     * 表格数据列的分隔符
     */
    public static final String EXT_TABLE_DATA_SPLIT = "}]d;i;v[{";
    /**
     * 表格数据行的分隔符
     */
    public static final String EXT_TABLE_DATA_ROW_SPLIT = "}]--r;o;w--[{";

    // 描述名称
    public static final String DESC_EXT_TYPE_STATIC = "ext_static";
    /**
     * These strings are resource keys passed to SrvRes.getString by getExtTypeDesc. The exception
     * is the DB entity branch, which returns the entity class name itself instead of looking up a
     * key.
     */
    public static final String DESC_EXT_TYPE_BUSINESS_NAME = "ext_business_name";
    public static final String DESC_EXT_TYPE_DB_ENTITY = "BasicDBEntity";
    public static final String DESC_EXT_TYPE_FILE_ENTITY = "BasicFileEntity";
    public static final String DESC_EXT_TYPE_DYNAMIC = "ext_dynamic";
    public static final String DESC_EXT_TYPE_ACTION = "ext_action";
    public static final String DESC_EXT_TYPE_TABLE = "ext_table";
    public static final String DESC_EXT_TYPE_ETABLE = "ext_etable";
    public static final String DESC_EXT_TYPE_GTABLE = "ext_gtable";

    public static final String DESC_EXT_TYPE_DATA_STREAMS = "ext_data_stream";
    public static final String DESC_EXT_TYPE_JAVA_CODE = "ext_java_code";
    public static final String DESC_EXT_TYPE_VERIFY = "ext_verify";
    public static final String DESC_EXT_TYPE_DS = "ext_ds";
    public static final String DESC_EXT_TYPE_FBOM = "ext_fbom";
    public static final String DESC_EXT_TYPE_DEPEND_PSM = "ext_depend_psm";
    public static final String DESC_EXT_TYPE_SERVER = "ext_server";


    /**
     * Resource keys for the two select tags; getExtTypeDesc checks them last, after every other
     * tag predicate.
     */
    public static final String DESC_EXT_TYPE_SELECT_PDC_ENUM = "ext_selectPdcEnum";
    public static final String DESC_EXT_TYPE_SELECT_PDC_TABLE = "ext_selectPdcTable";


    /**
     * Key of the user property written by setUserProp_FolderRdn and read by getUserProp_FolderRdn.
     */
    public static final String USER_PROPERTY_FOLDER_RDN = "USER_PROPERTY_FOLDER_RDN";


    /**
     * 得到元数据的实际RDN
     *
     * @throws McException
     */
    protected static volatile String _ModelRDN = null;

    /**
     * The RDN is cached in a volatile static with no lock. Two threads racing on the first call
     * may both ask conn, and whichever writes last wins. After the cache is filled, the conn
     * argument of later calls is ignored.
     */
    public static String getModelRDN(MDMgrConn conn) throws McException {
        if (_ModelRDN == null) {
            _ModelRDN = conn.getRDNFromClassPath(MDUtil.getClassNameForMo(PIMBase.class));
        }
        return _ModelRDN;
    }

    /**
     * Checks run in a fixed order: empty input first, then exact tag matches, then prefix
     * predicates. An unknown tag comes back unchanged. Empty or null input gives the static
     * description, and "table…" gives the table description.
     */
    public static String getExtTypeDesc(String sExtType) {
        if (ToolUtilities.isStringEmpty(sExtType)) {
            return SrvRes.getString(DESC_EXT_TYPE_STATIC);
        }
        if (ToolUtilities.compareString(sExtType, EXT_TYPE_DYNAMIC) == 0) {
            return SrvRes.getString(DESC_EXT_TYPE_DYNAMIC);
        }
        if (ToolUtilities.compareString(sExtType, EXT_TYPE_ACTION) == 0) {
            return SrvRes.getString(DESC_EXT_TYPE_ACTION);
        }
        if (ToolUtilities.compareString(sExtType, EXT_TYPE_VERIFY) == 0) {
            return SrvRes.getString(DESC_EXT_TYPE_VERIFY);
        }
        if (ToolUtilities.compareString(sExtType, EXT_TYPE_BUSINESS_NAME) == 0) {
            return SrvRes.getString(DESC_EXT_TYPE_BUSINESS_NAME);
        }
        if (ToolUtilities.compareString(sExtType, EXT_TYPE_DB_ENTITY) == 0) {
            return SrvRes.getString(DESC_EXT_TYPE_DB_ENTITY);
        }
        if (ToolUtilities.compareString(sExtType, EXT_TYPE_FILE_ENTITY) == 0) {
            return SrvRes.getString(DESC_EXT_TYPE_FILE_ENTITY);
        }

        if (isTable(sExtType)) {
            return SrvRes.getString(DESC_EXT_TYPE_TABLE);
        }

        if (isETable(sExtType)) {
            return SrvRes.getString(DESC_EXT_TYPE_ETABLE);
        }
        if (isGTable(sExtType)) {
            return SrvRes.getString(DESC_EXT_TYPE_GTABLE);
        }

        if (isDataStream(sExtType)) {//数据流
            return SrvRes.getString(DESC_EXT_TYPE_DATA_STREAMS);
        }
        if (isJavaCode(sExtType)) {
            return SrvRes.getString(DESC_EXT_TYPE_JAVA_CODE);
        }

        // The DB entity branch returns the class name after "BasicDBEntity=", not a resource
        // string. For example, "BasicDBEntity=Order" gives "Order".
        if (isDBEntity(sExtType)) {
            return getDBEntityClass(sExtType);
        }
        if (isDS(sExtType)) {
            return SrvRes.getString(DESC_EXT_TYPE_DS);
        }
        if (isFBom(sExtType)) {
            return SrvRes.getString(DESC_EXT_TYPE_FBOM);
        }
        if (isDependPsm(sExtType)) {
            return SrvRes.getString(DESC_EXT_TYPE_DEPEND_PSM);
        }
        if (isServer(sExtType)) {
            return SrvRes.getString(DESC_EXT_TYPE_SERVER);
        }
        if (isSelectPdcEnum(sExtType)) {
            return SrvRes.getString(DESC_EXT_TYPE_SELECT_PDC_ENUM);
        }
        if (isSelectPdcTable(sExtType)) {
            return SrvRes.getString(DESC_EXT_TYPE_SELECT_PDC_TABLE);
        }
        // No tag matched, so the raw extension text is shown as its own description.
        return sExtType;
    }

    public static boolean isStaticType(String sExtType) {
        return ToolUtilities.isStringEmpty(sExtType);
    }

    /**
     * Null and empty input both give false; otherwise only the "BasicDBEntity=" prefix decides the
     * result.
     */
    public static boolean isDBEntity(String sExtType) {
        if (ToolUtilities.isStringEmpty(sExtType)) {
            return false;
        }
        if (sExtType.startsWith(EXT_TYPE_DB_ENTITY_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * True only for the full tag "BasicDBEntity=BasicDBEntity", whose class part equals
     * EXT_TYPE_DB_ENTITY. Any other entity class gives false.
     */
    public static boolean isBasicDBEntity(String sExtType) {
        if (!isDBEntity(sExtType)) {
            return false;
        }
        if (EXT_TYPE_DB_ENTITY.equals(getDBEntityClass(sExtType))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null for non-table tags. Otherwise it strips the "table" tag and trims whitespace.
     * Text built by convertTableHeader2ExtType starts and ends with EXT_TABLE_SPLIT, so the column
     * texts sit between delimiters.
     */
    public static String getTableDefineText(String sExtType) {
        if (!isTable(sExtType)) {
            return null;
        }
        return sExtType.substring(EXT_TYPE_TABLE.length()).trim();
    }

    /**
     * Returns null for non-etable tags. Otherwise the rest is the JSON array text written by
     * convertCmpHeader2ExtType or convertETableHeader2ExtType.
     */
    public static String getETableDefineText(String sExtType) {
        if (!isETable(sExtType)) {
            return null;
        }
        return sExtType.substring(EXT_TYPE_ETABLE.length()).trim();
    }

    /**
     * Returns null for non-data-stream tags; otherwise the trimmed payload after the "dataStreams"
     * tag.
     */
    public static String getDataStreamText(String sExtType) {
        if (!isDataStream(sExtType)) {
            return null;
        }
        return sExtType.substring(EXT_TYPE_DATA_STREAMS.length()).trim();
    }

    /**
     * Gives an empty list, never null, for a non-table or empty definition. Each delimited piece
     * becomes one PIMTableHeader through loadFromText, in the order written.
     */
    public static List<PIMTableHeader> getTableHeader(String sExtType) {
        List<PIMTableHeader> lst = new ArrayList<PIMTableHeader>();
        String defineTxt = getTableDefineText(sExtType);
        if (ToolUtilities.isStringEmpty(defineTxt)) {
            return lst;
        }
        List<String> lstCols = ToolUtilities.getSplitedString(defineTxt, EXT_TABLE_SPLIT, true);
        for (String scol : lstCols) {
            PIMTableHeader header = new PIMTableHeader();
            header.loadFromText(scol);
            lst.add(header);
        }
        return lst;
    }

    /**
     * 通用ETable的定义
     *
     * @param sExtType
     * @return
     */
    public static List<CmpHeader> getCmpHeader(String sExtType) {
        // The same "etable" text can be read here as CmpHeader objects or by getETableHeader as
        // PIMETableHeader objects. Malformed JSON yields an empty list, because arrayFromJSON
        // returns null.
        List<CmpHeader> lst = new ArrayList<>();
        String defineTxt = getETableDefineText(sExtType);
        if (ToolUtilities.isStringEmpty(defineTxt)) {
            return lst;
        }
        // Each array element is cast to JSONObject, so an element that is not a JSON object throws
        // ClassCastException instead of being skipped.
        JSONArray arr = arrayFromJSON(defineTxt);
        if (arr != null) {
            for (Object obj : arr) {
                CmpHeader header = CmpHeader.fromJson((JSONObject) obj);
                lst.add(header);
            }
        }
        return lst;
    }

    /**
     * 通用ETable的定义
     *
     * @param sExtType
     * @return
     */
    public static List<PIMETableHeader> getETableHeader(String sExtType) {
        // Same parsing as getCmpHeader, but builds PIMETableHeader objects. These are what
        // preparePsmRC and getETable feed into table wrappers.
        List<PIMETableHeader> lst = new ArrayList<>();
        String defineTxt = getETableDefineText(sExtType);
        if (ToolUtilities.isStringEmpty(defineTxt)) {
            return lst;
        }
        JSONArray arr = arrayFromJSON(defineTxt);
        if (arr != null) {
            for (Object obj : arr) {
                PIMETableHeader header = PIMETableHeader.fromJson((JSONObject) obj);
                lst.add(header);
            }
        }
        return lst;
    }


    /**
     * 得到表格信息的摘要
     *
     * @param header
     * @param sValue
     * @return
     */
    public static String getHeaderBriefInfo(List<PIMTableHeader> header, String sValue) {
        // Builds a short preview of a "table" value. Rows are split on EXT_TABLE_DATA_ROW_SPLIT
        // and cells on EXT_TABLE_DATA_SPLIT. Only the first header.size() cells of a row are kept.
        // Cells are joined by "," and rows by "|". For example, with two headers, rows [x,y,z] and
        // [p,q] give "x,y|p,q".
        if (ToolUtilities.isStringEmpty(sValue)) {
            return "";
        }
        String briefV = "";
        List<List<String>> lstRows = getTableRows(sValue);
        if (ToolUtilities.isObjectEmpty(lstRows)) {
            return "";
        }
        for (List<String> oneRow : lstRows) {
            String sOneRow = "";
            for (int i = 0; i < oneRow.size() && i < header.size(); i++) {
                String cell = oneRow.get(i);
                // A comma is added only once sOneRow is non-empty, so empty leading cells vanish.
                // For example, cells ["", "b"] give "b", not ",b".
                if (!sOneRow.equals("")) {
                    sOneRow += ",";
                }
                sOneRow += cell;
            }
            // Strips one trailing comma, which appears when the last kept cell is empty. For
            // example, ["a", ""] gives "a," and then "a".
            if (sOneRow.endsWith(",")) {
                sOneRow = sOneRow.substring(0, sOneRow.length() - 1);
            }

            if (!briefV.equals("")) {
                briefV += "|";
            }
            briefV += sOneRow;
            // The loop stops after the row that brings the text to 30 characters or more and
            // appends " ... ". So the preview can exceed 30 characters by up to one whole row.
            if (briefV.length() >= 30) {
                briefV += " ... ";
                break;
            }
        }
        briefV = ToolUtilities.replaceAll(briefV, "\n", "");
        briefV = ToolUtilities.replaceAll(briefV, "\r", "");
        // A trailing "|" remains when the final row summarised to an empty string. Only that last
        // one is cut; empty rows in the middle still show as "||".
        if (briefV.endsWith("|")) {
            briefV = briefV.substring(0, briefV.length() - 1);
        }
        return briefV;
    }

    /**
     * 得到表格信息的摘要
     *
     * @param headers
     * @param sValue
     * @return
     */
    public static String getEHeaderBriefInfo(List<PIMETableHeader> headers, String sValue) {
        // Same preview as getHeaderBriefInfo, but for "etable" JSON rows. Cells are looked up in
        // each row map by header id, in header order, so the column order follows the headers, not
        // the stored cell order.
        if (ToolUtilities.isStringEmpty(sValue)) {
            return "";
        }
        String briefV = "";
        List<Map<Integer, PIMETableCell>> lstRows = getETableRowMap(sValue);
        if (ToolUtilities.isObjectEmpty(lstRows)) {
            return "";
        }
        for (Map<Integer, PIMETableCell> oneRow : lstRows) {
            String sOneRow = "";
            // A missing cell adds nothing, but a comma is still added once the row text is
            // non-empty. For example, headers 1,2,3 with cells only for 1 and 3 give "a,,c".
            for (PIMETableHeader header : headers) {
                PIMETableCell cell = oneRow.get(header.getId());
                if (!sOneRow.equals("")) {
                    sOneRow += ",";
                }
                if (cell != null) {
                    sOneRow += cell.getValue();
                }
            }
            if (sOneRow.endsWith(",")) {
                sOneRow = sOneRow.substring(0, sOneRow.length() - 1);
            }

            if (!briefV.equals("")) {
                briefV += "|";
            }
            briefV += sOneRow;
            if (briefV.length() >= 30) {
                briefV += " ... ";
                break;
            }
        }
        briefV = ToolUtilities.replaceAll(briefV, "\n", "");
        briefV = ToolUtilities.replaceAll(briefV, "\r", "");
        if (briefV.endsWith("|")) {
            briefV = briefV.substring(0, briefV.length() - 1);
        }
        return briefV;
    }

    /**
     * 将表头信息转换为ExtType（即ATTRIBUTE_TYPE的CustomExtension）
     *
     * @param lstHeader
     */
    public static String convertTableHeader2ExtType(List<PIMTableHeader> lstHeader) {
        // Headers are verified first, so a duplicate column name throws before anything is built.
        // Two headers A and B give "table" + S + A.saveText() + S + B.saveText() + S, where S is
        // EXT_TABLE_SPLIT.
        verifyHeader(lstHeader);
        String sh = EXT_TYPE_TABLE + EXT_TABLE_SPLIT;
        for (PIMTableHeader h : lstHeader) {
            sh += h.saveText() + EXT_TABLE_SPLIT;
        }
        return sh;
    }


    /**
     * 将对象定义的通用表格定义转换为ExtType（即ATTRIBUTE_TYPE的CustomExtension）
     *
     * @param lstHeader
     * @return
     */
    public static String convertCmpHeader2ExtType(List<CmpHeader> lstHeader) {
        // No separator follows "etable". The JSON array text begins right after the tag, which is
        // where getETableDefineText cuts.
        verifyCmpHeader(lstHeader);
        String sh = EXT_TYPE_ETABLE;
        JSONArray arr = new JSONArray();
        for (CmpHeader h : lstHeader) {
            arr.add(h.toJson());
        }
        return sh + arr.toString();
    }

    /**
     * 获取全局通用表格的定义UUID
     *
     * @param sExtType
     * @return
     */
    public static String getGTableUuid(String sExtType) {
        // Inverse of convertGTableUuid2ExtType; null for non-gtable tags. The trim means
        // whitespace around the UUID does not survive a round trip.
        if (!isGTable(sExtType)) {
            return null;
        }
        return sExtType.substring(EXT_TYPE_GTABLE.length()).trim();
    }


    /**
     * 将全局通用表格的定义UUID转换为ExtType
     *
     * @param gtableUuid
     * @return
     */
    public static String convertGTableUuid2ExtType(String gtableUuid) {
        // The UUID is appended directly after "gtable". preparePsmRC later loads the headers by
        // this UUID through getGTableHeaderByUuid.
        String sh = EXT_TYPE_GTABLE;
        return sh + gtableUuid;
    }


    /**
     * 将对象定义的通用表格定义转换为ExtType（即ATTRIBUTE_TYPE的CustomExtension）
     *
     * @param lstHeader
     * @return
     */
    public static String convertETableHeader2ExtType(List<PIMETableHeader> lstHeader) {
        // Uses verifyEHeader, which checks that ids and names are unique but does not compare them
        // against CmpUtil._dftMeta the way verifyCmpHeader does.
        verifyEHeader(lstHeader);
        String sh = EXT_TYPE_ETABLE;
        JSONArray arr = new JSONArray();
        for (PIMETableHeader h : lstHeader) {
            arr.add(h.toJson());
        }
        return sh + arr.toString();
    }


    /**
     * Null cells are written as "". A cell whose text contains EXT_TABLE_DATA_SPLIT would read
     * back through getTableRows as extra cells, so cell text must not contain that delimiter.
     */
    public static String convertTableRow(List<String> oneRow) {
        String srow = "";
        for (int i = 0; i < oneRow.size(); i++) {
            String cell = oneRow.get(i);
            if (i > 0) {
                srow += EXT_TABLE_DATA_SPLIT;
            }
            srow += cell == null ? "" : cell;
        }
        return srow;
    }

    /**
     * 将表格的数据转换为字符串
     *
     * @param rows
     * @return
     */
    public static String convertTableRows(List<List<String>> rows) {
        // Inverse of getTableRows: rows are joined by EXT_TABLE_DATA_ROW_SPLIT, and an empty list
        // gives "".
        String srows = "";
        for (int i = 0; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            if (i > 0) {
                srows += EXT_TABLE_DATA_ROW_SPLIT;
            }
            srows += convertTableRow(row);
        }
        return srows;
    }

    /**
     * 得到表格的数据，返回形式为：String[行][列]
     *
     * @param sData
     * @return
     */
    public static List<List<String>> getTableRows(String sData) {
        // Returns null, not an empty list, when splitting yields nothing. Callers such as
        // getHeaderBriefInfo test the result with isObjectEmpty before iterating.
        List<String> rows = ToolUtilities.getSplitedString(sData, EXT_TABLE_DATA_ROW_SPLIT, true);
        if (ToolUtilities.isObjectEmpty(rows)) {
            return null;
        }
        List<List<String>> lstRows = new ArrayList<List<String>>();
        for (String row : rows) {
            List<String> oneRow = ToolUtilities.getSplitedString(row, EXT_TABLE_DATA_SPLIT, false);
            lstRows.add(oneRow);
        }
        return lstRows;
    }

    /**
     * 获得数据列表
     *
     * @param sData
     * @return
     */
    public static List<List<PIMETableCell>> getETableRows(String sData) {
        // Empty input or JSON that does not parse gives an empty list. Each row element must
        // itself be array-convertible, and each cell is cast to JSONObject. Unlike
        // getETableRowsEx, null cell entries are not skipped here.
        List<List<PIMETableCell>> lstRows = new ArrayList<List<PIMETableCell>>();
        if (ToolUtilities.isStringEmpty(sData)) {
            return lstRows;
        }
        JSONArray array = arrayFromJSON(sData);
        if (array != null) {
            for (Object rowObj : array) {
                List<PIMETableCell> lstCells = new ArrayList<PIMETableCell>();
                // JSONArray.fromObject converts the row element into an array. A row element that
                // is not an array throws, and that exception is not caught here.
                JSONArray cellList = JSONArray.fromObject(rowObj);
                for (Object cellObj : cellList) {
                    PIMETableCell cell = PIMETableCell.fromJson((JSONObject) cellObj);
                    lstCells.add(cell);
                }
                lstRows.add(lstCells);
            }
        }
        return lstRows;
    }

    /**
     * 返回 列名/列定位的数据Map
     *
     * @param sData
     * @return
     */
    public static List<Map<Integer, PIMETableCell>> getETableRowMap(String sData) {
        // Each PIMETableRow becomes a map through toRowMap. getEHeaderBriefInfo and preparePsmRC
        // look cells up in these maps by header id.
        List<Map<Integer, PIMETableCell>> lstRet = new ArrayList<Map<Integer, PIMETableCell>>();
        List<PIMETableRow> lstRows = getETableRowsEx(sData);
        for (PIMETableRow row : lstRows) {
            lstRet.add(row.toRowMap());
        }
        return lstRet;
    }


    /**
     * Skips null cell entries and cells whose fromJson result is null, so rows may hold fewer
     * cells than were stored. An empty row is still kept.
     */
    public static List<PIMETableRow> getETableRowsEx(String sData) {
        List<PIMETableRow> lstRows = new ArrayList<PIMETableRow>();
        if (ToolUtilities.isStringEmpty(sData)) {
            return lstRows;
        }
        JSONArray array = arrayFromJSON(sData);
        if (array != null) {
            for (Object rowObj : array) {
                PIMETableRow oneRow = new PIMETableRow();
                JSONArray cellList = JSONArray.fromObject(rowObj);
                for (Object cellObj : cellList) {
                    if (cellObj == null) {
                        continue;
                    }
                    PIMETableCell cell = PIMETableCell.fromJson((JSONObject) cellObj);
                    if (cell != null) {
                        oneRow.add(cell);
                    }
                }
                lstRows.add(oneRow);
            }
        }
        return lstRows;
    }

    /**
     * Parsing goes through CmpField.listFromJson. Any Throwable is printed and then passed to
     * ToolUtilities.throwRuntimeException.
     */
    public static List<CmpField> getCmpFieldsEx(String sData) {
        try {
            return CmpField.listFromJson(sData);
        } catch (Throwable err) {
            err.printStackTrace();
            ToolUtilities.throwRuntimeException(err);
        }
        List<CmpField> lstRows = new ArrayList<CmpField>();
        if (ToolUtilities.isStringEmpty(sData)) {
            return lstRows;
        }
        JSONArray array = arrayFromJSON(sData);
        if (array != null) {
            for (Object rowObj : array) {
                CmpField oneRow = new CmpField();
                JSONArray cellList = JSONArray.fromObject(rowObj);
                for (Object cellObj : cellList) {
                    if (cellObj == null) {
                        continue;
                    }
                    CmpFieldCell cell = CmpFieldCell.fromJson((JSONObject) cellObj);
                    if (cell != null) {
                        oneRow.add(cell);
                    }
                }
                lstRows.add(oneRow);
            }
        }
        return lstRows;
    }

    /**
     * Any parse failure, whether from null, plain text or malformed JSON, is swallowed and gives
     * null. Callers therefore treat bad text the same as absent data.
     */
    public static JSONArray arrayFromJSON(String sData) {
        try {
            return JSONArray.fromObject(sData);
        } catch (Throwable err) {
            //不是标准的JSON对象
        }
        return null;
    }

    /**
     * 把数据行列表存储为JSON文本
     *
     * @param rows
     * @return
     */
    public static String convertETableRows2(List<PIMETableRow> rows) {
        // Inverse of getETableRowsEx. Null cells are dropped, while a row with no cells is still
        // written as [] so the row count is kept.
        JSONArray allRow = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONArray oneRow = new JSONArray();
            PIMETableRow row = rows.get(i);
            for (PIMETableCell cell : row) {
                if (cell == null) {
                    continue;
                }
                oneRow.add(PIMETableCell.toJson(cell));
            }
            allRow.add(oneRow);
        }
        return allRow.toString();
    }

    /**
     * 把组件字段列表存储为JSON文本
     *
     * @param rows
     * @return
     */
    public static String convertCmpFields2(List<CmpField> rows) {
        return CmpField.list2Json(rows);
    }

    /**
     * 把数据列表存储为业务格式的文本
     *
     * @param rows
     * @return
     */
    public static String convertETableRows(List<List<PIMETableCell>> rows) {
        // Same JSON layout as convertETableRows2, but taking plain cell lists. getETableRows reads
        // the output back.
        JSONArray allRow = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONArray oneRow = new JSONArray();
            List<PIMETableCell> row = rows.get(i);
            for (PIMETableCell cell : row) {
                if (cell == null) {
                    continue;
                }
                oneRow.add(PIMETableCell.toJson(cell));
            }
            allRow.add(oneRow);
        }
        return allRow.toString();
    }

    /**
     * Cells are written in the iteration order of row.values() for the given map. Reading back
     * through getETableRowMap rebuilds the map keys by header id.
     */
    public static String convertETableRowMap(List<Map<Integer, PIMETableCell>> rows) {
        JSONArray allRow = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONArray oneRow = new JSONArray();
            Map<Integer, PIMETableCell> row = rows.get(i);
            for (PIMETableCell cell : row.values()) {
                if (cell == null) {
                    continue;
                }
                oneRow.add(PIMETableCell.toJson(cell));
            }
            allRow.add(oneRow);
        }
        return allRow.toString();
    }

    /**
     * 检查表头是否合法
     *
     * @param lstHeader
     */
    public static void verifyHeader(List<PIMTableHeader> lstHeader) {
        // A null or empty list passes. Otherwise each header runs its own verify(), and then names
        // must be unique. The TreeSet compares names case-sensitively, so "A" and "a" are both
        // accepted.
        if (ToolUtilities.isObjectEmpty(lstHeader)) {
            return;
        }
        Set<String> nameSet = new TreeSet<String>();
        for (PIMTableHeader header : lstHeader) {
            header.verify();
            if (nameSet.contains(header.getName())) {
                throw new RuntimeException(SrvRes.getString("Column name should not duplicate") + " : " + header.getName());
            }
            nameSet.add(header.getName());
        }
    }

    /**
     * 校验通用表格的定义是否正确
     *
     * @param lstHeader
     */
    public static void verifyCmpHeader(List<CmpHeader> lstHeader) {
        // Beyond unique ids and names, each header is checked against the system headers in
        // CmpUtil._dftMeta. A system id may be reused only with its system name, and a system name
        // only with its id.
        if (ToolUtilities.isObjectEmpty(lstHeader)) {
            return;
        }
        Set<Integer> idSet = new TreeSet<Integer>();
        Set<String> nameSet = new TreeSet<String>();
        for (CmpHeader header : lstHeader) {
            header.verify();
            if (idSet.contains(header.getId())) {
                throw new RuntimeException(SrvRes.getString("Column id should not duplicate") + " : " + header.getId());
            }
            idSet.add(header.getId());
            if (nameSet.contains(header.getName())) {
                throw new RuntimeException(SrvRes.getString("Column name should not duplicate") + " : " + header.getName());
            }
            nameSet.add(header.getName());
            //判断与系统保留是否一致
            for (CmpHeader sysHeader : CmpUtil._dftMeta) {
                // For example, if a system header is id 1 named "name", then a user header with id
                // 1 named "title" fails the id check. Id 7 named "name" fails the name check. Id 1
                // named "name" passes both.
                if (sysHeader.getId() == header.getId() && !ToolUtilities.isStringEqual(sysHeader.getName(), header.getName())) {
                    throw new RuntimeException(SrvRes.getString("Column id is duplicated with system") + " : " + header.getName());
                }
                if (ToolUtilities.isStringEqual(sysHeader.getName(), header.getName()) && sysHeader.getId() != header.getId()) {
                    throw new RuntimeException(SrvRes.getString("Column name is duplicated with system") + " : " + header.getName());
                }
            }
        }
    }

    /**
     * Checks that ids and names are unique after each header's own verify(). A null or empty list
     * returns without error.
     */
    public static void verifyEHeader(List<PIMETableHeader> lstHeader) {
        if (ToolUtilities.isObjectEmpty(lstHeader)) {
            return;
        }
        Set<Integer> idSet = new TreeSet<Integer>();
        Set<String> nameSet = new TreeSet<String>();
        for (PIMETableHeader header : lstHeader) {
            header.verify();
            if (idSet.contains(header.getId())) {
                throw new RuntimeException(SrvRes.getString("Column id should not duplicate") + " : " + header.getId());
            }
            idSet.add(header.getId());
            if (nameSet.contains(header.getName())) {
                throw new RuntimeException(SrvRes.getString("Column name should not duplicate") + " : " + header.getName());
            }
            nameSet.add(header.getName());
        }
    }


    /**
     * Returns null for non-entity tags. The text after "BasicDBEntity=" is returned without
     * trimming, and it is empty when the tag is only the prefix.
     */
    public static String getDBEntityClass(String sExtType) {
        if (!isDBEntity(sExtType)) {
            return null;
        }
        return sExtType.substring(EXT_TYPE_DB_ENTITY_PREFIX.length());
    }

    /**
     * Inverse of getDBEntityClass and idempotent. "Order" gives "BasicDBEntity=Order", an
     * already-prefixed value comes back unchanged, and empty input gives null.
     */
    public static String getDBEntityType(String sEntityTypeClass) {
        if (ToolUtilities.isStringEmpty(sEntityTypeClass)) {
            return null;
        }
        if (sEntityTypeClass.startsWith(EXT_TYPE_DB_ENTITY_PREFIX)) {
            return sEntityTypeClass;
        }
        return EXT_TYPE_DB_ENTITY_PREFIX + sEntityTypeClass;
    }

    /**
     * Requires an exact match with "BasicFileEntity"; nothing may follow the tag.
     */
    public static boolean isFileEntity(String sExtType) {
        return ToolUtilities.isStringEqual(EXT_TYPE_FILE_ENTITY, sExtType);
    }

    public static boolean isEntity(String sExtType) {
        return isFileEntity(sExtType) || isDBEntity(sExtType);
    }

    public static boolean isBusinessName(String sExtType) {
        return ToolUtilities.isStringEqual(EXT_TYPE_BUSINESS_NAME, sExtType);
    }

    public static boolean isDynamicType(String sExtType) {
        return ToolUtilities.compareString(EXT_TYPE_DYNAMIC, sExtType) == 0;
    }

    public static boolean isAction(String sExtType) {
        return ToolUtilities.compareString(EXT_TYPE_ACTION, sExtType) == 0;
    }

    /**
     * Action and verify both count. getFactoryTypeIcon uses this check to give both the same icon.
     */
    public static boolean isActionOrVeirfy(String sExtType) {
        return isAction(sExtType) || ToolUtilities.compareString(EXT_TYPE_VERIFY, sExtType) == 0;
    }

    /**
     * Prefix match: "table" followed by any definition counts. "etable" and "gtable" do not,
     * because they do not start with "table".
     */
    public static boolean isTable(String sExtType) {
        return !ToolUtilities.isStringEmpty(sExtType) && sExtType.startsWith(EXT_TYPE_TABLE);
    }

    public static boolean isETable(String sExtType) {
        return !ToolUtilities.isStringEmpty(sExtType) && sExtType.startsWith(EXT_TYPE_ETABLE);
    }

    public static boolean isGTable(String sExtType) {
        return !ToolUtilities.isStringEmpty(sExtType) && sExtType.startsWith(EXT_TYPE_GTABLE);
    }

    public static boolean isFBom(String sExtType) {
        return !ToolUtilities.isStringEmpty(sExtType) && sExtType.startsWith(EXT_TYPE_FBOM);
    }

    public static boolean isDependPsm(String sExtType) {
        return !ToolUtilities.isStringEmpty(sExtType) && sExtType.startsWith(EXT_TYPE_DEPEND_PSM);
    }

    public static boolean isServer(String sExtType) {
        return !ToolUtilities.isStringEmpty(sExtType) && sExtType.startsWith(EXT_TYPE_SERVER);
    }

    public static boolean isDataStream(String sExtType) {
        return !ToolUtilities.isStringEmpty(sExtType) && sExtType.startsWith(EXT_TYPE_DATA_STREAMS);
    }

    public static boolean isJavaCode(String sExtType) {//是否是java代码
        return !ToolUtilities.isStringEmpty(sExtType) && sExtType.startsWith(EXT_TYPE_JAVA_CODE);
    }

    /**
     * Prefix match on "ds". preparePsmRC resolves a matching attribute's text as an environment
     * variable name to find its data source.
     */
    public static boolean isDS(String sExtType) {//是否是数据源
        return !ToolUtilities.isStringEmpty(sExtType) && sExtType.startsWith(EXT_TYPE_DS);
    }


    public static boolean isSelectPdcEnum(String sExtType) {//是否是选择框
        return !ToolUtilities.isStringEmpty(sExtType) && sExtType.startsWith(EXT_TYPE_SELECT_PDC_ENUM);
    }

    public static boolean isSelectPdcTable(String sExtType) {//是否是选择框
        return !ToolUtilities.isStringEmpty(sExtType) && sExtType.startsWith(EXT_TYPE_SELECT_PDC_TABLE);
    }

    /**
     * Uses the system class name of PIMBase. Subclasses pass their own class name through the
     * String constructor instead.
     */
    public PIMBase() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(PIMBase.class));
    }

    public PIMBase(String ClassName) throws McValidationException {
        super(ClassName);
    }

    /**
     * Returns an icon path for the first matching tag, checked in this order. DB entities get one
     * of two icons depending on isBasicDBEntity. Static, business-name, select and
     * data-stream-free unknown tags give null.
     */
    public static final String getFactoryTypeIcon(String sCustomerExtension) {
        if (PIMBase.isDBEntity(sCustomerExtension)) {
            if (PIMBase.isBasicDBEntity(sCustomerExtension)) {
                return "dfc/db_entity_16.png";
            } else {
                return "dfc/db_entity_user_16.png";
            }
        }
        if (PIMBase.isFileEntity(sCustomerExtension)) {
            return "dfc/file_entity_16.png";
        }
        if (PIMBase.isActionOrVeirfy(sCustomerExtension)) {
            return "dfc/action_16.png";
        }

        if (PIMBase.isDynamicType(sCustomerExtension)) {
            return "dfc/expression_16.png";
        }

        if (PIMBase.isTable(sCustomerExtension)) {
            return "dfc/table_16.png";
        }

        if (PIMBase.isETable(sCustomerExtension)) {
            return "dfc/table2_16.png";
        }
        if (PIMBase.isGTable(sCustomerExtension)) {
            return "dfc/gtable.png";
        }
        if (PIMBase.isDataStream(sCustomerExtension)) {
            return "dfc/interface.png";
        }
        if (PIMBase.isDS(sCustomerExtension)) {
            return "dfc/ds_16.png";
        }
        if (PIMBase.isJavaCode(sCustomerExtension)) {
            return "dev/java.png";
        }

        if (PIMBase.isFBom(sCustomerExtension)) {
            return "dfc/fbom.png";
        }

        if (PIMBase.isDependPsm(sCustomerExtension)) {
            return "dfc/pim.png";
        }

        if (PIMBase.isServer(sCustomerExtension)) {
            return "dfc/server.png";
        }
        return null;
    }


    /**
     * A single schema map shared by all PIMBase instances. It is built once from a clone of the
     * superclass map plus the attributes added below.
     */
    private static HashMap<String, AttributeType> nameTypesMap = null;

    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        // Under lock_, the first call copies the superclass schema and adds guid, flows, start
        // condition, env, PIM type, template and copy-tracking attributes, and FBom parameters.
        // Every caller then receives the same map instance, so changing it changes the schema for
        // all.
        synchronized (lock_) {
            if (nameTypesMap == null) {
                nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                try {
                    AttributeType attType = new AttributeType(s_GUID, "", "String", String.class,
                            1, 256, "guid", false, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    nameTypesMap.put(s_GUID, attType);

                    //流方程
                    nameTypesMap.put(attr_AllPeriodicFlowDef, new AttributeType(attr_AllPeriodicFlowDef,
                            "", "String", String.class, (String) null, (String) null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));

                    //运行前提条件
                    nameTypesMap.put(attr_StartCondition, new AttributeType(attr_StartCondition,
                            "", "String", String.class, (String) null, (String) null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));

                    //环境
                    AttributeType attEnv = new AttributeType(attr_Env, "",
                            "String", String.class, (String) null, "256", true, 1,
                            AttributeType.s_ATYPE_READ_WRITE);
                    nameTypesMap.put(attr_Env, attEnv);


                    //模型类型,0-普通模型，1 = 流模型,2=组件定义,3=数据库组件
                    nameTypesMap.put(attr_PIMType, new AttributeType(attr_PIMType, "0", "Integer",
                            Integer.class, null, null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));

                    //模板ID
                    AttributeType atypeTmplt = new AttributeType(attr_tmpltID, null, "String", String.class,
                            "0", "50", true, 1, AttributeType.s_ATYPE_READ_WRITE);
                    nameTypesMap.put(attr_tmpltID, atypeTmplt);

                    //从哪个模板拷贝而来
                    nameTypesMap.put(attr_copyFromPSM, new AttributeType(attr_copyFromPSM,
                            null, "ManagedData", String.class, 800L, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));
                    //父DFP
                    nameTypesMap.put(attr_parentDFP, new AttributeType(attr_parentDFP,
                            null, "ManagedData", String.class, 800L, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));
                    //拷贝而来的CoreFlow RDN
                    nameTypesMap.put(attr_copyInFlow, new AttributeType(attr_copyInFlow,
                            null, "ManagedData", String.class, 800L, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));
                    //拷贝序号
                    nameTypesMap.put(attr_copyIndex, new AttributeType(attr_copyIndex,
                            Default_Copy_Index + "", "Integer", Integer.class, null,
                            null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));
                    //拷贝数量
                    nameTypesMap.put(attr_copyCount, new AttributeType(attr_copyCount,
                            Default_Copy_Count + "", "Integer", Integer.class, null,
                            null, true, 1,
                            AttributeType.s_ATYPE_READ_WRITE));

                    //FBom参数
                    nameTypesMap.put(attr_FBomParaMap, new AttributeType(attr_FBomParaMap, "", "String",
                            String.class, (String) null, (String) null, true, 1, AttributeType.s_ATYPE_READ_WRITE));


                } catch (McValidationException e) {
                    // If any built-in AttributeType fails to construct, the stack trace is printed
                    // and the JVM exits with status 2.
                    e.printStackTrace();
                    System.exit(2);
                }
            }
            return nameTypesMap;
        }
    }

    private static HashSet<String> m_excludesTemplateAttrNames = null;

    /**
     * 得到不需要拷贝的属性列表
     */
    @Override
    public HashSet<String> excludesTemplateAttrNames() {
        // Double-checked under lock_. The superclass set is cloned, then the guid, the template id
        // and the copy-tracking attributes are added. A copy made from a template therefore gets
        // none of these values from its source.
        if (m_excludesTemplateAttrNames == null) {
            synchronized (lock_) {
                if (m_excludesTemplateAttrNames == null) {
                    m_excludesTemplateAttrNames = (HashSet<String>) super.excludesTemplateAttrNames().clone();
                    m_excludesTemplateAttrNames.add(s_GUID);
                    m_excludesTemplateAttrNames.add(attr_tmpltID);
                    m_excludesTemplateAttrNames.add(attr_copyInFlow);
                    m_excludesTemplateAttrNames.add(attr_parentDFP);
                    m_excludesTemplateAttrNames.add(attr_copyFromPSM);
                    m_excludesTemplateAttrNames.add(attr_copyIndex);
                    m_excludesTemplateAttrNames.add(attr_copyCount);
                }
            }
        }
        return m_excludesTemplateAttrNames;
    }

    /**
     * 此元模型允许的父类名称
     *
     * @return
     */
    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    /**
     * Built once under lock_ and shared. It lists four allowed parents: one entry with a null
     * class name, DFP, DFPatternRoot and DCoreRoot, all as compositions. Only DCoreRoot uses
     * Integer.MAX_VALUE instead of -1 as its third argument.
     */
    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, -1, RelationShipType.getComposition()));
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForSysteMO(DFP.class), 1, -1, RelationShipType.getComposition()));
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForSysteMO(DFPatternRoot.class), 1, -1, RelationShipType.getComposition()));
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForSysteMO(DCoreRoot.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

    /**
     * 得到相关联的类名，在保存定义时，必须保证特定关联关系的相应对象的存在<br>
     * 相关对象包括：
     * 1、当前即将保存对象的子对象
     * 2、当前即将保存对象的依赖对象，这些依赖必须是能够唯一确定的依赖，典型的如：流方程->运行池<->组件定义
     *
     * @return
     * @throws McValidationException
     */
    public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
        // Built once under lock_. It declares dependencies on other PIMBase objects and on
        // DCoreRoot, and a weak dependency on FBom, each with Integer.MAX_VALUE bounds.
        synchronized (lock_) {
            if (relateToClasses == null) {
                relateToClasses = new LinkedList<>();
                relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(PIMBase.class), Integer.MAX_VALUE, Integer.MAX_VALUE, RelationShipType.getDependency()));
                relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCoreRoot.class), Integer.MAX_VALUE, Integer.MAX_VALUE, RelationShipType.getDependency()));
                relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(FBom.class), Integer.MAX_VALUE, Integer.MAX_VALUE, RelationShipType.getWeakDependency()));
            }
            return relateToClasses;
        }
    }

    /**
     * 唯一索引列表
     *
     * @return
     */
    protected static ArrayList<ArrayList<String>> unqueIndexs = null;

    /**
     * Returns one unique index made of guid alone, so two objects with the same guid conflict. The
     * list is created once and shared.
     */
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<ArrayList<String>>();
                ArrayList<String> subList1 = new ArrayList<String>();
                subList1.add(s_GUID);
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }

    /**
     * 索引列表
     *
     * @return
     */
    private static List<List<String>> indexList = null;

    /**
     * Three indexes, built once: (PDN, guid), (copyFromPSM, copyInFlow) and (tmpltID, copyInFlow).
     */
    public List<List<String>> getIndexList() {
        synchronized (lock_) {
            if (indexList == null) {
                indexList = new ArrayList<List<String>>();
                ArrayList<String> index1 = new ArrayList<String>();
                index1.add("PDN");
                index1.add(s_GUID);
                indexList.add(index1);

                ArrayList<String> index2 = new ArrayList<String>();
                index2.add(PIMBase.attr_copyFromPSM);
                index2.add(PIMBase.attr_copyInFlow);
                indexList.add(index2);

                ArrayList<String> index3 = new ArrayList<String>();
                index3.add(PIMBase.attr_tmpltID);
                index3.add(PIMBase.attr_copyInFlow);
                indexList.add(index3);
            }
            return indexList;
        }
    }

    protected static List<String> _listDistinctAttr = null;

    /**
     * These brackets delimit the job name in pool names of the form guid<job>. verifyGUID and
     * verifyJobName reject both characters, so parsing with lastIndexOf stays unambiguous.
     */
    public static final String PoolName_Left = "<";
    public static final String PoolName_Right = ">";

    /**
     * Synchronized on the class, not on lock_. It lazily creates a shared list containing guid,
     * which getDistingualishQueryList returns.
     */
    public synchronized static List<String> getDistinctAttrList() {
        if (_listDistinctAttr == null) {
            _listDistinctAttr = new ArrayList<String>();
            _listDistinctAttr.add(s_GUID);
        }
        return _listDistinctAttr;
    }

    public List<String> getDistingualishQueryList() {
        return getDistinctAttrList();
    }

    /**
     * Returns the second element of MDUtil.queryDistingualish. A result with fewer than two
     * elements throws IndexOutOfBoundsException.
     */
    public static String getNameFromDistingualishID(String distID) {
        ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
        return lstS.get(1);
    }

    /**
     * Reads through MDUtil.getAttrString with a null default. Unlike the instance getGUID, it does
     * not call toString on the attribute directly.
     */
    public static String getGUID(ManagedData psm) {
        return MDUtil.getAttrString(psm, s_GUID, null);
    }

    /**
     * The value is validated before it is set, so a rejected guid leaves the attribute unchanged
     * and throws McValidationException.
     */
    public static void setGUID(ManagedData psm, String guid) throws McValidationException {
        verifyGUID(guid);
        psm.setAttribute(s_GUID, guid);
    }

    /**
     * 得到Pool的唯一名称
     *
     * @param psm
     * @param sJobName
     * @return
     */
    public static String getPoolName(ManagedData psm, String sJobName) {
        return getPoolName(getGUID(psm), sJobName);
    }

    /**
     * Concatenates the guid and the job name. For example, guid "g1" and job "MainJob" give
     * "g1<MainJob>". A null guid gives "null<MainJob>".
     */
    public static String getPoolName(String psmGuid, String sJobName) {
        return psmGuid + PoolName_Left + sJobName + PoolName_Right;
    }

    /**
     * Inverse of getPoolName, using the last brackets found. "g1<MainJob>" gives "g1". A name
     * without a well-ordered bracket pair, such as "abc", gives "". Null input is returned as
     * null.
     */
    public static String getGuidByPoolName(String poolName) {
        if (poolName == null) {
            return poolName;
        }
        int posLeft = poolName.lastIndexOf(PoolName_Left);
        int posRight = poolName.lastIndexOf(PoolName_Right);
        if (posLeft >= 0 && posRight >= 0 && posRight > posLeft) {
            return poolName.substring(0, posLeft);
        } else {
            return "";
        }
    }

    /**
     * Takes the text between the last "<" and the last ">". "g1<MainJob>" gives "MainJob", and a
     * name without a valid pair gives "". There is no null check before lastIndexOf.
     */
    public static String getJobNameByPoolName(String poolName) {
        int p1 = poolName.lastIndexOf(PoolName_Left);
        int p2 = poolName.lastIndexOf(PoolName_Right);
        if (p1 >= 0 && p2 >= 0 && p2 > p1) {
            return poolName.substring(p1 + 1, p2);
        } else {
            return "";
        }
    }

    public String getGuid() {
        return getGUID();
    }

    /**
     * Calls toString on getAttribute(s_GUID) directly. preparePsmRC and getPoolName use the static
     * getGUID instead, which goes through MDUtil.getAttrString.
     */
    public String getGUID() {
        return getAttribute(s_GUID).toString();
    }

    public void setGUID(String sGUID) throws McValidationException {
        setGUID(this, sGUID);
    }

    public String getEnv() {
        return getAttribute(attr_Env).toString();
    }

    /**
     * 初始化设置
     *
     * @param sEnv
     * @throws McValidationException
     */
    public void setEnv(String sEnv) throws McValidationException {
        setAttribute(attr_Env, sEnv);
    }

    public static void setEnv(ManagedData psm, String sEnv) throws McValidationException {
        psm.setAttribute(attr_Env, sEnv);
    }

    /**
     * Returns "" when the env attribute is null or not valid, so callers such as getEnvByPsm in
     * preparePsmRC receive a string, not null.
     */
    public static String getEnv(ManagedData psm) {
        MOFMOAttribute attr = psm.getAttribute(attr_Env);
        if (attr != null && attr.isValid()) {
            return psm.getAttribute(attr_Env).toString();
        } else {
            return "";
        }
    }

    /**
     * 得到所有PeriodicFlowDef
     *
     * @return
     */
    public String getAllPeriodicFlowDef() {
        // Reads through the static getAllFlowString, which catches any Throwable and returns "".
        return getAllFlowString(this);
    }

    /**
     * 设置所有的流，这里所有流即代表所有以前旧结构流与新结构流的合集
     *
     * @param sXml
     */
    public void setAllPeriodicFlowDef(String sXml) throws McValidationException {
        setAttribute(attr_AllPeriodicFlowDef, sXml);
    }

    public static void setAllPeriodicFlowDef(ManagedData psm, String sXml) throws McValidationException {
        psm.setAttribute(attr_AllPeriodicFlowDef, sXml);
    }

    /**
     * 设置所有的运行前提条件，这里所有流即代表所有以前旧结构流与新结构流的合集
     *
     * @param sXml
     */
    public void setAllStartCondition(String sXml) throws McValidationException {
        setAllStartCondition(this, sXml);
    }

    public static void setAllStartCondition(ManagedData psm, String sXml) throws McValidationException {
        psm.setAttribute(attr_StartCondition, sXml);
    }

    /**
     * 得到PSM中的所有Flow，返回一个 name-Xml 的映射
     *
     * @param psm
     * @return
     * @throws Exception
     */
    public static Map<String, String> getAllFlow(ManagedData psm) throws Exception {
        String sXml = getAllFlowString(psm);
        return getFlowMap(sXml);
    }

    /**
     * Catches any Throwable, for example from a missing attribute whose toString fails, and
     * returns "". So callers cannot tell "no flows" apart from "unreadable".
     */
    public static String getAllFlowString(ManagedData psm) {
        try {
            return ToolUtilities.getString(psm.getAttribute(attr_AllPeriodicFlowDef).toString(), "");
        } catch (Throwable err) {
            return "";
        }
    }

    public static String getAllStartConditionString(ManagedData psm) {
        try {
            return ToolUtilities.getString(psm.getAttribute(attr_StartCondition).toString(), "");
        } catch (Throwable err) {
            return "";
        }
    }

    /**
     * Read-modify-write. An existing condition with the same job name is replaced. All conditions
     * are then rewritten in TreeMap name order.
     */
    public static void addStartCondition(ManagedData psm, String sJobName, String sCondXml) throws Exception {
        String sXml = getAllStartConditionString(psm);
        Map<String, String> map = getAllStartCondStringMap(sXml);
        map.put(sJobName, sCondXml); // flow
        String sAllFlow = PIMBase.combineStartConditionXml(map);
        PIMBase.setAllStartCondition(psm, sAllFlow);
    }

    /**
     * Each condition XML is loaded through PureXmlDPILoader.loadOneConfig. Conditions that load as
     * null are left out. Keys come back sorted by job name.
     */
    public static Map<String, DataProcessorIntf> getAllStartCondition(ManagedData psm) throws Exception {
        Map<String, DataProcessorIntf> mapReturn = new TreeMap<String, DataProcessorIntf>();
        Map<String, String> allFlows = getAllStartCondStringMap(getAllStartConditionString(psm));
        for (String flowName : allFlows.keySet()) {
            String sXml = allFlows.get(flowName);
            PureXmlDPILoader loader = new PureXmlDPILoader();
            DataProcessorIntf cond = loader.loadOneConfig(sXml);
            if (cond == null) {
                continue;
            }
            mapReturn.put(flowName, cond);
        }
        return mapReturn;
    }

    /**
     * 得到所有Job，返回Job名-Job的映射
     *
     * @param psm
     * @return
     * @throws Exception
     */
    public static Map<String, TJob_Flow> getAllJobFlows(ManagedData psm) throws Exception {
        // A PsmJobLoader is created for each flow name found by getAllFlow, and the result is cast
        // to TJob_Flow. Flows that load as null are left out of the returned TreeMap.
        Map<String, TJob_Flow> mapReturn = new TreeMap<String, TJob_Flow>();
        Map<String, String> allFlows = getAllFlow(psm);
        for (String flowName : allFlows.keySet()) {
            PsmJobLoader loader = new PsmJobLoader(flowName, psm);
            TJob_Flow job = (TJob_Flow) loader.loadOneConfig();
            if (job == null) {
                continue;
            }
            mapReturn.put(flowName, job);
        }
        return mapReturn;
    }

    public static void verifyRenameJob(ManagedData psm, String orgJobName, String newJobName) throws Exception {
        Map<String, String> map = new TreeMap<String, String>();
        map.put(orgJobName, newJobName);
        verifyRenameJob(psm, map);
    }

    /**
     * 检查是否可以重命名
     *
     * @param psm
     * @param jobRenames
     * @throws Exception
     */
    public static void verifyRenameJob(ManagedData psm, Map<String, String> jobRenames) throws Exception {
        // Every rename is checked against the jobs as they are now, not against earlier renames in
        // the same map. So swapping A and B fails, because B already exists. For example, with
        // jobs {MainJob, Load}: Load to MainJob is rejected as a duplicate, and X to Y as a
        // missing original.
        if (ToolUtilities.isObjectEmpty(jobRenames)) {
            return;
        }
        // 首先要查看重命名后的新job名称是否合法
        Map<String, TJob_Flow> mapJobs = getAllJobFlows(psm);
        for (Entry<String, String> entry : jobRenames.entrySet()) {
            String sOrgName = entry.getKey();
            String sNewName = entry.getValue();
            verifyJobName(sNewName, true);//需要用户主动修改为别的名字
            // The new name is validated before the old one is looked up. So an invalid new name is
            // reported even when the original job is also missing.
            if (mapJobs == null || !mapJobs.containsKey(sOrgName)) {
                // 老job必须存在
                throw new Exception(SrvRes.getStringWithParam("ERROR_RENAME_JOB_LOST_ORIGINAL_JOB", new Object[]{sOrgName, sNewName}));
            }
            //主动修改是不让改成已经存在的
            if (mapJobs.containsKey(sNewName)) {
                // 新名称不可以与老的重复
                throw new Exception(SrvRes.getStringWithParam("ERROR_RENAME_JOB_DUPLICATED", new Object[]{sOrgName, sNewName, sNewName}));
            }
        }
    }

    /**
     * 给某个Job职称一个新名称
     *
     * @param psm       ManagedData
     * @param orgJobName 老Job名
     * @param newJobName 新Job名
     * @return ManagedData
     * @throws Exception
     */
    public static ManagedData renameJob(ManagedData psm, String orgJobName, String newJobName) throws Exception {
        // After validation the model is cloned, and only the clone is edited and returned. The
        // object passed in keeps its flows and conditions.
        verifyRenameJob(psm, orgJobName, newJobName);
        psm = (ManagedData) psm.clone();
        Map<String, TJob_Flow> mapJobs = getAllJobFlows(psm);
        // 得到老的Job
        TJob_Flow oldJob = mapJobs.get(orgJobName);
        //重命名旧job
        oldJob.setName(newJobName);
        oldJob.setDesc(newJobName);
        //重置map
        mapJobs.put(newJobName, oldJob);
        // The renamed job is put under its new name before the old key is removed. verifyRenameJob
        // has already ensured that the new key is unused, so nothing is overwritten.
        mapJobs.remove(orgJobName);

        //保存
        combinJobIntoPSM(psm, new ArrayList<>(mapJobs.values()));

        // 处理StartCondition中的内容。
        Map<String, DataProcessorIntf> mapStartCondition = getAllStartCondition(psm);
        // 得到老的StartCondition
        DataProcessorIntf oldStartDpi = mapStartCondition.get(orgJobName);
        // Start conditions are optional. The condition attribute is rewritten only when the
        // renamed job had one; otherwise it is left as it was.
        if (oldStartDpi != null) {
            //重命名旧job
            oldStartDpi.setName(newJobName);
            oldStartDpi.setDesc(newJobName);
            //重置map
            mapStartCondition.put(newJobName, oldStartDpi);
            mapStartCondition.remove(orgJobName);

            //保存
            String sCondXml = PIMBase.combineStartCondition(mapStartCondition);
            PIMBase.setAllStartCondition(psm, sCondXml);
        }

        return psm;
    }

    /**
     * 依据Job名称，得到
     *
     * @param psm
     * @param sJobName
     * @return
     * @throws Exception
     */
    public static TJob_Flow getJobFlow(ManagedData psm, String sJobName) throws Exception {
        // Loads every job in the model to return a single one. Empty names give null without
        // parsing.
        if (ToolUtilities.isStringEmpty(sJobName)) {
            return null;
        }
        Map<String, TJob_Flow> allJobs = getAllJobFlows(psm);
        return allJobs == null ? null : allJobs.get(sJobName);
    }

    /**
     * 根据RC和JobName，并强制要求得到指定名称的运行Job（一般来讲RC都是针对某一MainJob开启的）
     *
     * @param rc
     * @param jobName
     * @param force
     * @return
     * @throws Exception
     */
    public static TJob_Flow getJobFromRC(TRuntimeContext rc, String jobName, boolean force) throws Exception {
        // The model comes from the MOD parameter of the context. With force, an absent model or
        // job throws; without it, both give null.
        ManagedData psm = getPSMFromRC(rc);
        if (psm != null) {
            TJob_Flow job = PIMBase.getJobFlow(psm, jobName);
            if (job != null) {
                return job;
            }
            if (force) {
                throw new Exception(String.format(SrvRes.getString("error_run_pool_with_invalid_job"), jobName));
            }
        } else {
            if (force) {
                throw new Exception(SrvRes.getString("Null PSM is found in RC"));
            }
        }
        return null;
    }

    /**
     * Only TSparkJob instances are reported as "stream flow"; every other job, and null, gives
     * null.
     */
    public static String getFlowType_ForJob(TJob job) {
        if (job == null) {
            return null;
        } else {
            if (job instanceof TSparkJob) {
                return "stream flow";
            }
        }
        return null;
    }

    /**
     * 设置运行池的ID（设置为psmRDN，是因为RDN都不重复，可以直接到目录树上找过去）
     *
     * @param psmJob
     * @param sPoolDN
     * @param sPoolName
     */
    public static void setJobPoolRDN(TJob psmJob, String sPoolDN, String sPoolName) {
        // Stores the pool DN in the job's name and the pool name in its description.
        psmJob.setName(sPoolDN);
        psmJob.setDesc(sPoolName);
    }

    public static DataProcessorIntf getStartCondition(ManagedData psm, String sJobName) throws Exception {
        if (ToolUtilities.isStringEmpty(sJobName)) {
            return null;
        }
        Map<String, DataProcessorIntf> allConds = getAllStartCondition(psm);
        return allConds == null ? null : allConds.get(sJobName);
    }

    public static String getStartConditionXml(ManagedData psm, String sJobName) throws Exception {
        if (ToolUtilities.isStringEmpty(sJobName)) {
            return null;
        }
        Map<String, String> allConds = getAllStartCondStringMap(getAllStartConditionString(psm));
        return allConds == null ? null : allConds.get(sJobName);
    }

    public static boolean hasJob(ManagedData psm, String sJobName) {
        // Any exception while parsing the flows counts as "no such job". Malformed flow XML
        // therefore reads as false instead of failing.
        if (ToolUtilities.isStringEmpty(getAllFlowString(psm)) || ToolUtilities.isStringEmpty(sJobName)) {
            return false;
        }
        try {
            String sJobXml = PIMBase.getFlowXml(psm, sJobName);
            if (!ToolUtilities.isStringEmpty(sJobXml)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception exp) {
            return false;
        }
    }

    public static boolean hasStartCondition(ManagedData psm, String sJobName) {
        if (ToolUtilities.isStringEmpty(getAllStartConditionString(psm)) || ToolUtilities.isStringEmpty(sJobName)) {
            return false;
        }
        try {
            String sStartCond = PIMBase.getStartConditionXml(psm, sJobName);
            if (!ToolUtilities.isStringEmpty(sStartCond)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception exp) {
            return false;
        }
    }

    /**
     * 得到某一个流的定义
     *
     * @param psm
     * @param sJobName
     * @return
     * @throws Exception
     */
    public static String getFlowXml(ManagedData psm, String sJobName) throws Exception {
        if (ToolUtilities.isStringEmpty(sJobName)) {
            return null;
        }
        String sXml = getAllFlowString(psm);
        Map<String, String> map = getFlowMap(sXml);
        return map.get(sJobName);
    }

    /**
     * 增加一个新Flow
     *
     * @param psm
     * @param sJobName
     * @param sFlowXml
     * @throws Exception
     */
    public static void addFlow(ManagedData psm, String sJobName, String sFlowXml) throws Exception {
        // Applies verifyJobName without user-defined rules, so the reserved names EntryJob and
        // ExitJob are accepted here. A flow with the same name is replaced, and all flows are
        // rewritten.
        verifyJobName(sJobName, false);
        String sXml = getAllFlowString(psm);
        Map<String, String> map = getFlowMap(sXml);
        map.put(sJobName, sFlowXml); // flow
        String sAllFlow = PIMBase.combineFlowXml(map);
        psm.setAttribute(attr_AllPeriodicFlowDef, sAllFlow);
    }

    /**
     * 从All_Flow中拆分出单个Flow
     *
     * @param sAllFlowXml
     * @return
     * @throws Exception
     */
    protected static Map<String, String> getFlowMap(String sAllFlowXml) throws Exception {
        // Accepts two layouts and collects both. In the old layout, each processsor element is
        // wrapped in a <flow> element under the root; in the new layout, processsor elements sit
        // directly under the root. Old entries are collected first, so a new-layout entry with the
        // same name wins in the map.
        Map<String, String> mapReturn = new TreeMap<String, String>();
        if (ToolUtilities.isStringEmpty(sAllFlowXml)) {
            return mapReturn;
        }
        List<Element> lstFlows = new ArrayList<Element>();
        Element eleRoot = ToolUtilities.xmlString2Dom4j(sAllFlowXml);
        List<Element> lstOldEle = eleRoot.elements("flow"); //取回旧结构流中的元素
        if (lstOldEle != null) {
            for (Element ele : lstOldEle) {
                List flows = ele.elements();
                for (Object eleFlow : flows) {
                    if (eleFlow instanceof Element) {
                        // Only children named exactly "processsor" are taken. Other children of a
                        // <flow> wrapper are ignored.
                        if (ToolUtilities.isStringEqual(((Element) eleFlow).getName(), "processsor")) {
                            lstFlows.add((Element) eleFlow);
                        }
                    }
                }
            }
        }
        lstFlows.addAll(eleRoot.elements("processsor"));// 取回新结构流中的元素
        for (Element ele : lstFlows) {
            // The map key is the processsor's own name attribute, not the name on the wrapper
            // written by combineFlowXml. The two must agree, or the job will read back under a
            // different name.
            String sFlowName = ele.attributeValue("name");
            if (ToolUtilities.isStringEmpty(sFlowName)) {
                throw new RuntimeException("Flow name should not be empty");
            }
            String sFlowXml = ToolUtilities.xmlDom4j2String(ele);
            mapReturn.put(sFlowName, sFlowXml);
        }
        return mapReturn;
    }

    /**
     * Walks the XML the same way getFlowMap does, but maps each flow name to the processsor's
     * class attribute, which is null when the attribute is absent.
     */
    public static Map<String, String> getAllFlowTypes(String sAllFlowXml) throws Exception {
        Map<String, String> mapReturn = new TreeMap<String, String>();
        if (ToolUtilities.isStringEmpty(sAllFlowXml)) {
            return mapReturn;
        }
        List<Element> lstFlows = new ArrayList<Element>();
        Element eleRoot = ToolUtilities.xmlString2Dom4j(sAllFlowXml);
        List<Element> lstOldEle = eleRoot.elements("flow"); //取回旧结构流中的元素
        if (lstOldEle != null) {
            for (Element ele : lstOldEle) {
                List flows = ele.elements();
                for (Object eleFlow : flows) {
                    if (eleFlow instanceof Element) {
                        if (ToolUtilities.isStringEqual(((Element) eleFlow).getName(), "processsor")) {
                            lstFlows.add((Element) eleFlow);
                        }
                    }
                }
            }
        }
        lstFlows.addAll(eleRoot.elements("processsor"));// 取回新结构流中的元素
        for (Element ele : lstFlows) {
            String sFlowName = ele.attributeValue("name");
            if (ToolUtilities.isStringEmpty(sFlowName)) {
                throw new RuntimeException("Flow name should not be empty");
            }
            String sFlowClass = ele.attributeValue("class");
            mapReturn.put(sFlowName, sFlowClass);
        }
        return mapReturn;
    }

    /**
     * Same two-layout walk as getFlowMap, with <condition> as the old-layout wrapper. A processsor
     * without a name throws RuntimeException.
     */
    public static Map<String, String> getAllStartCondStringMap(String sAllCondXml) throws Exception {
        Map<String, String> mapReturn = new TreeMap<String, String>();
        if (ToolUtilities.isStringEmpty(sAllCondXml)) {
            return mapReturn;
        }
        List<Element> lstFlows = new ArrayList<Element>();
        Element eleRoot = ToolUtilities.xmlString2Dom4j(sAllCondXml);
        List<Element> lstOldEle = eleRoot.elements("condition"); //取回旧结构流中的元素
        if (lstOldEle != null) {
            for (Element ele : lstOldEle) {
                List flows = ele.elements();
                for (Object eleFlow : flows) {
                    if (eleFlow instanceof Element) {
                        if (ToolUtilities.isStringEqual(((Element) eleFlow).getName(), "processsor")) {
                            lstFlows.add((Element) eleFlow);
                        }
                    }
                }
            }
        }
        lstFlows.addAll(eleRoot.elements("processsor"));// 取回新结构流中的元素
        for (Element ele : lstFlows) {
            String sFlowName = ele.attributeValue("name");
            if (ToolUtilities.isStringEmpty(sFlowName)) {
                throw new RuntimeException("Flow name should not be empty");
            }
            String sFlowXml = ToolUtilities.xmlDom4j2String(ele);
            mapReturn.put(sFlowName, sFlowXml);
        }
        return mapReturn;
    }

    /**
     * 将多个Flow合并为一个XML
     *
     * @param mapAllFlow
     * @return
     */
    public static String combineFlowXml(Map<String, String> mapAllFlow) {
        // A null or empty map gives "", not an empty <flow_list>. For example, {A: x} gives
        // "<flow_list>\n<flow name=\"A\">\nx\n</flow>\n</flow_list>".
        if (mapAllFlow == null || mapAllFlow.isEmpty()) {
            return "";
        }
        String sAllXml = "<flow_list>";
        for (Entry<String, String> entry : mapAllFlow.entrySet()) {
            String sName = entry.getKey();
            String sXml = entry.getValue();
            // The name is inserted raw into an attribute value. verifyJobName's XML test is what
            // keeps quotes or ampersands out of job names.
            sAllXml += "\n<flow name=\"" + sName + "\">";
            sAllXml += "\n" + sXml;
            sAllXml += "\n</flow>";
        }
        sAllXml += "\n</flow_list>";
        return sAllXml;
    }

    /**
     * Each condition is serialized through saveXML and xmlElement2String. Entries are re-sorted by
     * name through the TreeMap before they are combined.
     */
    public static String combineStartCondition(Map<String, DataProcessorIntf> mapAllCond) throws Exception {
        Map<String, String> allXml = new TreeMap<String, String>();
        if (!ToolUtilities.isObjectEmpty(mapAllCond)) {
            for (Entry<String, DataProcessorIntf> entry : mapAllCond.entrySet()) {
                String name = entry.getKey();
                DataProcessorIntf dpi = entry.getValue();
                allXml.put(name, ToolUtilities.xmlElement2String(dpi.saveXML()));
            }
        }
        return combineStartConditionXml(allXml);
    }

    /**
     * Only a null or empty map gives "". If every entry has empty XML, the result is an empty
     * "<condition_list>\n</condition_list>".
     */
    public static String combineStartConditionXml(Map<String, String> mapAllCond) {
        if (mapAllCond == null || mapAllCond.isEmpty()) {
            return "";
        }
        String sAllXml = "<condition_list>";
        for (Entry<String, String> entry : mapAllCond.entrySet()) {
            String sJobName = entry.getKey();
            String sXml = entry.getValue();
            // Conditions with empty XML are dropped, so storing "" for a job removes its condition
            // on the next rebuild.
            if (ToolUtilities.isStringEmpty(sXml)) {
                continue;
            }
            sAllXml += "\n<condition name=\"" + sJobName + "\">";
            sAllXml += "\n" + sXml;
            sAllXml += "\n</condition>";
        }
        sAllXml += "\n</condition_list>";
        return sAllXml;
    }

    static Set<String> _setHiddenAttr = null;

    /**
     * 得到不向组件暴露RC的属性列表
     *
     * @return
     */
    public synchronized static Set<String> getHiddenAttr() {
        // Synchronized on the class. It builds, once, the set of attribute names that
        // isAttrVisible reports as hidden. The set includes ownership ids, flow and condition XML,
        // type and copy tracking, and lock/flag fields.
        if (_setHiddenAttr == null) {
            _setHiddenAttr = new HashSet<String>();
            _setHiddenAttr.add("SMDomainID");//domain ID
            _setHiddenAttr.add("SMUserID");//user ID
            _setHiddenAttr.add(attr_AllPeriodicFlowDef);//运行流
            _setHiddenAttr.add(attr_StartCondition);//运行流需要满足的条件
            _setHiddenAttr.add(attr_PIMType);//模型类型
            _setHiddenAttr.add(attr_tmpltID);
            _setHiddenAttr.add(attr_parentDFP);
            _setHiddenAttr.add(attr_copyFromPSM);
            _setHiddenAttr.add(attr_copyInFlow);
            _setHiddenAttr.add(attr_copyIndex);
            _setHiddenAttr.add(attr_copyCount);
            _setHiddenAttr.add(attr_FBomParaMap);
            _setHiddenAttr.add("dependPSM");

            _setHiddenAttr.add("_checkOutTime");
            _setHiddenAttr.add("_lockType");
            _setHiddenAttr.add("_deleteFlag");
            _setHiddenAttr.add("_modifyFlag");
            _setHiddenAttr.add("_createFlag");

            _setHiddenAttr.add("internal");
            _setHiddenAttr.add("output");
            _setHiddenAttr.add("inputMap");
            _setHiddenAttr.add("outputMap");

            _setHiddenAttr.add("InputMetaTool");
            _setHiddenAttr.add("OutputMetaTool");
            _setHiddenAttr.add("VerifyMetaTool");
            _setHiddenAttr.add("VerifyResult");
            _setHiddenAttr.add("CmpSQL");

            _setHiddenAttr.add("viewMap");
            _setHiddenAttr.add("output");
            _setHiddenAttr.add("internal");
            _setHiddenAttr.add("sqlOfClear");


        }
        return _setHiddenAttr;
    }

    public static boolean isAttrVisible(String sAttrName) {
        return !getHiddenAttr().contains(sAttrName);
    }

    static Set<String> _setFixedAttr = null;

    /**
     * 能够用于RC中固定
     *
     * @return
     */
    public static synchronized Set<String> getFixedAttr() {
        // The union of the schema attribute names of PIMBase, CPIMBase, SCmpBase, PsmMirror and
        // DFP. Each class is instantiated once to read its getAttributeNameTypes keys.
        if (_setFixedAttr == null) {
            _setFixedAttr = new HashSet<String>();
            try {
                _setFixedAttr.addAll(new PIMBase().getAttributeNameTypes().keySet());
                _setFixedAttr.addAll(new CPIMBase().getAttributeNameTypes().keySet());
                _setFixedAttr.addAll(new SCmpBase().getAttributeNameTypes().keySet());
                _setFixedAttr.addAll(new PsmMirror().getAttributeNameTypes().keySet());
                _setFixedAttr.addAll(new DFP().getAttributeNameTypes().keySet());
            } catch (McValidationException exp) {
                //这种情况不会发生！！！
                throw new RuntimeException("Failed to init fix attribute cache");
            }
        }
        return _setFixedAttr;
    }


    public static boolean isAttrFixed(String sAttrName) {
        return getFixedAttr().contains(sAttrName);
    }


    /*------------------------以下产生PSM和MOD的RC变量 begin----------------------------------------*/

    /**
     * 用于SubjectView中提供Subject的上下文，如day、time等
     */
    public final static String SV_PSM_SUBJECT = "$SV_PSM_SUBJECT$";
    /**
     * 用于JOB中保存PSM对象本身
     */
    public final static String PSM = "$PSM$";
    public final static String PSM_RC_RDN = "$PSM_RDN$";
    /**
     * A PSM context name is the prefix, the attribute name and the suffix. For example, attribute
     * "env" becomes "$PSM_env$"; getFullModRcName gives "$MOD_env$".
     */
    public final static String PSM_RC_REFIX = "$PSM_";
    public final static String PSM_RC_NED = "$";

    /**
     * 用于SubjectView中提供Subject的上下文，如day、time等
     */
    public final static String SV_MOD_SUBJECT = "$SV_MOD_SUBJECT$";
    /**
     * 用于JOB中保存MOD对象本身
     */
    public final static String MOD = "$MOD$";
    public final static String MOD_RC_RDN = "$MOD_RDN$";
    public final static String MOD_RC_REFIX = "$MOD_";
    public final static String MOD_RC_NED = "$";

    /**
     * 模板库的DFP上下文，有宏变量的信息
     */
    public final static String DFP_CONTEXT = "$DFP_CONTEXT$";

    /**
     * FBom的结果（如果有的话）
     */
    public final static String FBOM_RESULT_RC_PREFIX = "$FBOM_RS_";
    public final static String FBOM_RESULT_RC_NED = "$";

    /**
     * preparePsmRC publishes every attribute value twice, under the name built here and under the
     * matching MOD form.
     */
    public static String getFullPsmRCName(String sAttrName) {
        return PSM_RC_REFIX + sAttrName + PSM_RC_NED;
    }

    public static String getFullModRcName(String sAttrName) {
        return MOD_RC_REFIX + sAttrName + MOD_RC_NED;
    }

    public static String getFBomResultRCName(String sAttrName) {
        return FBOM_RESULT_RC_PREFIX + sAttrName + FBOM_RESULT_RC_NED;
    }


    /**
     * True when the name starts with "$PSM_" and ends with "$". "$PSM$" does not match, but
     * "$PSM_RDN$" does, so getAttrNameByPsmRC turns it into "RDN".
     */
    public static boolean isPsmRC(String psmRcName) {
        if (ToolUtilities.isStringEmpty(psmRcName)) {
            return false;
        }
        return psmRcName.indexOf(PSM_RC_REFIX) == 0 && psmRcName.endsWith(PSM_RC_NED);
    }

    public static boolean isModRC(String psmRcName) {
        if (ToolUtilities.isStringEmpty(psmRcName)) {
            return false;
        }
        return psmRcName.indexOf(MOD_RC_REFIX) == 0 && psmRcName.endsWith(MOD_RC_NED);
    }

    /**
     * 从RC变量名中取出PSM的属性名
     *
     * @param psmRcName
     * @return
     */
    public static String getAttrNameByPsmRC(String psmRcName) {
        // Cuts the prefix and one trailing character, which relies on the one-character "$"
        // suffix. "$MOD_env$" gives "env", and any other name is returned unchanged.
        if (PIMBase.isPsmRC(psmRcName)) {
            return psmRcName.substring(PSM_RC_REFIX.length(), psmRcName.length() - 1);
        } else if (PIMBase.isModRC(psmRcName)) {
            return psmRcName.substring(MOD_RC_REFIX.length(), psmRcName.length() - 1);
        }
        return psmRcName;
    }

    /**
     * Reads the MOD parameter. preparePsmRC stores the same object under both PSM and MOD, so
     * either key would return it.
     */
    public static ManagedData getPSMFromRC(TRuntimeContext RC) {
        return (ManagedData) RC.getGlobalParam(MOD);
    }

    /**
     * Delegates with isNeedBasicEnvParams set to true.
     */
    public static TRuntimeContext preparePsmRC(TRuntimeContext RC, ManagedData psm, dfcIntf DfcIntf, OpTime appOptime) throws Exception {
        return preparePsmRC(RC, psm, DfcIntf, appOptime, true);
    }

    /**
     * 根据psm，准备PSM的RC
     *
     * @param RC
     * @param DfcIntf
     * @param appOptime
     * @throws Exception
     */
    public static TRuntimeContext preparePsmRC(TRuntimeContext RC, ManagedData psm, dfcIntf DfcIntf, OpTime appOptime, boolean isNeedBasicEnvParams) throws Exception {
        // The same dfcIntf object also serves as the EnvBasicIntf that prepares the environment
        // context.
        return preparePsmRC(RC, psm, DfcIntf, DfcIntf, appOptime, isNeedBasicEnvParams);
    }

    @SuppressWarnings("rawtypes")
    public static TRuntimeContext preparePsmRC(TRuntimeContext RC, ManagedData psm, dfcIntf DfcIntf, EnvBasicIntf envIntf, OpTime appOptime, boolean isNeedBasicEnvParams) throws Exception {
        // With no model, the context is returned untouched; nothing is published.
        if (psm == null) {
            return RC;
        }

        // 判断当前是否是SVPSM，如果是，则改用其依赖的PSM
        MDBase realPsm = (MDBase) psm;
        if (psm instanceof SVPSM) {
            psm = DfcIntf.getMo(SVPSM.getDependPSM((SVPSM) psm));
        }
        // This test runs on the possibly swapped psm. When its model inherits from SVPSM, its
        // parent object, taken by PDN, is published as the subject under both the PSM and MOD
        // subject keys.
        if (DfcIntf.isInheritedFromClass(((MDBase) psm).getModelRDN(), MDUtil.getClassNameForMo(SVPSM.class))) {
            // 如果当前是SVPSM，则需要传入额外的SUBJECT
            SVSubject subject = (SVSubject) DfcIntf.getMo(psm.getPDN());
            RC.putGlobalParam(SV_PSM_SUBJECT, subject);
            RC.putGlobalParam(SV_MOD_SUBJECT, subject);
        }
        // The DFP context is prepared from the parentDFP attribute, which is null when unset.
        String dfpRdn = getParentDFP(psm);
        RC.putGlobalParam(DFP_CONTEXT, DfcIntf.prepareDfpContext(dfpRdn));
        // The environment is resolved from the original object's env, PDN and model. envMo may be
        // null, and later branches check for that.
        EnvMO envMo = DfcIntf.getEnvByPsm(getEnv(realPsm), realPsm.getPDN(), realPsm.getModelRDN());

        // The pool name always uses MainJob. For example, guid "g1" gives "g1<MainJob>".
        RC.putGlobalParam("$POOL_NAME$", getPoolName(realPsm, MainJob));

        RC.putGlobalParam("$POOL_DN$", "DEBUG_POOL_DN:" + getGUID(psm));//调试写个傻一点的占位符号

        // A fresh DCoreRoot is created on each call, so "$flow$" holds an object private to this
        // context.
        DCoreRoot debugFlow = new DCoreRoot();
        debugFlow.setName("DEBUG FLOW MO");
        RC.putGlobalParam("$flow$", debugFlow);//调试写个傻一点的占位符号


        // psm and its RDN are published under both the PSM and MOD keys, so code reading either
        // prefix sees the same object.
        RC.putGlobalParam(PSM, psm);
        RC.putGlobalParam(MOD, psm);
        RC.putGlobalParam(PSM_RC_RDN, psm.getRDN());
        RC.putGlobalParam(MOD_RC_RDN, psm.getRDN());

        //用于辅助属性查询
        for (String sAttr : psm.getAttributeNameTypes().keySet()) {
            // Each schema attribute is turned into a context value. Tagged attributes become
            // wrappers; others become attach, enum or raw attribute objects.
            AttributeType attType = psm.getAttributeType(sAttr);
            MOFMOAttribute attr = psm.getAttribute(sAttr);
            Object attrValue = null;

            // Any Throwable while building one value is stored as that attribute's value. The loop
            // goes on, and scripts see the exception object under the attribute's name.
            try {
                // Java code is skipped entirely and not published. Tags with no branch here, such
                // as dynamic, action or business name, leave attrValue null, and that null is
                // still published.
                if (attType.isCustomerExtension()) {
                    if (isJavaCode(attType.getCustomerExtension())) {
                        // 不处理代码
                        continue;
                    } else if (isEntity(attType.getCustomerExtension())) {
                        // Entities are fetched by model RDN and attribute name, then wrapped with
                        // envMo, which may be null.
                        MdaEntity entity = DfcIntf.getEntityFromPsm(psm.getRDN(), sAttr);
                        EntityRmt entityWrapper = new EntityRmt(entity, envMo);
                        attrValue = entityWrapper;
                    } else if (isTable(attType.getCustomerExtension())) {
                        // The header comes from the extension text and the rows from the attribute
                        // text. getTableRows returns null when there are no rows.
                        PIMTableWrapper wrapper = new PIMTableWrapper(getTableHeader(attType.getCustomerExtension()));
                        List<List<String>> rows = getTableRows(psm.getAttribute(sAttr).toString());
                        wrapper.setData(rows);
                        attrValue = wrapper;
                    } else if (isETable(attType.getCustomerExtension())) {
                        // Rows are keyed by header id through getETableRowMap, matching how
                        // PIMETableWrapper receives its data.
                        PIMETableWrapper wrapper = new PIMETableWrapper(getETableHeader(attType.getCustomerExtension()));
                        List<Map<Integer, PIMETableCell>> rows = getETableRowMap(psm.getAttribute(sAttr).toString());
                        wrapper.setData(rows);
                        attrValue = wrapper;
                    } else if (isGTable(attType.getCustomerExtension())) {
                        //按UUID加载定义
                        String uuid = getGTableUuid(attType.getCustomerExtension());
                        // Unlike "etable", the header is not in the extension; it is loaded by
                        // UUID through dfcIntf.
                        PIMETableWrapper wrapper = new PIMETableWrapper(DfcIntf.getGTableHeaderByUuid(uuid));
                        List<Map<Integer, PIMETableCell>> rows = getETableRowMap(psm.getAttribute(sAttr).toString());
                        wrapper.setData(rows);
                        attrValue = wrapper;
                    } else if (isDS(attType.getCustomerExtension())) {
                        attrValue = null;
                        // The attribute text names an environment variable. Without envMo or a
                        // matching variable, the value stays null.
                        String sDs = "" + attr;
                        if (!ToolUtilities.isStringEmpty(sDs)) {
                            EnvVariable var = envMo == null ? null : DfcIntf.getEnvVarByRdn(envMo.getRDN(), sDs);
                            if (var != null) {
                                attrValue = var.getDBDatasource();
                            }//还是有可能找不到ds对象的
                        }
                    } else if (isServer(attType.getCustomerExtension())) {
                        attrValue = null;
                        String sSrv = "" + attr;
                        if (!ToolUtilities.isStringEmpty(sSrv)) {
                            EnvVariable var = envMo == null ? null : DfcIntf.getEnvVarByRdn(envMo.getRDN(), sSrv);
                            if (var != null) {
                                attrValue = var.getServerInfo();
                            }//还是有可能找不到server对象的
                        }
                    } else if (isFBom(attType.getCustomerExtension())) {
                        // The attribute holds an FBom RDN. When the FBom declares a return type,
                        // an empty instance is published under "$FBOM_RS_<attr>$", but only if it
                        // is Serializable; if creating it fails, null is published under that name
                        // instead.
                        String fbomRdn = attr == null || !attr.isValid() ? null : attr.toString();
                        if (fbomRdn != null) {
                            FBom fBom = FBomUtil.getFBomForRMI(fbomRdn, DfcIntf);
                            attrValue = fBom;

                            // 如果FBom有返回值，则预先放入一个对应类型的对象
                            if (!ToolUtilities.isStringEmpty(fBom.getReturnType())) {
                                try {
                                    // The instance is created through JPluginAgentMgr, so the
                                    // return type is resolved by that plugin manager.
                                    Object tmpV = JPluginAgentMgr.getInstance().newInstance(fBom.getReturnType());
                                    if (tmpV instanceof Serializable) {
                                        RC.putGlobalParam(getFBomResultRCName(sAttr), tmpV);// FBom逻辑会给它赋值
                                    }

                                } catch (Throwable err) {
                                    // The result slot is still created, holding null, so the name
                                    // exists in the context even when no instance could be made.
                                    RC.putGlobalParam(getFBomResultRCName(sAttr), null);// FBom逻辑会给它赋值
                                }
                            }

                        }
                    } else if (isDependPsm(attType.getCustomerExtension())) {
                        attrValue = null;//如果查找不到的话
                        // A dependent model is looked up by the RDN stored in the attribute. An
                        // invalid or empty attribute leaves the value null.
                        String depPsmRdn = attr == null || !attr.isValid() ? null : attr.toString();
                        if (depPsmRdn != null) {
                            ManagedData depPsm = DfcIntf.getMo(depPsmRdn);
                            attrValue = depPsm;
                        }
                    }

                } else {
                    if (attType.isCustomerExtension()) {
                        // 不处理其他模块加的业务扩展字段
                        continue;
                    } else if (attType.isAttchObject()) {
                        // Only a valid BriefAttachObject value is wrapped; any other valid value
                        // stays null. An invalid or null attribute gets an empty attach wrapper.
                        if (attr != null && attr.isValid()) { // 只处理非空的值
                            if (attr.getValue() instanceof BriefAttachObject) {
                                BriefAttachObject attach = (BriefAttachObject) attr.getValue();
                                AttachObjectRmt attWrapper = new AttachObjectRmt(psm.getRDN(), sAttr, DfcIntf);
                                // When the GUI has modified the attachment, the stored original is
                                // not used. Without a real attachment the wrapper is replaced by
                                // an empty one; otherwise the GUI value is cached in the wrapper.
                                if (attach.isModifiedByGui()) {//如果是修改过的，不能取回原对象
                                    // 探测新对象是否存在
                                    if (!attach.hasRealAttach()) {
                                        attWrapper = AttachObjectRmt.newEmptyAttach();
                                    } else {
                                        // 将新值赋予
                                        attWrapper.setCachedAttachObject_FromGuiDebug((BriefAttachObject) attr.getValue());
                                    }
                                }
                                attrValue = attWrapper;
                            }
                        } else {
                            attrValue = AttachObjectRmt.newEmptyAttach();
                        }
                    } else if (attType.isEnum()) {
                        // The enum id comes from an EnumValidation when there is one; otherwise
                        // null is passed to getEnumByRDN.
                        String sEnumID = null;
                        if ((Object) attType.getValidation() instanceof EnumValidation) {
                            sEnumID = ((EnumValidation) (Object) attType.getValidation()).getEnumID();
                        }
                        MDEnum enumDef = DfcIntf.getEnumByRDN(sEnumID);
                        EnumWrapper enumValue = null;
                        // Multi-valued enums get MultiEnumWrapper and others get
                        // SingleEnumWrapper. Both are filled from the attribute's EnumValue.
                        if (!enumDef.isMultiValues()) {
                            enumValue = new SingleEnumWrapper(enumDef);
                        } else {
                            enumValue = new MultiEnumWrapper(enumDef);
                        }
                        enumValue.setValue(enumDef, (EnumValue) attr.getValue());
                        attrValue = enumValue;
                    } else {
                        // The MOFMOAttribute itself is published, not its unwrapped value.
                        attrValue = attr; // 直接引用属性值
                    }
                }
            } catch (Throwable err) {
                // The Throwable is kept as the value, so the failure is visible to scripts under
                // both published names.
                attrValue = err;
            }

            // The same value goes under "$PSM_<attr>$" and "$MOD_<attr>$".
            RC.putGlobalParam(getFullPsmRCName(sAttr), attrValue);
            RC.putGlobalParam(getFullModRcName(sAttr), attrValue);
        }
        // Environment parameters are added only when an environment was found. The context
        // returned by prepareEnvRC replaces RC from here on.
        if (envMo != null) {
            RC = envIntf.prepareEnvRC(RC, envMo, appOptime, isNeedBasicEnvParams);
        }

        //准备JAVA语句
        prepareJavaRC(psm, RC);//准备java对应的RC环境

        //组件继续准备的
        if (DfcIntf.isComponent(realPsm.getModelRDN())) {
            // Component models get extra preparation from CPIMBase and SQL components from
            // SCmpBase, both decided by the original object's model. Other models get neither.
            CPIMBase.prepareCmpRC(RC, realPsm, DfcIntf, envIntf);
        } else if (DfcIntf.isSqlComponent(realPsm.getModelRDN())) {
            //组件继续准备的
            SCmpBase.prepareCmpRC(RC, realPsm, DfcIntf, envIntf);
        }
        return RC;
    }

    /**
     * 得到实体属性在RunTime中的实际类
     *
     * @param attType
     * @return
     */
    public static Class getAttributeRCType(AttributeType attType) {
        // Returns the runtime class that preparePsmRC would publish for a tag. Java code gives
        // null. Tags without a branch here, such as gtable or dependPsm, fall through to
        // attType.getValueType().
        if (attType == null) {
            return null;
        }
        //填写实体对象类型
        if (attType.isCustomerExtension()) {
            if (isJavaCode(attType.getCustomerExtension())) {
                // 不处理代码
                return null;
            } else if (isEntity(attType.getCustomerExtension())) {
                return EntityRmt.class;
            } else if (isTable(attType.getCustomerExtension())) {
                return PIMTableWrapper.class;
            } else if (isETable(attType.getCustomerExtension())) {
                return PIMETableWrapper.class;
            } else if (isDS(attType.getCustomerExtension())) {
                return DBDataSourceIntf.class;
            } else if (isFBom(attType.getCustomerExtension())) {
                return FBom.class;
            } else if (isServer(attType.getCustomerExtension())) {
                return EnvServerInfo.class;
            }

        } else {
            if (attType.isAttchObject()) {
                return AttachObjectRmt.class;
            } else if (attType.isEnum()) {
                return EnumWrapper.class;
            }
        }
        // Also reached for tagged attributes with no matching branch, not only for plain
        // attributes.
        return attType.getValueType();
    }

    /**
     * 编译PSM中的java代码，并将生成的类放入RC
     *
     * @param psm
     * @param rc
     */
    public static void prepareJavaRC(ManagedData psm, TRuntimeContext rc) throws IOException {
        // All Java-code attributes of the model are compiled together in one batch. The plugin
        // class loader is used when JPluginAgentMgr has one.
        LvJavac c = new LvJavac();
        LvClassLoader lvLoader = JPluginAgentMgr.getInstance().getValidClassLoader();
        if (lvLoader != null) {
            c.setClassLoader(lvLoader);
        }
        List<CompilationUnit> lstUnits = new ArrayList<CompilationUnit>();
        Map<String, CompilationUnit> units = getJavaUnits(psm);
        lstUnits.addAll(units.values());
        // The units come from getJavaUnits, which skips blank code, so a model without code
        // compiles an empty list.
        LvJavac.LvCompileResult rs = c.compile(lstUnits);

        for (CompilationResult oneRs : rs.getResults().values()) {
            for (ClassFile clsFile : oneRs.getClassFiles()) {
                // Each class file is registered under its dotted name, such as "a.b.C", with the
                // bytes that saveClassFile returns for the model's RDN.
                rc.putExtendClass(LvJavac.compoundChar2String(clsFile.getCompoundName(), "."), LvJavac.saveClassFile(clsFile, psm.getRDN()));
            }
        }
    }

    /**
     * 将所有JOB合并起来
     *
     * @param psm
     * @param allJobs
     * @return
     * @throws IOException
     * @throws Exception
     */
    public static ManagedData combinJobIntoPSM(ManagedData psm, Collection<TJob> allJobs) throws IOException, Exception {
        // 首先设置空，一起处理
        setAllPeriodicFlowDef(psm, "");
        // 遍历所有Job，并添加Flow
        for (TJob job : allJobs) {
            // Flows are cleared first, so the result holds exactly the given jobs. Before a job is
            // saved, every child marked isSaved2JobXML gets its name and source key refreshed from
            // the job and node names.
            if (job.hasChildDpi()) {
                for (DataProcessorIntf dpi : job.getAllDpi().values()) {
                    // Children not saved into the job XML are left as they are.
                    if (dpi.isSaved2JobXML()) {

                        updateEtlNameAndSourceKey(psm, job.getName(), dpi.getName(), dpi);
                    }
                }
            }
            // addFlow validates each job name without user-defined rules. So an invalid name
            // throws after earlier jobs have already been written.
            addFlow(psm, job.getName(), ToolUtilities.xmlElement2String(job.saveXML()));
        }
        return psm;
    }

    /**
     * 更新节点的Name和SourceKey
     * @param mo
     * @param sJobName
     * @param sAttName
     * @param dpi
     * @return
     * @throws IOException
     * @throws Exception
     */
    public static String updateEtlNameAndSourceKey(ManagedData mo, String sJobName, String sAttName, DataProcessorIntf dpi) throws IOException, Exception {
        // The node's name is set to the given name. Script nodes get a source key built from the
        // model, job and node name. Scripts directly inside a nested flow get a key that also
        // includes their own name.
        if (dpi == null) {
            return "";
        }
        // The name is overwritten so it matches the map key under which the node is stored.
        dpi.setName(sAttName);

        if (dpi instanceof T_LJavaScript) {
            // A script's source key is built from the model, the job name and the node name by
            // SourceKeyUtil.createFullKey.
            String sKey = SourceKeyUtil.createFullKey(mo, sJobName, sAttName);
            ((T_LJavaScript) dpi).setSourceKey(sKey);
        } else if (dpi instanceof TJob_Flow) {
            // Only scripts that are direct children of a nested flow are keyed; deeper levels are
            // not visited.
            TJob_Flow subJob = (TJob_Flow) dpi;
            if (subJob.hasChildDpi()) {
                for (DataProcessorIntf subDpi : subJob.getAllDpi().values()) {
                    if (subDpi instanceof T_LJavaScript) {
                        String sKey = SourceKeyUtil.createFullKey(mo, sJobName, sAttName, subDpi.getName());

                        ((T_LJavaScript) subDpi).setSourceKey(sKey);
                    }
                }
            }
        }

        // The node's XML is returned after the update; combinJobIntoPSM does not use this return
        // value.
        return ToolUtilities.xmlElement2String(dpi.saveXML());
    }

    @Override
    public String getAttributeLable(String attrName) {
        // Returns null for names outside the schema. guid, env and tmpltID have their own resource
        // labels; other schema attributes use the superclass label.
        if (getAttributeNameTypes().containsKey(attrName)) {
            if (attrName.equals(s_GUID)) {
                return SrvRes.getString("GUID_DESC");
            } else if (attrName.equals(attr_Env)) {
                return SrvRes.getString("ENV_DESC");
            } else if (attrName.equals(attr_tmpltID)) {
                return SrvRes.getString("TMPLTID_DESC");
            } else {
                return super.getAttributeLable(attrName);
            }
        } else {
            return null;
        }
    }

    public static void verifyGUID(ManagedData psmMo) throws McValidationException {
        verifyGUID(getGUID(psmMo));
    }

    /**
     * 至少不能以>等这种特殊符号作为key，要不然RC中会弥漫奇怪的问题
     *
     * @param sGUID
     * @throws McValidationException
     */
    public static void verifyGUID(String sGUID) throws McValidationException {
        // A guid is rejected when it is empty or contains "<", ">" or a newline. It must also pass
        // verifyXMLName. For example, "ab<c" fails the second check.
        if (ToolUtilities.isStringEmpty(sGUID)) {
            throw new McValidationException(SrvRes.getString("GUID should not be empty"));
        }

        // Keeping the pool brackets out of guids lets getGuidByPoolName and getJobNameByPoolName
        // split pool names with lastIndexOf.
        if (sGUID.indexOf(PoolName_Left) >= 0 || sGUID.indexOf(PoolName_Right) >= 0 || sGUID.indexOf("\n") >= 0) {
            throw new McValidationException(SrvRes.getString("GUID should not has words")
                    + " : " + PoolName_Left + ", " + PoolName_Right + ", Enter");
        }

        // The underlying message is copied into a new Exception, which becomes the cause of the
        // McValidationException.
        try {
            ToolUtilities.verifyXMLName(sGUID);
        } catch (Exception exp) {
            throw new McValidationException(SrvRes.getString("GUID is invalid") + " : " + sGUID, new Exception(exp.getMessage()));
        }
    }

    /**
     * 检查Job名称是否合法
     * @param sJobName
     * @param isUserDefined 为true时不允许使用系统保留的名称
     * @throws McValidationException
     */
    public static void verifyJobName(String sJobName, boolean isUserDefined) throws McValidationException {
        // A job name is rejected when it is empty or contains "<", ">", a newline or ".". For
        // example, "load.data" fails. A user-defined name also may not be EntryJob or ExitJob.
        if (ToolUtilities.isStringEmpty(sJobName)) {
            throw new McValidationException(SrvRes.getString("Job name should not be empty"));
        }
        if (sJobName.indexOf(PoolName_Left) >= 0 || sJobName.indexOf(PoolName_Right) >= 0 || sJobName.indexOf("\n") >= 0
                || sJobName.indexOf(".") >= 0) { // <、>、回车、点等这种特殊符号作为job的名称，要不然RC中会弥漫奇怪的问题
            throw new McValidationException(SrvRes.getString("Job name should not has words")
                    + " : " + PoolName_Left + ", " + PoolName_Right + ", Dot, Enter");
        }
        // The reserved names are refused only for user-defined names. addFlow passes false, so the
        // system can still create these jobs.
        if (isUserDefined) {
            if ("EntryJob".equals(sJobName)) {
                throw new McValidationException(SrvRes.getString("Job name is reserved for system"));
            }
            if ("ExitJob".equals(sJobName)) {
                throw new McValidationException(SrvRes.getString("Job name is reserved for system"));
            }
        }
        // The name is placed in an XML attribute and parsed. A quote or a bare ampersand breaks
        // the parse, and combineFlowXml would produce the same breakage.
        try {
            // 试试遵从XML的要求，看看这个名字能不能做规则的名称
            String testXml = "<root name=\"" + sJobName + "\"/>";
            ToolUtilities.xmlString2Element(testXml);
        } catch (Throwable err) {
            throw new McValidationException(SrvRes.getString("Job name is invalid to XML STD"), err);
        }
    }

    /**
     * 校验模型属性中的实体对象合法
     * 调起实体的定义来做验证
     * @param mo
     */
    public static void verifyEntity(ManagedData mo) throws Exception {
        // Uses dfcImpl.getInstance() as the entity class interface.
        verifyEntity(mo, dfcImpl.getInstance());
    }

    /**
     * 校验模型属性中的实体对象合法
     * 调起实体的定义来做验证
     * @param mo
     * @param srvIntf
     */
    public static void verifyEntity(ManagedData mo, EntityClassIntf srvIntf) throws Exception {
        // Only attributes tagged as DB entities are checked. Each value is parsed as entity XML;
        // an absent entity is allowed only if the attribute can be empty, and any other entity
        // must pass verifyDBEntity.
        Map<String, AttributeType> mapAttType = mo.getAttributeNameTypes();
        for (Entry<String, AttributeType> attrTypeEntry : mapAttType.entrySet()) {
            String attName = attrTypeEntry.getKey();
            AttributeType attType = attrTypeEntry.getValue();

            if (!attType.isCustomerExtension()) {
                continue;
            }

            if (!isDBEntity(attType.getCustomerExtension())) { // 如果不是数据实体定义，则不需检查
                continue;
            }

            MOFMOAttribute attValue = mo.getAttribute(attName); // 得到实体对象定义

            // The attribute text is parsed by DBEntityFactory using the given interface. A null
            // result means there is no entity definition.
            DBEntity dbEntity = DBEntityFactory.getFactory().parseXml(srvIntf, attValue.toString());
            // 没有实体定义
            if (dbEntity == null) {
                // An empty entity is skipped when canBeEmpty allows it; otherwise it throws,
                // naming the attribute.
                if (attType.canBeEmpty()) {
                    continue; // 有空值则跳过
                } else {
                    throw new Exception(SrvRes.getString("Entity definition can not be empty") + " : " + attName);
                }
            }

            // 校验实体对象合法性
            verifyDBEntity(dbEntity);
        }
    }

    /**
     * 校验DBEntity的合法性
     * @param dbEntity
     * @throws Exception
     */
    public static void verifyDBEntity(DBEntity dbEntity) throws Exception {
        // Schema, table and data source must all be non-empty, and they are checked in that order,
        // so the first empty one is reported.
        if (ToolUtilities.isStringEmpty(dbEntity.getSchema())) {
            throw new Exception(SrvRes.getString("Schema of db entity should not be empty"));
        }
        if (ToolUtilities.isStringEmpty(dbEntity.getTable())) {
            throw new Exception(SrvRes.getString("Table name of db entity should not be empty"));
        }
        if (ToolUtilities.isStringEmpty(dbEntity.getDs())) {
            throw new Exception(SrvRes.getString("Data source of db entity should not be empty"));
        }

        // Having no columns is valid. Otherwise each column runs validation(true), and the first
        // failure propagates.
        List<ManagedData> lstCols = dbEntity.getColumns();
        if (ToolUtilities.isObjectEmpty(lstCols)) {
            return;
        }
        for (ManagedData col : lstCols) {
            col.validation(true);
        }
    }

    /**
     * 检查模型属性的合法性
     *
     * @param attributeList
     * @throws McValidationException
     */
    public static void verifyPIMAtrribute(List<Attribute> attributeList) throws McValidationException {
        // Names starting with "_" are reserved. Only attributes marked isSystemCore may use them,
        // and the first offending name throws.
        if (ToolUtilities.isObjectEmpty(attributeList)) {
            return;
        }
        for (Attribute attr : attributeList) {
            // 以"_"开头的属性是系统内部专用属性，用户不允许使用
            if (!attr.isSystemCore() && attr.getName().startsWith("_")) {
                throw new McValidationException(SrvRes.getString("Name of attribute can not start with underline") + " : " + attr.getName());
            }
        }
    }

    /**
     * A new list is built on each call and holds only guid and env, in that order.
     */
    public List<String> getAttributeList() {
        ArrayList<String> attrList = new ArrayList<String>();
        attrList.add(s_GUID);
        attrList.add(attr_Env);
        return attrList;
    }

    @Override
    public String getName() {
        // A model's name is its guid value.
        return getGUID();
    }

    public int getPIMType() {
        // Unlike the static form, a missing or unreadable type attribute is not caught here.
        return getAttribute(attr_PIMType).toInt();
    }

    public static int getPIMType(ManagedData psm) {
        try {
            // Any failure reading the type counts as a normal model.
            return psm.getAttribute(attr_PIMType).toInt();
        } catch (Throwable err) {
            return PIMBase.PIM_TYPE_NORMAL;
        }
    }

    public static boolean isNormalPIM(ManagedData psm) {
        return getPIMType(psm) == PIMBase.PIM_TYPE_NORMAL;
    }

    public static boolean isStreamPIM(ManagedData psm) {
        return getPIMType(psm) == PIMBase.PIM_TYPE_STREAM;
    }

    public static boolean isComponentPIM(ManagedData psm) {
        return getPIMType(psm) == PIMBase.PIM_TYPE_COMPONENT;
    }

    public static boolean isSqlComponent(ManagedData psm) {
        return getPIMType(psm) == PIMBase.PIM_TYPE_SQL_CMP;
    }

    public static boolean isMainJob(String jobName) {
        return ToolUtilities.isStringEqual(jobName, MainJob);
    }

    public String getTmpltID() {
        return getAttribute(PIMBase.attr_tmpltID).toString();
    }

    public void setTmpltID(String pRDN) throws McValidationException {
        // Only the RDN part of the given DN is stored, through DNParser.getRDN. The copy setters
        // below do the same.
        setAttribute(PIMBase.attr_tmpltID, DNParser.getRDN(pRDN));
    }

    public static String getTmpltID(ManagedData mo) {
        return mo.getAttribute(PIMBase.attr_tmpltID).toString();
    }

    /**
     * True whenever getTmpltID returns non-null, which depends on the attribute's toString.
     */
    public static boolean hasTmpltID(ManagedData mo) {
        return getTmpltID(mo) != null;
    }

    public static String getTemplateRDN(ManagedData mo) {
        return getTmpltID(mo);
    }

    public static void setTmpltID(ManagedData mo, String pRDN) throws McValidationException {
        mo.setAttribute(PIMBase.attr_tmpltID, DNParser.getRDN(pRDN));
    }

    public String getTemplateIdAttrName() {
        return PIMBase.attr_tmpltID;
    }

    /**
     * @param mo
     * @param sDependPSM
     * @throws McValidationException
     */
    public static void setCopyFromPSM(ManagedData mo, String sDependPSM) throws McValidationException {
        // DFP objects refuse this attribute. isPsmCopy asks a DFP through isDfpCopy instead.
        if (mo instanceof DFP) {
            throw new RuntimeException("DFP don't support Copy Of PSM");
        }
        mo.setAttribute(attr_copyFromPSM, DNParser.getRDN(sDependPSM));
    }

    /**
     * mo作为PSM时也可以用
     *
     * @param mo
     * @return
     */
    public static String getCopyFromPSM(ManagedData mo) {
        return mo.getAttribute(attr_copyFromPSM).toString();
    }

    /**
     * @param sDependPSM
     * @throws McValidationException
     */
    public void setCopyFromPSM(String sDependPSM) throws McValidationException {
        setCopyFromPSM(this, sDependPSM);
    }

    /**
     * 判断当前Psm是否是模板拷贝的？(DFP由isDfpCopy判断)
     *
     * @return
     */
    public static boolean isPsmCopy(ManagedData mo) {
        if (mo instanceof DFP) {
            return (((DFP) mo).isDfpCopy());
        } else {
            return !ToolUtilities.isStringEmpty(getCopyFromPSM(mo));
        }
    }

    public String getCopyFromPSM() {
        return getCopyFromPSM(this);
    }

    public static void setParentDFP(ManagedData mo, String parentDFP) throws McValidationException {
        mo.setAttribute(attr_parentDFP, DNParser.getRDN(parentDFP));
    }

    public static String getParentDFP(ManagedData mo) {
        // Reads with a null default. preparePsmRC passes the result to prepareDfpContext.
        return MDUtil.getAttrString(mo, attr_parentDFP, null);
    }

    public void setParentDFP(String parentDFP) throws McValidationException {
        setParentDFP(this, parentDFP);
    }

    public String getParentDFP() {
        return getParentDFP(this);
    }

    public static void setCopyInFlow(ManagedData mo, String coreFlow) throws McValidationException {
        mo.setAttribute(attr_copyInFlow, DNParser.getRDN(coreFlow));
    }

    public static String getCopyInFlow(ManagedData mo) {
        return mo.getAttribute(attr_copyInFlow).toString();
    }

    public void setCopyInFlow(String coreFlow) throws McValidationException {
        setCopyInFlow(this, coreFlow);
    }

    public String getCopyInFlow() {
        return getCopyInFlow(this);
    }

    public static void setCopyIndex(ManagedData mo, int index) throws McValidationException {
        mo.setAttribute(attr_copyIndex, index);
    }

    /**
     * Falls back to Default_Copy_Index (-1) through MDUtil.getAttrInteger; getCopyCount does the
     * same with Default_Copy_Count.
     */
    public static int getCopyIndex(ManagedData mo) {
        return MDUtil.getAttrInteger(mo, attr_copyIndex, Default_Copy_Index);
    }

    public static void setCopyCount(ManagedData mo, int count) throws McValidationException {
        mo.setAttribute(attr_copyCount, count);
    }

    public static int getCopyCount(ManagedData mo) {
        return MDUtil.getAttrInteger(mo, attr_copyCount, Default_Copy_Count);
    }

    /**
     * 得到FBom的参数Map
     *
     * @param mo
     * @return
     */
    protected static JsonMap getFBomParaMap(ManagedData mo) {
        // Two-level JSON: the outer map goes from attribute name to inner map text. Empty inner
        // values are dropped, and each kept one is parsed and saved again before it is returned.
        JsonMap mapRet = new JsonMap();
        String mapText = MDUtil.getAttrString(mo, attr_FBomParaMap, null);
        if (ToolUtilities.isStringEmpty(mapText)) {
            return mapRet;
        }
        JsonMap mapJ = JsonMap.loadMap(mapText);
        for (Entry<String, String> ent : mapJ.entrySet()) {
            String attName = ent.getKey();
            String v = ent.getValue();
            if (ToolUtilities.isStringEmpty(v)) {
                continue;
            }
            // Reparsing normalizes each inner text to JsonMap's own output form.
            JsonMap mapV = JsonMap.loadMap(v);
            mapRet.put(attName, mapV.saveText());
        }
        return mapRet;
    }

    /**
     * 存储FBom的参数
     *
     * @param mo
     * @param attName
     * @param paraMap
     * @throws McValidationException
     */
    public static void putFBomParaMap(ManagedData mo, String attName, Map<String, String> paraMap) throws McValidationException {
        // Only the entry for attName is replaced; other attributes' parameters are kept. For
        // example, adding {k: v} for "fb1" leaves an existing "fb2" entry in place.
        JsonMap totalMap = getFBomParaMap(mo);
        JsonMap map = new JsonMap();
        map.putAll(paraMap);
        totalMap.put(attName, map.saveText());
        mo.setAttribute(attr_FBomParaMap, totalMap.saveText());
    }

    /**
     * 得到FBom的参数
     *
     * @param mo
     * @param attName
     * @return
     */
    public static Map<String, String> getFBomParameters(ManagedData mo, String attName) {
        // Returns null when the attribute has no stored parameters, or when its entry is empty.
        JsonMap totalMap = getFBomParaMap(mo);
        if (totalMap == null) {
            return null;
        }
        String text = (String) totalMap.get(attName);
        if (ToolUtilities.isStringEmpty(text)) {
            return null;
        }
        return JsonMap.loadMap(text);
    }

    /**
     * 将依赖PSM的配置转换为ExtType（即ATTRIBUTE_TYPE的CustomExtension）
     *
     * @param rel
     */
    public static String convertDependPsm2ExtType(PimRelatedPojo rel) {
        // The result has the form "dependPsm;" followed by the PimRelatedPojo JSON; getDependPsm
        // reverses it.
        return EXT_TYPE_DEPEND_PSM + EXT_TYPE_DEPEND_PSM_SEPERATOR + rel.toJson();
    }

    public static String convertDependPsm2ExtType(String modelRdn, String field) {
        PimRelatedPojo rel = new PimRelatedPojo(modelRdn, field);
        return convertDependPsm2ExtType(rel);
    }

    /**
     * 取出依赖配置
     *
     * @param sExtType
     * @return
     * @throws Exception
     */
    public static PimRelatedPojo getDependPsm(String sExtType) throws Exception {
        // Returns null for other tags or for the bare "dependPsm" tag. Otherwise the tag and
        // separator are skipped, and the trimmed rest is parsed as JSON.
        if (!PIMBase.isDependPsm(sExtType)) {
            return null;
        }
        // This guards only the bare tag. The separator's length is still skipped below without
        // checking that the separator is there.
        if (sExtType.length() <= EXT_TYPE_DEPEND_PSM.length()) {
            return null;
        }
        // Tag length plus separator length: for "dependPsm;{…}", parsing starts at the "{".
        String s = sExtType.substring(EXT_TYPE_DEPEND_PSM.length() + EXT_TYPE_DEPEND_PSM_SEPERATOR.length()).trim();
        return PimRelatedPojo.fromJson(s);
    }


    /**
     * The result has the form "selectPdcEnum;" followed by the SelectPdcSetting JSON;
     * getSelectPdcEnumSetting reverses it.
     */
    public static String convertSelectPdcEnumSetting2ExtType(SelectPdcSetting rel) {
        return EXT_TYPE_SELECT_PDC_ENUM + EXT_TYPE_SELECT_PDC_SEPERATOR + rel.toJson();
    }

    public static String convertSelectPdcEnumSetting2ExtType(String modelRdn, String field) {
        SelectPdcSetting rel = new SelectPdcSetting(modelRdn, field);
        return convertSelectPdcEnumSetting2ExtType(rel);
    }

    /**
     * 取出选择配置
     *
     * @param sExtType
     * @return
     * @throws Exception
     */
    public static SelectPdcSetting getSelectPdcEnumSetting(String sExtType) throws Exception {
        if (!PIMBase.isSelectPdcEnum(sExtType)) {
            return null;
        }
        if (sExtType.length() <= EXT_TYPE_SELECT_PDC_ENUM.length()) {
            return null;
        }
        // Skips the tag and ";" and trims, then parses the JSON. The table variant below works the
        // same way with its own tag.
        String s = sExtType.substring(EXT_TYPE_SELECT_PDC_ENUM.length() + EXT_TYPE_SELECT_PDC_SEPERATOR.length()).trim();
        return SelectPdcSetting.fromJson(s);
    }

    public static String convertSelectPdcTableSetting2ExtType(SelectPdcSetting rel) {
        return EXT_TYPE_SELECT_PDC_TABLE + EXT_TYPE_SELECT_PDC_SEPERATOR + rel.toJson();
    }

    public static String convertSelectPdcTableSetting2ExtType(String modelRdn, String field) {
        SelectPdcSetting rel = new SelectPdcSetting(modelRdn, field);
        return convertSelectPdcTableSetting2ExtType(rel);
    }

    /**
     * 取出选择配置
     *
     * @param sExtType
     * @return
     * @throws Exception
     */
    public static SelectPdcSetting getSelectPdcTableSetting(String sExtType) throws Exception {
        if (!PIMBase.isSelectPdcTable(sExtType)) {
            return null;
        }
        if (sExtType.length() <= EXT_TYPE_SELECT_PDC_TABLE.length()) {
            return null;
        }
        String s = sExtType.substring(EXT_TYPE_SELECT_PDC_TABLE.length() + EXT_TYPE_SELECT_PDC_SEPERATOR.length()).trim();
        return SelectPdcSetting.fromJson(s);
    }

    /**
     * 得到java代码单元
     *
     * @param psm
     * @return
     */
    public static Map<String, CompilationUnit> getJavaUnits(ManagedData psm) {
        // Collects one compilation unit per Java-code attribute with non-blank text, named by the
        // attribute and read as UTF-8. A null model gives an empty map.
        Map<String, CompilationUnit> mapUnits = new TreeMap<String, CompilationUnit>();
        if (psm == null) {
            return mapUnits;
        }
        for (Entry<String, AttributeType> entry : psm.getAttributeNameTypes().entrySet()) {
            String attName = entry.getKey();
            // Attributes without an extension pass their extension, which may be empty, to
            // isJavaCode, and isJavaCode returns false for empty text.
            if (!isJavaCode(entry.getValue().getCustomerExtension())) {
                continue;
            }

            MOFMOAttribute attV = psm.getAttribute(attName);
            if (attV == null || !attV.isValid()) {
                continue;
            }
            String code = attV.toString();
            if (ToolUtilities.isStringEmpty(code.trim())) {
                continue;
            }
            // The TreeMap keeps units sorted by attribute name, and prepareJavaRC compiles them in
            // that order.
            mapUnits.put(attName, new CompilationUnit(code.toCharArray(), attName, "UTF-8"));
        }
        return mapUnits;
    }

    /**
     * Returns null unless the attribute is tagged "etable". Headers are parsed as CmpHeader, and
     * rows are filled only from a valid attribute value.
     */
    public static CmpMeta getCmpMeta(ManagedData mo, String attr) {
        AttributeType attrType = mo.getAttributeType(attr);
        if (!isETable(attrType.getCustomerExtension())) {
            return null;
        }
        CmpMeta meta = new CmpMeta(getCmpHeader(attrType.getCustomerExtension()), null);
        MOFMOAttribute attV = mo.getAttribute(attr);
        if (attV != null && attV.isValid()) {
            // Rows are parsed through getCmpFieldsEx, which passes any parse failure on as a
            // runtime exception.
            meta.setRows(getCmpFieldsEx(attV.toString()));
        }
        return meta;
    }


    /**
     * Same shape as getCmpMeta, but uses PIMETableHeader headers and PIMETableRow rows. An invalid
     * value leaves the rows unset.
     */
    public static PIMETable getETable(ManagedData mo, String attr) {
        AttributeType attrType = mo.getAttributeType(attr);
        if (!isETable(attrType.getCustomerExtension())) {
            return null;
        }
        PIMETable table = new PIMETable(getETableHeader(attrType.getCustomerExtension()), null);
        MOFMOAttribute attV = mo.getAttribute(attr);
        if (attV != null && attV.isValid()) {
            table.setRows(getETableRowsEx(attV.toString()));
        }
        return table;
    }

    /**
     * A non-null model counts as an instance unless it is a template root.
     */
    public static boolean isInstanceMo(ManagedData mo) {
        return mo != null && !mo.isTemplateRoot();
    }

    /**
     * 清除模型实例的数据
     *
     * @param mo
     * @throws Exception
     */
    public static void resetPsmInstance(ManagedData mo) throws Exception {
        // Delegates to the model's unInitData to clear the instance's data.
        mo.unInitData();
    }

    public static void setUserProp_FolderRdn(ManagedData mo, String folderRdn) {
        // The folder RDN is stored as a user property; getUserProp_FolderRdn reads it back, with
        // null as the default.
        mo.setUserProperty(USER_PROPERTY_FOLDER_RDN, folderRdn);
    }

    public static String getUserProp_FolderRdn(ManagedData mo) {
        return ToolUtilities.getString(mo.getUserProperty(USER_PROPERTY_FOLDER_RDN), null);
    }
}
