package com.telrito.dfc.mgr.importExport;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.EncryptUtil;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.DBDataSourceIntf;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.System.IconMo;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FixFlowFolder;
import modeldef.com.telrito.dfc.physical.SshAgentMO;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class DataUtil {

    /**
     * 对输入列表中的mo对象进行加密
     * 
     * @param lstVars
     * @return
     * @throws Exception
     */
    public static List encryptVarPassword(List lstVars) throws Exception
    {
        List lst = new ArrayList();
        if(ToolUtilities.isObjectEmpty(lstVars))
        {
            return lst;
        }
        for (Object mo : lstVars) // 逐个判断各个变量
        {
            if(mo instanceof EnvVariable && !(mo instanceof SysEnvVariable))
            {
                // Each variable is cloned before its password is encrypted, so the objects in the
                // caller's list are never modified. Only the returned list holds encrypted copies.
                EnvVariable newMo = (EnvVariable)((EnvVariable)mo).clone();
                encryptVarPassword(newMo);
                lst.add(newMo);
            }
            else
            {
                lst.add(mo);
            }
        }
        return lst;
    }

    /**
     * 对输入变量中的密码进行加密
     * 
     * @param envVar
     * @throws Exception
     */
    public static void encryptVarPassword(EnvVariable envVar) throws Exception
    {
        if(envVar == null) return;

        if(envVar instanceof SysEnvVariable) // 系统变量不在此处理
            return;

        envVar.setValue(encryptPasswordText(envVar.getValue() , envVar.getType()));
    }

    public static void encryptSysVarPassword(SysEnvVariable envVar , String type) throws Exception
    {
        envVar.setValue(encryptPasswordText(envVar.getValue() , type));
    }

    public static String encryptPasswordText(String sValue , String type) throws Exception
    {
        if(ToolUtilities.isStringEmpty(sValue)) return sValue;

        if("TYPE_PASSWD".equals(type)) // 密码变量
        {
            // The marker prefix makes encryption idempotent. A value that already carries it is
            // returned as is, so it is not encoded a second time.
            if(sValue.startsWith("#ENCRYPT_PASSWORD#:"))
                return sValue;

            return "#ENCRYPT_PASSWORD#:" + EncryptUtil.encode(sValue);
        }

        if("TYPE_DS".equals(type)) // 数据源
        {
            DBDataSourceIntf ds = EnvVariable.getDBDatasource(sValue);
            // A data source value is parsed so that only its password is encrypted. The string is
            // rebuilt only when the password changes; otherwise the original text is returned
            // unchanged.
            if(!ToolUtilities.isStringEmpty(ds.getPassword()) && !ds.getPassword().startsWith("#ENCRYPT_PASSWORD#:"))
            {
                ds.setPassword("#ENCRYPT_PASSWORD#:" + EncryptUtil.encode(ds.getPassword()));
                return EnvVariable.dbSource2String(ds);
            }
            return sValue;
        }

        return sValue;
    }

    /**
     * 对输入变量中的密码进行解密
     * 
     * @param envVar
     * @throws Exception
     */
    public static void decipherVarPassword(EnvVariable envVar) throws Exception
    {
        if(envVar == null) return;

        if(envVar instanceof SysEnvVariable) // 系统变量不在此处理
            return;

        envVar.setValue(decipherPasswordText(envVar.getValue() , envVar.getType()));
    }

    public static void decipherSysVarPassword(SysEnvVariable envVar , String type) throws Exception
    {
        envVar.setValue(decipherPasswordText(envVar.getValue() , type));
    }

    public static String decipherPasswordText(String sValue , String type) throws Exception
    {
        if(ToolUtilities.isStringEmpty(sValue)) return sValue;

        if("TYPE_PASSWD".equals(type)) // 密码变量
        {
            // A value without the marker is treated as plain text and returned unchanged. This
            // lets values that were never encrypted pass through decryption.
            if(!sValue.startsWith("#ENCRYPT_PASSWORD#:"))
                return sValue;

            sValue = ToolUtilities.replaceAll(sValue , "#ENCRYPT_PASSWORD#:" , "");
            return EncryptUtil.decode(sValue);
        }

        if("TYPE_DS".equals(type)) // 数据源
        {
            DBDataSourceIntf ds = EnvVariable.getDBDatasource(sValue);
            // Only a marked password is decoded. A data source with an empty or plain password
            // keeps its original string.
            if(!ToolUtilities.isStringEmpty(ds.getPassword()) && ds.getPassword().startsWith("#ENCRYPT_PASSWORD#:"))
            {
                String sPwd = ToolUtilities.replaceAll(ds.getPassword() , "#ENCRYPT_PASSWORD#:" , "");
                ds.setPassword(EncryptUtil.decode(sPwd));
                return EnvVariable.dbSource2String(ds);
            }
            return sValue;
        }

        return sValue;
    }

    /*
     * 导出固定流程的所有文件夹
     * 
     * @param selFolder
     * 
     * @throws RemoteException
     * 
     * @throws Exception
     */
    public static void exportFixFlowFolders(File selFolder , dfcIntf intf) throws RemoteException, Exception {
        String sEncode = "UTF-8";
        DocumentFactory doc = DocumentFactory.getInstance();
        Element rootEle = doc.createElement("root");
        // The walk starts from the children of the fixed-flow root. The root itself is not
        // written; its children hang under the "root" element.
        exportOneFixFlowFolder(intf, rootEle, intf.getFixedFlowRoot());
        String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
        // The declared encoding must match sEncode used to write the file.
        sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
        ToolUtilities.createFile(selFolder.getAbsolutePath() + "/Fixed_Flow_Folder." + "fix_folder", sXml, sEncode);
    }

    /*
     * 导出某个节点下的所有文件夹和流程
     * 
     * @param eleParent
     * 
     * @param pMo 父节点
     * 
     * @throws Exception
     */
    public static void exportOneFixFlowFolder(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception {
        List<ManagedData> lstChild = intf.getChildFixFlowOrFolder(pMo);
        if (ToolUtilities.isObjectEmpty(lstChild))
            return;
        DocumentFactory doc = DocumentFactory.getInstance();
        for (ManagedData child : lstChild) {
            if (child instanceof FixFlowFolder) {
                Element ele = doc.createElement("folder"); // folder节点
                ele.addAttribute("name", ((FixFlowFolder) child).getName());
                eleParent.add(ele);
                // Folders become nested "folder" elements, written depth first. Flows are leaves
                // that record only their name. Other child types are left out.
                exportOneFixFlowFolder(intf, ele, child);
            } else if (child instanceof DCoreRoot) {
                Element ele = doc.createElement("flow"); // flow节点
                ele.addAttribute("name", ((DCoreRoot) child).getName());
                eleParent.add(ele);
            }
        }
    }

    /**
     * 导入固定流程文件夹
     * 
     * @param file
     * 
     * @throws Exception
     */
    public static void importFixFlowFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception {
        String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
        Element eleRoot = ToolUtilities.xmlString2Element(sXml);
        List<Element> lstEles = eleRoot.elements();
        for (Element ele : lstEles) {
            // Top-level elements are imported with a null parent, which places them directly under
            // the fixed-flow root.
            importOneFixFlowFolder(dfcintf, ele, null, ignoreVersion);
        }
    }

    /*
     * 导入固定流程文件夹
     * 
     * @param element
     * 
     * @param parentFolder 上一个文件夹节点
     * 
     * @throws Exception
     */
    public static void importOneFixFlowFolder(dfcIntf dfcintf, Element element, FixFlowFolder parentFolder, boolean ignoreVersion) throws Exception {
        if (ToolUtilities.isStringEqual(element.getName(), "folder")) {
            String sParentFolder = (parentFolder == null ? dfcintf.getFixedFlowRoot().getRDN() : parentFolder.getRDN());
            String folderName = element.attributeValue("name");
            // The folder is saved before its children so that they can be placed under its RDN.
            FixFlowFolder newFolder = dfcintf.saveFixFlowFolder(folderName, sParentFolder, ignoreVersion);
            List<Element> lstChild = element.elements();
            if (ToolUtilities.isObjectEmpty(lstChild))
                return;
            for (Element eleChild : lstChild) {
                importOneFixFlowFolder(dfcintf, eleChild, newFolder, ignoreVersion);
            }
        } else if (ToolUtilities.isStringEqual(element.getName(), "flow")) {
            String sFlowName = element.attributeValue("name");
            // Flows are found by name and only moved, never created. A name that is not found is
            // skipped. A null parent moves the flow to the null folder RDN.
            DCoreRoot flow = dfcintf.getFixedFlowByName(sFlowName);
            if (flow != null) {
                dfcintf.moveFlow2Folder(flow.getRDN(), parentFolder == null ? null : parentFolder.getRDN(), ignoreVersion);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    /**
     * 导出数据抽取表
     * 
     * @param file 目标文件
     * @param rows 二维数据表（每组元素是一行数据）
     * @throws RemoteException
     * @throws Exception
     */
    public static void exportPIMTable(File file, List<List<String>> rows) throws RemoteException, Exception {

        WritableWorkbook w = null;
        WritableSheet sheet = null;
        try {
            w = Workbook.createWorkbook(file);
            sheet = w.createSheet("Table", 0);
            for (int i = 0; i < rows.size(); i++) {
                List<String> oneRow = rows.get(i);
                String[] rowArray = (String[]) ToolUtilities.list2Array(oneRow, String.class);
                // Row index i becomes the sheet row, and cells start at column 0.
                writeRow(sheet, rowArray, i, 0);
            }
        } finally {
            // The workbook is written and then closed even when the loop fails, so a partially
            // filled file may remain.
            write(w);
            close(w);
            w = null;
            sheet = null;
        }
    }

    /**
     * 导入数据抽取表
     * 
     * @param file 源文件
     * @throws Exception
     */
    public static List<List<String>> importPIMTable(File file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        Workbook w = null;
        Sheet sheet = null;
        try {
            w = Workbook.getWorkbook(file);
            // Only the first sheet is read.
            sheet = w.getSheet(0);
            int iRows = sheet.getRows();
            for (int i = 0; i < iRows; i++) {
                List<String> oneRow = new ArrayList<>();
                Cell[] cells = sheet.getRow(i);
                // Rows may differ in length, because each row holds only the cells the sheet
                // returns for it.
                for (int j = 0; j < cells.length; j++) {
                    oneRow.add(ToolUtilities.getString(cells[j].getContents(), ""));
                }
                rows.add(oneRow);
            }
            // The finally block still closes the workbook after this return.
            return rows;
        } finally {
            close(w);
            w = null;
            sheet = null;
        }
    }

    ///////////////////////////////////////////////////////////////
    // 导入用户自建图标
    public static void importUserIcon(ProgressControllerFEIntf prog, File file, dfcIntf intf) throws RemoteException, Exception {
        byte[] bytes = ToolUtilities.readFile(file.getAbsolutePath());
        List<ManagedData> lstXmlMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(IconMo.class), bytes, false);
        ProgressCtrlUtil.setMaximum(prog, lstXmlMOs.size());
        for (int i = 0; i < lstXmlMOs.size(); i++) {// 循环恢复
            ProgressCtrlUtil.assertCancel(prog);
            ManagedData xmlMo = lstXmlMOs.get(i);
            IconMo existMo = null; // 判断同名图标存不存在，不存在新建，存在只改图标值
            // Icons are matched by name. If several share a name, only the first one found is
            // updated.
            List lstMos = intf.getMOList(MDUtil.getClassNameForMo(IconMo.class), new NameValuePair("name", xmlMo.getName()), null, 0, Integer.MAX_VALUE);
            if (!ToolUtilities.isObjectEmpty(lstMos)) {
                existMo = (IconMo) lstMos.get(0);
            }
            if (existMo == null) {
                intf.createMo(xmlMo);
            } else {
                // The stored icon is cloned and only its icon value is replaced. The other fields
                // of the existing icon are kept, and the object returned by the lookup is not
                // modified.
                existMo = (IconMo) existMo.clone();
                existMo.setIcon(((IconMo) xmlMo).getIcon());
                intf.updateMo(existMo);
            }

        }
    }

    // 预览图标
    public static List<String> previewImportUserIcon(ProgressControllerFEIntf prog, File file, dfcIntf intf) throws RemoteException, Exception {
        // This parses the file the same way as importUserIcon but saves nothing. Names are
        // returned in file order, including duplicates.
        byte[] bytes = ToolUtilities.readFile(file.getAbsolutePath());
        List<ManagedData> lstXmlMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(IconMo.class), bytes, false);
        ProgressCtrlUtil.setMaximum(prog, lstXmlMOs.size());
        List<String> iconNames = new ArrayList<String>();
        for (int i = 0; i < lstXmlMOs.size(); i++) {// 循环恢复
            ProgressCtrlUtil.assertCancel(prog);
            ManagedData xmlMo = lstXmlMOs.get(i);
            iconNames.add(xmlMo.getName());
        }
        return iconNames;
    }

    ///////////////////////////////////////////////////////////////
    // ssh agent 导入
    @SuppressWarnings("rawtypes")
    public static void importAgent(ProgressControllerFEIntf prog, File file, dfcIntf intf) throws RemoteException, Exception {
        byte[] bytes = ToolUtilities.readFile(file.getAbsolutePath());
        List<ManagedData> lstXmlMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(SshAgentMO.class), bytes, false);
        ProgressCtrlUtil.setMaximum(prog, lstXmlMOs.size());
        MultipleException exp = new MultipleException(dfcutil.getString("Failed to import agents"));
        int iCnt = lstXmlMOs.size();
        for (int i = 0; i < iCnt; i++) {
            SshAgentMO xmlMo = (SshAgentMO) lstXmlMOs.get(i);
            ProgressCtrlUtil.assertCancel(prog);
            // The step value is a percentage, for example agent 3 of 4 gives 75. If the list is
            // empty the loop never runs, so there is no division by zero.
            ProgressCtrlUtil.sendProcess(prog, i * 100 / iCnt, SrvRes.getString("Import agent setting") + " : " + xmlMo.getName(), true);

            try {
                SshAgentMO existMo = intf.getSshAgentByName(xmlMo.getName()); // 判断同名agent存不存在，不存在新建，存在则按导入的设置重建
                if (existMo != null) {
                    // The existing agent's ID is copied onto the imported one, so the rebuild
                    // replaces that agent instead of adding a second agent with the same name.
                    xmlMo.setID(existMo.getID());
                    intf.rebuildSshAgentMOLater(xmlMo, SrvRes.getString("Import agent setting") + " : " + xmlMo.getName());
                } else {
                    // 新建的agent置为禁用
                    xmlMo.setDisabled(true);
                    // An agent that did not exist before is created disabled.
                    intf.createSshAgentMO(xmlMo);
                }
            } catch (Throwable err) {
                // A failure on one agent is collected and the loop goes on with the rest. All
                // failures are thrown together after the loop. Cancellation is checked outside
                // this try, so it still stops the import at once.
                exp.addException(err);
            }
        }

        if (exp.hasChildException()) {
            throw exp;
        }
    }

    ///////////////////////////////////////////////////////////////
    // 导出流程priority
    public static void exportFlowPriority(ProgressControllerFEIntf progCtrl, DCoreRoot flow, File dstFile, dfcIntf intf) throws Exception {
        ArrayList<DCoreRoot> flows = new ArrayList<DCoreRoot>();
        flows.add(flow);
        // The single-flow overload wraps the flow in a list and reuses the list version.
        exportFlowPriority(progCtrl, flows, dstFile, intf);
    }

    @SuppressWarnings("unchecked")
    public static void exportFlowPriority(ProgressControllerFEIntf progCtrl, List<DCoreRoot> flows, File dstFile, dfcIntf intf) throws Exception {
        try {
            JSONArray allFlows = new JSONArray();
            int iCnt = flows.size();
            for (int i = 0; i < iCnt; i++) {
                DCoreRoot flow = flows.get(i);
                ProgressCtrlUtil.assertCancel(progCtrl);
                ProgressCtrlUtil.sendProcess(progCtrl, i * 100 / iCnt, SrvRes.getString("Export priority setting of flow") + " : " + flow.getName(), true);
                // Each flow gets an equal slice of the parent progress. For example, with 3 flows
                // the slices are 0-33, 33-66 and 66-100.
                ChildProgress prog = new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, progCtrl);

                JSONArray prtList = new JSONArray();
                Map<String, Integer> priority = null;
                if (flow instanceof EFlowMo) {
                    priority = intf.queryEFlowAllPriority(flow.getRDN());
                } else {
                    priority = intf.getAllPriority(flow);
                }
                // A flow without priorities is left out of the file entirely rather than written
                // with empty data.
                if (ToolUtilities.isObjectEmpty(priority))
                    continue;

                int cc = priority.size();
                int ipos = 0;
                for (Map.Entry<String, Integer> entry : priority.entrySet()) {
                    ProgressCtrlUtil.assertCancel(progCtrl);
                    JSONObject obj = new JSONObject();
                    // The short keys "n" and "p", and "name", "type" and "data" below, are the
                    // keys importFlowPriority reads back.
                    obj.put("n", entry.getKey());
                    obj.put("p", entry.getValue());
                    prtList.add(obj);
                    ProgressCtrlUtil.sendProcess(prog, ipos++ * 100 / cc, entry.getKey(), true);
                }

                JSONObject oneFlow = new JSONObject();
                oneFlow.put("name", flow.getName());
                oneFlow.put("type", flow.getFlowType());
                oneFlow.put("data", prtList);
                allFlows.add(oneFlow);
            }

            ToolUtilities.saveFile(dstFile.getAbsolutePath(), allFlows.toString(), "UTF-8", false);

        } finally {
            // The stop signal is sent even when the export fails or is cancelled.
            ProgressCtrlUtil.sendStopProcess(progCtrl);
        }
    }

    ///////////////////////////////////////////////////////////////
    // 导入流程priority
    @SuppressWarnings("unchecked")
    public static void importFlowPriority(ProgressControllerFEIntf progCtrl, File file, List<String> limitFlowType, dfcIntf intf) throws Exception {
        try {
            ProgressCtrlUtil.sendProcess(progCtrl, 0, "Loading file : " + file.getName(), false);
            // The file is read as UTF-8 to match the encoding exportFlowPriority writes.
            String s = new String(ToolUtilities.readFile(file.getAbsolutePath()), "UTF-8");
            JSONArray jsonData = JSONArray.fromObject(s);

            int posFlow = 0;
            int flowCnt = jsonData.size();
            Iterator it = jsonData.iterator();
            while (it.hasNext()) {
                ProgressCtrlUtil.assertCancel(progCtrl);
                // The slice is computed before the type filter, so skipped flows still move the
                // progress forward. An empty array never enters the loop, so flowCnt is never zero
                // here.
                ChildProgress cProg = new ChildProgress(posFlow * 100 / flowCnt, (posFlow + 1) * 100 / flowCnt, progCtrl);
                posFlow++;

                JSONObject oneFlow = (JSONObject) it.next();
                String flowName = oneFlow.getString("name");
                String flowType = oneFlow.getString("type");
                // A null limitFlowType imports every flow type.
                if ((limitFlowType == null) || limitFlowType.contains(flowType)) {
                    ;
                } else {
                    continue;
                }

                DCoreRoot flow = null;
                // The flow type decides which lookup finds the target flow. Unrecognised types are
                // skipped.
                if (ToolUtilities.isStringEqual(flowType, "system fix schedule") || ToolUtilities.isStringEqual(flowType, "user fix schedule")) {
                    flow = intf.getFixedFlowByName(flowName);
                } else if (ToolUtilities.isStringEqual(flowType, "scheduled flow")) {
                    flow = intf.getScheduledFlow(flowName);
                } else if (DCoreRoot.isEFlow(flowType)) {
                    flow = intf.getEFlowByName(flowName);
                } else {
                    continue;// 忽略无法识别的流程类型
                }

                // Flows missing on this side are skipped. Importing priorities never creates a
                // flow.
                if (flow == null)
                    continue;

                JSONArray oneFlowPrd = oneFlow.getJSONArray("data");
                if (oneFlowPrd == null)
                    continue;

                int posRow = 0;
                int rowCnt = oneFlowPrd.size();
                Iterator it2 = oneFlowPrd.iterator();
                while (it2.hasNext()) {
                    ProgressCtrlUtil.assertCancel(progCtrl);

                    JSONObject oneRow = (JSONObject) it2.next();
                    String name = oneRow.getString("n");
                    // The priority must be numeric; a missing or non-numeric value makes getInt
                    // throw and ends the import.
                    int priority = oneRow.getInt("p");

                    ProgressCtrlUtil.sendProcess(cProg, posRow * 100 / rowCnt, SrvRes.getString("Import priority") + " :  \"" + flowName + "\" : " + name, true);
                    posRow++;

                    if (flow instanceof EFlowMo) {
                        // Nodes are matched by name inside the flow. Names with no matching node
                        // are skipped.
                        String poolRdn = intf.findENodeRdnByName(flow.getRDN(), name);
                        if (!ToolUtilities.isStringEmpty(poolRdn)) {
                            intf.updateEFlowNode_Priority(poolRdn, priority);
                        }
                    } else {
                        String poolRdn = intf.findDCoreNodeByName(flow.getRDN(), name);
                        if (!ToolUtilities.isStringEmpty(poolRdn)) {
                            intf.changePoolPriority(poolRdn, priority);
                        }
                    }
                }
            }
        } finally {
            ProgressCtrlUtil.sendStopProcess(progCtrl);
        }
    }

    ///////////////////////////////////////////////////////////////
    // 导出完整流程

    public static void exportWholeFlow(ProgressControllerFEIntf prog, File dstZipFile, DCoreRoot flow , dfcIntf intf, boolean isExportStatus) throws Exception {

        // A UUID-named temporary folder under the working directory keeps concurrent exports
        // apart. The finally block removes it.
        File tmpFolder = new File("tmpExportFlow_" + ToolUtilities.allockUUID() + "/");
        ToolUtilities.createFolder(tmpFolder.getAbsolutePath());
        String rootPath = tmpFolder.getAbsolutePath() + "/";
        try {
            ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Export flow"), true);
            List lst = new ArrayList();
            lst.add(flow);
            String xml = intf.dumpDatasToString(lst, "UTF-8", false);
            ToolUtilities.saveFile(rootPath + "flow.xml", xml, "UTF-8", false);

            // The progress range is split between the steps: 1, then 2-50, 50-60, 60-70, 70-90 for
            // status, and 95 for zipping.
            exportDCoreRelations2File(new ChildProgress(2, 50, prog), flow, new File(rootPath + "flow_rel.xls"), intf);
            exportDCoreQueues(new ChildProgress(50, 60, prog), flow, new File(rootPath + "queue_conf"), intf);
            exportFlowPriority(new ChildProgress(60, 70, prog), flow, new File(rootPath + "priority.json"), intf);
            
            if (isExportStatus) {
                SrvProgressIntf<byte[]> svrProg = dfcutil.getDfcIntf().exportOneFlowStatus(flow.getRDN());
                // The status export runs as a server task. Its result bytes are polled here and
                // written as core_status.xml.
                byte[] fileContent = (byte[]) ProgressCtrlUtil.startPollingServerProgress(svrProg, new ChildProgress(70, 90, prog));
                ToolUtilities.saveFile(rootPath + "core_status.xml", fileContent, false);
            }

            ProgressCtrlUtil.sendProcess(prog, 95, SrvRes.getString("Zip file") + " ... ...", true);
            // The whole temporary folder is zipped, so every file written above ends up in the
            // archive.
            ZipUtils.zip(tmpFolder.getAbsolutePath(), dstZipFile.getAbsolutePath(), null);
        } finally {
          // The temporary folder is deleted even when a step fails. The zip has already been
          // written at this point.
          ToolUtilities.deleteFileFolder(tmpFolder);
          ProgressCtrlUtil.sendStopProcess(prog);
        }
    }

}
