package com.project.gui.common;

/**
 * Told when an editor's content was modified.
 */
public interface ModifyListener {
	void OnListenerModified();
}
