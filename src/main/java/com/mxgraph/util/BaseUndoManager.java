package com.mxgraph.util;

/**
 * The undo history of the project's editors: lets the editor drop the edits after the current
 * position (e.g. an undone add that must not be redone).
 */
public class BaseUndoManager extends mxUndoManager {

	/** Removes the edits that could still be redone. */
	@Override
	public void trim() {
		super.trim();
	}
}
