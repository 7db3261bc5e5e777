/*
 * Provides an abstract code-editing panel for ETL script components that adds an agent picker to
 * the toolbar, script input types, reserved-word colouring and routing of console output.
 * initToolbar builds the agent combo box before the superclass toolbar so it can be placed first,
 * and the combo's selection is later read through getLaunchAgent. getInputExtendClass combines the
 * superclass inputs, five fixed runtime names and whatever a subclass adds, and setCode reuses
 * that same map to decide which names are coloured. Subclasses supply the environment name, the
 * ETL object and the runtime context.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassInfoQuery;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.env.EnvClientMgr;
import com.telrito.dfc.mgr.env.FunctionWrapper;
import com.telrito.dfc.mgr.etl.AbstractDPI;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.project.gui.MvelEditor.ide.JCodeIDEPanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import dr.rice.cs.drjava.model.definitions.reducedmodel.HighlightStatus;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.physical.SshAgentMO;
import modeldef.com.telrito.env.EnvVariable;

import org.mvel2.OpTime;
import org.mvel2.RemoteDebug.MvelExpressionInfo;
import org.mvel2.RemoteDebug.MvelFuncInfo;
import org.mvel2.RemoteDebug.MvelLocalVarInfo;
import org.mvel2.debug.ClientDebugMgr;
import org.mvel2.rmtLaunch.DebugEnvFactory;
import org.mvel2.rmtLaunch.RemoteLaunchIntf;

public abstract class JCodePanel_LJava extends JCodeIDEPanel {
	/**
	 * Stays null until initAgentCmbox runs, and the agent lookup and selection methods dereference
	 * it, so initToolbar must have run before they are called.
	 */
	public JComboBox jCmb_Agent;

	public JCodePanel_LJava(ClassInfoQuery classInfoQuery, boolean isOutputInternal) {
		super(classInfoQuery, isOutputInternal);
	}

	/**
	 * Every list value is cast to AgentWorkerItem, so only such items may be added to the combo.
	 * The icon is picked by agent id for the two launch modes and "$Native"; any other id keeps
	 * whatever icon the superclass call left.
	 */
	class MyRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			AgentWorkerItem item = (AgentWorkerItem) value;
			String sAgtID = item.agent;
			if (ToolUtilities.isStringEqual(sAgtID, "LAUNCH_IN_LOCAL_PROCESS")) {
				setIcon(GuiResource.getIcon("dfc/server.png"));
			} else if (ToolUtilities.isStringEqual(sAgtID, "LAUNCH_IN_RANDOM_AGENT")) {
				setIcon(GuiResource.getIcon("dfc/random.png"));
			} else if (ToolUtilities.isStringEqual(sAgtID, "$Native")) {
				setIcon(GuiResource.getIcon("dfc/deamon_mate.png"));
			}

			setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 2));
			return this;
		}
	}

	/**
	 * Pairs an agent id with the text shown in the list; toString returns the label, which is what
	 * the superclass renderer displays.
	 */
	class AgentWorkerItem {
		String agent = "LAUNCH_IN_RANDOM_AGENT";
		String label = "";

		public AgentWorkerItem(String sAgent, String sLabel) {
			agent = sAgent;
			label = sLabel;
		}

		/**
		 * This overloads rather than overrides Object.equals, so it only applies where the
		 * argument's static type is AgentWorkerItem, as in getIndexOfAgent. Only agent ids are
		 * compared and labels are ignored.
		 */
		public boolean equals(AgentWorkerItem o) {
			if (o == null) {
				return false;
			}
			if (o == this) {
				return true;
			}
			return ToolUtilities.isStringEqual(agent, o.agent);
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Linear scan using a throwaway item with an empty label. After initAgentCmbox,
	 * "LAUNCH_IN_LOCAL_PROCESS" is found at index 1, and an unknown id gives -1.
	 */
	public int getIndexOfAgent(String agent) {
		AgentWorkerItem tmp = new AgentWorkerItem(agent, "");
		for (int i = 0; i < jCmb_Agent.getItemCount(); i++) {
			AgentWorkerItem item = (AgentWorkerItem) jCmb_Agent.getItemAt(i);
			if (tmp.equals(item)) {
				return i;
			}
		}
		return -1;
	}

	public void selectAgent(String agent) {
		int idx = getIndexOfAgent(agent);
		// An id that is not in the list leaves the current selection unchanged.
		if (idx >= 0) {
			jCmb_Agent.setSelectedIndex(idx);
		}
	}

	/**
	 * Returns null when nothing is selected, and getLaunchAgent dereferences the result without a
	 * check.
	 */
	public AgentWorkerItem getSelectAgent() {
		return (AgentWorkerItem) jCmb_Agent.getSelectedItem();
	}

	/**
	 * Index 0 is always the random-agent mode and index 1 the local-process mode; enabled server
	 * agents follow in the order the server returns them. If fetching agents fails, the error is
	 * only printed and the items added so far remain.
	 */
	public void initAgentCmbox() {
		jCmb_Agent = new JComboBox();
		jCmb_Agent.setToolTipText(dfcutil.getString("Select Agent To Launch"));
		jCmb_Agent.removeAllItems();
		jCmb_Agent.setRenderer(new MyRenderer());
		GuiUtil.setFixedSize(jCmb_Agent, 160, 22);

		try {
			jCmb_Agent.addItem(new AgentWorkerItem("LAUNCH_IN_RANDOM_AGENT",
					dfcutil.getString("LAUNCH_IN_RANDOM_AGENT")));
			jCmb_Agent.addItem(new AgentWorkerItem("LAUNCH_IN_LOCAL_PROCESS",
					dfcutil.getString("LAUNCH_IN_LOCAL_PROCESS")));

			List<SshAgentMO> lstAgt = dfcutil.getDfcIntf().getSelectableSshAgents();
			for (SshAgentMO agt : lstAgt) {
				if (agt.isDisabled()) {
					continue;// 检测是否有效
				}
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

	/**
	 * The superclass map is filled in place, handed to the subclass hook, and then passed through
	 * FunctionWrapper.prepareExtendClass; both "$PARAM_ETL_RUNTIME_RC$" and "$RC$" map to the
	 * runtime context type.
	 */
	@Override
	public Map<String,Class> getInputExtendClass() {

		Map<String,Class> dftInputMap = super.getInputExtendClass();
		dftInputMap.put("$PARAM_ETL_RUNTIME_RC$", TRuntimeContext.class);
		dftInputMap.put("$RC$", TRuntimeContext.class);
		dftInputMap.put("$This$", AbstractDPI.class);
		dftInputMap.put("$RPC$", ServerRPCIntf.class);
		dftInputMap.put("$AgentInfo$", AgentRuntimeInfo.class);
		dftInputMap = getOtherInputExtendClass(dftInputMap);

		return FunctionWrapper.prepareExtendClass(dftInputMap);
	}
	
	public abstract Map<String,Class> getOtherInputExtendClass(Map<String,Class> inputMap);

	public abstract String getEnv();

	public abstract T_LJavaScript callback_getETLFromGui() throws Exception;

	public abstract TRuntimeContext getExtendRC(boolean blReload);

	/**
	 * Local debugging is offered only when the client debug manager is not in remote mode.
	 */
	public boolean supportLocalDebug() {
		return !ClientDebugMgr.getInstance().isRemote();
	}

	protected DebugEnvFactory createDebugEnvFactory() {
		return new JCodeEnvFactory_LJava();
	}

	@Override
	public DebugEnvFactory prepareDebugFactory() {
		// The environment is checked and rebuilt before the superclass prepares the debug factory;
		// a checked failure is rethrown as a runtime exception.
		try {
			EnvClientMgr.getInstance().checkAndRebuild();
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
		return super.prepareDebugFactory();
	}

	public RemoteLaunchIntf getDebugHostRMI() throws Exception {
		return dfcutil.getDfcIntf();
	}

	public String getSourceTile(String sourceKey) {
		return SourceKeyUtil.getKeyDesc(sourceKey);
	}

	/**
	 * Sets the compiler thread's context class loader so that classes resolve through the class
	 * loader dfcutil reports as valid.
	 */
	protected void OnInitCompilerThread() {
		Thread.currentThread().setContextClassLoader(dfcutil.getInstance().getValidClassLoader());
	}

	/**
	 * Resolves a name from a function, local-variable or expression info object, with variable
	 * names normalised through EnvVariable. It returns null for an empty name, an empty
	 * environment, an unknown variable or a failed lookup. "$op_time$" is answered locally from
	 * OpTime, but only after the environment check has passed.
	 */
	public String getPopupJavaDoc(Object obj) {
		String sLocalName = null;
		if (obj instanceof MvelFuncInfo) {
			MvelFuncInfo funcInfo = (MvelFuncInfo) obj;
			sLocalName = funcInfo._funcName;
		} else if (obj instanceof MvelLocalVarInfo) {
			MvelLocalVarInfo varInfo = (MvelLocalVarInfo) obj;
			sLocalName = EnvVariable.getVarNameFromParam(varInfo._varName);
		} else if (obj instanceof MvelExpressionInfo) {
			MvelExpressionInfo varInfo = (MvelExpressionInfo) obj;
			sLocalName = EnvVariable.getVarNameFromParam(varInfo._varName);
		}
		
		if (ToolUtilities.isStringEmpty(sLocalName)) {
			return null;
		}

		String sEnv = getEnv();
		if (ToolUtilities.isStringEmpty(sEnv)) {
			return null;
		}
		
		if( ToolUtilities.compareString(sLocalName, "$op_time$") == 0){
			return OpTime.getDoc();
		}

		try {
			EnvVariable var =  dfcutil.getDfcIntf().getEnvVar(sEnv, sLocalName);
			if (var == null) {
				return null;
			}
			return var.getDoc();
		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}
	}

	@Override
	public JToolBar initToolbar() {
		// The combo must exist before the superclass toolbar is built so that it can be inserted
		// at index 0, the leftmost slot.
		initAgentCmbox();// 远程代理
		JToolBar toolBar = super.initToolbar();
		toolBar.add(jCmb_Agent, 0);
		return toolBar;
	}

	public void setCode(String sSourceKey, String sCode) {
		setCode(sSourceKey, sCode, false);
	}

	@Override
	public void setCode(String sSourceKey, String sCode, boolean isUpdateData) {
		super.setCode(sSourceKey, sCode, isUpdateData);

		// A TreeMap keeps the reserved names sorted. Only names from getInputExtendClass are
		// considered: "$ALL_ENV$" or the "$ENV_" prefix get the dark red colour, while
		// "$PSM$"/"$PSM_" and "$MOD$"/"$MOD_" share the teal one. For example "$ENV_HOME" is
		// coloured and "$RC$" gets no entry.
		Map<String, Long> mapReserve = new TreeMap<String, Long>();

		long envColor = HighlightStatus.getReserveStatus(new Color(140, 0, 20), false, false);
		long psmColor = HighlightStatus.getReserveStatus(new Color(0, 100, 90), false, false);
		Map<String,Class> extClass = getInputExtendClass();
		if (extClass != null) {
			for (Map.Entry<String, Class> entry : extClass.entrySet()) {
				String sAttName = entry.getKey();
				if (sAttName.equals("$ALL_ENV$") || sAttName.startsWith("$ENV_")) {
					mapReserve.put(sAttName, envColor);
					continue;
				}
				if (sAttName.startsWith("$PSM_") || sAttName.equals("$PSM$")) {
					mapReserve.put(sAttName, psmColor);
					continue;
				}

				if (sAttName.startsWith("$MOD_") || sAttName.equals("$MOD$")) {
					mapReserve.put(sAttName, psmColor);
					continue;
				}
			}
		}
		jCodePanel.setReservedWords(mapReserve);
	}

	@Override
	public void clearOutput() {
		super.clearOutput();
		// Besides the internal console, a sync GUI event keyed by the source key is fired so that
		// an external debug console is cleared too.
		dfcutil.fireSyncGuiEvent("CLEAR_DEBUG_CONSOLE", getSourceKey());
	}

	@Override
	public void printOutput(String msg, int iMsgType) {
		// With internal output the superclass prints the message; otherwise it is only forwarded
		// as an event and is not printed here.
		if (isOutputInternal()) {
			super.printOutput(msg, iMsgType);
		} else {
			// 说明输出内容，哪怕是本地，都在交由远程程序处理了
			dfcutil.fireSyncGuiEvent("PRINT_DEBUG_CONSOLE", getSourceKey(), msg, iMsgType, false);
		}
	}
	
	/**
	 * Empty body; nothing happens on a remote launch unless a subclass overrides it.
	 */
	public void OnRemoteLaunch(){
	}
}
