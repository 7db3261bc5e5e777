/* Stand-in for the DrJava-derived editor class of the same name (not served): only the members the project calls, on plain Swing. */
package dr.rice.cs.drjava.model.definitions;

import java.awt.Color;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import dr.rice.cs.drjava.model.definitions.reducedmodel.HighlightStatus;

/**
 * A code document: lines by number (the first is 1), and colouring of keywords, reserved words,
 * strings, numbers and comments (// and block comments), redone after each change.
 */
public class DefinitionsDocument extends DefaultStyledDocument {
	public static final long KEYWORD_STATUS = HighlightStatus.getReserveStatus(new Color(0x7F, 0x00, 0x55), true, false);
	public static final long STRING_STATUS = HighlightStatus.getReserveStatus(new Color(0x2A, 0x00, 0xFF), false, false);
	public static final long COMMENT_STATUS = HighlightStatus.getReserveStatus(new Color(0x3F, 0x7F, 0x5F), false, true);
	public static final long NUMBER_STATUS = HighlightStatus.getReserveStatus(new Color(0x00, 0x66, 0x99), false, false);

	private Set<String> keywords = new HashSet<String>();
	private Map<String, Long> reservedWords = new TreeMap<String, Long>();
	private boolean colorPending = false;

	public DefinitionsDocument() {
		addDocumentListener(new javax.swing.event.DocumentListener() {
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				colorLater();
			}

			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				colorLater();
			}

			public void changedUpdate(javax.swing.event.DocumentEvent e) {
			}
		});
	}

	public void setKeywords(Set<String> words) {
		keywords = words == null ? new HashSet<String>() : new HashSet<String>(words);
		colorLater();
	}

	/** Words drawn in their own style (see {@link HighlightStatus#getReserveStatus(Color, boolean, boolean)}). */
	public void setReservedWords(Map<String, Long> words) {
		reservedWords = words == null ? new TreeMap<String, Long>() : new TreeMap<String, Long>(words);
		colorLater();
	}

	public String getText() {
		try {
			return getText(0, getLength());
		} catch (BadLocationException e) {
			return "";
		}
	}

	public int getLineCount() {
		return getDefaultRootElement().getElementCount();
	}

	/** The line (from 1) holding the offset. */
	public int getLineOfOffset(int offset) {
		return getDefaultRootElement().getElementIndex(Math.max(0, Math.min(offset, getLength()))) + 1;
	}

	private Element line(int lineNum) {
		Element root = getDefaultRootElement();
		if (lineNum < 1 || lineNum > root.getElementCount())
			return null;
		return root.getElement(lineNum - 1);
	}

	/** Offset where the line starts; -1 when there is no such line. */
	public int _getOffsetOfLine(int lineNum) {
		Element e = line(lineNum);
		return e == null ? -1 : e.getStartOffset();
	}

	public int _getLineStartByLineNum(int lineNum) {
		return _getOffsetOfLine(lineNum);
	}

	/** Offset of the end of the line (before its line break); -1 when there is no such line. */
	public int _getLineEndByLineNum(int lineNum) {
		Element e = line(lineNum);
		return e == null ? -1 : Math.min(e.getEndOffset() - 1, getLength());
	}

	public int _getLineStartPos(int pos) {
		return _getLineStartByLineNum(getLineOfOffset(pos));
	}

	public int _getLineEndPos(int pos) {
		return _getLineEndByLineNum(getLineOfOffset(pos));
	}

	/** Offset of the first non-blank character of the line holding pos (its end if blank). */
	public int _getLineFirstCharPos(int pos) {
		int start = _getLineStartPos(pos), end = _getLineEndPos(pos);
		String s = _getAllLine(pos);
		int i = 0;
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		return Math.min(start + i, end);
	}

	/** The text of the line holding pos, without its line break. */
	public String _getAllLine(int pos) {
		int start = _getLineStartPos(pos), end = _getLineEndPos(pos);
		try {
			return getText(start, end - start);
		} catch (BadLocationException e) {
			return "";
		}
	}

	/** How the code at pos is drawn. */
	public HighlightStatus getHighlightStatus(int pos) {
		Object fg = getCharacterElement(pos).getAttributes().getAttribute(StyleConstants.Foreground);
		long status = fg instanceof Color ? HighlightStatus.getReserveStatus((Color) fg, false, false) : 0;
		int state = HighlightStatus.NORMAL;
		if (status == (KEYWORD_STATUS & 0xFFFFFF))
			state = HighlightStatus.KEYWORD;
		else if (status == (STRING_STATUS & 0xFFFFFF))
			state = HighlightStatus.STRING;
		else if (status == (COMMENT_STATUS & 0xFFFFFF))
			state = HighlightStatus.COMMENT;
		return new HighlightStatus(state, status);
	}

	private void colorLater() {
		if (colorPending)
			return;
		colorPending = true;
		SwingUtilities.invokeLater(() -> {
			colorPending = false;
			colorAll();
		});
	}

	private void style(int start, int len, long status) {
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setForeground(a, HighlightStatus.getColor(status));
		StyleConstants.setBold(a, HighlightStatus.isBold(status));
		StyleConstants.setItalic(a, HighlightStatus.isItalic(status));
		setCharacterAttributes(start, len, a, false);
	}

	/** Colours the whole text. */
	public void colorAll() {
		String s = getText();
		style(0, s.length(), 0);
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			int j = i + 1;
			if (c == '/' && j < n && s.charAt(j) == '/') {
				while (j < n && s.charAt(j) != '\n')
					j++;
				style(i, j - i, COMMENT_STATUS);
			} else if (c == '/' && j < n && s.charAt(j) == '*') {
				int e = s.indexOf("*/", j + 1);
				j = e < 0 ? n : e + 2;
				style(i, j - i, COMMENT_STATUS);
			} else if (c == '"' || c == '\'') {
				while (j < n && s.charAt(j) != c && s.charAt(j) != '\n')
					j += s.charAt(j) == '\\' ? 2 : 1;
				j = Math.min(n, j + 1);
				style(i, j - i, STRING_STATUS);
			} else if (Character.isDigit(c)) {
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.'))
					j++;
				style(i, j - i, NUMBER_STATUS);
			} else if (Character.isJavaIdentifierStart(c)) {
				while (j < n && Character.isJavaIdentifierPart(s.charAt(j)))
					j++;
				String w = s.substring(i, j);
				Long st = reservedWords.get(w);
				if (st != null)
					style(i, j - i, st);
				else if (keywords.contains(w) || keywords.contains(w.toUpperCase()) || keywords.contains(w.toLowerCase()))
					style(i, j - i, KEYWORD_STATUS);
			}
			i = j;
		}
	}
}
