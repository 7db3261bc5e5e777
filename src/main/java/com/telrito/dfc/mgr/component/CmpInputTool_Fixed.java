/*
 * Builds one internal stream "in" that holds exactly the parameters from getFixedParams, in list
 * order. For each parameter name, every upstream stream is searched for a row whose "name"
 * matches. The first match is cloned into the internal meta and mapped from its external field,
 * and the search for that parameter stops there. A parameter found in no stream still gets a row
 * holding only its name and a STRING type code, with no input mapping. A subclass can override
 * getFixedParams to change the list.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.dataprocess.meta.SysDefColumnType;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.mda.CPIMBase;

/**
 * 有固定数量参数的输入插件<br>
 */
public class CmpInputTool_Fixed extends BasicCmpInputTool
{

    public CmpInputTool_Fixed()
    {
        super();
    }

    @Override
    public void generateInput(Map<String, List<CStreamData>> extInput, ManagedData psm) throws Exception
    {
        CStreamMap newInputMap = new CStreamMap();
        CStreamData newInternal = newInternalStream();
        List<String> fixParams = getFixedParams();

        int nameColumn = newInternal.getNameHeaderID();
        int typeColumn = newInternal.getDTypeColumn();
        List<CmpHeader> dstHeader = newInternal.getMetaHeader();
        List<CmpField> dstRows = new ArrayList();
        // A null parameter list leaves the internal stream with no rows and the map empty.
        if( fixParams != null){
            for(String fixParam : fixParams){
            boolean found = false;
            for (Map.Entry<String, List<CStreamData>> entry : extInput.entrySet())
            {
                //外部组建guid
                String extGuid = entry.getKey();
                for (CStreamData extData : entry.getValue())
                {
                    CmpMeta extMeta = extData.getMeta();
                    int extNameCol = extData.getNameHeaderID();
                    CmpField extRow = extMeta.findRow("name", fixParam, true);
                    if( extRow == null )
                    {
                        continue;
                    }
                    //extRow到internal的映射
                    CmpField newRow = extMeta.cloneField(extRow, dstHeader);
                    dstRows.add(newRow);
                    // The mapping uses the name stored in the external row's name column, or "" if
                    // it is missing, rather than fixParam itself.
                    String realFieldName = extRow.getString(extNameCol, "");
                    newInputMap.addInput(extGuid, extData, realFieldName, newInternal.getName(), realFieldName);
                    found = true;
                    // This break ends the stream loop, and the check below ends the guid loop, so
                    // the first match across all guids is the only one used.
                    break;
                }
                if( found ){
                    break;
                }
            }
            if( !found ){
                //必须增加此参数
                CmpField row = new CmpField();
                row.setValue(nameColumn, fixParam);
                // The type column holds the STRING type code written as text.
                row.setValue(typeColumn, ""+SysDefColumnType.STRING.getDefType() );
                dstRows.add(row);
            }
        }
        }
        

        newInternal.setMetaRows(dstRows);
        CPIMBase.setInputMap(psm, newInputMap);
        CPIMBase.setInternal(psm, ToolUtilities.newArrayList(newInternal));
    }

    public CStreamData newInternalStream() throws Exception
    {
        //所有固定参数放入同一个名为in的内部流
        CStreamData cs = CmpUtil.newCmpStream();
        cs.setName("in");
        return cs;
    }
    
    public List<String> getFixedParams(){
        // By default there are four parameters; for example, if only param2 exists upstream,
        // param1, param3 and param4 become placeholder rows.
        return ToolUtilities.newArrayList("param1","param2","param3","param4");
    }
}
