/*
 * A dockable view that edits one JavaCode object in a JavaEditorEx, saves it through the dfc
 * interface, shows its compile problems and starts or stops remote runs of it. showCode loads the
 * code object, and most methods read _code without a null check, so showCode has to run before
 * them. User edits set _isEdited through OnCodeModified, Ctrl+S queues a save in a LazyPool, and
 * isCloseAccepted asks before an unsaved tab closes. Listeners registered in initGuiEventLsnr
 * filter bus events by the code's RDN to select text, mark run lines or refresh problems. Server
 * calls run through asynCallFunction, and their results come back through GuiUtil.invokeLater,
 * both by method-name string.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.IntRange;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.LvJavad;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.homeView.JavaPackageProc;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.coreJob.JAgentSelectPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.JavaDebugClient;
import com.telrito.sshAgent.SshAgentStatus;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.text.BadLocationException;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.mvel2.ast.Pos;

public class JavaEditView extends DFCBaseDockView implements ActionListener {
	/**
	 * Volatile because _doSaveCode replaces it from the LazyPool handler while Swing handlers read
	 * it.
	 */
	volatile JavaCode _code = null;
	public JavaEditorEx jEditor = null;

	/**
	 * Each menu item has this view as its listener, and actionPerformed tells them apart by source
	 * identity.
	 */
	protected JMenuItem jMItem_ShowInTree = GuiUtil.createMenuItem(dfcutil.getString("Select On Tree"),GuiResource.getIcon("dfc/synchronize.png"),this);
	protected JMenuItem jMItem_Debug = GuiUtil.createMenuItem(dfcutil.getString("Execute"),GuiResource.getIcon("dev/run.png"),this);
	protected JMenuItem jMItem_DebugInLast = GuiUtil.createMenuItem(dfcutil.getString("Execute(Last Agent)"),GuiResource.getIcon("dev/run.png"),this);
	protected JMenuItem jMItem_Stop = GuiUtil.createMenuItem(dfcutil.getString("Terminate"),GuiResource.getIcon("stop_16.png"),this);

	public JavaEditView() {
		jbInit();
	}

	public void jbInit() {
		setLayout(new GridLayout(1, 1));
		// Problems reported by the compiler go straight to the editor, and getOriginalCode returns
		// whatever _code holds at that moment, so it reflects the last load or save.
		JavaRmiCompiler compiler = new JavaRmiCompiler() {

			@Override
			protected void OnCompileFinish(List<CategorizedProblem> problems) {
				jEditor.showCompileResult(problems);
			}

			@Override
			public void OnBeginCompile() {}

			@Override
			public JavaCode getOriginalCode() {
				return _code;
			}

		};

		jEditor = new JavaEditorEx(dfcutil.getInstance(), compiler) {
			@Override
			public String[][] getJavaHelpMap() {
				String[][] s = super.getJavaHelpMap();
				// The array is copied into an ArrayList because the list from Arrays.asList is
				// fixed-size and would reject add.
				List<String[]> rows = new ArrayList<String[]>(Arrays.asList(s));
				try {
					// The F10 row is inserted at index 25; if the base map has fewer than 25 rows,
					// add throws and the catch returns the map unchanged.
					rows.add(25, new String[] { "F10", dfcutil.getString("Execute") });
					return (String[][]) ToolUtilities.list2Array(rows, new String[rows.size()][2]);
				} catch (Throwable err) {
					err.printStackTrace();
					return s;
				}
			}

			@Override
			public void OnKeyF10(KeyEvent e) {
				try {
					// F10 reuses the last agent when it is still connected and otherwise opens the
					// agent dialog.
					OnDebug(true);
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}

			@Override
			public void OnCodeModified() {
				// The view's handler runs before the superclass handler, so its _isShowing check
				// sees loads in progress.
				JavaEditView.this.OnCodeModified();
				super.OnCodeModified();
			}

			@Override
			public void OnKeyCtrl_H(KeyEvent e) {
				// The original cursor is restored in finally, so the wait cursor is cleared even
				// when the action throws.
				Cursor orgCursor = jCodePanel.getCursor();
				GuiUtil.setWaitCursor(jCodePanel);
				try {
					OnOpenCallHierarchy();
				} catch (Exception exp) {
					DetailErrorMsg.showError(this, exp);
				} finally {
					jCodePanel.setCursor(orgCursor);
				}
			}

			@Override
			public void OnKeyCtrl_G(KeyEvent e) {
				Cursor orgCursor = jCodePanel.getCursor();
				GuiUtil.setWaitCursor(jCodePanel);
				try {
					OnSearchSyntax();
				} catch (Exception exp) {
					DetailErrorMsg.showError(this, exp);
				} finally {
					jCodePanel.setCursor(orgCursor);
				}
			}

			@Override
			public void OnKeyCtrl_Alt_F(KeyEvent e) {
				Cursor orgCursor = jCodePanel.getCursor();
				GuiUtil.setWaitCursor(jCodePanel);
				try {
					OnSearchText();
				} catch (Exception exp) {
					DetailErrorMsg.showError(this, exp);
				} finally {
					jCodePanel.setCursor(orgCursor);
				}
			}

			@Override
			public String getMainClass() {
				// These three getters dereference _code, so the editor calling them before
				// showCode throws a NullPointerException.
				return _code.getFullClassName();
			}

			@Override
			public String getSourceKey() {
				return _code.getRDN();
			}

			@Override
			public String getProjectRdn() {
				return _code.getPDN();
			}
		};

		this.add(jEditor);
		// Ctrl+S is bound on the whole editor, and save errors are shown in a dialog instead of
		// propagating.
		GuiUtil.setGlobalKeyAction(jEditor, KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnSave();
				} catch (Exception exp) {
					DetailErrorMsg.showError(JavaEditView.this, exp);
				}
			}
		});
	}

	/**
	 * While true, OnCodeModified ignores changes, so filling the editor in showCode is not counted
	 * as a user edit.
	 */
	volatile boolean _isShowing = false;

	public void showCode(JavaCode code) throws Exception {
		showCode(code, true);
	}

	public void showCode(JavaCode code, boolean showCodeText) throws Exception {
		// The flag is set before setCode fires modification callbacks and is reset in finally,
		// even when loading fails.
		_isShowing = true;
		try {
			this._code = code;
			_isEdited = false;
			// The dock key becomes the code's RDN, the same value the event handlers compare
			// against.
			this.getDockKey().setKey(code.getRDN());
			jEditor.setMainClass(code.getMainClass());
			if (showCodeText)
				jEditor.setCode(code.getFullClassName(), code.getCodeS());
			String projectName = dfcutil.getDfcIntf().getMoName(_code.getPDN());
			// For a project named proj and class com.a.B, the tooltip is "proj/com/a/B"; an
			// unknown project gives "/com/a/B".
			this.getDockKey().setTooltip((projectName == null ? "" : projectName) + "/" + code.getFullClassName().replace('.', '/'));
			updateTitleLater();
			updateProblemLater();
		} finally {
			_isShowing = false;
		}
	}

	public void updateProblemLater() {
		// Problems are fetched on a background thread, which calls _doUpdateProblem by name.
		ToolUtilities.asynCallFunction(this, "_doUpdateProblem", null);
	}

	public void _doUpdateProblem() throws Exception {
		// This runs off the Swing thread, and the icon update is queued after showCompileResult so
		// that hasError and hasWarn see the new problems.
		List probs = dfcutil.getDfcIntf().getCompileProblems(_code.getPDN(), _code.getFullClassName());
		GuiUtil.invokeLater(jEditor, "showCompileResult", new Object[] { probs });
		GuiUtil.invokeLater(this, "updateTitleIcon", new Object[0]);
	}

	public void updateTitleLater() {
		GuiUtil.invokeLater(this, "updateTitle", null);
	}

	public void updateTitle() {
		getDockKey().setName("");
		// For main class Foo with unsaved edits, the title is "Foo.java*".
		String st = _code.getMainClass() + ".java" + (_isEdited ? "*" : "");
		getDockKey().setName(st);
	}

	public void updateTitleIcon() {
		// An error outranks warnings, so a file with both gets the error icon.
		if (jEditor.hasError())
			this.getDockKey().setIcon(GuiResource.getIcon("dev/java_error.png"));
		else if (jEditor.hasWarn())
			this.getDockKey().setIcon(GuiResource.getIcon("dev/java_warn.png"));
		else
			this.getDockKey().setIcon(GuiResource.getIcon("dev/java.png"));
	}

	/**
	 * True after a user edit, and cleared by showCode and afterCodeSaved; it drives the title
	 * asterisk and the close prompt.
	 */
	volatile boolean _isEdited = false;

	public void OnCodeModified() {
		if (_isShowing)
			return;
		_isEdited = true;
		updateTitleLater();
	}

	/**
	 * handle ignores the queued timestamps, and each call saves the editor's current text once.
	 */
	LazyPool _lazySave = new LazyPool(100) {
		@Override
		public void handle(List objects) {
			_doSaveCode();
		}
	};

	public void OnBtnSave() throws Exception {
		// Read-only code is never queued for saving, and nothing tells the user.
		if (_code.isReadOnly())
			return;
		_lazySave.add(System.currentTimeMillis());
	}

	public void _doSaveCode() {
		try {
			// The server returns a new JavaCode that replaces _code; on failure _code and
			// _isEdited stay as they were, so the asterisk remains.
			_code = dfcutil.getDfcIntf().saveJavaCode(_code.getRDN(), jEditor.getCode());
			GuiUtil.invokeLater(this, "afterCodeSaved", null);
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/**
	 * Runs on the Swing thread and reapplies the RDN and main class from the saved object, because
	 * saving can change them.
	 */
	public void afterCodeSaved() {
		_isEdited = false;
		this.getDockKey().setKey(_code.getRDN());
		jEditor.setMainClass(_code.getMainClass());
		updateTitleLater();
	}

	@Override
	public void initGuiEventLsnr() {
		// Handlers are bound by method-name string, so renaming any On... handler silently breaks
		// its event.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.JAVA_CODE_DELETED, this, "OnEvtCodeDeleted");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.JAVA_CODE_COMPILE_FINISHED, this, "OnEvtCodeCompiled");
		dfcutil.addListener(AllGuiEvents.SHOW_JAVA_DECLARATION, this, "OnEvtShowDeclaration");
		dfcutil.addListener(AllGuiEvents.SELECT_JAVA_CODE, this, "OnEvtSelectCode");

		dfcutil.addListener(AllGuiEvents.SHOW_JAVA_LINE, this, "OnEvtShowLine");
		dfcutil.addListener(AllGuiEvents.SHOW_JAVA_RUN_LINE, this, "OnEvtShowRunLine");

		dfcutil.addListener(AllGuiEvents.CLEAR_JAVA_RUN_LINE, this, "OnEvtClearRunLine");
		dfcutil.addListener(AllGuiEvents.CLEAR_ALL_JAVA_RUN_LINE, this, "OnEvtClearAllRunLine");

	}

	/**
	 * 事件处理，当所属工程的代码被编译时，更新编译问题显示
	 */
	public void OnEvtCodeCompiled(GuiEvent evt) {
		if (_code == null)
			return;
		String projectRDN = (String) evt.getString(0);
		// The event carries a project RDN, which is compared with the RDN of the code's project
		// DN; a null or different project is ignored.
		if (projectRDN != null && ToolUtilities.isStringEqual(projectRDN, DNParser.getRDN(_code.getPDN()))) {
			updateProblemLater();
		}
	}

	public void OnEvtCodeDeleted(GuiEvent evt) {
		if (_code == null)
			return;
		String delRDN = (String) evt.getString(0);
		// The tab closes itself when the code it shows is deleted on the server.
		if (ToolUtilities.isStringEqual(_code.getRDN(), delRDN)) {
			SvGuiUtil.closeMainTabView(this);
		}
	}

	public boolean preparePopupMenu(JPopupMenu popMenu) {
		// An empty menu gets the items appended; otherwise each item is inserted before the
		// current last component, and Terminate is offered only in that case, while a debug
		// session for this code is running.
		if (popMenu.getComponentCount() <= 0) {
			popMenu.add(jMItem_ShowInTree);
			popMenu.addSeparator();
			popMenu.add(jMItem_Debug);
			if (lastSelAgentName != null) {
				jMItem_DebugInLast.setText(dfcutil.getString("Execute On") + "(" + lastSelAgentName + ")");
				popMenu.add(jMItem_DebugInLast);
			}
		} else {
			// Inserting at count-1 each time keeps the existing last item at the bottom: [Copy,
			// Paste] becomes Copy, Select On Tree, separator, Execute, separator, Paste.
			popMenu.add(jMItem_ShowInTree, popMenu.getComponentCount() - 1);
			popMenu.add(new JPopupMenu.Separator(), popMenu.getComponentCount() - 1);
			popMenu.add(jMItem_Debug, popMenu.getComponentCount() - 1);
			if (lastSelAgentName != null) {
				jMItem_DebugInLast.setText(dfcutil.getString("Execute On") + "(" + lastSelAgentName + ")");
				popMenu.add(jMItem_DebugInLast, popMenu.getComponentCount() - 1);
			}

			if (_code != null && JavaDebugClient.getInstance().isDebugging(_code.getRDN()))
				popMenu.add(jMItem_Stop, popMenu.getComponentCount() - 1);

			popMenu.add(new JPopupMenu.Separator(), popMenu.getComponentCount() - 1);
		}
		return true;
	}

	public void OnShowInTree() throws Exception {
		if (_code == null)
			return;
        // The tree path is expanded level by level from the root, then project, folder and
        // package, each fired synchronously and in order; the code node itself is fired
        // asynchronously last.
        dfcutil.fireSyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_CONFIG_CENTER_NODE,
				dfcutil.getDfcIntf().getProjectRoot().getRDN(), true);
        dfcutil.fireSyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_CONFIG_CENTER_NODE, DNParser.getRDN(_code.getPDN()),
				true);
        dfcutil.fireSyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_CONFIG_CENTER_NODE, _code.getFolder(), true);
        dfcutil.fireSyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_CONFIG_CENTER_NODE,
				JavaPackageProc.VMO_JAVA_PACKAGE.getRDN(_code.getFolder(), _code.getPackage()), true);
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_CONFIG_CENTER_NODE, _code.getRDN(), false);
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// Each failure from any menu action is shown in an error dialog here.
			if (e.getSource() == jMItem_ShowInTree) {
				OnShowInTree();
			} else if (e.getSource() == jMItem_Debug) {
				OnDebug(false);
			} else if (e.getSource() == jMItem_DebugInLast) {
				OnDebug(true);
			} else if (e.getSource() == jMItem_Stop) {
				OnTerminate();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	public void OnEvtShowDeclaration(GuiEvent evt) {
		String sRDN = (String) evt.getString(0);
		// When _code is still null the RDN filter lets every event through; the handlers for
		// show-line, run-line and select-code behave the same way.
		if (_code != null && !ToolUtilities.isStringEqual(_code.getRDN(), sRDN))
			return;

		CodeDeclareInfo info = (CodeDeclareInfo) evt.getParam(1);
		if (info == null)
			return;
		IntRange iRange = jEditor.getCompiler().locateDeclaration(info);
		if (iRange == null)
			return;

		// The end is moved one past the located range, so a declaration found at 10..20 is
		// selected as 10..21.
		iRange.setEnd(iRange.getEnd() + 1);
		GuiUtil.invokeLater(jEditor, "selectRange", new Object[] { iRange });
	}

	public void OnEvtShowLine(GuiEvent evt) {
		String sRDN = (String) evt.getString(0);
		if (_code != null && !ToolUtilities.isStringEqual(_code.getRDN(), sRDN))
			return;
		int line = evt.getInt(1);
		jEditor.selectLine(line);
	}

	public void OnEvtShowRunLine(GuiEvent evt) {
		// Run-line events carry the debug key at index 0, the RDN at 1, the line at 2 and the
		// frame id at 3.
		String sRDN = (String) evt.getString(1);
		if (_code != null && !ToolUtilities.isStringEqual(_code.getRDN(), sRDN))
			return;
		int line = evt.getInt(2);
		showRunLine(evt.getString(0), line, evt.getInt(3), true);
	}

	public void showRunLine(String dbgKey, int line, int frameID, boolean grabFocus) {
		// A negative line clears the run marker instead of showing one.
		if (line < 0)
			jEditor.clearRunLine();
		else
			jEditor.showRunLine(dbgKey, line, frameID);
		if (grabFocus)
			jEditor.grabFocus();
	}

	public void showRunLineLater(String dbgKey, int line, int frameID, boolean grabFocus) {
		GuiUtil.invokeLater(this, "showRunLine", new Object[] { dbgKey, line, frameID, grabFocus });
	}

	public void OnEvtClearRunLine(GuiEvent evt) {
		// Views with no active debug key ignore clear events.
		String currKey = jEditor.getDebugKey();
		if (currKey == null)
			return;
		String debugKey = evt.getString(0);
		if (ToolUtilities.isStringEqual(debugKey, currKey)) {
			jEditor.clearRunLine();
		}
	}

	public void OnEvtClearAllRunLine(GuiEvent evt) {
		String currKey = jEditor.getDebugKey();
		if (currKey == null)
			return;
		// Clear-all compares the debugger part of the current debug key, so every run line from
		// that debugger is cleared.
		String currDebugger = LvJavad.getKeyOfDebugger(currKey);
		String debuggerKey = evt.getString(0);
		if (ToolUtilities.isStringEqual(debuggerKey, currDebugger)) {
			jEditor.clearRunLine();
		}
	}

	public void OnEvtSelectCode(GuiEvent evt) {
		String sRDN = (String) evt.getString(0);
		if (_code != null && !ToolUtilities.isStringEqual(_code.getRDN(), sRDN))
			return;

		IntRange range = (IntRange) evt.getParam(1);
		if (range == null)
			return;
		GuiUtil.invokeLater(jEditor, "selectRange", new Object[] { range });
	}

	public void OnOpenCallHierarchy() throws RemoteException, Exception {
		// The position used is the selection start when it is non-negative, else the caret; the
		// same rule appears in the two search methods.
		int currPos = this.jEditor.getCodePanel().getCaretPosition();
		int selStart = jEditor.getCodePanel().getSelectionStart();
		if (selStart >= 0) {
			currPos = selStart;
		}
		// A clone carries the current editor text, including unsaved edits, to the call-hierarchy
		// view.
		JavaCode newCode = (JavaCode) _code.clone();
		String sCode = jEditor.getCode();
		newCode.setCode(sCode.toCharArray());
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_JAVA_CALL_HIERARCHY, newCode, currPos);
	}

	public void OnSearchSyntax() throws RemoteException {
		int currPos = this.jEditor.getCodePanel().getCaretPosition();
		int selStart = jEditor.getCodePanel().getSelectionStart();
		if (selStart >= 0) {
			currPos = selStart;
		}
        // Unlike the call hierarchy, this sends _code itself, so the search sees the last loaded
        // or saved text, not unsaved edits.
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.SEARCH_JAVA_SYNTAX_REFERENCE, _code, currPos);
	}

	public void OnSearchText() throws Exception {
		int currPos = this.jEditor.getCodePanel().getCaretPosition();
		int selStart = jEditor.getCodePanel().getSelectionStart();
		if (selStart >= 0) {
			currPos = selStart;
		}
		String sSelString = jEditor.getCodePanel().getSelectedText();
		// Without a selection, the word at the position is used; a bad location cancels the
		// search, and if no word is found the empty or null text is still sent.
		if (ToolUtilities.isStringEmpty(sSelString)) {
			Pos posText = jEditor.getTextWordAtPos(currPos);
			try {
				if (posText != null) {
					sSelString = jEditor.getCodePanel().getText(posText.getStart(), posText.getEnd() - posText.getStart());
				}
			} catch (BadLocationException exp) {
				return;
			}
		}
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.SEARCH_TEXT_IN_JAVA_CODE, DNParser.getRDN(_code.getPDN()), sSelString);
	}

	@Override
	public void grabFocus() {
		super.grabFocus();
		this.jEditor.grabFocus();
	}

	@Override
	public boolean isCloseAccepted() {
		try {
			// Unedited or read-only code closes without asking. Yes saves at once, not queued, and
			// closes only if the save succeeds. Cancel keeps the tab open.
			if (_code.isReadOnly() || !_isEdited)
				return true;
			int iOption = JOptionPane.showConfirmDialog(this,
					dfcutil.getStringWithParam("Warning_Close_Before_Savae", getDockName()));
			switch (iOption) {
			case JOptionPane.YES_OPTION:
				_code = dfcutil.getDfcIntf().saveJavaCode(_code.getRDN(), jEditor.getCode());
				afterCodeSaved();
				return true;
			case JOptionPane.NO_OPTION:
				return true;
			default:
				return false;
			}
		} catch (Throwable err) {
			// After a failure, closing is allowed only when there are no unsaved edits, so a
			// failed Yes-save keeps the tab open.
			DetailErrorMsg.showError(this, err);
			return !_isEdited;
		}
	}

	//=============== launch JAVA ============

	public void OnDebug(boolean useLast) throws Exception {
		String dstAgent = selectAgent(useLast);
		if (dstAgent == null)
			return;
		// The run uses a clone holding the editor text, so unsaved edits are executed, and
		// startDebugJava runs on a background thread.
		JavaCode code = (JavaCode) _code.clone();
		code.setCode(jEditor.getCode().toCharArray());
		ToolUtilities.asynCallFunction(JavaDebugClient.getInstance(), "startDebugJava",
				new Object[] { code, dstAgent, isDebugWithPlugin() });
	}

	/**
	 * Passed to startDebugJava as its third argument; this class always passes false.
	 */
	public boolean isDebugWithPlugin() {
		return false;
	}

	/**
	 * Set after a dialog pick; it feeds F10 and the "Execute On (...)" menu label.
	 */
	public volatile String lastSelAgentName = null;

	protected void setLastSelectAgent(String dstAgent) {
		lastSelAgentName = dstAgent;
	}

	public String selectAgent(boolean useLast) throws Exception {
		// The last agent is reused only if it still exists and reports connected; lookup errors
		// are printed and the dialog opens instead.
		if (useLast && !ToolUtilities.isStringEmpty(lastSelAgentName)) {
			try {
				SshAgentMO agtMo = dfcutil.getDfcIntf().getSshAgentByName(lastSelAgentName);
				if (agtMo != null) {
					SshAgentStatus as = dfcutil.getDfcIntf().getSshAgentStatus(agtMo.getRDN());
					if (as != null && as.isConnected())
						return lastSelAgentName;
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		// 选择执行的目标代理
		JAgentSelectPanel selAgent = new JAgentSelectPanel("Traditional", null) {
			@Override
			public boolean isAgentVisible(SshAgentStatus worker) {
				if (worker.getAgent().isServerProcess()) {
					return true;
				}
				return true;
			}
		};
		String sel = lastSelAgentName;
		selAgent.jTbl_Agent.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (sel == null)
			sel = "Server Internal Process";
		// The dialog preselects the last agent, as a one-element list that holds null when no
		// agent was chosen before.
		selAgent.setSelectAgentNamesLater(Arrays.asList(new String[] { lastSelAgentName }));
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(selAgent, this, dfcutil.getInstance(), false);
		dlg.setTitle(dfcutil.getString("Select Destination Agent"));
		dlg.pack();
		dlg.setLocation(this.getLocationOnScreen());
		// Cancelling or choosing nothing returns null, and OnDebug treats that as abort.
		if (!dlg.showModel(true))
			return null;
		SshAgentStatus as = selAgent.getSelectAgent();
		if (as == null)
			return null;
		String firstAgt = as.getAgent().getName();
		setLastSelectAgent(firstAgt);
		return firstAgt;
	}

	public void OnTerminate() throws Exception {
		// Forced termination of this code's debug session runs behind a modeless wait dialog.
		JWaitDialog.showWaitDialogModeless(null, dfcutil.getString("Terminating debug") + " ... ", this,
				JavaDebugClient.getInstance(), "terminateForce", new Object[] { _code.getRDN(), 5000, 10000 });
	}
}
