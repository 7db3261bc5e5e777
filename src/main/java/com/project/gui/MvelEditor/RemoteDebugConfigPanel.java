package com.project.gui.MvelEditor;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.mvel2.RemoteDebug.MvelRemoteDebugHost;

/**
 * Asks for the host and port of a remote debug server (by default where the debug host listens).
 */
@SuppressWarnings("serial")
public class RemoteDebugConfigPanel extends JPanel {
	protected final JTextField jTxt_IP = new JTextField("127.0.0.1", 15);
	protected final JSpinner jSpin_Port = new JSpinner(new SpinnerNumberModel(MvelRemoteDebugHost.DEFAULT_DEBUG_PORT, 1, 65535, 1));

	/** @param owner the client that opens the panel (unused beyond identification) */
	public RemoteDebugConfigPanel(Object owner) {
		super(new GridLayout(2, 2, 4, 4));
		add(new JLabel("IP"));
		add(jTxt_IP);
		add(new JLabel("Port"));
		add(jSpin_Port);
	}

	public String getIP() {
		return jTxt_IP.getText().trim();
	}

	public int getPort() {
		return ((Number) jSpin_Port.getValue()).intValue();
	}
}
