/*
 * Wraps a data-flow pattern node key (an MOKey) as an image vertex in the pattern graph, and reads
 * its label, tooltip and image from DFPNodeUtil. Setting the value refreshes the tooltip and style
 * at once. Callers set coreStatus and the verification results first, then call initOverlay to
 * redraw the two badges on the cell: a status warning and the most important verification result.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DataCoreLayer.ImageCell;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DFlowPattern.DFPNodeUtil;
import com.telrito.dfc.mgr.DFlowPattern.MOKey;
import com.telrito.dfc.mgr.DFlowPattern.PSMKey;
import com.telrito.dfc.mgr.DFlowPattern.PsmRefKey;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.mxgraph.swing.extend.BaseGraphEditor;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.util.mxCellOverlay;
import com.project.gui.common.GuiResource;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import modeldef.com.telrito.dfc.mda.DFP;

/**
 * DFP node cell
 */
public class DFPCell extends ImageCell {
	/**
	 * Status code that DfpGuiUtil maps to an overlay icon and message. Changing it does not
	 * repaint anything until initOverlay runs again.
	 */
	public int coreStatus = 1;
	/**
	 * Stays null until setLstVerifyRs is called. getTopVerifyResult passes it as it is to
	 * CmpVerifyResult.getTopResult.
	 */
	public List<CmpVerifyResult> lstVerifyRs = null;

	/**
	 * new a cell object {@link com.telrito.dfc.gui.DflowPattern.DFPCell}
	 *
	 * @param mo key object of MO :
	 *             {@link com.telrito.dfc.mgr.DFlowPattern.MOKey }
	 */
	public DFPCell(MOKey mo) {
		super();
		assert mo != null;
		// The setValue override also builds the tooltip and style from this key, so the cell is
		// fully set up once construction ends.
		setValue(mo);
	}

	public DFPCell(ManagedData realPsm) throws McValidationException {
		// A DFP object gets a DFP key and any other managed object gets a PSM key.
		this(createMoKey(realPsm));
	}

	public static PSMKey createMoKey(ManagedData mo) {
		if (mo instanceof DFP)
			return DFPNodeUtil.createDfpKey((DFP) mo);
		return DFPNodeUtil.createPsmKey(mo);
	}

	@Override
	public void initCellStyle(boolean blVertical){
		super.initCellStyle(blVertical);
	}

	@Override
	public String getKey() {
		return getRDN();
	}

	@Override
	public String getName() {
		// Uses the superclass name when no key has been set.
		return getData() == null ? super.getName() : getData().getName();
	}

	@Override
	public void setValue(Object obj) {
		super.setValue(obj);
		// The tooltip is computed once here and is not recomputed until the next setValue.
		setToolTip(DFPNodeUtil.getDfpCellTooltips(this));
		initCellStyle(false);
	}

	public String getRDN() {
		return getValue() == null ? null : getValue().getRdn();
	}

	@Override
	public MOKey getValue() {
		// The value is expected to be an MOKey, because this cast applies to whatever was passed
		// to setValue.
		return (MOKey) super.getValue();
	}

	public String getLabel() {
		return DFPNodeUtil.getDfpCellLabel(this);
	}

	public MOKey getData() {
		return getValue();
	}

	public ManagedData getRealMo() {
		return getValue() != null ? getValue().getRealMo() : null;
	}

	@Override
	public String getToolTip() {
		if (getValue()instanceof PsmRefKey)
			return dfcutil.getString("Reference")+" : "+super.getToolTip();
		return super.getToolTip();
	}

	@Override
	public String getImagePath(boolean isVertical) {
		return DFPNodeUtil.getDfpCellImage(this, isVertical);
	}

	@Override
	public void initOverlay(final mxGraphComponent graphCmp,boolean isLayoutVertical) {
		// Clears the old badges first, so calling this again replaces them instead of stacking
		// them.
		graphCmp.removeCellOverlays(this);

		String sIcon = getStatusImage();
		String sText = getStatusMsg();
		// The status badge appears only when both its icon and its message are non-empty.
		if (!ToolUtilities.isStringEmpty(sIcon) && !ToolUtilities.isStringEmpty(sText)) {
			final mxCellOverlay overlay = (mxCellOverlay) graphCmp.setCellWarning(this, sText, GuiResource.getIcon(sIcon));
			overlay.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					((BaseGraphEditor) graphCmp).OnClickOverlay(e, DFPCell.this, overlay);
				}
			});

		}
		CmpVerifyResult topRs = getTopVerifyResult();
		if (topRs != null) {
			// The info icon is the default. Error wins over warning when choosing the icon.
			String icon = "dfc/info_16.png";
			if (topRs.isError())
				icon = "dfp/error.png";
			else if (topRs.isWarn())
				icon = "warning.png";
			final String msg = dfcutil.getString(topRs.getMsg());
			// The detail text is the formatted time, a newline, then the result's detail, or the
			// message itself when the detail is null.
			final String detail = ToolUtilities.time2String(topRs.getTime(), false)+"\n"+dfcutil.getString(topRs.getDetail() == null ? msg : topRs.getDetail());
			final mxCellOverlay demoOverlay = new mxCellOverlay(GuiResource.getIcon(icon), msg);
			// Places the badge at the cell's bottom-left corner.
			demoOverlay.setAlign("left");
			demoOverlay.setVerticalAlign("bottom");
			graphCmp.addCellOverlay(this, demoOverlay);
			demoOverlay.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Only a double click with the left button opens the detail dialog.
					if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1)
						DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), msg, detail);

				}
			});

		}
	}

	public int getCoreStatus() {
		return coreStatus;
	}

	public void setCoreStatus(int coreStatus) {
		this.coreStatus = coreStatus;
	}

	public String getStatusImage() {
		return DfpGuiUtil.getStatusImage(getCoreStatus());
	}

	public String getStatusMsg() {
		return DfpGuiUtil.getStatusMsg(getCoreStatus());
	}

	public List<CmpVerifyResult> getLstVerifyRs() {
		return lstVerifyRs;
	}

	public CmpVerifyResult getTopVerifyResult() {
		return CmpVerifyResult.getTopResult(getLstVerifyRs());
	}

	public void setLstVerifyRs(List<CmpVerifyResult> lstVerifyRs) {
		this.lstVerifyRs = lstVerifyRs;
	}

}
