/*
 * Stand-in for the Office 2003 look and feel, which is not served. The client only names this
 * class in its skin menu; here it is the stock Metal look and feel under that name.
 */
package org.fife.plaf.Office2003;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class Office2003LookAndFeel extends MetalLookAndFeel {
	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "Office2003";
	}

	@Override
	public String getID() {
		return "Office2003";
	}
}
