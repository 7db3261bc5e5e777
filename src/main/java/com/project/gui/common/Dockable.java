package com.project.gui.common;

import com.vlsolutions.swing.docking.DockableState;

/**
 * A dockable view of the project: told when it is shown and when it is hidden or closed, and
 * asked before it closes.
 */
public interface Dockable extends com.vlsolutions.swing.docking.Dockable {

	void OnShowThis(DockableState newState);

	void OnHideOrClose(DockableState newState);

	/** False refuses the close (e.g. unsaved changes the user wants to keep). */
	boolean isCloseAccepted();
}
