/*
 * All showError and showErrorMessage overloads end in showMessage. The Throwable forms take the
 * message and stack text from ToolUtilities, the title from the "Error" resource and the error
 * message type. Every overload here is modal except showErrorModelless. showMessage builds the
 * dialog on the event dispatch thread: inline when already on it, queued when modeless, and waited
 * for when modal.
 */
package com.telrito.common.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A message dialog with a "Detail" button that shows the detail text (the stack trace of an
 * error). Without a display the message and detail are printed on the console.
 */
public class DetailErrorMsg {

	public static void showError(Throwable err) {
		showError(null, err);
	}

	public static void showError(Component parent, Throwable err) {
		showError(parent, ToolUtilities.getExceptionMessage(err, true), err);
	}

	public static void showError(Component parent, String msg, Throwable err) {
		showMessage(parent, msg, ToolUtilities.getExceptionStatck(err, true), SrvRes.getString("Error"), JOptionPane.ERROR_MESSAGE, true);
	}

	public static void showError(Component parent, String msg, String detail) {
		showMessage(parent, msg, detail, SrvRes.getString("Error"), JOptionPane.ERROR_MESSAGE, true);
	}

	public static void showError(String msg, String detail) {
		showError(null, msg, detail);
	}

	/** The error dialog without blocking the caller. */
	public static void showErrorModelless(Component parent, Throwable err) {
		showMessage(parent, ToolUtilities.getExceptionMessage(err, true), ToolUtilities.getExceptionStatck(err, true),
				SrvRes.getString("Error"), JOptionPane.ERROR_MESSAGE, false);
	}

	public static void showErrorMessage(Component parent, String msg, String detail, String title) {
		showMessage(parent, msg, detail, title, JOptionPane.ERROR_MESSAGE, true);
	}

	public static void showErrorMessage(Component parent, String msg, String detail, String title, int msgType) {
		showMessage(parent, msg, detail, title, msgType, true);
	}

	/**
	 * @param msgType a JOptionPane message type
	 * @param blModal wait until the dialog is closed
	 */
	public static void showMessage(Component parent, String msg, String detail, String title, int msgType, boolean blModal) {
		// Without a display no dialog can be built, so the text goes to standard error; a null
		// title adds no prefix and an empty detail adds no second line.
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println((title == null ? "" : title + " : ") + msg + (ToolUtilities.isStringEmpty(detail) ? "" : "\n" + detail));
			return;
		}
		Runnable r = () -> {
			// The owner is the parent itself when it is a window, otherwise the window that holds
			// it; a null parent gives an ownerless dialog.
			Window owner = parent == null ? null : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
			JDialog dlg = new JDialog(owner, title);
			dlg.setModal(blModal);
			// The message goes through getStringBrief(msg, 20, 2000) and is turned into HTML for
			// the label.
			JOptionPane pane = new JOptionPane(new JLabel(ToolUtilities.textToHtml(ToolUtilities.getStringBrief(msg, 20, 2000))), msgType);
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(pane, BorderLayout.CENTER);
			JTextArea txt = new JTextArea(detail == null ? "" : detail);
			txt.setEditable(false);
			JScrollPane scroll = new JScrollPane(txt);
			scroll.setPreferredSize(new Dimension(600, 300));
			// The detail area starts hidden; each click of the button toggles it and repacks, so
			// the dialog grows or shrinks to fit.
			scroll.setVisible(false);
			JButton btn = new JButton(SrvRes.getString("Detail") + " >>");
			// With no detail text there is nothing to show, so the button is disabled.
			btn.setEnabled(!ToolUtilities.isStringEmpty(detail));
			btn.addActionListener(e -> {
				scroll.setVisible(!scroll.isVisible());
				dlg.pack();
			});
			JPanel south = new JPanel(new BorderLayout());
			south.add(btn, BorderLayout.NORTH);
			south.add(scroll, BorderLayout.CENTER);
			panel.add(south, BorderLayout.SOUTH);
			// Pressing the option pane's button sets its value, and this listener closes the
			// dialog in response.
			pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> dlg.dispose());
			dlg.setContentPane(panel);
			dlg.pack();
			dlg.setLocationRelativeTo(parent);
			dlg.setVisible(true);
		};
		// A modal setVisible blocks until the dialog closes. So on the event thread it runs
		// inline, a modeless dialog from another thread is queued, and a modal one uses
		// invokeAndWait so the caller waits.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else if (!blModal)
			SwingUtilities.invokeLater(r);
		else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				// When invokeAndWait throws, for example on interruption, only the message is
				// printed to standard error.
				System.err.println(msg);
			}
		}
	}
}
