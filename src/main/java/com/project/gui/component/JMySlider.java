package com.project.gui.component;

public class JMySlider {
}
