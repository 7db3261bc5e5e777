package com.telrito.common.util.systemOut;

public class MySystemOut {
}
