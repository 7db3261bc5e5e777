/*
 * Lists entity classes from the DFC interface in a two-column table (name and description) and
 * lets the user create, edit, delete, export, import and restore them from version history. The
 * constructor builds the table and toolbar in jbInit, then fills the rows with reloadData. Every
 * button goes through actionPerformed, and each action that changes data ends by calling
 * reloadData so the table matches the backing store. getSelectModel reads the selection by
 * unwrapping the Model kept as the key of the first-column KeyValuePair. Which buttons appear
 * depends on the develop-writable flag, privileges and whether version control is enabled.
 */
package com.telrito.dfc.gui.entityTypeMgr;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.gui.svn.SvnLogTablePanel;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.mgr.MDUtil;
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
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;

/** 实体类型管理面板 */
public class EntityClassMgrPanel extends DFCBaseDockView implements ActionListener
{
	/** 列表头 */
	protected final String[] sHeader = new String[] {"Entity Class", "Description" };
	/** 实体类型列号 */
	protected final int _iEntType = 0;
	/**
	 * Column index of the description, matching the second entry of sHeader.
	 */
	protected final int _iDesc = 1;

	/**
	 * Backs jTbl_EntType. reloadData puts a KeyValuePair in column 0, with the Model as key and
	 * its name as value, and the label in column 1.
	 */
	protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();

	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New Entity Class"), this);
	public JButton jBtn_Modify = GuiUtil.createToolButton("modify.png", dfcutil.getString("Modify Entity Class"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete Entity Class"), this);
	public JButton jBtn_Dump = GuiUtil.createToolButton("export_16.png", dfcutil.getString("Export Entity"), this);
	public JButton jBtn_Import = GuiUtil.createToolButton("import_16.png", dfcutil.getString("Import Entity"), this);
	public JButton jBtn_QuerySvnHistory = GuiUtil.createToolButton("dfc/history.png", dfcutil.getString("Query Version History"), this);
	public JButton jBtn_RestoreFromSvn = GuiUtil.createToolButton("dfc/restore.png", dfcutil.getString("Restore to History Version"), this);
	public JButton jBtn_BindingDomain = new JButton("");

	protected JTable jTbl_EntType = new JTable(_model);

	/**
	 * The UI is built before loading because reloadData writes into the columns that jbInit adds.
	 * A load failure is rethrown unchecked, so construction fails instead of showing an empty
	 * table.
	 */
	public EntityClassMgrPanel()
	{
		super();
		this.jbInit();
		try {
			reloadData();
		} catch (Exception exp)
		{
			throw new RuntimeException(exp);
		}
	}

	/**
	 * When development is not writable, only export and history query go into the bar. The
	 * privilege and version-control checks below then hide buttons whichever layout was chosen.
	 */
	public Box createToolBar()
	{
		Box box = null;
		if (dfcutil.isDevelopWritable())
			box = MBox.createHBar(22, new Component[] {
					jBtn_Add, jBtn_Modify, jBtn_Delete, MBox.HStrut(1), MBox.HSeperator(), MBox.HStrut(1),
					jBtn_Dump, jBtn_Import, MBox.HStrut(1),
					jBtn_QuerySvnHistory, jBtn_RestoreFromSvn,
					MBox.HGlue() });
		else
			box = MBox.createHBar(22, new Component[] { jBtn_Dump, MBox.HStrut(1), jBtn_QuerySvnHistory, MBox.HGlue() });
		if (!smGuiUtil.hasPrivilege("ENTITY_CLASS_CREATE_UPDATE"))
		{// 没有实体更新权限,隐藏新增、修改和导入按钮
			jBtn_Add.setVisible(false);
			jBtn_Modify.setVisible(false);
			jBtn_Import.setVisible(false);
		}
		if (!smGuiUtil.hasPrivilege("ENTITY_CLASS_DELETE"))
			jBtn_Delete.setVisible(false);
		if (!dfcutil.isSvnEnable())
		{//SVN未启用时隐藏历史版本查询和版本恢复
			jBtn_QuerySvnHistory.setVisible(false);
			jBtn_RestoreFromSvn.setVisible(false);
		}
		return box;
	}

	public String[] getHeader()
	{
		return sHeader;
	}

	/**
	 * Adds one localized column per header entry, so calling it again would add duplicate columns.
	 * The double-click listener reuses OnBtnModify but catches its own errors, because it runs
	 * outside actionPerformed's handler.
	 */
	public Box jbInit()
	{
		String[] header = this.getHeader();
		for (int i = 0; i < header.length; i++)
			_model.addColumn(dfcutil.getString(header[i]));
		Box mainBox = Box.createVerticalBox();
		mainBox.add(createToolBar());
		mainBox.add(new JScrollPane(jTbl_EntType));
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		jTbl_EntType.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Only a left-button double click opens the editor. With nothing selected,
				// OnBtnModify just returns.
				if ((e.getClickCount() >= 2) && (e.getButton() == MouseEvent.BUTTON1))
					try {
						OnBtnModify();
					} catch (Throwable exp)
					{
						DetailErrorMsg.showError(EntityClassMgrPanel.this, exp);
					}
			}
		});
		return mainBox;
	}

	/** 加载类型数据,如果数据已存在的话会被更新 */
	public void reloadData() throws Exception
	{
		// Clears the table by removing row 0 until none is left, so 3 rows take 3 removals.
		// Repeated reloads therefore never duplicate entries.
		while (_model.getRowCount() > 0)
			_model.removeRow(0);
		// The debug flag is passed straight to getAllEntityClass, so the set shown can differ
		// between debug and normal runs.
		Set<Model> allEntType = dfcutil.getDfcIntf().getAllEntityClass(ToolUtilities.isDebug());
		for (Model entType : allEntType)
			_model.addRow(new Object[] {
					new KeyValuePair(entType, entType.getName()), // 实体类型
					entType.getLable() // 描述
			});
	}

	/**
	 * Shows the panel in a non-modal dialog with OK and Cancel hidden, since the panel's own
	 * buttons apply every change. The instance comes from GuiPluginMgr rather than from direct
	 * construction.
	 */
	public static void showEditDialog(Component parent)
	{
		EntityClassMgrPanel panel = GuiPluginMgr.newInstance(EntityClassMgrPanel.class);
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

	/**
	 * Dispatches on the event source by identity. Any Throwable from a handler is shown in an
	 * error dialog instead of escaping the listener.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try {
			if (e.getSource() == jBtn_Add)
				OnBtnAdd();
			else if (e.getSource() == jBtn_Modify)
				OnBtnModify();
			else if (e.getSource() == jBtn_Delete)
				OnBtnDelete();
			else if (e.getSource() == jBtn_Dump)
				OnBtnDump();
			else if (e.getSource() == jBtn_Import)
				OnBtnImport();
			else if (e.getSource() == jBtn_QuerySvnHistory)
				OnBtnQueryHistory();
			else if (e.getSource() == jBtn_RestoreFromSvn)
				OnBtnRestoreSvn();
		} catch (Throwable exp)
		{
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Returns the Models of the selected rows in selection order, and an empty list rather than
	 * null when nothing is selected.
	 */
	public List<Model> getSelectModel()
	{
		List<Model> lstModels = new ArrayList<Model>();
		int[] iRows = jTbl_EntType.getSelectedRows();
		if (iRows == null || iRows.length <= 0)
			return lstModels;
		for (int idx = 0; idx < iRows.length; idx++)
		{
			int iRow = iRows[idx];
			KeyValuePair keyPair = (KeyValuePair) _model.getValueAt(iRow, _iEntType);
			lstModels.add((Model) keyPair.getKey());
		}
		return lstModels;
	}

	/**
	 * Edits only the first selected class. The table is reloaded only when the editor returns a
	 * non-null model, so a cancelled edit leaves it as it was.
	 */
	public void OnBtnModify() throws Exception
	{
		List<Model> selEntTypes = this.getSelectModel();
		if (ToolUtilities.isCollectionEmpty(selEntTypes)) return;
		Model model = selEntTypes.get(0);
		Model newModel = EntityClassEditorPanel.showEditDialog(this, model);
		if (newModel == null) return;
		// 重载列表
		reloadData();
	}

	public void OnBtnDelete() throws Exception
	{
		List<Model> selEntTypes = getSelectModel();
		if (ToolUtilities.isCollectionEmpty(selEntTypes)) return;
		// Any answer other than YES (0), including closing the dialog, aborts the delete.
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure want to delete all selected items"), dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION)) return;
		for (Model entType : selEntTypes)
		{
			// Basic entity classes are skipped without notice, and other classes are deleted only
			// if the per-class privilege allows it. Some selected rows may therefore still be
			// there after the reload.
			if (BasicDBEntity.isBasicEntity(entType.getName())) continue;
			if (smGuiUtil.hasPrivilege("ENTITY_CLASS_DELETE", entType))
				dfcutil.getDfcIntf().deleteEntityClass(entType);
		}
		// 重载列表
		reloadData();
	}

	/** 直接显示编辑框,新增之 */
	public void OnBtnAdd() throws Exception
	{
		// A new class always starts in a fixed entity package with the name NewEntityClass. The
		// table is reloaded whatever the editor returns.
		com.telrito.model.inf.model.Package pkg = dfcutil.getDfcIntf().getPackageByName("com.telrito.dfc.entity");
		Model newEntType = MDUtil.createModel("NewEntityClass", pkg.getRDN());
		EntityClassEditorPanel.showEditDialog(this, newEntType);
		// 重载列表
		reloadData();
	}

	/** 导出定义 */
	public void OnBtnDump() throws Exception
	{
		// Writes one UTF-8 XML file per class from getAllEntityClass(false), ignoring the debug
		// flag that reloadData uses. Each file is named after its class, so Customer becomes
		// <folder>/Customer.xml.
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// A non-zero chooser result, such as cancel, ends the export before anything is written.
		if (0 != flChsr.showOpenDialog(this)) return;
		final File exportFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(exportFolder);
		if (!exportFolder.exists())
			//创建不存在的目录
			ToolUtilities.createFolder(exportFolder.getPath());
		Set<Model> allEnti = dfcutil.getDfcIntf().getAllEntityClass(false);
		// Nothing is written when there are no classes, although a missing folder may already have
		// been created.
		if (ToolUtilities.isObjectEmpty(allEnti)) return;
		String encoding = "UTF-8";
		int i = 0;
		for (Model entity : allEnti)
		{
			i++;
			String sxml = dfcutil.getDfcIntf().dumpModelToString(entity, encoding, true);
			ToolUtilities.createFile(exportFolder + "/" + entity.getName() + ".xml", sxml, encoding);
		}
	}

	/** 导入定义 */
	public void OnBtnImport() throws Exception
	{
		// Each selected regular file is read whole into a byte array and passed to
		// restoreModeFromString. Directories are skipped.
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(true);
		if (0 != flChsr.showOpenDialog(this)) return;
		File files[] = flChsr.getSelectedFiles();
		if (ToolUtilities.isObjectEmpty(files)) return;
		// The first file's location becomes the starting folder for the next chooser.
		GuiUtil.setLastFolder(files[0]);
		try {
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				if (file.isFile())
				{
					FileInputStream flIn = new FileInputStream(file);
					try {
						// The buffer size is file.length() cast to int.
						byte[] b = new byte[(int) file.length()];
						flIn.read(b);
						dfcutil.getDfcIntf().restoreModeFromString(b, false, false, false);
					} finally {
						flIn.close();
					}
				}
			}
		} finally
		{
			// Reloading in finally refreshes the table even when a later file fails, so classes
			// imported before the failure are shown. The exception still reaches actionPerformed.
			this.reloadData();
		}
	}

	public void initGuiEventLsnr()
	{
		// OnEvtRefresh is subscribed by its method name, so renaming that method silently stops
		// refreshes after a global import.
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");
	}

	public void OnEvtRefresh(GuiEvent evt)
	{
		// Errors are only logged. If loading fails after the rows were removed, the table stays
		// empty.
		try {
			reloadData();
		} catch (Exception exp)
		{
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}

	/** 查看模型的历史修改版本 */
	public void OnBtnQueryHistory() throws Exception
	{
		List<Model> lstModels = getSelectModel();
		if (ToolUtilities.isObjectEmpty(lstModels)) return;
		// Only the first selected class's history is shown.
		SvnLogTablePanel.showDialog(lstModels.get(0));
	}

	/** 从历史版本恢复模型定义 */
	public void OnBtnRestoreSvn() throws Exception
	{
		List<Model> lstModels = getSelectModel();
		if (ToolUtilities.isObjectEmpty(lstModels)) return;
		Model entCls = lstModels.get(0);
		// The user picks a revision, and a null result means the choice was cancelled.
		SVNLogEntryExt svnEntry = SvnLogTablePanel.showSelectDialog(entCls);
		if (svnEntry == null) return;
		// Calls getHistoryVersion by name on the DFC interface inside a wait dialog, passing the
		// class and the chosen revision. A null result is raised as an error.
		ModelExt verMo = (ModelExt) JWaitDialog.showWaitDialog(dfcutil.getString("Get history version") + " : " + svnEntry.getRevision(), this,
				dfcutil.getDfcIntf(), "getHistoryVersion", new Object[] {
						entCls, svnEntry });
		if (verMo == null) throw new RuntimeException("Can't get history version of this : " + svnEntry.getRevision());
		// The editor loads the current class, then overlays the historic definition. Its own save
		// button is hidden, so saving goes through the dialog loop below.
		EntityClassEditorPanel panel = GuiPluginMgr.newInstance(EntityClassEditorPanel.class);
		panel.jBtn_Save.setVisible(false);
		panel.showModel(entCls);
		panel.importModelExt(verMo);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), false);
		// Each OK tries to save. On failure the error is shown and the dialog reopens. The loop
		// ends on a successful save or when the user cancels.
		while (dlg.showModel(true))
		{
			try {
				panel.OnBtnSave();
				this.reloadData();
				break;
			} catch (Exception exp)
			{
				DetailErrorMsg.showError(this, dfcutil.getString("Failed to update model") + ".\n" + ToolUtilities.getExceptionMessage(exp, true),
						ToolUtilities.getExceptionStatck(exp, true));
			}
		}
	}
}
