package com.telrito.common.util.javac;

/** Marks what the code editors ask for class information (the client's dfcutil). */
public interface ClassInfoQuery {
}
