/* Stand-in for the DrJava-derived editor class of the same name (not served): only the members the project calls, on plain Swing. */
package dr.rice.cs.drjava.ui.swing;

import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/** Adds and removes highlights of a text component. */
public class HighlightManager {
	private final JTextComponent component;

	public HighlightManager(JTextComponent component) {
		this.component = component;
	}

	/** Highlights start..end with the painter; null when the range is not in the document. */
	public HighlightInfo addHighlight(int start, int end, Highlighter.HighlightPainter painter) {
		try {
			return new HighlightInfo(component.getHighlighter().addHighlight(start, end, painter));
		} catch (BadLocationException e) {
			return null;
		}
	}

	public void removeHighlight(HighlightInfo info) {
		if (info != null)
			info.remove();
	}

	public class HighlightInfo {
		private Object tag;

		HighlightInfo(Object tag) {
			this.tag = tag;
		}

		public void remove() {
			if (tag != null)
				component.getHighlighter().removeHighlight(tag);
			tag = null;
			component.repaint();
		}
	}
}
