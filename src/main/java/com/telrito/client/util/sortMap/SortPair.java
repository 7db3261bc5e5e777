package com.telrito.client.util.sortMap;

public class SortPair {
}
