package com.telrito.common.nio;

public class CNioConnectionException extends Exception {
}
