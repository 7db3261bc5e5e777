/*
 * Handles one data-flow node in the home tree view. It renders the node's icon and label, builds a
 * right-click menu filtered by user privileges, and routes each menu choice through
 * actionPerformed to a handler that calls the server interface from dfcutil.getDfcIntf(). Slow
 * work runs off the event thread, through ToolUtilities.asynCallFunction, JWaitDialog or
 * ProgressCtrlUtil progress dialogs. Those helpers invoke server or local methods by their string
 * names, so those names must match real methods. Handlers that get an updated flow back from the
 * server store it in _node.mo, which the renderer and getFlow read later.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.DFlowStasticTableOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.TmpFlowOpener;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.coreJob.DCoreStasticPanel;
import com.telrito.dfc.gui.coreJob.FlowContextPanel;
import com.telrito.dfc.gui.coreJob.SvFlowStasticPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.tempFlow.SimpleTempFlow;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.mvel2.OpTime;

/**
 * Serves as its own ActionListener, so every menu item below reports back to the single
 * actionPerformed dispatcher, which tells the items apart by object identity.
 */
public class TmpFlowNodeProc extends BaseNodeProc implements ActionListener {

	protected ImageIcon _icon_powerOff = GuiResource.getIcon("dfc/power_off_16.png");
	protected ImageIcon _icon_powerOn = GuiResource.getIcon("dfc/power_on_16.png");
	/**
	 * These three items are built with plain constructors and have no listener yet; the
	 * constructor adds this to them. The items built with GuiUtil.createMenuItem get this as their
	 * listener argument at creation.
	 */
	protected JMenuItem jMItem_StopFlow = new JMenuItem(dfcutil.getString("Terminate Data Flow"),
			GuiResource.getIcon("stop_16.png"));
	protected JMenuItem jMItem_StartFlow = new JMenuItem(dfcutil.getString("Startup Data Flow"),
			GuiResource.getIcon("start_16.png"));
	protected JMenuItem jMItem_ConfigPoolSize = new JMenuItem(dfcutil.getString("Set Default Pool Size"),
			GuiResource.getIcon("dfc/config.gif"));

	protected JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	protected JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
	protected JMenuItem jMItem_FlowContext = GuiUtil.createMenuItem("dfc/property_16.png",
			dfcutil.getString("Flow Context"), this);


	/**
	 * Although an OnExportFlows method exists, actionPerformed routes this item to the static
	 * OnExportTempFlow.
	 */
	public JMenuItem jMItem_ExportFlows = GuiUtil.createMenuItem(dfcutil.getString("Export Flows"),
			GuiResource.getIcon("dfc/export_flow.png"), this);



	protected JMenuItem jMItem_ClearAllErrorRunStatus = GuiUtil.createMenuItem("dfc/clear_16.png",
			dfcutil.getString("Reset All Error Run Status"), this);
	protected JMenuItem jMItem_ClearAllRunStatus = GuiUtil.createMenuItem("dfc/warning_16.png",
			dfcutil.getString("Reset All Run Status(Include Succeed)"), this);

	protected JMenuItem jMItem_DeleteUnnecessary = GuiUtil.createMenuItem("dfc/medical_16.png",
			dfcutil.getString("Delete Unnecessary Link"), this);
	protected JMenuItem jMItem_BatchRelation = GuiUtil.createMenuItem("batchAdd.png",
			dfcutil.getString("Batch create delete Core Relation"), this);

	protected JMenuItem jMItem_ForceReload = GuiUtil.createMenuItem("exit_16.png",
			dfcutil.getString("Force Reload Flow"), this);

	public TmpFlowNodeProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);

		jMItem_StopFlow.addActionListener(this);
		jMItem_StartFlow.addActionListener(this);
		jMItem_ConfigPoolSize.addActionListener(this);
	}

	/**
	 * Queue groups looked up by the node's RDN come first, then the queues under the flow object.
	 * A null or empty result from either call is skipped, so with no children the result is an
	 * empty list, never null.
	 */
	public List getChildList() throws Exception {
		List lst = new ArrayList<>();
		List lstChildGroup = dfcutil.getDfcIntf().getChildQGroup(_node.mo.getRDN());
		if (!ToolUtilities.isObjectEmpty(lstChildGroup))
			lst.addAll(lstChildGroup);

		List lstChildQueue = dfcutil.getDfcIntf().getChildQueueOfParent(_node.mo);
		if (!ToolUtilities.isObjectEmpty(lstChildQueue))
			lst.addAll(lstChildQueue);

		return lst;
	}


	/**
	 * Returns no dockable itself. It fires an asynchronous event that opens the flow in a main
	 * editor tab.
	 */
	public Dockable getDetailPanel() throws Exception {

		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new TmpFlowOpener(this.getRDN()));
		return null;
	}


	public void OnShowStastic() {
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new DFlowStasticTableOpener(getFlow()));

	}

	/**
	 * Creates the statistics panel through the plugin manager and returns it at once. The
	 * statistics are loaded on a background thread by the method named "_doupdateStastic", so
	 * renaming that method breaks the load. Height is capped at 44 pixels while width is
	 * unbounded. On any failure the error goes to the console and null is returned.
	 */
	public Component getAdtionalPanel() {
		try {
			DCoreStasticPanel panel = GuiPluginMgr.newInstance(SvFlowStasticPanel.class);
			ToolUtilities.asynCallFunction(this, "_doupdateStastic", new Object[] { panel });
			panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
			panel.setAutoRefresh(true);
			return panel;
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
		}
		return null;
	}

	/**
	 * Runs on the background thread started by getAdtionalPanel. It fetches the current statistics
	 * of this flow from the server and pushes them into the panel.
	 */
	public void _doupdateStastic(DCoreStasticPanel panel) throws Exception {
		DCoreStastic stastic = dfcutil.getDfcIntf().getDCoreStastic(getFlow());
		panel.updateData(stastic);
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	/**
	 * Casts the node's managed object, so a node whose object is not a DCoreRoot throws
	 * ClassCastException here and in every caller.
	 */
	public DCoreRoot getFlow() {
		return (DCoreRoot) _node.mo;
	}

	/**
	 * Flow control, pool size, run-status reset, agent, cleanup, relation and edit items appear
	 * only when exactly one node is selected. Delete and export are offered for multiple
	 * selections as well. The delete check looks only at this node's flow type, while OnBtnDelete
	 * later acts only on the temp flows in the selection.
	 */
	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {

		boolean isMulti = selNode.size() > 1;

		if (!isMulti) {


			if (smGuiUtil.hasPrivilege("FLOW_CONTROL")) {
				pop.add(jMItem_StopFlow);
				pop.add(jMItem_StartFlow);
			}

			if (smGuiUtil.hasPrivilege("FLOW_SET_POOL_SIZE")) {
				pop.add(jMItem_ConfigPoolSize);
			}

			if (smGuiUtil.hasPrivilege("FLOW_RESET_ERROR")) {
				pop.add(jMItem_ClearAllErrorRunStatus);
			}
			if (smGuiUtil.hasPrivilege("FLOW_RESET_ALL")) {
				pop.add(jMItem_ClearAllRunStatus);
			}


			if (smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE")) {
				// createRMenu_ChangeAgent returns null without this privilege; the same check here
				// keeps a null out of the popup.
				pop.add(createRMenu_ChangeAgent());
			}

			pop.add(jMItem_DeleteUnnecessary);

			pop.add(jMItem_BatchRelation);

			if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
				pop.addSeparator();
				pop.add(jMItem_Modify);
				pop.add(jMItem_FlowContext);
			}


		}
		if (smGuiUtil.hasPrivilege("FLOW_DELETE")
				&& (getFlow().isUserFixedFlow() || getFlow().isScheduledFlow() || getFlow().isTempFlow())) {
			pop.add(jMItem_Delete);
		}

		pop.addSeparator();

		pop.add(jMItem_ExportFlows);

		// Force reload is offered only when the client runs in debug mode.
		if (ToolUtilities.isDebug()) {
			pop.add(jMItem_ForceReload);
		}
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		String sIcon = SvGuiUtil.getFlowIcon((DCoreRoot) getMo());
		renderer.setIcon(GuiResource.getIcon(sIcon));

		OpTime opTime = getFlow().getOpTime();
		String sOpTime = String.format("%04d-%02d-%02d", opTime.getYear(), opTime.getMonth(), opTime.getDay());

		if (DCorePeriodic.PERIODIC_HOUR.equals(getFlow().getPeriodic())) {
			sOpTime += String.format(" %02d:00", opTime.getHour());
		} else if (getFlow().isScheduledFlow()) {
			sOpTime += String.format(" %02d:%02d", opTime.getHour(), opTime.getMinute());
		}

		// The label is HTML: the flow name followed by a smaller gray "(Concurrency:N)", where N
		// is the flow's max pool size. A pool size of 8 shows "(Concurrency:8)".
		String sLabel = "<html>" + getFlow().getNameText() + "  ";
		sLabel += " <font size=3 color=gray>(" + dfcutil.getString("Concurrency") + ":" + getFlow().getMaxPoolSize()
				+ ")</font></html>";
		renderer.setText(sLabel);
	}

	/**
	 * Any exception from a handler ends up in a detail error dialog over the tree. The two reset
	 * items share one handler: false resets only error states, true also resets succeeded nodes.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_StartFlow) {
				OnStart();
			} else if (e.getSource() == jMItem_StopFlow) {
				OnStop();
			} else if (e.getSource() == jMItem_Delete) {
				OnBtnDelete();
			} else if (e.getSource() == jMItem_ConfigPoolSize) {
				OnBtnSetPoolSize();
			} else if (e.getSource() == jMItem_Modify) {
				OnModify();
			} else if (e.getSource() == jMItem_FlowContext) {
				OnFlowContext();
			} else if (e.getSource() == jMItem_ClearAllErrorRunStatus) {
				OnMenuResetAllErrorNodes(false);
			} else if (e.getSource() == jMItem_ClearAllRunStatus) {
				OnMenuResetAllErrorNodes(true);
			} else if (e.getSource() == jMItem_BatchRelation) {
				OnMenuBatchRelation();
			} else if (e.getSource() == jMItem_ForceReload) {
				OnForceReload();
			} else if (e.getSource() == jMItem_ExportFlows) {
				OnExportTempFlow(_parentTreeView);
			} else if (e.getSource() == jMItem_DeleteUnnecessary) {
				OnDeleteUnnecessary();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}

	/**
	 * Static handler for flow-changed events. Parameter 0 must be the changed DCoreRoot. The
	 * matching node is searched by RDN from the tree root (null start); if found, a reload is
	 * scheduled, otherwise the event is ignored. Errors are only printed.
	 */
	public static void OnFlowChangedEvent(SvHomeTreeView treeView, GuiEvent evt) {
		try {
			DCoreRoot flow = (DCoreRoot) evt.getParam(0);
			MoNode node = treeView.findNodeByMoId(null, flow.getRDN());
			if (node != null)
				treeView.reloadDataLater(node, false);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Fixed flows are stopped by RDN with a true flag. Any other flow is sent as a whole object to
	 * the temp-flow stop call.
	 */
	public void OnStop() throws Exception {
		if (getFlow().isFixedFlow()) {
			dfcutil.getDfcIntf().stopRunOneFlow(getFlow().getRDN(), true);
		} else {
			dfcutil.getDfcIntf().stopRunOneTmpFlow(getFlow());
		}

	}

	/**
	 * Shows a modal dialog preset with the flow's op time in milliseconds and waits for it to
	 * close. When the user confirms, the server method named "activeDCoreFlowAndRun" runs under a
	 * wait dialog with the chosen op time and the flow.
	 */
	public void OnStart() throws Exception {


		JOpTimePanel opTimePanel = new JOpTimePanel();
		opTimePanel.setOpTime(getFlow().getOpTimeMill());

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, this._parentTreeView, dfcutil.getInstance(),
				true);
		dlg.setModal(true);
		dlg.pack();
		Point pt = GuiUtil.getMousePointOnScreen();
		// Places the dialog 150 pixels left of and 70 pixels above the mouse, clamped at 0. A
		// mouse at (100, 500) gives (0, 430).
		pt = new Point(Math.max(0, pt.x - 150), Math.max(0, pt.y - 70));
		dlg.setLocation(pt);

		dlg.show();

		if (dlg.isOK()) {
			JWaitDialog.showWaitDialog(dfcutil.getString("Startup Data Flow"), this._parentTreeView,
					dfcutil.getDfcIntf(), "activeDCoreFlowAndRun", new Object[] { opTimePanel.getOpTime(), getFlow() });
		}


	}

	/**
	 * Cancel or an empty entry does nothing. Text that is not a number becomes -1 and fails the
	 * check. The accepted range is 0 up to smGuiUtil's limit, both ends included: with a limit of
	 * 20, "0" and "20" pass and "25" throws. The server returns the updated flow, which replaces
	 * the node's object so the label shows the new concurrency.
	 */
	public void OnBtnSetPoolSize() throws Exception {
		String s = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input pool size") + " : ",
				getFlow().getMaxPoolSize());
		if (ToolUtilities.isStringEmpty(s))
			return;

		int poolSize = ToolUtilities.getInteger(s, -1);
		int iSize = smGuiUtil.getMaxPoolSize(getFlow());
		if (poolSize < 0 || poolSize > iSize) {
			throw new Exception(dfcutil.getString("Please input an integer between") + " : 0 - " + iSize);
		}

		DCoreRoot newRoot = dfcutil.getDfcIntf().setFlowPoolSize(getFlow().getRDN(), poolSize);
		this._node.mo = newRoot;
	}

	/**
	 * Cancel, an empty name or an unchanged name returns without a server call. After the save,
	 * the flow returned by the server becomes the node's object, the tree node is repainted and a
	 * reload is scheduled.
	 */
	public void OnModify() throws Exception {

		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"),
				this._node.mo.getName());
		if (ToolUtilities.isStringEmpty(sNewName))
			return;

		if (ToolUtilities.compareString(sNewName, this._node.mo.getName()) == 0) {
			return;
		}

		DCoreRoot newRoot = getFlow();
		newRoot.setName(sNewName);
		newRoot = dfcutil.getDfcIntf().saveFlowConfig(newRoot);
		this._node.mo = newRoot;

		GuiUtil.updateTreeNode(this._parentTreeView.getTree(), this._node);
		this._parentTreeView.reloadDataLater(_node, true, true);

	}

	/**
	 * Starts from a fresh copy of the flow read from the server. The edit dialog reopens until the
	 * user cancels (null result) or a save succeeds. When a save fails, the error is shown and the
	 * loop shows the dialog again for the same flow. Only after a successful save are the local
	 * copy's context and IO config updated and stored as the node's object.
	 */
	public void OnFlowContext() throws Exception {
		DCoreRoot flow = (DCoreRoot) dfcutil.getDfcIntf().getMo(getRDN());

		while (true) {
			Pair<JsonMap, CmpIOConf> pair = FlowContextPanel.showEditDialog(flow);
			if (pair == null)
				break;

			try {
				JsonMap fc = pair.left;
				CmpIOConf ioConf = pair.right;
				dfcutil.getDfcIntf().saveFlowContext(getRDN(), fc, ioConf);
				flow.setFlowContext(fc);
				flow.setFlowIOConfig(ioConf);
				this._node.mo = flow;

				GuiUtil.updateTreeNode(this._parentTreeView.getTree(), this._node);
				break;
			} catch (Throwable err) {
				DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
				continue;
			}

		}


	}

	/**
	 * Returns null if the user cancels. The chooser starts in the last used folder and accepts
	 * only directories, with an optional suggested name. A chosen folder that does not exist is
	 * created, and it is remembered as the last folder for the next chooser.
	 */
	public static File showFolderSelect(String sFolderName) throws IOException {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null) {
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}

		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (sFolderName != null)
			flChsr.setSelectedFile(new File(sFolderName + File.separator));
		if (JFileChooser.APPROVE_OPTION != flChsr.showSaveDialog(CNClientUtil.getTopoWindow()))
			return null;

		File _exportFolder = flChsr.getSelectedFile();
		if (!_exportFolder.exists()) {
			ToolUtilities.createFolder(_exportFolder.getPath());
		}
		GuiUtil.setLastFolder(_exportFolder);
		return _exportFolder;
	}

	/**
	 * Returns null on cancel. Otherwise it returns the chosen file, which may not exist yet, and
	 * remembers it through GuiUtil.setLastFolder.
	 */
	public File showSaveFileSelect(String sInitFileName) throws IOException {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null) {
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}

		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setSelectedFile(new File(sInitFileName));
		if (JFileChooser.APPROVE_OPTION != flChsr.showSaveDialog(this._parentTreeView))
			return null;

		File _exportFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(_exportFolder);
		return _exportFolder;

	}

	/**
	 * One confirmation covers the whole tree selection, not just this node. Only temp flows are
	 * deleted, and other flow types in the selection are passed over. Each node leaves the tree
	 * right after its server delete, so an exception partway stops the loop and leaves the
	 * remaining nodes in place.
	 */
	public void OnBtnDelete() throws Exception {
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(_parentTreeView,
				dfcutil.getString("Are you sure to delete flow and all child nodes") + "?",
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
			return;

		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		for (Iterator<MoNode> it = selNodes.iterator(); it.hasNext();) {
			MoNode node = it.next();
			if (node != null && node.mo != null && node.mo instanceof DCoreRoot) {
				DCoreRoot flow = (DCoreRoot) node.mo;
				if (flow.isTempFlow()) {
					dfcutil.getDfcIntf().deleteTmpFlow(flow.getRDN());
					GuiUtil.removeTreeNode(_parentTreeView.getTree(), node);
				}
			}
		}

	}

	public void OnExportFlows() throws Exception {
		List<ManagedData> lstFlowMos = new ArrayList<>();
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		for (Iterator<MoNode> it = selNodes.iterator(); it.hasNext();) {
			MoNode node = it.next();
			if (node != null && node.mo != null && node.mo instanceof DCoreRoot) {
				lstFlowMos.add(node.mo);
			}
		}
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;

		// Builds a file name from a localized prefix (scheduled or fixed periodic, chosen by this
		// node's type), this flow's name, an "etc" marker when more than one flow is selected, and
		// ".xml". Two flows with this one named A give roughly "<prefix>_A(<etc>).xml".
		String sName = (getNode().mo instanceof ScheduledFlow ? dfcutil.getString("Scheduled Flow")
				: dfcutil.getString("Fixed Periodic"));
		sName += "_" + getFlow().getName();
		if (lstFlowMos.size() > 1)
			sName += "(" + dfcutil.getString(".etc") + ")";
		sName += ".xml";

		File exportFile = showSaveFileSelect(sName);
		if (exportFile == null)
			return;

		// The server dumps the selected flows to an XML string, which is written in UTF-8 to the
		// chosen file.
		String sEncode = "UTF-8";
		String xml = dfcutil.getDfcIntf().dumpDatasToString(lstFlowMos, sEncode, false);
		ToolUtilities.saveFile(exportFile.getAbsolutePath(), xml, sEncode, false);
	}

	/**
	 * Works like showFolderSelect but uses an open dialog over the tree and suggests no folder
	 * name.
	 */
	public File showFileSelect() throws IOException {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null) {
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}


		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this._parentTreeView))
			return null;

		File _exportFolder = flChsr.getSelectedFile();
		if (!_exportFolder.exists()) {
			ToolUtilities.createFolder(_exportFolder.getPath());
		}
		GuiUtil.setLastFolder(_exportFolder);
		return _exportFolder;
	}

	/**
	 * Static so other views can export their selected nodes. After a folder is chosen, the loading
	 * and writing run in a background call to the method named "_doExportTempFlow" on this class,
	 * and the progress dialog is shown after that call starts.
	 */
	public static void OnExportTempFlow(SvHomeTreeView tree) throws Exception {

		List<ManagedData> lstFlowMos = new ArrayList<>();
		List<MoNode> selNodes = tree.getSelectedNodes();
		for (Iterator<MoNode> it = selNodes.iterator(); it.hasNext();) {
			MoNode node = it.next();
			if (node != null && node.mo != null && node.mo instanceof DCoreRoot) {
				lstFlowMos.add(node.mo);
			}
		}
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;

		File exportFile = showFolderSelect(null);
		if (exportFile == null)
			return;

		ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance()
				.createProgress(CNClientUtil.getTopoWindow(), dfcutil.getString("Export Temp Flow"), true);
		ToolUtilities.asynCallFunction(TmpFlowNodeProc.class, "_doExportTempFlow",
				new Object[] { selNodes, progCtrl, exportFile });
		progCtrl.getProgressDialog().setVisible(true);

	}

	/**
	 * Progress is split in two: 0 to 50 for loading flows, 50 to 100 for writing them. Each
	 * selected node gets an equal slice of the loading half, using integer division. With 3 nodes
	 * the slices are 0-33, 33-66 and 66-100. Cancellation is checked before each node. Errors are
	 * printed and shown, and the finally block always stops the progress.
	 */
	public static void _doExportTempFlow(List<MoNode> selNodes, ProgressControllerFEImpl prog, File exportPath)
			throws RemoteException, Exception {
		try {
			ChildProgress progLoad = new ChildProgress(0, 50, prog);

			// Keyed by each flow's full path, so a flow reached twice, for example through a
			// selected folder and also selected directly, is exported once. The TreeMap also sorts
			// the export by path.
			Map<String, SimpleTempFlow> tmpFlows = new TreeMap<>();
			int iPos = 0;
			int iCnt = selNodes.size();
			for (MoNode node : selNodes) {
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(progLoad, iPos * 100 / iCnt,
						dfcutil.getString("Load temp flow") + " : " + node.mo.getName(), true);
				ChildProgress childProg = new ChildProgress(iPos * 100 / iCnt, (iPos + 1) * 100 / iCnt, progLoad);
				iPos++;

				List<SimpleTempFlow> childTmpFlows = getAllTmpFlowByNode(childProg, node.mo);

				if (!ToolUtilities.isObjectEmpty(childTmpFlows)) {
					for (SimpleTempFlow oneFlow : childTmpFlows) {
						tmpFlows.put(oneFlow.getFullPathAndName(), oneFlow);
					}
				}

			}

			DataUtil.exportTmpFlow(new ArrayList<>(tmpFlows.values()), new ChildProgress(50, 100, prog), exportPath,
					true);

		} catch (Throwable err) {
			err.printStackTrace();
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}

	}

	/**
	 * Recursive. A null object gives an empty list. A temp flow gives its simple form, and a
	 * temp-flow folder gives the flows of all its descendants, each child getting an equal
	 * progress slice. Any other object type gives an empty list. An empty folder skips the loop,
	 * so no division by zero occurs. The finally block stops this level's progress even when an
	 * error is thrown.
	 */
	public static List<SimpleTempFlow> getAllTmpFlowByNode(ProgressControllerFEIntf prog, ManagedData selMo)
			throws RemoteException, McValidationException, McException, Exception {
		try {
			List<SimpleTempFlow> tmpFlows = new ArrayList<>();

			if (selMo == null)
				return tmpFlows;

			if (selMo instanceof DCoreRoot && ((DCoreRoot) selMo).isTempFlow()) {
				tmpFlows.add(dfcutil.getDfcIntf().getSimpleTmpFlow((DCoreRoot) selMo));
			} else if (selMo instanceof TmpFlowFolder) {
				List<ManagedData> lstMos = dfcutil.getDfcIntf().getChildMos(selMo.getRDN());
				int iPos = 0;
				int iCnt = lstMos.size();
				for (ManagedData mo : lstMos) {
					ChildProgress childProg = new ChildProgress(iPos * 100 / iCnt, (iPos + 1) * 100 / iCnt, prog);
					iPos++;
					List<SimpleTempFlow> childMOs = getAllTmpFlowByNode(childProg, mo);
					if (!ToolUtilities.isObjectEmpty(childMOs)) {
						tmpFlows.addAll(childMOs);
					}
				}
			}

			return tmpFlows;
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}


	/**
	 * Suggests the file name "<CORE_STATUS text>_<flow name>.xml". The progress dialog calls
	 * _doExportStatus by name with the progress controller followed by the chosen file.
	 */
	public void OnExportStatus() throws Exception {
		File exportFile = showSaveFileSelect(dfcutil.getString("CORE_STATUS") + "_" + getFlow().getName() + ".xml");
		if (exportFile == null)
			return;

		ProgressCtrlUtil.startProgressDialog(_parentTreeView,
				dfcutil.getString("Export Core Status") + " : " + getFlow().getName(), this, "_doExportStatus",
				new Object[] { exportFile });
	}

	/**
	 * The server returns a progress handle. Polling it drives the local progress and yields the
	 * exported bytes once the server finishes. The bytes are written unchanged, and the finally
	 * block stops the progress even on failure.
	 */
	public void _doExportStatus(ProgressControllerFEImpl prog, File exportFile) throws RemoteException, Exception {
		try {
			SrvProgressIntf<byte[]> svrProg = dfcutil.getDfcIntf().exportOneFlowStatus(getFlow().getRDN());
			byte[] fileContent = ProgressCtrlUtil.startPollingServerProgress(svrProg, prog);
			ToolUtilities.saveFile(exportFile.getAbsolutePath(), fileContent, false);
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}


	/**
	 * Fixed and scheduled flows reset on a separate thread, with a confirmation when succeeded
	 * nodes are included. Other flows call the server's "resetTmpFlowErrorNodes" directly under a
	 * wait dialog, with no confirmation.
	 */
	public void OnMenuResetAllErrorNodes(boolean blResetSuccessFinished) throws Exception {
		DCoreRoot coreRoot = getFlow();
		if (coreRoot.isFixedFlow() || getFlow().isScheduledFlow()) {
			resetAllErrorNodes(coreRoot, blResetSuccessFinished);
		} else {
			JWaitDialog.showWaitDialog("", this.getTree(), dfcutil.getDfcIntf(), "resetTmpFlowErrorNodes",
					new Object[] { coreRoot, blResetSuccessFinished });
		}

	}

	public void OnMenuBatchRelation() {
		SvGuiUtil.openNewRelation(getFlow());
	}

	public void resetAllErrorNodes(DCoreRoot coreRoot, boolean blResetSuccessFinished) {

		// The runnable receives its inputs as a parameter array: index 0 is the reset-succeeded
		// flag and index 1 is the flow, and run reads them back in that order.
		new Thread(new ToolUtilities.USRunnable(new Object[] { blResetSuccessFinished, coreRoot }) {
			@Override
			public void run() {
				boolean blResetSuccessFinished = getBoolean(0);
				DCoreRoot coreRoot = (DCoreRoot) getParam(1);
				// Only the full reset, which also clears succeeded nodes, asks for confirmation.
				// When it does, the flag is true, so the second warning line is always appended.
				if (blResetSuccessFinished) {
					if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(_parentTreeView,
							dfcutil.getString("Do you want to reset all run status") + "?"
									+ "\n" + (blResetSuccessFinished
											? dfcutil.getString("Even if it is run finished") + "?"
											: ""),
							dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
						return;
					}
				}
				try {
					dfcutil.getDfcIntf().resetAllErrorNodes(coreRoot, blResetSuccessFinished);
				} catch (Throwable err) {
					DetailErrorMsg.showError(_parentTreeView, err);
				}
			}
		}).start();
	}

	/**
	 * Needs two confirmations in a row; a No on either stops it. After both, the server's
	 * "forceReloadFlowCache" runs for this flow's RDN under a wait dialog.
	 */
	public void OnForceReload() throws Exception {
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_Force_Reload_Flow"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE))
			return;
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
				dfcutil.getString("Warn_Force_Reload_Flow_Again"), dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
			return;

		JWaitDialog.showWaitDialog(dfcutil.getString("Force Reload Flow"), CNClientUtil.getTopoWindow(),
				dfcutil.getDfcIntf(), "forceReloadFlowCache", new Object[] { getRDN() });

	}

	/**
	 * The first entry is always "No allocate Agent", with a null user object, followed by one
	 * entry per selectable agent. If the agent list cannot be fetched, the error is printed and
	 * the menu keeps just the first entry.
	 */
	public JMenu createRMenu_ChangeAgent() {

		if (!smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE")) {
			return null;
		}

		JMenu menuChild = new JMenu(dfcutil.getString("Allocate Agent"));
		List<GuiUtil.JUserMenuItem> lstItems = new ArrayList<>();
		GuiUtil.JUserMenuItem jMenu_NoAgent = new GuiUtil.JUserMenuItem(dfcutil.getString("No allocate Agent"));
		jMenu_NoAgent.setUserObject(null);
		lstItems.add(jMenu_NoAgent);

		try {
			List<SshAgentMO> lstAgts = dfcutil.getDfcIntf().getSelectableSshAgents();
			for (SshAgentMO agt : lstAgts) {
				GuiUtil.JUserMenuItem jMenu_Agent = new GuiUtil.JUserMenuItem(SshAgentMO.getAgentText(agt.getName()));
				jMenu_Agent.setUserObject(agt);
				lstItems.add(jMenu_Agent);
			}
		} catch (Throwable err) {
			err.printStackTrace();
		}

		for (Iterator<GuiUtil.JUserMenuItem> it = lstItems.iterator(); it.hasNext();) {
			GuiUtil.JUserMenuItem item = it.next();
			// Each item's user object decides the call: a null object sends a null agent name, and
			// an agent sends its own name.
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					GuiUtil.JUserMenuItem uItem = (GuiUtil.JUserMenuItem) e.getSource();
					SshAgentMO agt = (SshAgentMO) uItem.getUserObject();
					try {
						OnChangeAgent((agt == null ? null : agt.getName()));
					} catch (Exception exp) {
						DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
					}
				}
			});
			menuChild.add(item);
		}
		return menuChild;
	}

	/**
	 * Runs the agent change in a progress dialog that calls _doChangeAgent by name, with the
	 * controller first and then the agent name.
	 */
	public void OnChangeAgent(String sAgentName) throws Exception {
		ProgressCtrlUtil.startProgressDialog(_parentTreeView,
				dfcutil.getString("Allocate Agent") + " : " + SshAgentMO.getAgentText(sAgentName), this,
				"_doChangeAgent", new Object[] { sAgentName });
	}

	public void _doChangeAgent(ProgressControllerFEImpl prog, String sAgentName) throws Exception {
		// Asks the server to switch the agent for all pools under this flow, then polls the
		// returned progress handle until the server finishes.
		SrvProgressIntf srvProg = dfcutil.getDfcIntf().changeAllPoolAgent(getRDN(), sAgentName);
		ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
	}

	/**
	 * Asks for confirmation with an error-style icon. The worker takes only the progress
	 * controller, so the extra argument array is empty.
	 */
	public void OnDeleteUnnecessary() throws Exception {
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
				dfcutil.getString("Are you sure want to delete all unnecessary relation of these flows") + "?",
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE))
			return;

		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Delete Unnecessary Link"), this,
				"_doDeleteUnnecessary", new Object[0]);
	}

	public void _doDeleteUnnecessary(ProgressControllerFEImpl prog) throws Exception {
		try {
			DCoreRoot flow = getFlow();
			// The server removes the unnecessary dependencies of this flow, called with a false
			// flag, and reports through a progress handle. The finally block stops the local
			// progress whether polling succeeds or fails.
			SrvProgressIntf srvProg = dfcutil.getDfcIntf().deleteUnnecessaryDependence(flow.getRDN(), false);
			ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

}
