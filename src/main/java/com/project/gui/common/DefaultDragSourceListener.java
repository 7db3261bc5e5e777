package com.project.gui.common;

import java.awt.dnd.DragSourceAdapter;

/**
 * A drag source listener that needs no feedback of its own (the default cursors are used).
 */
public class DefaultDragSourceListener extends DragSourceAdapter {
}
