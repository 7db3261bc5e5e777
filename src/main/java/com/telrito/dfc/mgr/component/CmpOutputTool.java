/*
 * Merges the fields of every input stream into one output stream named "output". Each output field
 * is named after an input field, and a name shared by several inputs appears only once. Every
 * input field is mapped to the output field of the same name, and the map and the single output
 * stream are stored on the model only when at least one field results.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.util.ArrayList;
import java.util.List;

import modeldef.com.telrito.dfc.mda.CPIMBase;

public class CmpOutputTool extends BasicCmpOutputTool {
	@Override
	public void generateOutput(List<CStreamData> internal, ManagedData psm) throws Exception {
		CStreamMap newOutputMap = new CStreamMap();

		// Create default output stream
		List<CStreamData> newOutput = new ArrayList<>();
		CStreamData dftOutput = newOutputStream(psm);
		newOutput.add(dftOutput);
		List<CmpHeader> outHeaders = dftOutput.getMetaHeader();
		List<CmpField> outRows = dftOutput.getMetaRows();
		int outNameID = dftOutput.getNameHeaderID();

		// Loop merge each input named stream
		for (CStreamData in : internal) {
			CmpMeta inTable = in.getMeta();
			int inNameID = in.getNameHeaderID();

			for (CmpField inRow : inTable.getFields()) {
				String inField = inRow.getString(inNameID, null);
				// Fields with a null or empty name are skipped and get no mapping.
				if (ToolUtilities.isStringEmpty(inField)) {
					continue;
				}

				// check output duplicate?
				CmpField outField = null;
				// The search is linear by name, and the first stream to supply a name wins. For
				// inputs A{id,name} and B{id,amt}, the output is {id,name,amt}, and all four input
				// fields are still mapped.
				for (CmpField row : outRows) {
					if (ToolUtilities.isStringEqual(row.getString(outNameID, null), inField)) {
						outField = row;
						break;
					}
				}
				// Copy a new field from input
				if (outField == null) {
					outField = inTable.cloneField(inRow, outHeaders);
					outRows.add(outField);
				}
				newOutputMap.addOutput(in.getName(), inField, dftOutput.getName(), inField);
			}
		}

		// With no fields, the model's output and output map are left unchanged.
		if (!ToolUtilities.isObjectEmpty(outRows)) {
			dftOutput.setMetaRows(outRows);
			CPIMBase.setOutputMap(psm, newOutputMap);
			CPIMBase.setOutput(psm, ToolUtilities.newArrayList(dftOutput));
		}
	}

	public CStreamData newOutputStream(ManagedData mo) throws Exception {
		CStreamData dftOutput = CmpUtil.newCmpStream();
		dftOutput.setName(getDefaultOutputName());
		return dftOutput;
	}

	public String getDefaultOutputName() {
		return "output";
	}
}
