package com.telrito.common.util.localDB;

public class H2Util {
}
