package com.telrito.lc;

public class LcUtil {
}
