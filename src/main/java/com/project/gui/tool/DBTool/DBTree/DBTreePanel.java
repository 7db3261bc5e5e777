package com.project.gui.tool.DBTool.DBTree;

public class DBTreePanel {
}
