package com.telrito.common.util;

public class StringLock {
	public static class LockObject {}
}
