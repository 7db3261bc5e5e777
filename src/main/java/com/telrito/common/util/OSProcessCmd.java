package com.telrito.common.util;

import java.io.IOException;
import java.util.Arrays;

/** An operating-system command line run through the shell, started at construction. */
public class OSProcessCmd extends OSProcessCtrl {

	public OSProcessCmd(String name, String dir, String cmdLine) throws IOException {
		super(name, dir, ToolUtilities.isRunningOnWindows() ? Arrays.asList("cmd", "/c", cmdLine) : Arrays.asList("sh", "-c", cmdLine), true);
	}
}
