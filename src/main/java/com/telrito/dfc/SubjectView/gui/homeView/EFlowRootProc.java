/*
 * Serves as the root node of the EFlow tree in the home view. It adds a data import/export submenu
 * to the folder handler and runs each import or export when its menu item fires. actionPerformed
 * lets the parent handle the shared items first, then picks one On* method by event source and
 * shows any exception in an error dialog. Each import opens a file chooser that starts in the
 * shared last folder and then updates it, and sends the chosen file to the server interface from
 * dfcutil.getDfcIntf(). Status and priority imports go through a progress dialog that is given a
 * _do* method name. Relation and queue imports run on a new worker thread while the progress
 * dialog is shown.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;

public class EFlowRootProc extends EflowFolderProc {

	/**
	 * Added to the menu only when data is writable and the user may create or delete flow node
	 * relations.
	 */
	protected JMenuItem jMItem_ImportRelation = GuiUtil.createMenuItem("dfc/importExcel.png", dfcutil.getString("Import Core Relation"), this);//导入核心模型关系
	protected JMenuItem jMItem_ImportStatus = GuiUtil.createMenuItem("dfc/import_status.png", dfcutil.getString("Import Core Status"), this);//导入流程状态
	protected JMenuItem jMItem_ImportFlows = GuiUtil.createMenuItem(dfcutil.getString("Import Flows"), GuiResource.getIcon("dfc/import_flow.png"), this);
	protected JMenuItem jMItem_ImportPriority = GuiUtil.createMenuItem("dfc/import_priority_16.png", dfcutil.getString("Import Priority"), this);
	public JMenuItem jMItem_ExportFolder = GuiUtil.createMenuItem(dfcutil.getString("Export All Folders"), GuiResource.getIcon("dfc/export_folder.png"), this);
	public JMenuItem jMItem_ImportFolders = GuiUtil.createMenuItem(dfcutil.getString("Import Folders"), GuiResource.getIcon("dfc/import_folder.png"), this);

	/**
	 * Package-private, unlike the other items; like them, it reports to this object's
	 * actionPerformed.
	 */
	JMenuItem jMItem_ImportQueue = GuiUtil.createMenuItem("dfc/importQueue.png", dfcutil.getString("Import Core Queues"), this);//导入核心_Queues

	public EFlowRootProc(SvHomeTreeView party, MoNode node) {
		super(party, node);
	}
	@Override
	public Dockable getDetailPanel() throws Exception {
		// The root node has no detail panel.
		return null;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		// Of the inherited items, only New Flow and Create Folder are added, so the root offers no
		// Modify or Delete entry.
		pop.addSeparator();
		pop.add(jMItem_NewFlow);
		pop.add(jMItem_CreateFolder);//创建文件夹
		pop.addSeparator();
		JMenu jSubPop = new JMenu(dfcutil.getString("Data Import/Export"));
		jSubPop.add(jMItem_ExportFolder);
		// Export is always offered, but folder import needs the FLOW_GROUP_CREATE_UPDATE
		// privilege.
		if(smGuiUtil.hasPrivilege("FLOW_GROUP_CREATE_UPDATE"))
			jSubPop.add(jMItem_ImportFolders);
		jSubPop.addSeparator();
		jSubPop.add(jMItem_ImportFlows);
		if(dfcutil.isNormalWritable() && smGuiUtil.canCreateDeleteFlowNodeRelation()) {
			jSubPop.add(jMItem_ImportRelation);
		}
		jSubPop.add(jMItem_ImportStatus);
		jSubPop.add(jMItem_ImportPriority);
		jSubPop.add(jMItem_ImportQueue);
		pop.add(jSubPop);

	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("com/schedule.png"));
		renderer.setText(getNodeLable());
	}

	@Override
	public String getNodeLable() {
		return dfcutil.getString("EFlow Manage");
	}
	/**
	 * Sets no file filter, so any file can be chosen. The whole file is read into memory on the
	 * calling thread before the progress dialog starts.
	 */
	public void OnImportStatus() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null) {
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);// 只能选择文件
		flChsr.setMultiSelectionEnabled(false);
		// showOpenDialog returns 0 (APPROVE_OPTION) only when the user confirms, so cancel or a
		// dialog error ends the import.
		if (0 != flChsr.showOpenDialog(_parentTreeView))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null) {
			return;
		}
		GuiUtil.setLastFolder(selFile.getParentFile());
		byte[] fileContent = ToolUtilities.readFile(selFile.getAbsolutePath());
		// Refers to _doImportFlowStatus by name and passes fileContent as its argument, so the
		// method name and its parameters must stay in step with this call.
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Import Core Status") + " : " + selFile.getName(), this, "_doImportFlowStatus", new Object[]{fileContent});
	}
	/**
	 * Starts the import on the server with a null first argument, then polls the returned server
	 * progress into the client progress controller.
	 */
	public void _doImportFlowStatus(ProgressControllerFEImpl prog,byte[] fileContent) throws Exception {
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().importOneFlowStatus(null, fileContent);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
	}

	/**
	 * Runs entirely on the calling thread with no progress dialog. It restores the XML content as
	 * objects of the EFlowMo class, then imports the flows one at a time.
	 */
	public void OnImportFlows() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null) {
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);// 只能选择文件
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[]{"xml"}));
		flChsr.setMultiSelectionEnabled(false);
		if (0 != flChsr.showOpenDialog(_parentTreeView))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null) {
			return;
		}
		GuiUtil.setLastFolder(selFile.getParentFile());
		byte[] fileContent = ToolUtilities.readFile(selFile.getAbsolutePath());
		List<ManagedData> lstFlows = dfcutil.getDfcIntf().restoreDatasFromString(MDUtil.getClassNameForMo(modeldef.com.telrito.dfc.EFlow.EFlowMo.class), fileContent, false);
		// If nothing was restored, it returns without importing or reloading the tree.
		if (ToolUtilities.isObjectEmpty(lstFlows))
			return;
		try {
			for (ManagedData flow : lstFlows) {
				// Restored objects that are not EFlowMo are skipped silently.
				if (flow instanceof EFlowMo) {
					dfcutil.getDfcIntf().importEFlow((EFlowMo) flow);
				}
			}
		}finally {
			// The finally block reloads this node even when an import throws partway through, so
			// flows already imported still appear; the exception still reaches actionPerformed.
			_parentTreeView.reloadDataLater(getNode(), true);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The parent dispatches New Flow, Modify, Delete and Create Folder; none of those items is
		// tested in the chain below.
		super.actionPerformed(e);

		try {
			if (e.getSource() == jMItem_ImportFlows) {
				OnImportFlows();
			} else if (e.getSource() == jMItem_ImportStatus) {
				OnImportStatus();
			} else if (e.getSource() == jMItem_ImportRelation) {
				importOrRemoveRelation(false);
			}else if (e.getSource() == jMItem_ExportFolder) {
				OnBtnExportFolders();
			}else if (e.getSource() == jMItem_ImportFolders) {
				OnBtnImportFolders();
			}else if (e.getSource() == jMItem_ImportQueue) {
				OnImportQueue();
			}else if (e.getSource() == jMItem_ImportPriority) {
				OnImportPriority();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}


	// 导入核心模型关系
	public void importOrRemoveRelation(boolean blRemove) throws Exception {
		// Allows several .xls files at once. blRemove only changes the progress title here and is
		// passed on to DataUtil; this class calls it only with false.
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null) {
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);// 只能选择文件
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[]{"xls"}));
		flChsr.setMultiSelectionEnabled(true);
		if (0 != flChsr.showOpenDialog(_parentTreeView))
			return;
		File[] selFiles = flChsr.getSelectedFiles();
		if (selFiles == null || selFiles.length <= 0) {
			return;
		}
		// Stores the first selected file itself as the last folder, not its parent directory as
		// the single-file imports do.
		GuiUtil.setLastFolder(selFiles[0].getAbsoluteFile());
		List<File> lstFiles = Arrays.asList(selFiles);
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, blRemove ? dfcutil.getString("Remove Core Relation") : dfcutil.getString("Import Core Relation"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		// The worker reads its arguments back by index (0 progress, 1 files, 2 remove flag), so
		// this array's order must match the getParam and getBoolean calls.
		Runnable runnable = new ToolUtilities.USRunnable(new Object[]{progCtrl, lstFiles, blRemove}) {

			@Override
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) this.getParam(0);
				List<File> lstFiles = (List<File>) this.getParam(1);
				boolean blRemove = this.getBoolean(2);
				try {
					DataUtil.importDCoreRelation(progCtrl, null, lstFiles, blRemove, false, dfcutil.getDfcIntf());
				} catch (Exception exp) {
					DetailErrorMsg.showError(_parentTreeView, exp);
				} finally {
					// Runs whether the import succeeds or fails: the main editor is refreshed and
					// the progress is stopped. A RemoteException from stopping is only printed.
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR);
					try {
						progCtrl.sendStopProcess();
					} catch (RemoteException exp) {
						exp.printStackTrace();
					}
				}
			}
		};
		// The thread is started before the dialog is made visible, so the import may already be
		// running when the dialog appears.
		Thread newthread = new Thread(runnable);
		newthread.start();
		progCtrl.getProgressDialog().setVisible(true);
	}



	//  导出文件夹方式
	public void OnBtnExportFolders() throws Exception {
		// Unlike the imports, it sets the start directory without a null check. Only directories
		// can be chosen, and a missing directory is created before the export.
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (0 != flChsr.showOpenDialog(_parentTreeView))
			return;
		File exportFolder = flChsr.getSelectedFile();
		if (!exportFolder.exists()) {
			ToolUtilities.createFolder(exportFolder.getPath());
		}
		GuiUtil.setLastFolder(exportFolder);
		DataUtil.exportEFlowFolder(exportFolder, dfcutil.getDfcIntf());
	}

	/**
	 * One shared static filter for files of the eflow_folder kind, used by the folder import.
	 */
	public static MdaFileFilter flowFolderFilter = new MdaFileFilter("eflow_folder");

	public void OnBtnImportFolders() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		flChsr.setFileFilter(flowFolderFilter);
		if (0 != flChsr.showOpenDialog(_parentTreeView))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null) {
			return;
		}
		// The selected file itself, not its parent, becomes the last folder.
		GuiUtil.setLastFolder(selFile);
		DataUtil.importEFlowFolders(dfcutil.getDfcIntf(), selFile, false);
		// The import and the reload both run synchronously on the calling thread.
		_parentTreeView.reloadData(_node, true);
	}

	/**
	 * Takes one XML file; the worker wraps it in a one-element list for
	 * DataUtil.importDCoreQueues.
	 */
	public void OnImportQueue() throws Exception {//导入队列
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null) {
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);// 只能选择文件
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[]{"xml"}));
		flChsr.setMultiSelectionEnabled(false);
		if (0 != flChsr.showOpenDialog(_parentTreeView))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null) {
			return;
		}
		GuiUtil.setLastFolder(selFile.getParentFile());

		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, dfcutil.getString("Import Queue"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		Runnable runnable = new ToolUtilities.USRunnable(new Object[]{progCtrl, selFile}) {

			@Override
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) this.getParam(0);
				File selFile = (File) this.getParam(1);
				try {
					List<File> lstFiles = new ArrayList<File>();
					lstFiles.add(selFile);
					DataUtil.importDCoreQueues(progCtrl, lstFiles,false, dfcutil.getDfcIntf());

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
		};
		Thread newthread = new Thread(runnable);
		newthread.start();
		progCtrl.getProgressDialog().setVisible(true);
		// Runs once setVisible(true) returns. It reloads this node from the tree view in addition
		// to the editor refresh event fired by the worker.
		_parentTreeView.reloadData(_node, true);
	}

	public void OnImportPriority() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null) {
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);// 只能选择文件
		flChsr.setMultiSelectionEnabled(false);
		// Only .json files are offered.
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[]{"json"}));
		if (0 != flChsr.showOpenDialog(_parentTreeView))
			return;
		File selFile = flChsr.getSelectedFile();
		if (selFile == null) {
			return;
		}
		GuiUtil.setLastFolder(selFile.getParentFile());
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Import Priority") + " : " + selFile.getName(), this, "_doImportFlowPriority", new Object[]{selFile});
	}
	/**
	 * Called by name from the progress dialog started in OnImportPriority. It passes a type list
	 * holding only "eflow".
	 */
	public void _doImportFlowPriority(ProgressControllerFEImpl prog, File file) throws Exception {
		DataUtil.importFlowPriority(prog, file, ToolUtilities.array2List(new String[]{"eflow"}), dfcutil.getDfcIntf());
	}
}
