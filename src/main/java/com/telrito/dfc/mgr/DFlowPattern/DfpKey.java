/*
 * A PSM key that also records the model's copy count at construction; hasCopies is true only above
 * one.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import modeldef.com.telrito.dfc.mda.DFP;

public class DfpKey extends PSMKey {
    int copies = 1;

    protected DfpKey() {
    }

    DfpKey(DFP realMo) {
        super(realMo);
        copies = realMo.getCopies();
    }

    public int getCopies() {
        return copies;
    }

    public boolean hasCopies() {
        return getCopies() > 1;
    }
}
