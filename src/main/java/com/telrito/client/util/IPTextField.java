package com.telrito.client.util;

public class IPTextField {
}
