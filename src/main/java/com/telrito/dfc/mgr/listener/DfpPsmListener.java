/*
 * Keeps data flow pattern bookkeeping consistent when PSM objects change. beforeUpdate vetoes
 * illegal parent moves. afterUpdate pushes a GUID change on to dependent PSMRef objects and to the
 * CPIM or SCmp objects that their relations point at. The sync notify hooks hand creates, updates
 * and deletes to DFPatternMgr; errors there are logged as fatal and rethrown as runtime
 * exceptions, except in the second icon check.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DFlowPattern.DFPatternMgr;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import java.util.ArrayList;
import java.util.List;

import modeldef.com.telrito.dfc.DFlowPattern.Relation_Psm;
import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PSMRef;
import modeldef.com.telrito.dfc.mda.SCmpBase;

public class DfpPsmListener extends DefaultChangeListener {

    public static final String LOG = "PSM Mo Listener";

    /**
     * A parent may only be set from empty. For example, '' to 'P' goes on to the duplicate check,
     * while 'A' to 'B' or 'A' to '' throws; equal parents skip all checks.
     */
    @Override
    public boolean beforeUpdate(MDUpdateEvent evt) throws Exception {
        String orgParent = PIMBase.getParentDFP(evt.getOriginalMO());
        String newParent = PIMBase.getParentDFP(evt.getSourceMO());

        if(!ToolUtilities.isStringEqual(newParent,orgParent)){
            if(!ToolUtilities.isStringEmpty(orgParent)){
                throw new Exception(SrvRes.getString("Object is already used by another one"));
            }

            // A PSMRef named with this object's GUID under the new parent's RDN means it is
            // already referenced at that level, so the move is rejected.
            PSMRef ref = DFPatternMgr.getInstance().queryPsmRefByName(PIMBase.getGUID(evt.getSourceMO()), DNParser.getRDN(newParent));
            if(ref != null){
                throw new Exception(SrvRes.getString("There already is reference in same layer"));
            }
        }

        return true;
    }

    @Override
    public boolean afterUpdate(MDUpdateEvent evt) throws Exception {
        String orgGUID = PIMBase.getGUID(evt.getOriginalMO());
        String newGUID = PIMBase.getGUID(evt.getSourceMO());
        if(!ToolUtilities.isStringEqual(orgGUID,newGUID)){
            //Param src 使用 psmRDN 或 psmRefRDN ,当找到 dst 是 cpim 或 scmp,更新去引用的数据
            List<String> lstPsmAndRef = new ArrayList<>();
            // The object's own RDN comes first, since relations may name it directly as src.
            lstPsmAndRef.add(evt.getSourceMO().getRDN());

            MDMgrConn moMgr = evt.getMoMgrConnection();
            // Dependency relations supply the DNs to scan; only the PSMRef objects among them are
            // renamed.
            List<String> lstDNs = moMgr.getRelatedByDNList((MDBase) evt.getSourceMO(), true, RelationShipType.getDependency());
            for(String dn:lstDNs){
                ManagedData mo = moMgr.getMO(dn);
                if(mo instanceof PSMRef){
                    mo = (ManagedData) mo.clone();
                    ((PSMRef)mo).setName(newGUID);
                    moMgr.updateMO(mo);
                    lstPsmAndRef.add(mo.getRDN());
                }
            }

            for (String psmOrRef:lstPsmAndRef){
                NameValuePair<String> nvSrc = new NameValuePair<>("src", psmOrRef);
                // Finds the Relation_Psm objects whose src equals this RDN; a null result is
                // skipped.
                List<ManagedData> lstRel = moMgr.getMOList(MDUtil.getClassNameForMo(Relation_Psm.class),nvSrc);
                if(lstRel != null){
                    for (ManagedData rel:lstRel) {
                        Relation_Psm relMo = (Relation_Psm) rel;
                        // The destination is fetched and then cloned before it is edited.
                        MDBase mo = (MDBase) moMgr.getMO(relMo.getDst());
                        mo = (MDBase) mo.clone();
                        // CPIM destinations get their input GUID replaced and SCmp destinations
                        // their external GUID; other destinations are left alone, and the continue
                        // only skips the SCmp test.
                        if(mdaMgr.getInstance().isCPIM(moMgr,mo.getModelRDN())){
                            CPIMBase.updateInputGUID(mo,orgGUID,newGUID);
                            moMgr.updateMO(mo);
                            continue;
                        }else if(mdaMgr.getInstance().isSCmp(moMgr,mo.getModelRDN())){
                            SCmpBase.updateExternalGUID(mo,orgGUID,newGUID);
                            moMgr.updateMO(mo);
                        }
                    }
                }
            }

        }

        return true;
    }

    public boolean syncNotifyCreate(MDDataEvent event) {
        try {
            // Create passes true to the manager; a failure is logged and turned into a runtime
            // exception thrown to the caller.
            DFPatternMgr.getInstance().OnEvtDfpChildMoCreatedOrUpdated(event.getMoMgrConnection(),event.getSourceMO(), true);
        } catch (Exception exp) {
            ToolUtilities.fatal(LOG, exp);
            ToolUtilities.throwRuntimeException(exp);
        }

        return true;
    }

    public boolean syncNotifyUpdate(MDUpdateEvent event) {
        try{
            {
                //此sub block的含义：只有当( DFP_PSM, DFP_PSM_REF )[parent]属性值的确是 没有值 --> 有值的变化时，才自动创建 PSM 或 REF。
                String orgParent = PIMBase.getParentDFP(event.getOriginalMO());
                String newParent = PIMBase.getParentDFP(event.getSourceMO());
                if(ToolUtilities.isStringEqual(newParent, orgParent)){
                    //两个值相同时只触发 DFP 更新
                    DFPatternMgr.getInstance().OnEvtDfpChildMoCreatedOrUpdated(event.getMoMgrConnection(),event.getSourceMO(), false);
                }else if(ToolUtilities.isStringEmpty(orgParent) && !ToolUtilities.isStringEmpty(newParent)){
                    //从空值改到有值才触发 DFP Add
                    DFPatternMgr.getInstance().OnEvtDfpChildMoCreatedOrUpdated(event.getMoMgrConnection(),event.getSourceMO(), true);
                }else{
                    // Any other parent change, such as 'A' to 'B' or 'A' to '', ends here; the
                    // exception is caught just below, logged and rethrown as a runtime exception.
                    throw new Exception(SrvRes.getString("Object is already used by another one"));
                }

                // The icon is read with the CPIM accessor from both versions, and a difference
                // triggers the manager's icon handler.
                String orgIcon = CPIMBase.getUserIcon(event.getOriginalMO());
                String newIcon = CPIMBase.getUserIcon(event.getSourceMO());
                if(!ToolUtilities.isStringEqual(orgIcon,newIcon)){
                    DFPatternMgr.getInstance().OnEvtPsmIconUpdated(event.getMoMgrConnection(),event.getSourceMO());
                }
            }
        } catch (Exception exp) {
            ToolUtilities.fatal(LOG, exp);
            ToolUtilities.throwRuntimeException(exp);
        }
        // This block compares the icons again, but a failure here is only logged and does not
        // reach the caller.
        try{
            {
                String orgIcon = CPIMBase.getUserIcon(event.getOriginalMO());
                String newIcon = CPIMBase.getUserIcon(event.getSourceMO());
                if(!ToolUtilities.isStringEqual(orgIcon,newIcon)){
                    DFPatternMgr.getInstance().OnEvtPsmIconUpdated(event.getMoMgrConnection(),event.getSourceMO());
                }
            }
        } catch (Exception exp) {
            ToolUtilities.fatal(LOG, exp);
        }


        return true;
    }

    public boolean syncNotifyDelete(MDDataEvent event) {
        try {
            // The source is cast to MDBase without a check; failures are logged and rethrown as
            // runtime exceptions.
            DFPatternMgr.getInstance().OnEvtDfpChildMoDeleted((MDBase) event.getSourceMO());
        } catch (Exception exp) {
            ToolUtilities.fatal(LOG, exp);
            ToolUtilities.throwRuntimeException(exp);
        }
        return true;
    }
}
