package com.telrito.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An operating-system process started at construction in the given folder; its output lines go
 * to printInfo/printError, OnProcessExit() is called when it ends.
 */
public class OSProcessCtrl {
	private final String _name;
	private Process _proc;
	private volatile boolean _exitAfterStart = false;

	/**
	 * @param blPrint print the process's output on the console
	 */
	public OSProcessCtrl(String name, String dir, List<String> cmd, boolean blPrint) throws IOException {
		_name = name;
		start(dir, cmd, blPrint);
	}

	protected void start(String dir, List<String> cmd, final boolean blPrint) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		if (!ToolUtilities.isStringEmpty(dir))
			pb.directory(new File(dir));
		try {
			_proc = pb.start();
		} catch (IOException e) {
			_exitAfterStart = true;
			throw e;
		}
		pump(_proc.getInputStream(), false, blPrint);
		pump(_proc.getErrorStream(), true, blPrint);
		Thread w = new Thread(() -> {
			try {
				_proc.waitFor();
			} catch (InterruptedException e) {
				return;
			}
			_exitAfterStart = true;
			OnProcessExit();
		}, "Wait-" + _name);
		w.setDaemon(true);
		w.start();
	}

	private void pump(final InputStream in, final boolean blErr, final boolean blPrint) {
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
				String s;
				while ((s = r.readLine()) != null) {
					if (!blPrint)
						continue;
					if (blErr)
						printError(s);
					else
						printInfo(s);
				}
			} catch (IOException e) {
				// process ended
			}
		}, "Output-" + _name);
		t.setDaemon(true);
		t.start();
	}

	public String getProcessName() {
		return _name;
	}

	public void printInfo(String s) {
		System.out.println(s);
	}

	public void printError(String s) {
		System.err.println(s);
	}

	/** Called once when the process has ended. */
	public void OnProcessExit() {
	}

	public boolean isAlive() {
		return _proc != null && _proc.isAlive();
	}

	/** The process has ended (or could not start). */
	public boolean isExitAfterStart() {
		return _exitAfterStart;
	}

	/** Waits at most ms for the end; the exit code, or null while it still runs. */
	public Integer getExitCodeAndWait(long ms) throws InterruptedException {
		if (_proc == null)
			return null;
		return _proc.waitFor(ms, TimeUnit.MILLISECONDS) ? _proc.exitValue() : null;
	}

	public void stopAndClear() throws TimeoutException {
		stopAndClear(10000);
	}

	/** Kills the process (and its children) and waits at most ms for it to end. */
	public void stopAndClear(long ms) throws TimeoutException {
		if (_proc == null)
			return;
		_proc.descendants().forEach(ProcessHandle::destroyForcibly);
		_proc.destroyForcibly();
		try {
			if (!_proc.waitFor(ms, TimeUnit.MILLISECONDS))
				throw new TimeoutException("Process " + _name + " did not end in " + ms + "ms");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TimeoutException("Interrupted while stopping " + _name);
		}
	}
}
