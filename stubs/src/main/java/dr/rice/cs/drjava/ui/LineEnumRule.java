/* Stand-in for the DrJava-derived editor class of the same name (not served): only the members the project calls, on plain Swing. */
package dr.rice.cs.drjava.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * The line-number column of a code panel, with breakpoint marks (a double click toggles one) and
 * an arrow at the line the debugger stands on.
 */
public class LineEnumRule extends JComponent {
	protected final JBasicCodePanel panel;

	public LineEnumRule(JBasicCodePanel panel) {
		this.panel = panel;
		setFont(panel.getFont());
		setBackground(new Color(0xF4, 0xF4, 0xF4));
		setOpaque(true);
		panel.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				repaintLater();
			}

			public void removeUpdate(DocumentEvent e) {
				repaintLater();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
					int pos = panel.viewToModel(new java.awt.Point(0, e.getY()));
					toggleBreakpoint(panel.getDefiDoc().getLineOfOffset(pos));
				}
			}
		});
	}

	/** Called on a double click on the line; repaints by default. */
	public void toggleBreakpoint(int iLineNo) {
		repaintLater();
	}

	public boolean isLineBreakPoint(int iLine) {
		return false;
	}

	public boolean isLineCurrentRunning(int iLine) {
		return false;
	}

	public void repaintLater() {
		SwingUtilities.invokeLater(() -> {
			revalidate();
			repaint();
		});
	}

	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		int digits = String.valueOf(Math.max(1, panel.getDefiDoc().getLineCount())).length();
		return new Dimension(fm.charWidth('0') * Math.max(2, digits) + 20, panel.getPreferredSize().height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		Rectangle clip = g.getClipBounds();
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		FontMetrics fm = g.getFontMetrics();
		int n = panel.getDefiDoc().getLineCount();
		for (int line = 1; line <= n; line++) {
			try {
				Rectangle r = panel.modelToView(panel.getDefiDoc()._getLineStartByLineNum(line));
				if (r == null || r.y + r.height < clip.y || r.y > clip.y + clip.height)
					continue;
				if (isLineBreakPoint(line)) {
					g.setColor(Color.red);
					g.fillOval(2, r.y + (r.height - 8) / 2, 8, 8);
				}
				if (isLineCurrentRunning(line)) {
					g.setColor(Color.blue);
					int y = r.y + r.height / 2;
					g.fillPolygon(new int[] { 2, 10, 2 }, new int[] { y - 4, y, y + 4 }, 3);
				}
				g.setColor(Color.gray);
				String s = String.valueOf(line);
				g.drawString(s, getWidth() - fm.stringWidth(s) - 4, r.y + fm.getAscent());
			} catch (BadLocationException e) {
				// line not shown
			}
		}
	}
}
