package com.telrito.client.util.EventQ;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * A queue of GUI events: listeners by key (or by two keys), fired now in the caller's thread
 * (sync) or later (async). On a Swing queue listeners run on the event dispatch thread; otherwise
 * async events run one by one on the queue's own thread.
 */
public class GuiEventQ {
	protected final String _name;
	protected final boolean _onSwingThread;
	protected final Map<String, List<GuiEventListener>> _lsnrs = new ConcurrentHashMap<>();
	protected ExecutorService _exec;

	public GuiEventQ(String name, boolean onSwingThread) {
		_name = name;
		_onSwingThread = onSwingThread;
	}

	static String key2(String key1, String key2) {
		return key1 + "\u0001" + key2;
	}

	/** While set, listeners bound to this component are not added (see runNotAddingListenersOf). */
	static volatile Component s_notAddedOf;

	/** Runs r; the listeners bound to cmp that it adds to any queue are left out. */
	public static void runNotAddingListenersOf(Component cmp, Runnable r) {
		s_notAddedOf = cmp;
		try {
			r.run();
		} finally {
			s_notAddedOf = null;
		}
	}

	public void addListener(String key, GuiEventListener lsnr) {
		Component notAdded = s_notAddedOf;
		if (notAdded != null && lsnr.getBindComponent() == notAdded) {
			return;
		}
		_lsnrs.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(lsnr);
	}

	public void addListener(String key1, String key2, GuiEventListener lsnr) {
		addListener(key2(key1, key2), lsnr);
	}

	/** Calls guiCmp's public method sFunction(GuiEvent); the listener is bound to guiCmp. */
	public void addListener(String key, Component guiCmp, String sFunction) {
		addListener(key, new MethodListener(guiCmp, sFunction));
	}

	public void removeListener(String key, GuiEventListener lsnr) {
		List<GuiEventListener> lst = _lsnrs.get(key);
		if (lst != null) {
			lst.remove(lsnr);
		}
	}

	public void removeListener(String key1, String key2, GuiEventListener lsnr) {
		removeListener(key2(key1, key2), lsnr);
	}

	/** Drops every listener bound to cmp. */
	public void removeListenerOfComponent(Component cmp) {
		if (cmp == null) {
			return;
		}
		for (List<GuiEventListener> lst : _lsnrs.values()) {
			lst.removeIf(l -> l.getBindComponent() == cmp);
		}
	}

	public void fireSyncEvent(GuiEvent evt) {
		dispatchSync(evt.getKey(), evt);
	}

	public void fireSyncEvent(String key, Object... params) {
		fireSyncEvent(new GuiEvent(key, params));
	}

	public void fireSyncEvent2(String key1, String key2, Object... params) {
		dispatchSync(key2(key1, key2), new GuiEvent(key1, params));
	}

	public void fireAsyncEvent(GuiEvent evt) {
		dispatchAsync(evt.getKey(), evt);
	}

	public void fireAsyncEvent(String key, Object... params) {
		fireAsyncEvent(new GuiEvent(key, params));
	}

	public void fireAsyncEvent2(String key1, String key2, Object... params) {
		dispatchAsync(key2(key1, key2), new GuiEvent(key1, params));
	}

	/**
	 * Runs the listeners now; on a Swing queue called off the dispatch thread it waits for them
	 * there. A listener's exception reaches the caller (unchecked).
	 */
	protected void dispatchSync(String key, GuiEvent evt) {
		if (_onSwingThread && !SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(() -> dispatch(key, evt));
			} catch (InvocationTargetException exp) {
				throw toRuntime(exp.getCause());
			} catch (InterruptedException exp) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(exp);
			}
		} else {
			dispatch(key, evt);
		}
	}

	/** Queues the dispatch; a listener's exception is printed. */
	protected void dispatchAsync(String key, GuiEvent evt) {
		Runnable r = () -> {
			try {
				dispatch(key, evt);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		};
		if (_onSwingThread) {
			SwingUtilities.invokeLater(r);
		} else {
			synchronized (this) {
				if (_exec == null) {
					_exec = Executors.newSingleThreadExecutor(run -> {
						Thread t = new Thread(run, _name);
						t.setDaemon(true);
						return t;
					});
				}
			}
			_exec.execute(r);
		}
	}

	protected void dispatch(String key, GuiEvent evt) {
		List<GuiEventListener> lst = _lsnrs.get(key);
		if (lst == null) {
			return;
		}
		for (GuiEventListener l : new ArrayList<>(lst)) {
			boolean stop;
			try {
				stop = l.handleEvent(evt);
			} catch (Exception exp) {
				throw toRuntime(exp);
			}
			if (stop) {
				break;
			}
		}
	}

	static RuntimeException toRuntime(Throwable err) {
		if (err instanceof InvocationTargetException && err.getCause() != null) {
			err = err.getCause();
		}
		if (err instanceof RuntimeException) {
			return (RuntimeException) err;
		}
		if (err instanceof Error) {
			throw (Error) err;
		}
		return new RuntimeException(err.getMessage(), err);
	}

	/** True when the component is shown on screen, or is a visible window. */
	public static boolean isComponentVisible(Component cmp) {
		if (cmp == null) {
			return false;
		}
		if (cmp instanceof Window) {
			return cmp.isVisible();
		}
		return cmp.isShowing();
	}

	/** Calls a public method of the bound component by name with the event. */
	static class MethodListener extends GuiEventListener {
		final Component target;
		final String method;

		MethodListener(Component target, String method) {
			this.target = target;
			this.method = method;
		}

		@Override
		public boolean handleEvent(GuiEvent evt) throws Exception {
			Method m = findMethod(target.getClass(), method);
			if (m == null) {
				throw new NoSuchMethodException(target.getClass().getName() + "." + method + "(GuiEvent)");
			}
			try {
				Object r = m.getParameterCount() == 0 ? m.invoke(target) : m.invoke(target, evt);
				return Boolean.TRUE.equals(r);
			} catch (InvocationTargetException exp) {
				Throwable c = exp.getCause();
				if (c instanceof Exception) {
					throw (Exception) c;
				}
				throw exp;
			}
		}

		static Method findMethod(Class<?> cls, String name) {
			for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name) && (m.getParameterCount() == 0
							|| (m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(GuiEvent.class)))) {
						m.setAccessible(true);
						return m;
					}
				}
			}
			return null;
		}

		@Override
		public Component getBindComponent() {
			return target;
		}
	}
}
