package com.project.gui.Javac;

import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.MvelEditor.ide.JOutputPanel;
import com.telrito.common.util.javac.ClassInfoQuery;
import com.telrito.common.util.javac.CodeDeclareInfo;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.mvel2.OpTime;
import org.mvel2.TraceListener;
import org.mvel2.debug.RmtDebugClientListener;

/**
 * An IDE panel for one Java class: the {@link JavaEditor}, a tool bar (operation time, launch,
 * terminate, clear) and, when the output is internal, a console below. Launching is left to
 * subclasses ({@link #OnBtnRemoteLaunch()}); the panel hears the run as its
 * {@link RmtDebugClientListener}.
 */
@SuppressWarnings("serial")
public class JavaIDEPanel extends JPanel implements RmtDebugClientListener {
	protected final ClassInfoQuery classInfoQuery;
	protected final boolean _isOutputInternal;
	public JavaEditor jCodePanel;
	public JOpTimePanel jOpTime = new JOpTimePanel();
	public JOutputPanel jOutPanel = new JOutputPanel();
	public JButton jBtn_RemoteLaunch = toolButton("Run", "Run the class");
	public JButton jBtn_Terminate = toolButton("Terminate", "Stop the run");
	public JButton jBtn_Clear = toolButton("Clear", "Clear the output");
	public JToolBar jToolBar;
	private boolean _isSetting = false;
	protected volatile boolean _running = false;

	public JavaIDEPanel(ClassInfoQuery classInfoQuery, boolean isOutputInternal) {
		super(new BorderLayout());
		this.classInfoQuery = classInfoQuery;
		_isOutputInternal = isOutputInternal;
		jCodePanel = createJavaEditor();
		jCodePanel.jCodePanel.getDocument().addDocumentListener(new DocumentListener() {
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
				OnBtnRemoteLaunch();
			} catch (Throwable err) {
				printError(err);
			}
		});
		jBtn_Terminate.addActionListener(e -> {
			try {
				OnBtnTerminate();
			} catch (Throwable err) {
				printError(err);
			}
		});
		jBtn_Clear.addActionListener(e -> clearOutput());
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

	/** The editor of the panel; its declarations outside the code go to {@link #OnOpenExtDeclaration(CodeDeclareInfo)}. */
	public JavaEditor createJavaEditor() {
		return new JavaEditor(classInfoQuery) {
			@Override
			public void OpenExtDeclaration(CodeDeclareInfo dec) throws Exception {
				OnOpenExtDeclaration(dec);
			}
		};
	}

	/** The tool bar: operation time, launch, terminate, clear. */
	public JToolBar initToolbar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(jOpTime);
		toolBar.add(jBtn_RemoteLaunch);
		toolBar.add(jBtn_Terminate);
		toolBar.add(jBtn_Clear);
		return toolBar;
	}

	/** Called after each edit by the user. */
	public void OnCodeModified() {
	}

	public void OnOpenExtDeclaration(CodeDeclareInfo dec) throws Exception {
	}

	// ------------------------------------------------------------- code

	public void setCode(String key, String code) {
		setCode(key, code, false);
	}

	/** Shows the code; isUpdateData makes it count as an edit. */
	public void setCode(String key, String code, boolean isUpdateData) {
		_isSetting = true;
		try {
			jCodePanel.setCode(key, code);
		} finally {
			_isSetting = false;
		}
		if (isUpdateData)
			OnCodeModified();
	}

	public String getCode() {
		return jCodePanel.getCode();
	}

	public void setMainClass(String mainClass) {
		jCodePanel.setMainClass(mainClass);
	}

	public JavaEditor getCodePanel() {
		return jCodePanel;
	}

	public String getSourceKey() {
		return jCodePanel.getSourceKey();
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

	/** The parameters of a run set on the panel: $op_time$, the chosen operation time. */
	public Map<String, Object> initStaticVars() {
		Map<String, Object> vars = new TreeMap<String, Object>();
		vars.put("$op_time$", new OpTime(jOpTime.getOpTime()));
		return vars;
	}

	/** Launches the class; subclasses that can run it do so. */
	public void OnBtnRemoteLaunch() throws Exception {
	}

	/** Stops the run; subclasses that launch do so. */
	public void OnBtnTerminate() throws RemoteException {
	}

	private void updateButtons() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::updateButtons);
			return;
		}
		jBtn_RemoteLaunch.setEnabled(!_running);
		jBtn_Terminate.setEnabled(_running);
	}

	public void OnRunning() {
		_running = true;
		updateButtons();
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
		updateButtons();
	}
}
