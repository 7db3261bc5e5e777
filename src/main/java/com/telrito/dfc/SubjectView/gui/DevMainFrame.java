/*
 * Builds and runs the main docking window of a desktop client: `main` reads arguments and saved
 * window settings, logs on to a back-end server over RMI, and then builds the frame on a wait
 * dialog. The constructor registers dockable views, lays them out and builds the menus. It also
 * subscribes to GUI events and server notifications, which are turned into progress, status and
 * console updates. Menu commands flow through `actionPerformed` to handler methods that open
 * dialogs, editor tabs or side views. Connection details, breakpoints and a scratch Java snippet
 * are written to the window-info properties on save and read back at the next start.
 */
package com.telrito.dfc.SubjectView.gui;

import com.cdao.mgr.CDaoClient;
import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.EventQ.GuiEventQ;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.systemOut.MySystemOut;
import com.telrito.dfc.SubjectView.gui.MainEditor.AbstractMoOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.DFlowStasticTableOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.EFlowMonitorTableOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.JavaCodeOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.MainDevelopTabView;
import com.telrito.dfc.SubjectView.gui.MainEditor.SModelOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.ScheduleTaskViewOpener;
import com.telrito.dfc.backup.AutoSaveStack;
import com.telrito.dfc.backup.BackupConfigPanel;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.CoreStatusExportPanel;
import com.telrito.dfc.gui.CoreStautsImportPanel;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.DataExportPanel2;
import com.telrito.dfc.gui.DataImportPanel2;
import com.telrito.dfc.gui.GuiVersionMgr;
import com.telrito.dfc.gui.JAboutPanel;
import com.telrito.dfc.gui.JEngineerPanel;
import com.telrito.dfc.gui.JLogonPanel;
import com.telrito.dfc.gui.ResourceMgr.LoadingWidget;
import com.telrito.dfc.gui.coreJob.DCoreTableView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.eflow.EFlowTableView;
import com.telrito.dfc.gui.eflow.JResourceMgrPanel;
import com.telrito.dfc.gui.javaDev.CallHierarchyTree;
import com.telrito.dfc.gui.javaDev.JBreakpointPanel;
import com.telrito.dfc.gui.javaDev.JavaDebuggerTree;
import com.telrito.dfc.gui.javaDev.JavaEditView;
import com.telrito.dfc.gui.javaDev.JavaGuiDebugger;
import com.telrito.dfc.gui.javaDev.JavaLocalDebugger;
import com.telrito.dfc.gui.javaDev.SyntaxReferenceTree;
import com.telrito.dfc.gui.job.etlEditor.JCodePanel_Basic;
import com.telrito.dfc.gui.psm.PSMTableMiniPanel;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.gui.sshAgent.SshAgentMgrPanel;
import com.telrito.dfc.gui.svn.SvnCommitPanel;
import com.telrito.dfc.gui.userIcon.IconMgrPanel;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.javaDev.JavaClassSearchPanel;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.jmxfw.util.rmi.LvRMIClassLoaderSpi;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MDConstants;
import com.project.gui.MvelEditor.ide.JOutputView;
import com.project.gui.common.DockMainFrame;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.LogReviewTool;
import com.project.gui.common.component.JTextField_Search;
import com.project.gui.tool.DBTool.DBTree.DBTreePanel;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.SplitContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import modeldef.com.telrito.dfc.javaDev.JavaCodeMo;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

/**
 * Main frame of the client, built on DockMainFrame, which supplies the `desktop`, `_menuBar`,
 * `_statusBar`, `openView` and the view registry maps used below. Most handlers here run on the
 * event-dispatch thread, while the static helpers run during start-up before the frame exists.
 */
public class DevMainFrame extends DockMainFrame {

    private static final long serialVersionUID = -7505080840155471171L;

    /**
     * GUID search box placed on the menu bar by `initMenu_SearchBox`; pressing Enter in it runs
     * `OnBtnSearch` through `_searchKeyLsnr`.
     */
    JTextField_Search jTxt_Search = new JTextField_Search();

    /**
     * Field initializers run before this body, so `jSearchClassPanel` already exists here even
     * though it is declared near the end of the class. The dialog is created once and reused by
     * every `OnSearchJavaCode` call. It must exist before `initAll` and `initGuiEvent`, which can
     * lead to key events that open it.
     */
    public DevMainFrame() {
        jSearchClassPanel.setPreferredSize(new Dimension(750, 400));
        jDlgSearchClass = GuiUtil.createSimpleDialog(jSearchClassPanel, this, dfcutil.getInstance(), true);
        initAll();
        initGuiEvent();
    }

    /**
     * Shared by every frame instance. `startTimer` replaces it because a cancelled
     * `java.util.Timer` can no longer accept tasks.
     */
    protected static Timer _timerCheckLicense = new Timer();

    /**
     * Starts the license check at once and then repeats it every 5 * 60 * 1000 = 300000 ms, i.e.
     * every five minutes. Cancelling first keeps only one check task alive when this is called
     * again, for example after a relogon rebuilds the frame.
     */
    public static void startTimer() {
        _timerCheckLicense.cancel();
        _timerCheckLicense = new Timer();
        _timerCheckLicense.schedule(new TimerTask() {
            @Override
            public void run() {
                DevMainFrame.OnCheckLicense();
            }
        }, 0, 5 * 60 * 1000);
    }

    /**
     * Runs on the timer thread and once after each successful `logon`. A failure to obtain the
     * server interface ends the check silently, because there may be no session yet. A failure
     * from `checkLicenseTime` itself is shown to the user.
     */
    public static void OnCheckLicense() {
        dfcIntf intf = null;
        try {
            intf = dfcutil.getDfcIntf();
        } catch (Throwable err) {
            // 用于探测intf是否可获取到
            return;
        }
        if (intf != null) {
            try {
                intf.checkLicenseTime();
            } catch (Throwable err) {
                DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
            }
        }
    }

    /**
     * Class name of the look and feel used when the saved window info has no "lookandfeel" entry;
     * `main` passes it to `UIManager.setLookAndFeel`.
     */
    public static String getDefaultSkin() {
        return "com.jtattoo.plaf.aero.AeroLookAndFeel";
    }

    protected String getString(String sKey) {
        return dfcutil.getString(sKey);
    }

    public String getDefaultLookFeel() {
        return getDefaultSkin();
    }

    /**
     * Bound to "SWITCH_ENGINEER_MODE". It rebuilds the whole menu bar, since items such as the
     * debug-only tools depend on the current mode, and schedules a UI refresh so the new bar is
     * painted.
     */
    public void OnEvtSwitchDebugMode(GuiEvent evt) {
        initMenuBar();
        if (_menuBar != null) {
            this.getRootPane().setJMenuBar(_menuBar);
        }
        GuiUtil.updateUILater(getRootPane());
    }

    /**
     * After the base class restores the saved layout, this makes the subject tree match the system
     * type. On a development system, a missing or closed subject tree is reopened as a tab beside
     * the home view at index 1. On any other system, the subject tree is removed.
     */
    @Override
    public void loadWorkspace() {
        super.loadWorkspace();
        if (dfcutil.isDevelopSystem()) {
            DockableState state = desktop.getDockableState(openView(DevMainFrame.ACT_CMD_VIEW_SUBJECT_TREE));
            if (state == null || state.isClosed()) {
                desktop.createTab(openView(DevMainFrame.ACT_CMD_VIEW_HOME_BASE), openView(DevMainFrame.ACT_CMD_VIEW_SUBJECT_TREE), 1);
            }
        } else if (dfcutil.isProductionSystem() || !dfcutil.isDevelopSystem()) {
            desktop.remove(openView(DevMainFrame.ACT_CMD_VIEW_SUBJECT_TREE));
        }
    }

    /**
     * 初始化主面板
     */
    protected void initMainPanel(String layout) {
        // 设置总的界面
        desktop.addDockable(openView(DevMainFrame.ACT_CMD_VIEW_HOME_BASE));
        // The home view goes on the left and the main editor tab view on its right, with the
        // divider 278 pixels from the left edge.
        SplitContainer split = desktop.split(openView(DevMainFrame.ACT_CMD_VIEW_HOME_BASE), openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW), DockingConstants.SPLIT_RIGHT);
        split.setDividerLocation(278);

        // 设置开发视图
        if (dfcutil.isDevelopSystem()) {
            desktop.createTab(openView(DevMainFrame.ACT_CMD_VIEW_HOME_BASE), openView(DevMainFrame.ACT_CMD_VIEW_SUBJECT_TREE), 0);
        }
        // Any system that is not a development system loses the subject tree here, even though it
        // was registered like every other view.
        if (dfcutil.isProductionSystem() || !dfcutil.isDevelopSystem()) {
            desktop.remove(openView(DevMainFrame.ACT_CMD_VIEW_SUBJECT_TREE));
        }

        // 设置总的界面
        desktop.split(openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW), openView(DevMainFrame.ACT_CMD_VIEW_CONSOLE), DockingConstants.SPLIT_BOTTOM, 0.75);
        // The DCore table view is placed in the console's tab group at index 2 and removed
        // straight away, so the default layout starts without it. The eflow node table, added next
        // at the same index, stays visible.
        desktop.createTab(openView(DevMainFrame.ACT_CMD_VIEW_CONSOLE), openView(DevMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW), 2);
        desktop.remove(openView(DevMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW));
        desktop.createTab(openView(DevMainFrame.ACT_CMD_VIEW_CONSOLE), openView(DevMainFrame.ACT_CMD_VIEW_EFLOW_NODE_TABLE), 2);

        // 设置调用层级树在主框架.
        desktop.addToTabbedGroup(openView(DevMainFrame.ACT_CMD_VIEW_CONSOLE), openView(DevMainFrame.ACT_CMD_VIEW_CALL_HIERARCHY));
        // The call-hierarchy and syntax-reference views are also placed in the console group and
        // then removed at once. `OnOpenCallHierarchy` and `OnOpenSyntaxReferenceTree` later bring
        // them back beside the console.
        desktop.remove(openView(DevMainFrame.ACT_CMD_VIEW_CALL_HIERARCHY));

        // 设置代码搜索视图在主框架
        desktop.addToTabbedGroup(openView(DevMainFrame.ACT_CMD_VIEW_CONSOLE), openView(DevMainFrame.ACT_CMD_VIEW_SYNTAX_REFERENCE));
        desktop.remove(openView(DevMainFrame.ACT_CMD_VIEW_SYNTAX_REFERENCE));

    }

    /**
     * Wires GUI events and server notifications to this frame. Where a string names a method of
     * this class, such as "relogonAtSameServer", the string must stay identical to the public
     * method name or that event will no longer reach it. Each anonymous listener returns
     * `getBindComponent() = this`, so every listener here is tied to this frame.
     */
    protected void initGuiEvent() {
        dfcutil.addListener("SWITCH_ENGINEER_MODE", this, "OnEvtSwitchDebugMode");
        dfcutil.addListener("REQUIRE_RELOGON", this, "relogonAtSameServer");
        dfcutil.addListener(AllGuiEvents.MAIN_FRAME_HIDE_PROGRESS, new GuiEventListener() {

            public boolean handleEvent(GuiEvent evt) {
                hideProgress();
                return false;
            }

            public Component getBindComponent() {
                return DevMainFrame.this;
            }
        });
        dfcutil.addListener(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND, new GuiEventListener() {

            public boolean handleEvent(GuiEvent evt) {
                // Parameter 0 is the view key and parameter 1 is the command to forward. The view
                // is activated only when `getView` returns one.
                Dockable view = getView(evt.getString(0));
                String command = evt.getString(1);
                if (view != null) {
                    desktop.activateDockable(view, true, true);
                }
                Object[] newParams = null;
                Object[] params = evt.getParams();
                // Everything after the first two parameters is forwarded. For params
                // {"KEY","CMD",a,b}, `newParams` becomes {a,b}, and "CMD" is fired asynchronously
                // with {a,b} once the event queue has processed the activation. With exactly two
                // params, `newParams` is empty but the command is still fired.
                if (params.length > 1) {
                    newParams = new Object[params.length - 2];
                    for (int i = 2; i < params.length; i++) {
                        newParams[i - 2] = params[i];
                    }
                    // The command and its arguments are passed through the USRunnable constructor
                    // and read back with `getString(0)` and `getParam(1)` inside `run`, rather
                    // than being captured from the enclosing method.
                    SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] { command, newParams }) {
                        @Override
                        public void run() {
                            String command = getString(0);
                            Object[] newParams = (Object[]) getParam(1);
                            dfcutil.fireAsyncGuiEvent(command, newParams);
                        }
                    });
                }
                return false;
            }

            public Component getBindComponent() {
                return DevMainFrame.this;
            }
        });
        dfcutil.addListener(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS, new GuiEventListener() {

            public boolean handleEvent(GuiEvent evt) {
                showProgress(evt.getInt(0), evt.getString(1));
                return false;
            }

            public Component getBindComponent() {
                return DevMainFrame.this;
            }
        });
        dfcutil.addListener(AllGuiEvents.MAIN_FRAME_SHOW_STATUS, new GuiEventListener() {

            public boolean handleEvent(GuiEvent evt) {
                showStatus(evt.getString(0));
                return false;
            }

            public Component getBindComponent() {
                return DevMainFrame.this;
            }
        });

        // Server-side progress notifications map to the `OnServerNotify_*` handlers. Every
        // matching "end" or "finish" notification maps to `resetProgressBar`, which clears the
        // status text and hides the bar again.
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_RESET_LOTS_OF_NODE_STATUS, this, "OnServerNotify_ResetLotStatus");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_END_RESET_STATUS, this, "resetProgressBar");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFENGINE_BEGIN_REMOVE_POOLING_WORKER, this, "OnServerNotify_BeginRemovePoolingWorker");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFENGINE_BEGIN_SEND_TERMINATE_SIGNAL, this, "OnServerNotify_BeginSendTerminateSignal");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFENGINE_BEGIN_REMOVE_RUNNING_WORKER, this, "OnServerNotify_BeginStopRunningWorker");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFENGINE_END_TERMINATE_ALL_WORKER, this, "resetProgressBar");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_STARTUP, this, "OnServerNotify_StartDataFlow");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_STARTUP_FINISH, this, "resetProgressBar");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_CHANGE_OPTIME, this, "OnServerNotify_FlowChangeOptime");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_END_CHANGE_OPTIME, this, "resetProgressBar");

        // The DCore loading count drives the loading widget in the status bar. A server-wide
        // refresh is re-fired as a local GUI event for the open views.
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_ENGINE_LOADING, this, "OnSrvNotify_DCoreLoading");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.REFRESH_ALL_FROM_SERVER, this, "OnSrvNotify_RefreshAll");

        // Generic console printing. Parameter 0 is the text and parameter 1 the message type, as
        // produced by `redirectIOStreams` (1 for standard output, 3 for standard error).
        dfcutil.addListener("PRINT_CONSOLE", new GuiEventListener() {

            public Component getBindComponent() {
                return DevMainFrame.this;
            }

            public boolean handleEvent(GuiEvent evt) {
                String msg = evt.getString(0);
                int iMsgType = evt.getInt(1);
                printConsole(msg, iMsgType);
                return false;
            }
        });
        dfcutil.addListener(AllGuiEvents.SHOW_JAVA_CALL_HIERARCHY, this, "OnEvtShowCallHierarchy");
        dfcutil.addListener(AllGuiEvents.SEARCH_JAVA_SYNTAX_REFERENCE, this, "OnEvtSearchSyntaxReference");
        dfcutil.addListener(AllGuiEvents.SEARCH_TEXT_IN_JAVA_CODE, this, "OnEvtSearchTextInCode");
        dfcutil.addListener("PRINT_DEBUG_CONSOLE", new GuiEventListener() {

            public Component getBindComponent() {
                return DevMainFrame.this;
            }

            // Parameters are the source key of a debug console, the text, the message type, and an
            // optional flag that defaults to false when absent. When the flag is true, the console
            // view is brought to front after printing.
            public boolean handleEvent(GuiEvent evt) {
                String srcKey = evt.getString(0);
                String msg = evt.getString(1);
                int iMsgType = evt.getInt(2);
                boolean isActive = ToolUtilities.getBoolean(evt.getParam(3), false);
                printConsole(srcKey, msg, iMsgType);
                if (isActive) {
                    JOutputView dftOutput = (JOutputView) openView(ACT_CMD_VIEW_CONSOLE);
                    desktop.activateDockable(dftOutput);
                }

                return false;
            }
        });
        dfcutil.addListener("CLOSE_DEBUG_CONSOLE", new GuiEventListener() {

            public Component getBindComponent() {
                return DevMainFrame.this;
            }

            public boolean handleEvent(GuiEvent evt) {
                String srcKey = evt.getString(0);
                closeConsole(srcKey);
                return false;
            }
        });
        dfcutil.addListener("CAN_CLOSE_DEBUG_CONSOLE", new GuiEventListener() {

            public Component getBindComponent() {
                return DevMainFrame.this;
            }

            public boolean handleEvent(GuiEvent evt) {
                String srcKey = evt.getString(0);
                prepareCloseConsole(srcKey);
                return false;
            }
        });
        dfcutil.addListener("CLEAR_DEBUG_CONSOLE", new GuiEventListener() {

            public Component getBindComponent() {
                return DevMainFrame.this;
            }

            public boolean handleEvent(GuiEvent evt) {
                String srcKey = evt.getString(0);
                clearConsole(srcKey);
                return false;
            }
        });
    }

    /**
     * Runs the GUID search when Enter is pressed. It is kept in a field so `initMenu_SearchBox`
     * can remove it before adding it again.
     */
    KeyAdapter _searchKeyLsnr = new KeyAdapter() {

        @Override
        public void keyPressed(final java.awt.event.KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
                OnBtnSearch();
        }
    };

    /**
     * Kept as a field because the Java tool editor's "Show Entry" action clicks this menu
     * programmatically.
     */
    protected JMenu jToolMenu;

    /* Start Data Flow***************************************begin */
    public void OnServerNotify_StartDataFlow(GuiEvent evt) {
        int iPos = evt.getInt(0);
        String flowName = evt.getString(1);
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS, new Object[] { iPos, dfcutil.getString("Startuping data flow") + " (" + dfcutil.getString(flowName) + ")" }));
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS, new Object[] { dfcutil.getString("Startuping data flow") + " (" + dfcutil.getString(flowName) + ")" }));
    }

    /**
     * Console key used by `printConsole(String,int)`. `DevOuputView.getWindowTitle` gives this key
     * a localized title instead of a debug-console title.
     */
    public static final String SYSTEM_DEFAULT_CONSOLE = "_SYSTEM_DEFAULT_CONSOLE";

    /**
     * Unlike its neighbours, this handler shows the flow name exactly as received, without passing
     * it through `getString`.
     */
    public void OnServerNotify_FlowChangeOptime(GuiEvent evt) {
        int iPos = evt.getInt(0);
        String flowName = evt.getString(1);
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS, new Object[] { iPos, dfcutil.getString("Switch data flow optime") + " (" + flowName + ")" }));
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS, new Object[] { dfcutil.getString("Switch data flow optime") + " (" + flowName + ")" }));
    }

    public void OnServerNotify_BeginRemovePoolingWorker(GuiEvent evt) {
        int iPos = evt.getInt(0);
        String flowName = evt.getString(1);
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS, new Object[] { iPos, dfcutil.getString("Removing pooling worker") + " : " + dfcutil.getString(flowName) }));
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS, new Object[] { dfcutil.getString("Removing pooling worker") + " : " + dfcutil.getString(flowName) }));

    }

    public void OnServerNotify_BeginSendTerminateSignal(GuiEvent evt) {
        int iPos = evt.getInt(0);
        String flowName = evt.getString(1);
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS, new Object[] { iPos, dfcutil.getString("Send terminate signal") + " : " + dfcutil.getString(flowName) }));
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS, new Object[] { dfcutil.getString("Send terminate signal") + " : " + dfcutil.getString(flowName) }));
    }

    public void OnServerNotify_BeginStopRunningWorker(GuiEvent evt) {
        int iPos = evt.getInt(0);
        String flowName = evt.getString(1);
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS, new Object[] { iPos, dfcutil.getString("Stopping running worker") + " (" + dfcutil.getString(flowName) + ")" }));
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS, new Object[] { dfcutil.getString("Stopping running worker") + " (" + dfcutil.getString(flowName) + ")" }));
    }

    public void OnServerNotify_ResetLotStatus(GuiEvent evt) {
        int iPos = evt.getInt(0);
        String flowName = evt.getString(1);
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS, new Object[] { iPos, dfcutil.getString("Reseting node status") + " (" + dfcutil.getString(flowName) + ")" }));
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS, new Object[] { dfcutil.getString("Reseting node status") + " (" + dfcutil.getString(flowName) + ")" }));
    }

    /**
     * An empty status makes `showStatus` fall back to the product version string. The hide event
     * then makes the progress bar invisible until the next progress event.
     */
    public void resetProgressBar(GuiEvent evt) {
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS, new Object[] { "" }));
        dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_HIDE_PROGRESS));
    }

    /* Start Data Flow************************************end */
    public JMenu initMenu_File(JMenuBar bar) {
        JMenuItem mitemExit;

        JMenu menuFile = new JMenu(dfcutil.getString("File"));
        bar.add(menuFile);

        JMenuItem saveLayout = new JMenuItem(dfcutil.getString("Save My Layout"));
        saveLayout.setActionCommand("savelayout");
        saveLayout.addActionListener(this);
        JMenuItem loadLayout = new JMenuItem(dfcutil.getString("Load My Layout"));
        loadLayout.setActionCommand("loadlayout");
        loadLayout.addActionListener(this);
        JMenuItem resetLayout = new JMenuItem(dfcutil.getString("Load Default Layout"));
        resetLayout.setActionCommand("LoadDefaultLayout");
        resetLayout.addActionListener(this);
        JMenuItem relogon = new JMenuItem(dfcutil.getString("Relogon"), GuiResource.getIcon("logout_16.png"));
        relogon.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                relogon();
            }
        });
        menuFile.add(saveLayout);
        menuFile.add(loadLayout);
        menuFile.add(resetLayout);
        menuFile.addSeparator();
        menuFile.add(relogon);
        mitemExit = new JMenuItem(dfcutil.getString("Exit"), GuiResource.getIcon("exit_16.png"));
        mitemExit.setActionCommand("exit");
        mitemExit.addActionListener(this);
        menuFile.add(mitemExit);

        return menuFile;
    }

    /**
     * Each ACT_CMD constant below is both a view or action key and a localization key. Views are
     * registered under them in `initViews`, menu items carry them as action commands, and
     * `getString` turns them into display names.
     */
    public static final String ACT_CMD_VIEW_MODEL_TREE = "ACT_CMD_VIEW_MODEL_TREE";

    public static final String ACT_CMD_VIEW_PSM_TABLE = "ACT_CMD_VIEW_PSM_TABLE";

    public static final String ACT_CMD_VIEW_HOME_BASE = "ACT_CMD_VIEW_HOME_BASE";

    public static final String ACT_CMD_VIEW_SUBJECT_TREE = "ACT_CMD_VIEW_SUBJECT_TREE";

    public static final String ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW = "ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW";

    public static final String ACT_CMD_VIEW_CONSOLE = "ACT_CMD_VIEW_CONSOLE";

    public static final String ACT_CMD_VIEW_CALL_HIERARCHY = "ACT_CMD_VIEW_CALL_HIERARCHY";

    public static final String ACT_CMD_VIEW_SYNTAX_REFERENCE = "ACT_CMD_VIEW_SYNTAX_REFERENCE";

    public static final String ACT_CMD_VIEW_JAVA_DEBUGGER = "ACT_CMD_VIEW_JAVA_DEBUGGER";

    /**
     * Its value differs from its name; menu matching in `actionPerformed` compares against the
     * value "LOG_TOOL".
     */
    public static final String ACT_CMD_LOG_TOOL = "LOG_TOOL";

    public static final String ACT_CMD_TOOL_SQL_TOOL = "ACT_CMD_TOOL_SQL_TOOL";

    public static final String ACT_CMD_SETTING_BACKUP_CONF = "ACT_CMD_SETTING_BACKUP_CONF";

    public static final String ACT_CMD_TOOL_FLOW_STASTIC_TABLE = "ACT_CMD_TOOL_FLOW_STASTIC_TABLE";

    public static final String ACT_CMD_TOOL_EFLOW_MONITOR_PANEL = "ACT_CMD_TOOL_EFLOW_MONITOR_PANEL";

    public static final String ACT_CMD_VIEW_EFLOW_NODE_TABLE = "ACT_CMD_VIEW_EFLOW_NODE_TABLE";

    public static final String ACT_CMD_TOOL_SCHEDULE_TASK_VIEW = "ACT_CMD_TOOL_SCHEDULE_TASK_VIEW";

    public static final String ACT_CMD_TOOL_OPEN_SMODEL_FILE = "ACT_CMD_TOOL_OPEN_SMODEL_FILE";

    public static final String ACT_CMD_TOOL_CREATE_SMODEL_FILE = "ACT_CMD_TOOL_CREATE_SMODEL_FILE";

    public static final String ACT_CMD_TOOL_CODE_PANEL = "ACT_CMD_TOOL_CODE_PANEL";

    public static final String ACT_CMD_TOOL_JAVA_PANEL = "ACT_CMD_TOOL_JAVA_PANEL";

    public static final String ACT_CMD_TOOL_SAVE_ALL_STACKS = "ACT_CMD_TOOL_SAVE_ALL_STACKS";

    /**
     * Its value is "ACT_CMD_TOOL_SVN_SYNCHRONIZE", so that string, not the constant's name, is
     * what the SVN menu item carries.
     */
    public static final String ACT_CMD_TOOL_SVN_MANAGER = "ACT_CMD_TOOL_SVN_SYNCHRONIZE";

    public static final String ACT_CMD_SETTING_ICON_MGR = "ACT_CMD_SETTING_ICON_MGR";

    public static final String ACT_CMD_SETTING_RESOURCE_MGR = "ACT_CMD_SETTING_RESOURCE_MGR";

    public static final String ACT_CMD_SHOW_LICENSE_INFO = "ACT_CMD_SHOW_LICENSE_INFO";

    public static final String ACT_CMD_OPEN_AGENT_VIEW = "ACT_CMD_OPEN_AGENT_VIEW";

    public static final String ACT_CMD_OPEN_CALL_HIERARCHY = "ACT_CMD_OPEN_CALL_HIERARCHY";

    public static final String ACT_CMD_OPEN_JAVA_DEBUGGER = "ACT_CMD_OPEN_JAVA_DEBUGGER";

    public static final String ACT_CMD_OPEN_BREAKPOINT = "ACT_CMD_OPEN_BREAKPOINT";

    public static final String ACT_CMD_VIEW_AGENT_MGR = "ACT_CMD_VIEW_AGENT_MGR";

    public static final String ACT_CMD_VIEW_DCORE_TABLE_VIEW = "ACT_CMD_VIEW_DCORE_TABLE_VIEW";

    public static final String ACT_CMD_EXPORT_DATA_TOOL = "ACT_CMD_EXPORT_DATA_TOOL";

    public static final String ACT_CMD_IMPORT_DATA_TOOL = "ACT_CMD_IMPORT_DATA_TOOL";

    public static final String ACT_CMD_EXPORT_CORE_STATUS_TOOL = "ACT_CMD_EXPORT_CORE_STATUS_TOOL";

    public static final String ACT_CMD_IMPORT_CORE_STATUS_TOOL = "ACT_CMD_IMPORT_CORE_STATUS_TOOL";

    public static final String ACT_CMD_Engineer = "ACT_CMD_Engineer";

    /**
     * Some items appear only in certain cases: flow statistics and thread-stack export in debug
     * mode, the SVN manager when SVN is enabled, data import when `smGuiUtil.canImportData()`
     * allows it, and resource management when `SvGuiUtil.supportResMgr()` is true.
     */
    public JMenu initMenu_Tools(JMenuBar bar) {
        jToolMenu = new JMenu(dfcutil.getString("Tool"));
        bar.add(jToolMenu);
        jToolMenu.add(createMenuItem(ACT_CMD_TOOL_EFLOW_MONITOR_PANEL, dfcutil.getString("Show EFlow Monitor"), "eflow/eflow_16.png", true));
        jToolMenu.add(createMenuItem(ACT_CMD_TOOL_SCHEDULE_TASK_VIEW, dfcutil.getString("Schedule Task"), "dfc/timer_16.png", true));
        if (ToolUtilities.isDebug())
            jToolMenu.add(createMenuItem(ACT_CMD_TOOL_FLOW_STASTIC_TABLE, dfcutil.getString("Show Flow Stastic"), "dfc/stastic_table_16.png", true));
        jToolMenu.add(createMenuItem(ACT_CMD_TOOL_SQL_TOOL, dfcutil.getString("DB Tool"), "db/db_18.png", true));
        jToolMenu.add(createMenuItem(ACT_CMD_LOG_TOOL, dfcutil.getString("Log Tool"), "log_16.png", true));
        jToolMenu.add(createMenuItem(ACT_CMD_TOOL_JAVA_PANEL, dfcutil.getString("JAVA Tool"), "dev/run_java.png", true));
        jToolMenu.add(createMenuItem(ACT_CMD_TOOL_CODE_PANEL, dfcutil.getString("Script Tool"), "RT/LJavaScript_16.png", true));

        if (ToolUtilities.isDebug()) {
            jToolMenu.addSeparator();
            jToolMenu.add(createMenuItem(ACT_CMD_TOOL_SAVE_ALL_STACKS, dfcutil.getString("Export All Thread Stacks"), "dfc/property_16.png", true));
            jToolMenu.addSeparator();
        }
        jToolMenu.addSeparator();
        jToolMenu.add(createMenuItem(ACT_CMD_TOOL_CREATE_SMODEL_FILE, dfcutil.getString("New SModel File"), "dfc/modeling.png", true));
        jToolMenu.add(createMenuItem(ACT_CMD_TOOL_OPEN_SMODEL_FILE, dfcutil.getString("Open SModel File"), "dfc/modeling.png", true));
        jToolMenu.addSeparator();

        if (dfcutil.isSvnEnable())
            jToolMenu.add(createMenuItem(ACT_CMD_TOOL_SVN_MANAGER, dfcutil.getString("Open SVN Manager"), "dfc/svn_16.png", true));
        JMenu toolTransData = new JMenu(dfcutil.getString("Transfer data tool"));
        toolTransData.add(createMenuItem(ACT_CMD_EXPORT_DATA_TOOL, dfcutil.getString("Export Tool"), "export_16.png", true));
        if (smGuiUtil.canImportData()) {
            toolTransData.add(createMenuItem(ACT_CMD_IMPORT_DATA_TOOL, dfcutil.getString("Import Tool"), "import_16.png", true));
        }
        toolTransData.addSeparator();
        toolTransData.add(createMenuItem(ACT_CMD_EXPORT_CORE_STATUS_TOOL, dfcutil.getString("Export Core Status"), "export_16.png", true));
        toolTransData.add(createMenuItem(ACT_CMD_IMPORT_CORE_STATUS_TOOL, dfcutil.getString("Import Core Status"), "import_16.png", true));
        jToolMenu.add(toolTransData);
        jToolMenu.addSeparator();

        jToolMenu.add(createMenuItem(ACT_CMD_OPEN_AGENT_VIEW, dfcutil.getString("Agent Management"), "dfc/deamon.png", true));
        jToolMenu.add(createMenuItem(ACT_CMD_SETTING_BACKUP_CONF, getString(ACT_CMD_SETTING_BACKUP_CONF), "dfc/backup_16.png", true));
        if (SvGuiUtil.supportResMgr())
            jToolMenu.add(createMenuItem(ACT_CMD_SETTING_RESOURCE_MGR, dfcutil.getString("Global Resource Management"), "dfc/stat_info.png", true));
        jToolMenu.add(createMenuItem(ACT_CMD_SETTING_ICON_MGR, getString(ACT_CMD_SETTING_ICON_MGR), "dfc/paint_16.png", true));

        jToolMenu.addSeparator();
        jToolMenu.add(createMenuItem(ACT_CMD_OPEN_CALL_HIERARCHY, dfcutil.getString("Call Hierarchy"), "com/ide/call_hierarchy.png", true));
        jToolMenu.add(createMenuItem(ACT_CMD_OPEN_JAVA_DEBUGGER, dfcutil.getString("Java Debugger"), "dfc/debug_16.png", true));
        jToolMenu.add(createMenuItem(ACT_CMD_OPEN_BREAKPOINT, dfcutil.getString("Breakpoints"), "dfc/breakpoints.png", true));

        return jToolMenu;
    }

    public JMenu initMenu_Help(JMenuBar bar) {
        JMenu menuHelp = new JMenu(dfcutil.getString("Help"));
        bar.add(menuHelp);
        menuHelp.add(createMenuItem(ACT_CMD_Engineer, dfcutil.getString("Engineer Mode"), "dev/worker_hat.png", true));
        menuHelp.addSeparator();
        menuHelp.add(createMenuItem(ACT_CMD_SHOW_LICENSE_INFO, getString(ACT_CMD_SHOW_LICENSE_INFO), "key.png", true));
        menuHelp.add(createMenuItem("ACT_CMD_About", dfcutil.getString("About"), "background/aboutMenu.png", true));

        return menuHelp;
    }

    /**
     * The field is added to `_menuBar` only in debug mode or on a non-development system, although
     * the glue always goes into `bar`. The key listener is removed before it is added, so repeated
     * rebuilds from `OnEvtSwitchDebugMode` never attach a second copy.
     */
    public Component initMenu_SearchBox(JMenuBar bar) {
        bar.add(MBox.HGlue());
        jTxt_Search.setPreferredSize(new Dimension(150, 22));
        jTxt_Search.setMaximumSize(new Dimension(150, 22));
        jTxt_Search.setHintText(dfcutil.getString("Input GUID to search"));
        if (ToolUtilities.isDebug() || !dfcutil.isDevelopSystem()) {
            _menuBar.add(jTxt_Search);
        }
        jTxt_Search.removeKeyListener(_searchKeyLsnr);
        jTxt_Search.addKeyListener(_searchKeyLsnr);
        return jTxt_Search;
    }

    /**
     * 设置菜单条，依次加入文件、工具、帮助菜单以及搜索框
     */
    protected void initMenuBar() {
        // A fresh bar is created each time. Callers that rebuild it, like `OnEvtSwitchDebugMode`,
        // must install it on the root pane themselves.
        _menuBar = new JMenuBar();
        initMenu_File(_menuBar);
        initMenu_Tools(_menuBar);
        initMenu_Help(_menuBar);
        initMenu_SearchBox(_menuBar);
    }

    /**
     * 不需要工具条
     */
    protected void initToolBar() {

    }

    /**
     * Both `registView` overloads pass the class through `GuiPluginMgr.getRealClass` before
     * registration. A plugin can therefore supply its own class for a view key, and `getView`
     * later instantiates that class through the same manager.
     */
    @Override
    protected void registView(String sCmdAndKey, Class clazz, String sImageIcon) throws Exception {
        super.registView(sCmdAndKey, GuiPluginMgr.getRealClass(clazz), sImageIcon);
    }

    @Override
    protected void registView(String sCmdAndKey, Class clazz, ImageIcon icon) throws Exception {
        super.registView(sCmdAndKey, GuiPluginMgr.getRealClass(clazz), icon);
    }

    /** 注册所有的视图 */
    protected void initViews() throws Exception {
        // The order here only fills the registry, because views are created lazily by `getView`.
        // Every key used later by `initMainPanel`, `loadWorkspace` or the `OnOpen*` handlers must
        // be registered here, or `getView` fails when it looks up that key.
        registView(DevMainFrame.ACT_CMD_VIEW_MODEL_TREE, SVModelTreeView_Debug.class, "dfc/tree_16.png"); // 模型树
        registView(DevMainFrame.ACT_CMD_VIEW_PSM_TABLE, PSMTableMiniPanel.class, "dfc/mo_small.png"); // 主题对象
        registView(DevMainFrame.ACT_CMD_VIEW_HOME_BASE, SvHomeView.class, "dev/homeBase.png"); // HOME
        registView(DevMainFrame.ACT_CMD_VIEW_SUBJECT_TREE, SvSubjectTreeView.class, "dfc/info_edit.png"); // 管理工程
        registView(DevMainFrame.ACT_CMD_VIEW_CONSOLE, DevOuputView.class, "com/ide/console.png"); // 日志输出
        registView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW, MainDevelopTabView.class, "dfc/info_edit.png"); // 主编辑器
        registView(DevMainFrame.ACT_CMD_VIEW_CALL_HIERARCHY, CallHierarchyTree.class, "com/ide/call_hierarchy.png"); // 调用层级视图
        registView(DevMainFrame.ACT_CMD_VIEW_JAVA_DEBUGGER, JavaDebuggerTree.class, "dfc/debug_16.png"); // 调试器
        registView(DevMainFrame.ACT_CMD_OPEN_BREAKPOINT, JBreakpointPanel.class, "dfc/breakpoints.png"); // 断点
        registView(DevMainFrame.ACT_CMD_VIEW_SYNTAX_REFERENCE, SyntaxReferenceTree.class, "dev/search.png"); // 语法引用树
        registView(DevMainFrame.ACT_CMD_VIEW_AGENT_MGR, SshAgentMgrPanel.class, "dfc/deamon.png"); // Agent管理器
        registView(DevMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW, DCoreTableView.class, "dfc/chart_view.png"); // DCoreTable
        registView(DevMainFrame.ACT_CMD_SETTING_ICON_MGR, IconMgrPanel.class, "dfc/paint_16.png"); // Icon管理器
        registView(DevMainFrame.ACT_CMD_VIEW_EFLOW_NODE_TABLE, EFlowTableView.class, "eflow/eflow_16.png"); // eflow处理节点表格管理器
        // Queues an empty type-1 message on the default console. When it runs,
        // `printConsoleUnsafe` opens the console view.
        printConsole("", 1);
    }

    @Override
    protected synchronized Dockable getView(String sCmdAndKey) {
        try {
            if (_mapView.containsKey(sCmdAndKey)) {
                return (Dockable) _mapView.get(sCmdAndKey);
            } else {
                ViewInfo view = (ViewInfo) _mapViewInfo.get(sCmdAndKey);
                Dockable dockable = (Dockable) GuiPluginMgr.newInstance(view._clazz);
                // The new dockable is registered with the desktop and cached before its key, name
                // and icon are set; name and icon come from the localized key and the registered
                // ViewInfo.
                desktop.registerDockable(dockable);
                _mapView.put(sCmdAndKey, dockable);
                dockable.getDockKey().setKey(sCmdAndKey);
                dockable.getDockKey().setName(getString(sCmdAndKey));
                dockable.getDockKey().setIcon(view._Icon);
                return dockable;
            }
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
    }

    /**
     * Console view for this frame. It cannot be closed and shows no title bar; its `OnShowThis`
     * and `OnHideOrClose` keep `dfcutil.setHasConsole` in step with its visibility.
     */
    public static class DevOuputView extends JOutputView {
        private static final long serialVersionUID = 2040634452090118900L;

        public DevOuputView() {
            super(dfcutil.getInstance());
            getDockKey().setCloseEnabled(false);
            getDockKey().setShowTitleBar(false);
        }

        public void initLocalToolBar() {
            // The checkbox starts unchecked and writes the static `_printStdOut` flag directly.
            // Redirected standard output and error reach the console only while it is checked.
            jChk_StdOutput = new JCheckBox(dfcutil.getString("Enable standard output"), false);
            jToolBar = MBox.createToolBar(20, new Component[] { MBox.HStrut(2), jLab_Titile, MBox.HGlue(), jChk_StdOutput, MBox.HStrut(2), MBox.HSeperator(), jBtn_Clear, MBox.HSeperator(), jBtn_PinConsole, jBtn_Switch, jBtn_Popup, MBox.HStrut(3) });
            jChk_StdOutput.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    _printStdOut = jChk_StdOutput.isSelected();
                }
            });
        }

        /**
         * Debug console keys are decoded with SourceKeyUtil into an object description and an
         * attribute description, giving "Debug Console : obj.attr". If the object description is
         * empty, the raw key is shown instead.
         */
        public String getWindowTitle(String key) {
            if (key.equals(SYSTEM_DEFAULT_CONSOLE)) {
                return dfcutil.getString(key);
            }
            String moName = SourceKeyUtil.getMoDesc(key);
            String actionName = SourceKeyUtil.getAttrDesc(key);
            if (!ToolUtilities.isStringEmpty(moName))
                return dfcutil.getString("Debug Console") + " : " + moName + "." + actionName;
            else
                return dfcutil.getString("Debug Console") + " : " + key;
        }

        JCheckBox jChk_StdOutput;

        @Override
        public void OnShowThis(DockableState newState) {
            super.OnShowThis(newState);
            dfcutil.setHasConsole(true);
            // The mini title bar is appended to the local toolbar each time the view is shown,
            // since the view hides its own title bar.
            jToolBar.add(getMiniTitleBar());
            jToolBar.revalidate();
        }

        @Override
        public void OnHideOrClose(DockableState newState) {
            super.OnHideOrClose(newState);
            dfcutil.setHasConsole(false);
        }
    }

    /**
     * Shared text styles, all non-bold 12-point: blue here, orange and red in the two blocks
     * below. They are static, so every frame instance uses the same objects.
     */
    static SimpleAttributeSet _dftOutputAttrSet = new SimpleAttributeSet();
    static {
        StyleConstants.setBold(_dftOutputAttrSet, false);
        StyleConstants.setFontSize(_dftOutputAttrSet, 12);
        StyleConstants.setForeground(_dftOutputAttrSet, Color.blue);
    }

    static SimpleAttributeSet _dftWarnAttrSet;

    static {
        _dftWarnAttrSet = new SimpleAttributeSet();
        StyleConstants.setBold(_dftWarnAttrSet, false);
        StyleConstants.setFontSize(_dftWarnAttrSet, 12);
        StyleConstants.setForeground(_dftWarnAttrSet, Color.ORANGE);
    }

    static SimpleAttributeSet _dftErrputAttrSet;

    static {
        _dftErrputAttrSet = new SimpleAttributeSet();
        StyleConstants.setBold(_dftErrputAttrSet, false);
        StyleConstants.setFontSize(_dftErrputAttrSet, 12);
        StyleConstants.setForeground(_dftErrputAttrSet, Color.red);
    }

    /**
     * Prints to the default console. Delegates to the keyed overload, which can be called from any
     * thread.
     */
    public void printConsole(String sMsg, int msgType) {
        printConsole(SYSTEM_DEFAULT_CONSOLE, sMsg, msgType);
    }

    /**
     * Hands the call to the event-dispatch thread through `GuiUtil.invokeLater`, which calls
     * `printConsoleUnsafe` by name. The "Unsafe" method must therefore stay public and keep this
     * exact name and parameter list.
     */
    protected void printConsole(String key, String sMsg, int msgType) {
        GuiUtil.invokeLater(this, "printConsoleUnsafe", new Object[] { key, sMsg, msgType });
    }

    /**
     * Must run on the event-dispatch thread. Message types 2 and 3 bring the console view to front
     * before printing; other types, such as 1 from standard output, print without changing focus.
     */
    public void printConsoleUnsafe(String key, String sMsg, int msgType) {
        JOutputView dftOutput = (JOutputView) openView(ACT_CMD_VIEW_CONSOLE);

        if (msgType == 3) {
            desktop.activateDockable(dftOutput);
        } else if (msgType == 2) {
            desktop.activateDockable(dftOutput);
        }
        dftOutput.printOutput(key, sMsg, msgType);
    }

    protected void prepareCloseConsole(String key) {
        JOutputView dftOutput = (JOutputView) openView(ACT_CMD_VIEW_CONSOLE);
        dftOutput.prepareCloseConsole(key);
    }

    /**
     * Uses `getView` instead of `openView` and checks for null, so closing a debug console does
     * not go through `openView`.
     */
    protected void closeConsole(String key) {
        JOutputView dftOutput = (JOutputView) getView(ACT_CMD_VIEW_CONSOLE);
        if (dftOutput != null) {
            dftOutput.closeOutputPanel(key);
        }
    }

    protected void clearConsole(String key) {
        JOutputView dftOutput = (JOutputView) openView(ACT_CMD_VIEW_CONSOLE);
        dftOutput.clearConsole(key);
    }

    /**
     * 关闭并保存工作空间
     */
    public void exitAndSave() {
        try {
            OnBeforeClose();
        } catch (Throwable err) {
            return;
        }
        System.exit(0);
    }

    /**
     * The menu action listener .
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The command is lowercased once for the equals and startsWith tests, and later branches
        // compare case-insensitively. Any exception thrown by a handler is shown in an error
        // dialog instead of escaping the Swing listener.
        String sCmd = e.getActionCommand().toLowerCase();
        try {
            if (sCmd.equals("exit"))
                exitAndSave();
            else if (sCmd.equals("savelayout"))
                saveWorkspace();
            else if (sCmd.equals("loadlayout"))
                loadWorkspace();
            else if (sCmd.startsWith("LookAndFeel_".toLowerCase())) {
                // The class name is cut from the original command, not the lowercased copy, so a
                // command like "LookAndFeel_com.x.Y" keeps the exact case of "com.x.Y".
                String sSkingClass = e.getActionCommand().substring("LookAndFeel_".length());
                setLookAndFeel(sSkingClass, false);
            } else if (sCmd.equalsIgnoreCase("LoadDefaultLayout")) {
                loadDefaultLayout();
            } else if (sCmd.equalsIgnoreCase("ACT_CMD_About")) {
                OnShowAbout();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_LOG_TOOL)) {
                OnLogTool();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_TOOL_SQL_TOOL)) {
                OnDBTool();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_TOOL_CODE_PANEL)) {
                OnCodeTool();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_TOOL_JAVA_PANEL)) {
                OnJavaTool();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_TOOL_SAVE_ALL_STACKS)) {
                OnToolSaveAllStack();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_TOOL_SVN_MANAGER)) {
                OnToolSvnManager();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_SETTING_BACKUP_CONF)) {
                OnBackupConf();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_SHOW_LICENSE_INFO)) {
                OnShowLicense();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_SETTING_ICON_MGR)) {
                OnOpenIconMgr();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_SETTING_RESOURCE_MGR)) {
                OnOpenResourceMgr();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_TOOL_FLOW_STASTIC_TABLE)) {
                OnShowFlowStastic();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_TOOL_EFLOW_MONITOR_PANEL)) {
                OnShowEFlowMonitor();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_TOOL_SCHEDULE_TASK_VIEW)) {
                OnShowScheduleTask();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_TOOL_OPEN_SMODEL_FILE)) {
                OnOpenSModelFile();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_TOOL_CREATE_SMODEL_FILE)) {
                OnCreateSModel();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_Engineer)) {
                OnShowEngineerSet();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_EXPORT_DATA_TOOL)) {
                OnExportDataTool();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_IMPORT_DATA_TOOL)) {
                OnImportDataTool();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_EXPORT_CORE_STATUS_TOOL)) {
                OnExportCoreStatus();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_IMPORT_CORE_STATUS_TOOL)) {
                OnImportCoreStatus();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_OPEN_AGENT_VIEW)) {
                OnOpenAgentMgr();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_OPEN_CALL_HIERARCHY)) {
                OnOpenCallHierarchy();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_OPEN_JAVA_DEBUGGER)) {
                OnOpenJavaDebugTree();
            } else if (sCmd.equalsIgnoreCase(ACT_CMD_OPEN_BREAKPOINT)) {
                OnOpenBreakpointPanel();
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }

    /**
     * Positions of the command-line arguments read by `parseArgs`. `printArgs` masks the entry at
     * `Arg_Password` before logging.
     */
    public static final int Arg_RevertRMI = 0;

    public static final int Arg_IP = 1;

    public static final int Arg_Port = 2;

    public static final int Arg_SavePath = 3;

    public static final int Arg_User = 4;

    public static final int Arg_Password = 5;

    public static final int Arg_Debug = 6;

    public static final int Arg_WorkPath = 7;

    /**
     * Re-entry guard for `relogonAtSameServer`. Further session-error events are ignored while a
     * relogon dialog is already open.
     */
    public boolean isProcessRelogon = false;

    /**
     * Bound to "REQUIRE_RELOGON". Parameter 0 may hold the causing Throwable, whose message is
     * appended to the dialog title. Host and port are shown read-only, so logging on again can
     * only reach the same server. The loop repeats until logon succeeds or the user cancels, and
     * cancelling calls `exitAndSave`.
     */
    public void relogonAtSameServer(GuiEvent evt) {
        if (isProcessRelogon) {
            return;
        }
        isProcessRelogon = true;
        try {
            Throwable err = (Throwable) evt.getParam(0);
            String errMsg = err == null ? "" : " (" + dfcutil.getString("Error") + " : " + err.getMessage() + ")";
            JLogonPanel panel = new JLogonPanel();
            panel.jTxt_MoIP.setEditable(false);
            panel.jTxt_MoPort.setEditable(false);
            panel.jTxt_MoIP.setText(CNClientUtil.getBEHost());
            panel.jTxt_MoPort.setText(CNClientUtil.getRMIPort() + "");
            panel.jTxt_MoUser.setText(CNClientUtil.getUser());
            panel.jTxt_MoPwd.setText(CNClientUtil.getPassword());
            panel.jBtn_login.grabFocus();
            GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), false);
            dlg.getButtonBar().setVisible(false);
            dlg.setResizable(false);
            dlg.setPreferredSize(new Dimension(640, 380));
            dlg.setTitle(dfcutil.getString("User session error need relogin") + errMsg);
            dlg.pack();
            while (true) {
                dlg.showModel();
                if (!panel.isOK()) {
                    exitAndSave();
                    return;
                }
                try {
                    smGuiUtil.logon(panel.getMoUser(), panel.getMoPwd());
                    showStatus(dfcutil.getString("Relogin after session was invalid"));
                    return;
                } catch (Throwable reloginExp) {
                    // A failed logon shows the error and loops back to the same dialog, with the
                    // fields still filled in as entered.
                    DetailErrorMsg.showError(reloginExp);
                }
            }
        } finally {
            // Cleared in finally so a later session error can start a new relogon, even if this
            // one ended in an unexpected exception.
            isProcessRelogon = false;
        }
    }

    /**
     * Loops until the user cancels the logon window (returns false), a later setup step fails
     * (returns false), or every step succeeds (returns true). The panel is passed back to
     * `showLogonWindow` on each pass, so entered values survive a failed attempt. Host, port, user
     * and password are stored in CNClientUtil before logon because later steps read them from
     * there.
     */
    public static boolean logon(Component parent, boolean autoLogin) {
        JLogonPanel panel = null;
        while (true) {
            panel = JLogonPanel.showLogonWindow(parent, panel, autoLogin, false);
            if (panel == null) {
                return false;
            }
            CNClientUtil.setBEHost(panel.getMoIP());
            CNClientUtil.setRMIPort(panel.getMoPort());
            CNClientUtil.setUser(panel.getMoUser());
            CNClientUtil.setPassword(panel.getMoPwd());
            try {
                System.out.println("Logout old connection");
                // Any earlier connection is logged out first; failures here are only printed,
                // because there may be no old session.
                dfcutil.logout();
            } catch (Throwable err) {
                err.printStackTrace();
            }
            try {
                System.out.println("Begin login server : " + CNClientUtil.getBEHost() + ":" + CNClientUtil.getRMIPort());
                smGuiUtil.logon(panel.getMoUser(), panel.getMoPwd());
            } catch (Throwable logonExp) {
                DetailErrorMsg.showError(logonExp);
                continue;
            }
            // 开始初始化参数
            // 初始化端口
            try {
                System.out.println("Begin init client socket port");
                // `portInit` is static, so the client socket port is set up once per JVM even
                // across relogons. It is skipped when the system property "base.rmi.type" is
                // "light". The column prefix is fetched from the server on every logon.
                if (!portInit) {
                    String rmiType = System.getProperty("base.rmi.type");
                    if (!"light".equals(rmiType)) {
                        dfcutil.initClientSocketPort();
                    }
                    portInit = true;
                }
                MDConstants.setColumnPrefix(dfcutil.getDfcIntf().getColumnPrefix());
            } catch (Throwable portExp) {
                DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), ToolUtilities.getExceptionMessage(portExp, false), ToolUtilities.getExceptionStatck(portExp, true));
                return false;
            }

            // Plugin download and upgrade run behind a wait dialog. A failure there is printed and
            // logon continues.
            if (JPluginAgentMgr.isEnable()) {
                try {
                    JWaitDialog.showWaitDialog(dfcutil.getString("Downloading and initialize plugin") + " ... ...", CNClientUtil.getTopoWindow(), JPluginAgentMgr.getInstance(), "checkAndUpgradePlugin", null);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            // A failure to set up the client DAO ends logon with false, unlike a failed credential
            // check, which loops back to the logon window.
            try {
                initCRpcAndDao(dfcutil.getDfcIntf().getNioPort());
            } catch (Throwable daoExp) {
                DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), ToolUtilities.getExceptionMessage(daoExp, false), ToolUtilities.getExceptionStatck(daoExp, true));
                return false;
            }
            break;
        }
        // Runs one license check right away, on the calling thread, before the periodic timer is
        // started in `_doShowMainFrame`.
        OnCheckLicense();
        return true;
    }

    /**
     * Set by `logon` once the client socket port has been handled, so later logons in the same JVM
     * skip that step.
     */
    public static boolean portInit = false;

    /**
     * The NIO port is stored before the DAO client is built from `CNClientUtil.getUri()`.
     * `CDaoClient.getIntf()` is then called once more after `init()`.
     */
    public static void initCRpcAndDao(int nioPort) {
        CNClientUtil.setNioPort(nioPort);
        CDaoClient.getMe().initGuiClient(CNClientUtil.getUri()).init();
        CDaoClient.getIntf();
    }

    /**
     * Static so start-up code can read it before any frame exists; volatile because it is written
     * in `parseArgs` and read from other threads.
     */
    static volatile boolean isDebugMode = false;

    /**
     * Reads positional arguments in the order revertRMI, ip, port, savePath, user, password,
     * debug, workPath; indexes past 7 are ignored. It returns true only when ip, port, user and
     * password are all present, which `main` uses as the auto-login flag. For example,
     * {"true","h","1099","","u","p"} returns true, while five or fewer arguments return false
     * because the password slot is missing. Null or empty input returns false and changes nothing.
     */
    public static boolean parseArgs(String[] args) {
        boolean hasIP = false;
        boolean hasPort = false;
        boolean hasUser = false;
        boolean hasPwd = false;
        if (args != null && args.length > 0) {
            // revertRMI ip port savePath user password debug workPath
            for (int i = 0; i < args.length; i++) {
                switch (i) {
                case Arg_RevertRMI:
                    CNClientUtil.setRevertRMIEnable(ToolUtilities.getBoolean(args[i], true));
                    break;
                case Arg_IP:
                    CNClientUtil.setBEHost(args[i]);
                    hasIP = true;
                    break;
                case Arg_Port:
                    // The port text is parsed with 1099 as the fallback value passed to
                    // `getInteger`.
                    CNClientUtil.setRMIPort(ToolUtilities.getInteger(args[i], 1099));
                    hasPort = true;
                    break;
                case Arg_SavePath:
                    // Blank save and work paths are skipped, so an empty placeholder keeps earlier
                    // positions aligned without changing the current setting.
                    String savePath = args[i].trim();
                    if (!ToolUtilities.isStringEmpty(savePath)) {
                        setLocalInfoPath(savePath);
                    }
                    break;
                case Arg_User:
                    CNClientUtil.setUser(args[i]);
                    hasUser = true;
                    break;
                case Arg_Password:
                    CNClientUtil.setPassword(args[i]);
                    hasPwd = true;
                    break;
                case Arg_Debug:
                    isDebugMode = ToolUtilities.getBoolean(args[i], false);
                    CNClientUtil.setJavaDebug(isDebugMode);
                    break;
                case Arg_WorkPath:
                    String wrkPath = args[i].trim();
                    if (!ToolUtilities.isStringEmpty(wrkPath)) {
                        ToolUtilities.setCurrentDirectory(wrkPath);
                    }
                    break;
                }
            }
        } else {
            return false;
        }
        return hasIP && hasPort && hasUser && hasPwd;
    }

    public static boolean isDebugMode() {
        return isDebugMode;
    }

    protected static volatile boolean _printStdOut = false;

    /**
     * Two MySystemOut instances are created, one labelled "systemOut" and one "systemErr". While
     * `_printStdOut` is set, each also forwards text to the console: standard output as type 1 and
     * standard error as type 3. Type 3 makes `printConsoleUnsafe` bring the console to front.
     */
    public static void redirectIOStreams() {
        new MySystemOut(1, 20000000, true, "gui_output", "output.log", "systemOut") {

            protected void printExt(String s, boolean newLine) {
                if (_printStdOut) {
                    dfcutil.fireAsyncGuiEvent("PRINT_CONSOLE", s + (newLine ? "\n" : ""), 1);
                }
            }

        };

        new MySystemOut(1, 20000000, true, "gui_output", "error.log", "systemErr") {

            protected void printExt(String s, boolean newLine) {
                if (_printStdOut) {
                    dfcutil.fireAsyncGuiEvent("PRINT_CONSOLE", s + (newLine ? "\n" : ""), 3);
                }
            }
        };
    }

    public static void tryShowAbout() {
        JFrame frm = CNClientUtil.getTopoWindow();
        if (frm != null && frm instanceof DevMainFrame) {
            ((DevMainFrame) frm).OnShowAbout();
        } else {
            JOptionPane.showMessageDialog(frm, dfcutil.getString("Please logon first"));
        }
    }

    /**
     * Returns an empty string for null or empty input. Otherwise it logs a copy of the arguments
     * with the password slot replaced by "****" when there are at least six entries. The clone
     * keeps the masking from changing the caller's array; for example,
     * {"true","h","1099","","u","p"} is logged with "p" replaced.
     */
    public static String printArgs(String[] args) {
        if (ToolUtilities.isObjectEmpty(args)) {
            return "";
        }
        List lst = Arrays.<String>asList(args.clone());
        if (args != null & args.length > Arg_Password) {
            lst.set(Arg_Password, "****");
        }
        return ToolUtilities.logString(lst, false);
    }

    /**
     * Start-up sequence. Output is redirected before anything else is logged through it. Saved
     * window info then supplies the look and feel, the last server, user and password, and the
     * breakpoints. `parseArgs` runs again after those saved values are applied, so command-line
     * values take precedence over the saved ones. `relogon` calls this method with null, which
     * makes auto-login false and falls back to the saved connection details.
     */
    public static void main(String[] args) {
        GuiPluginMgr.setRunInGUI(true);
        JavaLocalDebugger.initProcess();
        System.out.println(" ");
        if (ToolUtilities.isRunningOnMacOsX()) {
            try {
                // set the name in the About menu
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", "DNS");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        System.out.println("========= Parameters ===========");
        System.out.println(printArgs(args));
        System.out.println("================================");
        System.out.println("========= System Properties ===========");
        System.out.println(ToolUtilities.logString(System.getProperties(), false));
        System.out.println("=======================================");
        // 重定义GUI的标准输出
        redirectIOStreams();
        // 修改全局参数
        MppContext.setAsClient(true);
        // 初始化环境
        AutoSaveStack.getInstance().setMaxCount(60);
        // Sets an upper bound of 60 on AutoSaveStack before starting it, so the limit is in place
        // before it runs.
        AutoSaveStack.getInstance().start();
        // 解析参数
        boolean autoLogin = parseArgs(args);
        Properties savedWindowProps = DockMainFrame.loadWindowInfo(DevMainFrame.class);
        String sSkinClass = getDefaultSkin();
        if (savedWindowProps != null) {
            String savedSkinClass = savedWindowProps.getProperty("lookandfeel");
            if (savedSkinClass != null && !savedSkinClass.trim().equals(""))
                sSkinClass = savedSkinClass;
        }
        try {
            UIManager.setLookAndFeel(sSkinClass);
        } catch (Throwable err) {
            err.printStackTrace();
        }
        CNClientUtil.setBEHost(getLastIP(savedWindowProps));
        CNClientUtil.setRMIPort(getLastRmiPort(savedWindowProps));
        CNClientUtil.setUser(getLastUser(savedWindowProps));
        CNClientUtil.setPassword(getLastPassword(savedWindowProps));

        loadBreakpoints(savedWindowProps);
        // 解析参数
        autoLogin = parseArgs(args);

        // 验证登陆
        if (!logon(null, autoLogin)) {
            System.exit(1);
            return;
        }

        try {
            // The frame is built inside a wait dialog by calling `showMainFrame` by name. It is
            // made visible once more after 1000 ms.
            DevMainFrame mainFrm = (DevMainFrame) JWaitDialog.showWaitDialog(dfcutil.getString("Try connect server and start GUI"), null, DevMainFrame.class, "showMainFrame", null);
            GuiUtil.invokeLaterAfterSleep(1000, mainFrm, "setVisible", new Object[] { true });
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * The title is taken from the server's product name, with a marker added in debug mode; if the
     * server call fails, the localized default title is used. The window icon depends on the mode,
     * and a readable "conf/userlogo.png" replaces it. A failure to read that file is only printed.
     */
    public void initTitle() {
        try {
            setTitle(" " + dfcutil.getDfcIntf().getProductName() + (isDebugMode() ? "(" + dfcutil.getString("Debug Process") + ")" : ""));
        } catch (Throwable exp) {
            exp.printStackTrace();
            setTitle(" " + dfcutil.getString("Main_Frame_Title"));
        }
        if (isDebugMode()) {
            setIconImage(GuiResource.getImage("dfc/debug_16.png"));
        } else {
            setIconImage(GuiResource.getImage("background/logo_96W.png"));
        }
        try {
            File fl = new File("conf/userlogo.png");
            if (fl.exists() && fl.canRead()) {
                setIconImage(ImageIO.read(fl));
            }
        } catch (IOException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * When building the frame fails, the error is shown and a second attempt is made with
     * GuiPluginMgr disabled. An error in that second attempt propagates to the caller.
     */
    public static DevMainFrame showMainFrame() {
        try {
            return _doShowMainFrame();
        } catch (Throwable err) {
            err.printStackTrace();
            DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), dfcutil.getString("Failed to init main frame, try safe mode") + "!\n" + err.getMessage(), err);
            GuiPluginMgr.setEnable(false);
            return _doShowMainFrame();

        }
    }

    /**
     * Exits the JVM with status 1 if the server event receiver cannot be registered, because
     * progress and notification events would never arrive. The frame is registered as the top
     * window before `initTitle`, so dialogs opened later can use it as their parent. A default
     * size of 1000x800 is used only when no saved window info exists. The window info is saved and
     * the license timer started before returning.
     */
    public static DevMainFrame _doShowMainFrame() {
        System.out.println("Regist event listener to backend server");
        if (!dfcutil.registEventReciever()) {
            System.err.println("Can not regist event reciever to server");
            System.exit(1);
        }
        // check and add version warnning
        GuiVersionMgr.checkVersion();
        // 设置全局字型
        try {
            GuiUtil.InitGlobalFont(ToolUtilities.getDefaultFont());
        } catch (Throwable err) {
            System.err.println("Falied to init global default font : ");
            err.printStackTrace();
        }

        // 显示主窗体
        System.out.println("Begin initialize GUI window");
        dfcutil.getInstance();
        DevMainFrame mainFrm = GuiPluginMgr.newInstance(DevMainFrame.class);
        CNClientUtil.setTopoWindow(mainFrm);
        mainFrm.initTitle();
        mainFrm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        if (!mainFrm.hasSavedWindowInfo()) {
            mainFrm.setPreferredSize(new Dimension(1000, 800));
            mainFrm.pack();
        }
        mainFrm.setVisible(true);
        // Visibility is requested once directly and once more 500 ms later through the event
        // queue.
        GuiUtil.invokeLaterAfterSleep(500, mainFrm, "setVisible", new Object[] { true });
        mainFrm.saveWindowInfo();
        startTimer();
        return mainFrm;
    }

    /**
     * Sleeps 2000 ms on the calling thread, so it must not run on the event-dispatch thread. It
     * then queues `setAlwaysOnTop(false)` for the frame.
     */
    public static void _doDisableAlwaysTop(DevMainFrame mainFrm) {
        // 取消MainFrame置顶
        ToolUtilities.sleep(2000);
        GuiUtil.invokeLater(mainFrm, "setAlwaysOnTop", new Object[] { false });
    }

    public void OnShowAbout() {
        JAboutPanel.showAboutDialog(this);
    }

    public void OnShowEngineerSet() {
        JEngineerPanel.showDialog(this);
    }

    /**
     * Blank or whitespace-only input is ignored; otherwise the trimmed text is passed to the GUID
     * search dialog.
     */
    public void OnBtnSearch() {
        String s = jTxt_Search.getText().trim();
        if (ToolUtilities.isStringEmpty(s)) {
            return;
        }
        GuidSearchPanel.showSearchDialog(this, s);

    }

    /**
     * 主窗口控制条内容<br>
     */
    JLabel jLab_Status = new JLabel(" ");

    JLabel jLab_ServerRmi = new JLabel(" ");

    JLabel jLab_User = new JLabel(" ");

    JLabel jLab_FireWall = new JLabel(GuiResource.getIcon("dfc/firewall_16.png"));

    JLabel jLab_SafeMode = new JLabel(GuiResource.getIcon("dfc/safe.png"));

    JProgressBar jProgStatus = new JProgressBar();

    /**
     * Tooltip shows the loading count last passed to `setLoading` by `OnSrvNotify_DCoreLoading`.
     */
    LoadingWidget jLoadingW = new LoadingWidget() {
        private static final long serialVersionUID = 4669262586490407613L;

        @Override
        public void updateTooltip(int loading) {
            setToolTipText(dfcutil.getString("Flow Core Loading") + " : " + loading);
        }

    };

    /**
     * The status bar holds, from left to right: status text and progress bar, loading widget,
     * server label and user label. The firewall icon appears only when reverse RMI is disabled.
     * The `jLab_SafeMode` icon is visible only when GuiPluginMgr is disabled, as after the second
     * attempt in `showMainFrame`. The closing `showStatus("")` fills in the initial version,
     * server and user text.
     */
    public void initStatusBar() {
        _statusBar = Box.createHorizontalBox();
        jLab_ServerRmi.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        jLab_User.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        _statusBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        _statusBar.setMinimumSize(new Dimension(400, 22));
        javax.swing.Box mainBar = MBox.createHBar(22, new Component[] { jLab_Status, MBox.HStrut(10), jProgStatus, MBox.HGlue() });
        mainBar.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        jProgStatus.setVisible(false);
        _statusBar.add(MBox.HStrut(2));
        _statusBar.add(mainBar);
        _statusBar.add(MBox.HStrut(2));
        _statusBar.add(jLoadingW);
        _statusBar.add(MBox.HStrut(3));
        _statusBar.add(jLab_ServerRmi);
        _statusBar.add(MBox.HStrut(3));
        _statusBar.add(jLab_User);
        if (!CNClientUtil.isRevertRMIEnable()) {
            _statusBar.add(MBox.HStrut(3));
            _statusBar.add(jLab_FireWall);
            jLab_FireWall.setToolTipText(dfcutil.getString("Disabled reverte RMI for firewall"));
        }
        _statusBar.add(jLab_SafeMode);
        jLab_SafeMode.setToolTipText(dfcutil.getString("Safe Mode"));
        jLab_SafeMode.setVisible(!GuiPluginMgr.isEnable());
        showStatus("");
    }

    /**
     * The first call after the bar was hidden sets a maximum of 100 and shows it, so `pos` is read
     * as a value from 0 to 100; later calls only move the value and replace the tooltip.
     */
    public void showProgress(int pos, String sTooltip) {
        if (!jProgStatus.isVisible()) {
            jProgStatus.setMaximum(100);
            jProgStatus.setVisible(true);
        }
        jProgStatus.setValue(pos);
        jProgStatus.setToolTipText(dfcutil.getString(sTooltip));
    }

    public void hideProgress() {
        jProgStatus.setVisible(false);
    }

    /**
     * An empty message is replaced by " Version : <product version> ", or by a run of spaces if
     * the server cannot be asked. The server and user labels are refreshed on every call, so they
     * follow any relogon.
     */
    public void showStatus(String sMsg) {
        if (ToolUtilities.isStringEmpty(sMsg)) {
            try {
                sMsg = " " + dfcutil.getString("Version") + " : " + dfcutil.getDfcIntf().getProductVersion() + " ";
            } catch (Throwable exp) {
                sMsg = "                                ";
            }
        }
        jLab_ServerRmi.setText(" " + dfcutil.getString("Server") + " : " + CNClientUtil.getBEHost() + " : " + CNClientUtil.getRMIPort() + " ");
        jLab_User.setText(" " + dfcutil.getString("User") + " : " + dfcutil.getUserName() + " (" + dfcutil.getUserFullName() + ") ");
        jLab_Status.setText(dfcutil.getString(sMsg));
    }

    public void OnSrvNotify_DCoreLoading(GuiEvent evt) {
        jLoadingW.setLoading(evt.getInt(0));
    }

    /**
     * Keys under which `saveWindowInfoProp` stores connection details, breakpoints and the scratch
     * Java code in the window-info properties.
     */
    public static final String INFO_SERVER_IP = "server_ip";

    public static final String INFO_SERVER_PORT = "server_port";

    public static final String INFO_USER_NAME = "user_name";

    public static final String INFO_PASSWORD = "password";

    public static final String INFO_JAVA_BREAKPOINT = "java_break_points";

    public static final String INFO_TMP_JAVA_CODE = "tmp_java_code";

    protected String getFileName_WindowInfo() {
        return getFileName_WindowInfo(DevMainFrame.class);
    }

    /**
     * Extends the base window properties with the current connection details. The password and the
     * scratch Java code are stored hex-encoded with `string2HexCode`; `getLastPassword` and
     * `getJavaToolCode` decode them with `hexCode2String`. A failure to read the Java code is
     * printed and the other entries are still returned.
     */
    @Override
    protected Properties saveWindowInfoProp() {
        Properties props = super.saveWindowInfoProp();
        props.put(INFO_SERVER_IP, CNClientUtil.getBEHost());
        props.put(INFO_SERVER_PORT, CNClientUtil.getRMIPort() + "");
        props.put(INFO_USER_NAME, CNClientUtil.getUser());
        props.put(INFO_PASSWORD, ToolUtilities.string2HexCode(CNClientUtil.getPassword()));
        props.put(INFO_JAVA_BREAKPOINT, JavaGuiDebugger.getInstance().saveBreakpoint2File());
        try {
            String code = getJavaToolCode().getCode();
            String hex = ToolUtilities.string2HexCode(code);
            props.put(INFO_TMP_JAVA_CODE, hex);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return props;
    }

    /**
     * Each `getLast*` helper accepts null properties, meaning no saved file, and falls back to a
     * built-in default: "localhost", port 10000, user "root", or the default password. The same
     * default applies when the key is missing.
     */
    public static String getLastIP(Properties wndInfoProp) {
        if (wndInfoProp == null) {
            return "localhost";
        }
        return ToolUtilities.getString(wndInfoProp.getProperty(INFO_SERVER_IP), "localhost");
    }

    public static int getLastRmiPort(Properties wndInfoProp) {
        if (wndInfoProp == null) {
            return 10000;
        }
        return ToolUtilities.getInteger(wndInfoProp.getProperty(INFO_SERVER_PORT), 10000);
    }

    public static String getLastUser(Properties wndInfoProp) {
        if (wndInfoProp == null) {
            return "root";
        }
        return ToolUtilities.getString(wndInfoProp.getProperty(INFO_USER_NAME), "root");
    }

    public static String getLastPassword(Properties wndInfoProp) {
        if (wndInfoProp == null) {
            return "public";
        }
        return ToolUtilities.getString(ToolUtilities.hexCode2String(wndInfoProp.getProperty(INFO_PASSWORD)), "public");
    }

    /**
     * Passes the saved breakpoint text to the debugger. Any exception, including the one raised
     * when no window info was saved, is printed rather than stopping start-up.
     */
    public static void loadBreakpoints(Properties savedWindowProps) {
        try {
            JavaGuiDebugger.getInstance().loadBreakpointFromFile(savedWindowProps.getProperty(INFO_JAVA_BREAKPOINT));
        } catch (Exception exp1) {
            exp1.printStackTrace();
        }
    }

    /**
     * 调出数据导出工具
     */
    public void OnExportDataTool() {
        DataExportPanel2 exportPanel = new DataExportPanel2();
        exportPanel.showModelDialog(this);
    }

    /**
     * 导出内核当前状态
     */
    public void OnExportCoreStatus() {
        CoreStatusExportPanel expPanel = new CoreStatusExportPanel();
        expPanel.showModelDialog(this);

    }

    /**
     * 导入内核状态
     */
    public void OnImportCoreStatus() {
        CoreStautsImportPanel impPanel = new CoreStautsImportPanel();
        impPanel.showModelDialog(this);

    }

    /**
     * 调出数据导入工具
     */
    public void OnImportDataTool() {
        DataImportPanel2 jImportPanel = new DataImportPanel2();
        jImportPanel.showModelDialog(this);
    }

    /**
     * 显示流程统计表
     */
    public void OnShowFlowStastic() {
        // Editor-tab openers are sent as OPEN_MAIN_EDITOR_TAB events instead of being opened
        // directly; the main editor tab view is expected to handle the event and create the tab.
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new DFlowStasticTableOpener(null));
    }

    /**
     * 显示EFlow流程监控面板
     */
    public void OnShowEFlowMonitor() {
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new EFlowMonitorTableOpener());
    }

    /**
     * 显示定时任务面板
     */
    public void OnShowScheduleTask() {
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new ScheduleTaskViewOpener());
    }

    /**
     * 打开建模文件
     *
     * @throws com.telrito.model.exception.McValidationException
     *             if any
     */
    public void OnOpenSModelFile() throws McValidationException {
        // Only files with the "uml" filter are offered. The `true` passed to SModelOpener marks an
        // existing file, while `OnCreateSModel` passes false for a new one.
        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileFilter(GuiUtil.newFileFilter(new String[] { "uml" }));
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(CNClientUtil.getTopoWindow())) {
            return;
        }
        File importFile = flChsr.getSelectedFile();
        GuiUtil.setLastFolder(importFile);
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new SModelOpener(new SModelOpener.VMO_File(importFile), true));
    }

    /**
     * 新建一个建模文件
     *
     * @throws Exception
     *             any
     */
    public void OnCreateSModel() throws Exception {
        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileFilter(GuiUtil.newFileFilter(new String[] { "uml" }));
        flChsr.setSelectedFile(new File("NewModelPackage.uml"));
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (JFileChooser.APPROVE_OPTION != flChsr.showSaveDialog(CNClientUtil.getTopoWindow())) {
            return;
        }
        File exportFile = flChsr.getSelectedFile();
        // Adds ".uml" when the chosen name has another extension, so "Model" becomes "Model.uml".
        // An existing file raises an exception, which `actionPerformed` shows as an error dialog.
        if (!ToolUtilities.isStringEqual("uml", ToolUtilities.getExtOfFile(exportFile.getAbsolutePath()), true)) {
            exportFile = new File(exportFile.getAbsolutePath() + "." + "uml");
        }
        GuiUtil.setLastFolder(exportFile);
        if (exportFile.exists()) {
            throw new Exception(dfcutil.getString("File is already exist"));
        }
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new SModelOpener(new SModelOpener.VMO_File(exportFile), false));
    }

    public void OnBackupConf() throws Exception {
        BackupConfigPanel.showEditor(this);
    }

    /**
     * The license text is fetched from the server each time the dialog opens. Only the OK button
     * is shown.
     */
    public void OnShowLicense() throws RemoteException, Exception {
        JTextArea jTxt = new JTextArea();
        jTxt.setEditable(false);
        jTxt.setTabSize(2);
        jTxt.setText(dfcutil.getString("License Info") + " : \n" + "------------------------------------------------------------------------\n" + dfcutil.getDfcIntf().getLicenseInfo());
        jTxt.setPreferredSize(new Dimension(330, 240));
        jTxt.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(jTxt, this, dfcutil.getInstance(), true);
        dlg.pack();
        GuiUtil.centerWindow(dlg);
        dlg.getCanelButton().setVisible(false);
        dlg.showModel(true);
    }

    /**
     * An agent manager that is already visible is just shown; otherwise it is opened as a tab at
     * index 1 in the console's group. The call-hierarchy and syntax-reference handlers below
     * follow the same pattern.
     */
    public void OnOpenAgentMgr() {
        Dockable view = getView(ACT_CMD_VIEW_AGENT_MGR);
        if (GuiEventQ.isComponentVisible(view.getComponent())) {
            desktop.showDockable(view);
        } else {
            desktop.createTab(openView(ACT_CMD_VIEW_CONSOLE), openView(ACT_CMD_VIEW_AGENT_MGR), 1);
        }
    }

    public void OnOpenCallHierarchy() {
        Dockable view = getView(ACT_CMD_VIEW_CALL_HIERARCHY);
        if (GuiEventQ.isComponentVisible(view.getComponent())) {
            desktop.showDockable(view);
        } else {
            desktop.createTab(openView(ACT_CMD_VIEW_CONSOLE), openView(ACT_CMD_VIEW_CALL_HIERARCHY), 1);
        }
    }

    public void OnOpenSyntaxReferenceTree() {
        Dockable view = openView(ACT_CMD_VIEW_SYNTAX_REFERENCE);
        if (GuiEventQ.isComponentVisible(view.getComponent())) {
            desktop.showDockable(view);
        } else {
            desktop.createTab(openView(ACT_CMD_VIEW_CONSOLE), openView(ACT_CMD_VIEW_SYNTAX_REFERENCE), 1);
        }
    }

    /**
     * When hidden, the debugger view is split to the right of the main editor, with the editor
     * keeping 0.75 of the space. It is then shown in either case.
     */
    public void OnOpenJavaDebugTree() {
        Dockable view = openView(ACT_CMD_VIEW_JAVA_DEBUGGER);
        if (!GuiEventQ.isComponentVisible(view.getComponent())) {
            desktop.split(openView(ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW), openView(ACT_CMD_VIEW_JAVA_DEBUGGER), DockingConstants.SPLIT_RIGHT, 0.75);
        }
        desktop.showDockable(view);
    }

    public void OnOpenBreakpointPanel() {
        Dockable view = openView(ACT_CMD_OPEN_BREAKPOINT);
        if (GuiEventQ.isComponentVisible(view.getComponent())) {
            desktop.showDockable(view);
        } else {
            desktop.split(openView(ACT_CMD_VIEW_HOME_BASE), openView(ACT_CMD_OPEN_BREAKPOINT), DockingConstants.SPLIT_BOTTOM, 0.75);
        }
    }

    public void OnOpenIconMgr() {
        Dockable view = getView(ACT_CMD_SETTING_ICON_MGR);
        if (GuiEventQ.isComponentVisible(view.getComponent())) {
            desktop.showDockable(view);
        } else {
            Dockable mainTab = openView(ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
            // The divider is placed 150 pixels from the editor's right edge, so a 1000-pixel-wide
            // editor gives a divider at 850.
            int divid = mainTab.getComponent().getWidth() - 150;
            SplitContainer split = desktop.split(mainTab, openView(ACT_CMD_SETTING_ICON_MGR), DockingConstants.SPLIT_RIGHT);
            split.setDividerLocation(divid);
        }
    }

    /**
     * A new log viewer window opens each time, with localization taken from dfcutil. While
     * `blInitIP` is false, the static last host, port and remote file are seeded from the current
     * server: the host from CNClientUtil, the port from the server setting "base.httpServerPort",
     * and the file "logs/runtime.log". A failure to read the port is only printed.
     */
    protected void OnLogTool() {
        LogReviewTool frm = new LogReviewTool() {

            public String getString(String key) {
                return dfcutil.getString(key);
            }
        };
        if (!frm.blInitIP) {
            LogReviewTool.s_LastIP = CNClientUtil.getBEHost();
            try {
                LogReviewTool.s_LastPort = dfcutil.getDfcIntf().getServerConfig("base.httpServerPort");
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            LogReviewTool.s_LastRmtFile = "logs/runtime.log";
            frm.blInitIP = true;
        }
        frm.setTitle(dfcutil.getString("Log Tool"));
        frm.setVisible(true);
    }

    /**
     * Opens the DB tree in a separate 300x500 window centred on screen rather than as a docked
     * view.
     */
    protected void OnDBTool() {
        JFrame frm = new JFrame();
        DBTreePanel dbTree = new DBTreePanel();
        frm.getContentPane().add(dbTree);
        frm.setSize(300, 500);
        frm.setIconImage(GuiResource.getImageWithFullPath("db/db_18.png"));
        frm.setTitle(dfcutil.getString("DB Tool"));
        GuiUtil.centerWindow(frm);
        frm.setVisible(true);
    }

    /**
     * Dockable scratch-script view. The code panel's second argument is true only while the
     * console view is hidden, as tracked by `dfcutil.hasConsole()`. It starts with a single import
     * line as its code.
     */
    public class CodeView extends DFCBaseDockView {
        JCodePanel_Basic _panel = null;

        public CodeView() {
            _panel = new JCodePanel_Basic(dfcutil.getInstance(), !dfcutil.hasConsole());
            _panel.setCode(dfcutil.getString(ACT_CMD_TOOL_CODE_PANEL), "import java.lang.*;\n\n");
            getDockKey().setKey(ACT_CMD_TOOL_CODE_PANEL);
            getDockKey().setName(dfcutil.getString(ACT_CMD_TOOL_CODE_PANEL));
            getDockKey().setIcon(GuiResource.getIcon("RT/LJavaScript_16.png"));
            setLayout(new GridLayout(1, 1));
            add(_panel);
        }
    }

    /**
     * The view is created together with the opener, and `openNewEditor` returns that same
     * instance. The editor-tab key is ACT_CMD_TOOL_CODE_PANEL and no wait dialog is shown.
     */
    public void OnCodeTool() {
        AbstractMoOpener opener = new AbstractMoOpener(ACT_CMD_TOOL_CODE_PANEL) {
            CodeView _view = new CodeView();

            @Override
            public Dockable openNewEditor() throws Exception {
                return _view;
            }

            @Override
            public boolean isShowWaitDialog() {
                return false;
            }

            @Override
            public String getName() {
                return dfcutil.getString(ACT_CMD_TOOL_CODE_PANEL);
            }
        };
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
    }

    /**
     * 临时java代码
     */
    volatile JavaCodeMo _javaToolCode = null;

    /**
     * Creates the scratch Java code object on first use and caches it in the volatile field. Its
     * parent is the server's temporary Java project. The code is restored from the hex-encoded
     * INFO_TMP_JAVA_CODE entry, or, when that is empty, from a template with an empty `JavaTool`
     * class and `main` method.
     */
    public JavaCodeMo getJavaToolCode() throws Exception {
        if (_javaToolCode == null) {
            _javaToolCode = JavaCodeMo.newTempCode("JavaTool");
            _javaToolCode.setPDN(dfcutil.getDfcIntf().getTempJavaProject().getRDN());
            String savedCode = ToolUtilities.getString(getWindowInfoProp().getProperty(INFO_TMP_JAVA_CODE), "");
            if (ToolUtilities.isStringEmpty(savedCode)) {
                savedCode = "public class JavaTool{\n" +
                        "    public static void main(){\n" +
                        "\n\n\n\n\n" +
                        "    }\n" +
                        "}";
            } else {
                // 解码
                savedCode = ToolUtilities.hexCode2String(savedCode);
            }
            _javaToolCode.setCode(savedCode);
        }
        return _javaToolCode;
    }

    /**
     * Updates the cached code and saves the window info right away, so the snippet is persisted
     * through `saveWindowInfoProp` without waiting for exit.
     */
    public void saveJavaToolCode(String code) throws Exception {
        getJavaToolCode().setCode(code);
        saveWindowInfo();
    }

    /**
     * Opens the scratch Java code in a JavaEditView whose save goes to `saveJavaToolCode` and
     * whose "Show Entry" item clicks the Tools menu. The view is filled from `getJavaToolCode()`,
     * so every opener shares the same code object.
     */
    public class JavaToolOpener extends AbstractMoOpener {
        public JavaToolOpener(String key) {
            super(key);
        }

        @Override
        public Dockable openNewEditor() throws Exception {
            JavaEditView view = new JavaEditView() {
                @Override
                public void jbInit() {
                    super.jbInit();
                    jMItem_ShowInTree.setText(dfcutil.getString("Show Entry"));
                }

                @Override
                public void OnBtnSave() throws Exception {
                    saveJavaToolCode(jEditor.getCode());
                    afterCodeSaved();
                }

                @Override
                public boolean isDebugWithPlugin() {
                    return true;
                }

                @Override
                public void OnShowInTree() throws Exception {
                    DevMainFrame.this.jToolMenu.doClick();
                }
            };
            view.getDockKey().setIcon(GuiResource.getIcon("dev/run_java.png"));
            view.showCode(JavaCode.fromMo(getJavaToolCode()));
            return view;
        }

        @Override
        public boolean isShowWaitDialog() {
            return true;
        }

        @Override
        public String getName() {
            return dfcutil.getString(ACT_CMD_TOOL_JAVA_PANEL);
        }
    }

    /**
     * The opener is keyed by the scratch code's RDN, which is passed to the opener's constructor.
     */
    public void OnJavaTool() throws Exception {
        JavaCodeMo tmpCode = getJavaToolCode();
        JavaToolOpener opener = new JavaToolOpener(tmpCode.getRDN());
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
    }

    /**
     * YES exports the stacks of all threads, NO exports only blocked threads, and any other answer
     * cancels. Output goes into an "ExportAllStacks" subfolder of the chosen directory, written
     * inside a wait dialog by calling `_doSaveAllThreadStack` by name.
     */
    public void OnToolSaveAllStack() {
        int op = JOptionPane.showConfirmDialog(this, dfcutil.getString("Option_Chose_Stack_Only_Block"), "", JOptionPane.YES_NO_CANCEL_OPTION);
        boolean isOnlyBlocked = false;
        if (op == JOptionPane.YES_OPTION) {
            isOnlyBlocked = false;
        } else if (op == JOptionPane.NO_OPTION) {
            isOnlyBlocked = true;
        } else {
            return;
        }

        JFileChooser fl = new JFileChooser();
        fl.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (GuiUtil.getLastFolder() != null) {
            fl.setCurrentDirectory(GuiUtil.getLastFolder());
        }
        if (JFileChooser.APPROVE_OPTION != fl.showSaveDialog(this)) {
            return;
        }
        File file = new File(fl.getSelectedFile().getAbsolutePath() + "/ExportAllStacks/");
        try {
            JWaitDialog.showWaitDialog("", this, this, "_doSaveAllThreadStack", new Object[] { file, isOnlyBlocked });
        } catch (Exception exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }

    /**
     * Writes MasterStack.log only when the server returns a non-empty stack. It then writes one
     * file per selectable agent, named from the agent's name, IP address and RMI port, even when
     * that agent's stack text is empty.
     */
    public void _doSaveAllThreadStack(File saveFolder, boolean isOnlyBlocked) throws Exception {
        String masterStk = dfcutil.getDfcIntf().getAllThreadStacks(isOnlyBlocked);
        if (!ToolUtilities.isStringEmpty(masterStk))
            ToolUtilities.saveFile(saveFolder.getAbsolutePath() + "/MasterStack.log", masterStk, "UTF-8", false);
        List<SshAgentMO> lstAgts = dfcutil.getDfcIntf().getSelectableSshAgents();
        for (SshAgentMO agt : lstAgts) {
            String wkStk = dfcutil.getDfcIntf().getAgentStack(agt.getRDN(), isOnlyBlocked);
            ToolUtilities.saveFile(saveFolder.getAbsolutePath() + "/AgentStack_" + agt.getNameText() + "__" + agt.getIPAddr() + "_" + agt.getRmiPort() + ".log", wkStk, "UTF-8", false);
        }
    }

    /**
     * Throws a RuntimeException when the main editor tabs refuse to close. `exitAndSave` and
     * `relogon` catch it and stop. Logout and killing every Java debugger happen only after that
     * check passes.
     */
    @Override
    public void OnBeforeClose() {
        super.OnBeforeClose();
        if (!((MainDevelopTabView) getView(ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW)).isCloseAccepted()) {
            throw new RuntimeException("User cancel close operation");
        }
        smGuiUtil.logout();
        JavaGuiDebugger.getInstance().killAllDebugger(true);
    }

    /**
     * Returns null when the main tab view is missing or of another type, or when it has no tab for
     * `dockKey` (index below 0).
     */
    public Dockable findInMainTabPanel(String dockKey) {
        Dockable TabView = getView(ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
        if (TabView != null && (TabView instanceof MainDevelopTabView)) {
            int dockey = ((MainDevelopTabView) TabView).getDockableIndex(dockKey);
            if (dockey < 0) {
                return null;
            }
            return ((MainDevelopTabView) TabView).getDockableAt(dockey);
        }
        return null;
    }

    /**
     * Every key press refreshes the operation time. Ctrl+S sends the selected editor tab and the
     * key event through a synchronous GUI event, and Ctrl+Shift+T opens the class search.
     * Ctrl+Shift+S is handled as Ctrl+S because that branch is tested first. The method returns
     * false in every case.
     */
    public boolean OnPostProcessKeyEvent(KeyEvent e) {
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            smGuiUtil.updateOperateTime();
        }
        if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_S) {
            Dockable TabView = getView(ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
            if (TabView == null || !(TabView instanceof MainDevelopTabView)) {
                return false;
            }
            Dockable dock = ((MainDevelopTabView) TabView).getSelectedDockable();
            if (dock == null) {
                return false;
            }
            dfcutil.fireSyncGuiEvent(AllGuiEvents.GLOBAL_KEY_EVENT_CTRL_S, dock, e);
        } else if (e.isControlDown() && e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_T) {
            try {
                OnSearchJavaCode();
            } catch (Exception exp) {
                DetailErrorMsg.showError(this, exp);
            }
        }
        return false;
    }

    /**
     * Any mouse click with a click count of at least 1 refreshes the operation time, like key
     * presses in `OnPostProcessKeyEvent`.
     */
    public void OnGlobalMouseEvent(MouseEvent evt) {
        if (evt.getID() == MouseEvent.MOUSE_CLICKED) {
            if (evt.getClickCount() >= 1) {
                smGuiUtil.updateOperateTime();
            }
        }
    }

    /**
     * Stops if `OnBeforeClose` is cancelled. Otherwise it hides this frame, clears the client
     * settings, logs out and runs `main(null)` again, which uses the saved connection details to
     * build a new frame.
     */
    public void relogon() {
        try {
            OnBeforeClose();
        } catch (Throwable err) {
            return;
        }
        setVisible(false);
        CNClientUtil.clear();
        dfcutil.logout();
        main(null);
    }

    public void OnSrvNotify_RefreshAll(GuiEvent e) {
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT);
    }

    JavaClassSearchPanel jSearchClassPanel = new JavaClassSearchPanel();

    GuiUtil.JSimpleDialog jDlgSearchClass;

    // 初始化RMI类加载相关的系统属性
    static {
        LvRMIClassLoaderSpi.initSystemProperty();
    }

    /**
     * Selects and focuses the previous search text so a new search replaces it. The dialog is
     * reused, and a cancelled dialog or an empty selection opens nothing.
     */
    public void OnSearchJavaCode() throws Exception {
        jSearchClassPanel.jTxt_Key.selectAll();
        jSearchClassPanel.jTxt_Key.grabFocus();
        jDlgSearchClass.pack();
        GuiUtil.centerWindow(jDlgSearchClass);
        if (!jDlgSearchClass.showModel(true)) {
            return;
        }
        JavaCode code = jSearchClassPanel.getSelectCode();
        if (code != null) {
            openCodeEditor(code);
        }
    }

    /**
     * Opens the editor inside a wait dialog by calling the static `JavaCodeOpener.openEditor` by
     * name with the code as its only argument.
     */
    public void openCodeEditor(JavaCode code) throws Exception {
        JWaitDialog.showWaitDialog("", CNClientUtil.getTopoWindow(), JavaCodeOpener.class, "openEditor", new Object[] { code });
    }

    /**
     * The view is first made visible through `OnOpenCallHierarchy`, and only then is the event
     * passed on to it. The two search handlers below open the syntax-reference view the same way
     * before forwarding.
     */
    public void OnEvtShowCallHierarchy(GuiEvent evt) {
        OnOpenCallHierarchy();
        CallHierarchyTree view = (CallHierarchyTree) openView(ACT_CMD_VIEW_CALL_HIERARCHY);
        view.OnShowCallHierarchy(evt);
    }

    public void OnEvtSearchSyntaxReference(GuiEvent evt) {
        OnOpenSyntaxReferenceTree();
        SyntaxReferenceTree view = (SyntaxReferenceTree) openView(ACT_CMD_VIEW_SYNTAX_REFERENCE);
        view.OnSearchSyntaxReference(evt);
    }

    public void OnEvtSearchTextInCode(GuiEvent evt) {
        OnOpenSyntaxReferenceTree();
        SyntaxReferenceTree view = (SyntaxReferenceTree) openView(ACT_CMD_VIEW_SYNTAX_REFERENCE);
        view.OnEvtSearchTextInCode(evt);
    }

    /**
     * The SVN panel opens in a dialog without the standard button bar, so the panel's own controls
     * have to close it.
     */
    public void OnToolSvnManager() {
        SvnCommitPanel panel = new SvnCommitPanel();
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), false);
        dlg.setTitle(dfcutil.getString("SVN Manager"));
        dlg.getButtonBar().setVisible(false);
        dlg.pack();
        dlg.showModel(true);
    }

    /**
     * The resource manager dialog also hides its button bar. Its `showModel` is called with false,
     * while the SVN dialog uses true.
     */
    public void OnOpenResourceMgr() {
        JResourceMgrPanel panel = new JResourceMgrPanel();
        GuiUtil.JSimpleDialog jResDialog = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), true);
        jResDialog.setTitle(dfcutil.getString("Global Resource Manager"));
        jResDialog.getButtonBar().setVisible(false);
        jResDialog.pack();
        jResDialog.showModel(false);
    }

}
