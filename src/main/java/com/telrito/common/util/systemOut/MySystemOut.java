/*
 * The constructor installs the instance as System.out or System.err. Every typed print and println
 * overload ends in print(String) or println(String). Each of those writes to the parent stream
 * (the console or a null sink), appends to the log file through log, and then calls the printExt
 * hook. The log file is opened lazily and is closed and shifted into numbered backups once it
 * grows past the size limit.
 */
package com.telrito.common.util.systemOut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Replaces System.out ("systemOut") or System.err ("systemErr") with a stream that writes to a
 * log file in the folder, rolling it over when it exceeds the size (keeping iBackups old files),
 * optionally still printing on the console, and passes each text to printExt.
 */
public class MySystemOut extends PrintStream {
	private final File _file;
	private final int _backups;
	private final long _maxSize;
	/**
	 * This is null until the first write and again after each rollover. log reopens it in append
	 * mode.
	 */
	private OutputStream _log;

	public MySystemOut(int iBackups, int iMaxSize, boolean blConsole, String sFolder, String sFile, String sWhich) {
		// The console stream is taken before System.setOut/setErr replaces it, so console output
		// goes to the original stream and not back into this one. When the console is off, the
		// text goes to a null stream.
		super(blConsole ? ("systemErr".equals(sWhich) ? System.err : System.out) : OutputStream.nullOutputStream(), true);
		// A negative count is treated as 0, which means no backups are kept.
		_backups = Math.max(0, iBackups);
		_maxSize = iMaxSize;
		new File(sFolder).mkdirs();
		_file = new File(sFolder, sFile);
		if ("systemErr".equals(sWhich))
			System.setErr(this);
		else
			System.setOut(this);
	}

	/**
	 * This is synchronized so that threads printing at the same time do not interleave bytes or
	 * race on the rollover.
	 */
	private synchronized void log(String s) {
		try {
			if (_log == null)
				_log = new FileOutputStream(_file, true);
			_log.write(s.getBytes(StandardCharsets.UTF_8));
			_log.flush();
			// The size is checked after the write, so the file can exceed the limit by the length
			// of one text before it rolls over.
			if (_file.length() > _maxSize) {
				_log.close();
				_log = null;
				// Shifts the backups from the oldest down. For example, with 2 backups file.2 is
				// deleted, file.1 becomes file.2, and file becomes file.1.
				for (int i = _backups; i > 0; i--) {
					File from = i == 1 ? _file : new File(_file.getPath() + "." + (i - 1));
					File to = new File(_file.getPath() + "." + i);
					to.delete();
					from.renameTo(to);
				}
				// With no backups, the full file is simply deleted, and the next write starts a
				// new one.
				if (_backups == 0)
					_file.delete();
			}
		} catch (IOException e) {
			// the console still gets it
		}
	}

	/** Told of every text printed. */
	protected void printExt(String s, boolean newLine) {
	}

	public void print(String s) {
		super.print(s);
		// String.valueOf turns a null into "null", which matches what the console shows.
		log(String.valueOf(s));
		printExt(String.valueOf(s), false);
	}

	public void println(String s) {
		// The console gets the platform line separator, but the file always gets "\n".
		super.print(s + System.lineSeparator());
		log(s + "\n");
		printExt(String.valueOf(s), true);
	}

	public void print(Object o) {
		print(String.valueOf(o));
	}

	public void println(Object o) {
		println(String.valueOf(o));
	}

	/**
	 * An empty line is written to the console, the file and printExt.
	 */
	public void println() {
		println("");
	}

	public void print(boolean b) {
		print(String.valueOf(b));
	}

	public void print(char c) {
		print(String.valueOf(c));
	}

	public void print(int i) {
		print(String.valueOf(i));
	}

	public void print(long l) {
		print(String.valueOf(l));
	}

	public void print(float f) {
		print(String.valueOf(f));
	}

	public void print(double d) {
		print(String.valueOf(d));
	}

	public void print(char[] s) {
		print(String.valueOf(s));
	}

	public void println(boolean b) {
		println(String.valueOf(b));
	}

	public void println(char c) {
		println(String.valueOf(c));
	}

	public void println(int i) {
		println(String.valueOf(i));
	}

	public void println(long l) {
		println(String.valueOf(l));
	}

	public void println(float f) {
		println(String.valueOf(f));
	}

	public void println(double d) {
		println(String.valueOf(d));
	}

	public void println(char[] s) {
		println(String.valueOf(s));
	}
}
