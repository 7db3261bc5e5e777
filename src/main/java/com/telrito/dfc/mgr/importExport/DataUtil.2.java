package com.telrito.dfc.mgr.importExport;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DFlowPattern.DfpLinkExt;
import com.telrito.dfc.mgr.PsmJobLink;
import com.telrito.dfc.mgr.dcore.SimpleDCoreRelation;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.tempFlow.SimpleTempFlow;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class DataUtil{
    
    public static final TemplateInfo psmInfo3_0 = new TemplateInfo("PSM","3.0");
    public static final TemplateInfo entityDefInfo = new TemplateInfo("ENTITY_DEFINE","1.0");
    public static final TemplateInfo tmpFlowInfo = new TemplateInfo("TMP_FLOW","1.0");

    /**
     * Layout: source job, destination job, an unused periodic column, then the source and
     * destination copy flags. Each call consumes exactly one row and returns the next row index.
     */
    private static int readTmpRelation(Sheet sheet,PsmJobLink relation,int row) throws Exception{
        int col = -1;
        col++;
        String s = sheet.getCell(col,row).getContents();
        String[] ts = null;
        if(s != null && s.trim().length() > 0){
            ts = parseJob(s,row);
            relation.srcGuid = ts[0];
            relation.srcJobName = ts[1];
        }
        col++;
        s = sheet.getCell(col,row).getContents();
        if(s != null && s.trim().length() > 0){
            ts = parseJob(s,row);
            relation.dstGuid = ts[0];
            relation.dstJobName = ts[1];
        }
        //periodic column is not used for temp flow relations
        col++;
        // Any failure reading the copy columns leaves both flags as they were instead of failing
        // the row.
        try{
            col++;
            s = sheet.getCell(col,row).getContents();
            if(s != null && s.trim().length() > 0){
                relation.setSrcIsCopy(ToolUtilities.getBoolean(s,false));
            }
            col++;
            s = sheet.getCell(col,row).getContents();
            if(s != null && s.trim().length() > 0){
                relation.setDstIsCopy(ToolUtilities.getBoolean(s,false));
            }
        }catch (Exception e){}
        row++;
        return row;
    }

    private static int readRelation(Sheet sheet,SimpleDCoreRelation relation,int row) throws Exception{
        int col = -1;
        col++;
        String s = sheet.getCell(col,row).getContents();
        String[] ts = null;
        if(s != null && s.trim().length() > 0){
            ts = parseJob(s,row);
            relation.setSrcGUID(ts[0]);
            relation.setSrcJob(ts[1]);
        }
        col++;
        s = sheet.getCell(col,row).getContents();
        if(s != null && s.trim().length() > 0){
            ts = parseJob(s,row);
            relation.setDstGUID(ts[0]);
            relation.setDstJob(ts[1]);
        }
        // An empty periodic cell is passed on as -1. A non-numeric one rejects the whole row.
        int p = -1;
        col++;
        s = sheet.getCell(col,row).getContents();
        if(!ToolUtilities.isStringEmpty(s)){
            try{
                p = Integer.parseInt(s);
            }catch (Exception e){
                throw new Exception(dfcutil.getString("Invalid periodic")+": "+s);
            }
        }
        relation.setPeriodic(DCorePeriodic.getPeriodicByInt(p));
        // Any failure reading the copy columns leaves both flags as they were.
        try{
            col++;
            s = sheet.getCell(col,row).getContents();
            if(s != null && s.trim().length() > 0){
                relation.setSrcIsCopy(ToolUtilities.getBoolean(s,false));
            }
            col++;
            s = sheet.getCell(col,row).getContents();
            if(s != null && s.trim().length() > 0){
                relation.setDstIsCopy(ToolUtilities.getBoolean(s,false));
            }
        }catch (Exception e){}
        row++;
        return row;
    }

    /**
     * Layout: source, source-ref flag, destination, destination-ref flag, virtual flag. The ref
     * flags are set even from empty cells, whereas source, destination and virtual keep their
     * value when their cell is empty.
     */
    private static int readDfpRelation(Sheet sheet,DfpLinkExt link,int row) throws Exception{
        int col = -1;
        col++;
        String s = sheet.getCell(col,row).getContents();
        String[] ts = null;
        if(s != null && s.trim().length() > 0){
            link.setSrc(s);
        }
        col++;
        s = sheet.getCell(col,row).getContents();
        link.setSrcRef(ToolUtilities.getBoolean(s,false));
        col++;
        s = sheet.getCell(col,row).getContents();
        if(s != null && s.trim().length() > 0){
            link.setDst(s);
        }
        col++;
        s = sheet.getCell(col,row).getContents();
        link.setDstRef(ToolUtilities.getBoolean(s,false));
        col++;
        s = sheet.getCell(col,row).getContents();
        if(s != null && s.trim().length() > 0){
            link.setVirtual(ToolUtilities.getBoolean(s,false));
        }
        row++;
        return row;
    }

    private static int skipRow(int row){
        row++;
        return row;
    }

    public static List<Map<String,String>> importEntityDefine(File excelFile) throws Exception{
        Workbook w = null;
        Sheet sheet = null;
        List<String> headers = new ArrayList<String>();
        TemplateInfo info = new TemplateInfo();
        MultipleException exp = new MultipleException(dfcutil.getString("Import Entity Define Error"));
        int row = 0;
        List<Map<String,String>> rs = new ArrayList<Map<String,String>>();
        try{
            w = Workbook.getWorkbook(excelFile);
            sheet = w.getSheet(0);
            // Only the first sheet is read. The template name and version must match before any
            // data row is parsed.
            row = readTemplateInfo(sheet,info,row);
            entityDefInfo.validate(info);
            // Skips the blank row that exportEntityDefine leaves between the template info and the
            // header.
            row++;
            row = readHeader(sheet,headers,row);
            int len = sheet.getRows();
            for(int i=row; i < len; i++){
                Map<String,String> map = new TreeMap<String,String>();
                int jlen = sheet.getColumns();
                for(int j=0; j < jlen; j++){
                    // Every sheet column is looked up in the header list, so the header row must
                    // name each column. Any exception ends the whole read, and no rows are
                    // returned.
                    String key = headers.get(j);
                    String value = sheet.getCell(j,i).getContents();
                    map.put(key,value);
                }
                //a default value that does not parse as the declared data type is cleared
                String dataType = map.get("DataType");
                String value = map.get("DefaultValue");
                if(BasicDBEntity.isSupportDataType(dataType)){
                    if("BYTEINT".equals(dataType)){
                        try{
                            Byte.parseByte(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }else if("SMALLINT".equals(dataType)){
                        try{
                            Short.parseShort(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }else if("INTEGER".equals(dataType)){
                        try{
                            Integer.parseInt(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }else if("BIGINT".equals(dataType)){
                        try{
                            Long.parseLong(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }else if("FLOAT".equals(dataType)){
                        try{
                            Float.parseFloat(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }else if("DECIMAL".equals(dataType)){
                        try{
                            Double.parseDouble(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }
                }
                if(value == null){
                    map.put("DefaultValue","");
                }
                rs.add(map);
            }
        }catch (Exception e){
            exp.addException(e);
        }finally {
            close(w);
            w = null;
            sheet = null;
        }
        if(exp.hasChildException()){
            throw exp;
        }
        return rs;
    }

    public static Set<String> importPSMFrmExcel(ProgressControllerFEIntf proCtrl,List<File> excelFiles,boolean ignoreVersion,dfcIntf intf) throws Exception{
        return importPSMFrmExcel(proCtrl,excelFiles,ignoreVersion,null,intf);
    }

    public static Set<String> importPSMFrmExcel(ProgressControllerFEIntf proCtrl,List<File> excelFiles,boolean ignoreVersion,String limitClassName,dfcIntf intf) throws Exception{
        Workbook w = null;
        Sheet sheet = null;
        String className = null;
        TemplateInfo info = new TemplateInfo();
        Map<String,Object> modelInfo = new TreeMap<String,Object>();
        List<String> headers = new ArrayList<String>();
        MDBase data = null;
        MultipleException exp = new MultipleException(dfcutil.getString("Import PSM Error"));
        List<Attribute> attrs = null;
        Collection<Attribute> attachAttrs = new HashSet<Attribute>();
        File attachDir = null;
        boolean cancel = false;
        // Pool tasks add to this set concurrently, so it needs a concurrent key set rather than a
        // plain HashSet.
        Set<String> setPsmRDN = ConcurrentHashMap.newKeySet();
        int iFileCnt = excelFiles.size();
        int iFilePos = 0;
        for(File excelFile : excelFiles){
            // Missing or unreadable files are skipped without adding an error.
            if(!excelFile.exists() || !excelFile.canRead()){
                continue;
            }
            ProgressCtrlUtil.assertCancel(proCtrl);
            ProgressCtrlUtil.sendProcess(proCtrl, iFilePos*100/iFileCnt, dfcutil.getString("loading file")+" : "+excelFile.getName(), true);
            // Each file gets an equal share of the total. Within it, reading rows fills the first
            // 10% and waiting for the pool fills the rest.
            ChildProgress childProgTotal = new ChildProgress(iFilePos, iFilePos+1, iFileCnt, proCtrl);
            ChildProgress childProg = new ChildProgress(0, 10, 100, childProgTotal);
            ChildProgress childProgWait = new ChildProgress(10, 100, 100, childProgTotal);
            CmnThreadPool pool = new CmnThreadPool("Import PSM : "+excelFile.getName(),0,10);
            // Incremented only after the progress objects are built, so they use this file's
            // zero-based index.
            iFilePos++;
            int row = 0;
            int progress = 0;
            int max = 0;
            try{
                w = Workbook.getWorkbook(excelFile);
                sheet = w.getSheet(0);
                row = readTemplateInfo(sheet,info,row);
                validatePsmTmpInfo(info);
                row = readModelInfo(sheet,modelInfo,row);
                className = (String)modelInfo.get("CLASS_NAME");
                // When a class name is given, a file for any other model fails as a whole.
                if(limitClassName != null && !ToolUtilities.isStringEqual(className,limitClassName)){
                    throw new Exception("Import destination model is unmatched with : "+limitClassName);
                }
                row = readHeader(sheet,headers,row);
                max = sheet.getRows()-row;
                // An empty sheet still gets a maximum of 1, so the progress maximum is never zero.
                if(max == 0){
                    max = 1;
                }
                ProgressCtrlUtil.setMaximum(childProg,max);
                Model pimModel = intf.getModelByClassName(className);
                if(pimModel == null){
                    throw new Exception(dfcutil.getString("Model not exists")+": "+className);
                }
                attrs = intf.getModelAttrList(pimModel.getRDN());
                collectAttachAttrs(info,attrs,attachAttrs);
                // Attachments are read only when the model has attachment attributes and the
                // folder next to the workbook exists.
                if(!attachAttrs.isEmpty()){
                    attachDir = new File(excelFile.getParentFile(),getAttachDirName(pimModel));
                    if(!attachDir.exists()){
                        attachDir = null;
                    }
                }
                //instances whose template is not imported yet, keyed by GUID
                Map<String,ManagedData> mapIns = new TreeMap<String,ManagedData>();
                int len = sheet.getRows()-row;
                for(int i=0; i < len; i++){
                    ProgressCtrlUtil.assertCancel(proCtrl);
                    data = intf.newMoByClassName(className);
                    try{
                        row = readData(info,sheet,data,row,headers);
                    }catch (Exception e){
                        row++;
                        exp.addException("At row ("+excelFile.getName()+"): "+row+", "+e.getMessage());
                    }
                    try{
                        if(attachDir != null){
                            readAttachments(info,attachDir,data,row,attachAttrs,exp);
                        }
                        String sTmpGUID = (String)data.getUserProperty("tmpltID");
                        // A template is referenced by GUID. If it is not stored yet (it may be a
                        // later row of this file), the instance is parked under its own GUID.
                        // Otherwise the GUID is replaced by the template's RDN before importing.
                        if(!ToolUtilities.isStringEmpty(sTmpGUID)){
                            ManagedData tmpMo = intf.getPSMByGUID(sTmpGUID);
                            if(tmpMo == null){
                                mapIns.put(PIMBase.getGUID(data),data);
                                continue;
                            }
                            PIMBase.setTmpltID(data,tmpMo.getRDN());
                        }
                        _doImportPsmInPool(pool,setPsmRDN,excelFile.getName(),data,intf,exp,ignoreVersion);
                    }catch (Throwable e){
                        exp.addException(new Exception("At row ("+excelFile.getName()+"): "+row+", "+e.getMessage(),e));
                    }
                    progress++;
                    ProgressCtrlUtil.sendProcess(childProg, progress, dfcutil.getString("importing")+" : "+getNameText(data)+" ("+progress+"/"+max+")", true);
                }
                try{
                    // Progress counts down from the queue size seen when reading finished. The
                    // loop polls once a second and checks for cancel on each poll.
                    int total = pool.getTotalCount();
                    while(pool.isAlive()){
                        ProgressCtrlUtil.assertCancel(proCtrl);
                        int currCnt = pool.getTotalCount();
                        int finish = total-currCnt;
                        ProgressCtrlUtil.sendProcess(childProgWait, finish*100/total, dfcutil.getString("importing")+" : "+excelFile.getName()+" - "+finish+"/"+total, true);
                        ToolUtilities.sleep(1000L);
                    }
                }finally {
                    pool.shutdown();
                }
                //retry deferred instances until no more of them can be resolved
                int orgSize = mapIns.size();
                // Deferred instances are retried only after the pool has drained, so templates
                // imported by pool tasks can be found. Each pass imports those whose template now
                // exists, which lets chains resolve over several passes: if A's template is B and
                // B's template is already stored, B goes in on one pass and A on the next.
                while(!mapIns.isEmpty()){
                    Iterator<String> it = mapIns.keySet().iterator();
                    while(it.hasNext()){
                        String key = it.next();
                        ManagedData mo = mapIns.get(key);
                        String sTmpGUID = (String)mo.getUserProperty("tmpltID");
                        if(!ToolUtilities.isStringEmpty(sTmpGUID)){
                            ManagedData tmpMo = intf.getPSMByGUID(sTmpGUID);
                            if(tmpMo == null){
                                continue;
                            }
                            PIMBase.setTmpltID(mo,tmpMo.getRDN());
                        }
                        ManagedData psm = intf.importPSMFrmOutside(mo,ignoreVersion);
                        setPsmRDN.add(psm.getRDN());
                        it.remove();
                    }
                    // A pass that resolves nothing means the remaining templates cannot be found,
                    // so the loop stops and lists every pending instance as GUID->template GUID.
                    if(mapIns.size() == orgSize){
                        String sRef = "";
                        for(Map.Entry<String,ManagedData> ent : mapIns.entrySet()){
                            sRef = sRef+ent.getKey()+"->"+ent.getValue().getUserProperty("tmpltID")+",";
                        }
                        throw new Exception(SrvRes.getString("Failed to import instance, can not find referenced data")+" : "+sRef);
                    }
                    orgSize = mapIns.size();
                }
            }catch (Throwable e){
                exp.addException("At file ("+excelFile.getName()+"), "+e.getMessage());
            }finally {
                // These holders are declared outside the file loop and reused for every file, so
                // they are cleared here even when the file failed.
                close(w);
                w = null;
                sheet = null;
                data = null;
                headers.clear();
                modelInfo.clear();
                info.clear();
                attachAttrs.clear();
                attrs = null;
                attachDir = null;
                pool.shutdown();
            }
            if(cancel){
                break;
            }
        }
        ProgressCtrlUtil.sendStopProcess(proCtrl);
        // Errors from every file are thrown together only after all files have been tried. The
        // RDNs imported before that are not returned in that case.
        if(exp.hasChildException()){
            throw exp;
        }
        return setPsmRDN;
    }

    protected static void _doImportPsmInPool(CmnThreadPool pool,final Set<String> setPsmRDN,final String fileName,final ManagedData moExcel,final dfcIntf intf,final MultipleException exp,final boolean ignoreVersion) throws Exception{
        //wait while too many tasks are queued
        while(pool.getTotalCount() >= 50000){
            ToolUtilities.sleep(500L);
        }
        pool.run(new CmnRunnable(ToolUtilities.allockUUID()){
            public void run(){
                try{
                    ManagedData psm = intf.importPSMFrmOutside(moExcel,ignoreVersion);
                    setPsmRDN.add(psm.getRDN());
                }catch (Exception err){
                    // A failed row does not stop the pool. Its error is added to the shared
                    // collector with the file name and the instance GUID.
                    exp.addException(new Exception("At file ("+fileName+"), "+PIMBase.getGUID(moExcel)+", "+err.getMessage(),err));
                }
            }
        });
    }

    public static void exportEntityDefine(List<List<String>> rs,File exportFile) throws Exception{
        WritableWorkbook w = null;
        WritableSheet sheet = null;
        MultipleException exp = new MultipleException(dfcutil.getString("Export Entity Define Error"));
        int row = 0;
        try{
            w = Workbook.createWorkbook(exportFile);
            sheet = w.createSheet("Entity Define",0);
            StringBuffer sb = new StringBuffer();
            sb.append(dfcutil.getString("Entity data type"));
            sb.append(": ");
            int sIdx = 0;
            for(String s : BasicDBEntity.DT_AllType){
                if(sIdx > 0){
                    sb.append(", ");
                }
                sb.append(s);
                sIdx++;
            }
            // The list of data types goes into column 2 of row 0, beside the template info that
            // also starts at row 0.
            writeDescription(sheet,sb.toString(),row,2);
            row = writeTemplateInfo(sheet,entityDefInfo,row);
            row++;
            // Each list becomes one row starting at column 0. The first row written is the one
            // importEntityDefine reads as its header.
            for(List<String> values : rs){
                row = writeRow(sheet,values,row,0);
            }
        }catch (Exception e){
            exp.addException(e);
        }finally {
            // The workbook is written even after an error, so a partial file may be left behind.
            write(w);
            close(w);
            sheet = null;
            w = null;
        }
        if(exp.hasChildException()){
            throw exp;
        }
    }
    
    public static void exportTmpFlow(List<SimpleTempFlow> lstTmpFlow,ProgressControllerFEIntf proCtrl,File selFolder,boolean blUseFlowName) throws RemoteException,Exception{
        WritableWorkbook w = null;
        WritableSheet sheet = null;
        List<PsmJobLink> relations = null;
        // An empty or null list returns before any progress is sent, including the stop signal.
        if(ToolUtilities.isObjectEmpty(lstTmpFlow)){
            return;
        }
        int iFlowCnt = lstTmpFlow.size();
        int len = lstTmpFlow.size();
        for(int i=0; lstTmpFlow!=null && i < len; i++){
            SimpleTempFlow flow = lstTmpFlow.get(i);
            ProgressCtrlUtil.assertCancel(proCtrl);
            ProgressCtrlUtil.sendProcess(proCtrl, i*100/iFlowCnt, dfcutil.getString("Export Temp Flow")+" : "+flow.getName(), true);
            // Each flow gets its own slice of the total. With 3 flows, the second flow spans 33 to
            // 66.
            ChildProgress childProg = new ChildProgress(i*100/iFlowCnt, (i+1)*100/iFlowCnt,proCtrl);
            int row = 0;
            // There is no catch, so an error stops the remaining flows. The finally still writes
            // the current file.
            try{
                // One workbook is created per flow, named after the flow or after its index in the
                // list.
                String sName = blUseFlowName?getTmpFlowFileName(flow.getName()):getTmpFlowFileName(i);
                w = Workbook.createWorkbook(new File(selFolder,sName));
                sheet = w.createSheet("TempFlow",0);
                row = writeTemplateInfo(sheet,tmpFlowInfo,row);
                row = writeTmpFlowHeader(sheet,row);
                row = writeTmpFlowInfo(sheet,flow,row);
                row = writeRelationHeader(sheet,row);
                relations = flow.getListRelation();
                if(relations != null){
                    int iRowPos = 0;
                    int iRowCnt = relations.size();
                    for(PsmJobLink relation : relations){
                        ProgressCtrlUtil.assertCancel(proCtrl);
                        row = writeRelation(sheet,relation,null,row);
                        // The percent uses the count before the increment, and the text uses the
                        // count after it. With 4 relations the first update sends 0% with "(1/4)".
                        ProgressCtrlUtil.sendProcess(childProg, iRowPos++*100/iRowCnt, dfcutil.getString("Export Temp Flow")+" : "+flow.getName()+" ("+iRowPos+"/"+iRowCnt+")", true);
                    }
                }
            }finally {
                write(w);
                close(w);
                sheet = null;
                w = null;
                relations = null;
            }
        }
        ProgressCtrlUtil.sendStopProcess(proCtrl);
    }

    public static void exportPSM2Excel(ProgressControllerFEIntf proCtrl,Collection<Model> pimModels,File exportFolder,dfcIntf intf) throws Exception{
        exportPSM2Excel(proCtrl,pimModels,exportFolder,intf,null);
    }

    public static TemplateInfo getPsmTmpInfo(){
        return psmInfo3_0;
    }
}
