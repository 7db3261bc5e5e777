package com.telrito.common.util;

/** Decides true or false for an object. */
public interface BooleanCalculator<T> {
	boolean calValue(T obj);
}
