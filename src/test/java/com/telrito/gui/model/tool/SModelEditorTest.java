/*
 * Drives SModelToolPanel under a real display, and both tests are skipped where the environment is
 * headless. The first opens an SModelEditor on a model cell twice, writes each result back with
 * setCellValue, saves to a temp file and reloads it with UMLPackage.loadFromFile, then checks the
 * attributes come back once each and in order. The second selects and copies a cell in one panel,
 * pastes it into two new panels, and checks that the cell pasted first stays under the default
 * parent of its own graph.
 */
package com.telrito.gui.model.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.mgr.MDUtil;

/**
 * The offline model tool (SModelToolFrame's panel), under a display: a model's editor opened and
 * closed with OK twice (as OnDBClickCell does), the file saved and read again: each attribute is
 * there once; a model copied and pasted into two other files stays in the graph of the first.
 */
public class SModelEditorTest {

	@Test(timeout = 60000)
	public void editTwiceSaveAndReopenKeepEachAttributeOnce() throws Exception {
		// assumeFalse marks the test skipped, not failed, when no display exists.
		assumeFalse(GraphicsEnvironment.isHeadless());
		ModelExt model = new ModelExt();
		model.setName("Customer");
		model.setLstAttr(new ArrayList<Attribute>(Arrays.asList(MDUtil.createAttribute("city", "String", null, "100", true),
				MDUtil.createAttribute("zip", "String", null, "10", true))));
		UMLPackage uml = new UMLPackage();
		uml.getLstModels().add(model);
		SModelToolPanel panel = new SModelToolPanel();
		panel.showData(uml);
		SModelCell cell = panel.getAllModelCells().get(0);
		// Two editor rounds, each written back with setCellValue: a round that added the
		// attributes again would leave four names and break the list check below.
		for (int k = 0; k < 2; k++) {
			SModelEditor editor = new SModelEditor(cell, panel.graphCmp);
			panel.setCellValue(cell, editor.getModelFromGui());
		}

		File file = File.createTempFile("models", ".uml");
		file.deleteOnExit();
		panel.setCurrentFile(file);
		// OnSave writes to the file set just before; deleteOnExit removes it when the JVM ends.
		panel.OnSave();
		List<String> names = new ArrayList<String>();
		for (Attribute a : UMLPackage.loadFromFile(file).getLstModels().get(0).getLstAttr()) {
			names.add(a.getName());
		}
		assertEquals(Arrays.asList("city", "zip"), names);
	}

	@Test(timeout = 60000)
	public void pasteIntoTwoFilesKeepsTheFirstPasteInItsGraph() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ModelExt model = new ModelExt();
		model.setName("Customer");
		model.getLstAttr().add(MDUtil.createAttribute("city", "String", null, "100", true));
		UMLPackage uml = new UMLPackage();
		uml.getLstModels().add(model);
		SModelToolPanel source = new SModelToolPanel();
		source.showData(uml);
		source.graph.setSelectionCell(source.getAllModelCells().get(0));
		source.OnCopyPressed();

		SModelToolPanel first = new SModelToolPanel();
		first.OnPastePressed();
		SModelCell pasted = first.getAllModelCells().get(0);
		new SModelToolPanel().OnPastePressed();
		// Pasting into a second panel must not move the cell pasted first: its parent is still the
		// default parent of the first panel's graph.
		assertSame(first.graph.getDefaultParent(), first.graph.getModel().getParent(pasted));
		assertEquals("city", pasted.getModel().getLstAttr().get(0).getName());
	}
}
