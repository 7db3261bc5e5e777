package com.telrito.common.util.ProgressCtrl;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;

/**
 * Helpers around {@link ProgressControllerFEIntf}: they accept a null progress and swallow the
 * remote errors of reporting, so reporting never breaks the work. Cancel reaches the worker as
 * {@link UserCancelOperation} thrown by {@link #assertCancel}.
 */
public class ProgressCtrlUtil {
	private static final ProgressCtrlUtil _instance = new ProgressCtrlUtil();

	/** Thrown in a worker whose progress was canceled by the user. */
	public static class UserCancelOperation extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public UserCancelOperation() {
			super("Operation canceled by user");
		}
	}

	public static ProgressCtrlUtil getInstance() {
		return _instance;
	}

	public ProgressControllerFEImpl createProgress(Component parent, String title) {
		return createProgress(parent, title, true);
	}

	public ProgressControllerFEImpl createProgress(Component parent, String title, boolean modal) {
		return new ProgressControllerFEImpl(parent, title, modal);
	}

	/**
	 * Runs {@code target.method(progress, args...)} on a worker thread behind a modal progress
	 * dialog and returns what the method returns (a Class target: a static method).
	 */
	@SuppressWarnings("unchecked")
	public static <T> T startProgressDialog(Component parent, String title, Object target, String method, Object... args)
			throws Exception {
		ProgressControllerFEImpl prog = getInstance().createProgress(parent, title, true);
		int n = args == null ? 0 : args.length;
		Object[] all = new Object[n + 1];
		all[0] = prog;
		if (n > 0)
			System.arraycopy(args, 0, all, 1, n);
		return (T) prog.getProgressDialog().startWorkAndWait(target, method, all);
	}

	/**
	 * Starts {@code target.method(progress, args...)} on a server thread and returns its progress
	 * at once; the progress ends with the method, holding its result or its exception.
	 */
	public static <T> SrvProgressIntf<T> asynCallFunction(Object target, String method, Object... args) throws RemoteException {
		SrvProgressImpl<T> prog = new SrvProgressImpl<T>();
		int n = args == null ? 0 : args.length;
		Object[] all = new Object[n + 1];
		all[0] = prog;
		if (n > 0)
			System.arraycopy(args, 0, all, 1, n);
		Thread worker = new Thread(() -> {
			try {
				@SuppressWarnings("unchecked")
				T ret = (T) invoke(target, method, all);
				prog.setResult(ret);
			} catch (Throwable err) {
				prog.setException(err);
			} finally {
				prog.sendStopProcess();
			}
		}, "SrvProgress-" + method);
		worker.setDaemon(true);
		worker.start();
		return prog;
	}

	/**
	 * Polls a server progress until it ends, showing its position and messages on {@code prog}
	 * and passing a local cancel to the server; returns the server's result or throws its
	 * exception.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T startPollingServerProgress(SrvProgressIntf<?> srvProg, ProgressControllerFEIntf prog) throws Exception {
		String lastLine = null;
		int lastPercent = -1;
		boolean cancelSent = false;
		while (true) {
			boolean alive = srvProg.isAlive();
			int percent = srvProg.getPercent();
			String line = srvProg.getLastLineMessage();
			if (line != null && !line.equals(lastLine)) {
				if (lastLine != null && !lastLine.isEmpty() && line.startsWith(lastLine))
					sendProcess(prog, percent, line.substring(lastLine.length()), false);
				else
					sendProcess(prog, percent, line, true);
				lastLine = line;
				lastPercent = percent;
			} else if (percent != lastPercent) {
				sendProcess(prog, percent, null, false);
				lastPercent = percent;
			}
			if (!alive)
				break;
			if (!cancelSent && isCancel(prog)) {
				srvProg.setCancel(true);
				cancelSent = true;
			}
			Thread.sleep(200L);
		}
		if (!srvProg.isResultOK()) {
			Throwable err = srvProg.getException();
			if (err instanceof Exception)
				throw (Exception) err;
			if (err instanceof Error)
				throw (Error) err;
		}
		return (T) srvProg.getResult();
	}

	public static void sendProcess(ProgressControllerFEIntf prog, int iProcess, String sMsg, boolean blNewLine) {
		if (prog == null)
			return;
		try {
			prog.sendProcess(iProcess, sMsg, blNewLine);
		} catch (RemoteException err) {
			err.printStackTrace();
		}
	}

	public static void setMessage(ProgressControllerFEIntf prog, String sMsg, boolean blNewLine) {
		if (prog == null)
			return;
		try {
			prog.setMessage(sMsg, blNewLine);
		} catch (RemoteException err) {
			err.printStackTrace();
		}
	}

	public static void setMaximum(ProgressControllerFEIntf prog, int max) {
		if (prog == null)
			return;
		try {
			prog.setMaximum(max);
		} catch (RemoteException err) {
			err.printStackTrace();
		}
	}

	public static void resetProcess(ProgressControllerFEIntf prog) {
		if (prog == null)
			return;
		try {
			prog.reset();
		} catch (RemoteException err) {
			err.printStackTrace();
		}
	}

	/** Ends the progress (a dialog closes, a server progress is no longer alive). */
	public static void sendStopProcess(ProgressControllerFEIntf prog) {
		if (prog == null)
			return;
		try {
			prog.sendStopProcess();
		} catch (RemoteException err) {
			err.printStackTrace();
		}
	}

	/** Moves the progress to its maximum, then ends it. */
	public static void sendFinishProcess(ProgressControllerFEIntf prog) {
		if (prog == null)
			return;
		try {
			prog.sendProcess(prog.getMaximum(), null, false);
			prog.sendStopProcess();
		} catch (RemoteException err) {
			err.printStackTrace();
		}
	}

	public static boolean isCancel(ProgressControllerFEIntf prog) {
		if (prog == null)
			return false;
		try {
			return prog.isCanceled();
		} catch (RemoteException err) {
			return false;
		}
	}

	public static boolean isTerminated(ProgressControllerFEIntf prog) {
		if (prog == null)
			return false;
		try {
			return prog.isTerminated();
		} catch (RemoteException err) {
			return false;
		}
	}

	/** @throws UserCancelOperation when the progress was canceled */
	public static void assertCancel(ProgressControllerFEIntf prog) {
		if (isCancel(prog))
			throw new UserCancelOperation();
	}

	/** Records the failure on the server progress the given one reports to (others keep none). */
	public static void setException(Throwable err, ProgressControllerFEIntf prog) {
		if (prog instanceof ChildProgress)
			setException(err, ((ChildProgress) prog).getParent());
		else if (prog instanceof SrvProgressImpl)
			((SrvProgressImpl<?>) prog).setException(err);
	}

	/** Calls the method of that name whose parameters accept {@code args}; a Class target calls a static one. */
	static Object invoke(Object target, String method, Object[] args) throws Exception {
		Object[] a = args == null ? new Object[0] : args;
		boolean isStatic = target instanceof Class;
		Class<?> cls = isStatic ? (Class<?>) target : target.getClass();
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(method) || m.getParameterCount() != a.length
						|| (isStatic && !Modifier.isStatic(m.getModifiers())) || !accepts(m.getParameterTypes(), a))
					continue;
				m.setAccessible(true);
				try {
					return m.invoke(isStatic ? null : target, a);
				} catch (InvocationTargetException err) {
					Throwable cause = err.getCause();
					if (cause instanceof Exception)
						throw (Exception) cause;
					if (cause instanceof Error)
						throw (Error) cause;
					throw err;
				}
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + method);
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			if (args[i] == null) {
				if (t.isPrimitive())
					return false;
				continue;
			}
			if (t.isPrimitive())
				t = java.lang.invoke.MethodType.methodType(t).wrap().returnType();
			if (!t.isInstance(args[i]))
				return false;
		}
		return true;
	}
}
