package com.telrito.common.Exception;

public class ExtRuntimeException extends RuntimeException {
}
