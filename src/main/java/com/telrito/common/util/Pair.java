package com.telrito.common.util;

public class Pair<A,B> {
}
