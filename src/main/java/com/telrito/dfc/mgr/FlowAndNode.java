/*
 * Serializable holder that pairs a flow model object (a DCoreRoot) with one node's RDN, name,
 * dependPsm, job name, int status and the long values optime and appOptime. It holds no logic.
 * Each setter stores its argument as given, with no null or range checks.
 */
package com.telrito.dfc.mgr;

import java.io.Serializable;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * 流程和关联子任务配置
 * 
 *
 */
public class FlowAndNode implements Serializable
{
    /**
     * This fixed value keeps serialized instances readable by other builds of this class as long
     * as the fields stay compatible.
     */
    private static final long serialVersionUID = -3772146308726710L;
    
    /**
     * Fields are package-private and can be set directly by other classes in com.telrito.dfc.mgr,
     * not only through the setters.
     */
    DCoreRoot flowMo;
    String nodeRdn;
    String name;
    String dependPsm;
    String jobName;
    int status;
    long optime;
    long appOptime;

	public DCoreRoot getFlowMo()
	{
		return flowMo;
	}
	public void setFlowMo(DCoreRoot flowMo)
	{
		this.flowMo = flowMo;
	}
	public String getNodeRdn()
	{
		return nodeRdn;
	}
	public void setNodeRdn(String nodeRdn)
	{
		this.nodeRdn = nodeRdn;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getDependPsm()
	{
		return dependPsm;
	}
	public void setDependPsm(String dependPsm)
	{
		this.dependPsm = dependPsm;
	}
	public String getJobName()
	{
		return jobName;
	}
	public void setJobName(String jobName)
	{
		this.jobName = jobName;
	}
	public int getStatus()
	{
		return status;
	}
	public void setStatus(int status)
	{
		this.status = status;
	}
	public long getOptime()
	{
		return optime;
	}
	public void setOptime(long optime)
	{
		this.optime = optime;
	}
	public long getAppOptime()
	{
		return appOptime;
	}
	public void setAppOptime(long appOptime)
	{
		this.appOptime = appOptime;
	}

}
