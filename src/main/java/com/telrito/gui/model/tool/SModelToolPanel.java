/*
 * Hosts a dockable Swing editor that shows model objects as graph cells with links between them,
 * loads and saves them as a .uml package, and keeps an undo history. The constructor builds the
 * graph through initGraph, which wires mouse and key handlers, the link creator and the undo
 * listeners, then places a toolbar above it. Toolbar clicks go through actionPerformed, and key
 * presses go through the key listener, into the On... handlers. Model changes flow from the graph
 * model's CHANGE events into updateTitle, which marks the dock title with a star while the undo
 * history holds edits; value changes also re-render the affected cell components. A static
 * clipboard list is shared by every panel instance for copy and paste.
 */
package com.telrito.gui.model.tool;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.TriplePair;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.mgr.BackupUtil;
import com.mxgraph.view.CellSelectChangeListner;
import com.mxgraph.view.BaseGraph;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.swing.extend.BaseGraphEditor;
import com.mxgraph.swing.handler.mxRubberband;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxEvent;
import com.mxgraph.util.mxEventObject;
import com.mxgraph.util.mxEventSource;
import com.mxgraph.util.mxEventSource.mxIEventListener;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxUndoManager;
import com.mxgraph.util.mxUndoableEdit;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxGraphSelectionModel;
import com.project.gui.common.BasicDockView;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.graph.DirectedGraph;
import org.eclipse.draw2d.graph.DirectedGraphLayout;
import org.eclipse.draw2d.graph.Edge;
import org.eclipse.draw2d.graph.Node;

/**
 * 模型设计器Gui
 */

public class SModelToolPanel extends BasicDockView implements ActionListener {

	/**
	 * Created in initGraph, which the constructor calls first; most methods here scan the cell map
	 * of graph's model.
	 */
	protected BaseGraph graph;
	protected BaseGraphEditor graphCmp;
	protected JButton jBtn_New, jBtn_Delete;

	/**
	 * Replaced by initLinkCreater, which unmounts any earlier creator first so that only one stays
	 * mounted on the graph.
	 */
	protected SModelLinkCreater linkCreater = null;

	protected JButton jBtn_Undo, jBtn_Redo, jBtn_ImportPIM, jBtn_AutoLayoutV, jBtn_AutoLayoutH;
	/**
	 * Built in the field initializer rather than in createToolBar because initGraph hands it to
	 * the link creator before the toolbar exists, and field initializers run before the
	 * constructor body.
	 */
	protected JToggleButton jBtn_AddLink = new JToggleButton(GuiResource.getIcon("com/etl/relation.png"));

	/**
	 * Assigned in initUndo and null until then, so every getUndoManager caller depends on
	 * initGraph having run.
	 */
	protected mxUndoManager undoManager;
	/**
	 * While true, undoHandler drops edits; updateCellSwingSize sets it around its own geometry
	 * refresh so that layout-only edits are not recorded.
	 */
	private boolean blPauseUndoListener = false;

	/**
	 * Registered for UNDO events from both the model and the view. It reads undoManager at call
	 * time, so it still sees the assignment that initUndo makes after registering it.
	 */
	protected mxIEventListener undoHandler = new mxIEventListener() {
		public void invoke(Object source, mxEventObject evt) {
			if (isPausedUndoMonitor())
				return;
			undoManager.undoableEditHappened((mxUndoableEdit) evt.getProperty("edit"));
		}
	};

	/**
	 * Called at the end of initGraph, after graph and graphCmp exist. The rubberband enables
	 * drag-selection of several cells.
	 */
	public void initGraphOthers() {
		new mxRubberband(graphCmp);
		initUndo();
		initLinkCreater();
		// This second CHANGE listener is separate from graphChangeLsnr. It picks every
		// mxValueChange out of the event's change list and hands it to OnCellValueChange, so
		// editing a model through setCellValue re-renders its cell component.
		graph.getModel().addListener(mxEvent.CHANGE, new mxIEventListener() {
			@Override
			public void invoke(Object source, mxEventObject evt) {
				// The changes property is wrapped in a one-element array. The loop uses it only
				// when it is a List and ignores anything else.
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
	 * Any model change, including an undo or a redo, schedules a title refresh through OnChanged.
	 */
	protected mxIEventListener graphChangeLsnr = new mxIEventListener() {
		public void invoke(Object source, mxEventObject evt) {
			OnChanged();
		}
	};

	/**
	 * Sets up the undo history. selectionHandler reselects the cells touched by each undone or
	 * redone edit, so the user sees what changed.
	 */
	protected void initUndo() {
		graph.getModel().addListener(mxEvent.CHANGE, graphChangeLsnr);
		graph.getModel().addListener(mxEvent.UNDO, undoHandler);
		graph.getView().addListener(mxEvent.UNDO, undoHandler);
		// Keeps the selection in sync with the command history
		undoManager = new mxUndoManager();

		mxEventSource.mxIEventListener selectionHandler = new mxEventSource.mxIEventListener() {
			public void invoke(Object source, mxEventObject evt) {
				List changes = ((mxUndoableEdit) evt.getProperty("edit")).getChanges();
				graph.setSelectionCells(graph.getSelectionCellsForChanges(changes));
			}
		};
		undoManager.addListener(mxEvent.UNDO, selectionHandler);
		undoManager.addListener(mxEvent.REDO, selectionHandler);

	}

	/**
	 * The 1x1 grid lets the single vertical box fill the dock. The graph is built before the
	 * toolbar, and the toolbar sits on top of it.
	 */
	public SModelToolPanel() {
		getDockKey().setIcon(GuiResource.getIcon("dfc/modeling.png"));
		removeAll();
		setLayout(new GridLayout(1, 1));

		mxGraphComponent graphCmpt = initGraph();

		Box mainBox = Box.createVerticalBox();
		mainBox.add(createToolBar());
		mainBox.add(graphCmpt);
		add(mainBox);
	}

	/**
	 * Buttons made by GuiUtil.createToolButton are matched in actionPerformed by source identity.
	 * Delete, Undo, Redo and the link toggle are matched by their action commands instead.
	 */
	public JToolBar createToolBar() {
		JToolBar boxTool = MBox.createToolBar(22, null);
		jBtn_New = GuiUtil.createToolButton("add.gif", dfcutil.getString("New Model"), this);
		boxTool.add(jBtn_New);

		jBtn_ImportPIM = GuiUtil.createToolButton("import_16.png", dfcutil.getString("Import CDR"), this);
		boxTool.add(jBtn_ImportPIM);

		jBtn_Delete = createToolButton("ACT_CMD_EDITOR_DELETE", "remove.png", dfcutil.getString("Delete"),
				true);
		boxTool.add(jBtn_Delete);

		jBtn_AutoLayoutV = GuiUtil.createToolButton("dfc/flow_vertical.png",
				dfcutil.getString("Auto Layout Vertical"), this);
		boxTool.add(jBtn_AutoLayoutV);

		jBtn_AutoLayoutH = GuiUtil.createToolButton("dfc/flow_horizontal.png",
				dfcutil.getString("Auto Layout Horizontal"), this);
		boxTool.add(jBtn_AutoLayoutH);

		boxTool.addSeparator();

		// In actionPerformed, the toggle's selected state decides whether link creation starts or
		// ends.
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

		boxTool.add(MBox.HGlue());

		return boxTool;
	}

	/**
	 * actionPerformed matches the action command set here. With blAddListener false, the caller
	 * must attach a listener itself, or the button does nothing.
	 */
	public JButton createToolButton(String sCmd, String sIconPath, String sToolTip, boolean blAddListener) {
		JButton jButton = new JButton(GuiResource.getIcon(sIconPath));
		jButton.setToolTipText(sToolTip);
		jButton.setActionCommand(sCmd);
		if (blAddListener)
			jButton.addActionListener(this);
		return jButton;
	}

	/**
	 * May be called more than once: the previous creator is unmounted before a new one is built
	 * around graph, graphCmp and the link toggle.
	 */
	public void initLinkCreater() {
		if (linkCreater != null)
			linkCreater.unmount();
		linkCreater = new SModelLinkCreater(graph, graphCmp, jBtn_AddLink, this);
	}

	/**
	 * Cells cannot be resized or disconnected, edges cannot dangle, and the editor's own
	 * connecting and in-place editing are off. Links therefore come only from the link creator,
	 * and edits go through the double-click dialog.
	 */
	public mxGraphComponent initGraph() {
		graph = new BaseGraph() {
			@Override
			public String getToolTipForCell(Object cell) {
				if (cell instanceof DefaultCell) {
					return ((DefaultCell) cell).getToolTip();
				}
				return super.getToolTipForCell(cell);
			}
		};
		graph.setCellsResizable(false);
		graph.setCellsDisconnectable(false);
		graph.setAllowDanglingEdges(false);

		graph.getSelectionModel().addSelectChangeListner(new CellSelectChangeListner() {

			@Override
			public void selectChanged(mxGraphSelectionModel.mxSelectionChange evt) {
				SModelToolPanel.this.OnSelectChanged(evt);
			}
		});

		graphCmp = new BaseGraphEditor(graph);
		graphCmp.setConnectable(false);
		graphCmp.setEditable(false);

		graphCmp.getGraphControl().setGraphBackground(SModelGraphConst.COLOR_GRAPH_BACKGROUD);
		graphCmp.setToolTips(true);
		// Each scroll-arrow step moves 30 pixels on both axes.
		graphCmp.getVerticalScrollBar().setUnitIncrement(30);
		graphCmp.getHorizontalScrollBar().setUnitIncrement(30);

		graphCmp.getGraphControl().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double left click opens the editor dialog; a right click goes to
				// OnRightClickCell whatever its click count.
				if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
					OnDBClickCell(e);
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					OnRightClickCell(e);
				}
			}
		});

		graphCmp.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Delete, Escape and Backspace are checked before the Control branch, so
				// Ctrl+Delete still deletes, and Backspace undoes just as Ctrl+Z does.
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
					} else if (i == KeyEvent.VK_Z) {
						getUndoManager().undo();
					} else if (i == KeyEvent.VK_Y) {
						getUndoManager().redo();
					} else if (e.getKeyCode() == KeyEvent.VK_V) {
						OnPastePressed();
						// Paste and copy consume the event so the component does not also handle
						// Ctrl+V or Ctrl+C; undo, redo and select-all leave the event unconsumed.
						e.consume();
					} else if (e.getKeyCode() == KeyEvent.VK_C) {
						OnCopyPressed();
						e.consume();
					}
				}
			}
		});

		initLinkCreater();
		// initLinkCreater runs here and again inside initGraphOthers; the second call unmounts the
		// first creator.
		initGraphOthers();
		return graphCmp;
	}

	public void OnKeyEscape() {
		cancelLinkCreate();
	}

	public void cancelLinkCreate() {
		// Passing true matches the call made when the link toggle is switched off in
		// actionPerformed.
		linkCreater.endAddLink(true);
	}

	public void OnKeyBackSpace() {
		getUndoManager().undo();
	}

	/**
	 * getAllModelCells returns a new list, so appending the links changes only that list. The
	 * selection ends up holding every model cell and every link.
	 */
	public void OnCtrlA() {
		List allCells = getAllModelCells();
		List allLinks = getAllLinks();
		if (allLinks != null)
			allCells.addAll(allLinks);
		graph.setSelectionCells(allCells);
	}

	/**
	 * Empty hook, called for each selection change by the listener set in initGraph.
	 */
	public void OnSelectChanged(mxGraphSelectionModel.mxSelectionChange evt) {

	}

	/**
	 * Read only by setCurrentFile, where true appends a star to the dock name.
	 */
	boolean isModified = false;

	/**
	 * The dock key holds the absolute path, which getCurrentFile turns back into a File; OnSave
	 * writes to that path.
	 */
	public void setCurrentFile(File file) {
		getDockKey().setKey(file.getAbsolutePath());
		getDockKey().setName(file.getName() + (isModified ? "*" : ""));
		getDockKey().setTooltip(file.getAbsolutePath());
	}

	public File getCurrentFile() {
		return new File(getDockKey().getKey());
	}

	/**
	 * The data is collected first, so a duplicate model name throws before any dialog opens. A
	 * chosen name whose extension is not uml, compared ignoring case, gets ".uml" appended:
	 * "plan.txt" becomes "plan.txt.uml", while "plan.UML" is kept. A missing file is first created
	 * empty in UTF-8, then written and made current, and clearing the history drops the star.
	 */
	public void OnSaveAs() throws Exception {
		UMLPackage uml = getDataFromGui();
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileFilter(GuiUtil.newFileFilter("uml"));
		flChsr.setSelectedFile(new File(this.getDockKey().getKey()));
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (JFileChooser.APPROVE_OPTION != flChsr.showSaveDialog(CNClientUtil.getTopoWindow()))
			return;
		File exportFile = flChsr.getSelectedFile();
		if (!ToolUtilities.isStringEqual("uml", ToolUtilities.getExtOfFile(exportFile.getAbsolutePath()), true))

			exportFile = new File(exportFile.getAbsolutePath() + "." + "uml");
		if (!exportFile.exists())
			ToolUtilities.saveFile(exportFile.getAbsolutePath(), "", "UTF-8", false);
		GuiUtil.setLastFolder(exportFile);
		uml.save2File(exportFile);
		setCurrentFile(exportFile);
		resetUndo();
	}

	/**
	 * Writes to the path held in the dock key without a dialog, then clears the history so the
	 * title loses its star.
	 */
	public void OnSave() throws Exception {
		UMLPackage uml = getDataFromGui();
		uml.save2File(getCurrentFile());
		resetUndo();
	}

	/**
	 * The file becomes current before its cells are shown; resetUndo at the end of showData then
	 * leaves the title without a star.
	 */
	public void loadFile(File file) throws Exception {
		UMLPackage umlPkg = UMLPackage.loadFromFile(file);
		setCurrentFile(file);
		showData(umlPkg);
	}

	/**
	 * Runs as one model update. Model cells go in first because positions and links look cells up
	 * by model name, and any entry that names no cell is skipped. Each link gets at most one bend
	 * point. The history is cleared at the end, so the load itself cannot be undone.
	 */
	public void showData(UMLPackage umlPkg) {
		graph.getModel().beginUpdate();
		try {
			for (ModelExt model : umlPkg.getLstModels()) {
				DefaultCell lastCell = new SModelCell(model);
				graph.addCell(lastCell);
			}

			for (Map.Entry<String, Point> posEntry : umlPkg.getPositionMap().entrySet()) {
				String cellName = posEntry.getKey();
				SModelCell cell = findCell(cellName);
				if (cell != null)
					graph.moveCells(new Object[] { cell }, posEntry.getValue().getX(), posEntry.getValue().getY());
			}
			for (TriplePair<String, String, Point> link : umlPkg.getLstLinks()) {
				SModelCell src = findCell(link.left);
				SModelCell dst = findCell(link.mid);
				if (src == null || dst == null)
					continue;
				// The optional third value of the triple is the single bend point restored below.
				DefaultCell linkCell = linkCreater.createNewLink(src, dst);
				if (link.right != null) {
					ArrayList<mxPoint> lstPts = new ArrayList<>();
					lstPts.add(new mxPoint(link.right.getX(), link.right.getY()));
					linkCell.getGeometry().setPoints(lstPts);
				}
				graph.addCell(linkCell);
			}
		} finally {
			graph.getModel().endUpdate();
		}
		graph.refreshUI();
		resetUndo();

	}

	/**
	 * Works as the inverse of showData. Each model cell contributes its model and its position
	 * keyed by model name. Each link contributes its source name, its target name and only its
	 * first bend point, cut to int (12.7 becomes 12). A second model with the same name throws
	 * instead of overwriting the first position.
	 */
	public UMLPackage getDataFromGui() throws Exception {
		UMLPackage pkg = new UMLPackage();
		List<SModelCell> lstCells = getAllModelCells();
		for (SModelCell node : lstCells) {
			if (node == null || node.getModel() == null)
				continue;
			ModelExt model = node.getModel();
			if (pkg.getPositionMap().containsKey(model.getName())) {
				throw new Exception("Found duplicate name of model : " + model.getName());
			}
			pkg.getPositionMap().put(model.getName(), new Point(node.getX(), node.getY()));
			pkg.getLstModels().add(model);
		}
		List<DefaultLink> lstLinks = getAllLinks();
		for (DefaultLink link : lstLinks) {
			Point pt = null;
			if (!ToolUtilities.isObjectEmpty(link.getGeometry().getPoints())) {
				mxPoint firtPoint = link.getGeometry().getPoints().get(0);
				pt = new Point((int) firtPoint.getX(), (int) firtPoint.getY());
			}
			pkg.getLstLinks().add(new TriplePair<String, String, Point>(((SModelCell) link.getSource()).getModel().getName(),
					((SModelCell) link.getTarget()).getModel().getName(), pt));
		}

		return pkg;
	}

	/**
	 * Keeps only selected model cells, dropping links and other cells; returns an empty list when
	 * nothing is selected.
	 */
	public List<SModelCell> getSelectCells() {
		List<SModelCell> lst = new ArrayList<SModelCell>();
		Object[] objs = graph.getSelectionCells();
		if (objs == null)
			return lst;
		for (Object obj : objs) {
			if (obj == null || !(obj instanceof SModelCell))
				continue;
			lst.add((SModelCell) obj);
		}
		return lst;
	}

	/**
	 * Scans every cell in the model's id map, so the order follows that map rather than the
	 * drawing; getAllLinks works the same way for links.
	 */
	public List<SModelCell> getAllModelCells() {
		List<SModelCell> lst = new ArrayList<SModelCell>();
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		Iterator<Object> itCells = mapCells.values().iterator();
		while (itCells.hasNext()) {
			Object cell = itCells.next();
			if (!(cell instanceof SModelCell)) {
				continue;
			}
			lst.add((SModelCell) cell);
		}
		return lst;
	}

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
	 * Every new model gets the same name, "NewModel", so adding two without renaming one makes
	 * getDataFromGui throw on save. The cell is shifted by 50 on each axis.
	 */
	public void OnNewModel() throws McValidationException {
		ModelExt model = new ModelExt();
		model.setName("NewModel");
		model.setLable(dfcutil.getString("New Model"));

		DefaultCell lastCell = new SModelCell(model);
		graph.addCell(lastCell);

		graph.moveCells(new Object[] { lastCell }, 50, 50);
		graph.refreshUI();
	}

	/**
	 * Each selected file is parsed as XML, and each of its "Meta" children becomes one model cell.
	 * The counter i runs across all files, so the cells cascade: the first lands at offset (20,
	 * 20), the second at (40, 40), the third at (60, 60). refreshUI runs in finally, even if a
	 * file fails to parse.
	 */
	public void OnBtnImportPIM() throws McException, DocumentException, IOException {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setMultiSelectionEnabled(true);
		flChsr.setFileFilter(GuiUtil.newFileFilter("xml"));
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(CNClientUtil.getTopoWindow()))
			return;
		try {
			int i = 1;
			for (File selFile : flChsr.getSelectedFiles()) {
				GuiUtil.setLastFolder(selFile);
				Element ele = ToolUtilities.xmlString2Dom4j(ToolUtilities.readFile(selFile.getAbsolutePath(), "UTF-8"));
				UMLPackage umlPkg = new UMLPackage();

				List<Element> lstMeta = ele.elements("Meta");
				for (Element eleMeta : lstMeta) {
					ModelExt model = BackupUtil.ModelextFromElement(eleMeta, "UTF-8", "");
					DefaultCell lastCell = new SModelCell(model);
					graph.addCell(lastCell);
					int pos = ((i++) * 20);
					graph.moveCells(new Object[] { lastCell }, pos, pos);
				}
			}

		} finally {
			graph.refreshUI();
		}
	}

	/**
	 * Empty input cancels the search. The view scrolls to the first cell of the list that
	 * findCells returns.
	 */
	public void OnBtnFindCells() {
		String sKey = JOptionPane.showInputDialog(this, dfcutil.getString("Input find key") + " : ");
		if (ToolUtilities.isStringEmpty(sKey))
			return;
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
	 * The refresh is requested by the string "updateTitle", which must keep matching the method
	 * name below.
	 */
	public void OnChanged() {
		GuiUtil.invokeLater(this, "updateTitle");
	}

	/**
	 * The star follows the undo history, not the file on disk. Any recorded edit adds it once, so
	 * "a.uml" becomes "a.uml*", and an empty history strips one trailing star.
	 */
	public void updateTitle() {
		boolean blChanged = !getUndoManager().isEmpty();

		String s = getDockName();
		if (ToolUtilities.isStringEmpty(s))
			s = "";
		if (blChanged) {
			if (!s.endsWith("*"))
				getDockKey().setName(s + "*");
		} else {
			if (s.endsWith("*"))
				getDockKey().setName(s.substring(0, s.length() - 1));
		}
	}

	/**
	 * Unlike resetUndoManager, this refreshes the title and leaves the pause flag unchanged.
	 */
	public void resetUndo() {
		getUndoManager().clear();
		updateTitle();
	}

	/**
	 * Compares the key and the value text of each DefaultCell, so links can match as well as model
	 * cells; a null value becomes the text "null". Each hit is inserted at the front of the list,
	 * so results come out in the reverse of the map's order.
	 */
	public List<DefaultCell> findCells(String sName, boolean blIgnoreCase) {
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		List<DefaultCell> cells = new ArrayList<>();
		Iterator it = mapCells.values().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj == null || !(obj instanceof DefaultCell)) {
				continue;
			}
			DefaultCell cell = (DefaultCell) obj;
			String sCellKey = cell.getKey();
			String sCellValue = "" + cell.getValue();
			if (ToolUtilities.isStringEqual(sCellKey, sName, blIgnoreCase)
					|| ToolUtilities.isStringEqual(sCellValue, sName, blIgnoreCase))
				cells.add(0, (DefaultCell) obj);

		}
		return cells;
	}

	/**
	 * Lookup by model name, case-sensitive.
	 */
	public SModelCell findCell(String sName) {
		return findCell(sName, false);
	}

	/**
	 * Returns the first model cell in map order whose model name matches, or null. showData,
	 * pasteCells and pasteLink rely on names being unique to reach the intended cell.
	 */
	public SModelCell findCell(String sName, boolean blIgnoreCase) {
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		Iterator it = mapCells.values().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj == null || !(obj instanceof SModelCell)) {
				continue;
			}
			SModelCell cell = (SModelCell) obj;
			String sCellName = cell.getModel().getName();
			if (ToolUtilities.isStringEqual(sCellName, sName, blIgnoreCase))
				return (SModelCell) obj;
		}
		return null;
	}

	/**
	 * Matches links by the keys of their two ends, so several links between the same pair can come
	 * back.
	 */
	public List<DefaultLink> findLink(String srcKey, String dstKey) {
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Map mapCells = model.getCells();
		List<DefaultLink> cells = new ArrayList<>();
		Iterator it = mapCells.values().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj == null || !(obj instanceof DefaultLink)) {
				continue;
			}
			DefaultLink cell = (DefaultLink) obj;
			if (ToolUtilities.isStringEqual(cell.getSourceKey(), srcKey) && ToolUtilities.isStringEqual(cell.getTargetKey(), dstKey))
				cells.add(cell);
		}
		return cells;
	}

	public mxUndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * Unlike resetUndo, this also clears the pause flag, but it leaves the title as it is.
	 */
	public synchronized void resetUndoManager() {
		if (undoManager != null) {
			undoManager.clear();
			resumeUndoMonitor();
		}
	}

	/**
	 * undoHandler reads this flag, and updateCellSwingSize sets it; the synchronized accessors
	 * keep reads and writes on this panel's monitor.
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

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_New) {
				OnNewModel();
			} else if (e.getSource() == jBtn_ImportPIM) {
				OnBtnImportPIM();
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_search", true) == 0) {
				OnBtnFindCells();
			} else if (e.getSource() == jBtn_AutoLayoutV) {
				OnAutoLayout(true);
			} else if (e.getSource() == jBtn_AutoLayoutH) {
				OnAutoLayout(false);
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_all", true) == 0) {
				graph.getView().setScale(1);
				updateAllCellSize();
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_in", true) == 0) {
				graph.getView().setScale(graph.getView().getScale() + 0.1);
				updateAllCellSize();
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_zoom_out", true) == 0) {
				graph.getView().setScale(Math.max(0.1, graph.getView().getScale() - 0.1));
				updateAllCellSize();
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_undo", true) == 0) {
				getUndoManager().undo();
				updateTitle();
			} else if (ToolUtilities.compareString(e.getActionCommand(), "editor_redo", true) == 0) {
				getUndoManager().redo();
				updateTitle();
			} else if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_EDITOR_ADD_LINK", true) == 0) {
				if (e.getSource() instanceof JToggleButton) {
					JToggleButton btn = (JToggleButton) e.getSource();
					if (btn.isSelected())
						linkCreater.beginAddLink();
					else
						linkCreater.endAddLink(true);
				}
			} else if (ToolUtilities.compareString(e.getActionCommand(), "ACT_CMD_EDITOR_DELETE", true) == 0) {
				onBtnDelete();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/**
	 * Removes the whole selection in one call; nothing happens when the selection is empty.
	 */
	public void onBtnDelete() {
		Object[] objs = graph.getSelectionCells();
		if (objs == null || objs.length <= 0) {
			return;
		}
		graph.removeCells(objs);
	}

	/**
	 * Edits the selected cell, not the one under the pointer. After a failed read or update the
	 * dialog reopens; the loop ends once an update succeeds or showModel returns false.
	 */
	public void OnDBClickCell(MouseEvent e) {
		Object obj = graph.getSelectionCell();
		if (obj == null || !(obj instanceof SModelCell))
			return;
		SModelCell cell = (SModelCell) obj;

		SModelEditor editor = new SModelEditor(cell, graphCmp);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, this, dfcutil.getInstance(), false);
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		while (dlg.showModel(true)) {
			try {
				ModelExt model = editor.getModelFromGui();
				setCellValue(cell, model);
			} catch (Exception exp) {
				DetailErrorMsg.showError(this, exp);
				continue;
			}
			break;
		}
	}

	/**
	 * Looks up the cell under the pointer and returns when there is none; no other action follows.
	 */
	public void OnRightClickCell(MouseEvent e) {
		Object cell = graph.getGraphComponent().getCellAt(e.getX(), e.getY());
		if (cell == null)
			return;

	}

	/**
	 * Wrapping the change in its own update makes it one undoable edit. Through the CHANGE
	 * listener it also reaches OnCellValueChange.
	 */
	public void setCellValue(SModelCell cell, ModelExt value) {
		graph.getModel().beginUpdate();
		try {
			graph.getModel().setValue(cell, value);
		} finally {
			graph.getModel().endUpdate();
		}
	}

	/**
	 * Only model cells are re-rendered; links and other cells are ignored.
	 */
	public void OnCellValueChange(mxGraphModel.mxValueChange evt) {
		Object oCell = evt.getCell();
		if (oCell == null || !(oCell instanceof SModelCell))
			return;
		updateCellSwingSize(ToolUtilities.newArrayList((SModelCell) oCell));
	}

	public void updateAllCellSize() {
		updateCellSwingSize(getAllModelCells());
	}

	/**
	 * Setting a cloned geometry makes the view refresh each cell. Its Swing component then redraws
	 * the model and moves to the scaled position: at scale 1.5, x 100 becomes 150. The undo
	 * monitor stays paused for the whole batch and resumes only after endUpdate, because the model
	 * fires its UNDO event when the outermost update ends.
	 */
	public void updateCellSwingSize(List<SModelCell> cells) {
		pauseUndoMonitor();
		graph.getModel().beginUpdate();
		try {
			double scale = graph.getView().getScale();
			for (SModelCell cell : cells) {
				mxGeometry newG = (mxGeometry) cell.getGeometry().clone();
				graph.getModel().setGeometry(cell, newG);
				Component c = graphCmp.getCellComponent(cell);
				if (c != null && c instanceof SModelCellComponent) {
					((SModelCellComponent) c).showModel(cell.getModel());
					c.setLocation((int) (scale * newG.getX()), (int) (scale * newG.getY()));
				}
			}
		} finally {
			graph.getModel().endUpdate();
			resumeUndoMonitor();
		}
		graph.refreshUI();
	}

	/**
	 * Lays out all model cells with draw2d's DirectedGraphLayout, which ranks nodes from top to
	 * bottom. For a horizontal layout, each node's width and height are swapped going in and its x
	 * and y are swapped coming out, so the ranks run left to right: a node placed at (10, 200)
	 * ends at (200, 10).
	 */
	public void OnAutoLayout(boolean isVertical) {
		List<SModelCell> lstCells = getAllModelCells();
		List<DefaultLink> lstLinks = getAllLinks();

		Map<String, Node> mapNodes = new TreeMap<>();
		DirectedGraph graph2d = new DirectedGraph();

		for (SModelCell cell : lstCells) {
			Node nd = new Node(cell);

			nd.x = 0;
			nd.y = 0;
			/*
			 * 水平布局时节点的宽高需要对换
			 */
			nd.width = isVertical ? cell.getWidth() : cell.getHeight();
			nd.height = isVertical ? cell.getHeight() : cell.getWidth();

			graph2d.nodes.add(nd);

			// Nodes are keyed by cell key so links can find their ends by source and target key; a
			// link with an end missing from the map is left out of the layout.
			mapNodes.put(cell.getKey(), nd);
		}
		for (DefaultLink link : lstLinks) {
			Node src = mapNodes.get(link.getSourceKey());
			Node dst = mapNodes.get(link.getTargetKey());
			if (src != null && dst != null) {
				graph2d.edges.add(new Edge(src, dst));
			}
		}

		/*
		 * 同样根据制定垂直/水平的方向确定padding
		 */
		if (isVertical)
			graph2d.setDefaultPadding(new Insets(30, 50, 30, 50));
		else
			graph2d.setDefaultPadding(new Insets(40, 40, 40, 40));

		// The padding above uses draw2d's Insets order of top, left, bottom, right: 30 above and
		// below and 50 at the sides for a vertical layout.
		DirectedGraphLayout layout = new DirectedGraphLayout();
		layout.visit(graph2d);

		graph.getModel().beginUpdate();
		try {
			// Bend points are cleared so links route straight between the new positions; each link
			// is then added again inside the same update.
			for (DefaultLink link : lstLinks) {
				if (link.getGeometry() != null && link.getGeometry().getPoints() != null)
					link.getGeometry().getPoints().clear();
				graph.addCell(link);
			}
			// 计算完坐标位置后, 水平布局时把坐标x,y对换一下
			for (Iterator<Node> it = graph2d.nodes.iterator(); it.hasNext();) {
				Node nd = it.next();

				int x = isVertical ? nd.x : nd.y;
				int y = isVertical ? nd.y : nd.x;

				double oX = ((mxCell) nd.data).getGeometry().getX();
				double oY = ((mxCell) nd.data).getGeometry().getY();

				// moveCells takes an offset, so the target minus the current position is passed: a
				// layout x of 120 with a current x of 40 moves the cell by 80.
				graph.moveCells(new Object[] { nd.data }, (x - oX), (y - oY));
			}
		} finally {
			graph.getModel().endUpdate();
		}

	}

	/**
	 * Static, so all panels share one clipboard; copying in one panel and pasting in another
	 * works.
	 */
	static List _copyClipBoard = new ArrayList();

	public static synchronized void setCopyObjects(List objs) {
		_copyClipBoard = objs;
	}

	/**
	 * Returns a copy, so the caller can change the list without altering the stored one.
	 */
	public static synchronized List getCopyObjects() {
		return new ArrayList(_copyClipBoard);
	}

	public static synchronized void clearCopyObjects() {
		_copyClipBoard.clear();
	}

	/**
	 * Stores clones of the selected cells, so later edits to the originals do not change what gets
	 * pasted. Any error is shown in a dialog.
	 */
	public void OnCopyPressed() {
		Object[] objs = graph.getSelectionCells();
		if (ToolUtilities.isObjectEmpty(objs))
			return;
		try {
			List lstSel = new ArrayList();
			for (Object obj : objs) {
				if (obj instanceof mxCell)
					lstSel.add(((mxCell) obj).clone());
			}
			setCopyObjects(lstSel);
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/**
	 * The whole paste runs inside one model update.
	 */
	public void OnPastePressed() {
		List lstCopies = getCopyObjects();
		if (ToolUtilities.isObjectEmpty(lstCopies))
			return;
		graph.getModel().beginUpdate();
		try {
			pasteCells(lstCopies);
		} finally {
			graph.getModel().endUpdate();
		}
	}

	/**
	 * A model cell is cloned and added only when no cell with its name exists; otherwise the
	 * existing cell is selected instead, so pasting into the same graph does not duplicate models.
	 * Links are collected in the same pass and rebuilt afterwards by pasteLink.
	 */
	public void pasteCells(List lstCells) {
		List lstSelecte = new ArrayList();
		List<DefaultLink> links = new ArrayList<>();
		for (Object obj : lstCells) {
			if (obj instanceof DefaultCell) {
				DefaultCell cell = (DefaultCell) obj;
				if (obj instanceof DefaultLink)
					links.add((DefaultLink) obj);
				if (!(obj instanceof SModelCell))
					continue;
				SModelCell coreCell = (SModelCell) graph.cloneCells(new Object[] { obj })[0];
				SModelCell existCell = findCell(coreCell.getName());
				if (existCell == null) {
					coreCell.initCellStyle();
					graph.addCell(coreCell);
					lstSelecte.add(coreCell);
				} else {
					lstSelecte.add(existCell);
				}
			}
		}
		graph.setSelectionCells(ToolUtilities.list2Array(lstSelecte));

		pasteLink(links);
	}

	/**
	 * Each copied link is rebuilt between the cells in this graph whose names match its old ends.
	 * It is skipped when either end is missing or is not a model cell. addEdge receives index 0.
	 */
	public void pasteLink(List<DefaultLink> links) {
		for (DefaultLink link : links) {
			Object srcCell = link.getSource();
			Object dstCell = link.getTarget();
			if (srcCell == null || !(srcCell instanceof SModelCell) || dstCell == null || !(dstCell instanceof SModelCell))
				continue;
			SModelCell existSrc = findCell(((SModelCell) srcCell).getName());
			SModelCell existDst = findCell(((SModelCell) dstCell).getName());
			if (existSrc == null || existDst == null)
				continue;
			DefaultLink newLink = linkCreater.createNewLink(existSrc, existDst);
			newLink.initCellStyle();
			graph.addEdge(newLink, null, existSrc, existDst, 0);
		}
	}

}
