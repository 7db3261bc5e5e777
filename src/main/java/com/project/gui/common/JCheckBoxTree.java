package com.project.gui.common;

public class JCheckBoxTree {
}
