/*
 * Stand-in for the Liquid look and feel, which is not served. The clients only name this
 * class in their skin menus; here it is the stock Metal look and feel under that name.
 */
package com.birosoft.liquid;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class LiquidLookAndFeel extends MetalLookAndFeel {
	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "Liquid";
	}

	@Override
	public String getID() {
		return "Liquid";
	}
}
