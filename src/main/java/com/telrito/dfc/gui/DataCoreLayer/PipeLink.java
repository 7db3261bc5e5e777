/*
 * Edge cell joining two DCoreCell endpoints; the flow layouter builds one for each laid-out edge.
 * The setter overrides throw a RuntimeException for any non-null endpoint that is not a DCoreCell,
 * so the casts in the typed getters hold for endpoints set this way.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.mxgraph.model.mxICell;

/**
 * 流链接
 */
public class PipeLink extends DefaultLink {
	public PipeLink(DCoreCell source, DCoreCell target) {
		super(source, target);
	}

	public DCoreCell getSourceCell() {
		return (DCoreCell) getSource();
	}

	public void setSourceCell(DCoreCell def) {
		setSource(def);
	}

	public DCoreCell getTargetCell() {
		return (DCoreCell) getTarget();
	}

	public void setTargetCell(DCoreCell def) {
		setTarget(def);
	}

	@Override
	public void setTarget(mxICell target) {
		// Null passes the check so an endpoint can still be cleared.
		if (target != null && !(target instanceof DCoreCell)) {
			throw new RuntimeException("Must set target as DCoreCell");
		}
		super.setTarget(target);
	}

	@Override
	public void setSource(mxICell source) {
		if (source != null && !(source instanceof DCoreCell)) {
			throw new RuntimeException("Must set source as DCoreCell");
		}
		super.setSource(source);
	}

	public String toString() {
		return "";
	}

}
