package com.telrito.client.util.CmnEvent;

public class TerminatException extends Exception {
}
