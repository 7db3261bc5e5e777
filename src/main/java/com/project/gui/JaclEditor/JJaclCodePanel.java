/*
 * Adapts the Mvel editor to Tcl scripts: it supplies Tcl command words for colouring and replaces
 * the compile check with a scan that pairs braces and brackets and tracks double quotes. The first
 * mismatch becomes an error mark on the code panel.
 */
package com.project.gui.JaclEditor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.project.gui.MvelEditor.JMvelEditor;
import com.telrito.common.util.javac.ClassInfoQuery;

import dr.rice.cs.drjava.ui.JBasicCodePanel;

/**
 * Editor of Tcl (Jacl) scripts: Tcl keyword colouring, line numbers, and unbalanced braces or
 * brackets marked as errors.
 */
@SuppressWarnings("serial")
public class JJaclCodePanel extends JMvelEditor {

	public JJaclCodePanel(ClassInfoQuery classInfoQuery) {
		super(classInfoQuery);
	}

	@Override
	protected Set<String> initKeyWords() {
		return new HashSet<String>(Arrays.asList("set", "proc", "if", "else", "elseif", "then", "for", "foreach", "while",
				"switch", "return", "break", "continue", "expr", "puts", "global", "upvar", "incr", "list", "lindex", "llength",
				"lappend", "string", "catch", "error", "eval", "source", "package", "namespace", "java::new", "java::call"));
	}

	public JBasicCodePanel getCodeTextArea() {
		return jCodePanel;
	}

	/** Checks the script again and redraws it. */
	public void updateGui() {
		checkCode();
		revalidate();
		repaint();
	}

	/** Marks the first unbalanced brace, bracket or quote; true when there is none. */
	@Override
	public boolean checkCode() {
		// Earlier marks are cleared first, so a passing scan leaves no error shown.
		jCodePanel.setCompileOK();
		String code = getCode();
		// Each entry holds the opening character and its line, so an unclosed one is reported
		// where it began.
		java.util.Deque<int[]> open = new java.util.ArrayDeque<int[]>();
		boolean inQuote = false;
		int line = 1;
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			// A backslash skips the next character, so escaped braces and quotes never count;
			// brackets inside quotes are ignored, e.g. in puts "a{" the brace is not pushed.
			if (c == '\n')
				line++;
			else if (c == '\\')
				i++;
			else if (c == '"')
				inQuote = !inQuote;
			else if (!inQuote && (c == '{' || c == '['))
				open.push(new int[] { c, line });
			else if (!inQuote && (c == '}' || c == ']')) {
				char want = c == '}' ? '{' : '[';
				// A closer must match the latest opener: in "{[}" the '}' meets '[' and is
				// reported on its own line.
				if (open.isEmpty() || open.peek()[0] != want) {
					jCodePanel.addCompileError(line, 0, "unbalanced '" + c + "'");
					return false;
				}
				open.pop();
			}
		}
		if (!open.isEmpty()) {
			jCodePanel.addCompileError(open.peek()[1], 0, "unclosed '" + (char) open.peek()[0] + "'");
			return false;
		}
		if (inQuote) {
			jCodePanel.addCompileError(line, 0, "unclosed '\"'");
			return false;
		}
		return true;
	}
}
