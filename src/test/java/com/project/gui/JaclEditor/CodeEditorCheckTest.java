/*
 * Checks that the Jacl code panel and the MVEL editor mark compile errors on their lines and drop
 * the marks once the code compiles.
 */
package com.project.gui.JaclEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.project.gui.MvelEditor.JMvelEditor;

/** The code editors mark compile errors on their lines. */
public class CodeEditorCheckTest {

	@Test
	public void tclScriptWithUnclosedBraceIsMarkedAtTheOpeningLine() {
		JJaclCodePanel p = new JJaclCodePanel(null);
		p.setCode("t", "set a 1\nproc f {x} {\n  puts $x\n");
		assertFalse(p.checkCode());
		assertEquals(2, p.getCodeTextArea().getCompileMarks().get(0).line);

		// Balanced braces with a quoted bracket substitution check cleanly and leave no marks.
		p.setCode("t", "set a 1\nproc f {x} {\n  puts \"[expr $x]\"\n}\n");
		assertTrue(p.checkCode());
		assertTrue(p.getCodeTextArea().getCompileMarks().isEmpty());
	}

	@Test
	public void ljavaCompileErrorIsMarked() {
		JMvelEditor e = new JMvelEditor(null);
		// The unclosed parenthesis makes the second line fail, and setCode alone is expected to
		// produce marks, with no separate check call.
		e.setCode("k", "a = 1;\nb = (a + ;\n");
		assertFalse(e.getCodePanel().getCompileMarks().isEmpty());
		e.setCode("k", "a = 1;\nb = a + 2;\n");
		assertTrue(e.getCodePanel().getCompileMarks().isEmpty());
	}
}
