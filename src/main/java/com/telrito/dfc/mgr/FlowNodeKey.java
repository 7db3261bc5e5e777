/*
 * A cached flow node, seen through its RDN, its name, and the RDN and job it depends on.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.KeyObject;

import java.io.Serializable;

/**
 * 流程缓存中的节点。
 */
public interface FlowNodeKey extends KeyObject, Serializable {

    public String getRDN();

    public String getName();

    public String getDependenceRDN();

    public String getDependJob();
}
