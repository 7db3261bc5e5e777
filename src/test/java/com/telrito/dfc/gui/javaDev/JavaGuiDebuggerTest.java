package com.telrito.dfc.gui.javaDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.sun.jdi.ThreadReference;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvBreakpoint;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;

/**
 * "Debug In New Client" of a Java project: JavaGuiDebugger.startDebugClient starts the new client
 * with the project's jars and attaches to it; a class with a main run there stops at the two
 * breakpoints set as the code editor sets them, steps, and shows its variables.
 */
public class JavaGuiDebuggerTest {

	/** A stop: the debug key of the thread, its frame and line, as the code locator is told, and the thread. */
	final LinkedBlockingQueue<Object[]> stops = new LinkedBlockingQueue<Object[]>();

	final JavaLocator locator = (dbg, loc, thread, frame) -> stops.add(new Object[] { dbg.getDebugKey(thread), frame, loc.lineNumber(), thread });

	JavaProjectMo pj;

	@After
	public void stop() {
		JavaGuiDebugger.unsetExtendCodeLocator(locator);
		if (pj != null) {
			JavaGuiDebugger.getInstance().killDebugger(pj.getRDN());
			ToolUtilities.deleteFileFolder(new File(ToolUtilities.getCurrentDirectory(), "debug_" + pj.getID()));
		}
	}

	Object[] nextStop(int line) throws Exception {
		Object[] stop = stops.poll(30, TimeUnit.SECONDS);
		assertNotNull("stopped at line " + line, stop);
		assertEquals(line, stop[2]);
		// the user acts once the debugger has handled the event (the thread then stays suspended by the debugger alone)
		while (((ThreadReference) stop[3]).suspendCount() > 1)
			Thread.sleep(10);
		return stop;
	}

	String value(Object[] stop, String var) throws Exception {
		JavaGuiDebugger dbg = JavaGuiDebugger.getInstance();
		String key = dbg.inspectValue((String) stop[0], (Integer) stop[1], var, null, null);
		return dbg.getDebugValue((String) stop[0], key, null, true).getValueText();
	}

	@Test(timeout = 120000)
	public void debugsClassInNewClient() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:javadbg;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfcImpl dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
		pj = new JavaProjectMo();
		pj.setName("dbg");
		pj = dfc.createJavaProject(pj);
		JavaFolderMo src = dfc.createJavaFolder(pj.getRDN(), "src");
		JavaCode code = new JavaCode();
		code.setPackage("demo.dbg");
		code.setMainClass("Calc");
		code.setCode(("package demo.dbg;\npublic class Calc {\npublic static void main(String[] args) {\n" // lines 1-3
				+ "int a = 2;\nint b = a * 3;\nString text = \"b=\" + b;\nSystem.out.println(text);\n}\n}\n").toCharArray());
		code.setPDN(pj.getDN());
		code.setFolder(src.getRDN());
		code = dfc.createJavaCode(code);

		JavaGuiDebugger dbg = JavaGuiDebugger.getInstance();
		JavaGuiDebugger.setExtendCodeLocator(locator);
		dbg.addBreakpoint(new LvBreakpoint("demo.dbg.Calc", 5, code.getRDN()));
		dbg.addBreakpoint(new LvBreakpoint("demo.dbg.Calc", 7, code.getRDN()));
		new File("lib_plugin").mkdirs(); // the client's plugin folder
		dbg.startDebugClient(pj, DebugClientMain.class, true);
		ToolUtilities.saveFileUtf8(new File(ToolUtilities.getCurrentDirectory(), "debug_" + pj.getID() + "/go").getPath(), "demo.dbg.Calc", false);

		Object[] stop = nextStop(5);
		assertEquals("2", value(stop, "a"));
		dbg.stepOver((String) stop[0]);
		stop = nextStop(6);
		assertEquals("6", value(stop, "b"));
		dbg.resume((String) stop[0]);
		stop = nextStop(7);
		assertEquals("b=6", value(stop, "text"));
		dbg.resume((String) stop[0]);
	}
}
