package com.telrito.common.util.ProgressCtrl;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/** A progress bar in a panel; its progress shows the last message on the bar. */
public class ProgressCtrlPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final ProgressControllerFEImpl _impl;

	public ProgressCtrlPanel() {
		super(new BorderLayout());
		JProgressBar bar = new JProgressBar(0, 100);
		bar.setStringPainted(true);
		add(bar, BorderLayout.CENTER);
		_impl = new ProgressControllerFEImpl(bar);
	}

	public ProgressControllerFEIntf getProgressImpl() {
		return _impl;
	}

	public void reset() {
		_impl.reset();
	}

	public void setCancel(boolean blCancel) {
		_impl.setCancel(blCancel);
	}
}
