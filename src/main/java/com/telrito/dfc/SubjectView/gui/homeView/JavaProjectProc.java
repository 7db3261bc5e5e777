/*
 * Handles a Java project node in the home tree: it builds the node's right-click menu according to
 * the project's read-only, closed and dependency state, picks the node icon, and lists its child
 * folders. Menu clicks arrive at actionPerformed, which passes them to one handler per item. Most
 * handlers call the remote dfc interface, often by method name through JWaitDialog or a progress
 * dialog, and then reload or reselect tree nodes. Open, close and dependency changes store the
 * project object returned by the server back into the node, so later reads of the closed and
 * dependency flags see the new state. The last search text is static and shared by every project
 * node.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.javaDev.JavaGuiDebugger;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.physical.PhysicalTreeView;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.model.exception.McValidationException;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JPluginRoot;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;
import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;

/**
 * Tree node processor for a Java project.
 */
public class JavaProjectProc extends BaseNodeProc implements ActionListener {

    // 删除
    JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);

    // 修改
    JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);

    // 新建文件夹
    JMenuItem jMItem_NewSrcFolder = GuiUtil.createMenuItem("dev/new_java_folder.png", dfcutil.getString("New Source Folder"), this);

    // 全量编译/ReBuild
    JMenuItem jMItem_RebuildAll = GuiUtil.createMenuItem("dev/compile_16.png", dfcutil.getString("Rebuild"), this);

    // 关闭/Close Project
    JMenuItem jMItem_Close = GuiUtil.createMenuItem("dev/close_folder.png", dfcutil.getString("Close Project"), this);
    // 打开/Open Project
    JMenuItem jMItem_Open = GuiUtil.createMenuItem("dev/open_folder.png", dfcutil.getString("Open Project"), this);

    // 设置SetDependProject
    JMenuItem jMItem_SetDependProject = GuiUtil.createMenuItem("dev/project_bind.png", dfcutil.getString("Set Depend Project"), this);

    // 搜索文本/Search Text In Code
    JMenuItem jMItem_SearchText = GuiUtil.createMenuItem("search.png", dfcutil.getString("Search Text In Code"), this);

    // 切换依赖平台
    JMenuItem jMItem_ChangeDepend = GuiUtil.createMenuItem("dev/java_plugin.png", dfcutil.getString("Set Independent"), this);

    // 导入/Import JarFiles
    JMenuItem jMItem_ImportJar = GuiUtil.createMenuItem("importZip.png", dfcutil.getString("Import Jar Files"), this);

    // 导出插件/Export to Plugin
    JMenuItem jMItem_ExportToPlugin = GuiUtil.createMenuItem("dev/plugin2.png", dfcutil.getString("Export to Plugin"), this);


    // 导出并发布插件/Export&Publish Plugin
    JMenuItem jMItem_ExportAndPublishPlugin = GuiUtil.createMenuItem("dev/publish.png",
            dfcutil.getString("Quickly Publish Plugin") + "!!", this);

    // 导出-->文件夹/Export to Folder
    JMenuItem jMItem_ExportToFolder = GuiUtil.createMenuItem("exportZip.png", dfcutil.getString("Export to Folder"), this);

    // 在新的客户端中调试/JMenuItem_DebugInClient
    JMenuItem jMItem_DebugInClient = GuiUtil.createMenuItem("dfc/debug_16.png", dfcutil.getString("Debug In New Client"), this);


    /**
     * Virtual tree object labelled "lib" that stands for the project's jar files; getChildList
     * adds one only when the server reports jar files, and it keeps the owning project for
     * getProjectMo.
     */
    public static class VMO_JarFolder extends PhysicalTreeView.VMO {
        JavaProjectMo _pjMo = null;

        public VMO_JarFolder(JavaProjectMo pjMo) throws McValidationException {
            super("lib");
            // The assert runs only when assertions are enabled; otherwise a null project is stored
            // as given.
            assert pjMo != null;
            this._pjMo = pjMo;
        }

        public JavaProjectMo getProjectMo() {
            return this._pjMo;
        }
    };

    public JavaProjectProc(SvHomeTreeView parentTree, MoNode node) {
        super(parentTree, node);
    }

    /**
     * Project nodes supply no detail panel, so callers receive null.
     */
    @Override
    public Dockable getDetailPanel() throws Exception {
        return null;
    }

    /**
     * Only a single selected node gets menu items; an empty or multiple selection returns before
     * anything is added to the popup.
     */
    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
        if (ToolUtilities.isObjectEmpty(selNode)) {
            return;
        }
        if (selNode.size() > 1) {
            return;
        }

        // Label and icon of the dependency toggle are reset each time the menu opens, because the
        // state can change between openings. For a platform-dependent project the item reads "Set
        // Independent" and shows the plain Java project icon, the state it would switch to.
        jMItem_ChangeDepend.setText(getDependMsg());
        if (isDependDsp()) {
            jMItem_ChangeDepend.setIcon(GuiResource.getIcon("dev/project_java.png"));
        } else {
            jMItem_ChangeDepend.setIcon(GuiResource.getIcon("dev/project_dsp.png"));
        }

        pop.addSeparator();
        // The cast assumes the selected node holds a JavaProjectMo.
        JavaProjectMo pm = (JavaProjectMo) selNode.get(0).mo;
        // Read-only projects offer only text search: no delete, modify, build or export.
        if (pm.isReadOnly()) {
            pop.add(jMItem_SearchText);

        } else {// not readonly
            // A closed project offers only Open here, followed by Delete and Modify below; the
            // build and export items appear only while it is open.
            if (isClosed()) {
                pop.add(jMItem_Open);

            } else {
                pop.add(jMItem_NewSrcFolder);
                pop.add(jMItem_ImportJar);
                pop.add(jMItem_ExportToPlugin);
                pop.add(jMItem_ExportToFolder);

                pop.addSeparator();
                pop.add(jMItem_ExportAndPublishPlugin);

                pop.addSeparator();
                pop.add(jMItem_RebuildAll);
                pop.add(jMItem_SetDependProject);
                pop.add(jMItem_Close);
                pop.add(jMItem_ChangeDepend);
                pop.add(jMItem_SearchText);
            }

            pop.addSeparator();
            pop.add(jMItem_Delete);
            pop.add(jMItem_Modify);

            // The debug-in-new-client item is added only when CNClientUtil.isJavaDebug returns
            // false.
            if (!CNClientUtil.isJavaDebug()) {
                pop.addSeparator();
                pop.add(jMItem_DebugInClient);
            }

        }
    }

    /**
     * Reads the flag from the node's current project object, which the open and close handlers
     * replace with the server's returned copy.
     */
    public boolean isClosed() {
        return ((JavaProjectMo) getMo()).isClosed();
    }

    public boolean isDependDsp() {
        return ((JavaProjectMo) getMo()).isDependPlatform();
    }

    /**
     * Icon precedence is closed, then system project, then platform-dependent, then plain Java;
     * for example, a closed system project shows the closed-folder icon.
     */
    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        if (isClosed()) {
            renderer.setIcon(GuiResource.getIcon("dev/project_close.png"));

        } else if (((JavaProjectMo) getMo()).isSystemProject()) {
            renderer.setIcon(GuiResource.getIcon("dev/project_system.png"));

        } else if (isDependDsp()) {
            renderer.setIcon(GuiResource.getIcon("dev/project_dsp.png"));

        } else {
            renderer.setIcon(GuiResource.getIcon("dev/project_java.png"));
        }
        renderer.setText(getNodeLable());
    }

    /**
     * The event source is compared against each menu item in turn, and the first match runs its
     * handler. Any exception a handler throws is caught here and shown in an error dialog over the
     * topo window, which is why the handlers can declare throws Exception.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (jMItem_Delete.equals(e.getSource())) {
                OnDeleteProject();
                return;
            }

            if (jMItem_Modify.equals(e.getSource())) {
                OnModify();
                return;
            }

            if (jMItem_NewSrcFolder.equals(e.getSource())) {
                OnNewFolder();
                return;
            }

            if (jMItem_RebuildAll.equals(e.getSource())) {
                OnRebuildAll();
                return;
            }

            if (jMItem_Close.equals(e.getSource())) {
                OnCloseProject();
                return;
            }

            if (jMItem_Open.equals(e.getSource())) {
                OnOpenProject();
                return;
            }

            if (jMItem_ChangeDepend.equals(e.getSource())) {
                OnSetIndependent();
                return;
            }

            if (jMItem_ImportJar.equals(e.getSource())) {
                OnImportJars();
                return;
            }

            if (jMItem_ExportToFolder.equals(e.getSource())) {
                OnExport2File();
                return;
            }

            if (jMItem_ExportToPlugin.equals(e.getSource())) {
                OnExportPlugin();
                return;
            }
            if (jMItem_ExportAndPublishPlugin.equals(e.getSource())) {
                OnExportPublishPlugin();
                return;
            }

            if (jMItem_SearchText.equals(e.getSource())) {
                OnSearchText();
                return;
            }

            if (jMItem_SetDependProject.equals(e.getSource())) {
                OnSetDependProject();
                return;
            }
            if (jMItem_DebugInClient.equals(e.getSource())) {
                OnDebugClient();
                return;
            }

        } catch (Exception exp) {
            DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
        }
    }

    /**
     * 0 is the YES answer, so No or closing the dialog aborts. The delete runs as the server
     * method "deleteJavaProject", called by name with the project RDN while a wait dialog shows.
     * The parent is read for the reload before the node is removed, because after removeFromParent
     * the node has no parent.
     */
    public void OnDeleteProject() throws Exception {
        if (0 != JOptionPane.showConfirmDialog(_parentTreeView,
                dfcutil.getString("Are you sure want to delete all selected items")
                , "", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
        ) {
            return;
        }
        JWaitDialog.showWaitDialog(dfcutil.getString("Delete") + " : " + getMo().getName(),
                CNClientUtil.getTopoWindow(),
                dfcutil.getDfcIntf(), "deleteJavaProject",
                new Object[]{getRDN()}
        );
        _parentTreeView.reloadDataLater((MoNode) getNode().getParent(), true);
        getNode().removeFromParent();
    }

    /**
     * An empty or unchanged name does nothing. The rename is made on a clone, so the node keeps
     * its old object if updateJavaProject throws; on success the server's returned object replaces
     * it.
     */
    public void OnModify() throws Exception {
        String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), _node.mo.getName());
        if (ToolUtilities.isStringEmpty(sNewName)) {
            return;
        }
        if (ToolUtilities.compareString(sNewName, _node.mo.getName()) == 0) {
            return;
        }

        JavaProjectMo newMo = (JavaProjectMo) _node.mo.clone();
        newMo.setName(sNewName);

        newMo = dfcutil.getDfcIntf().updateJavaProject(newMo);
        _node.mo = newMo;
        GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);

        _parentTreeView.reloadDataLater(_node, true, true);
    }

    /**
     * The folder name defaults to "src". The project node is reloaded before the new folder is
     * selected by its RDN, so that its node is present in the tree.
     */
    public void OnNewFolder() throws Exception {
        String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), "src");
        if (ToolUtilities.isStringEmpty(sNewName)) {
            return;
        }

        JavaFolderMo folder = dfcutil.getDfcIntf().createJavaFolder(getRDN(), sNewName);
        _parentTreeView.reloadData(_node, true);
        _parentTreeView.selectMoNodeLater(folder.getRDN());
    }

    /**
     * Static, so the last search text pre-fills the next search dialog for any project node.
     */
    static String _lastSearchText = "";

    /**
     * An empty or cancelled input leaves the saved text unchanged. The search itself is requested
     * by firing an async GUI event that carries the project RDN and the text.
     */
    public void OnSearchText() {
        String sText = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Search Text In Code"), _lastSearchText);
        if (ToolUtilities.isStringEmpty(sText)) {
            return;
        }
        _lastSearchText = sText;
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.SEARCH_TEXT_IN_JAVA_CODE, getRDN(), sText);
    }

    /**
     * After confirmation, runs "rebuildJavaProject" by name under a wait dialog centred on the
     * tree view, then reloads this node so rebuilt children show.
     */
    public void OnRebuildAll() throws IOException, Exception {
        if (0 != JOptionPane.showConfirmDialog(_parentTreeView,
                dfcutil.getString("Are you sure to continue this operation") + "?",
                dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
        ) {
            return;
        }
        JWaitDialog.showWaitDialog(dfcutil.getString("Rebuild") + " : " + getMo().getName(),
                _parentTreeView, dfcutil.getDfcIntf(), "rebuildJavaProject", new Object[]{getRDN()}
        );
        _parentTreeView.reloadData(getNode(), true);
    }

    /**
     * A closed project has no children and returns null, matching isLeaf. The lib node is appended
     * after the folders, so it comes last, and the list returned by getJavaFolders is modified in
     * place.
     */
    @Override
    public List getChildList() throws Exception {
        if (isClosed()) {
            return null;
        }
        List lstRet = dfcutil.getDfcIntf().getJavaFolders(getRDN());
        if (dfcutil.getDfcIntf().hasJarFiles(getRDN())) {
            lstRet.add(new VMO_JarFolder((JavaProjectMo) getMo()));
        }
        return lstRet;
    }

    /**
     * The server returns the updated project, which is stored in the node before the reload so
     * that isClosed is true and getChildList returns no children.
     */
    public void OnCloseProject() throws Exception {
        if (0 != JOptionPane.showConfirmDialog(_parentTreeView,
                dfcutil.getString("Are you sure to continue this operation")
                , "", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
        ) {
            return;
        }
        JavaProjectMo newMo = (JavaProjectMo) JWaitDialog.showWaitDialog(dfcutil.getString("Close Project"),
                CNClientUtil.getTopoWindow(),
                dfcutil.getDfcIntf(), "closeJavaProject",
                new Object[]{getRDN()}
        );
        getNode().mo = newMo;
        _parentTreeView.reloadData(getNode(), true);
    }

    /**
     * Unlike close, opening asks for no confirmation; the returned project replaces the node's
     * object before the reload lists its children again.
     */
    public void OnOpenProject() throws Exception {
        JavaProjectMo newMo = (JavaProjectMo) JWaitDialog.showWaitDialog(dfcutil.getString("Open Project"),
                CNClientUtil.getTopoWindow(),
                dfcutil.getDfcIntf(), "openJavaProject",
                new Object[]{getRDN()}
        );
        getNode().mo = newMo;
        _parentTreeView.reloadData(getNode(), true);
    }

    /**
     * Returns the label of the action that would toggle the current state, not a name for the
     * current state itself.
     */
    public String getDependMsg() {
        if (isDependDsp()) {
            return dfcutil.getString("Set Independent");
        }
        return dfcutil.getString("Set Depend Platform");
    }

    /**
     * Sends the negation of the current flag: a project that depends on the platform sends false.
     * The wait dialog title comes from getDependMsg, read before the change, so it names the
     * action being taken.
     */
    public void OnSetIndependent() throws Exception {
        if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
                dfcutil.getString("Change Dependenc will cause rebuild.Are you sure") + "?",
                dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
        ) {
            return;
        }

        JavaProjectMo newMo = (JavaProjectMo) JWaitDialog.showWaitDialog(getDependMsg(),
                CNClientUtil.getTopoWindow(),
                dfcutil.getDfcIntf(), "updateProjectDependPlatform",
                new Object[]{getRDN(), !isDependDsp()}
        );
        getNode().mo = newMo;
        _parentTreeView.reloadData(getNode(), true);
    }

    /**
     * The dialog is pre-filled with the existing dependency RDNs; a null result means cancel.
     * Otherwise the RDNs of all chosen projects are passed to setDependProject, and an empty
     * selection is still sent.
     */
    public void OnSetDependProject() throws Exception {
        List<String> lstExist = dfcutil.getDfcIntf().getDependProjects((JavaProjectMo) getMo());
        List<JavaProjectMo> lstProjects = JavaProjectSelectPanel.showDialog(lstExist, getMo().getRDN());
        if (lstProjects == null) {
            return;
        }

        List<String> lstRdn = new ArrayList<String>();
        for (JavaProjectMo prj : lstProjects) {
            lstRdn.add(prj.getRDN());
        }
        dfcutil.getDfcIntf().setDependProject((JavaProjectMo) getMo(), lstRdn);
    }

    /**
     * Closed projects are leaves, which agrees with getChildList returning null for them.
     */
    @Override
    public boolean isLeaf() {
        return isClosed() ? true : false;
    }

    /**
     * The label is the node's string form passed through dfcutil.getString; in debug mode the RDN
     * is appended in parentheses, e.g. "MyProj(rdn)".
     */
    @Override
    public String getNodeLable() {
        return dfcutil.getString("" + _node) + (ToolUtilities.isDebug() ? ("(" + getRDN() + ")") : "");
    }

    /**
     * Only a single directory can be picked, and it is saved as the last folder. The export runs
     * doExport2Files by name under a progress dialog with the folder as its argument. Because
     * doExport2Files returns failures rather than throwing them, a Throwable result is shown here.
     */
    public void OnExport2File() throws Exception {
        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        flChsr.setMultiSelectionEnabled(false);
        int ret = flChsr.showOpenDialog(_parentTreeView);
        if (ret != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File selFile = flChsr.getSelectedFile();
        if (selFile == null) {
            return;
        }
        GuiUtil.setLastFolder(selFile);

        Object obj = ProgressCtrlUtil.startProgressDialog(CNClientUtil.getTopoWindow(),
                dfcutil.getString("Export to Folder") + " : " + getNodeLable() + ".zip", this, "doExport2Files",
                new Object[]{selFile}
        );
        if ((obj != null) && (obj instanceof Throwable)) {
            DetailErrorMsg.showError((Throwable) obj);
        }
    }

    /**
     * Runs inside the progress dialog. It asks the server to export the project, then hands the
     * server progress to startPollingServerProgress so it drives the GUI controller. A failed
     * result returns its exception. Otherwise the bytes are saved as <folder>/<node label>.zip,
     * the same name shown in the dialog title. Every Throwable is returned, not thrown.
     */
    public Object doExport2Files(ProgressControllerFEImpl guiProg, File dstFolder) {
        try {
            SrvProgressIntf<byte[]> prog = dfcutil.getDfcIntf().exportOneJavaProject((JavaProjectMo) getMo());
            ProgressCtrlUtil.startPollingServerProgress(prog, guiProg);

            if (!prog.isResultOK()) {
                return prog.getException();
            }

            ToolUtilities.saveFile(
                    dstFolder.getAbsolutePath() + "/" + getNodeLable() + ".zip",
                    prog.getResult(), false
            );
            return prog;
        } catch (Throwable err) {
            return err;
        }
    }

    /**
     * Several files can be chosen; the first one's folder is remembered. Entries that are not
     * readable regular files, or whose extension is not jar or zip, are skipped. Each remaining
     * file is read whole and sent as its own JarFileMo whose parent is this project, and the node
     * is reloaded once after the loop.
     */
    public void OnImportJars() throws IOException, Exception {
        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(true);
        int ret = flChsr.showOpenDialog(_parentTreeView);
        if (ret != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] selFiles = flChsr.getSelectedFiles();
        if ((selFiles == null) || (ToolUtilities.isArrayEmpty(selFiles))) {
            return;
        }
        GuiUtil.setLastFolder(selFiles[0]);

        GuiUtil.setWaitCursor(_parentTreeView);
        for (File fl : selFiles) {
            if (!fl.isFile() || !fl.canRead()) {
                continue;
            }

            String sExt = ToolUtilities.getExtOfFile(fl.getName());
            if (!ToolUtilities.isStringEqual(sExt, "jar", true)
                    && (!ToolUtilities.isStringEqual(sExt, "zip", true))
            ) {
                continue;
            }

            byte[] bts = ToolUtilities.readFile(fl.getAbsolutePath());
            JarFileMo jarMo = new JarFileMo();
            jarMo.setJarFile(fl.getName(), bts);
            jarMo.setPDN(getRDN());
            dfcutil.getDfcIntf().addJarFile(jarMo);
        }
        GuiUtil.setDefaultCursor(_parentTreeView);
        _parentTreeView.reloadDataLater(getNode(), true);
    }

    /**
     * The plugin name defaults to the project name. If a plugin with that name exists, the user
     * must confirm, and it is deleted before the export. The export runs "exportProject2Plugin" by
     * name with the true flag; the plugin root is then reloaded and the returned plugin selected.
     */
    public void OnExportPlugin() throws Exception {
        String sName = JOptionPane.showInputDialog(CNClientUtil.getTopoWindow()
                , dfcutil.getString("Input plug-in name") + " : "
                , getMo().getName());
        if (ToolUtilities.isStringEmpty(sName)) {
            return;
        }

        JPluginMo existPlugin = dfcutil.getDfcIntf().getPluginByName(sName);
        if (existPlugin != null) {
            if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
                    dfcutil.getString("There is existed plugin. Do you want to overwrite it") + "?",
                    dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION)
            ) {
                return;
            }
            // 删除已有插件
            dfcutil.getDfcIntf().deletePlugin(existPlugin.getRDN());
        }

        JPluginMo plugin = new JPluginMo();
        plugin.setName(sName);
        plugin = (JPluginMo) JWaitDialog.showWaitDialog(dfcutil.getString("Export to Plugin") + " : " + sName,
                CNClientUtil.getTopoWindow(),
                dfcutil.getDfcIntf(), "exportProject2Plugin",
                new Object[]{getRDN(), plugin, true}
        );

        MoNode pluginRoot = _parentTreeView.findNodeByMoId(null, dfcutil.getDfcIntf().getPluginRoot().getRDN());
        _parentTreeView.reloadData(pluginRoot, true);
        _parentTreeView.selectMoNodeLater(plugin.getRDN());
    }

    /**
     * Skips the name prompt and uses the project name. publishAndWait runs under a wait dialog and
     * returns the exported plugin, which is passed to afterPublish for the tree refresh.
     */
    public void OnExportPublishPlugin() throws Exception {
        String sName = getMo().getName();

        JPluginMo plugin = new JPluginMo();
        plugin.setName(sName);

        // 异步回调
        ToolUtilities.AsynCallbackHandler asHandler = new ToolUtilities.AsynCallbackHandler() {
            @Override
            public void afterFinished(ToolUtilities.AnsyncCallThread thread) {

                if (thread.isResultException()) {
                    DetailErrorMsg.showError(thread.getException());
                    return;
                }
                JPluginMo plugin = (JPluginMo) thread.getResult();
                try {
                    afterPublish(plugin);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        };
        plugin = (JPluginMo) JWaitDialog.showWaitDialog(dfcutil.getString("Quickly Publish Plugin") + " : " + sName,
                CNClientUtil.getTopoWindow(),
                this, "publishAndWait",
                new Object[]{plugin}
        );
        afterPublish(plugin);
    }

    /**
     * Volatile; afterPublish hides and clears this dialog when it is set.
     */
    volatile JWaitDialog _waitDlg = null;

    /**
     * Reloads the plugin root, then looks the root node up again, schedules another reload and
     * selects it. If the root node is not in the tree, the project node is selected instead.
     */
    public void afterPublish(JPluginMo plugin) throws Exception {
        if (_waitDlg != null) {
            _waitDlg.setVisible(false);
            _waitDlg = null;
        }
        MoNode pluginRoot = _parentTreeView.findNodeByMoId(null, dfcutil.getDfcIntf().getPluginRoot().getRDN());
        _parentTreeView.reloadData(pluginRoot, true);

        JPluginRoot pgRootMo = dfcutil.getDfcIntf().getPluginRoot();
        MoNode node = _parentTreeView.findNodeByMoId(null, pgRootMo.getRDN());
        if (node != null) {
            _parentTreeView.reloadDataLater(node, true);
            _parentTreeView.selectMoNodeLater(node.getMoID());
        } else {
            _parentTreeView.selectMoNodeLater(getRDN());
        }
    }

    /**
     * Same-named plugins are deleted first, so the export never collides with an existing one.
     * After the export, publishPlugin returns a tag id, and the loop polls the plugin agent every
     * 200 ms until its current tag reaches that id. For example, with tag 42 and the agent at 41,
     * it keeps sleeping until the agent reports 42 or more.
     */
    public JPluginMo publishAndWait(JPluginMo plugin) throws Exception {
        JPluginMo existPlugin = dfcutil.getDfcIntf().getPluginByName(plugin.getName());
        if (existPlugin != null) {
            // 删除已有插件
            dfcutil.getDfcIntf().deletePlugin(existPlugin.getRDN());
        }

        plugin = dfcutil.getDfcIntf().exportProject2Plugin(this.getRDN(), plugin, true);
        long tagID = dfcutil.getDfcIntf().publishPlugin("Quick Export And Publish");
        // wait until the plugin agent has reached the published tag
        while (JPluginAgentMgr.getInstance().lockGetCurrentTagID() < tagID) {
            ToolUtilities.sleep(200);
        }
        return plugin;
    }

    /**
     * Static handler for the compiled-code event. Argument 0 is the project RDN; if that project's
     * node is not in the tree, nothing happens. Reload errors are printed and not passed to the
     * caller.
     */
    public static void OnEvtJavaCodeCompiled(SvHomeTreeView treeView, GuiEvent evt) {
        String pjRdn = evt.getString(0);// project rdn
        MoNode pjNode = treeView.findNodeByMoId(null, pjRdn);
        if (pjNode == null) {
            return;
        }

        treeView.updateUI();
        try {
            treeView.reloadData(pjNode, true);

        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Runs JavaGuiDebugger's "startDebugClient" by name with this project and true under a wait
     * dialog. Errors are shown here, because this handler declares no exceptions.
     */
    public void OnDebugClient() {
        try {
            JWaitDialog.showWaitDialog(dfcutil.getString("Prepare debug environment and start debug") + " ... ... ",
                    CNClientUtil.getTopoWindow(),
                    JavaGuiDebugger.getInstance(), "startDebugClient",
                    new Object[]{(JavaProjectMo) getMo(), true}
            );
        } catch (Exception exp) {
            DetailErrorMsg.showError(exp);
        }
    }
}
