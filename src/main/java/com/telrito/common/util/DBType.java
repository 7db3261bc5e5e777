package com.telrito.common.util;

public class DBType {
}
