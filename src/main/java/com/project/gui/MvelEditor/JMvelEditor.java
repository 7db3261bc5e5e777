package com.project.gui.MvelEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import org.mvel2.CompileException;
import org.mvel2.MVEL;
import org.mvel2.RemoteDebug.DebugEvent;
import org.mvel2.debug.ClientDebugMgr;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;

import com.telrito.common.util.javac.ClassInfoQuery;

import dr.rice.cs.drjava.model.definitions.DefinitionsDocument;
import dr.rice.cs.drjava.ui.JBasicCodePanel;
import dr.rice.cs.drjava.ui.LineEnumRule;

/**
 * Editor of LJava (MVEL) code: keyword colouring, line numbers, and the compile error of the code
 * marked on its line, checked again shortly after each edit. A double click on a line number
 * toggles a breakpoint of the source ({@link ClientDebugMgr}); the line a debugged run of the source
 * stops at is marked there.
 */
@SuppressWarnings("serial")
public class JMvelEditor extends JPanel {
	protected final ClassInfoQuery classInfoQuery;
	protected final JBasicCodePanel jCodePanel = new JBasicCodePanel(new DefinitionsDocument());
	protected String sourceKey = null;
	private final Timer checkTimer = new Timer(500, e -> checkCode());
	protected int _iCurrRunningLine = 0;

	// line numbers with the breakpoints of the source and the running line
	protected final LineEnumRule jLineEnumRule = new LineEnumRule(jCodePanel) {
		@Override
		public void toggleBreakpoint(int iLineNo) {
			super.toggleBreakpoint(iLineNo);
			JMvelEditor.this.toggleBreakpoint(iLineNo);
		}

		@Override
		public boolean isLineBreakPoint(int iLine) {
			return JMvelEditor.this.isLineBreakPoint(iLine);
		}

		@Override
		public boolean isLineCurrentRunning(int iLine) {
			return iLine == _iCurrRunningLine;
		}
	};

	// a debugged run of the source stops at a line or goes on
	private final GuiEventListener _runLineLsnr = new GuiEventListener() {
		public boolean handleEvent(GuiEvent evt) {
			if (sourceKey != null && sourceKey.equals(evt.getString(0)))
				showRunPoint(DebugEvent.DEBUG_CODE_GLOBAL_ON_BREAK.equals(evt.getKey()) ? evt.getInt(1) : 0);
			return false;
		}

		public Component getBindComponent() {
			return JMvelEditor.this;
		}
	};

	public JMvelEditor(ClassInfoQuery classInfoQuery) {
		super(new BorderLayout());
		this.classInfoQuery = classInfoQuery;
		jCodePanel.getDefiDoc().setKeywords(initKeyWords());
		JScrollPane scroll = new JScrollPane(jCodePanel);
		scroll.setRowHeaderView(jLineEnumRule);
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

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	public boolean isLineBreakPoint(int iLine) {
		return ClientDebugMgr.getInstance().hasBreakpoint(getSourceKey(), iLine);
	}

	/** Sets or removes the breakpoint of the source at the line. */
	public void toggleBreakpoint(int iLineNo) {
		if (isLineBreakPoint(iLineNo))
			ClientDebugMgr.getInstance().removeBreakpoint(getSourceKey(), iLineNo);
		else
			ClientDebugMgr.getInstance().registerBreakpoint(getSourceKey(), iLineNo);
		jLineEnumRule.repaintLater();
	}

	/** Marks the line a run stopped at (0: none) and shows it. */
	public void showRunPoint(int iLine) {
		_iCurrRunningLine = iLine;
		if (iLine > 0) {
			try {
				jCodePanel.scrollToPostion(jCodePanel.getDefiDoc()._getLineStartByLineNum(iLine));
			} catch (Exception exp) {
				// the line is gone
			}
		}
		jLineEnumRule.repaintLater();
	}

	public int getRunPoint() {
		return _iCurrRunningLine;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		ClientDebugMgr.NotifyRcver rcver = ClientDebugMgr.getInstance().getNotifyRcver();
		rcver.addServerNotifyListener(DebugEvent.DEBUG_CODE_GLOBAL_ON_BREAK, _runLineLsnr);
		rcver.addServerNotifyListener(DebugEvent.DEBUG_CODE_GLOBAL_ON_RESUME, _runLineLsnr);
	}

	@Override
	public void removeNotify() {
		ClientDebugMgr.NotifyRcver rcver = ClientDebugMgr.getInstance().getNotifyRcver();
		rcver.removeListener(DebugEvent.DEBUG_CODE_GLOBAL_ON_BREAK, _runLineLsnr);
		rcver.removeListener(DebugEvent.DEBUG_CODE_GLOBAL_ON_RESUME, _runLineLsnr);
		super.removeNotify();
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
