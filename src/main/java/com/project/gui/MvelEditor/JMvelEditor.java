package com.project.gui.MvelEditor;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import org.mvel2.CompileException;
import org.mvel2.MVEL;

import com.telrito.common.util.javac.ClassInfoQuery;

import dr.rice.cs.drjava.model.definitions.DefinitionsDocument;
import dr.rice.cs.drjava.ui.JBasicCodePanel;
import dr.rice.cs.drjava.ui.LineEnumRule;

/**
 * Editor of LJava (MVEL) code: keyword colouring, line numbers, and the compile error of the code
 * marked on its line, checked again shortly after each edit.
 */
@SuppressWarnings("serial")
public class JMvelEditor extends JPanel {
	protected final ClassInfoQuery classInfoQuery;
	protected final JBasicCodePanel jCodePanel = new JBasicCodePanel(new DefinitionsDocument());
	protected String sourceKey = null;
	private final Timer checkTimer = new Timer(500, e -> checkCode());

	public JMvelEditor(ClassInfoQuery classInfoQuery) {
		super(new BorderLayout());
		this.classInfoQuery = classInfoQuery;
		jCodePanel.getDefiDoc().setKeywords(initKeyWords());
		JScrollPane scroll = new JScrollPane(jCodePanel);
		scroll.setRowHeaderView(new LineEnumRule(jCodePanel));
		jCodePanel.setScrollPane(scroll);
		add(scroll, BorderLayout.CENTER);
		checkTimer.setRepeats(false);
		jCodePanel.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				checkTimer.restart();
			}

			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				checkTimer.restart();
			}

			public void changedUpdate(javax.swing.event.DocumentEvent e) {
			}
		});
	}

	protected Set<String> initKeyWords() {
		return new HashSet<String>(Arrays.asList("if", "else", "foreach", "for", "while", "do", "until", "def", "function",
				"return", "new", "import", "true", "false", "null", "nil", "empty", "var", "in", "is", "instanceof", "contains",
				"with", "assert", "switch"));
	}

	/** Shows the code of the source named sourceKey. */
	public void setCode(String sourceKey, String code) {
		this.sourceKey = sourceKey;
		jCodePanel.setCode(code);
		checkCode();
	}

	public String getCode() {
		return jCodePanel.getCode();
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public JBasicCodePanel getCodePanel() {
		return jCodePanel;
	}

	/** Words drawn in their own colour (e.g. the names of the inputs). */
	public void setReservedWords(Map<String, Long> words) {
		jCodePanel.getDefiDoc().setReservedWords(words);
	}

	/** Marks the compile error of the code, if any; true when there is none. */
	public boolean checkCode() {
		jCodePanel.setCompileOK();
		String code = getCode();
		if (code == null || code.trim().isEmpty())
			return true;
		try {
			MVEL.compileExpression(code);
			return true;
		} catch (CompileException e) {
			jCodePanel.addCompileError(Math.max(1, e.getLineNumber()), Math.max(0, e.getColumn()), e.getMessage());
			return false;
		} catch (RuntimeException e) {
			jCodePanel.addCompileError(1, 0, String.valueOf(e.getMessage()));
			return false;
		}
	}
}
