package com.telrito.common.Exception;

public class ExtException extends Exception {
}
