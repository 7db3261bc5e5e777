/*
 * Abstract Swing Java IDE panel that runs the Java ETL component from the GUI on a chosen agent.
 * It adds an agent combo box to the toolbar. OnBtnRemoteLaunch wraps the component in a one-step
 * job flow and sends it to the selected agent, then polls the returned controller on an
 * asynchronous call for trace text, start and stop events and the result. The controller is kept
 * in _debugCtrl, which the launch sets and polling clears, and termination works from it. Editor
 * breakpoints are keyed by getMainClass and getPsmRdn and go to the shared JavaGuiDebugger. Output
 * goes to the internal panel or out as a GUI event, depending on isOutputInternal.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassInfoQuery;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.LvBreakpoint;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.javaDev.JavaEditorEx;
import com.telrito.dfc.gui.javaDev.JavaGuiDebugger;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_Java;
import com.telrito.gardian.AgentSysInfo;
import com.project.gui.Javac.JavaEditor;
import com.project.gui.Javac.JavaIDEPanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.mvel2.TraceListener;
import org.mvel2.debug.RmtDebugClientListener;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

//远程支持编译执行。
public abstract class JavaIDEPane_dfc extends JavaIDEPanel {

	/**
	 * Null here, and the editor uses this value both as its source key and as the key of every
	 * breakpoint it looks up or toggles.
	 */
	public String getPsmRdn() {
		return null;
	}
	
	public String getMainClass() {
		return null;
	}
	
	public JavaIDEPane_dfc(ClassInfoQuery classInfoQuery , boolean isOutputInternal) {
		super(classInfoQuery , isOutputInternal);
		jCodePanel.setIgnoreMainClassError(true);
	}
	
	/**
	 * The anonymous editor sends declaration jumps to SvGuiUtil and breakpoint queries and toggles
	 * to the JavaGuiDebugger singleton. It takes its identity from this panel's getMainClass and
	 * getPsmRdn.
	 */
	public JavaEditor createJavaEditor() {
		return new JavaEditorEx(dfcutil.getInstance()) {
			@Override
			public void OpenExtDeclaration(CodeDeclareInfo dec) throws Exception {
				SvGuiUtil.gotoJavaDeclaration(dec);
			}
			

			@Override
			public boolean isLineBreakPoint(int iLine) {
				// A line counts as a breakpoint when the debugger holds one that matches main
				// class, line and source key. Null return means no breakpoint.
				return JavaGuiDebugger.getInstance().getExistBreakpoint(new LvBreakpoint(getMainClass(), iLine,JavaIDEPane_dfc.this.getPsmRdn())) != null ;
			}

			@Override
			public void OnToggleBreakpoint(String fullCl, int iLineNo , boolean isNewBP) {
				try {
					LvBreakpoint bk = createBreakpoint(iLineNo);
					if(isNewBP){
						JavaGuiDebugger.getInstance().addBreakpoint(bk);
					}else{
						JavaGuiDebugger.getInstance().removeBreakpoint(bk);
					}
				} catch (Exception exp) {
					// A failed toggle is reported through DetailErrorMsg and not rethrown, so the
					// editor's event handling carries on.
					DetailErrorMsg.showError(exp);
				}
			}

			@Override
			public String getMainClass() {
				return JavaIDEPane_dfc.this.getMainClass();
			}

			@Override
			public String getSourceKey() {
				return JavaIDEPane_dfc.this.getPsmRdn();
			}

			@Override
			public String getProjectRdn() {
				return null;
			}
		};
	}
	
	
	/**
	 * The external path tags the event with getSourceKey(), and both paths pass the message type
	 * through unchanged.
	 */
	public void printOutput(String msg , int iMsgType) {
		if(isOutputInternal()){
			jOutPanel.addOutput(msg , iMsgType);
		}else{
			dfcutil.fireSyncGuiEvent("PRINT_DEBUG_CONSOLE", getSourceKey(), msg, iMsgType , false);
		}
	}
	
	public void clearOutput(){
		if(isOutputInternal()){
			jOutPanel.clearText();
		}else{
			dfcutil.fireSyncGuiEvent("CLOSE_DEBUG_CONSOLE", getSourceKey());
		}
	}
	
	
	
	/**
	 * Controller of the current remote run. OnBtnRemoteLaunch sets it and polling's finally block
	 * nulls it, so null means no run is being tracked.
	 */
	RmtLaunchPollerIntf _debugCtrl = null;
	public void OnBtnTerminate() throws RemoteException{
		if(_debugCtrl != null){
			// Allows 5000 ms of graceful stop requests before one forced terminate.
			tryTerminateAndWait(5000);
		}
	}
	
	/**
	 * Asks for a graceful stop every 200 ms while the run is alive. Once the elapsed time passes
	 * forceTimeout, it sends a single forced terminate and returns without waiting for the process
	 * to die. With 5000 that is about 25 graceful requests. It returns at once if no run is
	 * tracked or the run has already ended.
	 */
	public void tryTerminateAndWait(long forceTimeout) throws RemoteException {
		long lstart = System.currentTimeMillis();
		while(_debugCtrl != null && _debugCtrl.gui_isAlive()){
			if((System.currentTimeMillis() - lstart) > forceTimeout){
				_debugCtrl.gui_tryForceTerminate();
				break;
			}else{
				_debugCtrl.gui_tryTerminate();
				ToolUtilities.sleep(200);
				
			}
		}
	}

	
	/**
	 * Merges the IDE static vars into the global params of a clone of getExtendRC(true), and
	 * putAll lets IDE values replace same-named keys. It then puts the ETL into an empty job flow
	 * under its source key and sends it to the selected agent's id. The cast needs getETLFromGui
	 * to return a T_Java. A null selected agent fails here.
	 */
	public void OnBtnRemoteLaunch() throws Exception {
		Map<String, Object> ideParams = initStaticVars();
		TraceListener traceLsnr = getTraceListener();
		TRuntimeContext extRC = getExtendRC(true).cloneNew();
		extRC.getGlobalParams().putAll(ideParams);
		T_Java etl = (T_Java) getETLFromGui();
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow(etl.getSourceKey());
		job.addDpiAfter(null, etl);
		_debugCtrl =  dfcutil.getDfcIntf().remoteExecuteJobOnAgent(getSelectAgent().agent, job, extRC);
		OnBeginRunning();
		// polling is invoked by its name string, so renaming it or changing its parameters is not
		// caught by the compiler.
		ToolUtilities.asynCallFunction(this, "polling", new Object[] { _debugCtrl, this , traceLsnr});
	}
	
	/**
	 * Handles events every 200 ms until the controller is no longer alive or an EVT_ON_STOP
	 * arrives. The finally block runs OnStop and clears _debugCtrl even when a remote call throws.
	 */
	public void polling(RmtLaunchPollerIntf ctrlIntf , RmtDebugClientListener client , TraceListener traceLsnr) throws RemoteException{
		client.OnRunning();
		boolean isStop = false;
		try{
			do {
				isStop = handleEvent(ctrlIntf, client, traceLsnr);
				ToolUtilities.sleep(200);
			}while(ctrlIntf.gui_isAlive() && ! isStop);
			// One more drain picks up events queued between the last poll and the end of the run,
			// before the result is handed back.
			isStop = handleEvent(ctrlIntf, client, traceLsnr);
			client.returnResult(ctrlIntf.gui_getResult());
		}finally{
			client.OnStop();
			_debugCtrl = null;
		}
		
	}

	/**
	 * Pops the whole queue in one call and handles the events in order. Unknown keys are ignored,
	 * and events after an EVT_ON_STOP in the same batch are still processed. Returns true when the
	 * batch held a stop event.
	 */
	protected boolean handleEvent(RmtLaunchPollerIntf ctrlIntf, RmtDebugClientListener client, TraceListener traceLsnr) throws RemoteException {
		boolean isStop = false;
		List<CmnEvent> srvEvents = ctrlIntf.gui_popAllEvents();
		if(!ToolUtilities.isObjectEmpty(srvEvents)){
			for(CmnEvent evt : srvEvents){
				if("EVT_TRACE".equals(evt.getKey())){
					try {
						traceLsnr.trace(evt.getString(0));
					} catch (RemoteException exp) {
						// A failed trace is printed and skipped so the rest of the batch is still
						// handled.
						exp.printStackTrace();
					}
				}else if("EVT_ON_BEGIN_RUNNING".equals(evt.getKey())){
					client.OnBeginRunning();
					AgentSysInfo agentInfo = ctrlIntf.gui_getRunEnvInfo();
					if(agentInfo != null){
						// Writes a line such as "Run at : host:1099, PID=42" to the trace when the
						// agent reports its environment.
						traceLsnr.trace(SrvRes.getString("Run at") + " : " + agentInfo.getHostname() + ":" + agentInfo.getRmiPort() + ", PID=" + agentInfo.getProcID() + "\n");
					}
				}else if("EVT_ON_STOP".equals(evt.getKey())){
					isStop = true;
				}
			}
		}
		return isStop;
	}
	
	/**
	 * Must yield a T_Java, because OnBtnRemoteLaunch casts the result.
	 */
	public abstract TEtl getETLFromGui() throws Exception ;

	/**
	 * OnBtnRemoteLaunch calls this with true and clones the result before adding IDE parameters.
	 */
	public abstract TRuntimeContext getExtendRC(boolean inheritParams);
	

	
	@Override
	public JToolBar initToolbar() {
		// Builds the combo first, because it is inserted at index 0, the toolbar's first slot,
		// right after super.initToolbar().
		initAgentCmbox();
		JToolBar toolBar = super.initToolbar();
		toolBar.add(jCmb_Agent , 0);
		return toolBar;
	}
	
	
	/**
	 * Sets an icon only for the random, local and $Native ids. Other agents keep the default
	 * renderer's text, which is the item's toString label.
	 */
	class MyRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Casts every value, so the combo must hold only AgentWorkerItem entries.
			AgentWorkerItem item = (AgentWorkerItem) value;
			String sAgtID = item.agent;
			if(ToolUtilities.isStringEqual(sAgtID , "LAUNCH_IN_LOCAL_PROCESS")){
				setIcon(GuiResource.getIcon("dfc/server.png"));
			}else if(ToolUtilities.isStringEqual(sAgtID , "LAUNCH_IN_RANDOM_AGENT")){
				setIcon(GuiResource.getIcon("dfc/random.png"));
			}else if(ToolUtilities.isStringEqual(sAgtID , "$Native")){
				setIcon(GuiResource.getIcon("dfc/deamon_mate.png"));
			}
			setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 2));
			return this;
		}
	}
	
	public JComboBox jCmb_Agent;
	/**
	 * Pairs an agent id with its display label. equals compares ids only, so items with different
	 * labels still match.
	 */
	class AgentWorkerItem {
		String agent = "LAUNCH_IN_RANDOM_AGENT";
		String label = "";	
		public AgentWorkerItem(String sAgent, String sLabel) {
			agent = sAgent;
			label = sLabel;
		}
		public boolean equals(AgentWorkerItem o) {
			if(o == null) return false;
			if(o == this) return true;
			return ToolUtilities.isStringEqual(agent , o.agent);
		}
		@Override
		public String toString(){
			return label;
		}
	}
	
	
	/**
	 * Linear scan comparing agent ids. Returns the first matching index, or -1 when the id is
	 * absent, e.g. an SSH agent that failed to load.
	 */
	public int getIndexOfAgent(String agent) {
		AgentWorkerItem tmp = new AgentWorkerItem(agent, "");
		for(int i = 0 ; i < jCmb_Agent.getItemCount() ; i++){
			AgentWorkerItem item = (AgentWorkerItem) jCmb_Agent.getItemAt(i);
			if(tmp.equals(item)){
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * An unknown id leaves the current selection unchanged.
	 */
	public void selectAgent(String agent){
		int idx = getIndexOfAgent(agent);
		if(idx >= 0){
			jCmb_Agent.setSelectedIndex(idx);
		}
	}
	
	/**
	 * Null when nothing is selected, and getLaunchAgent and OnBtnRemoteLaunch dereference it
	 * without a check.
	 */
	public AgentWorkerItem getSelectAgent(){
		return ((AgentWorkerItem )jCmb_Agent.getSelectedItem());
	}
	
	public void initAgentCmbox() {
		jCmb_Agent = new JComboBox();
		jCmb_Agent.setToolTipText(dfcutil.getString("Select Agent To Launch"));
		jCmb_Agent.removeAllItems();
		jCmb_Agent.setRenderer(new MyRenderer());
		GuiUtil.setFixedSize(jCmb_Agent, 160, 22);
		try {
			// Fixed order: random agent first, local process second, then each selectable SSH
			// agent by name with its display text.
			jCmb_Agent.addItem(new AgentWorkerItem("LAUNCH_IN_RANDOM_AGENT", dfcutil.getString("LAUNCH_IN_RANDOM_AGENT")));
			jCmb_Agent.addItem(new AgentWorkerItem("LAUNCH_IN_LOCAL_PROCESS", dfcutil.getString("LAUNCH_IN_LOCAL_PROCESS")));
			List<SshAgentMO> lstAgt = dfcutil.getDfcIntf().getSelectableSshAgents();
			for(SshAgentMO agt : lstAgt) {
				jCmb_Agent.addItem(new AgentWorkerItem(agt.getName(), agt.getNameText()));
			}
			selectAgent("LAUNCH_IN_RANDOM_AGENT");
		} catch (Throwable err) {
			err.printStackTrace();
		}
		
	}

	public String getLaunchAgent() {
		return getSelectAgent().agent;
	}	
	
}
