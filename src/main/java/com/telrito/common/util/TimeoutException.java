package com.telrito.common.util;

public class TimeoutException extends Exception {
}
