package com.telrito.common.util;

public class SortButtonRenderer {
	public static class SortableModel extends javax.swing.table.DefaultTableModel {}
}
