package com.telrito.common.Exception;

public class MultipleException extends Exception {
}
