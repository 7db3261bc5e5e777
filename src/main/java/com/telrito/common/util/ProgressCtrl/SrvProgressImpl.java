package com.telrito.common.util.ProgressCtrl;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Progress of an operation that runs on the server. It is exported for RMI, so the client that
 * receives it polls this very object. It is alive from creation until {@link #sendStopProcess()}
 * or {@code setIsAlive(false)}; the result is OK unless an exception was set.
 */
public class SrvProgressImpl<T> extends UnicastRemoteObject implements SrvProgressIntf<T>, ProgressControllerFEIntf {
	private static final long serialVersionUID = 1L;

	private String _key;
	private volatile boolean _alive = true;
	private volatile boolean _canceled = false;
	private volatile Throwable _exception;
	private volatile T _result;
	private int _min = 0;
	private int _max = 100;
	private volatile int _pos = 0;
	private volatile String _lastLine = "";

	public SrvProgressImpl() throws RemoteException {
		super();
	}

	public String getKey() {
		return _key;
	}

	public void setKey(String key) {
		_key = key;
	}

	public boolean isAlive() {
		return _alive;
	}

	public void setIsAlive(boolean alive) {
		_alive = alive;
	}

	public int getPercent() {
		int range = _max - _min;
		if (range <= 0)
			return 0;
		return Math.max(0, Math.min(100, (int) ((_pos - _min) * 100L / range)));
	}

	public String getLastLineMessage() {
		return _lastLine;
	}

	public boolean isResultOK() {
		return _exception == null;
	}

	public Throwable getException() {
		return _exception;
	}

	public void setException(Throwable err) {
		_exception = err;
	}

	public void setResult_OK() {
		_exception = null;
	}

	public T getResult() {
		return _result;
	}

	public void setResult(T result) {
		_result = result;
	}

	public void setCancel(boolean blCancel) {
		_canceled = blCancel;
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
		_lastLine = "";
	}

	public void setMessage(String sMsg, boolean blNewLine) {
		sendProcess(_pos, sMsg, blNewLine, null);
	}

	public void sendProcess(int iProcess, String sMsg, boolean blNewLine) {
		sendProcess(iProcess, sMsg, blNewLine, null);
	}

	/** A message without a new line is appended to the current last line. */
	public synchronized void sendProcess(int iProcess, String sMsg, boolean blNewLine, Object userObject) {
		_pos = iProcess;
		if (sMsg != null)
			_lastLine = blNewLine ? sMsg : _lastLine + sMsg;
	}

	/** Ends the progress: the client's polling sees it no longer alive. */
	public void sendStopProcess() {
		_alive = false;
	}

	public boolean isCanceled() {
		return _canceled;
	}

	public boolean isTerminated() {
		return !_alive;
	}

	public void showMessageDialog(String sMsg, String sTitle, int iMessageType) {
		sendProcess(_pos, sTitle + " : " + sMsg, true);
	}

	public void showMessageDialog(String sMsg, String sTitle) {
		showMessageDialog(sMsg, sTitle, 0);
	}

	/** No one on the server can answer; the answer is always the first option. */
	public int showConfirmDialog(String sMsg, String sTitle, int iOperation) {
		return 0;
	}

	public int showConfirmDialog(String sMsg, String sTitle, int iOptionType, int iMessageType) {
		return 0;
	}
}
