/*
 * Hosts the main editor area as a dockable tabbed pane whose tabs are found by their dock key
 * string. Requests arrive as GUI events registered in initGuiEventLsnr. An open event carries an
 * EditorOpenerIntf that openEditor runs. Close events and server flow-deletion notices remove the
 * tab with the matching key, and activate events select it. openEditor either reuses the tab that
 * already has the opener's key or builds a new one through the opener, optionally behind a wait
 * dialog. The pane as a whole may close only when every tab accepts closing.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.Pair;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.DockKey;
import com.project.gui.common.DockTabbedPane;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.TabbedDockView;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * 各主功能面板选项卡界面
 */
public class MainDevelopTabView extends DockTabbedPane implements Dockable, GuiEventIniter {

    private static final long serialVersionUID = -1588375777774760491L;
    /**
     * Dock key of the pane itself, keyed by the class name; the constructor gives it a name and
     * turns off auto-hide, closing and the title bar.
     */
    DockKey key = new DockKey(this.getClass().getName(), "", "");

    @Override
    public DockKey getDockKey() {
        return key;
    }

    /**
     * Joins the node's dependence RDN and dependent job with "_", then appends "---" and the
     * periodic's string form. A null node puts "NULL" in place of the first part, so the key
     * becomes "NULL---" followed by the periodic.
     */
    public static String getChildDockKey(DCorePeriodic periodic, DCoreCacheNode node) {
        return (node == null ? "NULL" : node.getDependenceRDN() + "_" + node.getDependJob()) + "---" + periodic;
    }

    /**
     * A core job's child key is simply its RDN, or "NULL" when the job is null.
     */
    public static String getChildDockKey(DCoreRoot coreJob) {
        return (coreJob == null ? "NULL" : coreJob.getRDN());
    }

    @Override
    public Component getComponent() {
        return this;
    }

    public MainDevelopTabView() {
        super(true);
        getDockKey().setName(dfcutil.getString("Editor PSM Precondition"));
        getDockKey().setAutoHideEnabled(false);
        getDockKey().setCloseEnabled(false);
        getDockKey().setShowTitleBar(false);

        // Both a change of the selected tab and focus gained by any child component call
        // updateFocusTab, so it runs on each switch of the active tab.
        this.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateFocusTab();
            }
        });

        GuiUtil.addFocusLsnr_AllChild(MainDevelopTabView.this, new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                updateFocusTab();
            }
        });
    }

    public void updateFocusTab() {
    }

    /**
     * Scans the tabs in order and compares only components wrapped in TabbedDockView, by exact
     * string equality of the dock key. The first match wins, and null means no tab has the key. A
     * null sKey never matches, because equals(null) is false.
     */
    public Dockable searchPanel(String sKey) {
        for (int i = 0; i < this.getTabCount(); i++) {
            Object obj = this.getComponentAt(i);
            if (obj instanceof TabbedDockView) {
                Dockable dock = ((TabbedDockView) obj).getDockable();
                if (dock.getDockKey().getKey().equals(sKey))
                    return dock;
            }
        }
        return null;
    }

    /**
     * Same scan as searchPanel, but it also returns the tab index. openEditor uses that index to
     * put a reopened editor back at its old position.
     */
    public Pair<Integer, Dockable> searchPanelAndIndex(String sKey) {
        for (int i = 0; i < this.getTabCount(); i++) {
            Object obj = this.getComponentAt(i);
            if (obj instanceof TabbedDockView) {
                Dockable dock = ((TabbedDockView) obj).getDockable();
                if (dock.getDockKey().getKey().equals(sKey))
                    return new Pair<>(i, dock);
            }
        }
        return null;
    }

    @Override
    public void initGuiEventLsnr() {
        // Listeners already bound to this pane are cleared before they are registered again below.
        dfcutil.removeAllListenerOfComponent(this);

        // 刷新全部Tab
        dfcutil.addListener(AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR, new GuiEventListener() {
            @Override
            public boolean handleEvent(GuiEvent evt) {
                OnRefreshAllTab();
                return false;
            }

            @Override
            public Component getBindComponent() {
                return MainDevelopTabView.this;
            }
        });
        // 当需要主编辑器区域tab打开面板的时候
        dfcutil.addListener(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new GuiEventListener() {
            @Override
            public boolean handleEvent(GuiEvent evt) {
                // Parameter 0 must be an EditorOpenerIntf. openEditor is called by name through
                // GuiUtil.invokeAndWait, so the handler waits for it to finish. Any exception is
                // printed rather than passed on.
                EditorOpenerIntf opener = (EditorOpenerIntf) evt.getParam(0);
                try {
                    GuiUtil.invokeAndWait(MainDevelopTabView.this, "openEditor", new Object[] { opener });
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                return false;
            }

            @Override
            public Component getBindComponent() {
                return MainDevelopTabView.this;
            }
        });
        // 当需要关闭Tab时
        dfcutil.addListener(AllGuiEvents.CLOSE_MAIN_EDITOR_TAB, new GuiEventListener() {
            @Override
            public boolean handleEvent(GuiEvent evt) {
                // Parameter 0 is the key of the tab to close, and parameter 1 is passed to
                // removeDockable as the silent-close flag.
                String dockKey = evt.getString(0);
                boolean isForceSilence = evt.getBoolean(1);
                OnCloseTabByKey(dockKey, isForceSilence);
                return false;
            }

            @Override
            public Component getBindComponent() {
                return MainDevelopTabView.this;
            }
        });

        // 当主内核池子子流被服务器删除时
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_FLOW_DELETED, new GuiEventListener() {
            @Override
            public Component getBindComponent() {
                return MainDevelopTabView.this;
            }

            @Override
            public boolean handleEvent(GuiEvent evt) {
                // The deleted sub flow's RDN is used directly as the tab key and the tab is closed
                // silently, so only a tab keyed by that RDN is closed here.
                String subFlowRDN = evt.getString(0);
                OnCloseTabByKey(subFlowRDN, true);
                return false;
            }
        });
        // 打开数据池依赖面板
        dfcutil.addListener(AllGuiEvents.SHOW_DATA_DEPEND_VIEW_WITH_POOL, this, "OnShowDataDependView");
        // 打开全树数据池依赖分析面板
        dfcutil.addListener(AllGuiEvents.SHOW_FULL_DATA_DEPEND_VIEW_WITH_POOL, this, "OnShowFullDataDependView");
        // 激活Tab
        dfcutil.addListener(AllGuiEvents.ACTIVATE_MAIN_EDITOR_TAB, this, "OnEvtActivateTab");
    }

    /**
     * This handler and the two below are bound by method name in initGuiEventLsnr, so renaming
     * them breaks the binding. It does not open the tab itself: it fires an asynchronous open
     * event with an opener built from the pool RDN in parameter 0, so the tab goes through
     * openEditor.
     */
    public void OnShowDataDependView(GuiEvent evt) {
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new SvDataDependViewOpener(evt.getString(0)));
    }

    /**
     * Same path as OnShowDataDependView, but it builds a FullDataDependViewOpener from parameter
     * 0.
     */
    public void OnShowFullDataDependView(GuiEvent evt) {
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new FullDataDependViewOpener(evt.getString(0)));
    }

    /**
     * Does nothing when no tab has the key.
     */
    public void OnCloseTabByKey(String sKey, boolean isForceSilence) {
        Dockable panel = this.searchPanel(sKey);
        if (panel != null)
            this.removeDockable(panel, isForceSilence);
    }

    /**
     * Parameter 0 is the key of the tab to select; a missing tab is reported on standard error.
     */
    public void OnEvtActivateTab(GuiEvent evt) {
        String key = evt.getString(0);
        Dockable existDockable = searchPanel(key);
        if (existDockable == null)
            System.err.println("Failed to find dockable in main tab : " + key);

        setSelectedDockable(existDockable);
    }

    @Override
    public void OnHideOrClose(DockableState newState) {
        super.OnHideOrClose(newState);
        // The pane closes only after every tab accepted the close, so its tabs go with it.
        removeAll();
    }

    /**
     * Returns false as soon as any tab refuses, so one refusing tab keeps the whole pane open; a
     * pane with no tabs returns true.
     */
    @Override
    public boolean isCloseAccepted() {
        // 面板的关闭是否可行
        for (int i = 0; i < this.getTabCount(); i++) {
            com.project.gui.common.Dockable dockable = getDockableAt(i);
            if (!dockable.isCloseAccepted())
                return false;
        }
        return true;
    }

    public void OnRefreshAllTab() {
        List<Dockable> allTabs = new ArrayList<>();
        for (int i = 0; i < this.getTabCount(); i++) {
            allTabs.add(this.getDockableAt(i));
        }
        for (Object o : allTabs) {
        }
    }

    /**
     * The open-event handler runs this through GuiUtil.invokeAndWait. If a tab with the opener's
     * key exists and no forced reopen is asked for, that tab is selected, refreshed through
     * openExistEditor, the listener is told isNew false, and focus follows after 100 ms. Otherwise
     * a new dockable is built and added.
     */
    public void openEditor(EditorOpenerIntf opener) {
        int iTabIdx = -1;
        Dockable existView = null;
        // iTabIdx stays -1 when no tab has the key, which later chooses an append instead of an
        // insert.
        Pair<Integer, Dockable> pair = searchPanelAndIndex(opener.getKey());
        if (pair != null) {
            iTabIdx = pair.left;
            existView = pair.right;
        }

        try {
            if (existView != null) {
                // 如果面板已经存在
                if (!opener.isForceReopen()) {
                    // 如果不需要重新打开则直接切换到指定类型面板
                    setSelectedDockable(existView);
                    opener.openExistEditor(existView);
                    if (opener.getListner() != null) {
                        // 后置方法
                        opener.getListner().afterOpen(opener, existView, false);
                    }
                    GuiUtil.grabFocus(((JComponent) existView), 100);
                    return;
                } else {
                    // With a forced reopen, the old tab is removed before the new one is built.
                    // The saved index then puts the replacement at the same spot, so a tab at
                    // index 2 comes back at index 2.
                    removeDockable(existView);// 关闭已经存在的TAB
                }
            }

            Dockable dock = null;

            // 打开编辑器
            if (opener.isShowWaitDialog()) {
                // With a wait dialog, openNewEditor is called by name on the opener through
                // JWaitDialog, titled with the opener's name; otherwise it is called directly.
                dock = (Dockable) JWaitDialog.showWaitDialog(opener.getName(), this, opener, "openNewEditor", null);
            } else {
                dock = opener.openNewEditor();
            }

            // A null dockable from the opener ends here with no tab added. After a forced reopen
            // the old tab is already gone at this point.
            if (dock == null)
                return;
            // 后置方法
            if (opener.getListner() != null) {
                // The listener sees the new dockable with isNew true before it is added to the
                // pane.
                opener.getListner().afterOpen(opener, dock, true);
            }

            // A replaced tab goes back to its old index; a tab that is new to the pane is
            // appended.
            if (iTabIdx >= 0) {
                addDockable(dock, iTabIdx);
            } else {
                addDockable(dock);
            }

            setSelectedDockable(dock);

            this.updateUI();
            // Focus is requested 100 ms later by calling grabFocus on the new dockable by name.
            GuiUtil.invokeLaterAfterSleep(100, dock, "grabFocus", null);
        } catch (Exception exp) {
            // Any failure while reusing or building the tab is reported through DetailErrorMsg,
            // with this pane as the parent.
            DetailErrorMsg.showError(this, exp);
        }
    }
}
