/*
 * Routes diagnostic text either to a trace listener stored through LvClassLoader or, when none is
 * stored, to standard output. AutoTracer installs itself as that listener on construction,
 * collects timestamped lines, and puts the previous listener back on close, so it belongs in
 * try-with-resources. The throw helpers wrap the pend, ignore and goto exceptions that control how
 * later plugins run. newTimeTicks and newThread reuse the same trace path for timings and new
 * threads.
 */
package com.telrito.dfc.gui;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.TimeTicks;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.dfc.mgr.dataFlow.GotoException;
import com.telrito.dfc.mgr.etl.Exception.TIgnoreNodeException;
import com.telrito.dfc.mgr.etl.Exception.TPendNodeException;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.Map;

import org.mvel2.TraceListener;

@SuppressWarnings("serial")
public class LvUtil {

	public static class AutoTracer extends LinkedList<String> implements TraceListener, AutoCloseable {
		/**
		 * Listener that was current when this tracer was built; close() stores it back.
		 */
		TraceListener _org;

		public AutoTracer() {
			// getCurrentTraceListener prefers the global debug listener, so while one is stored,
			// trace() keeps reaching it rather than this tracer.
			_org = getCurrentTraceListener();
			setCurrentThreadTraceListener(this);
		}

		@Override
		public void trace(String sMsg) throws RemoteException {
			add(ToolUtilities.getCurrentTime(true) + " : " + sMsg);
		}

		@Override
		public String toString() {
			return ToolUtilities.logString(this, 100, true);
		}

		public String getTrace() {
			return ToolUtilities.logString(this, true);
		}

		/**
		 * Restoring _org before clear() matters: with a null _org the key is deleted, so trace()
		 * falls back to System.out.
		 */
		@Override
		public void close() throws Exception {
			setCurrentThreadTraceListener(_org);
			clear();
		}
	}

	/**
	 * 这个方法可以按照以下方式使用
	 * <pre>try (LvUtil.AutoTracer tracer = LvUtil.newAutoTracer()) {
			DXf xf = new ...;
			xf.run();
			LvUtil.trace(tracer.getTrace());
		} catch (Exception e) {
			e.printStackTrace();
		}</pre>
	 */
	public static AutoTracer newAutoTracer() {
		return new AutoTracer();
	}

	/**
	 * 这个方法和System.out.println不同的地方在于当有监听器的时候会被回调到监听器中, 不会在控制台打印
	 */
	public static void trace(Object obj) {
		trace(ToolBasic.logString(obj, false));
	}

	/**
	 * 以后任何关于PSM的日志请尽量调用#trace
	 * 
	 * @see #trace(Object)
	 */
	public static void setCurrentThreadTraceListener(TraceListener trcLsnr) {
		if (trcLsnr == null) {
			LvClassLoader.deleteRcParam("$TRACE_LISTENER$");
		} else {
			LvClassLoader.setRcParam("$TRACE_LISTENER$", trcLsnr);
		}
	}

	/**
	 * 以后任何关于PSM的日志请尽量调用#trace
	 * 
	 * @see #trace(Object)
	 */
	public static TraceListener getCurrentTraceListener() {
		// The global debug listener takes precedence over the per-call one stored under
		// $TRACE_LISTENER$.
		TraceListener trc = (TraceListener) LvClassLoader.getRcParam("$GLOBAL_DEBUG_TRACE_LISTENER$");
		if (trc == null) {
			trc = (TraceListener) LvClassLoader.getRcParam("$TRACE_LISTENER$");
		}
		return trc;
	}

	/**
	 * 先查全局参数, 再查所有参数, 能获取到的优先返回
	 */
	public static TraceListener getTraceListener(TRuntimeContext rc) {
		TraceListener lsnr;
		// Lookup order is global debug, global trace, then both keys again in all params; with
		// only $TRACE_LISTENER$ in all params, the first three lookups return null and the fourth
		// wins.
		lsnr = (TraceListener) rc.getGlobalParam("$GLOBAL_DEBUG_TRACE_LISTENER$");
		if (lsnr != null)
			return lsnr;
		lsnr = (TraceListener) rc.getGlobalParam("$TRACE_LISTENER$");
		if (lsnr != null)
			return lsnr;

		Map allMap = rc.getAllParams();
		lsnr = (TraceListener) allMap.get("$GLOBAL_DEBUG_TRACE_LISTENER$");
		if (lsnr != null)
			return lsnr;
		lsnr = (TraceListener) allMap.get("$TRACE_LISTENER$");
		if (lsnr != null)
			return lsnr;
		return null;
	}

	/**
	 * 这个方法和System.out.println不同的地方在于当有监听器的时候会被回调到监听器中, 不会在控制台打印<br>
	 * 以后任何关于PSM的日志请尽量调用#trace
	 */
	public static void trace(String msg) {
		TraceListener trc = getCurrentTraceListener();

		// A stored listener consumes the message and the method returns; a failing listener's
		// error goes to ToolUtilities.throwRuntimeException instead of falling back to the
		// console.
		if (trc != null) {
			try {
				trc.trace(msg);
				return;
			} catch (Throwable err) {
				ToolUtilities.throwRuntimeException(err);
			}
		}

		System.out.println(msg);
	}

	public static Thread newThread(Runnable runn) {
		TraceThread thr = new TraceThread(runn);
		// The caller's context class loader is copied only when non-null, so classes loaded
		// through it resolve the same way in the new thread.
		ClassLoader clsl = Thread.currentThread().getContextClassLoader();
		if (clsl != null) {
			thr.setContextClassLoader(clsl);
		}
		return thr;
	}

	/**
	 * 请参考 TPendNodeException, 这不会把后边的plugin执行完毕<br>
	 * 后边的plugin如果不能容忍上一个plugin会被跳过, 就不要不要调用这个方法
	 */
	public static void throwPending(String msg, int delaySeconds) throws TPendNodeException {
		throw new TPendNodeException(msg, delaySeconds);
	}

	/**
	 * 请参考 TPendNodeException, 这不会把后边的plugin执行完毕<br>
	 * 后边的plugin如果不能容忍上一个plugin会被跳过, 就不要不要调用这个方法
	 */
	public static void throwPending(String msg, int delaySeconds, Throwable exception) throws TPendNodeException {
		throw new TPendNodeException(msg, delaySeconds, exception);
	}

	/**
	 * 通常是因为上游没有提供资源的释放, 请参考 TPendNodeException, 这不会把后边的plugin执行完毕<br>
	 * 后边的plugin如果不能容忍上一个plugin会被跳过, 就不要不要调用这个方法
	 */
	public static void throwResPending(String msg, int delaySeconds, Throwable exception) throws TPendNodeException {
		// The exception text comes from SrvRes under a fixed resource key, and the pend reason is
		// set to 1 before throwing.
		TPendNodeException exp = new TPendNodeException(SrvRes.getString("Timed out to apply resource"),
				delaySeconds, exception);
		exp.setPendReason(1);
		throw exp;
	}

	/**
	 * 请参考 TIgnoreNodeException, 这会把后边的plugin执行完毕<br>
	 * 后边的plugin如果不能容忍每一个plugin都执行, 就不要不要调用这个方法
	 */
	public static void throwIgnore(String msg) throws TIgnoreNodeException {
		throw new TIgnoreNodeException(msg);
	}

	/**
	 * 请参考 TIgnoreNodeException, 这会把后边的plugin执行完毕<br>
	 * 后边的plugin如果不能容忍每一个plugin都执行, 就不要不要调用这个方法
	 */
	public static void throwIgnore(String msg, Throwable exception) throws TIgnoreNodeException {
		throw new TIgnoreNodeException(msg, exception);
	}

	public static void throwGoto() throws GotoException {
		GotoException.throwGoto();
	}

	public static void throwGoto(String msg) throws GotoException {
		GotoException.throwGoto(msg);
	}

	public static void throwGoto(String msg, Throwable err) throws GotoException {
		GotoException.throwGoto(msg, err);
	}

	public static void throwGoto(Throwable err) throws GotoException {
		GotoException.throwGoto(err);
	}

	// 以下是都是暂时还没有想到好的分类的方法

	public static TimeTicks newTimeTicks(final String msg) {
		// print is overridden so elapsed time goes through trace; start 1000 and end 1250 with msg
		// "load" gives "load (250ms)".
		return new TimeTicks(msg) {
			@Override
			public void print(long start, long end) {
				LvUtil.trace(msg + " (" + (end - start) + "ms)");
			}
		};
	}

}
