/*
 * Attaches to a running JVM over a JDI socket connector, keeps a cache of its threads, manages
 * breakpoints and steps, and evaluates watch expressions inside a suspended stack frame. After
 * startDebug or attachVM, a background thread drains the VM event queue and routes each event
 * through executeEvent to the breakpoint, step, class-prepare and thread handlers, while a timer
 * rebuilds the thread cache. Breakpoints are kept in allBreakpoints by unique key, and those whose
 * class is not loaded yet are set when a matching ClassPrepareEvent arrives. Expression evaluation
 * falls back from a direct variable lookup, to compile-and-patch with the Eclipse compiler, to an
 * MVEL script run inside the debuggee through the static putInspectValue and inspectValueByRemote
 * pair.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvBreakpoint;
import com.telrito.common.util.javac.LvClassLine;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.common.util.javac.LvJavad;
import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.model.inf.ManagedData;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.Field;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;
import com.sun.jdi.request.ThreadDeathRequest;
import com.sun.jdi.request.ThreadStartRequest;
import com.sun.jdi.request.VMDeathRequest;
import com.sun.tools.jdi.SocketAttachingConnector;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.ast.ImportReference;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.mvel2.ParserContext;
import org.mvel2.compiler.CompiledExpression;

public class JavaLocalDebugger {

	ManagedData debugTarget = null;
	String name = null;
	Process proc = null;
	String host = null;
	int port = -1;
	/**
	 * Null before attachVM succeeds and again after killDebug; every method that calls into vm
	 * directly needs it to be set.
	 */
	VirtualMachine vm;
	/**
	 * Maps a full class name to a code RDN string; it is read and written only through
	 * getCachedJavaCode and putCachedJavaCode.
	 */
	Map<String, String> _mapCacheCodeProject = new ConcurrentHashMap<>();

	/**
	 * Empties the static inspect-variable cache, which is shared by every debugger instance in
	 * this JVM.
	 */
	public final static void initProcess() {
		clearInspectCacheAll();
	}

	public JavaLocalDebugger() {
	}

	/**
	 * Stores the target data before attaching, because getDebugKey and toString read these fields;
	 * a null proc marks a remote attach (see isLocalProc and isAlive).
	 */
	public void startDebug(ManagedData debugTarget, String name, Process proc, String hostName, int dbgPort) throws Exception {
		this.debugTarget = debugTarget;
		this.name = name;
		this.proc = proc;
		this.host = hostName;
		this.port = dbgPort;
		attachVM(hostName, dbgPort);
	}

	public boolean isLocalProc() {
		return proc != null;
	}

	public static final String HOST = "hostname";
	public static final String PORT = "port";

	/**
	 * Uses the first SocketAttachingConnector found; if there is none, it prints an error and
	 * returns with vm unset and no event thread or timer started. The connector's default
	 * arguments are looked up under the "hostname" and "port" keys, filled in, and then used to
	 * attach.
	 */
	public void attachVM(String ip, int port) throws IOException, IllegalConnectorArgumentsException {
		// TODO 反复接入的情况
		VirtualMachineManager vmm = Bootstrap.virtualMachineManager();
		// 取得可用的连接器
		List<AttachingConnector> connectors = vmm.attachingConnectors();
		SocketAttachingConnector sac = null;
		for (AttachingConnector ac : connectors) {
			if (ac instanceof SocketAttachingConnector) {
				sac = (SocketAttachingConnector) ac;
				break;
			}
		}
		if (sac == null) {
			System.out.println("JDI error");
			return;
		}
		Map<String, Connector.Argument> arguments = sac.defaultArguments();
		Connector.Argument hostArg = arguments.get(HOST);
		Connector.Argument portArg = arguments.get(PORT);
		hostArg.setValue(ip); // 进程所在机器
		portArg.setValue(String.valueOf(port));// 进程端口

		vm = sac.attach(arguments);// 进程连接

		// listen jvm-shutdown
		VMDeathRequest req = vm.eventRequestManager().createVMDeathRequest();

		req.enable();

		// 注册 打开线程和关闭线程的监听 绑定
		ThreadStartRequest thrdStart = vm.eventRequestManager().createThreadStartRequest();
		// SUSPEND_NONE lets thread start and death events update the cache without pausing the
		// debuggee.
		thrdStart.setSuspendPolicy(EventRequest.SUSPEND_NONE);
		thrdStart.enable();
		ThreadDeathRequest thrdDeath = vm.eventRequestManager().createThreadDeathRequest();
		thrdDeath.setSuspendPolicy(EventRequest.SUSPEND_NONE);
		thrdDeath.enable();
		// vm must already be assigned here, because the event thread reads vm.eventQueue() as soon
		// as it runs.
		vmLoopThrad.start();

		refreshThreadCache();

		// Passes a 1000 delay and the method name refreshThreadCache to ToolUtilities.startTimer;
		// killDebug cancels the returned timer.
		_timerRefreshCache = ToolUtilities.startTimer(1000, this, "refreshThreadCache");
	}

	Timer _timerRefreshCache = null;
	/**
	 * Maps thread uniqueID to ThreadRef; volatile because refreshThreadCache swaps in a whole new
	 * map instead of editing this one.
	 */
	volatile ConcurrentHashMap<Long, ThreadRef> _cacheThread = new ConcurrentHashMap<>();

	/**
	 * Fills a fresh map and assigns it in one step, so readers see either the old snapshot or the
	 * complete new one, never a half-built map. With vm null the cache becomes empty.
	 */
	public void refreshThreadCache() {
		long lstart = System.currentTimeMillis();
		ConcurrentHashMap<Long, ThreadRef> tmpCache = new ConcurrentHashMap<>();
		if (vm != null) {
			List<ThreadReference> allThrds = vm.allThreads();
			for (ThreadReference thrd : allThrds) {
				ThreadRef ref = new ThreadRef(thrd);
				tmpCache.put(ref.uniqueID(), ref);
			}
		}
		long ltime = System.currentTimeMillis() - lstart;

		_cacheThread = tmpCache;
	}

	/**
	 * Re-reads a single thread from the VM; if the VM no longer knows the id, the entry is dropped
	 * instead of updated.
	 */
	public void updateThreadCache(long threadID) {
		ThreadReference thrd = LvJavad.getThreadById(vm, threadID);
		if (thrd == null) {
			removeThreadFromCache(threadID);
		} else {
			putThreadCache(thrd);
		}
	}

	/**
	 * If building the ThreadRef throws, the cache is left unchanged and the thread is simply not
	 * cached.
	 */
	public void putThreadCache(ThreadReference thrd) {
		ThreadRef ref = null;
		try {
			ref = new ThreadRef(thrd);
		} catch (Throwable err) {// TODO ClassNotPrepare 的问题 看来 JDI 连接的构建还不是太匆忙啊
			return;
		}
		_cacheThread.put(ref.uniqueID(), ref);
	}

	public void removeThreadFromCache(long thrdID) {
		_cacheThread.remove(thrdID);
	}

	/**
	 * Returns a view of the map current at call time; a later refresh replaces the map, so the
	 * view does not show threads added afterwards.
	 */
	public java.util.Collection<ThreadRef> getAllThread() {
		return _cacheThread.values();
	}

	/**
	 * Checks the cache first and only asks the VM on a miss, caching any thread it finds; returns
	 * null when neither knows the id.
	 */
	public ThreadReference getThreadByID(long id) {
		ThreadReference realRef = null;
		ThreadRef ref = _cacheThread.get(id);
		if (ref != null) {
			return ref.getRef();
		}
		ThreadReference thr = LvJavad.getThreadById(vm, id);
		if (thr != null) {
			putThreadCache(thr);
		}
		return thr;
	}

	/**
	 * The key format is produced by getDebugKey; LvJavad.getIdOfThread recovers the thread
	 * uniqueID from it.
	 */
	public ThreadReference getThreadByKey(String debugKey) {
		long threadID = LvJavad.getIdOfThread(debugKey);
		return getThreadByID(threadID);
	}

	public StackFrame getFrameByKey(String debugkey, int frameID) {
		ThreadReference thrd = getThreadByKey(debugkey);
		if (thrd == null) {
			return null;
		}
		return LvJavad.getFrameById(thrd, frameID);
	}

	/**
	 * The handler ignores the queued timestamps and rebuilds the whole thread cache, so many
	 * fireRefreshCache calls within the pool's 500 window can share one refresh.
	 */
	LazyPool _lazyUpdateCache = new LazyPool(500) {
		@Override
		public void handle(List objects) {
			JavaLocalDebugger.this.refreshThreadCache();
		}
	};

	public void fireRefreshCache() {
		_lazyUpdateCache.add(System.currentTimeMillis());// 稍安勿躁
	}

	/**
	 * Blocks on the event queue and handles each event set in order. The set is resumed in
	 * finally, even if a handler throws, so threads suspended only by the event's own policy
	 * continue running.
	 */
	Thread vmLoopThrad = new Thread("DEBUG_VM_EVENT_PULLER") {
		@Override
		public void run() {
			EventQueue eventQueue = vm.eventQueue();
			while (true) {
				try {
					EventSet eventSet = eventQueue.remove();
					EventIterator eventIterator = eventSet.eventIterator();
					int i = 0;
					try {
						while (eventIterator.hasNext()) {
							Event event = eventIterator.next();
							executeEvent(event);
							if (i++ % 100 == 0) {
								// 如果单次处理了过多的事件 消耗了cpu时间 则需要休息等产生新的事件
								Thread.currentThread().sleep(1);
								i = 0;
							}
						}
					} finally {
						eventSet.resume();
					}
				} catch (VMDisconnectedException vmDisc) {
					// 进程死亡就 直接结束
					vmDisc.printStackTrace();
					// A disconnected VM ends the loop for good; any other exception is printed and
					// the loop waits for the next set.
					break;
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}

		}
	};

	/**
	 * Keyed by LvBreakpoint.getUniqueKey; it also holds breakpoints whose class is not loaded yet,
	 * so OnClassPrepared can set them later.
	 */
	Map<String, LvBreakpoint> allBreakpoints = new ConcurrentHashMap<>();

	/**
	 * 设置全部断点，此操作会清除所有JDI之前已经注册的BKP 一般用于第一次设置
	 * 
	 * @param lstBkp
	 */
	public void setAllBreakpoint(List<LvBreakpoint> lstBkp) {
		// The local map and every JDI breakpoint are cleared before re-registering, so no
		// breakpoint from an earlier call remains active.
		allBreakpoints.clear();
		EventRequestManager evtReqMgr = vm.eventRequestManager();
		evtReqMgr.deleteAllBreakpoints();
		addBreakpoints(lstBkp);// 设置新的通知

	}

	public void addBreakpoints(List<LvBreakpoint> lstBkp) {
		registBreakpoints(lstBkp, true);

	}

	public static final String CLASS_PREPARE_PROP_KEY = "CLASS_PREPARE_PROP_KEY";

	/**
	 * 注册断点<br>
	 * 1，注册JDI断点对象<br>
	 * 2，注册JDI断点保存对象 <br>
	 * 3，如果断点所属类没有定义，注册 ClassPrepare对象，此对象拥有不通过instanceof的类名称<br>
	 * 
	 * @param lstBkp
	 * @param registClassPrepare
	 *            是否注册ClassPrepare
	 */
	public void registBreakpoints(List<LvBreakpoint> lstBkp, boolean registClassPrepare) {
		// For each breakpoint, loaded types are scanned from last to first, and the first location
		// that bkp.isMatch accepts is used. Nested-class breakpoints look up getNestedClass and
		// use findAbsLocation; the others use findLocation, and types without line information are
		// skipped. If no loaded type gives a location, only the record in allBreakpoints and the
		// class-prepare filters are added.
		EventRequestManager evtReqMgr = vm.eventRequestManager();
		Location loc = null;
		for (LvBreakpoint bkp : lstBkp) {
			allBreakpoints.put(bkp.getUniqueKey(), bkp);
			// TODO 在设置新的断点的时候可能会造成问题

			if (bkp.isNestedClass()) {
				List<ReferenceType> classesByName = vm.classesByName(bkp.getNestedClass());
				if (classesByName != null && !ToolUtilities.isObjectEmpty(classesByName)) {
					int cnt = classesByName.size();
					for (int i = cnt - 1; i >= 0; i--) {
						ReferenceType ref = classesByName.get(i);
						Location locTmp = LvJavad.findAbsLocation(ref, bkp.getLineNum());
						if (locTmp != null && bkp.isMatch(locTmp)) {
							loc = locTmp;
							break;
						}
					}
				}
			} else {
				List<ReferenceType> classesByName = vm.classesByName(bkp.getFullClassName());
				if (classesByName != null && classesByName.size() != 0) {

					int cnt = classesByName.size();
					for (int i = cnt - 1; i >= 0; i--) {
						ReferenceType ref = classesByName.get(i);
						try {
							Location locTmp = LvJavad.findLocation(ref, bkp.getLineNum());
							if (locTmp != null && bkp.isMatch(locTmp)) {
								loc = locTmp;
								break;
							}
						} catch (AbsentInformationException exp) {
						}
					}
				}
			}
			if (loc != null && bkp.isMatch(loc)) {
				BreakpointRequest breakpointRequest = evtReqMgr.createBreakpointRequest(loc);
				// Only the hitting thread is suspended; the BKP_KEY property carries the
				// breakpoint's unique key on the request.
				breakpointRequest.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
				breakpointRequest.putProperty("BKP_KEY", bkp.getUniqueKey());
				breakpointRequest.enable();
				System.out.println("SET BREAKPOINT : " + loc + "(" + loc.declaringType() + ")");
			}

			// The three filters cover the class itself and names that continue with "$" or "#"
			// after it; registClassPrepareRequest skips any filter that is already registered.
			if (registClassPrepare) {
				// 注册类加载通知事件
				registClassPrepareRequest(bkp.getFullClassName());
				registClassPrepareRequest(bkp.getFullClassName() + "$*");
				registClassPrepareRequest(bkp.getFullClassName() + "#*");
			}
		}
	}

	/**
	 * 注册断点<br>
	 * 1，注册JDI断点对象<br>
	 * 2，注册JDI断点保存对象 <br>
	 * 
	 * @param registClassPrepare
	 *            是否注册ClassPrepare
	 */
	public void registBreakpoints(ReferenceType dstType, List<LvBreakpoint> lstBkp, boolean registClassPrepare) {
		// Used from OnClassPrepared with the type that was just loaded, so there is no lookup by
		// class name; the location rules match the other overload.
		EventRequestManager evtReqMgr = vm.eventRequestManager();
		Location loc = null;
		for (LvBreakpoint bkp : lstBkp) {
			allBreakpoints.put(bkp.getUniqueKey(), bkp);
			// TODO 在设置新的断点的时候可能会造成问题

			if (bkp.isNestedClass()) {
				loc = LvJavad.findAbsLocation(dstType, bkp.getLineNum());
			} else {
				try {
					loc = LvJavad.findLocation(dstType, bkp.getLineNum());
				} catch (AbsentInformationException exp) {
				}

			}

			if (loc != null && bkp.isMatch(loc)) {
				BreakpointRequest breakpointRequest = evtReqMgr.createBreakpointRequest(loc);
				breakpointRequest.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
				breakpointRequest.putProperty("BKP_KEY", bkp.getUniqueKey());
				breakpointRequest.enable();
				System.out.println("SET BREAKPOINT : " + loc + "(" + loc.declaringType() + ")");
			}
			if (registClassPrepare) {
				// 注册类加载通知事件
				registClassPrepareRequest(bkp.getFullClassName());
				registClassPrepareRequest(bkp.getFullClassName() + "$*");
				registClassPrepareRequest(bkp.getFullClassName() + "#*");
			}
		}
	}

	/**
	 * 注册类加载通知事件
	 * 
	 * @param classNameFilter
	 *            想要注册的类名称 注意不要拼写错误 否则没有类名称提示
	 */
	public void registClassPrepareRequest(String classNameFilter) {
		// Deduplicates by the filter string saved in the request property, so a class shared by
		// many breakpoints gets one request per filter. The event thread is suspended on prepare,
		// so breakpoints can be placed before any code of the new class runs; the event loop then
		// resumes the set.
		EventRequestManager evtReqMgr = vm.eventRequestManager();
		List<ClassPrepareRequest> lstReqs = evtReqMgr.classPrepareRequests();
		for (ClassPrepareRequest req : lstReqs) {
			if (ToolUtilities.isStringEqual((String) req.getProperty(CLASS_PREPARE_PROP_KEY), classNameFilter)) {
				return;
			}
		}

		ClassPrepareRequest classPrepareRequest = evtReqMgr.createClassPrepareRequest();
		classPrepareRequest.addClassFilter(classNameFilter);
		classPrepareRequest.putProperty(CLASS_PREPARE_PROP_KEY, classNameFilter);
		classPrepareRequest.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
		classPrepareRequest.enable();
	}

	public BreakpointRequest getExistedBreakpoint(String className, int lineNum) throws Exception {
		EventRequestManager evtReqMgr = vm.eventRequestManager();
		List<BreakpointRequest> allBk = new ArrayList<>(evtReqMgr.breakpointRequests());
		for (BreakpointRequest bk : allBk) {
			String bkClass = bk.location().declaringType().name();
			if (bk.location().lineNumber() == lineNum) {
				// 解决断点内部类的问题
				// 判断条件1： className = b ，那么 b.a也应该算断点
				if (ToolUtilities.isStringEqual(bkClass, className)) {
					return bk;
				} else if (bkClass.startsWith(className + "$") || bkClass.startsWith(className + "#")) {
					return bk;
				}
			}
		}
		return null;
	}

	public void removeBreakpoint(LvBreakpoint bp) throws Exception {
		EventRequestManager evtReqMgr = vm.eventRequestManager();
		BreakpointRequest bkReq = getExistedBreakpoint(bp.getFullClassName(), bp.getLineNum());
		// Several requests (outer and nested classes) can share a class and line, so lookup and
		// delete repeat until none is left.
		while (bkReq != null) {
			evtReqMgr.deleteEventRequest(bkReq);
			bkReq = getExistedBreakpoint(bp.getFullClassName(), bp.getLineNum());
		}
		allBreakpoints.remove(bp.getUniqueKey());
	}

	public void toggleBreakpoint(LvBreakpoint breakPoint, boolean isNewBP) throws Exception {

		if (isNewBP) {
			addBreakpoints(ToolUtilities.newArrayList(breakPoint));
		} else {
			removeBreakpoint(breakPoint);
		}
	}

	int stepCount = 5;

	/**
	 * 事件处理总入口
	 * 
	 */
	private boolean executeEvent(Event event) throws Exception {
		if (event instanceof VMStartEvent) {
			System.out.println("VM started");
		} else if (event instanceof BreakpointEvent) {
			breakInCode(event, true);
		} else if (event instanceof StepEvent) {
			breakInCode(event, false);
		} else if (event instanceof VMDisconnectEvent) {
			OnVmDiconnected((VMDisconnectEvent) event);
			return false;
		} else if (event instanceof ClassPrepareEvent) {

			OnClassPrepared((ClassPrepareEvent) event);
		} else if (event instanceof ThreadDeathEvent) {
			OnThreadDeath((ThreadDeathEvent) event);
		} else if (event instanceof ThreadStartEvent) {
			putThreadCache(((ThreadStartEvent) event).thread());

		} else {
			System.out.println(event);
		}

		return true;
	}

	/**
	 * 当一个线程结束的时候
	 * 
	 */
	public void OnThreadDeath(ThreadDeathEvent evt) {
		long thrdID = evt.thread().uniqueID();
		removeThreadFromCache(thrdID);

	}

	/**
	 * 当java进程关闭的时候
	 * 
	 */
	public void OnVmDiconnected(VMDisconnectEvent evt) {
		killDebug();
	}

	String lockClass = ToolUtilities.allockUUID();

	/**
	 * 当类编译 一个类可能会编译成N个class文件
	 * 
	 */
	public void OnClassPrepared(ClassPrepareEvent evt) throws Exception {
		// Serialises class-prepare handling, so two classes loading at the same time do not
		// register breakpoints concurrently.
		synchronized (lockClass) {
			String className = evt.referenceType().name();
			// A nested class name is reduced to its main class, because breakpoints are stored
			// under the full name of the outer class.
			String mainClassName = LvJavac.getMainClassName(className);
			List<LvBreakpoint> lstBkps = new ArrayList<>(getBreakpointsByClass(mainClassName));
			// false stops new class-prepare requests from being added, since these breakpoints
			// registered their filters when first added.
			registBreakpoints(evt.referenceType(), lstBkps, false);
		}
	}

	/**
	 * 根据类名获得 本事件范围内的全部断点
	 * 
	 */
	public List<LvBreakpoint> getBreakpointsByClass(String fullClassName) {
		// Linear scan over all breakpoints with an exact name match; the returned list is a new
		// list, not a view.
		List<LvBreakpoint> lst = new ArrayList<>();
		for (LvBreakpoint bkp : allBreakpoints.values()) {
			if (ToolUtilities.isStringEqual(bkp.getFullClassName(), fullClassName)) {
				lst.add(bkp);
			}
		}
		return lst;
	}

	/**
	 * 根据类名和行 获得断点
	 * 
	 */
	public LvBreakpoint getBreakpoint(String fullClassName, int lineNum) {
		// Returns the first match in the map's iteration order, which is unspecified if two
		// breakpoints share class and line.
		for (LvBreakpoint bkp : allBreakpoints.values()) {
			if (ToolUtilities.isStringEqual(bkp.getFullClassName(), fullClassName) && bkp.getLineNum() == lineNum) {
				return bkp;
			}
		}
		return null;
	}

	public LvBreakpoint getBreakpoint(String breakpointKey) {

		return allBreakpoints.get(breakpointKey);
	}

	/**
	 * 判读进程是否还存活
	 * 
	 * @return
	 */
	public boolean isAlive() {
		// A local process is judged by its own liveness. A remote VM is probed with a cheap
		// classesByName call, and any failure is treated as a lost connection and tears down the
		// session.
		if (proc != null) {
			return proc.isAlive();
		}

		if (vm != null) {
			try {
				vm.classesByName("test");
				return true;
			} catch (Throwable err) {
				killDebug();
				return false;
			}
		}
		return false;
	}

	public void killDebug() {
		// The break-location hook runs first, then the local process is killed, the VM disposed
		// and the refresh timer cancelled; a dispose failure is printed and teardown continues.
		clearAllBreakLocation();
		if (proc != null) {
			proc.destroyForcibly();
		}
		try {
			vm.dispose();
		} catch (Throwable err) {
			err.printStackTrace();
		}
		vm = null;

		if (_timerRefreshCache != null) {
			_timerRefreshCache.cancel();
			_timerRefreshCache = null;
		}
	}

	String lockBreak = ToolUtilities.allockUUID();

	/**
	 * 当代码执行到某断点的时候
	 * 
	 */
	public void breakInCode(Event evt, boolean byBreakpoint) {
		// Serialises break handling across events. A breakpoint event with SMAP extension info is
		// handled only if allBreakpoints still holds the key built from declaring type, line and
		// source key; otherwise the method returns and the event loop resumes the set.
		synchronized (lockBreak) {
			ThreadReference thread = LvJavad.getThread(evt);
			if (thread == null) {
				return;
			}

			Location loc = LvJavad.getLocation(evt);
			System.out.println("Break in : " + loc);
			if (loc == null) {
				return;
			}
			System.out.println("Break in : " + thread.name() + " : " + loc);
			String dbgThreadKey = getDebugKey(thread); // key
			String srcKey = LvJavad.getDebugExtensionInfo(loc);
			if (byBreakpoint && !ToolUtilities.isStringEmpty(srcKey)) {// 根据SMAP取出对应的断点 如果不为空的话 就说明确 集合中必有原断点
				String bkKey = LvBreakpoint.getBreakpointKey(loc.declaringType().name(), loc.lineNumber(), srcKey);
				LvBreakpoint bkp = getBreakpoint(bkKey);
				if (bkp == null) {
					return;
				}
			}

			// This extra suspend raises the thread's suspend count, so the eventSet.resume() in
			// the event loop does not let it run; it stays stopped until resumeThread or
			// resumeAll.
			thread.suspend(); // 为了避免客户端无法获取正确的状态 引擎端需要等刷新完 再让线程继续然后
			updateThreadCache(thread.uniqueID());
			// 如果没有 停到现场 则执行 resume Thread，否则 直接返回 等待客户端操作

			if (!OnBreakInCode(evt, srcKey)) {
				// When the hook declines to stop, a step event is followed by stepOut, run through
				// ToolUtilities.asynCallFunction by method name with this thread's key; a
				// breakpoint hit simply resumes.
				if (evt instanceof StepEvent) {
					// step完成后 判断一下 是否停在了 错误的地方
					ToolUtilities.asynCallFunction(this, "stepOut", new Object[] { dbgThreadKey });

				} else {
					thread.resume();
				}
			}

		}
	}

	public void stepOver(String debugKey) {
		stepGo(debugKey, StepRequest.STEP_OVER);
	}

	public void stepInto(String debugKey) {
		stepGo(debugKey, StepRequest.STEP_INTO);
	}

	public void stepOut(String debugKey) {
		stepGo(debugKey, StepRequest.STEP_OUT);
	}

	Object lockStep = ToolUtilities.allockUUID();

	/**
	 * Existing step requests on the thread are cleared first, because JDI rejects a second step
	 * request for the same thread. The count filter of 1 makes the request fire once, and resuming
	 * the thread lets the step run.
	 */
	public void stepGo(String debugKey, int stepOption) {
		synchronized (lockStep) {
			ThreadReference thread = getThreadByKey(debugKey);
			if (thread == null) {
				return;
			}

			LvJavad.clearStepReques(vm, thread);

			StepRequest step = vm.eventRequestManager().createStepRequest(thread, StepRequest.STEP_LINE, stepOption);
			step.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
			step.addCountFilter(1); // next step only
			step.enable();

			resumeThread(thread);
		}
	}

	public void resume(String debugKey) {
		ThreadReference thread = getThreadByKey(debugKey);
		if (thread == null) {
			return;
		}
		resumeThread(thread);
	}

	public void resumeAll() {
		resumeAll(true);
	}

	/**
	 * Resumes the whole VM, clears the break-location hook and rebuilds the cache, all under
	 * lockResume so this does not interleave with single-thread resume or suspend.
	 */
	public void resumeAll(boolean clearStepReq) {
		synchronized (lockResume) {
			if (clearStepReq) {
				clearAllStepRequest();
			}
			vm.resume();
			clearAllBreakLocation();
			refreshThreadCache();
		}
	}

	public void suspendAll() {
		synchronized (lockResume) {
			vm.suspend();
			refreshThreadCache();
		}
	}

	Object lockResume = ToolUtilities.allockUUID();

	/**
	 * lockResume is the monitor shared with suspendAll, resumeAll, suspendThread and
	 * resumeAllThreadExcept. The cache is updated before OnResume so a listener sees the new
	 * state.
	 */
	public void resumeThread(ThreadReference thread) {
		synchronized (lockResume) {
			LvJavad.resumeThread(thread);
			updateThreadCache(thread.uniqueID());
			String threadDbgKey = getDebugKey(thread);
			OnResume(threadDbgKey);
		}
	}

	public void suspendThread(ThreadReference thread) {
		synchronized (lockResume) {

			// Suspends only if the thread is running, so repeated calls do not keep raising its
			// suspend count.
			if (!thread.isSuspended()) {
				thread.suspend();
			}

			updateThreadCache(thread.uniqueID());
		}
	}

	/** 清空所有断点停留信息 **/
	protected void clearAllBreakLocation() {
		OnClearAllBreakLocation();
	}

	/**
	 * Only the latest inspected value is kept; getDebugValue and getChildValueInfo return null for
	 * any key but this one.
	 */
	volatile String currValueKey = null;
	volatile DebugValueHolder currValue = null;

	/**
	 * The old value is cleared first, so a failed inspection leaves no stale result. Evaluation
	 * can invoke methods in the debuggee, which resumes threads; the set of threads suspended
	 * beforehand is recorded and handed to resumeAllThreadExcept in finally, even on failure. On
	 * success the value gets a fresh UUID key.
	 */
	public String inspectValueEx(String debugKey, int frameID, String exp, LvClassLine loc, String totalCode) throws Exception {
		currValueKey = null;
		currValue = null;
		long threadID = LvJavad.getIdOfThread(debugKey);
		ThreadReference thread = getThreadByID(threadID);
		if (thread == null) {
			throw new Exception("Can not find suspending thread : " + LvJavad.getIdOfThread(debugKey));
		}
		Object v = null;
		Set<Long> orgSus = getAllSuspendThread();
		try {
			v = inspectValue(debugKey, frameID, exp, loc, totalCode);
		} finally {
			resumeAllThreadExcept(orgSus);
		}
		currValue = new DebugValueHolder(thread, v);
		currValueKey = ToolUtilities.allockUUID();

		return currValueKey;

	}

	/**
	 * Built from the cached ThreadRef entries, so it reflects suspension as of the last cache
	 * update, not a live query.
	 */
	public Set<Long> getAllSuspendThread() {
		Set<Long> set = new TreeSet<>();
		for (ThreadRef thrd : getAllThread()) {
			if (thrd.isSuspended()) {
				set.add(thrd.uniqueID());
			}
		}
		return set;
	}

	/**
	 * Deletes at most one step request: the first one bound to this thread.
	 */
	public void clearStepRequest(ThreadReference thread) {
		List<StepRequest> lstReqs = vm.eventRequestManager().stepRequests();
		if (!ToolUtilities.isObjectEmpty(lstReqs)) {
			for (StepRequest req : lstReqs) {
				if (req.thread().equals(thread)) {
					vm.eventRequestManager().deleteEventRequest(req);
					break;
				}
			}
		}
	}

	public void clearAllStepRequest() {
		List lstReqs = vm.eventRequestManager().stepRequests();
		if (lstReqs != null) {
			vm.eventRequestManager().deleteEventRequests(lstReqs);
		}
	}

	/**
	 * All step requests are dropped, then each cached thread in the given set that is at a
	 * breakpoint, suspended or collected gets a STEP_MIN over request and an extra suspend. The
	 * single vm.resume() then lowers every suspend count by one, so those threads stay suspended
	 * while the others run. The temporary step requests are deleted at the end.
	 */
	public void resumeAllThreadExcept(Set<Long> orgSuspendThread) {

		synchronized (lockResume) {
			clearAllStepRequest();
			List<StepRequest> tmpStepReq = new ArrayList<>();
			for (ThreadRef thrdRef : getAllThread()) {
				ThreadReference thrd = thrdRef.ref;
				if (orgSuspendThread.contains(thrd.uniqueID())) {
					if (thrd.isAtBreakpoint() || thrd.isSuspended() || thrd.isCollected()) {
						try {
							StepRequest req = vm.eventRequestManager().createStepRequest(thrd, StepRequest.STEP_MIN, StepRequest.STEP_OVER);
							req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
							req.setEnabled(true);
							tmpStepReq.add(req);
							thrd.suspend();
						} catch (Throwable err) {
							err.printStackTrace();
						}
					}
				}
			}
			vm.resume();
			vm.eventRequestManager().deleteEventRequests(tmpStepReq);
		}
	}

	/**
	 * Returns null unless valueKey is the key of the latest inspectValueEx result; the path is
	 * resolved by DebugValueHolder.
	 */
	public DebugValueInfo getDebugValue(String valueKey, String path, boolean invokeToString) throws Exception {
		if (!ToolUtilities.isStringEqual(valueKey, currValueKey)) {
			return null;
		}
		return currValue.getValueInfo(path, invokeToString);
	}

	/**
	 * Same key check as above; startPos and pageSize are passed on to DebugValueHolder for paged
	 * access.
	 */
	public DebugValueInfo getDebugValue(String valueKey, String path, int startPos, int pageSize, boolean invokeToString) throws Exception {
		if (!ToolUtilities.isStringEqual(valueKey, currValueKey)) {
			return null;
		}
		return currValue.getValueInfo(path, startPos, pageSize, invokeToString);
	}

	public List<DebugValueInfo> getChildValueInfo(String valueKey, String parentPath, boolean includeStatic, boolean invokeToString) throws Exception {
		if (!ToolUtilities.isStringEqual(valueKey, currValueKey)) {
			return null;
		}
		return currValue.getChildValueInfo(parentPath, includeStatic, invokeToString);
	}

	public Object inspectValueSimple(String exp, String debugKey, int frameID) throws Exception {
		/**
		 * this 都是 ObjectReference 可以从当前栈帧获取 对 this 下的字段名称可以从 ReferenceType 获得</br>
		 * 非 this 的 都是局部变量，在栈帧上可以找到，如果为基本类型无法获取 对象类型返回 ObjectReference，否则返回 PrimitiveValue
		 * 
		 */
		StackFrame stackFrame = getFrameByKey(debugKey, frameID);
		if (stackFrame == null) {
			throw new Exception("Can not find suspending stack frame");
		}
		// thisObject is null in a static frame, so "this" then yields null and the field lookup is
		// skipped.
		ObjectReference thisObj = stackFrame.thisObject();
		if ("this".equals(exp)) {
			return thisObj;
		} else {

			// Locals are tried before fields, so a local that shadows a field wins. Without debug
			// info JDI throws AbsentInformationException here, which inspectValue catches to fall
			// back.
			LocalVariable var = stackFrame.visibleVariableByName(exp);

			if (var != null) {
				return stackFrame.getValue(var);
			}

			if (thisObj != null) {

				Field field = thisObj.referenceType().fieldByName(exp);

				if (field != null) {
					return thisObj.getValue(field);
				}
			}
		}
		return LvJavad.evaluateExpression(stackFrame, exp);

	}

	/**
	 * 执行表达式 <li>可能 有可执行语句 <li>可能 有声明语句 </br>
	 * 
	 * @throws Exception
	 */
	public Object inspectValue(String debugKey, int frameID, String exp, LvClassLine loc, String totalCode) throws Exception {

		try {
			return inspectValueSimple(exp, debugKey, frameID);
		} catch (Throwable orgError) {
			StackFrame stackFrame = getFrameByKey(debugKey, frameID);
			if (stackFrame == null) {
				throw new Exception("Can not find suspending stack frame");
			}

			ObjectReference thisObj = stackFrame.thisObject();

			LvJavac c1 = new LvJavac();
			c1.compile(new ICompilationUnit[] { new CompilationUnit(totalCode.toCharArray(), LvJavac.getClassNameFromFull(loc.getFullClassName()), "UTF-8") });
			loc.getLineNum();

			String headCode = "public class tester{public void test(){\n";
			String lineHead = "Object oooo=";
			String tailCode = ";\n}}";
			LvJavac c = null;

			// 反复编译测试代码，根据编译问题补全声明或类名，直到没有可修正的问题
			boolean changed = false;
			// Each pass applies at most one fix and then recompiles, because a fix can change
			// which problems the compiler reports.
			do {
				changed = false;
				String testCode = headCode + lineHead + exp + tailCode;

				c = new LvJavac();
				LvJavac.LvCompileResult rs = c.compile(new ICompilationUnit[] { new CompilationUnit(testCode.toCharArray(), "tester", "UTF-8") });
				List<CategorizedProblem> lstProbs = rs.getAllProblems();

				for (CategorizedProblem prob : lstProbs) {

					// For this problem ID, argument 0 is taken as a variable name and declared as
					// Object in the wrapper, so the next compile passes that point.
					if (prob.getID() == 33554515) {
						String varName = prob.getArguments()[0];
						headCode += "Object " + varName + ";\n";
						changed = true;
						break;
					} else if (prob.getID() == 67108964) {
						String methodName = prob.getArguments()[1];
						exp = ToolUtilities.replaceAll(exp, methodName, loc.getFullClassName() + "." + methodName);
						changed = true;
						break;
					} else if (prob.getID() == 570425394 || prob.getID() == 16777218) {
						String simpName = prob.getArguments()[0];

						if (prob.getID() == 16777218) {
							int dotPos = simpName.indexOf(".");
							if (dotPos > 0) {
								simpName = simpName.substring(0, dotPos);
							}
						}

						Value localObj = null;
						if (thisObj != null) {
							// 不使用 allFields 取全部字段，直接通过 field 名称取值更加准确
							Field field = thisObj.referenceType().fieldByName(simpName);

							if (field != null) {
								localObj = thisObj.getValue(field);
							}
						}
						stackFrame = getFrameByKey(debugKey, frameID);// 每次都要重新获取一下栈帧，防止失效
						LocalVariable locVar = stackFrame.visibleVariableByName(simpName);
						if (locVar != null) {
							localObj = stackFrame.getValue(locVar);
						}

						// A name found as a field or local is declared with its runtime type name,
						// for example "java.util.ArrayList list;". Otherwise it is resolved as a
						// class: the debugged class's simple name, or an import ending in "." plus
						// the name, where the last matching import wins.
						if (localObj != null) {

							String typeName = localObj.type().name();
							headCode += typeName + " " + simpName + ";\n";
							changed = true;
							break;
						} else {
							String fullClass = null;
							if (ToolUtilities.isStringEqual(simpName, LvJavac.getClassNameFromFull(loc.getFullClassName()))) {
								fullClass = loc.getFullClassName();
							} else {
								ImportReference[] imps = c1.getImports();

								if (imps != null) {
									for (ImportReference imp : imps) {
										String impClass = LvJavac.compoundChar2String(imp.getImportName(), ".");
										if (impClass.endsWith("." + simpName)) {
											fullClass = impClass;
										}
									}
								}
							}
							if (!ToolUtilities.isStringEmpty(fullClass)) {

								exp = ToolUtilities.replaceAll(exp, simpName, fullClass);
								changed = true;
								break;
							}
						}
					}

				}
			} while (changed);

			try {
				return LvJavad.evaluateExpression(stackFrame, exp);
			} catch (Throwable parseExp) {
				// Example: the message "Name unknown: Foo.bar" gives "Foo"; with no matching class
				// or import the expression is retried with "java.lang.Foo".
				String expHead = "Name unknown: ";
				if (parseExp.getMessage() != null && parseExp.getMessage().startsWith(expHead)) {
					String unknownName = parseExp.getMessage().substring(expHead.length());
					int dotPos = unknownName.indexOf(".");
					if (dotPos > 0) {
						unknownName = unknownName.substring(0, dotPos);
					}
					String fullClass = null;
					if (ToolUtilities.isStringEqual(unknownName, LvJavac.getClassNameFromFull(loc.getFullClassName()))) {
						fullClass = loc.getFullClassName();
					} else {
						ImportReference[] imps = c1.getImports();
						if (imps != null) {
							for (ImportReference imp : imps) {
								String impClass = LvJavac.compoundChar2String(imp.getImportName(), ".");
								if (impClass.endsWith("." + unknownName)) {
									fullClass = impClass;
								}
							}
						}
					}
					String pkg = "";
					if (ToolUtilities.isStringEmpty(fullClass)) {
						pkg = "java.lang.";
					} else {
						pkg = LvJavac.getPackageFromFullClass(fullClass) + ".";
					}
					String exp2 = ToolUtilities.replaceAll(exp, unknownName, pkg + unknownName);
					try {
						return LvJavad.evaluateExpression(stackFrame, exp2);
					} catch (Throwable err) {

					}
				}
				try {
					Object v = evaluateByMvel(exp, c1, debugKey, frameID);
					return v;
				} catch (Throwable err) {
					if (ToolUtilities.isDebug()) {
						err.printStackTrace();
					}
					// The first lookup error is rethrown, so callers see it rather than errors
					// from the fallback attempts.
					throw orgError;
				}
			}
		}

	}

	/**
	 * A fresh UUID, quoted as a Java string literal, tags this evaluation's variables in the
	 * debuggee's static cache. this and each visible local are copied there by evaluating
	 * putInspectValue calls, so this class must be loadable in the debuggee. An MVEL script built
	 * from the source's imports, its package and java.lang is then run there through
	 * inspectValueByRemote.
	 */
	public Object evaluateByMvel(String exp, LvJavac cmp, String debugKey, int frameID) throws Exception {

		String debugKeyParam = "\"" + ToolUtilities.allockUUID() + "\"";
		StackFrame stackFrame = getFrameByKey(debugKey, frameID);

		try {
			LvJavad.evaluateExpression(stackFrame, exp);// 为了触发重新加载类 最新的局部变量也必须要弄过来
		} catch (Throwable err) {
			// this evaluation only makes the debuggee reload its classes; the value comes from the script below
		}
		String putVarScript = JavaLocalDebugger.class.getName() + ".putInspectValue(" + debugKeyParam + ", \"";
		ObjectReference thisObj = stackFrame.thisObject();
		// LocalVariableTable
		List<LocalVariable> localVars = stackFrame.visibleVariables();

		if (thisObj != null) {
			LvJavad.evaluateExpression(stackFrame, putVarScript + "this\", this)");
		}

		for (LocalVariable var : localVars) {
			try {
				LvJavad.evaluateExpression(vm, debugKey, frameID, putVarScript + var.name() + "\", " + var.name() + ")");
			} catch (Throwable err) {
				err.printStackTrace();
				// 变量定义到下一行了 找不到值
			}
		}

		String script = "";

		ImportReference[] imps = cmp.getImports();
		if (imps != null) {
			for (ImportReference imp : imps) {
				script += "import " + imp.toString() + ";";
			}
		}

		String thisPkg = cmp.getPackageName();
		if (!ToolUtilities.isStringEmpty(thisPkg)) {
			script += "import " + thisPkg + ".*;";// 同一包下的 类 免引用
		}
		script += "import java.lang.*;";

		script += exp;
		// Backslashes are escaped before quotes, so the backslashes added for quotes are not
		// doubled. Example: s.equals("a") becomes s.equals(\"a\") inside the command literal.
		script = ToolUtilities.replaceAll(script, "\\", "\\\\");
		script = ToolUtilities.replaceAll(script, "\"", "\\\"");

		String cmd = JavaLocalDebugger.class.getName() + ".inspectValueByRemote(" + debugKeyParam + ", \"" + script + "\")";
		return LvJavad.evaluateExpression(vm, debugKey, frameID, cmd);
	}

	/**
	 * Combines the target's RDN with the thread uniqueID; getThreadByKey reverses this.
	 * debugTarget must be set, as startDebug does.
	 */
	public String getDebugKey(ThreadReference thread) {
		return LvJavad.getDebugKey(getDebuggerKey(), thread.uniqueID());
	}

	public String getDebuggerKey() {
		return debugTarget.getRDN();
	}

	public ManagedData getDebugTarget() {
		return debugTarget;
	}

	/**
	 * 当断点在某位置执行的时候
	 * 
	 */
	public boolean OnBreakInCode(Event evt, String sourceKey) {
		return false;
	}

	public String OnGetTotalCode(LvBreakpoint bkp) throws Exception {
		return null;
	}

	/**
	 * 当线程恢复执行的时候
	 * 
	 */
	public void OnResume(String debugKey) {
	}

	/**
	 * 
	 * 清空所有断点停留信息
	 * 
	 */
	public void OnClearAllBreakLocation() {
	}

	public void OnBreakpointError(LvBreakpoint bkp, String errorMessage) {
	}

	/**
	 * 当前是否有线程被停止
	 * 
	 * @return
	 */
	public boolean hasSuspend() {
		if (vm == null) {
			return false;
		}
		boolean hasSuspend = false;
		Collection<ThreadRef> lstThreads = getAllThread();
		for (ThreadRef thread : lstThreads) {
			if (thread.isSuspended()) {
				hasSuspend = true;
			}
		}
		return hasSuspend;
	}

	@Override
	public String toString() {
		return name + " (" + host + ":" + port + ")";
	}

	/**
	 * 远端执行表达式，另一个JVM
	 * 
	 * @param debugKey
	 * @param exp
	 * @return
	 */
	public static Object inspectValueByRemote(String debugKey, String exp) {
		Map vars = getInspectCache(debugKey);
		try {
			System.err.println(ToolUtilities.logString(vars, false));
			ParserContext pCTX = new ParserContext();

			Serializable bin = LvLJava.compileExpression_WithoutOptimize(exp, pCTX);
			if (bin instanceof CompiledExpression) {
				((CompiledExpression) bin).setParserContext(pCTX);
			}
			Object v = LvLJava.executeExpression(bin, vars);

			System.err.println("Value=" + ToolUtilities.logString(v, false));
			return v;
		} finally {
			clearInspectCache(debugKey);
		}
	}

	/**
	 * Maps an evaluation id to variable name and value; it exists separately in each JVM that
	 * loads this class and is filled in the debuggee by putInspectValue.
	 */
	static Map<String, Map<String, Object>> _cacheVars = new ConcurrentHashMap<>();

	public static void clearInspectCacheAll() {
		_cacheVars.clear();
	}

	/**
	 * 清空 远端执行缓存
	 * 
	 * @param debugID
	 */
	public static void clearInspectCache(String debugID) {
		_cacheVars.clear();
	}

	/**
	 * 远端执行缓存 放入缓存变量
	 * 
	 * @param debugID
	 * @param data
	 */
	public static void putInspectValue(String debugID, String name, Object data) {
		// The synchronized map for an id is created with the first variable put; a later put with
		// the same name replaces the earlier value.
		Map<String, Object> vars = _cacheVars.get(debugID);
		if (vars == null) {
			vars = Collections.synchronizedMap(new HashMap<>());
			_cacheVars.put(debugID, vars);
		}

		vars.put(name, data);
	}

	/**
	 * 远程执行缓存 获取变量Map
	 * 
	 * @param debugID
	 * @return
	 */
	public static Map<String, Object> getInspectCache(String debugID) {
		return _cacheVars.get(debugID);
	}

	public String getCachedJavaCode(String fullClassName) {
		return _mapCacheCodeProject.get(fullClassName);
	}

	public void putCachedJavaCode(String fullClassName, String codeRdn) {
		_mapCacheCodeProject.put(fullClassName, codeRdn);
	}
}
