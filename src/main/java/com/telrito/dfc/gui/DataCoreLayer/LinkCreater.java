package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.KeyObject;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxPoint;
import com.mxgraph.view.mxGraph;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Iterator;

import javax.swing.JToggleButton;

public class LinkCreater {
	/**
	 * Event name fired when add-link mode is left for good; gv1 listens for it to unselect the
	 * toggle button.
	 */
	public static final String HAS_STOPED_DRAG_ADD_LINK = "HAS_STOPED_DRAG_ADD_LINK";
	mxGraph graph = null;
	mxGraphComponent graphCmp = null;
	JToggleButton jButton = null;
	BaseDataFlowPanel basePanel = null;

	// whether user has push add link button
	protected boolean blBeginAddLink = false;
	// if user has pushed add link button, this is the begin cell.
	protected DefaultCell addLinkSourceCell = null;
	// if user has pushed add link button, this is the end cell.
	protected DefaultCell addLinkTargetCell = null;

	public LinkCreater(mxGraph graph, mxGraphComponent graphCmp, JToggleButton jButton, BaseDataFlowPanel basePanel) {
		this.graph = graph;
		this.graphCmp = graphCmp;
		this.jButton = jButton;
		this.basePanel = basePanel;
		initListerner(graphCmp);
	}

	// on Mouse Press
	MouseAdapter ms1 = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			// Coordinates are in graph-control pixels, so the hit test uses the scaled view.
			Object objCell = graphCmp.getCellAt(e.getX(), e.getY());
			OnMousePressed(objCell, e);
		};
	};

	// has stoped add link
	GuiEventListener gv1 = new GuiEventListener() {
		// Only unselects the button; it does not itself leave add-link mode. Returns false in
		// every case.
		@Override
		public boolean handleEvent(GuiEvent evt) {
			// un select
			if (jButton != null) {
				jButton.setSelected(false);
			}
			return false;
		}

		@Override
		public Component getBindComponent() {
			return graphCmp;
		}
	};

	public void initListerner(mxGraphComponent graphCmp) {
		graphCmp.getGraphControl().addMouseListener(ms1);
		dfcutil.addListener(HAS_STOPED_DRAG_ADD_LINK, gv1);
	}

	/**
	 * endAddLink must run first, because it uses graph and graphCmp, which are nulled below.
	 */
	public void unmount() {
		endAddLink(true);
		graphCmp.getGraphControl().removeMouseListener(ms1);
		dfcutil.removeListener(HAS_STOPED_DRAG_ADD_LINK, gv1);
		// clearn
		graph = null;
		graphCmp = null;
		jButton = null;
	}

	/**
	 * use a temp link for drag add link, once stop drag, we will remove
	 * it<br>
	 * This is only for mouse move
	 */
	protected MouseMotionAdapter tmpMouseLsnr = new MouseMotionAdapter() {

		public void mouseDragged(MouseEvent e) {
			// Any drag drops the picked source and the temp link but keeps add-link mode, so the
			// next press starts over.
			endAddLink(false);
		};

		@Override
		public void mouseMoved(MouseEvent e) {

			// Moves the temp link's end to follow the pointer, converted from screen pixels to
			// graph units by dividing by the view scale.
			if (isDraggingTempLink()) {
				double scale = graph.getView().getScale();
				mxPoint ptSrc = tmpLinkForAddLink.getGeometry().getSourcePoint();
				// Puts the end 10 px short of the pointer, on the source's side. For example, at
				// scale 1 with source x 100 and pointer x 300, iX is -10 and the end lands at 290.
				int iX = ptSrc.getX() > e.getX() / scale ? 10 : -10;
				int iY = ptSrc.getY() > e.getY() / scale ? 10 : -10;
				// When the pointer is less than 80 graph units right of the source, or left of it,
				// "entityV" is used. This replaces the whole style set in startDragAddLink.
				if (ptSrc.getX() > e.getX() / scale - 80) {
					tmpLinkForAddLink.setStyle("entityV");
				} else {
					tmpLinkForAddLink.setStyle("entity");
				}
				tmpLinkForAddLink.getGeometry().setTargetPoint(
						new mxPoint((e.getPoint().getX() + iX) / scale, (e.getPoint().getY() + iY) / scale));
				// Called on every move so the model holds the temp link with its new target point.
				graph.addCell(tmpLinkForAddLink);
			}

		};
	};

	protected boolean blDraggingTempLink = false;

	protected boolean isDraggingTempLink() {
		return blDraggingTempLink;
	}

	/**
	 * this is only for mouse move to drag a link
	 */
	protected DefaultLink tmpLinkForAddLink = new DefaultLink();

	/**
	 * Every drag reuses the single tmpLinkForAddLink. It gets a fresh id and geometry so it can be
	 * added again after stopDragAddLink removed it.
	 */
	protected synchronized void startDragAddLink(DefaultCell sourceCell) {
		blDraggingTempLink = true;
		tmpLinkForAddLink.setId(ToolUtilities.allocRandomKey() + "_" + tmpLinkForAddLink.hashCode() + "");
		tmpLinkForAddLink.setGeometry(new mxGeometry());
		tmpLinkForAddLink.getGeometry()
				.setSourcePoint(new mxPoint(sourceCell.getGeometry().getCenterX(), sourceCell.getGeometry().getCenterY()));
		tmpLinkForAddLink.getGeometry().setTargetPoint(
				new mxPoint(sourceCell.getGeometry().getCenterX() + 1, sourceCell.getGeometry().getCenterY() + 1));
		tmpLinkForAddLink.setEdge(true);
		tmpLinkForAddLink.setStyle(";" + mxConstants.STYLE_DASHED + "=1;" + mxConstants.STYLE_ROUNDED + "=1;shape=" + "connector"
				+ ";endArrow=classic;" + mxConstants.STYLE_EDGE + "=" + "entityRelationEdgeStyle");

		// Undo is paused while the temp link exists; stopDragAddLink resumes it in its finally
		// block.
		basePanel.pauseUndoMonitor();
		graph.addCell(tmpLinkForAddLink);
		// append listener
		graphCmp.getGraphControl().addMouseMotionListener(tmpMouseLsnr);
	}

	/**
	 * Key format is "srcKey-dstKey". If building it throws, for example on a null cell, the key
	 * falls back to the cells' toString forms.
	 */
	public String getLinkKey(DefaultCell src, DefaultCell dst) {
		try {
			return src.getKey() + "-" + dst.getKey();
		} catch (Throwable err) {
			err.printStackTrace();
			return src + "-" + dst;
		}
	}

	/**
	 * Linear scan of every model cell. Only KeyObject cells match, compared by the string form of
	 * their key. A null key returns null.
	 */
	public Object getGraphObject(String sKey) {
		if (sKey == null) {
			return null;
		}
		Iterator it = ((mxGraphModel) graph.getModel()).getCells().values().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof KeyObject) {
				if (ToolUtilities.compareString(((KeyObject) obj).getKey() + "", sKey) == 0) {
					return obj;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null and adds nothing when a cell already has the key src-dst, so the same source
	 * and target are never linked twice.
	 */
	public synchronized mxCell addLink(DefaultCell src, DefaultCell dst,
			boolean blInputCache) {
		String sKey = getLinkKey(src, dst);
		if (getGraphObject(sKey) != null) {
			System.err.println(sKey + " is existed");
			return null;
		}

		DefaultLink link = createNewLink(src, dst);
		// 直接插入到jgraphx中
		graph.addEdge(link, graph.getDefaultParent(), src, dst, null);

		return link;
	}

	public DefaultLink createNewLink(DefaultCell src, DefaultCell dst) {
		DefaultLink link = new DefaultLink(src, dst);
		link.initCellStyle();
		return link;
	}

	/**
	 * begin add link
	 */
	public synchronized void beginAddLink() {
		// already?
		if (blBeginAddLink) {
			return;
		}
		// mark begin add link
		blBeginAddLink = true;
		// to hand
		graphCmp.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// init
		addLinkSourceCell = null;
		addLinkTargetCell = null;
	}

	/**
	 * end add link
	 * 
	 * @param blStopAddLinkForEver
	 *            also leave the add link mode
	 */
	public synchronized void endAddLink(boolean blStopAddLinkForEver) {
		stopDragAddLink();

		if (blBeginAddLink) {
			// stop add link for ever
			if (blStopAddLinkForEver) {
				blBeginAddLink = false;
			}
			// to default
			graphCmp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			// orig state
			addLinkSourceCell = null;
			addLinkTargetCell = null;
		}
		// tell all has stoped drag edit
		if (blStopAddLinkForEver) {
			dfcutil.fireAsyncGuiEvent(new GuiEvent(HAS_STOPED_DRAG_ADD_LINK));
		}

	}

	/**
	 * remove temp link and its mouse motion listener
	 */
	protected synchronized void stopDragAddLink() {
		try {
			graph.removeCells(new Object[] { tmpLinkForAddLink });
			graphCmp.getGraphControl().removeMouseMotionListener(tmpMouseLsnr);
		} finally {
			blDraggingTempLink = false;
			basePanel.resumeUndoMonitor();
		}
	}

	/**
	 * Begin and End add link
	 * 
	 * @param cell
	 *            cell under the mouse
	 * @param e
	 */
	public synchronized void beginOrEndAddLink(Object cell, MouseEvent e) {
		if (!blBeginAddLink) {
			return;
		}
		// if is not a cell
		if (cell == null || !(cell instanceof DefaultCell)) {
			endAddLink(false);
			// stop drag
			stopDragAddLink();
			return;
		} else {
			// Applies to both the source and the target press, so a link can never be picked as
			// either end.
			if (!canBeLinkEnd(cell)) {
				return;
			}

			if (addLinkSourceCell == null) {
				if (canBeLinkSource(cell)) {
					// pressed on source cell
					addLinkSourceCell = (DefaultCell) cell;
					// 开始拖动线
					startDragAddLink(addLinkSourceCell);
				} else {
					// from wrong source
					return;
				}
			} else {
				if (canBeLinkTarget(addLinkSourceCell, cell)) {
					// stop dragging tmp link
					stopDragAddLink();
					// pressed on target cell
					addLinkTargetCell = (DefaultCell) cell;
					addLink(addLinkSourceCell, addLinkTargetCell, false);
					// end add link
					endAddLink(false);
				} else {
					// from wrong target
					return;
				}
			}
		}
	}

	public void OnMousePressed(Object cell, MouseEvent e) {
		// 起始关联
		beginOrEndAddLink(cell, e);
	}

	/**
	 * slot
	 * 
	 * @param cell
	 */
	public boolean canBeLinkEnd(Object cell) {
		// Overridable checks; the defaults accept any non-link cell as source and target.
		return cell != null && !(cell instanceof DefaultLink);
	}

	/**
	 * slot
	 * 
	 * @param cell
	 */
	public boolean canBeLinkSource(Object cell) {
		return true;
	}

	/**
	 * slot
	 * 
	 * @param src
	 * @param dst
	 */
	public boolean canBeLinkTarget(Object src, Object dst) {
		return true;
	}

}
