package com.project.gui.MvelEditor;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.mvel2.RemoteDebug.MvelRemoteDebugHost;

import com.telrito.common.util.MppContext;

/**
 * Asks for the host and port of a remote debug server (by default the configured debug port).
 */
@SuppressWarnings("serial")
public class RemoteDebugConfigPanel extends JPanel {
	protected final JTextField jTxt_IP = new JTextField("127.0.0.1", 15);
	protected final JSpinner jSpin_Port = new JSpinner(new SpinnerNumberModel(
			MppContext.getInt("org.mvel.RemoteDebug.port", MvelRemoteDebugHost.DEFAULT_DEBUG_PORT), 1, 65535, 1));

	/** @param owner the client that opens the panel (not used) */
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
