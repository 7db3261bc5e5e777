/*
 * A PSM key for mirror objects that also stores the mirror's source from getMirrorSource, exposed
 * through getDependPSM.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import modeldef.com.telrito.dfc.mda.PSMRef;
import modeldef.com.telrito.dfc.mda.PsmMirror;

public class PsmMirrorKey extends PSMKey {
    private static final long serialVersionUID = -5420648159675987949L;

	String dependPSM = null;
    PSMRef realMo = null;

    protected PsmMirrorKey() {
    }

    PsmMirrorKey(PsmMirror realMo) {
        super(realMo);
        dependPSM = realMo.getMirrorSource();
    }

    public String getDependPSM() {
        return dependPSM;
    }
}
