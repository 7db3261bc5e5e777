package com.project.gui.common;

public class JbcDateTimeChooser_CK {
}
