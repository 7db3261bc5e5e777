package com.telrito.common.util.ProgressCtrl;

import java.rmi.RemoteException;

/**
 * A part of a parent progress: its own 0..maximum is mapped onto the parent's range
 * [start, end]. Stopping a child only moves the parent to the end of that range; cancel and
 * terminate are the parent's.
 */
public class ChildProgress implements ProgressControllerFEIntf {
	private final ProgressControllerFEIntf _parent;
	private final int _start;
	private final int _end;
	private int _min = 0;
	private int _max = 100;
	private int _pos = 0;
	private boolean _sendProcess = true;

	/** Range [start, end] in the parent's units. */
	public ChildProgress(int start, int end, ProgressControllerFEIntf parent) {
		_parent = parent;
		_start = start;
		_end = end;
	}

	/** Part [start, end] of {@code total} parts of the parent (e.g. item i of n: i, i + 1, n). */
	public ChildProgress(int start, int end, int total, ProgressControllerFEIntf parent) {
		this(total <= 0 ? 0 : start * 100 / total, total <= 0 ? 0 : end * 100 / total, parent);
	}

	/** false: positions and messages are not passed to the parent (cancel still is). */
	public void setSendProcess(boolean blSend) {
		_sendProcess = blSend;
	}

	public ProgressControllerFEIntf getParent() {
		return _parent;
	}

	int toParent(int iProcess) {
		int range = _max - _min;
		if (range <= 0)
			return _start;
		int p = Math.max(_min, Math.min(_max, iProcess));
		return _start + (int) ((long) (_end - _start) * (p - _min) / range);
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

	public void setMessage(String sMsg, boolean blNewLine) throws RemoteException {
		sendProcess(_pos, sMsg, blNewLine, null);
	}

	public void sendProcess(int iProcess, String sMsg, boolean blNewLine) throws RemoteException {
		sendProcess(iProcess, sMsg, blNewLine, null);
	}

	public void sendProcess(int iProcess, String sMsg, boolean blNewLine, Object userObject) throws RemoteException {
		_pos = iProcess;
		if (_sendProcess && _parent != null)
			_parent.sendProcess(toParent(iProcess), sMsg, blNewLine, userObject);
	}

	public void sendStopProcess() throws RemoteException {
		if (_sendProcess && _parent != null)
			_parent.sendProcess(_end, null, false, null);
	}

	public boolean isCanceled() throws RemoteException {
		return _parent != null && _parent.isCanceled();
	}

	public boolean isTerminated() throws RemoteException {
		return _parent != null && _parent.isTerminated();
	}

	public void showMessageDialog(String sMsg, String sTitle, int iMessageType) throws RemoteException {
		if (_parent != null)
			_parent.showMessageDialog(sMsg, sTitle, iMessageType);
	}

	public void showMessageDialog(String sMsg, String sTitle) throws Exception {
		if (_parent != null)
			_parent.showMessageDialog(sMsg, sTitle);
	}

	public int showConfirmDialog(String sMsg, String sTitle, int iOperation) throws RemoteException {
		return _parent == null ? 0 : _parent.showConfirmDialog(sMsg, sTitle, iOperation);
	}

	public int showConfirmDialog(String sMsg, String sTitle, int iOptionType, int iMessageType) throws RemoteException {
		return _parent == null ? 0 : _parent.showConfirmDialog(sMsg, sTitle, iOptionType, iMessageType);
	}
}
