/*
 * Writes a PSM object through a MoTransaction, working on a copy made with clone at construction.
 * updatePSM runs four steps in order: it rewrites embedded ETL configuration attributes, can
 * restore byte-array attributes, updates the object in the transaction, and then pushes the result
 * into the checkout manager's core pool. createPSM works on a fresh clone: it rewrites the same
 * attributes, verifies the entity if asked, and creates it. Both return the object passed through
 * MoTransaction.getSimpleMoData.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.MoTransaction;
import com.telrito.dfc.mgr.PureXmlDPILoader;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;

import java.util.Map;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class PsmUpdater {
    ManagedData _psm = null;
    MoTransaction _trans = null;
    String _user = null;


    public PsmUpdater(MoTransaction trans, ManagedData psmData, String user) {
        _psm = (ManagedData) psmData.clone();
        _trans = trans;
        _user = user;
    }

    public ManagedData updatePSM(Map<String, MOFMOAttribute> byteFiles, boolean replaceByteFiles) throws Exception {
        _psm = updatePSMSourceKey(_psm);

        // Byte-array values from the stored object are applied first, then the caller's map, so an
        // entry in byteFiles overrides the stored value for the same attribute.
        if (replaceByteFiles) {
            ManagedData oldPsm = _trans.getMo(_psm.getRDN());

            _psm = replaceByteFiles(_psm, oldPsm.getAttributeMap());
            _psm = replaceByteFiles(_psm, byteFiles);
        }
        _psm = _trans.updateMo(_psm);
        updateCoreNodeByPsm(_psm);
        return MoTransaction.getSimpleMoData(_psm, false, false);
    }

    /**
     * Attributes whose type has an action/verify or dynamic customer extension hold ETL XML. That
     * XML is loaded into a DataProcessorIntf, and the attribute is set to the XML that
     * PIMBase.updateEtlNameAndSourceKey returns. Invalid values are skipped, and the object passed
     * in is changed in place and returned.
     */
    public ManagedData updatePSMSourceKey(ManagedData orgMo) throws Exception {
        for (String sAttrName : orgMo.getAttributeMap().keySet()) {
            {
                AttributeType attType = orgMo.getAttributeType(sAttrName);
                if (attType.isCustomerExtension()
                        && (PIMBase.isActionOrVeirfy(attType.getCustomerExtension())
                        || PIMBase.isDynamicType(attType.getCustomerExtension()))) {
                    MOFMOAttribute attXmlVal = orgMo.getAttribute(sAttrName);
                    if (!attXmlVal.isValid())
                        continue;
                    String sEtlObjXml = attXmlVal.toString();

                    PureXmlDPILoader loader = new PureXmlDPILoader();
                    DataProcessorIntf dpi = loader.loadOneConfig(sEtlObjXml);
                    String sEtlXml = PIMBase.updateEtlNameAndSourceKey(orgMo, null, sAttrName, dpi);
                    orgMo.setAttribute(sAttrName, sEtlXml);
                }
            }
        }
        return orgMo;
    }

    public ManagedData replaceByteFiles(ManagedData newData, Map<String, MOFMOAttribute> textMap) throws McValidationException {
        if (ToolUtilities.isMapEmpty(textMap)) {
            return newData;
        }


        for (Map.Entry<String, MOFMOAttribute> entry : textMap.entrySet()) {
            String attr = entry.getKey();
            MOFMOAttribute attrValue = entry.getValue();
            // Copies only attributes that exist on newData with class type "ByteArray"; other map
            // entries are ignored.
            if (newData.getAttributeType(attr) != null && newData.getAttributeType(attr).getClassType().equals("ByteArray")) {
                newData.setAttribute(attr, (Object) attrValue.getValue());
            }
        }

        return newData;
    }

    public void updateCoreNodeByPsm(ManagedData psm) throws Exception {
        // Uses the _psm field rather than the psm argument; from updatePSM both are the same
        // object.
        CheckoutMgr.getInstance().updateCorePoolByPsm(_trans, _psm, _user);
    }

    public ManagedData createPSM(ManagedData psmData, boolean verifyXml) throws Exception {
        ManagedData clone = (ManagedData) psmData.clone();
        ManagedData psm = updatePSMSourceKey(clone);

        if (verifyXml) {
            PIMBase.verifyEntity(psm);
        }
        ManagedData resMO = _trans.createMo(psm);
        return MoTransaction.getSimpleMoData(resMO, false, false);
    }
}
