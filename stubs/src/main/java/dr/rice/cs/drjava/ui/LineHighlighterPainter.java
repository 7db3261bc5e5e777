/* Stand-in for the DrJava-derived editor class of the same name (not served): only the members the project calls, on plain Swing. */
package dr.rice.cs.drjava.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/** Paints the whole width of the lines from p0 to p1 in one colour. */
public class LineHighlighterPainter implements Highlighter.HighlightPainter {
	private final Color color;

	public LineHighlighterPainter(Color color) {
		this.color = color;
	}

	@Override
	public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
		try {
			Rectangle r0 = c.modelToView(p0), r1 = c.modelToView(Math.max(p0, p1));
			if (r0 == null || r1 == null)
				return;
			g.setColor(color);
			g.fillRect(0, r0.y, c.getWidth(), r1.y + r1.height - r0.y);
		} catch (BadLocationException e) {
			// nothing to paint
		}
	}
}
