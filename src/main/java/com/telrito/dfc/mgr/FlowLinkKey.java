/*
 * Holds one flow link as plain strings: its RDN and the keys of its source and target, plus an
 * optional serializable user object. The three-string constructor is the one the other two feed,
 * taking the values from a relationship or from a link record.
 */
package com.telrito.dfc.mgr;

import com.telrito.model.inf.MDRelationShipIntf;

import java.io.Serializable;

import modeldef.com.telrito.dfc.EFlow.EFlowLinkMo;

/**
 * 流程连接对象
 */
public class FlowLinkKey implements Serializable {
    private static final long serialVersionUID = 2794712088333884644L;

    public FlowLinkKey() {
    }

    public FlowLinkKey(MDRelationShipIntf rel) {
        // A relationship's source MO and target MO become src and dst.
        this(rel.getRDN(), rel.getSourceMO(), rel.getTargetMO());
    }

    public FlowLinkKey(EFlowLinkMo eflowLinkMo) {
        this(eflowLinkMo.getRDN(), eflowLinkMo.getSrc(), eflowLinkMo.getDst());
    }

    public FlowLinkKey(String lnkRdn, String src, String dst) {
        setRdn(lnkRdn);
        setSrc(src);
        setDst(dst);
    }

    /**
     * key，对应EFlowLinkMo记录的RDN属性
     */
    String rdn;

    /**
     * 连接源Key，对应EFlowLinkMo表记录的src属性
     */
    String src;

    /**
     * 连接目标Key，对应EFlowLinkMo表记录的dst属性
     */
    String dst;

    /**
     * 扩展用的用户对象
     */
    Serializable usrObject;

    public String getRdn() {
        return rdn;
    }

    public void setRdn(String rdn) {
        this.rdn = rdn;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public Serializable getUserObject() {
        return usrObject;
    }

    /**
     * The user object is typed Serializable so the whole key stays serializable when one is
     * attached.
     */
    public void setUserObject(Serializable usrObject) {
        this.usrObject = usrObject;
    }
}
