/*
 * A link that adds two flags, set only through their setters, marking whether the source or the
 * destination end is a reference; everything else comes from DfpLink.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import java.awt.Point;

import modeldef.com.telrito.dfc.DFlowPattern.Relation_Psm;

public class DfpLinkExt extends DfpLink{
    boolean isSrcRef = false;
    boolean isDstRef = false;

    /**
     * Leaves source, destination and point null until set.
     */
    public DfpLinkExt(){
        this(null, null);
    }
    
    public DfpLinkExt(String src, String dst) {
        super(src, dst);
    }

    public DfpLinkExt(String src, String dst, Point pt) {
        super(src, dst, pt);
    }
    
    public DfpLinkExt(Relation_Psm relMo){
        super(relMo);
    }
    
    public boolean isSrcRef() {
        return isSrcRef;
    }

    public void setSrcRef(boolean isSrcRef) {
        this.isSrcRef = isSrcRef;
    }

    public boolean isDstRef() {
        return isDstRef;
    }

    public void setDstRef(boolean isDstRef) {
        this.isDstRef = isDstRef;
    }

}
