package com.project.gui.common;

import jbc.beans.JbcDateTimeChooser;

/**
 * The date-time chooser of the common panels.
 */
public class JbcDateTimeChooser_CK extends JbcDateTimeChooser {
	private static final long serialVersionUID = 1L;
}
