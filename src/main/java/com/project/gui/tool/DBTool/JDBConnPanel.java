package com.project.gui.tool.DBTool;

public class JDBConnPanel {
}
