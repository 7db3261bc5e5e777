package com.project.gui.common.component;

public class TableCR_NotNull {
}
