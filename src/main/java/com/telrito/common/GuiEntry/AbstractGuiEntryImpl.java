package com.telrito.common.GuiEntry;

public class AbstractGuiEntryImpl {
}
