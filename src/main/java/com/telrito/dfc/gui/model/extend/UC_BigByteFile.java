/*
 * Edits a byte-array attribute as a file: Upload reads a chosen file into memory, Download writes
 * the held bytes to a chosen file. showValue and uploads both go through setGuiValue, which stores
 * the bytes, shows "Empty File" or the size, and enables Download only when there is content.
 * getValue returns the held array, and no modified flag is kept, so isModified stays true.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.usertype.ByteArray;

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
import javax.swing.JLabel;

public class UC_BigByteFile extends UC_BasePanel {
	JButton jBtn_Upload = new JButton(dfcutil.getString("Upload File"));
	JButton jBtn_Download = new JButton(dfcutil.getString("Download File"));
	JLabel jLab_FileContent = new JLabel();
	/**
	 * Null or zero-length content both mean no file.
	 */
	byte[] _fileContent = null;

	public UC_BigByteFile() {
		setLayout(new GridLayout(1, 1));
		add(MBox.createHBar( 22, new Component[]{jLab_FileContent,MBox.HGlue(), jBtn_Upload,jBtn_Download}));

		initData();
		
		jBtn_Upload.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnUpload();
				} catch (IOException exp) {
					DetailErrorMsg.showError(UC_BigByteFile.this, exp);
				}
			}
		});
		
		jBtn_Download.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnDownload();
				} catch (IOException exp) {
					DetailErrorMsg.showError(UC_BigByteFile.this, exp);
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
		// Swing does not pass this on to child components, so the upload button is set here as
		// well; the download button follows the content.
		this.setEnabled(blEditable);
		jBtn_Upload.setEnabled(blEditable);
	}

	@Override
	public void showValue(Object value) {
		setGuiValue(value);
	}

	/**
	 * Accepts a ByteArray or a raw byte[]; anything else clears the content. For 1024 bytes the
	 * label reads "Attached File (Size = 1024)".
	 */
	public void setGuiValue(Object value) {
		if(value != null && value instanceof ByteArray) {
			_fileContent = ((ByteArray) value).getBytes();
		} else if(value instanceof byte[]){
			_fileContent = ((byte[]) value);
		} else {
			_fileContent = null;
		}
		if(_fileContent == null || _fileContent.length == 0 ) {
			jLab_FileContent.setText(dfcutil.getString("Empty File"));
			jBtn_Download.setEnabled(false);
		}else {
			jLab_FileContent.setText(dfcutil.getString("Attached File")+" (Size = "+_fileContent.length+")");
			jBtn_Download.setEnabled(true);
		}
	}

	/**
	 * Compares by equals first, then by string form with null as ""; any exception gives false.
	 */
	public boolean isEqual(KeyValuePair item, Object value) {
		try {
			if (item.getKey().equals(value))
				return true;
			String sValue = (value == null ? "" : value + "");
			return (ToolUtilities.compareString(item.getKey() + "", sValue) == 0);
		} catch (Throwable e) {

		}
		return false;
	}

	

	@Override
	public Object getValue() {
		// Always a raw byte[], even when a ByteArray was shown.
		return _fileContent;
	}

	@Override
	public void startEdit() {

	}

	public void OnBtnUpload() throws IOException {
		JFileChooser flDlg = new JFileChooser();
		// Any result other than approval, including an error, returns without change.
		if (flDlg.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File fl = flDlg.getSelectedFile();
		if (fl == null) return;
		FileInputStream flIn = new FileInputStream(fl);

		try {
			byte[] fileContent = new byte[(int) fl.length()];
			// readFully fills the whole buffer or throws EOFException if the file ends early.
			new DataInputStream(flIn).readFully(fileContent);
			setGuiValue(fileContent);
		} finally {
			flIn.close();
		}

	}
	
	/**
	 * Download is enabled only when content is non-empty, so the button reaches this with bytes to
	 * write.
	 */
	public void OnBtnDownload() throws IOException {
		JFileChooser flDlg = new JFileChooser();
		if (flDlg.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File fl = flDlg.getSelectedFile();
		if (fl == null) return;
		FileOutputStream flOut = new FileOutputStream(fl);

		try {
			flOut.write(_fileContent);
		} finally {
			flOut.close();
		}

	}

}
