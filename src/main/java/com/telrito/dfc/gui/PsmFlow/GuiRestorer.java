/*
 * Declares one callback, restoreGui, which receives an AWT component to restore.
 */
package com.telrito.dfc.gui.PsmFlow;

import java.awt.Component;

public interface GuiRestorer {

	void restoreGui(Component gui);

}
