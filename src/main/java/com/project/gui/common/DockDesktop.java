package com.project.gui.common;

import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.TabbedDockableContainer;
import com.vlsolutions.swing.docking.event.DockableStateChangeListener;
import com.vlsolutions.swing.docking.event.DockableStateWillChangeListener;

import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.SwingUtilities;

/**
 * The docking desktop of DockMainFrame: the desktop's own operations, plus showing and
 * activating a view and splits that hand back their split pane.
 */
public class DockDesktop {
	protected final DockingDesktop _desktop = new DockingDesktop();

	/** The Swing component to put in the frame. */
	public DockingDesktop getDesktop() {
		return _desktop;
	}

	public void registerDockable(Dockable dockable) {
		_desktop.registerDockable(dockable);
	}

	public void addDockable(Dockable dockable) {
		_desktop.addDockable(dockable);
	}

	/** Takes the view off the desktop; it stays registered, closed, to be shown again on demand. */
	public void remove(Dockable dockable) {
		_desktop.remove(dockable);
		_desktop.getContext().setDockableState(dockable, new DockableState(_desktop, dockable, DockableState.Location.CLOSED));
	}

	public void close(Dockable dockable) {
		_desktop.close(dockable);
	}

	public void createTab(Dockable base, Dockable dockable, int order) {
		_desktop.createTab(base, dockable, order);
	}

	public void addToTabbedGroup(Dockable base, Dockable dockable) {
		_desktop.addToTabbedGroup(base, dockable);
	}

	public DockableState getDockableState(Dockable dockable) {
		return _desktop.getDockableState(dockable);
	}

	public DockableState[] getDockables() {
		return _desktop.getDockables();
	}

	public void addDockableStateWillChangeListener(DockableStateWillChangeListener lsnr) {
		_desktop.addDockableStateWillChangeListener(lsnr);
	}

	public void addDockableStateChangeListener(DockableStateChangeListener lsnr) {
		_desktop.addDockableStateChangeListener(lsnr);
	}

	/** Splits base, putting dockable at the position; returns the new split pane. */
	public SplitContainer split(Dockable base, Dockable dockable, DockingConstants.Split position) {
		_desktop.split(base, dockable, position);
		return splitOf(dockable);
	}

	/** As split, with the proportion of the space the base keeps. */
	public SplitContainer split(Dockable base, Dockable dockable, DockingConstants.Split position, double proportion) {
		_desktop.split(base, dockable, position, proportion);
		return splitOf(dockable);
	}

	SplitContainer splitOf(Dockable dockable) {
		return new SplitContainer((com.vlsolutions.swing.docking.SplitContainer) SwingUtilities
				.getAncestorOfClass(com.vlsolutions.swing.docking.SplitContainer.class, dockable.getComponent()));
	}

	/** True when the view is on the desktop (docked, auto-hidden, floating or maximized). */
	public boolean isOnDesktop(Dockable dockable) {
		DockableState st = _desktop.getDockableState(dockable);
		return st != null && !st.isClosed();
	}

	/** Puts the view on the desktop when it is not there, then brings its tab to the front. */
	public void showDockable(Dockable dockable) {
		DockableState st = _desktop.getDockableState(dockable);
		if (st == null || st.isClosed()) {
			_desktop.addDockable(dockable);
			return;
		}
		if (st.isHidden()) {
			_desktop.setAutoHide(dockable, false);
		}
		TabbedDockableContainer tab = DockingUtilities.findTabbedDockableContainer(dockable);
		if (tab != null) {
			tab.setSelectedDockable(dockable);
		}
	}

	public void activateDockable(Dockable dockable) {
		activateDockable(dockable, true, true);
	}

	/**
	 * Brings the view to the front (a view not on the desktop only when forceShow) and gives it
	 * the focus when requestFocus.
	 */
	public void activateDockable(Dockable dockable, boolean requestFocus, boolean forceShow) {
		if (!forceShow && !isOnDesktop(dockable)) {
			return;
		}
		showDockable(dockable);
		if (requestFocus) {
			SwingUtilities.invokeLater(() -> dockable.getComponent().requestFocusInWindow());
		}
	}

	/**
	 * Empties the desktop; every view is closed and out of its old container, so that a layout can
	 * place it again.
	 */
	public void clear() {
		_desktop.clear();
		for (DockableState st : _desktop.getDockables()) {
			java.awt.Component c = st.getDockable().getComponent();
			if (c.getParent() != null) {
				c.getParent().remove(c);
			}
			_desktop.getContext().setDockableState(st.getDockable(),
					new DockableState(_desktop, st.getDockable(), DockableState.Location.CLOSED));
		}
	}

	public void writeXML(OutputStream out) throws java.io.IOException {
		_desktop.writeXML(out);
	}

	public void readXML(InputStream in) throws Exception {
		_desktop.readXML(in);
	}
}
