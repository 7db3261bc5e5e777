/*
 * Describes a link between two PSM jobs. The RDNs go to the DCoreSimpleLink parent, and this class
 * adds a GUID, job name, full class name and status for each end, plus a link ID. All fields are
 * public and also have accessors.
 */
package com.telrito.dfc.mgr;

public class PsmJobLink extends DCoreSimpleLink {

    public PsmJobLink() {
    }

    public PsmJobLink(String src, String dst) {
        super(src, dst);
    }

    /**
     * Sets only the GUIDs and job names; the full class names and link ID stay null and both
     * statuses keep 9.
     */
    public PsmJobLink(String srcRdn, String srcGuid, String srcJob, String dstRdn, String dstGuid, String dstJob) {
        super(srcRdn, dstRdn);
        setSrcGuid(srcGuid);
        setSrcJobName(srcJob);
        setDstGuid(dstGuid);
        setDstJobName(dstJob);
    }

    public String srcGuid = null;
    public String srcJobName = null;
    public String srcFullClass = null;
    /**
     * Both statuses start at 9 and change only through the status setters or direct field writes.
     */
    public int srcCmbStatus = 9;
    public String dstGuid = null;
    public String dstJobName = null;
    public String dstFullClass = null;
    public int dstCmbStatus = 9;
    
    /**
     * Link ID
     */
    public String linkID = null;

    public String getSrcGuid() {
        return srcGuid;
    }

    public void setSrcGuid(String srcGuid) {
        this.srcGuid = srcGuid;
    }

    public String getSrcJobName() {
        return srcJobName;
    }

    public void setSrcJobName(String srcJobName) {
        this.srcJobName = srcJobName;
    }

    public String getDstGuid() {
        return dstGuid;
    }

    public void setDstGuid(String dstGuid) {
        this.dstGuid = dstGuid;
    }

    public String getDstJobName() {
        return dstJobName;
    }

    public void setDstJobName(String dstJobName) {
        this.dstJobName = dstJobName;
    }

    public String getSrcFullClass() {
        return srcFullClass;
    }

    public void setSrcFullClass(String srcFullClass) {
        this.srcFullClass = srcFullClass;
    }

    public String getDstFullClass() {
        return dstFullClass;
    }

    public void setDstFullClass(String dstFullClass) {
        this.dstFullClass = dstFullClass;

    }

    /**
     * The status accessors use the name Status, while the fields are srcCmbStatus and
     * dstCmbStatus.
     */
    public void setSrcStatus(int cmbStatus) {
        this.srcCmbStatus = cmbStatus;
    }

    public int getSrcStatus() {
        return srcCmbStatus;
    }

    public void setDstStatus(int cmbStatus) {
        this.dstCmbStatus = cmbStatus;
    }

    public int getDstStatus() {
        return dstCmbStatus;
    }

    public String getLinkID() {
        return linkID;
    }

    public void setLinkID(String linkID) {
        this.linkID = linkID;
    }
    
}
