// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.rmtLaunch;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.mvel2.TraceListener;

import com.telrito.common.util.javac.LvClassLoader;

/**
 * System.out of a JVM that runs launched code: what a thread prints goes to the console and, line
 * by line, to the thread's trace listener (its runtime context's $GLOBAL_DEBUG_TRACE_LISTENER$,
 * else $TRACE_LISTENER$), which is the poller of a launch, so the launching client shows it.
 */
public class TraceSystemOut extends OutputStream {
	private static PrintStream _installed;

	private final PrintStream _console;
	private final ThreadLocal<ByteArrayOutputStream> _line = ThreadLocal.withInitial(ByteArrayOutputStream::new);
	private final ThreadLocal<Boolean> _tracing = new ThreadLocal<Boolean>();

	protected TraceSystemOut(PrintStream console) {
		_console = console;
	}

	/** Puts it in place of System.out (once; again if System.out was replaced since). */
	public static synchronized void install() {
		if (_installed != null && System.out == _installed)
			return;
		_installed = new PrintStream(new TraceSystemOut(System.out), true);
		System.setOut(_installed);
	}

	@Override
	public void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		_console.write(b, off, len);
		TraceListener lsnr = getTraceListener();
		if (lsnr == null)
			return;
		ByteArrayOutputStream line = _line.get();
		for (int i = off; i < off + len; i++) {
			if (b[i] != '\n') {
				line.write(b[i]);
				continue;
			}
			String s = line.toString();
			line.reset();
			_tracing.set(Boolean.TRUE); // a listener that prints goes to the console only
			try {
				lsnr.trace(s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
			} catch (Throwable err) {
				// the console has it
			} finally {
				_tracing.remove();
			}
		}
	}

	@Override
	public void flush() {
		_console.flush();
	}

	protected TraceListener getTraceListener() {
		if (_tracing.get() != null)
			return null;
		Object lsnr = LvClassLoader.getRcParam("$GLOBAL_DEBUG_TRACE_LISTENER$");
		if (!(lsnr instanceof TraceListener))
			lsnr = LvClassLoader.getRcParam("$TRACE_LISTENER$");
		return lsnr instanceof TraceListener ? (TraceListener) lsnr : null;
	}
}
