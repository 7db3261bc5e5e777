/*
 * Lists every enum from the DFC interface in a sortable two-column table and offers toolbar
 * actions on the selection: add, edit, delete, export, import, SVN history and SVN restore. The
 * first cell of each row is a KeyValuePair holding the MDEnum as key and its name as value, and
 * every selection helper reads the enum back from that cell. All buttons share one actionPerformed
 * dispatcher, which shows any thrown error in a dialog. Modifying actions end with reloadData.
 * Server create, update and delete notices trigger a deferred reload, so the table follows changes
 * made elsewhere.
 */
package com.telrito.dfc.gui.enumDef;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.EnumOpener;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.gui.svn.SvnLogTablePanel;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.MDEnum;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class EnumMgrPanel extends DFCBaseDockView implements ActionListener {

	protected final String[] sHeader = { "Enum Name", "Description" };
	/**
	 * Column index of the KeyValuePair cell that holds the MDEnum. The second column holds the
	 * enum's label.
	 */
	protected final int _iEntType = 0;
	protected final int _iDesc = 1;

	protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
		// Compares two MDEnum values by name and leaves any other pair, including nulls, to the
		// default comparison.
		public int compareValue(Object objLeft, Object objRight) throws Exception {
			if (objLeft != null && objRight != null && objLeft instanceof MDEnum && objRight instanceof MDEnum) {
				MDEnum eLeft = (MDEnum) objLeft;
				MDEnum eRight = (MDEnum) objRight;
				return ToolUtilities.compareString(eLeft.getName(), eRight.getName());
			}
			return super.compareValue(objLeft, objRight);
		};
	};

	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New Enum"), this);
	public JButton jBtn_Modify = GuiUtil.createToolButton("modify.png", dfcutil.getString("Modify Enum"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete Enum"), this);
	public JButton jBtn_Dump = GuiUtil.createToolButton("export_16.png", dfcutil.getString("Export Enum"), this);
	public JButton jBtn_Import = GuiUtil.createToolButton("import_16.png", dfcutil.getString("Import Enum"), this);
	public JButton jBtn_QuerySvnHistory = GuiUtil.createToolButton("dfc/history.png",
			dfcutil.getString("Query Version History"), this);
	public JButton jBtn_RestoreFromSvn = GuiUtil.createToolButton("dfc/restore.png",
			dfcutil.getString("Restore to History Version"), this);
	public JButton jBtn_BindingDomain = new JButton("");

	protected Box mainBox = null;
	protected JTable jTbl_EntType = new JTable(_model);

	public EnumMgrPanel() {
		jbInit();
		try {
			reloadData();
		} catch (Exception exp) {
			// reloadData declares Exception, which the constructor wraps as unchecked, so a failed
			// load aborts panel creation.
			throw new RuntimeException(exp);
		}
	}

	public Box createToolBar() {
		// Privileges only hide buttons here. Delete and import still check each enum's privilege
		// before acting.
		if (!smGuiUtil.hasPrivilege("ENUM_CREATE_UPDATE")) {
			jBtn_Add.setVisible(false);
			jBtn_Modify.setVisible(false);
			jBtn_Import.setVisible(false);
		}
		if (!smGuiUtil.hasPrivilege("ENUM_DELETE")) {
			jBtn_Delete.setVisible(false);
		}

		try {
			// If the SVN status query fails, the stack trace is printed and both SVN buttons stay
			// visible.
			if (!dfcutil.getDfcIntf().isSvnEnable()) {
				jBtn_QuerySvnHistory.setVisible(false);
				jBtn_RestoreFromSvn.setVisible(false);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		// Without development write access the bar holds only export and history. The other
		// buttons still exist and have listeners but are not added.
		if (dfcutil.isDevelopWritable()) {
			return MBox.createHBar(22, new Component[] { jBtn_Add, jBtn_Modify, jBtn_Delete, MBox.HStrut(1),
					MBox.HSeperator(), MBox.HStrut(1), jBtn_Dump, jBtn_Import, MBox.HStrut(1), jBtn_QuerySvnHistory,
					jBtn_RestoreFromSvn, MBox.HGlue() });
		}
		return MBox.createHBar(22, new Component[] { jBtn_Dump, MBox.HStrut(1), jBtn_QuerySvnHistory, MBox.HGlue() });
	}

	public Box jbInit() {
		String[] header = this.getHeader();
		for (int i = 0; i < header.length; i++) {
			// Column titles are localized, while the header array keeps the untranslated keys, and
			// getHeader can be overridden to change the columns.
			_model.addColumn(dfcutil.getString(header[i]));
		}

		mainBox = Box.createVerticalBox();
		Box toolBar = this.createToolBar();
		if (toolBar != null) {
			mainBox.add(toolBar);
		}
		mainBox.add(new JScrollPane(this.jTbl_EntType));

		SortButtonRenderer.setHeaderQuietly(this.jTbl_EntType);
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		this.jTbl_EntType.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double click opens the editor. Any error, including unchecked
				// ones, is shown in a dialog.
				if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
					try {
						OnDBClick();
					} catch (Throwable exp) {
						DetailErrorMsg.showError(EnumMgrPanel.this, exp);
					}
				}
			};
		});

		return mainBox;
	}

	public String[] getHeader() {
		return sHeader;
	}

	public void reloadDataLater() throws Exception {
		// Defers reloadData, which is looked up by its method name, through GuiUtil.invokeLater.
		// The server notification handler uses this path instead of reloading directly.
		GuiUtil.invokeLater(this, "reloadData", null);
	}

	public void reloadData() throws Exception {
		// Removes rows from the top until the table is empty, then re-reads every enum, so the
		// current selection is lost.
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}

		List<MDEnum> allEnums = dfcutil.getDfcIntf().getAllEnum();
		for (MDEnum mdEnum : allEnums) {
			// The name cell wraps the enum itself so the selection helpers can recover the MDEnum.
			// The second cell is the enum's label.
			_model.addRow(new Object[] { new KeyValuePair(mdEnum, mdEnum.getName()), mdEnum.getLable() });
		}
	}

	/**
	 * 显示编辑对话框
	 * 
	 * @param parent
	 */
	public static void showEditDialog(Component parent) {
		// The panel comes from GuiPluginMgr.newInstance rather than the constructor. The dialog is
		// non-modal with OK and Cancel hidden, so all work goes through the panel's own toolbar
		// while other windows stay usable.
		EnumMgrPanel panel = GuiPluginMgr.newInstance(EnumMgrPanel.class);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), false);
		dlg.getOkButton().setVisible(false);
		dlg.getCanelButton().setVisible(false);
		dlg.setTitle(dfcutil.getString("ACT_CMD_SETTING_ENTITY_CLASS"));
		dlg.setPreferredSize(new Dimension(650, 360));
		dlg.pack();
		dlg.setModal(false);
		GuiUtil.centerWindow(dlg);
		dlg.show();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Modify) {// 双击也会触发
				// Modify reuses the double-click handler and opens only the first selected enum.
				OnDBClick();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDelete();
			} else if (e.getSource() == jBtn_Dump) {
				OnBtnDump();
			} else if (e.getSource() == jBtn_Import) {
				OnBtnImport();
			} else if (e.getSource() == jBtn_QuerySvnHistory) {
				OnBtnQueryHistory();
			} else if (e.getSource() == jBtn_RestoreFromSvn) {
				OnBtnRestoreSvn();
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public List<MDEnum> getSelectEnums() {
		List<MDEnum> lstEnums = new ArrayList<MDEnum>();
		int[] iRows = jTbl_EntType.getSelectedRows();
		// An empty selection returns an empty list, never null.
		if (iRows == null || iRows.length <= 0)
			return lstEnums;
		for (int idx = 0; idx < iRows.length; idx++) {
			int iRow = iRows[idx];
			KeyValuePair keyPair = (KeyValuePair) _model.getValueAt(iRow, _iEntType);
			lstEnums.add((MDEnum) keyPair.getKey());
		}

		return lstEnums;
	}

	public MDEnum getSelectEnum() {
		int iRow = jTbl_EntType.getSelectedRow();
		if (iRow < 0)
			return null;

		KeyValuePair keyPair = (KeyValuePair) _model.getValueAt(iRow, _iEntType);
		return (MDEnum) keyPair.getKey();
	}

	public void setSelectEnum(String enumRdn) {
		jTbl_EntType.clearSelection();
		// Clears the selection first, so an empty RDN leaves nothing selected. Every row whose RDN
		// matches is added to the selection.
		if (ToolUtilities.isStringEmpty(enumRdn))
			return;

		for (int idx = 0; idx < _model.getRowCount(); idx++) {
			KeyValuePair keyPair = (KeyValuePair) _model.getValueAt(idx, _iEntType);
			MDEnum rowEnum = (MDEnum) keyPair.getKey();
			if (ToolUtilities.isStringEqual(enumRdn, rowEnum.getRDN())) {
				jTbl_EntType.addRowSelectionInterval(idx, idx);
			}
		}
	}

	public void scrollEnumVisible(String enumRdn) {
		int iRow = -1;

		for (int idx = 0; idx < _model.getRowCount(); idx++) {
			KeyValuePair keyPair = (KeyValuePair) _model.getValueAt(idx, _iEntType);
			MDEnum rowEnum = (MDEnum) keyPair.getKey();
			if (ToolUtilities.isStringEqual(enumRdn, rowEnum.getRDN())) {
				iRow = idx;
				break;
			}
		}

		// Scrolls to the top first, then to the matching row if one was found. An unknown RDN
		// leaves the table at the top.
		GuiUtil.scrollTableToRow(jTbl_EntType, 0, 5);
		if (iRow >= 0) {
			GuiUtil.scrollTableToRow(jTbl_EntType, iRow, 5);
		}
	}

	public void OnDBClick() throws Exception {
		List<MDEnum> selEnums = this.getSelectEnums();
		if (ToolUtilities.isCollectionEmpty(selEnums))
			return;
		MDEnum mdEnum = selEnums.get(0);
		SvGuiUtil.openEnumEditor(mdEnum);
	}

	public void OnBtnDelete() throws Exception {
		List<MDEnum> selEnums = this.getSelectEnums();
		if (ToolUtilities.isCollectionEmpty(selEnums))
			return;

		int iOption = JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure want to delete all selected items"), dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION);
		if (JOptionPane.YES_OPTION != iOption) {
			return;
		}

		for (MDEnum mdEnum : selEnums) {
			// Enums without the delete privilege are skipped without notice, even after the user
			// confirmed. The table is reloaded either way.
			if (smGuiUtil.hasPrivilege("ENUM_DELETE", mdEnum)) {
				dfcutil.getDfcIntf().deleteEnum(mdEnum, false);
			}
		}

		this.reloadData();
	}

	public void OnBtnAdd() throws Exception {
		MDEnum newEnum = new MDEnum();
		// The ID is a negated random value, and EnumEditView shows Reload only for positive IDs.
		newEnum.setID(-1L * ToolUtilities.allocRandomID());
		newEnum.setName("NewEnum");

		SvGuiUtil.openEnumEditor(newEnum);
	}

	public void OnBtnDump() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;

		File exportFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(exportFolder);
		if (!exportFolder.exists()) {
			ToolUtilities.createFolder(exportFolder.getPath());
		}

		List<MDEnum> allEnums = dfcutil.getDfcIntf().getAllEnum();
		for (MDEnum mdEnum : allEnums) {
			// Each enum is dumped on its own, so every file holds one enum and is named after it.
			// A second enum with the same name overwrites the earlier file.
			List lstOne = new ArrayList();
			lstOne.add(mdEnum);
			String sxml = dfcutil.getDfcIntf().dumpDatasToString(lstOne, "UTF-8", true);
			ToolUtilities.createFile(exportFolder + "/" + mdEnum.getName() + ".xml", sxml, "UTF-8");
		}

	}

	public void OnBtnImport() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(true);

		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;

		File[] files = flChsr.getSelectedFiles();
		if (ToolUtilities.isObjectEmpty(files))
			return;

		// The first chosen file is passed to setLastFolder, so the next chooser opens near it.
		GuiUtil.setLastFolder(files[0]);
		try {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// Entries that are not regular files are skipped.
				if (!file.isFile()) {
					continue;
				}

				FileInputStream fileIn = new FileInputStream(file);
				try {
					byte[] content = new byte[(int) file.length()];
					fileIn.read(content);
					// The file's bytes are handed to restoreDatasFromString with MDEnum's class
					// name, so they are parsed as enum data.
					List<ManagedData> lstEnum = dfcutil.getDfcIntf().restoreDatasFromString(new MDEnum().getClassName(), content, false);
					for (ManagedData mo : lstEnum) {
						// Each restored enum is saved only if the user holds the create/update
						// privilege for that enum. Others are dropped without notice.
						if (smGuiUtil.hasPrivilege("ENUM_CREATE_UPDATE", mo)) {
							dfcutil.getDfcIntf().saveEnum((MDEnum) mo);
						}
					}

				} finally {
					fileIn.close();
				}
			}
		} finally {
			// The reload runs in finally, so enums saved before a failing file still appear in the
			// table.
			this.reloadData();
		}

	}

	public void initGuiEventLsnr() {
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");
		// Server create, update and delete notices and the GUI refresh-after-import event all lead
		// to the same deferred reload.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENUM_CREATE, this, "OnEvtRefresh");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENUM_UPDATE, this, "OnEvtRefresh");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENUM_DELETE, this, "OnEvtRefresh");
	}

	public void OnEvtRefresh(GuiEvent evt) {
		try {
			this.reloadDataLater();
		} catch (Exception exp) {
			// Failures are written to the console and as a stack trace, with no dialog.
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}

	public void OnBtnQueryHistory() throws Exception {
		List<MDEnum> lstEnums = this.getSelectEnums();
		if (ToolUtilities.isObjectEmpty(lstEnums))
			return;

		SvnLogTablePanel.showDialog(lstEnums.get(0));
	}

	public void OnBtnRestoreSvn() throws Exception {
		List<MDEnum> lstEnums = this.getSelectEnums();
		if (ToolUtilities.isObjectEmpty(lstEnums))
			return;
		MDEnum selEnum = lstEnums.get(0);
		SVNLogEntryExt svnEntry = SvnLogTablePanel.showSelectDialog(selEnum);
		if (svnEntry == null)
			return;

		// Runs getHistoryVersion on the DFC interface, called by name, behind a wait dialog. A
		// null result throws, and actionPerformed shows that error.
		MDEnum verMo = (MDEnum) JWaitDialog.showWaitDialog(
				dfcutil.getString("Get history version") + " : " + svnEntry.getRevision(), this, dfcutil.getDfcIntf(),
				"getHistoryVersion", new Object[] { selEnum, svnEntry });
		if (verMo == null)
			throw new RuntimeException("Can't get history version of this : " + svnEntry.getRevision());

		try {
			// Works on a clone, so the table row's enum keeps its current items. Only the items,
			// description and label are taken from the history version.
			selEnum = (MDEnum) selEnum.clone();
			selEnum.setItemSet(verMo.getItemSet());
			selEnum.setDescription(verMo.getDescription());
			selEnum.setLable(verMo.getLable());

			EnumOpener opener = new EnumOpener(selEnum);
			// Forces the editor to open in the modified state, so the restored content counts as
			// unsaved until Save.
			opener.setForceModifiedAfterOpen(true);
			// The tab is opened through an asynchronous GUI event rather than by calling the
			// editor directly.
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
		} finally {
			this.reloadData();
		}
	}

}
