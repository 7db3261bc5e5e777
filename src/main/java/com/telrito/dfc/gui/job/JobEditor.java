/*
 * Shows a flow job as an editable graph in a Swing panel and builds a job back from that graph.
 * setJob keeps the given job and a clone, and showData rebuilds the graph component, lays out
 * cells from the clone's flow and adds goto links. showData then installs the model, undo and
 * mouse listeners through initHandlerListener. Model edits reach OnGraphModelChanged through
 * changeTracker, and reach the undo manager through undoHandler unless recording is paused or a
 * temporary link is being dragged. getDataFromGui walks the graph from its entry cells to build a
 * new Flow, and job create or delete events rebind job cells in sequence editors.
 */
package com.telrito.dfc.gui.job;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyObject;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.dfc.mgr.dataFlow.Flow;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.dataFlow.FlowTransitionConf;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.FlowHandlerForT;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.TSequence;
import com.mxgraph.io.mxCodec;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.model.mxICell;
import com.mxgraph.swing.examples.FreeGraphEditor;
import com.mxgraph.swing.extend.BaseGraphEditor;
import com.mxgraph.swing.handler.mxRubberband;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.view.mxCellEditor;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxEventObject;
import com.mxgraph.util.mxEventSource;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.util.BaseUndoManager;
import com.mxgraph.util.mxUndoManager;
import com.mxgraph.util.mxUndoableEdit;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxCellState;
import com.mxgraph.view.BaseGraph;
import com.mxgraph.view.mxGraph;
import com.project.gui.common.GuiResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import org.w3c.dom.Document;

/**
 * 工作流设计编辑器
 */
public class JobEditor extends JPanel implements ActionListener {
	/**
	 * Replaced by a new instance on every initGraph call, so a reference kept from before a
	 * showData call points at a discarded graph.
	 */
	public BaseGraph graph = null;
	public BaseGraphEditor graphCmp = null; //图形显示组件
	/**
	 * Only read in this class: getDataFromGui clones it as the template for the rebuilt job, while
	 * the graph itself is drawn from clonedJob.
	 */
	protected TJob orignalJob = null;
	/**
	 * Returned by getJob; the cells created in showData wrap this clone's flow nodes.
	 */
	protected TJob clonedJob = null;

	JButton jBtn_Delete;
	/**
	 * Toggle buttons that switch the normal and goto link creators on and off; actionPerformed
	 * ends the other creator's mode when one of them is selected.
	 */
	JToggleButton jCBtn_AddLink = new JToggleButton(GuiResource.getIcon("com/etl/relation.png"));
	JToggleButton jCBtn_AddGotoLink = new JToggleButton(GuiResource.getIcon("goback_16.png"));
	/**
	 * Both creators stay null until initGraph calls initLinkCreater, so isBeginAddLink and
	 * isDraggingTempLink, which dereference both, may only be called after that.
	 */
	protected JobLinkCreater linkCreater = null;
	protected JobLinkCreater gotoLinkCreater = null;

	/**
	 * Set once by the constructor; when true the toolbar omits the delete and link buttons and the
	 * graph component rejects every drop.
	 */
	boolean m_blDebugMode = false;

	public boolean isDebugMode() {
		return m_blDebugMode;
	}

	/**
	 * Only registers the two job events, bound to this panel; the graph, toolbar and listeners do
	 * not exist until setJob or showData runs.
	 */
	public JobEditor(boolean blDebugMode) {
		// 是否是仿真模式
		// 在此模式下，不能对流程进行修改操作
		m_blDebugMode = blDebugMode;

		// 添加自身收听的监听器
		//--------删除Job事件
		dfcutil.addListener(AllGuiEvents.DELETED_ONE_JOB_SEQUENCE, new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				// The first event parameter is the name of the deleted job.
				String sJobName = evt.getString(0);
				OnEventDeleteJob(sJobName);
				return false;
			}

			public Component getBindComponent() {
				return JobEditor.this;
			}
		});
		//--------创建Job事件
		dfcutil.addListener(AllGuiEvents.CREATE_ONE_JOB_SEQUENCE, new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				TJob newJob = (TJob) evt.getParam(0);
				OnEventCreateJob(newJob);
				return false;
			}

			public Component getBindComponent() {
				return JobEditor.this;
			}
		});
	}

	public JobEditor() {
		this(false);
	}

	// ======================= 下面是用于响应GUI事件的代码 =======================
	public void OnEventCreateJob(TJob newJob) {
		// Only sequence editors hold cells that point at other jobs, so every other job type
		// ignores the event.
		if (null != getJob() && getJob() instanceof TSequence) {
			Collection<ETLCell> cells = getAllCells();
			Iterator<ETLCell> it = cells.iterator();
			ETLCell cell, newCell;
			while (it.hasNext()) {
				cell = it.next();
				// 更新指定JOB的Cell。
				if (null != cell.getDpi()) {
					// 这个Cell的DPI还有效
				} else if (0 != ToolUtilities.compareString(ToolUtilities.getString(cell.getKey(), ""), newJob.getName())) {
					// 这个Cell的对应的名字不符合
				} else {
					// 已经找到了这个JobCell，让他指向这个新创建的JOB
					FlowCtrlNode node = cell.getFlowNode();
					// The replacement is built from the old cell's flow node and owning job
					// through createCell; the old geometry is copied so the node keeps its place.
					newCell = createCell(node, (TJob_Flow) cell.getJob());
					newCell.setGeometry(cell.getGeometry());

					// Undo recording is paused so the automatic rebind is not offered to the user
					// as an undoable edit. replaceCell runs later on the event queue, so the pause
					// and the resume are queued around it.
					SwingUtilities.invokeLater(this::pauseUndoMonitor);
					replaceCell(cell, newCell);
					SwingUtilities.invokeLater(this::resumeUndoMonitor);
					// Stops at the first matching cell, so at most one cell is rebound per event.
					return;
				}
			}
		}
	}

	/**
	 * 响应删除名为jobName的Job的事件，找到指定的Job并修改指向
	 * @param jobName
	 */
	public void OnEventDeleteJob(String jobName) {
		if (null != getJob() && getJob() instanceof TSequence) {
			Collection<ETLCell> cells = getAllCells();
			Iterator<ETLCell> it = cells.iterator();
			ETLCell cell, newCell;
			while (it.hasNext()) {
				cell = it.next();
				// 更新指定JOB的Cell。
				if (null != cell.getDpi() && cell.getDpi() instanceof TJob) {
					TJob job = ((TJob) cell.getDpi());
					if (0 == ToolUtilities.compareString(jobName, job.getName())) {
						// 已经找到了这个JobCell，让他指向null
						newCell = (ETLCell) cell.clone();
						newCell.setDpi(null);
						newCell.initCellStyle();

						SwingUtilities.invokeLater(this::pauseUndoMonitor);
						replaceCell(cell, newCell);
						SwingUtilities.invokeLater(this::resumeUndoMonitor);
						return;
					}
				}
			}
		}
	}

	// ===================== 上面是用于响应GUI事件的代码 ============

	/**
	 * 把原有的Cell的连线更新到新的Cell上，一般在新Cell替换了原有的Cell时使用。
	 * @param oldLinks 原有的连线
	 * @param oldCell 原有的Cell（即 根据oldLinks定位的Cell）
	 * @param newCell 新增的Cell
	 */
	protected void updateLinkOfCell(Object[] oldLinks, Object oldCell, ETLCell newCell) {
		// Every old edge leaves the model, but only CellLink edges are recreated; the end that
		// pointed at oldCell is moved to newCell and the other end is kept.
		for (int i = 0; i < oldLinks.length; i++) {
			graph.getModel().remove(oldLinks[i]);
			if (oldLinks[i] instanceof CellLink) {
				CellLink link = (CellLink) oldLinks[i];
				CellLink newLink = null;
				ETLCell newSrc = link.getSourceCell();
				ETLCell newDst = link.getTargetCell();
				if (link.getSource() == oldCell) {
					newSrc = newCell;
				} else if (link.getTarget() == oldCell) {
					newDst = newCell;
				}
				// The link's type is kept, so a goto link is rebuilt as a goto link.
				if (link instanceof GotoLink) {
					newLink = new GotoLink(newSrc, newDst);
				} else {
					newLink = new CellLink(newSrc, newDst);
				}
				newLink.initCellStyle();
				// Index 0 places the edge first among the default parent's children.
				graph.getModel().add(graph.getDefaultParent(), newLink, 0);
			}
		}
	}

	/**
	 * 替换指定的Cell
	 * @param oldCell  原有的Cell
	 * @param newCell  新的Cell
	 */
	public void replaceCell(final Object oldCell, ETLCell newCell) {
		// A null on either side makes the call a no-op.
		if (oldCell == null || newCell == null) {
			return;
		}

		// The whole swap runs later on the event queue with the two cells passed as runnable
		// parameters, so the graph is unchanged when this method returns.
		SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] {oldCell, newCell}) {
			@Override
			public void run() {
				ETLCell oldCell = (ETLCell) getParam(0);
				ETLCell newCell = (ETLCell) getParam(1);
				// Style and overlay are prepared before insertion because the cell enters through
				// the model directly, not through the graph's cellsAdded override.
				newCell.initCellStyle();
				newCell.initOverlay(graphCmp);
				// Removal, insertion and relinking happen inside one model update, so listeners
				// and the undo history see them as a single change.
				graph.getModel().beginUpdate();
				try {
					// The edges are read first, while oldCell is still in the model.
					Object[] oldLinks = graph.getEdges(oldCell);// 记录原有的对Cell
					graph.getModel().remove(oldCell);//删除原有的Cell
					// The value returned by add is the cell the new links are attached to.
					newCell = (ETLCell) graph.getModel().add(graph.getDefaultParent(), newCell, 0);
					updateLinkOfCell(oldLinks, oldCell, newCell);//更新Link的方向
				} finally {
					graph.getModel().endUpdate();
				}
			}
		});
	}

	/**
	 * 更新指定的Cell()
	 * @param cell
	 */
	public void updataCell(Object cell) {
		// A null cell is ignored.
		if (cell == null) {
			return;
		}
		Object[] oldLinks = graph.getEdges(cell);//记录原有的对Cell
		// Removing and re-adding the same cell at index 0 inside one update makes the model report
		// a removal and an addition for it.
		graph.getModel().beginUpdate();
		graph.getModel().remove(cell);//删除原有的Cell
		graph.getModel().add(graph.getDefaultParent(), cell, 0);
		graph.getModel().endUpdate();
	}

	/**
	 * 初始化连线操作
	 */
	public void initLinkCreater() {
		// Creators from an earlier graph are unmounted first, because initGraph calls this method
		// each time it builds a new graph and component.
		if (linkCreater != null) {
			linkCreater.unmount();
		}

		if (gotoLinkCreater != null) {
			gotoLinkCreater.unmount();
		}

		linkCreater = new JobLinkCreater(graph, graphCmp, jCBtn_AddLink, this);
		// The goto creator differs from the normal one only in the link class it creates and in
		// the dashed, rounded preview style with a fixed stroke colour.
		gotoLinkCreater = new JobLinkCreater(graph, graphCmp, jCBtn_AddGotoLink, this) {
			public CellLink createNewLink(DefaultCell src, DefaultCell dst) {
				GotoLink link = new GotoLink((ETLCell) src, (ETLCell) dst);
				link.initCellStyle();
				return link;
			}

			@Override
			public void initDragLinkStyle(boolean isV) {
				// The orientation-dependent part of the style comes from getMainStyle and is
				// appended last.
				String mainStyle = getMainStyle(isV);
				tmpLinkForAddLink.setStyle(new StringBuilder() //
						.append(mxConstants.STYLE_ROUNDED) //
						.append("=1;") //
						.append(mxConstants.STYLE_DASHED) //
						.append("=true;shape=") //
						.append(mxConstants.SHAPE_CONNECTOR) //
						.append(";endArrow=classic;") //
						.append(mxConstants.STYLE_STROKECOLOR) //
						.append("=FF6090;") //
						.append(mainStyle) //
						.toString());
			}
		};
	}

	public void initGraph() {
		// Labels and tooltips of DefaultCell instances come from the cells themselves; other cells
		// fall back to the library defaults.
		graph = new BaseGraph() {
			@Override
			public String getToolTipForCell(Object cell) {
				if (cell instanceof DefaultCell) {
					return ((DefaultCell) cell).getToolTip();
				}

				return super.getToolTipForCell(cell);
			}

			@Override
			public String getCellLabel(Object cell) {
				if (cell instanceof DefaultCell) {
					return ((DefaultCell) cell).getCellLabel();
				}

				return super.getCellLabel(cell);
			}

			@Override
			public void cellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target, boolean absolute) {
				super.cellsAdded(cells, parent, index, source, target, absolute);
				if (cells != null) {
					for (int i = 0; i < cells.length; i++) {
						if (cells[i] != null && cells[i] instanceof DefaultCell) {
							((DefaultCell) cells[i]).initOverlay(getGraphComponent());
						}
					}
				}
			}
		};

		// Must run after the graph exists, because the style sheet is decoded into
		// graph.getStylesheet().
		loadCellStyle();

		graphCmp = new BaseGraphEditor(graph) {
			// Editing starts only when the click falls inside the label bounds of a cell that has
			// a DPI; for example, with a label at x 100 and width 80, a click at x 150 opens
			// startEditCell and one at x 190 returns false.
			public boolean isEditEvent(java.awt.event.MouseEvent e) {
				Object objCell = this.getCellAt(e.getX(), e.getY());
				if (objCell != null && objCell instanceof ETLCell && ((ETLCell) objCell).getDpi() != null) {
					mxCellState state = getGraph().getView().getState(objCell);

					if (state != null) {
						mxRectangle rectLabel = state.getLabelBounds();
						if (e.getX() >= rectLabel.getX() //
								&& e.getX() <= rectLabel.getX() + rectLabel.getWidth() //
								&& e.getY() >= rectLabel.getY() //
								&& e.getY() <= rectLabel.getY() + rectLabel.getHeight()) {
							e.consume();
							ETLCell oldCell = (ETLCell) objCell;
							return startEditCell(oldCell);
						}
					} else {
						return false;
					}
				}
				return false;
			}

			@Override
			public void stopEditing(boolean cancel) {
				if (cellEditor != null //
						&& cellEditor.getEditingCell() != null) {
					graphCmp.clearCellOverlays(cellEditor.getEditingCell());
				}

				if (!cancel) { //reject user's input, and undo the operation,等价于撤消重新编辑
					if (!OnBeforeModifyLabel((mxCellEditor) cellEditor)) {
						requestFocusInWindow();
						cellEditor.startEditing(cellEditor.getEditingCell(), null);
					}
				}
				cellEditor.stopEditing(cancel);
			}

			@Override
			public boolean canImportCell(Object cell) {
				if (!super.canImportCell(cell)) {
					return false;
				}
				if (isDebugMode()) {
					return false;
				}
				if (cell instanceof ETLCell && ((ETLCell) cell).getDpi() != null) {
					return JobEditor.this.canImportCell((ETLCell) cell);
				}
				return false;
			}
		};

		// Links can only be drawn through the link creators, never by dragging from a cell, and
		// cells cannot be resized or detached from their links.
		graphCmp.setConnectable(false);
		graph.setCellsResizable(false);
		graph.setCellsDisconnectable(false);

		graphCmp.setBackground(Color.white);
		graphCmp.setOpaque(true);

		graphCmp.setBorder(BorderFactory.createEmptyBorder());
		graphCmp.getGraphControl().setBorder(BorderFactory.createEmptyBorder());
		graphCmp.getViewport().setOpaque(false);
		graphCmp.setGridVisible(true);
		graphCmp.setToolTips(true);

		// Delete is checked before Ctrl, so Ctrl+Delete also deletes; Escape cancels link
		// creation; Ctrl+C and Ctrl+V copy and paste cells.
		graphCmp.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					onBtnDelete();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					OnKeyEscape();
				} else if (e.isControlDown()) {
					char keyChar = e.getKeyChar();
					if (e.getKeyCode() == KeyEvent.VK_V) {
						OnPaste();
						e.consume();
					} else if (e.getKeyCode() == KeyEvent.VK_C) {
						OnCopy();
						e.consume();
					}
				}
			}
		});

		// The panel's contents, toolbar included, are rebuilt on every call; the single-cell grid
		// makes the vertical box fill the panel.
		removeAll();
		setLayout(new GridLayout(1, 1));
		Box mainBox = Box.createVerticalBox();
		{
			mainBox.add(createToolBar());
			mainBox.add(new JScrollPane(graphCmp));
		}
		add(mainBox);

		// Must come after graphCmp is created, because both creators are bound to it.
		initLinkCreater();
	}

	public JToolBar createToolBar() {
		// Undo and redo appear only when dfcutil.isNormalWritable() is true, and delete and the
		// link toggles only when that holds and debug mode is off.
		JToolBar boxTool = MBox.createToolBar(22, null);
		{
			if (dfcutil.isNormalWritable()) {
				boxTool.add(createToolButton("editor_undo", "images/undo_16.png", dfcutil.getString("UNDO"), true));
				boxTool.add(createToolButton("editor_redo", "images/redo_16.png", dfcutil.getString("REDO"), true));
				boxTool.add(MBox.HStrut(3));
			}

			boxTool.add(createToolButton("editor_zoom_all", "images/etl/zoom_16.png", dfcutil.getString("Zoom Original"), true));

			boxTool.add(createToolButton("editor_zoom_in", "images/etl/zoom_in_16.png", dfcutil.getString("Zoom In"), true));
			boxTool.add(createToolButton("editor_zoom_out", "images/etl/zoom_out_16.png", dfcutil.getString("Zoom Out"), true));

			// The delete button is created even when it is not shown, so setEditable always finds
			// it once the toolbar has been built.
			jBtn_Delete = createToolButton("ACT_CMD_EDITOR_DELETE", "images/com/etl/remove.png", dfcutil.getString("Delete"), true);
			if (!isDebugMode() && dfcutil.isNormalWritable()) {
				boxTool.add(jBtn_Delete);
				jCBtn_AddLink.setToolTipText(dfcutil.getString(dfcutil.getString("Add Link")));
				jCBtn_AddLink.setActionCommand("ACT_CMD_EDITOR_ADD_LINK");
				jCBtn_AddLink.addActionListener(this);
				boxTool.add(jCBtn_AddLink);
				jCBtn_AddGotoLink.setToolTipText(dfcutil.getString(dfcutil.getString("Add GoTo Link")));
				jCBtn_AddGotoLink.setActionCommand("ACT_CMD_EDITOR_ADD_GOTO_LINK");
				jCBtn_AddGotoLink.addActionListener(this);
				boxTool.add(jCBtn_AddGotoLink);
			}
			if (!isDebugMode()) {
			}
			boxTool.add(MBox.HGlue());
		}
		return boxTool;
	}

	/**
	 * The action command is the string actionPerformed compares against; with blAddListener false
	 * the caller must wire the button itself.
	 */
	public JButton createToolButton(String sCmd, String sIconPath, String sToolTip, boolean blAddListener) {
		final JButton jButton = new JButton(CNClientUtil.getIcon(sIconPath));
		jButton.setToolTipText(sToolTip);
		jButton.setActionCommand(sCmd);
		if (blAddListener) {
			jButton.addActionListener(this);
		}

		return jButton;
	}

	/**
	 * Relies on createToolBar having run, since jBtn_Delete is only assigned there.
	 */
	public void setEditable(boolean isEditable) {

		jBtn_Delete.setEnabled(isEditable);
		jCBtn_AddLink.setEnabled(isEditable);
		jCBtn_AddGotoLink.setEnabled(isEditable);
	}

	/**
	 * Every call adds listeners to the current graph model, view and component; showData calls it
	 * once per rebuild, after the initial load.
	 */
	public void initHandlerListener() {
		graph.getModel().addListener("beforeExecute", new mxEventSource.mxIEventListener() {
			public void invoke(Object source, mxEventObject evt) {
				int j = 0;
			}
		});

		// Both change and add events go to the same tracker, which forwards them to
		// OnGraphModelChanged.
		graph.getModel().addListener("change", changeTracker);
		graph.getModel().addListener("add", changeTracker);

		// Adds rubberband selection and a handler for ctrl+clicks
		mxRubberband rubberband = new mxRubberband(graphCmp);

		// initUndo creates a fresh undo manager, so the history starts empty after each showData.
		initUndo();

		//实现鼠标双击事件
		graphCmp.getGraphControl().addMouseListener(new MouseAdapter() {
			// Clicks are ignored while either creator is in add-link mode, so a double-click made
			// while drawing a link does not open the cell's action.
			public void mouseClicked(MouseEvent e) {
				if (isBeginAddLink()) {
					return;
				}
				Object objCell = graphCmp.getCellAt(e.getX(), e.getY());
				// Handles a double click on a cell inside the graph
				// component
				if (e.getClickCount() >= 2 && objCell != null && objCell instanceof ETLCell) {
					OnDBClickCell((ETLCell) objCell, e);
					return;
				}
			}
		});

		// Ending a drag of the normal link unselects only the normal link toggle.
		dfcutil.addListener(AllGuiEvents.HAS_STOPED_DRAG_ADD_LINK, lsnr_has_stop_drag_add_link);
	}

	protected GuiEventListener lsnr_has_stop_drag_add_link = new GuiEventListener() {
		public boolean handleEvent(GuiEvent evt) {
			jCBtn_AddLink.setSelected(false);
			return false;
		}

		public Component getBindComponent() {
			return JobEditor.this;
		}
	};

	/**
	 * Created with the editor, so the same tracker is attached to every graph this editor builds.
	 */
	protected mxEventSource.mxIEventListener changeTracker = new mxEventSource.mxIEventListener() {
		public void invoke(Object source, mxEventObject evt) {
			OnGraphModelChanged(source, evt);
		}
	};

	/**
	 * Read and written only through the synchronized accessors; set and cleared by runnables
	 * queued before and after replaceCell.
	 */
	private boolean blPauseUndoListener = false;

	protected synchronized boolean isPausedUndoMonitor() {
		return blPauseUndoListener;
	}

	protected synchronized void resumeUndoMonitor() {
		blPauseUndoListener = false;
	}

	protected void OnDBClickCell(ETLCell cell, MouseEvent e) {
		cell.OnMouseClicked(JobEditor.this, e);
	}

	protected synchronized void pauseUndoMonitor() {
		blPauseUndoListener = true;

	}

	protected void initUndo() {

		// The same handler records edits reported by both the model and the view.
		graph.getModel().addListener("undo", undoHandler);
		graph.getView().addListener("undo", undoHandler);

		// Keeps the selection in sync with the command history
		undoManager = new BaseUndoManager();
		// After an undo or redo, the selection becomes the cells touched by that edit's changes.
		mxEventSource.mxIEventListener selectionHandler = new mxEventSource.mxIEventListener() {
			public void invoke(Object source, mxEventObject evt) {
				List changes = ((mxUndoableEdit) evt.getProperty("edit")).getChanges();
				graph.setSelectionCells(graph.getSelectionCellsForChanges(changes));
			}
		};

		undoManager.addListener("undo", selectionHandler);
		undoManager.addListener("redo", selectionHandler);

	}

	protected BaseUndoManager undoManager;
	/**
	 * Edits are dropped while recording is paused or while a temporary link is being dragged, so
	 * neither the rebinding swaps nor the link preview enter the history; the goto creator is
	 * created together with linkCreater, so one null check covers both.
	 */
	protected mxEventSource.mxIEventListener undoHandler = new mxEventSource.mxIEventListener() {
		public void invoke(Object source, mxEventObject evt) {
			if (isPausedUndoMonitor() || (linkCreater != null && isDraggingTempLink())) {
				return;
			} else {
				undoManager.undoableEditHappened((mxUndoableEdit) evt.getProperty("edit"));
			}
		}
	};

	/**
	 * Static, so a copy in one editor can be pasted into any other editor in the same JVM; the
	 * array holds the selected objects themselves, and each is cloned only when pasted.
	 */
	static Object[] copyCells = null;
	private static final long serialVersionUID = 165183188942875184L;

	protected static synchronized void setCopyedCells(Object[] cells) {
		copyCells = cells;
	}

	/**
	 * Only ETLCell entries are pasted and links are skipped; if a clone's key already exists,
	 * addCell throws, the error is printed, and the remaining cells are not pasted.
	 */
	public void OnPaste() {
		try {
			Object[] cells = getCopyedCells();
			if (cells == null) {
				return;
			}

			for (int i = 0; i < cells.length; i++) {
				Object cell = cells[i];
				if (cell instanceof ETLCell) {
					ETLCell newCell = (ETLCell) ((ETLCell) cell).clone();
					addCell(newCell, true);
				}
			}
		} catch (Throwable exp) {
			exp.printStackTrace();
		}
	}

	protected static synchronized Object[] getCopyedCells() {
		return copyCells;
	}

	/**
	 * An empty selection leaves the previously copied cells in place.
	 */
	public void OnCopy() {
		// check any cells are selected
		Object[] cells = graph.getSelectionCells();
		if (cells == null || cells.length <= 0) {
			return;
		}
		setCopyedCells(cells);
	}

	public BaseUndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * load etl cell style from style sheet which located in "graph-defult-style.xml"
	 */
	public void loadCellStyle() {
		// The style file is loaded from the classpath root; if it is missing, getResource returns
		// null and the toString call throws.
		mxCodec codec = new mxCodec();
		Document doc = mxUtils.loadDocument(FreeGraphEditor.class.getResource("/graph-defult-style.xml").toString());
		codec.decode(doc.getDocumentElement(), graph.getStylesheet());
	}

	/**
	 * 设置Job的实现内容，并显示到图形中。
	 * @param job
	 * @throws RemoteException
	 */
	@SneakyThrows
	public void setJob(TJob job) throws RemoteException {
		// Any clone failure escapes unchecked through SneakyThrows.
		orignalJob = job;
		if (job != null) {
			clonedJob = (TJob) job.clone();
		} else {
			clonedJob = null;
		}
		// With a null job, showData still rebuilds the component and shows an empty graph.
		showData();
	}

	/**
	 * 在更改Step的Label之前，提交显示一个窗口，询问用户更改之后是否保存。
	 * 如果不保存，则修改回原先的Step的Label
	 * @param editor
	 * @return
	 */
	public boolean OnBeforeModifyLabel(mxCellEditor editor) {
		// Only cells with a DPI whose new text differs from the key are checked; another cell with
		// that name gives a warning and false, Yes commits, No cancels, and Cancel or closing the
		// dialog returns false.
		if (editor != null && editor.getEditingCell() != null) {
			String sNewValue = editor.getCurrentValue();
			ETLCell cell = (ETLCell) editor.getEditingCell();
			// Appending an empty string turns a null key into the text "null" before it is
			// compared.
			if (cell.getDpi() != null && ToolUtilities.compareString(sNewValue, cell.getKey() + "") != 0) {
				ETLCell existCell = getCell(sNewValue);
				if (existCell != null && existCell != cell) {
					JOptionPane.showMessageDialog(this, dfcutil.getString("Found another duplicated cell, please input again."), dfcutil.getString("Warning"), JOptionPane.WARNING_MESSAGE);
					return false;
				}

				int iOption = JOptionPane.showConfirmDialog(this, dfcutil.getString("Do you want to save change?"), "", JOptionPane.YES_NO_CANCEL_OPTION);
				if (iOption == JOptionPane.YES_OPTION) {
					editor.stopEditing(false);
					return true;
				} else if (iOption == JOptionPane.NO_OPTION) {
					editor.stopEditing(true);
					return true;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 流程图有实质性的改变之后调用
	 * @param source
	 * @param evt
	 */
	public void OnGraphModelChanged(Object source, mxEventObject evt) {
		// Value changes carrying string labels are forwarded to OnCellLabelChanged, and every
		// value change calls OnModified; child changes with a parent count as additions and those
		// without as removals, while all other change types are ignored.
		try {
			Object[] args = new Object[] {evt.getProperty("changes")};
			if (args == null || args.length < 0) {
				return;
			}
			for (int i = 0; i < args.length; i++) {
				Object arg = args[0];
				if (arg instanceof List) { // -- 如果这个参数是一个List的话
					List lstValues = (List) arg;
					Iterator it = lstValues.iterator();
					while (it.hasNext()) {
						Object oneValue = it.next();
						if (oneValue instanceof mxGraphModel.mxValueChange) {// -- 如果这个对象是一个值改变事件的话
							mxGraphModel.mxValueChange evtValChange = (mxGraphModel.mxValueChange) oneValue;
							Object objCell = evtValChange.getCell();
							if (objCell != null && evtValChange.getPrevious() instanceof String && evtValChange.getValue() instanceof String) {// -- 如果这个事件发生在一个Cell上。
								OnCellLabelChanged((ETLCell) objCell, (String) evtValChange.getPrevious(), (String) evtValChange.getValue());
							}
							OnModified();
						} else if (oneValue instanceof mxGraphModel.mxChildChange) {
							mxGraphModel.mxChildChange evtChildChange = (mxGraphModel.mxChildChange) oneValue;
							if (evtChildChange.getParent() != null) {//-- 如果是新增事件的话
								OnCellAdded(evtChildChange.getChild());
							} else {//--否则就是删除事件
								OnCellDeleted(evtChildChange.getChild());
							}
						}
					}
				}
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(JobEditor.this, exp);
		}
	}

	/**
	 * 当Cell的名字修改的时候，调用。
	 * 如果新名字与Cell的Key不同，则更新Cell的Key。
	 * @param cell 更改名称的Cell
	 * @param sOldValue Cell的旧名字
	 * @param sNewValue Cell的新名字
	 * @throws Exception
	 */
	public void OnCellLabelChanged(ETLCell cell, String sOldValue, String sNewValue) throws Exception {
		// The key is changed only when the new label differs from it, so a change back to the same
		// text leaves the key alone.
		if (cell == null) {
			throw new Exception("Failed to update label of cell.");
		} else if (0 != ToolUtilities.compareString(cell.getKey() + "", sNewValue)) {
			cell.changeKey(sNewValue);
		}
	}

	/**
	 * 当Cell被删除的时候，调用。
	 * @param cell 删除的Cell
	 * @throws Exception
	 */
	public void OnCellDeleted(Object cell) throws Exception {
		// Removals made while the temporary link is dragged are part of the preview and do not
		// mark the job as modified.
		if (!this.isDraggingTempLink()) {
			OnModified();
		}
		if (cell == null || !(cell instanceof ETLCell)) {
			return;
		}
	}

	/**
	 * 当JobCell没有对应的DPI时，显示警告。
	 * @param cell
	 */
	public void checkJobCellValid(final ETLCell cell) {
		// The warning is set later on the event queue, after the add that triggered the check has
		// finished, and its text is converted to HTML.
		if (cell != null && cell.getDpi() == null) {
			SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] {cell}) {
				@Override
				public void run() {
					ETLCell etlCell = (ETLCell) getParam(0);
					graphCmp.setCellWarning(etlCell, ToolUtilities.textToHtml(dfcutil.getString("This Job_Sequence node is not exist or has been deleted.")));
				}
			});
		}
	}

	/**
	 * 当Cell被新增的时候，调用。
	 * @param cell
	 * @throws Exception
	 */
	public void OnCellAdded(Object cell) throws Exception {
		// Cells added through addCell skip the checks below because isAddedByFuntion is set, and
		// addCell does its own duplicate check by throwing; other adds, such as drops, are
		// validated here.
		if (!this.isDraggingTempLink()) {
			OnModified();
		}
		if (isAddedByFuntion || cell == null || !(cell instanceof ETLCell)) {
			return;
		}
		//记录并且实时更改
		ETLCell etl = (ETLCell) cell;

		checkJobCellValid(etl);

		// The prompt repeats until the name is unique, so entering the same name again asks again.
		while (isCellDuplicate(etl)) {
			String sName = JOptionPane.showInputDialog(this, dfcutil.getString("Found duplicated name, please rename it"), etl.getKey());
			if (sName == null) {
				//实际上是用户取消了处理
				etl.changeKey(etl.getKey() + "(Temp:" + System.currentTimeMillis() + "" + etl.hashCode() + ")");
				final Object etlFinal = etl;
				SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] {etlFinal}) {
					public void run() {
						// With events off, the undo does not move the selection; trim drops the
						// undone entry from the redo side, and the cell is then removed from the
						// graph.
						getUndoManager().setEventsEnabled(false);
						getUndoManager().undo();
						getUndoManager().trim();
						getUndoManager().setEventsEnabled(true);
						ETLCell cell = (ETLCell) getParam(0);
						removeCell(cell);
					}
				});

				return;
			}
			etl.changeKey(sName);
			// changeKey sets the value outside the model, so the view is reloaded to show the new label.
			graph.refresh();
		}
	}

	/**
	 * 显示Job。
	 */
	public synchronized void showData() {
		// Link mode is cancelled and a new graph is built first; on a null job the method returns
		// early, but the finally block still ends the update and installs the listeners.
		cancelLinkCreate();
		initGraph();
		graph.getModel().beginUpdate();
		try {
			if (getJob() == null) {
				return;
			}

			TJob job = getJob();
			if (job == null) {
				return;
			}
			ETLCell sourceCell = null;
			int iCnt = 0;
			// The current job must be a TJob_Flow, because its flow is read directly.
			TJob_Flow fjob = (TJob_Flow) getJob();
			Flow flow = fjob.getFlow();
			FlowCtrlNode rootNode = flow.getStartNode();

			// The start node becomes the root cell, and JobFlowLayouter returns the positioned
			// cells and links keyed by name.
			ETLCell rootCell = createCell(rootNode, fjob);

			// Links come from linkCreater, which initGraph has just created, and cells come from
			// createCell, so an override of createCell also changes how loaded cells are built.
			JobFlowLayouter layouter = new JobFlowLayouter(fjob) {
				public LayoutNode createLink(LayoutNode src, LayoutNode dst) {
					return linkCreater.createNewLink((DefaultCell) src, (DefaultCell) dst);
				}

				public ETLCell createCell(FlowCtrlNode flowNode, TJob_Flow jobFlow) {
					return JobEditor.this.createCell(flowNode, jobFlow);
				}
			};
			Map<String, LayoutNode> allLayoutCells = layouter.doLayout(rootCell);

			Iterator<LayoutNode> itCells = allLayoutCells.values().iterator();
			while (itCells.hasNext()) {
				// Map entries that are not ETLCell are treated as CellLink; cells go through
				// addCell, which throws on a duplicate key.
				DefaultCell cell = (DefaultCell) itCells.next();
				cell.initCellStyle(false);
				if (cell instanceof ETLCell) {
					addCell((ETLCell) cell, true);
				} else {
					addLink((CellLink) cell);
				}
			}

			//forward the goto nodes
			for (FlowCtrlNode node : fjob.getFlow().getAllNodes()) {
				if (node.getGoto() != null) {
					ETLCell srcCell = (ETLCell) graph.getModel().getCellByKey(node.getName());
					ETLCell dstCell = (ETLCell) graph.getModel().getCellByKey(node.getGoto().getNextNode());
					if (srcCell != null && dstCell != null) {
						GotoLink lnk = new GotoLink(srcCell, dstCell);
						lnk.initCellStyle();
						addLink(lnk);
					}
				}
			}
		} finally {
			graph.getModel().endUpdate();
			// Listeners are installed only after endUpdate, so the bulk load is neither recorded
			// for undo nor reported to OnModified.
			initHandlerListener();
		}
	}

	/**
	 * 计算新增加节点的位置。
	 * @param mapPos
	 * @param node
	 * @param job
	 * @param iX
	 * @param iY
	 */
	public void calcFlowNodePosition(Map<String, Point> mapPos, FlowCtrlNode node, TJob_Flow job, int iX, int iY) {
		// Positions are grid columns and rows; a node already placed keeps its old point when that
		// point's column is larger than iX, and children go one column to the right.
		if (node == null) {
			return;
		}

		// 计算当前节点的位置
		Point newPt = new Point(iX, iY);
		String sNodeName = node.getName();
		if (sNodeName != null) {
			if (mapPos.containsKey(sNodeName)) {
				Point oldPoint = mapPos.get(sNodeName);
				// 应该新的位置调整到只有x更大的时候才更新
				if (oldPoint.x > iX) {
					newPt = oldPoint;
				}
			}

			// 根据新的位置，循环，直到原来不存在的Y值
			Iterator it = mapPos.keySet().iterator();
			while (it.hasNext()) {
				String sExitName = (String) it.next();
				Point exitPt = mapPos.get(sExitName);
				if (exitPt.equals(newPt) && !sExitName.equals(sNodeName)) {
					newPt = new Point(iX, newPt.y + 1);
				}
			}

			while (mapPos.containsValue(newPt)) {
				newPt = new Point(newPt.x, newPt.y + 1);
			}
			mapPos.put(sNodeName, newPt);
		}

		List lstTransName = node.getListTransition();
		FlowCtrlNode childNode = null;
		for (int i = 0; i < lstTransName.size(); i++) {
			FlowTransitionConf childTransition = (FlowTransitionConf) lstTransName.get(i);
			String sNextNodeName = childTransition.getNextNode();
			childNode = node.getFlow().getNodeByName(sNextNodeName);
			if (childNode == null) {
				continue;
			}
			int iChildY = 0;
			int iCont = 0;
			// A child's row is the average row of its predecessors that are already placed; for
			// example, parents at rows 0 and 2 put the child at row 1.
			Iterator<FlowCtrlNode> itParent = job.getFlow().getLastNodes(childNode).values().iterator();
			while (itParent.hasNext()) {
				FlowCtrlNode pNode = itParent.next();
				Point ptPP = mapPos.get(pNode.getName());
				if (ptPP != null) {
					iChildY += ptPP.y;
					iCont++;
				}
			}
			// With no placed predecessors the child's row stays 0.
			if (iCont != 0) {
				iChildY /= iCont;
			}

			calcFlowNodePosition(mapPos, childNode, job, newPt.x + 1, iChildY);
		}
	}

	/**
	 * 返回当前编辑的Job（克隆对象）。
	 * @return
	 */
	public TJob getJob() {
		return clonedJob;
	}

	/**
	 * 从图形中取出对应的所有Cell，并转化为JOB对象。
	 * @return
	 * @throws FlowConfigException
	 */
	@SneakyThrows
	public TJob getDataFromGui() throws FlowConfigException {
		// Starts from a clone of the original job with its DPIs removed, or from an empty job
		// named "New" when there is no original, and gives it a new, empty flow.
		TJob_Flow newJob = null;
		if (orignalJob == null) {
			newJob = TJob_Flow.createEmpty_JobFlow("New");
		} else {
			newJob = (TJob_Flow) orignalJob.clone();
			newJob.removeAllDpi();
		}

		Flow newFlow = new Flow();
		newJob.setFlow(newFlow);

		FlowCtrlNode startNode = FlowCtrlNode.createStartNode();
		ETLCell startCell = getCell("start");
		newFlow.addNode(startNode);

		// A cell keyed "start" is walked directly from the new start node; otherwise each entry
		// cell from getStartSteps becomes a child of that start node and is walked from there.
		if (startCell != null) {
			convertAndSearchETL(newJob, startCell, startNode);
		} else {
			List<ETLCell> lstStartCells = getStartSteps();
			FlowCtrlNode newNextNode;
			if (lstStartCells != null) {
				Iterator<ETLCell> it = lstStartCells.iterator();
				while (it.hasNext()) {
					ETLCell nextCell = it.next();
					newNextNode = putEtlCell2Job(newJob, startNode, nextCell);
					convertAndSearchETL(newJob, nextCell, newNextNode);
				}
			}
		}

		// Goto targets copied from the cells' flow nodes are cleared, so only goto links on the
		// graph define them.
		for (FlowCtrlNode node : newJob.getFlow().getAllNodes()) {
			node.setGoto(null);
		}

		// 根据GotoLink设置节点的GOTO分支
		for (Object o : graph.getAllCells().values()) {
			if (o instanceof GotoLink) {
				GotoLink gotoLink = (GotoLink) o;
				ETLCell src = gotoLink.getSourceCell();
				ETLCell dst = gotoLink.getTargetCell();
				if (src != null && dst != null) {
					// The source is looked up by cell name in the new flow, so a goto from a cell
					// that no normal link reaches is skipped.
					FlowCtrlNode srcNode = newJob.getFlow().getNodeByName(src.getName());
					if (srcNode == null) {
						continue;
					}
					// A node can carry one goto; a second goto link from the same node throws a
					// FlowConfigException naming both targets.
					if (srcNode.getGoto() != null) {
						throw new FlowConfigException(dfcutil.getString("Can not define 2 or more GOTO branch") + " : " + srcNode.getName() + " -> " + srcNode.getGoto().getNextNode());
					}
					srcNode.setGoto(new FlowTransitionConf("", dst.getName()));
				}
			}
		}
		return newJob;
	}

	/**
	 * The cell's flow node takes its name and description from the DPI, and a cell without a flow
	 * node gets a default one named after its key.
	 */
	protected FlowCtrlNode putEtlCell2Job(TJob_Flow newJob, FlowCtrlNode parentNode, ETLCell nextCell) throws FlowConfigException {
		if (nextCell.getDpi() != null && nextCell.getFlowNode() != null) {
			nextCell.getFlowNode().setName(nextCell.getDpi().getName());
			nextCell.getFlowNode().setDesc(nextCell.getDpi().getDesc());
		}

		if (nextCell.getFlowNode() == null) {
			FlowCtrlNode newFlowNode = FlowHandlerForT.createDefaultFlowNode(nextCell.getKey() + "");
			nextCell.setFlowNode(newFlowNode);
		}

		// The clone is what enters the new flow, so the cell's own node is not shared; its
		// transitions are cleared so that only the edges walked afterwards define them.
		FlowCtrlNode newNextNode = (FlowCtrlNode) nextCell.getFlowNode().clone();
		newNextNode.setFlow(newJob.getFlow());
		newNextNode.getListTransition().clear();
		// Only TEtl DPIs are registered on the new job.
		if (nextCell.getDpi() != null && nextCell.getDpi() instanceof TEtl && newJob != null) {
			newJob.addDpi(nextCell.getDpi().getName(), (TEtl) nextCell.getDpi());
		}

		newJob.getFlow().addNode(newNextNode);
		parentNode.addTransition("", newNextNode.getName());
		return newNextNode;
	}

	/**
	 * Graph 转化为 Flow 的时候，递归调用自身。
	 * @param rootCell  父点
	 * @param newNode   子点
	 * @throws FlowConfigException
	 */
	protected void convertAndSearchETL(TJob_Flow newJob, ETLCell rootCell, FlowCtrlNode newNode) throws FlowConfigException {
		// Depth-first: with links A→B, A→C and B→C, if B is walked first then C is converted under
		// B, and A only gets a transition to C.
		if (rootCell == null) {
			return;
		}
		FlowCtrlNode newNextNode;
		List<ETLCell> lstNext = getNextSteps(rootCell);
		if (lstNext != null && !lstNext.isEmpty()) {
			for (int i = 0; i < lstNext.size(); i++) {
				ETLCell nextCell = lstNext.get(i);
				// A target whose name already has a node in the new flow is linked by transition
				// only and is not converted or walked again.
				if (newJob.getFlow().getNodeByName(nextCell.getName()) != null) {
					newNode.addTransition("", nextCell.getName());
				} else {
					newNextNode = putEtlCell2Job(newJob, newNode, nextCell);
					convertAndSearchETL(newJob, nextCell, newNextNode);
				}
			}
		}
	}

	/**
	 * 返回流程图开始的中点 list。可能一个图中有多个入口，所以是list
	 * @return
	 */
	protected List<ETLCell> getStartSteps() {
		// An entry cell has no incoming edges, or only incoming edges that are goto links or that
		// come from a start node or a missing source cell.
		List<ETLCell> noneSourceCells = new ArrayList<ETLCell>();
		if (getAllCells().isEmpty()) {
			return noneSourceCells;
		}
		Iterator<ETLCell> it = getAllCells().iterator();
		while (it.hasNext()) {
			ETLCell cell = it.next();
			Object[] sourceLinks = graph.getIncomingEdges(cell);
			if (ToolUtilities.isArrayEmpty(sourceLinks)) {
				noneSourceCells.add(cell);
			} else {
				boolean blFoundSrcCell = false;
				for (int i = 0; i < sourceLinks.length; i++) {
					// Every incoming edge is cast to CellLink, so the graph is expected to hold
					// only CellLink edges.
					CellLink link = (CellLink) sourceLinks[i];
					if (!(link instanceof GotoLink)) {
						if (link.getSourceCell() != null && !link.getSourceCell().isStartNode()) {
							blFoundSrcCell = true;
							break;
						}
					}
				}
				if (!blFoundSrcCell) {
					noneSourceCells.add(cell);
				}
			}
		}
		return noneSourceCells;
	}

	/**
	 * 用于从rootCell查找直接连接的子Cell的集合（不含GotoLink）。
	 * @param rootCell
	 * @return
	 */
	protected List<ETLCell> getNextSteps(ETLCell rootCell) {
		// Targets of outgoing non-goto edges, in the order the graph returns them; never null, and
		// empty when there are none.
		List<ETLCell> lstAllCells = new ArrayList<ETLCell>();
		Object[] allEdges = graph.getOutgoingEdges(rootCell);
		if (allEdges != null && allEdges.length > 0) {
			for (int i = 0; i < allEdges.length; i++) {
				if (allEdges[i] instanceof mxCell) {
					mxCell edge = (mxCell) allEdges[i];
					if (edge instanceof GotoLink) {
						continue;
					}
					mxICell target = edge.getTerminal(false);
					if (target instanceof ETLCell) {
						lstAllCells.add((ETLCell) target);
					}
				}
			}
			return lstAllCells;
		} else {
			return lstAllCells;
		}
	}

	/**
	 * 为图形创建一个点。
	 * @param etl 点映射的TEtl
	 * @param job 点映射的TJob的任务信息
	 * @return 创建的图点
	 */
	public ETLCell createSimpleJobCell(TEtl etl, TJob job) {
		ETLCell cell = new ETLCell(etl, job);
		return cell;
	}

	/**
	 * 为图形创建一个点。
	 * @param flowNode 点映射的FlowNode
	 * @param jobFlow 点映射的TJob的任务信息
	 * @return 创建的图点
	 */
	public ETLCell createCell(FlowCtrlNode flowNode, TJob_Flow jobFlow) {
		// Shared by the layouter in showData and by OnEventCreateJob, so every cell built for a
		// flow node goes through here.
		ETLCell cell = new ETLCell(flowNode, jobFlow);
		return cell;
	}

	/**
	 * True only while addCell runs, so OnCellAdded, reached during graph.addCell, skips its
	 * checks; if the add runs inside an outer model update, the change is reported after the flag
	 * is cleared.
	 */
	protected boolean isAddedByFuntion = false;

	/**
	 * 增加一个指定的Cell。
	 * @param etlCell
	 * @param blInputCache
	 */
	public void addCell(ETLCell etlCell, boolean blInputCache) {
		// The flag is cleared in finally, even when the duplicate check throws.
		isAddedByFuntion = true;
		try {
			if (isCellDuplicate(etlCell)) {
				throw new RuntimeException("Found duplicated element : " + etlCell.getKey());
			}
			etlCell = (ETLCell) graph.addCell(etlCell);
			checkJobCellValid(etlCell);
		} finally {
			isAddedByFuntion = false;
		}
	}

	/**
	 * Collects every keyed graph object whose key text equals the cell's; for example, one match
	 * that is a different object counts as a duplicate, a single match that is the cell itself
	 * does not, and two or more matches always do.
	 */
	public boolean isCellDuplicate(ETLCell newCell) {
		List lstAllCells = getGraphObjects(newCell.getKey() + "");
		if (lstAllCells == null || lstAllCells.isEmpty()) {
			return false;
		}
		if (lstAllCells.size() > 1) {
			return true;
		}
		if (lstAllCells.get(0) != newCell) {
			return true;
		}
		return false;
	}

	/**
	 * 添加Cell，同时在srcCell Cell后与改Cell建立连线。
	 * @param srcCell
	 * @param newCell
	 * @param blInputCache
	 */
	public synchronized void addCell(ETLCell srcCell, ETLCell newCell, boolean blInputCache) {
		// The new cell is added first; with a source cell, a link is added and the source's direct
		// targets are realigned.
		addCell(newCell, blInputCache);
		if (srcCell == null) {
			return;
		}
		addLink(srcCell, newCell, blInputCache);

		autoAlignTargetCells(srcCell);
	}

	/**
	 * 移动直接连接在srcCell之后的增加点，以对齐位置。
	 * @param srcCell
	 */
	public void autoAlignTargetCells(ETLCell srcCell) {
		// Targets are stacked 150 px to the right of the source's center, 100 px apart, centered
		// on the source's center; for a center y of 300 and three targets the rows are 150, 250
		// and 350, and the first row is never above 50.
		mxRectangle rect = graph.getCellBounds(srcCell);
		int iYGap = 100;
		int iXGap = 150;
		List<ETLCell> lstCell = getNextSteps(srcCell);
		int iMaxHeight = iYGap * lstCell.size();
		double iStartY = rect.getCenterY() - iMaxHeight / 2;

		if (iStartY < 50) {
			iStartY = 50;
		}
		for (int i = 0; i < lstCell.size(); i++) {
			ETLCell childCell = lstCell.get(i);

			double x = rect.getCenterX() + iXGap;
			double y = iStartY + i * iYGap;

			mxRectangle childRect = graph.getCellBounds(childCell);
			graph.moveCells(new Object[] {childCell}, x - childRect.getCenterX(), y - childRect.getCenterY());
		}
	}

	/**
	 * graph.removeCells also removes the edges attached to the cell, which is the library default.
	 */
	public void removeCell(ETLCell etlCell) {
		graph.removeCells(new Object[] {etlCell});
	}

	/**
	 * 返回当前图形中的所有Cell的集合。
	 * @return
	 */
	public Collection getAllCells() {
		// Only ETLCell entries of the model's cell map are returned, in that map's order, and the
		// list is empty before any graph exists.
		List<ETLCell> cells = new ArrayList<ETLCell>();
		if (graph == null) {
			return cells;
		}
		Iterator it = ((mxGraphModel) graph.getModel()).getCells().values().iterator();
		Object obj = null;
		while (it.hasNext()) {
			obj = it.next();
			if (obj instanceof ETLCell) {
				cells.add((ETLCell) obj);
			}
		}
		return cells;
	}

	/**
	 * 指定NodeName，抽取对应的Cell。
	 * @param sNodeName
	 */
	public ETLCell getCell(String sNodeName) {
		// Returns null when the first object with that key is not an ETLCell.
		Object obj = getGraphObject(sNodeName);
		if (obj != null && obj instanceof ETLCell) {
			return (ETLCell) obj;
		}
		return null;
	}

	/**
	 * 查询Key=sKey 的所有图形对象
	 * @param sKey
	 * @return
	 */
	public List getGraphObjects(String sKey) {
		// A null key returns null instead of an empty list; callers such as isCellDuplicate treat
		// both as no match.
		if (sKey == null) {
			return null;
		}
		List lstRet = new ArrayList();
		Iterator it = ((mxGraphModel) graph.getModel()).getCells().values().iterator();
		Object obj = null;
		while (it.hasNext()) {
			obj = it.next();
			if (obj instanceof KeyObject && ToolUtilities.compareString(((KeyObject) obj).getKey() + "", sKey) == 0) {
				lstRet.add(obj);
			}
		}
		return lstRet;
	}

	/**
	 * 返回图中键值为sKey的图形
	 * @param sKey
	 * @return
	 */
	public Object getGraphObject(String sKey) {
		// Returns the first match in the model map's iteration order.
		if (sKey == null || graph == null) {
			return null;
		}
		Iterator it = ((mxGraphModel) graph.getModel()).getCells().values().iterator();
		Object obj = null;
		while (it.hasNext()) {
			obj = it.next();
			if (obj instanceof KeyObject && ToolUtilities.compareString(((KeyObject) obj).getKey() + "", sKey) == 0) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * 获取连接起点和终点的连线的名字
	 * @param src
	 * @param dst
	 * @return
	 */
	public String getLinkKey(ETLCell src, ETLCell dst) {
		// For keys "load" and "save" the result is "load-save"; if reading a key throws, the
		// cells' own string forms are joined instead.
		try {
			return src.getKey() + "-" + dst.getKey();
		}
		catch (Throwable err) {
			err.printStackTrace();
			return src + "-" + dst;
		}
	}

	/**
	 * A graph object already holding the key built by getLinkKey blocks the new link, and null is
	 * returned.
	 */
	public synchronized mxCell addLink(ETLCell src, ETLCell dst, boolean blInputCache) {
		String sKey = getLinkKey(src, dst);
		if (getGraphObject(sKey) != null) {
			System.err.println(sKey + " is existed");
			return null;
		}
		CellLink link = new CellLink(src, dst);
		graph.addEdge(link, graph.getDefaultParent(), src, dst, null);

		return link;
	}

	/**
	 * The terminals are taken from the link itself, and no duplicate check is made.
	 */
	public synchronized void addLink(CellLink link) {
		graph.addEdge(link, graph.getDefaultParent(), link.getSource(), link.getTarget(), null);
	}

	/**
	 * 程序入口
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs the editor without a job, so showData draws an empty graph.
		JFrame frm = new JFrame();
		frm.getContentPane().setLayout(new GridLayout(1, 1));
		JobEditor editor = new JobEditor();
		frm.getContentPane().add(editor);
		editor.showData();
		frm.setSize(800, 600);
		frm.show();
		frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The wait cursor is restored in finally; every command is tested on its own rather than
		// as an else chain, and any error is shown in a dialog.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			if (ToolUtilities.compareString(e.getActionCommand(), "save") == 0) {
				OnBtnSave();
			}
			if (ToolUtilities.compareString(e.getActionCommand(), "editor_undo", true) == 0) {
				getUndoManager().undo();
			}
			if (ToolUtilities.compareString(e.getActionCommand(), "editor_redo", true) == 0) {
				getUndoManager().redo();
			}
			if (ToolUtilities.compareString(e.getActionCommand(), "editor_refresh", true) == 0) {
				showData();
			}
			if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_all", true) == 0) {
				graph.getView().setScale(1);
			}
			if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_in", true) == 0) {
				// Zoom in and zoom out change the current scale by 0.1, for example from 1.0 to
				// 1.1; zoom original sets it back to 1.
				graph.getView().setScale(graph.getView().getScale() + 0.1);
			}
			if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_out", true) == 0) {
				graph.getView().setScale(graph.getView().getScale() - 0.1);
			}

			if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_EDITOR_ADD_LINK", true) == 0 && e.getSource() instanceof JToggleButton) {
				JToggleButton btn = (JToggleButton) e.getSource();
				// Selecting one link toggle ends the other creator's mode, so only one link mode
				// is active; unselecting either toggle cancels both.
				if (btn.isSelected()) {
					gotoLinkCreater.endAddLink(true);
					linkCreater.beginAddLink();
				} else {
					cancelLinkCreate();
				}
			}

			if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_EDITOR_ADD_GOTO_LINK", true) == 0 && e.getSource() instanceof JToggleButton) {
				JToggleButton btn = (JToggleButton) e.getSource();
				if (btn.isSelected()) {
					linkCreater.endAddLink(true);
					gotoLinkCreater.beginAddLink();
				} else {
					cancelLinkCreate();
				}
			}

			if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_EDITOR_DELETE", true) == 0) {
				onBtnDelete();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public void OnBtnSave() {

	}

	public void OnBtnExecute() {

	}

	/**
	 * ETLCell entries are removed through removeCell and other graph cells directly, each in a
	 * separate call.
	 */
	public void onBtnDelete() {
		Object[] objs = graph.getSelectionCells();
		if (objs == null || objs.length <= 0) {
			return;
		}
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof ETLCell) {
				ETLCell cell = (ETLCell) objs[i];
				removeCell(cell);
			} else if (objs[i] instanceof mxCell) {
				graph.removeCells(new Object[] {objs[i]});
			}
		}
	}

	public void OnKeyEscape() {
		cancelLinkCreate();
	}

	public boolean isBeginAddLink() {
		return linkCreater.isBeginAddLink() || gotoLinkCreater.isBeginAddLink();
	}

	public boolean isDraggingTempLink() {
		return linkCreater.isDraggingTempLink() || gotoLinkCreater.isDraggingTempLink();
	}

	/**
	 * Null-safe, so showData can call it before the first graph has been built.
	 */
	public void cancelLinkCreate() {
		if (linkCreater != null) {
			linkCreater.endAddLink(true);
		}

		if (gotoLinkCreater != null) {
			gotoLinkCreater.endAddLink(true);
		}
	}

	/**
	 * 开始编辑指定的Cell。
	 * 当双击左键时响应此事件。打开编辑对话框，提交更改。不能编辑JOB Cell。
	 * @param oldCell 编辑的Cell
	 * @return
	 */
	protected boolean startEditCell(ETLCell oldCell) {
		// Job nodes cannot be renamed; for other cells a changed, non-cancelled name is applied
		// through a clone passed to the deferred replaceCell, and true is returned even when
		// nothing changed.
		if (oldCell.isJobNode()) { //不响应双击
			return false;
		} else {
			String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name"), oldCell.getKey());
			if (sNewName != null && 0 != ToolUtilities.compareString(oldCell.getKey() + "", sNewName)) {
				ETLCell newCell = (ETLCell) oldCell.clone();
				newCell.changeKey(sNewName);
				replaceCell(oldCell, newCell);
			}
			return true;
		}
	}

	/**
	 * getExtendRC dereferences this holder directly, so setExtendRC must be called before either
	 * getExtendRC overload.
	 */
	RCGetter _extRC = null;

	public RCGetter getExtendRCGetter() {
		return _extRC;
	}

	public TRuntimeContext getExtendRC() {
		return _extRC.getRC();
	}

	public TRuntimeContext getExtendRC(boolean blReload) {
		return _extRC.getRC(blReload);
	}

	public void setExtendRC(RCGetter extRc) {
		_extRC = extRc;
	}

	MoBaseUserCtrl _moAttrCtrl = null;

	public MoBaseUserCtrl getMoAttrCtrl() {
		return _moAttrCtrl;
	}

	public void setMoAttrCtrl(MoBaseUserCtrl moAttrCtrl) {
		_moAttrCtrl = moAttrCtrl;
	}

	/**
	 * 判断数据节点对象是否可以转换为Cell，
	 * 非Job_Sequence下，不能建立Job Cell。
	 * @param cell
	 * @return 如果可以返回true
	 */
	public boolean canImportCell(ETLCell cell) {
		// A cell whose DPI is a job can only be placed in a job sequence; for example, a job
		// dropped onto a plain flow job is rejected, and every other DPI is accepted.
		DataProcessorIntf dpi = cell.getDpi();
		if (dpi instanceof TJob && !(getJob() instanceof TSequence)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Job改变编辑交给子类实现
	 */
	protected void OnModified() {
	}
}
