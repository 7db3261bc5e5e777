package com.telrito.common.util;

/** An object known by a key. */
public interface KeyObject {
	String getKey();
}
