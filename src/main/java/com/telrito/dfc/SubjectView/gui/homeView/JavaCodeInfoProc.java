/*
 * Tree-node handler for a single Java source entry. It picks the node's icon from the cached
 * compile error and warning counts, opens an editor for the code, and offers delete, rename and
 * export from the right-click menu. The constructor makes sure the node's info carries a
 * compile-stats object before rendering. Delete and export act on the tree's whole current
 * selection, while rename acts only on this node. Export runs under a wait dialog that is given
 * the method name "doExportFiles" as a string, so that method's name and parameters must match it.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CompileStastic;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.javaDev.JavaEditView;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.JavaCodeInfo;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class JavaCodeInfoProc extends BaseNodeProc implements ActionListener {
	/**
	 * Each handler builds these items once, with itself as listener, and actionPerformed
	 * recognises them by comparing the event source.
	 */
	JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	JMenuItem jMItem_Modify = GuiUtil.createMenuItem("rename_16.png", dfcutil.getString("Rename"), this);
	JMenuItem jMItem_ExportFile = GuiUtil.createMenuItem("dev/export.png", dfcutil.getString("Export Files"), this);

	/**
	 * Reads from the current mo, which OnModify may replace, so the stats follow whatever object
	 * the node holds now.
	 */
	CompileStastic getCompileStastic() {
		return ((JavaCodeInfo) getMo()).getCompileStastic();
	}

	public JavaCodeInfoProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
		JavaCodeInfo code = (JavaCodeInfo) node.getMo();
		CompileStastic stastic = code.getCompileStastic();
		// Stats are fetched from the server only when none are cached. A failure is printed, and a
		// blank stats object built from the RDN is stored instead, so the node still renders.
		if (stastic == null) {
			try {
				stastic = dfcutil.getDfcIntf().getCompileStastic(code.getFolder(), code.getFullClassName());
				code.setCompileStastic(stastic);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			if (stastic == null) {
				code.setCompileStastic(new CompileStastic(code.getRDN()));
			}
		}
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		// The full code is loaded fresh by RDN each time the panel opens. A null result means
		// there is no panel to show.
		JavaCode code = dfcutil.getDfcIntf().getJavaCode(getRDN());
		if (code == null) {
			return null;
		}
		JavaEditView view = new JavaEditView();
		view.showCode(code);
		return view;
	}

	@Override
	public ManagedData regetMo() throws Exception {
		return dfcutil.getDfcIntf().getJavaCode(getRDN());
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		if (ToolUtilities.isObjectEmpty(selNode)) {
			return;
		}

		// Delete appears only if at least one selected node is not read-only, and Rename only when
		// exactly one node is selected; Export always appears. For example, two read-only nodes
		// plus one editable node gives Delete without Rename.
		boolean found = false;
		for (MoNode node : selNode) {
			if (!((JavaCodeInfo) node.mo).isReadOnly()) {
				found = true;
				break;
			}
		}
		if (found) {
			pop.addSeparator();
			pop.add(jMItem_Delete);
			if (selNode.size() == 1) {
				pop.add(jMItem_Modify);
			}
		}

		pop.add(jMItem_ExportFile);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dev/java.png"));
		// Errors take precedence over warnings: 2 errors and 5 warnings give the error icon, and 0
		// errors with 3 warnings gives the warning icon.
		if (getCompileStastic() != null) {
			if (getCompileStastic().getError() > 0) {
				renderer.setIcon(GuiResource.getIcon("dev/java_error.png"));
			} else if (getCompileStastic().getWarn() > 0) {
				renderer.setIcon(GuiResource.getIcon("dev/java_warn.png"));
			}
		}
		renderer.setText(getNodeLable());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (jMItem_Delete.equals(e.getSource())) {
				OnDelete();
			} else if (jMItem_Modify.equals(e.getSource())) {
				OnModify();
			} else if (jMItem_ExportFile.equals(e.getSource())) {
				OnExportFiles();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}

	public void OnDelete() throws Exception {
		// 0 is YES_OPTION; No, or closing the dialog, cancels the delete.
		if (0 != JOptionPane.showConfirmDialog(_parentTreeView,
				dfcutil.getString("Are you sure want to delete all selected items"), "", JOptionPane.YES_NO_OPTION))
			return;

		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		// The TreeSet removes duplicate class names and sorts them. Read-only entries are skipped,
		// and the whole set is sent under this node's PDN.
		Set<String> selCodes = new TreeSet<String>();
		for (MoNode node : selNodes) {
			JavaCodeInfo code = (JavaCodeInfo) node.mo;
			if (code.isReadOnly())
				continue;
			selCodes.add(code.getFullClassName());
		}

		// If every selected node is read-only, nothing is sent to the server.
		if (ToolUtilities.isObjectEmpty(selCodes)) {
			return;
		}

		dfcutil.getDfcIntf().deleteJavaCode(getMo().getPDN(), selCodes);

		// Tree nodes are removed only after the server call returns, so a thrown error leaves the
		// tree unchanged. Read-only nodes are skipped here too, matching the set that was sent.
		for (MoNode node : selNodes) {
			if (((JavaCodeInfo) node.mo).isReadOnly())
				continue;
			GuiUtil.removeTreeNode(_parentTreeView.getTree(), node);
		}
	}

	public void OnModify() throws Exception {
		JavaCodeInfo code = (JavaCodeInfo) getMo();
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"),
				code.getMainClass());
		// A cancelled prompt (null), a blank name, or an unchanged name stops here.
		if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString(sNewName, _node.mo.getName()) == 0) {
			return;
		}

		// Renaming loads the full JavaCode, sets its main class and saves it. The saved result
		// then replaces the node's mo, so the label and the stats come from the server's copy.
		JavaCode realCode = dfcutil.getDfcIntf().getJavaCode(code.getRDN());
		realCode.setMainClass(sNewName);
		realCode = dfcutil.getDfcIntf().saveJavaCode(realCode);
		_node.mo = JavaCodeInfo.fromJavaCode(realCode);
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
	}

	@Override
	public List getChildList() throws Exception {
		return null;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public String getNodeLable() {
		// For example, main class "Foo" gives the label "Foo.java".
		return ((JavaCodeInfo) getMo()).getMainClass() + ".java";
	}

	public void OnExportFiles() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// 0 is APPROVE_OPTION; a cancelled chooser returns.
		if (0 != flChsr.showSaveDialog(_parentTreeView)) {
			return;
		}

		File selFolder = flChsr.getSelectedFile();
		// Only an existing folder is used, and it is remembered as the starting folder for the
		// next chooser.
		if (selFolder != null && selFolder.exists()) {
			GuiUtil.setLastFolder(selFolder);
			JWaitDialog.showWaitDialog(dfcutil.getString("Export Files"), CNClientUtil.getTopoWindow(), this,
					"doExportFiles", new Object[] { selFolder });
			// The reload runs after the wait dialog call returns.
			_parentTreeView.reloadData(getNode(), true);
		}
	}

	public void doExportFiles(File folder) throws Exception {
		// Exports the whole selection, not only this node; nodes that are not Java code are
		// skipped.
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}

		for (MoNode node : selNodes) {
			if (!(node.getMo() instanceof JavaCodeInfo)) {
				continue;
			}

			JavaCodeInfo codeInfo = (JavaCodeInfo) node.getMo();
			JavaCode code = dfcutil.getDfcIntf().getJavaCode(codeInfo.getRDN());
			// Each file is written as folder/MainClass.java, with the source encoded in the code's
			// own encoding. Two selected entries with the same main class write to the same path.
			ToolUtilities.saveFile(folder.getAbsolutePath() + "/" + code.getMainClass() + ".java",
					code.getCodeS().getBytes(code.getEncoding()), false);
		}
	}
}
