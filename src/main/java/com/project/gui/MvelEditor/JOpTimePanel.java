package com.project.gui.MvelEditor;

import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A small panel to choose an operation time (a date, optionally with its time of day), held as
 * milliseconds. Subclasses hear each change through {@link #OnChanged()}.
 */
@SuppressWarnings("serial")
public class JOpTimePanel extends JPanel {
	public JLabel jLab = new JLabel("OpTime : ");
	protected final JSpinner jSpin;
	protected final boolean blWithTime;
	private boolean blSetting = false;

	/** A date-only panel. */
	public JOpTimePanel() {
		this(false);
	}

	/** @param blWithTime whether the time of day is chosen too */
	public JOpTimePanel(boolean blWithTime) {
		this(blWithTime, false);
	}

	/**
	 * @param blWithTime whether the time of day is chosen too
	 * @param blShowNow whether a button sets the time to now
	 */
	public JOpTimePanel(boolean blWithTime, boolean blShowNow) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		this.blWithTime = blWithTime;
		jSpin = new JSpinner(new SpinnerDateModel(new Date(truncate(System.currentTimeMillis())), null, null, Calendar.DAY_OF_MONTH));
		jSpin.setEditor(new JSpinner.DateEditor(jSpin, blWithTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd"));
		jSpin.addChangeListener(e -> {
			if (!blSetting)
				OnChanged();
		});
		add(jLab);
		add(jSpin);
		if (blShowNow) {
			JButton jBtn_Now = new JButton("Now");
			jBtn_Now.setMargin(new java.awt.Insets(1, 4, 1, 4));
			jBtn_Now.addActionListener(e -> jSpin.setValue(new Date(truncate(System.currentTimeMillis()))));
			add(jBtn_Now);
		}
	}

	/** A panel to choose the operation time of a flow. */
	public static JOpTimePanel newFlowTimePanel(boolean blWithTime) {
		JOpTimePanel panel = new JOpTimePanel(blWithTime, true);
		panel.jLab.setText("Flow Time : ");
		return panel;
	}

	/** Without the time of day, a time is cut to the start of its day. */
	protected long truncate(long time) {
		if (blWithTime)
			return time - time % 1000;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The chosen time, in milliseconds. */
	public long getOpTime() {
		return truncate(((Date) jSpin.getValue()).getTime());
	}

	/** Shows the time without calling {@link #OnChanged()}. */
	public void setOpTime(long opTime) {
		blSetting = true;
		try {
			jSpin.setValue(new Date(truncate(opTime)));
		} finally {
			blSetting = false;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		jSpin.setEnabled(enabled);
	}

	/** Called when the user changes the time; does nothing by default. */
	public void OnChanged() {
	}
}
