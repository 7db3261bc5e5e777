/*
 * Provides a tabbed Swing form for viewing and editing one SshAgentMO agent definition. showData
 * keeps the given object and copies its values into the widgets through setDeamonData.
 * getAgentMoFrmGui clones that kept object, overwrites the clone from the widgets, and validates
 * it, so showData must first receive a non-null object. Checkbox listeners and the agent-type
 * combo switch SSH fields, the debug port and the Flow Center tab on and off. The tool buttons all
 * report to this panel's actionPerformed, which routes each click to a handler and shows any
 * exception in an error dialog.
 */
package com.telrito.dfc.gui.sshAgent;

import com.telrito.client.util.IPTextField;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoEditorIntf;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_Integer;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

/**
 * Acts as the ActionListener for the tool buttons built below, and as the MoEditorIntf editor
 * whose getDataFromGui hands back an edited copy of the agent.
 */
public class SshAgentEditorPanel extends JPanel implements ActionListener, MoEditorIntf {
	/**
	 * Object last passed to showData; getAgentMoFrmGui clones it, so it must be non-null before
	 * reading the form back.
	 */
	SshAgentMO mo=null;
	
	/**
	 * Field initializers run before this body, so every widget already exists when jbInit lays
	 * them out.
	 */
	public SshAgentEditorPanel() {
		jbInit();
	}
	
	JTabbedPane	jTab_Main=new JTabbedPane();
	JTextField	jTxt_Name=new JTextField();
	JCheckBox	jChk_isLocalHost=new JCheckBox(dfcutil.getString("Is Local Host"));
	IPTextField	jTxt_IP=new IPTextField();
	/**
	 * These default texts stay visible only until showData overwrites them from the agent.
	 */
	JTextField	jTxt_Port=new JTextField("1077");
	JTextField	jTxt_RestrictPort=new JTextField();
	JTextField	jTxt_NioPort=new JTextField("8088");

	JCheckBox	jChk_ForceBindRmiAddress=new JCheckBox(dfcutil.getString("Force bind RMI address"));
	
	JCheckBox	jChk_deployBySsh=new JCheckBox(dfcutil.getString("Deploy with SSH"));
	JTextField	jTxt_User=new JTextField("User");
	JPasswordField	jTxt_Pwd=new JPasswordField();
	JTextField	jTxt_SshPort=new JTextField("22");
	JTextField	jTxt_DstPath=new JTextField(SshAgentMO.DEFAULT_TARGET_PATH);
	JTextField	jTxt_JdkPath=new JTextField("/usr/java");
	JTextField	jTxt_ConnectTimeOut=new JTextField("1");
	JTextField_Search jTxt_CenterIpList=new JTextField_Search();
	JCheckBox jChk_AutoRestartRebuild=new JCheckBox(dfcutil.getString("Auto Restart Rebuild Agent"));
	/**
	 * jbInit gives this field a validation range starting at 50; the minimum-memory field gets no
	 * such call.
	 */
	JTextField_Integer jTxt_MaxMem=new JTextField_Integer("2000");
	JTextField_Integer jTxt_MinMem=new JTextField_Integer("500");
	JCheckBox jChk_isOnline=new JCheckBox(dfcutil.getString("Set Online"));
	JCheckBox jChk_isDebug=new JCheckBox(dfcutil.getString("Set Debug"));
	JTextField jTxt_DebugPort=new JTextField("13011");
	
	JTextField	jTxt_DownloadPath=new JTextField();
	JCheckBox	jChk_EnableLocalDB=new JCheckBox(dfcutil.getString("Enable Local Status DB"));
	JComboBox	jCmb_AppType=new JComboBox();
	JCheckBox	jChk_UseAuthorizedFile=new JCheckBox(dfcutil.getString("Use Authorized File"));	
	JTextArea	jTxt_AuthKey=new JTextArea();
	/**
	 * Passing this makes the button's clicks arrive at actionPerformed.
	 */
	JButton jBtn_ImportKeyFile=GuiUtil.createToolButton("folder.png", dfcutil.getString("Import Authorized File"), this);
	
	/**
	 * Placed in a tab only while the agent type is Flow Center, but showData fills it and
	 * getAgentMoFrmGui reads it whatever the type.
	 */
	FlowCenterConfigPanel jFlowCenterPanel=new FlowCenterConfigPanel();
	/**
	 * Shown as a tab only in debug mode, yet showData still loads the agent's extended config into
	 * it.
	 */
	AgentPropertyPanel jExtConfPanel=new AgentPropertyPanel();
	
	// Shows only the name "startup.sh" while holding the full script text
	class TextWithContent extends JTextField{
		/**
		 * Full script text; the visible field text is only a fixed label derived from it.
		 */
		String _content="";
		public void setContent(String sText){
			_content=sText;
			updateLabel();
		}
		/**
		 * Refreshes the label before returning, so the shown text always matches what is returned.
		 */
		public String getContent(){
			updateLabel();
			return _content;
		}
		/**
		 * Empty content gives a blank field; any other content shows the fixed name, never the
		 * script itself.
		 */
		protected void updateLabel(){
			if(ToolUtilities.isStringEmpty(_content))
				setText("");
			else
				setText("startup.sh");
		}
	}
	/**
	 * Read-only display; its content changes only through the edit, import and clear buttons or
	 * showData.
	 */
	TextWithContent jTxt_ShowStartupSh=new TextWithContent();
	
	JButton jBtn_EditStartupSh=GuiUtil.createToolButton("modify.png", dfcutil.getString("Edit Startup Shell"), this);
	JButton jBtn_ImportStartupSh=GuiUtil.createToolButton("folder.png", dfcutil.getString("Import Startup Shell"), this);
	JButton jBtn_ClearStartupSh=GuiUtil.createToolButton("remove.png", dfcutil.getString("Clear Startup Shell"), this);
	
	/**
	 * Both boxes are built in jbInit and become the Basic Config and SSH Config tabs.
	 */
	Box mainBox=null;
	Box sshBox=null;
	
	public void jbInit(){
		mainBox= Box.createVerticalBox();
		// Shared width for the right-aligned labels so the input columns line up.
		int iw=115;
		mainBox.add(MBox.VStrut(15));
		mainBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("Select Agent Type")+" : ",iw),jCmb_AppType
				,MBox.HStrut(15)}));
				
		mainBox.add(MBox.VStrut(15));
		mainBox.add(MBox.VSeperator());
		// Items are added before the combo's ActionListener is attached at the end of jbInit, so
		// selecting the first item here does not add the Flow Center tab.
		jCmb_AppType.addItem(new KeyValuePair("Traditional",dfcutil.getString("Traditional Agent")));
		jCmb_AppType.addItem(new KeyValuePair("Streaming",dfcutil.getString("Streaming Agent")));
		jCmb_AppType.addItem(new KeyValuePair("FlowCenter",dfcutil.getString("FlowCenter Agent")));
		
		mainBox.add(MBox.VStrut(15));
		mainBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("Name")+" : ",iw),jTxt_Name
				,MBox.HStrut(15)}));
		
		mainBox.add(MBox.VStrut(5));		
		mainBox.add(MBox.createHBar(22, new Component[]{
				jChk_isLocalHost,MBox.HStrut(15)}));
						
		mainBox.add(MBox.VStrut(5));		
		mainBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("IP")+" : ",iw)
				,jTxt_IP
				,MBox.HStrut(15)
				,jChk_ForceBindRmiAddress
				,MBox.HStrut(15)
				}));

		mainBox.add(MBox.VStrut(5));		
		mainBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("Port")+" : ",iw)
				,jTxt_Port
				,MBox.HStrut(5)
				,new GuiUtil.RightLabel(dfcutil.getString("Restrict Port")+" : ",iw)
				,jTxt_RestrictPort				
				,MBox.HStrut(5)
				,new GuiUtil.RightLabel(dfcutil.getString("NIO Port")+" : ",120)
				,jTxt_NioPort
				
				,MBox.HStrut(15)
				}));
		
		// JVM参数
		mainBox.add(MBox.VStrut(8));
		// Gives maximum memory a range from 50 up to Long.MAX_VALUE.
		jTxt_MaxMem.setValidate(false, 50, Long.MAX_VALUE);
		mainBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("Max Mem")+" : ",iw)
				,jTxt_MaxMem
				,new JLabel(" MB")
				,MBox.HStrut(15)
				,new GuiUtil.RightLabel(dfcutil.getString("Min Mem")+" : ",iw)
				,jTxt_MinMem
				,new JLabel(" MB")
				,MBox.HStrut(15)
				}));

		mainBox.add(MBox.VStrut(8));
		jTxt_CenterIpList.setHintText(dfcutil.getString("Enter fixed IP(List) for center server. To support agent call back."));
		mainBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("Center Fix IP")+" : ",iw)
				,jTxt_CenterIpList						
				,MBox.HStrut(15)
				}));
		
		
		mainBox.add(MBox.VStrut(8));
		mainBox.add(MBox.VSeperator());
		
		mainBox.add(MBox.VStrut(8));
		mainBox.add(MBox.createHBar(22, new Component[]{
				new JLabel(GuiResource.getIcon("dfc/monitor.png"))
				,MBox.HStrut(2)
				,jChk_AutoRestartRebuild
				,MBox.HStrut(15)
				}));
		
		mainBox.add(MBox.VStrut(8));		
		mainBox.add(MBox.createHBar(22, new Component[]{
				new JLabel(GuiResource.getIcon("dfc/db.png"))
				,MBox.HStrut(2)
				,jChk_EnableLocalDB
				,MBox.HStrut(15)
				}));
				
		mainBox.add(MBox.VStrut(5));		
		mainBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("Agent Download Path")+" : ",iw)
				,jTxt_DownloadPath				
				,MBox.HStrut(15)
				}));
		
		mainBox.add(MBox.VStrut(5));		
		mainBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("Customize Startup Shell")+" : ",iw)
				,jTxt_ShowStartupSh				
				,MBox.HStrut(1)				
				,jBtn_EditStartupSh
				,jBtn_ImportStartupSh
				,jBtn_ClearStartupSh
				
				,MBox.HStrut(15)
				}));
		
		mainBox.add(MBox.VStrut(8));
		mainBox.add(MBox.VSeperator());
		
		mainBox.add(MBox.VStrut(8));
		mainBox.add(MBox.createHBar(22, new Component[]{
				new JLabel(GuiResource.getIcon("dfc/auto_run.png"))
				,MBox.HStrut(2)
				,jChk_isOnline
				,MBox.HStrut(15)
				}));
		
		mainBox.add(MBox.VStrut(8));
		mainBox.add(MBox.createHBar(22, new Component[]{
				new JLabel(GuiResource.getIcon("dfc/debug_at.png"))
				,MBox.HStrut(2)
				,jChk_isDebug
				,MBox.HStrut(15)
				}));
		
		mainBox.add(MBox.VStrut(5));
		mainBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("Debug Port")+" : ",iw),jTxt_DebugPort
				,MBox.HStrut(15)
				}));
		
		mainBox.add(MBox.VStrut(5));		
		
		
		
		// Second tab: SSH deployment settings, whose editability follows the local-host and SSH
		// checkboxes.
		sshBox= Box.createVerticalBox();
		sshBox.add(MBox.createHBar(22, new Component[]{
				jChk_deployBySsh
				,MBox.HStrut(15)
				}));
				
		sshBox.add(MBox.VStrut(5));		
		sshBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("User")+" : ",iw)
				,jTxt_User
				,MBox.HStrut(15)
				}));
		sshBox.add(MBox.VStrut(5));
		
		sshBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("Password")+" : ",iw)
				,jTxt_Pwd
				,MBox.HStrut(15)
				}));
		sshBox.add(MBox.VStrut(5));

		sshBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("SSH Port")+" : ",iw)
				,jTxt_SshPort
				,MBox.HStrut(15)
				}));
		sshBox.add(MBox.VStrut(5));
		
		sshBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("Destination Path")+" : ",iw)
				,jTxt_DstPath
				,MBox.HStrut(15)
				}));
		sshBox.add(MBox.VStrut(5));
		
		sshBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("JDK Path")+" : ",iw)
				,jTxt_JdkPath
				,MBox.HStrut(15)
				}));
		sshBox.add(MBox.VStrut(5));
		
		sshBox.add(MBox.createHBar(22, new Component[]{
				new GuiUtil.RightLabel(dfcutil.getString("SSH Connect TimeOut")+" : ",iw)
				,jTxt_ConnectTimeOut
				,MBox.HStrut(15)
				}));
		sshBox.add(MBox.VStrut(5));
		sshBox.add(MBox.VSeperator());
		sshBox.add(MBox.VStrut(2));
		
		// SSH Key file box
		sshBox.add(MBox.createHBar(22, new Component[]{
				jChk_UseAuthorizedFile
				,MBox.HGlue()
				,jBtn_ImportKeyFile
				}));
		// The key text area sits in a scroll pane and wraps lines, since pasted or imported keys
		// can be long.
		sshBox.add(new JScrollPane(jTxt_AuthKey));
		jTxt_AuthKey.setLineWrap(true);
		
		jTxt_ShowStartupSh.setEditable(false);		
		
		jTab_Main.addTab(dfcutil.getString("Basic Config"), mainBox);
		jTab_Main.addTab(dfcutil.getString("SSH Config"), GuiResource.getIcon("dfc/ssh.png"), sshBox);
		// The advanced tab exists only when the tool runs in debug mode.
		if(ToolUtilities.isDebug())
			jTab_Main.addTab(dfcutil.getString("Advance Config"), GuiResource.getIcon("dfc/setup.png"), jExtConfPanel);

		
		// A 1x1 grid makes the tab pane fill the whole panel.
		setLayout(new GridLayout(1,1));
		add(jTab_Main);
		setPreferredSize(new Dimension(520, 520));
		
		// Choosing Flow Center clears the online checkbox and shows the Flow Center tab;
		// JTabbedPane.addTab on a component already present moves it rather than duplicating it.
		// Any other type removes the tab, which does nothing if it is absent.
		jCmb_AppType.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String appType=(String)GuiUtil.getComboValue(jCmb_AppType);
				if(SshAgentMO.isAppFlowCenter(appType)){
					jChk_isOnline.setSelected(false);
					jTab_Main.addTab(dfcutil.getString("Flow Center"), GuiResource.getIcon("dfc/flow_center.png"), jFlowCenterPanel);
				}else{
					jTab_Main.remove(jFlowCenterPanel);
				}
			}
		});

		jChk_isLocalHost.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnCheckboxNative();
			}
		});

		jChk_deployBySsh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnCheckboxSsh();
			}
		});
		
		jChk_isDebug.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnCheckboxDebug();
			}
		});
		
		// Initial state: debug off, so the debug port is disabled and online is checked.
		enableDebug(false);
	}
	
	/**
	 * Local host disables the SSH checkbox and SSH fields. Unchecking re-enables the fields even
	 * when Deploy with SSH is unchecked, so the order in which handlers run decides the final
	 * state.
	 */
	public void OnCheckboxNative() {
		if(jChk_isLocalHost.isSelected()){
			jChk_deployBySsh.setEnabled(false);
			enableSshConfig(false);
		}else{
			jChk_deployBySsh.setEnabled(true);
			enableSshConfig(true);
		}
	}
	
	public void OnCheckboxSsh() {
		boolean sshEn=jChk_deployBySsh.isSelected();
		enableSshConfig(sshEn);
	}
	
	/**
	 * Text inputs use setEditable, so their text stays readable and selectable; the checkbox and
	 * button use setEnabled.
	 */
	public void enableSshConfig(boolean enable) {
		jTxt_User		.setEditable(enable);
		jTxt_Pwd		.setEditable(enable);
		jTxt_SshPort	.setEditable(enable);
		jTxt_DstPath	.setEditable(enable);
		jTxt_JdkPath	.setEditable(enable);
		jTxt_ConnectTimeOut.setEditable(enable);
		jChk_UseAuthorizedFile.setEnabled(enable);
		jBtn_ImportKeyFile		.setEnabled(enable);
		jTxt_AuthKey		.setEditable(enable);
	}
	
	public void OnCheckboxDebug() {
		boolean isDebug=jChk_isDebug.isSelected();
		enableDebug(isDebug);
	}
	
	// 设置调试模式
	public void enableDebug(boolean isDebug) {
		jChk_isOnline.setSelected(!isDebug);
		jTxt_DebugPort.setEnabled(isDebug);
	}
	
	/**
	 * Empty; the upgrade action does nothing in this panel.
	 */
	protected void OnBtnUpgrade(){
	}
	
	/**
	 * Copies every agent value into the widgets, then reruns the checkbox handlers to set
	 * editability.
	 */
	protected void setDeamonData(SshAgentMO data)throws Exception{
		jTxt_Name			.setText(data.getName());
		jTxt_IP				.setText(data.getIPAddr());
		jTxt_Port			.setText(""+data.getRmiPort());
		jTxt_RestrictPort	.setText(""+data.getRestrictPort());
		jTxt_NioPort		.setText(""+data.getNioPort());
		jTxt_CenterIpList	.setText(data.getCenterServerIpList());
		jChk_ForceBindRmiAddress.setSelected(data.isForceBindRmiAddress());
		jChk_EnableLocalDB	.setSelected(data.isEnableLocalDB());
		jTxt_DownloadPath	.setText(data.getDownloadPath());
		jChk_AutoRestartRebuild.setSelected(data.isAutoRestartRebuild());
		jTxt_MaxMem			.setText(""+data.getMaxMem());
		jTxt_MinMem			.setText(""+data.getMinMem());
		
		jTxt_User	.setText(data.getSshUser());
		jTxt_Pwd	.setText(data.getSshPwd());
		jTxt_SshPort.setText(""+data.getSshPort());
		jTxt_DstPath.setText(data.getSshDspPath());
		jTxt_JdkPath.setText(data.getSshJdkPath());
		jTxt_ConnectTimeOut	.setText(""+data.getSshConnectTimeOut());
		jChk_deployBySsh.setSelected(data.isDeployBySsh());
		jChk_UseAuthorizedFile.setSelected(data.isUseKeyFile());
		jChk_isLocalHost.setSelected(data.isLocalHost());
		// A change of selection fires the combo listener, so loading a Flow Center agent adds its
		// tab and loading another type removes it.
		GuiUtil.setComboSelValue(jCmb_AppType, data.getApplication());
		jTxt_AuthKey.setText(data.getSshKeyFile());
		// Moves the caret to the start so long key text is shown from its first line.
		jTxt_AuthKey.select(0, 0);
		jTxt_ShowStartupSh.setContent(data.getStartShell());
		
		jChk_isDebug.setSelected(data.isDebug());
		jTxt_DebugPort.setText(""+data.getDebugPort());
		
		this.jFlowCenterPanel.showData(data);
		this.jExtConfPanel.showData(data.getExtendConfig());
		
		// SSH runs first and local host second, so a local-host agent ends with SSH fields locked
		// whatever its SSH flag. The debug handler forces online to the opposite of debug, so the
		// saved online flag is restored afterwards.
		OnCheckboxSsh();
		OnCheckboxNative();
		OnCheckboxDebug();
		jChk_isOnline.setSelected(data.isOnline());
	}
	
	/**
	 * Keeps even a null object, but for null leaves the widgets showing their previous values.
	 */
	public void showData(SshAgentMO dmn)throws Exception{
		mo=dmn;
		if (dmn==null) return;
		
		setDeamonData(dmn);
	}
	
	/**
	 * Works on a clone, so the object given to showData is untouched unless the caller stores the
	 * result; any failed check throws and no agent is returned.
	 */
	public SshAgentMO getAgentMoFrmGui()throws Exception{
		SshAgentMO agent=(SshAgentMO)mo.clone();
		
		// The RMI port is range-checked before any field is copied.
		ToolUtilities.verifyPortRange(ToolUtilities.getInteger(jTxt_Port.getText()));
		agent.setName(jTxt_Name.getText().trim());
		agent.setIPAddr(jTxt_IP.getText());
		agent.setIsLocalHost(jChk_isLocalHost.isSelected());
		agent.setRmiPort(ToolUtilities.getInteger(jTxt_Port.getText()));
		// An empty or unparsable restrict port falls back to the model default; the NIO port falls
		// back to -1 instead.
		agent.setRestrictPort(ToolUtilities.getInteger(jTxt_RestrictPort.getText(),SshAgentMO.DEFAULT_RMI_RESTRICT_PORT));
		agent.setNioPort(ToolUtilities.getInteger(jTxt_NioPort.getText(),-1));
		agent.setForceBindRmiAddress(jChk_ForceBindRmiAddress.isSelected());
		agent.setCenterServerIpList(jTxt_CenterIpList.getText());
		agent.setEnableLocalDB(jChk_EnableLocalDB.isSelected());
		agent.setDownloadPath(jTxt_DownloadPath.getText());
		agent.setAutoRestartRebuild(jChk_AutoRestartRebuild.isSelected());
		agent.setMaxMem(jTxt_MaxMem.getValueInteger());
		agent.setMinMem(jTxt_MinMem.getValueInteger());
		
		String appType=(String)GuiUtil.getComboValue(jCmb_AppType);
		agent.setApplication(appType);
		
		agent.setDeployBySsh(jChk_deployBySsh.isSelected());
		agent.setSshUser(jTxt_User.getText());
		agent.setSshDstPath(jTxt_DstPath.getText());
		// getPassword returns a char array, turned into a String for the model.
		agent.setSshPwd(new String(jTxt_Pwd.getPassword()));
		agent.setSshPort(ToolUtilities.getInteger(jTxt_SshPort.getText()));
		agent.setSshJdkPath(jTxt_JdkPath.getText());
		agent.setSshConnectTimeOut(ToolUtilities.getInteger(jTxt_ConnectTimeOut.getText()));
		// Both paths are checked only after they are set, so the checks see the values just typed.
		agent.verifyDstPathAbsolute();
		agent.verifyJdkPathAbsolute();
		
		agent.setUseKeyFile(jChk_UseAuthorizedFile.isSelected());
		agent.setSshKeyFile(jTxt_AuthKey.getText());
		agent.setStartShell(jTxt_ShowStartupSh.getContent());
		
		agent.setOnline(jChk_isOnline.isSelected());
		agent.setIsDebug(jChk_isDebug.isSelected());
		agent.setDebugPort(ToolUtilities.getInteger(jTxt_DebugPort.getText()));
		
		// The Flow Center panel may return a different object, so the result replaces agent before
		// the final whole-object validation.
		agent=this.jFlowCenterPanel.getDataFromGui(agent);
		SshAgentMO.validatAgentMo(agent);
		return agent;
	}
	
	@Override
	public ManagedData getDataFromGui() throws Exception {
		return getAgentMoFrmGui();
	}
	
	/**
	 * Replaces the key text with the full contents of one chosen file; cancelling leaves the text
	 * as it was.
	 */
	public void OnBtnImportAuthFile()throws IOException{
		// 导入授权文件内容
		JFileChooser flChsr=new JFileChooser();
		if (GuiUtil.getLastFolder()!=null){
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}		
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		// 0 is JFileChooser.APPROVE_OPTION; cancel and error both return early.
		if (0!=flChsr.showOpenDialog(this)) return;

		File selFile=flChsr.getSelectedFile();
		if (selFile==null) return;
		// Remembers the folder so the next chooser, here or in the startup-shell import, opens
		// there.
		GuiUtil.setLastFolder(selFile);
		jTxt_AuthKey.setText(new String(ToolUtilities.readFile(selFile.getAbsolutePath())));
	}
	
	public void OnBtnImportStartupShell()throws IOException{
		// Directories stay visible so the user can browse; among files only one named exactly
		// startup.sh is offered.
		FileFilter filter=new FileFilter(){
			@Override
			public String getDescription() {return "startup.sh";}
			@Override
			public boolean accept(File f) {
				if (f==null)return false;
				if (f.isDirectory())return true;
				return ToolUtilities.isStringEqual(f.getName(), "startup.sh");
			}};
			
		JFileChooser flChsr=new JFileChooser();
		if (GuiUtil.getLastFolder()!=null){
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}		
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setFileFilter(filter);
		flChsr.setMultiSelectionEnabled(false);
		if (0!=flChsr.showOpenDialog(this)) return;

		File selFile=flChsr.getSelectedFile();
		if (selFile==null) return;
		GuiUtil.setLastFolder(selFile);

		// The whole file becomes the script content, and the field then shows just the fixed
		// label.
		String shell=new String(ToolUtilities.readFile(selFile.getAbsolutePath()));
		jTxt_ShowStartupSh.setContent(shell);
	}
	
	public void OnBtnClearStartupSh() {
		// Empty content blanks the display field, and getAgentMoFrmGui then stores an empty start
		// shell.
		jTxt_ShowStartupSh.setContent("");
	}
	
	/**
	 * Opens the current script in an 800x640 text area inside a modal dialog for free editing.
	 */
	public void OnBtnEditStartupSh() {
		JTextArea area=new JTextArea();
		area.setText(jTxt_ShowStartupSh.getContent());
		
		// 创建编辑页面
		GuiUtil.JSimpleDialog dlg=GuiUtil.createSimpleDialog(new JScrollPane(area), this,dfcutil.getInstance(), false);
		dlg.setPreferredSize(new Dimension(800,640));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// A false result means the dialog was dismissed, so edits in the area are dropped and the
		// old script stays.
		if(!dlg.showModel(true))
			return;
		jTxt_ShowStartupSh.setContent(area.getText());
	}
	
	/**
	 * Routes each click by comparing the event source with the four tool buttons; other sources
	 * are ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource()==jBtn_ImportKeyFile){
				OnBtnImportAuthFile();
			}else if (e.getSource()==jBtn_EditStartupSh){
				OnBtnEditStartupSh();
			}else if (e.getSource()==jBtn_ImportStartupSh){
				OnBtnImportStartupShell();
			}else if (e.getSource()==jBtn_ClearStartupSh){
				OnBtnClearStartupSh();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

}
