package com.project.gui.common.component;

public class JExtendTextEditor {
}
