/*
 * Swing panel that edits a binary attribute as a file, with a read-only text field for the file
 * state and buttons to upload, download and remove. showValue shows a stored value whose bytes are
 * read as the file size in text. Upload and Remove go through setGuiValue with blRealFileContent
 * true, which keeps the real bytes and sets _blModified. getValue returns those bytes only after
 * such a change. Download ignores _fileContent and fetches the attribute's current value from the
 * server through _attrPanel and _attr.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.usertype.ByteArray;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class UC_ByteFile extends UC_BasePanel {
	JButton jBtn_Delete = new JButton(dfcutil.getString("Remove"), GuiResource.getIcon("remove.png"));
	JButton jBtn_Upload = new JButton(dfcutil.getString("Upload"), GuiResource.getIcon("up.png"));
	JButton jBtn_Download = new JButton(dfcutil.getString("Download"), GuiResource.getIcon("down.png"));
	JTextField jLab_FileContent = new JTextField();

	public UC_ByteFile() {
		setLayout(new GridLayout(1, 1));
		add(MBox.createHBar(22,
				new Component[] { jLab_FileContent, MBox.HStrut(3), MBox.HGlue(), jBtn_Upload, jBtn_Download, jBtn_Delete }));
		// The text field works as a label; setText copies the text into the tooltip so a long
		// status can still be read.
		jLab_FileContent.setEditable(false);
		jLab_FileContent.setBackground(getBackground());
		jLab_FileContent.setBorder(null);

		// initData is called from the constructor, so a subclass override runs before that
		// subclass's own field initializers.
		initData();

		jBtn_Delete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnDelete();
			}
		});

		jBtn_Upload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Errors are shown in a dialog here because an exception thrown from the listener
				// would only reach the event thread.
				try {
					OnBtnUpload();
				} catch (IOException exp) {
					DetailErrorMsg.showError(UC_ByteFile.this, exp);
				}
			}
		});

		jBtn_Download.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnDownload();
				} catch (Exception exp) {
					DetailErrorMsg.showError(UC_ByteFile.this, exp);
				}
			}
		});

	}

	protected void initData() {

	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void setModifyEnable(boolean blEditable) {
		// Download stays enabled, so content can still be saved to disk when the panel is
		// read-only.
		setEnabled(blEditable);
		jBtn_Upload.setEnabled(blEditable);
		jBtn_Delete.setEnabled(blEditable);
	}

	@Override
	public void showValue(Object value) {
		setGuiValue(value, false);
	}

	/**
	 * With blRealFileContent true the value is real content from Upload or Remove; with false it
	 * is the stored value, whose bytes are parsed as a size.
	 */
	public void setGuiValue(Object value, boolean blRealFileContent) {
		if (blRealFileContent) {
			// The flag is set even for null, so Remove counts as a change and getValue then
			// returns null as the new content.
			_blModified = true;
			if ((value != null) && (value instanceof ByteArray)) {
				this._fileContent = ((ByteArray) value).getBytes();
			} else if (value instanceof byte[]) {
				this._fileContent = (byte[]) value;
			} else {
				this._fileContent = null;
			}

			// 显示文件的属性
			if (_fileContent == null || _fileContent.length == 0) {
				setText(dfcutil.getString("Empty File") + "*");
				jBtn_Download.setEnabled(false);
			} else {
				setText(dfcutil.getString("Attached File") + "* (Size = "
						+ ToolUtilities.fileSize2String(_fileContent.length) + ")");
				jBtn_Download.setEnabled(false);
			}

		} else {
			if ((value != null) && (value instanceof ByteArray)) {
				this._fileContent = ((ByteArray) value).getBytes();
			} else if (value instanceof byte[]) {
				this._fileContent = (byte[]) value;
			} else {
				this._fileContent = null;
			}

			// 显示文件的属性
			if (_fileContent == null || (_fileContent.length == 0) || (ToolUtilities.getInteger(new String(_fileContent), 0) == 0)) {
				setText(dfcutil.getString("Empty File"));
				jBtn_Download.setEnabled(false);
			} else {
				int fileSize = ToolUtilities.getInteger(new String(_fileContent), 0);
				setText(dfcutil.getString("Attached File") + " (Size = " + ToolUtilities.fileSize2String(fileSize) + ")");

				jBtn_Download.setEnabled(true);
			}
		}
	}

	/**
	 * The keys are compared directly first, then as strings, with null taken as ""; any exception,
	 * for example from a null key, gives false.
	 */
	public boolean isEqual(KeyValuePair item, Object value) {
		try {
			if (item.getKey().equals(value)) {
				return true;
			} else {
				String sValue = (value == null) ? "" : value + "";
				return ToolUtilities.compareString(item.getKey() + "", sValue) == 0;
			}
		} catch (Throwable e) {
			return false;
		}
	}

	boolean _blModified = false;
	byte[] _fileContent = null;

	@Override
	public boolean isModified() {
		return _blModified;
	}

	@Override
	public Object getValue() {
		// Returning null when nothing changed lets an untouched attribute go unwritten, and
		// isModified tells callers which case applies.
		if (_blModified) {
			return _fileContent;
		} else {
			return null;
		}
	}

	@Override
	public void startEdit() {

	}

	public void OnBtnDelete() {
		setGuiValue(null, true);
	}

	// 上传文件
	public void OnBtnUpload() throws IOException {
		JFileChooser flDlg = new JFileChooser();

		GuiUtil.centerWindow(flDlg);
		if (JFileChooser.CANCEL_OPTION == flDlg.showOpenDialog(GuiUtil.getWindowForComponent(this))) {
			return;
		}
		File fl = flDlg.getSelectedFile();
		if (fl == null) {
			return;
		}

		FileInputStream flIn = new FileInputStream(fl);
		try {
			// The whole file is read into one array sized from its length; readFully fails with an
			// exception if fewer bytes arrive, and the listener shows it.
			byte[] fileContent = new byte[(int) fl.length()];
			new DataInputStream(flIn).readFully(fileContent);
			setGuiValue(fileContent, true);
		} finally {
			flIn.close();
		}
	}

	// 下载文件
	public void OnBtnDownload() throws McValidationException, McException, Exception {
		// Content comes from the server using the managed object's RDN and the attribute name, not
		// from the bytes held in this panel.
		MOFMOAttribute attValue = dfcutil.getDfcIntf().getMoAttrValue(_attrPanel.getMO().getRDN(), _attr.getName());
		if ((attValue != null) && (attValue.isValid()) && (attValue.getValue() instanceof ByteArray)) {
			byte[] content = attValue.toByteArray();

			JFileChooser flDlg = new JFileChooser();

			if (JFileChooser.APPROVE_OPTION != flDlg.showSaveDialog(GuiUtil.getWindowForComponent(this))) {
				return;
			}
			File fl = flDlg.getSelectedFile();
			if (fl == null) {
				return;
			}

			FileOutputStream flIn = new FileOutputStream(fl);
			try {
				flIn.write(content);
			} finally {
				flIn.close();
			}
		} else {
			// This exception reaches the Download listener, which shows it as an error dialog.
			throw new Exception(dfcutil.getString("File is empty or invalid"));
		}
	}

	public void setText(String sText) {
		jLab_FileContent.setText(sText);
		jLab_FileContent.setToolTipText(sText);
	}
}
