/*
 * Drives the home-tree nodes for UDF libraries and their root. It lists and orders child objects,
 * builds the right-click menu, and routes menu clicks to the rename, delete, create-library and
 * create-UDF handlers. Each handler asks the user for input through dialogs and writes the change
 * through the interface returned by dfcutil.getDfcIntf(). It then reloads the affected tree nodes
 * so the view matches the stored objects. The menu items are fields created with this object as
 * their listener, so actionPerformed tells them apart by comparing the event source to each field.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.UdfTableOpener;
import com.telrito.dfc.SubjectView.gui.ModelSelectView;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfMo;
import modeldef.com.telrito.dfc.mda.UdfRoot;

public class UdfLibraryProc extends BaseNodeProc implements ActionListener {

	public UdfLibraryProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	/**
	 * Fetches the children stored under this node's RDN, then returns them after sortChild has
	 * sorted the list in place.
	 */
	public List getChildList() throws Exception {
		return sortChild(dfcutil.getDfcIntf().getChildMos(getRDN()));
	}

	/**
	 * 设置树顺序
	 */
	public List sortChild(List lstChild) {
		// Sorts the given list in place and returns that same list. A null or non-ManagedData item
		// compares as equal to anything, so such items get no defined position.
		Collections.sort(lstChild, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				if (o1 == null || o2 == null) {
					return 0;
				}
				if (!(o1 instanceof ManagedData) || !(o2 instanceof ManagedData)) {
					return 0;
				}
				ManagedData mo1 = (ManagedData) o1;
				ManagedData mo2 = (ManagedData) o2;
				// Folders get key -1 and every other object key 0. When the keys differ,
				// compareInt on the keys alone decides the order, so a folder and a UDF are never
				// ordered by GUID.
				int folder1 = 0;
				int folder2 = 0;
				if (mo1 instanceof FolderMo) {
					folder1 = -1;
				}
				if (mo2 instanceof FolderMo) {
					folder2 = -1;
				}
				if (folder1 != folder2) {
					return ToolUtilities.compareInt(folder1, folder2);
				}
				// Two objects of the same kind are ordered by their GUID strings, with true passed
				// as the third argument of compareString.
				return ToolUtilities.compareString(PIMBase.getGUID(mo1), PIMBase.getGUID(mo2), true);
			}
		});
		return lstChild;
	}

	public Dockable getDetailPanel() throws Exception {
		// Opening the editor is the whole effect, and returning null gives the caller no dockable
		// panel for this node.
		UdfTableOpener.openEditor((UdfLibrary) getMo());
		return null;
	}

	/**
	 * 是否为叶子节点.
	 */
	public boolean isLeaf() {
		// Only the UDF root node can expand; every library node is treated as a leaf.
		return !(getMo() instanceof UdfRoot);
	}

	/**
	 * These menu items are built once per node object, with this object as their listener. A
	 * subclass can add them to its own menu, and clicks still arrive in actionPerformed.
	 */
	protected JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	protected JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
	protected JMenuItem jMItem_CreateLib = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create UDF Library"), this);
	protected JMenuItem jMItem_Create = GuiUtil.createMenuItem("dfc/cpim.png", dfcutil.getString("New UDF"), this);

	/**
	 * 准备弹出菜单列表. 派生类根据需要再修改.
	 * 
	 * @param pop
	 */
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		pop.addSeparator();
		// The root node offers only New UDF, while a library node offers Modify and Delete.
		if (getMo() instanceof UdfRoot) {
			pop.add(jMItem_Create);
		} else {
			pop.add(jMItem_Modify);
			pop.addSeparator();
			pop.add(jMItem_Delete);
		}
	}

	/**
	 * 对节点内容进行显示. 默认图标为 文件夹 名字为展示名
	 * 
	 * @param renderer
	 */
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dfc/folder_udf.png"));
		renderer.setText(_node.mo.getName());
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_Modify) {
				OnModify();
			} else if (e.getSource() == jMItem_Delete) {
				OnDelete();
			} else if (e.getSource() == jMItem_CreateLib) {
				OnBtnCreateFolder(_parentTreeView, _node);
			} else if (e.getSource() == jMItem_CreateLib) {
				OnBtnCreateFolder(_parentTreeView, _node);
			} else if (e.getSource() == jMItem_Create) {
				OnCreateUDF(getTree(), getNode());
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}

	public void OnModify() throws Exception {
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), _node.mo.getName());
		// A cancelled dialog, an empty name or the unchanged name ends the rename without
		// contacting the store.
		if (ToolUtilities.isStringEmpty(sNewName))
			return;
		if (0 == ToolUtilities.compareString(sNewName, _node.mo.getName()))
			return;
		// The rename is made on a clone, so if updateMo throws, the node keeps its old object.
		// Only the object returned by the store replaces it.
		UdfLibrary newMo = (UdfLibrary) _node.mo.clone();
		newMo.setName(sNewName);

		newMo = (UdfLibrary) dfcutil.getDfcIntf().updateMo(newMo);
		_node.mo = newMo;
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
		_parentTreeView.reloadDataLater(_node, true, true);
	}

	public void OnDelete() throws Exception {
		// showConfirmDialog returns 0 only for Yes, so No or closing the dialog deletes nothing.
		if (0 != JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items"), "", JOptionPane.YES_NO_OPTION)) {
			return;
		}

		// The root RDN is read before the delete because it serves as the move target and also
		// locates the root node afterwards.
		String rootRdn = dfcutil.getDfcIntf().getUdfRoot().getRDN();

		// The library's contents move to the UDF root. That root changes as well, so it is
		// reloaded too, when it is present in this tree.
		dfcutil.getDfcIntf().deleteFolderAndMove(_node.mo.getRDN(), rootRdn);

		// The parent node is reloaded because it no longer contains this library.
		_parentTreeView.reloadData((MoNode) _node.getParent(), true);
		MoNode rootNode = _parentTreeView.findNodeByMoId(null, rootRdn);
		if (rootNode != null) {
			_parentTreeView.reloadData(rootNode, true);
		}
	}

	public static Model showSelectPIM() throws Exception {
		// The selection view lists only models for which CPIMBase.isCPIM returns true.
		ModelSelectView selView = new ModelSelectView() {
			public boolean isModelVisible(Model mo) {
				return CPIMBase.isCPIM(mo);
			}
		};
		selView.OnRefreshAll();
		selView.setBorder(BorderFactory.createLineBorder(Color.gray));

		// The undecorated dialog opens at the mouse position over the topology window, with a
		// fixed 340 by 400 size.
		Point ptM = CNClientUtil.getTopoWindow().getMousePosition();

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(selView, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		dlg.setPreferredSize(new Dimension(340, 400));
		GuiUtil.setDialogUndecorated(dlg, true);
		dlg.pack();
		dlg.setLocation(ptM);

		// Returns null when the dialog is dismissed or when the selected node does not hold a
		// Model.
		if (!dlg.showModel(true)) {
			return null;
		}
		ModelTreeView.ModelNode modelNode = selView.getSelectedNode();
		if (modelNode != null && modelNode.mo instanceof Model) {
			return (Model) modelNode.mo;
		}
		return null;
	}

	public static void OnCreateUDF(SvHomeTreeView tree, MoNode pNode) throws Exception {
		// The new UDF gets a negated random ID and the UDF root as its parent before it is stored.
		// After creation it is moved into the folder of pNode.
		UdfMo udf = (UdfMo) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(UdfMo.class));
		udf.setID(-1L * ToolUtilities.allocRandomID());
		udf.setPDN(dfcutil.getDfcIntf().getUdfRoot().getRDN());

		String name = "NewUDF";
		// Keeps prompting until the name is unused or the user cancels. For example, typing Foo
		// when a UDF named Foo exists shows the duplicate message and prompts again with Foo
		// prefilled.
		while (true) {
			name = JOptionPane.showInputDialog(tree, dfcutil.getString("Input name"), name);
			if (ToolUtilities.isStringEmpty(name)) {
				return;
			}

			ManagedData exist = dfcutil.getDfcIntf().getMoByName(MDUtil.getClassNameForMo(UdfMo.class), null, name);
			if (exist == null) {
				break;
			}

			JOptionPane.showMessageDialog(tree, dfcutil.getString("Name is duplicated"));
		}

		udf.setName(name);
		udf = (UdfMo) dfcutil.getDfcIntf().createMo(udf);
		// The move uses the RDN returned by createMo. The reload and the selection of the new UDF
		// are both requested through the deferred Later calls.
		dfcutil.getDfcIntf().moveMo2Folder(udf.getRDN(), pNode.getMoID(), false);
		tree.reloadDataLater(pNode, true);
		tree.selectMoNodeLater(udf.getRDN());
	}

	public static void OnBtnCreateFolder(SvHomeTreeView tree, MoNode treeNode) throws Exception {
		// Creates a library directly under treeNode, and a cancelled or empty name creates
		// nothing.
		String sNewName = JOptionPane.showInputDialog(tree, dfcutil.getString("Input new name") + " : ");
		if (ToolUtilities.isStringEmpty(sNewName))
			return;

		UdfLibrary folder = (UdfLibrary) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(UdfLibrary.class));
		folder.setName(sNewName);
		folder.setPDN(treeNode.getMoID());
		// The object returned by the store supplies the RDN used to select the new library after
		// the reload.
		folder = (UdfLibrary) dfcutil.getDfcIntf().createMo(folder);

		tree.reloadDataLater(treeNode, true);
		tree.selectMoNodeLater(folder.getRDN());
	}
}
