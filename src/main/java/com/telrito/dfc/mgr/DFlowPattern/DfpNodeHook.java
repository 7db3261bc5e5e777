/*
 * Default behaviour for node cells and node keys: cell label, tooltip and icon path, and one
 * factory method per key type. DFPNodeUtil reaches these through the plugin manager, so subclasses
 * can override any of them.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DflowPattern.DFPCell;
import com.telrito.dfc.gui.DflowPattern.DfpGuiUtil;
import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PSMRef;
import modeldef.com.telrito.dfc.mda.PsmMirror;

public class DfpNodeHook {
    //----- for draw cell
    public String getDfpCellLabel(DFPCell dfpCell) {
        // A trailing asterisk marks cells with a model object attached: name x becomes x*.
        return dfpCell.getName() + (dfpCell.getRealMo() != null ? "*" : "");
    }

    public String getDfpCellTooltips(final DFPCell dfpCell) {
        return dfpCell.getValue() == null ? "" : dfpCell.getData().getName();
    }

    public String getDfpCellImage(final DFPCell dfpCell, final boolean isVertical) {
        // A non-empty user icon on the cell wins over the path derived from the cell value.
        if (!ToolUtilities.isStringEmpty(dfpCell.getUserIcon())) return dfpCell.getUserIcon();
        return DfpGuiUtil.getImagePath(dfpCell.getValue());
    }

    //------ for create mo key
    public PSMKey createPsmKey(ManagedData psm) {
        return new PSMKey(psm);
    }

    public DfpKey createDfpKey(DFP dfp) {
        return new DfpKey(dfp);
    }

    public PsmRefKey createPsmRefKey(PSMRef psmRef) {
        return new PsmRefKey(psmRef);
    }

    public PsmMirrorKey createPsmMirrorKey(PsmMirror psmMirror) {
        return new PsmMirrorKey(psmMirror);
    }

}
