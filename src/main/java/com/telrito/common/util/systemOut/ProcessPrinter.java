package com.telrito.common.util.systemOut;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** A thread that prints the output (or error) lines of a process; onQuitProcess() at its end. */
public class ProcessPrinter extends Thread {
	private final Process _proc;
	private final boolean _blErr;

	public ProcessPrinter(String name, Process proc, boolean blErr) {
		super(name);
		_proc = proc;
		_blErr = blErr;
		setDaemon(true);
	}

	public void run() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(_blErr ? _proc.getErrorStream() : _proc.getInputStream()))) {
			String s;
			while ((s = r.readLine()) != null)
				println(s);
		} catch (IOException e) {
			// process ended
		}
		onQuitProcess();
	}

	public void println(String s) {
		(_blErr ? System.err : System.out).println(s);
	}

	/** Called when the process's output has ended. */
	public void onQuitProcess() {
	}
}
