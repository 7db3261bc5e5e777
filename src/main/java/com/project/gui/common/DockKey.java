package com.project.gui.common;

import javax.swing.Icon;

/**
 * A dock key that also says whether the view shows its title bar (DockMainFrame's container
 * factory leaves the bar out when it is off).
 */
public class DockKey extends com.vlsolutions.swing.docking.DockKey {
	protected boolean _showTitleBar = true;

	public DockKey(String key) {
		super(key);
	}

	public DockKey(String key, String name) {
		super(key, name);
	}

	public DockKey(String key, String name, String tooltip) {
		super(key, name, tooltip);
	}

	public DockKey(String key, String name, String tooltip, Icon icon) {
		super(key, name, tooltip, icon);
	}

	public boolean isShowTitleBar() {
		return _showTitleBar;
	}

	public void setShowTitleBar(boolean show) {
		_showTitleBar = show;
	}
}
