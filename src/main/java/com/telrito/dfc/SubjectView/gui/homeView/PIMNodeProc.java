/*
 * Handles a model node in the home tree: it draws the node's icon and text, supplies the docked
 * detail panels, and builds the node's right-click menu. prepareRightMenu adds items according to
 * the user's privileges. Clicks on the shared Modify, Delete, Create Derived Component and Merge
 * items reach actionPerformed, which routes them to the On* handlers by comparing the event
 * source. The export items instead carry the selected node list as their user object and call the
 * export handlers directly. Move and delete act on the parent tree view's current selection and
 * refresh that view afterwards.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.ModelOpener;
import com.telrito.dfc.SubjectView.gui.ModelFolderSelectView;
import com.telrito.dfc.SubjectView.gui.PIMMergePanel;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.SubjectView.gui.SvPIMAndPSMView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.CModelEditorView;
import com.telrito.dfc.gui.model.ModelEditorView;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.PIMFolder;

public class PIMNodeProc extends BaseNodeProc implements ActionListener {

	public PIMNodeProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getPimIcon(getPIM())));
		// isShowLabel decides between the model's display text and its plain name, based on the
		// nearest VMO_PIM ancestor.
		renderer.setText(isShowLabel() ? getNodeLable() : getNodeName());
	}

	@Override
	public Dockable getDetailPanel() {
		// A failure to build the view is printed to the console and yields null instead of
		// propagating.
		try {
			SvPIMAndPSMView pimPsmView = GuiPluginMgr.newInstance(SvPIMAndPSMView.class, (Model) getMo());
			return pimPsmView;
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(exp, true));
			exp.printStackTrace();
			return null;
		}
	}

	public Model getPIM() {
		return (Model) getMo();
	}

	/**
	 * 获取多个详情面板
	 */
	public List<Dockable> getDetailPanels() throws Exception {
		// Returns two panels in a fixed order: first the PSM table from getDetailPanel, then a
		// built-in model editor for the same model, each renamed with a localized title so the
		// tabs can be told apart.
		List<Dockable> lstdocks = new ArrayList<Dockable>();
		Dockable psmTable = getDetailPanel();
		psmTable.getDockKey().setName(dfcutil.getString("PSM Table"));
		lstdocks.add(psmTable);

		ModelOpener opener = GuiPluginMgr.newInstance(ModelOpener.class, (Model) _node.mo);
		Dockable editor = opener.openNewEditor(); // 打开内置Model编辑器
		editor.getDockKey().setName(dfcutil.getString("Model Define"));
		lstdocks.add(editor);

		return lstdocks;
	}

	/**
	 * Created anew on each prepareRightMenu call when the merge privilege holds, so
	 * actionPerformed compares against the most recently built instance.
	 */
	GuiUtil.JUserMenuItem jMItem_MergPIM = null;
	public JMenuItem jMItem_MoveTo = new JMenuItem(dfcutil.getString("Move To Folder"),GuiResource.getIcon("dfc/move_to_folder.png"));
	/**
	 * These items register this object as their listener when created and are reused across menu
	 * builds, so their clicks always arrive in actionPerformed.
	 */
	public JMenuItem jMItem_Modify = GuiUtil.createMenuItem(dfcutil.getString("Modify"), GuiResource.getIcon("modify.png"), this);
	public JMenuItem jMItem_Delete = GuiUtil.createMenuItem(dfcutil.getString("Delete"), GuiResource.getIcon("remove.png"), this);
	public JMenuItem jMItem_CreateChildPIM = GuiUtil.createMenuItem(dfcutil.getString("Create Derived Component"), GuiResource.getIcon("dfc/cpim.png"), this);

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		pop.addSeparator();

		// 权限校验
		if (smGuiUtil.hasPrivilege("PIM_MOVE_GROUP")) {
			// The move privilege is checked without passing the model, unlike the update and
			// delete checks below.
			pop.add(jMItem_MoveTo);
			jMItem_MoveTo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						OnBtnMove2Folder();
					} catch (Exception exp) {
						DetailErrorMsg.showError(_parentTreeView, exp);
					}
				}
			});
			pop.addSeparator();
		}

		/// 权限校验
		if(smGuiUtil.isNormalWritable()) {
			// Update and delete are checked against this model. A separator follows only if one of
			// them was added, and Create Derived Component also requires CPIMBase.isCPIM to accept
			// this model.
			boolean canUpdate = smGuiUtil.hasPrivilege("PIM_CREATE_UPDATE", getMo());
			boolean canDelete = smGuiUtil.hasPrivilege("PIM_DELETE", getMo());
			if (canUpdate) {
				pop.add(jMItem_Modify);
			}
			if (canDelete) {
				pop.add(jMItem_Delete);
			}
			if (canUpdate || canDelete)
				pop.addSeparator();
			if (canUpdate && CPIMBase.isCPIM(getPIM())) {
				pop.add(jMItem_CreateChildPIM);
				pop.addSeparator();
			}
		}

		// 导出 PIM, 模型定义
		GuiUtil.JUserMenuItem jMItem_ExportModel = new GuiUtil.JUserMenuItem(dfcutil.getString("Export Model"), GuiResource.getIcon("export_16.png"));
		// The selection is stored on the item itself, and the listener reads it back from the
		// event source.
		jMItem_ExportModel.setUserObject(selNode);
		jMItem_ExportModel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				@SuppressWarnings("unchecked")
				List<MoNode> selNode = (List<MoNode>) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
				try {
					OnBtnExportPIM(selNode);
				} catch (Exception exp) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
				}
			}
		});
		pop.add(jMItem_ExportModel);

		// 导出 PSM
		GuiUtil.JUserMenuItem jMItem_ExportPSM = new GuiUtil.JUserMenuItem(dfcutil.getString("Export PSM Excel"), GuiResource.getIcon("dfc/exportExcel.png"));
		jMItem_ExportPSM.setUserObject(selNode);
		jMItem_ExportPSM.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				@SuppressWarnings("unchecked")
				List<MoNode> selNode = (List<MoNode>) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
				try {
					OnBtnExportExcel(selNode);
				} catch (Exception exp) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
				}
			}
		});
		pop.add(jMItem_ExportPSM);

		// 合并 PIM
		if (smGuiUtil.hasPrivilege("PIM_MERGE")) {
			// The item is created and wired whenever the privilege holds, but it is added to the
			// menu only when development writing is also allowed.
			jMItem_MergPIM = new GuiUtil.JUserMenuItem(dfcutil.getString("Merge PIM"), GuiResource.getIcon("dfc/merge_16.png"));
			jMItem_MergPIM.addActionListener(this);
			if (dfcutil.isDevelopWritable()) {
				pop.add(jMItem_MergPIM);
			}
		}
	}

	public void OnBtnMerge() {
		PIMMergePanel.showDialog(CNClientUtil.getTopoWindow());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Sources are matched by identity against the fields. Exceptions from any handler are
			// shown in an error dialog on the topology window.
			if (e.getSource() == jMItem_MergPIM) {
				OnBtnMerge();
			}
			else if (e.getSource() == jMItem_Modify) {
				OnBtnModify();
			} else if (e.getSource() == jMItem_Delete) {
				OnBtnDelete();
			} else if(e.getSource() == jMItem_CreateChildPIM) {
				OnBtnCreateChildCPIM();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}

	// ================================================ 操作命令 ================================================ //
	/**
	 * @param selNodes
	 *            为当前的图标右键选中的组件
	 */
	public void OnBtnExportPIM(List<MoNode> selNodes) throws Exception {
		// The encoding is fixed to UTF-8 and handed to doExportPIM.
		String sEncode = "UTF-8";
		if (sEncode == null)
			return;

		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileFilter(ModelTreeView.pimFilter);
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Any result other than 0, the approve option, ends the export. A missing folder is
		// created, and it is remembered as the starting folder for the next chooser.
		if (0 != flChsr.showOpenDialog(CNClientUtil.getTopoWindow())) {
			return;
		}
		File exportFolder = flChsr.getSelectedFile();
		if (!exportFolder.exists())
			ToolUtilities.createFolder(exportFolder.getPath());
		GuiUtil.setLastFolder(exportFolder);

		// 准备待导出的数据
		List<Model> lstModels = new ArrayList<Model>();
		// Null nodes and nodes without a model are skipped, so the count in the success message is
		// the number actually exported: three selected nodes with one empty node reports 2.
		for (MoNode node : selNodes) {
			if (node != null && node.mo != null) {
				lstModels.add((Model) node.mo);
			}
		}
		ModelTreeView.doExportPIM(exportFolder, lstModels, null, sEncode);
		// Success goes to the console when one exists; otherwise it is shown in a message dialog.
		if (dfcutil.hasConsole()) {
			dfcutil.printlnConsoleDebug(dfcutil.getString("Succeed to export data") + " : (" + lstModels.size() + " " + dfcutil.getString("Models") + ")");
		} else {
			JOptionPane.showMessageDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Succeed to export data") + " : (" + lstModels.size() + " " + dfcutil.getString("Models") + ")");
		}
	}


	public void OnBtnExportExcel(List<MoNode> selNodes) throws Exception {
		if (ToolUtilities.isCollectionEmpty(selNodes))
			return;

		// 准备导出文件夹
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		flChsr.setFileFilter(ModelTreeView.psmFilter);
		if (0 != flChsr.showOpenDialog(CNClientUtil.getTopoWindow())) {
			return;
		}
		File exportFolder = flChsr.getSelectedFile();
		if (!exportFolder.exists())
			ToolUtilities.createFolder(exportFolder.getPath());
		GuiUtil.setLastFolder(exportFolder);

		/// 准备待导出的数据
		Set<Model> selModels = new TreeSet<Model>();
		for (MoNode node : selNodes) {
			selModels.add((Model) node.mo);
		}

		// 准备进度条显示
		ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(CNClientUtil.getTopoWindow(), dfcutil.getString("Export PSM Excel"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());

		// 在后台进行导出处理
		new Thread(new ToolUtilities.USRunnable(new Object[] {progCtrl,selModels,exportFolder}) {
			@Override
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
				Collection<Model> selModels = (Collection<Model>) getParam(1);
				File _exportFolder = (File) getParam(2);
				try {
					DataUtil.exportPSM2Excel(progCtrl, selModels, _exportFolder, dfcutil.getDfcIntf());
				} catch (Exception exp) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
				}
			}
		}).start();

		progCtrl.getProgressDialog().setVisible(true);
	}

	public String getNodeName() {
		return ((Model) _node.mo).getName();
	}

	@Override
	public String getNodeLable() {
		return ((Model) _node.mo).getNameText();
	}

	// 把当前组件移动到哪个组件组下面
	public void OnBtnMove2Folder() throws Exception {
		// Moves the whole tree selection, not just this node. The loop removes every entry whose
		// object is null or not a Model, so two models plus a folder leave two nodes.
		List<MoNode> lstNodes = _parentTreeView.getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(lstNodes))
			return;
		Iterator<MoNode> it = lstNodes.iterator();
		while (it.hasNext()) {
			MoNode node = it.next();
			if (node.mo != null)
				if (node.mo instanceof Model) {
					continue;
				}
			it.remove();
		}
		if (ToolUtilities.isObjectEmpty(lstNodes))
			return;

		/// 选择目标分组
		ModelTreeView.ModelNode folderNode = ModelFolderSelectView.showSelectDialog(_parentTreeView);
		if (folderNode == null) {
			return;
		}

		// 执行移动动作
		String targetFolder = null;
		if (folderNode != null && folderNode.mo instanceof PIMFolder)
			targetFolder = folderNode.mo.getRDN();
		for (MoNode node : lstNodes) {
			dfcutil.getDfcIntf().movePIM2Folder(node.mo.getRDN(), targetFolder, false);
		}

		// After the full refresh, the folder is looked up again by its MO id so the fresh tree
		// node is expanded one level. The moved nodes are then selected.
		_parentTreeView.OnRefreshAll();
		MoNode realFolderNode = _parentTreeView.findNodeByMoId(null, folderNode.getMoID());
		GuiUtil.expandTree(_parentTreeView.getTree(), realFolderNode, 1); // 展开文件夹
		_parentTreeView.selectMoNodes(lstNodes);
	}

	// 修改当前组件
	public void OnBtnModify() throws Exception {
		// A null result means the dialog was cancelled. Otherwise the node takes the returned
		// model, and only this node is reloaded.
		Model newModel = ModelEditorView.showEditDialog(_parentTreeView, (Model) _node.getMo(), null);
		if (newModel == null) return;

		// 刷新当前节点.
		_node.mo = newModel;
		_parentTreeView.reloadData(_node);
	}

	// 删除当前组件
	public void OnBtnDelete() throws Exception {
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		if (selNodes == null || selNodes.isEmpty()) {
			return;
		}

		// The confirmation covers every selected node, not only the clicked one.
		int message = JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all these Models and their children?"),
			dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		// Only YES continues. The deletion is then handed to JWaitDialog by the method name
		// "_doDeleteModel", so renaming that method or changing its signature breaks this call.
		if (JOptionPane.YES_OPTION != message) {
			return;
		}

		// 执行删除
		JWaitDialog.showWaitDialog(dfcutil.getString("Deleting PIM"), _parentTreeView, this, "_doDeleteModel", null);
	}

	public boolean isValidModelNode(MoNode node) {
		return node != null && node.mo != null && node.mo instanceof Model;
	}

	public void _doDeleteModel() throws Exception {
		// Reads the selection again and deletes each valid model node on its own, skipping
		// non-model nodes. Failures are gathered into one MultipleException thrown after the loop,
		// so one failure does not stop the rest: with three nodes where the second fails, the
		// first and third are deleted and one child exception is thrown.
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		if (selNodes == null || selNodes.isEmpty()) {
			return;
		}

		// 执行删除
		MultipleException multiException = null;
		for (int i = 0; i < selNodes.size(); i++) {
			MoNode node = selNodes.get(i);
			try {
				node.getParent();
				if (isValidModelNode(node))
					dfcutil.getDfcIntf().deleteModel((Model) node.mo);
			} catch (Throwable exp) {/*对各个错误进行汇总*/
				if(multiException==null)multiException = new MultipleException("Batch delete error");
				multiException.addException(exp);
			}
		}

		if (multiException!=null&&multiException.hasChildException()) {
			throw multiException;
		}
	}

	public boolean isShowLabel() {
		// Walks up from this node's parent. The first ancestor holding a VMO_PIM decides; if none
		// is found before the root, the label is shown.
		MoNode pNode = getNode();
		do {
			pNode = (MoNode) pNode.getParent();
			if (pNode != null && pNode.mo != null && pNode.mo instanceof SvHomeTreeView.VMO_PIM) {
				return ((SvHomeTreeView.VMO_PIM) pNode.mo).isShowLable();
			}
		} while (pNode != null);
		return true;
	}

	public void OnBtnCreateChildCPIM() throws Exception {
		if(!CPIMBase.isCPIM(getPIM())) {
			return;
		}
		// The new model gets the default name NewDerivedCmp and is placed under the PDN of the
		// root PIM model. The edit dialog receives the current model as its base, and a null
		// result means cancel.
		String sPkgRDN = dfcutil.getDfcIntf().getPIMRootModel().getPDN();
		Model newModel = MDUtil.createModel("NewDerivedCmp", sPkgRDN);
		CModelEditorView attrEditor = GuiPluginMgr.newInstance(CModelEditorView.class);
		newModel = CModelEditorView.showEditDialog(_parentTreeView, newModel,getPIM(), null);
		if (newModel == null)
			return;

		// 自动选中新建的组件.
		_parentTreeView.reloadData(getNode(), true, true);
		_parentTreeView.selectMoNodeLater(newModel.getRDN());
	}

}
