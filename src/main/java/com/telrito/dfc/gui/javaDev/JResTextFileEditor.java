/*
 * Dockable editor for one text resource file. showFile loads the file object and its "fileByte"
 * attachment, decodes the bytes with the file's encoding and fills the editor. Edits mark the view
 * modified and schedule a title refresh that appends "*". Ctrl+S queues a save on a LazyPool; its
 * handler re-reads the file object, encodes the editor text with that encoding, updates it and
 * clears the modified flag.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.usertype.AttachObject;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JExtendTextEditor;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;

import modeldef.com.telrito.dfc.javaDev.ResourceFileMo;

/**文本文件编辑窗口*/
public class JResTextFileEditor extends DFCBaseDockView implements ActionListener {

	/**
	 * After each save this is replaced by the object that updateMo returns.
	 */
	volatile ResourceFileMo _resFile = null;

	public JExtendTextEditor jEditor = null;
	JMenuItem jMItem_ShowInTree = GuiUtil.createMenuItem(dfcutil.getString("Select On Tree"),
			GuiResource.getIcon("dfc/synchronize.png"), this);

	public JResTextFileEditor() {
		jbInit();
	}

	public void jbInit() {
		this.setLayout(new GridLayout(1, 1));

		jEditor = new JExtendTextEditor();
		jEditor.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener() {

			@Override
			public void fireDocumentChanged(DocumentEvent e) {
				OnModified();
			}
		});
		this.add(new JScrollPane(jEditor));

		GuiUtil.setGlobalKeyAction(jEditor, KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnSave();
				} catch (Exception exp) {
					DetailErrorMsg.showError(JResTextFileEditor.this, exp);
				}
			}
		});

	}

	volatile boolean _isShowing = false;

	/** 加载资源文件 */
	public void showFile(String resRdn) throws Exception {
		// The content is decoded with the file's own encoding.
		ResourceFileMo resFile = (ResourceFileMo) dfcutil.getDfcIntf().getMo(resRdn);
		AttachObject fileCnt = dfcutil.getDfcIntf().getMoAttachObject(resRdn, "fileByte");
		String sContent = new String(fileCnt.getAttach().getBytes(), resFile.getEncoding());

		// 显示内容
		{
			_isShowing = true;
			try {
				this._resFile = resFile;
				getDockKey().setKey(resFile.getRDN());
				jEditor.setText(sContent);
				// 设置tooltip
				String projectName = dfcutil.getDfcIntf().getMoName(resFile.getPDN());
				getDockKey().setTooltip((projectName == null ? "" : projectName) + "/" + resFile.getFilePath());
				// setText fired the document listener and marked the view modified, so the flag is
				// cleared after loading.
				resetModified();
			} finally {
				_isShowing = false;
			}
		}
	}

	public void updateTitleLater() {
		// The method to run is named by the string "updateTitle", so renaming that method breaks
		// this call.
		GuiUtil.invokeLater(this, "updateTitle", null);
	}

	public void updateTitle() {
		this.getDockKey().setName("");
		String s = _resFile.getName() + (this.isModified() ? "*" : "");
		getDockKey().setName(s);
	}

	public void updateTitleIcon() {
		getDockKey().setIcon(GuiResource.getIcon("dev/file.png"));
	}

	/** 延迟保存 */
	LazyPool _lazySave = new LazyPool(100) {
		public void handle(List objects) {
			_doSaveCode();
		}
	};

	public void OnBtnSave() throws Exception {
		// Save requests on read-only files are ignored.
		if (_resFile.isReadOnly())
			return;
		_lazySave.add(System.currentTimeMillis());
	}

	/** 实际保存方法 */
	public void _doSaveCode() {
		try {
			// Saves into a freshly fetched copy of the file object, using its current encoding.
			ResourceFileMo resMo = (ResourceFileMo) dfcutil.getDfcIntf().getMo(_resFile.getRDN());
			String encoding=resMo.getEncoding();
			resMo.setFile(resMo.getName(), jEditor.getText().getBytes(encoding));
			_resFile = (ResourceFileMo) dfcutil.getDfcIntf().updateMo(resMo);
			this.resetModified();
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	public boolean preparePopupMenu(JPopupMenu popMenu) {
		// In an empty menu the item is added alone. Otherwise the item goes before the last entry
		// and a separator goes between them: with 3 entries the item lands at index 2 and the
		// separator at index 3.
		if (popMenu.getComponentCount() <= 0) { // 首行添加自己的菜单
			popMenu.add(jMItem_ShowInTree);
		} else {
			popMenu.add(this.jMItem_ShowInTree, popMenu.getComponentCount() - 1);
			popMenu.add(new JPopupMenu.Separator(), popMenu.getComponentCount() - 1);// 在菜单和右键分类之间添加分割线
		}
		return true;
	}

	public void grabFocus() {
		super.grabFocus();
		jEditor.grabFocus();
	}

	public boolean isCloseAccepted() {
		try {
			if (_resFile.isReadOnly() || !isModified())
				return true;
			// Yes queues a save and closes without waiting for it, No closes without saving, and
			// Cancel or dismissing the dialog keeps the view open. Errors are shown and the close
			// is still accepted.
			int iOption = JOptionPane.showConfirmDialog(this,
					dfcutil.getStringWithParam("Warning_Close_Before_Savae", getDockName()));
			switch (iOption) {
			case JOptionPane.YES_OPTION:
				OnBtnSave();
				break;
			case JOptionPane.NO_OPTION:
				break;
			default:
				return false;
			}
			return true;
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		
	}

	volatile boolean _modified = false;

	public void OnModified() {
		_modified = true;
		updateTitleLater();
	}

	public void resetModified() {
		_modified = false;
		updateTitleLater();
	}

	public boolean isModified() {
		return _modified;
	}

}
