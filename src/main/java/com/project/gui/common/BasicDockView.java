package com.project.gui.common;

public class BasicDockView extends javax.swing.JPanel implements com.vlsolutions.swing.docking.Dockable {
 public com.vlsolutions.swing.docking.DockKey getDockKey(){return null;}
 public java.awt.Component getComponent(){return this;}
}
