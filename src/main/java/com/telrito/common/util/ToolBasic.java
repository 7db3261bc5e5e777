package com.telrito.common.util;

public class ToolBasic {
	public static abstract class SyncRunnable {}
}
