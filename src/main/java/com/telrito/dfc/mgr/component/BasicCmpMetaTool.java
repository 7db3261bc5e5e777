/*
 * Holds an original model object set by init, and copies field uuids and labels from an earlier
 * output list onto the output streams read back from a model object. Both restore methods match
 * streams by name, change the matched new streams in place, then write the whole list back with
 * setOutput.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.util.List;

import modeldef.com.telrito.dfc.mda.CPIMBase;

public class BasicCmpMetaTool {
	ManagedData _orgPsm = null;

	public void init(ManagedData orgPsm) {
		_orgPsm = orgPsm;
	}

	public ManagedData getOrgPsm() {
		return _orgPsm;
	}

	public void restoreFieldUuidAndLabel(List<CStreamData> orgOut, ManagedData psm) throws Exception {
		// An empty or null original list returns at once, so setOutput is not called and the model
		// is left as it is.
		if (ToolUtilities.isObjectEmpty(orgOut)) return;
		List<CStreamData> lstNew = CPIMBase.getOutput(psm);
		if (lstNew != null) {
			for (CStreamData newO : lstNew) {
				CStreamData orgO = null;
				// Linear search where the first original with an equal name wins; new streams with
				// no match keep their own field uuids and labels.
				for (CStreamData oo : orgOut) {
					if (ToolUtilities.isStringEqual(oo.getName(), newO.getName())) {
						orgO = oo;
						break;
					}
				}

				if (orgO != null) {
					newO.restoreFieldUuid(orgO);
					newO.restoreFieldLabel(orgO);
				}
			}
		}
		CPIMBase.setOutput(psm, lstNew);
	}

	public void restoreFieldLabel(List<CStreamData> orgOut, ManagedData psm) throws Exception {
		if (ToolUtilities.isObjectEmpty(orgOut)) return;
		List<CStreamData> lstNew = CPIMBase.getOutput(psm);
		if (lstNew != null) {
			for (CStreamData newO : lstNew) {
				CStreamData orgO = null;
				for (CStreamData oo : orgOut) {
					if (ToolUtilities.isStringEqual(oo.getName(), newO.getName())) {
						orgO = oo;
						break;
					}
				}

				if (orgO != null) {
					newO.restoreFieldLabel(orgO);
				}
			}
		}
		CPIMBase.setOutput(psm, lstNew);
	}

}
