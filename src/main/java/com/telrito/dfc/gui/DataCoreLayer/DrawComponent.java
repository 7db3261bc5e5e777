/*
 * Empty Swing component with no painting, state or behaviour of its own.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class DrawComponent extends JComponent {

	public DrawComponent() {

	}
}
