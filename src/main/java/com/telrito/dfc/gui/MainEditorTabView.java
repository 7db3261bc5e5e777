/*
 * Tabbed dock pane that hosts flow editors: TmpFlowPanel tabs for a core job root and PsmFlowPanel
 * tabs for a flow root plus cache node. Tabs are found by comparing each panel's dock key with
 * strings built by getChildDockKey, so opening an existing flow selects its tab instead of adding
 * a second one. initGuiEventLsnr wires GUI and server events that open, refresh and close tabs,
 * and new tabs always go in at index 0 and become selected. Selection or focus changes announce
 * the focused temporary flow through CHANGE_TEMP_FLOW_FOCUS.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.dfc.gui.PsmFlow.PsmFlowPanel;
import com.telrito.dfc.gui.coreJob.TmpFlowPanel;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.project.gui.common.GuiUtil;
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

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class MainEditorTabView extends DockTabbedPane implements Dockable, GuiEventIniter {

	private static final long serialVersionUID = -1588375777774760491L;

	/**
	 * Fixed class-name key; the open handlers send it with MAIN_FRAME_SHOW_VIEW to bring this view
	 * forward.
	 */
	DockKey key = new DockKey(getClass().getName(), "", "");

	@Override
	public DockKey getDockKey() {
		return key;
	}

	/**
	 * Produces "<dependenceRDN>_<dependJob>---<rootName>", or "NULL---<rootName>" when node is
	 * null; flowRoot must be non-null. searchPanel finds a tab only when the panel's own dock key
	 * equals this string.
	 */
	public static String getChildDockKey(DCoreRoot flowRoot, DCoreCacheNode node) {
		return (node == null ? "NULL" : node.getDependenceRDN() + "_" + node.getDependJob())
				+ "---" + flowRoot.getName();
	}

	/**
	 * Key of a core job tab is its root RDN, or "NULL" for a null root.
	 */
	public static String getChildDockKey(DCoreRoot coreJob) {
		return coreJob == null ? "NULL" : coreJob.getRDN();
	}

	@Override
	public Component getComponent() {
		return this;
	}

	public MainEditorTabView() {
		super(true);
		this.getDockKey().setName(dfcutil.getString("Editor PSM Precondition"));
		getDockKey().setAutoHideEnabled(false);
		getDockKey().setCloseEnabled(true);
		getDockKey().setShowTitleBar(true);
		// Both a tab switch and focus gained on any child component re-announce the focused
		// temporary flow.
		addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateFocusTab();
			}
		});
		GuiUtil.addFocusLsnr_AllChild(this, new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				updateFocusTab();
			}
		});
	}

	public void updateFocusTab() {
		// Only a selected TmpFlowPanel fires the event, carrying its flow root; a selected
		// PsmFlowPanel or no selection fires nothing.
		if (this.getSelectedDockable() != null && this.getSelectedDockable() instanceof TmpFlowPanel) {
			TmpFlowPanel tmpFlowPanel = (TmpFlowPanel) this.getSelectedDockable();
			DCoreRoot tmpFlow = tmpFlowPanel.getFlowRoot();
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.CHANGE_TEMP_FLOW_FOCUS, tmpFlow);
			return;
		}
	}

	/**
	 * Scans tabs in order and returns the first dockable whose key matches; components not wrapped
	 * in TabbedDockView are skipped, and null means no tab matched.
	 */
	public Dockable searchPanel(String sKey) {
		for (int i = 0; i < getTabCount(); i++) {
			Object obj = getComponentAt(i);
			if (obj instanceof TabbedDockView) {
				Dockable dock = ((TabbedDockView) obj).getDockable();
				if (dock.getDockKey().getKey().equals(sKey))
					return dock;
			}
		}
		return null;
	}

	public PsmFlowPanel getSelectedEditor() {
		if (this.getSelectedDockable() != null && this.getSelectedDockable() instanceof PsmFlowPanel) {
			return (PsmFlowPanel) this.getSelectedDockable();
		}
		return null;
	}

	public TmpFlowPanel addDCoreJobEditor(DCoreRoot coreJob) {
		if (coreJob == null) {
			return null;
		}
		// A tab found under this key must be a TmpFlowPanel, otherwise the cast below throws
		// ClassCastException.
		Dockable existDockable = searchPanel(getChildDockKey(coreJob));
		if (existDockable != null) {
			setSelectedDockable(existDockable);
			if (existDockable instanceof TmpFlowPanel) {
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.ACTIVATE_PSM_FLOW_EDITOR, existDockable));
			}
			TmpFlowPanel flowPanel = (TmpFlowPanel) existDockable;
			return (TmpFlowPanel) existDockable;
		}
		TmpFlowPanel jobPanel = new TmpFlowPanel();
		// The panel is loaded by RDN before being inserted at index 0 and selected.
		jobPanel.showDCoreJob(coreJob.getRDN());
		addDockable(jobPanel, 0);
		setSelectedIndex(0);
		return jobPanel;
	}

	public void addPsmFlowEditor(DCoreRoot flowRoot, DCoreCacheNode coreNode) {
		Dockable existDockable = searchPanel(getChildDockKey(flowRoot, coreNode));
		if (existDockable != null) {
			setSelectedDockable(existDockable);
			if (existDockable instanceof PsmFlowPanel) {
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.ACTIVATE_PSM_FLOW_EDITOR, existDockable));
			}
			return;
		}
		PsmFlowPanel view = new PsmFlowPanel();
		// If showPsmFlow throws, the panel is never added and the error is only printed.
		try {
			view.showPsmFlow(flowRoot, coreNode);
			addDockable(view, 0);
			setSelectedIndex(0);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public void OnEvtActivateTab(GuiEvent evt) {
		String key = evt.getString(0);
		Dockable existDockable = searchPanel(key);
		// A missing tab is only reported; setSelectedDockable is still called with null.
		if (existDockable == null) {
			System.err.println("Failed to find dockable in main tab : " + key);
		}
		this.setSelectedDockable(existDockable);
	}

	@Override
	public void initGuiEventLsnr() {
		// Listeners tied to this component are removed first, and each listener below names this
		// view as its bound component.
		dfcutil.removeAllListenerOfComponent(this);
		dfcutil.addListener(AllGuiEvents.REFRESH_MAIN_TABBED_EDITOR, new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt) {
				OnRefreshAllTab();
				return false;
			}

			@Override
			public Component getBindComponent() {
				return MainEditorTabView.this;
			}
		});
		dfcutil.addListener(AllGuiEvents.OPEN_PSM_FLOW_EDITOR, new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt) {
				// The main frame is asked synchronously to show this view before the tab is added
				// or selected.
				dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, getDockKey().getKey()));
				// Event parameter 0 is the cache node and 1 the flow root, the reverse of the
				// method's argument order.
				addPsmFlowEditor((DCoreRoot) evt.getParam(1), (DCoreCacheNode) evt.getParam(0));
				return false;
			}

			@Override
			public Component getBindComponent() {
				return MainEditorTabView.this;
			}
		});
		dfcutil.addListener(AllGuiEvents.OPEN_DCORE_JOB_EDITOR, new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt) {
				dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, getDockKey().getKey()));
				addDCoreJobEditor((DCoreRoot) evt.getParam(0));
				return false;
			}

			@Override
			public Component getBindComponent() {
				return MainEditorTabView.this;
			}
		});
		dfcutil.addListener(AllGuiEvents.OPEN_DCORE_JOB_EDITOR_WITH_CORENODE, new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt) {
				dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, getDockKey().getKey()));
				// Parameter 1 is the cell key; the matching cell is selected only when the panel
				// exists and contains it.
				String sCoreRDN = evt.getString(1);
				TmpFlowPanel jobPanel = addDCoreJobEditor((DCoreRoot) evt.getParam(0));
				if (jobPanel == null) {
					return false;
				}
				DefaultCell cell = jobPanel.getCellByKey(sCoreRDN);
				if (cell != null) {
					jobPanel.setSelectedCell(cell);
				}
				return false;
			}

			@Override
			public Component getBindComponent() {
				return MainEditorTabView.this;
			}
		});
		dfcutil.addListener(AllGuiEvents.CLOSE_PSM_FLOW_EDITOR, new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt) {
				dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, getDockKey().getKey()));
				// The key is rebuilt with the same parameter order as the open event, so close
				// finds the tab opened by it.
				Dockable view = searchPanel(
						getChildDockKey((DCoreRoot) evt.getParam(1), (DCoreCacheNode) evt.getParam(0)));
				if (view != null) {
					int iTabIdx = getDockableIndex(view.getDockKey());
					MainEditorTabView.this.removeTabAt(iTabIdx);
				}
				return false;
			}

			@Override
			public Component getBindComponent() {
				return MainEditorTabView.this;
			}
		});
		// 临时流程被删除时关闭对应的标签页
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.TEMP_FLOW_DELETED, new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt) {
				DCoreRoot tmpFlow = (DCoreRoot) evt.getParam(0);
				Dockable view = searchPanel(getChildDockKey(tmpFlow));
				if (view != null) {
					int iTabIdx = getDockableIndex(view.getDockKey());
					MainEditorTabView.this.removeTabAt(iTabIdx);
				}
				return false;
			}

			@Override
			public Component getBindComponent() {
				return MainEditorTabView.this;
			}
		});
	}

	@Override
	public void OnHideOrClose(DockableState newState) {
		super.OnHideOrClose(newState);
		// Hiding or closing the view drops every tab.
		this.removeAll();
	}

	public void OnRefreshAllTab() {
		// Tabs are copied first because removeDockable during the loop would shift the indices
		// being walked.
		List allTabs = new ArrayList();
		for (int i = 0; i < this.getTabCount(); i++) {
			allTabs.add(getDockableAt(i));
		}
		for (Object tab : allTabs) {
			try {
				if (tab instanceof PsmFlowPanel) {
					PsmFlowPanel psmFlow = (PsmFlowPanel) tab;
					psmFlow.reloadData(true);
					// A flow panel whose main pool node is null after reload is removed; a temp
					// panel is reshown by RDN and removed if its root is null.
					if (psmFlow.getMainPoolNode() == null) {
						this.removeDockable(psmFlow);
					}
				} else if (tab instanceof TmpFlowPanel) {
					TmpFlowPanel tmpFlow = (TmpFlowPanel) tab;
					if (tmpFlow.getFlowRoot() != null)
						tmpFlow.showDCoreJob(tmpFlow.getFlowRoot().getRDN()); /// 刷新数据
					if (tmpFlow.getFlowRoot() == null) {
						this.removeDockable(tmpFlow);
					}
				}
			} catch (Exception exp) {
				// Any failure removes the tab, ignoring errors from that removal, then prints the
				// original exception.
				try {
					this.removeDockable((Dockable) tab);
				} catch (Throwable th) {
				}
				exp.printStackTrace();
			}
		}
	}

	@Override
	public boolean isCloseAccepted() {
		return true;
	}
}
