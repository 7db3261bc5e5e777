/*
 * Compiles a small class with a source key in its class files, launches it in a second JVM through
 * JDI, and stops it at a breakpoint set with LvJavad.findLocation. At the stop, the test reads the
 * key through getDebugExtensionInfo. It then evaluates a local, a method call on a field, and a
 * static call in three ways: by VM, debug key and frame id; by a frame found from its id; and by
 * the frame itself. The event loop runs until the debuggee dies or disconnects. The finally block
 * disposes the VM and removes the written files.
 */
package com.telrito.common.util.javac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.junit.Test;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.ClassPrepareRequest;

public class LvJavadTest {

	/**
	 * Compiled code carries its source key; a breakpoint set through a line's location stops the
	 * debuggee, where locals, fields and method calls evaluate.
	 */
	@Test
	public void breakpointReadsSourceKeyAndEvaluates() throws Exception {
		// The sixth source line is the println, where x already holds 3 and s holds hello.
		String code = "package d;\npublic class Dbg {\n  static String s = \"hello\";\n  public static void main(String[] a) {\n    int x = 3;\n"
				+ "    System.out.println(x);\n  }\n}\n";
		LvJavac c = new LvJavac();
		LvJavac.LvCompileResult rs = c.compile(new ICompilationUnit[] { new CompilationUnit(code.toCharArray(), "Dbg", "UTF-8") });
		File dir = Files.createTempDirectory("lvjavad").toFile();
		for (CompilationResult one : rs.getResults().values())
			for (ClassFile cf : one.getClassFiles()) {
				// Each file goes under dir/d/Dbg.class so that the class path dir finds class
				// d.Dbg.
				File f = new File(dir, LvJavac.compoundChar2String(cf.getCompoundName(), "/") + ".class");
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), LvJavac.saveClassFile(cf, "psm-7"));
			}

		LaunchingConnector con = Bootstrap.virtualMachineManager().defaultConnector();
		Map<String, Connector.Argument> args = con.defaultArguments();
		args.get("main").setValue("d.Dbg");
		args.get("options").setValue("-cp " + dir.getAbsolutePath());
		// JDI's default launching connector starts the debuggee suspended, so the loop below must
		// resume each event set for it to run.
		VirtualMachine vm = con.launch(args);
		try {
			ClassPrepareRequest cpr = vm.eventRequestManager().createClassPrepareRequest();
			// Only the preparing of d.Dbg is reported, so the breakpoint can be set as soon as its
			// lines are known.
			cpr.addClassFilter("d.Dbg");
			cpr.enable();
			String srcKey = null;
			Object x = null, len = null, max = null;
			boolean stop = false;
			while (!stop) {
				// Waits up to 20 seconds for the next events; a null means the debuggee stalled,
				// and the test fails.
				EventSet set = vm.eventQueue().remove(20000);
				assertNotNull("no debug event", set);
				for (Event e : set) {
					if (e instanceof ClassPrepareEvent) {
						ReferenceType t = ((ClassPrepareEvent) e).referenceType();
						// Asks for the location of the sixth source line, the println.
						Location loc = LvJavad.findLocation(t, 6);
						vm.eventRequestManager().createBreakpointRequest(loc).enable();
					} else if (e instanceof BreakpointEvent) {
						Location loc = LvJavad.getLocation(e);
						ThreadReference th = LvJavad.getThread(e);
						srcKey = LvJavad.getDebugExtensionInfo(loc);
						StackFrame f = th.frame(0);
						int id = LvJavad.getFrameID(f);
						String key = LvJavad.getDebugKey("dbg", th.uniqueID());
						// x evaluates to 3, s.length() gives 5 for hello, and Math.max(x, 10)
						// gives 10, all while the thread is stopped at the breakpoint.
						x = LvJavad.evaluateExpression(vm, key, id, "x");
						len = LvJavad.evaluateExpression(LvJavad.getFrameById(th, id), "s.length()");
						max = LvJavad.evaluateExpression(th.frame(0), "Math.max(x, 10)");
					} else if (e instanceof VMDeathEvent || e instanceof VMDisconnectEvent) {
						stop = true;
					}
				}
				// Event sets of a dead VM are not resumed; every other set is, including the
				// breakpoint's, so main runs to its end.
				if (!stop)
					set.resume();
			}
			assertEquals("psm-7", srcKey);
			assertEquals(3, ((IntegerValue) x).value());
			assertEquals(5, ((IntegerValue) len).value());
			assertTrue(max instanceof IntegerValue && ((IntegerValue) max).value() == 10);
		} finally {
			try {
				// The debuggee may already have exited, in which case dispose throws and the
				// exception is ignored.
				vm.dispose();
			} catch (Exception err) {
				// already gone
			}

			// Only the package folder d was written, so these deletes empty the temporary folder
			// before it is removed.
			for (File f : new File(dir, "d").listFiles())
				f.delete();
			new File(dir, "d").delete();
			dir.delete();
		}
	}
}
