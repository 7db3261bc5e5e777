/* Stand-in for the DrJava-derived editor class of the same name (not served): only the members the project calls, on plain Swing. */
package dr.rice.cs.drjava.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/** A thin bar beside a code panel marking the lines with compile problems; a click goes there. */
public class JFocusBar extends JComponent {
	private final JBasicCodePanel panel;

	public JFocusBar(JBasicCodePanel panel) {
		this.panel = panel;
		setPreferredSize(new Dimension(11, 100));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				for (JBasicCodePanel.CompileMark m : panel.getCompileMarks()) {
					if (Math.abs(yOf(m.line) - e.getY()) <= 3) {
						int pos = panel.getDefiDoc()._getLineStartByLineNum(m.line);
						panel.setCaretPos(pos);
						panel.scrollToPostion(pos);
						return;
					}
				}
			}
		});
	}

	private int yOf(int line) {
		int n = Math.max(1, panel.getDefiDoc().getLineCount());
		return (int) ((line - 0.5) * getHeight() / n);
	}

	@Override
	protected void paintComponent(Graphics g) {
		for (JBasicCodePanel.CompileMark m : panel.getCompileMarks()) {
			g.setColor(m.isError ? Color.red : Color.orange);
			g.fillRect(1, yOf(m.line) - 2, getWidth() - 2, 4);
		}
	}
}
