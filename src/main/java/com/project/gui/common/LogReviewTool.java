/*
 * Lets a user fetch and read the tail of a file from a server over plain HTTP. Whenever the window
 * is shown, its three fields are filled from static last-used values. Pressing Load copies the
 * trimmed fields back into those statics, then readTail requests only the last TAIL_BYTES with a
 * Range header, and the text is shown with the caret at its end. A failed request is reported in
 * an error dialog, and the statics keep the entered address either way.
 */
package com.project.gui.common;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Shows the end of a server log file read over the server's HTTP port
 * (http://ip:port/file). The last address is kept for the next window.
 */
public class LogReviewTool extends JFrame {
	private static final long serialVersionUID = 1L;
	/** Bytes shown from the end of the file. */
	static final int TAIL_BYTES = 512 * 1024;

	/**
	 * Shared by every window of this class, so a new window opens on the address last loaded.
	 */
	public static String s_LastIP = "127.0.0.1";
	public static String s_LastPort = "";
	public static String s_LastRmtFile = "logs/mpp.log";
	/** Set once the last address was filled from the current server. */
	public static boolean blInitIP = false;

	protected JTextField jTxt_IP = new JTextField();
	protected JTextField jTxt_Port = new JTextField();
	protected JTextField jTxt_File = new JTextField();
	protected JTextArea jTxt_Log = new JTextArea();
	protected JButton jBtn_Load = new JButton();

	public LogReviewTool() {
		jBtn_Load.setText(getString("Load"));
		jTxt_Log.setEditable(false);
		jTxt_Log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(MBox.createHBar(26, MBox.HStrut(5), new GuiUtil.RightLabel(getString("IP") + " : "), jTxt_IP,
				MBox.HStrut(5), new GuiUtil.RightLabel(getString("Port") + " : "), jTxt_Port, MBox.HStrut(5),
				new GuiUtil.RightLabel(getString("File") + " : "), jTxt_File, MBox.HStrut(5), jBtn_Load, MBox.HStrut(5)),
				BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(jTxt_Log), BorderLayout.CENTER);
		jBtn_Load.addActionListener(e -> OnLoad());
		setSize(900, 600);
		GuiUtil.centerWindow(this);
	}

	/**
	 * Returns the key unchanged; every label is built through it, so a subclass can override it to
	 * change the texts.
	 */
	public String getString(String key) {
		return key;
	}

	@Override
	public void setVisible(boolean visible) {
		// Only on showing; hiding leaves the fields as typed.
		if (visible) {
			jTxt_IP.setText(s_LastIP);
			jTxt_Port.setText(s_LastPort);
			jTxt_File.setText(s_LastRmtFile);
		}
		super.setVisible(visible);
	}

	/** Reads the log's tail and shows it scrolled to the end. */
	public void OnLoad() {
		// Stored before the read, so the address is remembered even when loading fails.
		s_LastIP = jTxt_IP.getText().trim();
		s_LastPort = jTxt_Port.getText().trim();
		s_LastRmtFile = jTxt_File.getText().trim();
		try {
			jTxt_Log.setText(readTail(s_LastIP, s_LastPort, s_LastRmtFile));
			// Moving the caret to the document's end scrolls the area to the newest lines.
			jTxt_Log.setCaretPosition(jTxt_Log.getDocument().getLength());
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	static String readTail(String ip, String port, String file) throws Exception {
		// Backslashes become slashes and one leading slash is dropped, so \logs\x.log gives the
		// path /logs/x.log after the port.
		URL url = new URL("http://" + ip + ":" + port + "/" + file.replace('\\', '/').replaceFirst("^/", ""));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(30000);
		// Asks for the last 512 KiB only (bytes=-524288); a server that ignores the header sends
		// the whole file, which the loop below trims.
		conn.setRequestProperty("Range", "bytes=-" + TAIL_BYTES);
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				// Once more than 2 MiB (4 × 524288 bytes) has piled up, only the newest 524288
				// bytes are kept, so memory stays bounded however long the body is.
				if (out.size() > 4 * TAIL_BYTES) {
					byte[] all = out.toByteArray();
					out.reset();
					out.write(all, all.length - TAIL_BYTES, TAIL_BYTES);
				}
			}
			byte[] all = out.toByteArray();
			// Final cut to the tail: with 600000 bytes read, from is 75712 and the last 524288
			// bytes are decoded; a shorter body is decoded whole.
			int from = Math.max(0, all.length - TAIL_BYTES);
			return new String(all, from, all.length - from, StandardCharsets.UTF_8);
		} finally {
			// Releases the connection whether reading succeeded or threw.
			conn.disconnect();
		}
	}
}
