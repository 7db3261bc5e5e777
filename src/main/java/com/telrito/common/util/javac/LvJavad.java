package com.telrito.common.util.javac;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.request.StepRequest;

/**
 * Helpers over the JDK's debugger interface (JDI) for the Java debugger: keys of debugger
 * threads ("debugger@@threadID"), stable frame IDs (counted from the bottom of the stack),
 * locations of lines, value texts, and a small expression evaluator (literals, locals, fields,
 * class names and method calls) run in a suspended frame.
 */
public class LvJavad {
	public static final String KEY_SEP = "@@";

	// ---------------------------------------------------------------- keys

	public static String getDebugKey(String debuggerKey, long threadID) {
		return debuggerKey + KEY_SEP + threadID;
	}

	/** The debugger part of a debug key (the key itself when it has no thread part). */
	public static String getKeyOfDebugger(String debugKey) {
		if (debugKey == null)
			return null;
		int i = debugKey.lastIndexOf(KEY_SEP);
		return i < 0 ? debugKey : debugKey.substring(0, i);
	}

	/** The thread part of a debug key, -1 when there is none. */
	public static long getIdOfThread(String debugKey) {
		int i = debugKey == null ? -1 : debugKey.lastIndexOf(KEY_SEP);
		if (i < 0)
			return -1;
		try {
			return Long.parseLong(debugKey.substring(i + KEY_SEP.length()));
		} catch (NumberFormatException err) {
			return -1;
		}
	}

	/**
	 * A class path written with ';' in the separator of this platform, each entry absolute (the
	 * path serves a process started in another folder).
	 */
	public static String translateClassPath(String cp) {
		if (cp == null)
			return null;
		List<String> lst = new ArrayList<String>();
		for (String s : cp.replace(";", File.pathSeparator).split(File.pathSeparator))
			if (!s.isEmpty())
				lst.add(new File(s).getAbsolutePath());
		return String.join(File.pathSeparator, lst);
	}

	// ---------------------------------------------------------------- threads and frames

	public static ThreadReference getThreadById(VirtualMachine vm, long id) {
		for (ThreadReference t : vm.allThreads())
			if (t.uniqueID() == id)
				return t;
		return null;
	}

	public static String getThreadStatusText(int status) {
		switch (status) {
		case ThreadReference.THREAD_STATUS_ZOMBIE:
			return "Zombie";
		case ThreadReference.THREAD_STATUS_RUNNING:
			return "Running";
		case ThreadReference.THREAD_STATUS_SLEEPING:
			return "Sleeping";
		case ThreadReference.THREAD_STATUS_MONITOR:
			return "Monitor";
		case ThreadReference.THREAD_STATUS_WAIT:
			return "Waiting";
		case ThreadReference.THREAD_STATUS_NOT_STARTED:
			return "Not started";
		default:
			return "Unknown";
		}
	}

	/**
	 * Resumes the thread from the suspends it has now: a suspend from an event it meets once
	 * running (a step, a breakpoint) is kept.
	 */
	public static void resumeThread(ThreadReference thread) {
		for (int i = thread.suspendCount(); i > 0; i--)
			thread.resume();
	}

	/** Removes the step requests of the thread (JDI allows one per thread). */
	public static void clearStepReques(VirtualMachine vm, ThreadReference thread) {
		List<StepRequest> lst = new ArrayList<>();
		for (StepRequest r : vm.eventRequestManager().stepRequests())
			if (r.thread().equals(thread))
				lst.add(r);
		vm.eventRequestManager().deleteEventRequests(lst);
	}

	/** The ID of a frame of a suspended thread: its place counted from the bottom of the stack (-1 when unknown). */
	public static int getFrameID(StackFrame frame) {
		try {
			List<StackFrame> frames = frame.thread().frames();
			int i = frames.indexOf(frame);
			return i < 0 ? -1 : frames.size() - 1 - i;
		} catch (Exception err) {
			return -1;
		}
	}

	public static StackFrame getFrameById(ThreadReference thread, int frameID) {
		try {
			List<StackFrame> frames = thread.frames();
			int i = frames.size() - 1 - frameID;
			return i >= 0 && i < frames.size() ? frames.get(i) : null;
		} catch (Exception err) {
			return null;
		}
	}

	public static ThreadReference getThread(Event evt) {
		return evt instanceof LocatableEvent ? ((LocatableEvent) evt).thread() : null;
	}

	public static Location getLocation(Event evt) {
		return evt instanceof LocatableEvent ? ((LocatableEvent) evt).location() : null;
	}

	// ---------------------------------------------------------------- locations

	/** The source key a class carries (see {@link LvJavac#saveClassFile}), null when none. */
	public static String getDebugExtensionInfo(Location loc) {
		try {
			return loc.declaringType().sourceDebugExtension();
		} catch (Exception err) {
			return null;
		}
	}

	/** The first location of the line in the type's own methods, null when none or no line info. */
	public static Location findAbsLocation(ReferenceType type, int line) {
		try {
			for (Method m : type.methods())
				for (Location l : m.allLineLocations())
					if (l.lineNumber() == line)
						return l;
		} catch (AbsentInformationException err) {
			// no line info
		}
		return null;
	}

	/** The first location of the line in the type (nested types included by JDI), null when none. */
	public static Location findLocation(ReferenceType type, int line) throws AbsentInformationException {
		List<Location> lst = type.locationsOfLine(line);
		return lst.isEmpty() ? null : lst.get(0);
	}

	// ---------------------------------------------------------------- values

	/**
	 * The text of a value: primitives and strings as they are, null as "null"; an object by its
	 * toString() (run in the thread) when asked, else "instance of Type(id=..)".
	 */
	public static String getLeafValueText(Value v, ThreadReference thread, boolean invokeToString) {
		if (v == null)
			return "null";
		if (v instanceof StringReference)
			return ((StringReference) v).value();
		if (v instanceof PrimitiveValue)
			return v.toString();
		if (v instanceof ArrayReference)
			return "instance of " + v.type().name() + "(length=" + ((ArrayReference) v).length() + ")";
		ObjectReference o = (ObjectReference) v;
		if (invokeToString && thread != null) {
			try {
				Value s = invoke(o, o.referenceType(), thread, "toString", new ArrayList<>());
				return s instanceof StringReference ? ((StringReference) s).value() : String.valueOf(s);
			} catch (Exception err) {
				// fall back to the type
			}
		}
		return "instance of " + o.referenceType().name() + "(id=" + o.uniqueID() + ")";
	}

	// ---------------------------------------------------------------- expressions

	/** Evaluates the expression in the frame {@code frameID} of the thread of {@code debugKey}. */
	public static Value evaluateExpression(VirtualMachine vm, String debugKey, int frameID, String exp) throws Exception {
		ThreadReference t = getThreadById(vm, getIdOfThread(debugKey));
		if (t == null)
			throw new Exception("Can not find suspending thread : " + debugKey);
		StackFrame f = getFrameById(t, frameID);
		if (f == null)
			throw new Exception("Can not find stack frame : " + frameID);
		return evaluateExpression(f, exp);
	}

	/**
	 * Evaluates an expression in a suspended frame: literals (strings, numbers, true, false,
	 * null), locals, this, fields, static members of classes named in full, and method calls on
	 * any of these, chained with '.'.
	 */
	public static Value evaluateExpression(StackFrame frame, String exp) throws Exception {
		Evaluator e = new Evaluator(frame, exp);
		Value v = e.expr();
		e.skipSpace();
		if (e.pos < exp.length())
			throw new Exception("Unexpected text at " + e.pos + " : " + exp);
		return v;
	}

	static Value invoke(ObjectReference obj, ReferenceType type, ThreadReference thread, String name, List<Value> args) throws Exception {
		for (Method m : type.methodsByName(name)) {
			if (m.argumentTypeNames().size() != args.size() || (obj == null && !m.isStatic()))
				continue;
			if (obj == null)
				return ((ClassType) type).invokeMethod(thread, m, args, ObjectReference.INVOKE_SINGLE_THREADED);
			return obj.invokeMethod(thread, m, args, ObjectReference.INVOKE_SINGLE_THREADED);
		}
		throw new Exception("Name unknown: " + type.name() + "." + name);
	}

	/** A recursive-descent reader of the expression. */
	static class Evaluator {
		final ThreadReference thread;
		final int depth;
		final VirtualMachine vm;
		final String s;
		int pos = 0;

		Evaluator(StackFrame frame, String s) throws Exception {
			this.thread = frame.thread();
			this.depth = thread.frames().indexOf(frame);
			this.vm = frame.virtualMachine();
			this.s = s;
		}

		/** The frame, fetched again: a method call run in the thread makes earlier frame objects invalid. */
		StackFrame frame() throws Exception {
			return thread.frame(depth);
		}

		void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		boolean eat(char c) {
			skipSpace();
			if (pos < s.length() && s.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		String ident() {
			skipSpace();
			int st = pos;
			while (pos < s.length() && Character.isJavaIdentifierPart(s.charAt(pos)))
				pos++;
			return s.substring(st, pos);
		}

		List<Value> args() throws Exception {
			List<Value> lst = new ArrayList<>();
			if (eat(')'))
				return lst;
			do
				lst.add(expr());
			while (eat(','));
			if (!eat(')'))
				throw new Exception("')' expected at " + pos + " : " + s);
			return lst;
		}

		Value expr() throws Exception {
			skipSpace();
			Object cur = primary(); // a Value, or a ReferenceType for a class name
			while (eat('.')) {
				String name = ident();
				ReferenceType type = cur instanceof ReferenceType ? (ReferenceType) cur : ((ObjectReference) cur).referenceType();
				ObjectReference obj = cur instanceof ObjectReference ? (ObjectReference) cur : null;
				if (eat('(')) {
					cur = invoke(obj, type, thread, name, args());
				} else {
					Field f = type.fieldByName(name);
					if (f == null)
						throw new Exception("Name unknown: " + type.name() + "." + name);
					cur = obj == null ? type.getValue(f) : obj.getValue(f);
				}
			}
			if (cur instanceof ReferenceType)
				throw new Exception("Name unknown: " + ((ReferenceType) cur).name());
			return (Value) cur;
		}

		Object primary() throws Exception {
			skipSpace();
			char c = pos < s.length() ? s.charAt(pos) : 0;
			if (c == '"')
				return vm.mirrorOf(string());
			if (Character.isDigit(c) || c == '-')
				return number();
			String name = ident();
			if (name.isEmpty())
				throw new Exception("Unexpected text at " + pos + " : " + s);
			switch (name) {
			case "true":
				return vm.mirrorOf(true);
			case "false":
				return vm.mirrorOf(false);
			case "null":
				return null;
			case "this":
				return frame().thisObject();
			default:
			}
			try {
				LocalVariable var = frame().visibleVariableByName(name);
				if (var != null)
					return frame().getValue(var);
			} catch (AbsentInformationException err) {
				// no local variable info: fields and classes only
			}
			ObjectReference self = frame().thisObject();
			ReferenceType own = frame().location().declaringType();
			Field f = own.fieldByName(name);
			if (f != null && (f.isStatic() || self != null))
				return f.isStatic() ? own.getValue(f) : self.getValue(f);
			// a class name, possibly qualified: take names while no class is found
			String cls = name;
			while (true) {
				ReferenceType t = findClass(cls);
				if (t != null)
					return t;
				int save = pos;
				if (!eat('.')) {
					pos = save;
					break;
				}
				String next = ident();
				if (next.isEmpty()) {
					pos = save;
					break;
				}
				cls += "." + next;
			}
			throw new Exception("Name unknown: " + name);
		}

		ReferenceType findClass(String name) {
			for (String n : new String[] { name, "java.lang." + name }) {
				List<ReferenceType> lst = vm.classesByName(n);
				if (!lst.isEmpty())
					return lst.get(0);
			}
			return null;
		}

		String string() throws Exception {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (pos < s.length() && s.charAt(pos) != '"') {
				char ch = s.charAt(pos++);
				if (ch == '\\' && pos < s.length()) {
					char e = s.charAt(pos++);
					sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
				} else {
					sb.append(ch);
				}
			}
			if (pos >= s.length())
				throw new Exception("Unclosed string : " + s);
			pos++;
			return sb.toString();
		}

		Value number() {
			int st = pos;
			pos++;
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
				pos++;
			String n = s.substring(st, pos);
			char last = Character.toLowerCase(n.charAt(n.length() - 1));
			if (last == 'l')
				return vm.mirrorOf(Long.parseLong(n.substring(0, n.length() - 1)));
			if (last == 'f')
				return vm.mirrorOf(Float.parseFloat(n));
			if (last == 'd' || n.contains("."))
				return vm.mirrorOf(Double.parseDouble(n));
			return vm.mirrorOf(Integer.parseInt(n));
		}
	}
}
