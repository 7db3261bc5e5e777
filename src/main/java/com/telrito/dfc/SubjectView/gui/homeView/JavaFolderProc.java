/*
 * Handles the tree node for one Java source folder in the home tree. It picks the folder icon from
 * a compile statistic cached on the folder's model object and builds the right-click menu, but
 * only when the folder is writable. It then routes the menu actions to handlers. Each handler
 * prompts the user, calls the remote interface from dfcutil.getDfcIntf() to create, rename, delete
 * or import code, and reloads the affected tree nodes. The imports run through JWaitDialog, which
 * is given doImportFolder or doImportFile by name with an argument array; the imported classes are
 * then queued for an asynchronous rebuild. The children are package view objects built from the
 * folder's package names.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CompileStastic;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.ResourceFileMo;

public class JavaFolderProc extends BaseNodeProc implements ActionListener {
    /**
     * Every item is created with this object as its listener, so actionPerformed tells them apart
     * by comparing the event source with these fields.
     */
    JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
    JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
    JMenuItem jMItem_NewClass = GuiUtil.createMenuItem("dev/newclass.png", dfcutil.getString("New Class"), this);
    JMenuItem jMItem_ImportFolder = GuiUtil.createMenuItem("folder.png", dfcutil.getString("Import Source Folder"), this);
    JMenuItem jMItem_ImportFile = GuiUtil.createMenuItem("dev/import.png", dfcutil.getString("Import Source Files"), this);
    JMenuItem jMItem_CreateSysPlugin = GuiUtil.createMenuItem("dev/plugin_sys.png", dfcutil.getString("System Plugin Entry"), this);
    JMenuItem jMItem_CreateGuiPlugin = GuiUtil.createMenuItem("dev/plugin_gui.png", dfcutil.getString("GUI Plugin Entry"), this);

    public JavaFolderProc(SvHomeTreeView parentTree, MoNode node) {
        super(parentTree, node);

        JavaFolderMo mo = (JavaFolderMo) getMo();
        // The statistic is cached on the model object, not on this proc, so it is fetched only
        // once per folder. If the server returns null, an empty statistic keyed by the folder RDN
        // is cached so renderNode still has one. If the call throws, nothing is cached and the
        // next proc built for this folder tries again.
        if (mo.getCachedCompileStastic() == null) {
            try {
                CompileStastic stastic = dfcutil.getDfcIntf().getFolderCompileStastic(getRDN());
                if (stastic == null) {
                    stastic = new CompileStastic(getRDN());
                }
                mo.setCachedCompileStastic(stastic);

            } catch (Exception exp) {
                exp.printStackTrace();
            }

        }
    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        return null;
    }

    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {

        // The menu is filled only when exactly one node is selected; an empty or multiple
        // selection leaves the popup untouched.
        if (ToolUtilities.isObjectEmpty(selNode)) {
            return;
        } else if (selNode.size() > 1) {
            return;
        }

        // The read-only flag is read from the selected node's model object. A read-only folder
        // gets no items at all.
        JavaFolderMo folder = (JavaFolderMo) selNode.get(0).mo;
        if (!folder.isReadOnly()) {
            pop.addSeparator();
            pop.add(jMItem_NewClass);

            JMenu popSub = new JMenu(dfcutil.getString("Create Plugin Main"));
            popSub.add(jMItem_CreateSysPlugin);
            popSub.add(jMItem_CreateGuiPlugin);
            pop.add(popSub);

            pop.addSeparator();

            pop.add(jMItem_ImportFolder);
            pop.add(jMItem_ImportFile);
            pop.addSeparator();

            pop.add(jMItem_Delete);
            pop.add(jMItem_Modify);
        }
    }

    public CompileStastic getCmpStastic() {
        return ((JavaFolderMo) getMo()).getCachedCompileStastic();
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        renderer.setIcon(GuiResource.getIcon("dev/java_folder.png"));

        // Errors take precedence over warnings. For example, 2 errors and 5 warnings show the
        // error icon, while 0 errors and 3 warnings show the warning icon.
        if (getCmpStastic() != null) {
            if (getCmpStastic().getError() > 0) {
                renderer.setIcon(GuiResource.getIcon("dev/java_folder_error.png"));
            } else if (getCmpStastic().getWarn() > 0) {
                renderer.setIcon(GuiResource.getIcon("dev/java_folder_warn.png"));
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
            } else if (jMItem_NewClass.equals(e.getSource())) {
                OnNewClass();
            } else if (jMItem_ImportFolder.equals(e.getSource())) {
                OnImportFolder();
            } else if (jMItem_ImportFile.equals(e.getSource())) {
                OnImportFile();
            } else if (jMItem_CreateGuiPlugin.equals(e.getSource())) {
                OnCreatePluginMain(true);
            } else if (jMItem_CreateSysPlugin.equals(e.getSource())) {
                OnCreatePluginMain(false);
            }
        } catch (Exception exp) {
            // Any exception from a handler is shown in an error dialog instead of reaching the
            // Swing event thread.
            DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
        }
    }

    public void OnDelete() throws Exception {
        int iChoice = JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items"), "", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Only 0 (YES_OPTION) continues. NO, or closing the dialog (-1), cancels the delete.
        if (0 != iChoice) {
            return;
        }

        // The wait dialog calls deleteJavaFolder on the remote interface with this folder's RDN.
        JWaitDialog.showWaitDialog(dfcutil.getString("Delete") + " : " + getMo().getName(), _parentTreeView, dfcutil.getDfcIntf(), "deleteJavaFolder", new Object[]{getRDN()});

        // The reload of the parent is scheduled before the node is detached, because
        // getNode().getParent() would return null after removeFromParent.
        _parentTreeView.reloadDataLater((MoNode) getNode().getParent(), true);
        getNode().removeFromParent();
    }

    public void OnModify() throws Exception {
        String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), _node.mo.getName());
        // A cancelled dialog returns null, which is treated the same as an empty name: nothing
        // changes.
        if (ToolUtilities.isStringEmpty(sNewName)) {
            return;
        }

        //如果sNewName没有变化
        if (0 == ToolUtilities.compareString(sNewName, _node.mo.getName())) {
            return;
        }

        // A clone is edited so the node keeps its current model object if the update throws. The
        // node is switched only to the object the server returns.
        JavaFolderMo newMo = (JavaFolderMo) _node.mo.clone();
        newMo.setName(sNewName);

        newMo = dfcutil.getDfcIntf().updateJavaFolder(newMo);
        _node.mo = newMo;
        GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
    }

    public void OnNewClass() throws Exception {
        String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input class name"), "NewClass");
        if (ToolUtilities.isStringEmpty(sNewName)) {
            return;
        }

        String sPkg = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input Package Name"), "com.telrito");
        // The class name is required. The package is optional, and a cancelled or empty package
        // becomes an empty string.
        if (ToolUtilities.isStringEmpty(sPkg)) {
            sPkg = "";
        }

        JavaCode code = new JavaCode();
        code.setPackage(sPkg);
        code.setMainClass(sNewName);
        code.initDefaultCode();
        code.setPDN(getMo().getPDN());
        code.setFolder(getRDN());

        // The returned code replaces the local one because its RDN is needed to select the new
        // node after the reload.
        code = dfcutil.getDfcIntf().createJavaCode(code);

        _parentTreeView.reloadData(_node, true);

        MoNode pkgNode = _parentTreeView.findNodeByName(_node, sPkg);
        // The tree is reloaded first so the package node exists. When it is still not found, the
        // class is created but nothing is selected or opened.
        if (pkgNode != null) {
            GuiUtil.expandTree(_parentTreeView.getTree(), pkgNode, 1);

            //选择上新加的节点
            _parentTreeView.selectMoNodeImmediat(pkgNode, code.getRDN());

             //双击
            _parentTreeView.OnDoubleClickTreeNode();
        }
    }

    public void OnCreatePluginMain(boolean isGuiPlugin) throws Exception {
        // Unlike OnNewClass, the class name is fixed and the source text comes from the plugin
        // manager's default code instead of initDefaultCode.
        String clsName = isGuiPlugin ? "com.telrito.gui.plugin.main" : "com.telrito.system.plugin.main";
        String defaultCode = isGuiPlugin ? GuiPluginMgr.getDefaultCode() : SysPluginMgr.getDefaultCode();

        String sPkg = LvJavac.getPackageFromFullClass(clsName);
        String shortName = LvJavac.getSimpleName(clsName);

        JavaCode code = new JavaCode();
        code.setPackage(sPkg);
        code.setMainClass(shortName);
        code.setCode(defaultCode.toCharArray());
        code.setPDN(getMo().getPDN());
        code.setFolder(getRDN());

        code = dfcutil.getDfcIntf().createJavaCode(code);
        _parentTreeView.reloadData(_node, true);

        MoNode pkgNode = _parentTreeView.findNodeByName(_node, sPkg);
        if (pkgNode != null) {
            GuiUtil.expandTree(_parentTreeView.getTree(), pkgNode, 1);
            _parentTreeView.selectMoNodeImmediat(pkgNode, code.getRDN());
            _parentTreeView.OnDoubleClickTreeNode();
        }
    }

    @Override
    public List getChildList() throws Exception {
        //返回Java package mo list
        List lst = new ArrayList();
        // A null set yields an empty list.
        Set<String> set = dfcutil.getDfcIntf().getAllJavaPackage(getRDN());
        if (set == null) {
            return lst;
        }

        for (String s : set) {
            // Each view object's PDN is set to this folder's RDN, so its RDN becomes folder RDN,
            // semicolon, package name. Each one also copies the folder's read-only flag, which
            // hides its menu items.
            JavaPackageProc.VMO_JAVA_PACKAGE pkg = new JavaPackageProc.VMO_JAVA_PACKAGE(s);
            pkg.setPDN(getRDN());
            pkg.setReadonly(((JavaFolderMo) getMo()).isReadOnly());
            lst.add(pkg);
        }
        return lst;
    }

    @Override
    public boolean isLeaf() {
        // The node is always expandable, even when the folder has no packages.
        return false;
    }

    @Override
    public String getNodeLable() {
        return _node.getMo().getName();
    }

    public void OnImportFolder() throws Exception {
        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Only 0 (APPROVE_OPTION) proceeds. The save dialog is used here with DIRECTORIES_ONLY, so
        // the user picks a folder.
        if (0 != flChsr.showSaveDialog(_parentTreeView)) {
            return;
        }

        File selFolder = flChsr.getSelectedFile();
        // A typed path that does not exist is ignored, and the last-used folder is not updated.
        if (selFolder == null || !selFolder.exists()) {
            return;
        }
        GuiUtil.setLastFolder(selFolder);

        JWaitDialog.showWaitDialog(dfcutil.getString("Import Code Folder"), CNClientUtil.getTopoWindow(), this, "doImportFolder", new Object[]{selFolder});
        // The node is reloaded after showWaitDialog returns, so the reload sees the imported
        // packages.
        _parentTreeView.reloadData(getNode(), true);
    }

    public void doImportFolder(File folder) throws Exception {
        // impClasses collects the full names of the imported classes; a TreeSet keeps them sorted
        // and without duplicates.
        Set<String> impClasses = new TreeSet<>();
        DataUtil.importJavaSrcFolder(folder, folder, (JavaFolderMo) getMo(), impClasses);

        //异步去重新编译这个folder
        dfcutil.getDfcIntf().rebuildJavaCodeLater(DNParser.getRDN(getMo().getPDN()), impClasses);

    }

    public void OnImportFile() throws Exception {

        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(true);
        if (0 != flChsr.showOpenDialog(_parentTreeView)) {
            return;
        }

        File[] files = flChsr.getSelectedFiles();
        if (ToolUtilities.isArrayEmpty(files)) {
            return;
        }
        // The location of the first selected file is remembered for the next chooser.
        GuiUtil.setLastFolder(files[0]);

        String pkg = JOptionPane.showInputDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Input Destination Package") + " : ");
        // Only null (cancel) aborts. An empty string is accepted and imports into the package with
        // an empty name.
        if (pkg == null) {
            return;
        }
        JWaitDialog.showWaitDialog(dfcutil.getString("Import Source Files"), CNClientUtil.getTopoWindow(), this, "doImportFile", new Object[]{pkg, files});
        _parentTreeView.reloadData(getNode(), true);
    }

    public void doImportFile(String dstPkg, File[] files) throws Exception {
        Set<String> impClasses = new TreeSet<>();
        importFile(dstPkg, files, impClasses);
        //异步去重新编译package
        if (!ToolUtilities.isObjectEmpty(impClasses)) {
            dfcutil.getDfcIntf().rebuildJavaCodeLater(getProjectRDN(), impClasses);
        }
    }

    public void importFile(String pkg, File[] files, Set<String> impClasses) throws Exception {
        importFile(pkg, getProjectRDN(), getMo().getRDN(), files, impClasses);
    }

    /**
     * Static so that JavaPackageProc can reuse it with its own package and folder RDN. Only
     * regular files are processed; directories in the array are skipped.
     */
    public static void importFile(String sPackage, String pjRDN, String folderRDN, File[] files, Set<String> impClasses) throws Exception {
        for (File childFile : files) {
            if (childFile.isFile()) {
                String ext = ToolUtilities.getExtOfFile(childFile.getName());
                // The extension is compared case-insensitively. For example, Foo.JAVA is read as
                // UTF-8 text and imported as class Foo in sPackage.
                if (ToolUtilities.isStringEqual("java", ext, true)) {
                    JavaCode code = JavaCode.newInstance();
                    code.setPDN(pjRDN);
                    code.setFolder(folderRDN);
                    code.setPackage(sPackage);
                    code.setCode(new String(ToolUtilities.readFile(childFile.getAbsolutePath()), "UTF-8").toCharArray());
                    code.setMainClass(ToolUtilities.getFileNameWithoutExt(childFile.getName()));
                    dfcutil.getDfcIntf().importJavaCode(code);
                    // The class name is recorded only after importJavaCode returns. If one import
                    // throws, the loop stops, and files imported before it stay imported but their
                    // names never reach the rebuild.
                    impClasses.add(code.getFullClassName());
                } else {//当做其他类型文件导入
                    ResourceFileMo resFile = new ResourceFileMo();
                    resFile.setPDN(pjRDN);
                    resFile.setFolder(folderRDN);
                    resFile.setPackage(sPackage);

                    // Any other file is sent as a resource with its raw bytes under its full file
                    // name.
                    resFile.setFile(childFile.getName(), ToolUtilities.readFile(childFile.getAbsolutePath()));
                    dfcutil.getDfcIntf().importResFile(resFile);
                }
            }
        }
    }

    public String getProjectRDN() {
        // The project RDN is taken from the parent tree node's model object.
        return ((MoNode) getNode().getParent()).getMo().getRDN();
    }
}
