/*
 * Reports progress by printing messages instead of showing them: position and range are only
 * stored, and each non-null message and each message dialog goes to print, which writes to
 * standard output. Every set and send call funnels into the four-argument sendProcess, so a
 * subclass that overrides print redirects all output. Stop does nothing, so isTerminated stays
 * false.
 */
package com.telrito.common.util.ProgressCtrl.crpc;

import java.io.Serializable;

import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;

/**
 * A progress that travels by value (over CRpc) and writes each message through
 * {@link #print(String)}; subclasses print elsewhere. It is never canceled and dialogs answer the
 * first option.
 */
public class COutputProgress implements ProgressControllerFEIntf, Serializable {
	private static final long serialVersionUID = 1L;

	private int _min = 0;
	private int _max = 100;
	/**
	 * Moved by sendProcess and reset to _min, and only read back by setMessage, which resends it
	 * unchanged; no percent is computed from it.
	 */
	private int _pos = 0;

	public void print(String msg) {
		System.out.println(msg);
	}

	public void setMaximum(int iValue) {
		_max = iValue;
	}

	public void setMinimum(int iValue) {
		_min = iValue;
	}

	public int getMinimum() {
		return _min;
	}

	public int getMaximum() {
		return _max;
	}

	public void reset() {
		_pos = _min;
	}

	public void setMessage(String sMsg, boolean blNewLine) {
		sendProcess(_pos, sMsg, blNewLine, null);
	}

	public void sendProcess(int iProcess, String sMsg, boolean blNewLine) {
		sendProcess(iProcess, sMsg, blNewLine, null);
	}

	public void sendProcess(int iProcess, String sMsg, boolean blNewLine, Object userObject) {
		_pos = iProcess;
		// A null message only moves the position; the new-line flag is not used, and each message
		// is printed as a line of its own.
		if (sMsg != null)
			print(sMsg);
	}

	public void sendStopProcess() {
	}

	public boolean isCanceled() {
		return false;
	}

	public boolean isTerminated() {
		return false;
	}

	public void showMessageDialog(String sMsg, String sTitle, int iMessageType) {
		print(sTitle + " : " + sMsg);
	}

	public void showMessageDialog(String sMsg, String sTitle) {
		print(sTitle + " : " + sMsg);
	}

	public int showConfirmDialog(String sMsg, String sTitle, int iOperation) {
		return 0;
	}

	public int showConfirmDialog(String sMsg, String sTitle, int iOptionType, int iMessageType) {
		return 0;
	}
}
