package com.project.gui.common;

import java.awt.Component;

import javax.swing.Timer;

/**
 * Calls doRefresh every few seconds while its component is shown; stops for good once the
 * component has left its window.
 */
public abstract class AutoRefresher {
	protected final Component _owner;
	protected final Timer _timer;
	protected boolean _wasShown = false;

	public AutoRefresher(Component owner, int seconds) {
		_owner = owner;
		_timer = new Timer(Math.max(1, seconds) * 1000, e -> tick());
		_timer.start();
	}

	public abstract void doRefresh();

	/** Starts the refreshing (it starts with the refresher; calling again does nothing). */
	public void start() {
		if (!_timer.isRunning()) {
			_timer.start();
		}
	}

	public void stop() {
		_timer.stop();
	}

	void tick() {
		if (_owner.isShowing()) {
			_wasShown = true;
			doRefresh();
		} else if (_wasShown && !_owner.isDisplayable()) {
			stop();
		}
	}
}
