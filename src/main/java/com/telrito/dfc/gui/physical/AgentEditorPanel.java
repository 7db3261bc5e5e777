/*
 * Edits one agent's name, IP address and port in a small form. showData stores the agent and
 * copies its values into the fields. getAgentMoFrmGui, also reached through getDataFromGui, starts
 * from mo.clone(), applies the edited values, checks the port range first and runs
 * AgentMO.validatAgentMo last. OnBtnUpgrade asks the DFC interface to upgrade the held agent and
 * reports the returned version.
 */
package com.telrito.dfc.gui.physical;

import com.telrito.client.util.IPTextField;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modeldef.com.telrito.dfc.physical.AgentMO;

public class AgentEditorPanel extends JPanel implements MoEditorIntf {
    /**
     * Agent last passed to showData. It is the base for getAgentMoFrmGui and the target of
     * OnBtnUpgrade, so both need a non-null agent shown first.
     */
    AgentMO mo = null;

    JTextField jTxt_Name = new JTextField();
    IPTextField jTxt_IP = new IPTextField();
    /**
     * Holds 1077 until setDeamonData overwrites it with the agent's RMI port.
     */
    JTextField jTxt_Port = new JTextField("1077");

    public AgentEditorPanel() {
        jbInit();
    }

    public void jbInit() {
        Box mainBox = Box.createVerticalBox();
        mainBox.add(MBox.VStrut(15));
        mainBox.add(MBox.createHBar(22, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Name") + " : ", 60), jTxt_Name, MBox.HStrut(15),}));
        mainBox.add(MBox.VStrut(5));
        mainBox.add(MBox.createHBar(22, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("IP") + " : ", 60), jTxt_IP, MBox.HStrut(15),}));
        mainBox.add(MBox.VStrut(5));
        mainBox.add(MBox.createHBar(22, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Port") + " : ", 60), jTxt_Port, MBox.HStrut(15),}));
        mainBox.add(MBox.VStrut(5));
        setLayout(new java.awt.GridLayout(1, 1));
        add(mainBox);
        setPreferredSize(new Dimension(220, 100));
    }

    /**
     * The wait cursor is reset in finally, so it returns to default after both the success message
     * and the error dialog.
     */
    protected void OnBtnUpgrade() {
        GuiUtil.setCursor(this, Cursor.WAIT_CURSOR);
        try {
            String sNewVersion = dfcutil.getDfcIntf().upgradeAgent(mo, false);
            JOptionPane.showMessageDialog(this, dfcutil.getString("Upgrade successfully!") + "\n" + dfcutil.getString("New Version") + " : " + sNewVersion);
        } catch (Exception exp) {
            DetailErrorMsg.showError(exp);
            return;
        } finally {
            GuiUtil.setCursor(this, Cursor.DEFAULT_CURSOR);
        }
    }

    protected void setDeamonData(AgentMO data) {
        jTxt_Name.setText(data.getName());
        jTxt_IP.setText(data.getIPAddr());
        jTxt_Port.setText("" + data.getRmiPort());
    }

    public void showData(AgentMO dmn) {
        // mo is set before the null check, so a null argument clears the held agent but leaves the
        // fields showing their previous text.
        mo = dmn;
        if (dmn == null) return;
        setDeamonData(dmn);
    }

    public AgentMO getAgentMoFrmGui() throws Exception {
        AgentMO agent = (AgentMO) mo.clone();
        // The port text is parsed here only to check its range, and again below to set the port. A
        // bad port therefore fails before any field is applied to the new agent.
        ToolUtilities.verifyPortRange(ToolUtilities.getInteger(jTxt_Port.getText()));
        agent.setName(jTxt_Name.getText().trim());
        agent.setIPAddr(jTxt_IP.getText());
        agent.setRmiPort(ToolUtilities.getInteger(jTxt_Port.getText()));
        AgentMO.validatAgentMo(agent);
        return agent;
    }

    @Override
    public ManagedData getDataFromGui() throws Exception {
        return getAgentMoFrmGui();
    }
}
