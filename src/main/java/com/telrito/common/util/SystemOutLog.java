package com.telrito.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/** Sends System.out and System.err to a log file (and on to the console if wished). */
public class SystemOutLog {
	private final String _file;

	public SystemOutLog(String sFile) {
		_file = sFile;
	}

	/** @param blAlsoConsole keep printing on the console too */
	public synchronized void redirectSystemOut(boolean blAlsoConsole) throws IOException {
		File f = new File(_file);
		if (f.getAbsoluteFile().getParentFile() != null)
			f.getAbsoluteFile().getParentFile().mkdirs();
		final OutputStream log = new FileOutputStream(f, true);
		System.setOut(new PrintStream(tee(log, blAlsoConsole ? System.out : null), true));
		System.setErr(new PrintStream(tee(log, blAlsoConsole ? System.err : null), true));
	}

	private static OutputStream tee(final OutputStream log, final OutputStream console) {
		return new OutputStream() {
			public void write(int b) throws IOException {
				synchronized (log) {
					log.write(b);
				}
				if (console != null)
					console.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				synchronized (log) {
					log.write(b, off, len);
				}
				if (console != null)
					console.write(b, off, len);
			}

			public void flush() throws IOException {
				log.flush();
				if (console != null)
					console.flush();
			}
		};
	}

	/** See {@link LogS#readLastLog}; a read failure comes as an UncheckedIOException. */
	public com.telrito.common.util.MultiPage.MultiPageResult<String> readLastLog(int startLine, int lastLineCount) {
		try {
			return LogS.readLastLog(_file, startLine, lastLineCount);
		} catch (IOException err) {
			throw new java.io.UncheckedIOException(err);
		}
	}
}
