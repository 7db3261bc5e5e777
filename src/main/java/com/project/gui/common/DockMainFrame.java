package com.project.gui.common;

public class DockMainFrame extends javax.swing.JFrame implements java.awt.event.ActionListener {
 public void actionPerformed(java.awt.event.ActionEvent e){}
}
