/*
 * Static entry points that build cells and keys for model objects. Cells come from
 * GuiPluginMgr.newInstance, while key creation and cell label, tooltip and image lookups all go
 * through the node hook that SysPluginMgr returns at each call, so a registered DfpNodeHook
 * subclass changes them for every caller. The main method registers an empty hook subclass, calls
 * updateDfpNodeHook, times 100000 hook lookups and prints the elapsed milliseconds and the object
 * SysPluginMgr.newInstance returns for DfpNodeHook.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DflowPattern.DFPCell;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PSMRef;
import modeldef.com.telrito.dfc.mda.PsmMirror;

public class DFPNodeUtil {

    public static DFPCell createCell(MOKey moKey) {
        return GuiPluginMgr.newInstance(DFPCell.class, moKey);
    }

    public static DFPCell createCell(ManagedData mo) throws McValidationException {
        return GuiPluginMgr.newInstance(DFPCell.class, mo);
    }

    /**
     * Unlike createPsmKey, attaches the model object to the key, so getRealMo returns the passed
     * object.
     */
    public static PSMKey createNewPsm_CacheMo(ManagedData mo) {
        final PSMKey key = createPsmKey(mo);
        key.setRealMo(mo);
        return key;
    }

    public static PSMKey createPsmKey(ManagedData psm) {
        // Mirrors are tested first because the hook has a separate factory for them; every other
        // object, including a null one, goes to createPsmKey.
        if (psm instanceof PsmMirror) {
            return SysPluginMgr.getInstance().getDfpNodeHook().createPsmMirrorKey((PsmMirror) psm);
        }
        return SysPluginMgr.getInstance().getDfpNodeHook().createPsmKey(psm);
    }

    public static DfpKey createDfpKey(DFP dfp) {
        return SysPluginMgr.getInstance().getDfpNodeHook().createDfpKey(dfp);
    }

    public static PsmRefKey createPsmRefKey(PSMRef psmRef) {
        return SysPluginMgr.getInstance().getDfpNodeHook().createPsmRefKey(psmRef);
    }

    public static String getDfpCellLabel(DFPCell dfpCell) {
        return SysPluginMgr.getInstance().getDfpNodeHook().getDfpCellLabel(dfpCell);
    }

    public static String getDfpCellTooltips(DFPCell dfpCell) {
        return SysPluginMgr.getInstance().getDfpNodeHook().getDfpCellTooltips(dfpCell);
    }

    public static String getDfpCellImage(DFPCell dfpCell, boolean isVertical) {
        return SysPluginMgr.getInstance().getDfpNodeHook().getDfpCellImage(dfpCell, isVertical);
    }

    public static class MyHook extends DfpNodeHook {

    }

    public static void main(String[] args) {
        SysPluginMgr.getInstance();
        ToolUtilities.sleep(100);
        SysPluginMgr.getInstance().registClassPlugin(DfpNodeHook.class, MyHook.class);
        SysPluginMgr.getInstance().updateDfpNodeHook();
        long time = System.currentTimeMillis();
        for (int i = 0; i < 100000; i++) {
            SysPluginMgr.getInstance().getDfpNodeHook();
        }
        System.out.println("TIME:" + (System.currentTimeMillis() - time) + "ms");

        final Object newInstance = SysPluginMgr.newInstance(DfpNodeHook.class);
        System.out.println(newInstance);
    }
}
