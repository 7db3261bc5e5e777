/*
 * Root node of the Java project tree. Its children are all the Java projects fetched from the
 * server, and its menu creates a named project or imports one from a zip. Both paths end by
 * reloading this node, selecting the new project by RDN and opening it as a double-click would.
 * The import runs under a progress dialog that is given "doImportProject" by name. That method
 * unzips the file into a temporary folder, imports the project, and queues insertNewPj by name to
 * update the tree.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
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

import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;

public class JavaDevRootProc extends BaseNodeProc implements ActionListener {
	/**
	 * The create item is built anew on each popup and recognised by this action command, while the
	 * import item is a shared field matched by event source.
	 */
	static final String CMD_CREATE_PROJECT = "CMD_CREATE_PROJECT";
	JMenuItem jMItem_ImportProject = GuiUtil.createMenuItem("importZip.png", dfcutil.getString("Import Java Project"),
			this);

	public JavaDevRootProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		JMenuItem jM_CreateRQ = new JMenuItem(dfcutil.getString("Create Project"),
				GuiResource.getIcon(SvGuiUtil.getDevRequirementIcon()));
		jM_CreateRQ.setActionCommand(CMD_CREATE_PROJECT);
		jM_CreateRQ.addActionListener(this);
		pop.add(jM_CreateRQ);

		pop.add(jMItem_ImportProject);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dev/java_root.gif"));
		renderer.setText(getNodeLable());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (CMD_CREATE_PROJECT.equals(e.getActionCommand())) {
				OnCreateProject();
			} else if (jMItem_ImportProject.equals(e.getSource())) {
				OnImportProject();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}

	public void OnCreateProject() throws Exception {
		String sTitle = JOptionPane.showInputDialog(CNClientUtil.getTopoWindow(),
				dfcutil.getString("Input Project Name"));
		// A cancelled or empty input creates nothing.
		if (ToolUtilities.isObjectEmpty(sTitle)) {
			return;
		}

		JavaProjectMo pj = new JavaProjectMo();
		pj.setName(sTitle);
		// The project returned by the server supplies the RDN. The node is reloaded first so that
		// the new child exists to be selected.
		pj = dfcutil.getDfcIntf().createJavaProject(pj);
		_parentTreeView.reloadData(_node, true);
		_parentTreeView.selectMoNodeImmediat(_node, pj.getRDN());
		_parentTreeView.OnDoubleClickTreeNode();
	}

	public void OnImportProject() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		if (GuiUtil.getLastFolder() != null)
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[] { "zip" }));
		flChsr.setMultiSelectionEnabled(false);
		// 0 is APPROVE_OPTION; any other result returns without importing.
		if (0 != flChsr.showOpenDialog(_parentTreeView)) {
			return;
		}

		File selFile = flChsr.getSelectedFile();
		if (selFile == null) {
			return;
		}
		GuiUtil.setLastFolder(selFile.getParentFile());
		ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Import Java Project"), this,
				"doImportProject", new Object[] { selFile });
	}

	public Object doImportProject(ProgressControllerFEImpl prog, File dstZipFile) throws Exception {
		// The temporary folder is relative to the working directory and gets a fresh UUID in its
		// name, so each import unpacks into its own folder.
		File tmpFolder = new File("tmpImportFlow_" + ToolUtilities.allockUUID() + "/");
		ToolUtilities.createFolder(tmpFolder.getAbsolutePath());
		String rootPath = tmpFolder.getAbsolutePath() + "/";

		try {
			// Progress step 1 covers unzipping.
			ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Unzip file") + " ... ...", true);
			ZipUtils.unzip(dstZipFile.getAbsolutePath(), tmpFolder.getAbsolutePath());

			// The zip must contain Project.telrito at its top level.
			JavaProjectMo pj = DataUtil.importOneJavaProject(prog, new File(tmpFolder, "Project.telrito"),
					dfcutil.getDfcIntf());
			// The tree update is queued through GuiUtil.invokeLater by method name, so insertNewPj
			// must keep that name and take one JavaProjectMo.
			GuiUtil.invokeLater(this, "insertNewPj", new Object[] { pj });
			return pj;
		} finally {
			// Runs whether the unzip or the import succeeds or throws, so the temporary folder is
			// removed and the progress dialog stopped in every case.
			ToolUtilities.deleteFileFolder(tmpFolder);
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	public void insertNewPj(JavaProjectMo pj) throws Exception {
		_parentTreeView.reloadData(_node, true);
		_parentTreeView.selectMoNodeImmediat(_node, pj.getRDN());
		_parentTreeView.OnDoubleClickTreeNode();
	}

	@Override
	public List getChildList() throws Exception {
		// The child list is re-read from the server on every call, so a reload shows newly created
		// or imported projects.
		return dfcutil.getDfcIntf().getAllJavaProjects();
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public String getNodeLable() {
		return dfcutil.getString("Java Project");
	}
}
