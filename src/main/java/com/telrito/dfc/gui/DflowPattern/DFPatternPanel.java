/*
 * Edits one DFP as a JGraphX graph of DFPCell nodes and DefaultLink edges inside a dock view, with
 * a component tree beside it and a PSM editor shown under the graph when one component node is
 * selected. showData fetches a DFPCache from the server, then rebuilds and lays out the cells;
 * doSave creates unsaved PSM nodes, rebuilds a DFPCache from the graph and sends it back. Undo
 * records edits only while a shared pause flag is lifted, and the title's modified mark follows
 * whether undo is possible. A bound flow adds a two-second status poll that paints run state onto
 * the cells.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ToolUtilities.AnsyncCallThread;
import com.telrito.common.util.ToolUtilities.AsynCallbackHandler;
import com.telrito.dfc.SubjectView.gui.DCoreJobTreeSelectView;
import com.telrito.dfc.SubjectView.gui.MainEditor.DFPatternOpener;
import com.telrito.dfc.SubjectView.gui.ModelSelectView;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.CustomView.PsmFilterSettingPanel;
import com.telrito.dfc.gui.DataCoreLayer.DCoreStatusDetailPanel;
import com.telrito.dfc.gui.DataCoreLayer.ImageCell;
import com.telrito.dfc.gui.component.CmpPsmEditor;
import com.telrito.dfc.gui.component.CmpTree;
import com.telrito.dfc.gui.coreJob.FlowContextPanel;
import com.telrito.dfc.gui.coreJob.JAgentSelectPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.eflow.EFlowStatusDetailPanel;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.telrito.dfc.gui.model.ModelTreeView.ModelNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DFlowPattern.DFPCache;
import com.telrito.dfc.mgr.DFlowPattern.DFPNodeUtil;
import com.telrito.dfc.mgr.DFlowPattern.DfpKey;
import com.telrito.dfc.mgr.DFlowPattern.DfpLink;
import com.telrito.dfc.mgr.DFlowPattern.MOKey;
import com.telrito.dfc.mgr.DFlowPattern.PSMKey;
import com.telrito.dfc.mgr.DFlowPattern.PsmRefKey;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.mxgraph.view.BaseGraph;
import com.mxgraph.io.mxCodec;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.model.mxGraphModel.mxValueChange;
import com.mxgraph.swing.examples.FreeGraphEditor;
import com.mxgraph.swing.extend.BaseGraphEditor;
import com.mxgraph.swing.handler.mxRubberband;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.mxGraphComponent.mxGraphControl;
import com.mxgraph.swing.util.mxCellOverlay;
import com.mxgraph.util.mxEventObject;
import com.mxgraph.util.mxEventSource.mxIEventListener;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.util.mxUndoManager;
import com.mxgraph.util.mxUndoableEdit;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.CellSelectChangeListner;
import com.mxgraph.view.mxGraphSelectionModel.mxSelectionChange;
import com.mxgraph.view.mxHighlighter;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.BasicDockView;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.GuiUtil.JSimpleDialog;
import com.project.gui.common.GuiUtil.JUserMenuItem;
import com.project.gui.common.JWaitDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PSMRef;
import modeldef.com.telrito.dfc.mda.PsmMirror;

import org.eclipse.draw2d.graph.Node;
import org.mvel2.OpTime;
import org.w3c.dom.Document;

/**
 * Acts as the ActionListener for the toolbar buttons and menu items created with this;
 * actionPerformed dispatches them first by source identity and then by action command. Many
 * methods below are reached by name through wait dialogs, invokeLater, asynchronous calls and
 * event registrations, so they must stay public under their current names.
 */
public class DFPatternPanel extends BasicDockView implements ActionListener {
	/**
	 * Static, so its value is shared by every panel instance; here only its getter and setter
	 * touch it.
	 */
	public static boolean isHideSelf = false;
	/**
	 * The DFP being edited, set by setDfpMo. Most handlers dereference it without a null check, so
	 * showData must have run before they are used; it is volatile because worker threads such as
	 * the status and verify queries read it.
	 */
	protected volatile DFP _dfPattern;

	public static boolean isHideSelf() {
		return isHideSelf;
	}

	public static void setHideSelf(boolean isHideSelf) {
		DFPatternPanel.isHideSelf = isHideSelf;
	}

	/**
	 * Width in pixels of one batch-link column: paintBackground draws stripes this wide, and
	 * OnBatchCreateLink puts a cell in column centreX / 150, so a cell centred at x=320 falls in
	 * column 2.
	 */
	final int BatchLinkGap = 150;
	protected BaseGraph graph;
	protected BaseGraphEditor graphCmp;
	protected JButton jBtn_Save;
	protected JButton jBtn_NewPSM;
	protected JButton jBtn_ImportPSM;
	protected JButton jBtn_CreatePsmInstance;
	protected JButton jBtn_CreateDerivedPSM;
	protected JButton jBtn_ReferencePSM;
	protected JButton jBtn_ReferenceDFP;
	protected JButton jBtn_MirrorPSM;
	protected JButton jBtn_Delete;
	protected JButton jBtn_SaveAndConfig;
	protected JButton jBtn_VerifyMeta;

	/**
	 * Creators for solid and virtual links; initLinkCreater replaces them, and cancelLinkCreate
	 * expects both to be non-null.
	 */
	protected DFPLinkCreater linkCreater = null;
	protected DFPLinkCreater vlinkCreater = null;
	protected JButton jBtn_Undo;
	protected JButton jBtn_Redo;

	protected JButton jBtn_AutoLayoutV;
	protected JButton jBtn_AutoLayoutH;

	protected JToggleButton jBtn_AddLink = new JToggleButton(GuiResource.getIcon("dfp/relation.png"));
	protected JToggleButton jBtn_AddVLink = new JToggleButton(GuiResource.getIcon("dfp/relation_dashed.png"));
	protected JLabel jLab_BindFlow = new JLabel(GuiResource.getIcon("dfp/eye.png"));
	protected mxUndoManager undoManager;
	/**
	 * Starts false, so edits are recorded until the first resetUndo or resetUndoManager. After
	 * that, only code that calls resumeUndoMonitor records anything, and it must call
	 * pauseUndoMonitor again in a finally block.
	 */
	private boolean blPauseUndoListener = false;
	/**
	 * Added to the cell popup only in debug mode by createRightClickMenu.
	 */
	protected JMenuItem jMItem_EditAsPSM = GuiUtil.createMenuItem("modify.png", "Edit As PSM", this);
	protected JToggleButton jBtn_BatchLinkGrid = new JToggleButton(GuiResource.getIcon("dfc/grid.png"));
	protected JButton jBtn_BatchLink = GuiUtil.createToolButton("dfp/relation2.png", dfcutil.getString("Batch Link"),
			this);
	protected JButton jBtn_BatchVLink = GuiUtil.createToolButton("dfp/relation_dashed2.png",
			dfcutil.getString("Batch V Link"), this);
	protected JButton jBtn_DeleteAllLink = GuiUtil.createToolButton("remove_all.png",
			dfcutil.getString("Delete All Link"), this);
	protected JButton jBtn_BindFlow;

	protected JButton jBtn_SelectFlowOnTree = GuiUtil.createToolButton("dfc/synchronize.png",
			dfcutil.getString("Select On Tree"), this);
	protected JButton jBtn_ConfigPoolSize = GuiUtil.createToolButton("dfc/config.gif",
			dfcutil.getString("Set Default Pool Size"), this);
	protected JButton jBtn_FlowContext = GuiUtil.createToolButton("dfc/property_16.png",
			dfcutil.getString("Flow Context"), this);

	protected JButton jBtn_Start = GuiUtil.createToolButton("start_16.png", dfcutil.getString("Startup Data Flow"),
			this);
	protected JButton jBtn_Stop = GuiUtil.createToolButton("stop_16.png", dfcutil.getString("Terminate Data Flow"),
			this);
	protected JButton jBtn_ClearAllErrorRunStatus = GuiUtil.createToolButton("dfc/clear_16.png",
			dfcutil.getString("Reset All Error Run Status"), this);
	protected JButton jBtn_ClearAllRunStatus = GuiUtil.createToolButton("dfc/warning_16.png",
			dfcutil.getString("Reset All Run Status(Include Succeed)"), this);

	/**
	 * Holds the tools that act on a bound flow; setBindingFlow shows or hides the whole box.
	 */
	protected Box boxFlowTool;

	protected CmpTree jCmpTree = new CmpTree();

	protected JSplitPane jSplPsmEditor = new JSplitPane();

	protected CmpPsmEditor jPsmEditor = new CmpPsmEditor();

	/**
	 * Called at the end of initGraph, once graph and graphCmp exist. Adds rubber-band selection,
	 * the undo wiring and a new link-creator pair (initLinkCreater unmounts the pair initGraph
	 * made), then forwards each mxValueChange in a model change batch to OnCellValueChange.
	 */
	public void initGraphOthers() {
		new mxRubberband(graphCmp);// 框选操作

		initUndo();
		initLinkCreater();
		graph.getModel().addListener("change", new mxIEventListener() {
			public void invoke(Object source, mxEventObject evt) {
				// The changes property holds a List of change objects; only mxValueChange entries
				// are forwarded, and other change kinds such as child or geometry changes are
				// ignored.
				Object[] oo = new Object[] {evt.getProperty("changes")};
				if (oo != null) {
					for (Object o : oo) {
						if (o != null && o instanceof List) {
							for (Object e : (List) o) {
								if (e != null && e instanceof mxGraphModel.mxValueChange) {
									OnCellValueChange((mxGraphModel.mxValueChange) e);
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Records each undoable edit the model or view reports, except while the pause flag is set.
	 * This flag decides which edits Undo can revert and, through isModified, whether the title
	 * shows the modified mark.
	 */
	protected mxIEventListener undoHandler = new mxIEventListener() {
		public void invoke(Object source, mxEventObject evt) {
			if (isPausedUndoMonitor()) {
				return;
			}
			undoManager.undoableEditHappened((mxUndoableEdit) evt.getProperty("edit"));
		}
	};
	/**
	 * Runs on every model change, recorded or not, and schedules updateTitle on the event thread.
	 */
	protected mxIEventListener graphChangeLsnr = new mxIEventListener() {
		@Override
		public void invoke(Object source, mxEventObject evt) {
			OnChanged();
		}
	};

	/**
	 * Sends the model's change event to the title, and the undo events of both model and view to
	 * undoHandler. After each undo or redo, the selection handler selects the cells the reverted
	 * edit touched, so the user sees what changed.
	 */
	protected void initUndo() {
		graph.getModel().addListener("change", graphChangeLsnr);
		graph.getModel().addListener("undo", undoHandler);
		graph.getView().addListener("undo", undoHandler);
		undoManager = new mxUndoManager();
		mxIEventListener selectionHandler = new mxIEventListener() {
			public void invoke(Object source, mxEventObject evt) {
				List changes = ((mxUndoableEdit) evt.getProperty("edit")).getChanges();
				graph.setSelectionCells(graph.getSelectionCellsForChanges(changes));
			}
		};
		undoManager.addListener("undo", selectionHandler);
		undoManager.addListener("redo", selectionHandler);
	}

	/**
	 * The PSM editor pane starts detached through showHidePsmEditor(false). _focuseLsnr is
	 * attached to every child component, so focusing any of them queues a status refresh.
	 */
	public DFPatternPanel() {
		getDockKey().setIcon(GuiResource.getIcon("dfp/pattern.png"));

		// Clears the view and uses a one-cell grid so the single main split pane fills it.
		this.removeAll();
		this.setLayout(new GridLayout(1, 1));

		mxGraphComponent graphCmpt = initGraph();
		Box cmpFlowBox = Box.createVerticalBox();
		cmpFlowBox.add(createToolBar());
		cmpFlowBox.add(graphCmpt);

		jSplPsmEditor = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jSplPsmEditor.setLeftComponent(cmpFlowBox);

		jPsmEditor.setMinimumSize(new Dimension(400, 110));
		showHidePsmEditor(false);

		JSplitPane jSplMain = new JSplitPane();
		jSplMain.setLeftComponent(jCmpTree);
		jSplMain.setRightComponent(jSplPsmEditor);
		jSplMain.setDividerLocation(180);
		GuiUtil.expandTreeLater(jCmpTree.getTree(), null, 2);
		this.add(jSplMain);
		GuiUtil.addFocusLsnr_AllChild(this, _focuseLsnr);

	}

	/**
	 * Buttons built with createToolButton carry an action command and are matched by string in
	 * actionPerformed; the others are matched by source identity. jBtn_Map2Schedule is created
	 * here rather than at its declaration, so it stays null until this method has run.
	 */
	public JToolBar createToolBar() {
		JToolBar boxTool = MBox.createToolBar(22, null);
		boxTool.add(createToolButton("ACT_CMD_SELECT_ON_TREE", "dfc/synchronize.png",
				dfcutil.getString("Select On Tree"), true));
		boxTool.add(MBox.HSeperator());
		boxTool.add(createToolButton("ACT_CMD_REFRESH", "refresh.png", dfcutil.getString("Refresh"), true));
		boxTool.add(createToolButton("ACT_CMD_SAVE", "dfc/saveLink.png", dfcutil.getString("Save"), true));
		jBtn_SaveAndConfig = GuiUtil.createToolButton("dfp/trialRun.png", dfcutil.getString("Save & Config Meta"),
				this);
		jBtn_VerifyMeta = GuiUtil.createToolButton("dfc/medical_16.png", dfcutil.getString("Verify Meta"), this);
		boxTool.add(jBtn_SaveAndConfig);
		boxTool.add(jBtn_VerifyMeta);

		jBtn_Map2Schedule = GuiUtil.createToolButton("dfp/runProject.png", dfcutil.getString("Map DFP to Schedule"),
				this);
		boxTool.add(jBtn_Map2Schedule);

		boxTool.addSeparator();
		jBtn_NewPSM = GuiUtil.createToolButton("add.gif", dfcutil.getString("New C.Bom"), this);
		boxTool.add(jBtn_NewPSM);

		jBtn_CreatePsmInstance = GuiUtil.createToolButton("dev/instance_add.png",
				dfcutil.getString("New C.Bom Instance"), this);
		boxTool.add(jBtn_CreatePsmInstance);

		boxTool.addSeparator();
		jBtn_CreateDerivedPSM = GuiUtil.createToolButton("dev/deriveNew.png", dfcutil.getString("New Derived C.Bom"),
				this);
		boxTool.add(jBtn_CreateDerivedPSM);
		boxTool.addSeparator();
		jBtn_ReferencePSM = GuiUtil.createToolButton("dfp/clouds_16.png", dfcutil.getString("Reference C.Bom"), this);
		boxTool.add(jBtn_ReferencePSM);
		jBtn_ReferenceDFP = GuiUtil.createToolButton("dfp/gotoDFP.png", dfcutil.getString("Reference DFP"), this);
		boxTool.add(jBtn_ReferenceDFP);
		boxTool.addSeparator();
		jBtn_MirrorPSM = GuiUtil.createToolButton("dfp/trigger16.png", dfcutil.getString("Make Mirror PSM"), this);
		boxTool.add(jBtn_MirrorPSM);

		boxTool.addSeparator();
		jBtn_ImportPSM = GuiUtil.createToolButton("import.png", dfcutil.getString("Import C.Bom"), this);
		boxTool.add(jBtn_ImportPSM);

		jBtn_Delete = createToolButton("ACT_CMD_EDITOR_DELETE", "remove.png", dfcutil.getString("Delete"), true);
		boxTool.add(jBtn_Delete);
		boxTool.addSeparator();
		boxTool.add(createToolButton("editor_search", "etl/search_16.png", dfcutil.getString("Search"), true));
		boxTool.add(createToolButton("editor_zoom_all", "etl/zoom_16.png", dfcutil.getString("Zoom Original"), true));
		boxTool.add(createToolButton("editor_zoom_in", "etl/zoom_in_16.png", dfcutil.getString("Zoom In"), true));
		boxTool.add(createToolButton("editor_zoom_out", "etl/zoom_out_16.png", dfcutil.getString("Zoom Out"), true));

		jBtn_AutoLayoutV = GuiUtil.createToolButton("dfc/flow_vertical.png", dfcutil.getString("Auto Layout Vertical"),
				this);
		boxTool.add(jBtn_AutoLayoutV);

		jBtn_AutoLayoutH = GuiUtil.createToolButton("dfc/flow_horizontal.png",
				dfcutil.getString("Auto Layout Horizontal"), this);
		boxTool.add(jBtn_AutoLayoutH);

		boxTool.addSeparator();
		jBtn_AddVLink.setToolTipText(dfcutil.getString(dfcutil.getString("Add Virtual Link")));
		jBtn_AddVLink.addActionListener(this);
		boxTool.add(jBtn_AddVLink);

		boxTool.addSeparator();
		jBtn_AddLink.setToolTipText(dfcutil.getString(dfcutil.getString("Add Link")));
		jBtn_AddLink.setActionCommand("ACT_CMD_EDITOR_ADD_LINK");
		jBtn_AddLink.addActionListener(this);
		boxTool.add(jBtn_AddLink);

		boxTool.addSeparator();
		boxTool.add(MBox.HStrut(3));
		jBtn_Undo = createToolButton("editor_undo", "undo_16.png", dfcutil.getString("UNDO"), true);
		jBtn_Redo = createToolButton("editor_redo", "redo_16.png", dfcutil.getString("REDO"), true);
		boxTool.add(jBtn_Undo);
		boxTool.add(jBtn_Redo);

		boxTool.addSeparator();
		jBtn_BatchLinkGrid.setToolTipText(dfcutil.getString(dfcutil.getString("Batch Link Tool")));
		jBtn_BatchLinkGrid.addActionListener(this);
		boxTool.add(jBtn_BatchLinkGrid);
		// The batch-link buttons start hidden; OnToggleBatchLinkTool shows them while the grid
		// toggle is on.
		jBtn_BatchLink.setVisible(false);
		jBtn_BatchVLink.setVisible(false);
		jBtn_DeleteAllLink.setVisible(false);
		boxTool.add(jBtn_BatchLink);
		boxTool.add(jBtn_BatchVLink);
		boxTool.add(jBtn_DeleteAllLink);

		boxTool.add(MBox.HGlue());
		// Its text becomes the bound flow's name in setBindingFlow and reverts to this prompt when
		// the flow is cleared.
		jBtn_BindFlow = new JButton(dfcutil.getString("Select Binding Flow") + " ", GuiResource.getIcon("down2.png"));
		jBtn_BindFlow.setHorizontalTextPosition(SwingConstants.LEFT);
		jBtn_BindFlow.addActionListener(this);
		boxTool.add(jLab_BindFlow);
		boxTool.add(MBox.HStrut(2));
		boxTool.add(jBtn_BindFlow);

		// Capped at 120 by 22 pixels and hidden until a flow is bound.
		boxFlowTool = MBox.createHBar(22, new Component[] { jBtn_SelectFlowOnTree, jBtn_ConfigPoolSize,
				jBtn_FlowContext, MBox.newSeparator(), jBtn_Start, jBtn_Stop, jBtn_ClearAllErrorRunStatus,
				jBtn_ClearAllRunStatus });
		boxFlowTool.setMaximumSize(new Dimension(120, 22));
		boxTool.add(boxFlowTool);
		boxFlowTool.setVisible(false);
		return boxTool;
	}

	/**
	 * Changes the icon through invokeLater, so it can be called from the status worker thread;
	 * _updateAllStauts shows the closed eye while a status query runs, and openEye restores it in
	 * a finally block.
	 */
	public void closeEye() {
		GuiUtil.invokeLater(jLab_BindFlow, "setIcon", new Object[] { GuiResource.getIcon("dfp/eye_close.png") });
		GuiUtil.updateUILater(jLab_BindFlow);
	}

	public void openEye() {
		GuiUtil.invokeLater(jLab_BindFlow, "setIcon", new Object[] { GuiResource.getIcon("dfp/eye.png") });
	}

	/**
	 * With blAddListener false the button gets no listener and the caller must add one; every call
	 * in this class passes true.
	 */
	public JButton createToolButton(String sCmd, String sIconPath, String sToolTip, boolean blAddListener) {
		JButton jButton = new JButton(GuiResource.getIcon(sIconPath));
		jButton.setToolTipText(sToolTip);
		jButton.setActionCommand(sCmd);
		if (blAddListener) {
			jButton.addActionListener(this);
		}
		return jButton;
	}

	/**
	 * Unmounts any previous creator before making a new one, so repeated calls do not leave older
	 * creators attached to the graph; initGraph calls this once directly and again through
	 * initGraphOthers.
	 */
	public void initLinkCreater() {
		if (linkCreater != null) {
			linkCreater.unmount();
		}
		linkCreater = new DFPLinkCreater(graph, graphCmp, jBtn_AddLink, this);
		if (vlinkCreater != null) {
			vlinkCreater.unmount();
		}
		vlinkCreater = new DFPVLinkCreater(graph, graphCmp, jBtn_AddVLink, this);
	}

	/**
	 * Reads the default stylesheet from the classpath resource /graph-defult-style.xml, found
	 * through FreeGraphEditor's class, and decodes it into the graph's stylesheet; it must run
	 * after graph is created. A missing resource makes getResource return null, and the toString
	 * call then throws.
	 */
	public void loadCellStyle() {
		mxCodec codec = new mxCodec();
		Document doc = mxUtils
				.loadDocument(FreeGraphEditor.class.getResource("/graph-defult-style.xml").toString());
		codec.decode(doc.getDocumentElement(), graph.getStylesheet());
	}

	/**
	 * Creates graph and graphCmp with overridden hooks, applies fixed editing limits, and installs
	 * mouse and key handling. It then runs initAutoHighlightEdge, initLinkCreater and
	 * initGraphOthers, which all need both objects to exist.
	 */
	public mxGraphComponent initGraph() {
		graph = new BaseGraph() {
			// Returning false stops cells from being dropped inside other cells.
			public boolean isCellContainable(Object cell) {
				return false;// 禁止拖入组件到cell中
			}

			/** 节点为 {@link DFPCell} 时,可以拖动链接到节点上面 */
			@Override
			public boolean isValidDropTarget(Object cell, Object[] cells) {
				if (cell instanceof DFPCell) {
					return true;
				}
				return super.isValidDropTarget(cell, cells);
			}

			@Override
			public String getToolTipForCell(Object cell) {
				if (cell instanceof DefaultCell) {
					return ((DefaultCell) cell).getToolTip();
				}
				return super.getToolTipForCell(cell);
			}

			@Override
			public void cellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target,
					boolean absolute) {
				// After the base class adds the cells, each DefaultCell gets its overlay built.
				// Status and verify icons are therefore set up whichever way a cell arrives: load,
				// paste, import or server event.
				super.cellsAdded(cells, parent, index, source, target, absolute);
				if (cells != null) {
					for (int i = 0; i < cells.length; i++) {
						if (cells[i] == null)
							continue;
						if (cells[i] instanceof DefaultCell) {
							DFPatternPanel.this.initCellOverlay((DefaultCell) cells[i]);
						}
					}
				}
			}
		};
		loadCellStyle();

		// Cells cannot be resized, detached from their ends or left as dangling edges; links come
		// only from the link creators, since setConnectable(false) below turns off the built-in
		// connect handler.
		graph.setSplitEnabled(false);
		graph.setCellsResizable(false);
		graph.setCellsDisconnectable(false);
		graph.setAllowDanglingEdges(false);

		// Any exception from OnSelectChanged, such as a failed server lookup, is shown to the user
		// here and does not reach the selection model.
		graph.getSelectionModel().addSelectChangeListner(new CellSelectChangeListner() {
			public void selectChanged(mxSelectionChange evt) {
				try {
					OnSelectChanged(evt);
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});

		graphCmp = new BaseGraphEditor(graph) {
			@Override
			public boolean canImportCell(Object cell) {
				return super.canImportCell(cell);
			}

			@Override
			protected mxGraphControl createGraphControl() {
				return new mxGraphControl(this) {

					@Override
					public void paintBackground(Graphics g) {
						super.paintBackground(g);
						// With the batch-link grid on, paints alternating columns BatchLinkGap
						// wide. Even columns (x 0 to 149, 300 to 449, ...) get a light tint and an
						// outline, and odd columns stay white, to guide placing cells for
						// OnBatchCreateLink.
						if (jBtn_BatchLinkGrid.isSelected()) {
							// 绘制批量连线的辅助背景
							Color c1 = new Color(248, 248, 255);
							Color c2 = Color.white;
							Color c3 = new Color(215, 205, 255);
							for (int i = 0; i < getWidth(); i += BatchLinkGap) {
								boolean isColor = (i / BatchLinkGap) % 2 == 0;
								g.setColor(isColor ? c1 : c2);
								g.fillRect(i, 0, BatchLinkGap, getHeight());// 填充矩形
								if (isColor) {
									g.setColor(c3);
									g.drawRect(i, -1, BatchLinkGap - 1, getHeight() + 2);
								}
							}
						}
					}
				};
			}

			@Override
			public Object[] importCells(Object[] cells, double dx, double dy, Object target, Point location) {
				try {
					// The drop target is cleared before the import, so imported cells are never
					// inserted as children of the cell under the mouse. The original target is
					// kept and passed to OnAfterImportCells, which links the imported cells to it.
					Object orgTarget = target;
					// 本系统不支持外拖，所以这里直接设置为null
					target = null;
					// OnImportCells creates server-side copies and returns only the new cells to
					// insert; copies already present in the graph are moved by dx, dy instead. On
					// any exception the error is shown and null is returned.
					Object[] realImps = DFPatternPanel.this.OnImportCells(cells, dx, dy, target, location);
					realImps = super.importCells(realImps, dx, dy, target, location);
					DFPatternPanel.this.OnAfterImportCells(realImps, dx, dy, orgTarget, location);
					return realImps;
				} catch (Exception exp) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
					return null;
				}
			}

			/** 移动一个Cell到另一个Cell上面 */
			public void OnAfterDrop(Object[] cells, Object target, MouseEvent mouseEvt) {
				// With a target and at least one dropped cell, OnMoveTouch links the target to the
				// dropped cells.
				if (target != null && !ToolUtilities.isObjectEmpty(cells)) {
					DFPatternPanel.this.OnMoveTouch(cells, target);
				}
			}

			// Only overlays on a DFPCell react, and only to a double click.
			@Override
			public void OnClickOverlay(MouseEvent e, mxCell cell, mxCellOverlay overlay) {
				if (!(cell instanceof DFPCell)) {
					return;
				}
				try {
					if (e.getClickCount() >= 2) {
						DFPatternPanel.this.OnDBClickOverlay((DFPCell) cell, e);
					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
				}
			}

		};
		// Built-in connecting and in-place label editing are off, so links come only from the link
		// creators.
		graphCmp.setForeground(Color.red);
		graphCmp.setConnectable(false);
		graphCmp.setEditable(false);
		graphCmp.getGraphControl().setGraphBackground(Color.white);
		graphCmp.getViewport().setOpaque(false);
		graphCmp.setToolTips(true);
		graphCmp.getVerticalScrollBar().setUnitIncrement(30);
		graphCmp.getHorizontalScrollBar().setUnitIncrement(30);
		// A left double click opens the selected cell (OnDBClickCell reads the selection, not the
		// point clicked). A right click shows the popup for the cell under the pointer. Errors are
		// shown in a dialog rather than thrown.
		graphCmp.getGraphControl().addMouseListener(new MouseAdapter() {
			// DoubleClick
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
						OnDBClickCell(e);
					} else if (e.getButton() == MouseEvent.BUTTON3) {
						OnRightClickCell(e);

					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(DFPatternPanel.this, exp);
				}
			}
		});

		// Delete removes the selection as an undoable edit, Escape cancels link drawing and
		// Backspace undoes. With Ctrl held, A selects all, Z undoes, Y redoes, and V and C paste
		// and copy, consuming those two events.
		graphCmp.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				
				
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					onBtnDelete();
					
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					
					OnKeyEscape();
					
				} else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					OnKeyBackSpace();
				} else if (e.isControlDown()) {
					int i = e.getKeyCode();
					if (i == KeyEvent.VK_A) {
						OnCtrlA();
					}
					else if(i == KeyEvent.VK_Z)
					{

						// The keyboard undo and redo do not call updateTitleLater themselves; the
						// title still follows through graphChangeLsnr, which runs on the model
						// changes they make.
						getUndoManager().undo();
						
					}
					else  if(i == KeyEvent.VK_Y){

						getUndoManager().redo();
					
					} 

					else if (e.getKeyCode() == KeyEvent.VK_V) {
						OnPastePressed();
						e.consume();
						
					}
					
					else if (e.getKeyCode() == KeyEvent.VK_C) {
						OnCopyPressed();
						e.consume();
					}
				}
			}

		});

		// These three need graph and graphCmp assigned above; initLinkCreater runs again inside
		// initGraphOthers.
		initAutoHighlightEdge();
		initLinkCreater();
		initGraphOthers();
		return graphCmp;
	}

	/**
	 * 当选择一个Cell时候，自动高亮与当前Cell相连的连线们
	 */
	public void initAutoHighlightEdge() {
		// The AUTO_SHOW_DFC_SRC_DST highlighter group is cleared on every selection change and
		// refilled only when the selection is a single ImageCell; with no cell or several cells
		// selected, nothing stays highlighted.
		graph.getSelectionModel().addListener("change", new mxIEventListener() {
			public void invoke(Object source, mxEventObject evt) {
				String TYPE_HIGHLIGHTER = "AUTO_SHOW_DFC_SRC_DST";
				graph.getHighlighterMgr().removeAll(TYPE_HIGHLIGHTER);
				if (graph.getSelectionCount() > 1) {
					return;
				}
				Object selCell = graph.getSelectionCell();
				if (selCell != null && selCell instanceof ImageCell) {
					List<mxHighlighter> lstHighlighters = new ArrayList<mxHighlighter>();
					Object[] edges = graph.getEdges(selCell);
					for (Object edge : edges) {
						if (edge instanceof mxCell && ((mxCell) edge).isEdge()) {
							mxHighlighter selEdgeHighlighter = graph.getHighlighterMgr().createNewHighlighter(edge);
							if (selEdgeHighlighter != null) {
								// Edges leaving the selected cell are drawn green (#00FF00) and
								// edges arriving at it red (#FF0000), so the node's outputs and
								// inputs can be told apart.
								if (((mxCell) edge).getSource() == selCell) {
									selEdgeHighlighter.setNewColor("#00FF00");
								} else {
									selEdgeHighlighter.setNewColor("#FF0000");
								}
								lstHighlighters.add(selEdgeHighlighter);
							}
						}
					}
					graph.getHighlighterMgr().addHighlighters(TYPE_HIGHLIGHTER, lstHighlighters);
					return;
				}
			}
		});

	}

	public void OnKeyEscape() {
		cancelLinkCreate();
	}

	/**
	 * Ends both link-drawing modes. Saving, refreshing and the node-adding actions call this
	 * first, so no link drawing stays active while they run.
	 */
	public void cancelLinkCreate() {
		linkCreater.endAddLink(true);
		vlinkCreater.endAddLink(true);
	}

	/**
	 * Backspace acts as an undo shortcut here, not as delete.
	 */
	public void OnKeyBackSpace() {
		getUndoManager().undo();
		
		
	}

	/**
	 * getAllModelCells returns a new list, so appending the links to it leaves the model
	 * untouched.
	 */
	public void OnCtrlA() {
		List allCells = getAllModelCells();
		List allLinks = getAllLinks();	
		if (allLinks != null) {
			allCells.addAll(allLinks);
		}
		graph.setSelectionCells(allCells);
	}

	/**
	 * Hiding the editor first may ask the user to save pending PSM edits. The editor reopens only
	 * for a single selected DFPCell whose value is a PSMKey but not a DfpKey, or a PsmRefKey
	 * (using its related PSM), and whose model is a component or SQL component.
	 */
	public void OnSelectChanged(mxSelectionChange evt) throws Exception {
		showHidePsmEditor(false);
		List<DFPCell> cells = getSelectCells();
		if (ToolUtilities.getObjectSize(cells) != 1) {
			return;
		}
		DFPCell cell = cells.get(0);
		String psmRdn = null;
		if (cell.getValue() instanceof PSMKey && !(cell.getValue() instanceof DfpKey)) {
			psmRdn = cell.getRDN();
		} else if (cell.getValue() instanceof PsmRefKey) {
			psmRdn = ((PsmRefKey) cell.getValue()).getRelatedPSM();
		}
		if (psmRdn == null) {
			return;
		}
		String psmModel = DNParser.getModelRDN(psmRdn);
		if (!dfcutil.getDfcIntf().isComponent(psmModel) && !dfcutil.getDfcIntf().isSqlComponent(psmModel)) {
			return;
		}
		showHidePsmEditor(true);
		// Uses the cell's cached real object when it has one and otherwise fetches it by RDN.
		// Loading into the editor runs asynchronously through the method name _doShowPsmEditor.
		ManagedData mo = cell.getValue().getRealMo();
		if (mo == null) {
			mo = (ManagedData) dfcutil.getDfcIntf().getMo(psmRdn);
		}
		ToolUtilities.asynCallFunction(this, "_doShowPsmEditor", new Object[] { mo });
	}

	/**
	 * Divider position remembered when the editor closes; 0 means none yet, and a value not below
	 * the current split height is ignored when showing.
	 */
	volatile int orgDiv = 0;

	/**
	 * Showing restores the remembered divider if it still fits; otherwise resize weight 0.99 gives
	 * the graph nearly all extra height. Hiding stores the divider from the editor's height: split
	 * 600, editor 200, divider 5 gives 395. It records only while both are on screen, so hiding an
	 * already hidden editor keeps the old value.
	 */
	public void showHidePsmEditor(boolean show) {
		if (show) {
			jSplPsmEditor.setRightComponent(jPsmEditor);
			if (orgDiv > 0 && orgDiv < jSplPsmEditor.getHeight()) {
				jSplPsmEditor.setDividerLocation(orgDiv);
			} else {
				jSplPsmEditor.setResizeWeight(0.99);
				jSplPsmEditor.validate();
			}
			jSplPsmEditor.updateUI();
		} else {
			checkPsmModifyAndClose();
			if (jSplPsmEditor.isShowing() && jPsmEditor.isShowing()
					&& jSplPsmEditor.getDividerLocation() < jSplPsmEditor.getHeight()) {
				orgDiv = jSplPsmEditor.getHeight() - jPsmEditor.getHeight() - jSplPsmEditor.getDividerSize();
			}
			jSplPsmEditor.setRightComponent(null);
		}
	}

	/**
	 * Runs on the worker thread started by OnSelectChanged and passes showPsm to the event thread
	 * by method name; a failure while queuing is shown to the user.
	 */
	public void _doShowPsmEditor(ManagedData mo) {
		try {
			GuiUtil.invokeLater(jPsmEditor, "showPsm", new Object[] { mo });
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	/**
	 * Does nothing when the editor has no unsaved changes. Otherwise it asks Yes/No: Yes saves
	 * through the editor, and either answer then empties the editor with showPsm(null), so
	 * answering No discards the edits.
	 */
	public void checkPsmModifyAndClose() {
		if (!jPsmEditor.isModified()) {
			return;
		}
		String sMsg = "";
		ManagedData mo = jPsmEditor.getOriginalMO();
		if (mo != null) {
			sMsg = dfcutil.getString(PIMBase.getGUID(mo) + dfcutil.getString("has been modified") + ". ");
		}
		sMsg = sMsg + dfcutil.getString("Do you want to save?");
		int op = JOptionPane.showConfirmDialog(this, sMsg, dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION);
		if (op == JOptionPane.YES_OPTION) {
			jPsmEditor.OnSave();
		}
		jPsmEditor.showPsm(null);
	}

	/**
	 * Keeps the absolute path in the dock key; getCurrentFile rebuilds a File from that key. After
	 * setDfpMo, which stores the DFP RDN in the same key, getCurrentFile wraps that RDN instead of
	 * a path.
	 */
	public void setCurrentFile(File file) {
		getDockKey().setKey(file.getAbsolutePath());
		getDockKey().setName(file.getName() + (isModified() ? "*" : ""));
		getDockKey().setTooltip(file.getAbsolutePath());
	}

	public File getCurrentFile() {
		return new File(getDockKey().getKey());
	}

	public DFP getDFPattern() {
		return _dfPattern;
	}

	/**
	 * The dock key becomes the DFP RDN, which OnEvtDeleteDFP later passes to closeMainTabView. The
	 * name is reset to the plain DFP name, and updateTitle adds the mark back if undo is possible.
	 */
	public void setDfpMo(DFP dfp) {
		_dfPattern = dfp;
		getDockKey().setKey(dfp.getRDN());
		getDockKey().setName(_dfPattern.getName());
		updateTitle();
	}

	/**
	 * Fetches the cache in a wait dialog (server method getDfpCache), then clears and rebuilds the
	 * graph in one model update. Nodes are added without undo. A link is skipped when either end
	 * is missing from the loaded nodes or its creator returns null; a saved bend point becomes its
	 * only control point.
	 */
	public void showData(DFP dfPattern) throws Exception {
		setDfpMo(dfPattern);
		DFPCache cache = null;
		cache = (DFPCache) JWaitDialog.showWaitDialog(dfcutil.getString("Loading Data Flow Pattern") + " ... ",
				DFPatternPanel.this, dfcutil.getDfcIntf(), "getDfpCache", new Object[] { dfPattern.getRDN() });

		graph.removeAll();
		graph.getModel().beginUpdate();
		try {
			for (MOKey vmo : cache.getAllNodes()) {
				DFPCell cell = DFPNodeUtil.createCell(vmo);
				addCell(cell, true);
			}
			for (DfpLink link : cache.getLstLinks()) {
				DFPCell src = getCellByKey(link.getSrc());
				DFPCell dst = getCellByKey(link.getDst());
				if (src == null || dst == null) {
					continue;
				}
				DefaultCell linkCell = createNewLink(src, dst, link.isVirtual());
				if (linkCell == null) {
					continue;
				}
				if (link.getPt() != null) {
					ArrayList lstPts = new ArrayList();
					lstPts.add(new mxPoint(link.getPt().getX(), link.getPt().getY()));
					linkCell.getGeometry().setPoints(lstPts);
				}
				addCell(linkCell);
			}
		} finally {
			graph.getModel().endUpdate();
		}
		// The horizontal auto layout then places every node and clears link points again.
		// resetUndo makes the load itself non-undoable and clears the modified mark, and verify
		// results are fetched in the background.
		OnAutoLayout(false);
		graph.refreshUI();
		resetUndo();
		updateVerifyRsLater();
	}

	/**
	 * Delegates to the virtual or the solid creator. Either may return null, and each caller of
	 * this method skips the link in that case.
	 */
	public DefaultLink createNewLink(DefaultCell src, DefaultCell dst, boolean isVirtual) {
		if (isVirtual) {
			return vlinkCreater.createNewLink(src, dst);
		} else {
			return linkCreater.createNewLink(src, dst);
		}
	}

	/**
	 * Copies each node's MOKey into a new cache and turns each link into a DfpLink from source RDN
	 * to target RDN, keeping only the first bend point (truncated to int) and, for DfpLinkCell
	 * links, the virtual flag. It throws if a PSMKey node that is not a DfpKey still has an ID of
	 * zero or below; doSave runs autoSaveNew first to replace such nodes.
	 */
	public DFPCache getDataFromGui(boolean isSave2Server) throws Exception {
		DFPCache newCache = new DFPCache();
		List<DFPCell> lstCells = getAllModelCells();
		for (DFPCell node : lstCells) {
			if (node == null || node.getValue() == null) {
				continue;
			}
			MOKey psm = node.getValue();
			if (psm instanceof PSMKey && DNParser.getID(psm.getRdn()) <= 0 && !(psm instanceof DfpKey)) {
				throw new Exception(
						dfcutil.getString("Some node is not saved. Please save it first") + " : " + psm.getName());
			}
			newCache.putNode(node.getValue());
		}
		List<DefaultLink> lstLinks = getAllLinks();
		for (DefaultLink link : lstLinks) {
			Point pt = null;
			if (!ToolUtilities.isObjectEmpty(link.getGeometry().getPoints())) {
				mxPoint firtPoint = link.getGeometry().getPoints().get(0);
				pt = new Point((int) firtPoint.getX(), (int) firtPoint.getY());
			}
			DfpLink dfpLink = new DfpLink(((DFPCell) link.getSource()).getRDN(), ((DFPCell) link.getTarget()).getRDN(),
					pt);
			if (link instanceof DfpLinkCell) {
				dfpLink.setVirtual(((DfpLinkCell) link).isVirtual());
			}
			newCache.getLstLinks().add(dfpLink);
		}
		return newCache;
	}

	/**
	 * Returns the RDN of each DFPCell linked into the node whose RDN is dstPsmRdn. A source linked
	 * twice appears twice, and an unknown RDN gives an empty list.
	 */
	public List<String> getSourceCells(String dstPsmRdn) {
		List<String> lstSrc = new ArrayList<String>();
		for (DefaultLink link : getAllLinks()) {
			if (link.getTarget() == null || !(link.getTarget() instanceof DFPCell)) {
				continue;
			}
			if (!ToolUtilities.isStringEqual(((DFPCell) link.getTarget()).getRDN(), dstPsmRdn)) {
				continue;
			}
			if (!(link.getSource() instanceof DFPCell)) {
				continue;
			}
			lstSrc.add(((DFPCell) link.getSource()).getRDN());
		}
		return lstSrc;
	}

	/**
	 * Keeps only DFPCell entries of the selection, dropping links; never returns null.
	 */
	public List<DFPCell> getSelectCells() {
		List<DFPCell> lst = new ArrayList<DFPCell>();
		Object[] objs = graph.getSelectionCells();
		if (objs == null) {
			return lst;
		}
		for (Object obj : objs) {
			if (obj == null || !(obj instanceof DFPCell)) {
				continue;
			}
			lst.add((DFPCell) obj);
		}
		return lst;
	}

	/**
	 * Scans every cell the model holds in the model map's order, so the result does not follow the
	 * on-screen layout.
	 */
	public List<DFPCell> getAllModelCells() {
		List<DFPCell> lst = new ArrayList<DFPCell>();
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		Iterator<Object> itCells = mapCells.values().iterator();
		while (itCells.hasNext()) {
			Object cell = itCells.next();
			if (!(cell instanceof DFPCell)) {
				continue;
			}
			lst.add((DFPCell) cell);
		}
		return lst;
	}

	/**
	 * Same scan as getAllModelCells, keeping the DefaultLink cells instead.
	 */
	public List<DefaultLink> getAllLinks() {
		List<DefaultLink> lst = new ArrayList<DefaultLink>();
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		Iterator<Object> itCells = mapCells.values().iterator();
		while (itCells.hasNext()) {
			Object cell = itCells.next();
			if (!(cell instanceof DefaultLink)) {
				continue;
			}
			lst.add((DefaultLink) cell);
		}
		return lst;
	}

	/**
	 * Null or empty input cancels. All matches are selected, and the view scrolls to the first,
	 * which findCells puts at the front when it is an exact key match or a full value match.
	 */
	public void OnBtnFindCells() {
		String sKey = JOptionPane.showInputDialog(this, dfcutil.getString("Input find key") + " : ");
		if (ToolUtilities.isStringEmpty(sKey)) {
			return;
		}
		List<DefaultCell> lstCells = findCells(sKey, true);
		if (ToolUtilities.isCollectionEmpty(lstCells)) {
			JOptionPane.showMessageDialog(this,
					dfcutil.getString("I'm so sorry. Can not find") + " : " + sKey);
			return;
		}
		graph.setSelectionCells(ToolUtilities.list2Array(lstCells));
		graphCmp.scrollCellToVisible(lstCells.get(0), true);
	}

	/**
	 * Called by graphCmp's change listener on every model change; defers updateTitle to the event
	 * thread by method name.
	 */
	public void OnChanged() {
		GuiUtil.invokeLater(this, "updateTitle", new Object[] {});
	}

	/**
	 * Modified means the undo stack has something to undo. Edits made while undo is paused do not
	 * count, and neither do edits undone back to an empty stack.
	 */
	public boolean isModified() {
		return getUndoManager().canUndo();
	}

	/**
	 * Blocks the caller until updateTitle has run on the event thread.
	 */
	public void updateTitleLater() throws Exception {
		GuiUtil.invokeAndWait(this, "updateTitle", null);
	}

	/**
	 * Adds or removes one trailing asterisk on the dock name: 'Orders' becomes 'Orders*' while
	 * undo is possible and returns to 'Orders' when it is not. An existing asterisk is never
	 * doubled.
	 */
	public void updateTitle() {
		boolean blChanged = isModified();
		String sCurName = getDockName();
		if (ToolUtilities.isStringEmpty(sCurName)) {
			sCurName = "";
		}
		if (blChanged == true) {
			if (!sCurName.endsWith("*")) {
				getDockKey().setName(sCurName + "*");
			}
		} else {
			if (sCurName.endsWith("*")) {
				getDockKey().setName(sCurName.substring(0, sCurName.length() - 1));
			}
		}
		
	}

	/**
	 * Empties the undo history and leaves undo paused, so from now on only edits wrapped in
	 * resumeUndoMonitor are recorded; then refreshes the title.
	 */
	public void resetUndo() {
		getUndoManager().clear();
		pauseUndoMonitor();
		updateTitle();
	}

	/**
	 * A cell's key must equal sKey (flMatchKey is only 1 or -1), while its value string is scored
	 * by getStringMatchRate. A key match or a rate of 1 puts the cell at the front; any other
	 * positive rate appends it; cells with neither are left out. Searching 'A1' puts a cell keyed
	 * 'A1' first.
	 */
	public List<DefaultCell> findCells(String sKey, boolean blIgnoreCase) {
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		List<DefaultCell> cells = new ArrayList<DefaultCell>();
		Iterator it = mapCells.values().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if ((obj == null || (!(obj instanceof DefaultCell)))) {
				continue;
			}
			DefaultCell cell = (DefaultCell) obj;
			String sCellKey = cell.getKey();
			String sCellValue = ToolUtilities.getString(cell.getValue(), null);
			float flMatchKey = ToolUtilities.isStringEqual(sKey, sCellKey, blIgnoreCase) ? 1 : -1;
			float flMatchValue = ToolUtilities.getStringMatchRate(sKey, sCellValue, blIgnoreCase);
			if (flMatchKey == 1 || flMatchValue == 1) {
				cells.add(0, (DefaultCell) obj);
			} else if (flMatchKey > 0 || flMatchValue > 0) {
				cells.add((DefaultCell) obj);
			}
		}
		return cells;
	}

	public DFPCell findCell(String sName) {
		return findCell(sName, false);
	}

	/**
	 * Returns the first DFPCell whose name equals sName in the model map's order; with duplicate
	 * names, that order decides which one is returned.
	 */
	public DFPCell findCell(String sName, boolean blIgnoreCase) {
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		Iterator it = mapCells.values().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if ((obj == null || (!(obj instanceof DFPCell)))) {
				continue;
			}
			DFPCell cell = (DFPCell) obj;
			String sCellName = cell.getName();
			if (ToolUtilities.isStringEqual(sCellName, sName, blIgnoreCase)) {
				return (DFPCell) obj;
			}
		}
		return null;
	}

	/**
	 * Looks the key up in the model's key index; a key that maps to a link or any other
	 * non-DFPCell gives null, as an unknown key does.
	 */
	public DFPCell getCellByKey(String sKey) {
		Object obj = graph.getModel().getCellByKey(sKey);
		return (obj instanceof DFPCell) ? (DFPCell) obj : null;
	}

	/**
	 * Direction matters: a link from B to A is not found by findLink(A, B). OnBatchCreateLink uses
	 * the result to avoid adding a second link between the same pair.
	 */
	public List<DefaultLink> findLink(String srcKey, String dstKey) {
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		List<DefaultLink> cells = new ArrayList<DefaultLink>();
		Iterator it = mapCells.values().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if ((obj == null || (!(obj instanceof DefaultLink)))) {
				continue;
			}
			DefaultLink cell = (DefaultLink) obj;
			if (!ToolUtilities.isStringEqual(cell.getSourceKey(), srcKey)) {
				continue;
			}
			if (ToolUtilities.isStringEqual(cell.getTargetKey(), dstKey)) {
				cells.add(cell);
			}
		}
		return cells;
	}

	public mxUndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * Same effect as resetUndo without the title refresh, and does nothing when undoManager has
	 * not been created yet.
	 */
	public synchronized void resetUndoManager() {
		if (undoManager != null) {
			undoManager.clear();
			pauseUndoMonitor();
		}
	}

	/**
	 * The three flag accessors synchronize on the panel, so the flag's reads and writes are seen
	 * consistently across threads.
	 */
	protected synchronized boolean isPausedUndoMonitor() {
		return blPauseUndoListener;
	}

	protected synchronized void resumeUndoMonitor() {
		blPauseUndoListener = false;
	}

	/**
	 * Every resume must be paired with this call in a finally block, as the add, remove and link
	 * helpers do; otherwise all later edits, including plain mouse moves, would be recorded.
	 */
	protected synchronized void pauseUndoMonitor() {
		blPauseUndoListener = true;
	}

	/**
	 * Tests source identity for most buttons and compares action commands for those made by
	 * createToolButton. The two link toggles turn each other off, so only one drawing mode is
	 * active. Any Throwable is shown in a dialog instead of reaching Swing.
	 */
	public void actionPerformed(ActionEvent e) {

		try {

			if (e.getSource() == jBtn_NewPSM) {
				OnNewPSM();
			} else if (e.getSource() == jBtn_ImportPSM) {
				OnBtnImportPSM();
			} else if (e.getSource() == jBtn_CreatePsmInstance) {
				OnBtnCreatePsmInstance();
			} else if (e.getSource() == jBtn_ReferencePSM) {
				OnBtnReferencePSM();
			} else if (e.getSource() == jBtn_ReferenceDFP) {
				OnBtnReferenceDFP();
			} else if (e.getSource() == jBtn_MirrorPSM) {
				OnBtnMirrorPsm();
			} else if (e.getSource() == jBtn_CreateDerivedPSM) {
				OnBtnDerivedPSM();
			} else if (e.getSource() == jBtn_Map2Schedule) {
				OnMap2Flow();
			}

			else if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_SAVE", true) == 0) {
				OnBtnSave();
			} else if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_REFRESH", true) == 0) {
				OnBtnRefresh();
			} else if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_SELECT_ON_TREE", true) == 0) {
				SvGuiUtil.selectDfpOnTree(_dfPattern.getRDN());
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_search", true) == 0) {
				OnBtnFindCells();
			} else if (e.getSource() == jBtn_AutoLayoutV) {
				OnAutoLayout(true);
			} else if (e.getSource() == jBtn_AutoLayoutH) {
				OnAutoLayout(false);
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_all", true) == 0) {
				// Zoom steps by 0.1 per click. Zooming out stops at 0.1, so from 0.15 it goes to
				// 0.1, not 0.05; zooming in has no upper bound.
				graph.getView().setScale(1);
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_in", true) == 0) {
				graph.getView().setScale(graph.getView().getScale() + 0.1);
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_out", true) == 0) {
				graph.getView().setScale(Math.max(0.1, graph.getView().getScale() - 0.1));
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_all", true) == 0) {
				graph.getView().setScale(1);
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_in", true) == 0) {
				graph.getView().setScale(graph.getView().getScale() + 0.1);
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_out", true) == 0) {
				graph.getView().setScale(Math.max(0.1, graph.getView().getScale() - 0.1));
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_undo", true) == 0) {
				// Unlike the keyboard shortcuts, the buttons refresh the title synchronously after
				// undo and redo.
				getUndoManager().undo();
				updateTitleLater();
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_redo", true) == 0) {
				getUndoManager().redo();
				updateTitleLater();
			} else if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_EDITOR_ADD_LINK", true) == 0) {
				// Turning the solid-link toggle on starts solid drawing and ends virtual drawing;
				// turning it off only ends solid drawing.
				if (e.getSource() instanceof JToggleButton) {
					JToggleButton btn = (JToggleButton) e.getSource();
					if (btn.isSelected()) {
						linkCreater.beginAddLink();
						vlinkCreater.endAddLink(true);
					} else {
						linkCreater.endAddLink(true);
					}
				}
			} else if (e.getSource() == jBtn_AddVLink) {
				if (jBtn_AddVLink.isSelected()) {
					vlinkCreater.beginAddLink();
					linkCreater.endAddLink(true);
				} else {
					vlinkCreater.endAddLink(true);
				}
			} else if (e.getSource() == jBtn_BatchLinkGrid) {
				OnToggleBatchLinkTool();
			} else if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_EDITOR_DELETE", true) == 0) {
				onBtnDelete();
			} else if (e.getSource() == jMItem_EditAsPSM) {
				OnEditAsPSM();
			} else if (e.getSource() == jBtn_BindFlow) {
				OnSelectBindFlow();
			} else if (e.getSource() == jBtn_BatchLink) {
				OnBatchCreateLink(false);
			} else if (e.getSource() == jBtn_BatchVLink) {
				OnBatchCreateLink(true);
			} else if (e.getSource() == jBtn_DeleteAllLink) {
				OnDeleteAllLinks();
			} else if (e.getSource() == jBtn_SaveAndConfig) {
				OnSaveAndConfigMeta();
			} else if (e.getSource() == jBtn_VerifyMeta) {
				OnVerifyMeta();
			} else if (e.getSource() == jBtn_Start) {
				OnStart();
			} else if (e.getSource() == jBtn_Stop) {
				OnStop();
			} else if (e.getSource() == jBtn_ClearAllErrorRunStatus) {
				resetAllErrorNodes(false);
			} else if (e.getSource() == jBtn_ClearAllRunStatus) {
				resetAllErrorNodes(true);
			} else if (e.getSource() == jBtn_SelectFlowOnTree) {
				OnSelectFlowOnTree();
			} else if (e.getSource() == jBtn_ConfigPoolSize) {
				OnBtnSetPoolSize();
			} else if (e.getSource() == jBtn_FlowContext) {
				OnFlowContext();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/**
	 * Turning the grid on cancels any link drawing and disables both link toggles; the batch
	 * buttons are visible only while it is on. The repaint makes paintBackground draw or remove
	 * the column stripes.
	 */
	public void OnToggleBatchLinkTool() {
		boolean on = jBtn_BatchLinkGrid.isSelected();
		if (on) {
			cancelLinkCreate();
		}
		jBtn_AddLink.setEnabled(!on);
		jBtn_AddVLink.setEnabled(!on);
		jBtn_BatchLink.setVisible(on);
		jBtn_BatchVLink.setVisible(on);
		jBtn_DeleteAllLink.setVisible(on);
		GuiUtil.repaintLater(DFPatternPanel.this);
	}

	/**
	 * Removes every DefaultLink in one undoable edit, so a single undo restores them all.
	 */
	public void OnDeleteAllLinks() {
		List<DefaultLink> allLinks = getAllLinks();
		if (ToolUtilities.isObjectEmpty(allLinks)) {
			return;
		}
		resumeUndoMonitor();
		graph.getModel().beginUpdate();
		try {
			Object[] links = ToolUtilities.list2Array(allLinks);
			graph.removeCells(links);
		} finally {
			graph.getModel().endUpdate();
			pauseUndoMonitor();
		}
	}

	/**
	 * Saves first without asking when there are unsaved edits, then generates the meta in a wait
	 * dialog through doGenerateDfpMeta by name, and finally reloads all verify results on the
	 * calling thread.
	 */
	public void OnSaveAndConfigMeta() throws Exception {
		if (isModified()) {
			OnBtnSave();
		}
		JWaitDialog.showWaitDialog(dfcutil.getString("Auto Config Meta"), DFPatternPanel.this, DFPatternPanel.this,
				"doGenerateDfpMeta", new Object[] { _dfPattern.getRDN() });
		_updateAllVerifyRs();
	}

	/**
	 * In Java debug mode the meta is generated in this process through CmpUtil; otherwise the
	 * server interface does it.
	 */
	public void doGenerateDfpMeta(String dfpRdn) throws Exception {
		if (CNClientUtil.isJavaDebug()) {
			CmpUtil.generateDfpMeta(dfpRdn);
		} else {
			dfcutil.getDfcIntf().generateDfpMeta(dfpRdn);
		}
	}

	/**
	 * With unsaved edits, the user must agree to save first; No or closing the dialog aborts.
	 * Verification runs on the server inside a wait dialog, and the results load in the
	 * background.
	 */
	public void OnVerifyMeta() throws Exception {
		if (isModified()) {
			if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Please save before do this."),
					dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION)) {
				return;
			}
			OnBtnSave();
		}
		JWaitDialog.showWaitDialog("", DFPatternPanel.this, dfcutil.getDfcIntf(), "verifyDfpMetaConfig",
				new Object[] { _dfPattern.getRDN(), true });
		updateVerifyRsLater();
	}

	/**
	 * Groups cells into columns by centre x divided by BatchLinkGap, then links each cell of a
	 * non-empty column to each cell of the next non-empty column. With centres at x 100, 400 and
	 * 420 (columns 0, 2 and 2), it adds links from the first cell to the other two. Links already
	 * present in the same direction are not duplicated, and the whole batch is one undoable edit.
	 */
	public void OnBatchCreateLink(boolean isVirtual) {
		List<DFPCell> allCells = getAllModelCells();
		int maxLayer = 0;
		Map<Integer, List<DFPCell>> layers = new TreeMap<Integer, List<DFPCell>>();
		for (DFPCell cell : allCells) {
			int x = cell.getCenterX();
			int layer = x / BatchLinkGap;
			List<DFPCell> oneLayer = layers.get(layer);
			if (oneLayer == null) {
				oneLayer = new ArrayList<DFPCell>();
				layers.put(layer, oneLayer);
			}
			oneLayer.add(cell);
			maxLayer = Math.max(maxLayer, layer);
		}

		resumeUndoMonitor();
		graph.getModel().beginUpdate();
		List<DFPCell> lastLayer = null;
		try {
			// The loop covers columns 0 to maxLayer. Centres at x -150 or less give a negative
			// column and are not visited, while x -149 truncates to column 0.
			for (int i = 0; i <= maxLayer; i++) {
				List<DFPCell> thisLayer = layers.get(i);
				if (ToolUtilities.isObjectEmpty(thisLayer)) {
					continue;
				}

				if (!ToolUtilities.isObjectEmpty(lastLayer)) {
					for (DFPCell srcCell : lastLayer) {
						for (DFPCell dstCell : thisLayer) {
							List exists = findLink(srcCell.getKey(), dstCell.getKey());
							if (!ToolUtilities.isObjectEmpty(exists)) {
								continue;
							}
							DefaultCell linkCell = createNewLink(srcCell, dstCell, isVirtual);
							if (linkCell == null) {
								continue;
							}
							((DefaultCell) linkCell).initCellStyle();
							graph.addCell(linkCell);
						}
					}
				}
				lastLayer = thisLayer;
			}
		} finally {
			graph.getModel().endUpdate();
			pauseUndoMonitor();
		}
	}

	/**
	 * Removes the selection as one undoable edit and returns when nothing is selected; JGraphX's
	 * removeCells also takes the edges attached to removed nodes.
	 */
	public void onBtnDelete() {
		Object[] objs = graph.getSelectionCells();
		if (objs == null || objs.length <= 0) {
			return;
		}
		removeCells(objs, false);
	}

	/**
	 * The one-argument form does not record undo. Server event handlers remove nodes this way, so
	 * deletions made elsewhere cannot be undone here.
	 */
	public void removeCells(Object[] cells) {
		removeCells(cells, true);
	}

	public void removeCells(Object[] cells, boolean ignoreUndo) {
		if (!ignoreUndo) {
			resumeUndoMonitor();
		}
		graph.getModel().beginUpdate();
		try {
			graph.removeCells(cells);
		} finally {
			graph.getModel().endUpdate();
			if (!ignoreUndo) {
				pauseUndoMonitor();
			}
		}
	}

	/**
	 * Acts on the selected cell. A DfpKey opens the nested DFP in its own editor with the same
	 * bound flow and selects it in the home tree; a PsmRefKey resolves to the PSM it points to;
	 * other values use the cached object or fetch it by RDN. A DFP result opens a DFP editor,
	 * anything else the PSM editor, and nothing found throws.
	 */
	public void OnDBClickCell(MouseEvent e) throws Exception {
		Object obj = graph.getSelectionCell();
		if (obj == null || !(obj instanceof DFPCell)) {
			return;
		}
		DFPCell cell = (DFPCell) obj;
		if (cell.getValue() instanceof DfpKey) {
			DFP dfp = (DFP) dfcutil.getDfcIntf().getMo(cell.getRDN());
			DFPatternOpener.openDfpEditor(dfp, getBindFlow());
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE, dfp.getRDN(), true);
		} else {
			ManagedData realPsm = null;
			if (cell.getValue() instanceof PsmRefKey) {
				PSMRef psmRef = (PSMRef) dfcutil.getDfcIntf().getMo(cell.getValue().getRdn());
				realPsm = dfcutil.getDfcIntf().getSimpleMo(psmRef.getRelatePSM(), false);
			} else {
				realPsm = cell.getRealMo();
				if (realPsm == null) {
					realPsm = dfcutil.getDfcIntf().getSimpleMo(cell.getData().getRdn(), false);
				}
			}
			if (realPsm == null) {
				throw new Exception(dfcutil.getString("PSM doesn't exist"));
			}
			if (realPsm instanceof DFP) {
				DFPatternOpener.openDfpEditor((DFP) realPsm, getBindFlow());
			} else {
				SvGuiUtil.openPSM(realPsm);
			}
		}
	}

	/**
	 * Opens the selected cell's object in the PSM editor even for a DFP node, unlike
	 * OnDBClickCell; the menu item appears only in debug mode.
	 */
	public void OnEditAsPSM() throws Exception {
		Object obj = graph.getSelectionCell();
		if (obj == null || !(obj instanceof DFPCell)) {
			return;
		}
		DFPCell cell = (DFPCell) obj;
		ManagedData realPsm = cell.getRealMo();
		if (realPsm == null) {
			realPsm = dfcutil.getDfcIntf().getSimpleMo(cell.getData().getRdn(), false);
		}
		if (realPsm == null) {
			throw new Exception(dfcutil.getString("PSM doesn't exist"));
		}
		SvGuiUtil.openPSM(realPsm);

	}

	/**
	 * Uses the cell under the pointer rather than the selection, so right-clicking an unselected
	 * cell still opens its menu; the popup appears 10 pixels right of and below the pointer.
	 */
	public void OnRightClickCell(MouseEvent e) {
		Object cell = graph.getGraphComponent().getCellAt(e.getX(), e.getY());
		if (cell == null) {
			return;
		}
		if (cell instanceof DFPCell) {
			DFPCell coreCell = (DFPCell) cell;

			JPopupMenu jPop = new JPopupMenu();
			createRightClickMenu(jPop, coreCell);
			jPop.show(e.getComponent(), e.getX() + 10, e.getY() + 10);
		}
	}

	/**
	 * 创建右击某一个Cell时的弹出菜单，子类可进行扩展。
	 */
	public void createRightClickMenu(JPopupMenu jPop, DFPCell selCell) {
		// Subclasses may override this to add items. The run-status and agent items need a bound
		// flow and are left out without one.
		if (ToolUtilities.isDebug()) {
			jPop.add(jMItem_EditAsPSM);
		}
		if (getBindFlow() == null) {
			return;
		}
		createRMenu_ResetRunStatus(jPop, selCell);
		createRMenu_ChangeAgent(jPop);
	}

	/**
	 * The clicked cell's RDN is stored as the action command, but the handler acts on the whole
	 * current selection.
	 */
	public void createRMenu_ResetRunStatus(JPopupMenu jPop, final DFPCell selCell) {
		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Reset Run Status"),
				GuiResource.getIcon("dfc/clear_16.png"));
		jMenu_ResetStatus.setActionCommand(selCell.getRDN());
		jMenu_ResetStatus.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				DCoreRoot flow = getBindFlow();
				if (flow == null) {
					return;
				}
				// lstRdn is shared across iterations, so each resetRunStatus call receives the
				// pools of every cell handled so far. A failure in either call is shown, and the
				// loop goes on with the next cell.
				List<String> lstRdn = new ArrayList<String>();
				List<DFPCell> selCells = getSelectCells();
				for (DFPCell cell : selCells) {
					if (cell == null || !(cell instanceof DFPCell)) {
						continue;
					}
					try {
						lstRdn.addAll(dfcutil.getDfcIntf().getCorePoolWithDFP(flow.getRDN(), cell.getValue(), true));
					} catch (Exception exp) {
						DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
					}
					try {
						dfcutil.getDfcIntf().resetRunStatus(flow, lstRdn);
					} catch (Exception exp) {
						DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
					}
				}
			}
		});
		jPop.add(jMenu_ResetStatus);
	}

	/**
	 * Only users with the SET_AGENT_OF_NODE privilege get this item. The agent picker is filtered
	 * by flow type; a null result means cancel, otherwise changeAgent runs in a wait dialog by
	 * method name.
	 */
	public void createRMenu_ChangeAgent(JPopupMenu jPop) {
		if (!smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE")) {
			return;
		}
		JUserMenuItem jMenu_ResetStatus = new JUserMenuItem(dfcutil.getString("Allocate Agent"),
				GuiResource.getIcon("dfc/deamon.png"));
		jMenu_ResetStatus.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				DCoreRoot flow = getBindFlow();
				if (flow == null) {
					return;
				}
				try {
					List<String> agts = JAgentSelectPanel.showPop(CNClientUtil.getTopoWindow(), flow.getFlowType(),
							null);
					if (agts == null) {
						return;
					}
					JWaitDialog.showWaitDialog(dfcutil.getString("Allocate Agent"), CNClientUtil.getTopoWindow(),
							DFPatternPanel.this, "changeAgent", new Object[] { agts });
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
					return;
				}
			}
		});
		jPop.add(jMenu_ResetStatus);
	}

	/**
	 * Collects the pool RDNs of every selected cell, then assigns the agents pool by pool, using
	 * the EFlow call for EFlowMo flows. Failures are gathered into one MultipleException that is
	 * raised after all pools were tried; a failed pool lookup aborts before any agent changes. The
	 * error is shown, and the cursor is always restored.
	 */
	public void changeAgent(List<String> agentNames) {
		DCoreRoot flow = getBindFlow();
		if (flow == null) {
			return;
		}
		List<DFPCell> selCells = getSelectCells();
		if (ToolUtilities.isObjectEmpty(selCells)) {
			return;
		}
		List<String> lstRdn = new ArrayList<String>();

		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			for (DFPCell cell : selCells) {
				lstRdn.addAll(dfcutil.getDfcIntf().getCorePoolWithDFP(flow.getRDN(), cell.getValue(), true));
			}
			MultipleException exp = new MultipleException(dfcutil.getString("Some nodes failed to set priority"));
			for (String poolRdn : lstRdn) {
				try {
					if (flow instanceof EFlowMo) {
						dfcutil.getDfcIntf().changeENodeAgent(poolRdn, agentNames);
					} else {
						dfcutil.getDfcIntf().changePoolAgent(poolRdn, agentNames);
					}
					
				} catch (Throwable err) {
					exp.addException(err);
				}
			}
			if (exp.hasChildException()) {
				throw exp;
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
			return;
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Defaults to not recording undo, as the server event handlers need.
	 */
	public void setCellValue(DFPCell cell, PSMKey vmo) {
		setCellValue(cell, vmo, true);
	}

	/**
	 * Replaces the value inside a model update, so listeners receive an mxValueChange, which the
	 * listener from initGraphOthers passes to OnCellValueChange.
	 */
	public void setCellValue(DFPCell cell, MOKey vmo, final boolean ignoreUndo) {
		if (!ignoreUndo) {
			resumeUndoMonitor();
		}
		mxGraphModel model = (mxGraphModel) graph.getModel();
		model.beginUpdate();
		try {
			graph.getModel().setValue(cell, vmo);
		} finally {
			model.endUpdate();
			if (!ignoreUndo) {
				pauseUndoMonitor();
			}
		}
	}

	public void removeCell(Object cell, final boolean ignoreUndo) {
		removeCells(new Object[] { cell }, ignoreUndo);
	}

	/**
	 * Receives each mxValueChange found by the listener in initGraphOthers; a non-DFPCell returns
	 * at once.
	 */
	public void OnCellValueChange(mxValueChange evt) {
		Object oCell = evt.getCell();
		if (oCell == null || !(oCell instanceof DFPCell)) {
			return;
		}
	}

	/**
	 * Feeds cells and links to draw2d's DirectedGraphLayout and moves each cell to its computed
	 * place in one model update, without touching the undo pause flag. The layout ranks nodes top
	 * to bottom. For the horizontal case each node's width and height are swapped going in, and x
	 * and y are swapped coming out, so the ranks run left to right.
	 */
	public void OnAutoLayout(boolean isVertical) {
		List<DFPCell> lstCells = getAllModelCells();
		List<DefaultLink> lstLinks = getAllLinks();

		Map<String, Node> mapNodes = new TreeMap<String, Node>();
		org.eclipse.draw2d.graph.DirectedGraph graph2d = new org.eclipse.draw2d.graph.DirectedGraph();
		for (DFPCell cell : lstCells) {
			org.eclipse.draw2d.graph.Node nd = new org.eclipse.draw2d.graph.Node(cell);
			// Layout width is the cell width plus the wider of cell and label, clamped to 80..140:
			// a 40 px cell with a 200 px label gives 240, cut to 140; a 30 px cell with a 10 px
			// label gives 60, raised to 80. Height adds 12 px. These sizes only space the layout,
			// and cells keep their own size.
			int txtWidth = GuiUtil.getTextWidth(cell.getCellLabel(), false);
			int cellWidth = cell.getWidth() + Math.max(cell.getWidth(), txtWidth);
			cellWidth = Math.min(cellWidth, 140);
			cellWidth = Math.max(cellWidth, 80);
			int cellHeight = cell.getHeight() + 12;
			nd.x = 0;
			nd.y = 0;
			nd.width = isVertical ? cellWidth : cellHeight;
			nd.height = isVertical ? cellHeight : cellWidth;
			graph2d.nodes.add(nd);
			mapNodes.put(cell.getKey(), nd);
		}

		// A link whose ends are not both layout nodes is left out of the layout graph.
		for (DefaultLink link : lstLinks) {
			org.eclipse.draw2d.graph.Node src = mapNodes.get(link.getSourceKey());
			org.eclipse.draw2d.graph.Node dst = mapNodes.get(link.getTargetKey());
			if (src == null || dst == null) {
				continue;
			}
			graph2d.edges.add(new org.eclipse.draw2d.graph.Edge(src, dst));
		}

		org.eclipse.draw2d.graph.DirectedGraphLayout layout = new org.eclipse.draw2d.graph.DirectedGraphLayout();
		layout.visit(graph2d);

		graph.getModel().beginUpdate();
		try {
			// Each link loses its bend points and is restyled for the chosen direction before
			// being passed to addCell again inside this update.
			for (DefaultLink link : lstLinks) {
				if (link.getGeometry() != null && link.getGeometry().getPoints() != null) {
					link.getGeometry().getPoints().clear();
				}
				link.initCellStyle(isVertical);
				addCell(link);
			}
			// offsetX shifts every node right so that none starts left of 0. A node at x 20 with
			// width 100 has left edge 20-50=-30, giving offsetX 30; the largest such shift is
			// applied to all nodes.
			int offsetX = 0;
			for (Iterator it = graph2d.nodes.iterator(); it.hasNext();) {
				org.eclipse.draw2d.graph.Node nd = (org.eclipse.draw2d.graph.Node) it.next();
				int x = isVertical ? nd.x : nd.y;
				int w = isVertical ? nd.width : nd.height;
				int left = x - w / 2;
				if (left < 0) {
					offsetX = Math.max(offsetX, -1 * left);
				}
			}
			for (Iterator it = graph2d.nodes.iterator(); it.hasNext();) {
				org.eclipse.draw2d.graph.Node nd = (org.eclipse.draw2d.graph.Node) it.next();

				int x = isVertical ? nd.x : nd.y;
				int y = isVertical ? nd.y : nd.x;
				// moveCells takes deltas, so each cell moves by its target position minus its
				// current geometry position.
				double oX = ((mxCell) nd.data).getGeometry().getX();
				double oY = ((mxCell) nd.data).getGeometry().getY();
				graph.moveCells(new Object[] { nd.data }, x - oX + offsetX, y - oY);
			}
		} finally {
			graph.getModel().endUpdate();
		}
	}

	/**
	 * Static, so copy and paste work across every DFPatternPanel instance; access goes through the
	 * synchronized static methods.
	 */
	static List _copyClipBoard = new ArrayList();

	/**
	 * Stores the caller's list itself, while getCopyObjects returns a fresh copy each time.
	 */
	public synchronized static void setCopyObjects(List objs) {
		_copyClipBoard = objs;
	}

	public synchronized static List getCopyObjects() {
		return new ArrayList(_copyClipBoard);
	}

	public synchronized static void clearCopyObjects() {
		_copyClipBoard.clear();
	}

	/**
	 * Clones each selected mxCell and sets the clone's source and target to the original ends,
	 * which OnPastePressed reads to rebuild links by RDN. The previous clipboard is replaced even
	 * when the selection holds no mxCell.
	 */
	public void OnCopyPressed() {
		Object[] objs = graph.getSelectionCells();
		if (ToolUtilities.isObjectEmpty(objs)) {
			return;
		}
		try {
			List lstSel = new ArrayList();
			for (Object obj : objs) {
				if (obj instanceof mxCell) {
					mxCell copy = (mxCell) ((mxCell) obj).clone();
					copy.setSource(((mxCell) obj).getSource());
					copy.setTarget(((mxCell) obj).getTarget());
					lstSel.add(copy);
				}
			}
			setCopyObjects(lstSel);
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/**
	 * Sends the copied node keys and links to the server's copy2DFP in a wait dialog and adds what
	 * comes back. Each MOKey becomes a new selected cell, placed at the copied position when its
	 * map key equals the copied cell's RDN. Each DfpLink becomes a link between the cells found by
	 * its src and dst keys, all in one model update.
	 */
	public void OnPastePressed() {
		List lstCopies = getCopyObjects();
		if (ToolUtilities.isObjectEmpty(lstCopies)) {
			return;
		}
		Map<String, Point> mapPos = new TreeMap<String, Point>();
		List<MOKey> lstMos = new ArrayList<MOKey>();
		List<DfpLink> lstLinks = new ArrayList<DfpLink>();
		for (Object obj : lstCopies) {
			if (obj instanceof DFPCell) {
				DFPCell cell = (DFPCell) obj;
				if (cell.getGeometry() != null) {
					mapPos.put(cell.getValue().getRdn(),
							new Point((int) cell.getGeometry().getX(), (int) cell.getGeometry().getY()));
				}
				lstMos.add(cell.getValue());
			} else if (obj instanceof DefaultLink) {
				// A copied link's ends are read through the MOKey values of the source and target
				// that OnCopyPressed set on the clone.
				String src = ((MOKey) ((DefaultLink) obj).getSource().getValue()).getRdn();
				String dst = ((MOKey) ((DefaultLink) obj).getTarget().getValue()).getRdn();
				lstLinks.add(new DfpLink(src, dst));
			}
		}
		try {
			Map<String, Object> mapData = (Map) JWaitDialog.showWaitDialog(dfcutil.getString("Copy Nodes"), this,
					dfcutil.getDfcIntf(), "copy2DFP", new Object[] { lstMos, lstLinks, _dfPattern });
			graph.clearSelection();
			graph.getModel().beginUpdate();
			try {
				for (Map.Entry<String, Object> entry : mapData.entrySet()) {
					if (entry.getValue() instanceof MOKey) {
						DFPCell cell = DFPNodeUtil.createCell((MOKey) entry.getValue());
						Point pt = mapPos.get(entry.getKey());
						if (pt != null) {
							cell.setGeometry(new mxGeometry(pt.getX(), pt.getY(), cell.getWidth(), cell.getHeight()));
						}
						graph.addCell(cell);
						graph.addSelectionCell(cell);
					}
				}
				for (Object obj : mapData.values()) {
					if (obj instanceof DfpLink) {
						DfpLink link = (DfpLink) obj;
						DFPCell existSrc = getCellByKey(link.getSrc());
						DFPCell existDst = getCellByKey(link.getDst());
						DefaultCell linkCell = null;
						if (link.isVirtual()) {
							linkCell = vlinkCreater.createNewLink(existSrc, existDst);
						} else {
							linkCell = linkCreater.createNewLink(existSrc, existDst);
						}
						graph.addCell(linkCell);
						graph.addSelectionCell(linkCell);
					}
				}
			} finally {
				graph.getModel().endUpdate();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
			return;
		}

	}

	/**
	 * Matches pasted nodes to existing ones by name: a name already in the graph selects the
	 * existing cell, and otherwise the pasted cell is styled and added as an undoable edit. Links
	 * are pasted afterwards by pasteLink, once both ends exist.
	 */
	public void pasteCells(List lstCells) {
		List lstSelecte = new ArrayList();
		List<DefaultLink> links = new ArrayList<DefaultLink>();
		for (Object obj : lstCells) {
			if (!(obj instanceof DefaultCell)) {
				continue;
			}
			DefaultCell cell = (DefaultCell) obj;
			if (obj instanceof DefaultLink) {
				links.add((DefaultLink) obj);
			}
			if (!(obj instanceof DFPCell)) {
				continue;
			}
			DFPCell coreCell = (DFPCell) obj;
			DFPCell existCell = findCell(coreCell.getName());
			if (existCell == null) {
				coreCell.initCellStyle();
				addCell(coreCell, false);
				lstSelecte.add(coreCell);
			} else {
				lstSelecte.add(existCell);
			}

		}
		graph.setSelectionCells(ToolUtilities.list2Array(lstSelecte));
		pasteLink(links);

	}

	/**
	 * 在Cell粘贴结束后，进行链接粘贴。 如果当前Graph没有与源链接中的SrcCell和DstCell同名的Cell，
	 * 则不创建对应的链接。
	 * 
	 * @param links
	 */
	public void pasteLink(List<DefaultLink> links) {
		// Each copied link becomes a solid link between the cells that now carry the same names,
		// recorded for undo; a link whose copied ends are not both DFPCell is skipped.
		for (DefaultLink link : links) {
			Object srcCell = link.getSource();
			Object dstCell = link.getTarget();
			if (srcCell == null || !(srcCell instanceof DFPCell) || dstCell == null || !(dstCell instanceof DFPCell)) {
				continue;
			}

			DFPCell existSrc = findCell(((DFPCell) srcCell).getName());
			DFPCell existDst = findCell(((DFPCell) dstCell).getName());
			if (existSrc == null || existDst == null) {
				continue;
			}

			DefaultLink newLink = createNewLink(existSrc, existDst, false);
			if (newLink == null) {
				continue;
			}

			newLink.initCellStyle();
			addEdge(newLink, existSrc, existDst, false);
		}
	}

	/**
	 * Creates the PSM object only on the client. It gets the typed name as GUID, a negative random
	 * ID and this DFP as parent, and is wrapped as a new-PSM cache key; the ID check in
	 * autoSaveNew then creates it on the server at the next save. An empty name still creates a
	 * node, and only Cancel (null) stops.
	 */
	public void OnNewPSM() {
		try {
			Model basicModel = showSelectPIM(jBtn_NewPSM, dfcutil.getString("Select Basic Model"));
			if (basicModel == null) {
				return;
			}
			String sName = JOptionPane.showInputDialog(this, dfcutil.getString("Input Name"));
			if (sName == null) {
				return;
			}
			ManagedData psm = dfcutil.getDfcIntf().newMoByModel(basicModel.getRDN());
			PIMBase.setGUID(psm, sName);
			psm.setID(-1l * ToolUtilities.allocRandomID());
			PIMBase.setParentDFP(psm, getDFPattern().getRDN());
			DefaultCell lastCell = DFPNodeUtil.createCell(DFPNodeUtil.createNewPsm_CacheMo(psm));
			addCell(lastCell, false);
			// moveCells shifts the new cell by the visible area's top-left plus 120 px, so it
			// appears inside the current view: with the view scrolled to (500, 300), it moves by
			// (620, 420).
			Rectangle rc = graphCmp.getGraphControl().getVisibleRect();
			graph.moveCells(new Object[] { lastCell }, rc.getX() + 120, rc.getY() + 120);
			graph.refreshUI();
		} catch (Exception exp) {
			DetailErrorMsg.showError(DFPatternPanel.this, exp);
		}
	}

	/**
	 * Shows an undecorated model picker just below cmp and returns the chosen Model, or null on
	 * cancel or when the selected tree node is not a Model.
	 */
	public Model showSelectPIM(Component cmp, String title) throws Exception {
		ModelSelectView selView = new ModelSelectView();
		selView.OnRefreshAll();
		selView.setBorder(BorderFactory.createLineBorder(Color.gray));
		JSimpleDialog dlg = GuiUtil.createSimpleDialog(selView, DFPatternPanel.this, dfcutil.getInstance(), true);
		dlg.setTitle(title);
		dlg.setPreferredSize(new Dimension(340, 400));
		GuiUtil.setDialogUndecorated(dlg, true);
		dlg.pack();
		java.awt.Point pt = cmp.getLocationOnScreen();
		dlg.setLocation(pt.x, pt.y + cmp.getHeight());
		if (!dlg.showModel(true)) {
			return null;
		}
		ModelNode modelNode = selView.getSelectedNode();
		if (modelNode != null && modelNode.mo instanceof Model) {
			Model basicModel = (Model) modelNode.mo;
			return basicModel;
		}
		return null;
	}

	/**
	 * The filter dialog lists only models whose RDN is the chosen basic model or one returned by
	 * getAllBasicModel for it. For each selected PSM, a new object of the basic model is reset and
	 * given a negative random ID, this DFP as parent, a bracketed GUID from the source and the
	 * source as template. It is then created on the server and added as an undoable node.
	 */
	public void OnBtnDerivedPSM() throws Exception {
		Model basicModel = showSelectPIM(jBtn_CreateDerivedPSM, dfcutil.getString("Select Basic Model"));
		if (basicModel == null) {
			return;
		}
		final Set<String> visibleModel = dfcutil.getDfcIntf().getAllBasicModel(basicModel.getRDN());
		visibleModel.add(basicModel.getRDN());
		PsmFilterSettingPanel filterPanel = new PsmFilterSettingPanel() {
			public void jbInit() {
				super.jbInit();
				GuiUtil.expandTreeLater(jPimTree.getTree(), null, -1);
			};

			public boolean isModelVisible(Model mo) {
				return visibleModel.contains(mo.getRDN());
			}
		};
		filterPanel.showData(null);
		JSimpleDialog dlg = GuiUtil.createSimpleDialog(filterPanel, DFPatternPanel.this, dfcutil.getInstance(), false);
		dlg.setTitle(dfcutil.getString(dfcutil.getString("Select Inherit PDR")));
		if (!dlg.showModel()) {
			return;
		}
		List<String> rdns = null;
		int i = 0;
		rdns = new ArrayList<String>();
		Set<PsmSimpleObject> setData = new TreeSet<PsmSimpleObject>();
		setData = filterPanel.getDataFromUI();
		for (PsmSimpleObject psm : setData) {

			ManagedData psmMo = (ManagedData) dfcutil.getDfcIntf().getMo(psm.getRDN());
			ManagedData psmIns = (ManagedData) dfcutil.getDfcIntf().newMoByModel(basicModel.getRDN());
			PIMBase.resetPsmInstance(psmIns);
			// Each selected item is created and added before the next one, so a failure stops the
			// loop with earlier nodes already on the server and in the graph.
			long rdmID = ToolUtilities.randomInt(4);
			psmIns.setID(-1l * rdmID);
			PIMBase.setParentDFP(psmIns, _dfPattern.getRDN());
			PIMBase.setGUID(psmIns, dfcutil.generatePsmGUID(PIMBase.getGUID(psmMo), "[", "]"));
			PIMBase.setTmpltID(psmIns, psmMo.getRDN());
			psmIns = (ManagedData) dfcutil.getDfcIntf().createMo(psmIns);

			DefaultCell cell = DFPNodeUtil.createCell(DFPNodeUtil.createPsmKey(psmIns));
			addCell(cell, false);
			Rectangle rc = graphCmp.getGraphControl().getVisibleRect();
			graph.moveCells(new Object[] { cell }, rc.getX() + 120, rc.getY() + 120);
			graph.refreshUI();
		}

	}

	/**
	 * The one-argument form does not record undo.
	 */
	public void addCell(Object cell) {
		addCell(cell, true);
	}

	/**
	 * With ignoreUndo false, the pause flag is lifted only for this single model update.
	 */
	public void addCell(Object cell, boolean ignoreUndo) {
		if (!ignoreUndo) {
			resumeUndoMonitor();
		}
		graph.getModel().beginUpdate();
		try {
			graph.addCell(cell);
		} finally {
			graph.getModel().endUpdate();
			if (!ignoreUndo) {
				pauseUndoMonitor();
			}
		}
	}

	public void addEdge(Object edge, Object source, Object target) {
		addEdge(edge, source, target, true);
	}

	/**
	 * Inserts the edge under the default parent and connects it to source and target.
	 */
	public void addEdge(Object edge, Object source, Object target, boolean ignoreUndo) {
		if (!ignoreUndo) {
			resumeUndoMonitor();
		}
		graph.getModel().beginUpdate();
		try {
			graph.addEdge(edge, graph.getDefaultParent(), source, target, null);
		} finally {
			graph.getModel().endUpdate();
			if (!ignoreUndo) {
				pauseUndoMonitor();
			}
		}
	}

	/**
	 * Reacts only when the event's first parameter is this panel and undo is possible, then saves
	 * on the event thread; it returns false in every case.
	 */
	public boolean OnGlobalKeyCtrlS(GuiEvent event) throws Exception {
		if (event.getParam(0) != this) {
			return false;
		}
		if (!isModified()) {
			return false;
		}
		GuiUtil.invokeLater(this, "OnBtnSave", null);
		return false;
	}

	/**
	 * Parameter 0 is a PSM RDN and parameter 1 its verify result list; a node not in this graph is
	 * ignored.
	 */
	public boolean OnPsmVerifyMeta(GuiEvent evt) {
		String psmRdn = evt.getString(0);
		DFPCell cell = getCellByKey(psmRdn);
		if (cell != null) {
			updateCellVerifyRs(cell, (List<CmpVerifyResult>) evt.getParam(1));
		}
		return false;
	}

	/**
	 * Runs doSave inside a wait dialog by method name.
	 */
	public void OnBtnSave() throws Exception {
		JWaitDialog.showWaitDialog(dfcutil.getString("Save Data Flow"), DFPatternPanel.this, DFPatternPanel.this,
				"doSave", null);
	}

	/**
	 * Order matters: link drawing ends, unsaved PSM nodes are created on the server so
	 * getDataFromGui finds no non-positive IDs, then the rebuilt cache is sent and the undo
	 * history is cleared, which drops the modified mark.
	 */
	public void doSave() throws Exception {
		cancelLinkCreate();
		autoSaveNew();
		DFPCache newCache = getDataFromGui(true);
		dfcutil.getDfcIntf().saveDFPattern(_dfPattern.getRDN(), newCache);
		resetUndo();
	}

	/**
	 * Creates on the server each PSMKey node whose RDN carries an ID of zero or below, then swaps
	 * the cell's value for the created object's key without undo. On the first failure it opens
	 * the object in the PSM editor and throws, naming the node; nodes handled before it stay
	 * created.
	 */
	public void autoSaveNew() throws Exception {
		List<DFPCell> lstCells = getAllModelCells();
		for (DFPCell node : lstCells) {
			if (node == null || node.getValue() == null) {
				continue;
			}
			MOKey psm = node.getValue();
			if (psm instanceof PSMKey && DNParser.getID(psm.getRdn()) <= 0) {
				ManagedData mo = (ManagedData) psm.getRealMo();
				try {
					mo = (ManagedData) dfcutil.getDfcIntf().createPSM(mo);
					setCellValue(node, DFPNodeUtil.createPsmKey(mo), true);
				} catch (Exception exp) {
					try {
						SvGuiUtil.openGuiPSM(mo, false);
					} catch (Exception exp1) {
						exp1.printStackTrace();
					}
					throw new Exception(
							dfcutil.getString("Failed to save node automatically") + " : " + psm.getName());
				}
			}
		}
	}

	/**
	 * Reloads the DFP from the server and rebuilds the graph, discarding unsaved edits and undo
	 * history without asking, then queues a status refresh.
	 */
	public void OnBtnRefresh() throws Exception {
		if (_dfPattern == null) {
			return;
		}
		cancelLinkCreate();
		DFP dfPattern = (DFP) dfcutil.getDfcIntf().getMo(_dfPattern.getRDN());
		showData(dfPattern);
		updateAllStauts();
	}

	/**
	 * Attached to every child by the constructor; when the panel is showing, gaining focus queues
	 * a status refresh.
	 */
	FocusAdapter _focuseLsnr = new FocusAdapter() {

		@Override
		public void focusGained(FocusEvent e) {
			if (!GuiUtil.isComponentShowing(DFPatternPanel.this)) {
				return;
			}
			try {
				updateAllStauts();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}

	};

	@Override
	public void initGuiEventLsnr() {
		// Removes this panel's earlier registrations first, so repeated calls do not double them.
		// Handlers are bound by method name, so renaming one of the On... methods stops its events
		// without any error.
		dfcutil.removeAllListenerOfComponent(this);
		dfcutil.addListener(AllGuiEvents.PSM_CREATE_NOTIFICATION, this, "OnEvtPSMCreated");
		dfcutil.addListener(AllGuiEvents.PSM_MODIFY_NOTIFICATION, this, "OnEvtPSMUpdated");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFP_MO_MODIFIED, this,
				"OnEvtModifiedDfpMo");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFP_MO_CREATED, this,
				"OnEvtCreatedDfpMo");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.PSM_REF_MODIFIED, this,
				"OnEvtModifiedPsmRef");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFP_DELETED, this, "OnEvtDeleteDFP");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFP_CHILD_NODE_DELETED, this,
				"OnEvtDfpChildNodeDeleted");
		dfcutil.addListener(AllGuiEvents.GLOBAL_KEY_EVENT_CTRL_S, this, "OnGlobalKeyCtrlS");
		dfcutil.addListener(AllGuiEvents.CMP_PSM_META_VERIFY, this, "OnPsmVerifyMeta");

	}

	/**
	 * Parameter 0 is the modified DFP's RDN and parameter 1 its parent's DN. For the DFP shown
	 * here, the view's title and key are refreshed; for a child DFP, that node's value is
	 * refreshed without undo. Failures are only printed.
	 */
	public void OnEvtModifiedDfpMo(GuiEvent evt) {
		String dfpRDN = evt.getString(0);
		String parentDFP = DNParser.getRDN(evt.getString(1));
		if (ToolUtilities.isStringEqual(dfpRDN, _dfPattern.getRDN())) {
			DFP newDfp;
			try {
				newDfp = (DFP) dfcutil.getDfcIntf().getMo(evt.getString(0));
				setDfpMo(newDfp);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		} else if (ToolUtilities.isStringEqual(parentDFP, _dfPattern.getRDN())) {
			try {
				DFPCell cell = getCellByKey(dfpRDN);
				if (cell == null) {
					return;
				}
				ManagedData dfpMo = (ManagedData) dfcutil.getDfcIntf().getMo(dfpRDN);
				setCellValue(cell, DFPNodeUtil.createDfpKey((DFP) dfpMo), true);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Adds a node for a newly created DFP whose parent is this one, unless such a node already
	 * exists; the addition is not recorded for undo.
	 */
	public void OnEvtCreatedDfpMo(GuiEvent evt) {
		String dfpRDN = evt.getString(0);
		String parentDFP = DNParser.getRDN(evt.getString(1));
		if (!ToolUtilities.isStringEqual(parentDFP, _dfPattern.getRDN())) { // not my parent dfp
			return;
		}
		DFPCell cell = getCellByKey(dfpRDN);
		if (cell != null) { // cell has exist
			return;
		}

		try {
			ManagedData mo = (ManagedData) dfcutil.getDfcIntf().getMo(dfpRDN);
			cell = DFPNodeUtil.createCell(DFPNodeUtil.createDfpKey((DFP) mo));
			addCell(cell, true);
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
		}
	}

	/**
	 * Renames the referenced node and sets the same value again, so the model fires a value change
	 * for the cell.
	 */
	public void OnEvtModifiedPsmRef(GuiEvent evt) {
		String dfpRDN = evt.getString(0);
		String dfpPDN = DNParser.getRDN(evt.getString(1));

		String newName = evt.getString(2);
		if (ToolUtilities.isStringEqual(dfpPDN, _dfPattern.getRDN())) {
			try {
				DFPCell cell = getCellByKey(dfpRDN);
				if (cell != null) {
					cell.getValue().setName(newName);
					setCellValue(cell, cell.getValue(), true);
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Parameter 0 names the parent DFP and parameter 1 the deleted child's DN; only events for
	 * this DFP remove the matching node, without undo.
	 */
	public void OnEvtDfpChildNodeDeleted(GuiEvent evt) {
		String dfpRDN = evt.getString(0);
		if (_dfPattern == null || !ToolUtilities.isStringEqual(_dfPattern.getRDN(), dfpRDN)) {
			return;
		}
		String childRDN = DNParser.getRDN(evt.getString(1));
		DFPCell cell = getCellByKey(childRDN);
		if (cell == null) {
			return;
		}
		removeCell(cell, true);
	}

	/**
	 * If the deleted DFP is the one shown, the tab keyed by it is closed; if it is a child of this
	 * DFP, its node is removed without undo.
	 */
	public void OnEvtDeleteDFP(GuiEvent evt) {
		String dfpRDN = evt.getString(0);
		String dfpPDN = DNParser.getRDN(evt.getString(1));
		if (ToolUtilities.isStringEqual(dfpRDN, _dfPattern.getRDN())) {
			SvGuiUtil.closeMainTabView(getDockKey().getKey());
		} else if (ToolUtilities.isStringEqual(dfpPDN, _dfPattern.getRDN())) {
			DFPCell cell = getCellByKey(dfpRDN);
			if (cell == null) {
				return;
			}
			removeCell(cell, true);
		}
	}

	/**
	 * Parameter 1 is the RDN the node had before creation and parameter 0 the created object. An
	 * empty old RDN, or no node with it, is ignored; otherwise the node's value becomes the
	 * created object's key.
	 */
	public void OnEvtPSMCreated(GuiEvent evt) {
		String orgRDN = evt.getString(1);
		if (ToolUtilities.isStringEmpty(orgRDN)) {
			return;
		}
		DFPCell cell = getCellByKey(orgRDN);
		if (cell == null) {
			return;
		}
		ManagedData psm = (ManagedData) evt.getParam(0);
		setCellValue(cell, DFPNodeUtil.createPsmKey(psm), true);
	}

	/**
	 * Only PSMs whose parent DFP is this one are applied.
	 */
	public void OnEvtPSMUpdated(GuiEvent evt) {
		ManagedData psm = (ManagedData) evt.getParam(0);
		if (_dfPattern == null || !ToolUtilities.isStringEqual(_dfPattern.getRDN(), PIMBase.getParentDFP(psm))) {
			return;
		}

		DFPCell cell = getCellByKey(psm.getRDN());
		if (cell == null) {
			return;
		}
		setCellValue(cell, DFPNodeUtil.createPsmKey(psm), true);
	}

	/**
	 * Works like OnBtnDerivedPSM, except that each new node is a clone of the selected PSM rather
	 * than a fresh object of a basic model.
	 */
	public void OnBtnCreatePsmInstance() throws Exception {
		cancelLinkCreate();
		PsmFilterSettingPanel filterPanel = new PsmFilterSettingPanel();
		filterPanel.showData(null);
		JSimpleDialog dlg = GuiUtil.createSimpleDialog(filterPanel, DFPatternPanel.this, dfcutil.getInstance(), false);
		if (!dlg.showModel()) {
			return;
		}
		List<String> rdns = null;
		int i = 0;
		rdns = new ArrayList<String>();
		Set<PsmSimpleObject> setData = new TreeSet<PsmSimpleObject>();
		setData = filterPanel.getDataFromUI();
		for (PsmSimpleObject psm : setData) {

			ManagedData psmMo = (ManagedData) dfcutil.getDfcIntf().getMo(psm.getRDN());
			ManagedData psmIns = (ManagedData) psmMo.clone();
			PIMBase.resetPsmInstance(psmIns);
			long rdmID = ToolUtilities.randomInt(4);
			psmIns.setID(-1l * rdmID);
			PIMBase.setParentDFP(psmIns, _dfPattern.getRDN());
			PIMBase.setGUID(psmIns, dfcutil.generatePsmGUID(PIMBase.getGUID(psmMo), "[", "]"));
			PIMBase.setTmpltID(psmIns, psmMo.getRDN());

			psmIns = (ManagedData) dfcutil.getDfcIntf().createMo(psmIns);

			DefaultCell cell = DFPNodeUtil.createCell(DFPNodeUtil.createPsmKey(psmIns));
			addCell(cell, false);
			Rectangle rc = graphCmp.getGraphControl().getVisibleRect();
			graph.moveCells(new Object[] { cell }, rc.getX() + 120, rc.getY() + 120);
			graph.refreshUI();

		}

	}

	/**
	 * Moves existing PSMs into this DFP after a warning that they cannot be moved out again. PSMs
	 * already here are skipped. A PSM owned by another DFP whose lookup succeeds is reported and
	 * skipped, while one whose owner lookup returns null is taken over. Each moved PSM is updated
	 * on the server and added as an undoable node.
	 */
	public void OnBtnImportPSM() throws Exception {
		cancelLinkCreate();
		if (0 != JOptionPane.showConfirmDialog(this,
				dfcutil.getString("PDR can not be moved out after import to this DFP") + "!",
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		PsmFilterSettingPanel filterPanel = new PsmFilterSettingPanel();
		filterPanel.showData(null);
		JSimpleDialog dlg = GuiUtil.createSimpleDialog(filterPanel, DFPatternPanel.this, dfcutil.getInstance(), false);
		if (!dlg.showModel()) {
			return;
		}
		List<String> rdns = null;
		int i = 0;
		rdns = new ArrayList<String>();
		Set<PsmSimpleObject> setData = new TreeSet<PsmSimpleObject>();
		setData = filterPanel.getDataFromUI();
		for (PsmSimpleObject psm : setData) {

			ManagedData psmMo = (ManagedData) dfcutil.getDfcIntf().getMo(psm.getRDN());
			String existParent = PIMBase.getParentDFP(psmMo);
			if (ToolUtilities.isStringEqual(existParent, _dfPattern.getRDN())) {
				continue;
			}
			// 如果原来驻留于某个PDR,则不能移动到这里
			if (!ToolUtilities.isStringEmpty(existParent)
					&& !ToolUtilities.isStringEqual(existParent, _dfPattern.getRDN())) {
				// 如果承载体已经不在了，则直接覆盖
				ManagedData mo = (ManagedData) dfcutil.getDfcIntf().getMo(existParent);
				if (mo != null) {
					JOptionPane.showMessageDialog(this,
							"'" + PIMBase.getGUID(psmMo) + "' " + dfcutil.getString("Object is already used by another one")
									+ " : " + mo.getName(),
							dfcutil.getString("Warning"), JOptionPane.WARNING_MESSAGE);
					continue;
				}
			}

			PIMBase.setParentDFP(psmMo, _dfPattern.getRDN());
			psmMo = (ManagedData) dfcutil.getDfcIntf().updatePSM(psmMo);

			DefaultCell cell = DFPNodeUtil.createCell(DFPNodeUtil.createPsmKey(psmMo));
			addCell(cell, false);
			Rectangle rc = graphCmp.getGraphControl().getVisibleRect();
			graph.moveCells(new Object[] { cell }, rc.getX() + 120, rc.getY() + 120);
			graph.refreshUI();

		}

	}

	/**
	 * Lets the user pick a DFP near the mouse (this DFP's RDN is passed to the picker) and adds a
	 * node for a server-created PSMRef to it; a null pick adds nothing.
	 */
	public void OnBtnReferenceDFP() throws Exception {
		cancelLinkCreate();
		Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();
		DFP selDfp = DfpTree.selectDfp(mousePt, _dfPattern.getRDN());
		if (selDfp == null) {
			return;
		}
		PSMRef dfpRef = dfcutil.getDfcIntf().createPsmRef(selDfp.getRDN(), _dfPattern.getRDN());
		DefaultCell cell = DFPNodeUtil.createCell(DFPNodeUtil.createPsmRefKey(dfpRef));
		addCell(cell, false);
		Rectangle rc = graphCmp.getGraphControl().getVisibleRect();
		graph.moveCells(new Object[] { cell }, rc.getX() + 120, rc.getY() + 120);
		graph.refreshUI();
	}

	/**
	 * Creates one PSMRef on the server for each selected PSM and adds each as an undoable node
	 * shifted into the visible area.
	 */
	public void OnBtnReferencePSM() throws Exception {
		cancelLinkCreate();
		PsmFilterSettingPanel filterPanel = new PsmFilterSettingPanel();
		filterPanel.showData(null);
		JSimpleDialog dlg = GuiUtil.createSimpleDialog(filterPanel, DFPatternPanel.this, dfcutil.getInstance(), false);
		if (!dlg.showModel()) {
			return;
		}
		List<String> rdns = null;
		int i = 0;
		rdns = new ArrayList<String>();
		Set<PsmSimpleObject> setData = new TreeSet<PsmSimpleObject>();
		setData = filterPanel.getDataFromUI();
		for (PsmSimpleObject psm : setData) {

			PSMRef psmRef = dfcutil.getDfcIntf().createPsmRef(psm.getRDN(), _dfPattern.getRDN());
			DefaultCell cell = DFPNodeUtil.createCell(DFPNodeUtil.createPsmRefKey(psmRef));
			addCell(cell, false);
			Rectangle rc = graphCmp.getGraphControl().getVisibleRect();
			graph.moveCells(new Object[] { cell }, rc.getX() + 120, rc.getY() + 120);
			graph.refreshUI();

		}

	}

	/**
	 * Creates a mirror on the server for each selected PSM and shows it as a PSMKey node.
	 */
	public void OnBtnMirrorPsm() throws Exception {
		cancelLinkCreate();
		PsmFilterSettingPanel filterPanel = new PsmFilterSettingPanel();
		filterPanel.showData(null);
		JSimpleDialog dlg = GuiUtil.createSimpleDialog(filterPanel, DFPatternPanel.this, dfcutil.getInstance(), false);
		if (!dlg.showModel()) {
			return;
		}
		List<String> rdns = null;
		int i = 0;
		rdns = new ArrayList<String>();
		Set<PsmSimpleObject> setData = new TreeSet<PsmSimpleObject>();
		setData = filterPanel.getDataFromUI();
		for (PsmSimpleObject psm : setData) {
			PsmMirror psmMrr = dfcutil.getDfcIntf().createPsmMirror(psm.getRDN(), _dfPattern.getRDN());
			DefaultCell cell = DFPNodeUtil.createCell(DFPNodeUtil.createPsmKey(psmMrr));
			addCell(cell, false);
			Rectangle rc = graphCmp.getGraphControl().getVisibleRect();
			graph.moveCells(new Object[] { cell }, rc.getX() + 120, rc.getY() + 120);
			graph.refreshUI();

		}

	}

	/**
	 * Links the original drop target to the imported cells through OnMoveTouch.
	 */
	public void OnAfterImportCells(Object[] cells, double dx, double dy, Object target, Point location)
			throws Exception {
		OnMoveTouch(cells, target);
	}

	/**
	 * 移动一个Cell到另外一个Cell上面触发的事件，此时需要建立一条链接。
	 */
	public void OnMoveTouch(Object[] cells, Object target) {
		// Makes a solid link from the target to each other dropped DFPCell and moves that cell 120
		// px right of the target, at target y plus 70 px per array index. The search box is
		// enlarged by 50 px each way and pushed down by its own height until empty: a 40x40 cell
		// tries y, y+90, y+180, then lands 10 px below the box top. The moves happen before undo
		// resumes; only the links are recorded.
		if (cells == null || target == null || !(target instanceof DFPCell)) {
			return;
		}
		((DFPCell) target).getValue();
		// The target and each dropped cell are looked up again by key, so only cells present in
		// this graph are linked or moved.
		target = getCellByKey(((DFPCell) target).getKey());
		mxRectangle tgLoc = graph.getCellBounds(target);
		List lstLinks = new ArrayList();
		for (int i = 0; i < cells.length; i++) {
			Object cell = cells[i];
			if (cell.equals(target) || !(cell instanceof DFPCell)) {
				continue;
			}
			DFPCell dfpCell = (DFPCell) cell;
			dfpCell = getCellByKey(dfpCell.getKey());
			if (dfpCell == null || target.equals(dfpCell)) {
				continue;
			}

			DefaultLink lnk = createNewLink((DefaultCell) target, dfpCell, false);
			if (lnk == null) {
				continue;
			}
			lnk.initCellStyle();
			lstLinks.add(lnk);

			mxRectangle newRc = graph.getCellBounds(dfpCell);
			newRc.setX(tgLoc.getX() + tgLoc.getWidth() + 120);
			newRc.setY(tgLoc.getY() + i * 70);
			// 为避开已有的节点，直接将新位置的范围设置得大一点。
			newRc.setHeight(newRc.getHeight() + 50);
			newRc.setWidth(newRc.getWidth() + 50);
			while (!ToolUtilities.isObjectEmpty(graph.getCellsInRectangle(newRc))) {
				newRc.setY(newRc.getY() + newRc.getHeight());
			}
			graph.moveCellAbs(dfpCell, newRc.getX(), newRc.getY() + 10);

		}
		resumeUndoMonitor();
		graph.getModel().beginUpdate();
		try {
			for (Object lnk : lstLinks) {
				graph.addCell(lnk);
			}
		} finally {
			graph.getModel().endUpdate();
			pauseUndoMonitor();
		}
	}

	/**
	 * A dropped DFP is copied into this DFP by the server. A PSM node's object is cloned, reset,
	 * given a negative random ID, this DFP as parent, a bracketed GUID and the source as template,
	 * then created on the server. If a cell with the new RDN exists it moves by dx, dy; otherwise
	 * a new cell is returned for the editor to insert.
	 */
	public Object[] OnImportCells(Object[] cells, double dx, double dy, Object target, Point location) throws Exception {
		List lstRet = new ArrayList();
		for (Object obj : cells) {
			if (!(obj instanceof DFPCell)) {
				continue;
			}
			DFPCell cell = (DFPCell) obj;
			if (cell instanceof DFPCell) {
				DFPCell dfpCell = cell;
				String sRDN = dfpCell.getRDN();
				ManagedData mo = (ManagedData) dfcutil.getDfcIntf().getMo(sRDN);
				if (mo instanceof DFP) {
					DFP dfp = (DFP) dfcutil.getDfcIntf().getMo(sRDN);
					dfp = (DFP) JWaitDialog.showWaitDialog(dfcutil.getString("Copy Nodes"),
							DFPatternPanel.this, dfcutil.getDfcIntf(), "copyDFP",
							new Object[] { dfp, _dfPattern, true });
					dfpCell = getCellByKey(dfp.getRDN());
					if (dfpCell != null) {
						graph.moveCells(new Object[] { dfpCell }, dx, dy);
					} else {
						dfpCell = DFPNodeUtil.createCell(dfp);
						lstRet.add(dfpCell);
					}
				} else if (dfpCell.getValue() instanceof PSMKey) {
					PSMKey psmKey = (PSMKey) dfpCell.getValue();
					psmKey.getUserIcon();

					ManagedData psmIns =  (ManagedData) mo.clone();
					PIMBase.resetPsmInstance(psmIns);
					long rdmID = ToolUtilities.randomInt(4);
					psmIns.setID(-1l * rdmID);
					PIMBase.setParentDFP(psmIns, _dfPattern.getRDN());
					PIMBase.setGUID(psmIns, dfcutil.generatePsmGUID(PIMBase.getGUID(mo), "[", "]"));
					PIMBase.setTmpltID(psmIns, mo.getRDN());

					psmIns =  (ManagedData) dfcutil.getDfcIntf().createMo(psmIns);
					dfpCell = getCellByKey(psmIns.getRDN());
					if (dfpCell != null) {
						graph.moveCells(new Object[] { dfpCell }, dx, dy);
					} else {
						dfpCell = DFPNodeUtil.createCell(psmIns);
						lstRet.add(dfpCell);
					}
				}
			}
		}
		return ToolUtilities.list2Array(lstRet);
	}

	/**
	 * Rebuilds the overlay only when the status actually changes, so the two-second poll leaves
	 * unchanged cells alone; each change is also printed to standard output.
	 */
	public void updateCellStatus(DFPCell cell, int status) {
		if (cell.getCoreStatus() != status) {
			System.out.println(cell.getName() + "=" + status);
			cell.setCoreStatus(status);
			cell.initOverlay(graphCmp);
		}
	}

	/**
	 * Stores the results, which may be null when the map has no entry for the node, and rebuilds
	 * the overlay.
	 */
	public void updateCellVerifyRs(DFPCell cell, List<CmpVerifyResult> rs) {
		cell.setLstVerifyRs(rs);
		cell.initOverlay(graphCmp);
	}

	/**
	 * 当结点UI被重新初始化后，执行此命令重新设置Overlay,这里可以根据状态，设置大小，颜色，动画。
	 */
	public void initCellOverlay(DefaultCell cell) {
		if (cell == null || graphCmp == null) {
			return;
		}
		cell.initOverlay(graphCmp);

	}

	/**
	 * Sets every node to status 1; _updateAllStauts uses this when no flow is bound.
	 */
	public void clearAllStatus() {
		List<DFPCell> lstCells = getAllModelCells();
		for (DFPCell cell : lstCells) {
			updateCellStatus(cell, 1);
		}
	}

	/**
	 * Nodes missing from the map get status -1.
	 */
	public void setAllStatus(Map<String, Integer> mapStatus) {
		List<DFPCell> lstCells = getAllModelCells();
		for (DFPCell cell : lstCells) {
			Integer ii = mapStatus.get(cell.getValue().getRdn());
			if (ii == null) {
				ii = -1;
			}
			updateCellStatus(cell, ii);
		}
	}

	public void setAllVerifyRs(Map<String, List<CmpVerifyResult>> mapRs) {
		List<DFPCell> lstCells = getAllModelCells();
		for (DFPCell cell : lstCells) {
			List<CmpVerifyResult> rs = mapRs.get(cell.getValue().getRdn());
			updateCellVerifyRs(cell, rs);
		}
	}

	public void updateCellVerifyRs(String rdn, List<CmpVerifyResult> lstRs) {
		DFPCell cell = getCellByKey(rdn);
		if (cell != null) {
			updateCellVerifyRs(cell, lstRs);
		}
	}

	/**
	 * Items queued by updateAllStauts reach handle, which ignores them and runs one full status
	 * query; exceptions are only printed.
	 */
	LazyPool lazyPool = new LazyPool(1) {
		public void handle(List objects) {
			try {
				_updateAllStauts();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	};

	/**
	 * 更新所有状态
	 */
	public void updateAllStauts() {
		// Returns at once; the query runs when lazyPool handles the queued item.
		lazyPool.add(1);
	}

	/**
	 * Shows the closed eye while querying and reopens it in finally, even on failure. With no flow
	 * bound, every node is reset to status 1; otherwise the server returns status by node RDN for
	 * this DFP and the bound flow, which is applied on the event thread. In debug mode the query
	 * time and count are printed.
	 */
	public void _updateAllStauts() throws Exception {
		closeEye();
		try {
			if (getBindFlow() == null) {
				GuiUtil.invokeLater(this, "clearAllStatus", null);
			} else {
				long lTime = System.currentTimeMillis();  
				Map<String, Integer> mapStatus = dfcutil.getDfcIntf()
						.queryDfpStatus(DFPNodeUtil.createDfpKey(_dfPattern), getBindFlow().getRDN());
				if (ToolUtilities.isDebug()) {
					System.out.println(
							"Refresh Data Flow status time : " + (System.currentTimeMillis() - lTime) + "ms," + " Count = " + mapStatus.size());
				}
				GuiUtil.invokeLater(this, "setAllStatus", new Object[] { mapStatus });
			}
		} finally {
			openEye();
		}
	}

	/**
	 * Runs _updateAllVerifyRs on a worker thread by method name.
	 */
	public void updateVerifyRsLater() throws Exception {
		ToolUtilities.asynCallFunction(this, "_updateAllVerifyRs", null);
	}

	/**
	 * Queries verify results by node RDN and applies them on the event thread; the caller waits
	 * for the query, as OnSaveAndConfigMeta does.
	 */
	public void _updateAllVerifyRs() throws Exception {
		Map<String, List<CmpVerifyResult>> mapResult = dfcutil.getDfcIntf().queryDfpVerifyResult(_dfPattern.getRDN());
		GuiUtil.invokeLater(this, "setAllVerifyRs", new Object[] { mapResult });
	}

	/**
	 * Volatile because the timer and worker threads read it through getBindFlow while the event
	 * thread sets it.
	 */
	protected volatile DCoreRoot _bindingFlow = null;

	/**
	 * Confirming with nothing selected unbinds the flow. A temporary flow without a valid ID is
	 * first stored on the server under the temporary-flow root, and the created flow is what gets
	 * bound.
	 */
	public void OnSelectBindFlow() throws Exception {
		DCoreJobTreeSelectView coreTree = new DCoreJobTreeSelectView() {
			@Override
			public void jbInit() {
				super.jbInit();
				jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			}

			@Override
			public boolean isTmpFlowVisibl() {
				return true;
			}
		};
		JSimpleDialog dlg = GuiUtil.createSimpleDialog(coreTree, DFPatternPanel.this, dfcutil.getInstance(), true);
		if (!dlg.showModel()) {
			return;
		}
		List<DCoreRoot> selFlows = coreTree.getSelectFlowInfo();
		if (ToolUtilities.isObjectEmpty(selFlows)) {
			setBindingFlow(null);
		} else {
			DCoreRoot selFlow = selFlows.get(0);
			if (selFlow.isTempFlow() && !selFlow.isIDValid()) {// 保存临时路由
				selFlow.setPDN(dfcutil.getDfcIntf().getTmpFlowRootRoot().getRDN());
				selFlow = dfcutil.getDfcIntf().createTmpFlow(selFlow);
			}
			setBindingFlow(selFlow);
		}
	}

	public DCoreRoot getBindFlow() {
		return _bindingFlow;
	}

	/**
	 * Fetches the bound flow again from the server and replaces the cached one, so OnStart, the
	 * pool-size dialog and the other callers work with current settings.
	 */
	public DCoreRoot getBindFlow_Realtime() throws Exception {
		DCoreRoot flow = getBindFlow();
		if (flow == null) {
			return null;
		}
		_bindingFlow = (DCoreRoot) dfcutil.getDfcIntf().getMo(flow.getRDN());
		return _bindingFlow;
	}

	/**
	 * Lets worker threads, such as the timer or the mapping task, change the binding on the event
	 * thread.
	 */
	public void setBindingFlowLater(DCoreRoot flow) {
		GuiUtil.invokeLater(this, "setBindingFlow", new Object[] { flow });
	}

	/**
	 * Binding starts the two-second status poll and shows the flow tools; unbinding stops the
	 * poll, hides them and restores the prompt text. A status refresh is queued in both cases,
	 * which resets node statuses when unbound.
	 */
	public void setBindingFlow(DCoreRoot flow) {
		_bindingFlow = flow;
		if (flow == null) {
			jBtn_BindFlow.setText(dfcutil.getString("Select Binding Flow") + " ");
			stopTimer();
			boxFlowTool.setVisible(false);
		} else {
			jBtn_BindFlow.setText(flow.getName());
			startTimer();
			boxFlowTool.setVisible(true);
		}

		try {
			updateAllStauts();
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Cancels the current timer together with its scheduled task.
	 */
	protected void stopTimer() {
		timer.cancel();
	}

	protected Timer timer = new Timer();

	/**
	 * A cancelled java.util.Timer accepts no new tasks, so a fresh Timer is created each time; the
	 * task runs at once and then every 2000 ms on the timer thread.
	 */
	protected void startTimer() {
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				OnTimerRefreshStatus();
			}
		}, 0, 2000);
	}

	/**
	 * Skips the poll while the panel is not on screen. An exception here unbinds the flow on the
	 * event thread, which also stops the timer.
	 */
	public void OnTimerRefreshStatus() {
		if (!GuiUtil.isComponentShowing(this)) {
			return;
		}
		try {
			updateAllStauts();
		} catch (Exception exp) {
			exp.printStackTrace();
			setBindingFlowLater(null);
		}

	}

	/**
	 * 双击某一个覆盖层图标，查看运行状态或统计数据。
	 */
	public void OnDBClickOverlay(DFPCell cell, MouseEvent e) throws Exception {
		// Uses a freshly fetched bound flow and does nothing without one. A PsmRefKey shows the
		// run detail of the referenced PSM's MainJob node. A DfpKey, or a PSMKey with copies in
		// the flow, shows statistics at the cell's corner. A PSMKey without copies shows its run
		// detail, using the EFlow app optime for EFlowMo. Other values show the cell's status
		// message.
		DCoreRoot bindFlow = getBindFlow_Realtime();
		if (bindFlow == null) {
			return;
		}
		if (cell.getValue() instanceof PsmRefKey) {
			PSMRef psmRef = (PSMRef) dfcutil.getDfcIntf().getMo(cell.getRDN());
			DCoreCacheNode coreNode = dfcutil.getDfcIntf().getDCoreNodeOfPsm(bindFlow, "MainJob",
					psmRef.getRelatePSM());
			if (coreNode != null) {
				DCoreStatusDetailPanel.showStatusDetailDialog(coreNode, coreNode.getAppOptimeMill());
			}
			return;
		} else if (cell.getValue() instanceof DfpKey) {
			// 双击查看统计数据
			DfpStasticPanel panel = new DfpStasticPanel();
			panel.showData(cell.getValue(), bindFlow.getRDN(), false);
			mxRectangle mx = graph.getCellBounds(cell);
			// The dialog goes to the cell's top-left plus the graph component's screen position
			// plus the cell size: a cell at (100, 50) sized 40x40 in a component at screen (300,
			// 200) gives (440, 290).
			Point pt = mx.getPoint();
			Point ptCmp = graphCmp.getLocationOnScreen();
			pt.translate(ptCmp.x, ptCmp.y);
			pt.translate((int) mx.getWidth(), (int) mx.getHeight());
			JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, DFPatternPanel.this, dfcutil.getInstance(), true);
			dlg.getButtonBox().setVisible(false);
			dlg.pack();
			dlg.setLocation(pt);
			dlg.showModel(false);
			return;
		} else if (cell.getValue() instanceof PSMKey) {// 也可能有状态图标
			int copyCnt = dfcutil.getDfcIntf().getPsmCopiesCount(cell.getValue().getRdn(), bindFlow.getRDN());
			if (copyCnt <= 0) {
				DCoreCacheNode coreNode = dfcutil.getDfcIntf().getDCoreNodeOfPsm(bindFlow, "MainJob", cell.getRDN());
				if (bindFlow instanceof EFlowMo) {
					long appOptime = dfcutil.getDfcIntf().getEFlowAppOptime(bindFlow.getRDN());
					EFlowStatusDetailPanel.showStatusDetailDialog(coreNode, appOptime);
				} else {
					DCoreStatusDetailPanel.showStatusDetailDialog(coreNode, bindFlow.getAppOpTimeMill());
				}
			} else {
				// 存在副本时显示统计数据
				DfpStasticPanel panel = new DfpStasticPanel();
				panel.showData(cell.getValue(), bindFlow.getRDN(), false);
				mxRectangle mx = graph.getCellBounds(cell);
				Point pt = mx.getPoint();
				Point ptCmp = graphCmp.getLocationOnScreen();
				pt.translate(ptCmp.x, ptCmp.y);
				pt.translate((int) mx.getWidth(), (int) mx.getHeight());
				JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, DFPatternPanel.this, dfcutil.getInstance(),
						true);
				dlg.getButtonBox().setVisible(false);
				dlg.pack();
				dlg.setLocation(pt);
				dlg.showModel(false);
			}
			return;

		}
		String sMsg = cell.getStatusMsg();
		JOptionPane.showMessageDialog(CNClientUtil.getTopoWindow(), sMsg);
	}

	protected static final String ACT_CMD_SAVE = "ACT_CMD_SAVE";
	protected static final String ACT_CMD_REFRESH = "ACT_CMD_REFRESH";
	protected static final String ACT_CMD_SELECT_ON_TREE = "ACT_CMD_SELECT_ON_TREE";
	protected JButton jBtn_Map2Schedule;

	/**
	 * Requires saving first and preselects the bound flow in the picker. For each chosen flow, a
	 * temporary one without a valid ID is created on the server first, then a progress dialog runs
	 * _doMapDFP by name. Each mapping rebinds this view to its destination once server progress
	 * polling returns.
	 */
	public void OnMap2Flow() throws Exception {
		if (isModified()) {
			if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Please save before do this."),
					dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION)) {
				return;
			}
			OnBtnSave();
		}
		DCoreJobTreeSelectView coreTree = new DCoreJobTreeSelectView() {
			@Override
			public boolean isTmpFlowVisibl() {
				return true;
			}
		};
		DCoreRoot bindFlow = getBindFlow();
		if (bindFlow != null) {
			DCoreJobTreeSelectView.CoreTreeNode node = coreTree.findNodeFromServer(null, bindFlow.getRDN());
			if (node != null) {
				TreePath path = new TreePath(node.getPath());
				coreTree.getTree().addSelectionPath(path);
				coreTree.getTree().scrollPathToVisible(path);
			}
		}

		JSimpleDialog dlg = GuiUtil.createSimpleDialog(coreTree, CNClientUtil.getTopoWindow(), dfcutil.getInstance(),
				true);
		if (!dlg.showModel()) {
			return;
		}
		List<DCoreRoot> selFlows = coreTree.getSelectFlowInfo();
		if (ToolUtilities.isObjectEmpty(selFlows)) {
			return;
		}
		for (DCoreRoot flow : selFlows) {
			if (!DNParser.isIDValid(flow.getID())) {
				flow = dfcutil.getDfcIntf().createTmpFlow(flow);
				dfcutil.getDfcIntf().getTmpFlowRootRoot();
			}
			ProgressControllerFEImpl prog = ProgressCtrlUtil.startProgressDialog(
					CNClientUtil.getTopoWindow(), dfcutil.getString("Map DFP to schedule flow") + " : "
							+ _dfPattern.getName() + " -> " + flow.getName(),
					DFPatternPanel.this, "_doMapDFP", new Object[] { flow });

		}
	}

	/**
	 * startProgressDialog passes the progress controller as the first argument, ahead of the flow.
	 * sendStopProcess runs in finally, so progress is stopped on failure too.
	 */
	public void _doMapDFP(ProgressControllerFEImpl prog, DCoreRoot dstFlow) throws Exception {
		try {
			SrvProgressIntf srvProg = dfcutil.getDfcIntf().mapDFPattern2Flow(_dfPattern.getRDN(), dstFlow.getRDN());
			ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
			setBindingFlowLater(dstFlow);

		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * EFlowBranchMo flows start at once with no operation time. Others get an operation-time
	 * dialog filled from the flow, or from the server's EFlow optime for EFlowMo, placed 150 px
	 * left of and 70 px above the mouse but clamped to 0: a mouse at (100, 500) gives (0, 430). OK
	 * starts the EFlow with an OpTime, or activates and runs the data core flow.
	 */
	public void OnStart() throws Exception {
		DCoreRoot bindFlow = getBindFlow_Realtime();
		if (bindFlow == null) {
			return;
		} else if (bindFlow instanceof EFlowBranchMo) {
			dfcutil.getDfcIntf().startEFlow(bindFlow.getRDN(), null);
		} else {
			long curOptime = bindFlow.getOpTimeMill();
			if (bindFlow instanceof EFlowMo) {
				curOptime = dfcutil.getDfcIntf().getEFlowOptime(bindFlow.getRDN());
			}
			JOpTimePanel opTimePanel = JOpTimePanel.newFlowTimePanel(false);
			opTimePanel.setOpTime(curOptime);
			JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, CNClientUtil.getTopoWindow(),
					dfcutil.getInstance(), true);
			dlg.setModal(true);
			dlg.pack();
			java.awt.Point pt = GuiUtil.getMousePointOnScreen();
			pt = new java.awt.Point(Math.max(0, pt.x - 150), Math.max(0, pt.y - 70));
			dlg.setLocation(pt);
			GuiUtil.adjustWindowInsideScreen(dlg);
			dlg.show();
			if (!dlg.isOK()) {
				return;
			}
			if (bindFlow instanceof EFlowMo) {
				OpTime opTime = new OpTime(opTimePanel.getOpTime());
				JWaitDialog.showWaitDialog(dfcutil.getString("Startup Data Flow"), CNClientUtil.getTopoWindow(),
						dfcutil.getDfcIntf(), "startEFlow", new Object[] { bindFlow.getRDN(), opTime });
			} else {
				JWaitDialog.showWaitDialog(dfcutil.getString("Startup Data Flow"), CNClientUtil.getTopoWindow(),
						dfcutil.getDfcIntf(), "activeDCoreFlowAndRun",
						new Object[] { opTimePanel.getOpTime(), bindFlow });
			}
		}
	}

	/**
	 * EFlowMo flows terminate asynchronously, with only errors reported; temporary flows and other
	 * flows stop through their own server calls. This uses the cached binding, not a fresh fetch.
	 */
	public void OnStop() throws Exception {
		DCoreRoot bindFlow = getBindFlow();
		if (bindFlow == null) {
			return;
		}
		if (bindFlow instanceof EFlowMo) {
			ToolUtilities.asynCallFunction(dfcutil.getDfcIntf(), new AsynCallbackHandler() {
				public void afterFinished(AnsyncCallThread thread) {
					if (thread.isResultException()) {
						DetailErrorMsg.showError(thread.getException());
					}

				}
			}, "terminateEFlow", new Object[] { bindFlow.getRDN(), true });
		} else if (bindFlow.isTempFlow()) {
			dfcutil.getDfcIntf().stopRunOneTmpFlow(bindFlow);
		} else {
			dfcutil.getDfcIntf().stopRunOneFlow(bindFlow.getRDN(), true);
		}
	}

	/**
	 * Runs the reset on a worker thread by method name; without a bound flow nothing happens.
	 */
	public void resetAllErrorNodes(boolean blResetSuccessFinished) {
		DCoreRoot bindFlow = getBindFlow();
		if (bindFlow == null) {
			return;
		}
		ToolUtilities.asynCallFunction(this, "doResetAllErrorNodes",
				new Object[] { bindFlow, blResetSuccessFinished });
	}

	/**
	 * Including succeeded nodes requires a Yes answer, while resetting only error nodes asks
	 * nothing; errors from the server call are shown.
	 */
	public void doResetAllErrorNodes(DCoreRoot coreRoot, boolean blResetSuccessFinished) {

		if (blResetSuccessFinished) {
			if (0 != JOptionPane.showConfirmDialog(jBtn_ClearAllRunStatus,
					dfcutil.getString("Do you want to reset all run status") + "?\n"
							+ (blResetSuccessFinished ? dfcutil.getString("Even if it is run finished") + "?" : ""),
					dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
				return;
			}
		}
		try {
			dfcutil.getDfcIntf().resetAllErrorNodes(coreRoot, blResetSuccessFinished);
		} catch (Throwable err) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
		}
	}

	public void OnSelectFlowOnTree() {
		DCoreRoot coreRoot = getBindFlow();
		if (coreRoot == null) {
			return;
		}
		try {
			SvGuiUtil.selectFlowOnTree(coreRoot.getRDN());
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Pre-fills the current maximum pool size, and empty or cancelled input stops. Non-integer
	 * text becomes -1 and is rejected along with anything outside 0 to the limit from
	 * getMaxPoolSize: with a limit of 20, '25' or 'abc' throws and '0' is accepted. The flow
	 * returned by the server is then rebound.
	 */
	public void OnBtnSetPoolSize() throws Exception {
		DCoreRoot coreRoot = getBindFlow_Realtime();
		if (coreRoot == null) {
			return;
		}
		String s = JOptionPane.showInputDialog(this, dfcutil.getString("Input pool size") + " : ",
				coreRoot.getMaxPoolSize());
		if (ToolUtilities.isStringEmpty(s)) {
			return;
		}
		int poolSize = ToolUtilities.getInteger(s, -1);
		int iSize = smGuiUtil.getMaxPoolSize(coreRoot);
		if (poolSize < 0 || poolSize > iSize) {
			throw new Exception(dfcutil.getString("Please input an integer between") + " : 0 - " + iSize);
		}
		DCoreRoot newRoot = dfcutil.getDfcIntf().setFlowPoolSize(coreRoot.getRDN(), poolSize);
		setBindingFlow(newRoot);
	}

	/**
	 * Reopens the editor after each failed save, showing the error, until a save succeeds or the
	 * dialog returns null. On success the local flow object gets the new context and IO config and
	 * is rebound, so the view uses them.
	 */
	public void OnFlowContext() throws Exception {
		final DCoreRoot flow = getBindFlow_Realtime();
		if (flow == null) {
			return;
		}
		for (;;) {
			Pair<JsonMap, CmpIOConf> pair = FlowContextPanel.showEditDialog(flow);
			if (pair == null) {
				return;
			}
			try {
				JsonMap fc = (JsonMap) pair.left;
				CmpIOConf ioConf = (CmpIOConf) pair.right;
				if (flow instanceof EFlowMo) {
					dfcutil.getDfcIntf().saveEFlowContext(flow.getRDN(), fc, ioConf);
				} else {
					dfcutil.getDfcIntf().saveFlowContext(flow.getRDN(), fc, ioConf);
				}
				flow.setFlowContext(fc);
				flow.setFlowIOConfig(ioConf);
				setBindingFlow(flow);
				return;
			} catch (Throwable err) {
				DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
			}
		}
	}

}
