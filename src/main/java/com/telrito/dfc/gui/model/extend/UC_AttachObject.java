/*
 * Lets the user upload, download or remove an attachment attribute through a read-only text field
 * and three buttons. showValue and the button handlers all go through setGuiValue, which stores
 * the current BriefAttachObject, sets the text and the enabled buttons, and sets the modified
 * flag. getValue copies that flag onto the returned object, and OnBtnDownload reads it back to
 * refuse values changed in the GUI. Downloads first ask for a target file, then hand the write to
 * _doDownloadFile through a wait dialog. setModified(true) calls the owning attribute panel, so
 * setMoAttrPanel must run before any upload or removal.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.dfc.mgr.BriefAttachObject;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.usertype.AttachObject;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class UC_AttachObject extends UC_BasePanel {
	JButton jBtn_Delete = new JButton(dfcutil.getString("Remove"), GuiResource.getIcon("remove.png"));
	JButton jBtn_Upload = new JButton(dfcutil.getString("Upload"), GuiResource.getIcon("up.png"));
	JButton jBtn_Download = new JButton(dfcutil.getString("Download"), GuiResource.getIcon("down.png"));
	JTextField jLab_FileContent = new JTextField();
	/**
	 * Uploads and removals set this to true through setModified, and showing a stored value sets it
	 * back to false.
	 */
	boolean _blModified = false;
	
	/**
	 * Current value shown by the panel; null after a removal or when no attachment was given.
	 */
	BriefAttachObject _attachObject = null;

	public UC_AttachObject() {
		setLayout(new GridLayout(1, 1));
		add(MBox.createHBar(22, new Component[]{jLab_FileContent,MBox.HStrut(3), MBox.HGlue(), jBtn_Upload,jBtn_Download,jBtn_Delete}));
		
		jLab_FileContent.setEditable(false);
		jLab_FileContent.setBackground(getBackground());
		jLab_FileContent.setBorder(null);
		// Runs before the listeners are attached; it is empty here and can be overridden.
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
				try {
					OnBtnUpload();
				} catch (IOException exp) {
					DetailErrorMsg.showError(UC_AttachObject.this, exp);
				}
			}
		});
		
		jBtn_Download.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnDownload();
				} catch (Exception exp) {
					DetailErrorMsg.showError(UC_AttachObject.this, exp);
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
		// Upload and Remove are hidden rather than disabled, while Download stays visible in
		// read-only mode.
		jBtn_Upload.setVisible(blEditable);
		jBtn_Delete.setVisible(blEditable);
	}

	@Override
	public void showValue(Object value) {
		// A BriefAttachObject keeps its own real-content state, so a value that already carries
		// uploaded bytes is shown as modified again; a plain AttachObject is wrapped and treated
		// as stored. Null or any other type shows as empty.
		if(value != null && value instanceof AttachObject) {
			if(value instanceof BriefAttachObject) {
				BriefAttachObject bAttch = (BriefAttachObject) value;
				setGuiValue(bAttch,bAttch.hasRealAttach());		
			} else if(value instanceof AttachObject) {
				AttachObject realAttch = (AttachObject) value;
				BriefAttachObject bAttch = new BriefAttachObject(realAttch);
				setGuiValue(bAttch,false);
			}
		} else {
			setGuiValue(null,false);
		}
	}

	/**
	 * When blRealFileContent is true, the value came from this panel: it is marked modified,
	 * Download is off and "*" is appended. For example, a removal shows "Empty File*" with Remove
	 * disabled. When false, Download and Remove are enabled only if the value has brief info.
	 */
	public void setGuiValue(BriefAttachObject attach, boolean blRealFileContent) {
		_attachObject = attach;
		boolean isEmpty = (_attachObject == null || !_attachObject.hasBriefInfo()); 
		setText( isEmpty ? dfcutil.getString("Empty File") :  _attachObject.toDisplay());
		if(blRealFileContent) {
			setModified(true);
			jBtn_Download.setEnabled(false);
			if(_attachObject != null && _attachObject.hasRealAttach()) {
				jBtn_Delete.setEnabled(true);
			} else {
				jBtn_Delete.setEnabled(false);
			}
			
			setText(jLab_FileContent.getText()+"*");
		} else {
			setModified(false);
			if(_attachObject != null && _attachObject.hasBriefInfo()) {
				jBtn_Download.setEnabled(true);
				jBtn_Delete.setEnabled(true);
			} else {
				jBtn_Download.setEnabled(false);
				jBtn_Delete.setEnabled(false);
			}
		} 
	}

	/**
	 * Tries equals first, then compares the key's string form with the value's, using "" for null;
	 * any exception gives false.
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
	public boolean isModified() {
		return _blModified;
	}

	/**
	 * Only true notifies the attribute panel; resetting to false is silent.
	 */
	protected void setModified(boolean modified) {
		_blModified = modified;
		if(modified) {
			getMoAttrPanel().fireChangedNotify((MoBaseUserCtrl) this);
		}
	}

	/**
	 * Each call writes the current modified flag into both setChanged and setModifiedByGui on the
	 * stored object before returning it.
	 */
	@Override
	public Object getValue() {
		if(_attachObject != null) {
			_attachObject.setChanged(isModified());
			_attachObject.setModifiedByGui(isModified());
		}
		return _attachObject;
	}

	@Override
	public void startEdit() {
	}

	/**
	 * The value becomes null but counts as a change, so the removal reaches the caller through
	 * getValue.
	 */
	public void OnBtnDelete() {
		setGuiValue(null,true);
	}

	public void OnBtnUpload() throws IOException {
		JFileChooser flDlg = new JFileChooser();
		 flDlg.setSelectedFile(GuiUtil.getLastFolder());
		if (JFileChooser.CANCEL_OPTION == flDlg.showOpenDialog(GuiUtil.getWindowForComponent(this)))
			return;
		File fl = flDlg.getSelectedFile();
		if(fl == null) return;
		GuiUtil.setLastFolder(fl);
		FileInputStream flIn = new FileInputStream(fl);

		try {
			// The buffer is sized from the file length at this moment, cast to int.
			byte[] fileContent = new byte[(int) fl.length()];
			flIn.read(fileContent);
			// Passing true marks the uploaded bytes as GUI content, which disables Download until
			// a stored value is shown again.
			setGuiValue(new BriefAttachObject(fl.getName(),fileContent),true);
		} finally {
			flIn.close();
		}
	}

	/**
	 * Returns silently when there is nothing stored or the value was changed in the GUI, because
	 * only stored content can be fetched. The proposed file name comes from the MO's attribute
	 * value, and a non-BriefAttachObject there raises an error.
	 */
	public void OnBtnDownload() throws McValidationException, McException, Exception {
		Window wnd = GuiUtil.getWindowForComponent(this);
		BriefAttachObject guiAttach = (BriefAttachObject) getValue();
		if(guiAttach == null || !guiAttach.hasBriefInfo() || guiAttach.isModifiedByGui()) return;
		String sfileName = "";
		MOFMOAttribute guiAttObj = _attrPanel.getMO().getAttribute(_attr.getName());
		if(guiAttObj != null && guiAttObj.getValue() instanceof BriefAttachObject) {
			sfileName = ((BriefAttachObject)guiAttObj.getValue()).getFileName();
		} else {
			throw new Exception(dfcutil.getString("File is empty or invalid"));
		}

		JFileChooser flDlg = new JFileChooser();
		flDlg.setSelectedFile(GuiUtil.getLastFolder());
		// This replaces the last-folder selection with the stored file name, proposing it as the
		// save name.
		flDlg.setSelectedFile(new File(sfileName));
		if (JFileChooser.CANCEL_OPTION == flDlg.showSaveDialog(wnd)) {
			return;
		}
		File fl = flDlg.getSelectedFile();
		if(fl == null) return;
		GuiUtil.setLastFolder(fl);

		// The write is handed to JWaitDialog by the method name "_doDownloadFile" with the chosen
		// file as its only argument.
		JWaitDialog.showWaitDialog(dfcutil.getString("Save")+" : "+fl.getName() , this, this ,"_doDownloadFile", new Object[]{fl});
	}
	
	/**
	 * Uses the in-memory attachment when it holds real content; otherwise it fetches the
	 * attachment from the DFC interface by the MO's RDN and the attribute name.
	 */
	public void _doDownloadFile(File fl) throws Exception {
		BriefAttachObject attach = null;
		byte[] content = null;
		AttachObject realAttach = null;
		if(_attachObject != null && _attachObject.hasRealAttach()) {
			realAttach = new AttachObject(_attachObject.getDescription(),_attachObject.getAttach());
		} else {
			realAttach = dfcutil.getDfcIntf().getMoAttachObject((_attrPanel.getMO()).getRDN(), _attr.getName());
		}
		attach = new BriefAttachObject(realAttach);
		
		if(attach == null) {
			throw new Exception(dfcutil.getString("File is empty or invalid"));
		}
		// Without real content an empty file is written.
		content = attach.hasRealAttach() ? attach.getAttach().getBytes(): new byte[0];
		FileOutputStream flOut = new FileOutputStream(fl);
		try {
			flOut.write(content);
		} finally {
			flOut.close();
		}
	}

	public void setText(String sText) {
		jLab_FileContent.setText(sText);
		jLab_FileContent.setToolTipText(sText);
	}

	/**
	 * Only disables; passing true does not re-enable the buttons.
	 */
	public void setEditable(boolean isEditable) {
		if (!isEditable) {
			jBtn_Upload.setEnabled(false);
			jBtn_Delete.setEnabled(false);
		}
	}
}
