/*
 * Switches a card layout between a main component and a wait card, which holds a label above an
 * indeterminate progress bar. beginAsynchCall shows the wait card, runs a named method in the
 * background through ToolUtilities, and returns to the main card when the call finishes. Card
 * changes go through runOnGui, so they happen on the Swing event thread.
 */
package com.project.gui.common;

import com.telrito.common.util.ToolUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A panel that shows either its main component or a "please wait" card while data loads.
 */
public class JWaitingPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	static final String CARD_MAIN = "main";
	static final String CARD_WAIT = "wait";

	protected final CardLayout _cards = new CardLayout();
	protected final JLabel _label = new JLabel(GuiUtil.getString("Loading") + " ...");
	protected Component _main = null;

	public JWaitingPanel(Component mainPanel) {
		setLayout(_cards);
		JPanel wait = new JPanel(new GridBagLayout());
		JPanel inner = new JPanel(new BorderLayout(5, 5));
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		inner.add(_label, BorderLayout.NORTH);
		inner.add(bar, BorderLayout.CENTER);
		wait.add(inner);
		add(wait, CARD_WAIT);
		setMainPanel(mainPanel);
	}

	public void setMainPanel(Component mainPanel) {
		// Removing the old component first keeps earlier main components out of the panel.
		if (_main != null) {
			remove(_main);
		}
		_main = mainPanel;
		if (mainPanel != null) {
			add(mainPanel, CARD_MAIN);
		}
		// When mainPanel is null, no card is named main, so this leaves the wait card showing.
		showMainPanel();
	}

	public void setText(String text) {
		_label.setText(text);
	}

	public void showWaitPanel() {
		runOnGui(() -> _cards.show(this, CARD_WAIT));
	}

	public void showMainPanel() {
		runOnGui(() -> _cards.show(this, CARD_MAIN));
	}

	/** Shows the wait card, calls target.func(params) in the background, then shows the main card. */
	public void beginAsynchCall(Object target, String func, Object... params) {
		showWaitPanel();
		ToolUtilities.asynCallFunction(target, new ToolUtilities.AsynCallbackHandler() {
			@Override
			public void afterFinished(ToolUtilities.AnsyncCallThread thread) {
				showMainPanel();
				// A failed call is only printed, and the main card comes back either way.
				if (thread.isResultException()) {
					thread.getException().printStackTrace();
				}
			}
		}, func, params);
	}

	static void runOnGui(Runnable r) {
		// On the event thread the change runs at once; elsewhere it is queued.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
