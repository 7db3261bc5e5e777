/*
 * Maps a data-flow-pattern key or a numeric status code to an image resource path, and a status
 * code to localized text, for the tree, graph and status table. Both image methods test DfpKey
 * first, then PsmRefKey, then PSMKey, and fall back to the plain design-cell image.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DFlowPattern.DfpKey;
import com.telrito.dfc.mgr.DFlowPattern.MOKey;
import com.telrito.dfc.mgr.DFlowPattern.PSMKey;
import com.telrito.dfc.mgr.DFlowPattern.PsmMirrorKey;
import com.telrito.dfc.mgr.DFlowPattern.PsmRefKey;

import modeldef.com.telrito.dfc.datacore.DCoreBase;

public class DfpGuiUtil {
	/**
	 * Large icon: a DfpKey picks the copies or single-cell image by hasCopies. A PsmRefKey whose
	 * related model RDN equals the current model's RDN gets the sub-flow reference image,
	 * otherwise the clouds image. For a PSMKey a non-empty user icon wins over the mirror,
	 * instance and plain design images. Anything else, including null, gets designCell.png.
	 */
	public static String getImagePath(MOKey mokey) {
		if(mokey instanceof DfpKey) {
			if(((DfpKey)mokey).hasCopies()) {
				return "images/dfp/subFlowCopies.png";
			} else {
				return "images/dfp/subFlowCell.png";
			}
		} else if(mokey instanceof PsmRefKey) {
			String pimRdn = ((PsmRefKey)mokey).getRelatedPsmModel();
			if(ToolUtilities.isStringEqual(dfcutil.getDfpModel().getRDN(), pimRdn)) {
				return "images/dfp/subFlowRef_22.png";
			}
			return "images/dfp/clouds_32.png";
		} else if(mokey instanceof PSMKey) {
			String usrIcon = ((PSMKey)mokey).getUserIcon();
			if(!ToolUtilities.isStringEmpty(usrIcon)) {
				return usrIcon;
			}
			if(mokey instanceof PsmMirrorKey) {
				return "images/dfp/trigger32.png";
			}
			if(((PSMKey)mokey).isInstanc()) {
				return "images/dfp/designCell_instance.png";
			} else {
				return "images/dfp/designCell.png";
			}
		}
		return "images/dfp/designCell.png";
	}
	
	/**
	 * 16-pixel variant; unlike getImagePath it ignores user icons, mirror keys and the
	 * current-model comparison, so every PsmRefKey gets the clouds image.
	 */
	public static String getImagePath16(MOKey mokey) {
		if(mokey instanceof DfpKey) {
			if(((DfpKey)mokey).hasCopies()) {
				return "images/dfp/subFlowCopies_16.png";
			} else {
				return "images/dfp/subFlowCell_16.png";
			}
		} else if(mokey instanceof PsmRefKey) {
			return "images/dfp/clouds_16.png";
		} else if(mokey instanceof PSMKey) {
			if(((PSMKey)mokey).isInstanc()) {
				return "images/dfp/designCell_instance_16.png";
			} else {
				return "images/dfp/designCell_16.png";
			}
		}
		return "images/dfp/designCell_16.png";
	}
	
	/**
	 * Codes without a case, such as 0, 1 or 9, fall through to null; the status table passes the
	 * result straight to GuiResource.getIcon.
	 */
	public static String getStatusImage(int status) {
		switch(status) {
		case -1:
			return "dfc/warning_16.gif";
		case 2:
			return "etl/pause_16.gif";
		case 3:
			return "dfc/pooling.gif";
		case 4:
			return "busy4.gif";
		case 5:
			return "OK_16.png";
		case 6:
			return "dfc/Error_flash_16.png";
		case 7:
			return "dfc/ignoreError_16.png";
		case 8:
			return "dfc/terminate_16.png";
		case 10:
			return "dfc/clock_small.gif";
		case 1001:
			return "dfp/broken_red.png";
		default:
		}
		return null;
	}
	public static String getStatusMsg(int status) {
		// 1001 has its own fixed text; every other code is translated from the description
		// DCoreBase.getStatusDesc returns.
		if(status == 1001) return dfcutil.getString("Stop Inside");
		return dfcutil.getString(DCoreBase.getStatusDesc(status));
	}
}
