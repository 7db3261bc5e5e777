package com.telrito.dfc.gui.model;

public class MdaFileFilter {
}
