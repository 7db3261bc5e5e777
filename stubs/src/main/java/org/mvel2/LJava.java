// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.mvel2.RemoteDebug.MvelRemoteDebugHost;
import org.mvel2.ast.ASTNode;
import org.mvel2.ast.BinaryOperation;
import org.mvel2.ast.Function;
import org.mvel2.ast.SourceNode;
import org.mvel2.compiler.CompiledExpression;
import org.mvel2.compiler.ExecutableAccessor;
import org.mvel2.compiler.ExpressionCompiler;
import org.mvel2.debug.ClientDebugMgr;
import org.mvel2.debug.Debugger;
import org.mvel2.debug.DebuggerContext;
import org.mvel2.debug.Frame;
import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.MapVariableResolverFactory;
import org.mvel2.integration.impl.SimpleValueResolver;

/**
 * LJava: MVEL scripts compiled with line symbols and run with a root object that gives them
 * {@code trace(obj)}, the variable {@code $ALL_PARAMS$} (the variable map), the current line of the
 * run ({@link #getCurrentRunInfo}) and the breakpoints of {@link MvelRemoteDebugHost}.
 * A script's trace goes to the {@link TraceListener} under {@code $GLOBAL_DEBUG_TRACE_LISTENER$} or
 * {@code $TRACE_LISTENER$} in its variables, else to standard output.
 */
public class LJava {

	public static final String ALL_PARAMS = "$ALL_PARAMS$";
	/** Source name of scripts compiled without one. */
	public static final String UNKNOWN_SOURCE = "(unknown source)";

	private static final Map<ParserContext, String> _sourceDescs = Collections.synchronizedMap(new WeakHashMap<ParserContext, String>());
	private static final Map<ParserContext, Tracker> _runInfos = Collections.synchronizedMap(new WeakHashMap<ParserContext, Tracker>());

	protected LJava() {
	}

	/** Compiles to a {@link CompiledExpression} with line symbols (under the context's source name), skipping MVEL's optimizing of the tree. */
	public static Serializable compileExpression_WithoutOptimize(String expression, ParserContext ctx) {
		if (ctx.getSourceFile() == null)
			ctx.setSourceFile(UNKNOWN_SOURCE);
		ctx.setDebugSymbols(true);
		return new ExpressionCompiler(expression).compile(ctx);
	}

	/**
	 * Imports the given classes (bytes by class name) by simple name: from the thread's loader when it
	 * knows them, else defined in a loader under it.
	 */
	public static void initExtendClass(ParserContext ctx, final Map<String, byte[]> extendClass) {
		if (ctx == null || extendClass == null || extendClass.isEmpty())
			return;
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		ClassLoader loader = new ClassLoader(parent == null ? LJava.class.getClassLoader() : parent) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				byte[] bin = extendClass.get(name);
				if (bin == null)
					throw new ClassNotFoundException(name);
				return defineClass(name, bin, 0, bin.length);
			}
		};
		for (String name : extendClass.keySet()) {
			try {
				Class<?> cls;
				try {
					cls = Class.forName(name, false, loader.getParent());
				} catch (ClassNotFoundException exp) {
					cls = loader.loadClass(name);
				}
				ctx.addImport(name.substring(name.lastIndexOf('.') + 1), cls);
			} catch (Throwable err) {
				throw new RuntimeException("Can not load extend class : " + name, err);
			}
		}
	}

	/** Runs a compiled expression with the variables (null for none). */
	public static Object executeExpression(Object bin, Map vars) {
		if (vars == null)
			vars = new TreeMap();
		ParserContext ctx = bin instanceof CompiledExpression ? ((CompiledExpression) bin).getParserContext() : null;
		Tracker tracker = Tracker.start(ctx);
		try {
			return MVEL.executeExpression(bin, new ScriptRoot(vars), new ScriptVars(vars));
		} catch (CompileException exp) {
			// a run-time error knows no line of its own: give it the line the run was at
			if (exp.getExpr() == null && tracker != null && tracker._lastLine > 0)
				exp.setLineNumber(tracker._lastLine);
			throw exp;
		} finally {
			Tracker.stop(tracker);
		}
	}

	/**
	 * Runs under the thread's MVEL debugger (set by the caller with
	 * {@link MVELRuntime#setThreadDebugger}), breaking at the breakpoints of {@link ClientDebugMgr}.
	 */
	public static Object executeDebugger(CompiledExpression expression, ParserContext ctx, Map vars) {
		if (vars == null)
			vars = new TreeMap();
		MVELRuntime.clearAllBreakpoints();
		for (Map.Entry<String, java.util.Set<Integer>> ent : ClientDebugMgr.getInstance().getBreakpoints().entrySet())
			for (Integer line : ent.getValue())
				MVELRuntime.registerBreakpoint(ent.getKey(), line);
		return MVEL.executeDebugger(expression, new ScriptRoot(vars), new ScriptVars(vars));
	}

	/** Calls a script function with the arguments; {@code functions} are the variables it sees (other functions among them). */
	public static Object callFunction(Function orig, Object thisValue, Map functions, Object[] parms) {
		Map vars = functions == null ? new TreeMap() : functions;
		Tracker tracker = Tracker.start(getCompiledBlockCtx(orig));
		try {
			return orig.call(new ScriptRoot(vars), thisValue, new ScriptVars(vars), parms == null ? new Object[0] : parms);
		} finally {
			Tracker.stop(tracker);
		}
	}

	/** The parser context of a function's compiled body, or null. */
	public static ParserContext getCompiledBlockCtx(Function func) {
		Object block = func == null ? null : func.getCompiledBlock();
		return block instanceof CompiledExpression ? ((CompiledExpression) block).getParserContext() : null;
	}

	/** The last node of a compiled expression (the whole expression when it is a single node), or null; the sides of an operation give their source text. */
	public static Object getLastToken(Serializable compiled) {
		if (compiled instanceof ExecutableAccessor)
			return withSourceText(((ExecutableAccessor) compiled).getNode());
		if (!(compiled instanceof CompiledExpression))
			return null;
		ASTNode node = ((CompiledExpression) compiled).getFirstNode();
		while (node != null && node.nextASTNode != null)
			node = node.nextASTNode;
		return withSourceText(node);
	}

	/** An operation as a copy whose sides give their source text ({@link SourceNode}); another node as it is. */
	private static Object withSourceText(ASTNode node) {
		if (!(node instanceof BinaryOperation))
			return node;
		BinaryOperation op = (BinaryOperation) node;
		return new BinaryOperation(op.getOperation(), new SourceNode(op.getLeft()), new SourceNode(op.getRight()));
	}

	public static void setSourceDesc(ParserContext ctx, String desc) {
		_sourceDescs.put(ctx, desc);
	}

	public static String getSourceDesc(ParserContext ctx) {
		return ctx == null ? null : _sourceDescs.get(ctx);
	}

	/** "source : line" of the line a run of the context's expression is at, or null. */
	public static String getCurrentRunInfo(ParserContext ctx) {
		Tracker t = ctx == null ? null : _runInfos.get(ctx);
		return t == null || t._lastLine < 0 ? null : t._lastSource + " : " + t._lastLine;
	}

	/** The root object of a run: its public methods are callable from the script by name. */
	public static class ScriptRoot {
		private final Map _vars;

		public ScriptRoot(Map vars) {
			_vars = vars;
		}

		public void trace(Object msg) throws RemoteException {
			String sMsg = String.valueOf(msg);
			Object lsnr = _vars.get("$GLOBAL_DEBUG_TRACE_LISTENER$");
			if (!(lsnr instanceof TraceListener))
				lsnr = _vars.get("$TRACE_LISTENER$");
			if (lsnr instanceof TraceListener)
				((TraceListener) lsnr).trace(sMsg);
			else
				System.out.println(sMsg);
		}
	}

	/** The variable map, plus {@code $ALL_PARAMS$} resolving to the map itself. */
	static class ScriptVars extends MapVariableResolverFactory {
		private static final long serialVersionUID = 1L;

		ScriptVars(Map vars) {
			super(vars);
		}

		@Override
		public boolean isResolveable(String name) {
			return ALL_PARAMS.equals(name) && !variables.containsKey(name) || super.isResolveable(name);
		}

		@Override
		public VariableResolver getVariableResolver(String name) {
			if (ALL_PARAMS.equals(name) && !variables.containsKey(name))
				return new SimpleValueResolver(variables);
			return super.getVariableResolver(name);
		}
	}

	/**
	 * The thread's MVEL debugger during a run: stops at every line symbol, records the line (the run
	 * info of the run's top context) and hands the line to the remote debug host.
	 */
	static class Tracker implements Debugger {
		private static Field _ctxField;
		private volatile String _lastSource;
		private volatile int _lastLine = -1;

		/** Installs a tracker unless the thread already runs under a debugger; returns it or null. */
		static Tracker start(ParserContext topCtx) {
			DebuggerContext dc = threadContext();
			if (dc != null && dc.hasDebugger())
				return null;
			Tracker t = new Tracker();
			if (topCtx != null)
				_runInfos.put(topCtx, t);
			MVELRuntime.setThreadDebugger(t);
			dc = threadContext();
			if (dc != null)
				dc.setDebuggerState(Debugger.STEP);
			return t;
		}

		static void stop(Tracker t) {
			if (t == null)
				return;
			DebuggerContext dc = threadContext();
			if (dc != null) {
				dc.setDebugger(null);
				dc.setDebuggerState(Debugger.CONTINUE);
			}
		}

		private static DebuggerContext threadContext() {
			try {
				if (_ctxField == null) {
					Field f = MVELRuntime.class.getDeclaredField("debuggerContext");
					f.setAccessible(true);
					_ctxField = f;
				}
				ThreadLocal<?> tl = (ThreadLocal<?>) _ctxField.get(null);
				return tl == null ? null : (DebuggerContext) tl.get();
			} catch (Exception err) {
				return null;
			}
		}

		@Override
		public int onBreak(Frame frame) {
			_lastSource = frame.getSourceName();
			_lastLine = frame.getLineNumber();
			MvelRemoteDebugHost host = MvelRemoteDebugHost.getInstance();
			if (host != null)
				host.onLine(frame);
			return Debugger.STEP;
		}
	}
}
