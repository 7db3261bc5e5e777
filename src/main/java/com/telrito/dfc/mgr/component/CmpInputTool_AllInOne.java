/*
 * Merges the fields of every upstream output stream into a single internal stream named "in".
 * Fields are visited in map and list order. A field whose name already has a source for "in" is
 * skipped, so the first stream that offers a name wins and later duplicates are dropped. The
 * merged rows, the input map and a one-element internal list are written to psm at the end.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.mda.CPIMBase;

/**
 * 自动合并所有输入流<br>
 */
public class CmpInputTool_AllInOne extends BasicCmpInputTool
{

    public CmpInputTool_AllInOne()
    {
        super();
    }

    @Override
    public void generateInput(Map<String, List<CStreamData>> extInput, ManagedData psm) throws Exception
    {
        CStreamMap newInputMap = new CStreamMap();
        CStreamData newInternal = newInternalStream();
        List<CmpHeader> dstHeader = newInternal.getMetaHeader();
        List<CmpField> dstRows = new ArrayList();
        for (Map.Entry<String, List<CStreamData>> entry : extInput.entrySet())
        {
            String extGuid = entry.getKey();
            for (CStreamData extData : entry.getValue())
            {
                CmpMeta extMeta = extData.getMeta();
                int nameHeader = extData.getNameHeaderID();
                List<CmpField> lstFields = extMeta.getFields();
                for (CmpField row : lstFields)
                {
                    String fieldName = row.getString(nameHeader, null);
                    //不需要在此处重复添加字段
                    List<CStreamKey> existInput = newInputMap.getSource(null, newInternal.getName(), fieldName);
                    if (!ToolUtilities.isObjectEmpty(existInput))
                    {
                        continue;
                    }
                    CmpField newRow = extMeta.cloneField(row, dstHeader);
                    dstRows.add(newRow);
                    // Rows without a name still go into the merged meta, but they get no source
                    // mapping.
                    if (fieldName != null)
                    {
                        newInputMap.addInput(extGuid, extData, fieldName, newInternal.getName(), fieldName);
                    }
                }
            }
        }

        // Rows are attached only after all streams are merged; each row was cloned against
        // dstHeader, which was taken from this same stream.
        newInternal.setMetaRows(dstRows);
        CPIMBase.setInputMap(psm, newInputMap);
        CPIMBase.setInternal(psm, ToolUtilities.newArrayList(newInternal));
    }

    public CStreamData newInternalStream() throws Exception
    {
        //所有外部流合并到同一个名为in的内部流
        CStreamData cs = CmpUtil.newCmpStream();
        // The duplicate check in generateInput depends on this fixed name.
        cs.setName("in");
        return cs;
    }
}
