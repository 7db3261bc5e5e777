/*
 * Backs the tree node at the root of temporary jobs: it supplies the node's children, icon, label,
 * context menu and search field, and it handles the menu and import/export actions. Children come
 * from the server interface returned by dfcutil.getDfcIntf(). Which call is used depends on the
 * temp-flow filter held by the parent tree view, and the search field sets that filter and reloads
 * the node. Menu clicks reach actionPerformed, which dispatches on the source item and shows any
 * exception in an error dialog. The relation, queue and temp-flow imports create a progress
 * controller, run the work off the calling thread, show the progress dialog, and have the worker
 * stop the progress when it finishes.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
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
import com.project.gui.common.component.JTextField_Search;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;

public class TmpFlowRootProc extends BaseNodeProc implements ActionListener {

    /**
     * The three items are built once per instance with this object as listener, and
     * actionPerformed compares the event source against these exact references.
     */
    JMenuItem jMItem_CreateFlow = GuiUtil.createMenuItem("dfc/core_job_16.png", dfcutil.getString("Create Temp Job"), this);
    JMenuItem jMItem_CreateFolder = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create Folder"), this);
    JMenuItem jMItem_ImportTmpFlow = GuiUtil.createMenuItem(dfcutil.getString("Import Temp Flow"), GuiResource.getIcon("dfc/importExcel.png"), this);


    public TmpFlowRootProc(SvHomeTreeView parentTree, MoNode node) {
        super(parentTree, node);
    }

    @Override
    public List getChildList() throws Exception {
        // With an empty filter, the children are the direct children under this node's RDN.
        // Otherwise the result of the name search is returned as is, and getRDN() is not used.
        if (ToolUtilities.isStringEmpty(_parentTreeView.getTmpFlowFilter())) {
            return dfcutil.getDfcIntf().getChildTmpFlowMos(getRDN());
        }
        List lst = dfcutil.getDfcIntf().getTmpFlowsByName(_parentTreeView.getTmpFlowFilter());
        return lst;
    }

    /**
     * Every non-DCoreRoot entry is kept, and a DCoreRoot is kept only when its name contains the
     * filter, ignoring case; filter "abc" keeps "xAbCy" and drops "ab". An empty list or empty
     * filter returns the input list itself, with no copy made.
     */
    static public List filterChild(List lstMos, String sFilter) {
        if (ToolUtilities.isObjectEmpty(lstMos) || ToolUtilities.isStringEmpty(sFilter)) {
            return lstMos;
        }
        List lst = new ArrayList();

        for (Object moO : lstMos) {
            if (!(moO instanceof DCoreRoot)) {
                lst.add(moO);
                continue;
            }
            DCoreRoot flow = (DCoreRoot) moO;
            if (flow.getName().toLowerCase().indexOf(sFilter.toLowerCase()) >= 0) {
                lst.add(moO);
            }
        }
        return lst;
    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        return null;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
        // The two create items are gated by separate privileges, and the separator comes only with
        // the job item; the import item is added for every user.
        if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
            pop.addSeparator();
            pop.add(jMItem_CreateFlow);
        }
        if (smGuiUtil.hasPrivilege("FLOW_GROUP_CREATE_UPDATE")) {
            pop.add(jMItem_CreateFolder);
        }
        pop.add(jMItem_ImportTmpFlow);
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        // The icon shows whether a name filter is currently active.
        if (ToolUtilities.isStringEmpty(_parentTreeView.getTmpFlowFilter())) {
            renderer.setIcon(GuiResource.getIcon("dfc/history_cn_24.png"));
        } else {
            renderer.setIcon(GuiResource.getIcon("dfc/flow_filter_22.png"));
        }

        renderer.setText(dfcutil.getString("DCore Job Root"));
    }

    @Override
    public String getNodeLable() {
        return dfcutil.getString("DCore Job Root");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jMItem_CreateFlow) {
                OnCreateFlow();
            } else if (e.getSource() == jMItem_CreateFolder) {
                OnBtnCreateFlowFolder(_parentTreeView, _node);
            } else if (e.getSource() == jMItem_ImportTmpFlow) {
                OnBtnImportTmpFlows();
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(_parentTreeView, exp);
        }
    }

    /**
     * Prompts for a name; cancel or blank input returns before any server call. The tree reload
     * comes before selection so the new node exists, and the RDN is taken from the object returned
     * by createTmpFlow.
     */
    public void OnCreateFlow() throws Exception {
        String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name") + " : ");
        if (ToolUtilities.isStringEmpty(sNewName)) {
            return;
        }
        DCoreRoot job = new DCoreRoot();
        job.setName(sNewName);
        job.setPDN(getRDN());
        job = dfcutil.getDfcIntf().createTmpFlow(job);
        _parentTreeView.reloadData(_node, true);
        _parentTreeView.selectMoNode(job.getRDN());
    }


    /**
     * Static and driven only by its arguments, so it does not touch this instance's fields. The
     * parent is treeNode.getMoID(), and the deferred reload/select variants are used.
     */
    static public void OnBtnCreateFlowFolder(SvHomeTreeView tree, MoNode treeNode) throws Exception {
        String sNewName = JOptionPane.showInputDialog(tree, dfcutil.getString("Input new name") + " : ");
        if (ToolUtilities.isStringEmpty(sNewName)) {
            return;
        }
        TmpFlowFolder folder = new TmpFlowFolder();
        folder.setName(sNewName);
        folder.setPDN(treeNode.getMoID());
        folder = dfcutil.getDfcIntf().createTmpFlowFolder(folder);

        tree.reloadDataLater(treeNode, true);
        tree.selectMoNodeLater(folder.getRDN());
    }


    /**
     * blRemove picks the dialog title and is passed on to importDCoreRelation. Multi-select is on,
     * and the remembered folder becomes the first selected file itself, not its parent.
     */
    public void importOrRemoveRelation(boolean blRemove) throws Exception {
        JFileChooser flChsr = new JFileChooser();
        if (GuiUtil.getLastFolder() != null) {
            flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        }
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(true);
        if (0 != flChsr.showOpenDialog(_parentTreeView)) {
            return;
        }
        File[] selFiles = flChsr.getSelectedFiles();
        if (selFiles != null && selFiles.length > 0) {
            GuiUtil.setLastFolder(selFiles[0].getAbsoluteFile());

            List<File> lstFiles = Arrays.asList(selFiles);
            // 02.进度条
            final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil
                    .getInstance().createProgress(_parentTreeView, blRemove ? dfcutil.getString("Remove Core Relation") : dfcutil.getString("Import Core Relation"), true);
            GuiUtil.centerWindow(progCtrl.getProgressDialog());

            // Arguments travel in the USRunnable array and are read back by index, so the order
            // progCtrl, files, flag must match getParam(0), getParam(1) and getBoolean(2).
            Thread thread = new Thread(new ToolUtilities.USRunnable(new Object[]{progCtrl, lstFiles, blRemove}) {
                @Override
                public void run() {
                    ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
                    List<File> lstFiles = (List) getParam(1);
                    boolean blRemove = getBoolean(2);
                    try {
                        DataUtil.importDCoreRelation(progCtrl, null, lstFiles, blRemove, false, dfcutil.getDfcIntf());
                    } catch (Exception exp) {
                        DetailErrorMsg.showError(_parentTreeView, exp);
                    } finally {
                        // 1.刷新界面，关闭进度条。
                        dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR);
                        // This sits in finally, so the progress is told to stop even after a
                        // failed import. The RemoteException from sendStopProcess is only printed
                        // so the block completes.
                        try {
                            progCtrl.sendStopProcess();
                        } catch (RemoteException exp) {
                            exp.printStackTrace();
                        }
                    }
                }
            });
            // The worker starts before the dialog is shown so it can report progress while the
            // dialog is open.
            thread.start();

            progCtrl.getProgressDialog().setVisible(true);
        }
    }


    /**
     * Reads one whole file into memory and hands the bytes to
     * ProgressCtrlUtil.startProgressDialog, which names _doImportFlowStatus as a string. Renaming
     * that method or changing its parameters must be matched here.
     */
    public void OnImportStatus() throws Exception {
        JFileChooser flChsr = new JFileChooser();
        if (GuiUtil.getLastFolder() != null) {
            flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        }
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(false);
        if (0 != flChsr.showOpenDialog(_parentTreeView)) {
            return;
        }
        File selFile = flChsr.getSelectedFile();
        if (selFile == null) {
            return;
        }
        GuiUtil.setLastFolder(selFile.getParentFile());

        byte[] fileContent = ToolUtilities.readFile(selFile.getAbsolutePath());
        ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Import Core Status") + " : " + selFile.getName(), this, "_doImportFlowStatus", new Object[]{fileContent});
    }

    /**
     * The server starts the status import and returns a progress handle; polling copies its
     * progress into the local dialog controller.
     */
    public void _doImportFlowStatus(ProgressControllerFEImpl prog, byte[] fileContent) throws Exception {
        SrvProgressIntf srvProg = dfcutil.getDfcIntf().importOneFlowStatus(null, fileContent);
        ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
    }

    /**
     * Restores DCoreRoot objects from the file bytes and imports only those where isFixedFlow() is
     * true, one server call each; the others are skipped without notice. An empty result returns
     * before any reload.
     */
    public void OnImportFlows() throws Exception {
        JFileChooser flChsr = new JFileChooser();
        if (GuiUtil.getLastFolder() != null) {
            flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        }
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(false);
        if (0 != flChsr.showOpenDialog(_parentTreeView)) {
            return;
        }
        File selFile = flChsr.getSelectedFile();
        if (selFile == null) {
            return;
        }
        GuiUtil.setLastFolder(selFile.getParentFile());
        byte[] fileContent = ToolUtilities.readFile(selFile.getAbsolutePath());
        List<ManagedData> lstFlows = dfcutil.getDfcIntf().restoreDatasFromString(MDUtil.getClassNameForMo(DCoreRoot.class), fileContent, false);
        if (ToolUtilities.isObjectEmpty(lstFlows)) {
            return;
        }

        try {
            // The cast assumes every restored item is a DCoreRoot. The finally reload runs even if
            // an import throws partway, so flows already imported show up.
            for (ManagedData flow : lstFlows) {
                if (((DCoreRoot) flow).isFixedFlow()) {
                    dfcutil.getDfcIntf().importFlow((DCoreRoot) flow);
                }
            }
        } finally {
            _parentTreeView.reloadDataLater(getNode(), true);
        }
    }


    /**
     * The chooser is limited by an xml filter, and the single chosen file is wrapped in a list
     * because importDCoreQueues takes a list.
     */
    public void OnImportDQueue() throws Exception {
        JFileChooser flChsr = new JFileChooser();
        if (GuiUtil.getLastFolder() != null) {
            flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        }
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[]{"xml"}));
        flChsr.setMultiSelectionEnabled(false);
        if (0 != flChsr.showOpenDialog(_parentTreeView)) {
            return;
        }

        File selFile = flChsr.getSelectedFile();
        if (selFile == null) {
            return;
        }
        GuiUtil.setLastFolder(selFile.getParentFile());

        // 01. 创建进度条窗口
        final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil
                .getInstance().createProgress(_parentTreeView, dfcutil.getString("Import Queue"), true);
        GuiUtil.centerWindow(progCtrl.getProgressDialog());

        // 02.异步导入队列
        Thread thread = new Thread(new ToolUtilities.USRunnable(new Object[]{progCtrl, selFile}) {
            @Override
            public void run() {
                ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
                File selFile = (File) getParam(1);
                try {
                    List lstFiles = new ArrayList();
                    lstFiles.add(selFile);
                    DataUtil.importDCoreQueues(progCtrl, lstFiles, false, dfcutil.getDfcIntf());
                } catch (Exception exp) {
                    DetailErrorMsg.showError(_parentTreeView, exp);
                } finally {
                    // 1.刷新界面，关闭进度条。
                    dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR);
                    try {
                        progCtrl.sendStopProcess();
                    } catch (RemoteException exp) {
                        exp.printStackTrace();
                    }
                }
            }
        });
        thread.start();

        // 03.打开进度条
        progCtrl.getProgressDialog().setVisible(true);

        // Reloads this node once setVisible returns.
        _parentTreeView.reloadData(_node, true);
    }


    /**
     * With no remembered folder, setCurrentDirectory(null) makes JFileChooser start in the user's
     * default directory. A typed path that does not exist is created before exporting.
     */
    public void OnBtnExportFolders() throws Exception {
        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (0 != flChsr.showOpenDialog(_parentTreeView)) {
            return;
        }
        File exportFolder = flChsr.getSelectedFile();
        if (!exportFolder.exists()) {
            ToolUtilities.createFolder(exportFolder.getPath());
        }
        GuiUtil.setLastFolder(exportFolder);
        DataUtil.exportFixFlowFolders(exportFolder, dfcutil.getDfcIntf());
    }


    /**
     * Shared by every instance as the chooser filter in OnBtnImportFolders.
     */
    public static MdaFileFilter flowFolderFilter = new MdaFileFilter("fix_folder");

    /**
     * The remembered folder becomes the chosen file itself, and the node is reloaded right after
     * the import call returns.
     */
    public void OnBtnImportFolders() throws Exception {
        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(false);
        flChsr.setFileFilter(flowFolderFilter);
        if (0 != flChsr.showOpenDialog(_parentTreeView)) {
            return;
        }
        File selFile = flChsr.getSelectedFile();
        if (selFile == null) {
            return;
        }
        GuiUtil.setLastFolder(selFile);
        DataUtil.importFixFlowFolders(dfcutil.getDfcIntf(), selFile, false);
        _parentTreeView.reloadData(_node, true);
    }

    @Override
    public Component getAdtionalPanel() {
        JTextField_Search jTxt_Search = new JTextField_Search() {
            public void OnKeyEnter(KeyEvent e) {
                try {
                    _parentTreeView.setTmpFlowFilter(getText());
                    _parentTreeView.reloadData(getNode(), true, true);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        };

        // Caps the field at 1024 by 22 so a layout that honours maximum size keeps it one line
        // high.
        jTxt_Search.setMaximumSize(new Dimension(1024, 22));

        jTxt_Search.setText(_parentTreeView.getTmpFlowFilter());
        jTxt_Search.setHintText(dfcutil.getString("Input find key"));
        return jTxt_Search;
    }


    /**
     * The import runs through asynCallFunction, which names _doImportTempFlow as a string with
     * progCtrl and files. Unlike importOrRemoveRelation, the remembered folder is the parent of
     * the first file.
     */
    public void OnBtnImportTmpFlows() {
        final JFileChooser flChsr = new JFileChooser();
        if (GuiUtil.getLastFolder() != null) {
            flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        }
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(true);
        if (0 != flChsr.showOpenDialog(getTree())) {
            return;
        }

        File[] files = flChsr.getSelectedFiles();
        if (ToolUtilities.isObjectEmpty(files)) {
            return;
        }

        GuiUtil.setLastFolder(files[0].getParentFile());

        // 1. 启动进度条。
        ProgressControllerFEImpl progCtrl = ProgressCtrlUtil
                .getInstance().createProgress(getTree(), dfcutil.getString("Import Temp Flow"), true);

        // 2.异步调用导入方法。
        ToolUtilities.asynCallFunction(this, "_doImportTempFlow", new Object[]{progCtrl, files});

        // 3.打开进度条
        progCtrl.getProgressDialog().setVisible(true);
    }

    /**
     * Before each file, progress is iPos*100/iCnt in integer arithmetic, so 3 files report 0, 33
     * and 66, and 100 is never sent. The first failing file stops the rest and is shown as an
     * error. With no files the loop body never runs, so there is no division by zero.
     */
    public void _doImportTempFlow(ProgressControllerFEIntf prog, File[] files) throws Exception {
        try {
            int iPos = 0;
            int iCnt = files.length;
            for (File file : files) {
                ProgressCtrlUtil.sendProcess(prog, iPos++ * 100 / iCnt, dfcutil.getString("Import Temp Flow") + " : " + file.getName(), true);
                DataUtil.importTmpFlow(file, dfcutil.getDfcIntf());
            }
        } catch (Throwable err) {
            DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
        } finally {
            // Stopping progress and reloading run after success or failure; the reload is
            // deferred.
            ProgressCtrlUtil.sendStopProcess(prog);
            _parentTreeView.reloadDataLater(_node, true);
        }
    }
}
