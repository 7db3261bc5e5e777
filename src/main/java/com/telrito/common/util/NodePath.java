package com.telrito.common.util;

public class NodePath<T> {
}
