package com.project.gui.common;

import com.vlsolutions.swing.docking.DockableState;

/**
 * A tabbed pane of dockables used as a view itself: adds tabs at the end, finds them by key and
 * passes the show, hide and close questions to its tabs.
 */
public class DockTabbedPane extends com.vlsolutions.swing.docking.DockTabbedPane {
	private static final long serialVersionUID = 1L;

	static {
		// The base constructor reads its tab placement from the docking UI defaults, which are
		// only there once installed (a pane may be made before any docking desktop).
		com.vlsolutions.swing.docking.ui.DockingUISettings.getInstance().installUI();
	}

	public DockTabbedPane() {
	}

	/** tabsOnTop: tabs on the top edge, else on the bottom. */
	public DockTabbedPane(boolean tabsOnTop) {
		setTabPlacement(tabsOnTop ? TOP : BOTTOM);
	}

	/**
	 * Adds the dockable at the index. A pane used outside a docking desktop (in a plain frame)
	 * gets a desktop of its own, whose close (the tab's close button) removes the tab. The view is
	 * told that it is shown (OnShowThis).
	 */
	@Override
	public void addDockable(com.vlsolutions.swing.docking.Dockable dockable, int index) {
		if (desktop == null) {
			installDocking(new com.vlsolutions.swing.docking.DockingDesktop() {
				private static final long serialVersionUID = 1L;

				@Override
				public void close(com.vlsolutions.swing.docking.Dockable d) {
					removeDockable(d, false);
				}
			});
		}
		super.addDockable(dockable, index);
		if (dockable instanceof Dockable) {
			((Dockable) dockable).OnShowThis(new DockableState(desktop, dockable, DockableState.Location.DOCKED));
		}
	}

	/** Adds the dockable as the last tab. */
	public void addDockable(com.vlsolutions.swing.docking.Dockable dockable) {
		addDockable(dockable, getTabCount());
	}

	/** The tab at index as a project dockable (views that are not get a plain wrapper). */
	@Override
	public Dockable getDockableAt(int index) {
		com.vlsolutions.swing.docking.Dockable d = super.getDockableAt(index);
		if (d == null || d instanceof Dockable) {
			return (Dockable) d;
		}
		return new Dockable() {
			public com.vlsolutions.swing.docking.DockKey getDockKey() {
				return d.getDockKey();
			}

			public java.awt.Component getComponent() {
				return d.getComponent();
			}

			public void OnShowThis(DockableState newState) {
			}

			public void OnHideOrClose(DockableState newState) {
			}

			public boolean isCloseAccepted() {
				return true;
			}
		};
	}

	/**
	 * Removes the tab; unless forced silently, a view that refuses to close (isCloseAccepted)
	 * stays. Returns whether the tab was removed.
	 */
	public boolean removeDockable(com.vlsolutions.swing.docking.Dockable dockable, boolean isForceSilence) {
		if (!isForceSilence && dockable instanceof Dockable && !((Dockable) dockable).isCloseAccepted()) {
			return false;
		}
		removeDockable(dockable);
		return true;
	}

	/** The index of the tab whose dock key is key, -1 when none. */
	public int getDockableIndex(String key) {
		for (int i = 0; i < getTabCount(); i++) {
			com.vlsolutions.swing.docking.Dockable d = super.getDockableAt(i);
			if (d != null && key != null && key.equals(d.getDockKey().getKey())) {
				return i;
			}
		}
		return -1;
	}

	/** Registers the pane's own listeners (when it has them) and tells the tabs. */
	public void OnShowThis(DockableState newState) {
		if (this instanceof com.telrito.client.util.EventQ.GuiEventIniter) {
			((com.telrito.client.util.EventQ.GuiEventIniter) this).initGuiEventLsnr();
		}
		for (int i = 0; i < getTabCount(); i++) {
			getDockableAt(i).OnShowThis(newState);
		}
	}

	public void OnHideOrClose(DockableState newState) {
		for (int i = 0; i < getTabCount(); i++) {
			getDockableAt(i).OnHideOrClose(newState);
		}
	}

	/** Accepted when every tab accepts. */
	public boolean isCloseAccepted() {
		for (int i = 0; i < getTabCount(); i++) {
			if (!getDockableAt(i).isCloseAccepted()) {
				return false;
			}
		}
		return true;
	}
}
