/*
 * Provides the verification hooks for a component, where a null result means the check passed. The
 * input and output checks accept everything. verifyOther requires a job named "MainJob" that has
 * at least one node besides start and end nodes. Any exception on that path becomes an error
 * result with the stack text as its detail.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.inf.ManagedData;

import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class CmpVerifyTool extends BasicCmpMetaTool {

	public CmpVerifyResult verifyInput(Map<String, List<CStreamData>> extInput, ManagedData psm) throws Exception {
		// Do nothing

		return null;
	}

	public CmpVerifyResult verifyOutput(ManagedData psm) throws Exception {
		// Do nothing
		return null;
	}

	public CmpVerifyResult verifyOther(ManagedData psm) {

		try {
			TJob_Flow mainJob = PIMBase.getJobFlow(psm, "MainJob");
			if (mainJob == null) {
				throw new Exception(SrvRes.getString("There isn't main entry job") + " : " + PIMBase.getGUID(psm));
			}

			// Check the main job isn't empty
			boolean foundOtherNodes = false;
			for (FlowCtrlNode node : mainJob.getFlow().getAllNodes()) {
				// A main job that holds only start and end nodes counts as empty.
				if (!node.isStart() && !node.isEnd()) {
					foundOtherNodes = true;
					break;
				}
			}
			if (!foundOtherNodes) {
				throw new Exception(SrvRes.getString("Main job is empty"));
			}

			// If everything is OK, return null
			return null;
		} catch (Exception exp) {
			// This also catches the two exceptions thrown above, so verifyOther always reports
			// problems as a returned result and never as a thrown exception.
			return CmpVerifyResult.newError(SrvRes.getString("Please check main job configuration"),
					ToolUtilities.getExceptionStatck(exp));
		}
	}
}
