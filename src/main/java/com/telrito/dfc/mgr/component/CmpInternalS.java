/*
 * Reads a component's internal input stream row by row, pulling each field's value from the
 * upstream result set it is mapped to. The constructor builds two caches from the CStreamMap: one
 * from internal field to external field key, and one from external stream to the external fields
 * it supplies. openAllRs lazily opens one DPInputDataSet per external stream, either from a global
 * table or from the access IO name found for the flow and the op time, and loads only the mapped
 * columns. next advances all result sets together, and nextRow or getObject then read values
 * through the data processor. close closes every opened set and gathers the failures.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.Exception.MultipleException;
import com.telrito.common.dataprocess.data.Key2SaveData;
import com.telrito.common.dataprocess.impl.IOHandlerImpl;
import com.telrito.common.dataprocess.intf.DPInputDataSet;
import com.telrito.common.dataprocess.meta.IOParam;
import com.telrito.common.dataprocess.utils.DBUtils;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.component.CmpGlobalTable;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;

/**
 * 组件内部流程，管理外部数据访问<br>
 */
public class CmpInternalS implements Serializable
{
    private static final long serialVersionUID = -6956855436558186528L;
    
    TRuntimeContext RC = null;
    CStreamData csData = null;
    CStreamMap inputMap = null;
    String guid = null; //组件guid
    CmpMeta _meta = null;
    /**
     * Column positions in the meta for the name and data type; they are set in the constructor.
     */
    int _nameColID = -1;
    int _dtypeColID = -1;
    
    //<外部组件guid，外部组件输出的数据流列表>
    //数据流可能是GlobalTable
    Map<String,List<CStreamData>> mapExtGlobalTable = null;
    //<外部组件guid-stream，外部字段CStreamKey列表>
    volatile Map<String,List<CStreamKey>> _mapExtField = null;
    //输入流字段到外部流字段的映射
    //<inField，CStreamKey>
    volatile Map<String,CStreamKey> _mapIn2Ext = null;
    //<外部组件guid-stream，输出结果集>
    volatile Map<String,DPInputDataSet> _mapExtRS = null;

    public CmpInternalS(TRuntimeContext RC, ManagedData psm, CStreamData csData, Map<String,List<CStreamData>> extGlobalTable, CStreamMap inputMap) throws McValidationException
    {
        this.RC = RC;
        
        guid = PIMBase.getGUID(psm);
        this.csData = csData;
        this.inputMap = inputMap;
        this.mapExtGlobalTable = extGlobalTable;
        _meta = csData.getMeta();
        _nameColID = csData.getNameHeaderID();
        _dtypeColID = csData.getDTypeColumn();
        
        // This call must come last because initMapCache reads csData, inputMap and _nameColID.
        initMapCache();
    }
    
    public CStreamData getCSData(){
        return csData;
    }
    
    public long getAppOptime(){
        // Returns -1 when the "$op_time$" parameter is missing or is not an OpTime, and that -1
        // then goes into the IO name lookup.
        Object opTime = RC.getGlobalParam("$op_time$");
        if( opTime != null && opTime instanceof OpTime){
            return ((OpTime)opTime).getOpTime();
        }
        return -1;
    }
    
    public String getGuid(){
        return guid;
    }
    
    public DCoreRoot getFlow(){
        return (DCoreRoot) RC.getGlobalParam("$flow$");
    }
    
    public String getPoolRDN(){
        return DNParser.getRDN((String) RC.getGlobalParam("$POOL_DN$"));
    }
    
    public CStreamData getGlobalTable(String extGuid,String extStream){
        // Returns null when the guid has no outputs listed.
        List<CStreamData> lstGS = mapExtGlobalTable.get(extGuid);
        if( lstGS == null)
        {
            return null;
        }
        for(CStreamData cs : lstGS){
            // Only streams marked as global tables match here; any other stream is opened through
            // the IO name lookup in openExtRS.
            if( ToolUtilities.isStringEqual(cs.getName(), extStream)
                    && cs.isGlobalTable() ){
                return cs;
            } 
        }
        return null;
    }
    
    public DPInputDataSet openExtRS(String extGuid,String extStream) throws Exception
    {
        Key2SaveData key = null;
        try{
            String sKey = getExtStreamKey(extGuid, extStream);
            // Result sets are cached per guid and stream key; this relies on _mapExtRS having been
            // created by openAllRs.
            DPInputDataSet rs = _mapExtRS.get(sKey);
            if( rs == null ){
                IOParam inParam = null;
                CStreamData extGlobalTable = getGlobalTable(extGuid, extStream);
                if( extGlobalTable != null ){
                    //直接从GlobalTable得到结果集
                    CmpGlobalTable gTable = extGlobalTable.getGlobalTable();
                    inParam = CmpUtil.createGlobalTableParam(extGuid, gTable, getPoolRDN(), getAppOptime());
                    
                }else{
                    inParam = getCmpProc().prepareTmpIOParam(RC);
                    
                    //通过物理表信息得到真实的IOParam
                    List<Key2SaveData> lstKey = CmpUtil.getIntf().getAccessIONames(getFlow().getRDN(),extGuid,extStream,""+getAppOptime());
                    // An empty key list stops with a message naming the flow, guid, stream and op
                    // time.
                    if( ToolUtilities.isObjectEmpty(lstKey))
                    {
                        throw new Exception(SrvRes.getString("Data key list is empty for") + " : flowRDN=" + getFlow().getRDN()+
                                        ", extGUID=" + extGuid + ", streamName=" + extStream + ", optime=" + getAppOptime() );
                    }
                    
                    // Only the first key returned is used.
                    key = lstKey.get(0);
                    inParam = key.getIOParam();
                }
                
                List<CStreamKey> extCols = _mapExtField.get(getExtStreamKey(extGuid, extStream));
                List<String> fromCols = new ArrayList();
                // Only the columns mapped from internal fields are loaded, in the order
                // initMapCache recorded them.
                for(CStreamKey col : extCols){
                    fromCols.add(col.getField());
                }
                rs = IOHandlerImpl.getInstance().loadInputDataset(fromCols, inParam);
                _mapExtRS.put(sKey, rs);
            }
            
            return rs;
        }catch(Throwable err){
            // Every failure is wrapped with guid.stream; key is still null if the error came
            // before the lookup or on the global table path.
            throw new Exception(SrvRes.getString("Failed to read external stream") + " : " + extGuid + "." + extStream + ", tableKey=" + key, err);
        }
        
    }
    
    volatile CmpDataProcessor _cmpProc = null;
    public CmpDataProcessor getCmpProc(){
        if( _cmpProc == null ){
            _cmpProc = SysPluginMgr.newInstance(CmpDataProcessor.class);
        }
        return _cmpProc;
    }
    
    volatile Map<Integer,Integer> _mapColType = null;
    /**
     * 得到字段的类型映射关系
     * @return
     * @throws McValidationException 
     */
    public Map<Integer,Integer> getColumnTypeMap() throws McValidationException{
        if( _mapColType == null ){
            // Keyed by the row's position in the meta, with -1 when the type is missing; for
            // example, types 12 and none give {0=12, 1=-1}.
            _mapColType = new TreeMap();
            int idType = getCSData().getDTypeColumn();
            List<CmpField> metaRows = getCSData().getMetaRows();
            for(int i = 0;i < metaRows.size();i++){
                CmpField row = metaRows.get(i);
                int dtType = row.getInteger(idType, -1);
                _mapColType.put(i,dtType);
                
            }
        }
        
        return _mapColType;
    }
    
    public static String getExtStreamKey(String extGuid,String extStream){
        // String concatenation turns a null guid into "null", so internal field keys look like
        // "null.!@#in.!@#f1".
        return extGuid + ".!@#" + extStream;
    }
    
    public static String getExtFieldKey(String extGuid,String extStream, String field){
        return extGuid + ".!@#" + extStream + ".!@#" + field;
    }
    
    public CStreamKey getMapExtField(String field){
        // The null guid matches the keys written by initMapCache.
        String inKey = getExtFieldKey(null, getCSData().getName(), field);
        return _mapIn2Ext.get(inKey);
    }
    
    protected void initMapCache(){
        _mapIn2Ext = new TreeMap();
        _mapExtField = new TreeMap();
        String inSName = getCSData().getName();
        CmpMeta meta = getCSData().getMeta();
        for(CmpField row : meta.getFields()){
            //内部字段
            String fieldName = row.getString(_nameColID, "");
            // A field can have several sources. Every one is listed under its stream, but
            // _mapIn2Ext keeps only the last source put.
            List<CStreamKey> lstExt = inputMap.getSource(null, inSName, fieldName);
            for(CStreamKey extFieldKey : lstExt){
                String extStreamKey = getExtStreamKey(extFieldKey.getGUID() , extFieldKey.getStream());
                List<CStreamKey> lstExtFields = _mapExtField.get(extStreamKey );
                if( lstExtFields == null ){
                    lstExtFields = new ArrayList();
                    _mapExtField.put(extStreamKey, lstExtFields);
                }
                lstExtFields.add(extFieldKey );
                _mapIn2Ext.put(getExtFieldKey(null, inSName, fieldName), extFieldKey);
            }
            
        }
    }
    
    public Map<String,DPInputDataSet> openAllRs() throws Exception
    {
        if( _mapExtRS == null){
            _mapExtRS = new TreeMap();
            // Several fields from one stream open it only once, because openExtRS returns the
            // cached set.
            for(CStreamKey extField : _mapIn2Ext.values()){
                openExtRS(extField.getGUID(), extField.getStream());
            }
        }
        return _mapExtRS;
    }
    
    volatile long tips = 0;
    /**
     * 读取下一行数据，返回各字段值列表，无数据时返回null
     * @throws Exception 
     */
    public List nextRow() throws Exception
    {
        // nextRow advances the sets itself, so callers use either nextRow alone or next followed
        // by getObject.
        if( !next()){
            return null;
        }
        Map<String, DPInputDataSet> mapRs = openAllRs();
        List lstRet = new ArrayList();
        for(CmpField metaRow : _meta.getFields())
        {
            String fieldName = metaRow.getString(_nameColID, "");
            int dType = metaRow.getInteger(_dtypeColID, -1);
            Object value = null;
            CStreamKey extField = getMapExtField(fieldName);
            // Unmapped fields, or streams with no set, give null at that position, so the list
            // always has one entry per meta field.
            if( extField != null){
                DPInputDataSet extRs = mapRs.get(getExtStreamKey(extField.getGUID(), extField.getStream()));
                if( extRs != null )
                {
                    value = getCmpProc().getData(extRs, extField.getField(), dType);
                }
            }
            lstRet.add(value);
        }
        
        return lstRet;
    }
    
    public Object getObject(String fieldName) throws Exception
    {
        DPInputDataSet extRs = getRS(fieldName);
        int dtype = getCSData().getColumnType(fieldName);
        if( extRs != null )
        {
            // getRS has already thrown for unmapped fields, so the mapping lookup here is
            // non-null.
            return getCmpProc().getData(extRs, getMapExtField(fieldName).getField(), dtype);
        }
        
        return null;
    }

    public DPInputDataSet getRS(String fieldName) throws Exception
    {
        CStreamKey extField = getMapExtField(fieldName);
        if( extField == null ){
            throw new Exception("Field doesn't exist : " + fieldName);
        }
        Map<String, DPInputDataSet> mapRs = openAllRs();
        return mapRs.get(getExtStreamKey(extField.getGUID(), extField.getStream()));
    }

    public boolean next() throws Exception
    {
        if( tips++ % 100 == 0)
        {
            tips = 0;
            ToolUtilities.sleep(0);
        }
        if( _meta == null){
            return false;
        }
        Map<String, DPInputDataSet> mapRs = openAllRs();
        boolean hasData = false;
        // Every set is advanced on each call, not just until the first hit, so rows stay aligned
        // by position; the result is true while any set still has a row.
        for( DPInputDataSet ext : mapRs.values()){
            if( ext.next()){
                hasData = true;
            }
        }
        return hasData;
    }

    /**
     * 关闭所有结果集<br>
     */
    public void close()
    {
        // Failures are collected so that one set that fails to close does not stop the others;
        // they are raised together after the loop.
        MultipleException exp = new MultipleException("Failed to close data stream");
        if( _mapExtRS != null){
            for( DPInputDataSet rs : _mapExtRS.values()){
                try{
                    DBUtils.close( rs);
                }
                catch(Throwable err){
                    exp.addException(err);
                }
            }
        }
        if( exp.hasChildException()){
            ToolUtilities.throwRuntimeException(exp);
        }
    }

}
