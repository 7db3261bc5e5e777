/*
 * Produces one output stream per input stream by cloning it and renaming it by position: output1,
 * output2 and so on. Each field with a non-null name is mapped to the same name in its output. The
 * map and the output list are always stored, and they are empty when the input list is null or
 * empty.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.model.inf.ManagedData;

import java.util.ArrayList;
import java.util.List;

import modeldef.com.telrito.dfc.mda.CPIMBase;

public class CmpOutputTool_Multiple extends BasicCmpOutputTool {

	@Override
	public void generateOutput(List<CStreamData> internal, ManagedData psm) throws Exception {
		CStreamMap newOutputMap = new CStreamMap();

		// Output streams, one per input stream
		List<CStreamData> newOutput = new ArrayList<>();

		// Loop each input named stream
		int seqNo = 1;
		if (internal != null) {
			for (CStreamData inS : internal) {
				CStreamData out = inS.clone();
				String inName = generateOutputName(out.getName(), seqNo++);
				out.setName(inName);
				newOutput.add(out);

				// Copy input stream to output mapping
				int nameHeader = out.getNameHeaderID();
				List<CmpField> lstFields = out.getMetaRows();
				for (CmpField row : lstFields) {
					String fieldName = row.getString(nameHeader, null);
					if (fieldName != null) {
						newOutputMap.addOutput(inS.getName(), fieldName, out.getName(), fieldName);
					}
				}
			}
		}

		CPIMBase.setOutputMap(psm, newOutputMap);
		CPIMBase.setOutput(psm, newOutput);
	}

	/**
	 * The stream name is ignored, so the result depends only on idx.
	 */
	public String generateOutputName(String internalStream, int idx) {
		return "output" + idx;
	}
}
