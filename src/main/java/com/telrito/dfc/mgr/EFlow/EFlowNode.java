/*
 * Holds one eflow node as a plain bean, built either empty or from an EFlowNodeMo whose RDN, name
 * and derived job name must all be non-empty. To FlowNodeKey callers it maps getKey to the RDN,
 * getDependenceRDN to the PSM RDN, and getDependJob to the job name that PIMBase derives from the
 * node name. The DFP entry and exit checks are built on that derived job name.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.FlowNodeKey;

import java.io.Serializable;

import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class EFlowNode implements FlowNodeKey {


    private static final long serialVersionUID = -8225912562819435780L;
    String RDN;
    String psmRdn;
    boolean isCopy;
    String Name;
    String queue;
    int priority;
    String res;
    /**
     * Arbitrary caller data, kept Serializable; neither constructor sets it.
     */
    Serializable usrObject; // user custom object

    /**
     * Leaves every field at its default (null, 0 or false), so getKey and getName return null
     * until the setters run.
     */
    public EFlowNode() {
    }

    public EFlowNode(EFlowNodeMo mo) {
        if(ToolUtilities.isStringEmpty(mo.getRDN()))
            throw new RuntimeException("RDN is null");
        if(ToolUtilities.isStringEmpty(mo.getName()))
            throw new RuntimeException("Name is null");
        // Also checks the derived job name, so a name that PIMBase maps to an empty job fails here
        // instead of later in getDependJob or the DFP checks.
        if(ToolUtilities.isStringEmpty(PIMBase.getJobNameByPoolName(mo.getName())))
            throw new RuntimeException("Job name is null");

        setRDN(mo.getRDN());
        setPsmRdn(mo.getDependPSM());
        setName(mo.getName());
        setQueue(mo.getQueueRdn());
        setPriority(mo.getPriority());
        setCopy(mo.isPsmCopy());
        setRes(mo.getResourceText());
    }


    @Override
    public String getRDN() {
        return RDN;
    }

    public void setRDN(String rDN) {
        RDN = rDN;
    }

    public String getPsmRdn() {
        return psmRdn;
    }

    public void setPsmRdn(String psmRdn) {
        this.psmRdn = psmRdn;
    }

    @Override
    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }


    public boolean isDfpEntry() {
        return DFP.isEntryJob(getDependJob());
    }


    public boolean isDfpExit() {
        return DFP.isExitJob(getDependJob());
    }


    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getRes() {
        return res;
    }

    public void setRes(String res) {
        this.res = res;
    }


    /**
     * Recomputed from the current name on each call, so calling setName also changes the dependent
     * job and the results of isDfpEntry and isDfpExit.
     */
    @Override
    public String getDependJob() {
        return PIMBase.getJobNameByPoolName(getName());
    }

    public boolean isCopy() {
        return isCopy;
    }

    public void setCopy(boolean isCopy) {
        this.isCopy = isCopy;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String getKey() {
        return getRDN();
    }

    @Override
    public String toString() {
        return getRDN() + "(" + getName() + ")";
    }


    @Override
    public String getDependenceRDN() {
        return getPsmRdn();
    }


    public Serializable getUserObject() {
        return usrObject;
    }


    public void setUserObject(Serializable usrObject) {
        this.usrObject = usrObject;
    }

}
