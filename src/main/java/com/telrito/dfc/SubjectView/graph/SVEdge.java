/*
 * An edge between two DCoreCell ends that holds a link key plus deleted, created and modified
 * flags, loaded from either an SVLink model object or an SvPsmJobLink. The flags pick the line
 * color, status icon and status message, checked in the order deleted, created, then modified.
 * initOverlay adds one centered warning overlay, and only when both an icon and a message exist.
 */
package com.telrito.dfc.SubjectView.graph;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockBase;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.SubjectView.SvPsmJobLink;
import com.telrito.dfc.gui.DataCoreLayer.DCoreCell;
import com.telrito.dfc.gui.DataCoreLayer.PipeLink;
import com.telrito.dfc.gui.dfcutil;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.util.mxCellOverlay;
import com.mxgraph.util.mxConstants;
import com.project.gui.common.GuiResource;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVLink;

public class SVEdge extends PipeLink implements LockBase {
	String _moRDN = null;
	boolean _svDeleteFlag = false;// 标志该元素是否已经被标记为删除
	boolean _svCreateFlag = false;// 标志该元素是否是创建的
	boolean _svModifyFlag = false;// 标志该元素是否已被修改

	public SVEdge(DCoreCell source, DCoreCell target) {
		super(source, target);
	}

	/**
	 * A null link clears the key and resets the flags through LockUtil; otherwise the key is the
	 * link's RDN and each flag comes from the matching LockUtil check.
	 */
	public void setMoInfo(SVLink linkMo) {
		if (linkMo == null) {
			_moRDN = null;
			LockUtil.resetAllFlag(this);
		} else {
			_moRDN = linkMo.getRDN();
			setModified(LockUtil.isModified(linkMo));
			setCreated(LockUtil.isCreated(linkMo));
			setDeleted(LockUtil.isDeleted(linkMo));
		}
	}

	public void setMoInfo(SvPsmJobLink link) {
		if (link == null) {
			_moRDN = null;
			LockUtil.resetAllFlag(this);
		} else {
			// The link ID serves as the key here, and each flag is false whenever getLinkLock()
			// returns null.
			_moRDN = link.getLinkID();
			setModified(link.getLinkLock() != null && link.getLinkLock().isModified());
			setCreated(link.getLinkLock() != null && link.getLinkLock().isCreated());
			setDeleted(link.getLinkLock() != null && link.getLinkLock().isDeleted());
		}
	}

	@Override
	public String getLineColor() {
		// Deleted is tested before created, so an edge flagged both ways is drawn in the deleted
		// color.
		if (isDeleted())
			return "#FFEFEF";
		if (isCreated())
			return "#D0FF50";
		return "#C0C0C0";
	}

	public String getMoRDN() {
		return _moRDN;
	}

	@Override
	public Object clone() {
		// Only the modify flag and the key are set explicitly on the copy returned by
		// super.clone().
		Object o = super.clone();
		((SVEdge) o)._svModifyFlag = _svModifyFlag;
		((SVEdge) o)._moRDN = _moRDN;
		return o;
	}

	@Override
	public int getLockType() {
		// Edges have no lock type of their own, and -1 is also what SVPoolCell reports when it has
		// no node.
		return -1;
	}

	@Override
	public boolean isCreated() {
		return _svCreateFlag;
	}

	@Override
	public boolean isDeleted() {
		return _svDeleteFlag;
	}

	@Override
	public boolean isModified() {
		return _svModifyFlag;
	}

	@Override
	public void setCreated(boolean created) {
		_svCreateFlag = created;
	}

	@Override
	public void setDeleted(boolean deleted) {
		_svDeleteFlag = deleted;
	}

	@Override
	public void setModified(boolean modified) {
		_svModifyFlag = modified;
	}

	public String getStatusImage() {
		// Modified edges get no icon, so initOverlay draws nothing for them: a modified-only edge
		// has icon null and message "Modified", and both are needed.
		if (isDeleted())
			return "dev/recycle_small.png";
		if (isCreated())
			return "dev/add_small.png";
		return null;
	}

	public String getStatusMessage() {
		if (isDeleted())
			return dfcutil.getString("Deleted");
		if (isCreated())
			return dfcutil.getString("Created");
		if (isModified())
			return dfcutil.getString("Modified");
		return null;
	}

	@Override
	public void initOverlay(mxGraphComponent graphCmp, boolean isLayoutVertical) {
		String sIcon = getStatusImage();
		String sText = getStatusMessage();
		if (!(ToolUtilities.isStringEmpty(sIcon) || ToolUtilities.isStringEmpty(sText))) {
			mxCellOverlay overlay = (mxCellOverlay) graphCmp.setCellWarning(this, sText,
					(GuiResource.getIcon(sIcon)));
			overlay.setAlign(mxConstants.ALIGN_CENTER);
			overlay.setVerticalAlign(mxConstants.ALIGN_CENTER);
		}
	}

}
