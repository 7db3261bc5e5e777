package com.project.gui.common.component;

public class TableCE_CheckBox {
}
