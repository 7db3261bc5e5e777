package com.telrito.dfc.mgr.importExport;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfMo;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class DataUtil {
    /**
     * Regular variables are saved first. System variables are kept aside and applied afterwards,
     * because each one needs the RDN and type of the saved variable with the same name.
     */
    public static void doImportEnv(ProgressControllerFEIntf prog, byte[] file, EnvMO envMo, boolean ignoreVersion, dfcIntf intf) throws RemoteException, Exception {
        if (envMo == null) {
            throw new Exception("Failed to import env when create env");
        }
        List<ManagedData> lstMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(EnvVariable.class), file, false);
        ProgressCtrlUtil.setMaximum(prog, lstMOs.size());
        Map<String, EnvVariable> varNameMap = new TreeMap<String, EnvVariable>();
        Map<String, SysEnvVariable> sysVarMap = new TreeMap<String, SysEnvVariable>();
        for (int i = 0; i < lstMOs.size(); i++) {
            ProgressCtrlUtil.assertCancel(prog);
            ManagedData mo = lstMOs.get(i);
            if (mo instanceof EnvVariable) {
                // An entry whose export class is SysEnvVariable is only buffered, keyed by the
                // name taken from its PDN. Its value is copied into a new SysEnvVariable.
                if (MDUtil.getClassNameForMo(SysEnvVariable.class).equals(BackupUtil.getExportClassName(mo))) {
                    String varName = SysEnvVariable.getNameFromDistingualishID(mo.getPDN());
                    SysEnvVariable sysVar = new SysEnvVariable();
                    sysVar.setValue(((EnvVariable) mo).getValue());
                    sysVarMap.put(varName, sysVar);
                } else {
                    // The imported variable is moved under the target env, whatever parent it had
                    // in the file.
                    mo.setPDN(envMo.getRDN());
                    EnvVariable newVar = (EnvVariable) mo;
                    decipherVarPassword(newVar);
                    ProgressCtrlUtil.sendProcess(prog, i, dfcutil.getString("Import env") + " : " + envMo.getName() + " (" + (i + 1) + "/" + lstMOs.size() + ")", true);
                    newVar = intf.saveEnvVar(envMo.getName(), newVar, ignoreVersion);
                    // The key is the name as returned by the save, which is the name the system
                    // variables are matched against.
                    varNameMap.put(newVar.getName(), newVar);
                }
            }
        }
        if (!sysVarMap.isEmpty()) {
            for (Map.Entry<String, SysEnvVariable> entry : sysVarMap.entrySet()) {
                EnvVariable var = varNameMap.get(entry.getKey());
                SysEnvVariable sysVar = entry.getValue();
                // A system variable whose variable is not in this file is skipped silently.
                if (var == null) {
                    continue;
                }
                decipherSysVarPassword(sysVar, var.getType());
                intf.saveSysEnvVar(var.getRDN(), sysVar);
            }
        }
        // The env cache is reloaded once, after all saves, and not after each variable.
        intf.forceReloadEnvCache(envMo.getName());
    }

    public static void doImportUdf(ProgressControllerFEIntf prog, File udfFile, UdfLibrary udfLib, boolean ignoreVersion, dfcIntf intf) throws RemoteException, Exception {
        if (udfLib == null) {
            throw new Exception("Failed to import to null UDF library");
        }
        byte[] file = ToolUtilities.readFile(udfFile.getAbsolutePath());
        doImportUdf(prog, file, udfLib, ignoreVersion, intf);
    }

    public static void doImportUdf(ProgressControllerFEIntf prog, byte[] file, UdfLibrary udfLib, boolean ignoreVersion, dfcIntf intf) throws RemoteException, Exception {
        if (udfLib == null) {
            throw new Exception("Failed to import to null UDF library");
        }
        List<ManagedData> lstMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(UdfMo.class), file, false);
        ProgressCtrlUtil.setMaximum(prog, lstMOs.size());
        for (int i = 0; i < lstMOs.size(); i++) {
            ProgressCtrlUtil.assertCancel(prog);
            ManagedData mo = lstMOs.get(i);
            if (mo instanceof UdfMo) {
                mo.setPDN(udfLib.getRDN());
                UdfMo newUdf = (UdfMo) mo;
                ProgressCtrlUtil.sendProcess(prog, i, dfcutil.getString("Import UDF") + " : " + newUdf.getName() + " (" + (i + 1) + "/" + lstMOs.size() + ")", true);
                newUdf = intf.saveUdf(udfLib.getName(), newUdf, ignoreVersion);
            }
        }
    }

    public static void doExportNamedMoWithFolder(NamedMO mo, String sPath, Class<?> folderClass, dfcIntf intf) throws RemoteException, Exception {
        if (mo == null) {
            return;
        }
        // This is true when mo's class is folderClass or one of its supertypes. Such objects
        // become directories, and everything else becomes one XML file.
        if (mo.getClass().isAssignableFrom(folderClass)) {
            String subFolder = mo.getName();
            // Names are hex-encoded so that any characters in them are usable as directory names.
            // The import side decodes them again.
            subFolder = ToolUtilities.string2HexCode(subFolder);
            String sNewPath = sPath + "/" + subFolder;
            // The directory is created even when the folder has no children, so empty folders
            // survive a round trip.
            ToolUtilities.createFolder(sNewPath);
            List<ManagedData> childMos = intf.getChildMos(mo.getRDN());
            if (ToolUtilities.isCollectionEmpty(childMos)) {
                return;
            }
            for (ManagedData childMo : childMos) {
                if (childMo instanceof NamedMO) {
                    doExportNamedMoWithFolder((NamedMO) childMo, sNewPath, folderClass, intf);
                }
            }
        } else {
            // Leaf files are named by the hex of the RDN, not the name. On import the object is
            // rebuilt from the file content alone.
            String sFileName = sPath + "/" + ToolUtilities.string2HexCode(mo.getRDN()) + ".xml";
            doExportSimpleMo(mo, sFileName);
        }
    }

    public static void doExportSimpleMo(ManagedData mo, String sFilePath) throws McException, Exception {
        // This clears the PDN on the caller's object, so the exported XML holds no parent link.
        // Import sets the PDN from the target location instead.
        mo.setPDN(null);
        String sEncod = "UTF-8";
        Element ele = BackupUtil.ManagedDataToElment(null, mo, sEncod);
        String sXml = "<?xml version=\"1.0\" encoding=\"" + sEncod + "\"?>";
        sXml += "\n" + ToolUtilities.xmlDom4j2String(ele, sEncod);
        ToolUtilities.createFile(sFilePath, sXml, sEncod);
    }

    public static ManagedData doImportSimpleMo(MDBase emptyMo, String sFile) throws Exception {
        String sEncod = "UTF-8";
        String file = ToolUtilities.readFile(sFile, sEncod, true).toString();
        Element ele = ToolUtilities.xmlString2Dom4j(file);
        return BackupUtil.ManagedDataFromElmentWithoutPDN(emptyMo, ele, sEncod);
    }

    /**
     * Rebuilds a tree written by doExportNamedMoWithFolder: a directory becomes a folderClass
     * object, a file becomes a leafClass object. A path that is neither a directory nor a regular
     * file is ignored.
     */
    public static void doImportNamedMoWithFolder(File file, String sPDN, Class<?> folderClass, Class<?> leafClass, boolean ignoreVersion, dfcIntf intf) throws Exception {
        if (file.isDirectory()) {
            String folderName = file.getName();
            // Folder names were hex-encoded on export, so they are decoded here before becoming
            // object names.
            folderName = ToolUtilities.hexCode2String(folderName);
            // The folder is saved before its children are walked, because each child needs the
            // saved folder's RDN as its PDN.
            NamedMO mo = (NamedMO) folderClass.newInstance();
            mo.setPDN(sPDN);
            mo.setName(folderName);
            mo = intf.saveNamedMo(mo, ignoreVersion);
            File[] childFiles = file.listFiles();
            if (ToolUtilities.isObjectEmpty(childFiles)) {
                return;
            }
            for (File childFile : childFiles) {
                doImportNamedMoWithFolder(childFile, mo.getRDN(), folderClass, leafClass, ignoreVersion, intf);
            }
        } else if (file.isFile()) {
            // Every regular file is read as leafClass XML, whatever its extension.
            MDBase emptyMo = intf.newMoByClassName(MDUtil.getClassNameForMo(leafClass));
            ManagedData pjMo = doImportSimpleMo(emptyMo, file.getAbsolutePath());
            pjMo.setPDN(sPDN);
            intf.saveNamedMo((NamedMO) pjMo, ignoreVersion);
        }
    }
    
    /**
     * Pads to ten digits, so 7 gives "0000000007". File names built from it then sort in numeric
     * order.
     */
    public static String getFormatString4Num(int num) {
        DecimalFormat format = new DecimalFormat("0000000000");
        return format.format(num);
    }
    
    public static void exportVersionXML(File exportFile,List<String> rdns,dfcIntf intf) throws Exception {
        
        MDMgrConn moMgr = null;
        try {
            String folder = exportFile.getName();
            moMgr = new MDMgrConn();
                BackupUtil.dumpRDNDatasToFile(moMgr, exportFile.getPath(), rdns, "UTF-8", true);
                
            
        }finally {
            if(moMgr!=null) {
                moMgr.close();
            }
        }
        
    }
    
    public static List<String> importVersionXML(File versionFile,dfcIntf intf) throws Exception {
        return intf.restoreRDNDatasFromFile("VersionDataMO", versionFile.getAbsolutePath(), false);
    }

    public static void exportVersion2XML(ProgressControllerFEIntf proCtrl,File exportFolder, dfcIntf intf) throws Exception {
        MultipleException exp=new MultipleException(dfcutil.getString("Export VersionMO Error"));
        OrderByPair orderBy = new OrderByPair("ID",0);
        boolean cancel = false;
        int progress = 0; 
        int start = 0; 
        // Each export file holds one page of 256 RDNs.
        int count = 1024 / 4; 
        int max=0;
        int totalNum = 0;
        int fileNum=0;
        try {
            MultiPageResult<String> res = null;
            totalNum = intf.countMO("VersionDataMO", null);
            boolean zero=false;
            // Pages are rounded up: 600 versions gives 2 full pages plus one partial, so max is 3.
            max = totalNum/count;
            if(totalNum%count != 0) {
                max ++;
            }
            // With no versions the progress maximum is kept at 1, and the bar is then filled once
            // at the end.
            if(max == 0) {
                zero=true;
                max=1;
            }
            proCtrl.setMaximum(max);
           
            // one file per page of version RDNs
            do {
                fileNum++;
                String file = "D"+getFormatString4Num(fileNum);
                String sNewPath = exportFolder + File.separator + file;
                File fileNewPath = new File(sNewPath);
                res = intf.getMoRDNsByClass("VersionDataMO", null, orderBy, start, count);
                List<String> dataList = res.getListData();
                if(dataList != null && !dataList.isEmpty()) {
                    // Cancellation is checked only before a non-empty page is written. A file that
                    // has already been written is kept.
                    if(proCtrl.isCanceled() || proCtrl.isTerminated()) {
                        cancel = true;
                        break;
                    }
                    exportVersionXML(fileNewPath, dataList, intf);
                    progress++;
                    proCtrl.sendProcess(progress, dfcutil.getString("exporting")+file,true);
                }
                if(cancel) {
                    break;
                }
                start = start + count;
            }while(start < res.getTotalCount());
            if(zero) {
                proCtrl.sendProcess(max, "",true);
            }
        }catch(Exception e) {
            exp.addException(e);
        }
        proCtrl.sendStopProcess();
        if(exp.hasChildException()) {
            throw exp;
        }
    }
    /**
     * Each file is imported independently. One file's failure is collected and the loop goes on,
     * and all failures are thrown together after progress is stopped.
     */
    public static void importVersionFrmXML(ProgressControllerFEIntf proCtrl,Collection<File> dirFiles,dfcIntf intf) throws Exception {
        MultipleException exp=new MultipleException(dfcutil.getString("Import VersionMO Error"));
        int max = dirFiles.size();
        int progress = 0;
        for(File dir : dirFiles) {
            ProgressCtrlUtil.assertCancel(proCtrl);
            boolean zero=false;
            try {
                try {
                    
                    importVersionXML(dir, intf);
                } catch (Exception e) {
                    exp.addException(e);
                }
                ProgressCtrlUtil.setMaximum(proCtrl, max);
                // Cancellation is checked after the current file has been imported, so that file
                // is not rolled back.
                if(proCtrl.isCanceled() || proCtrl.isTerminated()) {
                    break;
                }
                progress++;
                proCtrl.sendProcess(progress, dfcutil.getString("importing")+dir.getName(), true);
                if(zero) {
                    proCtrl.sendProcess(max, "",true);
                }
            }catch (Exception e) {
                System.err.println(dir.getAbsolutePath()+" import error");
                exp.addException(e);
            }
        }
        
        ProgressCtrlUtil.sendStopProcess(proCtrl);
        
        if(exp.hasChildException()) {
            throw exp;
        }
    }

    public static String getQueueFileName(DCoreRoot flowRoot) {
        return "Queue_" + flowRoot.getFileNameLabel();
    }

    public static void importDCoreQueues(ProgressControllerFEIntf proCtrl, List<File> xmlFiles, boolean ignoreVersion, dfcIntf intf) throws Exception {
        int iCnt = xmlFiles.size();
        for (int i = 0; i < iCnt; i++) {
            ProgressCtrlUtil.assertCancel(proCtrl);//判断当前是否点击停止导入按钮
            File file = xmlFiles.get(i);
            // Files without an xml extension are skipped, but they still use up their slice of the
            // progress range.
            if (ToolUtilities.isStringEqual("xml", ToolUtilities.getExtOfFile(file.getName()), true)) {
                // The 0..100 range is split evenly across files with integer division. With 4
                // files the second file maps to 25..50.
                ProgressCtrlUtil.sendProcess(proCtrl, i * 100 / iCnt, dfcutil.getString("Import queue from file") + " : " + file.getName(), true);
                importOneQueue(new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, proCtrl), file, ignoreVersion, intf);
            }
        }
    }

    public static void importOneQueue(ProgressControllerFEIntf proCtrl, File file, boolean ignoreVersion, dfcIntf intf) throws Exception {
        String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
        Element eleRoot = ToolUtilities.xmlString2Element(sXml);
        int iPreriod = ToolUtilities.getInteger(eleRoot.attributeValue("periodic"), -1);
        String sFlowName = ToolUtilities.getString(eleRoot.attributeValue("name"), "");
        // A missing type attribute takes this default. Any type that is not one of the four flow
        // kinds below resolves the system fixed flow from the periodic attribute, which defaults
        // to -1.
        String sFlowType = ToolUtilities.getString(eleRoot.attributeValue("type"), "system fix schedule");
        DCoreRoot flowRoot = null;
        if (DCoreRoot.isUserFixedFlow(sFlowType)) {
            flowRoot = intf.getFixedFlowByName(sFlowName);
            // If the named flow does not exist here, the whole file is skipped without an error.
            if (flowRoot == null) {
                return;
            }
        } else if (DCoreRoot.isScheduledFlow(sFlowType)) {
            flowRoot = intf.getScheduledFlow(sFlowName);
            if (flowRoot == null) {
                return;
            }
        } else if (DCoreRoot.isStreamFlow(sFlowType)) {
            flowRoot = intf.getStreamFlowByName(sFlowName);
            if (flowRoot == null) {
                return;
            }
        } else if (DCoreRoot.isEFlow(sFlowType)) {
            flowRoot = intf.getEFlowByName(sFlowName);
            if (flowRoot == null) {
                return;
            }
        } else {
            flowRoot = intf.getSystemFixedFlow(DCorePeriodic.getPeriodicByInt(iPreriod));
        }
        List<Element> lstChild = eleRoot.elements();
        if (ToolUtilities.isObjectEmpty(lstChild)) {
            return;
        }
        // Queue list files are expected in a sibling folder named like the XML file without its
        // extension, which matches how exportDCoreQueues writes them.
        File queueListFolder = new File(file.getParentFile().getAbsolutePath() + "/" + ToolUtilities.getFileNameWithoutExt(file.getName()) + "/");
        int iCnt = lstChild.size();
        for (int i = 0; i < lstChild.size(); i++) {
            ProgressCtrlUtil.assertCancel(proCtrl);
            Element eleChild = lstChild.get(i);
            ChildProgress cProg = new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, proCtrl);
            if (flowRoot instanceof EFlowMo) {
                importOneEQueueOrGroup(cProg, (EFlowMo) flowRoot, flowRoot.getRDN(), eleChild, queueListFolder, ignoreVersion, intf);
            } else {
                importOneQueueOrGroup(cProg, flowRoot, flowRoot.getRDN(), eleChild, queueListFolder, ignoreVersion, intf);
            }
        }
    }

    public static void exportDCoreQueues(ProgressControllerFEIntf progCtrl, DCoreRoot flowRoot, File selFolder, dfcIntf intf) throws RemoteException, Exception {
        exportDCoreQueues(progCtrl, flowRoot, selFolder, null, intf);
    }

    public static void exportDCoreQueues(ProgressControllerFEIntf progCtrl, DCoreRoot flowRoot, File selFolder, String dstName, dfcIntf intf) throws RemoteException, Exception {
        String sEncode = "UTF-8";
        DocumentFactory doc = DocumentFactory.getInstance();
        Element rootEle = doc.createElement("root");
        rootEle.addAttribute("periodic", flowRoot.getPeriodic().getPeriodic() + "");
        rootEle.addAttribute("name", flowRoot.getName());
        rootEle.addAttribute("type", flowRoot.getFlowType());
        ProgressCtrlUtil.assertCancel(progCtrl);
        exportDCoreQueues(flowRoot, rootEle, intf);
        String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
        sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
        // When dstName is null it is filled in here. From this point it is never null, so the
        // queue folder below is always the file name without extension, for example Queue_X.xml
        // gives Queue_X/.
        if (dstName == null) {
            dstName = getQueueFileName(flowRoot) + ".xml";
        }
        // The structure XML is written before any queue list, so a cancel during the lists still
        // leaves a complete structure file.
        ToolUtilities.createFile(selFolder.getAbsolutePath() + "/" + dstName, sXml, sEncode);
        List<DCoreQueue> lstQueues = intf.getAllChildQueue(flowRoot.getRDN());
        if (ToolUtilities.isObjectEmpty(lstQueues)) {
            return;
        }
        int iCnt = lstQueues.size();
        for (int i = 0; i < lstQueues.size(); i++) {
            ProgressCtrlUtil.assertCancel(progCtrl);
            DCoreQueue queue = lstQueues.get(i);
            ProgressCtrlUtil.sendProcess(progCtrl, i * 100 / iCnt, dfcutil.getString("Export queue list") + " : " + queue.getName(), true);
            ChildProgress childProg = new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, progCtrl);
            String queueFolder = getQueueFileName(flowRoot);
            if (dstName != null) {
                queueFolder = ToolUtilities.getFileNameWithoutExt(dstName);
            }
            exportQueueList(childProg, queue, new File(selFolder.getAbsolutePath() + "/" + queueFolder + "/"), intf);
        }
    }

    /**
     * Groups are written before queues at each level, and each group recurses so that nesting
     * becomes nested elements. unique_id ties a queue element to its list file.
     */
    protected static void exportDCoreQueues(ManagedData pMo, Element rootEle, dfcIntf intf) throws Exception {
        List lst = new ArrayList();
        List lstChildGroup = intf.getChildQGroup(pMo.getRDN());
        if (!ToolUtilities.isObjectEmpty(lstChildGroup)) {
            lst.addAll(lstChildGroup);
        }
        List lstChildQueue = intf.getChildQueueOfParent(pMo);
        if (!ToolUtilities.isObjectEmpty(lstChildQueue)) {
            lst.addAll(lstChildQueue);
        }
        DocumentFactory doc = DocumentFactory.getInstance();
        for (Object obj : lst) {
            if (obj instanceof DCoreQueue) {
                DCoreQueue queue = (DCoreQueue) obj;
                Element ele = doc.createElement("queue");
                ele.addAttribute("max_size", queue.getMaxRunSize() + "");
                ele.addAttribute("status", queue.getStatus() + "");
                ele.addAttribute("unique_id", queue.getID() + "");
                Element eleName = doc.createElement("queue_name");
                eleName.setText(queue.getQueueName());
                ele.add(eleName);
                rootEle.add(ele);
            } else if (obj instanceof DCQueueGroup) {
                DCQueueGroup group = (DCQueueGroup) obj;
                Element ele = doc.createElement("queue_group");
                ele.addAttribute("unique_id", group.getID() + "");
                ele.setText(group.getName());
                rootEle.add(ele);
                exportDCoreQueues(group, ele, intf);
            }
        }
    }

    protected static void importOneQueueOrGroup(ProgressControllerFEIntf proCtrl, DCoreRoot flowRoot, String pdn, Element eleQueueOrGroup, File queueListFolder, boolean ignoreVersion, dfcIntf intf) throws Exception {
        if (eleQueueOrGroup.getName().equals("queue")) {
            DCoreQueue newQueue = new DCoreQueue();
            Element eleName = eleQueueOrGroup.element("queue_name");
            String sName = eleName.getText();
            newQueue.setQueueName(eleName.getText());
            newQueue.setStatus(ToolUtilities.getInteger(eleQueueOrGroup.attributeValue("status"), 0));
            newQueue.setMaxRunSize(ToolUtilities.getInteger(eleQueueOrGroup.attributeValue("max_size"), 0));
            newQueue = intf.importQueue(flowRoot, pdn, newQueue, ignoreVersion);
            // The list file is looked up by the unique_id recorded at export, not by the ID of the
            // queue just created.
            String sFileID = eleQueueOrGroup.attributeValue("unique_id");
            importOneQueueList(proCtrl, flowRoot, newQueue, fileInFolder(queueListFolder, sFileID + ".queue"), ignoreVersion, intf);
        } else if (eleQueueOrGroup.getName().equals("queue_group")) {
            DCQueueGroup group = new DCQueueGroup();
            // The text is trimmed because a group element's text is mixed with the whitespace
            // around its child elements.
            group.setName(eleQueueOrGroup.getText().trim());
            group = intf.importQueueGroup(pdn, group, ignoreVersion);
            List<Element> lstChild = eleQueueOrGroup.elements();
            if (ToolUtilities.isObjectEmpty(lstChild)) {
                return;
            }
            int iCnt = lstChild.size();
            for (int i = 0; i < iCnt; i++) {
                Element eleChild = lstChild.get(i);
                ChildProgress childProgress = new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, proCtrl);
                importOneQueueOrGroup(childProgress, flowRoot, group.getRDN(), eleChild, queueListFolder, ignoreVersion, intf);
            }
        }
    }

    /**
     * The name is resolved against the canonical folder. Any name that resolves to the folder
     * itself or to somewhere outside it, such as "../a.queue", is rejected with IOException.
     */
    private static File fileInFolder(File folder, String fileName) throws IOException {
        File base = folder.getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid queue file name: " + fileName);
        }
        return new File(folder.getAbsolutePath() + "/" + fileName);
    }


}
