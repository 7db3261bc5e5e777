package com.project.gui.common.component;

public class JTextField_NotNull {
}
