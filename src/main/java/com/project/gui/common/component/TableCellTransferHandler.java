package com.project.gui.common.component;

public class TableCellTransferHandler {
}
