/*
 * Handles the root node of scheduled flows in the home tree: it supplies the node's children,
 * icon, label, search field and right-click menu, and it carries out the menu's commands. Every
 * menu item is created with this object as its listener, so actionPerformed routes each click by
 * comparing the event source with the fields and sends it to one On* handler. The search text kept
 * in the parent tree view is shared state: the search field writes it, while getChildList and
 * renderNode read it to switch between the folder view and a flat filtered list. Long imports run
 * either on a new thread next to a progress dialog, or through
 * ProgressCtrlUtil.startProgressDialog, which is given one of the public _do* methods by name.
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
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;

/**
 * The tree view keeps a reference to this object for one node; the menu items below are fields, so
 * the same instances are reused every time the popup is rebuilt.
 */
public class ScheduleFlowRootProc extends BaseNodeProc implements ActionListener {

	/**
	 * Each item passes this object as its listener, and actionPerformed identifies the item by
	 * reference equality against these fields.
	 */
	JMenuItem jMItem_ShowStastic = GuiUtil.createMenuItem("dfc/stastic_table_16.png", dfcutil.getString("Show Flow Stastic"), this);

	JMenuItem jMItem_CreateScheduledFlow = GuiUtil.createMenuItem("dfc/core_job_16.png", dfcutil.getString("Create Scheduled Flow"), this);
	JMenuItem jMItem_CreateScheduledFolder = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create Folder"), this);

	JMenuItem jMItem_ImportRelation = GuiUtil.createMenuItem("dfc/importExcel.png", dfcutil.getString("Import Core Relation"), this);
	JMenuItem jMItem_RemoveRelation = GuiUtil.createMenuItem("dfc/remove_excel_16.png", dfcutil.getString("Remove Core Relation By Excel"), this);

	JMenuItem jMItem_ImportStatus = GuiUtil.createMenuItem("dfc/import_status.png", dfcutil.getString("Import Core Status"), this);
	JMenuItem jMItem_ImportPriority = GuiUtil.createMenuItem("dfc/import_priority_16.png", dfcutil.getString("Import Priority"), this);
	JMenuItem jMItem_ImportQueue = GuiUtil.createMenuItem("dfc/importQueue.png", dfcutil.getString("Import Core Queues"), this);

	/**
	 * These four items are public, unlike the others, but they are created and dispatched in the
	 * same way.
	 */
	public JMenuItem jMItem_ImportFlows = GuiUtil.createMenuItem(dfcutil.getString("Import Flows"), GuiResource.getIcon("dfc/import_flow.png"), this);
	public JMenuItem jMItem_ExportFolder = GuiUtil.createMenuItem(dfcutil.getString("Export All Folders"), GuiResource.getIcon("dfc/export_folder.png"), this);
	public JMenuItem jMItem_ImportFolders = GuiUtil.createMenuItem(dfcutil.getString("Import Folders"), GuiResource.getIcon("dfc/import_folder.png"), this);
	public JMenuItem jMItem_ImportWholeFlows = GuiUtil.createMenuItem(dfcutil.getString("Import Whole Flow"), GuiResource.getIcon("dfc/package.png"), this);

	public ScheduleFlowRootProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public List getChildList() throws Exception {
		// With no search text, the children are the direct flows and folders under this node's MO.
		// With search text, every scheduled flow is fetched and filtered, so the folder structure
		// is flattened while a search is active.
		if (ToolUtilities.isStringEmpty(_parentTreeView.getSchFlowFilter()))
			return dfcutil.getDfcIntf().getChildFlowOrFolder(getMo());
		else {
			List lst = dfcutil.getDfcIntf().getAllScheduledFlow();
			return FlowRootProc.filterChild(lst, _parentTreeView.getSchFlowFilter());
		}
	}

	/**
	 * The root has no detail panel; returning null leaves the docking area unchanged.
	 */
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	/**
	 * The node is always non-leaf, so the tree shows an expander even before its children are
	 * loaded or when there are none.
	 */
	public boolean isLeaf() {
		return false;
	}

	/**
	 * The submenu is created on each call, while its items are the shared fields. Privileges
	 * decide which entries appear: export of folders and all status, priority, flow and whole-flow
	 * imports are always offered, but relation import and removal need both a writable state and
	 * relation rights.
	 */
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {

		pop.add(jMItem_ShowStastic);

		if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
			pop.addSeparator();
			pop.add(jMItem_CreateScheduledFlow);
		}

		if (smGuiUtil.hasPrivilege("FLOW_GROUP_CREATE_UPDATE")) {
			pop.add(jMItem_CreateScheduledFolder);
		}

		JMenu jSubPop = new JMenu(dfcutil.getString("Data Import/Export"));

		jSubPop.add(jMItem_ExportFolder);
		if (smGuiUtil.hasPrivilege("FLOW_GROUP_CREATE_UPDATE")) {
			jSubPop.add(jMItem_ImportFolders);
		}

		if (dfcutil.isNormalWritable() && smGuiUtil.canCreateDeleteFlowNodeRelation()) {
			jSubPop.addSeparator();
			jSubPop.add(jMItem_ImportRelation);
			jSubPop.add(jMItem_RemoveRelation);
		}

		jSubPop.addSeparator();
		jSubPop.add(jMItem_ImportStatus);
		jSubPop.add(jMItem_ImportPriority);
		jSubPop.add(jMItem_ImportFlows);
		if (smGuiUtil.hasPrivilege("QUEUE_CREATE_UPDATE")) {
			jSubPop.add(jMItem_ImportQueue);
		}

		jSubPop.addSeparator();
		jSubPop.add(jMItem_ImportWholeFlows);

		pop.add(jSubPop);

	}

	/**
	 * The filter icon signals that the children are the flat search result rather than the folder
	 * tree; the text stays the same in both modes.
	 */
	public void renderNode(DefaultTreeCellRenderer renderer) {
		if (ToolUtilities.isStringEmpty(_parentTreeView.getSchFlowFilter())) {
			renderer.setIcon(GuiResource.getIcon("dfc/schedulefolder_22.png"));
		} else {
			renderer.setIcon(GuiResource.getIcon("dfc/scheduledFlow_filter_22.png"));
		}
		renderer.setText(dfcutil.getString("Scheduled Flow"));
	}

	public String getNodeLable() {
		return dfcutil.getString("Scheduled Flow");
	}

	/**
	 * Any exception thrown by a handler on this thread ends up in an error dialog. Errors inside
	 * the background threads are reported from those threads instead.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_ShowStastic) {
				OnShowStastic();
			} else if (e.getSource() == jMItem_CreateScheduledFlow) {
				OnCreateFlow();
			} else if (e.getSource() == jMItem_ImportRelation) {
				importOrRemoveRelation(false);
			} else if (e.getSource() == jMItem_RemoveRelation) {
				importOrRemoveRelation(true);
			} else if (e.getSource() == jMItem_ImportStatus) {
				OnImportStatus();
			} else if (e.getSource() == jMItem_ImportPriority) {
				OnImportPriority();
			} else if (e.getSource() == jMItem_ImportFlows) {
				OnImportFlows();
			} else if (e.getSource() == jMItem_ImportQueue) {
				OnImportDQueue();
			} else if (e.getSource() == jMItem_CreateScheduledFolder) {
				OnBtnCreateFlowFolder(_parentTreeView, _node);
			} else if (e.getSource() == jMItem_ExportFolder) {
				OnBtnExportFolders();
			} else if (e.getSource() == jMItem_ImportFolders) {
				OnBtnImportFolders();
			} else if (e.getSource() == jMItem_ImportWholeFlows) {
				OnImportWholeFlow();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}

	/**
	 * Being static, this can be called for any tree node given as the parent. It stops without
	 * contacting the server when the entered name is reported empty.
	 */
	static public void OnBtnCreateFlowFolder(final SvHomeTreeView tree, final MoNode treeNode) throws Exception {
		String sNewName = JOptionPane.showInputDialog(tree, dfcutil.getString("Input new name") + " : ");

		if (ToolUtilities.isStringEmpty(sNewName))
			return;

		FlowFolder folder = dfcutil.getDfcIntf().saveFlowFolder(sNewName, treeNode.getMoID(), false);
		// Both calls are deferred, so the reload is queued first and the new folder, found by its
		// RDN, is selected after the node's children are refreshed.
		tree.reloadDataLater(treeNode, true);
		tree.selectMoNodeLater(folder.getRDN());
	}

	public void OnShowStastic() {
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new DFlowStasticTableOpener());
	}

	/**
	 * The server builds an unsaved flow template named "New Scheduled Flow"; it is only created
	 * after the edit dialog returns a non-null result.
	 */
	public void OnCreateFlow() throws Exception {
		dfcutil.getDfcIntf().getScheduledFlowRoot();
		ScheduledFlow newRoot = dfcutil.getDfcIntf().newScheduledFlowMO("New Scheduled Flow");
		newRoot = (ScheduledFlow) DFlowEditePanel.showEditDialog(newRoot);
		if (newRoot == null)
			return;

		DCoreRoot newFlow = dfcutil.getDfcIntf().createScheduledFlow(newRoot);
		_parentTreeView.reloadDataLater(_node, true);
		// The DCoreRoot returned by the create call provides the RDN used to select the new entry
		// after the deferred reload.
		_parentTreeView.selectMoNodeLater(newFlow.getRDN());
	}

	/**
	 * One routine serves both menu entries: blRemove chooses the progress title and is passed to
	 * DataUtil.importDCoreRelation, which receives all of the chosen .xls files in one list.
	 */
	public void importOrRemoveRelation(final boolean blRemove) throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "xls" }));
		flChsr.setMultiSelectionEnabled(true);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;

		File[] selFiles = flChsr.getSelectedFiles();
		if (selFiles == null || selFiles.length <= 0)
			return;

		// The remembered folder is set from the first selected file's absolute path.
		GuiUtil.setLastFolder(selFiles[0].getAbsoluteFile());

		final List<File> lstFiles = Arrays.asList(selFiles);

		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, blRemove ? dfcutil.getString("Remove Core Relation") : dfcutil.getString("Import Core Relation"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		(new Thread(new ToolUtilities.USRunnable(new Object[] { progCtrl, lstFiles, blRemove }) {
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
				List<File> lstFiles = (List<File>) getParam(1);
				boolean blRemove = getBoolean(2);
				try {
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
		})).start();
		// The dialog is shown only after the worker thread has started; the worker's
		// sendStopProcess call is what ends it.
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * No file filter is set here, so any file can be picked. The whole file is read into memory on
	 * this thread before the progress dialog starts.
	 */
	public void OnImportStatus() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;

		File selFile = flChsr.getSelectedFile();
		if (selFile == null)
			return;
		GuiUtil.setLastFolder(selFile.getParentFile());

		byte[] fileContent = ToolUtilities.readFile(selFile.getAbsolutePath());
		// The Object array after the method name supplies the arguments that follow the progress
		// controller in _doImportFlowStatus, here the file bytes.
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, //
				dfcutil.getString("Import Core Status") + " : " + selFile.getName(), //
				this, "_doImportFlowStatus", new Object[] { fileContent });
	}

	/**
	 * The server starts the import and returns a progress handle; polling copies its progress into
	 * the local dialog.
	 */
	public void _doImportFlowStatus(ProgressControllerFEImpl prog, byte[] fileContent) throws Exception {
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().importOneFlowStatus(null, fileContent);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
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
		// The server parses the XML bytes into managed objects of the DCoreRoot class; an empty
		// result ends the import with nothing changed.
		List<ManagedData> lstFlows = dfcutil.getDfcIntf().restoreDatasFromString(MDUtil.getClassNameForMo(DCoreRoot.class), fileContent, false);
		if (ToolUtilities.isObjectEmpty(lstFlows))
			return;
		try {
			// Only entries flagged as scheduled flows are imported; any other flow in the file is
			// skipped. If one import throws, the remaining entries are not imported, but the
			// finally block still reloads the node so that earlier imports appear.
			for (ManagedData flow : lstFlows)
				if (((DCoreRoot) flow).isScheduledFlow())
					dfcutil.getDfcIntf().importFlow((DCoreRoot) flow);
		} finally {
			_parentTreeView.reloadDataLater(getNode(), true);
		}
	}

	/**
	 * Works like the relation import, except that the single chosen XML file is wrapped in a
	 * one-element list for DataUtil.importDCoreQueues.
	 */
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

		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, dfcutil.getString("Import Queue"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		(new Thread(new ToolUtilities.USRunnable(new Object[] { progCtrl, selFile }) {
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
		})).start();
		progCtrl.getProgressDialog().setVisible(true);
		// This reload runs on the calling thread once setVisible returns.
		_parentTreeView.reloadData(_node, true);
	}

	/**
	 * A chosen directory that does not exist yet is created before DataUtil writes the
	 * scheduled-flow folders into it.
	 */
	public void OnBtnExportFolders() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;

		File exportFolder = flChsr.getSelectedFile();

		if (!exportFolder.exists())
			ToolUtilities.createFolder(exportFolder.getPath());
		GuiUtil.setLastFolder(exportFolder);

		DataUtil.exportScheduledFlowFolders(exportFolder, dfcutil.getDfcIntf());
	}

	/**
	 * This filter is shared by all instances and limits the import-folders chooser to files
	 * matching "folder".
	 */
	static public MdaFileFilter flowFolderFilter = new MdaFileFilter("folder");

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
		// Here the remembered folder is set to the selected file itself rather than to its parent.
		GuiUtil.setLastFolder(selFile);
		DataUtil.importScheduledFlowFolders(dfcutil.getDfcIntf(), selFile, false);
		_parentTreeView.reloadData(_node, true);
	}

	/**
	 * Pressing Enter stores the text as the tree's search filter and reloads this node, so
	 * getChildList switches between the folder view and the filtered list. Clearing the text
	 * restores the folder view. Errors are only printed.
	 */
	public Component getAdtionalPanel() {
		JTextField_Search jTxt_Search = new JTextField_Search() {
			public void OnKeyEnter(KeyEvent e) {
				try {
					_parentTreeView.setSchFlowFilter(getText());
					_parentTreeView.reloadData(getNode(), true, true);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		};
		// The height is capped at 22 so the field stays one row high when placed in a box layout.
		jTxt_Search.setMaximumSize(new Dimension(1024, 22));
		// The field is pre-filled with the current filter, so the active search is kept when this
		// panel is rebuilt.
		jTxt_Search.setText(_parentTreeView.getSchFlowFilter());
		jTxt_Search.setHintText(dfcutil.getString("Input find key"));
		return jTxt_Search;
	}

	public void OnImportPriority() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "json" }));
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(_parentTreeView))
			return;

		File selFile = flChsr.getSelectedFile();
		if (selFile == null)
			return;
		GuiUtil.setLastFolder(selFile.getParentFile());
		// Only the File is passed on; reading and parsing the JSON happen inside
		// _doImportFlowPriority under the progress dialog.
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Import Priority") + " : " + selFile.getName(), this, "_doImportFlowPriority", new Object[] { selFile });
	}

	public void _doImportFlowPriority(ProgressControllerFEImpl prog, File file) throws Exception {
		// The one-element type list restricts the priority import to "scheduled flow" entries.
		DataUtil.importFlowPriority(prog, file, ToolUtilities.array2List(new String[] { "scheduled flow" }), dfcutil.getDfcIntf());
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
		// The user's answer to the pool-status question becomes the boolean that
		// _doImportWholeFlow receives as its third argument.
		if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Do you want import status of pools") + " ? ", "", JOptionPane.YES_NO_OPTION)) {
			isImportStatus = true;
		}

		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Import Whole Flow") + " : " + selFile.getName(), this, "_doImportWholeFlow", new Object[] { selFile, isImportStatus });
	}

	public void _doImportWholeFlow(final ProgressControllerFEImpl prog, final File dstZipFile, final boolean isImportStatu) throws Exception {
		DataUtil.importWholeFlow(prog, dstZipFile, dfcutil.getDfcIntf(), ToolUtilities.array2List(new String[] { "scheduled flow" }), isImportStatu);
		// The reload is only queued after importWholeFlow returns normally; if the import throws,
		// the node is not reloaded.
		_parentTreeView.reloadDataLater(getNode(), true);
	}

}
