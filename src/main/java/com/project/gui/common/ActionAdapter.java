package com.project.gui.common;

import com.telrito.common.util.DetailErrorMsg;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener whose handler may throw: the error is shown to the user.
 */
public abstract class ActionAdapter implements ActionListener {

	public abstract void OnAction(ActionEvent e) throws Exception;

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			OnAction(e);
		} catch (Throwable err) {
			DetailErrorMsg.showError(e.getSource() instanceof Component ? (Component) e.getSource() : null, err);
		}
	}
}
