/*
 * Runs the root PIM node of the home tree: it supplies the node's children, its icon and label,
 * and a search field, and the children can be narrowed by a text filter stored on the node's
 * VMO_PIM. The filter and the show-label flag both live on that VMO_PIM, and changing either one
 * reloads this node. The right-click menu is built from menu-item fields according to the user's
 * privileges. Each item reports to actionPerformed, which dispatches by event source to handlers
 * that create models, export or import folder files, import model XML files or import PSM Excel
 * workbooks.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView.VMO_PIM;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.CModelEditorView;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.gui.model.ModelEditorView;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.gui.model.SModelEditorView;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.component.JTextField_Search;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class PIMRootProc extends BaseNodeProc implements ActionListener {

	public PIMRootProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
		// Instance field initializers run before the constructor body, so jMItem_IsShowLabel
		// already exists even though it is declared further down.
		jMItem_IsShowLabel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final boolean newValue = jMItem_IsShowLabel.isSelected();
				// The stored flag is written and the node reloaded only when the checkbox differs
				// from it, which avoids a reload when nothing changed.
				if (newValue != isShowLabel(getNode())) {
					((VMO_PIM) getNode().mo).setShowLable(newValue);
					try {
						_parentTreeView.reloadData(getNode(), true);
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public List getChildList() throws Exception {
		// With no filter, the children come from the tree query. With a filter, every model in
		// getAllPIMModel's map values is taken instead, and that flat list is then narrowed.
		if (!hasFilter()) {
			return dfcutil.getDfcIntf().getPIMTreeChild(null);
		}
		Collection<Model> models = dfcutil.getDfcIntf().getAllPIMModel().values();
		return filterChild(new ArrayList<>(models), getVMo().getFilter());
	}

	public boolean hasFilter() {
		return !ToolUtilities.isStringEmpty(getVMo().getFilter());
	}

	public VMO_PIM getVMo() {
		return (VMO_PIM) getMo();
	}

	/**
	 * Non-Model entries always pass through. A Model is kept when its label, if present, or else
	 * its name contains the filter, ignoring case. For example, with filter "ord", a label
	 * "Orders" matches, and a null label with name "ORDER_PIM" also matches. An empty list or
	 * empty filter returns the same list instance, not a copy.
	 */
	public static List filterChild(List lstMos, String sFilter) {
		if (ToolUtilities.isObjectEmpty(lstMos) || ToolUtilities.isStringEmpty(sFilter)) {
			return lstMos;
		}
		List lst = new ArrayList<>();
		for (Object moO : lstMos) {
			if (!(moO instanceof Model)) {
				lst.add(moO);
				continue;
			}
			final Model pim = (Model) moO;
			if (pim.getLable() != null && pim.getLable().toLowerCase().indexOf(sFilter.toLowerCase()) >= 0) {
				lst.add(moO);
			} else if (pim.getName().toLowerCase().indexOf(sFilter.toLowerCase()) >= 0) {
				lst.add(moO);
			}
		}
		return lst;
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	/**
	 * Nodes that are missing or not backed by a VMO_PIM default to showing labels.
	 */
	public static boolean isShowLabel(final MoNode node) {
		if (node == null || node.mo == null || !(node.mo instanceof VMO_PIM)) {
			return true;
		}
		VMO_PIM pim = (VMO_PIM) node.mo;
		return pim.isShowLable();
	}

	/**
	 * Every item passed `this` as listener is dispatched in actionPerformed by comparing the event
	 * source, so each field must stay a single shared instance.
	 */
	public JMenuItem jMItem_Create = GuiUtil.createMenuItem(dfcutil.getString("Create PIM"), GuiResource.getIcon("add.gif"),
			this);
	public JMenuItem jMItem_CreateSPIM = GuiUtil.createMenuItem(dfcutil.getString("Create SPIM"), GuiResource.getIcon("dfc/new_wave_16.png"), this);

	public JMenuItem jMItem_CreateCPIM = GuiUtil.createMenuItem(dfcutil.getString("Create CPIM"), GuiResource.getIcon("dfc/cpim.png"),
			this);
	public JMenuItem jMItem_CreateFolder = GuiUtil
			.createMenuItem(dfcutil.getString("Create Folder"), GuiResource.getIcon("new_folder.png"), this);
	public JMenuItem jMItem_ExportFolder = GuiUtil.createMenuItem(dfcutil.getString("Export All Folders"),
			GuiResource.getIcon("dfc/export_folder.png"), this);
	public JMenuItem jMItem_ImportFolders = GuiUtil.createMenuItem(dfcutil.getString("Import Folders"),
			GuiResource.getIcon("dfc/import_folder.png"), this);
	public JCheckBoxMenuItem jMItem_IsShowLabel = new JCheckBoxMenuItem(dfcutil.getString("Show PIM Label"));
	public JMenuItem jMItem_ImportModel = GuiUtil.createMenuItem("import_16.png", dfcutil.getString("Import Model"), this);
	public JMenuItem jMItem_ImportExcel = GuiUtil.createMenuItem(dfcutil.getString("Import PSM Excel"),
			GuiResource.getIcon("dfc/importExcel.png"), this);

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		// The checkbox is synchronised from the stored flag each time the menu opens, because the
		// same item instance is reused across popups.
		jMItem_IsShowLabel.setSelected(isShowLabel(getNode()));
		pop.add(jMItem_IsShowLabel);
		pop.addSeparator();

		// Model creation needs both the normal-writable state and PIM_CREATE_UPDATE. The CPIM
		// entry is added only when components are supported.
		if (smGuiUtil.isNormalWritable() && smGuiUtil.hasPrivilege("PIM_CREATE_UPDATE")) {
			JMenu createMenu = new JMenu(dfcutil.getString("Create Model"));
			pop.add(createMenu);
			createMenu.add(jMItem_Create);
			if (dfcutil.isSupportComponent()) {
				createMenu.add(jMItem_CreateCPIM);
			}
			pop.addSeparator();
		}

		if (smGuiUtil.hasPrivilege("PIM_GROUP_CREATE_UPDATE")) {
			pop.add(jMItem_CreateFolder);
		}
		// Export is always offered, while creating or importing folders requires
		// PIM_GROUP_CREATE_UPDATE.
		pop.add(jMItem_ExportFolder);
		if (smGuiUtil.hasPrivilege("PIM_GROUP_CREATE_UPDATE")) {
			pop.add(jMItem_ImportFolders);
		}

		if (smGuiUtil.isNormalWritable()) {
			boolean canImportPIM = smGuiUtil.hasPrivilege("PIM_CREATE_UPDATE");
			boolean canImportPSM = smGuiUtil.hasPrivilege("PSM_CREATE_UPDATE");
			// The separator is added only when at least one import item will follow it.
			if (canImportPIM || canImportPSM)
				pop.addSeparator();
			if (canImportPIM) {
				pop.add(jMItem_ImportModel);
			}
			if (canImportPSM) {
				pop.add(jMItem_ImportExcel);
			}
		}
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		// The filter icon tells the user that the children shown are a filtered subset.
		if (hasFilter()) {
			renderer.setIcon(GuiResource.getIcon("dfc/pim_filter_22.png"));
		} else {
			renderer.setIcon(GuiResource.getIcon("dfc/pim_folder_22.png"));
		}
		renderer.setText(getNodeLable());
	}

	@Override
	public String getNodeLable() {
		return dfcutil.getString("PIM Model");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_Create) {
				OnBtnCreate();
			} else if (e.getSource() == jMItem_CreateSPIM) {
				OnBtnCreateSPIM();
			} else if (e.getSource() == jMItem_CreateCPIM) {
				OnBtnCreateCPIM();
			} else if (e.getSource() == jMItem_CreateFolder) {
				PimFolderProc.OnBtnCreateFolder(this, null);
			} else if (e.getSource() == jMItem_ExportFolder) {
				OnBtnExportFolders();
			} else if (e.getSource() == jMItem_ImportFolders) {
				OnBtnImportFolders();
			} else if (e.getSource() == jMItem_ImportModel) {
				OnBtnImportPIM();
			} else if (e.getSource() == jMItem_ImportExcel) {
				OnBtnImportExcel();
			}
		} catch (Exception exp) {
			// Any exception from a handler is reported in an error dialog over the tree rather
			// than being passed to Swing.
			DetailErrorMsg.showError(_parentTreeView, exp);
		}

	}

	public void OnBtnCreate() throws Exception {
		String sPkgRDN = dfcutil.getDfcIntf().getPIMRootModel().getPDN();
		// The new model is placed under the PIM root model's PDN with a default name that the
		// editor dialog lets the user change.
		Model newModel = MDUtil.createModel("NewPIM", sPkgRDN);
		ModelEditorView attrEditor = GuiPluginMgr.newInstance(ModelEditorView.class);
		newModel = attrEditor.showEditDialog(_parentTreeView, newModel);
		// A null result means the dialog was cancelled, so no reload or selection happens.
		if (newModel == null) {
			return;
		}
		_parentTreeView.reloadData(getNode(), true, true);
		// Selection is done by RDN after the reload, since the node for the new model exists only
		// once the tree has been rebuilt.
		_parentTreeView.selectMoNodeLater(newModel.getRDN());
	}

	public void OnBtnCreateCPIM() throws Exception {
		String sPkgRDN = dfcutil.getDfcIntf().getPIMRootModel().getPDN();
		// Same flow as OnBtnCreate, but using the component editor and a different default name.
		Model newModel = MDUtil.createModel("NewTBom", sPkgRDN);
		CModelEditorView attrEditor = GuiPluginMgr.newInstance(CModelEditorView.class);
		newModel = attrEditor.showEditDialog(_parentTreeView, newModel);
		if (newModel == null) {
			return;
		}
		_parentTreeView.reloadData(getNode(), true, true);
		_parentTreeView.selectMoNodeLater(newModel.getRDN());
	}

	public void OnBtnCreateSPIM() throws Exception {
		String sPkgRDN = dfcutil.getDfcIntf().getPIMRootModel().getPDN();
		// Same flow again, but with the SModelEditorView editor.
		Model newModel = MDUtil.createModel("NewTBom", sPkgRDN);
		SModelEditorView attrEditor = GuiPluginMgr.newInstance(SModelEditorView.class);
		newModel = attrEditor.showEditDialog(_parentTreeView, newModel);
		if (newModel == null) {
			return;
		}
		_parentTreeView.reloadData(getNode(), true, true);
		_parentTreeView.selectMoNodeLater(newModel.getRDN());
	}

	public void OnBtnExportFolders() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		flChsr.setFileFilter(ModelTreeView.pimFolderFilter);
		// A non-zero return from showOpenDialog means the chooser was cancelled or failed, so
		// nothing is exported.
		if (0 != flChsr.showOpenDialog(_parentTreeView)) {
			return;
		}
		File exportFolder = flChsr.getSelectedFile();
		// A directory name typed into the chooser may not exist yet, so it is created before
		// exporting into it.
		if (!exportFolder.exists()) {
			ToolUtilities.createFolder(exportFolder.getPath());
		}
		GuiUtil.setLastFolder(exportFolder);
		DataUtil.exportPIMFolders(exportFolder, dfcutil.getDfcIntf());
	}

	public void OnBtnImportFolders() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		flChsr.setFileFilter(ModelTreeView.pimFolderFilter);
		if (0 != flChsr.showOpenDialog(_parentTreeView)) {
			return;
		}
		File selFile = flChsr.getSelectedFile();
		if (selFile == null) {
			return;
		}
		GuiUtil.setLastFolder(selFile);
		DataUtil.importPIMFolders(dfcutil.getDfcIntf(), selFile, false);
		// The import can touch the whole tree, so everything is refreshed; this node is then
		// expanded one level so the imported folders are visible.
		_parentTreeView.OnRefreshAll();
		GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node, 1);
	}

	public static MdaFileFilter pimFilter = new MdaFileFilter("xml");

	public void OnBtnImportPIM() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(true);
		flChsr.setFileFilter(pimFilter);
		if (0 != flChsr.showOpenDialog(_parentTreeView)) {
			return;
		}
		File[] selFiles = flChsr.getSelectedFiles();
		if (selFiles == null || selFiles.length <= 0) {
			return;
		}
		// The directory of the first selected file is remembered as the starting folder for the
		// next chooser.
		final File exportFolder = new File(ToolUtilities.getDirectory(selFiles[0].getAbsolutePath()));
		GuiUtil.setLastFolder(exportFolder);
		try {
			// The three array entries line up with doImportPIM's parameters: the files, the
			// progress controller (passed as null here) and ignoreVersion set to false.
			JWaitDialog.showWaitDialog("", CNClientUtil.getTopoWindow(), this, "doImportPIM",
					new Object[] { selFiles, null, false });
		} finally {
			// The reload is in finally so the tree refreshes even when the import throws.
			_parentTreeView.reloadData(_node, true);
		}
	}

	/**
	 * Progress runs from step 0 ("Begin load files") through step i+1 for each file, with a
	 * maximum of length+2; for example, three files give a maximum of 5 and steps 0 to 3. The stop
	 * signal is sent on every exit path, including an empty array and cancellation.
	 */
	public static void doImportPIM(File[] selFiles, ProgressControllerFEIntf progCtrl,boolean ignoreVersion) throws Exception {
		if (ToolUtilities.isArrayEmpty(selFiles)) {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
			return;
		}
		if (progCtrl != null) {
			progCtrl.setMaximum(selFiles.length + 2);
		}

		try {
			ProgressCtrlUtil.sendProcess(progCtrl, 0, "Begin load files", true);
			final MultipleException muException = new MultipleException(dfcutil.getString("Some data process failed"));
			for (int i = 0; i < selFiles.length; i++) {
				// Cancelling returns at once and drops any failures collected so far, while the
				// outer finally still sends the stop signal.
				if (ProgressCtrlUtil.isCancel(progCtrl)) {
					return;
				}
				File localFile = selFiles[i];
				// Entries that are not regular files, are missing or are zero bytes long are
				// skipped silently.
				if (!localFile.isFile() || !localFile.exists() || localFile.length() <= 0) {
					continue;
				}
				final FileInputStream fileIn = new FileInputStream(localFile);
				try {
					ProgressCtrlUtil.sendProcess(progCtrl, i + 1, "Import : " + localFile.getName(), true);
					final byte[] fileContent = new byte[(int) localFile.length()];
					fileIn.read(fileContent);
					dfcutil.getDfcIntf().restoreModeFromString(fileContent, false, false,ignoreVersion);
				} catch (Throwable exp) {
					// Each failure is recorded with the file name so that the remaining files are
					// still imported. All the failures are thrown together once the loop ends.
					muException
							.addException(new Exception(dfcutil.getString("Failed to import") + " : " + localFile.getName(), exp));
				} finally {
					fileIn.close();
				}
			}
			if (muException.hasChildException()) {
				throw muException;
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}

	}

	public static MdaFileFilter psmFilter = new MdaFileFilter("xls", "xlsx");

	public void OnBtnImportExcel() throws RemoteException {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(true);
		flChsr.setFileFilter(psmFilter);
		if (0 != flChsr.showOpenDialog(CNClientUtil.getTopoWindow())) {
			return;
		}
		File[] selFiles = flChsr.getSelectedFiles();
		if (selFiles == null || selFiles.length <= 0) {
			return;
		}
		// Unlike OnBtnImportPIM, this passes the first file itself rather than its directory to
		// setLastFolder.
		GuiUtil.setLastFolder(selFiles[0]);
		final List<File> lstFiles = Arrays.asList(selFiles);
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(CNClientUtil.getTopoWindow(),
				dfcutil.getString("Import PSM Excel"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		// The import runs on its own thread, with the progress controller and file list handed
		// over through USRunnable and read back by index in run.
		new Thread(new ToolUtilities.USRunnable(new Object[] { progCtrl, lstFiles }) {
			@Override
			public void run() {
				final ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
				final List<File> lstFiles = (List<File>) getParam(1);
				try {
					Set<String> setPsmRDN = DataUtil.importPSMFrmExcel(progCtrl, lstFiles, false, dfcutil.getDfcIntf());
					// The RDNs of the imported PSMs are broadcast as a BATCH_IMPORT_PSM GUI event.
					// This node is not reloaded here.
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.BATCH_IMPORT_PSM, setPsmRDN);
				} catch (Exception exp) {
					// Errors on the worker thread are shown against the top window, because the
					// handler in actionPerformed has already returned.
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
				}
			}
		}).start();
		progCtrl.getProgressDialog().setVisible(true);
	}

	@Override
	public Component getAdtionalPanel() {
		// A new search field is built on each call and starts with the current filter text.
		JTextField_Search jTxt_Search = new JTextField_Search() {
			@Override
			public void OnKeyEnter(KeyEvent e) {
				try {
					// Pressing Enter stores the text as the filter. An empty entry clears it, so
					// hasFilter turns false and the unfiltered tree children come back.
					getVMo().setFilter(getText());
					_parentTreeView.reloadData(getNode(), true, true);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		};
		// The maximum height of 22 stops the field from stretching vertically in its container.
		jTxt_Search.setMaximumSize(new Dimension(1024, 22));
		jTxt_Search.setText(getVMo().getFilter());
		jTxt_Search.setHintText(dfcutil.getString("Input find key"));
		return jTxt_Search;
	}

}
