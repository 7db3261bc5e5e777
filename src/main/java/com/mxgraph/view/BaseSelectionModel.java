/*
 * Extends the graph's selection model so that, after the base class applies a selection change,
 * each registered listener gets an mxSelectionChange with the added and removed cells; calls that
 * add and remove nothing are not reported.
 */
package com.mxgraph.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A selection model that also tells {@link CellSelectChangeListner}s of each change.
 */
public class BaseSelectionModel extends mxGraphSelectionModel {
	private final List<CellSelectChangeListner> _listeners = new ArrayList<CellSelectChangeListner>();

	public BaseSelectionModel(mxGraph graph) {
		super(graph);
	}

	public void addSelectChangeListner(CellSelectChangeListner lsnr) {
		_listeners.add(lsnr);
	}

	public void removeSelectChangeListner(CellSelectChangeListner lsnr) {
		_listeners.remove(lsnr);
	}

	@Override
	protected void changeSelection(Collection<Object> added, Collection<Object> removed) {
		super.changeSelection(added, removed);
		if ((added == null || added.isEmpty()) && (removed == null || removed.isEmpty()))
			return;
		mxSelectionChange change = new mxSelectionChange(this, added, removed);
		// Looping over a copy lets a listener add or remove listeners inside selectChanged without
		// breaking the loop.
		for (CellSelectChangeListner lsnr : new ArrayList<CellSelectChangeListner>(_listeners))
			lsnr.selectChanged(change);
	}
}
