package com.project.gui.MvelEditor.ide;

import com.project.gui.MvelEditor.JMvelEditor;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.common.util.javac.ClassInfoQuery;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.mvel2.LJava;
import org.mvel2.OpTime;
import org.mvel2.ParserContext;
import org.mvel2.TraceListener;
import org.mvel2.debug.ClientDebugMgr;
import org.mvel2.debug.RmtDebugClientListener;
import org.mvel2.rmtLaunch.DebugEnvFactory;
import org.mvel2.rmtLaunch.RemoteLaunchIntf;
import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

/**
 * An IDE panel for LJava (MVEL) scripts: the editor, a tool bar (operation time, run, terminate,
 * clear, step, resume) and, when the output is internal, a console below. Run launches the script
 * through {@link #getDebugHostRMI()} (polling its events) or, without a host, in this process; its
 * trace and result go to {@link #printOutput(String, int)}. A run on a host of a script with
 * breakpoints joins the host's debugging ({@link ClientDebugMgr}); where it stops, step and resume
 * let it go on.
 */
@SuppressWarnings("serial")
public class JCodeIDEPanel extends JPanel implements RmtDebugClientListener {
	protected final ClassInfoQuery classInfoQuery;
	protected final boolean _isOutputInternal;
	public JMvelEditor jCodePanel;
	public JOpTimePanel jOpTime = new JOpTimePanel();
	public JOutputPanel jOutPanel = new JOutputPanel();
	public JButton jBtn_RemoteLaunch = toolButton("Run", "Run the script");
	public JButton jBtn_Terminate = toolButton("Terminate", "Stop the running script");
	public JButton jBtn_Clear = toolButton("Clear", "Clear the output");
	public JButton jBtn_StepOver = toolButton("Step", "Go on to the next line");
	public JButton jBtn_Resume = toolButton("Resume", "Go on to the next breakpoint");
	public JToolBar jToolBar;

	protected String _sourceKey = null;
	protected Map<String, Class> _inputExtend = null;
	protected Map<String, byte[]> _extClassBin = null;
	private boolean _isSetting = false;
	protected volatile boolean _running = false;
	protected volatile RmtLaunchPollerIntf _poller = null;
	protected volatile Thread _runThread = null;

	public JCodeIDEPanel(ClassInfoQuery classInfoQuery, boolean isOutputInternal) {
		super(new BorderLayout());
		this.classInfoQuery = classInfoQuery;
		_isOutputInternal = isOutputInternal;
		jCodePanel = new JMvelEditor(classInfoQuery) {
			@Override
			public void showRunPoint(int iLine) {
				super.showRunPoint(iLine);
				updateButtons();
			}
		};
		jCodePanel.getCodePanel().getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		jBtn_RemoteLaunch.addActionListener(e -> {
			try {
				OnBtnRemoteLaunchPoller();
			} catch (Throwable err) {
				printError(err);
			}
		});
		jBtn_Terminate.addActionListener(e -> terminate());
		jBtn_Clear.addActionListener(e -> clearOutput());
		jBtn_StepOver.addActionListener(e -> resumeDebug(1));
		jBtn_Resume.addActionListener(e -> resumeDebug(0));
		jToolBar = initToolbar();
		add(jToolBar, BorderLayout.NORTH);
		if (isOutputInternal) {
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jCodePanel, jOutPanel);
			split.setResizeWeight(0.75);
			add(split, BorderLayout.CENTER);
		} else {
			add(jCodePanel, BorderLayout.CENTER);
		}
		updateButtons();
	}

	private static JButton toolButton(String label, String tip) {
		JButton btn = new JButton(label);
		btn.setToolTipText(tip);
		btn.setMargin(new Insets(1, 6, 1, 6));
		return btn;
	}

	private void changed() {
		if (!_isSetting)
			OnCodeModified();
	}

	/** The tool bar: operation time, run, terminate, clear, step, resume. */
	public JToolBar initToolbar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(jOpTime);
		toolBar.add(jBtn_RemoteLaunch);
		toolBar.add(jBtn_Terminate);
		toolBar.add(jBtn_Clear);
		toolBar.add(jBtn_StepOver);
		toolBar.add(jBtn_Resume);
		return toolBar;
	}

	/** Called after each edit by the user. */
	public void OnCodeModified() {
	}

	// ------------------------------------------------------------- code and inputs

	/** Shows the code of the source key; isUpdateData makes it count as an edit. */
	public void setCode(String sSourceKey, String sCode, boolean isUpdateData) {
		_sourceKey = sSourceKey;
		_isSetting = true;
		try {
			jCodePanel.setCode(sSourceKey, sCode);
		} finally {
			_isSetting = false;
		}
		if (isUpdateData)
			OnCodeModified();
	}

	public String getCode() {
		return jCodePanel.getCode();
	}

	public JMvelEditor getCodePanel() {
		return jCodePanel;
	}

	public String getSourceKey() {
		return _sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		_sourceKey = sourceKey;
		jCodePanel.setSourceKey(sourceKey);
	}

	/** The operation time chosen on the tool bar, in milliseconds. */
	public long getOpTime() {
		return jOpTime.getOpTime();
	}

	/** The inputs every script has: $op_time$ and $ALL_PARAMS$ (the variable map). A new map each call. */
	public static Map<String, Class> getDefaultInputExtend() {
		Map<String, Class> map = new TreeMap<String, Class>();
		map.put("$op_time$", OpTime.class);
		map.put(LJava.ALL_PARAMS, Map.class);
		return map;
	}

	/** The inputs of the script by name: the defaults and those set. A new map each call. */
	public Map<String, Class> getInputExtendClass() {
		Map<String, Class> map = getDefaultInputExtend();
		if (_inputExtend != null)
			map.putAll(_inputExtend);
		return map;
	}

	public void setInputExtend(Map<String, Class> inputs) {
		_inputExtend = inputs;
	}

	/** Extra class bytes by class name, loaded for the script; null for none. */
	public void setExtendClassBin(Map<String, byte[]> extClassBin) {
		_extClassBin = extClassBin;
	}

	// ------------------------------------------------------------- output

	public boolean isOutputInternal() {
		return _isOutputInternal;
	}

	public void printOutput(String msg, int iMsgType) {
		jOutPanel.addOutput(msg, iMsgType);
	}

	public void clearOutput() {
		jOutPanel.clearText();
	}

	protected void printError(Throwable err) {
		StringWriter sw = new StringWriter();
		err.printStackTrace(new PrintWriter(sw));
		printOutput(sw.toString(), JOutputPanel.MSG_ERROR);
	}

	/** Prints each trace line (ended with a line break) as output. */
	public TraceListener getTraceListener() {
		return sMsg -> printOutput(sMsg == null || sMsg.endsWith("\n") ? sMsg : sMsg + "\n", JOutputPanel.MSG_OUTPUT);
	}

	// ------------------------------------------------------------- launching

	/** The variables factory of a run; subclasses give their own. */
	protected DebugEnvFactory createDebugEnvFactory() {
		return new JCodeEnvFactory();
	}

	/** A new factory holding the static variables of this panel. */
	public DebugEnvFactory prepareDebugFactory() {
		DebugEnvFactory factory = createDebugEnvFactory();
		if (factory instanceof JCodeEnvFactory)
			((JCodeEnvFactory) factory).initStaticVars(this);
		return factory;
	}

	/** The host that runs the script; null runs it in this process. */
	public RemoteLaunchIntf getDebugHostRMI() throws Exception {
		return null;
	}

	/** The agent a host runs the script on. */
	public String getLaunchAgent() {
		return RmtLaunchPackage.LAUNCH_IN_LOCAL_PROCESS;
	}

	/** The title of the source in messages. */
	public String getSourceTile(String sourceKey) {
		return sourceKey;
	}

	/** Called on the thread that compiles and runs a script in this process, before it does. */
	protected void OnInitCompilerThread() {
	}

	/** Called before a script is handed to a host. */
	public void OnRemoteLaunch() {
	}

	/** Runs the script (unless one runs already), on a host or in this process. */
	public void OnBtnRemoteLaunchPoller() throws Throwable {
		if (_running)
			return;
		clearOutput();
		final DebugEnvFactory factory = prepareDebugFactory();
		final TraceListener tracer = getTraceListener();
		RemoteLaunchIntf host = getDebugHostRMI();
		final String code = getCode();
		final String key = getSourceKey();
		_running = true;
		if (host != null) {
			RmtLaunchPackage pkg = new RmtLaunchPackage(key, code, factory);
			pkg.setExtClasses(_extClassBin);
			pkg.setLaunchAgent(getLaunchAgent());
			joinDebug(key);
			OnRemoteLaunch();
			try {
				_poller = host.executeRemoteLauncher(pkg);
			} catch (Throwable err) {
				_running = false;
				throw err;
			}
			OnBeginRunning();
			startThread(() -> polling(_poller, tracer));
		} else {
			OnBeginRunning();
			startThread(() -> runLocal(factory, tracer, code, key));
		}
	}

	/** A script with breakpoints joins the debugging of the hosts (once), so that they stop it. */
	protected void joinDebug(String key) {
		ClientDebugMgr mgr = ClientDebugMgr.getInstance();
		if (mgr.isConnected() || key == null || !mgr.getBreakpoints().containsKey(key))
			return;
		try {
			mgr.startRemoteGlobalDebug();
		} catch (Throwable err) {
			printError(err);
		}
	}

	/** Lets the stopped script go on: 1 to its next line, 0 to the next breakpoint. */
	public void resumeDebug(int mode) {
		try {
			ClientDebugMgr.getInstance().resumeGlobal(mode);
		} catch (Throwable err) {
			printError(err);
		}
	}

	private void startThread(Runnable r) {
		Thread thr = new Thread(r, "LJava run " + getSourceKey());
		thr.setDaemon(true);
		_runThread = thr;
		thr.start();
	}

	protected void runLocal(DebugEnvFactory factory, TraceListener tracer, String code, String key) {
		Map vars = null;
		Object result = null;
		try {
			OnInitCompilerThread();
			vars = factory.prepareDebug(tracer);
			if (vars == null)
				vars = new TreeMap();
			if (!vars.containsKey("$TRACE_LISTENER$"))
				vars.put("$TRACE_LISTENER$", tracer);
			ParserContext ctx = new ParserContext();
			if (key != null)
				ctx.setSourceFile(key);
			LJava.setSourceDesc(ctx, getSourceTile(key));
			LJava.initExtendClass(ctx, _extClassBin);
			Serializable bin = LJava.compileExpression_WithoutOptimize(code, ctx);
			result = LJava.executeExpression(bin, vars);
		} catch (Throwable err) {
			result = err;
		} finally {
			if (factory instanceof JCodeEnvFactory)
				((JCodeEnvFactory) factory).finalDebug(vars);
			returnResult(result);
			OnStop();
		}
	}

	/** Passes the host's events on until the run ends, then its result. */
	protected void polling(RmtLaunchPollerIntf poller, TraceListener tracer) {
		try {
			boolean isStop = false;
			do {
				isStop = handleEvents(poller, tracer);
				if (!isStop)
					Thread.sleep(200);
			} while (!isStop && poller.gui_isAlive());
			handleEvents(poller, tracer);
			returnResult(poller.gui_getResult());
		} catch (Throwable err) {
			returnResult(err);
		} finally {
			_poller = null;
			OnStop();
		}
	}

	private boolean handleEvents(RmtLaunchPollerIntf poller, TraceListener tracer) throws RemoteException {
		boolean isStop = false;
		List<CmnEvent> events = poller.gui_popAllEvents();
		if (events != null)
			for (CmnEvent evt : events) {
				if ("EVT_TRACE".equals(evt.getKey()))
					tracer.trace(evt.getString(0));
				else if ("EVT_ON_STOP".equals(evt.getKey()))
					isStop = true;
			}
		return isStop;
	}

	/** Asks the run to stop: a host's run is told so, a run in this process is interrupted. */
	public void terminate() {
		try {
			RmtLaunchPollerIntf poller = _poller;
			if (poller != null)
				poller.gui_tryTerminate();
			Thread thr = _runThread;
			if (poller == null && thr != null)
				thr.interrupt();
		} catch (Throwable err) {
			printError(err);
		}
	}

	/** The panel goes away: a running script is stopped and the panel counts as stopped. */
	public void OnHideThis() {
		if (_running) {
			terminate();
			RmtLaunchPollerIntf poller = _poller;
			try {
				if (poller != null)
					poller.gui_tryForceTerminate();
			} catch (Throwable err) {
				printError(err);
			}
			_poller = null;
			OnStop();
		}
	}

	/** A run on a host is being followed. */
	public boolean isDebugRunning() throws RemoteException {
		return _poller != null;
	}

	public boolean isStop() throws RemoteException {
		return !_running;
	}

	private void updateButtons() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::updateButtons);
			return;
		}
		jBtn_RemoteLaunch.setEnabled(!_running);
		jBtn_Terminate.setEnabled(_running);
		jBtn_StepOver.setEnabled(jCodePanel.getRunPoint() > 0);
		jBtn_Resume.setEnabled(jCodePanel.getRunPoint() > 0);
	}

	// ------------------------------------------------------------- RmtDebugClientListener

	public void OnRunning() {
	}

	public void OnBeginRunning() {
		_running = true;
		updateButtons();
	}

	/** Prints the result (a Throwable as an error). */
	public void returnResult(Object result) {
		if (result instanceof Throwable)
			printError((Throwable) result);
		else if (result != null)
			printOutput("Return : " + result + "\n", JOutputPanel.MSG_OUTPUT);
	}

	public void OnStop() {
		_running = false;
		_runThread = null;
		updateButtons();
	}
}
