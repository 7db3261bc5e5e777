/*
 * Two-click link tool on a graph component. After beginAddLink, the first press on a vertex
 * becomes the source and starts a dashed temporary edge that follows the mouse. A press on a
 * second accepted vertex removes the temporary edge and adds a real edge, unless one with the same
 * key already exists. Pressing empty space or dragging cancels the current attempt, while
 * endAddLink(true) also leaves the mode and fires HAS_STOPED_DRAG_ADD_LINK. The listener
 * registered here answers that event by deselecting the toggle button.
 */
package com.telrito.gui.model.tool;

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

/**
 * 增加连线的创建工具类 <br>
 * <br>
 * 先后点击源节点和目标节点开始并完成创建连接操作
 */
public class SModelLinkCreater {

	/**
	 * The same name is used when firing the event in endAddLink and when registering and removing
	 * the listener.
	 */
	public static final String HAS_STOPED_DRAG_ADD_LINK = "HAS_STOPED_DRAG_ADD_LINK";

	mxGraph graph = null;
	mxGraphComponent graphCmp = null;
	JToggleButton jButton = null;
	SModelToolPanel basePanel = null;

	public SModelLinkCreater(mxGraph graph, mxGraphComponent graphCmp, JToggleButton jButton, SModelToolPanel basePanel) {
		this.graph = graph;
		this.graphCmp = graphCmp;
		this.jButton = jButton;
		this.basePanel = basePanel;

		initListerner(graphCmp);
	}

	MouseAdapter graphMouseAdapter = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			// The hit test returns null on empty space, which beginOrEndAddLink treats as a
			// cancel.
			Object objCell = graphCmp.getCellAt(e.getX(), e.getY());
			OnMousePressed(objCell, e);
		}
	};

	GuiEventListener guiEventListener = new GuiEventListener() {
		@Override
		public boolean handleEvent(GuiEvent evt) {
			// The button may be null, including after unmount has cleared it.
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
		graphCmp.getGraphControl().addMouseListener(graphMouseAdapter);//graphcell鼠标事件
		dfcutil.addListener(HAS_STOPED_DRAG_ADD_LINK, guiEventListener);
	}

	public void unmount() {
		// This must run while graph and graphCmp are still set, because it removes the temporary
		// edge and resets the cursor through them.
		endAddLink(true);

		graphCmp.getGraphControl().removeMouseListener(graphMouseAdapter);
		dfcutil.removeListener(HAS_STOPED_DRAG_ADD_LINK, guiEventListener);
		this.graph = null;
		this.graphCmp = null;
		this.jButton = null;
	}

	/*--------------------------------------------------------------------------*/


	protected MouseMotionAdapter tmpMouseLsnr = new MouseMotionAdapter() {

		@Override
		public void mouseDragged(MouseEvent e) {
			// Any drag cancels the pending link but keeps the mode active, because false is
			// passed.
			endAddLink(false);//用户拖动，结束添加动作
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			if (isDraggingTempLink()) {

				double scale = graph.getView().getScale();
				mxPoint ptSrc = tmpLinkForAddLink.getGeometry().getSourcePoint();
				// Pointer pixels are divided by the scale to compare them with the model-space
				// source point. The end point is then offset 10 pixels toward the source. For
				// example, at scale 2 with the source at x 100 and the mouse at x 300, 150 > 100
				// is false, so iX is -10 and the target x becomes (300 − 10) / 2 = 145.
				int iX = ptSrc.getX() > e.getX() / scale ? 10 : -10;
				int iY = ptSrc.getY() > e.getY() / scale ? 10 : -10;

				// When the pointer is less than 80 model units to the right of the source, the
				// style is "entityV", otherwise "entity". Either choice replaces the dashed style
				// set in startDragAddLink.
				if (ptSrc.getX() > e.getX() / scale - 80) {
					tmpLinkForAddLink.setStyle("entityV");
				} else {
					tmpLinkForAddLink.setStyle("entity");
				}

				tmpLinkForAddLink.getGeometry().setTargetPoint(new mxPoint((e.getPoint().getX() + iX) / scale, (e.getPoint().getY() + iY) / scale));
				graph.addCell(tmpLinkForAddLink);
			}
		}
	};


	/**
	 * True only between startDragAddLink and stopDragAddLink.
	 */
	protected boolean blDraggingTempLink = false;

	protected boolean isDraggingTempLink() {
		return blDraggingTempLink;
	}

	protected DefaultCell addLinkSourceCell = null;
	protected DefaultCell addLinkTargetCell = null;
	/**
	 * A single temporary edge object is reused, and startDragAddLink gives it a new id and
	 * geometry each time.
	 */
	protected DefaultLink tmpLinkForAddLink = new DefaultLink();

	protected synchronized void startDragAddLink(DefaultCell sourceCell) {
		blDraggingTempLink = true;
		tmpLinkForAddLink.setId(ToolUtilities.allocRandomKey() + "_" + tmpLinkForAddLink.hashCode() + "");
		tmpLinkForAddLink.setGeometry(new mxGeometry());
		tmpLinkForAddLink.getGeometry().setSourcePoint(new mxPoint(sourceCell.getGeometry().getCenterX(), sourceCell.getGeometry().getCenterY()));
		// The end starts one unit off the source centre, so the two points differ before the first
		// mouse move.
		tmpLinkForAddLink.getGeometry().setTargetPoint(new mxPoint(sourceCell.getGeometry().getCenterX() + 1, sourceCell.getGeometry().getCenterY() + 1));
		tmpLinkForAddLink.setEdge(true);

		String style = mxConstants.STYLE_ROUNDED + "=1;" + "shape" + "=" + "connector" + ";endArrow=classic;" + mxConstants.STYLE_EDGE + "=" + "entityRelationEdgeStyle";
		// Prepends dashed=1, which makes the temporary edge dashed until the first mouse move
		// restyles it.
		style = ";" + mxConstants.STYLE_DASHED + "=1;" + style; //设置拖拽中的连接线为虚线
		tmpLinkForAddLink.setStyle(style);

		// Undo monitoring is paused before the temporary edge is added, and stopDragAddLink
		// resumes it in its finally block.
		basePanel.pauseUndoMonitor();
		graph.addCell(tmpLinkForAddLink);
		graphCmp.getGraphControl().addMouseMotionListener(tmpMouseLsnr);
	}

	/*--------------------------------------------------------------------------*/

	public String getLinkKey(DefaultCell src, DefaultCell dst) {
		try {
			// The key is "sourceKey-targetKey", so it depends on direction: a→b gives "a-b" and
			// b→a gives "b-a". If reading a key fails, the cells' string forms are used instead.
			return src.getKey() + "-" + dst.getKey();
		} catch (Throwable err) {
			err.printStackTrace();
			return src + "-" + dst;
		}
	}

	public Object getGraphObject(String sKey) {
		if (sKey == null) {
			return null;
		}

		// This is a linear scan over every cell in the model. It matches only KeyObject cells
		// whose key text equals sKey.
		for (Iterator it = ((mxGraphModel) graph.getModel()).getCells().values().iterator(); it.hasNext(); ) {
			Object obj = it.next();
			if (obj instanceof KeyObject) {
				if (ToolUtilities.compareString(((KeyObject) obj).getKey() + "", sKey) == 0) {
					return obj;
				}
			}
		}

		return null;
	}

	public synchronized mxCell addLink(DefaultCell src, DefaultCell dst, boolean blInputCache) {
		String sKey = getLinkKey(src, dst);
		// When a cell with this key already exists, no edge is added and null is returned.
		if (getGraphObject(sKey) != null) {
			System.err.println(sKey + " is existed");
			return null;
		}

		DefaultLink link = createNewLink(src, dst);
		graph.addEdge(link, graph.getDefaultParent(), src, dst, null);
		return link;
	}

	public DefaultLink createNewLink(DefaultCell src, DefaultCell dst) {
		// This anonymous subclass fixes the side-to-side edge style and the line colour for every
		// link this tool creates.
		DefaultLink link = new DefaultLink(src, dst) {
			public String getStyle(boolean blVertical) {
				return mxConstants.STYLE_EDGE + "=" + "sideToSideEdgeStyle" + ";" + mxConstants.STYLE_STROKECOLOR + "=" + getLineColor();
			}

			@Override
			public String getLineColor() {
				return "#BFAEBE";
			}
		};

		return link;
	}

	/*--------------------------------------------------------------------------*/


	protected boolean blBeginAddLink = false;

	/**
	 * A repeated call has no effect while the mode is already on. Otherwise it clears any leftover
	 * endpoints.
	 */
	public synchronized void beginAddLink() {
		if (blBeginAddLink) {
			return;
		}

		blBeginAddLink = true;
		graphCmp.setCursor(new Cursor(Cursor.HAND_CURSOR));
		addLinkSourceCell = null;
		addLinkTargetCell = null;
	}

	public synchronized void endAddLink(boolean blStopAddLinkForEver) {
		// The drag is always stopped first. false keeps the mode for the next link, while true
		// leaves the mode and notifies listeners asynchronously.
		stopDragAddLink();

		if (blBeginAddLink) {
			if (blStopAddLinkForEver) {
				blBeginAddLink = false;
			}

			graphCmp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			addLinkSourceCell = null;
			addLinkTargetCell = null;
		}

		if (blStopAddLinkForEver) {
			dfcutil.fireAsyncGuiEvent(new GuiEvent(HAS_STOPED_DRAG_ADD_LINK));
		}
	}

	protected synchronized void stopDragAddLink() {
		try {
			graph.removeCells(new Object[]{tmpLinkForAddLink});

			graphCmp.getGraphControl().removeMouseMotionListener(tmpMouseLsnr);
		} finally {
			// These run even if removing the edge or the listener throws.
			blDraggingTempLink = false;
			basePanel.resumeUndoMonitor();
		}
	}

	public synchronized void beginOrEndAddLink(Object cell, MouseEvent e) {
		if (!blBeginAddLink) {//非添加模式
			return;
		}

		if (cell != null && cell instanceof DefaultCell) {
			if (!canBeLinkEnd(cell)) {
				return;
			}
			if (addLinkSourceCell == null) {
				if (!canBeLinkSource(cell)) {
					return;
				}
				addLinkSourceCell = (DefaultCell) cell;
				startDragAddLink(addLinkSourceCell);//开始添加动作
			} else {
				if (!canBeLinkTarget(addLinkSourceCell, cell)) {
					return;
				}
				// The temporary edge is removed and undo resumed before the real edge is added.
				stopDragAddLink();
				addLinkTargetCell = (DefaultCell) cell;
				this.addLink(addLinkSourceCell, addLinkTargetCell, false);//完成添加
				endAddLink(false);//结束添加动作
			}
		} else {
			// A press off any DefaultCell cancels the current attempt but stays in link mode.
			endAddLink(false);//结束添加动作
			stopDragAddLink();
		}
	}

	public void OnMousePressed(Object cell, MouseEvent e) {
		beginOrEndAddLink(cell, e);
	}

	public boolean canBeLinkEnd(Object cell) {
		// Links cannot be endpoints, and both the first and the second press pass this check.
		return cell != null && !(cell instanceof DefaultLink);
	}

	public boolean canBeLinkSource(Object cell) {
		// Override this to restrict which cells may start a link.
		return true; //默认所有节点都可以作为开始端点
	}

	public boolean canBeLinkTarget(Object src, Object dst) {
		// Override this to reject particular source and target pairs.
		return true; //默认所有节点都可以作为结束端点
	}

}
