package com.mxgraph.view;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.mxgraph.model.BaseGraphModel;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.swing.extend.BaseGraphEditor;
import com.mxgraph.util.mxEvent;
import com.mxgraph.util.mxEventObject;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.util.mxUndoableEdit;

/**
 * The graph of the project's editors: a JGraphX graph on a {@link BaseGraphModel} and a
 * {@link BaseSelectionModel}, which knows the component that shows it and adds the helpers the
 * editors use (all cells by id, moving a cell, highlighters, a label hook per cell).
 */
public class BaseGraph extends mxGraph {
	protected BaseGraphEditor graphComponent = null;
	protected HighlighterMgr highlighterMgr = null;
	protected boolean cellCoverable = true;

	public BaseGraph() {
		super(new BaseGraphModel());
	}

	@Override
	protected mxGraphSelectionModel createSelectionModel() {
		return new BaseSelectionModel(this);
	}

	@Override
	public BaseGraphModel getModel() {
		return (BaseGraphModel) super.getModel();
	}

	@Override
	public BaseSelectionModel getSelectionModel() {
		return (BaseSelectionModel) super.getSelectionModel();
	}

	/** The component showing this graph; set by the {@link BaseGraphEditor} made for it. */
	public BaseGraphEditor getGraphComponent() {
		return graphComponent;
	}

	public void setGraphComponent(BaseGraphEditor graphComponent) {
		this.graphComponent = graphComponent;
	}

	public synchronized HighlighterMgr getHighlighterMgr() {
		if (highlighterMgr == null)
			highlighterMgr = new HighlighterMgr(this);
		return highlighterMgr;
	}

	/** Every cell of the model (root and layers included), by id. */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> getAllCells() {
		Map<String, Object> cells = getModel().getCells();
		if (cells instanceof Hashtable)
			return (Hashtable<String, Object>) cells;
		return cells == null ? new Hashtable<String, Object>() : new Hashtable<String, Object>(cells);
	}

	/** Adds the cells to the default parent. */
	public Object[] addCells(Collection<?> cells) {
		return addCells(cells.toArray());
	}

	/** The label shown for a cell; override this rather than getLabel. */
	public String getCellLabel(Object cell) {
		return super.getLabel(cell);
	}

	@Override
	public String getLabel(Object cell) {
		return getCellLabel(cell);
	}

	/** The cell's style as a table (entries with a null key or value are left out). */
	@Override
	public Hashtable<String, Object> getCellStyle(Object cell) {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		for (Map.Entry<String, Object> e : super.getCellStyle(cell).entrySet())
			if (e.getKey() != null && e.getValue() != null)
				ret.put(e.getKey(), e.getValue());
		return ret;
	}

	/** Recomputes the view and repaints the component. */
	public void refreshUI() {
		refresh();
		if (graphComponent != null) {
			graphComponent.refresh();
			graphComponent.repaint();
		}
	}

	/** Removes every cell below the default parent. */
	public void removeAll() {
		Object[] cells = getChildCells(getDefaultParent(), true, true);
		if (cells != null && cells.length > 0)
			removeCells(cells, true);
	}

	public Object removeCell(Object cell) {
		Object[] ret = removeCells(new Object[] { cell });
		return ret == null || ret.length == 0 ? null : ret[0];
	}

	/**
	 * Marks the cell as changed so that it is drawn again (label, style, overlays) and the model's
	 * change listeners hear of it (no undoable edit); a cell touched while the component builds
	 * the components of its cells is only drawn again.
	 */
	public void touchCell(Object cell) {
		getView().clear(cell, false, false);
		getView().validate();
		if (graphComponent != null)
			graphComponent.getGraphControl().repaint();
		if (graphComponent == null || !graphComponent.isUpdatingComponents())
			getModel().fireEvent(new mxEventObject(mxEvent.CHANGE, "edit", new mxUndoableEdit(getModel()), "changes",
					new ArrayList<Object>()));
	}

	/** Moves the cell by (dx, dy). */
	public void moveCell(Object cell, double dx, double dy) {
		moveCells(new Object[] { cell }, dx, dy);
	}

	/** Moves the cell so that its top-left corner is at (x, y). */
	public void moveCellAbs(Object cell, double x, double y) {
		mxGeometry geo = getModel().getGeometry(cell);
		if (geo == null)
			return;
		moveCell(cell, x - geo.getX(), y - geo.getY());
	}

	/** Whether a cell may be dropped onto another one. */
	public boolean isCellCoverable() {
		return cellCoverable;
	}

	public void setCellCoverable(boolean cellCoverable) {
		this.cellCoverable = cellCoverable;
	}

	@Override
	public boolean isValidDropTarget(Object cell, Object[] cells) {
		return cellCoverable && super.isValidDropTarget(cell, cells);
	}

	/** The top-level cells lying wholly inside the rectangle (in view coordinates). */
	public List<Object> getCellsInRectangle(Rectangle rect) {
		return graphComponent == null ? new ArrayList<Object>() : Arrays.asList(graphComponent.getCells(rect));
	}

	public List<Object> getCellsInRectangle(mxRectangle rect) {
		return getCellsInRectangle(rect.getRectangle());
	}
}
