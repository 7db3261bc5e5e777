/*
 * Pairs a PSM RDN with a job name and derives from them a string key that drives sorting.
 * PsmJobBean and PsmJobDfp extend it.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.KeyObject;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

public class PsmAndJob implements Serializable, Comparable<PsmAndJob>, KeyObject {
    private static final long serialVersionUID = 5974706875380116558L;

    public PsmAndJob() {
    }

    public PsmAndJob(String psmRDN, String jobName) {
        setPsmRDN(psmRDN);
        setJobName(jobName);
    }

    /**
     * 服务对象
     */
    public String psmRDN = null;

    /**
     * 服务对象的任务
     */
    public String jobName = null;

    // =========================================
    // getter and setter

    public String getPsmRDN() {
        return psmRDN;
    }

    public void setPsmRDN(String psmRDN) {
        this.psmRDN = psmRDN;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public int compareTo(PsmAndJob o) {
        // A null argument ranks below this object.
        if (o == null) return 1;
        return ToolUtilities.compareString(getKey(), o.getKey());
    }

    /**
     * Joins the two parts with a dot: psm1 and load give psm1.load. An unset part shows as the
     * text null.
     */
    public String getKey() {
        return getPsmRDN() + "." + getJobName();
    }
}
