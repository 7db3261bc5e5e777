package com.telrito.common.util;

public interface KeyObject {
}
