package com.telrito.dfc.gui.component;

public class DragTable {
}
