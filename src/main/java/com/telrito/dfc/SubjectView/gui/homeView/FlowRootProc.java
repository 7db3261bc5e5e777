/*
 * Tree node handler for the fixed-flow root: it lists its children, draws the node and builds its
 * right-click menu. Each menu item leads to one create, import or export action. The text filter
 * is stored on the parent tree view and shared by three members: the search field from
 * getAdtionalPanel writes it, while getChildList and renderNode read it. When the filter is
 * non-empty, the folder hierarchy is replaced by a flat, filtered list of every fixed flow. Long
 * imports run on a worker thread or through ProgressCtrlUtil, and the affected tree node or editor
 * tabs are refreshed afterwards.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.DFlowStasticTableOpener;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.coreJob.DFlowEditePanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_Search;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FixFlowFolder;

public class FlowRootProc extends BaseNodeProc implements ActionListener {
	/**
	 * The menu items are built once per handler and reused each time the popup is built;
	 * actionPerformed matches e.getSource() against these exact instances, so a menu must add
	 * these fields rather than fresh items.
	 */
	JMenuItem jMItem_ShowStastic = GuiUtil.createMenuItem("dfc/stastic_table_16.png", dfcutil.getString("Show Flow Stastic"), this);
	JMenuItem jMItem_CreateFixFlow = GuiUtil.createMenuItem("dfc/core_job_16.png", dfcutil.getString("Create Fix Flow"), this);
	JMenuItem jMItem_CreateFolder = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create Folder"), this);
	JMenuItem jMItem_ImportRelation = GuiUtil.createMenuItem("dfc/importExcel.png", dfcutil.getString("Import Core Relation"), this);
	JMenuItem jMItem_RemoveRelation = GuiUtil.createMenuItem("dfc/remove_excel_16.png", dfcutil.getString("Remove Core Relation By Excel"), this);
	JMenuItem jMItem_ImportStatus = GuiUtil.createMenuItem("dfc/import_status.png", dfcutil.getString("Import Core Status"), this);
	JMenuItem jMItem_ImportPriority = GuiUtil.createMenuItem("dfc/import_priority_16.png", dfcutil.getString("Import Priority"), this);
	JMenuItem jMItem_ImportQueue = GuiUtil.createMenuItem("dfc/importQueue.png", dfcutil.getString("Import Core Queues"), this);
	public JMenuItem jMItem_ImportFlows = GuiUtil.createMenuItem(dfcutil.getString("Import Flows"), GuiResource.getIcon("dfc/import_flow.png"), this);
	public JMenuItem jMItem_ImportWholeFlows = GuiUtil.createMenuItem(dfcutil.getString("Import Whole Flow"), GuiResource.getIcon("dfc/package.png"), this);
	public JMenuItem jMItem_ExportFolder = GuiUtil.createMenuItem(dfcutil.getString("Export All Folders"), GuiResource.getIcon("dfc/export_folder.png"), this);
	public JMenuItem jMItem_ImportFolders = GuiUtil.createMenuItem(dfcutil.getString("Import Folders"), GuiResource.getIcon("dfc/import_folder.png"), this);
	public FlowRootProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}
	@Override
	public List getChildList() throws Exception {
		// With no filter, only the direct children (flows and folders) of the fixed-flow root are
		// shown. With a filter, every fixed flow is fetched and filtered, so flows inside folders
		// appear as a flat list under this node.
		if (ToolUtilities.isStringEmpty(_parentTreeView.getFixFlowFilter()))
			return dfcutil.getDfcIntf().getChildFixFlowOrFolder(dfcutil.getDfcIntf().getFixedFlowRoot());
		else {
			List lst = dfcutil.getDfcIntf().getAllFixedFlow();
			return filterChild(lst, _parentTreeView.getFixFlowFilter());
		}
	}
	/**
	 * Keeps an entry if it is not a DCoreRoot, or if its name contains sFilter ignoring case. For
	 * example, filter "BILL" keeps a flow named "Monthly billing" but drops one named "Daily
	 * load". An empty list or empty filter returns the same list instance unfiltered.
	 */
	public static List filterChild(List lstMos, String sFilter) {
		if (ToolUtilities.isObjectEmpty(lstMos) || ToolUtilities.isStringEmpty(sFilter))
			return lstMos;
		List lst = new ArrayList();
		for (Object moO : lstMos) {
			// Non-flow entries such as folders are never filtered out, so they stay visible while
			// a filter is active.
			if (!(moO instanceof DCoreRoot))
				lst.add(moO);
			else {
				DCoreRoot flow = (DCoreRoot) moO;
				if (flow.getName().toLowerCase().indexOf(sFilter.toLowerCase()) >= 0)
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
	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		pop.add(jMItem_ShowStastic);
		if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
			pop.addSeparator();
			pop.add(jMItem_CreateFixFlow);
		}
		if (smGuiUtil.hasPrivilege("FLOW_GROUP_CREATE_UPDATE"))
			pop.add(jMItem_CreateFolder);
		final JMenu jSubPop = new JMenu(dfcutil.getString("Data Import/Export"));
		jSubPop.add(jMItem_ExportFolder);
		if (smGuiUtil.hasPrivilege("FLOW_GROUP_CREATE_UPDATE"))
			jSubPop.add(jMItem_ImportFolders);
		if (dfcutil.isNormalWritable() && smGuiUtil.canCreateDeleteFlowNodeRelation()) {
			jSubPop.addSeparator();
			jSubPop.add(jMItem_ImportRelation);
			jSubPop.add(jMItem_RemoveRelation);
		}
		jSubPop.addSeparator();
		jSubPop.add(jMItem_ImportStatus);
		jSubPop.add(jMItem_ImportFlows);
		jSubPop.add(jMItem_ImportPriority);
		if (smGuiUtil.hasPrivilege("QUEUE_CREATE_UPDATE"))
			jSubPop.add(jMItem_ImportQueue);
		jSubPop.addSeparator();
		jSubPop.add(jMItem_ImportWholeFlows);
		pop.add(jSubPop);
	}
	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		// The icon shows the user whether the child list is currently filtered.
		if (ToolUtilities.isStringEmpty(_parentTreeView.getFixFlowFilter()))
			renderer.setIcon(GuiResource.getIcon("dfc/flow_folder_22.png"));
		else
			renderer.setIcon(GuiResource.getIcon("dfc/flow_filter_22.png"));
		renderer.setText(dfcutil.getString("Fixed Periodic"));
	}
	@Override
	public String getNodeLable() {
		return dfcutil.getString("Fixed Periodic");
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Any exception from a handler is caught here and shown in an error dialog over the tree,
		// so the handlers below simply throw.
		try {
			if (e.getSource() == jMItem_ShowStastic)
				OnShowStastic();
			else if (e.getSource() == jMItem_CreateFixFlow)
				OnCreateFlow();
			else if (e.getSource() == jMItem_CreateFolder)
				OnBtnCreateFlowFolder(_parentTreeView, _node);
			else if (e.getSource() == jMItem_ImportRelation)
				importOrRemoveRelation(false);
			else if (e.getSource() == jMItem_RemoveRelation)
				importOrRemoveRelation(true);
			else if (e.getSource() == jMItem_ImportStatus)
				OnImportStatus();
			else if (e.getSource() == jMItem_ImportPriority)
				OnImportPriority();
			else if (e.getSource() == jMItem_ImportFlows)
				OnImportFlows();
			else if (e.getSource() == jMItem_ImportWholeFlows)
				OnImportWholeFlow();
			else if (e.getSource() == jMItem_ImportQueue)
				OnImportDQueue();
			else if (e.getSource() == jMItem_ExportFolder)
				OnBtnExportFolders();
			else if (e.getSource() == jMItem_ImportFolders)
				OnBtnImportFolders();
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}
	public void OnShowStastic() {
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new DFlowStasticTableOpener());
	}
	public void OnCreateFlow() throws Exception {
		// Builds an unsaved template named "New Flow" with a monthly period. Nothing is stored on
		// the server until the edit dialog returns a result and createFixedFlow is called.
		DCoreRoot newRoot = dfcutil.getDfcIntf().newFixedCoreRootMO("New Flow", DCorePeriodic.PERIODIC_MONTH);
		newRoot = DFlowEditePanel.showEditDialog(newRoot);
		// A null result from the edit dialog ends the action with nothing created.
		if (newRoot == null)
			return;
		DCoreRoot newFlow = dfcutil.getDfcIntf().createFixedFlow(newRoot);
		// The tree is reloaded before selection so that the new flow's node exists when
		// selectMoNode looks up its RDN.
		_parentTreeView.reloadData(_node, true);
		_parentTreeView.selectMoNode(newFlow.getRDN());
	}
	/**
	 * Static so other node handlers can reuse it. The new folder's parent is treeNode's MO id.
	 * Reload and selection use the Later variants, unlike OnCreateFlow.
	 */
	public static void OnBtnCreateFlowFolder(SvHomeTreeView tree, MoNode treeNode) throws Exception {
		String sNewName = JOptionPane.showInputDialog(tree, dfcutil.getString("Input new name") + " : ");
		// An empty name returns before anything is saved.
		if (ToolUtilities.isStringEmpty(sNewName))
			return;
		FixFlowFolder folder = dfcutil.getDfcIntf().saveFixFlowFolder(sNewName, treeNode.getMoID(), false);
		tree.reloadDataLater(treeNode, true);
		tree.selectMoNodeLater(folder.getRDN());
	}
	public void importOrRemoveRelation(final boolean blRemove) throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "xls" }));
		// Several .xls files may be chosen; all are processed in one run with one progress dialog.
		flChsr.setMultiSelectionEnabled(true);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;
		File[] selFiles = flChsr.getSelectedFiles();
		if (selFiles == null || selFiles.length <= 0)
			return;
		// Stores the first selected file itself as the last folder, whereas most other handlers
		// store the parent directory.
		GuiUtil.setLastFolder(selFiles[0].getAbsoluteFile());
		final List<File> lstFiles = Arrays.asList(selFiles);
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance()
				.createProgress(_parentTreeView, blRemove ? dfcutil.getString("Remove Core Relation") : dfcutil.getString("Import Core Relation"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		// The controller, file list and flag travel as USRunnable parameters and are read back by
		// index in run(), so the order in this array must match getParam(0), getParam(1) and
		// getBoolean(2).
		new Thread(new ToolUtilities.USRunnable(new Object[] { progCtrl, lstFiles, blRemove }) {
			@Override
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
				List<File> lstFiles = (List<File>) getParam(1);
				boolean blRemove = getBoolean(2);
				try {
					// The same call serves import and removal; blRemove chooses which one happens.
					DataUtil.importDCoreRelation(progCtrl, null, lstFiles, blRemove, false, dfcutil.getDfcIntf());
				} catch (Exception exp) {
					DetailErrorMsg.showError(_parentTreeView, exp);
				} finally {
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR);
					try {
						progCtrl.sendStopProcess();
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
				}
			}
		}).start();
		// The dialog is shown only after the worker thread has started, so progress events from
		// the thread have a controller to go to.
		progCtrl.getProgressDialog().setVisible(true);
	}
	public void OnImportStatus() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		// No file filter is set here, so any file type can be chosen.
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null)
			return;
		GuiUtil.setLastFolder(selFile.getParentFile());
		// The whole file is read into memory on the calling thread and only its bytes are sent on.
		byte[] fileContent = ToolUtilities.readFile(selFile.getAbsolutePath());
		// The work method is passed by name as a string along with its arguments, so renaming
		// _doImportFlowStatus or changing its parameters breaks this call without a compile error.
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Import Core Status") + " : " + selFile.getName(), this,
				"_doImportFlowStatus", new Object[] { fileContent });
	}
	public void _doImportFlowStatus(ProgressControllerFEImpl prog, byte[] fileContent) throws Exception {
		// The server returns its own progress handle. Polling copies that remote progress into the
		// local dialog until the server finishes.
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().importOneFlowStatus(null, fileContent);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
	}
	public void OnImportPriority() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		// Only .json files are offered. The file is passed on as a File, not read here, unlike the
		// status import.
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "json" }));
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null)
			return;
		GuiUtil.setLastFolder(selFile.getParentFile());
		// The string "_doImportFlowPriority" must match the method name below and its
		// (ProgressControllerFEImpl, File) signature.
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Import Priority") + " : " + selFile.getName(), this,
				"_doImportFlowPriority", new Object[] { selFile });
	}
	public void _doImportFlowPriority(ProgressControllerFEImpl prog, File file) throws Exception {
		DataUtil.importFlowPriority(prog, file, ToolUtilities.array2List(new String[] { "system fix schedule", "user fix schedule" }),
				dfcutil.getDfcIntf());
	}
	public void OnImportWholeFlow() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "zip" }));
		flChsr.setMultiSelectionEnabled(false);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null)
			return;
		GuiUtil.setLastFolder(selFile.getParentFile());
		boolean isImportStatus = false;
		// Answering anything other than Yes, including closing the dialog, imports without pool
		// status.
		if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Do you want import status of pools") + " ? ",
				"", JOptionPane.YES_NO_OPTION))
			isImportStatus = true;
		// The boolean is boxed into the argument array and must line up with the boolean parameter
		// of _doImportWholeFlow.
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Import Whole Flow") + " : " + selFile.getName(), this, "_doImportWholeFlow",
				new Object[] { selFile, isImportStatus });
	}
	public void _doImportWholeFlow(ProgressControllerFEImpl prog, File dstZipFile, boolean isImportStatu) throws Exception {
		DataUtil.importWholeFlow(prog, dstZipFile, dfcutil.getDfcIntf(),
				ToolUtilities.array2List(new String[] { "user fix schedule", "system fix schedule" }), isImportStatu);
		// Uses the Later variant of reload, since this method runs under the progress dialog's
		// control.
		_parentTreeView.reloadDataLater(getNode(), true);
	}
	public void OnImportFlows() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "xml" }));
		flChsr.setMultiSelectionEnabled(false);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null)
			return;
		GuiUtil.setLastFolder(selFile.getParentFile());
		byte[] fileContent = ToolUtilities.readFile(selFile.getAbsolutePath());
		// The XML is parsed by the server interface into objects of the DCoreRoot class; the casts
		// below depend on that.
		List<ManagedData> lstFlows = dfcutil.getDfcIntf().restoreDatasFromString(MDUtil.getClassNameForMo(DCoreRoot.class), fileContent, false);
		// An empty parse result returns before any import or reload.
		if (ToolUtilities.isObjectEmpty(lstFlows))
			return;
		try {
			// Only fixed flows are imported; other flows in the file are skipped without notice.
			// One failed importFlow stops the loop, and flows imported before it remain.
			for (ManagedData flow : lstFlows) {
				if (((DCoreRoot) flow).isFixedFlow())
					dfcutil.getDfcIntf().importFlow((DCoreRoot) flow);
			}
		} finally {
			_parentTreeView.reloadDataLater(getNode(), true);
		}
	}
	public void OnImportDQueue() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "xml" }));
		flChsr.setMultiSelectionEnabled(false);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null)
			return;
		GuiUtil.setLastFolder(selFile.getParentFile());
		// Same worker-thread pattern as the relation import, but with a single XML file wrapped
		// into a one-element list.
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, dfcutil.getString("Import Queue"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		new Thread(new ToolUtilities.USRunnable(new Object[] { progCtrl, selFile }) {
			@Override
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
				File selFile = (File) getParam(1);
				try {
					List lstFiles = new ArrayList();
					lstFiles.add(selFile);
					DataUtil.importDCoreQueues(progCtrl, lstFiles, false, dfcutil.getDfcIntf());
				} catch (Exception exp) {
					DetailErrorMsg.showError(_parentTreeView, exp);
				} finally {
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR);
					try {
						progCtrl.sendStopProcess();
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
				}
			}
		}).start();
		progCtrl.getProgressDialog().setVisible(true);
		// Reloads this node after setVisible returns.
		_parentTreeView.reloadData(_node, true);
	}
	public void OnBtnExportFolders() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		// A DIRECTORIES_ONLY chooser; a typed folder name that does not exist yet is created
		// before export.
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;
		File exportFolder = flChsr.getSelectedFile();
		if (!exportFolder.exists()) {
			ToolUtilities.createFolder(exportFolder.getPath());
		}
		GuiUtil.setLastFolder(exportFolder);
		DataUtil.exportFixFlowFolders(exportFolder, dfcutil.getDfcIntf());
	}
	/**
	 * Shared by every instance; used as the chooser filter for folder import.
	 */
	public static MdaFileFilter flowFolderFilter = new MdaFileFilter("fix_folder");
	public void OnBtnImportFolders() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		flChsr.setFileFilter(flowFolderFilter);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null)
			return;
		// Remembers the selected file itself, not its parent, as the last folder.
		GuiUtil.setLastFolder(selFile);
		// Imports synchronously on the calling thread without a progress dialog, then reloads this
		// node.
		DataUtil.importFixFlowFolders(dfcutil.getDfcIntf(), selFile, false);
		_parentTreeView.reloadData(_node, true);
	}
	@Override
	public Component getAdtionalPanel() {
		// A new search field is built on each call and pre-filled with the stored filter, so the
		// current filter stays visible after a rebuild.
		JTextField_Search jTxt_Search = new JTextField_Search() {
			@Override
			public void OnKeyEnter(KeyEvent e) {
				try {
					// Pressing Enter saves the text as the shared filter, then reloads this node
					// so getChildList and renderNode use it. An empty text switches back to the
					// folder view. Errors are only printed.
					_parentTreeView.setFixFlowFilter(getText());
					_parentTreeView.reloadData(getNode(), true, true);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		};
		jTxt_Search.setMaximumSize(new Dimension(1024, 22));
		jTxt_Search.setText(_parentTreeView.getFixFlowFilter());
		jTxt_Search.setHintText(dfcutil.getString("Input find key"));
		return jTxt_Search;
	}
}
