package com.telrito.common.util;

public class KeyValuePair<K,V> {
}
