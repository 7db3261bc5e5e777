/*
 * Edits the micro-service settings of an SshAgentMO: a master switch, a ZooKeeper address, a
 * service-provider flag, an HTTP port, a track database connection and an external server URL.
 * jbInit builds the layout once and wires two listeners. showData copies an agent into the
 * controls, and getData copies them back into the same object. The master checkbox drives
 * updateTotalEnable, which switches the dependent controls on or off. The track checkbox
 * separately toggles editing of the four track database fields.
 */
package com.telrito.dfc.gui.sshAgent;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.ms.tool.CmnUtil;
import com.project.gui.common.ActionAdapter;
import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_Integer;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class AgentMicroServicePanel extends JPanel {
	/**
	 * Field initializers run before this body, so every control already exists when jbInit lays
	 * them out.
	 */
	public AgentMicroServicePanel() {
		jbInit();
	}

	public JCheckBox jChk_Enable = new JCheckBox(dfcutil.getString("Enable Supporting Micro Service"));
	public JCheckBox jChk_ProvideService = new JCheckBox(dfcutil.getString("Service Provider"));
	public JTextField_Search jTxt_ZkAddr = new JTextField_Search();
	
	public JCheckBox jChk_EnableHttp = new JCheckBox(dfcutil.getString("Provide Http Service"));
	public JTextField_Integer jTxt_HttpPort = new JTextField_Integer("10080");
	public JTextField_Integer jTxt_HttpShutdownPort = new JTextField_Integer("10081");
	
	public JCheckBox jChk_EnableTrack = new JCheckBox(dfcutil.getString("Provide Track Service"));
	public Box jBoxTrackBox = Box.createVerticalBox();
		public JTextField jTxt_TrackDbDriver = new JTextField();
		public JTextField jTxt_TrackDbUrl = new JTextField();
		public JTextField jTxt_TrackDbUser = new JTextField();
		public JPasswordField jTxt_TrackDbPwd = new JPasswordField();
		
	public JTextField_Search jTxt_ExtServerUrl= new JTextField_Search();
	
	public void jbInit() {
		// Failures while loading the icon, the default ZooKeeper address or the hint texts are
		// only printed, so the panel is still built without them.
		try {
			jTxt_ZkAddr.setIcon(GuiResource.getIcon("modify_trans.png").getImage());
			// Seeds the field with the global default address, which showData keeps when the agent
			// has no address of its own.
			jTxt_ZkAddr.setText(dfcutil.getDfcIntf().getMsZkAddr());
			jTxt_ExtServerUrl.setHintText(dfcutil.getString("Bind External Server URL"));
			jTxt_ExtServerUrl.setToolTipText(ToolUtilities.textToHtml(dfcutil.getString("To Contact External Server")));
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		Box mainBox = Box.createVerticalBox();

		mainBox.add(
				MBox.createHBar(22,jChk_Enable,
						MBox.HStrut(75)));
		mainBox.add(MBox.VStrut(5));
		mainBox.add(MBox.VSeperator());
		mainBox.add(MBox.VStrut(5));
		
		Box subBox = Box.createVerticalBox();
		subBox.add(MBox.createHBar(22,new JLabel(GuiResource.getIcon("dfc/zk.png")),MBox.HStrut(5),
				new GuiUtil.LeftLabel(dfcutil.getString("Zookeeper Address")+" : ",120),jTxt_ZkAddr,MBox.HStrut(5)));
		subBox.add(MBox.VStrut(20));
		subBox.add(MBox.VSeperator());
		subBox.add(MBox.VStrut(10));
		
		subBox.add(MBox.createHBar(22,new JLabel(GuiResource.getIcon("service.png")),MBox.HStrut(5),jChk_ProvideService,MBox.HStrut(5)));
		subBox.add(MBox.VStrut(20));
		subBox.add(MBox.createHBar(22,new JLabel(GuiResource.getIcon("dfc/internet.png")),MBox.HStrut(5),jChk_EnableHttp,MBox.HStrut(5),
				jTxt_HttpPort,MBox.HStrut(5)));
		subBox.add(MBox.VStrut(20));
		subBox.add(MBox.createHBar(22,new JLabel(GuiResource.getIcon("dfc/track.png")),MBox.HStrut(5),jChk_EnableTrack,MBox.HStrut(5)));
		// The track fields sit in their own box behind a 20-pixel strut, so they appear indented
		// under the track checkbox.
		jBoxTrackBox.add(MBox.createHBar(22,MBox.HStrut(20),
				GuiUtil.RightLabel.build(dfcutil.getString("DB Driver")+" : ",100),MBox.HStrut(10),jTxt_TrackDbDriver,MBox.HStrut(5)));
		jBoxTrackBox.add(MBox.createHBar(22,MBox.HStrut(20),
				GuiUtil.RightLabel.build(dfcutil.getString("DB URL")+" : ",100),MBox.HStrut(10),jTxt_TrackDbUrl,MBox.HStrut(5)));
		jBoxTrackBox.add(MBox.createHBar(22,MBox.HStrut(20),
				GuiUtil.RightLabel.build(dfcutil.getString("DB User")+" : ",100),MBox.HStrut(10),jTxt_TrackDbUser,MBox.HStrut(5)));
		jBoxTrackBox.add(MBox.createHBar(22,MBox.HStrut(20),
				GuiUtil.RightLabel.build(dfcutil.getString("DB Password")+" : ",100),MBox.HStrut(10),jTxt_TrackDbPwd,MBox.HStrut(5)));
		subBox.add(jBoxTrackBox);
		// Only a click on the track checkbox changes whether the four database fields can be
		// edited; updateTotalEnable leaves them as they are, and they start editable.
		jChk_EnableTrack.addActionListener(new ActionAdapter() {
			@Override
			public void OnAction(ActionEvent e) throws Exception {
				jTxt_TrackDbDriver.setEditable(jChk_EnableTrack.isSelected());
				jTxt_TrackDbUrl.setEditable(jChk_EnableTrack.isSelected());
				jTxt_TrackDbUser.setEditable(jChk_EnableTrack.isSelected());
				jTxt_TrackDbPwd.setEditable(jChk_EnableTrack.isSelected());
			}
		});
		
		subBox.add(MBox.VStrut(20));
		subBox.add(MBox.createHBar(22,new JLabel(GuiResource.getIcon("dfc/external.png")),MBox.HStrut(5),
				jTxt_ExtServerUrl,MBox.HStrut(5)));
		
		subBox.add(MBox.VStrut(25));
		subBox.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));
		mainBox.add(subBox);
		mainBox.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));
		jChk_Enable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateTotalEnable();
			}
		});
		// Runs once at build time so the dependent controls match the checkbox's initial
		// unselected state, and stay off until the user or showData selects it.
		updateTotalEnable();
		GuiUtil.setGridLayout(this, mainBox);
	}

	/**
	 * Applies the master switch to the provider checkbox, the ZooKeeper address, the HTTP controls
	 * and the external URL; with jChk_Enable cleared, for example, jTxt_HttpPort stays visible but
	 * cannot be typed into.
	 */
	public void updateTotalEnable() {
		boolean enable = jChk_Enable.isSelected();
		jChk_ProvideService.setEnabled(enable);
		jTxt_ZkAddr.setEditable(enable);
		
		jChk_EnableHttp.setEnabled(enable);
		jTxt_HttpPort.setEditable(enable);
		jTxt_HttpShutdownPort.setEditable(enable);
		
		jTxt_ExtServerUrl.setEditable(enable);
	}

	/**
	 * Copies the agent into the controls; the ports become text by string concatenation, so a port
	 * of 10080 shows as "10080".
	 */
	public void showData(SshAgentMO agent) throws Exception {
		jChk_Enable.setSelected(agent.isEnableMicroService());
		jChk_ProvideService.setSelected(agent.isProvideService());
		// An empty stored address leaves the field untouched, so the default set in jbInit stays
		// visible.
		if(!CmnUtil.isStringEmpty(agent.getZkAddr())) jTxt_ZkAddr.setText(agent.getZkAddr());
		
		jChk_EnableHttp.setSelected(agent.isEnableHttpService());
		jTxt_HttpPort.setText(""+agent.getHttpPort());
		jTxt_HttpShutdownPort.setText(""+agent.getHttpShutdownPort());
		jChk_EnableTrack.setSelected(!agent.isEnableTrackService());
		jChk_EnableTrack.setSelected(agent.isEnableTrackService());
		
		// Each track setting is read from the agent's extended config under a track.center.db.*
		// key, with the matching value of the shared track data source passed as the fallback.
		DBDataSourceIntf _dftDs = dfcutil.getDfcIntf().getMsTrackDB();
		jTxt_TrackDbDriver.setText(ToolUtilities.getString(agent.getExtendConfig("track.center.db.driver")
				,_dftDs.getDriverClass()));
		jTxt_TrackDbUrl.setText(ToolUtilities.getString(agent.getExtendConfig("track.center.db.url")
				,_dftDs.getUrl()));
		jTxt_TrackDbUser.setText(ToolUtilities.getString(agent.getExtendConfig("track.center.db.user")
				,_dftDs.getUserName()));
		jTxt_TrackDbPwd.setText(ToolUtilities.getString(agent.getExtendConfig("track.center.db.password")
				,_dftDs.getPassword()));
		
		jTxt_ExtServerUrl.setText(agent.getExternalServerUrl());
		// Needed because setSelected on jChk_Enable does not fire action listeners, so the enable
		// state would otherwise not follow the loaded value.
		updateTotalEnable();
	}

	/**
	 * Writes the controls into the given agent and returns that same object. The ports and the
	 * four track settings are written only when their feature is checked, so unchecking HTTP keeps
	 * the agent's previous port numbers rather than the field text.
	 */
	public SshAgentMO getData(SshAgentMO agent) throws Exception{
		agent.setEnableMicroService(jChk_Enable.isSelected());
		agent.setProvideService(jChk_ProvideService.isSelected());
		agent.setZkAddr(jTxt_ZkAddr.getText());
		agent.setEnableHttpService(jChk_EnableHttp.isSelected());
		if(agent.isEnableHttpService()) {
			agent.setHttpPort(jTxt_HttpPort.getValueInteger());
			agent.setHttpShutdownPort(jTxt_HttpShutdownPort.getValueInteger());
		}
		agent.setEnableTrackService(jChk_EnableTrack.isSelected());
		if(agent.isEnableTrackService()) {
			// Uses the same keys that showData reads, so saved values come back on the next load.
			agent.setExtendConfig("track.center.db.driver", jTxt_TrackDbDriver.getText());
			agent.setExtendConfig("track.center.db.url", jTxt_TrackDbUrl.getText());
			agent.setExtendConfig("track.center.db.user", jTxt_TrackDbUser.getText());
			agent.setExtendConfig("track.center.db.password", jTxt_TrackDbPwd.getText());
		}
		
		agent.setExternalServerUrl(jTxt_ExtServerUrl.getText());
		return agent;
	}
}
