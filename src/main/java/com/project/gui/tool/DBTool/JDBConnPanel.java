/*
 * Builds a Swing form of label-and-editor rows for JDBC connection settings, converts the fields
 * into a DBDatasource and back, and can open a test connection. The constructor asks overridable
 * hooks which rows to add and how to label them. Choosing a database type fills in the default
 * driver and URL, and any field edit calls OnModified. The _showing flag, held by showDBConnData,
 * keeps both reactions from firing while values are loaded into the form.
 */
package com.project.gui.tool.DBTool;

import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.common.GuiUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.dbutil;

import java.awt.Component;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import modeldef.com.telrito.dfc.physical.DBDatasource;

/**
 * Edits a JDBC connection: database kind (fills driver and URL), name, driver, URL, user,
 * password and pool size, with a connection test. Subclasses give the texts, which rows show,
 * and what happens on a change and on the test.
 */
public class JDBConnPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	static final int LABEL_WIDTH = 100;

	public JComboBox<String> jCmb_DBType = new JComboBox<>(dbutil.s_SupportDBTypes);
	public JTextField jTxt_Name = new JTextField();
	public JTextField jTxt_Driver = new JTextField();
	public JTextField jTxt_Url = new JTextField();
	public JTextField jTxt_User = new JTextField();
	public JPasswordField jTxt_Pwd = new JPasswordField();
	public JTextField jTxt_MinConn = new JTextField("1");
	public JTextField jTxt_MaxConn = new JTextField("5");
	public JButton jBtn_Test = new JButton();
	protected boolean _showing = false;

	public JDBConnPanel() {
		// getString and the visibility hooks run inside this constructor, before a subclass's
		// field initializers, so overrides must not depend on subclass fields.
		jBtn_Test.setText(getString("Test Connection"));
		Box box = Box.createVerticalBox();
		if (isNameVisible()) {
			box.add(row("Name", jTxt_Name));
		}
		box.add(row("DB Type", jCmb_DBType));
		box.add(row("Driver", jTxt_Driver));
		box.add(row("URL", jTxt_Url));
		box.add(row("User", jTxt_User));
		box.add(row("Password", jTxt_Pwd));
		if (isPoolSizeVisible()) {
			box.add(row("Min Connections", jTxt_MinConn));
			box.add(row("Max Connections", jTxt_MaxConn));
		}
		box.add(MBox.createHBar(26, MBox.HGlue(), jBtn_Test, MBox.HStrut(5)));
		box.add(MBox.VGlue());
		setLayout(new GridLayout(1, 1));
		add(box);
		// Picking a type overwrites any driver and URL the user typed with that type's defaults.
		jCmb_DBType.addActionListener(e -> {
			if (!_showing) {
				String type = (String) jCmb_DBType.getSelectedItem();
				jTxt_Driver.setText(dbutil.getDriver(type));
				jTxt_Url.setText(dbutil.getDefaultUrl(type));
				OnModified();
			}
		});
		jBtn_Test.addActionListener(e -> OnTestConn());
		// One listener serves all seven documents; jTxt_Pwd fits in the array because
		// JPasswordField extends JTextField.
		GuiUtil.MyDocumentListener lsnr = new GuiUtil.MyDocumentListener() {
			@Override
			public void fireDocumentChanged(javax.swing.event.DocumentEvent e) {
				if (!_showing) {
					OnModified();
				}
			}
		};
		// setText on these fields fires remove and insert events, which the _showing check drops
		// during showDBConnData.
		for (JTextField t : new JTextField[] { jTxt_Name, jTxt_Driver, jTxt_Url, jTxt_User, jTxt_Pwd, jTxt_MinConn, jTxt_MaxConn }) {
			t.getDocument().addDocumentListener(lsnr);
		}
	}

	/**
	 * Each row is 24 pixels high: 5-pixel struts around a label right-aligned in LABEL_WIDTH
	 * pixels, then the editor.
	 */
	Box row(String label, Component editor) {
		return MBox.createHBar(24, MBox.HStrut(5), new GuiUtil.RightLabel(getString(label) + " : ", LABEL_WIDTH),
				MBox.HStrut(5), editor, MBox.HStrut(5));
	}

	public String getString(String key) {
		return key;
	}

	public boolean isNameVisible() {
		return true;
	}

	public boolean isPoolSizeVisible() {
		return true;
	}

	/** Called when the user changed a setting. */
	public void OnModified() {
	}

	/** Opens a connection with the settings and tells whether it worked. */
	public void OnTestConn() {
		try {
			DBDataSourceIntf ds = getDBConnData();
			// Loads the driver class by name so DriverManager can find it; a missing driver ends
			// in the catch below.
			Class.forName(ds.getDriverClass());
			// The connection is closed as soon as the modal success dialog is dismissed.
			try (Connection conn = DriverManager.getConnection(ds.getUrl(), ds.getUserName(), ds.getPassword())) {
				JOptionPane.showMessageDialog(this, getString("Connection is OK") + "!");
			}
		} catch (Throwable exp) {
			// Catching Throwable also reports linkage errors raised while loading a driver.
			com.telrito.common.util.DetailErrorMsg.showError(this, exp);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Component c : new Component[] { jCmb_DBType, jTxt_Name, jTxt_Driver, jTxt_Url, jTxt_User, jTxt_Pwd, jTxt_MinConn,
				jTxt_MaxConn, jBtn_Test }) {
			c.setEnabled(enabled);
		}
	}

	/** The settings as a data source. */
	public DBDataSourceIntf getDBConnData() throws Exception {
		DBDatasource ds = new DBDatasource();
		// A hidden or blank name leaves the data source's name unset.
		if (isNameVisible() && !jTxt_Name.getText().trim().isEmpty()) {
			ds.setName(jTxt_Name.getText().trim());
		}
		ds.setDriverClass(jTxt_Driver.getText().trim());
		ds.setUrl(jTxt_Url.getText().trim());
		ds.setUserName(jTxt_User.getText().trim());
		// Unlike the other fields, the password is not trimmed.
		ds.setPassword(new String(jTxt_Pwd.getPassword()));
		// Non-integer pool sizes fall back to the defaults: "abc" or "" gives 1, while " 3 " gives
		// 3.
		ds.setMinConns(toInt(jTxt_MinConn.getText(), 1));
		ds.setMaxConns(toInt(jTxt_MaxConn.getText(), 5));
		return ds;
	}

	/** The settings when use is set, else null. */
	public DBDataSourceIntf getDBConnData(boolean use) throws Exception {
		return use ? getDBConnData() : null;
	}

	/** Shows the data source's settings (empty fields for null). */
	public void showDBConnData(DBDataSourceIntf ds) {
		// The finally block clears the flag even if a getter throws, so later edits reach
		// OnModified again.
		_showing = true;
		try {
			jTxt_Driver.setText(ds == null ? "" : ds.getDriverClass());
			jTxt_Url.setText(ds == null ? "" : ds.getUrl());
			jTxt_User.setText(ds == null ? "" : ds.getUserName());
			jTxt_Pwd.setText(ds == null ? "" : ds.getPassword());
			jTxt_MinConn.setText(ds == null ? "1" : "" + ds.getMinConns());
			jTxt_MaxConn.setText(ds == null ? "5" : "" + ds.getMaxConns());
			// Only a DBDatasource carries a name, so other sources and null leave the name field
			// as it was.
			if (ds instanceof DBDatasource) {
				jTxt_Name.setText(((DBDatasource) ds).getName());
			}
			// With _showing still set, this selection does not replace the driver and URL just
			// loaded with the type's defaults.
			jCmb_DBType.setSelectedItem(ds == null ? null : ds.getDBType());
		} finally {
			_showing = false;
		}
	}

	/**
	 * A null string throws inside the try and so also returns dft.
	 */
	static int toInt(String s, int dft) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception exp) {
			return dft;
		}
	}
}
