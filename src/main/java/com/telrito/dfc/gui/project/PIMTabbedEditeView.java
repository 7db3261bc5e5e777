/*
 * Hosts a set of model editors, one per tab, and lets the user build the list of PIM models.
 * Toolbar actions all pass through actionPerformed: add a blank model, import one picked from a
 * model tree, or remove the selected tab. showModelList replaces every tab from a list. saveModels
 * walks the tabs to create or save each model. Each editor gets a numeric dock key from
 * alloccTabKey, and searchPanel and searchPanelIdx find tabs by that key. Typing in an editor's
 * name field retitles its tab.
 */
package com.telrito.dfc.gui.project;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelEditorView;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.DockKey;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class PIMTabbedEditeView extends DFCBaseDockView implements ActionListener {
	/**
	 * This item is not on the toolbar. It appears only in the popup that OnBtnImportDown builds.
	 */
	JMenuItem jBtn_Import = new JMenuItem(dfcutil.getString("Import Model"), GuiResource.getIcon("import_16.png"));
	/**
	 * This narrow arrow button sits right after the New Model button. Pressing it opens the import
	 * popup.
	 */
	JButton jBtn_ImportDown = GuiUtil.createToolButton("down_12.png", "");
	JButton jBtn_Add = new JButton(dfcutil.getString("New Model"), GuiResource.getIcon("add.gif"));
	JButton jBtn_Delete = new JButton(dfcutil.getString("Remove Model"), GuiResource.getIcon("remove.png"));

	JTabbedPane jTab_PIM = new JTabbedPane();

	public PIMTabbedEditeView() {
		this.getDockKey().setName(dfcutil.getString("PIM Editor"));
		this.getDockKey().setCloseEnabled(false);
		this.getDockKey().setAutoHideEnabled(false);
		jbInit();
	}

	public void jbInit() {
		Box mainBox = Box.createVerticalBox();
		jBtn_ImportDown.setPreferredSize(new Dimension(14, 22));
		mainBox.add(MBox.createHBar(22, jBtn_Add, jBtn_ImportDown, MBox.HStrut(2), jBtn_Delete, MBox.HGlue()));
		mainBox.add(jTab_PIM);

		jBtn_Add.addActionListener(this);
		jBtn_ImportDown.addActionListener(this);
		jBtn_Delete.addActionListener(this);
		jBtn_Import.addActionListener(this);

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	// 每次调用返回一个唯一的键值
	static long lKey = 0;

	/**
	 * The counter wraps back to 0 when it reaches Long.MAX_VALUE - 2, so the increment cannot
	 * overflow. It is synchronized, so callers on different threads get distinct values. The first
	 * call returns 0 and the next returns 1.
	 */
	public static synchronized long alloccTabKey() {
		if (lKey >= Long.MAX_VALUE - 2)
			lKey = 0;
		return lKey++;
	}

	/**
	 * This scans the tabs in order and compares each editor's dock key string with sKey. Tabs that
	 * are not a ModelEditorView are skipped. It returns the first match, or null when none
	 * matches.
	 */
	public ModelEditorView searchPanel(String sKey) {
		for (int i = 0; i < jTab_PIM.getTabCount(); i++) {
			Object obj = jTab_PIM.getComponentAt(i);
			if (obj instanceof ModelEditorView) {
				DockKey dockKey = ((ModelEditorView)obj).getDockKey();
				if (dockKey.getKey().equals(sKey)) {
					return (ModelEditorView)obj;
				}
			}
		}
		return null;
	}

	/**
	 * This does the same scan as searchPanel but returns the tab position instead of the editor.
	 * It returns -1 when no tab matches.
	 */
	public int searchPanelIdx(String sKey) {
		for (int i = 0; i < jTab_PIM.getTabCount(); i++) {
			Object obj = jTab_PIM.getComponentAt(i);
			if (obj instanceof ModelEditorView) {
				DockKey dockKey = ((ModelEditorView)obj).getDockKey();
				if (dockKey.getKey().equals(sKey)) {
					return i;
				}
			}
		}
		return -1;
	}

	class EditorKeyAdapter extends KeyAdapter {
		ModelEditorView jPimEditor = null;

		public EditorKeyAdapter(ModelEditorView editor) {
			jPimEditor = editor;
		}

		@Override
		public void keyTyped(KeyEvent e) {
			// The key is parsed to a long, or -1 if it cannot be parsed, and then turned back into
			// a string. A key made by alloccTabKey, such as "5", comes back as "5" and finds its
			// tab.
			long lkey = ToolUtilities.getLong(jPimEditor.getDockKey().getKey(), -1);
			final int iTabIdx = searchPanelIdx("" + lkey);
			// This fails when the editor's tab has already been removed from the pane. The
			// exception leaves the key listener.
			if (iTabIdx < 0) {
				throw new RuntimeException("Failed to found tab : " + jPimEditor.getName());
			}
			final JTextComponent cmp = (JTextComponent)e.getSource();
			// 因为原来的KEY未提交，需要在之后更新
			SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] {iTabIdx, cmp}) {
				public void run() {
					JTextComponent cmp = (JTextComponent)getParam(1);
					String sTitle = cmp.getText();
					if (ToolUtilities.isStringEmpty(sTitle))
						sTitle = "";
					jTab_PIM.setTitleAt(getInt(0), sTitle);
				}
			});
		}
	}

	/**
	 * When blNew is false, the editor loads the whole model. Otherwise only the name field is
	 * filled. saveModels treats an editor with no original model as one to create.
	 */
	public void addModel2Tab(Model model, boolean blNew) throws RemoteException, McValidationException, McException, Exception {
		ModelEditorView editor = GuiPluginMgr.newInstance(ModelEditorView.class);
		if (!blNew)
			editor.showModel(model, null);
		else
			editor.jTxt_Name.setText(model.getName());
		// This unique key is what searchPanel, searchPanelIdx and EditorKeyAdapter use to find
		// this tab later.
		editor.getDockKey().setKey("" + alloccTabKey());
		jTab_PIM.addTab(model.getName(), editor);
		jTab_PIM.setSelectedIndex(jTab_PIM.getTabCount() - 1);
		// The editor's own Save button is hidden because saving is done for all tabs at once by
		// saveModels.
		editor.jBtn_Save.setVisible(false);
		editor.jTxt_Name.addKeyListener(new EditorKeyAdapter(editor));
	}

	public void showModelList(List<Model> lstModels) throws RemoteException, McValidationException, McException, Exception {
		// All tabs are cleared first, so an empty list leaves the pane empty. If a model fails to
		// load, the tabs before it stay.
		while (jTab_PIM.getTabCount() > 0) {
			jTab_PIM.removeTabAt(0);
		}

		for (Model model : lstModels) {
			addModel2Tab(model, false);
		}
	}

	public void OnBtnCreatePIM() throws RemoteException, McValidationException, McException, Exception {
		Model newModel = new Model();
		newModel.setName("NewModel");
		addModel2Tab(newModel, true);
	}

	/**
	 * This opens a modal tree of models. Cancelling, or selecting a node that is not a Model,
	 * returns without adding a tab.
	 */
	public void OnBtnImport() throws Exception {
		ModelTreeView modelTree = new ModelTreeView();
		modelTree.OnRefreshAll();
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 1));
		panel.add(modelTree);

		@SuppressWarnings("resource")
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), true);
		if (!dlg.showModel())
			return;
		ModelTreeView.ModelNode modelNode = modelTree.getSelectedNode();
		if (!(modelNode.mo instanceof Model))
			return;
		Model selModel = (Model)modelNode.mo;
		addModel2Tab(selModel, false);
	}

	public void OnBtnImportDown() {
		JPopupMenu jpop = new JPopupMenu();
		jpop.add(jBtn_Import);
		// The popup opens under the left edge of the Add button, not under the arrow that was
		// pressed.
		jpop.show(jBtn_Add, 0, jBtn_Add.getHeight());
	}

	public void OnBtnDeletePIM() {
		// Any answer other than YES (0), including closing the dialog, leaves the tabs unchanged.
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure to remove this PIM"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
			return;
		jTab_PIM.remove(jTab_PIM.getSelectedComponent());
	}

	/**
	 * The result follows tab order. A new model is created under the package named by the PIM root
	 * model's PDN, using the name, label, description and attributes read from the editor. An
	 * existing one is saved by its editor and then read back. The first failure propagates, and
	 * tabs before it are already saved.
	 */
	public List<Model> saveModels() throws Exception {

		List<Model> lstModels = new ArrayList<Model>();
		for (int i = 0; i < jTab_PIM.getTabCount(); i++) {
			ModelEditorView editor = (ModelEditorView)jTab_PIM.getComponent(i);
			List<Attribute> lstAtts = editor.getAttributeFromGui();
			String sModelName = editor.getModelName();
			String sModelLabel = editor.getModelLabel();
			String sModelDesc = editor.getModelDescl();
			Model oldModel = editor.getOriginalModel();
			if (oldModel == null) {
				// 创建
				// 查询根包名
				Model pimRootModel = dfcutil.getDfcIntf().getPIMRootModel();
				String sPkgRDN = pimRootModel.getPDN();
				Model newModel = MDUtil.createModel(sModelName, sPkgRDN);
				newModel.setLable(sModelLabel);
				newModel.setDescription(sModelDesc);
				oldModel = dfcutil.getDfcIntf().createModel(newModel, null, lstAtts);
			} else {
				// 修改
				editor.OnBtnSave();
				oldModel = editor.getOriginalModel();
			}
			lstModels.add(oldModel);
		}

		return lstModels;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Add) {
				OnBtnCreatePIM();
			} else if (e.getSource() == jBtn_ImportDown) {
				OnBtnImportDown();
			} else if (e.getSource() == jBtn_Import) {
				OnBtnImport();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDeletePIM();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}
}
