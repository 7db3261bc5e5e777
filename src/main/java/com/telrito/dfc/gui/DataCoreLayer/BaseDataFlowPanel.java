/*
 * Abstract Swing panel that shows a data flow as an mxGraph diagram of core-node cells joined by
 * pipe links. It lets the user search, zoom, change layout direction, draw single or batch links,
 * copy and paste, delete and undo, and run node actions from a right-click menu. The constructor
 * builds the toolbar and graph through jbInit, initMainPanel and initGraph, then calls loadData,
 * which subclasses fill in. Node graphs become cells through convertNodes2Cells and
 * convertNode2Cell, which walk sources recursively and give each cell a LayoutCard for Layouter.
 * Server notices about changed nodes pass through OnCoreNodeChanged, a background
 * NodeStatusUpdater and a batching LazyPool before _doUpdateCells applies them on the GUI thread
 * with undo recording paused.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.DFPatternOpener;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.PsmFlow.PSMEditorPanel;
import com.telrito.dfc.gui.coreJob.DcHistoryTableView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.eflow.EflowCell;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.telrito.dfc.gui.graph.base.LayoutCard;
import com.telrito.dfc.gui.graph.base.Layouter;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.PsmAndJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import com.mxgraph.swing.extend.BaseGraphEditor;
import com.mxgraph.view.BaseGraph;
import com.mxgraph.io.mxCodec;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.swing.examples.FreeGraphEditor;
import com.mxgraph.swing.handler.mxRubberband;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.util.mxCellOverlay;
import com.mxgraph.util.mxEventObject;
import com.mxgraph.util.mxEventSource;
import com.mxgraph.util.mxUndoManager;
import com.mxgraph.util.mxUndoableEdit;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxHighlighter;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.JWaitingPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;
import org.w3c.dom.Document;

/**
 * Subclasses must supply getOpTimeMill, the time stamp given to every PoolCell they create and to
 * status calculations. They override loadData and the empty On... hooks to load data and react to
 * clicks, drops, imports and flow switches.
 */
public abstract class BaseDataFlowPanel extends DFCBaseDockView implements ActionListener, GuiEventIniter {

	/**
	 * Width of each column of the batch-link grid. paintBackground draws stripes this wide, and
	 * OnBatchCreateLink puts each cell in column centreX / 160, so a centre X of 350 lands in
	 * column 2.
	 */
	final int BatchLinkGap = 160;//Gap（based on layout）

	protected Box jMainBox = null;

	/**
	 * Wraps graphCmp once initMainPanel hands it over; showWaitPanel and showMainPanel switch
	 * between the loading view and the graph.
	 */
	protected JWaitingPanel jWaitPanel = null;// 用來啟動數據態是顯示一個Loading動畫。以免長時間出現空白界面。

	protected BaseGraph graph = null;
	protected mxGraphComponent graphCmp = null;

	/**
	 * Read by every initCellStyle and initCellOverlay call, so styles and overlays follow the
	 * current direction. OnChangeLayoutDir flips it and lays out all cells again.
	 */
	protected boolean blLayoutVertical = true;// 顯示方向是水平還是垂直

	protected JButton jBtn_ChangeLayoutDir = null;// 更改佈局方向按鈕
	protected JButton jBtn_Delete;
	protected JButton jBtn_Undo;
	protected JButton jBtn_Redo;

	/**
	 * Toggle for single-link drawing; actionPerformed starts or ends linkCreater according to its
	 * selected state, and OnToggleBatchLinkTool disables it while the grid is on.
	 */
	protected JToggleButton jBtn_AddLink = new JToggleButton(GuiResource.getIcon("com/etl/relation.png"));

	// 批量连线工具
	protected JToggleButton jBtn_BatchLinkGrid = new JToggleButton(GuiResource.getIcon("dfc/grid.png"));
	protected JButton jBtn_BatchLink = GuiUtil.createToolButton("dfp/relation2.png",dfcutil.getString("Batch Link"), this); //批量连线
	protected JButton jBtn_DeleteAllLink = GuiUtil.createToolButton("remove_all.png",dfcutil.getString("Delete All Link"), this); //删除所有线

	/**
	 * Flow whose periodic is copied into every added DCoreCell's node and which node actions send
	 * to the server; it is null until setFlowRoot is called.
	 */
	protected DCoreRoot _flowRoot = null;

	protected mxUndoManager undoManager; // undo日誌管理

	/**
	 * When true, undoHandler drops graph edits instead of recording them; read and written only
	 * through the synchronized accessors below.
	 */
	private boolean blPauseUndoListener = false;

	public mxUndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * Clears the history and turns recording back on. It does nothing before initUndo has created
	 * the manager; initGraph calls it when an older graph is being replaced.
	 */
	public synchronized void resetUndoManager() {
		if (undoManager != null) {
			undoManager.clear();
			resumeUndoMonitor();
		}
	}

	/**
	 * 是否暫停了undo監聽
	 */
	protected synchronized boolean isPausedUndoMonitor() {
		return blPauseUndoListener;
	}

	protected synchronized void resumeUndoMonitor() {
		blPauseUndoListener = false;
	}

	protected synchronized void pauseUndoMonitor() {
		blPauseUndoListener = true;
	}

	public boolean isModifiable() {
		return dfcutil.isNormalWritable();
	}

	/**
	 * Holds the edit handler.
	 */
	protected mxEventSource.mxIEventListener undoHandler = new mxEventSource.mxIEventListener() {
		public void invoke(Object source, mxEventObject evt) {
			if(isPausedUndoMonitor()) {
				return;
			}
			undoManager.undoableEditHappened((mxUndoableEdit) evt.getProperty("edit"));
		}
	};

	/**
	 * Needs graph to exist, so it runs from initHandlerListener after initGraph. The listeners go
	 * on the current graph's model and view only.
	 */
	protected void initUndo() {
		graph.getModel().addListener("undo", undoHandler);
		graph.getView().addListener("undo", undoHandler);

		undoManager = new mxUndoManager();

		// Keeps the selection in sync with the command history
		mxEventSource.mxIEventListener selectionHandler = new mxEventSource.mxIEventListener() {
			public void invoke(Object source, mxEventObject evt) {
				List changes = ((mxUndoableEdit) evt.getProperty("edit")).getChanges();
				graph.setSelectionCells(graph.getSelectionCellsForChanges(changes));
			}
		};

		undoManager.addListener("undo", selectionHandler);
		undoManager.addListener("redo", selectionHandler);
	}

	/**
	 * Ctrl+C and Ctrl+V only; initGraph adds a second key listener to the same component, and both
	 * receive every key press.
	 */
	public void initCopyPasteLsnr() {
		graphCmp.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_C) {
					OnCopyPressed();
				} else if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_V) {
					OnPastePressed();
				}
			}
		});
	}

	/**
	 * Static, so one clipboard is shared by every panel and cells copied in one panel can be
	 * pasted into another. setCopyObjects keeps the list reference it is given, while
	 * getCopyObjects returns a new ArrayList, so sorting in pasteCells never reorders the stored
	 * list.
	 */
	static List _copyClipBoard = new ArrayList();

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
	 * 拷貝
	 */
	public void OnCopyPressed() {
		// Stores clones of the selected mxCells rather than the live cells, so later edits to the
		// graph do not change what will be pasted. An empty selection leaves the previous
		// clipboard in place; objects that are not mxCells are skipped.
		Object[] objs = graph.getSelectionCells();
		if (ToolUtilities.isObjectEmpty(objs)) {
			return;
		}

		try {
			List lstSel = new ArrayList();
			for (Object obj : objs) {
				if (obj instanceof mxCell) {
					lstSel.add(((mxCell) obj).clone());
				}
			}
			setCopyObjects(lstSel);
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/**
	 * 粘貼
	 */
	public void OnPastePressed() {
		// Nothing happens when the clipboard is empty; any failure while pasting is shown in an
		// error dialog.
		List lstCopies = getCopyObjects();
		if (ToolUtilities.isObjectEmpty(lstCopies)) {
			return;
		}

		try {
			pasteCells(lstCopies);
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	/**
	 * Links are weighted 1000 and other cells 0 before sorting, so every node in the list is
	 * handled ahead of every link. Links between extended-workflow cells look up their ends by key
	 * in the graph, so those nodes must already have been added. The nodes that end up in the
	 * graph are selected, then links are rebuilt by pasteLink.
	 */
	public void pasteCells(List lstCells) throws Exception {
		List lstSelecte = new ArrayList();

		Collections.sort(lstCells, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				// If either object is null the weighting is skipped and
				// ToolUtilities.compareObject alone decides the order.
				if (o1 == null || o2 == null) {
				} else {
					int i1 = o1 instanceof DefaultLink ? 1000 : 0;
					int i2 = o2 instanceof DefaultLink ? 1000 : 0;

					if (i1 != i2) {
						return Integer.compare(i1, i2);
					}
				}
				return ToolUtilities.compareObject(o1, o2);
			}
		});

		List<DefaultLink> links = new ArrayList<DefaultLink>();

		for (Object obj : lstCells) {
			if (obj instanceof DefaultCell) {
				DefaultCell cell = (DefaultCell) obj;
				if (obj instanceof DefaultLink) {
					DefaultLink lnk = (DefaultLink) obj;
					// A link between two extended-workflow cells is rebuilt against the cells now
					// in the graph with the same keys; it is dropped if either end is missing.
					if (lnk.getSource() instanceof EflowCell && lnk.getTarget() instanceof EflowCell) {
						DefaultCell src = getCellByKey(lnk.getSourceKey());
						DefaultCell dst = getCellByKey(lnk.getTargetKey());
						if (src != null && dst != null) {
							links.add(new DefaultLink(src, dst));
						}
					} else {
						links.add((DefaultLink) obj);
					}
				}
				// 剪切板中是一个EFLOW节点,转成CoreNode
				if (obj instanceof EflowCell) {
					EflowCell eCell = (EflowCell) obj;

					// An extended-workflow cell is replaced by a PoolCell that keeps its value, id
					// and geometry, so it lands where it was copied. It is skipped when the data
					// flow has no cache node for that workflow.
					DCoreCacheNode cacheNode = dfcutil.getDfcIntf().getEFlowCacheNode(eCell.getRDN());
					if (cacheNode == null) {
						continue;// 拷貝出來的是一個擴展工作流但該工作流在數據流態中不存在
					}

					PoolCell nCell = new PoolCell();
					nCell.setValue(eCell.getValue());
					nCell.setId(eCell.getId());
					nCell.setGeometry(eCell.getGeometry());

					// Stamped with the current wall-clock time in milliseconds, not with
					// getOpTimeMill.
					nCell.setCoreNode(System.currentTimeMillis(), cacheNode);

					obj = nCell;
				}

				// Anything that is still not a DCoreCell after the conversion above, such as a
				// plain link, is not placed as a node.
				if (!(obj instanceof DCoreCell)) {
					continue;
				}

				DCoreCell coreCell = (DCoreCell) obj;

				PsmAndJob index = coreCell.getIndex();
				// Matching is by PSM RDN plus job name. Pasting the same node twice, or into a
				// panel that already shows it, only selects the existing cell.
				DCoreCell existCell = findCellByPsm(index);

				if (existCell == null) {
					// 把節點放到原來的位置即可，因為其可能處於其他視圖的準確位置

					coreCell.initCellStyle(isLayoutVertical());
					graph.addCell(coreCell);

					lstSelecte.add(coreCell);
				} else {
					lstSelecte.add(existCell);
				}
			}
		}

		//选中刚粘贴的节点
		setSelectedCells(ToolUtilities.list2Array(lstSelecte));

		// 建立連線
		pasteLink(links);
	}

	/**
	 * Each link's ends are mapped by PSM and job to cells now in the graph, so the new PipeLink
	 * joins existing cells rather than clipboard clones. Links whose ends are not both DCoreCells
	 * present in the graph are skipped.
	 */
	public void pasteLink(List<DefaultLink> links) {
		for (DefaultLink link : links) {
			Object srcCell = link.getSource();
			Object dstCell = link.getTarget();

			if (srcCell == null || !(srcCell instanceof DCoreCell)) {
				continue;
			}
			if (dstCell == null || !(dstCell instanceof DCoreCell)) {
				continue;
			}

			DCoreCell existSrc = findCellByPsm(((DCoreCell) srcCell).getIndex());
			DCoreCell existDst = findCellByPsm(((DCoreCell) dstCell).getIndex());
			if (existSrc == null || existDst == null) {
				continue;
			}

			PipeLink newLink = new PipeLink(existSrc, existDst);

			newLink.initCellStyle(isLayoutVertical());
			graph.addEdge(newLink, null, existSrc, existDst, 0);
		}
	}

	public boolean isLayoutVertical() {
		return blLayoutVertical;
	}

	/**
	 * The UI is built before loadData runs. Because loadData is overridable and called from here,
	 * a subclass's own field initialisers have not run yet when it executes. A failing loadData is
	 * only printed, and construction still completes.
	 */
	public BaseDataFlowPanel() {
		super();

		jbInit();
		try {
			loadData();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Decodes the "/graph-defult-style.xml" resource found next to FreeGraphEditor into the
	 * current graph's stylesheet, so graph must already exist.
	 */
	public void loadCellStyle() {
		mxCodec codec = new mxCodec();
		Document doc = mxUtils.loadDocument(FreeGraphEditor.class.getResource("/graph-defult-style.xml").toString());
		codec.decode(doc.getDocumentElement(), graph.getStylesheet());
	}

	/**
	 * Can be called again to rebuild the view. The old graph's zoom scale is kept and its undo
	 * history cleared before a new BaseGraph replaces it. Undo listeners registered by initUndo
	 * stay on the old model and do not carry over. The new component is returned for the caller to
	 * place.
	 */
	public mxGraphComponent initGraph() {
		double dftScale = 1;
		if (graph != null) {
			if (graph.getView() != null) {
				dftScale = graph.getView().getScale();
			}

			resetUndoManager();
		}

		graph = new BaseGraph() {
			public String getToolTipForCell(Object cell) {
				if (cell instanceof DefaultCell) {
					return ((DefaultCell) cell).getToolTip();
				}

				return super.getToolTipForCell(cell);
			}

			public String getCellLabel(Object cell) {
				if (cell instanceof DefaultCell) {
					return ((DefaultCell) cell).getCellLabel();
				}

				return super.getCellLabel(cell);
			}

			/**
			 * 初始化新添加節點的Overlay和Periodic
			 */
			public void cellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target,
					boolean absolute) {
				super.cellsAdded(cells, parent, index, source, target, absolute);

				if (cells != null) {
					for (int i = 0; i < cells.length; i++) {
						if (cells[i] != null && cells[i] instanceof DefaultCell) {
							initCellOverlay((DefaultCell) cells[i], isLayoutVertical());
						}
					}

					//初始化Periodic
					for (int i = 0; i < cells.length; i++) {
						if (cells[i] != null && cells[i] instanceof DCoreCell) {
							DCoreCell cell = (DCoreCell) cells[i];
							cell.getNode().setPeriodic(getFlowRoot().getPeriodic());
						}
					}
				}

				OnCellsAdded(cells, parent, index, source, target, absolute);
			}

		};

		loadCellStyle();

		graph.getView().setScale(dftScale);

		// A drop is accepted only when the base editor allows it, the panel is writable, and
		// OnCanImportCell approves the cell.
		graphCmp = new BaseGraphEditor(graph) {
			@Override
			public boolean canImportCell(Object cell) {
				if (!super.canImportCell(cell)) {
					return false;
				}

				if (!isModifiable()) {
					return false;
				}

				return OnCanImportCell(cell);
			}

			// Returns false in both branches, so a mouse event never starts in-place label
			// editing.
			public boolean isEditEvent(MouseEvent e) {
				if (!isModifiable()) {
					return false;
				}

				return false;
			}

			@Override
			public Object[] importCells(Object[] cells, double dx, double dy, Object target, Point location) {
				Object[] objs = super.importCells(cells, dx, dy, target, location);
				OnAfterImportCells(cells, dx, dy, target, location);
				return objs;
			}

			public void OnDragBegin(MouseEvent e) {
				BaseDataFlowPanel.this.OnDragBegin(e);
			}

			@Override
			public void OnClickOverlay(MouseEvent e, mxCell cell, mxCellOverlay overlay) {
				OnClickCellOverlay(e, cell, overlay);
			}

			protected BaseGraphEditor.mxGraphControl createGraphControl() {
				return new BaseGraphEditor.mxGraphControl(this) {

					// With the grid toggle on, paints columns BatchLinkGap wide across the
					// control. Columns whose index i / BatchLinkGap is even are tinted and
					// outlined, odd ones are white; for example x from 0 to 159 is tinted and x
					// from 160 to 319 is white.
					@Override
					public void paintBackground(Graphics g) {
						super.paintBackground(g);

						if (jBtn_BatchLinkGrid.isSelected()) {
							Color c1 = new Color(248, 248, 255);
							Color c2 = Color.white;
							Color c3 = new Color(215, 205, 255);

							for (int i = 0; i < getWidth(); i += BatchLinkGap) {
								boolean isColor = (i / BatchLinkGap) % 2 == 0;
								g.setColor(isColor ? c1 : c2);
								g.fillRect(i, 0, BatchLinkGap, getHeight());

								if (isColor) {
									g.setColor(c3);
									g.drawRect(i, -1, BatchLinkGap - 1, getHeight() + 2);
								}
							}
						}
					}
				};
			}
		};

		// A double left click goes to OnDoubleClickedCell and a right click to OnRightClickCell.
		// Either consumes the event when the hook returns true; clicks on empty space or on
		// objects that are not DefaultCells pass on untouched.
		graphCmp.getGraphControl().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
					Object objCell = graphCmp.getCellAt(e.getX(), e.getY());
					if (objCell != null && (objCell instanceof DefaultCell)) {
						if (OnDoubleClickedCell((DefaultCell) objCell)) {
							e.consume();
							return;//已處理
						}
					}
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					Object objCell = graphCmp.getCellAt(e.getX(), e.getY());
					if (objCell != null && (objCell instanceof DefaultCell)) {
						if (OnRightClickCell(e, (DefaultCell) objCell)) {
							e.consume();
							return;
						}
					}
				}
			}
		});

		// Built-in connection dragging is off, because links are made through LinkCreater. Cells
		// cannot be resized and link ends cannot be dragged off their cells.
		graphCmp.setConnectable(false);
		graph.setCellsResizable(false);

		graph.setCellsDisconnectable(false);// can not connect link to link

		graphCmp.setBackground(Color.white);
		graphCmp.setOpaque(true);
		graphCmp.setBorder(BorderFactory.createEmptyBorder());
		graphCmp.getGraphControl().setBorder(BorderFactory.createEmptyBorder());
		graphCmp.getViewport().setOpaque(false);
		graphCmp.getVerticalScrollBar().setUnitIncrement(30);
		graphCmp.getHorizontalScrollBar().setUnitIncrement(30);
		graphCmp.setToolTips(true);

		// Delete removes the selection, Escape cancels link drawing, Backspace undoes, Ctrl+A
		// selects everything once the current event has been handled, and Ctrl+F opens the search
		// prompt.
		graphCmp.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) { // delete
					onBtnDelete();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					OnKeyEscape();
				} else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					OnKeyBackSpace();
				} else if (e.isControlDown()) {
					int i = e.getKeyCode();
					if (i == KeyEvent.VK_A) { // Ctrl + A
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								OnCtrlA();
							}
						});
					} else if (i == KeyEvent.VK_F) {
						OnBtnFindCells();
					}
				}
			}
		});

		initAutoHighlightEdge(); // 自動高亮顯示相關聯線
		initLinkCreater();

		return graphCmp;
	}

	/**
	 * 自動高亮顯示相關聯線
	 */
	public void initAutoHighlightEdge() {
		graph.getSelectionModel().addListener("change", new mxEventSource.mxIEventListener() {
			public void invoke(Object source, mxEventObject evt) {
				String TYPE_HIGHLIGHTER = "AUTO_SHOW_DFC_SRC_DST";

				graph.getHighlighterMgr().removeAll(TYPE_HIGHLIGHTER);

				if (graph.getSelectionCount() > 1) {
					return;// 多選
				}

				Object selCell = graph.getSelectionCell();
				if (selCell == null || !(selCell instanceof ImageCell)) {
					return;
				}

				List<mxHighlighter> lstHighlighters = new ArrayList<mxHighlighter>();
				Object[] edges = graph.getEdges(selCell);
				for (Object edge : edges) {
					if (edge instanceof mxCell && ((mxCell) edge).isEdge()) {
						mxHighlighter selEdgeHighlighter = graph.getHighlighterMgr().createNewHighlighter(edge);
						if (selEdgeHighlighter != null) {
							if (((mxCell) edge).getSource() == selCell) {
								selEdgeHighlighter.setNewColor("#00FF00");// 绿色:依赖
							} else {
								selEdgeHighlighter.setNewColor("#FF0000");// 红色:被依赖
							}

							lstHighlighters.add(selEdgeHighlighter);
						}
					}
				}

				graph.getHighlighterMgr().addHighlighters(TYPE_HIGHLIGHTER, lstHighlighters);
			}
		});
	}

	/**
	 * Unmounts the previous creator before replacing it, so a rebuilt graph does not leave the old
	 * one attached to the toggle button.
	 */
	public void initLinkCreater() {
		if (linkCreater != null) {
			linkCreater.unmount();
		}

		linkCreater = new LinkCreater(graph, graphCmp, jBtn_AddLink, this);
	}

	/**
	 * No-op when the cell is null or the component has not been built yet.
	 */
	public void initCellOverlay(DefaultCell cell, boolean isLayoutVertical) {
		if (cell == null || graphCmp == null) {
			return;
		}

		cell.initOverlay(graphCmp, isLayoutVertical);
	}

	/**
	 * 節點被添加後
	 * 
	 * @param cells
	 * @param parent
	 * @param index
	 * @param source
	 * @param target
	 * @param absolute
	 */
	public void OnCellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target,
			boolean absolute) {
	}

	public boolean OnDoubleClickedCell(DefaultCell cell) {
		return true;
	}

	/**
	 * Passes the method name "_doChooseJob" and its three arguments to the wait dialog. That
	 * method's name and parameter list must stay in step with this call; the base version does
	 * nothing.
	 */
	public void OnChosseJob(DCoreCacheNode selNode, String sNewJobName, TJob_Flow selJob) throws Exception {
		JWaitDialog.showWaitDialog("", this, this, "_doChooseJob", new Object[] { selNode, sNewJobName, selJob });
	}

	public void _doChooseJob(DCoreCacheNode selNode, String sNewJobName, TJob_Flow selJob) throws Exception {

	}

	/**
	 * 右键菜单
	 * 
	 * @param e
	 * @param cell
	 * @return 如果返回true，代表已处理。将退出默认处理（弹出默认右键日志）
	 */
	public boolean OnRightClickCell(MouseEvent e, DefaultCell cell) {
		if (cell == null) {
			return true;
		}// 目前什么也不做

		if (cell instanceof DCoreCell) {
			DCoreCell coreCell = (DCoreCell) cell;
			DCoreCacheNode node = coreCell.getNode();
			if (node == null) {
				return true;
			}// 节点已删除

			final JPopupMenu jPop = new JPopupMenu();
			createRightClickMenu(jPop, node);
			jPop.show(e.getComponent(), e.getX() + 10, e.getY() + 10);
		} else if (cell instanceof PipeLink) {
			PipeLink link = (PipeLink) cell;
			final JPopupMenu jPop = new JPopupMenu();
			createRightClickLinkMenu(jPop, link);
			jPop.show(e.getComponent(), e.getX() + 10, e.getY() + 10);
		}

		return true;
	}

	public void createRightClickLinkMenu(JPopupMenu jPop, PipeLink link) {
	}

	/**
	 * The item's action command carries the PSM RDN, so the listener reads it from the event
	 * instead of holding on to selNode.
	 */
	public void createRMenu_EditPSM_OldDialog(JPopupMenu jPop, DCoreCacheNode selNode) {
		try {
			JMenuItem JMenu_EditPSM = new JMenuItem(dfcutil.getString("Edit PSM"), GuiResource.getIcon("modify.png"));
			JMenu_EditPSM.setActionCommand(selNode.getDependenceRDN());
			JMenu_EditPSM.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String sPsmRDN = e.getActionCommand();
					try {
						PSMEditorPanel.showEditDialog(sPsmRDN);
					} catch (Exception exp) {
						DetailErrorMsg.showError(BaseDataFlowPanel.this, exp);
					}
				}
			});

			jPop.add(JMenu_EditPSM);
		} catch (Exception exp1) {
			exp1.printStackTrace();
		}
	}

	/**
	 * 右键菜单：查看历史记录
	 * 
	 * @param jPop
	 * @param selNode
	 */
	public void createRMenu_QueryHistory(JPopupMenu jPop, DCoreCacheNode selNode) {
		JMenuItem jMenu_QueryHistory = new JMenuItem(dfcutil.getString("Query History"), GuiResource.getIcon("dfc/history_16.png"));
		jMenu_QueryHistory.setActionCommand(selNode.getRDN());
		jMenu_QueryHistory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String cellRdn = e.getActionCommand();
				try {
					DcHistoryTableView.showDialog(BaseDataFlowPanel.this, cellRdn);
				} catch (Exception exp) {
					DetailErrorMsg.showError(BaseDataFlowPanel.this, exp);
				}
			}
		});
		
		jPop.add(jMenu_QueryHistory);
	}


	/**
	 * The managed object is fetched by PSM RDN at click time. A DFP opens in the DFP editor
	 * together with the flow root; any other kind opens through SvGuiUtil.openPSM.
	 */
	public void createRMenu_EditPSM(JPopupMenu jPop, DCoreCacheNode selNode) {
		try {
			JMenuItem JMenu_EditPSM = new JMenuItem(dfcutil.getString("Edit PSM"), GuiResource.getIcon("modify.png"));
			JMenu_EditPSM.setActionCommand(selNode.getDependenceRDN());
			JMenu_EditPSM.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String sPsmRDN = e.getActionCommand();
					try {
						ManagedData mo = dfcutil.getDfcIntf().getMo(sPsmRDN);
						if (mo instanceof DFP) {
							DFPatternOpener.openDfpEditor((DFP) mo, getFlowRoot());
						} else {
							SvGuiUtil.openPSM(mo);
						}
					} catch (Exception exp) {
						DetailErrorMsg.showError(BaseDataFlowPanel.this, exp);
					}
				}
			});

			jPop.add(JMenu_EditPSM);
		} catch (Exception exp1) {
			exp1.printStackTrace();
		}
	}

	/**
	 * 打開該pool所對應的DFP
	 * 
	 * @param jPop
	 * @param selNode
	 */
	public void createRMenu_OpenDFP(JPopupMenu jPop, DCoreCacheNode selNode) {
		try {
			String dfpRdn = dfcutil.getDfcIntf().getSourceDfpOfPsm(selNode.getDependenceRDN());
			if (ToolUtilities.isStringEmpty(dfpRdn)) {
				return;
			}

			JMenuItem JMenu_OpenDFP = new JMenuItem(dfcutil.getString("Open DFP"), GuiResource.getIcon("dfp/gotoDFP.png"));
			JMenu_OpenDFP.setActionCommand(dfpRdn);
			JMenu_OpenDFP.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String dfpRdn = e.getActionCommand();
					try {
						if (dfpRdn != null) {
							DFPatternOpener.openDfpEditor((DFP) dfcutil.getDfcIntf().getMo(dfpRdn), getFlowRoot());
						}
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
			});

			jPop.add(JMenu_OpenDFP);
		} catch (Exception exp1) {
			exp1.printStackTrace();
		}
	}

	/**
	 * 編輯先驗條件
	 * 
	 * @param jPop
	 * @param selNode
	 */
	public void createRMenu_EditPreCondition(JPopupMenu jPop, DCoreCacheNode selNode) {
		if(!ToolUtilities.isDebug()) {//仅调试模式下显示
			return;
		}
		
		JMenuItem jMenu_EditPrecondition = new JMenuItem(dfcutil.getString("Edit Precondition"), GuiResource.getIcon("dfc/mo_dimension.gif"));
		jMenu_EditPrecondition.setActionCommand(selNode.getRDN());
		jMenu_EditPrecondition.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String sRdn = e.getActionCommand();
				try {
					DCoreCacheNode node = dfcutil.getDfcIntf().getDCoreCacheNode(sRdn);
					if (node == null) {
						return;
					}

					dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND, "ACT_CMD_VIEW_PSM_PRECONDITION",
							AllGuiEvents.OPEN_PSM_FLOW_EDITOR, node, getFlowRoot());
				} catch (Exception exp) {
					DetailErrorMsg.showError(BaseDataFlowPanel.this, exp);
				}
			}
		});

		jPop.add(jMenu_EditPrecondition);
	}

	/**
	 * 顯示依賴关系
	 * 
	 * @param jPop
	 * @param selNode
	 */
	public void createRMenu_ShowDependence(JPopupMenu jPop, DCoreCacheNode selNode) {
		JMenuItem jMenu_ShowDependence = new JMenuItem(dfcutil.getString("Show Data Dependence View"), GuiResource.getIcon("etl/sequence_16.png"));
		jMenu_ShowDependence.setActionCommand(selNode.getRDN());
		jMenu_ShowDependence.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String sRdn = e.getActionCommand();
				try {
					DCoreCacheNode node = dfcutil.getDfcIntf().getDCoreCacheNode(sRdn);
					if (node == null) {
						return;
					}
					dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, "ACT_CMD_VIEW_DATA_DEPENDENCE");
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_DATA_DEPEND_VIEW_WITH_POOL, node.getRDN());
				} catch (Exception exp) {
					DetailErrorMsg.showError(BaseDataFlowPanel.this, exp);
				}
			}
		});

		jPop.add(jMenu_ShowDependence);
	}

	/**
	 * 忽略錯誤節點
	 * 
	 * @param jPop
	 * @param selNode
	 */
	public void createRMenu_IgnoreErrorNodes(JPopupMenu jPop, DCoreCacheNode selNode) {
		JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Ignore Failed Nodes"), GuiResource.getIcon("dfc/ignoreError_16.png"));
		jMenu_ResetStatus.setActionCommand(selNode.getRDN());
		jMenu_ResetStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<DCoreCacheNode> selNodes = new ArrayList<DCoreCacheNode>();
				MultipleException exp = new MultipleException(dfcutil.getString("Failed to ignore some nodes error"));

				boolean blFirst = true;

				String sIgnoreMsg = null;

				List<ImageCell> selCells = getSelectCells();
				for (ImageCell cell : selCells) {
					if (cell == null || !(cell instanceof DCoreCell)) {
						continue;
					}

					DCoreCacheNode coreNode = ((DCoreCell) cell).getNode();

					if (!coreNode.isLastRunFailed()) {
						continue;
					}

					if (blFirst) {
						blFirst = false;

						sIgnoreMsg = JOptionPane.showInputDialog(BaseDataFlowPanel.this, "", dfcutil.getString("Please input reason of ignoring error") + " : ",
								JOptionPane.WARNING_MESSAGE);

						if (ToolUtilities.isStringEmpty(sIgnoreMsg)) {
							return;
						}
					}

					try {
						dfcutil.getDfcIntf().ignoreFailedCoreNode(coreNode, dfcutil.getString("Ignore Reason") + " : " + sIgnoreMsg);
					} catch (Exception err) {
						exp.addException(err);
					}
				}

				if (exp.hasChildException()) {
					DetailErrorMsg.showError(BaseDataFlowPanel.this, exp);
				}
			}
		});
		jPop.add(jMenu_ResetStatus);
	}

	/**
	 * 暫停/激活 節點
	 * 
	 * @param jPop
	 * @param selNode
	 */
	public void createRMenu_SuspendActive(JPopupMenu jPop, DCoreCacheNode selNode) {
		if (selNode == null) {
			return;
		}

		GuiUtil.JUserMenuItem jMenu_SuspendActive = new GuiUtil.JUserMenuItem(dfcutil.getString("Activate/Suspend node"), GuiResource.getIcon("dfc/pause_16.png"));
		jMenu_SuspendActive.setUserObject(selNode);
		jMenu_SuspendActive.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MultipleException mulException = new MultipleException(dfcutil.getString("Some node was failed to be suspended or activated"));

				List<ImageCell> selCells = getSelectCells();
				for (ImageCell cell : selCells) {
					if (cell == null || !(cell instanceof DCoreCell)) {
						continue;
					}

					DCoreCacheNode coreNode = ((DCoreCell) cell).getNode();

					DCorePeriodic.calculateCombinStatus(coreNode, getOpTimeMill());
					try {
						dfcutil.getDfcIntf().setNodeSuspend(coreNode, !coreNode.isSuspend());
					} catch (Exception exp) {
						mulException.addException(exp);
					}
				}

				if (mulException.hasChildException()) {
					if (mulException.getExceptionList().size() == 1) {
						DetailErrorMsg.showError(BaseDataFlowPanel.this, (Throwable) mulException.getExceptionList().get(0));
					} else {
						DetailErrorMsg.showError(BaseDataFlowPanel.this, mulException);
					}
				}
			}
		});
		jPop.add(jMenu_SuspendActive);
	}

	/**
	 * 修改作業名稱
	 * 
	 * @param jPop
	 */
	public void createRMenu_RenameJob(JPopupMenu jPop) {
		if(!ToolUtilities.isDebug()) {
			return;
		}
		
		JMenuItem jMenu_RenameJob = new JMenuItem(dfcutil.getString("Rename Job"), GuiResource.getIcon("rename_16.png"));
		jMenu_RenameJob.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List<DCoreCacheNode> selNodes = new ArrayList<DCoreCacheNode>();

				try {
					ProgressCtrlUtil.startProgressDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Rename Job"), BaseDataFlowPanel.this, "doRenameJobs", null);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});
		jPop.add(jMenu_RenameJob);
	}

	/**
	 * 重命名
	 * 
	 * @param progCtrl
	 */
	public void doRenameJobs(ProgressControllerFEImpl progCtrl) {
		try {
			MultipleException exp = new MultipleException(dfcutil.getString("Failed to rename some nodes"));

			List<DCoreCacheNode> selNodes = getSelectNodes();
			if (ToolUtilities.isObjectEmpty(selNodes)) {
				return;
			}

			String sNewName = JOptionPane.showInputDialog(progCtrl.getProgressDialog(), dfcutil.getString("Please input new job name") + " : ",
					selNodes.get(0).getDependJob());
			if (ToolUtilities.isStringEmpty(sNewName)) {
				return;
			}

			int iCnt = selNodes.size();
			for (int i = 0; i < iCnt; i++) {
				DCoreCacheNode coreNode = selNodes.get(i);

				try {
					dfcutil.getDfcIntf().updatePsm2RenameJob(coreNode.getDependenceRDN(), coreNode.getDependJob(), sNewName);
					
					ProgressCtrlUtil.sendProcess(progCtrl, (i * 100) / iCnt, dfcutil.getString("Rename Job") + " \"" + coreNode.getName() + "\" : "
							+ coreNode.getDependJob() + " -->> " + sNewName, true);
				} catch (Exception err) {
					exp.addException(err);
				}
			}

			if (exp.hasChildException()) {
				DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
			}
		} finally {
			ProgressCtrlUtil.sendFinishProcess(progCtrl);
		}
	}

	/**
	 * 重置依賴並運行
	 * 
	 * @param jPop
	 * @param selNode
	 */
	public void createRMenu_ResetDependAndRun(JPopupMenu jPop, DCoreCacheNode selNode) {
		if (selNode == null) {
			return;
		}

		GuiUtil.JUserMenuItem jMenu_ResetDepend = new GuiUtil.JUserMenuItem(dfcutil.getString("Reset All Depend And Run"), GuiResource.getIcon("dfc/reset_run.png"));
		jMenu_ResetDepend.setUserObject(selNode);
		jMenu_ResetDepend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (0 != JOptionPane.showConfirmDialog(BaseDataFlowPanel.this, dfcutil.getString("Warn_reset_all_depend_nodes_and_run"), dfcutil.getString("Warning"),
						JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE)) {
					return;
				}

				List<ImageCell> selCells = getSelectCells();
				if (ToolUtilities.isObjectEmpty(selCells)) {
					return;
				}

				try {
					JWaitDialog.showWaitDialog(dfcutil.getString("Reset All Depend And Run"), BaseDataFlowPanel.this, BaseDataFlowPanel.this, "doResetDependAndRun", null);
				} catch (Exception exp1) {
					exp1.printStackTrace();
				}
			}
		});

		jPop.add(jMenu_ResetDepend);
	}

	/**
	 * Resets the dependents of each selected node. A new periodic run starts only when every reset
	 * succeeded and the flow root is active; otherwise the errors are shown and nothing is
	 * started.
	 */
	public void doResetDependAndRun() {
		MultipleException mulException = new MultipleException(dfcutil.getString("Some node was failed to be suspended or activated"));

		List<ImageCell> selCells = getSelectCells();
		for (ImageCell cell : selCells) {
			if (cell == null || !(cell instanceof DCoreCell)) {
				continue;
			}

			DCoreCacheNode coreNode = ((DCoreCell) cell).getNode();

			try {
				dfcutil.getDfcIntf().resetAllDependNodes(getFlowRoot(), coreNode.getRDN());
			} catch (Exception exp) {
				mulException.addException(exp);
			}
		}

		if (mulException.hasChildException()) {
			if (mulException.getExceptionList().size() == 1) {
				DetailErrorMsg.showError(BaseDataFlowPanel.this, (Throwable) mulException.getExceptionList().get(0));
			} else {
				DetailErrorMsg.showError(BaseDataFlowPanel.this, mulException);
			}
		} else {
			if (getFlowRoot().isActive()) {
				try {
					dfcutil.getDfcIntf().startRunOnePeriodic(getFlowRoot());
				} catch (Exception exp) {
					DetailErrorMsg.showError(BaseDataFlowPanel.this, exp);
				}
			}
		}
	}

	/**
	 * 強制停止節點
	 * 
	 * @param pop
	 */
	public void createRMenu_StopRunNode(JPopupMenu pop) {
		JMenuItem jMenu_StopRun = new JMenuItem(dfcutil.getString("Stop Run Node"), GuiResource.getIcon("stop_16.png"));
		jMenu_StopRun.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final List<ImageCell> selCells = getSelectCells();
				if (ToolUtilities.isObjectEmpty(selCells)) {
					return;
				}

				if (0 != JOptionPane.showConfirmDialog(BaseDataFlowPanel.this, dfcutil.getString("Are you sure want to stop all selected nodes") + "?", dfcutil.getString("Warning"),
						JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE)) {
					return;
				}

				try {
					ProgressCtrlUtil.startProgressDialog(BaseDataFlowPanel.this, "", BaseDataFlowPanel.this, "doStopNodes", new Object[] { selCells });
				} catch (Exception exp) {
					DetailErrorMsg.showError(BaseDataFlowPanel.this, exp);
				}
			}
		});
		pop.add(jMenu_StopRun);
	}

	/**
	 * 執行停止節點
	 * 
	 * @param prog
	 * @param selCells
	 */
	public void doStopNodes(ProgressControllerFEImpl prog, List<ImageCell> selCells) {
		try {
			for (int i = 0; i < selCells.size(); i++) {
				ProgressCtrlUtil.assertCancel(prog);

				ImageCell cell = selCells.get(i);
				if (cell == null || !(cell instanceof DCoreCell)) {
					continue;
				}

				DCoreCacheNode node = ((DCoreCell) cell).getNode();

				try {
					ProgressCtrlUtil.sendProcess(prog, (i * 100) / selCells.size(), dfcutil.getString("Terminate node") + " : " + node.getName() + " ...... ", true);
					dfcutil.getDfcIntf().stopOneNode(node.getRDN(), 10000);
					ProgressCtrlUtil.sendProcess(prog, (i * 100) / selCells.size(), "OK", false);
				} catch (Throwable err) {
					dfcutil.printlnConsoleError(dfcutil.getString("Failed to terminate node") + " : " + node.getName());
					dfcutil.printlnConsoleError(err);
					throw new RuntimeException(err);
				}
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Returns the nodes of the selected DCoreCells in selection order; the list is empty, never
	 * null, when nothing qualifies.
	 */
	public List<DCoreCacheNode> getSelectNodes() {
		List<DCoreCacheNode> lstRet = new ArrayList<DCoreCacheNode>();

		List<ImageCell> selCells = getSelectCells();
		for (ImageCell cell : selCells) {
			if (cell == null || !(cell instanceof DCoreCell)) {
				continue;
			}

			DCoreCacheNode coreNode = ((DCoreCell) cell).getNode();
			lstRet.add(coreNode);
		}

		return lstRet;
	}

	/**
	 * 指定節點所在的隊列
	 * 
	 * @param jPop
	 * @throws Exception
	 */
	public void createRMenu_ChangeQueue(JPopupMenu jPop) throws Exception {
		if (!smGuiUtil.hasPrivilege("CHANGE_QUEUE_OF_NODE")) {
			return;
		}

		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}

		List<DCoreQueue> lstQueue = dfcutil.getDfcIntf().getAllChildQueue(getFlowRoot().getRDN());
		if (ToolUtilities.isObjectEmpty(lstQueue)) {
			return;
		}

		JMenu menuChild = new JMenu(dfcutil.getString("Change Queue"));

		GuiUtil.JUserMenuItem jMenu_ChoseQueue_Default = new GuiUtil.JUserMenuItem(DCoreQueue.DEFAULT_QUEUE_NAME);// 默認隊列
		jMenu_ChoseQueue_Default.setUserObject(null);
		jMenu_ChoseQueue_Default.addActionListener(new ChangeQueueAction(selNodes));
		menuChild.add(jMenu_ChoseQueue_Default);

		for (DCoreQueue queue : lstQueue) {
			GuiUtil.JUserMenuItem jMenu_ChoseQueue = new GuiUtil.JUserMenuItem(queue.getQueueName());
			jMenu_ChoseQueue.setUserObject(queue.getRDN());

			jMenu_ChoseQueue.addActionListener(new ChangeQueueAction(selNodes));
			menuChild.add(jMenu_ChoseQueue);
		}

		jPop.add(menuChild);
	}

	/**
	 * Reads the queue RDN from the clicked item (null for the default queue) and runs
	 * _doChangeQueue, named as a string, in a progress dialog.
	 */
	class ChangeQueueAction implements ActionListener {
		List<DCoreCacheNode> _selNodes;

		public ChangeQueueAction(List<DCoreCacheNode> selNodes) {
			_selNodes = selNodes;
		}

		public void actionPerformed(ActionEvent e) {
			GuiUtil.JUserMenuItem uItem = (GuiUtil.JUserMenuItem) e.getSource();
			String sQueueRdn = (String) uItem.getUserObject();

			try {
				ProgressCtrlUtil.getInstance();
				ProgressCtrlUtil.startProgressDialog(BaseDataFlowPanel.this, "", BaseDataFlowPanel.this, "_doChangeQueue", new Object[] { _selNodes, sQueueRdn });
			} catch (Exception exp) {
				DetailErrorMsg.showError(BaseDataFlowPanel.this, exp);
			}
		}
	}

	/**
	 * The percentage is taken before the counter advances, so 4 nodes report 0, 25, 50 and 75. A
	 * failing node is marked FAIL and the loop goes on; all failures are thrown together
	 * afterwards, after the finish signal in finally.
	 */
	public void _doChangeQueue(ProgressControllerFEImpl prog, List<DCoreCacheNode> selNodes, String sQueueRdn) throws MultipleException {
		try {
			MultipleException exp = new MultipleException(dfcutil.getString("Some nodes failed to change queue"));

			int iSize = selNodes.size();
			int iPos = 0;

			for (DCoreCacheNode node : selNodes) {
				ProgressCtrlUtil.assertCancel(prog);

				int iPer = (iPos++ * 100) / iSize;
				ProgressCtrlUtil.sendProcess(prog, iPer, node.getName() + " ... ... ", true);
				try {
					dfcutil.getDfcIntf().changeQueueOfNode(node.getRDN(), sQueueRdn);
					ProgressCtrlUtil.sendProcess(prog, iPer, "OK", false);
				} catch (Throwable err) {
					exp.addException(err);
					ProgressCtrlUtil.sendProcess(prog, iPer, "FAIL", false);
				}
			}

			if (exp.hasChildException()) {
				throw exp;
			}
		} finally {
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}

	/**
	 * 優先級
	 * 
	 * @param jPop
	 * @throws Exception
	 */
	public void createRMenu_ChangePriority(JPopupMenu jPop) throws Exception {
		if (!smGuiUtil.hasPrivilege("SET_PRIORITY_OF_NODE")) {
			return;
		}

		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}

		Pair[] prios = new Pair[] { new Pair(100, dfcutil.getString("MAX_PRIORITY") + " (" + 100 + ")"),
				new Pair(75, dfcutil.getString("HIGH_PRIORITY") + " (" + 75 + ")"),
				new Pair(50, dfcutil.getString("NORM_PRIORITY") + " (" + 50 + ")"),
				new Pair(25, dfcutil.getString("LOW_PRIORITY") + " (" + 25 + ")"),
				new Pair(1, dfcutil.getString("MIN_PRIORITY") + " (" + 1 + ")") };

		// "優先級"
		String menuText = dfcutil.getString("Set Priority");
		if (selNodes.size() == 1) {
			// "當前"
			int iCurrValue = selNodes.get(0).getPriority();
			menuText += "(" + dfcutil.getString("Current") + "=" + iCurrValue + ")";
		}

		JMenu menuChild = new JMenu(menuText);
		for (Pair pair : prios) {
			int iPriority = (Integer) pair.left;
			String desc = (String) pair.right;

			GuiUtil.JUserMenuItem jMenu_ChoseQueue = new GuiUtil.JUserMenuItem(desc);
			jMenu_ChoseQueue.setUserObject(iPriority);

			jMenu_ChoseQueue.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					GuiUtil.JUserMenuItem uItem = (GuiUtil.JUserMenuItem) e.getSource();

					int iPriority = (Integer) uItem.getUserObject();

					changePriority(iPriority);
				}
			});

			menuChild.add(jMenu_ChoseQueue);
		}

		// 自定义
		JMenuItem jMItem = new JMenuItem(dfcutil.getString("Customized"));
		jMItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String s = JOptionPane.showInputDialog(BaseDataFlowPanel.this, dfcutil.getString("Please input priority") + " (" + 1 + "-"
						+ 100 + ") : ");

				if (ToolUtilities.isStringEmpty(s)) {
					return;
				}

				int iPriority = ToolUtilities.getInteger(s, -1);
				changePriority(iPriority);
			}
		});
		menuChild.addSeparator();
		menuChild.add(jMItem);

		jPop.add(menuChild);
	}

	/**
	 * verifyPriority runs before any server call, so a rejected value such as -1 changes no node.
	 * The local priority is set only after the server accepts it, failures are collected and shown
	 * together, and the cursor is reset in finally.
	 */
	public void changePriority(int iPriority) {
		List<DCoreCacheNode> selNodes = getSelectNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}

		MultipleException exp = new MultipleException(dfcutil.getString("Some nodes failed to set priority"));

		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			CmnRunnable.verifyPriority(iPriority);

			for (DCoreCacheNode node : selNodes) {
				try {
					dfcutil.getDfcIntf().changePoolPriority(node.getRDN(), iPriority);
					node.setPriority(iPriority);
				} catch (Throwable err) {
					exp.addException(err);
				}
			}

			if (exp.hasChildException()) {
				throw exp;
			}
		} catch (Exception exp2) {
			DetailErrorMsg.showError(this, exp2);
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * 創建菜單
	 *
	 * @param jPop
	 */
	public void createRightClickMenu(JPopupMenu jPop, DCoreCacheNode selNode) {
		try {
			createRMenu_EditPreCondition(jPop, selNode);
			
			createRMenu_ShowDependence(jPop, selNode);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * 顯示全依賴視圖
	 *
	 * @param jPop
	 * @param selNode
	 */
	public void createRMenu_ShowDirectDependView(JPopupMenu jPop, DCoreCacheNode selNode) {
		JMenuItem jMenu_ShowDirDepend = new JMenuItem(dfcutil.getString("ACT_CMD_VIEW_FULL_DATA_DEPENDENCE"),
				GuiResource.getIcon("dfc/flow_related.png"));
		jMenu_ShowDirDepend.setActionCommand(selNode.getRDN());
		jMenu_ShowDirDepend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String sRDN = e.getActionCommand();
				if (ToolUtilities.isStringEmpty(sRDN)) {
					return;
				}

				String sRdn = e.getActionCommand();
				try {
					DCoreCacheNode node = dfcutil.getDfcIntf().getDCoreCacheNode(sRdn);
					if (node == null) {
						return;
					}
					dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, "ACT_CMD_VIEW_FULL_DATA_DEPENDENCE");
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_FULL_DATA_DEPEND_VIEW_WITH_POOL, node.getRDN());
				} catch (Exception exp) {
					DetailErrorMsg.showError(BaseDataFlowPanel.this, exp);
				}
			}
		});

		jPop.add(jMenu_ShowDirDepend);
	}

	/**
	 * 判斷dropcell時底下可否接受該cell
	 * 
	 * @param cell
	 * @return
	 */
	public boolean OnCanImportCell(Object cell) {
		if (!isModifiable()) {
			return false;
		}

		if (cell != null && cell instanceof DefaultCell) {
			if (cell instanceof DefaultLink) {
				return false; // 禁止向圖形界面直接拖動連線
			}

			DefaultCell dftCell = (DefaultCell) cell;
			mxGraphModel model = (mxGraphModel) graph.getModel();
			Map mapCells = model.getCells();
			return !mapCells.values().contains(cell); // 一個cell只能存放在一個地方，不能重複
		}

		return false;
	}

	/**
	 * 用key查找cell
	 * 
	 * @param sKey
	 * @return
	 */
	public DefaultCell getCellByKey(String sKey) {
		Object obj = graph.getModel().getCellByKey(sKey);
		return (DefaultCell) obj;
	}

	/**
	 * Scans every ImageCell; the cell value is first passed through PIMBase.getGuidByPoolName. A
	 * key match or a full value match (rate 1) is inserted at the front, and partial matches are
	 * appended, so strong hits come first. Among strong hits, later ones in map order end up ahead
	 * of earlier ones.
	 */
	public List<DefaultCell> findCell(String sKey, boolean blIgnoreCase) {
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();

		List<DefaultCell> cells = new ArrayList<DefaultCell>();

		Iterator it = mapCells.values().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj == null || !(obj instanceof ImageCell)) {
				continue;
			}

			ImageCell cell = (ImageCell) obj;

			String sCellKey = cell.getKey();

			String sCellValue = ToolUtilities.getString(cell.getValue(), null);
			sCellValue = PIMBase.getGuidByPoolName(sCellValue);

			boolean isMatchKey = ToolUtilities.isStringEqual(sKey, sCellKey, blIgnoreCase);
			float flMatchValue = ToolUtilities.getStringMatchRate(sKey, sCellValue, blIgnoreCase);

			if (isMatchKey || flMatchValue == 1) {
				cells.add(0, (DefaultCell) obj);
			} else {
				if (flMatchValue > 0) {
					cells.add((DefaultCell) obj);
				}
			}
		}

		return cells;
	}

	/**
	 * Direction matters: only links whose source key equals srcKey and target key equals dstKey
	 * are returned. The list is empty when there are none.
	 */
	public List<DefaultLink> findLink(String srcKey, String dstKey) {
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();

		List<DefaultLink> cells = new ArrayList<DefaultLink>();

		Iterator it = mapCells.values().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj == null || !(obj instanceof DefaultLink)) {
				continue;
			}

			DefaultLink cell = (DefaultLink) obj;

			if (ToolUtilities.isStringEqual(cell.getSourceKey(), srcKey) && ToolUtilities.isStringEqual(cell.getTargetKey(), dstKey)) {
				cells.add(cell);
			}
		}

		return cells;
	}

	/**
	 * 判斷某個PSM是否已存在
	 * 
	 * @param sPsmRdn
	 * @return
	 */
	public DCoreCell findCellByPsm(String sPsmRdn, String sJobName) {
		return findCellByPsm(new PsmAndJob(sPsmRdn, sJobName));
	}

	/**
	 * A linear scan over non-link cells that returns the first DCoreCell whose node has the same
	 * PSM RDN and job name. Cells without a node are skipped; null is returned for a null key or
	 * no match.
	 */
	public DCoreCell findCellByPsm(PsmAndJob psmJob) {
		if (psmJob == null) {
			return null;
		}

		List<DefaultCell> lstAllCells = getAllCells(false);
		if (ToolUtilities.isCollectionEmpty(lstAllCells)) {
			return null;
		}

		for (DefaultCell cell : lstAllCells) {
			if (!(cell instanceof DCoreCell)) {
				continue;
			}

			DCoreCell coreCell = (DCoreCell) cell;
			if (coreCell.getNode() == null) {
				continue;
			}

			if (ToolUtilities.isStringEqual(coreCell.getNode().getDependenceRDN(), psmJob.getPsmRDN())
					&& ToolUtilities.isStringEqual(coreCell.getNode().getDependJob(), psmJob.getJobName())) {

				return coreCell;
			}
		}

		return null;
	}

	/**
	 * 查找cell
	 */
	public void OnBtnFindCells() {
		String sKey = JOptionPane.showInputDialog(this, dfcutil.getString("Input find key") + " : ");// 输入查找关键字(模糊查找)
		if (ToolUtilities.isStringEmpty(sKey)) {
			return;
		}

		List<DefaultCell> lstCells = findCell(sKey, true);
		if (ToolUtilities.isCollectionEmpty(lstCells)) {
			JOptionPane.showMessageDialog(this, dfcutil.getString("I'm so sorry. Can not find") + " : " + sKey);// 抱歉，未找到
			return;
		}

		graph.setSelectionCells(ToolUtilities.list2Array(lstCells));
		graphCmp.scrollCellToVisible(lstCells.get(0), true);
	}

	public void OnAfterImportCells(Object[] cells, double dx, double dy, Object target, Point location) {
	}

	/**
	 * 拖拽開始時的處理
	 * 
	 * @param e
	 */
	public void OnDragBegin(MouseEvent e) {
	}

	/**
	 * Replaced by initLinkCreater on every initGraph; actionPerformed, cancelLinkCreate and
	 * OnBatchCreateLink use it and assume it exists.
	 */
	protected LinkCreater linkCreater = null; // 線創建器

	/**
	 * Needs graph and graphCmp from initGraph; the rubberband registers itself on the component,
	 * so the new instance need not be kept.
	 */
	public void initHandlerListener() {
		// 框選
		new mxRubberband(graphCmp);

		// undo日誌管理
		initUndo();

		// 拷贝粘贴
		initCopyPasteLsnr();
	}

	/**
	 * The node RDN is the event's second parameter. Handling moves to the GUI thread through
	 * invokeLater with the method name "OnCoreNodeChanged", which must keep its name and single
	 * String parameter.
	 */
	protected final GuiEventListener _nodeChangeLsnr = new GuiEventListener() {
		public boolean handleEvent(GuiEvent evt) {
			String sNodeRDN = evt.getString(1);
			GuiUtil.invokeLater(BaseDataFlowPanel.this, "OnCoreNodeChanged", new Object[] { sNodeRDN });
			return false;
		}

		public Component getBindComponent() {
			return BaseDataFlowPanel.this;
		}
	};

	/**
	 * 節點更新事件
	 */
	class NodeUpdateEvent {
		/**
		 * The cell to refresh and the freshly fetched node that will replace its data.
		 */
		DCoreCell _oldCell;
		DCoreCacheNode _newNode;
	}

	/**
	 * Collects update events from background threads and hands each batch to handle, which
	 * forwards it to _doUpdateCells on the GUI thread by method name.
	 */
	LazyPool<NodeUpdateEvent> _lazyPool_UpdateNodes = new LazyPool<NodeUpdateEvent>(500) {
		public void handle(List<NodeUpdateEvent> objects) {
			if (ToolUtilities.isObjectEmpty(objects)) {
				return;
			}

			GuiUtil.invokeLater(BaseDataFlowPanel.this, "_doUpdateCells", new Object[] { objects });
		}
	};

	/**
	 * Run on GuiLazyThreadPool so the server fetch stays off the GUI thread. The node is looked up
	 * including temporary flows; when its name and status match the cell's current node, nothing
	 * is queued. It assumes the cell still has a node.
	 */
	public class NodeStatusUpdater extends CmnRunnable {
		String _nodeRDN = null;
		DCoreCell _oldCell;

		public NodeStatusUpdater(String sNodeRDN, DCoreCell oldCell) {
			_nodeRDN = sNodeRDN;
			_oldCell = oldCell;
		}

		public void run() {
			try {
				DCoreCacheNode newCoreNode = dfcutil.getDfcIntf().findDCoreNode_IncludeTmpFlow(_nodeRDN);
				if (newCoreNode == null) {
					return;
				}

				if (ToolUtilities.isStringEqual(newCoreNode.getName(), _oldCell.getNode().getName()) && newCoreNode.isStatusEqual(_oldCell.getNode())) {
					// 沒有更改
					return;
				}

				NodeUpdateEvent evt = new NodeUpdateEvent();
				evt._oldCell = _oldCell;
				evt._newNode = newCoreNode;

				_lazyPool_UpdateNodes.add(evt);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized on the panel. Batches arriving while data is loading are dropped, not deferred.
	 * beginUpdate and endUpdate make the whole batch one model change.
	 */
	public synchronized void _doUpdateCells(Collection<NodeUpdateEvent> lstEvt) {
		if (isLoadingData()) {
			return;
		}

		boolean blPaused = isPausedUndoMonitor();
		try {
			// Server-side status refreshes are applied with undo recording paused, so they never
			// appear in the undo history. Recording is put back as it was in finally, even if an
			// update throws.
			pauseUndoMonitor();

			graph.getModel().beginUpdate();

			for (NodeUpdateEvent evt : lstEvt) {
				DCoreCell oldCell = evt._oldCell;
				DCoreCacheNode newNode = evt._newNode;

				updateCell(oldCell, newNode);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			graph.getModel().endUpdate();

			if (!blPaused) {
				resumeUndoMonitor();
			}
		}
	}

	/**
	 * Relies on the cell's key being the node RDN. Only existing DCoreCells are refreshed, and the
	 * server fetch is handed to a background updater.
	 */
	public void OnCoreNodeChanged(String sCoreNodeRDN) {
		if (ToolUtilities.isStringEmpty(sCoreNodeRDN)) {
			return;
		}

		DefaultCell cell = getCellByKey(sCoreNodeRDN);
		if (cell == null || !(cell instanceof DCoreCell)) {
			return;
		}

		DCoreCell oldCell = ((DCoreCell) cell);

		NodeStatusUpdater updater = new NodeStatusUpdater(sCoreNodeRDN, oldCell);

		GuiLazyThreadPool.getInstance().run(updater);
	}

	/**
	 * removeAll clears earlier content, so the layout can be rebuilt. The toolbar is created
	 * before the graph exists, and the graph is placed inside jWaitPanel, not added directly.
	 */
	public void jbInit() {
		removeAll();
		setLayout(new GridLayout(1, 1));

		jMainBox = Box.createVerticalBox();

		JComponent toolBar = createToolBar();
		if (toolBar != null) {
			jMainBox.add(toolBar);
		}

		jWaitPanel = new JWaitingPanel(new JLabel());

		initMainPanel();

		jMainBox.add(jWaitPanel);
		add(jMainBox);
	}

	/**
	 * The graph comes first because setMainPanel needs graphCmp, and initHandlerListener needs
	 * both graph and graphCmp.
	 */
	public void initMainPanel() {
		initGraph();
		jWaitPanel.setMainPanel(graphCmp);// 因為要在loadData調用OnBeginLoadData之前

		initHandlerListener();
	}

	/**
	 * 顯示等待界面
	 */
	protected void showWaitPanel() {
		jWaitPanel.showWaitPanel();
	}

	/**
	 * 顯示主界面
	 */
	protected void showMainPanel() {
		jWaitPanel.showMainPanel();
	}

	/**
	 * 創建按鈕
	 * 
	 * @param sIconPath 按鈕圖標路徑
	 * @param sToolTip  按鈕提示
	 * @return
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
	 * 創建 JToolBar
	 * 
	 * @return
	 */
	public JComponent createToolBar() {
		JToolBar boxTool = MBox.createToolBar(22, null);

		// 查找按鈕
		boxTool.add(createToolButton("editor_search", "etl/search_16.png", dfcutil.getString("Search"), true));

		// 設置縮放至默認大小
		boxTool.add(createToolButton("editor_zoom_all", "etl/zoom_16.png", dfcutil.getString("Zoom Original"), true));
		// 放大
		boxTool.add(createToolButton("editor_zoom_in", "etl/zoom_in_16.png", dfcutil.getString("Zoom In"), true));
		// 縮小
		boxTool.add(createToolButton("editor_zoom_out", "etl/zoom_out_16.png", dfcutil.getString("Zoom Out"), true));
		boxTool.add(MBox.HStrut(3));

		if (isModifiable()) {
			// undo按鈕
			jBtn_Undo = createToolButton("editor_undo", "undo_16.png", dfcutil.getString("UNDO"), true);
			// redo按鈕
			jBtn_Redo = createToolButton("editor_redo", "redo_16.png", dfcutil.getString("REDO"), true);
			boxTool.add(jBtn_Undo);
			boxTool.add(jBtn_Redo);
			boxTool.add(MBox.HStrut(3));
		}

		// 更改佈局方向按鈕
		jBtn_ChangeLayoutDir = createToolButton("ACT_CMD_EDITOR_LAYOUT_H", "dfc/layout.gif", dfcutil.getString("Change Layout Directory"), true);
		updateLayoutButton();
		boxTool.add(jBtn_ChangeLayoutDir);

		if (isModifiable()) {
			// 刪除按鈕
			jBtn_Delete = createToolButton("ACT_CMD_EDITOR_DELETE", "remove.png", "Delete", true);
			boxTool.add(jBtn_Delete);

			// 連線按鈕
			jBtn_AddLink.setToolTipText(dfcutil.getString(dfcutil.getString("Add Link")));
			jBtn_AddLink.setActionCommand("ACT_CMD_EDITOR_ADD_LINK");
			jBtn_AddLink.addActionListener(this);
			boxTool.add(jBtn_AddLink);

			boxTool.addSeparator();

			//批量按钮
			jBtn_BatchLinkGrid.setToolTipText(dfcutil.getString(dfcutil.getString("Batch Link Tool")));
			jBtn_BatchLinkGrid.addActionListener(this);
			boxTool.add(jBtn_BatchLinkGrid);

			jBtn_BatchLink.setVisible(false);
			jBtn_DeleteAllLink.setVisible(false);
			boxTool.add(jBtn_BatchLink);
			boxTool.add(jBtn_DeleteAllLink);
		}
		boxTool.add(MBox.HGlue());

		return boxTool;
	}

	public DCoreRoot getFlowRoot() {
		return _flowRoot;
	}

	public void setFlowRoot(DCoreRoot flowRoot) {
		this._flowRoot = flowRoot;
	}

	/**
	 * 數據流切換後的處理
	 * 
	 * @param newFlowRoot
	 */
	public void OnPeriodicSwithed(DCoreRoot newFlowRoot) {
	}

	DCoreCache coreCache = null;

	/**
	 * Empty here; the constructor calls it once after jbInit, and subclasses override it to fill
	 * the graph.
	 */
	public void loadData() throws RemoteException, McValidationException, McException, Exception {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (ToolUtilities.compareString(e.getActionCommand(), "editor_search", true) == 0) {
			OnBtnFindCells();
		} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_all", true) == 0) {
			graph.getView().setScale(1);
		} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_in", true) == 0) {
			graph.getView().setScale(graph.getView().getScale() + 0.1);
		} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_out", true) == 0) {
			graph.getView().setScale(Math.max(0.1, graph.getView().getScale() - 0.1));
		} else if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_EDITOR_LAYOUT_H", true) == 0) {
			OnChangeLayoutDir();
		} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_undo", true) == 0) {
			getUndoManager().undo();
		} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_redo", true) == 0) {
			getUndoManager().redo();
		} else if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_EDITOR_ADD_LINK", true) == 0) {
			if (e.getSource() instanceof JToggleButton) {
				JToggleButton btn = (JToggleButton) e.getSource();
				if (btn.isSelected()) {
					linkCreater.beginAddLink();
				} else {
					linkCreater.endAddLink(true);
				}
			}
		} else if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_EDITOR_DELETE", true) == 0) {
			onBtnDelete();
		}else if(e.getSource() == jBtn_BatchLinkGrid) {
			OnToggleBatchLinkTool();
		}else if(e.getSource() == jBtn_BatchLink) {
			OnBatchCreateLink();
		}else if(e.getSource() == jBtn_DeleteAllLink) {
			OnDeleteAllLinks();
		}
	}

	/**
	 * Escape 鍵
	 */
	public void OnKeyEscape() {
		cancelLinkCreate();
	}

	/**
	 * Ends link drawing with true, the same call used when the link toggle is switched off.
	 */
	public void cancelLinkCreate() {
		linkCreater.endAddLink(true); // 取消創建連線
	}

	/**
	 * Backspace 鍵
	 */
	public void OnKeyBackSpace() {
		getUndoManager().undo();
	}

	/**
	 * Ctrl + A
	 */
	public void OnCtrlA() {
		List<DefaultCell> allCells = getAllCells(true);
		graph.setSelectionCells(allCells.toArray());
	}

	/**
	 * 獲取所有的圖元
	 * 
	 * @param blNeedLink
	 * @return
	 */
	public List<DefaultCell> getAllCells(boolean blNeedLink) {
		List<DefaultCell> lstReturn = new ArrayList<DefaultCell>();
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		Iterator<Object> itCells = mapCells.values().iterator();
		while (itCells.hasNext()) {
			Object cell = itCells.next();
			if (cell instanceof DefaultCell && (blNeedLink || !(cell instanceof DefaultLink))) {
				lstReturn.add((DefaultCell) cell);
			}
		}
		return lstReturn;
	}

	/**
	 * 获取所有的link
	 * 
	 * @return
	 */
	public List<DefaultLink> getAllLinks() {
		List<DefaultLink> lstReturn = new ArrayList<DefaultLink>();
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		Iterator<Object> itCells = mapCells.values().iterator();
		while (itCells.hasNext()) {
			Object cell = itCells.next();
			if (cell instanceof DefaultLink) {
				lstReturn.add((DefaultLink) cell);
			}
		}
		return lstReturn;
	}

	/**
	 * Delete 鍵
	 */
	public void onBtnDelete() {
		Object[] objs = graph.getSelectionCells();
		if (objs == null || objs.length <= 0) {
			return;
		}

		graph.removeCells(objs);
	}

	/**
	 * Keeps only ImageCell instances from the selection; the result is empty, never null.
	 */
	public List<ImageCell> getSelectCells() {
		List<ImageCell> lstRet = new ArrayList<ImageCell>();
		Object[] objs = graph.getSelectionCells();
		if (objs == null || objs.length <= 0) {
			return lstRet;
		}

		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof ImageCell) {
				lstRet.add((ImageCell) objs[i]);
			}
		}

		return lstRet;
	}

	public List<DefaultLink> getSelectLinks() {
		List<DefaultLink> lstRet = new ArrayList<DefaultLink>();
		Object[] objs = graph.getSelectionCells();
		if (objs == null || objs.length <= 0) {
			return lstRet;
		}

		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof DefaultLink) {
				lstRet.add((DefaultLink) objs[i]);
			}
		}

		return lstRet;
	}

	/**
	 * 刪除cell
	 * 
	 * @param etlCell
	 */
	public void removeCell(DefaultCell etlCell) {
		graph.removeCells(new Object[] { etlCell });
	}

	/**
	 * 添加圖元
	 */
	public void addCellsWithLayout(Collection<DefaultCell> allCells) {
		addCellsWithLayout(allCells, null, 0, 0);
	}

	public void addCellsWithLayout(Collection<DefaultCell> allCells, DefaultCell offset_Cell, double offset_X, double offset_Y) {
		addCellsWithLayout(allCells, offset_Cell, offset_X, offset_Y, false);
	}

	/**
	 * Creates a new pool through the server's object factory and gives it a temporary ID. The PSM
	 * is set twice: first by RDN alone, then with the object and job name.
	 */
	public static DCoreCacheNode createEmptyCoreNode(ManagedData psm, String sJobName) throws Exception {
		DCorePool newPool = (DCorePool) (dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(DCorePool.class)));
		newPool.setID(dfcutil.allocateTmpID());
		newPool.setDependPSM(psm.getRDN());

		newPool.setDependPSM(psm, sJobName);

		return new DCoreCacheNode(newPool);
	}

	/**
	 * Runs addCells on the GUI thread by method name, so addCells must keep its name and single
	 * Collection parameter.
	 */
	public void addCellsLater(Collection lstCells) {
		GuiUtil.invokeLater(this, "addCells", new Object[] { lstCells });
	}

	/**
	 * @param lstCells
	 */
	public void addCells(Collection lstCells) {
		if (lstCells == null) {
			return;
		}

		graph.getModel().beginUpdate();

		try {
			graph.getGraphComponent().getVerticalScrollBar().getMaximum();
			
			Object[] cells = ToolUtilities.list2Array(lstCells);
			graph.addCells(cells);

			updateHighlightNode();//刷新高亮显示关联线
		} finally {
			graph.getModel().endUpdate();
		}
	}

	/**
	 * TODO: 考虑到图层重叠的情况（布局算法可以优化：不过感觉不易优化）
	 * 
	 * @param allCells
	 * @param offset_Cell
	 * @param offset_X
	 * @param offset_Y
	 * @param blTop2Bottom
	 */
	public void addCellsWithLayout(Collection<DefaultCell> allCells, DefaultCell offset_Cell, double offset_X, double offset_Y, boolean blTop2Bottom) {
		if (offset_Cell == null && offset_X == 0 && offset_Y == 0) {
			Layouter.layoutCellsVertical(allCells, blLayoutVertical, blTop2Bottom, 0, 0);
		} else {
			double refX = offset_Cell == null ? 0 : offset_Cell.getGeometry().getCenterX();
			double refY = offset_Cell == null ? 0 : offset_Cell.getGeometry().getCenterY();
			Layouter.layoutCellsVertical(allCells, blLayoutVertical, blTop2Bottom, offset_X + refX, offset_Y + refY);
		}

		Iterator<DefaultCell> itCells = allCells.iterator();
		while (itCells.hasNext()) {
			DefaultCell cell = itCells.next();
			cell.initCellStyle(blLayoutVertical);
		}
		graph.addCells(allCells);
	}

	protected void updateLayoutButton() {
		if (blLayoutVertical) {
			// 現在是垂直佈局
			jBtn_ChangeLayoutDir.setIcon(GuiResource.getIcon("etl/sequence_right_16.png"));
			jBtn_ChangeLayoutDir.setToolTipText(dfcutil.getString("Change layout directory to horizontal"));// 改為水平佈局
		} else {
			// 現在是水平佈局
			jBtn_ChangeLayoutDir.setIcon(GuiResource.getIcon("etl/sequence_16.png"));
			jBtn_ChangeLayoutDir.setToolTipText(dfcutil.getString("Change layout directory to vertical"));// 改為垂直佈局
		}
	}

	/**
	 * Flips only when the direction differs, so no needless relayout happens.
	 */
	public void setLayourDir(boolean blVertical) {
		if (this.isLayoutVertical() != blVertical) {
			OnChangeLayoutDir();
		}
	}

	/**
	 * 改變佈局方向,默認將對現有的進行重新佈局
	 */
	public void OnChangeLayoutDir() {
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();

		List<DefaultCell> dftCells = new ArrayList<DefaultCell>();

		Iterator<Object> itCells = mapCells.values().iterator();
		while (itCells.hasNext()) {
			Object cell = itCells.next();

			if (cell instanceof DefaultCell) {
				dftCells.add((DefaultCell) cell);
			}
		}

		blLayoutVertical = !blLayoutVertical;

		updateLayoutButton();

		addCellsWithLayout(dftCells);
	}

	/**
	 * 把數據轉換成dfc-cell
	 * 
	 * @param nodes
	 * @throws Exception
	 * @throws McException
	 * @throws McValidationException
	 * @throws RemoteException
	 */
	public void convertNodes2Cells(Collection<DCoreCacheNode> nodes, Set<DCoreCacheNode> setFilter, Map<String, DefaultCell> allCells)
			throws RemoteException, McValidationException, McException, Exception {
		int cardIdx = 0;

		Iterator<DCoreCacheNode> it = nodes.iterator();
		while (it.hasNext()) {
			DCoreCacheNode node = it.next();

			// 每個根節點的卡片編號
			LayoutCard card = new LayoutCard();
			card.addNumber(cardIdx);

			convertNode2Cell(node, card, setFilter, allCells);

			cardIdx++;
		}
	}

	/**
	 * Only DCorePool nodes get a cell; every other class returns null, which callers treat as "do
	 * not load".
	 */
	public DCoreCell createNewCell(DCoreCacheNode node) {
		DCoreCell cell = null;
		if (node.isMoClass(DCorePool.class)) {
			cell = new PoolCell(getOpTimeMill(), node);
		} else {
			return null;
		}
		return cell;
	}

	/**
	 * Walks targets recursively. Each child card is the parent's card with the child's position
	 * inserted, for example a parent card plus index 1 for the second target. The child is stored
	 * under its RDN, replacing any earlier entry, and its link under parent key plus child key.
	 */
	public void convertNode2Cell_Targets(DCoreCell rootCell, Map<String, DefaultCell> allCells) throws RemoteException, Exception {
		DCoreCacheNode rootNode = rootCell.getNode();

		List<DCoreCacheNode> targets = dfcutil.getDfcIntf().getDCoreTargets(rootNode.getRDN());
		if (ToolUtilities.isCollectionEmpty(targets)) {
			return;// 無依賴
		}

		int iX = 0;
		Iterator<DCoreCacheNode> it = targets.iterator();
		while (it.hasNext()) {
			DCoreCacheNode dstNode = it.next();

			LayoutCard rootCard = rootCell.getLayoutCard();

			DCoreCell childCell = new PoolCell(getOpTimeMill(), dstNode);// 創建一個子节点
			LayoutCard childCard = rootCard.cloneCard();// 複製父節點的卡片
			childCard.insertNumber(iX);// 插入子節點的排行編號
			childCell.setLayoutCard(childCard);// 設置佈局卡片
			allCells.put(dstNode.getRDN(), childCell);// put到圖元集中

			// 處理孩子的依賴。
			convertNode2Cell_Targets(childCell, allCells);// 递归處理

			// 设置与父节点直接的联系
			PipeLink link = new PipeLink(rootCell, childCell);
			allCells.put(rootCell.getKey() + childCell.getKey(), link);

			iX++;
		}
	}

	/**
	 * 考虑到因为和其他依赖的高度对齐，造成大面积区域空白的情况。 另外，很明显第一次遍历要比第二次遍历应用更广泛(应用范围越大，说明越重要：应该尽量靠近根节点)
	 *
	 * 上级有多个，可以考虑用最高层最开始
	 *
	 * @param node
	 * @param card
	 * @param allCells
	 * @throws Exception
	 * @throws McException
	 * @throws McValidationException
	 * @throws RemoteException
	 */
	public DCoreCell convertNode2Cell(DCoreCacheNode node, LayoutCard card, Set<DCoreCacheNode> setFilter, Map<String, DefaultCell> allCells)
			throws RemoteException, McValidationException, McException, Exception {
		if (node == null) {
			return null;
		}

		boolean blFilter = setFilter != null && !setFilter.isEmpty();

		if (node.isMoClass(DCorePool.class)) {
			if (blFilter) {
				// 系统中安装的ETL作业，理论上可以作为数据来源。但是，如果没有安装该ETL作业，则其一定不满足过滤条件。
				if (!setFilter.contains(node)) {
					return null;
				}
			}
		}

		if (card == null) {
			card = new LayoutCard();
		}

		DCoreCell cell = (DCoreCell) allCells.get(node.getKey());
		if (cell == null) {
			cell = createNewCell(node);
			if (cell == null) {
				return null;// 本次不加载
			}

			cell.setLayoutCard(card);

			allCells.put(node.getKey(), cell);
		} else {
			LayoutCard oldCard = cell.getLayoutCard();//下一步最关键：将顶层的编号改正确
			List<DCoreCacheNode> targets = dfcutil.getDfcIntf().getDCoreTargets(node.getRDN());
			// A node with no targets drops its last two numbers and appends a quarter of the sum
			// of the dropped parent number and the new card's parent number. With 2 and 4 it
			// appends (2+4)/2/2 = 1.5, then 1 is added below.
			if (ToolUtilities.isCollectionEmpty(targets)) {// 本节点是最终节点
				System.err.println("This is a error branch");
				// 把当前层和下一层的编号都拿掉（下一层是刚刚添加进去的）
				oldCard.removeLastNumber();

				// 把兩條線上最接近根節點的編號作為自己的編號
				float oldParentNo = oldCard.removeLastNumber();
				float newParentNo = card.getParentNumber();

				// 新節點編號
				oldCard.addNumber((oldParentNo + newParentNo) / 2 / 2);
			} else {
				// 由於同级可能有多个位置，和下面对齐，但是如果要尽量和上面的同级左右尽量对齐。所以，布置时应尽量考虑顶层的X位置。
				// 同级有多个，用它们的底层安置自己的层级编号，会最漂亮

				// 把自己的编号置为0，把第一层作为根节点。
				oldCard.clearAllNumber();

				int iMaxLayer = 0;
				Iterator<DCoreCacheNode> it = targets.iterator();
				while (it.hasNext()) {
					DCoreCacheNode pNode = it.next();

					DCoreCell pCell = (DCoreCell) allCells.get(pNode.getKey());
					if (pCell == null) {
						continue;
					}

					iMaxLayer = Math.max(iMaxLayer, pCell.getLayoutCard().getLayer());
				}

				// 对齐原则：尽量左右对齐（尽可能取其父节点所在的同级上方位置）。否则区域全部重叠，看起来很乱。。。
				for (int iLayer = 0; iLayer < iMaxLayer; iLayer++) {
					int iPCnt = 0;
					float iPCard = 0;
					Iterator<DCoreCacheNode> it1 = targets.iterator();
					while (it1.hasNext()) {
						DCoreCacheNode pNode = it1.next();

						DCoreCell pCell = (DCoreCell) allCells.get(pNode.getKey());
						if (pCell == null || pCell.getLayoutCard().getLayer() <= (iLayer + 1)) {
							continue;
						}

						int iNo = iLayer;
						iPCard += (pCell.getLayoutCard().getNumber(iNo));

						iPCnt++;
					}

					if (iPCnt == 0) {// 無父節點
						oldCard.addNumber(iPCard);
					} else {// 有父节点，取平均編號
						oldCard.addNumber(iPCard / iPCnt);
					}
				}
			}

			// 所有依賴共同加1
			oldCard.addNumber(1.0f);
		}

		// 遞歸上一層
		List<DCoreCacheNode> sources = dfcutil.getDfcIntf().getDCoreSource(node.getRDN());
		if (!ToolUtilities.isCollectionEmpty(sources)) {
			int iX = 0;
			Iterator<DCoreCacheNode> it = sources.iterator();
			while (it.hasNext()) {
				DCoreCacheNode srcNode = it.next();

				if (blFilter && !setFilter.contains(srcNode)) {
					// 系统中安装的ETL作业，理论上可以作为数据来源。但是，如果没有安装该ETL作业，则其一定不满足过滤条件。
					// 跳过本分支继续执行。
				} else {
					DCoreCell pCell = null;

					LayoutCard childCard = card.cloneCard();// 複製當前節點的卡片
					childCard.addNumber(iX);// 加上排行編號

					pCell = convertNode2Cell(srcNode, childCard, setFilter, allCells);
					if (pCell != null) {
						PipeLink link = new PipeLink(pCell, cell);
						allCells.put(pCell.getKey() + cell.getKey(), link);
					}
				}
				iX++;
			}
		}

		return cell;
	}

	/**
	 * 獲取最新數據 需要生成新的dcorecacheNode，否則后面checkData時會出問題。
	 * 
	 * @param allNodes
	 * @param allPipes
	 */
	public void getDataFromUI(Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes) {
		List<DefaultCell> allCells = getAllCells(true);
		Iterator<DefaultCell> itCells = allCells.iterator();
		while (itCells.hasNext()) {
			DefaultCell cell = itCells.next();
			if (cell instanceof DCoreCell) {
				DCoreCell coreCell = (DCoreCell) cell;
				DCoreCacheNode cacheNode = coreCell.getNode();

				DCoreCacheNode newNode = (DCoreCacheNode) cacheNode.clone();
				newNode.setPeriodic(getFlowRoot().getPeriodic());

				allNodes.put(newNode.getKey(), newNode);

			} else if (cell instanceof DefaultLink) {
				DefaultLink link = (DefaultLink) cell;
				DCoreCell src = (DCoreCell) getCellByKey(link.getSourceKey());
				DCoreCell dst = (DCoreCell) getCellByKey(link.getTargetKey());
				if (src != null && dst != null) {
					allPipes.add(new KeyValuePair(src.getKey(), dst.getKey()));
				}
			}
		}
	}

	/**
	 * Every old edge is removed from the model. Each DefaultLink with both ends set is recreated
	 * as a plain DefaultLink, with oldCell replaced by newCell, and added at index 0.
	 */
	protected void updateLinkOfCell(Object[] oldLinks, Object oldCell, DefaultCell newCell) {
		for (int i = 0; i < oldLinks.length; i++) {
			// 需要重新設置鏈接的source或者target
			graph.getModel().remove(oldLinks[i]);
			if (oldLinks[i] instanceof DefaultLink) {
				DefaultLink link = (DefaultLink) oldLinks[i];
				if (link.getSource() == null || link.getTarget() == null) {
					continue;
				}
				DefaultLink newLink = null;
				if (link.getSource() == oldCell) {
					newLink = new DefaultLink(newCell, (DefaultCell) link.getTarget());
				}
				if (link.getTarget() == oldCell) {
					newLink = new DefaultLink((DefaultCell) link.getSource(), newCell);
				}
				newLink.initCellStyle(isLayoutVertical());
				graph.getModel().add(graph.getDefaultParent(), newLink, 0);
			}
		}
	}

	/**
	 * 更改
	 * 
	 * @param oldCell
	 * @param coreNode
	 */
	public void updateCell(DCoreCell oldCell, DCoreCacheNode coreNode) {
		graph.getGraphComponent().removeCellOverlays(oldCell);
		oldCell.setCoreNode(getOpTimeMill(), coreNode);

		oldCell.initCellStyle(isLayoutVertical());
		initCellOverlay(oldCell, isLayoutVertical());

		graph.addCell(oldCell);
	}

	/**
	 * Edges are fetched before the old cell is removed. The new cell takes the old cell's id, so
	 * the model keeps the same id. Highlights are refreshed after the model update has ended.
	 */
	public void replaceCell(Object oldCell, DefaultCell newCell) {
		if (oldCell == null || newCell == null) {
			return;
		}

		graph.getModel().beginUpdate();
		try {
			Object[] oldLinks = graph.getEdges(oldCell);
			graph.getModel().remove(oldCell);
			newCell.setId(((mxCell) oldCell).getId());
			newCell = (DefaultCell) graph.getModel().add(graph.getDefaultParent(), newCell, 0);

			updateLinkOfCell(oldLinks, oldCell, newCell);
		} finally {
			graph.getModel().endUpdate();
		}

		updateHighlightNode();//刷新高亮显示关联线
	}

	/**
	 * 刷新高亮显示关联线
	 */
	public void updateHighlightNode() {
	}

	public OpTime getOpTime() {
		return new OpTime(getOpTimeMill());
	}

	/**
	 * Time stamp passed to each PoolCell and to status calculations; subclasses decide which time
	 * applies.
	 */
	public abstract long getOpTimeMill();

	@Override
	public void initGuiEventLsnr() {
		dfcutil.removeAllListenerOfComponent(this);

		// DCoreNode信息有更改
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DCORE_NODE_NAME_STATUS_CHANGED, _nodeChangeLsnr);

		// 數據流切換了
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DPERIODIC_SWITCH_BEGIN, new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				DCoreRoot coreRoot = (DCoreRoot) evt.getParam(0);
				if (coreRoot == null || getFlowRoot() == null) {
					return false;
				}

				if (getFlowRoot().getRDN().equals(coreRoot.getRDN())) {
					if (getFlowRoot().getOpTimeMill() != coreRoot.getOpTimeMill()) {
						OnPeriodicSwithed(coreRoot);
					}
				}
				return false;
			}

			public Component getBindComponent() {
				return BaseDataFlowPanel.this;
			}
		});
	}

	public void setSelectedCell(Object cell) {
		setSelectedCells(new Object[] { cell });
	}

	/**
	 * Keys with no cell are skipped. If none resolve, the selection is left unchanged, because the
	 * array version ignores an empty array.
	 */
	public void setSelectedCells(Collection<String> cellKeys) {
		List lstCells = new ArrayList();
		for (String key : cellKeys) {
			Object cell = getCellByKey(key);
			if (cell != null) {
				lstCells.add(cell);
			}
		}

		setSelectedCells(ToolUtilities.list2Array(lstCells));
	}

	public void setSelectedCellsLater(Collection<String> cellKeys) {
		GuiUtil.invokeLater(this, "setSelectedCells", new Object[] { cellKeys });
	}

	/**
	 * Scrolls to the first cell and refreshes the graph; a null or empty array leaves the
	 * selection as it was.
	 */
	public void setSelectedCells(Object[] cells) {
		if (cells != null && cells.length > 0) {
			graph.setSelectionCells(cells);
			graphCmp.scrollCellToVisible(cells[0], true);

			graph.refresh();
		}
	}

	public void setSelectedCellsLater(Object[] cells) {
		GuiUtil.invokeLater(this, "setSelectedCells", cells);
	}

	/**
	 * While true, _doUpdateCells drops incoming status batches.
	 */
	private boolean _blLoadingData = false;

	/**
	 * 开始加载数据
	 * 
	 */
	public synchronized void beginLoadData() {
		_blLoadingData = true;

		OnBeginLoadData();
	}

	public synchronized void endLoadData() {
		_blLoadingData = false;

		OnEndLoadData();
	}

	public synchronized boolean isLoadingData() {
		return _blLoadingData;
	}

	public void OnBeginLoadData() {
	}

	public void OnEndLoadData() {
	}

	/**
	 * 切换批量连线工具
	 */
	public void OnToggleBatchLinkTool() {
		boolean on = jBtn_BatchLinkGrid.isSelected();
		if(on) {//如果要开始批量连线，先取消掉当前的单一连线事件
			cancelLinkCreate();
		}

		jBtn_AddLink.setEnabled(!on);

		jBtn_BatchLink.setVisible(on);
		jBtn_DeleteAllLink.setVisible(on);
		GuiUtil.repaintLater(this);
	}

	/**
	 * Cells are grouped into columns by centreX / BatchLinkGap. Every cell in a non-empty column
	 * is linked to every cell in the nearest earlier non-empty column, so empty columns are
	 * bridged. Cells at X 80, 500 and 520 fall in columns 0, 3 and 3, so the first is linked to
	 * both others. Integer division truncates toward zero, so X from -159 to 159 is column 0, and
	 * negative columns are never visited.
	 */
	public void OnBatchCreateLink() {
		List<DefaultCell> allCells = getAllCells(false);//获取所有的Cell，不包括连线

		int maxLayer = 0;
		Map<Integer,List<DefaultCell>> layers = new TreeMap<Integer,List<DefaultCell>>();

		for(DefaultCell cell:allCells) {
			int x = cell.getCenterX();

			int layer = x / BatchLinkGap;
			List<DefaultCell> oneLayer = layers.get(layer);
			if(oneLayer == null) {
				oneLayer = new ArrayList<DefaultCell>();
				layers.put(layer, oneLayer);
			}

			oneLayer.add(cell);

			maxLayer = Math.max(maxLayer, layer);
		}

		graph.getModel().beginUpdate();
		try {
			List<DefaultCell> lastLayer = null;
			for(int i=0;i<=maxLayer;i++) {
				List<DefaultCell> thisLayer = layers.get(i);
				if(ToolUtilities.isObjectEmpty(thisLayer)) {
					continue;
				}
				
				if(ToolUtilities.isObjectEmpty(lastLayer)) {
					lastLayer = thisLayer;
					continue;
				}

				// An existing link in the same direction is not duplicated, and LinkCreater may
				// refuse a pair by returning null; all new links form one model update.
				for(DefaultCell srcCell:lastLayer) {
					for(DefaultCell dstCell:thisLayer) {
						List exists = findLink(srcCell.getKey(),dstCell.getKey());
						if(!ToolUtilities.isObjectEmpty(exists)) {
							continue;
						}

						DefaultCell linkCell = linkCreater.createNewLink(srcCell, dstCell);
						if(linkCell == null) {
							continue;
						}

						linkCell.initCellStyle(isLayoutVertical());
						graph.addCell(linkCell);
					}
				}

				lastLayer = thisLayer;
			}
		} finally {
			graph.getModel().endUpdate();
		}
	}

	/**
	 * Nothing happens when there are no links. The removal is a single model update, so one undo
	 * brings every link back.
	 */
	public void OnDeleteAllLinks() {
		List<DefaultLink> allLinks = getAllLinks();
		if(ToolUtilities.isObjectEmpty(allLinks)) {
			return;
		}

		// Recording is forced on for the removal so it can be undone. Afterwards it is put back
		// to the state it was in before.
		boolean blPaused = isPausedUndoMonitor();
		resumeUndoMonitor();
		graph.getModel().beginUpdate();
		try {
			Object[] links = ToolUtilities.list2Array(allLinks);
			graph.removeCells(links);
		} finally {
			graph.getModel().endUpdate();
			if (blPaused) {
				pauseUndoMonitor();
			}
		}
	}

	/**
	 * 点击Cell的Overlay事件
	 * @param e
	 * @param cell
	 * @param overlay
	 */
	public void OnClickCellOverlay(MouseEvent e, mxCell cell, mxCellOverlay overlay) {
	}
}
