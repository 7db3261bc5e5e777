/*
 * Shows the component stream class models in a sortable table and offers toolbar actions to add,
 * modify, delete, export and import them. The constructor builds the table and toolbar in jbInit,
 * then reloadData fills the rows from dfcutil.getDfcIntf(). Each row keeps its Model inside the
 * first cell, and getSelectModel reads it back for the actions. Button clicks reach
 * actionPerformed and a double click reaches OnBtnModify; failures are shown through
 * DetailErrorMsg. Every action that changes data ends in reloadData, as does the refresh event
 * registered in initGuiEventLsnr.
 */
package com.telrito.dfc.gui.component;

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
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiUtil;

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

/**
 * 显示所有的Component Stream Class
 * 
 */
public class CmpStreamMgrPanel extends DFCBaseDockView implements ActionListener
{
	/**
	 * Column titles, each localized through dfcutil.getString when jbInit adds the columns; their
	 * order matches _iCmpIntf and _iDesc.
	 */
	final protected String[] sHeader = { "Component Stream", "Description" };

	/**
	 * Column 0 holds a KeyValuePair wrapping the Model, column 1 its label text.
	 */
	final protected int _iCmpIntf = 0;
	final protected int _iDesc = 1;

	protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();

	/**
	 * Each button gets this panel as its listener, so actionPerformed tells them apart by
	 * comparing the event source with these fields.
	 */
	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New Stream Class"), this);
	public JButton jBtn_Modify = GuiUtil.createToolButton("modify.png", dfcutil.getString("Modify Stream Class"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete Stream Class"), this);

	public JButton jBtn_Dump = GuiUtil.createToolButton("export_16.png", dfcutil.getString("Export Entity"), this);
	public JButton jBtn_Import = GuiUtil.createToolButton("import_16.png", dfcutil.getString("Import Entity"), this);

	protected JTable jTbl_EntType = new JTable(_model);

	/**
	 * jbInit must run before reloadData because it creates the columns the rows fill; a load
	 * failure is rethrown unchecked, so construction fails rather than showing an empty table.
	 */
	public CmpStreamMgrPanel()
	{
		jbInit();

		try
		{
			reloadData();
		} catch (Exception exp)
		{
			throw new RuntimeException(exp);
		}
	}

	public Box createToolBar()
	{
		Box box = null;
		if (dfcutil.isDevelopWritable())
		{
			box = MBox.createHBar(22, new Component[] { //
					jBtn_Add, jBtn_Modify, jBtn_Delete, //
							MBox.HStrut(1), MBox.HSeperator(), MBox.HStrut(1), //
							jBtn_Dump, jBtn_Import, //
							MBox.HStrut(1), MBox.HGlue(), //
					});
		} else
		{
			box = MBox.createHBar(22, new Component[] { //
					jBtn_Dump, //
							MBox.HStrut(1), MBox.HGlue(), //
					});
		}

		// Both transfer buttons are hidden after layout in either branch, so the read-only bar
		// ends up with no visible button.
		jBtn_Dump.setVisible(false);
		jBtn_Import.setVisible(false);

		return box;
	}

	public Box jbInit()
	{
		for (int i = 0; i < sHeader.length; i++)
		{
			_model.addColumn(dfcutil.getString(sHeader[i]));
		}

		Box mainBox = Box.createVerticalBox();
		mainBox.add(createToolBar());

		mainBox.add(new JScrollPane(jTbl_EntType));

		setLayout(new GridLayout(1, 1));
		add(mainBox);

		// A double left click acts like the Modify button; the listener cannot throw, so errors
		// become an error dialog.
		jTbl_EntType.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) //鼠标事件处理程序
			{
				if (e.getClickCount() >= 2 //
						&& e.getButton() == MouseEvent.BUTTON1)//
				{
					try
					{
						OnBtnModify();
					} catch (Throwable exp)
					{
						DetailErrorMsg.showError(CmpStreamMgrPanel.this, exp);
					}
				}

			}
		});

		return mainBox;
	}

	public void reloadData() throws Exception
	{
		// Rows are removed from index 0 until none remain, so repeated reloads never duplicate
		// entries.
		while (_model.getRowCount() > 0)
			_model.removeRow(0);// 首先清空表格

		Set<Model> allCmpIntf = dfcutil.getDfcIntf().getAllCmpStreamClass(true);
		for (Model cstrType : allCmpIntf)
		{
			// Basic stream models are listed only in debug mode.
			if (CmpUtil.isBasicCStreamModel(cstrType.getRDN()) && !ToolUtilities.isDebug())
				continue;

			// The KeyValuePair shows the name but keeps the Model as key, which getSelectModel
			// casts back.
			_model.addRow(
					new Object[] { new KeyValuePair(cstrType, cstrType.getName()), cstrType.getLable() });
		}
	}

	/**
	 * Opens the panel in a non-modal dialog with OK and Cancel hidden, since the toolbar actions
	 * apply their changes themselves.
	 */
	static public void showEditDialog(Component parent)
	{
		CmpStreamMgrPanel panel = GuiPluginMgr.newInstance(CmpStreamMgrPanel.class);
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
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == jBtn_Add)
			{
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Modify)
			{
				OnBtnModify();
			} else if (e.getSource() == jBtn_Delete)
			{
				OnBtnDelete();
			} else if (e.getSource() == jBtn_Dump)
			{
				OnBtnDump();
			} else if (e.getSource() == jBtn_Import)
			{
				OnBtnImport();
			} 
		} catch (Throwable exp)
		{
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Returns the Models of the selected rows in selection order, or an empty list when nothing is
	 * selected.
	 */
	public List<Model> getSelectModel()
	{
		List<Model> lstModels = new ArrayList<>();
		int[] iRows = jTbl_EntType.getSelectedRows();
		if (iRows == null || iRows.length <= 0)
			return lstModels;

		for (int idx = 0; idx < iRows.length; idx++)
		{
			int iRow = iRows[idx];

			KeyValuePair keyPair = (KeyValuePair) _model.getValueAt(iRow, 0);
			lstModels.add((Model) keyPair.getKey());
		}
		return lstModels;
	}

	/**
	 * Only the first selected model is edited, and the table reloads only when the editor returns
	 * a model.
	 */
	public void OnBtnModify() throws Exception
	{
		List<Model> selCmpIntf = getSelectModel();
		if (ToolUtilities.isCollectionEmpty(selCmpIntf))
			return;

		Model model = selCmpIntf.get(0);
		Model newModel = CmpStreamClassEditor.showEditDialog(this, model);
		if (newModel == null)
			return;

		reloadData();
	}

	public void OnBtnDelete() throws Exception
	{
		List<Model> selModel = getSelectModel();
		if (ToolUtilities.isCollectionEmpty(selModel))
			return;

		// One confirmation covers the whole selection; 0 is JOptionPane.YES_OPTION.
		if (0 != JOptionPane.showConfirmDialog(this, //
				dfcutil.getString("Are you sure want to delete all selected items"), //
				dfcutil.getString("Warning"), //
				JOptionPane.YES_NO_OPTION))//
		{
			return;
		}

		for (Model cstrType : selModel)
		{
			// Basic models and models lacking the ENTITY_CLASS_DELETE privilege are skipped
			// without notice, so they stay in the reloaded table.
			if (CmpUtil.isBasicCStreamModel(cstrType.getRDN()))
				continue;

			if (!smGuiUtil.hasPrivilege("ENTITY_CLASS_DELETE", cstrType))
			{
				continue;
			}

			dfcutil.getDfcIntf().deleteMo(cstrType.getRDN());
		}

		reloadData();
	}

	public void OnBtnAdd() throws Exception
	{
		// Suggests "ComponentStream" as the name; an empty answer or Cancel ends the action before
		// anything is created.
		String sNewName = JOptionPane.showInputDialog(this, //
				dfcutil.getString("Input new name"), //
				"ComponentStream");

		if (ToolUtilities.isStringEmpty(sNewName))
			return;

		com.telrito.model.inf.model.Package pkg = dfcutil.getDfcIntf().getPackageByName(MDUtil.getClassNameForSysteMO(
				"modeldef.com.telrito.dfc.component"));
		Model newCmpIntf = MDUtil.createModel(sNewName, pkg.getRDN());

		// 先保存，编辑取消时再删除
		newCmpIntf = dfcutil.getDfcIntf().saveCmpStreamClass(newCmpIntf, null);
		// delete stays true unless the editor returns a model, so the finally block removes the
		// saved model on cancel and also when the editor throws.
		boolean delete = true;
		try
		{
			Model savedModel = CmpStreamClassEditor.showEditDialog(this, newCmpIntf);
			if (savedModel != null)
			{
				delete = false;
			}
		} finally
		{
			if (delete)
			{
				dfcutil.getDfcIntf().deleteModel(newCmpIntf);
			}
		}
		reloadData();
	}

	/**
	 * Writes each model from getAllEntityClass(false) as a UTF-8 file named after the model with
	 * .xml into the chosen folder, creating the folder if needed; 0 is
	 * JFileChooser.APPROVE_OPTION.
	 */
	public void OnBtnDump() throws Exception
	{
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); //只能选择目录
		if (0 != flChsr.showOpenDialog(this))
			return;

		File exportFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(exportFolder);
		if (!exportFolder.exists())
		{
			ToolUtilities.createFolder(exportFolder.getPath());
		}

		Set<Model> allEnti = dfcutil.getDfcIntf().getAllEntityClass(false);// 所有的模型
		if (ToolUtilities.isObjectEmpty(allEnti))
			return;

		String encoding = "UTF-8";

		int i = 0;
		for (Model entity : allEnti)
		{
			i++;

			String sxml = dfcutil.getDfcIntf().dumpModelToString(entity, encoding, true);
			ToolUtilities.createFile(//
					exportFolder + "/" + entity.getName() + ".xml", //
					sxml, //
					encoding);
		}
	}

	/**
	 * Several files may be chosen; the first one sets the remembered folder and entries that are
	 * not regular files are skipped.
	 */
	public void OnBtnImport() throws Exception
	{
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY); //只能选择文件
		flChsr.setMultiSelectionEnabled(true);
		if (0 != flChsr.showOpenDialog(this))
			return;

		File[] files = flChsr.getSelectedFiles();
		if (ToolUtilities.isObjectEmpty(files))
			return;
		GuiUtil.setLastFolder(files[0]);

		try
		{
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				if (!file.isFile())
					continue;

				// Each file's bytes go to restoreModeFromString; the stream is closed even when
				// the restore throws.
				FileInputStream flIn = new FileInputStream(file);
				try
				{
					byte[] b = new byte[(int) file.length()];
					flIn.read(b);
					dfcutil.getDfcIntf().restoreModeFromString(b, false, false, false);
				} finally
				{
					flIn.close();
				}
			}
		} finally
		{
			reloadData();
		}
	}

	@Override
	public void initGuiEventLsnr()
	{
		// The handler is given by the name string "OnEvtRefresh", which must stay in step with the
		// method below.
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, //
				this, "OnEvtRefresh");
	}

	/**
	 * Errors are written to the console rather than thrown back to the event sender.
	 */
	public void OnEvtRefresh(GuiEvent evt)
	{
		try
		{
			reloadData();
		} catch (Exception exp)
		{
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}

}
