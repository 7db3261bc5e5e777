/*
 * Lets the user draw links between vertices with mouse presses. beginAddLink turns the mode on.
 * Every press on the graph control then goes to beginOrEndAddLink. The first valid vertex becomes
 * the source and starts a temporary edge that follows the pointer. A second press on a vertex
 * removes that edge, builds a DfpLinkCell and passes it to DFPatternPanel.addEdge, and the mode
 * stays on. A press on empty space or on a link cancels the link in progress. unmount turns
 * everything off and clears references, so the object cannot be used afterwards.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.KeyObject;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.telrito.dfc.mgr.DFlowPattern.PsmRefKey;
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

public class DFPLinkCreater {

	public static final String HAS_STOPED_DRAG_ADD_LINK = "HAS_STOPED_DRAG_ADD_LINK";
	mxGraph graph = null;
	mxGraphComponent graphCmp = null;
	JToggleButton jButton = null;
	DFPatternPanel basePanel = null;

	public DFPLinkCreater(mxGraph graph, mxGraphComponent graphCmp, JToggleButton jButton,DFPatternPanel basePanel) {
		this.graph = graph;
		this.graphCmp = graphCmp;
		this.jButton = jButton;
		this.basePanel=basePanel;
		initListerner(graphCmp);
	}

	/**
	 * Added in the constructor, so it receives every press. beginOrEndAddLink ignores presses
	 * while the mode is off.
	 */
	MouseAdapter graphMouseListener = new MouseAdapter() {
		public void mousePressed(java.awt.event.MouseEvent e) {
			Object objCell = DFPLinkCreater.this.graphCmp.getCellAt(e.getX(), e.getY());
			DFPLinkCreater.this.OnMousePressed(objCell, e);
		}
	};

	GuiEventListener guiEventListener = new GuiEventListener() {
		public boolean handleEvent(GuiEvent evt) {
			// Unchecks the toggle button for any event it receives, and returns false.
			if (jButton != null)
				jButton.setSelected(false);
			return false;
		}

		public Component getBindComponent() {
			return graphCmp;
		}
	};

	public void deselectButton() {
		if (jButton != null)
			jButton.setSelected(false);
	}

	public void initListerner(mxGraphComponent graphCmp) {
		graphCmp.getGraphControl().addMouseListener(graphMouseListener);
		deselectButton();
	}

	public void unmount() {
		// Runs before the fields are nulled, because endAddLink needs graph and graphCmp.
		endAddLink(true);
		graphCmp.getGraphControl().removeMouseListener(graphMouseListener);

		this.graph = null;
		this.graphCmp = null;
		this.jButton = null;
	}

	protected MouseMotionAdapter tmpMouseLsnr = new MouseMotionAdapter() {
		public void mouseDragged(MouseEvent e) {
			// A drag cancels the pending link but leaves the mode on.
			endAddLink(false);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			if (isDraggingTempLink()) {
				double scale = graph.getView().getScale();
				mxPoint ptSrc = tmpLinkForAddLink.getGeometry().getSourcePoint();
				// Pulls the end point 10 pixels back toward the source on each axis. Example:
				// source x 200, pointer x 300, scale 1 gives iX -10 and target x 290.
				int iX = ptSrc.getX() > e.getX() / scale ? 10 : -10;
				int iY = ptSrc.getY() > e.getY() / scale ? 10 : -10;
				// Uses the top-to-bottom style when the pointer is within 80 model units of the
				// source horizontally. Example: scale 2 and pointer x 400 give 200, and a source x
				// of 150 lies inside 120 to 280.
				if (ptSrc.getX() > e.getX() / scale - 80 && ptSrc.getX() < e.getX() / scale + 80) {
					initDragLinkStyle(true);
				} else {
					initDragLinkStyle(false);
				}
				tmpLinkForAddLink.getGeometry().setTargetPoint(new mxPoint((e.getPoint().getX() + iX) / scale, (e.getPoint().getY() + iY) / scale));
				// Adds the same temporary cell again so the new geometry is shown.
				graph.addCell(tmpLinkForAddLink);
			}
		}

	};
	protected boolean blDraggingTempLink = false;

	protected boolean isDraggingTempLink() {
		return blDraggingTempLink;
	}

	protected synchronized void startDragAddLink(DefaultCell sourceCell) {
		blDraggingTempLink = true;

		// Gives the reused temporary edge a fresh random id for each drag.
		tmpLinkForAddLink.setId(ToolUtilities.allocRandomKey() + "_" + tmpLinkForAddLink.hashCode() + "");
		tmpLinkForAddLink.setGeometry(new mxGeometry());
		tmpLinkForAddLink.getGeometry().setSourcePoint(new mxPoint(sourceCell.getGeometry().getCenterX(), sourceCell.getGeometry().getCenterY()));
		// Offsets the target by one unit so the edge never has zero length.
		tmpLinkForAddLink.getGeometry().setTargetPoint(new mxPoint(sourceCell.getGeometry().getCenterX() + 1, sourceCell.getGeometry().getCenterY() + 1));
		tmpLinkForAddLink.setEdge(true);
		initDragLinkStyle(false);
		graph.addCell(tmpLinkForAddLink);
		// The motion listener is attached only while dragging. stopDragAddLink removes it.
		graphCmp.getGraphControl().addMouseMotionListener(tmpMouseLsnr);
	}

	public String getMainStyle(boolean isV) {
		return mxConstants.STYLE_EDGE + "=" + (isV ? mxConstants.EDGESTYLE_TOPTOBOTTOM : mxConstants.EDGESTYLE_SIDETOSIDE);
	}

	public void initDragLinkStyle(boolean isV) {
		String mainStyle = getMainStyle(isV);
		tmpLinkForAddLink.setStyle(mxConstants.STYLE_ROUNDED + "=1;shape=" + "connector" + ";endArrow=classic;" + mainStyle);
	}

	public String getLinkKey(DefaultCell src, DefaultCell dst) {
		try {
			// Builds the key "srcKey-dstKey", so direction counts: A-B and B-A are different keys.
			return src.getKey() + "-" + dst.getKey();
		} catch (Throwable err) {
			err.printStackTrace();
			return src + "-" + dst;
		}
	}

	public Object getGraphObject(String sKey) {
		if (sKey == null)
			return null;
		// Scans every cell in the model and compares the text form of each KeyObject key, so the
		// cost grows with graph size.
		Iterator it = ((mxGraphModel) graph.getModel()).getCells().values().iterator();

		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof KeyObject && ToolUtilities.compareString(((KeyObject) obj).getKey() + "", sKey) == 0) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * add new link (maybe existed)
	 *
	 * @param src link source
	 * @param dst link end
	 * @param blInputCache not used
	 * @return created link, or null if it already exists or cannot be created
	 */
	public synchronized mxCell addLink(DefaultCell src, DefaultCell dst, boolean blInputCache) {
		// Links from a vertex to itself are refused.
		if (src.equals(dst))
			return null;
		String sKey = getLinkKey(src, dst);
		if (getGraphObject(sKey) != null) {
			System.err.println(sKey + " is existed");
			return null;
		}
		DefaultLink link = createNewLink(src, dst);
		if (link == null) {
			return null;
		}
		// This method does not insert the link itself; the panel's addEdge does.
		basePanel.addEdge(link,src,dst,false);
		return link;
	}

	public DfpLinkCell createNewLink(DefaultCell src,DefaultCell dst) {
		// A link between two reference nodes is refused.
		if (src.getValue() instanceof PsmRefKey && dst.getValue() instanceof PsmRefKey) {
			return null;
		}
		DfpLinkCell link = new DfpLinkCell(src,dst);
		link.initCellStyle();
		return link;
	}



	/////////////////////////////////
	//     Add Link
	/////////////////////////////////
	public synchronized void beginAddLink() {
		// Calling it again does nothing. Each new start clears any chosen source and target.
		if (blBeginAddLink)
			return;
		blBeginAddLink = true;
		graphCmp.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		addLinkSourceCell = null;
		addLinkTargetCell = null;

	}

	public synchronized void endAddLink(boolean blStopAddLinkForEver) {

		stopDragAddLink();
		if (blBeginAddLink) {
			if (blStopAddLinkForEver)
				blBeginAddLink = false;
			graphCmp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			addLinkSourceCell = null;
			addLinkTargetCell = null;
		}
		
		if (blStopAddLinkForEver)
			deselectButton();
	}

	protected synchronized void stopDragAddLink() {
		try {
			// Runs even when no drag is active. The finally block clears the flag even if removal
			// throws.
			graph.removeCells(new Object[] { tmpLinkForAddLink });
			graphCmp.getGraphControl().removeMouseMotionListener(tmpMouseLsnr);
		} finally {
			blDraggingTempLink = false;
		}
	}

	protected boolean blBeginAddLink = false;
	protected DefaultCell addLinkSourceCell = null;
	protected DefaultCell addLinkTargetCell = null;
	/**
	 * One temporary edge object is reused for every drag.
	 */
	protected DefaultLink tmpLinkForAddLink = new DefaultLink();

	//cell can be : a link, a DefaultCell or null
	public synchronized void beginOrEndAddLink(Object cell, MouseEvent e) {
		if (!blBeginAddLink) {
			return;
		}
		if (cell != null && cell instanceof DefaultCell) {
			// Links and null cannot be endpoints. A press on them falls to the cancel branch.
			if (!canBeLinkEnd(cell))
				return;
			if (addLinkSourceCell == null) {
				if (!canBeLinkSource(cell))
					return;
				addLinkSourceCell = (DefaultCell) cell;
				this.startDragAddLink(addLinkSourceCell);
			} else {
				// is target
				if (!canBeLinkTarget(addLinkSourceCell, cell))
					return;
				stopDragAddLink();
				addLinkTargetCell = (DefaultCell) cell;
				this.addLink(addLinkSourceCell, addLinkTargetCell, false);
				// Clears the source so the next press starts a new link.
				endAddLink(false);

			}
		} else { // clear all and return
			endAddLink(false);
			stopDragAddLink();
		}

	}

	public void OnMousePressed(Object cell, MouseEvent e) {
		beginOrEndAddLink(cell, e);
	}

	public boolean canBeLinkEnd(Object cell) {
		return cell != null && !(cell instanceof DefaultLink);
	}

	/**
	 * A hook for subclasses: any vertex is accepted here.
	 */
	public boolean canBeLinkSource(Object cell) {

		return true;
	}

	public boolean canBeLinkTarget(Object src, Object dst) {

		return true;
	}

}
