package com.project.gui.common;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ToolUtilities.AnsyncCallThread;
import com.telrito.common.util.ToolUtilities.AsynCallbackHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Runs a method by name in the background behind a wait dialog. The modal form blocks the caller
 * (events still flow) until the method ends and returns its result or throws its exception; the
 * modeless form returns at once and calls the handler when the method ends.
 */
public class JWaitDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/** Shows the dialog only when the call takes longer than this (ms). */
	static final int SHOW_DELAY = 300;

	public JWaitDialog(Window owner, String title, boolean modal) {
		super(owner);
		setModal(modal);
		setTitle(title);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(title == null || title.isEmpty() ? GuiUtil.getString("Please wait") + " ..." : title),
				BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		panel.setPreferredSize(new Dimension(360, 70));
		setContentPane(panel);
		pack();
	}

	/**
	 * Calls target.func(params) (target may be a Class for a static method) in a background
	 * thread while a modal wait dialog shows; returns what it returns, throws what it throws.
	 */
	public static Object showWaitDialog(String title, Component parent, Object target, String func, Object... params)
			throws Exception {
		if (!SwingUtilities.isEventDispatchThread()) {
			return ToolUtilities.callFunction(target, func, params);
		}
		JWaitDialog dlg = new JWaitDialog(GuiUtil.getWindowForComponent(parent), title, true);
		dlg.setLocationRelativeTo(parent);
		AnsyncCallThread thread = ToolUtilities.asynCallFunction(target, new AsynCallbackHandler() {
			@Override
			public void afterFinished(AnsyncCallThread t) {
				SwingUtilities.invokeLater(dlg::dispose);
			}
		}, func, params);
		thread.join(SHOW_DELAY);
		if (!thread.isFinished()) {
			dlg.setVisible(true); // returns when the call has ended and disposed the dialog
		}
		thread.join();
		dlg.dispose();
		if (thread.isResultException()) {
			Throwable err = thread.getException();
			if (err instanceof Exception) {
				throw (Exception) err;
			}
			throw (Error) err;
		}
		return thread.getResult();
	}

	/**
	 * Calls target.func(params) in a background thread behind a modeless wait dialog and returns
	 * at once; the dialog closes when the call ends, then the handler (may be null) is told.
	 */
	public static void showWaitDialogModeless(AsynCallbackHandler handler, String title, Component parent,
			Object target, String func, Object... params) {
		JWaitDialog dlg = new JWaitDialog(GuiUtil.getWindowForComponent(parent), title, false);
		dlg.setLocationRelativeTo(parent);
		ToolUtilities.asynCallFunction(target, new AsynCallbackHandler() {
			@Override
			public void afterFinished(AnsyncCallThread t) {
				SwingUtilities.invokeLater(dlg::dispose);
				if (handler != null) {
					handler.afterFinished(t);
				}
			}
		}, func, params);
		dlg.setVisible(true);
	}
}
