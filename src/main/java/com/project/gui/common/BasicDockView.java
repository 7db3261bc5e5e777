package com.project.gui.common;

import com.vlsolutions.swing.docking.DockableState;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * The base of the docking views: a panel with its dock key (keyed by the class name until the
 * frame sets it), and hooks the frame calls when the view is shown, hidden or about to close.
 */
public class BasicDockView extends JPanel implements Dockable {
	private static final long serialVersionUID = 1L;

	protected DockKey _dockKey = new DockKey(getClass().getName(), getClass().getSimpleName());

	@Override
	public com.vlsolutions.swing.docking.DockKey getDockKey() {
		return _dockKey;
	}

	@Override
	public Component getComponent() {
		return this;
	}

	/** The title shown on the view's tab. */
	public String getDockName() {
		return getDockKey().getName();
	}

	public void setDockName(String name) {
		getDockKey().setName(name);
	}

	@Override
	public void OnShowThis(DockableState newState) {
	}

	@Override
	public void OnHideOrClose(DockableState newState) {
	}

	@Override
	public boolean isCloseAccepted() {
		return true;
	}
}
