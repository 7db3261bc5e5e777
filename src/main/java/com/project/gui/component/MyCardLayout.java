package com.project.gui.component;

public class MyCardLayout {
}
