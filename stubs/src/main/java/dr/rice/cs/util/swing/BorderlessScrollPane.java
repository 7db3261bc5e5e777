/* Stand-in for the DrJava-derived editor class of the same name (not served): only the members the project calls, on plain Swing. */
package dr.rice.cs.util.swing;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

public class BorderlessScrollPane extends JScrollPane {
	public BorderlessScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
		setBorder(BorderFactory.createEmptyBorder());
	}
}
