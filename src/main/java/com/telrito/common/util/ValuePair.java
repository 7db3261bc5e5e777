package com.telrito.common.util;

public class ValuePair<A,B> {
}
