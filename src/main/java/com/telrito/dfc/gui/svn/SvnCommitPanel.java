/*
 * Builds a docked Swing panel where the user picks backlog items in a tree, reviews the pending
 * changes of each object kind in tabs, and runs SVN actions on the server: upload with a comment,
 * force synchronize, clean and revert, history query with export, and a debug-only wipe.
 * Construction runs jbInit under a wait dialog. A tree selection reloads the lists, then queues
 * reloadTabPage and refreshButton on the event thread. Buttons route through actionPerformed to
 * OnBtn handlers, which check input, confirm, and start a progress dialog that calls a matching
 * underscore method by name. That method polls server progress and may queue OnBtnRefresh.
 */
package com.telrito.dfc.gui.svn;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvBacklogGui.SvBacklogTreeView;
import com.telrito.dfc.SubjectView.gui.SvBacklogGui.SvChangelistPanel;
import com.telrito.dfc.SubjectView.gui.SvBacklogGui.SvFlowChangeList;
import com.telrito.dfc.SubjectView.gui.SvBacklogGui.SvPIMChangeList;
import com.telrito.dfc.SubjectView.gui.SvBacklogGui.SvPsmChangelistPanel;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.env.EnvMO;

/**
 * Acts as the single ActionListener for all six toolbar buttons. Several public methods here are
 * handed to wait, progress and invokeLater helpers as name strings, so renaming one or changing
 * its parameters means changing that string and its argument array too.
 */
public class SvnCommitPanel extends DFCBaseDockView implements ActionListener {

    /**
     * Buttons are created when the field is initialised, before jbInit runs, so jbInit can attach
     * listeners and lay them out.
     */
    public JButton jBtn_Refresh = new JButton(dfcutil.getString("Refresh"), GuiResource.getIcon("refresh.png"));
    public JButton jBtn_UploadSvn = new JButton(dfcutil.getString("Upload to SVN"), GuiResource.getIcon("dfc/upload_16.png"));
    public JButton jBtn_SynchronizeSVN = new JButton(dfcutil.getString("Synchronize SVN Base"), GuiResource.getIcon("dfc/svn_16.png"));
    public JButton jBtn_ClearAllVersion = new JButton(dfcutil.getString("Delete All Version Data"), GuiResource.getIcon("dev/skeleton.png"));
    public JButton jBtn_CleanAndRevert = new JButton(dfcutil.getString("Clean and Revert"), GuiResource.getIcon("dfc/medical_16.png"));
    public JButton jBtn_QuerySvnHistory = new JButton(dfcutil.getString("Query Version History"), GuiResource.getIcon("dfc/history.png"));
    JComboBox jCmb_TagLine;
    JTextArea jTxt_Comment;
    JSplitPane jSpl_Main;
    /**
     * Nine change-list panels, one per kind of model object. Only PSM, PIM, Env, EnvVar, Entity
     * and Enum are reloaded on tree selection, given tabs and counted by hasData2Upload; Flow,
     * Pool and Rel are touched only by OnBtnRefresh.
     */
    SvBacklogTreeView jTree_Bcklg;
    JTabbedPane jTab_Table;
    SvPsmChangelistPanel jList_PSM;
    SvFlowChangeList jList_Flow;
    SvChangelistPanel jList_PIM;
    SvChangelistPanel jList_Rel;
    SvChangelistPanel jList_Pool;
    SvChangelistPanel jList_Env;
    SvEnvVarChangelistPanel_WithoutSysVar jList_EnvVar;
    SvChangelistPanel jList_Entity;
    SvChangelistPanel jList_Enum;


    /**
     * Any Throwable from building the UI is rethrown as a RuntimeException, so the constructor
     * fails instead of returning a half-built panel.
     */
    public SvnCommitPanel() {
        try {
            JWaitDialog.showWaitDialog("", CNClientUtil.getTopoWindow(), this, "jbInit", new Object[0]);
        } catch (Throwable exp) {
            throw new RuntimeException(exp);
        }
    }


    /**
     * Called by name from the constructor. The lists must exist before the tree is built, because
     * its selection callback and the final refreshButton call both read them.
     */
    public void jbInit() throws RemoteException, McValidationException, McException, Exception {
        jList_PSM = new SvPsmChangelistPanel(true);
        jList_PIM = new SvPIMChangeList(true);
        // Each anonymous list supplies the model class it queries and how to turn a distinguished
        // ID into a display name.
        jList_Pool = new SvChangelistPanel(true) {

            @Override
            public String getMoClassName() {
                return MDUtil.getClassNameForMo(DCoreBase.class);
            }

            @Override
            public String getNameFromDistingualishID(String distID) {
                return DCorePool.getNameFromDistingualishID(distID);
            }
        };
        jList_Rel = new SvChangelistPanel(true) {

            @Override
            public String getMoClassName() {
                return "MDRelationShip";
            }

            @Override
            public String getNameFromDistingualishID(String distID) {
                return dfcutil.getDCoreRelationNameFromDistingualishID(distID);
            }
        };
        jList_Env = new SvChangelistPanel(true) {

            @Override
            public String getMoClassName() {
                return MDUtil.getClassNameForMo(EnvMO.class);
            }

            @Override
            public String getNameFromDistingualishID(String distID) {
                return EnvMO.getNameFromDistingualishID(distID);
            }
        };
        jList_EnvVar = new SvEnvVarChangelistPanel_WithoutSysVar(true);

        // Entity changes are read from the generic "Model" class, narrowed by a BaseClass filter
        // set to the BasicDBEntity class name.
        jList_Entity = new SvChangelistPanel(true) {

            @Override
            public String getMoClassName() {
                return "Model";
            }

            @Override
            public NameValuePair getFilter() {
                return new NameValuePair("BaseClass", MDUtil.getClassNameForMo(BasicDBEntity.class));
            }

            @Override
            public String getNameFromDistingualishID(String distID) {
                return BasicDBEntity.getNameFromDistingualishID(distID);
            }
        };
        jList_Enum = new SvChangelistPanel(true) {

            @Override
            public String getMoClassName() {
                return "Enum";
            }

            @Override
            public String getNameFromDistingualishID(String distID) {
                return MDEnum.getNameFromDistingualishID(distID);
            }
        };

        jList_Flow = new SvFlowChangeList(true);

        jTab_Table = new JTabbedPane();

        // Selection changes in the tree are forwarded to OnTreeSelectChanged, which drives the
        // rest of the panel.
        jTree_Bcklg = new SvBacklogTreeView(false) {

            @Override
            public void OnSelectChanged() {
                SvnCommitPanel.this.OnTreeSelectChanged();
            }

        };
        jTree_Bcklg.jTree_Req.setRootVisible(true);

        jBtn_Refresh.addActionListener(this);
        jBtn_UploadSvn.addActionListener(this);
        jBtn_SynchronizeSVN.addActionListener(this);
        jBtn_CleanAndRevert.addActionListener(this);
        jBtn_ClearAllVersion.addActionListener(this);
        jBtn_QuerySvnHistory.addActionListener(this);


        jSpl_Main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jTree_Bcklg, jTab_Table);
        // Gives the backlog tree the top 200 pixels; the tabbed change lists take the rest.
        jSpl_Main.setDividerLocation(200);


        jTxt_Comment = new JTextArea();
        jTxt_Comment.setWrapStyleWord(true);
        jTxt_Comment.setPreferredSize(new Dimension(150, 80));
        jTxt_Comment.setBorder(BorderFactory.createEtchedBorder());

        final Box mainBox = Box.createVerticalBox();
        mainBox.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));


        // the "delete all version data" button is only offered in debug mode
        if (ToolUtilities.isDebug()) {

            mainBox.add(MBox.createToolBar(22, new Component[]{MBox.HStrut(2),
                    jBtn_Refresh, MBox.HSeperator(),
                    jBtn_UploadSvn, MBox.HSeperator(),
                    jBtn_QuerySvnHistory, MBox.HSeperator(),
                    jBtn_CleanAndRevert, MBox.HSeperator(),
                    jBtn_SynchronizeSVN, jBtn_ClearAllVersion,
                    MBox.HGlue()}));

        } else {
            mainBox.add(MBox.createToolBar(22, new Component[]{MBox.HStrut(2),
                    jBtn_Refresh, MBox.HSeperator(),
                    jBtn_UploadSvn, MBox.HSeperator(),
                    jBtn_QuerySvnHistory, MBox.HSeperator(),
                    jBtn_CleanAndRevert, MBox.HSeperator(),
                    jBtn_SynchronizeSVN,
                    MBox.HGlue()}));

        }

        mainBox.add(MBox.VStrut(2));
        mainBox.add(MBox.createHBar(22, new Component[]{MBox.HStrut(3),
                new JLabel(dfcutil.getString("Comment") + " : "),
                MBox.HGlue()
        }));
        mainBox.add(MBox.createHBar(new Component[]{
                jTxt_Comment
        }));
        mainBox.add(MBox.VStrut(5));
        mainBox.add(MBox.createHBar(new Component[]{
                jSpl_Main
        }));


        this.setPreferredSize(new Dimension(860, 550));
        this.setLayout(new GridLayout(1, 1));
        this.add(mainBox);

        // If the SVN-enabled query fails, the error is only printed and the history button stays
        // visible.
        try {
            if (!dfcutil.getDfcIntf().isSvnEnable()) {
                jBtn_QuerySvnHistory.setVisible(false);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }


        // Sets the upload button's first state from whatever the lists hold after construction.
        refreshButton();

    }

    /**
     * Runs on every tree selection change and shows the wait cursor while the six lists reload for
     * the selected items.
     */
    public void OnTreeSelectChanged() {
        final List<String> selItems = this.jTree_Bcklg.getSelectedBacklogItems();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
            // Tabs are removed first so pages from the old selection are not shown while the lists
            // reload.
            while (jTab_Table.getTabCount() > 0) {
                jTab_Table.removeTabAt(0);
            }
            jList_PSM.showChangelistOfItems(selItems);
            jList_PIM.showChangelistOfItems(selItems);
            jList_Env.showChangelistOfItems(selItems);
            jList_EnvVar.showChangelistOfItems(selItems);
            jList_Entity.showChangelistOfItems(selItems);
            jList_Enum.showChangelistOfItems(selItems);


            // Tabs are rebuilt in a later event so that hasData is checked after the rows the
            // lists queued have been applied; calling it directly could see stale data.
            GuiUtil.invokeLater(this, "reloadTabPage", null);

        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            // In finally so the upload button follows the lists even when loading one of them
            // fails; queued after the rows the lists queued to show.
            GuiUtil.invokeLater(this, "refreshButton", null);
        }
    }


    /**
     * Adds a tab only for lists that have data, always in the order PSM, PIM, ENV, Env Variable,
     * Entity, Enum. For example, if only PIM and Enum have rows, exactly two tabs appear, PIM
     * first. Both env tabs use the same icon.
     */
    public void reloadTabPage() {
        while (jTab_Table.getTabCount() > 0) {
            jTab_Table.removeTabAt(0);
        }
        if (jList_PSM.hasData()) {
            jTab_Table.addTab(dfcutil.getString("PSM"), GuiResource.getIcon(SvGuiUtil.getPsmIcon(null)), jList_PSM);
        }
        if (jList_PIM.hasData()) {
            jTab_Table.addTab(dfcutil.getString("PIM Model"), GuiResource.getIcon(SvGuiUtil.getModelTagIcon(null)), jList_PIM);
        }
        if (jList_Env.hasData()) {
            jTab_Table.addTab(dfcutil.getString("ENV"), GuiResource.getIcon(SvGuiUtil.getEnvMoIcon(null)), jList_Env);
        }
        if (jList_EnvVar.hasData()) {
            jTab_Table.addTab(dfcutil.getString("Env Variable"), GuiResource.getIcon(SvGuiUtil.getEnvMoIcon(null)), jList_EnvVar);
        }
        if (jList_Entity.hasData()) {
            jTab_Table.addTab(dfcutil.getString("Entity Class"), GuiResource.getIcon(SvGuiUtil.getEntityIcon()), jList_Entity);
        }
        if (jList_Enum.hasData()) {
            jTab_Table.addTab(dfcutil.getString("Enum"), GuiResource.getIcon(SvGuiUtil.getEnumIcon()), jList_Enum);
        }
        GuiUtil.updateUILater(jTab_Table);
    }

    /**
     * Disables the button first and re-enables it only when something can be uploaded, so it never
     * stays enabled from an earlier state.
     */
    public void refreshButton() {
        this.jBtn_UploadSvn.setEnabled(false);

        if (hasData2Upload()) {
            this.jBtn_UploadSvn.setEnabled(true);
        }
    }

    /**
     * True if any of the six tabbed lists has rows; Flow, Pool and Rel are not consulted.
     */
    public boolean hasData2Upload() {
        if (jList_PSM.hasData()
                || jList_PIM.hasData()
                || jList_Env.hasData()
                || jList_EnvVar.hasData()
                || jList_Entity.hasData()
                || jList_Enum.hasData()
                ) {
            return true;
        }
        return false;
    }


    /**
     * Reloads all nine lists with a null item list, then refreshes the tree; the button update is
     * queued so it runs after the lists' queued updates.
     */
    public void OnBtnRefresh() throws Exception {
        jList_PSM.showChangelistOfItems(null);
        jList_PIM.showChangelistOfItems(null);
        jList_Flow.showChangelistOfItems(null);
        jList_Pool.showChangelistOfItems(null);
        jList_Rel.showChangelistOfItems(null);
        jList_Env.showChangelistOfItems(null);
        jList_EnvVar.showChangelistOfItems(null);
        jList_Entity.showChangelistOfItems(null);
        jList_Enum.showChangelistOfItems(null);

        this.jTree_Bcklg.refresh();

        GuiUtil.invokeLater(this, "refreshButton", null);

    }

    /**
     * The debug check is repeated here because the method is public and can be reached without the
     * button.
     */
    public void OnBtnClearAllVersion() throws Exception {
        if (!ToolUtilities.isDebug()) return;
        // A result other than 0 (Yes), including closing the dialog, cancels the wipe.
        if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warn_clear_all_version_data"),
                dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE)) {
            return;
        }
        dfcutil.getDfcIntf().clearAllSvnVersionData();
        OnBtnRefresh();
    }

    /**
     * Checks run in order: an empty comment throws, and actionPerformed reports it; with nothing
     * to upload a message is shown; then the user must confirm. The selected items are read on the
     * event thread before the progress dialog starts.
     */
    public void OnBtnUploadSvn() throws Throwable {
        final String sComment = jTxt_Comment.getText();
        if (ToolUtilities.isStringEmpty(sComment)) {
            throw new Exception(dfcutil.getString("Comments is empty"));
        }

        if (!hasData2Upload()) {
            JOptionPane.showMessageDialog(this, dfcutil.getString("Please select items to upload to production system"));
            return;
        }

        if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warning Upload to Production System"),
                dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
            return;
        }


        final List<String> selItems = this.jTree_Bcklg.getSelectedBacklogItems();

        // The argument array must match _doUpload_WithProg after its progress parameter: item
        // list, then comment.
        ProgressCtrlUtil.startProgressDialog(this, dfcutil.getString("Upload to SVN"), this,
                "_doUpload_WithProg", new Object[]{selItems, sComment});
    }

    /**
     * The comment arrives as tagName. The finally block stops the progress dialog whether the
     * commit succeeds or fails. The delayed refresh runs only on success, because a failure is
     * rethrown before that point.
     */
    public void _doUpload_WithProg(ProgressControllerFEImpl prog, List<String> selItems, String tagName) throws Throwable {
        try {
            SrvProgressIntf srvProg = dfcutil.getDfcIntf().commitDiff2SVN(selItems, tagName, CNClientUtil.getUser(), true);
            ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
            dfcutil.printlnConsoleDebug(dfcutil.getString("Succeed to upload to svn"));
        } catch (Throwable exp) {
            throw exp;
        } finally {
            ProgressCtrlUtil.sendStopProcess(prog);
        }

        // The 500 ms delay comes before the list and tree reload.
        GuiUtil.invokeLaterAfterSleep(500, this, "OnBtnRefresh", null);
    }

    /**
     * Hides the enclosing window, if the panel is in one; does nothing otherwise.
     */
    public void closeDialog() {
        Window wnd = GuiUtil.getWindowForComponent(this);
        if (wnd != null) wnd.setVisible(false);
    }

    /**
     * Matches the event source against each button by identity. Any Throwable from a handler,
     * including the empty-comment exception, is shown in an error dialog instead of reaching
     * Swing.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_Refresh) {
                this.OnBtnRefresh();
            } else if (e.getSource() == jBtn_UploadSvn) {
                OnBtnUploadSvn();
            } else if (e.getSource() == jBtn_SynchronizeSVN) {
                OnBtnSvnSynchronize();
            } else if (e.getSource() == jBtn_ClearAllVersion) {
                OnBtnClearAllVersion();
            } else if (e.getSource() == jBtn_CleanAndRevert) {
                OnBtnCleanAndRevert();
            } else if (e.getSource() == jBtn_QuerySvnHistory) {
                this.OnBtnQueryHistory();
            }
        } catch (Throwable err) {
            DetailErrorMsg.showError(this, err);
        }
    }

    /**
     * Needs a non-empty comment, like upload. Errors from starting the progress dialog are shown
     * here, so they do not reach actionPerformed.
     */
    public void OnBtnSvnSynchronize() throws Exception {
        final String sComment = jTxt_Comment.getText();
        if (ToolUtilities.isStringEmpty(sComment)) {
            throw new Exception(dfcutil.getString("Comments is empty"));
        }
        if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Confirm_Synchronize_SVN"), "",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE)) {
            return;
        }

        try {
            ProgressCtrlUtil.startProgressDialog(this, dfcutil.getString("Force synchronize with SVN base"), this,
                    "_doSynchronizeSVN", new Object[]{sComment});
        } catch (Throwable exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }

    /**
     * If synchronizing or polling throws, the delayed refresh is skipped.
     */
    public void _doSynchronizeSVN(ProgressControllerFEImpl prog, String comments) throws Throwable {
        SrvProgressIntf srvProg = dfcutil.getDfcIntf().synchronizeSvnBase(comments, CNClientUtil.getUser());
        ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);

        GuiUtil.invokeLaterAfterSleep(500, this, "OnBtnRefresh", null);
    }

    public void OnBtnCleanAndRevert() throws Exception {
        if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Confirm_Clean_Revert_SVN"), "",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE)) {
            return;
        }

        try {
            ProgressCtrlUtil.startProgressDialog(this, dfcutil.getString("Clean and revert SVN workspace"), this,
                    "_doCleanAndRevert", new Object[]{});
        } catch (Throwable exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }

    /**
     * No refresh is scheduled afterwards, so the lists keep their contents until the user
     * refreshes.
     */
    public void _doCleanAndRevert(ProgressControllerFEImpl prog) throws Throwable {
        SrvProgressIntf srvProg = dfcutil.getDfcIntf().cleanAndRevertSVN();
        ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
    }

    /**
     * Calls querySvnHistoryList on the server interface by name, with one null argument, under a
     * wait dialog. The log entries are then shown in a modal dialog whose cancel button is hidden.
     */
    public void OnBtnQueryHistory() throws Exception {
        List<SVNLogEntryExt> lstEntry = (List<SVNLogEntryExt>) JWaitDialog.showWaitDialog(dfcutil.getString("Query Version History"),
                CNClientUtil.getTopoWindow(), dfcutil.getDfcIntf(), "querySvnHistoryList", new Object[]{null});

        // Double-clicking does nothing. Export is offered only from the popup menu and goes back
        // to this panel.
        SvnLogTablePanel panel = new SvnLogTablePanel() {

            @Override
            public void preparePopupMenu(JPopupMenu pop) {
                int[] iRows = this.jTbl_Log.getSelectedRows();
                // The export item appears only when exactly one row is selected, so export always
                // works on a single revision.
                if (ToolUtilities.getObjectSize(iRows) == 1) {
                    pop.add(this.jMItem_Export);
                }
            }

            @Override
            public void OnDBClick(MouseEvent evt) throws Exception {
            }

            public void doExportDataPackage(File dstFolder) {
                SvnCommitPanel.this.OnMenuExportHistoryPackage(this, dstFolder);
            }

        };
        // Single-interval selection keeps selections contiguous; the one-row check above still
        // decides when export is offered.
        panel.jTbl_Log.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        panel.showData(null, lstEntry);

        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), true);
        dlg.setTitle(dfcutil.getString("Query Version History"));
        dlg.getCanelButton().setVisible(false);
        // The dialog result is not used beyond returning early.
        if (!dlg.showModel(true)) return;

    }

    /**
     * Returns quietly when no entry is selected. Otherwise it passes the revision and target
     * folder to _doExportHistoryPackage through a progress dialog and shows any start-up error.
     */
    public void OnMenuExportHistoryPackage(SvnLogTablePanel panel, File dstFolder) {
        SVNLogEntryExt entry = panel.getSelectedEntry();
        if (entry == null) return;
        try {
            ProgressCtrlUtil.startProgressDialog(this, dfcutil.getString("Export history to data package") + ", "
                            + dfcutil.getString("Revision") + " : " + entry.getRevision()
                    , this,
                    "_doExportHistoryPackage", new Object[]{entry.getRevision(), dstFolder});
        } catch (Throwable exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }

    /**
     * The server builds the package; the bytes are read from the progress result once polling
     * ends. For revision 1234 the file is named SVN_Revision_1234_, then the current time
     * formatted with underscore separators, then .zip, in dstFolder. If the result is not OK,
     * nothing is written and no message is shown.
     */
    public void _doExportHistoryPackage(ProgressControllerFEImpl prog, long revision, File dstFolder) throws Throwable {
        SrvProgressIntf srvProg = dfcutil.getDfcIntf().exportHistoryPackage(revision);
        ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);

        if (srvProg.isResultOK()) {
            byte[] fileContents = (byte[]) srvProg.getResult();
            File dstFile = new File(dstFolder, "SVN_Revision_" + revision + "_"
                    + ToolUtilities.time2String(System.currentTimeMillis(), "_", "_", "_") + ".zip");

            ToolUtilities.saveFile(dstFile.getAbsolutePath(), fileContents, false);

        }
    }


}
