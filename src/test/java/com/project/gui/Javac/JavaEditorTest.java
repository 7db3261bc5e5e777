/*
 * Checks that the Java editor compiles its code when forced, marks the error on its line, and
 * clears the mark once the code is fixed. Editor work runs on the Swing event thread through
 * invokeAndWait, and the assertions run on the test thread after it returns.
 */
package com.project.gui.Javac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import dr.rice.cs.drjava.ui.JBasicCodePanel;

public class JavaEditorTest {

	/**
	 * Collects only the marks flagged as errors, as their line numbers.
	 */
	private static List<Integer> errorLines(JavaEditor editor) {
		List<Integer> lines = new ArrayList<Integer>();
		for (JBasicCodePanel.CompileMark m : editor.jCodePanel.getCompileMarks())
			if (m.isError)
				lines.add(m.line);
		return lines;
	}

	/** The ecj error of the code is marked on its line, and goes once the code is fixed. */
	@Test
	public void showsCompileErrorOnItsLine() throws Exception {
		// The one-element array lets the lambda that runs on the event thread hand the editor back
		// to the test thread.
		final JavaEditor[] editor = new JavaEditor[1];
		SwingUtilities.invokeAndWait(() -> {
			editor[0] = new JavaEditor(null);
			editor[0].setMainClass("ETL");
			editor[0].setCode("ETL.java", "public class ETL {\n" + "  public Object execute() {\n" + "    int x = \"text\";\n"
					+ "    return x;\n" + "  }\n" + "}\n");
			editor[0].getCompiler().forceCompile();
		});
		assertTrue(editor[0].hasError());
		// Assigning a String to an int fails on the third source line, so that line alone is
		// marked.
		assertEquals(java.util.Arrays.asList(3), errorLines(editor[0]));

		SwingUtilities.invokeAndWait(() -> {
			editor[0].setCode("ETL.java", "public class ETL {\n  public Object execute() {\n    return 1;\n  }\n}\n");
			editor[0].getCompiler().forceCompile();
		});
		assertFalse(editor[0].hasError());
		assertTrue(errorLines(editor[0]).isEmpty());
	}

}
