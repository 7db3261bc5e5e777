/*
 * Callback contract for showing the source at a debugger location for a thread frame.
 */
package com.telrito.dfc.gui.javaDev;

import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;

public interface JavaLocator {
	public boolean locateAndShowCode(JavaLocalDebugger debugger, Location location, ThreadReference thr, int FrameIndex);
}
