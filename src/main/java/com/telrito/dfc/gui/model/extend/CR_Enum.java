package com.telrito.dfc.gui.model.extend;

public class CR_Enum {
}
