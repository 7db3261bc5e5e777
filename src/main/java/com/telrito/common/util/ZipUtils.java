package com.telrito.common.util;

public class ZipUtils {
}
