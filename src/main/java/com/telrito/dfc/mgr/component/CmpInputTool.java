/*
 * Builds a component's internal input streams from upstream outputs and gives each external stream
 * its own internal stream. For every external stream, generateInput creates a new stream through
 * newInternalStream and clones each external field against that stream's header. It then records
 * in a CStreamMap a mapping from each named external field to the same field name in the new
 * stream. After all streams are processed, the map and the internal stream list are stored into
 * psm through CPIMBase.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.model.inf.ManagedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.mda.CPIMBase;

public class CmpInputTool extends BasicCmpInputTool
{
    public CmpInputTool()
    {
        super();
    }

    /**
     * 参数识别<br>
     * extInput : <br>
     * key 为外部组件guid, value 为外部组件输出的数据流<br>
     * 
     * 每个外部数据流生成一个独立的内部流，并把生成的CStreamMap写入psm<br>
     */
    @Override
    public void generateInput(Map<String,List<CStreamData>> extInput, ManagedData psm)throws Exception
    {
        CStreamMap newInputMap = new CStreamMap();
        List<CStreamData> newInternal = new ArrayList();
        
        // One counter covers all guids and streams, so names follow iteration order; for example,
        // two guids with two streams and one stream give in1, in2 and in3.
        int seqNo = 1;
        for (Map.Entry<String, List<CStreamData> > entry : extInput.entrySet())
        {
            String extGuid = entry.getKey();
            for(CStreamData extData : entry.getValue()){
                List<CmpField> dstRows = new ArrayList();
                //根据外部流名称生成内部流的独一无二的名称
                CStreamData newIn = newInternalStream(extGuid, extData.getName(), seqNo++);
                List<CmpHeader> inHeader = newIn.getMetaHeader();
                CmpMeta extMeta = extData.getMeta();
                List<CmpField> lstFields = extMeta.getFields();
                for(CmpField row:lstFields){
                    // Rows are cloned against the internal stream's header list rather than added
                    // as they are.
                    dstRows.add( extMeta.cloneField(row, inHeader) );
                }
                newIn.setMetaRows(dstRows);
                newInternal.add(newIn);
                //外部流名称_2_内部流名称
                int nameHeader = extData.getNameHeaderID();
                for(CmpField row : lstFields){
                    // A row without a name is still copied into the internal meta, but it gets no
                    // input mapping.
                    String fieldName = row.getString(nameHeader, null);
                    if( fieldName != null )
                    {
                        newInputMap.addInput(extGuid, extData, fieldName, newIn.getName(), fieldName);
                    }
                }
            }
        }
        // With an empty extInput, an empty map and an empty stream list are stored.
        CPIMBase.setInputMap(psm, newInputMap);
        CPIMBase.setInternal(psm, newInternal);
    }
    
    /**
     * 每个外部表输出创建一个不同的内部流名称<br>
     * @param extGUID
     * @param extOutput
     * @param idx
     * @return
     * @throws Exception 
     */
    public CStreamData newInternalStream(String extGUID, String extOutput, int idx) throws Exception
    {
        CStreamData inS = CmpUtil.newCmpStream();
        
        String inName = generateInternalName(extGUID, extOutput, idx);
        inS.setName(inName);
        
        return inS;
    }
    
    public  String generateInternalName(String extGUID, String extOutput, int idx){
        // extGUID and extOutput do not affect the name, which depends only on idx, so names are
        // unique only while idx values are.
        return "in" + idx;
    }
}
