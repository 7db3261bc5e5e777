package com.telrito.common.util;

public interface BooleanCalculator<T> {
}
