/*
 * Tree-node handler for data objects served by the DAO client. It lists children by the node's
 * key, labels a node from its "name" field, and picks an icon from the object's own icon setting.
 * The detail panel is a table for model objects or an editor for other basic objects. A "Modify"
 * popup item reaches OnAction through the inherited actionPerformed and then OnModify. OnModify
 * either edits one selected object in place or applies one set of field values to every selected
 * object, then reloads that part of the tree.
 */
package com.telrito.dfc.gui.dto;

import com.cdao.dto.CPager;
import com.cdao.gui.CDoEditor;
import com.cdao.gui.CDoEditorView;
import com.cdao.gui.CDoTablePanel;
import com.cdao.mgr.CDaoClient;
import com.cdao.model.CDoBasic;
import com.cdao.model.CDoModel;
import com.cdao.model.CDoNamed;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.userIcon.GuiIconMgr;
import com.telrito.ms.cmn.DtoIntf;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class DefaultDaoProc extends DtoNodeProc {

	public DefaultDaoProc(DtoTreeView parentTree, DtoTreeNode node) {
		super(parentTree, node);
	}

	public String getString(String s) {
		return GuiResource.getString(s);
	}

	public boolean isLeaf() {
		return false;
	}

	public List<DtoIntf> getChildList() throws Exception {
		// Children are requested once, by this node's key with a fixed pager, so the list holds
		// only what that single pager returns; no further pages are fetched.
		return CDaoClient.getIntf().cqueryChildDo(getKey(), null, new CPager(0, 100));
	}

	@Override
	public String getNodeLable() {
		// The value is cast to String, so a non-String "name" field throws; a missing value falls
		// back to the DTO's string form, or "null" when there is no DTO.
		String name = (String) ToolBasic.getFieldValue(getDto(), "name");
		if (name != null)
			return name;
		else
			return getDto() + "";
	}

	@Override
	public ImageIcon getIcon() {
		if (getDto() instanceof CDoNamed) {
			String sIcon = ((CDoNamed) getDto()).getIcon();
			// Lookup order is the user icon manager first, then GuiResource; if both miss, null is
			// returned and renderNode keeps the renderer's own icon instead of class.gif.
			if (!ToolUtilities.isStringEmpty(sIcon)) {
				ImageIcon icon = GuiIconMgr.getInstance().getIcon(sIcon);
				if (icon == null) {
					icon = GuiResource.getIcon(sIcon);
				}
				return icon;
			}
		}
		return GuiResource.getIcon("class.gif");
	}

	public CDoBasic getDo() {
		// Throws ClassCastException when the node's DTO is not a CDoBasic.
		return (CDoBasic) getDto();
	}

	/**
	 * Reads the whole tree selection, not just this node, and skips nodes whose DTO is not a
	 * CDoBasic; an empty selection gives an empty list.
	 */
	public List<CDoBasic> getSelectDos() {
		List<CDoBasic> lst = new LinkedList<>();
		List<DtoTreeNode> lstNodes = getTree().getSelectedNodes();
		if (lstNodes != null) {
			for (DtoTreeNode node : lstNodes) {
				if (node.getDto() instanceof CDoBasic) {
					lst.add((CDoBasic) node.getDto());
				}
			}
		}
		return lst;
	}

	public CDoEditor newEditor(boolean checkBox) {
		return new CDoEditor(checkBox);
	}

	/**
	 * Each proc instance owns its own item and passes itself as the listener argument; OnAction
	 * compares by identity, so only this item triggers OnModify.
	 */
	public JMenuItem jMItem_Modify = GuiUtil.createMenuItem(dfcutil.getString("Modify"), GuiResource.getIcon("modify.png"),
			this);

	public void prepareRightMenu(JPopupMenu pop, List<DtoTreeNode> selNode) {
		pop.addSeparator();
		pop.add(jMItem_Modify);
	}

	public void OnAction(java.awt.event.ActionEvent e) throws Exception {
		if (e.getSource() == jMItem_Modify) {
			OnModify();
		}
	}

	/**
	 * 节点右边主桌面面板面板(显示这个节点的相关内容)
	 * @throws Exception 
	 */
	public Dockable getDetailPanel() throws Exception {
		// Checked before CDoBasic, so a DTO of both types gets the table view; a null result means
		// nothing is opened.
		if (getDto() instanceof CDoModel) {
			CDoTablePanel tblPanel = new CDoTablePanel();
			tblPanel.showData(((CDoModel) getDto()).getFullClassName());
			return tblPanel;
		} else if (getDto() instanceof CDoBasic) {
			CDoEditorView editor = new CDoEditorView();
			editor.showData((CDoBasic) getDto());
			return editor;
		}
		return null;
	}

	public void OnModify() throws Exception {
		List<CDoBasic> lstO = getSelectDos();
		if (ToolUtilities.isObjectEmpty(lstO)) {
			return;
		}

		// Two or more selected objects switch to the batch path; one gives the single-object
		// editor.
		boolean batch = lstO.size() > 1;

		if (!batch) {
			CDoEditor editor = newEditor(false);
			editor.showData(lstO.get(0));
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, getTree());
			dlg.setTitle("Update one row");
			// A failed save shows the error and loops back to the dialog with the user's edits
			// still there; the loop ends on success or when showModel returns false.
			while (dlg.showModel()) {
				try {
					CDoBasic oo = editor.getDoBasicFromGui();
					CDaoClient.getIntf().updateDo(oo);
					// The edited object replaces this node's DTO and only this node is reloaded,
					// not its children.
					setDto(oo);
					reloadThis(false);
					return;
				} catch (Throwable err) {
					DetailErrorMsg.showError(err);
				}
			}
		} else {
			// UUIDs go into a set, so duplicates among the selection collapse to one update
			// target.
			Set<String> setUuid = new HashSet<>();
			for (CDoBasic o : lstO) {
				setUuid.add(o.getUuid());
			}

			CDoBasic sampleO = lstO.get(0);

			// The first object fills the editor; getDataMapFromGui then supplies only the field
			// values to apply.
			CDoEditor editor = newEditor(true);
			editor.showData(sampleO);
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, getTree());
			dlg.setTitle("Batch update selected rows : " + lstO.size() + "!");
			while (dlg.showModel()) {
				try {
					Map<String, Object> mapValue = editor.getDataMapFromGui();
					// The first object's class name is sent for all UUIDs, so a mixed selection is
					// updated under that one class.
					CDaoClient.getIntf().updateDos(sampleO.getClass().getName(), setUuid, mapValue);
					// The parent is reloaded with its children because several siblings may have
					// changed.
					getTree().reloadData((DtoTreeNode) getNode().getParent(), true);
					return;
				} catch (Throwable err) {
					DetailErrorMsg.showError(err);
				}
			}
		}
	}

}
