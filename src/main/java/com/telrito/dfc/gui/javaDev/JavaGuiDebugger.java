/*
 * Launches the current client application as a separate JVM, optionally attached to a JDWP
 * debugger, and keeps a singleton registry of live debuggers plus one shared breakpoint list. Each
 * start path builds a private deployment folder, starts the child process, retries attaching a
 * GuiDebugger for about ten seconds, registers it under the project or agent RDN and pushes every
 * global breakpoint to it. Breakpoint hits come back through GuiDebugger callbacks into
 * locateAndShowCode, which finds the matching source and asks the editors to mark the run line.
 * Stepping, resuming and value inspection look a debugger up from a debug key and delegate to it.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.common.util.javac.LvBreakpoint;
import com.telrito.common.util.javac.LvClassLine;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.common.util.javac.LvJavad;
import com.telrito.common.util.systemOut.ProcessPrinter;
import com.telrito.dfc.SubjectView.gui.DevMainFrame;
import com.telrito.dfc.SubjectView.gui.MainEditor.EditorOpenerIntf;
import com.telrito.dfc.SubjectView.gui.MainEditor.FBomOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.JavaCodeRdnOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.OpenerListener;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvPsmEditView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiUtil;
import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.VMDisconnectEvent;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import modeldef.com.telrito.dfc.javaDev.JavaCodeMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class JavaGuiDebugger {
	/**
	 * Lazily created by getInstance; the protected constructor lets subclasses exist but callers
	 * are expected to go through the singleton.
	 */
	private static JavaGuiDebugger intance = null;

	/**
	 * Shared breakpoint list copied into every debugger when it starts and kept in step by
	 * add/remove; a Vector so single calls are synchronized on the list itself.
	 */
	List<LvBreakpoint> globalBreakpoints = new Vector<LvBreakpoint>();

	/**
	 * Synchronized so two threads calling at once cannot both see null and create two registries.
	 */
	public static synchronized JavaGuiDebugger getInstance() {
		if (intance == null) {
			intance = new JavaGuiDebugger();
		}
		return intance;
	}

	protected JavaGuiDebugger() {

	}

	/**
	 * Live debuggers keyed by project RDN or agent RDN; a key is present only between a successful
	 * attach and kill or VM disconnect.
	 */
	ConcurrentHashMap<String, JavaLocalDebugger> mapDebugger = new ConcurrentHashMap<String, JavaLocalDebugger>();

	/**
	 * True as soon as a debugger is registered for the RDN, whether or not its VM is still alive.
	 */
	public boolean isDebugging(String pjRdn) {
		return mapDebugger.containsKey(pjRdn);
	}

	/**
	 * 获取指定的Debugger
	 * 
	 * @param pjRdn
	 * @return
	 */
	public JavaLocalDebugger getDebugger(String pjRdn) {
		// Plain map lookup by registry key; returns null when nothing is registered, unlike
		// getDebugger_Force.
		return mapDebugger.get(pjRdn);
	}

	/**
	 * Returns the map's live values view, so entries removed while a caller iterates do not raise
	 * ConcurrentModificationException.
	 */
	public Collection<JavaLocalDebugger> getAllDebugger() {
		return mapDebugger.values();
	}

	/**
	 * Used by the step and inspect commands, which receive a debug key rather than a registry key.
	 */
	public JavaLocalDebugger getDebugger_Force(String debugKey) throws Exception {
		// LvJavad.getKeyOfDebugger maps the debug key to the registry key; a null result or a
		// missing registry entry both end in an exception so callers never get null.
		String dbgger = LvJavad.getKeyOfDebugger(debugKey);
		if (dbgger == null) {
			throw new Exception("Debugger Key is null");
		}
		JavaLocalDebugger dbger = getDebugger(dbgger);
		if (dbger == null) {
			throw new Exception("There isn't debugger");
		}
		return dbger;
	}

	/**
	 * Looks the key up directly in the registry, so it expects a registry key, not a debug key.
	 */
	public void killDebugger(String debugKey) {
		JavaLocalDebugger dbg = getDebugger(debugKey);
		if (dbg != null) {
			// A failure while killing is shown to the user but does not stop the entry from being
			// removed below.
			try {
				dbg.killDebug();
			} catch (Throwable err) {
				DetailErrorMsg.showError(err);
			}
		}
		// Runs even when no debugger was found, so the clear-run-line event still fires for the
		// key.
		this.removeDebugger(debugKey);
	}

	protected void removeDebugger(String dbgerKey) {
		mapDebugger.remove(dbgerKey);
		// Asynchronous GUI event telling editors to drop every run-line marker tied to this
		// debugger.
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.CLEAR_ALL_JAVA_RUN_LINE, dbgerKey);
	}

	public void killAllDebugger(boolean ignoreError) {
		Collection<JavaLocalDebugger> lstAll = getAllDebugger();
		// Iterates the live values view while killDebugger removes entries from the same map,
		// which the concurrent map tolerates.
		for (JavaLocalDebugger dbg : lstAll) {
			try {
				killDebugger(dbg.getDebuggerKey());
			} catch (Throwable err) {
				if (ignoreError) {
					err.printStackTrace();
				}
			}
		}
	}

	/**
	 * 启动代码的Debug进程
	 * 
	 * @param pj
	 * @param debug
	 */
	public void startDebugClient(JavaProjectMo pj, boolean debug) throws Exception {
		// If a live debugger already exists for the project, the user must confirm (YES, value 0)
		// before it is killed; any other answer leaves it running and returns.
		JavaLocalDebugger dbg = getDebugger(pj.getRDN());
		if (dbg != null && dbg.isAlive()) {
			int yn = JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
					dfcutil.getString("Project is debugging now! Do you want to kill it first?"),
					dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
			if (0 != yn) {
				return;
			}
			killDebugger(pj.getRDN()); // 杀掉原来的调试
		}
		// JAVA_HOME
		String javaHome = System.getProperty("java.home");
		File JavaHome = new File(javaHome);
		String cp = System.getProperty("java.class.path").trim();
		File jdkHome = JavaHome;
		File searchHome = jdkHome;
		// The loop body runs only when the jdk.jdi module is absent from the boot layer; it then
		// walks from java.home up through parent folders until one has lib/tools.jar, appending
		// the first match to the class path, and fails once the file-system root is passed.
		List<File> lstToolsJar = null;
		// 向上寻找tools.jar (a JDK of 9 or later has the debugger API as its jdk.jdi module instead)
		while (ModuleLayer.boot().findModule("jdk.jdi").isEmpty()) {
			dfcutil.printlnConsole("Search tools.jar in path : " + searchHome);
			lstToolsJar = ToolUtilities.searchFile(searchHome.getAbsolutePath() + File.separator + "lib", "tools.jar",
					true);
			if (!ToolUtilities.isObjectEmpty(lstToolsJar)) {
				jdkHome = searchHome;
				File flToolJar = lstToolsJar.get(0);
				dfcutil.printlnConsole("Found tools.jar=" + flToolJar.getAbsolutePath() + ", JDK_HOME=" + jdkHome);
				cp += ";" + flToolJar.getAbsolutePath();
				break;
			}
			if (searchHome.getParentFile() == null) {
				throw new Exception("Can not find tools.jar from parent path of : " + jdkHome.getAbsolutePath());
			}
			searchHome = searchHome.getParentFile();
		}
		// The class path, including any tools.jar found, is run through LvJavad.translateClassPath
		// before it goes on the command line.
		cp = LvJavad.translateClassPath(cp);
		// Class main
		String mainCls = DevMainFrame.class.getName();
		// Stays -1 when not debugging, since no JDWP agent is configured then.
		int dbgPort = -1;
		// 启动参数
		String dbgOpt = "";
		// server=y makes the child listen on dbgPort and suspend=n lets it start running without
		// waiting, which is why attaching below must retry.
		if (debug) {
			dbgPort = ToolUtilities.detectValidPort(10000);
			dbgOpt = "-Xdebug -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=" + dbgPort;
		}
		// Every JVM input argument of this process that starts with --add- is forwarded to the
		// child, keeping the same module access options; dbgOpt is empty when not debugging, and
		// buildCommand's whitespace split drops the extra spaces.
		String opt = "-Xmx1200M -XX:-RelaxAccessControlCheck " + String.join(" ", java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("--add-")).toArray(String[]::new)) + " " + dbgOpt;
		// 准备部署目录
		dfcutil.printlnConsole("Prepare debug package for " + pj.getName() + " ... ...");
		// Per-project working folder debug_<project id> under the current directory; conf and
		// lib_plugin are deleted and copied fresh each launch so stale files are not reused.
		File dbgPath = new File(new File(ToolUtilities.getCurrentDirectory()), "debug_" + pj.getID());
		ToolUtilities.deleteFileFolder(new File(dbgPath, "conf"));
		ToolUtilities.deleteFileFolder(new File(dbgPath, "lib_plugin"));
		ToolUtilities.copyFile("conf", dbgPath.getAbsolutePath(), true);
		ToolUtilities.copyFile("lib_plugin", dbgPath.getAbsolutePath(), true);
		// 下载项目文件
		byte[] projectBin = dfcutil.getDfcIntf().exportProject2BinZip(pj.getRDN(), true);
		// The project export is written as tmp.zip into a freshly cleared lib_plugin_ext, unpacked
		// there, and the zip is deleted in finally even if unpacking fails.
		final String extLibPath = dbgPath.getAbsolutePath() + File.separator + "lib_plugin_ext";
		ToolUtilities.deleteFileFolder(extLibPath);
		final String zipFile = extLibPath + File.separator + "tmp.zip";
		ToolUtilities.saveFile(zipFile, projectBin, false);
		try {
			ZipUtils.unzip(zipFile, extLibPath);
		} finally {
			ToolUtilities.deleteFileFolder(zipFile);
		}
		// 准备参数
		String appParam = CNClientUtil.isRevertRMIEnable() + " " + CNClientUtil.getBEHost() + " "
				+ CNClientUtil.getRMIPort();
		// The child runs with dbgPath as its working directory, so "./" refers to the debug
		// folder.
		String appPath = "./";
		appParam += " " + appPath;
		// Arguments in order: revert-RMI flag, backend host, RMI port, "./", user, password, then
		// "true".
		String pwd = CNClientUtil.getPassword();
		appParam += " " + CNClientUtil.getUser() + " " + pwd + " true";
		Process proc = null;
		// 执行命令
		String cmd = javaHome + File.separator + "bin" + File.separator + "java  " + opt + " -cp " + cp
				+ " " + mainCls + " " + appParam;
		// 输出到控制台时隐藏密码
		String logCmd = ToolUtilities.isStringEmpty(pwd) ? cmd : cmd.replace(pwd, "******");
		if (ToolUtilities.isDebug()) {
			dfcutil.printlnConsole("DIR=" + ToolUtilities.getCurrentDirectory());
			dfcutil.printlnConsole("DEBUG_HOME=" + dbgPath);
			dfcutil.printlnConsole("JAVA_HOME=" + javaHome);
			dfcutil.printlnConsole("JDK=" + jdkHome.getAbsolutePath());
			dfcutil.printlnConsole("ClassPath=" + cp);
			dfcutil.printlnConsole("Option=" + opt);
			dfcutil.printlnConsoleWarn("CMD=" + logCmd);
		}
		try {
			// The argument array from buildCommand is what actually runs; cmd above is kept only
			// for logging.
			proc = Runtime.getRuntime().exec(buildCommand(javaHome, opt, cp, mainCls, appParam), null, dbgPath);
			// 启动调试器
			if (debug) {
				GuiDebugger dbger;
				// A fresh GuiDebugger is built for each attempt; failures sleep 2000 ms and retry,
				// so attempts start around 0, 2, 4, 6, 8 and 10 s, and once 10 s have passed the
				// child is destroyed and the last error is passed to ToolUtilities.throwException.
				long startTime = System.currentTimeMillis();
				while (true) {
					dbger = new GuiDebugger();
					try {
						dbger.startDebug(pj, pj.getName(), proc, "localhost", dbgPort);
						break;
					} catch (Throwable exp) {
						exp.printStackTrace();
						// 最多等10秒
						if (System.currentTimeMillis() - startTime >= 10 * 1000) {
							proc.destroyForcibly();
							ToolUtilities.throwException(exp);
						}
						ToolUtilities.sleep(2000);
					}
				}
				// 缓存Debugger
				mapDebugger.put(pj.getRDN(), dbger);
				// Registration happens only after a successful attach, so isDebugging stays false
				// while the retry loop runs.
				dfcutil.printlnConsoleWarn("Start debug client on port : " + dbgPort);
				// Pushes the whole shared breakpoint list into the new debugger so breakpoints set
				// earlier take effect in this session.
				dbger.setAllBreakpoint(globalBreakpoints);
			}
			// 输出信息
			this.startPrintThread(pj, proc);
		} catch (Throwable exp) {
			// Any failure while starting, attaching or wiring output is logged with the masked
			// command and rethrown wrapped under a localized message.
			dfcutil.printlnConsoleError("CMD=" + logCmd);
			dfcutil.printlnConsoleError("Error:" + ToolUtilities.getExceptionStatck(exp));
			throw new Exception(dfcutil.getString("Failed to start debug process"), exp);
		}
	}

	/**
	 * 使用指定的主类启动代码的Debug进程
	 * 
	 * @param pj
	 * @param debug
	 */
	public void startDebugClient(JavaProjectMo pj, Class mainFrameClass, boolean debug) throws Exception {
		// Same flow as the other startDebugClient, except the child's entry point is
		// mainFrameClass instead of DevMainFrame.
		JavaLocalDebugger dbg = getDebugger(pj.getRDN());
		if (dbg != null && dbg.isAlive()) {
			int yn = JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
					dfcutil.getString("Project is debugging now! Do you want to kill it first?"),
					dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
			if (0 != yn) {
				return;
			}
			killDebugger(pj.getRDN()); // 杀掉原来的调试
		}
		// JAVA_HOME
		String javaHome = System.getProperty("java.home");
		File JavaHome = new File(javaHome);
		String cp = System.getProperty("java.class.path").trim();
		File jdkHome = JavaHome;
		File searchHome = jdkHome;
		// As above, tools.jar is searched for only when jdk.jdi is missing, walking parent folders
		// until lib/tools.jar is found or the root is passed.
		List<File> lstToolsJar = null;
		// 向上寻找tools.jar (a JDK of 9 or later has the debugger API as its jdk.jdi module instead)
		while (ModuleLayer.boot().findModule("jdk.jdi").isEmpty()) {
			dfcutil.printlnConsole("Search tools.jar in path : " + searchHome);
			lstToolsJar = ToolUtilities.searchFile(searchHome.getAbsolutePath() + File.separator + "lib", "tools.jar",
					true);
			if (!ToolUtilities.isObjectEmpty(lstToolsJar)) {
				jdkHome = searchHome;
				File flToolJar = lstToolsJar.get(0);
				dfcutil.printlnConsole("Found tools.jar=" + flToolJar.getAbsolutePath() + ", JDK_HOME=" + jdkHome);
				cp += ";" + flToolJar.getAbsolutePath();
				break;
			}
			if (searchHome.getParentFile() == null) {
				throw new Exception("Can not find tools.jar from parent path of : " + jdkHome.getAbsolutePath());
			}
			searchHome = searchHome.getParentFile();
		}
		cp = LvJavad.translateClassPath(cp);
		// Class main
		String mainCls = mainFrameClass.getName();
		int dbgPort = -1;
		// 启动参数
		String dbgOpt = "";
		if (debug) {
			// Not debugging leaves dbgPort at -1 and dbgOpt empty, so the child runs without a
			// JDWP agent.
			dbgPort = ToolUtilities.detectValidPort(10000);
			dbgOpt = "-Xdebug -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=" + dbgPort;
		}
		String opt = "-Xmx1200M -XX:-RelaxAccessControlCheck " + String.join(" ", java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("--add-")).toArray(String[]::new)) + " " + dbgOpt;
		// 准备部署目录
		dfcutil.printlnConsole("Prepare debug package for " + pj.getName() + " ... ...");
		File dbgPath = new File(new File(ToolUtilities.getCurrentDirectory()), "debug_" + pj.getID());
		ToolUtilities.deleteFileFolder(new File(dbgPath, "conf"));
		ToolUtilities.deleteFileFolder(new File(dbgPath, "lib_plugin"));
		ToolUtilities.copyFile("conf", dbgPath.getAbsolutePath(), true);
		ToolUtilities.copyFile("lib_plugin", dbgPath.getAbsolutePath(), true);
		// 下载项目文件
		byte[] projectBin = dfcutil.getDfcIntf().exportProject2BinZip(pj.getRDN(), true);
		final String extLibPath = dbgPath.getAbsolutePath() + File.separator + "lib_plugin_ext";
		ToolUtilities.deleteFileFolder(extLibPath);
		final String zipFile = extLibPath + File.separator + "tmp.zip";
		ToolUtilities.saveFile(zipFile, projectBin, false);
		try {
			ZipUtils.unzip(zipFile, extLibPath);
		} finally {
			ToolUtilities.deleteFileFolder(zipFile);
		}
		// 准备参数
		String appParam = CNClientUtil.isRevertRMIEnable() + " " + CNClientUtil.getBEHost() + " "
				+ CNClientUtil.getRMIPort();
		String appPath = "./";
		appParam += " " + appPath;
		String pwd = CNClientUtil.getPassword();
		appParam += " " + CNClientUtil.getUser() + " " + pwd + " true";
		Process proc = null;
		// 执行命令
		String cmd = javaHome + File.separator + "bin" + File.separator + "java  " + opt + " -cp " + cp
				+ " " + mainCls + " " + appParam;
		// 输出到控制台时隐藏密码
		String logCmd = ToolUtilities.isStringEmpty(pwd) ? cmd : cmd.replace(pwd, "******");
		if (ToolUtilities.isDebug()) {
			dfcutil.printlnConsole("DIR=" + ToolUtilities.getCurrentDirectory());
			dfcutil.printlnConsole("DEBUG_HOME=" + dbgPath);
			dfcutil.printlnConsole("JAVA_HOME=" + javaHome);
			dfcutil.printlnConsole("JDK=" + jdkHome.getAbsolutePath());
			dfcutil.printlnConsole("ClassPath=" + cp);
			dfcutil.printlnConsole("Option=" + opt);
			dfcutil.printlnConsoleWarn("CMD=" + logCmd);
		}
		try {
			// Output printers start only after the optional attach, so in debug mode the attach
			// retries happen before child output is read.
			proc = Runtime.getRuntime().exec(buildCommand(javaHome, opt, cp, mainCls, appParam), null, dbgPath);
			// 启动调试器
			if (debug) {
				GuiDebugger dbger;
				long startTime = System.currentTimeMillis();
				while (true) {
					dbger = new GuiDebugger();
					try {
						dbger.startDebug(pj, pj.getName(), proc, "localhost", dbgPort);
						break;
					} catch (Throwable exp) {
						exp.printStackTrace();
						// 最多等10秒
						if (System.currentTimeMillis() - startTime >= 10 * 1000) {
							proc.destroyForcibly();
							ToolUtilities.throwException(exp);
						}
						ToolUtilities.sleep(2000);
					}
				}
				// 缓存Debugger
				mapDebugger.put(pj.getRDN(), dbger);
				dfcutil.printlnConsoleWarn("Start debug client on port : " + dbgPort);
				dbger.setAllBreakpoint(globalBreakpoints);
			}
			// 输出信息
			this.startPrintThread(pj, proc);
		} catch (Throwable exp) {
			dfcutil.printlnConsoleError("CMD=" + logCmd);
			dfcutil.printlnConsoleError("Error:" + ToolUtilities.getExceptionStatck(exp));
			throw new Exception(dfcutil.getString("Failed to start debug process"), exp);
		}
	}

	/**
	 * 启动Debug Agent
	 * 
	 * @param agt
	 */
	public void startDebugAgent(SshAgentMO agt, String ip, int debugPort) throws Exception {
		// Attaches to an already running remote JVM at ip:debugPort; no process is started, so
		// null is passed and a live existing session only triggers a warning.
		JavaLocalDebugger dbg = getDebugger(agt.getRDN());
		if (dbg != null && dbg.isAlive()) {
			JOptionPane.showMessageDialog(CNClientUtil.getTopoWindow(),
					dfcutil.getString("Agent is debugging now!"), dfcutil.getString("Warning"),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		GuiDebugger dbger;
		long startTime = System.currentTimeMillis();
		// Same 10-second retry as the project path, but there is no process to destroy when
		// attaching gives up.
		while (true) {
			dbger = new GuiDebugger();
			try {
				dbger.startDebug(agt, agt.getName(), null, ip, debugPort);
				break;
			} catch (Throwable exp) {
				exp.printStackTrace();
				// 最多等10秒
				if (System.currentTimeMillis() - startTime >= 10 * 1000) {
					ToolUtilities.throwException(exp);
				}
				ToolUtilities.sleep(2000);
			}
		}
		// 缓存Debugger
		mapDebugger.put(agt.getRDN(), dbger);
		dfcutil.printlnConsoleWarn("Start debug client on port : " + agt.getDebugPort());
		dbger.setAllBreakpoint(globalBreakpoints);
	}

	/**
	 * Inner class tying JDI callbacks to this registry and to the editors through GUI events.
	 */
	public class GuiDebugger extends JavaLocalDebugger {

		/**
		 * Besides the base handling, removes the debugger from the registry and clears its
		 * run-line markers once the target VM disconnects.
		 */
		@Override
		public void OnVmDiconnected(VMDisconnectEvent evt) {
			super.OnVmDiconnected(evt);
			// 移除
			JavaGuiDebugger.this.removeDebugger(getDebuggerKey());
		}

		// 断点的时候
		@Override
		public boolean OnBreakInCode(Event evt, final String sourceKey) {
			// 定位代码
			try {
				// 打开代码
				Location loc = LvJavad.getLocation(evt);
				// 断点的时候, 最上层Frame是定位正确的
				ThreadReference thread = LvJavad.getThread(evt);
				// Frame 0 is the top of the suspended thread's stack, so its frame id matches the
				// location where the break happened.
				int framID = LvJavad.getFrameID(thread.frame(0));
				// The returned flag reports whether a source view was found and opened; any
				// exception is printed and reported as false.
				return locateAndShowCode(this, loc, thread, framID);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			return false;
		}

		/**
		 * Clears only the run line for the resumed debug key, whereas OnClearAllBreakLocation
		 * clears every line of this debugger.
		 */
		@Override
		public void OnResume(String debugKey) {
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.CLEAR_JAVA_RUN_LINE, debugKey);
		}

		@Override
		public void OnClearAllBreakLocation() {
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.CLEAR_ALL_JAVA_RUN_LINE, getDebuggerKey());
		}

		@Override
		public void OnBreakpointError(LvBreakpoint bkp, String errorMessage) {
			// Goes through the singleton so the error is stored on the shared breakpoint instance
			// the UI shows.
			JavaGuiDebugger.getInstance().setBreakpointError(bkp, errorMessage);
		}

		/**
		 * Searches for the class source within the project named by this debugger's key and
		 * returns its whole code text, or null when none matches.
		 */
		@Override
		public String OnGetTotalCode(LvBreakpoint bkp) throws Exception {
			// 按类名在项目中查找Java源码
			String javaCodeRDN = dfcutil.getDfcIntf().findJavaCodeRdn(getDebuggerKey(), bkp.getFullClassName(), true);
			if (!ToolUtilities.isStringEmpty(javaCodeRDN)) {
				return ((JavaCodeMo) dfcutil.getDfcIntf().getMo(javaCodeRDN)).getCode();
			}
			return null;
		}

	}

	/**
	 * 启动打印线程, 独立线程处理数据输出
	 * 
	 * @param pj
	 * @param proc
	 */
	public void startPrintThread(final JavaProjectMo pj, Process proc) {
		// out
		ProcessPrinter outPrinter = new ProcessPrinter("DEBUG_OUTPUT_" + pj.getName(), proc, false) {
			// Child stdout lines go to the normal console.
			public void println(String s) {
				dfcutil.printlnConsole(s);
			}

			// Both printers call this when the process ends, so killDebugger may run twice for one
			// exit; the second call finds no entry and only fires the clear event again.
			public void onQuitProcess() {
				JavaGuiDebugger.this.killDebugger(pj.getRDN());
			}
		};
		outPrinter.start();

		// err
		ProcessPrinter errPrinter = new ProcessPrinter("DEBUG_ERROR_" + pj.getName(), proc, true) {
			public void println(String s) {
				dfcutil.printlnConsoleError(s);
			}

			public void onQuitProcess() {
				JavaGuiDebugger.this.killDebugger(pj.getRDN());
			}
		};
		errPrinter.start();
	}

	// 通过外部设置后, JavaGuiDebugger.locateAndShowCode可以改变
	public static volatile JavaLocator _extLocator = null;

	/**
	 * A locator set here is consulted first by locateAndShowCode; volatile so debugger event
	 * threads see the latest value.
	 */
	public static void setExtendCodeLocator(JavaLocator locator) {
		_extLocator = locator;
	}

	/**
	 * Clears the hook only if it still holds this exact locator, so one component cannot remove
	 * another's locator.
	 */
	public static void unsetExtendCodeLocator(JavaLocator locator) {
		if (_extLocator == locator) {
			_extLocator = null;
		}
	}

	// 定位到代码行
	/**
	 * 
	 * @param dbger
	 *            从事件属性中获得
	 * @param thread
	 *            从事件属性中获得
	 * @param loc
	 *            从事件属性中获得
	 * @param framID
	 *            从事件属性中获得
	 */
	public static boolean locateAndShowCode(JavaLocalDebugger dbger, Location loc, ThreadReference thread, int framID) {
		// The external locator wins only when it returns true; otherwise the built-in lookup below
		// runs.
		if (_extLocator != null && _extLocator.locateAndShowCode(dbger, loc, thread, framID)) {
			return true;
		}
		try {
			// Source key read from the location's debug extension info; when present it names a
			// model object that produced the class.
			String sourceKey = LvJavad.getDebugExtensionInfo(loc);
			// The declaring type name is reduced with LvJavac.getMainClassName before lookups by
			// class name.
			String className = LvJavac.getMainClassName(loc.declaringType().name());
			String javaCodeRDN = null;
			// Branches on the model class of the source object: PIMBase opens the PSM editor,
			// JavaCodeMo is opened as Java code further down, FBom opens its editor; other model
			// types fall through to the class-name search.
			if (!ToolUtilities.isStringEmpty(sourceKey)) {
				String modelRdn = dfcutil.getDfcIntf().getModelRDNByMO(sourceKey);
				if (!ToolUtilities.isStringEmpty(modelRdn)) {
					if (dfcutil.getDfcIntf().isInheritedFromClass(modelRdn, MDUtil.getClassNameForMo(PIMBase.class))) {
						// 使用PSM编辑器打开
						SvGuiUtil.openPSM(dfcutil.getDfcIntf().getMo(sourceKey), new OpenerListener() {
							@Override
							public void afterOpen(EditorOpenerIntf opener, Dockable dockable, boolean openNew) {
								SvPsmEditView editView = (SvPsmEditView) dockable;
								try {
									// 在最上层Frame中,显示定位断点行
									editView.jEditorPanel.showJavaRunLine(dbger.getDebugKey(thread), className,
											loc.lineNumber(), framID);
								} catch (Exception exp) {
									ToolUtilities.throwRuntimeException(exp);
								}
							}
						}, false);
						return true;
					} else if (dfcutil.getDfcIntf().isInheritedFromClass(modelRdn,
							MDUtil.getClassNameForMo(JavaCodeMo.class))) {
						javaCodeRDN = sourceKey;
					} else if (dfcutil.getDfcIntf().isInheritedFromClass(modelRdn,
							MDUtil.getClassNameForMo(FBom.class))) {
						FBomOpener.openEditor(sourceKey);
						dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_JAVA_RUN_LINE, dbger.getDebugKey(thread),
								sourceKey, loc.lineNumber(), framID);
						return true;
					}
				} else {
					// 尝试Dockable去搜索
					JFrame mainFrm = CNClientUtil.getTopoWindow();
					// No model RDN for the key: look for an already open Java editor tab with that
					// key in the main frame.
					if (mainFrm instanceof DevMainFrame) {
						Dockable dock = ((DevMainFrame) mainFrm).findInMainTabPanel(sourceKey);
						if (dock != null && dock instanceof JavaEditView) {
							JavaEditView javaEditor = (JavaEditView) dock;
							// 激活Tab, 先需要打开对应的Tab
							dfcutil.fireSyncGuiEvent(AllGuiEvents.ACTIVATE_MAIN_EDITOR_TAB, sourceKey);
							javaEditor.showRunLineLater(dbger.getDebugKey(thread), loc.lineNumber(), framID, true);
							return true;
						}
					}
				}
			}
			// No usable source key, or a JavaCodeMo did not apply: fall back to searching Java
			// code by class name, which may prompt the user.
			if (ToolUtilities.isStringEmpty(javaCodeRDN)) {
				// 完全无信息!查找Java代码
				javaCodeRDN = locateCode(dbger, className);
			}
			// Opens the Java code editor and then fires an asynchronous event carrying debug key,
			// code RDN, line and frame id so the editor marks the line.
			if (!ToolUtilities.isStringEmpty(javaCodeRDN)) {
				JavaCodeRdnOpener.openEditor(javaCodeRDN);
				dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_JAVA_RUN_LINE, dbger.getDebugKey(thread), javaCodeRDN,
						loc.lineNumber(), framID);
				return true;
			}
			// 其他不认识的信息
			dfcutil.printlnConsoleWarn(dfcutil.getString("Skip unknown source code") + " : " + className + "(Line:"
					+ loc.lineNumber() + ")");
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return false;
	}

	/**
	 * 在Debugger指向的工程中，寻找Java代码
	 * 
	 * @param dbger
	 * @param fullClass
	 * @return
	 */
	public static String locateCode(JavaLocalDebugger dbger, String fullClass) throws Exception {
		// 查找匹配的项目
		ManagedData dbgTarget = dbger.getDebugTarget();
		// Only project debuggers narrow the first search to their own project; for an agent target
		// the RDN stays null.
		String mainProjectRdn = null;
		if (dbgTarget instanceof JavaProjectMo) {
			mainProjectRdn = dbgTarget.getRDN();
		}
		String javaCodeRDN = dfcutil.getDfcIntf().findJavaCodeRdn(mainProjectRdn, fullClass, true);
		if (ToolUtilities.isStringEmpty(javaCodeRDN)) {
			/**
			 * 看这个类是否存在
			 */
			List<JavaCodeMo> allCode = dfcutil.getDfcIntf().searchJavaCode(fullClass);
			int cnt = allCode.size();
			if (cnt == 1) {
				javaCodeRDN = allCode.get(0).getRDN();
			} else if (cnt > 1) {
				// 让用户选择,缓存已经选择的类
				javaCodeRDN = dbger.getCachedJavaCode(fullClass);
				// A cached choice is reused only if that object still exists; otherwise the dialog
				// is shown and its result, even null, is stored in this debugger's cache.
				if (javaCodeRDN == null || !dfcutil.getDfcIntf().isMoExist(javaCodeRDN)) {
					// 弹出用户选择
					javaCodeRDN = showCodeChosser(fullClass, allCode);
					dbger.putCachedJavaCode(fullClass, javaCodeRDN);
				}
			}
		}
		return javaCodeRDN;
	}

	/**
	 * Modal chooser with one check box per candidate, labelled by the name of the code's parent
	 * object; the first box clicked decides.
	 */
	public static String showCodeChosser(String fullClass, List<JavaCodeMo> lst) {
		// 使用弹出窗口, 让用户选择项目
		final List<String> lstResult = new ArrayList<String>();
		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.createHBar(22, new Component[] { new JLabel(
				dfcutil.getString("Locate Code In Project") + " : " + fullClass), MBox.HGlue() }));
		mainBox.add(MBox.VStrut(5));
		for (JavaCodeMo code : lst) {
			try {
				// A candidate whose parent cannot be loaded is printed and left out of the dialog.
				ManagedData pMo = dfcutil.getDfcIntf().getMo(code.getPDN());
				JCheckBox jChk = new JCheckBox(pMo.getName());
				jChk.setCursor(new Cursor(Cursor.HAND_CURSOR));
				// The action command carries the code RDN so the listener can recover it from the
				// event.
				jChk.setActionCommand(code.getRDN());
				jChk.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String codeRdn = e.getActionCommand();
						GuiUtil.JSimpleDialog dlg = (GuiUtil.JSimpleDialog) GuiUtil
								.getWindowForComponent((Component) e.getSource());
						// Records the choice and closes the dialog through its OK path, so
						// showModel returns true.
						lstResult.add(codeRdn);
						dlg.OnBtnOK();
					}
				});
				mainBox.add(MBox.createHBar(22, new Component[] { MBox.HStrut(20), jChk, MBox.HGlue() }));
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		mainBox.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 20));
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(mainBox, CNClientUtil.getTopoWindow(), null, true);
		dlg.setTitle(dfcutil.getString("Select Java Project"));
		dlg.pack();
		// The standard button bar is hidden, leaving a check box click as the only way to confirm;
		// closing the window returns null.
		dlg.getButtonBar().setVisible(false);
		GuiUtil.centerWindow(dlg);
		if (dlg.showModel(true)) {
			return ToolUtilities.isObjectEmpty(lstResult) ? null : lstResult.get(0);
		}
		return null;
	}

	/**
	 * Builds the argument array for Runtime.exec: java executable, options, -cp and class path as
	 * one element, main class, then application arguments.
	 */
	private static String[] buildCommand(String javaHome, String opt, String cp, String mainCls, String appParam) {
		List<String> args = new ArrayList<String>();
		args.add(javaHome + File.separator + "bin" + File.separator + "java");
		// Splitting on runs of whitespace after trimming drops empty pieces; for example "
		// -Xmx1200M  -Xdebug " becomes two elements, -Xmx1200M and -Xdebug.
		args.addAll(Arrays.asList(opt.trim().split("\\s+")));
		args.add("-cp");
		args.add(cp);
		args.add(mainCls);
		args.addAll(Arrays.asList(appParam.trim().split("\\s+")));
		return args.toArray(new String[0]);
	}

	/**
	 * 测试用
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Shows two message boxes, the first with the working directory, then exits the JVM.
		JOptionPane.showMessageDialog(null, "hello : " + ToolUtilities.getCurrentDirectory());
		JOptionPane.showMessageDialog(null, "hello2");
		System.exit(0);
	}

	// ########################################################################
	// 本地debugger的操作功能
	public void stepOver(String dbgKey) throws Exception {
		// Each step command resolves the debugger from the debug key, then passes the same key on
		// so the debugger can find the thread it names.
		getDebugger_Force(dbgKey).stepOver(dbgKey);
	}

	public void stepInto(String dbgKey) throws Exception {
		getDebugger_Force(dbgKey).stepInto(dbgKey);
	}

	public void stepOut(String dbgKey) throws Exception {
		getDebugger_Force(dbgKey).stepOut(dbgKey);
	}

	public void resume(String dbgKey) throws Exception {
		getDebugger_Force(dbgKey).resume(dbgKey);
	}

	public void resumeAll(String dbgKey) throws Exception {
		// Resolves the debugger from the key but resumes everything it controls, without passing
		// the key on.
		getDebugger_Force(dbgKey).resumeAll();
	}

	// 检查变量
	public String inspectValue(String dbgKey, int frameID, String exp, LvClassLine loc, String totalCode)
			throws Exception {
		// Evaluates the expression in the given frame of the debug key's thread, with the source
		// location and full code text passed along.
		return getDebugger_Force(dbgKey).inspectValueEx(dbgKey, frameID, exp, loc, totalCode);
	}

	public DebugValueInfo getDebugValue(String dbgKey, String valueKey, String path, boolean invokeToString)
			throws Exception {
		return getDebugger_Force(dbgKey).getDebugValue(valueKey, path, invokeToString);
	}

	public DebugValueInfo getDebugValue(String dbgKey, String valueKey, String path, int startPos, int pageSize,
			boolean invokeToString) throws Exception {
		return getDebugger_Force(dbgKey).getDebugValue(valueKey, path, startPos, pageSize, invokeToString);
	}

	public List<DebugValueInfo> getChildValueInfo(String dbgKey, String valueKey, String parentPath,
			boolean includeStatic, boolean invokeToString) throws Exception {
		return getDebugger_Force(dbgKey).getChildValueInfo(valueKey, parentPath, includeStatic, invokeToString);
	}

	// ######################
	// # 断点操作
	// ######################

	public void addBreakpoint(LvBreakpoint bk) throws Exception {
		// 去掉已经存在的断点
		removeBreakpoint(bk);
		// The earlier removeBreakpoint call drops any equal breakpoint from the list and from
		// every debugger, so the list never holds duplicates and the new instance replaces the old
		// one everywhere.
		globalBreakpoints.add(bk);
		// 加入所有的调试器
		addBreakpoint2AllDebugger(bk);
		fireBreakpointsChanged();
	}

	/**
	 * Sends the single breakpoint to each registered debugger as a one-element list.
	 */
	public void addBreakpoint2AllDebugger(LvBreakpoint bk) {
		// 加入所有的调试器
		for (JavaLocalDebugger dbg : getAllDebugger()) {
			dbg.addBreakpoints(ToolUtilities.newArrayList(bk));
		}
	}

	// 获得已经存在断点
	public LvBreakpoint getExistBreakpoint(LvBreakpoint bk) {
		// Holding the Vector's lock keeps other threads from adding or removing while the list is
		// searched; matching uses LvBreakpoint.equals, so the stored instance may differ from the
		// argument.
		synchronized (globalBreakpoints) {
			for (LvBreakpoint bk1 : globalBreakpoints) {
				if (bk1.equals(bk)) {
					return bk1;
				}
			}
		}
		return null;
	}

	// 设置断点错误
	public void setBreakpointError(LvBreakpoint bkp, String error) {
		// The error is set on the stored instance, because that is the one the breakpoint views
		// read.
		LvBreakpoint existBk = getExistBreakpoint(bkp);
		if (existBk == null) {
			return;
		}
		existBk.setError(error);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.BREAKPOINTS_CHANGED);
	}

	/**
	 * Returns the live shared list, not a copy; callers that remove while iterating must copy
	 * first.
	 */
	public List<LvBreakpoint> getAllBreakpoint() {
		return globalBreakpoints;
	}

	public void removeBreakpoint(LvBreakpoint bk) throws Exception {
		// Removal from the list uses the stored equal instance, while debuggers get the argument
		// itself.
		LvBreakpoint bk1 = getExistBreakpoint(bk);
		if (bk1 != null) {
			globalBreakpoints.remove(bk1);
		}
		// 删除所有调试器上的断点
		for (JavaLocalDebugger dbg : getAllDebugger()) {
			// Runs for every debugger even when the breakpoint was not in the global list.
			dbg.removeBreakpoint(bk);
		}
		fireBreakpointsChanged();
	}

	public void removeAllBreakpoint() throws Exception {
		// 复制一次,防止遍历时修改列表
		List<LvBreakpoint> lstBks = new ArrayList<LvBreakpoint>(getAllBreakpoint());
		// Iterates over the copy taken above because each removeBreakpoint call changes the shared
		// list.
		for (LvBreakpoint bk : lstBks) {
			removeBreakpoint(bk);
		}
	}

	/**
	 * Asynchronous, so listeners refresh after the current call returns.
	 */
	public void fireBreakpointsChanged() {
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.BREAKPOINTS_CHANGED);
	}

	// ###############################################
	// 获得所有断点,输出到文本
	public String saveBreakpoint2File() {
		// Writes one JSON object per breakpoint with keys cls, line, key and nested;
		// loadBreakpointFromFile reads the same keys back.
		JSONArray jsnList = new JSONArray();
		for (LvBreakpoint bk : globalBreakpoints) {
			JSONObject jO = new JSONObject();
			jO.put("cls", bk.getFullClassName());
			jO.put("line", bk.getLineNum());
			// 数据库数据的断点
			jO.put("key", bk.getCodeKey());
			// 内部类
			jO.put("nested", bk.getNestedClass());
			jsnList.add(jO);
		}
		return jsnList.toString();
	}

	public void loadBreakpointFromFile(String fileText) throws Exception {
		// Empty text loads nothing and leaves current breakpoints untouched.
		if (ToolUtilities.isStringEmpty(fileText)) {
			return;
		}
		JSONArray jsnList = JSONArray.fromObject(fileText);
		for (Object o : jsnList) {
			try {
				JSONObject jO = (JSONObject) o;
				// key may be missing from older entries, so it defaults to null; cls and line are
				// required.
				Object key = jO.getOrDefault("key", null);
				LvBreakpoint bk = new LvBreakpoint(jO.getString("cls"), jO.getInt("line"),
						ToolUtilities.getString(key, null));
				bk.setNestedClass(ToolUtilities.getJsonAttr_String(jO, "nested"));
				// Goes through addBreakpoint, so each loaded entry replaces an equal existing one
				// and reaches every live debugger; a malformed entry is printed and skipped.
				this.addBreakpoint(bk);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
	}

}
