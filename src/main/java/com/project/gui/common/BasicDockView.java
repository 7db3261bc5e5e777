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

	/** The view's dock key; made on first use when a subclass has not set one. */
	protected com.vlsolutions.swing.docking.DockKey key = null;

	@Override
	public com.vlsolutions.swing.docking.DockKey getDockKey() {
		if (key == null) {
			key = new DockKey(getClass().getName(), getClass().getSimpleName());
		}
		return key;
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

	/** Registers the view's GUI event listeners; called each time the view is shown. */
	public void initGuiEventLsnr() {
	}

	/** Called when the view is opened on the desktop; (re)registers its event listeners. */
	@Override
	public void OnShowThis(DockableState newState) {
		initGuiEventLsnr();
	}

	/** Called when the view is closed. */
	@Override
	public void OnHideOrClose(DockableState newState) {
	}

	@Override
	public boolean isCloseAccepted() {
		return true;
	}
}
