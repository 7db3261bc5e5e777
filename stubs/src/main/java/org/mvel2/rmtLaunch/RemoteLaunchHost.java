// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.rmtLaunch;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.mvel2.LJava;
import org.mvel2.ParserContext;
import org.mvel2.TraceListener;
import org.mvel2.debug.RmtDebugClientListener;

/**
 * Runs launched LJava scripts in this JVM. The client listener hears, in order: OnRunning,
 * OnBeginRunning (compiled, about to run), the trace, returnResult (value or Throwable), OnStop.
 */
public class RemoteLaunchHost {

	private static final AtomicInteger _running = new AtomicInteger();

	/** The number of launches running now. */
	public static int getRunningCount() {
		return _running.get();
	}

	/**
	 * Runs the client's package in the calling thread and returns the script's value. The trace goes
	 * to the listener or the client, whichever is a {@link TraceListener}.
	 */
	public static Object executeRemoteLauncher(RemoteLaunchClientIntf rmtClient, RmtDebugClientListener debugClient, RmtClassLoaderTool tool)
			throws Exception {
		TraceListener tracer = debugClient instanceof TraceListener ? (TraceListener) debugClient
				: rmtClient instanceof TraceListener ? (TraceListener) rmtClient : null;
		try {
			return run(rmtClient.getLaunchPackage(), tool, debugClient, tracer);
		} catch (Exception exp) {
			throw exp;
		} catch (Throwable err) {
			throw new Exception(err);
		}
	}

	/** Starts the package on a new thread and returns the poller that holds its events and result. */
	public static RmtLaunchPollerIntf executeRemoteLauncher(final RmtLaunchPackage rmtPakg, final RmtClassLoaderTool tool) throws RemoteException {
		final RmtLaunchPollerImpl poller = new RmtLaunchPollerImpl() {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("deprecation")
			@Override
			public void gui_tryForceTerminate() throws RemoteException {
				super.gui_tryForceTerminate();
				Thread thr = getMainThread();
				if (thr != null)
					thr.stop();
			}
		};
		Thread thr = new Thread("Remote launch : " + rmtPakg.getSourceKey()) {
			@Override
			public void run() {
				try {
					RemoteLaunchHost.run(rmtPakg, tool, poller, poller);
				} catch (Throwable err) {
					// the poller holds it as the result
				} finally {
					poller.setAlive(false);
				}
			}
		};
		thr.setContextClassLoader(Thread.currentThread().getContextClassLoader());
		poller.setMainThreadID(thr.getId());
		thr.start();
		return poller;
	}

	/** Compiles and runs the package in this thread, reporting to the listener (may be null). */
	public static Object run(RmtLaunchPackage pkg, RmtClassLoaderTool tool, RmtDebugClientListener lsnr, TraceListener tracer) throws Throwable {
		_running.incrementAndGet();
		try {
			if (lsnr != null)
				lsnr.OnRunning();
			Map vars = pkg.getEnvFactory() == null ? null : pkg.getEnvFactory().prepareDebug(tracer);
			if (vars == null)
				vars = new TreeMap();
			if (tracer != null)
				vars.put("$TRACE_LISTENER$", tracer);
			ClassLoader loader = tool == null ? null : tool.setThreadClassloader(vars, pkg.getExtClasses());

			ParserContext ctx = new ParserContext();
			if (loader != null)
				ctx.getParserConfiguration().setClassLoader(loader);
			if (pkg.getSourceKey() != null)
				ctx.setSourceFile(pkg.getSourceKey());
			LJava.initExtendClass(ctx, pkg.getExtClasses());
			Serializable bin = LJava.compileExpression_WithoutOptimize(pkg.getScript() == null ? "" : pkg.getScript(), ctx);

			if (lsnr != null)
				lsnr.OnBeginRunning();
			Object result = LJava.executeExpression(bin, vars);
			if (lsnr != null)
				lsnr.returnResult(result == null || result instanceof Serializable ? result : String.valueOf(result));
			return result;
		} catch (Throwable err) {
			if (lsnr != null)
				lsnr.returnResult(err);
			throw err;
		} finally {
			_running.decrementAndGet();
			if (lsnr != null)
				lsnr.OnStop();
		}
	}
}
