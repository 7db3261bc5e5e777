package com.project.gui.common;

import javax.swing.event.AncestorEvent;

/**
 * Told when a component is shown and hidden (see GuiUtil.addComponentShowHideLsnr).
 */
public abstract class ComponentVisibleListener {
	public void OnShow(AncestorEvent evt) {
	}

	public void OnHide(AncestorEvent evt) {
	}
}
