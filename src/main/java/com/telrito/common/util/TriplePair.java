package com.telrito.common.util;

public class TriplePair<A,B,C> {
}
