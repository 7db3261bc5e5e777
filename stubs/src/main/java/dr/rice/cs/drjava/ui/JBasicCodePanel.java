/* Stand-in for the DrJava-derived editor class of the same name (not served): only the members the project calls, on plain Swing. */
package dr.rice.cs.drjava.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import dr.rice.cs.drjava.model.definitions.DefinitionsDocument;
import dr.rice.cs.drjava.ui.swing.HighlightManager;

/**
 * A code text pane on a {@link DefinitionsDocument}: caret and scrolling by offset, and compile
 * errors and warnings marked on their lines (and in its {@link JFocusBar}).
 */
public class JBasicCodePanel extends JTextPane {
	/** A compile problem: line (from 1), column, message, and whether it is an error. */
	public static class CompileMark {
		public final int line, col;
		public final String msg;
		public final boolean isError;

		public CompileMark(int line, int col, String msg, boolean isError) {
			this.line = line;
			this.col = col;
			this.msg = msg;
			this.isError = isError;
		}
	}

	protected DefinitionsDocument _doc;
	protected HighlightManager _highlightManager;
	protected JFocusBar jFocusBar;
	protected JScrollPane _scrollPane;
	protected final List<CompileMark> _compileMarks = new ArrayList<CompileMark>();
	private final List<HighlightManager.HighlightInfo> _markHighlights = new ArrayList<HighlightManager.HighlightInfo>();
	private final LineHighlighterPainter _errorPainter = new LineHighlighterPainter(DRConstant.COMPILE_ERROR_COLOR);
	private final LineHighlighterPainter _warnPainter = new LineHighlighterPainter(DRConstant.COMPILE_WARN_COLOR);
	protected String _hintText = null;

	public JBasicCodePanel(DefinitionsDocument doc) {
		super(doc);
		_doc = doc;
		_highlightManager = new HighlightManager(this);
		setFont(DRConstant.FONT_MAIN);
	}

	public DefinitionsDocument getDefiDoc() {
		return _doc;
	}

	public String getCode() {
		return _doc.getText();
	}

	public void setCode(String code) {
		setText(code == null ? "" : code);
		setCaretPos(0);
	}

	public void setScrollPane(JScrollPane scrollPane) {
		_scrollPane = scrollPane;
	}

	public JScrollPane getScrollPane() {
		return _scrollPane;
	}

	/** Moves the caret to the offset, kept inside the text. */
	public void setCaretPos(int pos) {
		setCaretPosition(Math.max(0, Math.min(pos, _doc.getLength())));
	}

	/** Scrolls so that the offset is visible. */
	public void scrollToPostion(int pos) {
		try {
			Rectangle r = modelToView(Math.max(0, Math.min(pos, _doc.getLength())));
			if (r != null)
				scrollRectToVisible(r);
		} catch (BadLocationException e) {
			// out of the text: nothing to show
		}
	}

	/** The grey text shown while the editor is empty (null: none). */
	public void setHintText(String hintText) {
		_hintText = hintText;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (_hintText != null && _doc.getLength() == 0) {
			Insets in = getInsets();
			g.setColor(Color.GRAY);
			g.setFont(getFont());
			g.drawString(_hintText, in.left + 2, in.top + g.getFontMetrics().getAscent());
		}
	}

	public void repaintLater() {
		SwingUtilities.invokeLater(this::repaint);
	}

	/** Shows that the program runs at the line (from 1); does nothing by default. */
	public void showRunPoint(int iLineNum) {
	}

	/** Clears the compile errors and warnings. */
	public void setCompileOK() {
		_compileMarks.clear();
		for (HighlightManager.HighlightInfo h : _markHighlights)
			_highlightManager.removeHighlight(h);
		_markHighlights.clear();
		if (jFocusBar != null)
			jFocusBar.repaint();
	}

	public void addCompileError(int line, int col, String msg) {
		addMark(new CompileMark(line, col, msg, true));
	}

	public void addCompileWarn(int line, int col, String msg) {
		addMark(new CompileMark(line, col, msg, false));
	}

	protected void addMark(CompileMark mark) {
		_compileMarks.add(mark);
		int start = _doc._getLineStartByLineNum(mark.line);
		if (start >= 0) {
			HighlightManager.HighlightInfo h = _highlightManager.addHighlight(start, _doc._getLineEndByLineNum(mark.line),
					mark.isError ? _errorPainter : _warnPainter);
			if (h != null)
				_markHighlights.add(h);
		}
		if (jFocusBar != null)
			jFocusBar.repaint();
	}

	public List<CompileMark> getCompileMarks() {
		return _compileMarks;
	}

	/** The compile messages of the line under the mouse, as its tool tip. */
	@Override
	public String getToolTipText(java.awt.event.MouseEvent e) {
		int line = _doc.getLineOfOffset(viewToModel(e.getPoint()));
		StringBuilder sb = new StringBuilder();
		for (CompileMark m : _compileMarks)
			if (m.line == line)
				sb.append(sb.length() == 0 ? "" : "\n").append(m.msg);
		return sb.length() == 0 ? super.getToolTipText(e) : sb.toString();
	}
}
