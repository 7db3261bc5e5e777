package com.mxgraph.swing.extend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxIGraphModel;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.handler.mxGraphHandler;
import com.mxgraph.swing.util.mxCellOverlay;
import com.mxgraph.swing.view.mxInteractiveCanvas;
import com.mxgraph.view.BaseGraph;
import com.mxgraph.view.mxCellState;
import com.mxgraph.view.mxGraph;

/**
 * The graph component of the project's editors. It tells its {@link BaseGraph} that it shows
 * it, hands clicks on overlays and drops of cells onto cells to overridable hooks, and has a
 * graph control whose background colour and painting can be changed.
 */
@SuppressWarnings("serial")
public class BaseGraphEditor extends mxGraphComponent {

	/** Images the canvas takes by name before it looks on the classpath (e.g. user icons). */
	private static volatile Map<String, Image> s_localImages = new HashMap<String, Image>();

	/** Sets the images drawn for style image names such as "/pump". */
	public static void setLocalImageRes(Map<String, ? extends Image> images) {
		s_localImages = new HashMap<String, Image>(images);
	}

	public BaseGraphEditor(mxGraph graph) {
		super(graph);
		if (graph instanceof BaseGraph)
			((BaseGraph) graph).setGraphComponent(this);
	}

	/** The graph control of the editor: its background can be painted over by subclasses. */
	public static class mxGraphControl extends mxGraphComponent.mxGraphControl {
		protected final mxGraphComponent owner;

		public mxGraphControl(mxGraphComponent owner) {
			owner.super();
			this.owner = owner;
		}

		/** Paints the background of the graph (page, grid); override to draw more. */
		public void paintBackground(Graphics g) {
			if (owner instanceof BaseGraphEditor)
				((BaseGraphEditor) owner).paintBackgroundOrg(g);
		}

		public void setGraphBackground(Color color) {
			setBackground(color);
			owner.getViewport().setOpaque(true);
			owner.getViewport().setBackground(color);
		}
	}

	@Override
	protected mxGraphComponent.mxGraphControl createGraphControl() {
		return new mxGraphControl(this);
	}

	@Override
	public mxGraphControl getGraphControl() {
		return (mxGraphControl) super.getGraphControl();
	}

	@Override
	public BaseGraph getGraph() {
		return (BaseGraph) super.getGraph();
	}

	@Override
	protected void paintBackground(Graphics g) {
		if (graphControl instanceof mxGraphControl)
			((mxGraphControl) graphControl).paintBackground(g);
		else
			super.paintBackground(g);
	}

	void paintBackgroundOrg(Graphics g) {
		super.paintBackground(g);
	}

	/** Whether the cells may be edited in place. */
	public void setEditable(boolean isEditable) {
		getGraph().setCellsEditable(isEditable);
	}

	/** The part of the graph control now visible in the scroll pane. */
	public Rectangle getScrollVisibleRect() {
		return getViewport().getViewRect();
	}

	@Override
	public mxInteractiveCanvas createCanvas() {
		return new mxInteractiveCanvas(this) {
			@Override
			public BufferedImage loadImage(String image) {
				Image img = s_localImages.get(image);
				if (img == null)
					return super.loadImage(image);
				if (img instanceof BufferedImage)
					return (BufferedImage) img;
				ImageIcon icon = new ImageIcon(img);
				BufferedImage buf = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
						BufferedImage.TYPE_INT_ARGB);
				Graphics g = buf.getGraphics();
				icon.paintIcon(null, g, 0, 0);
				g.dispose();
				return buf;
			}

			/** An edge bound to no cell (the line drawn while a link is added) is never hit. */
			@Override
			public boolean intersects(mxGraphComponent comp, Rectangle rect, mxCellState state) {
				mxIGraphModel model = getGraph().getModel();
				Object cell = state.getCell();
				if (model.isEdge(cell) && model.getTerminal(cell, true) == null && model.getTerminal(cell, false) == null)
					return false;
				return super.intersects(comp, rect, state);
			}
		};
	}

	/** A {@link SwingComponentCell} is drawn by the component it creates. */
	@Override
	public Component[] createComponents(mxCellState state) {
		if (state.getCell() instanceof SwingComponentCell) {
			Component c = ((SwingComponentCell) state.getCell()).createCellComponent(this);
			return c == null ? null : new Component[] { c };
		}
		return super.createComponents(state);
	}

	private int updatingComponents = 0;

	@Override
	public Hashtable<Object, Component[]> updateComponents(Object cell) {
		updatingComponents++;
		try {
			return super.updateComponents(cell);
		} finally {
			updatingComponents--;
		}
	}

	/** Whether the components drawing cells are being made or updated now. */
	public boolean isUpdatingComponents() {
		return updatingComponents > 0;
	}

	/** The component drawing the cell, or null. */
	public Component getCellComponent(Object cell) {
		Component[] cmps = components.get(cell);
		return cmps == null || cmps.length == 0 ? null : cmps[0];
	}

	/** Called when an overlay of a cell is clicked; does nothing by default. */
	public void OnClickOverlay(MouseEvent e, mxCell cell, mxCellOverlay overlay) {
	}

	/** Called when the mouse starts dragging cells; does nothing by default. */
	public void OnDragBegin(MouseEvent e) {
	}

	/** Called after cells were moved by the mouse onto target (null when none). */
	public void OnAfterDrop(Object[] cells, Object target, MouseEvent mouseEvt) {
	}

	@Override
	protected mxGraphHandler createGraphHandler() {
		return new mxGraphHandler(this) {
			private boolean dragging = false;

			@Override
			public void mouseDragged(MouseEvent e) {
				if (!dragging && isEnabled() && first != null) {
					dragging = true;
					OnDragBegin(e);
				}
				super.mouseDragged(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragging = false;
				super.mouseReleased(e);
			}

			@Override
			protected void moveCells(Object[] cells, double dx, double dy, Object target, MouseEvent e) {
				super.moveCells(cells, dx, dy, target, e);
				OnAfterDrop(cells, target, e);
			}
		};
	}

	@Override
	public Object[] importCells(Object[] cells, double dx, double dy, Object target, Point location) {
		return super.importCells(cells, dx, dy, target, location);
	}
}
