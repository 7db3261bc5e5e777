package com.telrito.common.util;

/** Decides true or false for an object; filters built on it travel over RMI. */
public interface BooleanCalculator<T> extends java.io.Serializable {
	boolean calValue(T obj);
}
