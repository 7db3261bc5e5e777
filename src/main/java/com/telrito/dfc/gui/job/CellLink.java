/*
 * Builds a graph edge between two ETLCell endpoints, giving it the static template geometry, the
 * "entity" style and an id made from both endpoint keys. The overridden setSource and setTarget
 * accept only ETLCell or null, so the casts in the typed getters hold.
 */
package com.telrito.dfc.gui.job;

import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;
import com.mxgraph.util.mxPoint;

@SuppressWarnings("serial")
public class CellLink extends DefaultLink{
	
	static int iWidth = 100;
	static int iHeight = 10;
	public static final mxGeometry geometry = new mxGeometry(0, 0,iWidth,iHeight);;
	static{
		// Places the source terminal at bottom-left (0,10) and the target terminal at top-right
		// (100,0) of the 100x10 box.
		geometry.setTerminalPoint(new mxPoint(0, iHeight),true);
		geometry.setTerminalPoint(new mxPoint(iWidth, 0),false);
		geometry.setRelative(true);
	}

	public CellLink(ETLCell source,ETLCell target) {
		this.setGeometry(geometry);
		this.setStyle("entity");
		// For source key A and target key B, the id is "A-B".
		this.setId(source.getKey()+"-"+target.getKey());
		this.setEdge(true);
		this.getGeometry().setRelative(true);
		// Goes through the overridden setSource, so the ETLCell check applies here too.
		this.setSourceCell(source);
		this.setTargetCell(target);
		setToolTip("" + this.getKey());
	}

	public ETLCell getSourceCell() {
		return (ETLCell)getSource();
	}

	public void setSourceCell(ETLCell sourceCell) {
		this.setSource(sourceCell);
	}

	public void setTargetCell(ETLCell targetCell) {
		this.setTarget(targetCell);
	}

	public ETLCell getTargetCell() {
		return (ETLCell)getTarget();
	}

	@Override
	public void setTarget(mxICell target) {
		// Null is let through so an endpoint can be cleared.
		if(target!=null && !(target instanceof ETLCell)){
			throw new RuntimeException("Must set target as ETLCell");
		}
		super.setTarget(target);
	}

	@Override
	public void setSource(mxICell source) {
		if(source!=null && !(source instanceof ETLCell)){
			throw new RuntimeException("Must set source as ETLCell");
		}
		super.setSource(source);
	}

	@Override
	public String toString() {
		return "";
	}

}
