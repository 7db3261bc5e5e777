/*
 * Drives two-click link creation on an mxGraph component for a JobEditor. A mouse press on the
 * graph control goes through OnMousePressed to beginOrEndAddLink, which acts only after
 * beginAddLink has turned the mode on. The first click on a non-link cell records the source and
 * shows a temporary edge that follows the mouse. The second click stops that edge and hands a new
 * CellLink to the editor, unless the link points to its own source or its key already exists.
 * endAddLink(false) ends one attempt but keeps the mode on; endAddLink(true) leaves the mode and
 * deselects the button, and after unmount the object is not usable.
 */
package com.telrito.dfc.gui.job;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.KeyObject;
import com.telrito.common.util.ToolUtilities;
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

public class JobLinkCreater
{
	public static final String HAS_STOPED_DRAG_ADD_LINK = "HAS_STOPED_DRAG_ADD_LINK";

	mxGraph graph = null;
	mxGraphComponent graphCmp = null;
	JToggleButton jButton = null;

	/** 往里面添加线 */
	JobEditor basePanel = null;

	public JobLinkCreater(mxGraph graph, mxGraphComponent graphCmp, JToggleButton jButton, JobEditor basePanel)
	{
		super();
		this.graph = graph;
		this.graphCmp = graphCmp;
		this.jButton = jButton;
		this.basePanel = basePanel;

		initListerner(graphCmp);
	}

	MouseAdapter ms1 = new MouseAdapter()
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			Object objCell = graphCmp.getCellAt(e.getX(), e.getY());
			OnMousePressed(objCell, e);
		};
	};

	GuiEventListener gv1 = new GuiEventListener()
	{
		public boolean handleEvent(GuiEvent evt)
		{
			if (jButton != null)
				jButton.setSelected(false);

			return false;
		}

		public Component getBindComponent()
		{
			return graphCmp;
		}
	};

	public void deselectButton()
	{
		if (jButton != null)
			jButton.setSelected(false);
	}

	public void initListerner(mxGraphComponent graphCmp)
	{
		graphCmp.getGraphControl().addMouseListener(ms1);
		deselectButton();
	}

	public void unmount()
	{
		this.endAddLink(true);

		this.graphCmp.getGraphControl().removeMouseListener(ms1);

		this.graph = null;
		this.graphCmp = null;
		this.jButton = null;
	}

	/********************* 拖线创建临时的连线 ********************************/
	/** 选中连线的按钮后,支持拖动连线的监听器 */
	protected MouseMotionAdapter tmpMouseLsnr = new MouseMotionAdapter()
	{
		// Any drag cancels the pending link attempt but leaves link mode on.
		public void mouseDragged(MouseEvent e)
		{
			endAddLink(false);
		}

		public void mouseMoved(MouseEvent e)
		{
			if (isDraggingTempLink())
			{
				double scale = graph.getView().getScale();
				// 设法得到坐标

				mxPoint ptSrc = tmpLinkForAddLink.getGeometry().getSourcePoint();
				// The end point is placed 10 pixels toward the source on each axis, so it sits
				// just short of the pointer; the offset is added before dividing by the scale. At
				// scale 1, with the source at x=200 and the pointer at x=300, iX is -10 and the
				// end lands at x=290.
				int iX = ptSrc.getX() > e.getX() / scale ? 10 : -10;
				int iY = ptSrc.getY() > e.getY() / scale ? 10 : -10;

				// Within 80 model units horizontally of the source the link is drawn
				// top-to-bottom, otherwise side-to-side. A source at x=200 and a pointer at x=250
				// gives the vertical style.
				if (ptSrc.getX() > e.getX() / scale - 80 && ptSrc.getX() < e.getX() / scale + 80)
				{
					// 正交状态
					initDragLinkStyle(true);
				}
				else
				{
					initDragLinkStyle(false);
				}
				tmpLinkForAddLink.getGeometry().setTargetPoint(new mxPoint((e.getPoint().getX() + iX) / scale, (e.getPoint().getY() + iY) / scale));
				graph.addCell(tmpLinkForAddLink);
			}
		}
	};

	/** 在添加连线的拖动的时候会设置为true */
	protected boolean blDraggingTempLink = false;

	protected boolean isDraggingTempLink()
	{
		return blDraggingTempLink;
	}

	/** 默认一个未绑定的线 */
	protected DefaultLink tmpLinkForAddLink = new DefaultLink();

	/**
	 * Gives the shared temporary link a fresh id and a geometry running from the source cell's
	 * centre to a point one unit beyond it. It then adds the link and registers the motion
	 * listener, and only from then on does the link's end update.
	 */
	protected synchronized void startDragAddLink(DefaultCell sourceCell)
	{
		blDraggingTempLink = true;
		this.tmpLinkForAddLink.setId(ToolUtilities.allocRandomKey() + "_" + tmpLinkForAddLink.hashCode() + "");
		this.tmpLinkForAddLink.setGeometry(new mxGeometry());
		this.tmpLinkForAddLink.getGeometry().setSourcePoint(new mxPoint(sourceCell.getGeometry().getCenterX(), sourceCell.getGeometry().getCenterY()));
		this.tmpLinkForAddLink.getGeometry().setTargetPoint(new mxPoint(sourceCell.getGeometry().getCenterX() + 1, sourceCell.getGeometry().getCenterY() + 1));

		this.tmpLinkForAddLink.setEdge(true);

		initDragLinkStyle(false);

		graph.addCell(tmpLinkForAddLink);
		graphCmp.getGraphControl().addMouseMotionListener(tmpMouseLsnr);
	}

	public String getMainStyle(boolean isV)
	{
		return mxConstants.STYLE_EDGE + "=" + (isV ? "topToBottomEdgeStyle" : "sideToSideEdgeStyle");
	}

	public void initDragLinkStyle(boolean isV)
	{
		String mainStyle = getMainStyle(isV);
		tmpLinkForAddLink.setStyle(mxConstants.STYLE_ROUNDED + "=" + 1 + ";shape=" + "connector" + ";endArrow=classic;" + mainStyle);
	}

	/********************* 得到一个链接的名字 **************************************/
	public String getLinkKey(DefaultCell src, DefaultCell dst)
	{
		try
		{
			// Link keys take the form source key, dash, target key, and getGraphObject looks them
			// up in this form. Two links with the same ends in the same direction therefore share
			// a key.
			return src.getKey() + "-" + dst.getKey();
		}
		catch (Throwable err)
		{
			err.printStackTrace();
		}
		return src + "-" + dst;
	}

	/******************** 返回相应key 的对象 ******************************************/
	public Object getGraphObject(String sKey)
	{
		if (sKey == null)
			return null;

		// Linear scan over every cell in the model; it returns the first KeyObject whose key, as a
		// string, equals sKey.
		Iterator it = ((mxGraphModel)graph.getModel()).getCells().values().iterator();
		while (it.hasNext())
		{
			Object obj = it.next();
			if (obj instanceof KeyObject && ToolUtilities.compareString(((KeyObject)obj).getKey() + "", sKey) == 0)
			{
				return obj;
			}
		}
		return null;
	}

	public synchronized mxCell addLink(DefaultCell src, DefaultCell dst, boolean blInputCache)
	{
		// Self-links, links whose key already exists and failed creation all return null without
		// touching the editor.
		if (src.equals(dst))
		{
			return null;
		}

		String sKey = getLinkKey(src, dst);
		if (this.getGraphObject(sKey) != null)
		{
			System.err.println(sKey + " is existed");
			return null;
		}

		CellLink link = createNewLink(src, dst);
		if (link == null)
		{
			return null;
		}
		this.basePanel.addLink(link);

		return (mxCell)link;
	}

	public CellLink createNewLink(DefaultCell src, DefaultCell dst)
	{
		// Both ends are cast to ETLCell, so any other DefaultCell type raises ClassCastException.
		CellLink link = new CellLink((ETLCell)src, (ETLCell)dst);
		link.initCellStyle();

		return link;
	}

	protected boolean blBeginAddLink = false;

	public synchronized void beginAddLink()
	{
		// Calling this again while the mode is on does nothing, so a pending source is kept.
		if (blBeginAddLink)
		{
			return;
		}
		blBeginAddLink = true;

		graphCmp.setCursor(new Cursor(Cursor.HAND_CURSOR));

		addLinkSourceCell = null;
		addLinkTargetCell = null;
	}

	public boolean isBeginAddLink()
	{
		return blBeginAddLink;
	}

	public synchronized void endAddLink(boolean blStopAddLinkForEver)
	{
		// The temporary edge is always removed; the cursor and pending cells are reset only while
		// the mode is on.
		this.stopDragAddLink();

		if (blBeginAddLink)
		{
			if (blStopAddLinkForEver)
			{
				blBeginAddLink = false;
			}
			graphCmp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

			addLinkSourceCell = null;
			addLinkTargetCell = null;
		}

		// 接触选中
		if (blStopAddLinkForEver)
		{
			deselectButton();
		}
	}

	protected synchronized void stopDragAddLink()
	{
		try
		{
			graph.removeCells(new Object[] { tmpLinkForAddLink });

			graphCmp.getGraphControl().removeMouseMotionListener(tmpMouseLsnr);
		}
		finally
		{
			blDraggingTempLink = false;
		}
	}

	protected DefaultCell addLinkSourceCell = null;
	protected DefaultCell addLinkTargetCell = null;

	/**
	 * 点击了两次,第二次点击后才创建线
	 * 
	 * @param cell
	 * @param e
	 */
	public synchronized void beginOrEndAddLink(Object cell, MouseEvent e)
	{
		if (!blBeginAddLink)
		{
			return;
			// 如果没有哪位大佬已经将这个创连线的按钮点亮了,那我们不需要做任何事情
		}

		if (cell != null && cell instanceof DefaultCell)
		{
			if (!canBeLinkEnd(cell))
			{
				return;
			}

			if (addLinkSourceCell == null)
			{
				if (!canBeLinkSource(cell))
				{
					return;
				}
				addLinkSourceCell = (DefaultCell)cell;
				startDragAddLink(addLinkSourceCell);

				// 刚才选中了线,现在需要点击其他目标cell
			}
			else
			{
				if (!canBeLinkTarget(addLinkSourceCell, cell))
				{
					// A rejected target cancels only this attempt; the mode stays on for the next
					// source click.
					endAddLink(false); return;
				}

				stopDragAddLink();

				addLinkTargetCell = (DefaultCell)cell;
				addLink(addLinkSourceCell, addLinkTargetCell, false);
				this.endAddLink(false);
			}
		}
		else
		{
			// A click on empty space or on a non-DefaultCell cancels the pending attempt.
			this.endAddLink(false);
			stopDragAddLink();
		}
	}

	// 鼠标被点击
	public void OnMousePressed(Object cell, MouseEvent e)
	{
		this.beginOrEndAddLink(cell, e);
	}

	public boolean canBeLinkEnd(Object cell)
	{
		return cell != null && !(cell instanceof DefaultLink);
	}

	public boolean canBeLinkSource(Object cell)
	{
		// Accepts every cell; because this method and canBeLinkTarget are public and non-final, a
		// subclass can override them to restrict the ends.
		return true;
	}

	public boolean canBeLinkTarget(Object src, Object dst)
	{
		return true;
	}
}
