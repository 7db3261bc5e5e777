/*
 * A Swing date-and-time field made of one JSpinner over an unbounded SpinnerDateModel. The chooser
 * type changes only the editor format and the tooltip. All reads and writes go through the model,
 * so listeners added through addChangeListener hear every change, setDate included.
 */
package jbc.beans;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeListener;

/** A date and time field (a spinner); chooser type 1 shows the time only, 2 date and time. */
public class JbcDateTimeChooser extends JPanel {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_TIME = 1;
	public static final int TYPE_DATE_TIME = 2;

	/**
	 * Starts at the current time with no minimum or maximum, and Calendar.MINUTE is the model's
	 * step field.
	 */
	private final SpinnerDateModel _model = new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE);
	private final JSpinner _spinner = new JSpinner(_model);
	private String _titleDate = "Date", _titleTime = "Time";

	public JbcDateTimeChooser() {
		super(new BorderLayout());
		add(_spinner, BorderLayout.CENTER);
		setChooserType(TYPE_DATE_TIME);
	}

	public void setChooserType(int type) {
		// Any type other than TYPE_TIME gets the full date-and-time format.
		_spinner.setEditor(new JSpinner.DateEditor(_spinner, type == TYPE_TIME ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss"));
		// The titles are read only here, so setTitleTabDate and setTitleTabTime change the tooltip
		// only at the next setChooserType call.
		_spinner.setToolTipText(type == TYPE_TIME ? _titleTime : _titleDate + " / " + _titleTime);
	}

	public void setTitleTabDate(String s) {
		_titleDate = s;
	}

	public void setTitleTabTime(String s) {
		_titleTime = s;
	}

	public Date getDate() {
		return _model.getDate();
	}

	public void setDate(Date d) {
		// A null date becomes the current time rather than reaching the model.
		_model.setValue(d == null ? new Date() : d);
	}

	public long getTime() {
		return getDate().getTime();
	}

	public void setTime(long t) {
		setDate(new Date(t));
	}

	public void addChangeListener(ChangeListener l) {
		_model.addChangeListener(l);
	}

	public void setEnabled(boolean bl) {
		super.setEnabled(bl);
		_spinner.setEnabled(bl);
	}

	/**
	 * Copies the tooltip to the spinner so it shows when the pointer is over the spinner as well.
	 */
	public void setToolTipText(String s) {
		super.setToolTipText(s);
		_spinner.setToolTipText(s);
	}

	/** Puts the focus into the field for editing. */
	public void showPopup() {
		_spinner.requestFocusInWindow();
	}
}
