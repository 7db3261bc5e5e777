package com.project.gui.common;

import javax.swing.SwingUtilities;

/**
 * The split pane the desktop made for DockDesktop.split: divider calls go to that pane (the
 * desktop builds its own panes, so this object stands for it).
 */
public class SplitContainer extends com.vlsolutions.swing.docking.SplitContainer {
	private static final long serialVersionUID = 1L;
	protected final com.vlsolutions.swing.docking.SplitContainer _pane;

	public SplitContainer(com.vlsolutions.swing.docking.SplitContainer pane) {
		super(pane == null ? HORIZONTAL_SPLIT : pane.getOrientation());
		_pane = pane;
	}

	public com.vlsolutions.swing.docking.SplitContainer getPane() {
		return _pane;
	}

	@Override
	public void setDividerLocation(int location) {
		if (_pane != null) {
			_pane.setDividerLocation(location);
		}
	}

	@Override
	public void setDividerLocation(double proportion) {
		if (_pane != null) {
			_pane.setDividerLocation(proportion);
		}
	}

	@Override
	public int getDividerLocation() {
		return _pane == null ? -1 : _pane.getDividerLocation();
	}

	/** Sets the divider once the pending layout is done. */
	public void setDividerLocationLater(int location) {
		SwingUtilities.invokeLater(() -> setDividerLocation(location));
	}
}
