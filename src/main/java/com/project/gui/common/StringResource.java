package com.project.gui.common;

/**
 * Source of the texts shown by the common dialogs and panels (the client passes
 * dfcutil.getInstance()).
 */
public interface StringResource {
	String getText(String key);
}
