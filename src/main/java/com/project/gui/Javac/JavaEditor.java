package com.project.gui.Javac;

import com.telrito.common.util.IntRange;
import com.telrito.common.util.javac.ClassInfoQuery;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.LvBreakpoint;
import com.telrito.common.util.javac.LvProblem;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoManager;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.IProblem;
import org.mvel2.ast.Pos;

import dr.rice.cs.drjava.model.definitions.DefinitionsDocument;
import dr.rice.cs.drjava.ui.DRConstant;
import dr.rice.cs.drjava.ui.JBasicCodePanel;
import dr.rice.cs.drjava.ui.JFocusBar;
import dr.rice.cs.drjava.ui.LineEnumRule;
import dr.rice.cs.drjava.ui.LineHighlighterPainter;
import dr.rice.cs.drjava.ui.swing.HighlightManager;

/**
 * Editor of one Java class: keyword colouring, line numbers with breakpoints (double click), the
 * compile errors and warnings of the code marked on their lines (compiled shortly after each edit),
 * the line a debugger stands on, and the editing keys listed by {@link #getJavaHelpMap()}.
 */
@SuppressWarnings("serial")
public class JavaEditor extends JPanel {
	/**
	 * Words coloured as keywords; this includes the literals true, false and null and the words
	 * var and record.
	 */
	static final Set<String> JAVA_KEYWORDS = new HashSet<String>(Arrays.asList("abstract", "assert", "boolean", "break", "byte",
			"case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
			"finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
			"new", "package", "private", "protected", "public", "return", "short", "static", "strictfp", "super", "switch",
			"synchronized", "this", "throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false", "null",
			"var", "record"));

	protected final ClassInfoQuery classInfoQuery;
	public JBasicCodePanel jCodePanel = new JBasicCodePanel(new DefinitionsDocument());
	protected final LineEnumRule jLineRule;
	protected final JavaCodeCompiler _compiler;
	protected final UndoManager _undo = new UndoManager();

	/**
	 * Kept across setCode calls that pass a null key, and put into each breakpoint made by
	 * createBreakpoint.
	 */
	protected String _sourceKey = null;
	protected String _mainClass = null;
	protected boolean _ignoreMainClassError = false;
	/**
	 * True only while setCode writes into the document, so the document listener does not call
	 * OnCodeModified for that write.
	 */
	protected boolean _isSetting = false;
	/**
	 * These describe the last result passed to showCompileResult, which resets them first.
	 */
	protected boolean _hasError = false;
	protected boolean _hasWarn = false;

	protected String _debugKey = null;
	/**
	 * The value -1 means no run line; the line rule compares each line against it to draw the
	 * current-run mark.
	 */
	protected int _runLine = -1;
	private HighlightManager.HighlightInfo _runHighlight = null;
	private final LineHighlighterPainter _runPainter = new LineHighlighterPainter(DRConstant.DEBUG_BREAKPOINT_COLOR);

	public JavaEditor(ClassInfoQuery classInfoQuery) {
		this(classInfoQuery, new JavaCodeCompiler());
	}

	/**
	 * The compiler is given this editor at once because its compile and locate calls read the code
	 * and main class back from it.
	 */
	protected JavaEditor(ClassInfoQuery classInfoQuery, JavaCodeCompiler compiler) {
		super(new BorderLayout());
		this.classInfoQuery = classInfoQuery;
		_compiler = compiler;
		_compiler.setEditor(this);
		jCodePanel.getDefiDoc().setKeywords(JAVA_KEYWORDS);
		JScrollPane scroll = new JScrollPane(jCodePanel);
		// The rule sends breakpoint queries to this editor; toggleBreakpoint reads
		// isLineBreakPoint before the rule toggles, so isNewBP is true when the line had no
		// breakpoint.
		jLineRule = new LineEnumRule(jCodePanel) {
			@Override
			public void toggleBreakpoint(int iLineNo) {
				OnToggleBreakpoint(getMainClass(), iLineNo, !JavaEditor.this.isLineBreakPoint(iLineNo));
				super.toggleBreakpoint(iLineNo);
			}

			@Override
			public boolean isLineBreakPoint(int iLine) {
				return JavaEditor.this.isLineBreakPoint(iLine);
			}

			@Override
			public boolean isLineCurrentRunning(int iLine) {
				return iLine == _runLine;
			}
		};
		scroll.setRowHeaderView(jLineRule);
		jCodePanel.setScrollPane(scroll);
		jCodePanel.setToolTipText("");
		add(scroll, BorderLayout.CENTER);
		add(new JFocusBar(jCodePanel), BorderLayout.EAST);
		// Only inserts and removals count as edits; changedUpdate reports attribute changes such
		// as colouring, which do not start a compile.
		jCodePanel.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		// Edits whose name contains "style" are attribute changes such as re-colouring; leaving
		// them out means Ctrl+Z steps over text changes only.
		jCodePanel.getDocument().addUndoableEditListener((UndoableEditEvent e) -> {
			if (!e.getEdit().getPresentationName().contains("style"))
				_undo.addEdit(e.getEdit());
		});
		initKeys();
	}

	private void changed() {
		if (!_isSetting)
			OnCodeModified();
	}

	/**
	 * Registers the action under a name built from the key code and modifiers, e.g. Ctrl+Z gives
	 * "JavaEditor_90_128", so each keystroke has its own action entry.
	 */
	private void key(int code, int modifiers, ActionListener act) {
		String name = "JavaEditor_" + code + "_" + modifiers;
		jCodePanel.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(code, modifiers), name);
		jCodePanel.getActionMap().put(name, new javax.swing.AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				act.actionPerformed(e);
			}
		});
	}

	/**
	 * The OnKey hooks take a KeyEvent while the bound action gets only an ActionEvent, so a
	 * KEY_PRESSED event is built for them.
	 */
	private KeyEvent keyEvent(int code, int modifiers) {
		return new KeyEvent(jCodePanel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED);
	}

	private void initKeys() {
		int ctrl = InputEvent.CTRL_DOWN_MASK;
		key(KeyEvent.VK_Z, ctrl, e -> {
			if (_undo.canUndo())
				_undo.undo();
		});
		key(KeyEvent.VK_Y, ctrl, e -> {
			if (_undo.canRedo())
				_undo.redo();
		});
		// Binding plain Tab replaces the panel's own tab handling; indent inserts a tab itself
		// when the selection stays on one line.
		key(KeyEvent.VK_TAB, 0, e -> indent(true));
		key(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK, e -> indent(false));
		key(KeyEvent.VK_SLASH, ctrl, e -> toggleComment());
		key(KeyEvent.VK_D, ctrl, e -> deleteLines());
		key(KeyEvent.VK_L, ctrl, e -> gotoLine());
		key(KeyEvent.VK_F1, 0, e -> showHelp());
		key(KeyEvent.VK_F3, 0, e -> openDeclaration());
		key(KeyEvent.VK_F10, 0, e -> OnKeyF10(keyEvent(KeyEvent.VK_F10, 0)));
		key(KeyEvent.VK_H, ctrl, e -> OnKeyCtrl_H(keyEvent(KeyEvent.VK_H, ctrl)));
		key(KeyEvent.VK_G, ctrl, e -> OnKeyCtrl_G(keyEvent(KeyEvent.VK_G, ctrl)));
		int ctrlAlt = ctrl | InputEvent.ALT_DOWN_MASK;
		key(KeyEvent.VK_F, ctrlAlt, e -> OnKeyCtrl_Alt_F(keyEvent(KeyEvent.VK_F, ctrlAlt)));
	}

	/** The editing keys and what they do, one {key, description} row each. */
	public String[][] getJavaHelpMap() {
		return new String[][] { { "Ctrl+C", "Copy" }, { "Ctrl+X", "Cut" }, { "Ctrl+V", "Paste" }, { "Ctrl+A", "Select all" },
				{ "Ctrl+Z", "Undo" }, { "Ctrl+Y", "Redo" }, { "Tab", "Indent the selected lines" },
				{ "Shift+Tab", "Unindent the selected lines" }, { "Ctrl+/", "Comment or uncomment the selected lines" },
				{ "Ctrl+D", "Delete the selected lines" }, { "Ctrl+L", "Go to line" }, { "Home", "Start of line" },
				{ "End", "End of line" }, { "Ctrl+Home", "Start of code" }, { "Ctrl+End", "End of code" },
				{ "Ctrl+Left", "Previous word" }, { "Ctrl+Right", "Next word" }, { "Page Up", "Page up" },
				{ "Page Down", "Page down" }, { "Shift+Arrows", "Extend the selection" }, { "F1", "This help" },
				{ "F3", "Open the declaration of the word at the caret" }, { "Ctrl+H", "Call hierarchy" },
				{ "Ctrl+G", "References of the word at the caret" }, { "Ctrl+Alt+F", "Search the text in all code" },
				{ "Double click on a line number", "Toggle a breakpoint" } };
	}

	public void showHelp() {
		JTable tbl = new JTable(getJavaHelpMap(), new String[] { "Key", "Action" });
		tbl.setEnabled(false);
		JScrollPane scroll = new JScrollPane(tbl);
		scroll.setPreferredSize(new java.awt.Dimension(420, 300));
		JOptionPane.showMessageDialog(this, scroll, "Keys", JOptionPane.PLAIN_MESSAGE);
	}

	// ------------------------------------------------------------- code

	/** Shows the code (of the source named key; null keeps the current key) without reporting it as an edit. */
	public void setCode(String key, String code) {
		setCode(key, code, false);
	}

	/** isUpdateData: the new code counts as an edit ({@link #OnCodeModified()} is called). */
	public void setCode(String key, String code, boolean isUpdateData) {
		// A null key keeps the earlier source key.
		if (key != null)
			_sourceKey = key;
		// The flag is cleared in finally, so a failing write cannot stop later user edits from
		// being reported.
		_isSetting = true;
		try {
			jCodePanel.setCode(code);
			// The history is dropped so that Ctrl+Z cannot step back into the text shown before.
			_undo.discardAllEdits();
		} finally {
			_isSetting = false;
		}
		// The run line marked a line of the old text, so it is removed.
		clearRunLine();
		// Both branches lead to a delayed compile: through OnCodeModified, which a subclass may
		// extend, or directly.
		if (isUpdateData)
			OnCodeModified();
		else
			_compiler.compileLater();
	}

	public String getCode() {
		return jCodePanel.getCode();
	}

	/** The key the code was set with. */
	public String getSourceKey() {
		return _sourceKey;
	}

	public void setMainClass(String mainClass) {
		_mainClass = mainClass;
	}

	public String getMainClass() {
		return _mainClass;
	}

	public String getProjectRdn() {
		return null;
	}

	/** Whether an error saying the public class does not match the main class is left out. */
	public void setIgnoreMainClassError(boolean ignore) {
		_ignoreMainClassError = ignore;
	}

	public JBasicCodePanel getCodePanel() {
		return jCodePanel;
	}

	public JavaCodeCompiler getCompiler() {
		return _compiler;
	}

	/** Called after each edit by the user; compiles the code shortly after. */
	public void OnCodeModified() {
		_compiler.compileLater();
	}

	// ------------------------------------------------------------- compile problems

	/**
	 * Marks the problems (CategorizedProblem or LvProblem items) on their lines, replacing the
	 * earlier ones.
	 */
	public void showCompileResult(List<CategorizedProblem> problems) {
		// Clearing first makes each call replace all marks; a null list only clears them.
		jCodePanel.setCompileOK();
		_hasError = false;
		_hasWarn = false;
		if (problems == null)
			return;
		// Items are read as plain objects because LvProblem items are handled too; items of any
		// other type are skipped.
		for (Object o : (List<?>) problems) {
			int id, line, start;
			String msg;
			boolean isError;
			if (o instanceof CategorizedProblem) {
				CategorizedProblem p = (CategorizedProblem) o;
				id = p.getID();
				line = p.getSourceLineNumber();
				start = p.getSourceStart();
				msg = p.getMessage();
				isError = p.isError();
			} else if (o instanceof LvProblem) {
				LvProblem p = (LvProblem) o;
				id = p.getID();
				line = p.getSourceLineNumber();
				start = p.getSourceStart();
				msg = p.getMessage();
				isError = p.isError();
			} else {
				continue;
			}
			// With the flag set, the problem of a public class not matching the file name is not
			// shown.
			if (_ignoreMainClassError && id == IProblem.PublicClassMustMatchFileName)
				continue;
			// The column is the problem's offset minus its line's start, with both clamped at 0;
			// e.g. offset 57 on a line starting at 50 gives column 7.
			int col = Math.max(0, start - Math.max(0, jCodePanel.getDefiDoc()._getLineStartByLineNum(line)));
			if (isError) {
				_hasError = true;
				jCodePanel.addCompileError(Math.max(1, line), col, msg);
			} else {
				_hasWarn = true;
				jCodePanel.addCompileWarn(Math.max(1, line), col, msg);
			}
		}
	}

	public boolean hasError() {
		return _hasError;
	}

	public boolean hasWarn() {
		return _hasWarn;
	}

	// ------------------------------------------------------------- selection

	/** Selects the line (from 1) and shows it. */
	public void selectLine(int line) {
		// A negative start is taken as a line that does not exist, and the selection is left as it
		// is.
		int start = jCodePanel.getDefiDoc()._getLineStartByLineNum(line);
		if (start < 0)
			return;
		int end = jCodePanel.getDefiDoc()._getLineEndByLineNum(line);
		jCodePanel.scrollToPostion(start);
		jCodePanel.select(start, end);
		jCodePanel.grabFocus();
	}

	/** Selects the text from the range's start up to (not including) its end, and shows it. */
	public void selectRange(IntRange range) {
		if (range == null)
			return;
		int len = jCodePanel.getDefiDoc().getLength();
		// Both ends are clamped to the text length and the end is kept at or after the start; e.g.
		// range [5, 200] on 100 characters selects 5 to 100.
		int start = Math.max(0, Math.min(range.getStart(), len));
		int end = Math.max(start, Math.min(range.getEnd(), len));
		jCodePanel.scrollToPostion(start);
		jCodePanel.select(start, end);
		jCodePanel.grabFocus();
	}

	/** The identifier around the offset, or null when there is none. */
	public Pos getTextWordAtPos(int pos) {
		String code = getCode();
		if (pos < 0 || pos > code.length())
			return null;
		// Widens over Java identifier characters on both sides; in "foo.bar" position 5 gives 4 to
		// 7, "bar", while a position between two non-identifier characters gives null.
		int start = pos, end = pos;
		while (start > 0 && Character.isJavaIdentifierPart(code.charAt(start - 1)))
			start--;
		while (end < code.length() && Character.isJavaIdentifierPart(code.charAt(end)))
			end++;
		return start == end ? null : new Pos(start, end);
	}

	// ------------------------------------------------------------- debugging

	/** Marks the line (from 1) the debugger of debugKey stands on, and shows it. */
	public void showRunLine(String debugKey, int line, int frameID) {
		// Any earlier mark is removed first, so at most one run line is highlighted.
		clearRunLine();
		_debugKey = debugKey;
		_runLine = line;
		int start = jCodePanel.getDefiDoc()._getLineStartByLineNum(line);
		// The text highlight and caret move happen only for an existing line; the panel's run
		// point and the rule are updated in every case.
		if (start >= 0) {
			_runHighlight = new HighlightManager(jCodePanel).addHighlight(start, jCodePanel.getDefiDoc()._getLineEndByLineNum(line),
					_runPainter);
			jCodePanel.setCaretPos(start);
			jCodePanel.scrollToPostion(start);
		}
		jCodePanel.showRunPoint(line);
		jLineRule.repaintLater();
	}

	public void clearRunLine() {
		// Also called by setCode, so loading new code ends any debug position that was shown.
		if (_runHighlight != null)
			_runHighlight.remove();
		_runHighlight = null;
		_runLine = -1;
		_debugKey = null;
		jLineRule.repaintLater();
	}

	/** The key of the debugger whose run line is shown, or null. */
	public String getDebugKey() {
		return _debugKey;
	}

	/**
	 * Always false here, so the rule shows no breakpoints unless a subclass overrides this.
	 */
	public boolean isLineBreakPoint(int iLine) {
		return false;
	}

	/** Called when the user toggles the breakpoint of a line; isNewBP tells whether it is added. */
	public void OnToggleBreakpoint(String fullCl, int iLineNo, boolean isNewBP) {
	}

	/** A breakpoint on the line of the main class, for the source key. */
	public LvBreakpoint createBreakpoint(int iLineNo) {
		return new LvBreakpoint(getMainClass(), iLineNo, getSourceKey());
	}

	// ------------------------------------------------------------- keys

	public void OnKeyF10(KeyEvent e) {
	}

	public void OnKeyCtrl_H(KeyEvent e) {
	}

	public void OnKeyCtrl_G(KeyEvent e) {
	}

	public void OnKeyCtrl_Alt_F(KeyEvent e) {
	}

	/** Opens a declaration made outside this code (dec's name is the full class name). */
	public void OpenExtDeclaration(CodeDeclareInfo dec) throws Exception {
	}

	/**
	 * F3: a type, field or method of this code named as the word at the caret is selected; another
	 * type name goes to {@link #OpenExtDeclaration(CodeDeclareInfo)}, resolved through the imports.
	 */
	public void openDeclaration() {
		Pos pos = getTextWordAtPos(jCodePanel.getCaretPosition());
		if (pos == null)
			return;
		String word = getCode().substring(pos.getStart(), pos.getEnd());
		try {
			// Tries the word as a type, a field and then a method (kinds 1 to 3) of this code, and
			// selects the first hit; the end gets + 1 because the compiler's range includes its
			// last character while selectRange leaves the end out.
			for (int kind = 1; kind <= 3; kind++) {
				IntRange r = _compiler.locateDeclaration(new CodeDeclareInfo(word, word, kind));
				if (r != null) {
					selectRange(new IntRange(r.getStart(), r.getEnd() + 1));
					return;
				}
			}
			// Only a word starting with a capital is looked up outside this code, as a type name.
			if (!Character.isUpperCase(word.charAt(0)))
				return;
			String full = word;
			// An import ending in the word gives the full name, e.g. "import java.util.List;"
			// turns List into java.util.List; without one, the word is placed in the code's
			// package, or left bare when there is no package line.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^\\s*import\\s+([\\w.]+\\." + word + ")\\s*;").matcher(getCode());
			if (m.find()) {
				full = m.group(1);
			} else {
				m = java.util.regex.Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;").matcher(getCode());
				if (m.find())
					full = m.group(1) + "." + word;
			}
			OpenExtDeclaration(new CodeDeclareInfo(full, word, 1));
		} catch (Exception exp) {
			// Failures from locating or from OpenExtDeclaration are shown in a dialog;
			// String.valueOf turns a null message into "null".
			JOptionPane.showMessageDialog(this, String.valueOf(exp.getMessage()), "Open Declaration", JOptionPane.ERROR_MESSAGE);
		}
	}

	// ------------------------------------------------------------- editing commands

	private int[] selectedLines() {
		DefinitionsDocument doc = jCodePanel.getDefiDoc();
		int first = doc.getLineOfOffset(jCodePanel.getSelectionStart());
		// The end uses selectionEnd - 1, so a selection ending at the start of a line leaves that
		// line out; with no selection both ends are the caret's line.
		int last = doc.getLineOfOffset(Math.max(jCodePanel.getSelectionStart(), jCodePanel.getSelectionEnd() - 1));
		return new int[] { first, Math.max(first, last) };
	}

	/** Tab without a multi-line selection inserts a tab. */
	protected void indent(boolean in) {
		DefinitionsDocument doc = jCodePanel.getDefiDoc();
		int[] lines = selectedLines();
		try {
			// Tab with a selection inside one line replaces that selection with a tab instead of
			// indenting the line.
			if (in && lines[0] == lines[1]) {
				jCodePanel.replaceSelection("\t");
				return;
			}
			for (int l = lines[0]; l <= lines[1]; l++) {
				int start = doc._getLineStartByLineNum(l);
				if (in) {
					doc.insertString(start, "\t", null);
				} else {
					String s = doc._getAllLine(start);
					// Unindent removes one leading tab, or else up to four leading spaces; e.g. a
					// line starting with six spaces loses four.
					int n = s.startsWith("\t") ? 1 : s.length() - s.replaceFirst("^ {1,4}", "").length();
					if (n > 0)
						doc.remove(start, n);
				}
			}
			// The changed lines are selected afterwards, so pressing Tab or Shift+Tab again acts
			// on the same lines.
			jCodePanel.select(doc._getLineStartByLineNum(lines[0]), doc._getLineEndByLineNum(lines[1]));
		} catch (BadLocationException e) {
			// selection outside the text: nothing to do
		}
	}

	/** Comments the selected lines with "//", or uncomments them when all are commented. */
	protected void toggleComment() {
		DefinitionsDocument doc = jCodePanel.getDefiDoc();
		int[] lines = selectedLines();
		// Uncomments only when every selected line starts with "//" after trimming; a mixed
		// selection gets commented on every line.
		boolean allCommented = true;
		for (int l = lines[0]; l <= lines[1]; l++)
			allCommented &= doc._getAllLine(doc._getLineStartByLineNum(l)).trim().startsWith("//");
		try {
			for (int l = lines[0]; l <= lines[1]; l++) {
				int start = doc._getLineStartByLineNum(l);
				if (allCommented) {
					// Removes two characters at the position _getLineFirstCharPos gives for the
					// line, where the check found "//"; commenting instead inserts at the line
					// start.
					doc.remove(doc._getLineFirstCharPos(start), 2);
				} else {
					doc.insertString(start, "//", null);
				}
			}
		} catch (BadLocationException e) {
			// nothing to do
		}
	}

	protected void deleteLines() {
		DefinitionsDocument doc = jCodePanel.getDefiDoc();
		int[] lines = selectedLines();
		int start = doc._getLineStartByLineNum(lines[0]);
		// The + 1 takes the line break after the last line too; the clamp covers a last line with
		// no break after it.
		int end = Math.min(doc.getLength(), doc._getLineEndByLineNum(lines[1]) + 1);
		try {
			doc.remove(start, end - start);
		} catch (BadLocationException e) {
			// nothing to do
		}
	}

	protected void gotoLine() {
		String s = JOptionPane.showInputDialog(this, "Line :");
		// A cancelled dialog gives null; input that is not a number leaves the caret where it is.
		if (s == null)
			return;
		try {
			selectLine(Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			// not a number: stay
		}
	}

	@Override
	public void grabFocus() {
		// Focus asked for the editor goes to the code panel, so typing lands in the text.
		jCodePanel.grabFocus();
	}

}
