/*
 * Holds the shared tables for importing and exporting a model store that is split into named
 * sections. Each section key maps to a subfolder under a root folder, to a handler name string for
 * import or export, and to a progress tracker. A caller builds a progress map from one of the key
 * arrays and creates the folder tree with initFolder. Then, for each key, it resolves that key's
 * folder with getFolderByKey and its handler name with getImportFunction or getExportFunction.
 * Nearly all path helpers append a slash-wrapped folder name to the root's absolute path; SYSTEM
 * and ZIP_EXPORT use the root itself.
 */
package com.telrito.dfc.mgr.importExport;

import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.model.Model;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class RecoveryConst {

    /**
     * Slash-wrapped like the other FILE_ constants, so it can be appended straight to an absolute
     * path without adding a separator.
     */
    public static final String FILE_TEMP = "/" + "TEMP" + "/";

    /**
     * The same key string is used as the progress map key and as the selector in getFolderByKey,
     * getImportFunction and getExportFunction, so changing a value changes all of these lookups at
     * once. PROJECT is in no key array and has no branch in getFolderByKey.
     */
    public static final String KEY_PIM = "PIM";
    public static final String KEY_PSM = "PSM";
    public static final String KEY_SYSTEM = "SYSTEM";
    public static final String KEY_VERSION = "VERSION";
    public static final String KEY_RELATION = "RELATION";
    public static final String KEY_ENV = "ENV";
    public static final String KEY_FBOM = "FBOM";
    public static final String KEY_PROJECT = "PROJECT";
    public static final String KEY_OTHER_SETTING = "SETTING";

    /**
     * DFP_REL shares the DFP folder and AGENT_CENTER shares the SETTING folder in getFolderByKey;
     * neither has an export handler name or a place in ALL_EXPORT_KEY.
     */
    public static final String KEY_DFP = "DFP";
    public static final String KEY_DFP_REL = "DFP_REL";
    public static final String KEY_IMPORT_AGENT = "AGENT_CENTER";

    public static final String KEY_FLOW_ROOT = "FLOW_ROOT";
    public static final String KEY_TEMPFLOW = "TEMP_FLOW";
    public static final String KEY_ENTITYCLASS = "ENTITY_CLASS";
    public static final String KEY_CMP_STREAM_CLASS = "CMP_STREAM_CLASS";
    public static final String KEY_ENUM = "ENUM";
    public static final String KEY_QUEUE = "QUEUE";
    public static final String KEY_JAVA_PROJECT = "JAVA_PROJECT";

    /**
     * Not a data section: its folder is the root itself, its export handler is doZipFile, and
     * getImportFunction returns null for it.
     */
    public static final String KEY_ZIP_EXPORT = "ZIP_EXPORT";

    /**
     * Kept out of ALL_KEY and ALL_EXPORT_KEY; these get their own progress maps from
     * initImportStatusProg and initExportStatusProg, and their own folder setup in
     * initStautsFolder.
     */
    public static final String KEY_CORE_STATUS = "CORE_STATUS";
    public static final String KEY_CORE_HISTORY = "CORE_HISTORY";

    /**
     * The 18 sections of a full import, including DFP_REL and AGENT_CENTER. The array order is not
     * kept once initBaseProgress places the keys in a TreeMap.
     */
    public static final String[] ALL_KEY = new String[]{
            KEY_SYSTEM,
            KEY_ENUM,
            KEY_ENTITYCLASS,
            KEY_PIM,
            KEY_PSM,
            KEY_ENV,
            KEY_FBOM,
            KEY_DFP,
            KEY_DFP_REL,
            KEY_CMP_STREAM_CLASS,
            KEY_RELATION,
            KEY_IMPORT_AGENT,
            KEY_FLOW_ROOT,
            KEY_TEMPFLOW,
            KEY_QUEUE,
            KEY_OTHER_SETTING,
            KEY_JAVA_PROJECT,
            KEY_VERSION,
    };

    /**
     * Same two keys that initImportStatusProg adds one by one.
     */
    public static final String[] ALL_STATUS_KEY = new String[]{
            KEY_CORE_STATUS,
            KEY_CORE_HISTORY,
    };
    /**
     * Same three keys that initExportStatusProg ends up with.
     */
    public static final String[] ALL_STATUS_EXPORT_KEY = new String[]{
            KEY_CORE_STATUS,
            KEY_CORE_HISTORY,
            KEY_ZIP_EXPORT,
    };
    /**
     * The 17 export sections: ALL_KEY without DFP_REL and AGENT_CENTER, plus ZIP_EXPORT at the
     * end.
     */
    public static final String[] ALL_EXPORT_KEY = new String[]{
            KEY_SYSTEM,
            KEY_ENUM,
            KEY_ENTITYCLASS,
            KEY_PIM,
            KEY_PSM,
            KEY_ENV,
            KEY_FBOM,
            KEY_DFP,
            KEY_CMP_STREAM_CLASS,
            KEY_RELATION,
            KEY_FLOW_ROOT,
            KEY_TEMPFLOW,
            KEY_QUEUE,
            KEY_OTHER_SETTING,
            KEY_VERSION,
            KEY_JAVA_PROJECT,
            KEY_ZIP_EXPORT,
    };

    //对应的文件夹的名称
    public static final String FILE_PIM = "/" + KEY_PIM + "/";
    public static final String FILE_PSM = "/" + KEY_PSM + "/";
    public static final String FILE_SYSTEM = "/" + KEY_SYSTEM + "/";
    public static final String FILE_VERSION = "/" + KEY_VERSION + "/";
    public static final String FILE_RELATION = "/" + KEY_RELATION + "/";
    public static final String FILE_ENV = "/" + KEY_ENV + "/";
    public static final String FILE_FBOM = "/" + KEY_FBOM + "/";
    public static final String FILE_DFP = "/" + KEY_DFP + "/";
    public static final String FILE_PROJECT = "/" + KEY_PROJECT + "/";

    /**
     * These folder names are written as literals, not built from the keys, so FLOW_ROOT maps to
     * /FLOW/ and CMP_STREAM_CLASS to /CMP_STREAM/; the other key values here match their folder
     * names.
     */
    public static final String FILE_FLOW_ROOT = "/" + "FLOW" + "/";
    public static final String FILE_TEMPFLOW = "/" + "TEMP_FLOW" + "/";
    public static final String FILE_ENTITYCLASS = "/" + "ENTITY_CLASS" + "/";
    public static final String FILE_CMPSTREAM = "/" + "CMP_STREAM" + "/";
    public static final String FILE_ENUM = "/" + "ENUM" + "/";
    public static final String FILE_QUEUE = "/" + "QUEUE" + "/";
    public static final String FILE_SETTING = "/" + "SETTING" + "/";
    public static final String FILE_JAVA_PROJECT = "/" + KEY_JAVA_PROJECT + "/";
    /**
     * initStautsFolder creates only the status folder; the history folder is resolved by
     * getCoreHistoryFolder, but no method here creates it.
     */
    public static final String FILE_CORE_STATUS = "/" + KEY_CORE_STATUS + "/";
    public static final String FILE_CORE_HISTORY = "/" + KEY_CORE_HISTORY + "/";

    /**
     * pim模型的文件夹结构的常量
     */
    public static final String SUB_FOLDER_PIM_CATALOG = "CATALOG";          //PIM目录名称常量
    public static final String PIM_FOLDER_FILE_EXT = "folder";              //PIM目录文件的后缀名
    /**
     * getPIMSequenceFile puts this file directly inside the PIM folder, next to the CATALOG
     * subfolder rather than inside it.
     */
    public static final String PIM_SEQUENCE_FILE = "pim_sequence.txt";      //记载pim顺序信息的文件


    /**
     * flow模型的文件夹结构的常量
     */
    public static final String SUB_FOLDER_FLOW_CATALOG = "FLOW_CATALOG";    //流程目录名称常量
    /**
     * Each flow folder kind has its own extension; the plain one is the same string as
     * PIM_FOLDER_FILE_EXT.
     */
    public static final String FLOW_FOLDER_FILE_EXT = "folder";              //流程folder后缀名
    public static final String FIX_FLOW_FOLDER_FILE_EXT = "fix_folder";     //固定流程folder后缀名
    public static final String STREAM_FLOW_FOLDER_FILE_EXT = "stream_folder";   //流式流程folder后置名
    public static final String EFLOW_FOLDER_FILE_EXT = "eflow_folder";      //事务流程folder后缀名

    /**
     * Cmp组件模型的文件夹结构
     */
    public static final String CMP_FOLDER_FILE_EXT = "cmpFolder";
    /**
     * Evaluates to ComponentCatalog.cmpFolder.
     */
    public static final String CMP_FOLDER_FILE_NAME = "ComponentCatalog" + "." + CMP_FOLDER_FILE_EXT;

    /**
     * FBOM的目录配置Catalog
     */
    public static final String FBOM_FOLDER_FILE_EXT = "fbomFolder";
    /**
     * Evaluates to FBomCatalog.fbomFolder.
     */
    public static final String FBOM_FOLDER_FILE_NAME = "FBomCatalog" + "." + FBOM_FOLDER_FILE_EXT;

    /**
     * DFP的目录配置Catalog
     */
    public static final String DFP_FOLDER_FILE_EXT = "dfpFolder";
    /**
     * Evaluates to DataFlowPatternCatalog.dfpFolder.
     */
    public static final String DFP_FOLDER_FILE_NAME = "DataFlowPatternCatalog" + "." + DFP_FOLDER_FILE_EXT;

    /**
     * Not final: getStatusFileName reads it at call time, so assigning a new value changes every
     * status file name built afterwards.
     */
    public static String CORE_STATUS_FILE_EXT = "xml";
    public static final String CORE_STATUS_CATALOG_FILE = "FlowName.catalog";


    /**
     * 历史核心的目录配置Catalog
     */

    public static final String HIS_STATUS_CATALOG_FILE = "HistoryNode.catalog";
    /**
     * Extension for history entries; no name builder in this class uses it.
     */
    public static final String HIS_STATUS_FILE_EXT = "his";

    /**
     * 构建一个基本progress map
     */
    public static Map<String, SrvProgressIntf> initBaseProgress() throws RemoteException {
        // The TreeMap sorts keys alphabetically, so AGENT_CENTER comes first and VERSION last,
        // even though SYSTEM leads ALL_KEY. Each tracker is a new instance with its key set and
        // isAlive true. The RemoteException comes from the tracker type's declared methods.
        Map<String, SrvProgressIntf> mapRet = new TreeMap<>();
        for (String key : ALL_KEY) {
            SrvProgressImpl prog = new SrvProgressImpl();
            prog.setKey(key);
            prog.setIsAlive(true);
            mapRet.put(key, prog);
        }
        return mapRet;
    }

    /**
     * Builds one live tracker for each ALL_EXPORT_KEY entry, again in key-sorted order.
     */
    public static Map<String, SrvProgressIntf> initExportProgress() throws RemoteException {
        Map<String, SrvProgressIntf> mapRet = new TreeMap<>();
        for (String key : ALL_EXPORT_KEY) {
            SrvProgressImpl prog = new SrvProgressImpl();
            prog.setKey(key);
            prog.setIsAlive(true);
            mapRet.put(key, prog);
        }

        // ZIP_EXPORT is already in ALL_EXPORT_KEY, so this put replaces the loop's tracker with a
        // fresh one under the same key; the map still holds 17 entries.
        SrvProgressImpl prog = new SrvProgressImpl();
        prog.setKey(RecoveryConst.KEY_ZIP_EXPORT);
        prog.setIsAlive(true);
        mapRet.put(KEY_ZIP_EXPORT,prog);
        return mapRet;
    }
    /**
     * Starts from the two-entry import status map and adds a ZIP_EXPORT tracker, for three entries
     * in all, the keys of ALL_STATUS_EXPORT_KEY.
     */
    public static Map<String, SrvProgressIntf> initExportStatusProg() throws RemoteException {
        Map<String, SrvProgressIntf> mapRet = initImportStatusProg();

        SrvProgressImpl prog2 = new SrvProgressImpl();
        prog2.setKey(RecoveryConst.KEY_ZIP_EXPORT);
        prog2.setIsAlive(true);
        mapRet.put(KEY_ZIP_EXPORT,prog2);
        return mapRet;
    }

    /**
     * Builds the CORE_STATUS and CORE_HISTORY trackers explicitly instead of looping over
     * ALL_STATUS_KEY; both start alive.
     */
    public static Map<String, SrvProgressIntf> initImportStatusProg() throws RemoteException {
        Map<String, SrvProgressIntf> mapRet = new TreeMap<>();
        SrvProgressImpl prog1 = new SrvProgressImpl();
        prog1.setKey(KEY_CORE_STATUS);
        prog1.setIsAlive(true);
        mapRet.put(KEY_CORE_STATUS, prog1);

        SrvProgressImpl prog2 = new SrvProgressImpl();
        prog2.setKey(KEY_CORE_HISTORY);
        prog2.setIsAlive(true);
        mapRet.put(KEY_CORE_HISTORY, prog2);
        return mapRet;
    }


    /**
     * 构建一个完整的文件夹结构
     */
    public static void initFolder(File totalFolder) throws IOException {
        // Creates ten subfolders: PIM, SETTING, PSM, RELATION, ENV, FLOW, TEMP_FLOW, ENTITY_CLASS,
        // ENUM and VERSION. The DFP, FBOM, QUEUE, CMP_STREAM, PROJECT, JAVA_PROJECT and core
        // status folders are not among them. SYSTEM needs none because it resolves to the root.
        ToolUtilities.createFolder(RecoveryConst.getPIMFolder(totalFolder).getAbsolutePath());
        ToolUtilities.createFolder(RecoveryConst.getSettingFolder(totalFolder).getAbsolutePath());
        ToolUtilities.createFolder(RecoveryConst.getPSMFolder(totalFolder).getAbsolutePath());
        ToolUtilities.createFolder(RecoveryConst.getRelationFolder(totalFolder).getAbsolutePath());
        ToolUtilities.createFolder(RecoveryConst.getEnvFolder(totalFolder).getAbsolutePath());
        ToolUtilities.createFolder(RecoveryConst.getFlowRootFolder(totalFolder).getAbsolutePath());
        ToolUtilities.createFolder(RecoveryConst.getTmpFlowFolder(totalFolder).getAbsolutePath());
        ToolUtilities.createFolder(RecoveryConst.getEntityClassFolder(totalFolder).getAbsolutePath());

        ToolUtilities.createFolder(RecoveryConst.getEnumFolder(totalFolder).getAbsolutePath());
        ToolUtilities.createFolder(RecoveryConst.getVersionFolder(totalFolder).getAbsolutePath());
    }
    /**
     * 构建核心状态的文件夹
     */
    public static void initStautsFolder(File totalFolder) throws IOException {
        // Only the CORE_STATUS folder is created here; CORE_HISTORY gets a path from
        // getCoreHistoryFolder but is not created.
        ToolUtilities.createFolder(RecoveryConst.getCoreStatusFolder(totalFolder).getAbsolutePath());
    }

    /**
     * 通过key获取一个所属的文件夹
     */
    public static File getFolderByKey(File totalFolder, String skey) {
        // Matching is exact and case-sensitive through equals. An empty key, or any key without a
        // branch such as PROJECT, yields null, so callers must check for null before using the
        // File.
        if (ToolUtilities.isStringEmpty(skey)) {
            return null;
        } else if (skey.equals(KEY_PIM)) {
            return getPIMFolder(totalFolder);
        } else if (skey.equals(KEY_PSM)) {
            return getPSMFolder(totalFolder);
        } else if (skey.equals(KEY_ENUM)) {
            return getEnumFolder(totalFolder);
        } else if (skey.equals(KEY_ENTITYCLASS)) {
            return getEntityClassFolder(totalFolder);
        } else if (skey.equals(KEY_CMP_STREAM_CLASS)) {
            return getCmpStreamClassFolder(totalFolder);
        } else if (skey.equals(KEY_ENV)) {
            return getEnvFolder(totalFolder);
        } else if (skey.equals(KEY_FBOM)) {
            return getFbomFolder(totalFolder);
        } else if (skey.equals(RecoveryConst.KEY_DFP)) {
            // DFP and DFP_REL resolve to the same DFP folder.
            return getDfpFolder(totalFolder);
        } else if (skey.equals(RecoveryConst.KEY_DFP_REL)) {
            return getDfpFolder(totalFolder);
        } else if (skey.equals(RecoveryConst.KEY_SYSTEM)) {
            // SYSTEM returns the root File itself, not a subfolder.
            return getSystemFolder(totalFolder);
        } else if (skey.equals(RecoveryConst.KEY_OTHER_SETTING)) {
            return getSettingFolder(totalFolder);
        } else if (skey.equals(RecoveryConst.KEY_RELATION)) {
            return getRelationFolder(totalFolder);
        } else if (skey.equals(RecoveryConst.KEY_FLOW_ROOT)) {
            return getFlowRootFolder(totalFolder);
        } else if (skey.equals(RecoveryConst.KEY_IMPORT_AGENT)) {
            // AGENT_CENTER reads and writes in the same SETTING folder as OTHER_SETTING.
            return getSettingFolder(totalFolder);
        } else if (skey.equals(RecoveryConst.KEY_TEMPFLOW)) {
            return getTmpFlowFolder(totalFolder);
        } else if (skey.equals(RecoveryConst.KEY_QUEUE)) {
            return getQueueFolder(totalFolder);
        } else if(skey.equals(RecoveryConst.KEY_VERSION)){
            return getVersionFolder(totalFolder);
        } else if(skey.equals(RecoveryConst.KEY_ZIP_EXPORT)){
            // ZIP_EXPORT also returns the root itself.
            return getZipExportFolder(totalFolder);
        } else if(skey.equals(RecoveryConst.KEY_CORE_STATUS)){
            return getCoreStatusFolder(totalFolder);
        } else if(skey.equals(RecoveryConst.KEY_CORE_HISTORY)){
            return getCoreHistoryFolder(totalFolder);
        } else if(skey.equals(RecoveryConst.KEY_JAVA_PROJECT)){
            return getJavaProjectFolder(totalFolder);
        }

        return null;
    }


    /**
     * 通过key获取导入函数
     */
    public static String getImportFunction(String skey) {
        // Returns a handler name string, not a method. PROJECT has an entry here even though no
        // key array holds it, while ZIP_EXPORT has none and falls through to null.
        if (ToolUtilities.isStringEmpty(skey)) {
            return null;
        } else if (skey.equals(KEY_PIM)) {
            return "doImportPIM";
        } else if (skey.equals(KEY_PSM)) {
            return "doImportPSM";
        } else if (skey.equals(KEY_ENUM)) {
            return "doImportEnum";
        } else if (skey.equals(KEY_ENTITYCLASS)) {
            return "doImportEntityClass";
        } else if (skey.equals(KEY_CMP_STREAM_CLASS)) {
            return "doImportCmpStreamClass";
        } else if (skey.equals(KEY_ENV)) {
            return "doImportEnv";
        } else if (skey.equals(KEY_FBOM)) {
            return "doImportFbom";
        } else if (skey.equals(RecoveryConst.KEY_DFP)) {
            return "doImportDfp";
        } else if (skey.equals(RecoveryConst.KEY_DFP_REL)) {
            return "doImportDfpRel";
        } else if (skey.equals(RecoveryConst.KEY_SYSTEM)) {
            return "doImportSystem";
        } else if (skey.equals(RecoveryConst.KEY_PROJECT)) {
            return "doImportProject";
        } else if (skey.equals(RecoveryConst.KEY_OTHER_SETTING)) {
            return "doImportOtherSetting";
        } else if (skey.equals(RecoveryConst.KEY_RELATION)) {
            return "doImportRelation";
        } else if (skey.equals(RecoveryConst.KEY_IMPORT_AGENT)) {
            return "doImportAgent";
        } else if (skey.equals(RecoveryConst.KEY_FLOW_ROOT)) {
            return "doImportFlowRoot";
        } else if (skey.equals(RecoveryConst.KEY_TEMPFLOW)) {
            return "doImportTmpFlow";
        } else if (skey.equals(RecoveryConst.KEY_QUEUE)) {
            return "doImportQueue";
        } else if(skey.equals(RecoveryConst.KEY_VERSION)){
            return "doImportVersion";
        } else if(skey.equals(RecoveryConst.KEY_CORE_STATUS)){
            return "doImportCoreStatus";
        } else if(skey.equals(RecoveryConst.KEY_CORE_HISTORY)){
            return "doImportCoreHistory";
        } else if(skey.equals(RecoveryConst.KEY_JAVA_PROJECT)){
            return "doImportJavaProject";
        }

        return null;
    }
    /**
     * 通过key获取导出函数
     */
    public static String getExportFunction(String skey) {
        // DFP_REL and AGENT_CENTER have no branch here, so both return null even though they are
        // in ALL_KEY; ZIP_EXPORT maps to doZipFile.
        if (ToolUtilities.isStringEmpty(skey)) {
            return null;
        } else if (skey.equals(KEY_PIM)) {
            return "doExportPIM";
        } else if (skey.equals(KEY_PSM)) {
            return "doExportPSM";
        } else if (skey.equals(KEY_ENUM)) {
            return "doExportEnum";
        } else if (skey.equals(KEY_ENTITYCLASS)) {
            return "doExportEntityClass";
        } else if (skey.equals(KEY_CMP_STREAM_CLASS)) {
            return "doExportCmpStreamClass";
        } else if (skey.equals(KEY_ENV)) {
            return "doExportEnv";
        } else if (skey.equals(KEY_FBOM)) {
            return "doExportFbom";
        } else if (skey.equals(RecoveryConst.KEY_DFP)) {
            return "doExportDfp";
        } else if (skey.equals(RecoveryConst.KEY_SYSTEM)) {
            return "doExportSystem";
        } else if (skey.equals(RecoveryConst.KEY_PROJECT)) {
            return "doExportProject";
        } else if (skey.equals(RecoveryConst.KEY_OTHER_SETTING)) {
            return "doExportOtherSetting";
        } else if (skey.equals(RecoveryConst.KEY_RELATION)) {
            return "doExportRelation";
        } else if (skey.equals(RecoveryConst.KEY_FLOW_ROOT)) {
            return "doExportFlowRoot";
        } else if (skey.equals(RecoveryConst.KEY_TEMPFLOW)) {
            return "doExportTmpFlow";
        } else if (skey.equals(RecoveryConst.KEY_QUEUE)) {
            return "doExportQueue";
        } else if(skey.equals(RecoveryConst.KEY_VERSION)){
            return "doExportVersion";
        } else if(skey.equals(RecoveryConst.KEY_ZIP_EXPORT)){
            return "doZipFile";
        } else if(skey.equals(RecoveryConst.KEY_CORE_STATUS)){
            return "doExportCoreStatus";
        }else if(skey.equals(RecoveryConst.KEY_CORE_HISTORY)){
            return "doExportCoreHistory";
        }  else if(skey.equals(RecoveryConst.KEY_JAVA_PROJECT)){
            return "doExportJavaProject";
        }
        return null;
    }

    //--------------------------------------获取各个子目录的File的方法------------------------------
    public static File getPIMFolder(File totalFolder) {
        // Builds the path by string concatenation, and File drops the trailing separator; for
        // example, a root of /data/bak gives /data/bak/PIM. Every folder helper below follows this
        // pattern.
        return new File(totalFolder.getAbsolutePath() + FILE_PIM);
    }

    public static File getPIMCatalogFolder(File pimFolder) {
        // Takes the PIM folder, not the root, so the catalog sits at root/PIM/CATALOG.
        return new File(pimFolder.getAbsolutePath() + "/" + SUB_FOLDER_PIM_CATALOG);
    }

    public static File getPIMSequenceFile(File pimFolder) {
        return new File(pimFolder.getAbsolutePath(), PIM_SEQUENCE_FILE);
    }

    public static String getPIMFileName(Model pim) {
        // Builds the name from the model's own name through the String overload.
        return getPIMFileName(pim.getName());
    }

    public static String getPIMFileName(String modelName) {
        // For example, a model named Order gives "PIM (Order).xml".
        return "PIM" + " (" + modelName + ").xml";
    }

    public static File getPSMFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_PSM);
    }

    public static File getSystemFolder(File totalFolder) {
        // Returns the same File object it was given, so system-level files live at the top of the
        // tree.
        return totalFolder;
    }

    public static File getZipExportFolder(File totalFolder) {
        return totalFolder;
    }

    public static File getVersionFolder(File totalFolder){
        return new File(totalFolder.getAbsolutePath() + FILE_VERSION);
    }

    public static File getRelationFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_RELATION);
    }

    public static File getEnvFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_ENV);
    }

    public static File getFbomFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_FBOM);
    }

    public static File getDfpFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_DFP);
    }

    public static File getProjectFolder(File totalFolder) {
        // getFolderByKey has no PROJECT branch, so this helper is the only way here to reach the
        // PROJECT folder.
        return new File(totalFolder.getAbsolutePath() + FILE_PROJECT);
    }


    public static File getSettingFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_SETTING);
    }

    public static File getFlowRootFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_FLOW_ROOT);
    }

    public static File getTmpFlowFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_TEMPFLOW);
    }

    public static File getEntityClassFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_ENTITYCLASS);
    }

    public static File getCmpStreamClassFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_CMPSTREAM);
    }

    public static File getEnumFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_ENUM);
    }

    public static File getQueueFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_QUEUE);
    }

    public static File getCoreStatusFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_CORE_STATUS);
    }
    public static File getCoreHistoryFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_CORE_HISTORY);
    }

    public static File getJavaProjectFolder(File totalFolder) {
        return new File(totalFolder.getAbsolutePath() + FILE_JAVA_PROJECT);
    }

    public static String getStatusFileName(DCoreRoot flowMo) {
        // Joins the flow's file name label with the current CORE_STATUS_FILE_EXT; for example, a
        // label of orderFlow gives orderFlow.xml.
        return flowMo.getFileNameLabel() + "." + CORE_STATUS_FILE_EXT;
    }
}
