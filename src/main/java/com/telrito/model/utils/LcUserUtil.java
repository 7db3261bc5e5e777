package com.telrito.model.utils;

public class LcUserUtil {
}
