/*
 * Handles the micro service register table node in the home tree: a leaf whose detail request
 * opens the register table editor tab through an async GUI event. Its popup menu gets New Entry
 * and Publish FBom. actionPerformed dispatches each item to an On handler by comparing the event
 * source, and shows any exception as an error dialog. OnCreate and OnPublishFbom both create an
 * MsRegEntry under the register root's RDN through createMo, reload this node and then select the
 * new entry by its RDN.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.MsRegisterTableOpener;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.microService.MsType;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.ms.MsRegEntry;

/**
 * 该类用于处理树节点事件
 */
public class MsRegRootProc extends BaseNodeProc implements ActionListener {

	/**
	 * Each item has this processor as its listener, and actionPerformed compares event sources
	 * against these exact instances.
	 */
	JMenuItem jMItem_New = GuiUtil.createMenuItem("add.gif", dfcutil.getString("New Entry"), this);
	JMenuItem jMItem_ImportPlugin = GuiUtil.createMenuItem("dev/import.png", dfcutil.getString("Import Plugin"), this);
	JMenuItem jMItem_ExportFile = GuiUtil.createMenuItem("dev/export.png", dfcutil.getString("Export Files"), this);
	JMenuItem jMItem_PublishFbomService = GuiUtil.createMenuItem(null, "Publish FBom", this);

	public MsRegRootProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		// The tab is opened through the event, and null is returned instead of a dockable panel.
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new MsRegisterTableOpener());
		return null;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		pop.add(jMItem_New);
		pop.add(jMItem_PublishFbomService);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dev/plugin.png"));
		renderer.setText(this.getNodeLable());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_New) {
				this.OnCreate();
			} else if (e.getSource() == jMItem_PublishFbomService) {
				this.OnPublishFbom();
			} else if (e.getSource() == jMItem_ExportFile) {
				this.OnExportFiles();
			} else if (e.getSource() == jMItem_ImportPlugin) {
				this.OnImportPlugin();
			}
		} catch (Exception exp) {
			// Handler exceptions, including import failures, end here as a detailed error dialog
			// on the top window instead of propagating.
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}

	@Override
	public List getChildList() throws Exception {
		// Together with isLeaf returning true, this node shows no children in the tree.
		return null;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public String getNodeLable() {
		return ("Micro Service Register Table");
	}

	public void OnExportFiles() throws Exception {
		JFileChooser flChsr = new JFileChooser(); // 打开目录
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// 0 is JFileChooser.APPROVE_OPTION; cancel or error ends the export with nothing written.
		if (0 != flChsr.showSaveDialog(this._parentTreeView)) {
			return;
		}
		File selFolder = flChsr.getSelectedFile();
		if (selFolder == null) {
			return;
		}
		GuiUtil.setLastFolder(selFolder);
		// The wait dialog gets the handler's name as a string plus its argument array, so renaming
		// doExportFiles or changing its parameters would break this call.
		JWaitDialog.showWaitDialog(dfcutil.getString("Export Files"), CNClientUtil.getTopoWindow(), this, "doExportFiles", new Object[] { selFolder });
		this._parentTreeView.reloadData(this.getNode(), true);
	}

	public void doExportFiles(File folder) throws Exception {
		DataUtil.exportAllPlugin(folder, dfcutil.getDfcIntf());
	}

	public void OnImportPlugin() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The filter accepts only files with this exact name.
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "PluginManagedData.telrito" }));
		flChsr.setMultiSelectionEnabled(false);
		if (0 != flChsr.showOpenDialog(this._parentTreeView)) {
			return;
		}
		File selFile = flChsr.getSelectedFile();
		if (selFile == null) {
			return;
		}
		GuiUtil.setLastFolder(selFile);

		GuiUtil.setWaitCursor(this._parentTreeView);
		try {
			DataUtil.importPlugin(selFile, dfcutil.getDfcIntf());
		} finally {
			_parentTreeView.reloadDataLater(this.getNode(), true);
			GuiUtil.setDefaultCursor(this._parentTreeView);
		}
	}

	/**
	 * 创建服务注册条目
	 */
	public void OnCreate() throws Exception {
		// showInputDialog gives null on cancel, and that case and an empty key both stop here.
		String srvKey = JOptionPane.showInputDialog(this._parentTreeView, dfcutil.getString("Input key of service"), "Service Key");
		if (ToolUtilities.isStringEmpty(srvKey)) {
			return;
		}
		MsRegEntry entry = new MsRegEntry();
		entry.setName(srvKey);
		entry.setPDN(dfcutil.getDfcIntf().getMsRegRoot().getRDN());
		// The object returned by createMo is kept because its RDN is used to select the new tree
		// node.
		entry = (MsRegEntry) dfcutil.getDfcIntf().createMo(entry);
		_parentTreeView.reloadData(this._node, true);
		_parentTreeView.selectMoNodeLater(entry.getRDN());
	}

	/**
	 * 发布一个FBom服务，要求选择Fbom
	 */
	public void OnPublishFbom() throws Exception {
		// Picker tree: at the top level it lists only the FBom root, below that it uses the normal
		// child listing, and a double-click confirms the dialog.
		SvHomeTreeView view = new SvHomeTreeView() {
			@Override
			public List getChildList(MoNode pNode) throws Exception {
				if (pNode == null || pNode.mo == null) {
					return ToolUtilities.newArrayList(new Object[] { _fbomRoot });// 直接列出fbom节点
				}
				return super.getChildList(pNode);// 列出下层关联节点
			}

			@Override
			public void OnDoubleClickTreeNode() {
				// The cast relies on this view being placed in the JSimpleDialog created below.
				GuiUtil.JSimpleDialog dlg = (GuiUtil.JSimpleDialog) GuiUtil.getWindowForComponent(this);
				dlg.OnBtnOK();
			}
		};
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(view, this.getTree(), dfcutil.getInstance(), true);
		dlg.pack();
		if (!dlg.showModel(true)) {
			return;
		}

		MoNode selNode = view.getSelectedNode();
		// Unless an FBom node is chosen, nothing is created.
		if (selNode == null || selNode.getMo() == null || !(selNode.getMo() instanceof FBom)) {
			return;
		}

		FBom bom = (FBom) selNode.getMo();

		MsRegEntry entry = new MsRegEntry();
		// Unlike OnCreate, which sets the name, this sets the service key, derived from the FBom
		// name by MsType.
		entry.setServiceKey(MsType.getFBomServiceName(bom.getName()));
		entry.setPDN(dfcutil.getDfcIntf().getMsRegRoot().getRDN());
		entry = (MsRegEntry) dfcutil.getDfcIntf().createMo(entry);
		_parentTreeView.reloadData(this._node, true);
		_parentTreeView.selectMoNodeLater(entry.getRDN());
	}
}
