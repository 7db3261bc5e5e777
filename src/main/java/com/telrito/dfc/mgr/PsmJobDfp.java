/*
 * A PSM and job pair flagged as a sub-DFP or not; the flag stays false unless it is passed to the
 * constructor or set later.
 */
package com.telrito.dfc.mgr;

public class PsmJobDfp extends PsmAndJob {
    public PsmJobDfp() {

    }

    public PsmJobDfp(String psmRDN, String jobName) {
        super(psmRDN, jobName);
    }

    public PsmJobDfp(String psmRDN, String jobName, boolean isSubDFP) {
        super(psmRDN, jobName);
        setSubDfp(isSubDFP);
    }


    public boolean isSubDfp;

    public boolean isSubDfp() {
        return isSubDfp;
    }

    public void setSubDfp(boolean isSubDfp) {
        this.isSubDfp = isSubDfp;
    }
}
