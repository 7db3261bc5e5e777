package com.telrito.common.util.javac;

public interface ClassInfoQuery {
}
