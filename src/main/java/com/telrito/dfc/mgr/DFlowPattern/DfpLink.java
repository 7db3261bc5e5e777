/*
 * A directed link between two nodes, held as source and destination RDN strings, with an optional
 * point, its own RDN and a virtual flag. Links built from a relation object take its RDN and
 * virtual flag and reduce its source and destination names to RDNs; the other constructors leave
 * rdn null and isVirtual false.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;

import java.awt.Point;
import java.io.Serializable;

import modeldef.com.telrito.dfc.DFlowPattern.Relation_Psm;

public class DfpLink implements Serializable {
    String rdn;
    String src;
    String dst;
    /**
     * Null unless given to the three-argument constructor or setPt.
     */
    Point pt;

    boolean isVirtual = false;

    private DfpLink() {
    }

    public DfpLink(String src, String dst) {
        this(src, dst, null);
    }

    public DfpLink(String src, String dst, Point pt) {
        this.setSrc(src);
        this.setDst(dst);
        this.setPt(pt);
    }

    public DfpLink(Relation_Psm relMo) {
        this(DNParser.getRDN(relMo.getSrc()), DNParser.getRDN(relMo.getDst()), null);
        this.setRdn(relMo.getRDN());
        this.setVirtual(relMo.isVirtual());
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

    public Point getPt() {
        return pt;
    }

    public void setPt(Point pt) {
        this.pt = pt;
    }

    public String getRdn() {
        return rdn;
    }

    public void setRdn(String rdn) {
        this.rdn = rdn;
    }

    /**
     * Compares ends with direction, so a->b does not match b->a; links with different RDNs or
     * points can still match.
     */
    public boolean isSameEnds(DfpLink o) {
        if (o == null) return false;
        return ToolUtilities.isStringEqual(this.getSrc(), o.getSrc()) && ToolUtilities.isStringEqual(this.getDst(), o.getDst());
    }

    public boolean isSameEnds(String src, String dst) {
        return ToolUtilities.isStringEqual(this.getSrc(), src) && ToolUtilities.isStringEqual(this.getDst(), dst);
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public void setVirtual(boolean isVirtual) {
        this.isVirtual = isVirtual;
    }

    @Override
    public String toString() {
        return "DFP Link";
    }
}
