package com.telrito.common.util.ProgressCtrl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Client-side progress: a progress bar with message lines, shown in a {@link ProgressDialog} (or
 * in a {@link ProgressCtrlPanel}). The worker reports to it from its own thread; the dialog closes
 * once {@link #sendStopProcess()} is called.
 */
public class ProgressControllerFEImpl implements ProgressControllerFEIntf {
	private final JProgressBar _bar;
	private final JTextArea _txt;
	private final ProgressDialog _dialog;
	private final Component _parent;
	private volatile boolean _canceled = false;
	private volatile boolean _stopped = false;

	/** A progress with its own dialog over {@code parent}. */
	public ProgressControllerFEImpl(Component parent, String title, boolean modal) {
		_parent = parent;
		_bar = new JProgressBar(0, 100);
		_bar.setStringPainted(true);
		_txt = new JTextArea(8, 50);
		_txt.setEditable(false);
		_dialog = new ProgressDialog(parent, title, modal);
	}

	/** A progress shown on the given bar only. */
	ProgressControllerFEImpl(JProgressBar bar) {
		_parent = bar;
		_bar = bar;
		_txt = null;
		_dialog = null;
	}

	public ProgressDialog getProgressDialog() {
		return _dialog;
	}

	public void setCancel(boolean blCancel) {
		_canceled = blCancel;
	}

	private static void onGui(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	public void setMaximum(int iValue) {
		onGui(() -> _bar.setMaximum(iValue));
	}

	public void setMinimum(int iValue) {
		onGui(() -> _bar.setMinimum(iValue));
	}

	public int getMinimum() {
		return _bar.getMinimum();
	}

	public int getMaximum() {
		return _bar.getMaximum();
	}

	/** Back to the start: position at minimum, no messages, not stopped nor canceled. */
	public void reset() {
		_stopped = false;
		_canceled = false;
		onGui(() -> {
			_bar.setValue(_bar.getMinimum());
			if (_txt != null)
				_txt.setText("");
		});
	}

	public void setMessage(String sMsg, boolean blNewLine) {
		sendProcess(_bar.getValue(), sMsg, blNewLine, null);
	}

	public void sendProcess(int iProcess, String sMsg, boolean blNewLine) {
		sendProcess(iProcess, sMsg, blNewLine, null);
	}

	public void sendProcess(int iProcess, String sMsg, boolean blNewLine, Object userObject) {
		onGui(() -> {
			_bar.setValue(iProcess);
			if (sMsg == null)
				return;
			if (_txt != null) {
				if (blNewLine && _txt.getDocument().getLength() > 0)
					_txt.append("\n");
				_txt.append(sMsg);
				_txt.setCaretPosition(_txt.getDocument().getLength());
			} else {
				_bar.setString(sMsg);
			}
		});
	}

	/** Ends the progress; its dialog closes. */
	public void sendStopProcess() throws RemoteException {
		_stopped = true;
		if (_dialog != null)
			onGui(() -> _dialog.dispose());
	}

	public boolean isCanceled() {
		return _canceled;
	}

	public boolean isTerminated() {
		return _stopped;
	}

	private Component owner() {
		return _dialog != null && _dialog.isVisible() ? _dialog : _parent;
	}

	public void showMessageDialog(String sMsg, String sTitle, int iMessageType) {
		JOptionPane.showMessageDialog(owner(), sMsg, sTitle, iMessageType);
	}

	public void showMessageDialog(String sMsg, String sTitle) {
		showMessageDialog(sMsg, sTitle, JOptionPane.INFORMATION_MESSAGE);
	}

	public int showConfirmDialog(String sMsg, String sTitle, int iOperation) {
		return JOptionPane.showConfirmDialog(owner(), sMsg, sTitle, iOperation);
	}

	public int showConfirmDialog(String sMsg, String sTitle, int iOptionType, int iMessageType) {
		return JOptionPane.showConfirmDialog(owner(), sMsg, sTitle, iOptionType, iMessageType);
	}

	/** The dialog of a progress: bar, message lines and a Cancel button. */
	public class ProgressDialog extends JDialog {
		private static final long serialVersionUID = 1L;
		private final Timer _timer;

		ProgressDialog(Component parent, String title, boolean modal) {
			super(parent instanceof Window ? (Window) parent : parent == null ? null : SwingUtilities.getWindowAncestor(parent), title,
					modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
			JButton btnCancel = new JButton("Cancel");
			btnCancel.addActionListener(e -> _canceled = true);
			JPanel south = new JPanel();
			south.add(btnCancel);
			JPanel main = new JPanel(new BorderLayout(5, 5));
			main.add(_bar, BorderLayout.NORTH);
			main.add(new JScrollPane(_txt), BorderLayout.CENTER);
			main.add(south, BorderLayout.SOUTH);
			setContentPane(main);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					_canceled = true;
				}

				public void windowClosed(WindowEvent e) {
					_timer.stop();
				}
			});
			setSize(new Dimension(520, 300));
			setLocationRelativeTo(parent);
			// closes the dialog even when the stop came before it was shown
			_timer = new Timer(200, e -> {
				if (_stopped && isShowing())
					dispose();
			});
			_timer.start();
		}

		/** Not shown again once the progress has stopped; shown on the event thread (a modal one blocks until closed). */
		public void setVisible(boolean b) {
			if (b && _stopped) {
				_timer.stop();
				return;
			}
			if (SwingUtilities.isEventDispatchThread()) {
				super.setVisible(b);
				return;
			}
			try {
				SwingUtilities.invokeAndWait(() -> ProgressDialog.super.setVisible(b));
			} catch (InterruptedException err) {
				Thread.currentThread().interrupt();
			} catch (java.lang.reflect.InvocationTargetException err) {
				throw new RuntimeException(err.getCause());
			}
		}

		/**
		 * Calls {@code target.method(args)} on a worker thread (a Class target: a static method)
		 * while the dialog shows, and returns its result once it has ended. A cancel by the user
		 * returns null; any other failure of the method is thrown.
		 */
		public Object startWorkAndWait(Object target, String method, Object[] args) throws Exception {
			Object[] ret = new Object[1];
			Throwable[] err = new Throwable[1];
			Thread worker = new Thread(() -> {
				try {
					ret[0] = ProgressCtrlUtil.invoke(target, method, args);
				} catch (Throwable e) {
					err[0] = e;
				} finally {
					_stopped = true;
					SwingUtilities.invokeLater(() -> dispose());
				}
			}, "Progress-" + method);
			worker.setDaemon(true);
			worker.start();
			setModal(true);
			setVisible(true);
			worker.join();
			if (err[0] == null || err[0] instanceof ProgressCtrlUtil.UserCancelOperation)
				return ret[0];
			if (err[0] instanceof Exception)
				throw (Exception) err[0];
			throw new RuntimeException(err[0]);
		}
	}
}
